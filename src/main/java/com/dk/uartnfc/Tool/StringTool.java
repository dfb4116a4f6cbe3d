package com.dk.uartnfc.Tool;

public class StringTool {

    /**
     * Bytes as upper-case hex digits, two a byte, nothing between them.
     */
    public static String byteHexToSting(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Hex digits (blanks between them are skipped) as bytes.
     */
    public static byte[] hexStringToBytes(String hex) {
        String s = hex.replaceAll("\\s", "");
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
