/*
 * Exposes a uni-app module that connects to a Bluetooth ID-card reader and polls it for one card
 * per request. connectReadCard resolves the address to a device, and processInit picks a BLE or
 * classic reader implementation and opens its port into the shared mReader field. startReadCard
 * then runs a ReadBCardThread on that reader, which invokes the JS callback at most once, with
 * mapped card data or a failure. unloadReadCard stops the thread and closes the port. All three
 * entry points share mReader and threadReadCard, so a connect must come before a read.
 */
package com.calvaria.plsyreader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.SystemClock;

import com.alibaba.fastjson.JSONObject;
import com.evtator.plsy.reader.sdk.ble.BleImpl;
import com.evtator.plsy.reader.sdk.bt.BTImpl;
import com.evtator.plsy.reader.sdk.common.Info;
import com.evtator.plsy.reader.sdk.intf.IReader;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlsyReader extends UniModule {
    /**
     * Set by processInit and cleared by postStopReadCard; startReadCard treats null as no
     * connected device.
     */
    private IReader mReader;
    private Context mContext;
    /**
     * Holds at most one polling thread; each entry point interrupts and joins it before replacing
     * it or closing the port.
     */
    private ReadCardThread threadReadCard;

    /**
     * Echo method for checking the bridge: it replies with the name and the current epoch
     * milliseconds, and does nothing for a null callback.
     */
    @UniJSMethod(uiThread = true)
    public void sayHi(String name, UniJSCallback jsCallback) {
        if(jsCallback != null) {
            JSONObject person = new JSONObject();
            person.put("re", "Hello +++ " + name);
            person.put("time" , System.currentTimeMillis());
            jsCallback.invoke(person);
        }
    }

    @UniJSMethod(uiThread = true)
    public void connectReadCard(String address, UniJSCallback jsCallback){
        JSONObject person = new JSONObject();
        try {
            // Checked first, so a missing or empty address returns before any running thread or
            // open port is touched.
            if(address == null || address.isEmpty()) {
                person.put("isSuccess",false);
                person.put("msg","缺少设备地址信息！");
                jsCallback.invoke(person);
                return;
            }
            // A reader left open by an earlier connectReadCard is stopped and closed first.
            if (this.threadReadCard != null)
            {
                this.threadReadCard.interrupt();
                // The thread tests its interrupt flag only at the top of each loop pass, and
                // SystemClock.sleep does not end early on interrupt. This join can therefore wait
                // for the current SDK call plus up to one 200 ms pause.
                this.threadReadCard.join();
                this.threadReadCard = null;
            }
            postStopReadCard();
            mContext = mWXSDKInstance.getContext();
            // getRemoteDevice throws for a malformed address, which the catch below reports as
            // 程序异常.
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            // The reply built by processInit replaces the empty object created above.
            person = processInit(device);
            jsCallback.invoke(person);
        } catch (Exception e) {
            String ex = getStackTraceInfo(e);
            person.put("isSuccess",false);
            person.put("msg","程序异常！");
            person.put("exception",ex);
            jsCallback.invoke(person);
        }
    }

    @UniJSMethod(uiThread = true)
    public void startReadCard(UniJSCallback jsCallback){
        JSONObject person = new JSONObject();
        try {
            if(mReader == null) {
                person.put("isSuccess",false);
                person.put("msg","设备初始化失败！");
                jsCallback.invoke(person);
                return;
            }

            // Only one polling thread runs at a time. A previous thread is interrupted, and this
            // call waits until it has ended at its next loop check.
            if (this.threadReadCard != null)
            {
                this.threadReadCard.interrupt();
                this.threadReadCard.join();
                this.threadReadCard = null;
            }
            // The thread receives the current reader and this call's callback, and it answers
            // through that callback itself, so a successful start sends no reply from here.
            this.threadReadCard = new ReadBCardThread(mReader, jsCallback);
            if (this.threadReadCard != null)
            {
                this.threadReadCard.start();
            }
        } catch (Exception e) {
            String ex = getStackTraceInfo(e);
            person.put("isSuccess",false);
            person.put("msg","程序异常！");
            person.put("exception",ex);
            jsCallback.invoke(person);
        }
    }

    @UniJSMethod(uiThread = true)
    public void unloadReadCard(UniJSCallback jsCallback){
        JSONObject person = new JSONObject();
        try {
            if (this.threadReadCard != null)
            {
                this.threadReadCard.interrupt();
                this.threadReadCard.join();
                this.threadReadCard = null;
            }
            // The polling thread has ended before the port closes. mReader is then null, so
            // startReadCard answers 设备初始化失败 until connectReadCard runs again.
            postStopReadCard();
            // Succeeds even when nothing was connected, because the join and the close are both
            // skipped when their fields are null.
            person.put("isSuccess",true);
            person.put("msg","关闭设备连接！");
            jsCallback.invoke(person);
        } catch (Exception e) {
            String ex = getStackTraceInfo(e);
            person.put("isSuccess",false);
            person.put("msg","程序异常！");
            person.put("exception",ex);
            jsCallback.invoke(person);
        }
    }

    private JSONObject processInit(BluetoothDevice device) {
        JSONObject person = new JSONObject();
        if (device == null) {
            person.put("isSuccess",false);
            person.put("msg","初始化蓝牙失败！");
            return person;
        }

        // The name is read once and used both to choose the implementation for dual-mode devices
        // and to decide whether to query the MCU version.
        String sName = device.getName();

        // Any other device type leaves mReader null, so the next call throws and connectReadCard
        // reports 程序异常.
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) // BLE模式
        {
            mReader = new BleImpl(mContext);
        }
        else if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) // 经典蓝牙模块
        {
            mReader = new BTImpl();
        }
        else if (device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) // 双模蓝牙模块
        {
            // For example, a dual-mode device named idr260-X upper-cases to IDR260-X and goes
            // classic, while a name such as ABC goes BLE.
            if ((sName == null
                    || (sName.toUpperCase().startsWith("IDR230")
                    || sName.toUpperCase().startsWith("IDR240")
                    || sName.toUpperCase().startsWith("IDR260")
                    || sName.toUpperCase().startsWith("IDR270")))) // 无名称或指定型号走经典蓝牙模式
            {
                mReader = new BTImpl();
            }
            else // 其余走BLE模式
            {
                mReader = new BleImpl(mContext);
            }
        }

        int openret = -1;
        mReader.setUsingCache(false);
        openret = mReader.SDT_OpenPort(device);

        // A non-negative open result counts as connected.
        if (openret >= 0)
        {
            String mcuVersion = "";

            // Unnamed devices and names starting with IDR230 skip the MCU query, so their reply
            // reads 版本号： followed by an empty string.
            if (sName != null
                    && !sName.toUpperCase().startsWith("IDR230"))
            {
                mcuVersion = getMcuVersion(mReader);
                // getMcuVersion returns null after failed attempts; the SDK version string is used
                // in that case.
                if (mcuVersion == null)
                {
                    mcuVersion = mReader.getSDKVersion();
                }
            }
            person.put("isSuccess",true);
            person.put("msg","设备连接成功！");
            person.put("version","版本号：" + mcuVersion);
        }
        else
        {
            person.put("isSuccess",false);
            person.put("msg","设备连接失败！");
        }

        return person;
    }

    /**
     * B_ROLL_INTERVAL is the pause in milliseconds that ReadBCardThread waits between polls.
     */
    private abstract class ReadCardThread extends Thread
    {
        public   int        B_ROLL_INTERVAL  = 200;
        public   int        AB_ROLL_INTERVAL = 200;
        public volatile boolean    isContinue       = false;

        public ReadCardThread()
        {

        }
    }

    /**
     * Polls the reader it was given until one card is read or the thread is interrupted, then
     * replies once through the callback it was given.
     */
    private class ReadBCardThread extends ReadCardThread
    {
        private IReader mReader = null;
        private UniJSCallback callback = null;

        /**
         * Record the outcome of the latest poll: a -2 result marks the reader as needing to
         * reopen, and any other handled outcome marks it ready.
         */
        private volatile boolean           isNeedReOpen = false;
        private volatile boolean           isReady      = false;
        private Info.IDCardInfo iDCardInfo   = null;

        public ReadBCardThread(IReader reader, UniJSCallback cb)
        {
            this.mReader = reader;
            this.callback = cb;
        }

        @Override
        public void run()
        {
            super.run();
            Info.IDCardInfo idCardInfo;
            byte[] bytRet = new byte[8];

            Map<String, String> data = new HashMap<>();

            // 轮询寻卡，读到一次卡片后回调并结束；线程被中断时停止
            while (!isInterrupted())
            {
                // A fresh 8-byte buffer is used on each pass, and the same buffer is passed to
                // both the find and the select call.
                bytRet = new byte[8];

                int ret = mReader.SDT_FindIDCard(bytRet);

                // A -2 from find retries at once, without the 200 ms pause used on the other retry
                // paths.
                if (ret == -2)
                {
                    isReady = false;
                    isNeedReOpen = true;
                    continue;
                }

                if (ret >= 0)
                {
                    // A card that is found but cannot be selected is polled again after the pause.
                    ret = mReader.SDT_SelectIDCard(bytRet);

                    if (ret < 0)
                    {
                        isReady = true;
                        isNeedReOpen = false;

                        SystemClock.sleep(B_ROLL_INTERVAL);
                        continue;
                    }

                    idCardInfo = new Info.IDCardInfo();
                    this.iDCardInfo = idCardInfo;
                    // Result 0 fills idCardInfo and -2 restarts polling after the pause. Any other
                    // value still ends the thread with a 读卡失败 reply.
                    ret = mReader.RTN_ReadBaseMsg(idCardInfo);

                    if (ret == 0)
                    {
                        data = handelIDCardInfo(idCardInfo);
                    }
                    else if (ret == -2)
                    {
                        isReady = false;
                        isNeedReOpen = true;

                        SystemClock.sleep(B_ROLL_INTERVAL);
                        continue;
                    }
                    // data is only the empty HashMap from before the loop unless this read mapped
                    // it. So a card type that handelIDCardInfo does not recognize gives 读卡失败 even
                    // when ret is 0.
                    if(callback != null) {
                        JSONObject person = new JSONObject();
                        if(ret == 0) {
                            if(!data.isEmpty()) {
                                person.put("data",data);
                                person.put("isSuccess",true);
                                person.put("msg","读卡成功！");
                            }else{
                                person.put("isSuccess",false);
                                person.put("msg","读卡失败！");
                            }
                        } else {
                            person.put("isSuccess",false);
                            person.put("msg","读卡失败！");
                        }
                        callback.invoke(person);
                    }
                    // Ends the thread after its single reply, so reading another card needs
                    // another startReadCard call.
                    break;
                }
                else
                {
                    // No card was found, so the thread waits 200 ms and polls again.
                    isReady = true;
                    isNeedReOpen = false;

                    SystemClock.sleep(B_ROLL_INTERVAL);
                    continue;
                }
            }
        }
    }

    /**
     * 解析身份证信息
     * @param info
     */
    private Map<String, String> handelIDCardInfo(Info.IDCardInfo info){
        Map<String, String> data = new LinkedHashMap<>();
        if(info != null){
            // cardType 67, 74 and 73 map to the strings "1", "2" and "3"; any other value, or null
            // info, gives an empty map. For 73, name comes from englishName and nationCode from
            // agencyCode.
            if(info.cardType == 67){
                data.put("cardType", "1");
                data.put("cardValue", "身份证");// 卡类型
                data.put("name",info.name); // 姓名
                data.put("gender",info.gender); // 性别
                data.put("birthday",info.birthday); //生日
                data.put("idCard",info.id);//身份证号码
                data.put("people",info.nation);//民族
                data.put("address",info.address);
            }else if(info.cardType == 74){
                data.put("cardType", "2");
                data.put("cardValue", "港澳台居住证（J）");// 卡类型
                data.put("name", info.name);// 中文姓名
                data.put("gender", info.gender);// 性别
                data.put("birthday", info.birthday);// 出生日期
                data.put("idCard", info.id);// 证号
                data.put("people", info.nation);// 签发次数
                data.put("address", info.address);// 地址
            }else if(info.cardType == 73){
                data.put("cardType", "3");
                data.put("cardValue", "外国人永久居留证（I）");// 卡类型
                data.put("name", info.englishName);// 英文姓名
                data.put("chineseName", info.name);// 中文姓名
                data.put("gender", info.gender);// 性别
                data.put("birthday", info.birthday);// 出生日期
                data.put("idCard", info.id);// 证号
                data.put("nationCode",info.agencyCode); //国籍代码 最短字符：3
            }
        }
        return data;
    }
    /**
     * 请求获取读卡器MCU版本，失败时返回null
     */
    private String getMcuVersion(IReader reader)
    {
        String mcuVersion = null;

        int nCount = 0;

        if (reader == null)
        {
            return null;
        }

        int ret = -1;
        byte[] mcuVer = new byte[6];

        // Tries at most three times and pauses 100 ms after each failure. Three results of -1 make
        // three calls, about 300 ms in total, and return null.
        while (nCount < 3)
        {
            mcuVer = new byte[6];

            ret = reader.RTN_TypeAGetMcuVersion(mcuVer);

            if (ret >= 0)
            {
                // The first three bytes are formatted as signed decimals; for example, bytes 1, 2
                // and 3 give V1.2.3.
                mcuVersion = String.format("V%d.%d.%d", mcuVer[0], mcuVer[1], mcuVer[2]);
                break;
            }

            nCount++;
            try
            {
                Thread.sleep(100L, 0);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            // A -2 stops retrying after its pause, so a first result of -2 makes a single call and
            // returns null.
            if (ret == -2)
            {
                break;
            }
        }

        return mcuVersion;
    }

    /**
     * Closes the port and drops the reader, so startReadCard refuses to poll until a new connect.
     * When nothing is connected it does nothing, so repeated calls are fine.
     */
    private void postStopReadCard() throws Exception
    {
        if (mReader != null)
        {
            mReader.SDT_ClosePort();
            mReader = null;
        }
    }

    /**
     * 格式化打印异常信息
     */
    public static String getStackTraceInfo(Exception ex)
    {
        // Prints the trace into an in-memory writer and returns it as text; the finally block
        // closes both writers after the return value has been taken.
        PrintWriter pw = null;
        StringWriter sw = null;
        try
        {
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            pw.flush();
            sw.flush();
            return sw.toString();
        }
        catch (Exception e)
        {
            // 失败时返回默认提示
        }
        finally
        {
            if (sw != null)
            {
                try
                {
                    sw.close();
                }
                catch (IOException e1)
                {
                    e1.printStackTrace();
                }
            }
            if (pw != null)
            {
                pw.close();
            }
        }
        // Reached only when printing the trace throws, since the try block returns otherwise.
        return "发生错误";
    }
}
