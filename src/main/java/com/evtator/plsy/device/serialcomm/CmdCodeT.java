/*
 * Lists the command codes for data the device reports to the back end, from 0x01 to 0x05, with
 * valueOf mapping an int to its constant.
 */
package com.evtator.plsy.device.serialcomm;

//设备上报后台数据对应的命令码定义
public enum CmdCodeT {
    send_idcard_info(0x01),
    rpt_face_compare_info(0x02),
    rpt_face_compare_info_multi(0x03),
    rpt_heartbeat(0x04),
    rpt_face_image_multi(0x05),
    unknown(0xff);

    private int value;

    private CmdCodeT(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Inputs outside 0x01 to 0x05 fall to the default branch and return unknown, e.g.
     * valueOf(0x06).
     */
    public static CmdCodeT valueOf(int value) {
        switch (value) {
            case 0x01:
                return send_idcard_info;
            case 0x02:
                return rpt_face_compare_info;
            case 0x03:
                return rpt_face_compare_info_multi;
            case 0x04:
                return rpt_heartbeat;
            case 0x05:
                return rpt_face_image_multi;
            default:
                return unknown;
        }
    }

    public int value() {
        return this.value;
    }
}
