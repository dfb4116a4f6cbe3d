/*
 * Defines the TypeA request command codes that senders write into byte 1 of a frame, with getValue
 * and value returning the same int and valueOf mapping a code back to its constant or to unknown.
 */
package com.evtator.plsy.device.serialcomm;

//TypeA 数据帧命令码定义
public enum CmdCodeA {
    search_card(0x01),
    read_sn(0x02),
    get_mcu_ver(0x30),
    psam_atr(0x32),
    psam_send_cmd(0x33),
    psam_poweroff(0x34),
    psam_test(0x35),
    ctrl_beep_led(0xC0),
    send_bcard_info(0xfd),
    get_imei(0xfe),
    unknown(0xff);

    private int value;

    private CmdCodeA(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Reverse lookup by switch: a code with no matching case returns unknown, so callers can test
     * for that constant instead of catching an exception.
     */
    public static CmdCodeA valueOf(int value) {
        switch (value) {
            case 0x01:
                return search_card;
            case 0x02:
                return read_sn;
            case 0x30:
                return get_mcu_ver;
            case (byte) 0xC0:
                return ctrl_beep_led;
            case 0x32:
                return psam_atr;
            case 0x33:
                return psam_send_cmd;
            case 0x34:
                return psam_poweroff;
            case 0x35:
                return psam_test;
            case (byte) 0xfe:
                return get_imei;
            default:
                return unknown;
        }
    }

    public int value() {
        return this.value;
    }

}
