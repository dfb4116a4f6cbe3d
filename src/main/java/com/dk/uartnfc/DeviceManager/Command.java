package com.dk.uartnfc.DeviceManager;

import com.dk.uartnfc.Exception.CardNoResponseException;
import com.dk.uartnfc.UartManager.DKMessageDef;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The reader's UART frames: 0xAA, length (2 bytes, big-endian: command + data), command, data,
 * XOR checksum of the length, command and data.
 * A reply repeats the command it answers, and its data start with a status byte. Reports are the
 * frames that the reader sends unasked; they carry one of the REPORT_ codes.
 */
public class Command {
    public static final byte START = (byte) 0xAA;
    public static final byte STATUS_OK = 0x00;
    public static final byte STATUS_FAIL = 0x01;
    public static final byte STATUS_NO_CARD = 0x02;
    // A card came into the field: card type, uid length, uid, ats.
    public static final byte REPORT_CARD = 0x60;
    // An ID card came into the field: its raw data, which only the decode server reads.
    public static final byte REPORT_ID_CARD = 0x61;
    // The card left the field.
    public static final byte REPORT_CARD_LEAVE = 0x62;

    public static byte[] getCmdBytes(byte cmd) {
        return frame(cmd, new byte[0]);
    }

    public static byte[] getCmdBytes(byte cmd, byte param, byte[] data) {
        byte[] d = new byte[data.length + 1];
        d[0] = param;
        System.arraycopy(data, 0, d, 1, data.length);
        return frame(cmd, d);
    }

    public static byte[] frame(byte cmd, byte[] data) {
        int len = data.length + 1;
        byte[] f = new byte[len + 4];
        f[0] = START;
        f[1] = (byte) (len >> 8);
        f[2] = (byte) len;
        f[3] = cmd;
        System.arraycopy(data, 0, f, 4, data.length);
        f[f.length - 1] = checksum(f);
        return f;
    }

    private static byte checksum(byte[] f) {
        byte x = 0;
        for (int i = 1; i < f.length - 1; i++) {
            x ^= f[i];
        }
        return x;
    }

    /**
     * Reads up to the next start byte, then one frame as its length says; the checksum is left to parse.
     */
    public static byte[] readFrame(DataInputStream in) throws IOException {
        while (in.readByte() != START) {
        }
        int len = in.readUnsignedShort();
        byte[] f = new byte[len + 4];
        f[0] = START;
        f[1] = (byte) (len >> 8);
        f[2] = (byte) len;
        in.readFully(f, 3, len + 1);
        return f;
    }

    /**
     * The frame's command and data; null when it is not one whole frame with a good checksum.
     */
    public static DKMessageDef parse(byte[] f) {
        if (f == null || f.length < 5 || f[0] != START
                || (((f[1] & 0xff) << 8) | (f[2] & 0xff)) != f.length - 4 || f[f.length - 1] != checksum(f)) {
            return null;
        }
        return new DKMessageDef(f[3], Arrays.copyOfRange(f, 4, f.length - 1));
    }

    public static boolean isReport(byte cmd) {
        return cmd == REPORT_CARD || cmd == REPORT_ID_CARD || cmd == REPORT_CARD_LEAVE;
    }

    /**
     * True when the reply is a whole frame with the status STATUS_OK.
     */
    public static boolean verify_ack(byte[] ret) {
        DKMessageDef msg = parse(ret);
        return msg != null && msg.data.length > 0 && msg.data[0] == STATUS_OK;
    }

    /**
     * The reply's data after its status byte; data is null when the reader refused the command or
     * the reply is no whole frame.
     */
    public static DKMessageDef getRspMsg(byte[] ret) throws CardNoResponseException {
        DKMessageDef msg = parse(ret);
        if (msg == null) {
            return new DKMessageDef((byte) 0, null);
        }
        if (msg.data.length > 0 && msg.data[0] == STATUS_NO_CARD) {
            throw new CardNoResponseException("卡片无响应");
        }
        msg.data = verify_ack(ret) ? Arrays.copyOfRange(msg.data, 1, msg.data.length) : null;
        return msg;
    }
}
