package com.calvaria.devices.idr;

import com.calvaria.devices.CardFile;
import com.evtator.plsy.device.serialcomm.AckCodeA;
import com.evtator.plsy.device.serialcomm.CmdCodeB;
import com.evtator.plsy.device.serialcomm.SerialComm;
import com.evtator.plsy.device.serialcomm.SerialCommInterface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in: an ID-card reader (MCU, ID-card SAM and a PSAM slot) for the reader SDK. It holds the
 * cards put on it and answers type-A and type-B frames, with the SDK's SerialComm as its codec.
 * Transports: GattLink (BLE), RfcommLink (classic), TtyLink (serial), UsbLink and NetworkReader
 * (USB). The commands are answered in answerA (answerUsb for the USB readers' own), answerB and,
 * for the type-B beep, on_got_frame_b.
 */
public class IdCardReader implements SerialCommInterface {
    private static final byte[] MCU_VERSION = {1, 2, 3, 0, 0, 0};
    private static final byte[] PSAM_ATR = {0x3B, 0x68, 0x00, 0x00, 0x00, 0x73, (byte) 0xC8, 0x40, 0x12, 0x00};
    private static final int BATTERY_LEVEL = 80;
    private static final int EXCEPTION = 0x71;

    private final SerialComm codec = new SerialComm();
    private final ByteArrayOutputStream replies = new ByteArrayOutputStream();
    private final byte[] samId = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putShort((short) 5).putShort((short) 1).putInt(20200101).putInt(12345).putInt(987654321).array();
    private CardFile card;
    private boolean found;
    private boolean selected;
    private boolean samPowered = true;

    /** Never answers (a reader that is off or out of range). */
    public volatile boolean silent;
    /** Spoils the checksum of every reply (line noise). */
    public volatile boolean noisy;
    /** The product identification code that the program-code command reads. */
    public static final byte[] PROGRAM_CODE = "CV-USB-1".getBytes(StandardCharsets.US_ASCII);
    /** Set by the USB/HID switch: a HID reader then reports over its interrupt endpoints. */
    public volatile boolean switched;
    /** The mode that the BB reader mode command set. */
    public volatile byte bbMode;
    /** The serial of the SV card on the reader (null: none). */
    public volatile byte[] svSerial;
    /** The smart lock on the reader (null IMEI: none), the lock ids it opens for, until when, and whether this reader may open it. */
    public volatile String lockImei;
    public final Set<Integer> lockWhitelist = ConcurrentHashMap.newKeySet();
    public volatile long lockExpiry = Long.MAX_VALUE;
    public volatile boolean lockAuthorised = true;
    public volatile boolean lockOpen;

    /** The general success ack of the MCU's commands, its card failure and "not connected to a card". */
    private static final int OK_A = AckCodeA.search_card_success.getValue();
    private static final int CARD_FAIL_A = AckCodeA.exception_typea.getValue();
    private static final int NO_CARD_LINK = 0x65;
    /** Capability bits: ID card, M1 / Ultralight, CPU card, PSAM. */
    private static final int CAPABILITIES = 0x0F;
    private TypeACard cardA;
    private TypeACard selectedA;
    private boolean cpuActive;
    /** What the host last set: the beep/LED pattern (2-byte values), the channel, the paused search. */
    public volatile int[] beepLed;
    public volatile int channel;
    public volatile boolean paused;

    public IdCardReader() {
        codec.setCallback(this);
    }

    /** Puts a card on the reader (null takes it off). */
    public synchronized void present(CardFile c) {
        card = c;
        found = false;
        selected = false;
    }

    /** Puts a type-A card in the reader's field (null takes it off); a search selects it. */
    public synchronized void presentA(TypeACard c) {
        cardA = c;
        selectedA = null;
        cpuActive = false;
    }

    /** Bytes from the host in, the reader's reply bytes out (maybe none). */
    public synchronized byte[] receive(byte[] bytes, int len) {
        for (int i = 0; i < len; i++) {
            codec.serial_data_recved(bytes[i]);
        }
        byte[] out = replies.toByteArray();
        replies.reset();
        if (silent) {
            return new byte[0];
        }
        if (noisy && out.length > 0) {
            out[out.length - 1] ^= 0x5A;
        }
        return out;
    }

    @Override
    public void on_got_frame_a(byte cmdCode, byte dir, byte[] data, int data_len) {
        answerA(cmdCode & 0xFF, Arrays.copyOf(data, data_len));
    }

    @Override
    public void on_got_frame_b(byte cmdCode, byte type, byte[] data, int data_len) {
        if (cmdCode == 0x13) { // the reader's own beep and LED (class 0x13), not the SAM's
            ackB(keepBeepLed(Arrays.copyOf(data, data_len)) ? SerialComm.ACK_SUCCESS : SerialComm.ACK_UNKNOWN_ERR, null);
        } else if (samPowered) {
            answerB(SerialComm.getCmdB(cmdCode, type));
        }
    }

    @Override
    public void on_got_frame_b_from_mcu(byte[] data, int data_len) {
    }

    @Override
    public void on_got_frame_14t(byte cmdCode, byte[] data, int data_len) {
    }

    /** The MCU's commands (CmdCodeA and the reader classes' codes). */
    private void answerA(int cmd, byte[] d) {
        switch (cmd) {
            case 0x00: // the USB readers' own commands
            case 0x43:
            case 0x68:
            case 0x69:
            case 0xB0:
                answerUsb(cmd, d);
                break;
            case 0x30: // get_mcu_ver
                ackA(cmd, MCU_VERSION);
                break;
            case 0x32: // psam_atr: slot, voltage, FiDi -> ATR and a status byte
                ackA(cmd, concat(PSAM_ATR, new byte[]{1}));
                break;
            case 0x33: // psam_send_cmd: slot, APDU -> response APDU and a status byte
                ackA(cmd, concat(psamApdu(Arrays.copyOfRange(d, 1, d.length)), new byte[]{1}));
                break;
            case 0x34: // psam_poweroff
                ackA(cmd, new byte[]{(byte) 0xFF});
                break;
            case 0x91: // SAM power: 1 on, 0 off (the SAM then answers nothing)
                samPowered = d[0] == 1;
                ackA(OK_A, new byte[0]);
                break;
            case 0x38: // close field: the card must be found and selected again
                found = false;
                selected = false;
                ackA(OK_A, new byte[0]);
                break;
            case 0x75: // battery level
                ackA(cmd, new byte[]{(byte) (BATTERY_LEVEL >> 8), (byte) BATTERY_LEVEL});
                break;
            case 0x01: // search: selects the type-A card in the field
                selectedA = cardA;
                cpuActive = false;
                ackA(cardA != null, OK_A, new byte[0], EXCEPTION, SerialComm.NOT_FOUND_A);
                break;
            case 0x02: // read_sn: the selected card's UID
                ackA(selectedA != null, cmd, selectedA == null ? null : selectedA.uid, EXCEPTION, SerialComm.READ_SN_A_FAIL);
                break;
            case 0x10: // CPU card activation
                selectedA = cardA;
                cpuActive = cardA instanceof TypeACard.Cpu;
                ackA(cpuActive, OK_A, new byte[0], EXCEPTION, SerialComm.NOT_FOUND_A);
                break;
            case 0x11: // CPU card APDU; the MCU answers its own pseudo-APDU, field off, itself
                if (Arrays.equals(d, SerialComm.CMD_CLOSE_FIELD)) {
                    selectedA = null;
                    cpuActive = found = selected = false;
                    ackA(OK_A, new byte[]{(byte) 0x90, 0});
                } else {
                    ackA(cpuActive ? OK_A : NO_CARD_LINK, cpuActive ? selectedA.apdu(d) : new byte[0]);
                }
                break;
            case 0x12: // CPU card deactivation
                selectedA = null;
                cpuActive = false;
                ackA(OK_A, new byte[0]);
                break;
            case 0x20: // M1 block read / write: authMode, block, key index, key (6)[, data (16)]
            case 0x21:
            case 0x22: // Ultralight page read / write: page[, data (4)]
            case 0x23:
                memory(cmd, d);
                break;
            case 0x40: // pause the reader's own card search
                paused = true;
                ackA(OK_A, new byte[0]);
                break;
            case 0x41: // transmission channel: 1 on, 0 off
                channel = d[0];
                ackA(OK_A, new byte[0]);
                break;
            case 0x42: // capabilities
                ackA(OK_A, new byte[]{CAPABILITIES});
                break;
            case 0xC0: // ctrl_beep_led: on, off, repeat[, and the Nostop form's three more]
                ackA(keepBeepLed(d), AckCodeA.ctrl_beep_led_success.getValue(), new byte[0],
                        AckCodeA.exception_ctrl_beep_led.getValue(), SerialComm.CTRL_BEEP_LED_FAIL);
                break;
            case 0xFD: // send_bcard_info: the ID card's CID, read by the MCU without the SAM
                ackA(card != null, OK_A, card == null ? null : card.serial(), EXCEPTION, SerialComm.NOT_FOUND_A);
                break;
            default:
                ackA(EXCEPTION, new byte[]{SerialComm.ACK_UNKNOWN_ERR});
        }
    }

    /** The selected card's M1 blocks (with a key) and Ultralight pages; none selected: 65 FF. */
    private void memory(int cmd, byte[] d) {
        boolean write = (cmd & 1) == 1;
        byte[] out = null;
        if (selectedA == null) {
            ackA(NO_CARD_LINK, new byte[0]);
            return;
        } else if (cmd < 0x22 && d.length >= (write ? 25 : 9)) {
            out = selectedA.block(d[0] & 0xFF, d[1] & 0xFF, Arrays.copyOfRange(d, 3, 9),
                    write ? Arrays.copyOfRange(d, 9, 25) : null);
        } else if (cmd >= 0x22 && d.length >= (write ? 5 : 1)) {
            out = selectedA.pages(d[0] & 0xFF, write ? Arrays.copyOfRange(d, 1, 5) : null);
        }
        ackA(out != null, OK_A, write ? new byte[0] : out, CARD_FAIL_A, SerialComm.TYPEA_FAIL);
    }

    /** Keeps a beep/LED pattern of 3 or 6 two-byte values, high byte first. */
    private boolean keepBeepLed(byte[] d) {
        if (d.length != 6 && d.length != 12) {
            return false;
        }
        int[] pattern = new int[d.length / 2];
        for (int i = 0; i < pattern.length; i++) {
            pattern[i] = (d[2 * i] & 0xFF) << 8 | d[2 * i + 1] & 0xFF;
        }
        beepLed = pattern;
        return true;
    }

    /**
     * SV card serial (0x00), CommonReader's program-code command (0x43), the USB/HID switch (0x68),
     * the BB reader mode (0x69) and the smart lock (0xB0: 1 open with lock id low byte first, mode
     * and a special byte; 2 IMEI).
     */
    private void answerUsb(int cmd, byte[] d) {
        if (cmd == 0x00) {
            ackA(svSerial == null ? EXCEPTION : cmd, svSerial == null ? new byte[]{SerialComm.NOT_FOUND_A} : svSerial);
        } else if (cmd == 0x43) {
            ackA(OK_A, PROGRAM_CODE);
        } else if (cmd == 0x68) {
            switched = true;
            ackA(cmd, new byte[]{(byte) 0xFF});
        } else if (cmd == 0x69) {
            bbMode = d[0];
            ackA(cmd, new byte[]{d[0]});
        } else if (lockImei == null || d[0] != 1 && d[0] != 2) {
            ackA(EXCEPTION, new byte[]{lockImei == null ? 0 : SerialComm.ACK_UNKNOWN_ERR});
        } else if (d[0] == 2) {
            ackA(OK_A, lockImei.getBytes(StandardCharsets.US_ASCII));
        } else {
            int id = ByteBuffer.wrap(d, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            int refusal = !lockWhitelist.contains(id) ? 1 : System.currentTimeMillis() > lockExpiry ? 2 : lockAuthorised ? 0 : 3;
            if (refusal > 0) {
                ackA(EXCEPTION, new byte[]{(byte) refusal});
            } else {
                lockOpen = d[5] == 1;
                ackA(OK_A, new byte[0]);
            }
        }
    }

    /** The PSAM answers GET CHALLENGE; other instructions are not supported. */
    static byte[] psamApdu(byte[] apdu) {
        if (apdu.length >= 5 && apdu[1] == (byte) 0x84) {
            byte[] challenge = new byte[apdu[4] & 0xFF];
            new SecureRandom().nextBytes(challenge);
            return concat(challenge, new byte[]{(byte) 0x90, 0x00});
        }
        return new byte[]{0x6D, 0x00};
    }

    /** The ID-card SAM's commands. */
    private void answerB(CmdCodeB cmd) {
        switch (cmd) {
            case get_sam_status:
                ackB(SerialComm.ACK_SUCCESS, null);
                break;
            case get_sam_id:
                ackB(SerialComm.ACK_SUCCESS, samId);
                break;
            case find_card:
                found = card != null;
                ackB(found ? SerialComm.FIND_ID_CARD_SUCCESS : SerialComm.FIND_B_FAIL, found ? new byte[4] : null);
                break;
            case select_card:
                selected = found;
                ackB(selected ? SerialComm.ACK_SUCCESS : SerialComm.SELECT_B_FAIL, selected ? card.serial() : null);
                break;
            case read_base:
            case read_base_fp:
            case read_more_addr:
            case read_cardno:
                read(cmd);
                break;
            default:
                ackB(SerialComm.ACK_UNKNOWN_ERR, null);
        }
    }

    /** The selected card's data: lengths (high byte first), text, photo[, fingerprint]. */
    private void read(CmdCodeB cmd) {
        if (!selected) {
            ackB(SerialComm.READ_B_FAIL, null);
        } else if (cmd == CmdCodeB.read_base) {
            ackB(SerialComm.ACK_SUCCESS, concat(new byte[]{1, 0, 4, 0}, card.baseText(), card.blob(1024, 0)));
        } else if (cmd == CmdCodeB.read_base_fp) {
            ackB(SerialComm.ACK_SUCCESS, concat(new byte[]{1, 0, 4, 0, 4, 0}, card.baseText(),
                    card.blob(1024, 0), card.blob(1024, 1)));
        } else if (cmd == CmdCodeB.read_more_addr) {
            ackB(SerialComm.ACK_SUCCESS, Arrays.copyOf(card.addedAddress(), 4 * SerialComm.LENGTH_MORE_ADDR));
        } else {
            ackB(SerialComm.ACK_SUCCESS, card.serial());
        }
    }

    private void ackA(int ack, byte[] data) {
        replies.writeBytes(SerialComm.pack_ack_a((byte) ack, data, data.length));
    }

    /** ok: the ack and its data; else the failure ack with its failure code. */
    private void ackA(boolean ok, int ack, byte[] data, int failAck, byte failCode) {
        if (ok) {
            ackA(ack, data);
        } else {
            ackA(failAck, new byte[]{failCode});
        }
    }

    private void ackB(byte sw3, byte[] data) {
        replies.writeBytes(SerialComm.pack_ack_b(new byte[]{0, 0, sw3}, data, data == null ? 0 : data.length));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.writeBytes(part);
        }
        return all.toByteArray();
    }
}
