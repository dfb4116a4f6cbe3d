/*
 * Callbacks that a parser of serial data implements to receive each decoded kind of frame, along
 * with its payload and length.
 */
package com.evtator.plsy.device.serialcomm;

//串口通讯解析数据的接口
public interface SerialCommInterface {
	public void on_got_frame_a(byte cmdCode, byte dir, byte[] data, int data_len);
	public void on_got_frame_b(byte cmdCode, byte type, byte[] data, int data_len);
	public void on_got_frame_b_from_mcu(byte[] data, int data_len);
	public void on_got_frame_14t(byte cmdCode, byte[] data, int data_len);
}
