package com.calvaria.devices.idr;

import com.calvaria.devices.PtyPair;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stand-in: the tty side of the ID-card reader stand-in, a serial reader at the far end of a pty
 * pair (PtyPair). The host opens path(); what it writes reaches the reader, and the reader's
 * replies go back, until close().
 */
public class TtyLink implements Closeable {
    private final PtyPair pty;

    public TtyLink(IdCardReader reader) throws IOException, InterruptedException {
        pty = new PtyPair(null);
        Thread pump = new Thread(() -> {
            byte[] buf = new byte[1024];
            try (pty.in) {
                for (int n; (n = pty.in.read(buf)) > 0; ) {
                    pty.out.write(reader.receive(buf, n));
                }
            } catch (IOException e) {
                // socat has ended
            }
        }, "TtyLink");
        pump.setDaemon(true);
        pump.start();
    }

    public String path() {
        return pty.near.toString();
    }

    @Override
    public void close() throws IOException {
        pty.close();
    }
}
