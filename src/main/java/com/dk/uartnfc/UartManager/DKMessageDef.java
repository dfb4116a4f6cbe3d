package com.dk.uartnfc.UartManager;

/**
 * One frame from the reader: its command code and its data.
 */
public class DKMessageDef {
    public byte cmd;
    public byte[] data;

    public DKMessageDef(byte cmd, byte[] data) {
        this.cmd = cmd;
        this.data = data;
    }
}
