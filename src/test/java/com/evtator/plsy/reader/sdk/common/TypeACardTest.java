/*
 * Drives a BTImpl, built by ReaderSdkTest.classic over an IdCardReader, through the Type-A card
 * calls and reader controls, and checks each return code and the state the reader records. A card
 * becomes visible only after presentA or present. Block and APDU calls also need a prior search or
 * activation: without one, or after deactivation or closing the field, they return NO_CARD_LINK.
 * JUnit builds a new instance for each test, so cards and recorded settings on reader don't carry
 * from one test to the next.
 */
package com.evtator.plsy.reader.sdk.common;

import com.calvaria.devices.CardFile;
import com.calvaria.devices.idr.IdCardReader;
import com.calvaria.devices.idr.TypeACard;
import com.evtator.plsy.reader.sdk.bt.BTImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Type-A cards and reader control through CommonImpl on a classic reader, the ID-card reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TypeACardTest {
    private static final byte[] UID = {0x1A, 0x2B, 0x3C, 0x4D};
    private static final byte[] KEY_A = {1, 2, 3, 4, 5, 6};
    private static final byte[] KEY_B = {-1, -2, -3, -4, -5, -6};
    private static final byte[] AID = "1PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] CHALLENGE = {0, (byte) 0x84, 0, 0, 8};
    /** The frame's result for 65 FF: the reader is not connected to a card. */
    private static final int NO_CARD_LINK = -15;
    private final IdCardReader reader = new IdCardReader();
    /**
     * Rebuilt in connect before each test, so no link state survives from an earlier test.
     */
    private BTImpl r;

    @Before
    public void connect() throws Exception {
        r = ReaderSdkTest.classic(reader);
    }

    @Test
    public void m1AndUltralightCardsAndIdCardCid() {
        reader.presentA(new TypeACard.M1(UID, KEY_A, KEY_B));
        assertEquals(0, r.RTN_TypeASearch());
        // Eight bytes so that the same buffer can later take the 8-byte ID card serial; the Type-A
        // read fills only the first 4 bytes and returns 4.
        byte[] cid = new byte[8];
        assertEquals(4, r.RTN_TypeAReadCID(cid));
        assertArrayEquals(UID, Arrays.copyOf(cid, 4));
        byte[] data = "block 9, 16 byte".getBytes(StandardCharsets.US_ASCII);
        // 0x61 authenticates with key B for the write and 0x60 with key A for the read back, so
        // both keys of the M1 card are exercised on block 9.
        assertEquals(0, r.RTN_TypeAWriteBlockEncy((byte) 0x61, (byte) 9, (byte) 0, KEY_B, data));
        byte[] block = new byte[16];
        assertEquals(0, r.RTN_TypeAReadBlockEncy((byte) 0x60, (byte) 9, (byte) 0, KEY_A, block));
        assertArrayEquals(data, block);

        reader.presentA(new TypeACard.Ultralight(new byte[]{4, 1, 2, 3, 4, 5, 6}));
        assertEquals(0, r.RTN_TypeASearch());
        assertEquals(0, r.RTN_TypeAWriteUltraLightCard((byte) 5, new byte[]{9, 8, 7, 6}));
        // Page 4 is read into 16 bytes, so page 5, written above, lands at offsets 4 to 8, at four
        // bytes per page.
        assertEquals(0, r.RTN_TypeAReadUltraLightCard((byte) 4, block));
        assertArrayEquals(new byte[]{9, 8, 7, 6}, Arrays.copyOfRange(block, 4, 8));

        CardFile id = new CardFile(Map.of("serial", "0102030405060708"));
        reader.present(id);
        // With an ID card presented, the whole 8-byte serial comes back and overwrites all of cid.
        assertEquals(8, r.RTN_TypeAReadBCardCID(cid));
        assertArrayEquals(id.serial(), cid);
    }

    @Test
    public void typeACardRefusals() {
        // No card has been presented yet, so the search itself fails.
        assertEquals(ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal, r.RTN_TypeASearch());
        reader.presentA(new TypeACard.M1(UID, KEY_A, KEY_B));
        byte[] block = new byte[16];
        // Presenting the card is not enough: the block read fails with NO_CARD_LINK until a search
        // links the card.
        assertEquals(NO_CARD_LINK, r.RTN_TypeAReadBlockEncy((byte) 0x60, (byte) 9, (byte) 0, KEY_A, block));
        assertEquals(0, r.RTN_TypeASearch());
        // 0x60 selects key A, so supplying KEY_B fails the card's check.
        assertEquals(ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal,
                r.RTN_TypeAReadBlockEncy((byte) 0x60, (byte) 9, (byte) 0, KEY_B, block));
        assertEquals(ErrorCode.ErrCodeCommon_E_APDULengthTooLong, r.RTN_TypeACpuAPDU(new byte[125], block));
    }

    @Test
    public void cpuCardAnswersApdus() {
        reader.presentA(new TypeACard.Cpu(UID, AID));
        assertEquals(0, r.RTN_TypeACpuActive());
        byte[] rsp = new byte[16];
        // 5 header bytes plus the 14-byte AID make 19, and the Lc byte 14 matches AID.length.
        byte[] select = ByteBuffer.allocate(5 + AID.length).put(new byte[]{0, (byte) 0xA4, 4, 0, 14}).put(AID).array();
        // SELECT answers with only the status word 90 00, hence the length 2.
        assertEquals(2, r.RTN_TypeACpuAPDU(select, rsp));
        assertArrayEquals(new byte[]{(byte) 0x90, 0}, Arrays.copyOf(rsp, 2));
        // Eight challenge bytes plus 90 00 give 10, with the status word at offsets 8 to 10.
        assertEquals(10, r.RTN_TypeACpuAPDU(CHALLENGE, rsp));
        assertArrayEquals(new byte[]{(byte) 0x90, 0}, Arrays.copyOfRange(rsp, 8, 10));
        assertEquals(0, r.RTN_TypeACpuDeactive());
        // Deactivation drops the link, so the next APDU fails as if no card were linked.
        assertEquals(NO_CARD_LINK, r.RTN_TypeACpuAPDU(CHALLENGE, rsp));
    }

    @Test
    public void readerControl() {
        byte[] version = new byte[6];
        assertEquals(0, r.RTN_TypeAGetMcuVersion(version));
        // The 6-byte buffer gets three version bytes, and the rest stays zero.
        assertArrayEquals(new byte[]{1, 2, 3, 0, 0, 0}, version);
        assertEquals(0, r.RTN_TypeABeepLed(300, 100, 2));
        // beepLed holds the arguments of the most recent beep call, so each assertion checks only
        // the call just made.
        assertArrayEquals(new int[]{300, 100, 2}, reader.beepLed);
        assertEquals(0, r.RTN_TypeABeepLedNostop(300, 100, 2, 50, 50, 1000));
        assertArrayEquals(new int[]{300, 100, 2, 50, 50, 1000}, reader.beepLed);
        assertEquals(0, r.SDT_TypeBBeepLed(500, 0, 1));
        assertArrayEquals(new int[]{500, 0, 1}, reader.beepLed);
        assertEquals(0, r.RTN_SetTransmissionChannel(true));
        assertEquals(1, reader.channel);
        assertEquals(0x0F, r.RTN_TypeAGetDevCapabilities());
        assertEquals(0, r.RTN_PauseReadcard());
        assertTrue(reader.paused);
        reader.presentA(new TypeACard.Cpu(UID, AID));
        assertEquals(0, r.RTN_TypeACpuActive());
        // Closing the field drops the card that was just activated, so the APDU below fails with
        // NO_CARD_LINK.
        assertEquals(0, r.RTN_TypeACloseFieldStrength());
        assertEquals(NO_CARD_LINK, r.RTN_TypeACpuAPDU(CHALLENGE, new byte[16]));

        reader.present(new CardFile(Map.of("name", "甲")));
        assertEquals(0, r.RTN_Authenticate());
        // With debug on, the base read below leaves entries under the ReaderLog and TransferImpl
        // tags.
        r.setDebug(true);
        // setReadPackInterval returns the interval it set.
        assertEquals(20, r.setReadPackInterval(20));
        assertEquals(0, r.RTN_ReadBaseMsg(new Info.IDCardInfo()));
        assertTrue(ShadowLog.getLogsForTag("ReaderLog").get(0).msg.startsWith("baseinfo is:0x"));
        assertFalse(ShadowLog.getLogsForTag("TransferImpl").isEmpty());
        // With the card removed, authentication finds no card.
        reader.present(null);
        assertEquals(ErrorCode.ErrCodeCommon_E_FindBCardFail, r.RTN_Authenticate());
    }
}
