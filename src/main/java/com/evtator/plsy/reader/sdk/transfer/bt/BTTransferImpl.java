/*
 * Connects to a reader over an RFCOMM socket with the Serial Port Profile UUID and hands the
 * socket's streams to StreamTransferImpl, whose receive thread and buffer carry all sending and
 * receiving. open must succeed before send or recv work; close shuts the socket, stops the thread
 * and clears the field, and can run more than once.
 */
package com.evtator.plsy.reader.sdk.transfer.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.evtator.plsy.reader.sdk.common.ErrorCode;
import com.evtator.plsy.reader.sdk.transfer.common.StreamTransferImpl;

import java.io.IOException;
import java.util.UUID;

/**
 * Classic Bluetooth transfer over an RFCOMM SPP socket.
 */
public class BTTransferImpl extends StreamTransferImpl {
    /**
     * The well-known Serial Port Profile service UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket mSocket;

    @Override
    public int open(BluetoothDevice dev) {
        if (dev == null) {
            return ErrorCode.ErrCodeCommon_E_ObjIsNull;
        }
        try {
            mSocket = dev.createRfcommSocketToServiceRecord(SPP_UUID);
            mSocket.connect();
            start(mSocket.getInputStream(), mSocket.getOutputStream(), "BTTransferImpl-recv");
        } catch (IOException e) {
            // Closing here drops a socket that was created but failed to connect.
            close();
            return ErrorCode.ErrCodeCommon_E_OPEN_FAIL;
        }
        return 0;
    }

    @Override
    public int close() {
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        stop();
        mSocket = null;
        return 0;
    }
}
