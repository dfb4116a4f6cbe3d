/*
 * Tests SerialComm's byte-at-a-time parsers for A, B and 14T frames, and its packers, by packing
 * frames, feeding them back and recording what the callbacks report. The test class is itself the
 * callback: each on_got_* method appends one line to got, tagged A, B, M or T. feed clears got,
 * pushes every byte of the given frames, whether hex text or byte arrays, into one parser, and
 * returns got. Good frames must decode, and damaged ones must be dropped without disturbing the
 * frames after them.
 */
package com.evtator.plsy.device.serialcomm;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** SerialComm's parsers, through SerialCommInterface, and its packers. */
public class SerialCommTest implements SerialCommInterface {
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private final SerialComm comm = new SerialComm();
    private final List<String> got = new ArrayList<>();

    /**
     * Lets the serial_data_recved* methods be passed in as method references.
     */
    private interface Parser {
        int take(byte c);
    }

    public SerialCommTest() {
        comm.setCallback(this);
    }

    /**
     * With a zero length the array is never touched, so a null array is accepted.
     */
    private static String hex(byte[] data, int len) {
        return len == 0 ? "" : HEX.formatHex(data, 0, len);
    }

    @Override
    public void on_got_frame_a(byte cmdCode, byte dir, byte[] data, int data_len) {
        got.add("A " + HEX.toHexDigits(cmdCode) + HEX.toHexDigits(dir) + " " + hex(data, data_len));
    }

    @Override
    public void on_got_frame_b(byte cmdCode, byte type, byte[] data, int data_len) {
        // The line shows the name getCmdB gives the code and type pair, such as get_sam_id or
        // unknown.
        got.add("B " + SerialComm.getCmdB(cmdCode, type) + " " + hex(data, data_len));
    }

    @Override
    public void on_got_frame_b_from_mcu(byte[] data, int data_len) {
        got.add("M " + hex(data, data_len));
    }

    @Override
    public void on_got_frame_14t(byte cmdCode, byte[] data, int data_len) {
        got.add("T " + HEX.toHexDigits(cmdCode) + " " + hex(data, data_len));
    }

    /**
     * Returns got itself, not a copy, so the next feed clears the earlier result.
     */
    private List<String> feed(Parser parser, Object... frames) {
        got.clear();
        for (Object f : frames) {
            for (byte c : f instanceof String ? HEX.parseHex((String) f) : (byte[]) f) {
                parser.take(c);
            }
        }
        return got;
    }

    @Test
    public void parsesFramesAndPacksReplies() {
        // The B frame AAAAAA9669, 0003, 12 FF, EE checks as 00^03^12^FF = EE and decodes as
        // get_sam_id with no data.
        assertEquals(List.of("A 91FF 01", "B get_sam_id ", "A 30FF 010203", "B unknown 900506"),
                feed(comm::serial_data_recved, "55AA0491FF0194", "AAAAAA9669000312FFEE",
                        SerialComm.pack_ack_a((byte) 0x30, new byte[]{1, 2, 3}, 3),
                        SerialComm.pack_ack_b(new byte[]{0, 0, (byte) 0x90}, new byte[]{5, 6}, 2)));
        assertEquals(List.of("T 21 C0DB01"), feed(comm::serial_data_recved_14t,
                SerialComm.pack_cmd_14t((byte) 0x21, new byte[]{(byte) 0xC0, (byte) 0xDB, 1}, 3)));
        // memcmp compares only the first n bytes and is true when they match: equal over 2 bytes,
        // unequal at the third.
        assertTrue(SerialComm.memcmp(new byte[]{1, 2, 3}, new byte[]{1, 2, 4}, 2));
        assertFalse(SerialComm.memcmp(new byte[]{1, 2, 3}, new byte[]{1, 2, 4}, 3));
    }

    @Test
    public void longAFramesAndLongerParams() {
        // 125 data bytes plus command, direction and checksum make 128, so the parser must read
        // the length byte as unsigned.
        byte[] frame = SerialComm.pack_ack_a((byte) 0x30, new byte[125], 125); // length byte 0x80
        List<String> a = List.of("A 30FF " + "00".repeat(125));
        assertEquals(a, feed(comm::serial_data_recved, frame));
        // The MCU parser accepts the same A frame.
        assertEquals(a, feed(comm::serial_data_recved_from_mcu, frame));
        // The first two parameter bytes become command and type 00 00, shown as unknown, and the
        // rest join the data.
        assertEquals(List.of("B unknown 90110506"), feed(comm::serial_data_recved,
                SerialComm.pack_ack_b(new byte[]{0, 0, (byte) 0x90, 0x11}, new byte[]{5, 6}, 2)));
    }

    @Test
    public void abFramesDropBadChecksumsAndBrokenHeaders() {
        // 55AA0491FF0195 differs from the good frame only in its checksum, and 5500 and AAAA00
        // break off mid-header. Only the two intact frames report.
        assertEquals(List.of("A 91FF 01", "B get_sam_id "), feed(comm::serial_data_recved,
                "55AA0491FF0195", "5500", "55AA0491FF0194", "AAAAAA9669000312FFEF", "AAAA00", "AAAAAA9669000312FFEE"));
        // 00^05^11^22 = 36, so only the second frame reports.
        assertEquals(List.of("M 1122"), feed(comm::serial_data_recved_from_mcu,
                "AAAAAA96690005112237", "AAAAAA96690005112236"));
    }

    @Test
    public void frames14tUnescapeDropDamageAndRestart() {
        // The same nine-byte frame is used whole and behind damaged prefixes.
        String good = "C0030000002101" + "23C0";
        // Of the seven inputs, three decode: the packed 190-byte frame, the good frame behind the
        // C003DB prefix, and the final good frame. The checksum 24, the short C00300C0, and the
        // frame ending in 00 followed by C003DB00 give nothing.
        assertEquals(List.of("T 00 " + "00".repeat(190), "T 21 01", "T 21 01"), feed(comm::serial_data_recved_14t,
                SerialComm.pack_cmd_14t((byte) 0, new byte[190], 190), // length and checksum 0xC0, escaped
                "C003000000210124C0", "C00300C0", "C003DB" + good, "C00300000021012300", "C003DB00", good));
    }
}
