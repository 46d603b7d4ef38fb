/*
 * Records what the SDK tells its observers, so tests can assert on the order and content of
 * events. Each callback appends one short line to events, such as "scanning true", "discovered
 * <address>" or "rssi -42", while debug text goes to log unchanged. registerAll hooks one instance
 * into all six observer lists of an NCBluetoothManager and unregisterAll takes it out again; tests
 * pair them in setup and teardown.
 */
package com.zalbebex;

import android.bluetooth.BluetoothGattCharacteristic;

import com.zalbebex.model.NCDevice;
import com.zalbebex.model.NCError;
import com.zalbebex.observer.ConnectionObserver;
import com.zalbebex.observer.LogObserver;
import com.zalbebex.observer.RSSIObserver;
import com.zalbebex.observer.ReadValueObserver;
import com.zalbebex.observer.ScanningObserver;
import com.zalbebex.observer.WriteValueObserver;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An observer of every kind that writes each event down as a line; debug text goes to log. */
public class Ear implements ScanningObserver, LogObserver, ConnectionObserver, ReadValueObserver,
        WriteValueObserver, RSSIObserver {
    /**
     * Copy-on-write lists, because the SDK appends from its own threads while the test thread
     * reads, iterates and compares them; iteration works on a snapshot and never throws
     * ConcurrentModificationException.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final List<String> log = new CopyOnWriteArrayList<>();

    public void deviceDiscovered(NCDevice device) {
        events.add("discovered " + device.getPeripheral_uuid());
    }

    public void scanningEvent(boolean is_started) {
        events.add("scanning " + is_started);
    }

    public void debug(String text) {
        log.add(text);
    }

    public void connected(NCDevice device) {
        events.add("connected");
    }

    public void disconnected(NCDevice device) {
        events.add("disconnected");
    }

    public void didUpdateValue(NCDevice device, byte[] value, BluetoothGattCharacteristic c, NCError error) {
        // Arrays.toString turns a null value into "null", so a failed read with code 2 is recorded
        // as "read null error 2" and a successful one as "read [1, 2, 3]".
        events.add("read " + Arrays.toString(value) + (error == null ? "" : " error " + error.getCode()));
    }

    public void didWriteValue(NCDevice device, byte[] value, BluetoothGattCharacteristic c, NCError error) {
        events.add("write " + Arrays.toString(value));
    }

    public void didReadRSSI(NCDevice device, int rssi, NCError error) {
        events.add("rssi " + rssi);
    }

    /**
     * Ear matches every observer interface, so each cast selects which register overload receives
     * it; one call per kind is needed to hear all six.
     */
    public void registerAll(NCBluetoothManager sdk) {
        sdk.register((ScanningObserver) this);
        sdk.register((LogObserver) this);
        sdk.register((ConnectionObserver) this);
        sdk.register((ReadValueObserver) this);
        sdk.register((WriteValueObserver) this);
        sdk.register((RSSIObserver) this);
    }

    public void unregisterAll(NCBluetoothManager sdk) {
        sdk.unregister((ScanningObserver) this);
        sdk.unregister((LogObserver) this);
        sdk.unregister((ConnectionObserver) this);
        sdk.unregister((ReadValueObserver) this);
        sdk.unregister((WriteValueObserver) this);
        sdk.unregister((RSSIObserver) this);
    }
}
