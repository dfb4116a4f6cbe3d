/*
 * Adapts BleTransfer to TransferImpl and turns its results into ErrorCode values. send() cuts data
 * into chunks no larger than the current write size and writes them in order with a 10 ms pause
 * between them. recv() polls the notification buffer every 10 ms until bytes arrive or
 * getRecvTimeout() runs out.
 */
package com.evtator.plsy.reader.sdk.transfer.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.evtator.plsy.reader.sdk.common.ErrorCode;
import com.evtator.plsy.reader.sdk.transfer.common.TransferImpl;

public class BleTransferImpl extends TransferImpl {
    private static final String TAG = "BleTransferImpl";
    private Context context;
    private BleTransfer transfer;

    public BleTransferImpl(Context context){
        this.context = context;
        transfer = new BleTransfer(context);
    }

    public void setHandler(Handler handler){
        transfer.setHandler(handler);
    }

    @Override
    public int open(BluetoothDevice dev)
    {
        if(dev == null){
            return ErrorCode.ErrCodeCommon_E_ObjIsNull;
        }
        // Any nonzero result from BleTransfer.open() maps to the single open-fail code.
        int ret = transfer.open(dev);
        if(ret == 0){
            return 0;
        }
        return ErrorCode.ErrCodeCommon_E_OPEN_FAIL;
    }

    @Override
    public int close()
    {
        transfer.close();
        return 0;
    }

    @Override
    public int send(byte[] data)
    {
        if(data == null){
            return ErrorCode.ErrCodeCommon_E_ObjIsNull;
        }
        if(isDebug()){
            mReadCardTimes = 0;
            printBytesArr("send", data, data.length);
        }
        // For example, a 50-byte command with maxSize 20 goes out as 20, 20 and 10 bytes. A failed
        // chunk returns the write-fail code, and earlier chunks stay sent. An empty array still
        // makes one zero-length write and returns 0.
        int maxSize = transfer.getMaxWriteLenOnce();
        int writtenLen = 0;
        while (true){
            int sendLen;
            if(data.length - writtenLen > maxSize){
                sendLen = maxSize;
            }else {
                sendLen = data.length - writtenLen;
            }
            byte[] sendData = new byte[sendLen];
            System.arraycopy(data, writtenLen, sendData, 0, sendLen);

            int writeLen = transfer.write(sendData, sendLen);
            if (writeLen < 0) {
                return ErrorCode.ErrCodeCommon_E_WriteDataFail;
            }
            writtenLen += sendLen;
            if (writtenLen >= data.length) {
                break;
            }
            // Spaces out the chunks, because write() returns as soon as a write is queued.
            SystemClock.sleep(10);
        }
        return writtenLen;
    }

    @Override
    public int recv(byte[] data, int timeout_ms)
    {
        int rlen = 0;
        if(data == null){
            return ErrorCode.ErrCodeCommon_E_ObjIsNull;
        }

        long startT = System.currentTimeMillis();
        // Returns on the first non-empty read, so a reply that arrives in several notifications
        // may be split across calls. On timeout with nothing read, the read-fail code is returned.
        while (true) {
            rlen = transfer.read(data, data.length);
            long endT = System.currentTimeMillis();
            long dis = (endT - startT);
            if ((rlen == 0) && (dis >= getRecvTimeout())){
                rlen = ErrorCode.ErrCodeCommon_E_ReadDataFail;
                break;
            }

            if(rlen > 0){
                break;
            }
            SystemClock.sleep(10);
        }
        if(rlen > 0 && isDebug()){
            printBytesArr("recv", data, rlen);
        }
        return rlen;
    }

    @Override
    public int recv(byte[] data)
    {
        // Delegates to the timed form, where the wait limit comes from getRecvTimeout().
        return recv(data, 0);
    }
}
