/*
 * Exposes a uni-app module that reads ID-type cards through a UART NFC reader and reports each
 * result to JavaScript. readIdCard saves the JS callback in a field. On first use it also creates
 * the device and attaches deviceManagerCallback. It then opens the serial port on a background
 * thread after a 1.5 second pause. The device later reports through deviceManagerCallback: a
 * decoded card is mapped by handelIDCardInfo and sent with isSuccess true, and a cloud-decoding
 * error is sent with isSuccess false. Because the callback is one shared field, results go to
 * whichever callback the most recent readIdCard call supplied.
 */
package com.calvaria.dkreader;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.dk.uartnfc.DKCloudID.IDCardData;
import com.dk.uartnfc.DeviceManager.DeviceManagerCallback;
import com.dk.uartnfc.DeviceManager.UartNfcDevice;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>
 * Description: 德科读卡器模块
 * </p>
 */

public class DkReader extends UniModule {
    // 标记
    private static final String TAG = "DkReader";
    // 定义js回调接口
    private UniJSCallback jsCallback;
    // 定义读卡器设备
    private UartNfcDevice uartNfcDevice;
    // 读取卡回调接口
    private DeviceManagerCallback deviceManagerCallback = new DeviceManagerCallback() {
        /**
         * 寻卡回调
         * @param status 状态
         * @param snr 卡序列号
         * @param cardType 卡类型
         */
        @Override
        public void onReceiveRfnSearchCard(boolean status, int cardType, byte[] snr, byte[] ats) {
            super.onReceiveRfnSearchCard(status, cardType, snr, ats);
            new Thread(new Runnable() {
                @Override
                public void run() {
                }
            }).start();
        }

        /**
         * 接收身份证原始数据  用于SAM-V云解析使用
         * @param idCardData
         */
        @Override
        public void onReceiveSamVIdStart(byte[] idCardData) {
            super.onReceiveSamVIdStart(idCardData);
            Log.d(TAG, "开始解析");
        }

        /**
         * samv 解析身份证进度
         * @param samVID
         */
        @Override
        public void onReceiveSamVIdSchedule(int samVID) {
            super.onReceiveSamVIdSchedule(samVID);
        }

        /**
         * 接收samv解析异常
         * @param msg
         */
        @Override
        public void onReceiveSamVIdException(String msg) {
            super.onReceiveSamVIdException(msg);
            // jsCallback stays null until readIdCard has run, so an error raised before then is
            // not reported to JavaScript.
            if(jsCallback != null) {
                JSONObject person = new JSONObject();
                person.put("isSuccess", false);
                person.put("msg", "身份证云解析异常！");
                jsCallback.invoke(person);
            }
        }

        /**
         * 接收身份证解析信息
         * @param idCardData
         */
        @Override
        public void onReceiveIDCardData(IDCardData idCardData) {
            super.onReceiveIDCardData(idCardData);
            Log.d(TAG, "输出身份证信息");
            // As with the error path, card data that arrives before any readIdCard call is only
            // logged here.
            if(jsCallback != null) {
                JSONObject person = new JSONObject();
                person.put("isSuccess", true);
                // handelIDCardInfo returns an empty map for an unrecognized card type, so data can
                // be empty even though isSuccess is true.
                person.put("data", handelIDCardInfo(idCardData));
                jsCallback.invoke(person);
            }
        }

        /**
         *  卡离开事件
         */
        @Override
        public void onReceiveCardLeave() {
            super.onReceiveCardLeave();
            Log.d(TAG, "卡片已离开");
        }
    };

    /**
     * Echo method for checking the bridge: it replies with the given name and the current epoch
     * milliseconds, and does nothing when the callback is null.
     */
    @UniJSMethod(uiThread = true)
    public void sayHi(String name, UniJSCallback jsCallback) {
        if(jsCallback != null) {
            JSONObject person = new JSONObject();
            person.put("re", "DkReader +++ " + name);
            person.put("time" , System.currentTimeMillis());
            jsCallback.invoke(person);
        }
    }

    @UniJSMethod(uiThread = true)
    public void readIdCard(UniJSCallback jsCallback){
        JSONObject person = new JSONObject();
        try {
            // Stored before the device is created and the port opened, so any event the device
            // raises already finds this callback.
            this.jsCallback = jsCallback;
            // The device and its callback registration are made once, and later calls reuse them.
            if(uartNfcDevice == null) {
                uartNfcDevice = new UartNfcDevice();
                uartNfcDevice.setCallBack(deviceManagerCallback);
            }
            // The port is opened off the UI thread because the method runs with uiThread = true.
            // The 1.5 s sleep comes first, and an interrupt during it only prints the trace before
            // the port is still opened.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // 打开手机上的UART接口
                    uartNfcDevice.serialManager.open("/dev/ttyZC2", "115200");
                }
            }).start();
        } catch (Exception e) {
            // Catches failures while creating the device or starting the thread; the reply carries
            // the formatted stack trace in exception.
            String ex = getStackTraceInfo(e);
            person.put("isSuccess", false);
            person.put("msg", "程序异常！");
            person.put("exception", ex);
            jsCallback.invoke(person);
        }
    }

    /**
     * Releases the device if one was created; the callback argument is never invoked.
     */
    @UniJSMethod(uiThread = true)
    public void destroy(UniJSCallback jsCallback){
        if(uartNfcDevice !=null){
            uartNfcDevice.destroy();
        }
    }
    /**
     * 解析身份证信息
     * @param idcard
     */
    private Map<String, String> handelIDCardInfo(IDCardData idcard){
        // LinkedHashMap keeps keys in the order they are put below.
        Map<String, String> data = new LinkedHashMap<>();
        if(idcard != null) {
            // Types 1, 2 and 3 map to the cardType strings "1", "2" and "3". Any other type, or a
            // null card, yields an empty map. Type 3 writes nationCode instead of people and has
            // no address key.
            if (idcard.type == 1) {
                data.put("cardType", "1");
                data.put("cardValue", "身份证");// 卡类型
                data.put("name",idcard.Name); // 姓名
                data.put("gender",idcard.Sex); // 性别
                data.put("birthday",idcard.Born); //生日
                data.put("idCard",idcard.IDCardNo);//身份证号码
                data.put("people",idcard.Nation);//民族
                data.put("address",idcard.Address);
            } else if (idcard.type == 2) {
                data.put("cardType", "2");
                data.put("cardValue", "港澳台居住证（J）");// 卡类型
                data.put("name", idcard.Name);// 中文姓名
                data.put("gender", idcard.Sex);// 性别
                data.put("birthday", idcard.Born);// 出生日期
                data.put("idCard", idcard.IDCardNo);// 证号
                data.put("people", idcard.Nation);// 签发次数
                data.put("address", idcard.Address);// 地址
            } else if (idcard.type == 3) {
                data.put("cardType", "3");
                data.put("cardValue", "外国人永久居留证（I）");// 卡类型
                data.put("name", idcard.Name);// 英文姓名
                data.put("chineseName", idcard.Name);// 中文姓名
                data.put("gender", idcard.Sex);// 性别
                data.put("birthday", idcard.Born);// 出生日期
                data.put("idCard", idcard.IDCardNo);// 证号
                data.put("nationCode",idcard.Nation); //国籍代码 最短字符：3
            }
        }
        return data;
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
