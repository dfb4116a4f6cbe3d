/*
 * Exercises PlsyReader through a UniHost against an IdCardReader reached over shadowed Bluetooth,
 * BLE through GattLink or classic through RfcommLink, depending on the device type. Every awaited
 * call goes through call, which expects each call to add exactly one reply and returns that reply
 * parsed. connect sets up the adapter and device and then asks the module to connect to ADDRESS,
 * and read presents a card file and asks for one read. The tests cover the greeting, connecting
 * over each link kind, refusal by a silent reader, reconnecting, reading four card types and
 * unloading.
 */
package com.calvaria.plsyreader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvaria.devices.CardFile;
import com.calvaria.devices.idr.GattLink;
import com.calvaria.devices.idr.IdCardReader;
import com.calvaria.devices.idr.RfcommLink;
import com.calvaria.example.UniHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** PlsyReader as a uni-app page calls it, against the ID-card reader stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GattLink.class)
public class PlsyReaderTest {
    private static final String ADDRESS = "00:15:83:00:00:01";
    private final IdCardReader reader = new IdCardReader();
    private final UniHost host = new UniHost(RuntimeEnvironment.getApplication(),
            new PrintStream(OutputStream.nullOutputStream()));
    private PlsyReader module;
    /**
     * Count of replies expected so far; call raises it by one each time.
     */
    private int replies;

    /**
     * The module is created on the first call. Replies pile up in the host, so the third call
     * waits up to 20 s for three replies, checks that no extra one arrived, and parses the one at
     * index 2.
     */
    private JSONObject call(String method, Object... args) throws Exception {
        if (module == null) {
            module = host.create(PlsyReader.class);
        }
        host.call(module, method, args);
        List<String> all = host.awaitReplies(++replies, 20000);
        assertEquals(replies, all.size());
        return JSON.parseObject(all.get(replies - 1));
    }

    private JSONObject connect(String name, int type) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        // Only DEVICE_TYPE_LE is served over GATT; classic and dual-mode devices are both served
        // over RFCOMM.
        if (type == BluetoothDevice.DEVICE_TYPE_LE) {
            GattLink.serve(device, reader);
        } else {
            RfcommLink.serve(device, reader);
        }
        return call("connectReadCard", ADDRESS);
    }

    private JSONObject read(String cardFile) throws Exception {
        reader.present(CardFile.load(Paths.get("example/cards", cardFile)));
        return call("startReadCard");
    }

    @Test
    public void sayHi() throws Exception {
        assertEquals("Hello +++ page", call("sayHi", "page").getString("re"));
    }

    @Test
    public void connectsLeReader() throws Exception {
        // An empty address is refused with its own message, and that reply still counts toward
        // replies.
        assertEquals("缺少设备地址信息！", call("connectReadCard", "").getString("msg"));
        JSONObject reply = connect("IDR-LE", BluetoothDevice.DEVICE_TYPE_LE);
        assertEquals("设备连接成功！", reply.getString("msg"));
        assertEquals("版本号：V1.2.3", reply.getString("version"));
    }

    @Test
    public void silentLeReaderFailsToConnect() throws Exception {
        reader.silent = true;
        assertEquals("设备连接失败！", connect("IDR-LE", BluetoothDevice.DEVICE_TYPE_LE).getString("msg"));
    }

    @Test
    public void reconnectStopsAndClosesTheFirstReader() throws Exception {
        connect("IDR-LE", BluetoothDevice.DEVICE_TYPE_LE);
        // Sent with host.call rather than call, so replies is not raised and nothing is awaited
        // for this read.
        host.call(module, "startReadCard");
        connect("IDR-LE", BluetoothDevice.DEVICE_TYPE_LE);
        // The reconnect must have disconnected the first connection's GATT.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
        assertFalse(shadowOf(gatts.get(0)).isConnected());
        reader.present(CardFile.load(Paths.get("example/cards/resident.card")));
        // Only the two connect replies may exist. A third would mean the read started before the
        // reconnect still reported the card.
        assertEquals(2, host.awaitReplies(3, 1500).size());
    }

    @Test
    public void connectsClassicReader() throws Exception {
        assertEquals("版本号：V1.2.3", connect("IDR240", BluetoothDevice.DEVICE_TYPE_CLASSIC).getString("version"));
    }

    @Test
    public void dualModeIdr230GoesClassicWithoutVersion() throws Exception {
        // connect serves a dual-mode device over RFCOMM only, so success here shows the IDR230
        // took the classic path. Its version text is empty after the label.
        JSONObject reply = connect("IDR230", BluetoothDevice.DEVICE_TYPE_DUAL);
        assertEquals("设备连接成功！", reply.getString("msg"));
        assertEquals("版本号：", reply.getString("version"));
    }

    @Test
    public void readsOneCardPerCall() throws Exception {
        // Reading before any connection fails with the initialisation message.
        assertEquals("设备初始化失败！", call("startReadCard").getString("msg"));
        connect("IDR-LE", BluetoothDevice.DEVICE_TYPE_LE);
        JSONObject resident = read("resident.card");
        assertEquals("读卡成功！", resident.getString("msg"));
        assertEquals(JSON.parseObject("{\"cardType\":\"1\",\"cardValue\":\"身份证\",\"name\":\"张三\","
                + "\"gender\":\"男\",\"birthday\":\"19900307\",\"idCard\":\"110101199003070011\","
                + "\"people\":\"汉\",\"address\":\"北京市东城区景山前街4号\"}"), resident.getJSONObject("data"));
        JSONObject j = read("hk-resident-J.card").getJSONObject("data");
        assertEquals("2", j.getString("cardType"));
        assertEquals("02", j.getString("people"));
        JSONObject i = read("permanent-resident-I.card").getJSONObject("data");
        assertEquals("3", i.getString("cardType"));
        assertEquals("SMITH, JOHN", i.getString("name"));
        assertEquals("史密斯", i.getString("chineseName"));
        assertEquals("USA", i.getString("nationCode"));
        // An unmapped card type is reported as a read failure.
        assertEquals("读卡失败！", read("unmapped-Y.card").getString("msg"));
    }

    @Test
    public void unloadClosesTheReader() throws Exception {
        connect("IDR240", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        assertEquals("关闭设备连接！", call("unloadReadCard").getString("msg"));
        // After unloading, reads fail as they did before any connection.
        assertEquals("设备初始化失败！", call("startReadCard").getString("msg"));
    }
}
