package com.calvaria.devices.idr;

import java.util.Arrays;

/**
 * Stand-in: the type-A cards that the ID-card reader stand-in holds (IdCardReader.presentA): an M1
 * (S50) card with keyed sectors, an Ultralight card and a CPU card that answers a few APDUs. A
 * command that a card refuses, or does not take, gives null.
 */
public abstract class TypeACard {
    final byte[] uid;

    TypeACard(byte[] uid) {
        this.uid = uid.clone();
    }

    /** M1: reads the block (data null) or writes it, once the key opens its sector; the block after. */
    byte[] block(int authMode, int block, byte[] key, byte[] data) {
        return null;
    }

    /** Ultralight: reads four pages from page on (data null) or writes the page. */
    byte[] pages(int page, byte[] data) {
        return null;
    }

    /** CPU card: the response APDU. */
    byte[] apdu(byte[] command) {
        return null;
    }

    /**
     * M1 (S50): 16 sectors of 4 blocks of 16 bytes. Each sector's last block (trailer) holds key A
     * (bytes 0-5), the access bits and key B (bytes 10-15); authMode 0x60 opens with key A, 0x61
     * with key B. Block 0 holds the UID and is read-only.
     */
    public static class M1 extends TypeACard {
        private static final byte[] ACCESS = {(byte) 0xFF, 0x07, (byte) 0x80, 0x69};
        private final byte[][] blocks = new byte[64][16];

        public M1(byte[] uid, byte[] keyA, byte[] keyB) {
            super(uid);
            System.arraycopy(uid, 0, blocks[0], 0, uid.length);
            for (int b = 3; b < 64; b += 4) {
                System.arraycopy(keyA, 0, blocks[b], 0, 6);
                System.arraycopy(ACCESS, 0, blocks[b], 6, 4);
                System.arraycopy(keyB, 0, blocks[b], 10, 6);
            }
        }

        @Override
        byte[] block(int authMode, int block, byte[] key, byte[] data) {
            int at = authMode == 0x60 ? 0 : authMode == 0x61 ? 10 : -1;
            if (at < 0 || block >= 64 || !Arrays.equals(blocks[block | 3], at, at + 6, key, 0, 6)
                    || data != null && block == 0) {
                return null;
            }
            if (data != null) {
                System.arraycopy(data, 0, blocks[block], 0, 16);
            }
            return blocks[block].clone();
        }
    }

    /** Ultralight: 16 pages of 4 bytes; pages 0-1 hold the 7-byte UID and are read-only. */
    public static class Ultralight extends TypeACard {
        private final byte[] memory = new byte[64];

        public Ultralight(byte[] uid) {
            super(uid);
            System.arraycopy(uid, 0, memory, 0, uid.length);
        }

        @Override
        byte[] pages(int page, byte[] data) {
            if (page >= 16 || data != null && page < 2) {
                return null;
            }
            if (data != null) {
                System.arraycopy(data, 0, memory, page * 4, 4);
            }
            byte[] four = new byte[16];
            for (int i = 0; i < 16; i++) {
                four[i] = memory[(page * 4 + i) % 64]; // a read past the last page wraps to page 0
            }
            return four;
        }
    }

    /**
     * CPU card: SELECT by name answers 90 00 for its application's name and 6A 82 for another;
     * GET CHALLENGE and other instructions as the reader's PSAM answers them.
     */
    public static class Cpu extends TypeACard {
        private final byte[] name;

        public Cpu(byte[] uid, byte[] name) {
            super(uid);
            this.name = name.clone();
        }

        @Override
        byte[] apdu(byte[] c) {
            if (c.length < 5 || c[1] != (byte) 0xA4 || c[2] != 4) {
                return IdCardReader.psamApdu(c);
            }
            int lc = c[4] & 0xFF;
            return 5 + lc <= c.length && Arrays.equals(c, 5, 5 + lc, name, 0, name.length)
                    ? new byte[]{(byte) 0x90, 0} : new byte[]{0x6A, (byte) 0x82};
        }
    }
}
