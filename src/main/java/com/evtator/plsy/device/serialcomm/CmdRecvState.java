/*
 * States for receiving serial data frames, one per frame field, grouped by the suffixes a, b and
 * 14t; the enum itself holds no logic.
 */
package com.evtator.plsy.device.serialcomm;

//串口数据帧接收状态
public enum CmdRecvState {
    st_idle,
    st_header_a,
    st_len_a,
    st_cmd_a,
    st_frame_sn_a,
    st_data_a,
    st_chk_a,
    st_header_b,
    st_len_b,
    st_cmd_b,
    st_param_b,
    st_data_b,
    st_chk_b,
    st_len_14t,
    st_cmd_14t,
    st_data_14t,
    st_chk_14t,
    st_pkg_end_14t,
    st_trans_14t
}
