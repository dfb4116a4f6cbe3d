package com.dk.uartnfc.DKCloudID;

import com.dk.uartnfc.DeviceManager.DeviceManagerCallback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Client of the decode server (the cloud's SAM), which turns an ID card's raw data into its base
 * text. The server's "host:port" is the system property dkcloud.server. One connection serves
 * every card until Close().
 * Exchange: the raw data's length (2 bytes), then the data in blocks of BLOCK bytes, each
 * acknowledged with the count received so far (2 bytes); then a status byte, 0 followed by the
 * 256-byte base text, or another value when the server cannot decode the card.
 */
public class DKCloudID {
    public static final String SERVER_PROPERTY = "dkcloud.server";
    public static final int BLOCK = 64;
    private static final int TIMEOUT_MS = 5000;
    private static volatile Socket socket;

    public IDCardData getIDCardData(byte[] raw, DeviceManagerCallback progress) throws IOException {
        synchronized (DKCloudID.class) {
            try {
                Socket s = connect();
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                DataInputStream in = new DataInputStream(s.getInputStream());
                out.writeShort(raw.length);
                for (int off = 0; off < raw.length; off += BLOCK) {
                    out.write(raw, off, Math.min(BLOCK, raw.length - off));
                    out.flush();
                    progress.onReceiveSamVIdSchedule(in.readUnsignedShort() * 100 / raw.length);
                }
                if (in.readUnsignedByte() != 0) {
                    throw new IOException("解析失败");
                }
                byte[] text = new byte[256];
                in.readFully(text);
                return new IDCardData(text);
            } catch (IOException e) {
                Close();
                throw e;
            }
        }
    }

    private static Socket connect() throws IOException {
        if (socket == null) {
            String server = System.getProperty(SERVER_PROPERTY, "");
            int colon = server.lastIndexOf(':');
            if (colon < 0) {
                throw new IOException("未设置解析服务器 " + SERVER_PROPERTY);
            }
            Socket s = new Socket();
            s.connect(new InetSocketAddress(server.substring(0, colon),
                    Integer.parseInt(server.substring(colon + 1))), TIMEOUT_MS);
            s.setSoTimeout(TIMEOUT_MS);
            socket = s;
        }
        return socket;
    }

    /**
     * Closes the connection; an exchange under way ends with an error.
     */
    public static void Close() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
