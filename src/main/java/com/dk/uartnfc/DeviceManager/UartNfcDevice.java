/*
 * Drives an NFC reader over a serial port. Opening hands the address and baud rate to
 * serialManager, and closing shuts the port, DKCloudID and base-class state. Every command is a
 * byte frame sent through cmd, which waits for the reply. Beep and firmware-version requests build
 * frames with Command, wait up to 500 ms and parse the reply. Their no-response failures are
 * printed and rethrown as DeviceNoResponseException.
 */
package com.dk.uartnfc.DeviceManager;

import com.dk.uartnfc.DKCloudID.DKCloudID;
import com.dk.uartnfc.Exception.CardNoResponseException;
import com.dk.uartnfc.Exception.DeviceNoResponseException;
import com.dk.uartnfc.Tool.StringTool;
import com.dk.uartnfc.UartManager.DKMessageDef;

public class UartNfcDevice extends DeviceManager {
    @Override
    public boolean openDevice(String address) {
        // Without an explicit rate the port opens at 115200 baud.
        return serialManager.open(address,"115200");
    }

    @Override
    public boolean openDevice(String address, String baudRate) {
        return serialManager.open(address, baudRate);
    }

    @Override
    public boolean closeDevice() {
        // Returns true whatever the close steps do, since destroy reports nothing back.
        destroy();
        return true;
    }

    @Override
    public void destroy() {
        if (serialManager != null) {
            serialManager.close();
        }
        DKCloudID.Close();
        release();
    }

    /**
     * 设备蜂鸣器响
     *
     * @param timeMs 时长ms
     * @param num    响声次数
     * @return true:设置成功;false:设置失败
     * @throws DeviceNoResponseException
     */
    @Override
    public boolean openBeep(int timeMs, int num) throws DeviceNoResponseException {
        try {
            // Command 0xB2 takes the duration in 10 ms units, so 250 ms is sent as 25, and the
            // beep count as the single data byte.
            byte[] sendBytes = Command.getCmdBytes((byte) 0xB2, (byte) (timeMs / 10), new byte[]{(byte) num});
            byte[] ret = cmd(sendBytes, 500);
            // Success is judged only by whether the reply is an ACK frame.
            return Command.verify_ack(ret);
        } catch (DeviceNoResponseException e) {
            e.printStackTrace();
            throw new DeviceNoResponseException("无响应");
        }
    }

    @Override
    public String getFirmwareVersion() throws DeviceNoResponseException {
        try {
            byte[] sendBytes = Command.getCmdBytes((byte) 0xb0);
            byte[] ret = cmd(sendBytes, 500);
            DKMessageDef rspMsg = Command.getRspMsg(ret);
            // A reply with missing or empty data is handled the same as no reply at all.
            if (rspMsg.data == null || rspMsg.data.length < 1) {
                throw new DeviceNoResponseException("无响应");
            }
            // The version is the reply's data bytes rendered as a hex string.
            return StringTool.byteHexToSting(rspMsg.data);
        } catch (DeviceNoResponseException | CardNoResponseException e) {
            e.printStackTrace();
            throw new DeviceNoResponseException("无响应");
        }
    }

    @Override
    public String cmd(String msg) throws DeviceNoResponseException {
        // The hex-string overloads convert to bytes, reuse the byte overloads and convert the
        // reply back, so all traffic goes through serialManager.
        byte[] ret = cmd(StringTool.hexStringToBytes(msg));
        return StringTool.byteHexToSting(ret);
    }

    @Override
    public String cmd(String msg, int wait_tim_out_ms) throws DeviceNoResponseException {
        byte[] ret = cmd(StringTool.hexStringToBytes(msg), wait_tim_out_ms);
        return StringTool.byteHexToSting(ret);
    }

    @Override
    public byte[] cmd(byte[] msg) throws DeviceNoResponseException {
        // Without a timeout argument, the wait is whatever serialManager uses by default.
        return serialManager.sendWithReturn(msg);
    }

    @Override
    public byte[] cmd(byte[] msg, int wait_tim_out_ms) throws DeviceNoResponseException {
        return serialManager.sendWithReturn(msg, wait_tim_out_ms);
    }
}
