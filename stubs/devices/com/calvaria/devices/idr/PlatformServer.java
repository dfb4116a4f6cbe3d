package com.calvaria.devices.idr;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in: the network reader's platform, a TCP server on this machine's loopback address. It
 * holds an ID-card SAM (an IdCardReader) and answers the frames relayed to it as that reader would;
 * one link at a time.
 */
public class PlatformServer implements Closeable {
    private final ServerSocket server;

    public PlatformServer(IdCardReader sam) throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket link = server.accept()) {
                    InputStream in = link.getInputStream();
                    byte[] buf = new byte[2500];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        link.getOutputStream().write(sam.receive(buf, n));
                    }
                } catch (IOException e) {
                    // the link or the server closed
                }
            }
        }, "PlatformServer");
        t.setDaemon(true);
        t.start();
    }

    public String host() {
        return server.getInetAddress().getHostAddress();
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
