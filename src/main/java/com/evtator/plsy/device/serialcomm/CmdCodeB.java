/*
 * Names the TypeB frame command codes, which run in sequence from 0x01 to 0x0b, plus unknown;
 * getValue is the only accessor, and valueOf maps an int back to a constant.
 */
package com.evtator.plsy.device.serialcomm;

//TypeB 数据帧命令码定义
public enum CmdCodeB {
    get_sam_status(0x01),
    get_sam_id(0x02),
    find_card(0x03),
    select_card(0x04),
    read_base(0x05),
    read_more_addr(0x06),
    read_cardno(0x07),
    read_base_fp(0x08),
    reset(0x09),
    set_maxsize(0x0a),
    set_baudrate(0x0b),
    unknown(0xff);

    private int value;

    private CmdCodeB(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Each case returns the constant whose stored value equals the input, e.g. valueOf(0x07) gives
     * read_cardno, and anything outside 0x01 to 0x0b gives unknown.
     */
    public static CmdCodeB valueOf(int value) {
        switch (value) {
            case 0x01:
                return get_sam_status;
            case 0x02:
                return get_sam_id;
            case 0x03:
                return find_card;
            case 0x04:
                return select_card;
            case 0x05:
                return read_base;
            case 0x06:
                return read_more_addr;
            case 0x07:
                return read_cardno;
            case 0x08:
                return read_base_fp;
            case 0x09:
                return reset;
            case 0x0a:
                return set_maxsize;
            case 0x0b:
                return set_baudrate;
            default:
                return unknown;
        }
    }

}
