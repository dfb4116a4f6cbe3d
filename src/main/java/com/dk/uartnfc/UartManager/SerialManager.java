/*
 * Drives the reader's tty: open configures it with stty, opens it for input and output, and starts
 * a daemon thread that reads frames. Frames that fail Command.parse are skipped, reports go to the
 * listener, and any other frame is handed to the sendWithReturn call that is waiting, if there is
 * one. sendWithReturn lets one command at a time write and wait. close() nulls the streams, and
 * the reader thread takes that as the end of its port.
 */
package com.dk.uartnfc.UartManager;

import com.dk.uartnfc.DeviceManager.Command;
import com.dk.uartnfc.Exception.DeviceNoResponseException;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The reader's UART: opens the port (a tty) as a file and reads its frames on a thread of its
 * own. Reports go to the listener; any other frame is the reply to the command that waits for one.
 */
public class SerialManager {
    /**
     * Called on the reader thread, so no further frame is read, and no reply reaches a waiting
     * command, until onReport returns.
     */
    public interface ReportListener {
        void onReport(DKMessageDef report);
    }

    private static final int DEFAULT_WAIT_MS = 1000;
    private final ReportListener listener;
    /**
     * sending is held for a whole exchange so only one command waits at a time; replyLock guards
     * reply and waiting, which the reader thread also uses.
     */
    private final Object sending = new Object();
    private final Object replyLock = new Object();
    private volatile FileInputStream in;
    private volatile FileOutputStream out;
    private byte[] reply;
    private boolean waiting;

    public SerialManager(ReportListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the tty to the baud rate, raw, then opens it; false when either fails.
     */
    public synchronized boolean open(String path, String baudRate) {
        // Closing first nulls in, so the reader thread of an earlier open sees its port is no
        // longer current and ends.
        close();
        try {
            // Sets the baud rate and raw mode without echo; a non-zero exit returns false before
            // the port is opened.
            Process stty = new ProcessBuilder("stty", "-F", path, baudRate, "raw", "-echo")
                    .redirectErrorStream(true).start();
            if (stty.waitFor() != 0) {
                return false;
            }
            in = new FileInputStream(path);
            out = new FileOutputStream(path);
        } catch (IOException | InterruptedException e) {
            close();
            return false;
        }
        // The thread keeps its own stream so it can tell when a later close or open has replaced
        // it.
        final FileInputStream port = in;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readFrames(port);
            }
        }, "uart " + path);
        // A daemon thread does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    public synchronized void close() {
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        in = null;
        out = null;
    }

    // Polls the port rather than blocking in read(), so that close() ends this thread at once.
    private void readFrames(final FileInputStream port) {
        DataInputStream frames = new DataInputStream(new InputStream() {
            @Override
            public int read() throws IOException {
                // Once in is no longer this port, read returns -1, DataInputStream's readers then
                // throw EOFException, and the catch below ends the thread.
                while (port == in) {
                    if (port.available() > 0) {
                        return port.read();
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                return -1;
            }
        });
        try {
            while (true) {
                byte[] frame = Command.readFrame(frames);
                DKMessageDef msg = Command.parse(frame);
                if (msg == null) {
                    // A bad frame is skipped; readFrame then scans on to the next start byte.
                    continue;
                }
                if (Command.isReport(msg.cmd)) {
                    listener.onReport(msg);
                } else {
                    synchronized (replyLock) {
                        // A non-report frame that arrives while no command waits is dropped.
                        if (waiting) {
                            reply = frame;
                            replyLock.notifyAll();
                        }
                    }
                }
            }
        } catch (IOException e) {
            // the port was closed
        }
    }

    public byte[] sendWithReturn(byte[] bytes) throws DeviceNoResponseException {
        return sendWithReturn(bytes, DEFAULT_WAIT_MS);
    }

    /**
     * Sends the bytes and waits up to waitMs for the reader's reply frame.
     */
    public byte[] sendWithReturn(byte[] bytes, int waitMs) throws DeviceNoResponseException {
        synchronized (sending) {
            synchronized (replyLock) {
                // Cleared under the lock before writing, so only a frame stored after this point
                // counts as the reply.
                reply = null;
                waiting = true;
                try {
                    FileOutputStream port = out;
                    // With the port closed nothing is written or awaited, and the call ends in
                    // DeviceNoResponseException.
                    if (port != null) {
                        port.write(bytes);
                        port.flush();
                        long end = System.currentTimeMillis() + waitMs;
                        // The wait is recomputed from the deadline after every wakeup; with waitMs
                        // 1000, a wakeup with no reply at 300 ms waits 700 ms more.
                        for (long left = waitMs; reply == null && left > 0; left = end - System.currentTimeMillis()) {
                            // wait releases replyLock, letting the reader thread store the reply
                            // and notify.
                            replyLock.wait(left);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // A write failure or interrupt is only printed; with no reply stored, the call
                    // still ends in DeviceNoResponseException.
                    e.printStackTrace();
                } finally {
                    // Cleared in every case, so frames after a timeout are dropped rather than
                    // stored.
                    waiting = false;
                }
                if (reply != null) {
                    return reply;
                }
            }
        }
        throw new DeviceNoResponseException("无响应");
    }
}
