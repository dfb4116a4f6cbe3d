/*
 * Holds the command codes for exchanges between the PC module and the MCU, with valueOf returning
 * get_face_image for 0x01, face_compare for 0x02 and unknown for any other int.
 */
package com.evtator.plsy.device.serialcomm;

//PC端模块与MCU直接交互的命令码 定义
public enum CmdCodePC {
    get_face_image(0x01),
    face_compare(0x02),
    unknown(0xff);

    private int value;

    private CmdCodePC(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static CmdCodePC valueOf(int value) {
        switch (value) {
            case 0x01:
                return get_face_image;
            case 0x02:
                return face_compare;
            default:
                return unknown;
        }
    }

    public int value() {
        return this.value;
    }
}
