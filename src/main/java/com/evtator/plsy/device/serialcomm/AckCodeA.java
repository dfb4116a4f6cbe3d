/*
 * Maps reply codes from a TypeA device to named constants and back. Each constant keeps its code
 * as an int, which getValue and value both return. valueOf turns a received code into a constant,
 * and falls back to unknown for any code its switch does not list.
 */
package com.evtator.plsy.device.serialcomm;

//TypeA 设备回复的命令码定义
public enum AckCodeA {
    search_card_success(0x56),
    read_sn_success(0x02),
    get_mcu_ver_success(0x30),
    psam_atr_success(0x32),
    psam_send_cmd_success(0x33),
    psam_poweroff_success(0x34),
    psam_test_success(0x35),
    ctrl_beep_led_success(0x58),
    exception(0x71),
    exception_ctrl_beep_led(0x72),
    exception_typea(0x81),
    unknown(0xff);

    private int value;

    private AckCodeA(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Any int that matches no case yields unknown instead of an exception. The overload takes an
     * int, so it does not clash with the generated valueOf(String).
     */
    public static AckCodeA valueOf(int value) {
        switch (value) {
            case 0x56:
                return search_card_success;
            case 0x02:
                return read_sn_success;
            case 0x30:
                return get_mcu_ver_success;
            case 0x58:
                return ctrl_beep_led_success;
            case 0x71:
                return exception;
            case 0x72:
                return exception_ctrl_beep_led;
            case 0x32:
                return psam_atr_success;
            case 0x33:
                return psam_send_cmd_success;
            case 0x34:
                return psam_poweroff_success;
            case 0x35:
                return psam_test_success;
            case (byte) 0x81:
                return exception_typea;
            default:
                return unknown;
        }
    }

    public int value() {
        return this.value;
    }
}
