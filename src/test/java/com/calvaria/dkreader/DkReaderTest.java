/*
 * Drives the DkReader module as a page would, through a UniHost, with a local decode server and a
 * UART reader on /dev/ttyZC2 behind it. setUp points DKCloudID at the server's address before
 * creating the module. tearDown destroys the module before closing the reader and the server. Card
 * reads go through read, which starts readIdCard once and then presents each card in turn, waiting
 * for that card's reply before removing it. The tests check the greeting, the JSON decoded for
 * four kinds of card, that the ID number never reaches the log, and that destroy stops further
 * reports.
 */
package com.calvaria.dkreader;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvaria.devices.CardFile;
import com.calvaria.devices.DkDecodeServer;
import com.calvaria.devices.DkUartReader;
import com.calvaria.example.UniHost;
import com.dk.uartnfc.DKCloudID.DKCloudID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DkReaderTest {
    private DkDecodeServer server;
    private DkUartReader reader;
    private UniHost host;
    private DkReader module;

    @Before
    public void setUp() throws Exception {
        server = new DkDecodeServer();
        reader = new DkUartReader("/dev/ttyZC2");
        // Set before host.create, so the property is already in place when the module is built.
        System.setProperty(DKCloudID.SERVER_PROPERTY, server.address());
        host = new UniHost(RuntimeEnvironment.getApplication(), new PrintStream(OutputStream.nullOutputStream()));
        module = host.create(DkReader.class);
    }

    @After
    public void tearDown() throws Exception {
        module.destroy(null);
        reader.close();
        server.close();
    }

    /**
     * Replies accumulate in the host across the loop. The wait for card i asks for i + 1 replies
     * in total, so each card must add its reply within 5 s before the next is presented; for four
     * cards it waits for 1, 2, 3 and then 4. The final call, with a zero timeout, only returns
     * what has been collected.
     */
    private List<String> read(String... cards) throws Exception {
        host.call(module, "readIdCard");
        // Gives readIdCard two seconds to get going before the first card appears.
        Thread.sleep(2000);
        for (int i = 0; i < cards.length; i++) {
            reader.present(CardFile.load(Paths.get("example/cards", cards[i])));
            host.awaitReplies(i + 1, 5000);
            reader.remove();
        }
        return host.awaitReplies(cards.length, 0);
    }

    @Test
    public void sayHiAnswersWithTheNameAndTime() throws Exception {
        host.call(module, "sayHi", "page");
        JSONObject reply = JSON.parseObject(host.awaitReplies(1, 1000).get(0));
        assertEquals("DkReader +++ page", reply.getString("re"));
        // The reply's time must lie within 5 s of the test's clock, on either side.
        assertTrue(Math.abs(reply.getLongValue("time") - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void readIdCardHasEachCardDecodedByTheServer() throws Exception {
        List<String> replies = read("resident.card", "hk-resident-J.card", "permanent-resident-I.card", "unmapped-Y.card");
        assertEquals(4, replies.size());
        assertEquals("{\"data\":{\"cardType\":\"1\",\"cardValue\":\"身份证\",\"name\":\"张三\",\"gender\":\"男\","
                + "\"birthday\":\"19900307\",\"idCard\":\"110101199003070011\",\"people\":\"汉\","
                + "\"address\":\"北京市东城区景山前街4号\"},\"isSuccess\":true}", replies.get(0));
        assertTrue(replies.get(1), replies.get(1).contains("\"cardType\":\"2\",\"cardValue\":\"港澳台居住证（J）\","
                + "\"name\":\"陈大文\",\"gender\":\"男\",\"birthday\":\"19850612\",\"idCard\":\"810000198506120013\","
                + "\"people\":\"02\",\"address\":\"广东省深圳市福田区福华一路1号\""));
        assertTrue(replies.get(2), replies.get(2).contains("\"cardType\":\"3\",\"cardValue\":\"外国人永久居留证（I）\","
                + "\"name\":\"SMITH, JOHN\",\"chineseName\":\"SMITH, JOHN\",\"gender\":\"男\",\"birthday\":\"19900302\","
                + "\"idCard\":\"USA110090302001\",\"nationCode\":\"USA\""));
        // The unmapped Y card yields the failure object instead of data.
        assertEquals("{\"msg\":\"身份证云解析异常！\",\"isSuccess\":false}", replies.get(3));
        // No Android log line may carry the decoded ID number.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("110101199003070011")));
    }

    @Test
    public void destroyEndsTheReports() throws Exception {
        read("resident.card");
        host.call(module, "destroy");
        reader.present(CardFile.load(Paths.get("example/cards/resident.card")));
        // Asking for 2 replies within 1.5 s still finds only the one from read. So the card
        // presented after destroy added no reply, and destroy itself replied nothing either.
        assertEquals(1, host.awaitReplies(2, 1500).size());
    }
}
