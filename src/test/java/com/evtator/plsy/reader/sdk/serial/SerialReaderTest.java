/*
 * Opens a SerialReader on the path of a TtyLink whose far end is answered by an IdCardReader, then
 * checks SAM power, PSAM exchanges, an ID card read, and the refusals that open returns for read
 * modes and authorisation. setUp sets persist.readcard_mode to 0 before each test, and tests
 * change it through system property overrides. Common.authWay is a static field that outlives the
 * test, so it is put back in a finally block.
 */
package com.evtator.plsy.reader.sdk.serial;

import com.calvaria.devices.CardFile;
import com.calvaria.devices.idr.IdCardReader;
import com.calvaria.devices.idr.TtyLink;
import com.evtator.plsy.device.serialcomm.SerialComm;
import com.evtator.plsy.reader.sdk.common.AuthWay;
import com.evtator.plsy.reader.sdk.common.Common;
import com.evtator.plsy.reader.sdk.common.ErrorCode;
import com.evtator.plsy.reader.sdk.transfer.common.TransferImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.file.Paths;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** SerialReader on a tty, against the ID-card reader stand-in at the far end of a pty pair. */
@RunWith(RobolectricTestRunner.class)
public class SerialReaderTest {
    private final IdCardReader reader = new IdCardReader();
    private final SerialReader r = new SerialReader();
    /**
     * Created in setUp and closed in tearDown after the reader, so each test gets a new tty pair.
     */
    private TtyLink tty;

    @Before
    public void setUp() throws Exception {
        tty = new TtyLink(reader);
        ShadowSystemProperties.override("persist.readcard_mode", "0");
        ((TransferImpl) r.getFrame().getTrans()).mRecvTimeout = 300;
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when the test has already closed the device or never opened it.
        r.closeDevice();
        tty.close();
    }

    private int open() {
        return r.openDevice(tty.path(), 115200);
    }

    @Test
    public void readsOverTheTty() throws Exception {
        assertEquals(0, open());
        assertEquals(0, r.setSAMPower(0));
        // With the SAM unpowered, the status query gets no readable answer.
        assertEquals(ErrorCode.ErrCodeCommon_E_ReadDataFail, r.GetSamStatus());
        assertEquals(0, r.setSAMPower(1));
        assertEquals(1, r.GetSamStatus());
        byte[] atr = new byte[32];
        assertEquals(10, r.PSAMReadATR((byte) 1, (byte) 1, (byte) 0x11, atr));
        assertEquals(0x3B, atr[0]);
        byte[] rsp = new byte[16];
        // Eight challenge bytes plus the status word 90 00 make 10.
        assertEquals(10, r.PSAMSendCMD((byte) 1, new byte[]{0, (byte) 0x84, 0, 0, 8}, rsp));
        assertArrayEquals(new byte[]{(byte) 0x90, 0}, Arrays.copyOfRange(rsp, 8, 10));
        assertEquals(0, r.PSAMPowerOff((byte) 1));
        assertEquals(0, r.closeFieldStrength());
        CardFile card = CardFile.load(Paths.get("example/cards/resident.card"));
        reader.present(card);
        assertEquals(0, r.Authenticate());
        byte[] base = new byte[SerialComm.LENGTH_BASE_MSG];
        assertEquals(0, r.ReadBaseMsg(base));
        // The base buffer has 4 bytes ahead of the 256-byte text, which sits at offsets 4 to 260.
        assertArrayEquals(card.baseText(), Arrays.copyOfRange(base, 4, 260));
        assertEquals(0, r.closeDevice());
        // Once the device is closed, the status request can no longer be written.
        assertEquals(ErrorCode.ErrCodeCommon_E_WriteDataFail, r.GetSamStatus());
    }

    @Test
    public void readModeAndAuthorisation() {
        ShadowSystemProperties.override("persist.readcard_mode", "1");
        assertEquals(ErrorCode.ErrCodeSerial_E_UNSUPPORTED_READ_MODE, open());
        ShadowSystemProperties.override("persist.readcard_mode", "2");
        // In mode 2, open takes its result from SAM.csqw.auth, and -404 and -101 each map to their
        // own error.
        ShadowSystemProperties.override("SAM.csqw.auth", "-404");
        assertEquals(ErrorCode.ErrCodeSerial_E_CONNECT_FAILED, open());
        ShadowSystemProperties.override("SAM.csqw.auth", "-101");
        assertEquals(ErrorCode.ErrCodeSerial_E_AUTH_CODE_INVALID, open());
        // The unknown mode doesn't stop open: the later opens below fail on authorisation instead.
        ShadowSystemProperties.override("persist.readcard_mode", "unknown");
        assertEquals(ErrorCode.ErrCodeCommon_E_OPEN_FAIL, r.openDevice(tty.path() + "-missing", 115200));
        Common.authWay = AuthWay.BY_DEVMODEL;
        try {
            assertEquals(ErrorCode.ErrCodeCommon_E_UnauthBymodel, open());
        } finally {
            // Put back even if the assertion fails, so that other tests run with BY_READER.
            Common.authWay = AuthWay.BY_READER;
        }
        assertEquals(ErrorCode.ErrCodeCommon_E_SetSAMPowerParamErr, r.setSAMPower(2));
        reader.silent = true;
        // A reader that doesn't answer makes open fail at the MCU-version check.
        assertEquals(ErrorCode.ErrCodeCommon_E_UnauthByMcuversion, open());
        reader.silent = false;
        // After that refused open, the SAM status returns AUTH_DEVICE_FAIL even though the reader
        // answers again.
        assertEquals(ErrorCode.ErrCodeCommon_E_AUTH_DEVICE_FAIL, r.GetSamStatus());
    }
}
