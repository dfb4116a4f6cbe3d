package com.calvaria.example;

import com.calvaria.devices.idr.GattLink;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The start: a short uni-app host example. Boots Android (Robolectric), then runs one module's
 * page, or the reader SDK's own page, against the reader stand-ins.
 *
 *   HostExample dk &lt;card file&gt;...
 *   HostExample plsy le|&lt;classic reader name&gt; &lt;card file&gt;...
 *   HostExample sdk &lt;card file&gt;...
 */
public class HostExample {
    // Robolectric loads Host anew in its own class loader, so the arguments pass through a system property.
    private static final String ARGS = "host.example.args";
    static final PrintStream OUT = new PrintStream(System.out, true, StandardCharsets.UTF_8);

    public static void main(String[] a) {
        System.setProperty(ARGS, String.join("\n", a));
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = GattLink.class)
    public static class Host {
        @Test
        public void run() throws Exception {
            UniHost host = new UniHost(RuntimeEnvironment.getApplication(), OUT);
            String[] args = System.getProperty(ARGS, "").split("\n");
            String[] rest = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0];
            switch (args.length > 0 ? args[0] : "") {
                case "dk":
                    DkReaderPage.run(host, OUT, rest);
                    break;
                case "plsy":
                    PlsyReaderPage.run(host, rest);
                    break;
                case "sdk":
                    SdkPage.run(OUT, rest);
                    break;
                default:
                    OUT.println("usage: HostExample dk <card file>... | plsy le|<classic reader name> <card file>... | sdk <card file>...");
            }
        }
    }
}
