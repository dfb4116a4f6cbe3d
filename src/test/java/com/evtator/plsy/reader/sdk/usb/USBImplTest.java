/*
 * Opens USBImpl, USBReader and USBSerialReader against devices that UsbLink attaches for an
 * IdCardReader, or against a NetworkReader tied to a PlatformServer, and checks return codes,
 * callback reports and the reader's recorded state. A successful open returns 1 for USB and OLDSAM
 * devices, but 0 for HID and network readers. Network readers report through ReaderCallback
 * without blocking the open, so the tests wait on a semaphore, latch or queue with five-second
 * timeouts. Static state in USBSerialReader and in Common.authWay is reset before or after each
 * test that touches it.
 */
package com.evtator.plsy.reader.sdk.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.calvaria.devices.CardFile;
import com.calvaria.devices.idr.IdCardReader;
import com.calvaria.devices.idr.NetworkReader;
import com.calvaria.devices.idr.PlatformServer;
import com.calvaria.devices.idr.UsbLink;
import com.calvaria.devices.idr.UsbLink.Kind;
import com.evtator.plsy.device.serialcomm.SerialComm;
import com.evtator.plsy.reader.sdk.common.AuthWay;
import com.evtator.plsy.reader.sdk.common.Common;
import com.evtator.plsy.reader.sdk.common.ErrorCode;
import com.evtator.plsy.reader.sdk.common.Info;
import com.evtator.plsy.reader.sdk.frame.usb.USBFrameImpl;
import com.evtator.plsy.reader.sdk.transfer.intf.ITransfer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.net.Socket;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** USBImpl, USBReader and USBSerialReader against the ID-card reader stand-in over USB. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbLink.class)
public class USBImplTest {
    private final IdCardReader reader = new IdCardReader();
    /**
     * The Robolectric application's UsbManager, passed to every open call.
     */
    private final UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
    /**
     * Counts openReaderSuccess calls; it starts at zero, so tryAcquire blocks until an open is
     * reported.
     */
    private final Semaphore opened = new Semaphore(0);
    /**
     * Collects each reported isConnected value in order, for awaitStatus.
     */
    private final BlockingQueue<Byte> status = new LinkedBlockingQueue<>();
    /**
     * Volatile because the callback may set it on a thread other than the test's, which reads it
     * after acquiring opened.
     */
    private volatile Info.ReaderParas lastParas;
    private final USBSerialReader.ReaderCallback callback = new USBSerialReader.ReaderCallback() {
        @Override
        public void updateReaderStatus(Info.ReaderParas paras) {
            lastParas = paras;
            status.add(paras.isConnected);
        }

        @Override
        public void openReaderSuccess() {
            opened.release();
        }
    };

    /** USBSerialReader keeps the network reader's port in static fields, one per app process: each test starts a new one. */
    @Before
    public void newProcess() {
        ReflectionHelpers.setStaticField(USBSerialReader.class, "port", null);
        ReflectionHelpers.setStaticField(USBSerialReader.class, "mDevConnection", null);
    }

    private UsbDevice attach(Kind kind) {
        // Each device is named IDR-USB and is answered by the shared reader, so cards presented to
        // reader reach it.
        return UsbLink.attach(kind, "IDR-USB", reader);
    }

    /** Reads the resident card through r, past the same-card cache. */
    private void readCard(USBImpl r) throws Exception {
        CardFile card = CardFile.load(Paths.get("example/cards/resident.card"));
        reader.present(card);
        r.setUsingCache(false);
        assertEquals(0, r.RTN_Authenticate());
        byte[] base = new byte[SerialComm.LENGTH_BASE_MSG];
        assertEquals(0, r.SDT_ReadBaseMsg(base));
        // Bytes 4 to 260 of the base buffer hold the card's 256-byte text.
        assertArrayEquals(card.baseText(), Arrays.copyOfRange(base, 4, 260));
        Info.IDCardInfo info = new Info.IDCardInfo();
        // RTN_ReadBaseMsg decodes the UCS-2LE text into IDCardInfo fields, checked here on the
        // name.
        assertEquals(0, r.RTN_ReadBaseMsg(info));
        assertEquals("张三", info.name);
    }

    @Test
    public void readsIdCardOverUsb() throws Exception {
        USBImpl r = new USBImpl();
        assertEquals(1, r.SDT_OpenPort(manager, attach(Kind.USB)));
        readCard(r);
        assertEquals(0, r.SDT_ClosePort());
        // After closing, the SAM status call fails with a negative code.
        assertTrue(r.SDT_GetSAMStatus() < 0);
    }

    @Test
    public void networkReaderRelaysToPlatform() throws Exception {
        // The local status and opened shadow the fields, so this test's callback reports stay
        // apart from the shared callback.
        BlockingQueue<Byte> status = new LinkedBlockingQueue<>();
        CountDownLatch opened = new CountDownLatch(1);
        // The platform answers with its own IdCardReader, separate from the one behind the network
        // reader.
        try (PlatformServer platform = new PlatformServer(new IdCardReader())) {
            NetworkReader net = new NetworkReader("iDR212", reader, platform.host(), platform.port());
            USBImpl r = new USBImpl();
            r.setReaderCallback(new USBSerialReader.ReaderCallback() {
                @Override
                public void updateReaderStatus(Info.ReaderParas paras) {
                    status.add(paras.isConnected);
                }

                @Override
                public void openReaderSuccess() {
                    opened.countDown();
                }
            });
            assertEquals(0, r.SDT_OpenPort(manager, net.device));
            // The reports come in a fixed order: 2 first, then openReaderSuccess, then 0, and 1
            // after closing.
            assertEquals(Byte.valueOf((byte) 2), status.poll(5, TimeUnit.SECONDS));
            assertTrue(opened.await(5, TimeUnit.SECONDS));
            assertEquals(Byte.valueOf((byte) 0), status.poll(5, TimeUnit.SECONDS));
            byte[] samId = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0, 3, 0x12, (byte) 0xFF, (byte) 0xEE};
            // The frame relayed through the platform must get the same reply that a fresh
            // IdCardReader gives directly.
            assertArrayEquals(new IdCardReader().receive(samId, samId.length), net.relay(samId));
            assertEquals(0, r.SDT_ClosePort());
            assertEquals(Byte.valueOf((byte) 1), status.poll(5, TimeUnit.SECONDS));
        }
    }

    /** Waits for the given connection status among the callback's reports. */
    private void awaitStatus(int isConnected) throws InterruptedException {
        Byte b;
        // Other values are skipped. A poll that times out returns null and fails assertNotNull, so
        // a missing status ends the test after five seconds instead of hanging. b is unboxed for
        // the comparison with the int.
        while ((b = status.poll(5, TimeUnit.SECONDS)) == null || b != isConnected) {
            assertNotNull(b);
        }
    }

    /** Pulls the network reader out (a run error closes its port) and attaches a new one. */
    private NetworkReader replug(NetworkReader net, PlatformServer platform) throws InterruptedException {
        net.unplug();
        // Status 1 is reported once the run error has closed the port, so waiting for it makes
        // sure the old reader is gone before the next open.
        awaitStatus(1);
        // Drops the permits from earlier opens, so the next tryAcquire counts only the reopen.
        opened.drainPermits();
        return new NetworkReader("iDR212", reader, platform.host(), platform.port());
    }

    @Test
    public void networkReaderKeepsLaterSettingsOnReopen() throws Exception {
        try (PlatformServer platform = new PlatformServer(new IdCardReader())) {
            NetworkReader net = new NetworkReader("iDR212", reader, platform.host(), platform.port());
            USBImpl r = new USBImpl();
            // Type 0 is the setting at open time; the callback and type 1 are set only afterwards.
            r.setTransferType(0);
            assertEquals(0, r.SDT_OpenPort(manager, net.device));
            r.setReaderCallback(callback);
            r.setTransferType(1);
            // The callback set after opening still receives the 0 report.
            awaitStatus(0);
            net = replug(net, platform);
            assertEquals(0, r.SDT_OpenPort(manager, net.device));
            assertTrue(opened.tryAcquire(5, TimeUnit.SECONDS));
            // The reopen reports connectionType 1, so the settings made after the first open were
            // kept instead of those at open time.
            assertEquals(1, lastParas.connectionType);
            assertEquals(0, r.SDT_ClosePort());
        }
    }

    @Test
    public void networkReaderReopensAfterRunError() throws Exception {
        try (PlatformServer platform = new PlatformServer(new IdCardReader())) {
            NetworkReader net = new NetworkReader("iDR212", reader, platform.host(), platform.port());
            USBSerialReader u = new USBSerialReader();
            u.setCallback(callback);
            // For a network reader, openDevice returns 0 and reports success later through the
            // callback.
            assertEquals(0, u.openDevice(manager, net.device));
            assertTrue(opened.tryAcquire(5, TimeUnit.SECONDS));
            net = replug(net, platform);
            assertEquals(0, u.openDevice(manager, net.device));
            assertTrue(opened.tryAcquire(5, TimeUnit.SECONDS));
            assertEquals(0, u.closeDevice());
        }
    }

    @Test
    public void closeWhileSocketConnects() {
        USBSerialReader u = new USBSerialReader();
        // An unconnected Socket placed in mSocket puts the reader in the state of a connection
        // still in progress.
        ReflectionHelpers.setField(u, "mSocket", new Socket());
        assertEquals(0, u.closeDevice());
        // Closing clears the field as well as returning 0.
        assertNull(ReflectionHelpers.getField(u, "mSocket"));
    }

    @Test
    public void hidAndOldSamReaders() throws Exception {
        for (Kind kind : new Kind[]{Kind.HID_CTRL, Kind.HID_INT, Kind.OLDSAM}) {
            USBImpl r = new USBImpl();
            // The kind's name labels a failure; OLDSAM opens with 1 and both HID kinds with 0.
            assertEquals(kind.name(), kind == Kind.OLDSAM ? 1 : 0, r.SDT_OpenPort(manager, attach(kind)));
            assertEquals(0, r.RTN_TypeAGetMcuVersion(new byte[6]));
            readCard(r);
            // The result isn't checked; closing releases the device before the next kind.
            r.SDT_ClosePort();
        }
    }

    @Test
    public void refusedDevices() {
        // A device of kind OTHER is refused on its vendor and product IDs.
        assertEquals(ErrorCode.ErrCodeUSB_E_VID_PID_NOT_MATCH, new USBImpl().SDT_OpenPort(manager, attach(Kind.OTHER)));
        Common.authWay = AuthWay.BY_DEVMODEL;
        try {
            assertEquals(ErrorCode.ErrCodeCommon_E_UnauthBymodel, new USBImpl().SDT_OpenPort(manager, attach(Kind.USB)));
        } finally {
            // Restored in finally because Common.authWay is static and the other tests expect
            // BY_READER.
            Common.authWay = AuthWay.BY_READER;
        }
    }

    @Test
    public void failedOpenLeavesNoTransfer() {
        USBReader u = new USBReader();
        UsbDevice held = attach(Kind.USB);
        // Holding the device makes the open fail.
        UsbLink.hold(held);
        assertEquals(ErrorCode.ErrCodeCommon_E_OPEN_FAIL, u.openDevice(manager, held));
        // The failed open leaves no transfer behind, so the next command fails at writing.
        assertEquals(ErrorCode.ErrCodeCommon_E_WriteDataFail, u.typeAReadSV(new byte[2]));
        // A VID/PID refusal likewise leaves no transfer.
        assertEquals(ErrorCode.ErrCodeUSB_E_VID_PID_NOT_MATCH, u.openDevice(manager, attach(Kind.OTHER)));
        assertEquals(ErrorCode.ErrCodeCommon_E_WriteDataFail, u.typeAReadSV(new byte[2]));
    }

    @Test
    public void openWithoutUsbTransferStillAuthorises() {
        USBReader u = new USBReader();
        // A frame without a transfer: open must still succeed and authorise.
        u.setFrame(new USBFrameImpl() {
            @Override
            public ITransfer getTrans() {
                return null;
            }
        });
        assertEquals(1, u.openDevice(manager, attach(Kind.USB)));
        assertEquals(ErrorCode.SUCCESS_TYPE_BB, u.GetSamStatus());
    }

    @Test
    public void readerModeProgramCodeAndSmartLock() {
        USBImpl r = new USBImpl();
        assertEquals(1, r.SDT_OpenPort(manager, attach(Kind.USB)));
        // Setting mode 2 returns 3 and leaves 2 recorded on the reader.
        assertEquals(3, r.typeASetBBReaderMode((byte) 2));
        assertEquals(2, reader.bbMode);
        byte[] code = new byte[16];
        assertEquals(IdCardReader.PROGRAM_CODE.length, r.RTN_TypeACheckProgramCode(code));
        assertArrayEquals(IdCardReader.PROGRAM_CODE, Arrays.copyOf(code, IdCardReader.PROGRAM_CODE.length));
        // Any lock number works; it only has to match what is later added to the whitelist.
        int lock = 0x01020304;
        byte[] imei = new byte[15];
        // With no IMEI on the reader, both lock calls get an abnormal response.
        assertEquals(ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal, r.smartLockOpen(lock, (byte) 1, (byte) 0));
        assertEquals(ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal, r.smartLockGetIMEI(imei));
        reader.lockImei = "861234567890123";
        // Each following call meets the condition of the previous refusal and reaches the next
        // one.
        assertEquals(ErrorCode.ErrCodeSmartLock_E_NOT_IN_WHITELIST, r.smartLockOpen(lock, (byte) 1, (byte) 0));
        reader.lockWhitelist.add(lock);
        // An expiry one millisecond in the past.
        reader.lockExpiry = System.currentTimeMillis() - 1;
        assertEquals(ErrorCode.ErrCodeSmartLock_E_EXPIRE, r.smartLockOpen(lock, (byte) 1, (byte) 0));
        reader.lockExpiry = Long.MAX_VALUE;
        reader.lockAuthorised = false;
        assertEquals(ErrorCode.ErrCodeSmartLock_E_UNAUTH, r.smartLockOpen(lock, (byte) 1, (byte) 0));
        reader.lockAuthorised = true;
        assertEquals(0, r.smartLockOpen(lock, (byte) 1, (byte) 0));
        assertTrue(reader.lockOpen);
        // The 15 bytes hold the 15-digit IMEI as text.
        assertEquals(0, r.smartLockGetIMEI(imei));
        assertEquals(reader.lockImei, new String(imei));
    }

    @Test
    public void versionConnectionAndSvCard() {
        USBReader u = new USBReader();
        assertEquals(1, u.openDevice(manager, attach(Kind.USB)));
        assertEquals("1.2.3", u.readVersion());
        assertTrue(u.isConnected());
        byte[] sn = new byte[2];
        // Without svSerial set, the reader answers abnormally.
        assertEquals(ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal, u.typeAReadSV(sn));
        reader.svSerial = new byte[]{0x12, 0x34};
        assertEquals(0, u.typeAReadSV(sn));
        assertArrayEquals(reader.svSerial, sn);
        u.closeDevice();
        // Closing ends both the version query and the connection state.
        assertNull(u.readVersion());
        assertFalse(u.isConnected());
    }
}
