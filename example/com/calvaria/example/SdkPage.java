/*
 * Runs what an app using the reader SDK would run, through a BTImpl seen as IReader, against an
 * IdCardReader served over RFCOMM on the classic device that PlsyReaderPage.device sets up. It
 * opens the port and queries the version and SAM, then handles each card file in turn: present,
 * find, select, read, expiry check, then an empty field. After that it tries a find with no card,
 * writes and reads an M1 card with the right key and with the wrong one, beeps, and closes the
 * port. The print helper formats every result.
 */
package com.calvaria.example;

import android.bluetooth.BluetoothDevice;

import com.alibaba.fastjson.JSON;
import com.calvaria.devices.CardFile;
import com.calvaria.devices.idr.IdCardReader;
import com.calvaria.devices.idr.RfcommLink;
import com.calvaria.devices.idr.TypeACard;
import com.evtator.plsy.reader.sdk.bt.BTImpl;
import com.evtator.plsy.reader.sdk.common.Info;
import com.evtator.plsy.reader.sdk.common.ReaderLog;
import com.evtator.plsy.reader.sdk.intf.IReader;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

/**
 * The reader SDK's page, {@code sdk <card file>...}: what an app that uses the SDK does, against
 * the ID-card reader stand-in over classic Bluetooth. Each call prints as "<call> -> <return code>",
 * then what it read.
 */
class SdkPage {
    /**
     * The M1 card's UID and its two keys; the keys are reused for the card, the header line and
     * the authenticated block calls.
     */
    private static final byte[] UID = {0x1A, 0x2B, 0x3C, 0x4D};
    private static final byte[] KEY_A = {1, 2, 3, 4, 5, 6};
    private static final byte[] KEY_B = {-1, -2, -3, -4, -5, -6};

    static void run(PrintStream out, String[] cards) throws Exception {
        BluetoothDevice device = PlsyReaderPage.device("IDR240", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        IdCardReader reader = new IdCardReader();
        RfcommLink.serve(device, reader);

        IReader r = new BTImpl();
        print(out, "SDT_OpenPort", r.SDT_OpenPort(device), "");
        // Only the first three of the six bytes are printed, so bytes 1, 2, 3 print as "V1.2.3".
        // Java evaluates arguments left to right, so the call fills the buffer before
        // String.format reads it; the same holds for sam, info and block below.
        byte[] mcu = new byte[6];
        print(out, "RTN_TypeAGetMcuVersion", r.RTN_TypeAGetMcuVersion(mcu), String.format("V%d.%d.%d", mcu[0], mcu[1], mcu[2]));
        print(out, "SDT_GetSAMStatus", r.SDT_GetSAMStatus(), "");
        Info.SAMIDInfo sam = new Info.SAMIDInfo();
        print(out, "SDT_GetSAMIDToStr", r.SDT_GetSAMIDToStr(sam), sam.samID);

        // One 8-byte buffer serves every find and select, including the final find with no card.
        byte[] cid = new byte[8];
        for (String card : cards) {
            out.println("-- card " + card);
            reader.present(CardFile.load(Paths.get(card)));
            print(out, "SDT_FindIDCard", r.SDT_FindIDCard(cid), "");
            print(out, "SDT_SelectIDCard", r.SDT_SelectIDCard(cid), "");
            Info.IDCardInfo info = new Info.IDCardInfo();
            print(out, "RTN_ReadBaseMsg", r.RTN_ReadBaseMsg(info), JSON.toJSONString(info));
            // The sign is taken from a fresh IDCardInfo: positive prints "expired", negative "not
            // expired", and zero "no valid date".
            int verdict = r.RTN_GetBaseMsg(new Info.IDCardInfo());
            print(out, "RTN_GetBaseMsg", verdict, verdict > 0 ? "expired" : verdict < 0 ? "not expired" : "no valid date");
            // Empties the field, so the next card's find starts with no card present.
            reader.present(null);
        }
        out.println("-- no card");
        print(out, "SDT_FindIDCard", r.SDT_FindIDCard(cid), "");

        out.println("-- M1 card, key A " + ReaderLog.toHexString(KEY_A, 6) + ", key B " + ReaderLog.toHexString(KEY_B, 6));
        reader.presentA(new TypeACard.M1(UID, KEY_A, KEY_B));
        print(out, "RTN_TypeASearch", r.RTN_TypeASearch(), "");
        // The text is exactly 16 ASCII characters, one block's worth, matching the 16-byte read
        // buffer below.
        byte[] data = "block 9, 16 byte".getBytes(StandardCharsets.US_ASCII);
        print(out, "RTN_TypeAWriteBlockEncy block 9 key A", r.RTN_TypeAWriteBlockEncy((byte) 0x60, (byte) 9, (byte) 0, KEY_A, data),
                new String(data, StandardCharsets.US_ASCII));
        byte[] block = new byte[16];
        print(out, "RTN_TypeAReadBlockEncy block 9 key A", r.RTN_TypeAReadBlockEncy((byte) 0x60, (byte) 9, (byte) 0, KEY_A, block),
                new String(block, StandardCharsets.US_ASCII));
        // The same call as above but with KEY_B in place of KEY_A; only its return code is
        // printed, and block keeps what the previous read left in it.
        print(out, "RTN_TypeAReadBlockEncy block 9 key B as key A", r.RTN_TypeAReadBlockEncy((byte) 0x60, (byte) 9, (byte) 0, KEY_B, block), "");

        print(out, "RTN_TypeABeepLed", r.RTN_TypeABeepLed(300, 100, 1), "");
        print(out, "SDT_ClosePort", r.SDT_ClosePort(), "");
    }

    /**
     * Appends the result after two spaces only when it is non-empty, so print(out,
     * "SDT_GetSAMStatus", 0, "") prints "SDT_GetSAMStatus -> 0".
     */
    private static void print(PrintStream out, String call, int ret, String result) {
        out.println(call + " -> " + ret + (result.isEmpty() ? "" : "  " + result));
    }
}
