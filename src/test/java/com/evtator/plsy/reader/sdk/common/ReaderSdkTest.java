/*
 * Tests the reader SDK's BleImpl and BTImpl end to end against an IdCardReader served over
 * shadowed Bluetooth links, plus CommonFrameImpl framing over an in-memory transfer. device
 * configures the default adapter and a named, typed remote device. openLe and openClassic serve
 * the reader on that device and open the port. select presents a card and then finds and selects
 * it, which the card reads here need first. The tests cover reading and decoding card data, SAM
 * and PSAM commands, the BLE transfer's reopen behaviour, framing after junk, the same-card cache,
 * error codes, the expiry result and reader authentication. The reader is an instance field, so
 * flags such as silent and noisy set in one test do not reach the next.
 */
package com.evtator.plsy.reader.sdk.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.graphics.Bitmap;

import com.calvaria.devices.CardFile;
import com.calvaria.devices.idr.GattLink;
import com.calvaria.devices.idr.IdCardReader;
import com.calvaria.devices.idr.RfcommLink;
import com.evtator.plsy.device.serialcomm.SerialComm;
import com.evtator.plsy.reader.sdk.ble.BleImpl;
import com.evtator.plsy.reader.sdk.bt.BTImpl;
import com.evtator.plsy.reader.sdk.frame.common.CommonFrameImpl;
import com.evtator.plsy.reader.sdk.intf.IReader;
import com.evtator.plsy.reader.sdk.transfer.ble.BleTransfer;
import com.evtator.plsy.reader.sdk.transfer.common.TransferImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader SDK's IReader implementations over Bluetooth, against the ID-card reader stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GattLink.class)
public class ReaderSdkTest {
    private final IdCardReader reader = new IdCardReader();

    private static BluetoothDevice device(String address, String name, int type) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        return device;
    }

    private int openLe(String name, BleImpl impl) {
        BluetoothDevice device = device("00:15:83:00:00:02", name, BluetoothDevice.DEVICE_TYPE_LE);
        GattLink.serve(device, reader);
        return impl.SDT_OpenPort(device);
    }

    static int openClassic(IdCardReader reader, String name, BTImpl impl) throws Exception {
        BluetoothDevice device = device("00:15:83:00:00:03", name, BluetoothDevice.DEVICE_TYPE_CLASSIC);
        RfcommLink.serve(device, reader);
        return impl.SDT_OpenPort(device);
    }

    /**
     * Returns a BTImpl already opened on a reader named IDR240, failing the test unless the open
     * returns 0.
     */
    static BTImpl classic(IdCardReader reader) throws Exception {
        BTImpl impl = new BTImpl();
        assertEquals(0, openClassic(reader, "IDR240", impl));
        return impl;
    }

    /** Puts the card on the reader, finds and selects it. */
    private void select(IReader r, CardFile card) {
        reader.present(card);
        byte[] cid = new byte[8];
        assertEquals(0, r.SDT_FindIDCard(cid));
        assertEquals(0, r.SDT_SelectIDCard(cid));
    }

    private static CardFile card(String file) throws Exception {
        return CardFile.load(Paths.get("example/cards", file));
    }

    @Test
    public void readsIdCards() throws Exception {
        BleImpl r = new BleImpl(RuntimeEnvironment.getApplication());
        assertEquals(0, openLe("IDR-LE", r));
        CardFile card = card("resident.card");
        select(r, card);
        // Layout checked below: bytes 0 to 3 hold the prefix 1,0,4,0, bytes 4 to 259 the card's
        // text, and bytes 260 to 1283 the photo that decodesPhoto decodes.
        byte[] base = new byte[SerialComm.LENGTH_BASE_MSG];
        assertEquals(0, r.SDT_ReadBaseMsg(base));
        assertArrayEquals(new byte[]{1, 0, 4, 0}, Arrays.copyOf(base, 4));
        assertArrayEquals(card.baseText(), Arrays.copyOfRange(base, 4, 260));
        assertEquals("张三", r.DecodeBaseMsg(base).name);
        byte[] fp = new byte[2400];
        // The fingerprint read has a 6-byte prefix, so the 1024 fingerprint bytes land at 1286 to
        // 2309 of the 2400-byte buffer.
        assertEquals(0, r.SDT_ReadBaseFPMsg(fp));
        assertArrayEquals(card.blob(1024, 1), Arrays.copyOfRange(fp, 1286, 2310));
        assertEquals("110101199003070011", r.DecodeBaseFPMsg(fp).id);
        byte[] serial = new byte[8];
        // Returns the count of bytes read, 8, instead of 0.
        assertEquals(8, r.SDT_ReadIINSNDN(serial));
        assertArrayEquals(card.serial(), serial);
        byte[] added = new byte[284];
        // 282 bytes come back into a buffer two bytes larger.
        assertEquals(282, r.SDT_ReadNewAppMsg(added));
        Info.MoreAddrInfo addr = new Info.MoreAddrInfo();
        assertEquals(0, r.RTN_ReadNewAppMsg(addr));
        assertArrayEquals(new String[]{"北京市西城区西长安街1号"}, addr.addresses);
        Info.IDCardInfo info = new Info.IDCardInfo();
        // The RTN_ calls read and decode into the info object in one step.
        assertEquals(0, r.RTN_ReadBaseMsg(info));
        assertEquals("北京市东城区景山前街4号", info.address);
        info = new Info.IDCardInfo();
        assertEquals(0, r.RTN_ReadBaseFPMsg(info));
        assertEquals("汉", info.nation);
        info = new Info.IDCardInfo();
        // Decodes the buffer already read, without reading again.
        r.RTN_DecodeBaseMsg(base, info);
        assertEquals("20400101", info.endDate);
    }

    @Test
    public void samStatusAndId() throws Exception {
        BTImpl r = classic(reader);
        // SAM status is 1, and the id is 16 bytes, formatted as text the same way as in
        // CommonTest.
        assertEquals(1, r.SDT_GetSAMStatus());
        assertEquals(16, r.SDT_GetSAMID(new byte[16]));
        Info.SAMIDInfo id = new Info.SAMIDInfo();
        assertEquals(0, r.SDT_GetSAMIDToStr(id));
        assertEquals("05.01-20200101-0000012345-0987654321", id.samID);
    }

    @Test
    public void decodesPhoto() throws Exception {
        BTImpl r = classic(reader);
        select(r, card("hk-resident-J.card"));
        byte[] base = new byte[SerialComm.LENGTH_BASE_MSG];
        assertEquals(0, r.SDT_ReadBaseMsg(base));
        // The photo is bytes 260 to 1283 of the base message; it decodes to 102 by 126 pixels.
        Bitmap photo = r.RTN_DecodeWlt(Arrays.copyOfRange(base, 260, 1284));
        assertEquals(102, photo.getWidth());
        assertEquals(126, photo.getHeight());
    }

    @Test
    public void psamAndBattery() throws Exception {
        BleImpl r = new BleImpl(RuntimeEnvironment.getApplication());
        assertEquals(0, openLe("IDR-LE", r));
        byte[] atr = new byte[32];
        // Returns the ATR length, 10, with 0x3B as the first byte.
        assertEquals(10, r.RTN_PSAMCard_ATRS((byte) 1, (byte) 1, (byte) 0x11, atr));
        assertEquals(0x3B, atr[0]);
        byte[] rsp = new byte[16];
        // The 5-byte APDU 00 84 00 00 08 gets 10 bytes back: 8 data bytes, then status 90 00 at
        // offsets 8 and 9.
        assertEquals(10, r.RTN_PSAMCard_SendCmd(new byte[]{0, (byte) 0x84, 0, 0, 8}, 5, rsp, 1000));
        assertArrayEquals(new byte[]{(byte) 0x90, 0}, Arrays.copyOfRange(rsp, 8, 10));
        byte[] cmdBuffer = Arrays.copyOf(new byte[]{0, (byte) 0x84, 0, 0, 8}, 256); // only length bytes count
        assertEquals(10, r.RTN_PSAMCard_SendCmd(cmdBuffer, 5, rsp, 1000));
        assertEquals(0, r.RTN_PSAMCard_PowerOff());
        // The battery level is returned directly, here 80.
        assertEquals(80, r.RTN_GetBatteryLevel());
    }

    @Test
    public void bleOpenWaitsForNotificationsAndForgetsTheLastLink() {
        BleTransfer t = new BleTransfer(RuntimeEnvironment.getApplication());
        BluetoothDevice le = device("00:15:83:00:00:02", "IDR-LE", BluetoothDevice.DEVICE_TYPE_LE);
        GattLink.serve(le, reader);
        // The open returns 0, and a write reports 1 byte once the link is up.
        assertEquals(0, t.open(le));
        assertEquals(1, t.write(new byte[1], 1));
        shadowOf(le).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        GattLink.serve(le, null); // the next link cannot turn notifications on
        // With the link gone and notifications unavailable, the open fails with -2, and the next
        // write fails with -1 instead of reaching the old link.
        assertEquals(-2, t.open(le));
        assertEquals(-1, t.write(new byte[1], 1));
        t.close();
    }

    /** A frame over a link that takes every write and serves parts to the reads. */
    private static CommonFrameImpl frameOver(byte[]... parts) {
        ByteBuffer in = ByteBuffer.allocate(4096);
        for (byte[] p : parts) {
            in.put(p);
        }
        in.flip();
        // Double-brace initialisation sets the new frame's mTrans to this transfer.
        return new CommonFrameImpl() {{
            mTrans = new TransferImpl() {
                @Override
                public int send(byte[] data) {
                    return data.length;
                }

                @Override
                public int recv(byte[] data, int method) {
                    int n = Math.min(data.length, in.remaining());
                    in.get(data, 0, n);
                    return n > 0 ? n : -25;
                }

                @Override
                public int recv(byte[] data) {
                    return recv(data, 0);
                }
            };
        }};
    }

    @Test
    public void framesAfterJunkAndLongLengths() {
        byte[] junk = {1, 2, 3, 4, 5, 6, 7}; // one read's worth before the reply
        byte[] reply = SerialComm.pack_ack_b(new byte[]{0, 0, (byte) 0x90}, new byte[]{5, 6}, 2);
        byte[] out = new byte[16];
        // Must skip the seven junk bytes and return 5: the parameter bytes 00 00 90 and the data
        // 05 06.
        assertEquals(5, frameOver(junk, reply).typeBRecvFrame(out));
        assertEquals(5, frameOver(new byte[3], reply).typeBRecvFrame(out)); // zeros split the header
        assertArrayEquals(new byte[]{0, 0, (byte) 0x90, 5, 6}, Arrays.copyOf(out, 5));
        // Turns the B reply into a type C frame by overwriting only its first five bytes with the
        // C header.
        System.arraycopy(new byte[]{0x66, 0x66, 0x66, 0x69, (byte) 0x96}, 0, reply, 0, 5); // type C header
        assertEquals(5, frameOver(junk, reply).typeCRecvFrame(out));
        byte[] a = new byte[129];
        a[0] = (byte) 0x80;
        // From 129 bytes starting with 0x80 the send returns 131, and 132 with the flag set.
        assertEquals(131, frameOver().typeASendFrame(a));
        assertEquals(132, frameOver().typeASendFrame(a, true));
        TransferImpl t = new TransferImpl();
        // A temporary timeout of 20000 replaces the receive timeout, and 0 restores the default of
        // 5000.
        t.setTempRecvTimeout(20000);
        assertEquals(20000, t.getRecvTimeout());
        t.setTempRecvTimeout(0);
        assertEquals(5000, t.getRecvTimeout());
    }

    @Test
    public void sameCardIsServedFromCache() throws Exception {
        BTImpl r = classic(reader);
        // Same serial with a different name: with caching on, the second read still reports the
        // first card's name.
        select(r, new CardFile(Map.of("serial", "0102030405060708", "name", "甲")));
        Info.IDCardInfo info = new Info.IDCardInfo();
        assertEquals(0, r.RTN_ReadBaseMsg(info));
        select(r, new CardFile(Map.of("serial", "0102030405060708", "name", "乙")));
        assertEquals(0, r.RTN_ReadBaseMsg(info));
        assertEquals("甲", info.name);
        // With caching off the new name is read; with caching back on, a new serial forces a fresh
        // read.
        r.setUsingCache(false);
        assertEquals(0, r.RTN_ReadBaseMsg(info));
        assertEquals("乙", info.name);
        r.setUsingCache(true);
        select(r, new CardFile(Map.of("serial", "0102030405060709", "name", "丙")));
        assertEquals(0, r.RTN_ReadBaseMsg(info));
        assertEquals("丙", info.name);
    }

    @Test
    public void idCardErrors() throws Exception {
        BTImpl r = classic(reader);
        byte[] cid = new byte[8];
        // With no card on the reader, find fails.
        assertEquals(ErrorCode.ErrCodeCommon_E_FindBCardFail, r.SDT_FindIDCard(cid));
        reader.present(new CardFile(Map.of("name", "甲")));
        assertEquals(0, r.SDT_FindIDCard(cid));
        // Removing the card after find makes both select and read fail.
        reader.present(null);
        assertEquals(ErrorCode.ErrCodeCommon_E_SelectBCardFail, r.SDT_SelectIDCard(cid));
        assertEquals(ErrorCode.ErrCodeCommon_E_ReadBCardFail, r.SDT_ReadBaseMsg(new byte[1300]));
        // A bare CommonReader over r's frame sends command 7E 7E and expects ACK_SUCCESS; the
        // reader's answer fails the state word check.
        CommonReader engine = new CommonReader();
        engine.setFrame(r.getFrame());
        assertEquals(ErrorCode.ErrCodeCommon_E_ResponseStateWordErr,
                engine.typeBCommand(0x7E, 0x7E, new byte[0], SerialComm.ACK_SUCCESS, new byte[0]));
        // With noisy on, the reply fails its checksum.
        reader.noisy = true;
        assertEquals(ErrorCode.ErrCodeCommon_E_ChecksumErr, r.SDT_GetSAMStatus());
    }

    @Test
    public void expiryVerdict() throws Exception {
        BTImpl r = classic(reader);
        for (String[] c : new String[][]{{"20400101", "-1"}, {"20100101", "1"}, {"长期", "-1"}, {"2040", "0"}}) {
            select(r, new CardFile(Map.of("to", c[0])));
            // The sign of RTN_GetBaseMsg is checked: negative for 20400101 and 长期, positive for
            // 20100101, zero for the malformed 2040. The date serves as the assertion message.
            assertEquals(c[0], Integer.parseInt(c[1]), Integer.signum(r.RTN_GetBaseMsg(new Info.IDCardInfo())));
        }
        reader.present(null);
        // With no card present it also returns 0.
        assertEquals(0, r.RTN_GetBaseMsg(new Info.IDCardInfo()));
    }

    @Test
    public void readerMustProveItself() throws Exception {
        reader.silent = true;
        // A silent classic reader is refused on its MCU version.
        assertEquals(ErrorCode.ErrCodeCommon_E_UnauthByMcuversion, openClassic(reader, "IDR240", new BTImpl()));
        BleImpl refused = new BleImpl(RuntimeEnvironment.getApplication());
        // While silent, an LE reader named IDR230 is refused on its SAM id.
        assertEquals(ErrorCode.ErrCodeCommon_E_UnauthBySamid, openLe("IDR230", refused));
        reader.silent = false;
        reader.present(new CardFile(Map.of("name", "甲")));
        // Once refused, this BleImpl answers card calls with the device-auth error, even after the
        // reader speaks again and a card is present.
        assertEquals(ErrorCode.ErrCodeCommon_E_AUTH_DEVICE_FAIL, refused.SDT_FindIDCard(new byte[8]));
        assertEquals(ErrorCode.ErrCodeCommon_E_AUTH_DEVICE_FAIL, refused.RTN_TypeASearch());
        // authWay is static, so the finally restores BY_READER to keep this change out of other
        // tests; checking by device model, an IDR-LE is refused.
        Common.authWay = AuthWay.BY_DEVMODEL;
        try {
            assertEquals(ErrorCode.ErrCodeCommon_E_UnauthBymodel,
                    openLe("IDR-LE", new BleImpl(RuntimeEnvironment.getApplication())));
        } finally {
            Common.authWay = AuthWay.BY_READER;
        }
    }
}
