package com.calvaria.devices;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in helper: a pty pair made by Debian's socat. The host opens the near end (linked at the
 * given path, or in a temporary folder); a device stand-in reads and writes the far end's streams.
 */
public class PtyPair implements Closeable {
    public final Path near;
    public final FileInputStream in;
    public final FileOutputStream out;
    private final Process socat;
    private final Path far;

    public PtyPair(Path link) throws IOException, InterruptedException {
        far = Files.createTempDirectory("pty").resolve("far");
        near = link != null ? link : far.resolveSibling("near");
        Files.deleteIfExists(near);
        socat = new ProcessBuilder("socat", "pty,rawer,echo=0,link=" + near, "pty,rawer,echo=0,link=" + far)
                .redirectErrorStream(true).start();
        for (int i = 0; i < 100 && !(Files.exists(near) && Files.exists(far)); i++) {
            Thread.sleep(50);
        }
        out = new FileOutputStream(far.toFile());
        in = new FileInputStream(far.toFile());
    }

    @Override
    public void close() throws IOException {
        out.close();
        socat.destroy();
        try {
            socat.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Files.deleteIfExists(far.getParent());
    }
}
