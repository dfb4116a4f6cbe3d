package com.calvaria.example;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.calvaria.devices.CardFile;
import com.calvaria.devices.idr.GattLink;
import com.calvaria.devices.idr.IdCardReader;
import com.calvaria.devices.idr.RfcommLink;
import com.calvaria.plsyreader.PlsyReader;

import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * The page for PlsyReader against the ID-card reader stand-in:
 * {@code plsy le <card file>...} (a BLE reader) or {@code plsy <name> <card file>...} (a classic
 * reader of that name, e.g. IDR240).
 */
public class PlsyReaderPage {
    static final String ADDRESS = "00:15:83:00:00:01";

    /** The reader's device at ADDRESS, with Bluetooth on. */
    static BluetoothDevice device(String name, int type) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        return device;
    }

    public static void run(UniHost host, String[] args) throws Exception {
        IdCardReader reader = new IdCardReader();
        if (args[0].equalsIgnoreCase("le")) {
            GattLink.serve(device("IDR-LE", BluetoothDevice.DEVICE_TYPE_LE), reader);
        } else {
            RfcommLink.serve(device(args[0], BluetoothDevice.DEVICE_TYPE_CLASSIC), reader);
        }

        PlsyReader module = host.create(PlsyReader.class);
        host.call(module, "sayHi", "uni-app");
        host.call(module, "connectReadCard", "");
        host.call(module, "startReadCard");
        host.call(module, "connectReadCard", ADDRESS);
        int replies = 4;
        for (int i = 1; i < args.length; i++) {
            reader.present(CardFile.load(Paths.get(args[i])));
            host.call(module, "startReadCard");
            host.awaitReplies(++replies, 15000);
            reader.present(null);
        }
        host.call(module, "unloadReadCard");
    }
}
