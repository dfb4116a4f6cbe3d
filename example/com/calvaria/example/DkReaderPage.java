package com.calvaria.example;

import com.calvaria.devices.CardFile;
import com.calvaria.devices.DkDecodeServer;
import com.calvaria.devices.DkUartReader;
import com.calvaria.dkreader.DkReader;
import com.dk.uartnfc.DKCloudID.DKCloudID;

import java.io.PrintStream;
import java.nio.file.Paths;

/**
 * The DkReader page: with the reader stand-in on /dev/ttyZC2 and the decode-server stand-in, it says
 * hi, starts reading, presents each card file in turn (waiting for its reply), destroys the module,
 * then presents the first card once more, which nothing answers.
 */
class DkReaderPage {
    static void run(UniHost host, PrintStream out, String[] cards) throws Exception {
        try (DkDecodeServer server = new DkDecodeServer(); DkUartReader reader = new DkUartReader("/dev/ttyZC2")) {
            System.setProperty(DKCloudID.SERVER_PROPERTY, server.address());
            DkReader module = host.create(DkReader.class);
            host.call(module, "sayHi", "uni-app");
            host.call(module, "readIdCard");
            // readIdCard opens the UART after 1.5 s
            Thread.sleep(2000);
            int replies = 1;
            for (String card : cards) {
                out.println("-- card " + card);
                reader.present(CardFile.load(Paths.get(card)));
                host.awaitReplies(++replies, 10000);
                reader.remove();
            }
            if (cards.length > 0) {
                out.println("-- destroy, then card " + cards[0] + " again");
            }
            host.call(module, "destroy");
            if (cards.length > 0) {
                reader.present(CardFile.load(Paths.get(cards[0])));
                host.awaitReplies(replies + 1, 2000);
            }
        }
    }
}
