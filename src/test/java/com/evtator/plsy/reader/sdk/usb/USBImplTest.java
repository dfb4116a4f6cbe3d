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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** USBImpl, USBReader and USBSerialReader against the ID-card reader stand-in over USB. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbLink.class)
public class USBImplTest {
    private final IdCardReader reader = new IdCardReader();
    private final UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);

    private UsbDevice attach(Kind kind) {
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
        assertArrayEquals(card.baseText(), Arrays.copyOfRange(base, 4, 260));
        Info.IDCardInfo info = new Info.IDCardInfo();
        assertEquals(0, r.RTN_ReadBaseMsg(info));
        assertEquals("张三", info.name);
    }

    @Test
    public void readsIdCardOverUsb() throws Exception { // J18
        USBImpl r = new USBImpl();
        assertEquals(1, r.SDT_OpenPort(manager, attach(Kind.USB)));
        readCard(r);
        assertEquals(0, r.SDT_ClosePort());
        assertTrue(r.SDT_GetSAMStatus() < 0);
    }

    @Test
    public void networkReaderRelaysToPlatform() throws Exception { // J19
        BlockingQueue<Byte> status = new LinkedBlockingQueue<>();
        CountDownLatch opened = new CountDownLatch(1);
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
            assertEquals(Byte.valueOf((byte) 2), status.poll(5, TimeUnit.SECONDS));
            assertTrue(opened.await(5, TimeUnit.SECONDS));
            assertEquals(Byte.valueOf((byte) 0), status.poll(5, TimeUnit.SECONDS));
            byte[] samId = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0, 3, 0x12, (byte) 0xFF, (byte) 0xEE};
            assertArrayEquals(new IdCardReader().receive(samId, samId.length), net.relay(samId));
            assertEquals(0, r.SDT_ClosePort());
            assertEquals(Byte.valueOf((byte) 1), status.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void hidAndOldSamReaders() throws Exception {
        for (Kind kind : new Kind[]{Kind.HID_CTRL, Kind.HID_INT, Kind.OLDSAM}) {
            USBImpl r = new USBImpl();
            assertEquals(kind.name(), kind == Kind.OLDSAM ? 1 : 0, r.SDT_OpenPort(manager, attach(kind)));
            assertEquals(0, r.RTN_TypeAGetMcuVersion(new byte[6]));
            readCard(r);
            r.SDT_ClosePort();
        }
    }

    @Test
    public void refusedDevices() {
        assertEquals(ErrorCode.ErrCodeUSB_E_VID_PID_NOT_MATCH, new USBImpl().SDT_OpenPort(manager, attach(Kind.OTHER)));
        Common.authWay = AuthWay.BY_DEVMODEL;
        try {
            assertEquals(ErrorCode.ErrCodeCommon_E_UnauthBymodel, new USBImpl().SDT_OpenPort(manager, attach(Kind.USB)));
        } finally {
            Common.authWay = AuthWay.BY_READER;
        }
    }

    @Test
    public void readerModeProgramCodeAndSmartLock() {
        USBImpl r = new USBImpl();
        assertEquals(1, r.SDT_OpenPort(manager, attach(Kind.USB)));
        assertEquals(3, r.typeASetBBReaderMode((byte) 2));
        assertEquals(2, reader.bbMode);
        byte[] code = new byte[16];
        assertEquals(IdCardReader.PROGRAM_CODE.length, r.RTN_TypeACheckProgramCode(code));
        assertArrayEquals(IdCardReader.PROGRAM_CODE, Arrays.copyOf(code, IdCardReader.PROGRAM_CODE.length));
        int lock = 0x01020304;
        byte[] imei = new byte[15];
        assertEquals(ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal, r.smartLockOpen(lock, (byte) 1, (byte) 0));
        assertEquals(ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal, r.smartLockGetIMEI(imei));
        reader.lockImei = "861234567890123";
        assertEquals(ErrorCode.ErrCodeSmartLock_E_NOT_IN_WHITELIST, r.smartLockOpen(lock, (byte) 1, (byte) 0));
        reader.lockWhitelist.add(lock);
        reader.lockExpiry = System.currentTimeMillis() - 1;
        assertEquals(ErrorCode.ErrCodeSmartLock_E_EXPIRE, r.smartLockOpen(lock, (byte) 1, (byte) 0));
        reader.lockExpiry = Long.MAX_VALUE;
        reader.lockAuthorised = false;
        assertEquals(ErrorCode.ErrCodeSmartLock_E_UNAUTH, r.smartLockOpen(lock, (byte) 1, (byte) 0));
        reader.lockAuthorised = true;
        assertEquals(0, r.smartLockOpen(lock, (byte) 1, (byte) 0));
        assertTrue(reader.lockOpen);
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
        assertEquals(ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal, u.typeAReadSV(sn));
        reader.svSerial = new byte[]{0x12, 0x34};
        assertEquals(0, u.typeAReadSV(sn));
        assertArrayEquals(reader.svSerial, sn);
        u.closeDevice();
        assertNull(u.readVersion());
        assertFalse(u.isConnected());
    }
}
