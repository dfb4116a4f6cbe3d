/*
 * Builds TypeA request frames for a Bluetooth reader, sends them through the BleFrameImpl created
 * in the constructor and checks the replies. Each PSAM and battery method fills a byte array with
 * a length byte, a command code, 0xff and its arguments, then calls typeASendFrame and
 * typeARecvFrame in turn. It returns a negative code from the frame layer, an ErrorCode value, or
 * a non-negative result.
 */
package com.evtator.plsy.reader.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.evtator.plsy.device.serialcomm.AckCodeA;
import com.evtator.plsy.device.serialcomm.CmdCodeA;
import com.evtator.plsy.reader.sdk.common.CommonReader;
import com.evtator.plsy.reader.sdk.common.ErrorCode;
import com.evtator.plsy.reader.sdk.frame.ble.BleFrameImpl;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BleReader extends CommonReader {
    private final static String TAG = "BleReader";
    private boolean is_debug = true;
    private FileWriter mLogWriter;

    public BleReader(Context context) {
        mFrame = new BleFrameImpl(context);
    }

    public int openDevice(BluetoothDevice device) {
        if (is_debug && null != device) {
            Log.d(TAG, "To openDevice " + device.getName());
        }
        int ret = mFrame.open(device);
        if (is_debug) {
            Log.d(TAG, "openDevice ret=" + ret);
        }
        // A negative result from the frame layer is returned as is, and the check below is
        // skipped.
        if (ret < 0) {
            return ret;
        }

        // checkAuth receives true only when the device has a name that, uppercased, does not start
        // with the fixed model prefix. A null name or that prefix gives false, and checkAuth's
        // result becomes this method's result.
        String deviceName = device.getName();
        return checkAuth(deviceName != null && !deviceName.toUpperCase().startsWith("IDR230"));
    }

    /**
     * Installs the handler on the frame before opening, so the frame already has it while the
     * connection is made.
     */
    public int openDevice(BluetoothDevice device, Handler handler) {
        Log.i(TAG, "BleReader openDevice handler:" + handler.toString());
        ((BleFrameImpl)mFrame).setHandler(handler);
        return openDevice(device);
    }

    public int closeDevice() {
        int ret = mFrame.close();
        if (mLogWriter != null) {
            try {
                mLogWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * On the first call, opens a file named serialReader.log_ plus a yyyyMMdd_HHmmss stamp. If
     * that fails, the text is dropped and the next call tries again. Later calls append to the
     * same writer.
     */
    private void writeLog(String logStr) {
        if (is_debug) {
            if (mLogWriter == null) {
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    String date = formatter.format(new Date(System
                            .currentTimeMillis()));
                    mLogWriter = new FileWriter("/sdcard/serialReader.log_"
                            + date);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
            try {
                mLogWriter.write(logStr);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the ATR of the PSAM card in slot PSAMIdx into atr and returns its length. A valid
     * reply starts with the psam_atr_success code and 0xff and is longer than 4 bytes. The ATR is
     * recvFrame from index 2 with the last byte left out, so a 12-byte reply copies 9 bytes,
     * recvFrame[2] to recvFrame[10].
     */
    public int PSAMReadATR(byte PSAMIdx, byte Vsam, byte FiDi, byte[] atr){
        byte[] sendFrame = new byte[32];
        byte[] recvFrame = new byte[64];

        // byte 0 is the number of frame bytes, byte 1 the command code
        sendFrame[0] = 0x06;
        // 0xff follows the command in every request here.
        sendFrame[1] = (byte) CmdCodeA.psam_atr.getValue();
        sendFrame[2] = (byte) 0xff;
        sendFrame[3] = PSAMIdx;
        sendFrame[4] = Vsam;
        sendFrame[5] = FiDi;

        int ret = mFrame.typeASendFrame(sendFrame);
        if (ret < 0) {
            return ret;
        }

        ret = mFrame.typeARecvFrame(recvFrame);
        if (ret < 0) {
            return ret;
        } else if ((recvFrame[0] != AckCodeA.psam_atr_success.getValue()) || (recvFrame[1]!=(byte)0xff)) {
            return ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
        } else if (ret <= 4) {
            return ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
        } else if (atr.length < (ret - 3)){
            return ErrorCode.ErrCodeCommon_E_InBufferTooShort;
        }

        System.arraycopy(recvFrame, 2, atr, 0, ret - 3);
        return ret - 3;
    }

    public int PSAMSendCMD(byte PSAMIdx, byte[] cmd ,byte[] atr) {
        byte[] sendframe = new byte[cmd.length + TypeAHeader.length + 5];
        byte[] recvframe = new byte[atr.length + 3];
        // The length byte counts the four header bytes plus the command, e.g. a 5-byte APDU gives
        // 9.
        sendframe[0] = (byte) (cmd.length + 4);
        sendframe[1] = (byte) CmdCodeA.psam_send_cmd.getValue();
        sendframe[2] = (byte) 0xff;
        sendframe[3] = PSAMIdx;
        System.arraycopy(cmd, 0, sendframe, 4, cmd.length);

        int ret = mFrame.typeASendFrame(sendframe);
        if (ret < 0) {
            return ret;
        }

        ret = mFrame.typeARecvFrame(recvframe);
        if (ret < 0) {
            return ret;
        }
        if ((recvframe[0] != AckCodeA.psam_send_cmd_success.getValue()) || (recvframe[1] != (byte) 0xff)) {
            return ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
        }
        if (ret <= 4) {
            return ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
        } else if (atr.length < (ret - 3)) {
            return ErrorCode.ErrCodeCommon_E_InBufferTooShort;
        }
        // Unpacked the same way as in PSAMReadATR: the card's answer is the reply minus its two
        // leading bytes and its last byte.
        System.arraycopy(recvframe, 2, atr, 0, ret - 3);
        return ret - 3;
    }

    /**
     * Powers off the card in slot PSAMIdx. Success needs the matching ack code and 0xff in bytes 0
     * and 1, and 0xff again in byte 2, in which case 0 is returned.
     */
    public int PSAMPowerOff(byte PSAMIdx){
        byte[] sendframe = new byte[32];
        byte[] recvframe = new byte[64];
        sendframe[0] = 0x04;
        sendframe[1] = (byte) CmdCodeA.psam_poweroff.getValue();
        sendframe[2] = (byte) 0xff;
        sendframe[3] = PSAMIdx;

        int ret = mFrame.typeASendFrame(sendframe);
        if (ret < 0) {
            return ret;
        }
        ret = mFrame.typeARecvFrame(recvframe);
        if (ret < 0 ) {
            return ret;
        }
        if ((recvframe[0] != AckCodeA.psam_poweroff_success.getValue()) || (recvframe[1] != (byte)0xff)){
            return ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
        }
        if (recvframe[2] == (byte)0xff){
            return 0;
        }
        return ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
    }

    public int getBatteryLevel() {
        byte[] sendFrame = new byte[32];
        byte[] recvFrame = new byte[64];

        sendFrame[0] = 0x04;
        sendFrame[1] = 0x75;
        sendFrame[2] = (byte) 0xff;
        sendFrame[3] = (byte) 0xff;

        int ret = mFrame.typeASendFrame(sendFrame);
        if (ret < 0) {
            return ret;
        }
        ret = mFrame.typeARecvFrame(recvFrame);

        if (ret < 0) {
            return ret;
        }
        // At least 4 bytes are needed so that bytes 2 and 3 hold data from this reply.
        if (ret < 4) {
            return ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
        }
        // Bytes 2 and 3 form an unsigned big-endian 16-bit value, and masking with 0xFF stops sign
        // extension, so 0x0F and 0xA0 give 15 * 256 + 160 = 4000.
        return (recvFrame[2] & 0XFF) * 256 + (recvFrame[3] & 0XFF);
    }
}
