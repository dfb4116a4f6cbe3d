/*
 * Tests UartNfcDevice against a DkUartReader on a tty path in the temp directory: Command's
 * framing helpers, simple commands with and without answers, and unsolicited card reports. The
 * reader is created on the path before the device opens it, and tearDown closes the device before
 * the reader. A frame starts with AA, then a two-byte length counting command and data, the
 * command, the data, and a checksum equal to the XOR of the length bytes through the data.
 */
package com.dk.uartnfc.DeviceManager;

import com.calvaria.devices.DkUartReader;
import com.dk.uartnfc.Exception.CardNoResponseException;
import com.dk.uartnfc.Exception.DeviceNoResponseException;
import com.dk.uartnfc.Tool.StringTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class UartNfcDeviceTest {
    private final UartNfcDevice device = new UartNfcDevice();
    private DkUartReader reader;

    @Before
    public void setUp() throws Exception {
        String tty = System.getProperty("java.io.tmpdir") + "/dk-test-tty";
        reader = new DkUartReader(tty);
        assertTrue(device.openDevice(tty));
    }

    @After
    public void tearDown() throws Exception {
        device.closeDevice();
        reader.close();
    }

    @Test
    public void readerAnswersBeepVersionAndRawCommands() throws Exception {
        assertTrue(device.openBeep(500, 2));
        assertEquals("0123", device.getFirmwareVersion());
        // Raw commands are hex text with spaces allowed; the reply comes back as upper-case hex
        // without spaces.
        assertEquals("AA0004B000012396", device.cmd("AA 00 01 B0 B1"));
        // A silent reader makes the next command fail with DeviceNoResponseException.
        reader.silent = true;
        try {
            device.openBeep(500, 2);
            fail();
        } catch (DeviceNoResponseException e) {
            assertEquals("无响应", e.getMessage());
        }
    }

    @Test
    public void framesCarryLengthCommandDataAndChecksum() throws Exception {
        // Command B2 with parameter 50 (0x32) and data 02 gives length 0003 and checksum
        // 00^03^B2^32^02 = 81.
        assertEquals("AA0003B2320281", StringTool.byteHexToSting(Command.getCmdBytes((byte) 0xB2, (byte) 50, new byte[]{2})));
        // 00^02^B2^00 = B0, so the ack ending B0 checks and the one ending B1 does not.
        assertTrue(Command.verify_ack(StringTool.hexStringToBytes("AA0002B200B0")));
        assertFalse(Command.verify_ack(StringTool.hexStringToBytes("AA0002B200B1")));
        // A failure status yields a message with null data, while a no-card status throws instead.
        assertNull(Command.getRspMsg(Command.frame((byte) 0xB0, new byte[]{Command.STATUS_FAIL, 1})).data);
        try {
            Command.getRspMsg(Command.frame((byte) 0xB0, new byte[]{Command.STATUS_NO_CARD}));
            fail();
        } catch (CardNoResponseException e) {
            assertEquals("卡片无响应", e.getMessage());
        }
    }

    @Test
    public void reportsGoToTheCallbackWhileACommandWaitsForItsReply() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        device.setCallBack(new DeviceManagerCallback() {
            @Override
            public void onReceiveRfnSearchCard(boolean isSToN, int cardType, byte[] cardUid, byte[] cardData) {
                events.add(cardType + ":" + StringTool.byteHexToSting(cardUid) + ":" + StringTool.byteHexToSting(cardData));
            }

            @Override
            public void onReceiveCardLeave() {
                events.add("leave");
            }
        });
        // Silent, so the command below gets no automatic reply and stays waiting.
        reader.silent = true;
        // Runs on its own thread with a 3000 ms wait, leaving the test free to push events in the
        // meantime.
        FutureTask<String> answer = new FutureTask<>(() -> device.cmd("AA0001B0B1", 3000));
        new Thread(answer).start();
        // Lets the command be sent and waiting before the reports arrive.
        Thread.sleep(300);
        reader.presentTypeA(4, new byte[]{1, 2, 3, 4}, new byte[]{9});
        reader.remove();
        byte[] reply = Command.frame((byte) 0xB0, new byte[]{0, 7});
        // Only this hand-sent frame answers the waiting command; the card and leave reports before
        // it must have gone to the callback, in order.
        reader.send(reply);
        assertEquals(StringTool.byteHexToSting(reply), answer.get());
        assertEquals(Arrays.asList("4:01020304:09", "leave"), events);
    }
}
