/*
 * Frames and unframes byte messages for a serial link in three wire formats. The 14t format is
 * wrapped in flag bytes with byte stuffing and carries a 4-byte little-endian length, a command,
 * data and an XOR checksum; pack_cmd_14t builds these frames and serial_data_recved_14t parses
 * them one byte at a time. The A format (two-byte header, one length byte) and the B format
 * (five-byte header, two-byte big-endian length) are parsed by serial_data_recved and
 * serial_data_recved_from_mcu, and are built by pack_ack_a and pack_ack_b. All parsers share
 * mrecvSt and the receive buffers of one instance, so feeding one instance through more than one
 * parser mixes their progress. Frames whose checksum passes are delivered through the callback
 * given to setCallback.
 */
package com.evtator.plsy.device.serialcomm;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SerialComm {
    /**
     * Reads the first four bytes of the array as a little-endian int. The array needs at least
     * four bytes, or getInt throws BufferUnderflowException. Example: 02 00 00 00 gives 2, which
     * is the inverse of intToByteArray(2).
     */
    public static int bytesToInt(byte[] bytes,int  length){
        ByteBuffer wrapped = ByteBuffer.wrap(bytes); // big-endian by default
        // The order must be set before getInt, because the 14t length field arrives lowest byte
        // first.
        wrapped.order(ByteOrder.LITTLE_ENDIAN);
        return wrapped.getInt();
    }

    /**
     * FLAG_CHAR_14T opens and closes every 14t frame. Inside a frame, a literal FLAG is sent as
     * ESC ESC_FLAG and a literal ESC as ESC ESC_ESC, so in frames built by pack_cmd_14t the flag
     * appears only as a delimiter.
     */
    private static final byte FLAG_CHAR_14T = (byte)0xC0;
    private static final byte ESC_CHAR_14T = (byte)0xDB;
    private static final byte ESC_FLAG_14T = (byte)0xDC;
    private static final byte ESC_ESC_14T = (byte)0xDD;

    /**
     * Caps the first allocation of the 14t data buffer; longer payloads grow it on demand in
     * st_data_14t.
     */
    public static final int LENGTH_BASE_MSG = 1284;//(1024+256+4)
    /**
     * Instance scratch space that collects the four length bytes of the 14t frame being parsed.
     */
    private final byte PACK_LENGTH_14T[] = new byte[4];

    /**
     * Widths of the length field: one byte for A frames and two big-endian bytes for B frames. The
     * len buffer is sized for the wider one.
     */
    private static final int MAX_LENGTH_LEN_A = 1;
    private static final int MAX_LENGTH_LEN_B = 2;

    public static final byte FIND_ID_CARD_SUCCESS = (byte)0x9F;
    public static final byte ACK_SUCCESS = (byte)0x90;
    public static final byte ACK_SUCCESS_EX = (byte)0x91;
    public static final byte ACK_UNKNOWN_ERR = 0x24;
    public static final byte READ_SN_A_FAIL = 1;
    public static final byte FIND_B_FAIL = (byte)0x80;
    public static final byte SELECT_B_FAIL = (byte)0x81;
    public static final byte READ_B_FAIL = (byte)0x41;
    public static final byte NOT_FOUND_A = 1;
    public static final byte TYPEA_FAIL = 1;
    public static final byte PSAM_FAIL = 0;
    public static final int LENGTH_ID_CARD_MNG_NO = 28;
    public static final int LENGTH_MORE_ADDR = 70;
    public static final byte LENGTH_ID_CARDNO = 4;
    public static final byte LENGTH_SN_A = 4;
    public static final byte LENGTH_ID_SERIAL_NO = 8;
    public static final byte LENGTH_SAM_ID = 16;
    public static final byte CARD_S50 = 0x08;

    public static final byte LENGTH_MCU_VER = 6;
    public static final byte READ_MCU_VER_FAIL = 1;
    public static final byte CTRL_BEEP_LED_FAIL = 0;
    public static final byte CMD_CLOSE_FIELD[] = {(byte)0xFF, (byte)0x97, (byte)0x10, (byte)0x12, (byte)0x00};
    public static final byte CMD_GET_VER[] = {(byte)0xFF, (byte)0x97, (byte)0x10, (byte)0x10, (byte)0x00};
    /**
     * Sequence byte written into every frame built by pack_ack_a.
     */
    private static final byte DEF_FRAME_SN_A = (byte)0xFF;
 
    /**
     * Five-byte lead-in of B frames. Its first byte is also what moves the A/B parsers out of
     * st_idle into st_header_b.
     */
    private static final byte CMD_HEADER_B[] = {(byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x96, (byte)0x69};

    /**
     * Maps a class byte and a command byte to a CmdCodeB by exact pair match. CLA 0x60 matches
     * with any CMD, and every unlisted pair yields CmdCodeB.unknown. Example: (0x30, 0x05) gives
     * read_cardno.
     */
    public static CmdCodeB getCmdB(byte CLA,byte CMD){
        CmdCodeB b = CmdCodeB.unknown;
        if (CLA == (byte)0x11 && CMD == (byte)0xFF) {
            b = CmdCodeB.get_sam_status;
        } else if (CLA == (byte)0x12 && CMD == (byte)0xFF) {
            b = CmdCodeB.get_sam_id;
        } else if ((CLA == (byte)0x20 && CMD == (byte)0x01)) {
            b = CmdCodeB.find_card;
        } else if (CLA == (byte)0x20 && CMD == (byte)0x02) {
            b = CmdCodeB.select_card;
        } else if (CLA == (byte)0x30 && CMD == (byte)0x01) {
            b = CmdCodeB.read_base;
        } else if (CLA == (byte)0x30 && CMD == (byte)0x03) {
            b = CmdCodeB.read_more_addr;
        } else if (CLA == (byte)0x30 && CMD == (byte)0x05) {
            b = CmdCodeB.read_cardno;
        } else if (CLA == (byte)0x30 && CMD == (byte)0x10) {
            b = CmdCodeB.read_base_fp;
        } else if (CLA == (byte)0x10 && CMD == (byte)0xFF) {
            b = CmdCodeB.reset;
        } else if (CLA == (byte)0x61 && CMD == (byte)0xFF) {
            b = CmdCodeB.set_maxsize;
        } else if (CLA == (byte)0x60) {
            b = CmdCodeB.set_baudrate;
        }
        return b;
    }

    /**
     * Two-byte lead-in of A frames; pack_ack_a copies it to the front and check_sum_a folds it
     * into the checksum.
     */
    private static final byte[] CMD_HEADER_A = {(byte)0x55, (byte)0xAA};

    private String TAG = "SerialComm";
    private SerialCommInterface mCallback = null;

    /**
     * Current parser state, shared by all three receive methods. mrecvSt_last records the state to
     * resume after an escape in the 14t parser, and whether the byte being handled came out of an
     * escape.
     */
    private CmdRecvState mrecvSt = CmdRecvState.st_idle;
    private CmdRecvState mrecvSt_last = CmdRecvState.st_idle;


    //14 protocol pack
    private byte param_b;
    /**
     * State of the 14t frame in progress. data_14t holds the payload, and pack_length_14t is the
     * decoded length field (command and checksum plus data). data_length_14t is that value minus
     * two, and pkg_chk_sum_14t accumulates the XOR that is compared with the received chk_sum_14t.
     */
    private byte[] data_14t;
    private int pack_length_14t_index;
    private int pack_length_14t;
    private byte cmd_14t;
    private int data_length_14t_index;
    private int data_length_14t;
    private byte chk_sum_14t;
    private byte pkg_chk_sum_14t;


    /**
     * Compares up to len bytes but stops at the end of the shorter array, so differing lengths do
     * not count as a mismatch: {1,2} and {1,2,3} with len 3 compare equal. Two nulls or the same
     * reference are equal; exactly one null is not.
     */
    public static boolean memcmp(byte[] b1, byte[] b2, int len) {
        if (b1 == null && b2 == null) {
            return true;
        }

        if (b1 == null || b2 == null) {
            return false;
        }

        if (b1 == b2) {
            return true;
        }

        for (int i = 0 ; i < b1.length && i < b2.length && i < len ; i++) {
            if (b1[i] != b2[i]) return false;
        }
        return true;
    }
    /**
     * Both setters return the value just stored, so a call can double as an expression.
     */
    private CmdRecvState setCmdRecvState(CmdRecvState newState) {
        mrecvSt = newState;
        return mrecvSt;
    }

    private CmdRecvState setLastCmdRecvState(CmdRecvState newState) {
        mrecvSt_last = newState;
        return mrecvSt_last;
    }

    /**
     * Feeds one received byte into the 14t parser. Returns 1 when a closing flag ends a frame,
     * whether or not its checksum matched, and 0 otherwise. A frame runs flag, four length bytes,
     * command, data, checksum, flag; the checksum is the XOR of every decoded byte from the length
     * through the data. A valid frame is handed to on_got_frame_14t before the state returns to
     * idle.
     */
    public int serial_data_recved_14t(byte c) {
        int ret = 0;
        switch (mrecvSt) {
            case st_idle:
                // Bytes outside a frame are dropped until a flag arrives. The flag resets the
                // length index and running checksum for the new frame.
                if(c == FLAG_CHAR_14T){
                    pack_length_14t_index = 0;
                    pkg_chk_sum_14t = 0;
                    setCmdRecvState(CmdRecvState.st_len_14t);
                    setLastCmdRecvState(CmdRecvState.st_idle);
                }
                break;

            case st_len_14t:
                // An unescaped flag in the middle of a frame means the frame was cut short, so
                // parsing starts over. A flag re-fed after an escape gets through because
                // mrecvSt_last is then st_trans_14t.
                if(c == FLAG_CHAR_14T && !mrecvSt_last.equals(CmdRecvState.st_trans_14t)){
                    //error,Restart protocol receive
                    pack_length_14t_index = 0;
                    pkg_chk_sum_14t = 0;
                    setCmdRecvState(CmdRecvState.st_idle);
                    setLastCmdRecvState(CmdRecvState.st_idle);
                    break;
                }

                // An escape byte parks the current state in mrecvSt_last and waits in st_trans_14t
                // for the next byte. The check on mrecvSt_last keeps an escaped ESC that is re-fed
                // here from being taken as a new escape.
                if(!mrecvSt_last.equals(CmdRecvState.st_trans_14t) && c == ESC_CHAR_14T){
                    setLastCmdRecvState(mrecvSt);
                    setCmdRecvState(CmdRecvState.st_trans_14t);
                    break;
                }else{
                    // After a byte that came from an escape, mrecvSt_last still reads
                    // st_trans_14t. Resetting it to st_len_14t lets later flags and escapes be
                    // recognised again.
                    if(!mrecvSt_last.equals(CmdRecvState.st_len_14t)){
                        setLastCmdRecvState(mrecvSt);
                    }
                }


                // Collects the four length bytes and folds each into the checksum. Example: 05 00
                // 00 00 decodes to 5 (command, three data bytes, checksum). Zero or a negative
                // value abandons the frame.
                if(pack_length_14t_index < PACK_LENGTH_14T.length) {
                    PACK_LENGTH_14T[pack_length_14t_index++] = c;
                    pkg_chk_sum_14t ^= c;
                    if (pack_length_14t_index == PACK_LENGTH_14T.length) {
                        pack_length_14t = bytesToInt(PACK_LENGTH_14T,PACK_LENGTH_14T.length);//the length field is little-endian
                        if (pack_length_14t > 0) {
                            setCmdRecvState(CmdRecvState.st_cmd_14t);
                            setLastCmdRecvState(CmdRecvState.st_cmd_14t);
                        } else {
                            setCmdRecvState(CmdRecvState.st_idle);
                            setLastCmdRecvState(CmdRecvState.st_idle);
                            data_14t = null;
                        }
                    }
                }

                break;

            case st_cmd_14t:
                if(c == FLAG_CHAR_14T && !mrecvSt_last.equals(CmdRecvState.st_trans_14t)){
                    //error,Restart protocol receive
                    pack_length_14t_index = 0;
                    pkg_chk_sum_14t = 0;
                    setCmdRecvState(CmdRecvState.st_idle);
                    setLastCmdRecvState(CmdRecvState.st_idle);
                    break;
                }

                if(!mrecvSt_last.equals(CmdRecvState.st_trans_14t) && c == ESC_CHAR_14T){
                    setLastCmdRecvState(mrecvSt);
                    setCmdRecvState(CmdRecvState.st_trans_14t);
                    break;
                }

                // The command is XORed into the checksum. data_length_14t excludes the command and
                // checksum bytes counted in the length. Example: length 5 leaves 3 data bytes;
                // length 2 leaves none and goes straight to the checksum.
                cmd_14t = c;
                pkg_chk_sum_14t ^= c;
                data_length_14t_index = 0;
                data_length_14t = pack_length_14t - 2;
                if (data_length_14t > 0) {
                    // The buffer starts at no more than LENGTH_BASE_MSG bytes, so a large length
                    // field does not allocate its full size up front.
                    data_14t = new byte[Math.min(data_length_14t, LENGTH_BASE_MSG)];
                    setCmdRecvState(CmdRecvState.st_data_14t);
                    setLastCmdRecvState(CmdRecvState.st_data_14t);
                } else {
                    setCmdRecvState(CmdRecvState.st_chk_14t);
                    setLastCmdRecvState(CmdRecvState.st_chk_14t);
                }
                break;

            case st_data_14t:
                if(c == FLAG_CHAR_14T && !mrecvSt_last.equals(CmdRecvState.st_trans_14t)){
                    //error,Restart protocol receive
                    pack_length_14t_index = 0;
                    pkg_chk_sum_14t = 0;
                    data_14t = null;
                    setCmdRecvState(CmdRecvState.st_idle);
                    setLastCmdRecvState(CmdRecvState.st_idle);
                    break;
                }

                if(!mrecvSt_last.equals(CmdRecvState.st_trans_14t) && c == ESC_CHAR_14T){
                    setLastCmdRecvState(mrecvSt);
                    setCmdRecvState(CmdRecvState.st_trans_14t);
                    break;
                }else{
                    if(!mrecvSt_last.equals(CmdRecvState.st_data_14t)){
                        setLastCmdRecvState(mrecvSt);
                    }
                }

                // When the buffer is full it doubles, capped at data_length_14t; the long
                // arithmetic keeps the doubling from overflowing int. Example: for 3000 data bytes
                // it starts at 1284, grows to 2568 at index 1284, and grows to 3000 at index 2568.
                if (data_length_14t_index < data_length_14t) {
                   if (data_14t != null){
                       if (data_length_14t_index == data_14t.length) {
                           data_14t = Arrays.copyOf(data_14t, (int) Math.min((long) data_14t.length * 2, data_length_14t));
                       }
                       data_14t[data_length_14t_index++] = c;
                   }
                    pkg_chk_sum_14t ^= c;
                    // Once every data byte is stored, the next decoded byte is the checksum.
                    if (data_length_14t_index == data_length_14t) {
                        setCmdRecvState(CmdRecvState.st_chk_14t);
                        setLastCmdRecvState(CmdRecvState.st_chk_14t);
                    }
                }

                break;

            case st_chk_14t:
                if(c == FLAG_CHAR_14T && !mrecvSt_last.equals(CmdRecvState.st_trans_14t)){
                    //error,Restart protocol receive
                    pack_length_14t_index = 0;
                    pkg_chk_sum_14t = 0;
                    setCmdRecvState(CmdRecvState.st_idle);
                    setLastCmdRecvState(CmdRecvState.st_idle);
                    break;
                }

                if(!mrecvSt_last.equals(CmdRecvState.st_trans_14t) && c == ESC_CHAR_14T){
                    setCmdRecvState(mrecvSt);
                    setCmdRecvState(CmdRecvState.st_trans_14t);
                    break;
                }

                // The checksum byte itself is not folded into pkg_chk_sum_14t; it is only compared
                // once the closing flag arrives.
                chk_sum_14t = c;
                setCmdRecvState(CmdRecvState.st_pkg_end_14t);
                setLastCmdRecvState(CmdRecvState.st_pkg_end_14t);
                break;

            case st_pkg_end_14t:
                // Only a closing flag completes the frame. A matching checksum delivers cmd,
                // payload and data length to the callback, while a mismatch drops the payload. Any
                // other byte here abandons the frame without returning 1.
                if(c == FLAG_CHAR_14T){
                    if (pkg_chk_sum_14t == chk_sum_14t) {
                        if(mCallback != null){
                            mCallback.on_got_frame_14t(cmd_14t,data_14t,data_length_14t);
                        }
                    }else{
                        //checkSum error
                        data_14t = null;
                    }

                    setCmdRecvState(CmdRecvState.st_idle);
                    setLastCmdRecvState(CmdRecvState.st_idle);
                    ret = 1;
                }else{
                    //missing end flag
                    data_14t = null;
                    setCmdRecvState(CmdRecvState.st_idle);
                    setLastCmdRecvState(CmdRecvState.st_idle);
                }
                break;
            case st_trans_14t:
                // Decodes the byte after an escape. ESC_FLAG or ESC_ESC restores the interrupted
                // state, marks mrecvSt_last as st_trans_14t so the checks above accept the
                // literal, and re-enters the parser with the literal FLAG or ESC. This recursion
                // goes one level deep.
                if(c == ESC_FLAG_14T){
                    setCmdRecvState(mrecvSt_last);
                    setLastCmdRecvState(CmdRecvState.st_trans_14t);
                    serial_data_recved_14t(FLAG_CHAR_14T);
                }else if(c == ESC_ESC_14T){
                    setCmdRecvState(mrecvSt_last);
                    setLastCmdRecvState(CmdRecvState.st_trans_14t);
                    serial_data_recved_14t(ESC_CHAR_14T);
                }else if(c == FLAG_CHAR_14T){
                    setCmdRecvState(CmdRecvState.st_idle);
                    setLastCmdRecvState(CmdRecvState.st_idle);
                    serial_data_recved_14t(c);
                }else{
                    setCmdRecvState(CmdRecvState.st_idle);
                    setLastCmdRecvState(CmdRecvState.st_idle);
                    data_14t = null;
                }
                break;
            default:
                break;
        }

        return ret;

    }

    /**
     * Builds a 14t frame: a four-byte little-endian length (2 + data_len), the command, the data,
     * then the XOR of all those bytes. This block is byte-stuffed and wrapped in flags. Example:
     * cmd 0x10 with no data gives C0 02 00 00 00 10 12 C0, where 0x12 is 02 XOR 10.
     */
    public static byte[] pack_cmd_14t(byte cmd, byte[] data, int data_len) {
        int length = 0;
        int i = 0;

        byte checkSum = 0;
        byte tempSum[] = new byte[(4 + data_len + 1 + 1) * 2 + 1 + 1];
        length = 0;

        byte tempInt[] = intToByteArray(2 + data_len);
        System.arraycopy(tempInt, 0, tempSum, length, tempInt.length);
        length += tempInt.length;

        tempSum[length++] = cmd;

        // The data_len bytes are copied only when data is non-null; data must then hold at least
        // data_len bytes, or arraycopy throws.
        if (data != null && data_len > 0) {
            System.arraycopy(data, 0, tempSum, length, data_len);
            length += data_len;
        }

        for (i = 0; i < length; i++) {
            checkSum ^= tempSum[i];
        }

        tempSum[length++] = checkSum;
        int sumLength = length;


        // In the worst case every body byte is escaped into two, plus the opening and closing
        // flags, and (4 + data_len + 1) * 2 + 2 fits inside this size. The result is then trimmed
        // to the bytes actually written.
        byte tempcmd[] = new byte[(4 + data_len + 2) * 2 + 2];
        length = 0;

        //head
        tempcmd[length++] = FLAG_CHAR_14T;

        //pkg_len + pkg_cmd + ptg_data + pkg_sum
        for (i = 0; i < sumLength; i++) {
            // Stuffing also covers the length and checksum bytes, since any of them can equal the
            // flag or escape value.
            if (tempSum[i] == FLAG_CHAR_14T) {
                tempcmd[length++] = ESC_CHAR_14T;
                tempcmd[length++] = ESC_FLAG_14T;
            } else {
                if (tempSum[i] == ESC_CHAR_14T) {
                    tempcmd[length++] = ESC_CHAR_14T;
                    tempcmd[length++] = ESC_ESC_14T;
                } else {
                    tempcmd[length++] = tempSum[i];
                }
            }
        }

        //tail
        tempcmd[length++] = FLAG_CHAR_14T;
        byte[] tempResult = new byte[length];
        System.arraycopy(tempcmd, 0, tempResult, 0, length);
        return tempResult;
    }
    /**
     * Fields for the A/B parsers. pkg_len is the decoded length field, header and len collect the
     * lead-in and length bytes, and data holds the payload (2400 bytes, which bounds B frames).
     * cmd, chk_sum and frame_sn_a hold the single-byte fields of the frame in progress.
     */
    private short pkg_len;//payload_len field
    private byte[] header = new byte[5];
    private byte header_index = 0;
    private byte[] len = new byte[MAX_LENGTH_LEN_B];
    private byte len_index = 0;
    private byte chk_sum;
    private byte cmd;
    private byte[] data = new byte[2400];
    private short data_index = 0;
    private byte frame_sn_a;

    /**
     * With a null callback, parsing still runs but no frame is delivered.
     */
    public void setCallback(SerialCommInterface cb) {
        mCallback = cb;
    }
    /**
     * Recomputes the A checksum as the XOR of both header bytes, the length byte, cmd, the
     * sequence byte and the pkg_len - 3 data bytes. This matches what pack_ack_a writes, which
     * XORs every byte before the checksum.
     */
    private Boolean check_sum_a() {
        Boolean pass = false;
        byte sum = 0;
        int i;

        for(i = 0; i < CMD_HEADER_A.length; i++) {
            sum ^= header[i];
        }

        sum ^= len[0];
        sum ^= cmd;
        sum ^= frame_sn_a;
        for (i = 0; i < pkg_len - 3; i++) {
            sum ^= data[i];
        }

        if (sum == chk_sum)
            pass = true;
        else
            pass = false;

        return pass;
    }
    /**
     * The B checksum covers the two length bytes, cmd, param_b and the data, but not the five-byte
     * header. This matches pack_ack_b, which also starts its XOR after CMD_HEADER_B.
     */
    private Boolean check_sum_b() {
        Boolean pass = false;
        byte sum = 0;
        int i;

        for(i = 0; i < MAX_LENGTH_LEN_B; i++) {
            sum ^= len[i];
        }

        sum ^= cmd;
        sum ^= param_b;
        for (i = 0; i < pkg_len - 3; i++) {
            sum ^= data[i];
        }

        if (sum == chk_sum)
            pass = true;
        else
            pass = false;

        return pass;
    }

    /**
     * Builds an A frame: the header, then a length byte counting ACK code, sequence byte, checksum
     * and data, then the ACK code, DEF_FRAME_SN_A, the data and the XOR of every byte before it.
     * Example: ACK_SUCCESS with no data gives 55 AA 03 90 FF 93.
     */
    public static byte[] pack_ack_a(byte ACK_CODE, byte[] data, int data_len) {
        byte frame[] = new byte[CMD_HEADER_A.length + 1/*len*/+ 1/*cmd*/+ 1/*SN_A*/+ data_len + 1/*chksum*/];
        int len = 0;
        System.arraycopy(CMD_HEADER_A,0,frame,0,CMD_HEADER_A.length);
        len += CMD_HEADER_A.length;
        // The cast keeps only the low byte, so the length field is correct only for data_len up to
        // 252.
        frame[len++] = (byte) (1/*ACK_CODE*/+ 1/*SN_A*/+ 1/*chksum*/+ data_len);
        frame[len++] = ACK_CODE;
        frame[len++] = DEF_FRAME_SN_A;

        if(data != null && data.length >= data_len){
            System.arraycopy(data, 0, frame, len, data_len);
            len += data_len;
        }

        byte checkSum = 0;

        for (int i = 0; i < len; i++) {
            checkSum ^= frame[i];
        }
        frame[len++] = checkSum;

        return frame;
    }


    //frame: header(5 bytes)+pkg_len(2 bytes)+param+data+chksum
    public static byte[] pack_ack_b(byte[] p/*param and data*/, byte[] data, int data_len) {
        //param is now put in front of data
        if(p == null || p.length < 3)
            return null;
        // pkg_len counts p, the data and the checksum, and is written high byte first. Example: a
        // three-byte p with no data gives length bytes 00 04 and the frame AA AA AA 96 69 00 04 p0
        // p1 p2 chk.
        byte frame[] = new byte[CMD_HEADER_B.length + MAX_LENGTH_LEN_B /*length of pkg_len in bytes*/
                                + p.length /*ACK_CODE+CLA+CMD+... */ + data_len + 1/*chksum*/];
        int len = 0;
        System.arraycopy(CMD_HEADER_B,0,frame,0,CMD_HEADER_B.length);
        len += CMD_HEADER_B.length;

        //pkg_len
        short pkg_len = (short)(p.length + data_len + 1);
        frame[len++] = (byte) (pkg_len >> 8);
        frame[len++] = (byte) (pkg_len & 0xff);

        //param
        System.arraycopy(p, 0, frame, len, p.length);
        len += p.length;

        //data
        if(data != null && data.length >= data_len){
            System.arraycopy(data, 0, frame, len, data_len);
            len += data_len;
        }

        //checksum
        byte checkSum = 0;
        for (int i = CMD_HEADER_B.length /*exclude HEADER*/; i < len; i++) {
            checkSum ^= frame[i];
        }
        frame[len++] = checkSum;
        return frame;
    }

    /**
     * Feeds one byte into the combined A/B parser, where the first byte chooses the format. A
     * frames are header, length, cmd, sequence byte, data, checksum; B frames are header, two-byte
     * length, cmd, param, data, checksum. In both, the length counts the three single-byte fields
     * plus the data. Valid frames reach on_got_frame_a or on_got_frame_b with pkg_len - 3 data
     * bytes, and 1 is returned only when an A frame ends.
     */
    public int serial_data_recved(byte c) {
        int ret = 0;
        if(data == null)
            data = new byte[2400];
        switch (mrecvSt) {
            case st_idle:
                header_index = 0;
                if (c == CMD_HEADER_A[0]) {
                    header[header_index++] = c;
                    setCmdRecvState(CmdRecvState.st_header_a);
                } else if (c == CMD_HEADER_B[0]) {
                    header[header_index++] = c;
                    setCmdRecvState(CmdRecvState.st_header_b);
                }
                break;
            case st_header_a:
                // A header byte that breaks the sequence drops back to idle without being
                // re-examined as a possible start byte.
                if (header_index < CMD_HEADER_A.length) {
                    if (c == CMD_HEADER_A[header_index]) {
                        header[header_index++] = c;
                        if (header_index == CMD_HEADER_A.length) {
                            len_index = 0;
                            setCmdRecvState(CmdRecvState.st_len_a);
                        }
                    } else {
                        header_index = 0;
                        setCmdRecvState(CmdRecvState.st_idle);
                    }
                }
                break;
            case st_len_a:
                len[len_index++] = c;
                if (len_index >= MAX_LENGTH_LEN_A) {
                    // A length below 3 cannot hold cmd, sequence byte and checksum, so the frame
                    // is dropped. The one-byte value never exceeds 255, well inside the 2400-byte
                    // data buffer.
                    pkg_len = (short) (len[len_index - 1] & 0xFF);
                    if (pkg_len - 3 >= 0) {
                        setCmdRecvState(CmdRecvState.st_cmd_a);
                    } else {
                        header_index = 0;
                        len_index = 0;
                        setCmdRecvState(CmdRecvState.st_idle);
                    }
                }
                break;

            case st_cmd_a:
                cmd = c;
                setCmdRecvState(CmdRecvState.st_frame_sn_a);
                break;

            case st_frame_sn_a:
                frame_sn_a = c;
                // A length of exactly 3 means no data, so the checksum follows at once. Example:
                // length 5 means 2 data bytes.
                if (pkg_len > 3) {
                    data_index = 0;
                    setCmdRecvState(CmdRecvState.st_data_a);
                } else {
                    setCmdRecvState(CmdRecvState.st_chk_a);
                }
                break;

            case st_data_a:
                data[data_index++] = c;
                if (data_index >= pkg_len - 3) { //0 base
                    setCmdRecvState(CmdRecvState.st_chk_a);
                }
                break;

            case st_chk_a:
                chk_sum = c;
                // A failed checksum is dropped without notice. Either way every index is reset, so
                // the next byte is read from idle.
                if (check_sum_a())
                {
                    if (mCallback != null && data != null) {
                        mCallback.on_got_frame_a(cmd, frame_sn_a, data, pkg_len - 3);
                    }
                }

                pkg_len = 0;
                header_index = 0;
                len_index = 0;
                data_index = 0;
                setCmdRecvState(CmdRecvState.st_idle);
                ret = 1;
                break;

            case st_header_b:
                if(header_index < CMD_HEADER_B.length){
                    if(c == CMD_HEADER_B[header_index]){
                        header[header_index++] = c;
                        if(header_index == CMD_HEADER_B.length){
                            setCmdRecvState(CmdRecvState.st_len_b);
                            len_index = 0;
                        }
                    }else{
                        header_index = 0;
                        setCmdRecvState(CmdRecvState.st_idle);
                    }
                }
                break;

            case st_len_b:
                len[len_index++] = c;
                if (len_index >= MAX_LENGTH_LEN_B) {
                    // Big-endian decode. len[0] is signed, so a high byte of 0x80 or more gives a
                    // negative pkg_len, which the range check rejects along with any length whose
                    // data would not fit in data. Example: 00 05 gives 5, which is 2 data bytes.
                    pkg_len = (short) (len[0] * 256 + (len[1] & 0xFF));
                    if (pkg_len - 3 >= 0 && pkg_len - 3 <= data.length) {
                        setCmdRecvState(CmdRecvState.st_cmd_b);
                    } else {
                        header_index = 0;
                        len_index = 0;
                        setCmdRecvState(CmdRecvState.st_idle);
                    }
                }
                break;
            case st_cmd_b:
                cmd = c;
                setCmdRecvState(CmdRecvState.st_param_b);
                break;
            case st_param_b:
                param_b = c;
                if (pkg_len > 3) {
                    data_index = 0;
                    setCmdRecvState(CmdRecvState.st_data_b);
                } else {
                    setCmdRecvState(CmdRecvState.st_chk_b);
                }
                break;
            case st_data_b:
                data[data_index++] = c;
                if (data_index >= pkg_len - 3) { //0 base
                    setCmdRecvState(CmdRecvState.st_chk_b);
                }
                break;
            case st_chk_b:
                chk_sum = c;
                if (check_sum_b()) {
                    if (mCallback != null) {
                        mCallback.on_got_frame_b(cmd,param_b,data, pkg_len - 3);
                    }
                }
                pkg_len = 0;
                header_index = 0;
                len_index = 0;
                data_index = 0;
                setCmdRecvState(CmdRecvState.st_idle);
                break;
            default:
                break;
        }

        return ret;
    }

    /**
     * Follows the same A path as serial_data_recved, but B frames here carry no cmd or param: the
     * data and checksum come right after the length. The checksum covers only the length and the
     * data, and on_got_frame_b_from_mcu receives pkg_len - 3 data bytes.
     */
    public int serial_data_recved_from_mcu(byte c){
        int ret = 0;
        if(data == null)
            data = new byte[2400];
        switch (mrecvSt) {
            case st_idle:
                header_index = 0;
                if (c == CMD_HEADER_A[0]) {
                    header[header_index++] = c;
                    setCmdRecvState(CmdRecvState.st_header_a);
                } else if (c == CMD_HEADER_B[0]) {
                    header[header_index++] = c;
                    setCmdRecvState(CmdRecvState.st_header_b);
                }
                break;
            case st_header_a:
                if (header_index < CMD_HEADER_A.length) {
                    if (c == CMD_HEADER_A[header_index]) {
                        header[header_index++] = c;
                        if (header_index == CMD_HEADER_A.length) {
                            len_index = 0;
                            setCmdRecvState(CmdRecvState.st_len_a);
                        }
                    } else {
                        header_index = 0;
                        setCmdRecvState(CmdRecvState.st_idle);
                    }
                }
                break;
            case st_len_a:
                len[len_index++] = c;
                if (len_index >= MAX_LENGTH_LEN_A) {
                    pkg_len = (short) (len[len_index - 1] & 0xFF);
                    if (pkg_len - 3 >= 0) {
                        setCmdRecvState(CmdRecvState.st_cmd_a);
                    } else {
                        header_index = 0;
                        len_index = 0;
                        setCmdRecvState(CmdRecvState.st_idle);
                    }
                }
                break;

            case st_cmd_a:
                cmd = c;
                setCmdRecvState(CmdRecvState.st_frame_sn_a);
                break;

            case st_frame_sn_a:
                frame_sn_a = c;
                if (pkg_len > 3) {
                    data_index = 0;
                    setCmdRecvState(CmdRecvState.st_data_a);
                } else {
                    setCmdRecvState(CmdRecvState.st_chk_a);
                }
                break;

            case st_data_a:
                data[data_index++] = c;
                if (data_index >= pkg_len - 3) { //0 base
                    setCmdRecvState(CmdRecvState.st_chk_a);
                }
                break;

            case st_chk_a:
                chk_sum = c;
                if (check_sum_a())
                {
                    if (mCallback != null && data != null) {
                        mCallback.on_got_frame_a(cmd, frame_sn_a, data, pkg_len - 3);
                    }
                }

                pkg_len = 0;
                header_index = 0;
                len_index = 0;
                data_index = 0;
                setCmdRecvState(CmdRecvState.st_idle);
                ret = 1;
                break;

            case st_header_b:
                if(header_index < CMD_HEADER_B.length){
                    if(c == CMD_HEADER_B[header_index]){
                        header[header_index++] = c;
                        if(header_index == CMD_HEADER_B.length){
                            setCmdRecvState(CmdRecvState.st_len_b);
                            len_index = 0;
                        }
                    }else{
                        header_index = 0;
                        setCmdRecvState(CmdRecvState.st_idle);
                    }
                }
                break;
            case st_len_b:
                len[len_index++] = c;
                if (len_index >= MAX_LENGTH_LEN_B) {
                    pkg_len = (short) (len[0] * 256 + (len[1] & 0xFF));
                    // Requires pkg_len of at least 4, so at least one data byte follows. The state
                    // goes straight to data and relies on data_index having been zeroed at
                    // construction or when the previous frame ended.
                    if (pkg_len - 4 >= 0 && pkg_len - 3 <= data.length) {
                        setCmdRecvState(CmdRecvState.st_data_b);
                    } else {
                        header_index = 0;
                        len_index = 0;
                        setCmdRecvState(CmdRecvState.st_idle);
                    }
                }
                break;
            case st_data_b:
                data[data_index++] = c;
                if (data_index >= pkg_len - 3) { //0 base
                    setCmdRecvState(CmdRecvState.st_chk_b);
                }
                break;
            case st_chk_b:
                chk_sum = c;
                if (check_sum_b_from_mcu()) {
                    if (mCallback != null) {
                        mCallback.on_got_frame_b_from_mcu(data, pkg_len - 3);
                    }
                }
                pkg_len = 0;
                header_index = 0;
                len_index = 0;
                data_index = 0;
                setCmdRecvState(CmdRecvState.st_idle);
                break;
            default:
                break;
        }

        return ret;
    }

    /**
     * XOR of the two length bytes and the pkg_len - 3 data bytes, compared with the received
     * checksum byte.
     */
    private Boolean check_sum_b_from_mcu() {
        Boolean pass = false;
        byte sum = 0;
        int i;

        for(i = 0; i < MAX_LENGTH_LEN_B; i++) {
            sum ^= len[i];
        }

        //data
        for (i = 0; i < pkg_len - 3; i++) {
            sum ^= data[i];
        }

        if (sum == chk_sum)
            pass = true;
        else
            pass = false;

        return pass;
    }

    /**
     * Inverse of bytesToInt. Example: 300 becomes 2C 01 00 00.
     */
    private static byte[] intToByteArray(int num) {
        //little-endian: lowest byte first
        byte[] x = new byte[4];
        x[0] = (byte) (num & 0xFF);
        x[1] = (byte) ((num >> 8) & 0xFF);
        x[2] = (byte) ((num >> 16) & 0xFF);
        x[3] = (byte) ((num >> 24) & 0xFF);
        return x;
    }
}
