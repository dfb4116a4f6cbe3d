/*
 * Turns the reader's unasked report frames into DeviceManagerCallback calls; serialManager's
 * listener forwards each report to onReport on the UART's reader thread. An ID-card report is
 * handed to DKCloudID on a thread of its own. release() bumps a counter that each decode compares
 * against before it reports, which silences decodes begun earlier. Subclasses supply the port and
 * command methods.
 */
package com.dk.uartnfc.DeviceManager;

import com.dk.uartnfc.DKCloudID.DKCloudID;
import com.dk.uartnfc.DKCloudID.IDCardData;
import com.dk.uartnfc.Exception.DeviceNoResponseException;
import com.dk.uartnfc.UartManager.DKMessageDef;
import com.dk.uartnfc.UartManager.SerialManager;

import java.io.IOException;
import java.util.Arrays;

/**
 * Base of the reader devices: owns the serial manager, turns the reader's reports into
 * DeviceManagerCallback calls, and has DKCloudID decode each ID card.
 */
public abstract class DeviceManager {
    public SerialManager serialManager = new SerialManager(new SerialManager.ReportListener() {
        @Override
        public void onReport(DKMessageDef report) {
            DeviceManager.this.onReport(report);
        }
    });
    /**
     * Null until setCallBack; reports that arrive before then are dropped. It is read once per
     * report into a local.
     */
    private DeviceManagerCallback callback;
    // Counts the release() calls: ID-card work begun before the latest one reports nothing.
    private volatile int released;

    public void setCallBack(DeviceManagerCallback callback) {
        this.callback = callback;
    }

    /**
     * Each call makes every decode started before it drop its result, since the decode compares
     * its snapshot with this counter.
     */
    public void release() {
        released++;
    }

    private void onReport(DKMessageDef report) {
        DeviceManagerCallback cb = callback;
        if (cb == null) {
            return;
        }
        byte[] d = report.data;
        if (report.cmd == Command.REPORT_CARD) {
            // Data layout is type, uid length, uid, ats; with d = {t, 4, u0, u1, u2, u3, a0, a1}
            // uidEnd is 6, the uid is d[2..5] and the ats d[6..7].
            int uidEnd = 2 + (d[1] & 0xff);
            cb.onReceiveRfnSearchCard(true, d[0] & 0xff, Arrays.copyOfRange(d, 2, uidEnd),
                    Arrays.copyOfRange(d, uidEnd, d.length));
        } else if (report.cmd == Command.REPORT_ID_CARD) {
            // Runs on the reader thread before the decode thread starts, so this callback always
            // comes before any progress or result for the same card.
            cb.onReceiveSamVIdStart(d);
            decodeIDCard(cb, d);
        } else if (report.cmd == Command.REPORT_CARD_LEAVE) {
            cb.onReceiveCardLeave();
        }
    }

    // The exchange with the decode server runs on a thread of its own, so the reader's frames keep flowing.
    private void decodeIDCard(final DeviceManagerCallback cb, final byte[] raw) {
        // Snapshot taken before the thread starts; a release() during the server exchange then
        // makes the check below fail.
        final int run = released;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    IDCardData card = new DKCloudID().getIDCardData(raw, cb);
                    // Only the final result or error is suppressed; getIDCardData's progress calls
                    // still reach cb while the exchange runs.
                    if (run == released) {
                        cb.onReceiveIDCardData(card);
                    }
                } catch (IOException e) {
                    if (run == released) {
                        cb.onReceiveSamVIdException(e.getMessage());
                    }
                }
            }
        }).start();
    }

    public abstract boolean openDevice(String address);

    public abstract boolean openDevice(String address, String baudRate);

    public abstract boolean closeDevice();

    public abstract void destroy();

    public abstract boolean openBeep(int timeMs, int num) throws DeviceNoResponseException;

    public abstract String getFirmwareVersion() throws DeviceNoResponseException;

    public abstract String cmd(String msg) throws DeviceNoResponseException;

    public abstract String cmd(String msg, int wait_tim_out_ms) throws DeviceNoResponseException;

    public abstract byte[] cmd(byte[] msg) throws DeviceNoResponseException;

    public abstract byte[] cmd(byte[] msg, int wait_tim_out_ms) throws DeviceNoResponseException;
}
