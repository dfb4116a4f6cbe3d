package com.calvaria.devices;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in support: one ID card, as the reader stand-ins present it, read from a card file.
 *
 * A card file holds "key=value" lines (UTF-8, '#' starts a comment). "type" is resident, J, I or
 * any other single letter (a card type that the readers hand on but nothing maps). Fields:
 * name, gender (1/2), nation (GB 3304 code), birth, address, id, agency, from, to; for J cards
 * also passNumber and issueCount; for I cards englishName, nationality, version, agencyCode.
 * Optional: serial (16 hex digits) and addedAddress.
 *
 * baseText() lays the fields out in the public 256-byte UCS-2LE layout; bytes 248-249 hold the
 * card type (a space for the resident ID).
 */
public class CardFile {
    private static final String[][] RESIDENT = {{"name", "30"}, {"gender", "2"}, {"nation", "4"},
            {"birth", "16"}, {"address", "70"}, {"id", "36"}, {"agency", "30"}, {"from", "16"}, {"to", "16"}};
    private static final String[][] TYPE_J = {{"name", "30"}, {"gender", "2"}, {"", "4"},
            {"birth", "16"}, {"address", "70"}, {"id", "36"}, {"agency", "30"}, {"from", "16"}, {"to", "16"},
            {"passNumber", "18"}, {"issueCount", "4"}, {"", "6"}};
    private static final String[][] TYPE_I = {{"englishName", "120"}, {"gender", "2"}, {"id", "30"},
            {"nationality", "6"}, {"name", "30"}, {"from", "16"}, {"to", "16"}, {"birth", "16"},
            {"version", "4"}, {"agencyCode", "8"}};

    public final Map<String, String> fields = new LinkedHashMap<>();

    public CardFile(Map<String, String> fields) {
        this.fields.putAll(fields);
    }

    public static CardFile load(Path file) throws IOException {
        Map<String, String> f = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.isEmpty() || line.startsWith("#") || eq < 0) {
                continue;
            }
            f.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return new CardFile(f);
    }

    public String get(String key) {
        return fields.getOrDefault(key, "");
    }

    public String type() {
        return fields.getOrDefault("type", "resident");
    }

    /** The card-type character at bytes 248-249: ' ' for the resident ID. */
    public char typeChar() {
        String t = type();
        return t.equals("resident") ? ' ' : t.charAt(0);
    }

    /** The 256-byte base text, UCS-2LE, space padded. */
    public byte[] baseText() {
        String[][] layout = typeChar() == 'J' ? TYPE_J : typeChar() == 'I' ? TYPE_I : RESIDENT;
        byte[] text = new byte[256];
        fill(text, 0, 256, "");
        int off = 0;
        for (String[] field : layout) {
            int len = Integer.parseInt(field[1]);
            fill(text, off, len, field[0].isEmpty() ? "" : get(field[0]));
            off += len;
        }
        fill(text, 248, 2, String.valueOf(typeChar()));
        return text;
    }

    /** The added address (70 bytes UCS-2LE), all spaces when the card has none. */
    public byte[] addedAddress() {
        byte[] b = new byte[70];
        fill(b, 0, 70, get("addedAddress"));
        return b;
    }

    /** The 8-byte card serial: from "serial", else derived from the id. */
    public byte[] serial() {
        String hex = get("serial");
        byte[] s = new byte[8];
        if (hex.length() == 16) {
            for (int i = 0; i < 8; i++) {
                s[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
        } else {
            byte[] id = (get("id") + type()).getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < id.length; i++) {
                s[i % 8] = (byte) (s[i % 8] * 31 + id[i]);
            }
            s[0] |= 1;
        }
        return s;
    }

    /** A photo blob of the given size, the same for the same card. */
    public byte[] blob(int size, int salt) {
        byte[] b = new byte[size];
        byte[] s = serial();
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (s[i % 8] ^ (i * 7 + salt));
        }
        return b;
    }

    private static void fill(byte[] dst, int off, int len, String value) {
        byte[] v = value.getBytes(StandardCharsets.UTF_16LE);
        Arrays.fill(dst, off, off + len, (byte) 0);
        for (int i = off; i < off + len; i += 2) {
            dst[i] = ' ';
        }
        System.arraycopy(v, 0, dst, off, Math.min(v.length, len));
    }
}
