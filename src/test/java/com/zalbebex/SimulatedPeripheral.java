/*
 * Prepares Robolectric's Bluetooth shadows so the SDK can scan for, connect to and talk with one
 * peripheral at ADDRESS. Field initializers build the GATT service and its three characteristics.
 * The constructor turns on the conditions the SDK checks before a scan and installs an interceptor
 * that gives every new gatt the service. Tests call advertise() or feed advertisement() to a scan
 * callback, call acceptConnection() after connect, and use await() for work the SDK finishes on
 * its own threads.
 */
package com.zalbebex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the radio and one peripheral, for the tests and the README example: Robolectric's
 * Bluetooth shadows with Bluetooth on, BLE present, fine location granted, and a device named
 * "Peri" that advertises SERVICE. SERVICE holds CHAR (read, write, notify, with a CCCD), PLAIN
 * (write without response, no descriptor) and ALERT (indicate and read, with a CCCD).
 */
public class SimulatedPeripheral {
    /**
     * Fixed UUIDs that tests import statically to name the service, its characteristics and the
     * descriptor they hold.
     */
    public static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    public static final UUID PLAIN = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");
    public static final UUID ALERT = UUID.fromString("00002a46-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * Robolectric's application for the current test; tests hand it to sharedInstance and to
     * connect as the context.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothManager manager = app.getSystemService(BluetoothManager.class);
    public final BluetoothDevice device = manager.getAdapter().getRemoteDevice(ADDRESS);
    /**
     * Declared before the three characteristic fields because initializers run in textual order
     * and characteristic() adds to this service; moving it below them would hit a null service.
     */
    public final BluetoothGattService service =
            new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    public final BluetoothGattCharacteristic characteristic = characteristic(CHAR,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
    public final BluetoothGattCharacteristic plain = characteristic(PLAIN,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, false);
    public final BluetoothGattCharacteristic alert = characteristic(ALERT,
            BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_READ, true);

    public SimulatedPeripheral() {
        // Bluetooth on, BLE present and fine location granted are the first three conditions
        // startScan checks, so a new instance passes them.
        shadowOf(manager.getAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // {1, 2, 3} is the value readValue returns in the tests, and the CCCD starts as {0, 0} so
        // that a subscribe changes it.
        characteristic.setValue(new byte[]{1, 2, 3});
        characteristic.getDescriptor(CCCD).setValue(new byte[]{0, 0});
        // Runs for each gatt the SDK opens to this device: the service becomes discoverable on it,
        // and CHAR may have notifications switched on.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
        });
    }

    /**
     * Every characteristic gets read and write permissions, while its properties decide which
     * operations the SDK allows. Adding to service here sets the order CHAR, PLAIN, ALERT that
     * discoverChannels returns.
     */
    private BluetoothGattCharacteristic characteristic(UUID uuid, int properties, boolean cccd) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (cccd) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        return c;
    }

    /** One advertisement of the peripheral: flags, the name "Peri" and SERVICE, at -55 dBm. */
    public ScanResult advertisement() {
        byte[] record = {2, 0x01, 0x06, 5, 0x09, 'P', 'e', 'r', 'i', 3, 0x03, 0x0d, 0x18};
        // A fresh ScanResult from the same record on each call, with RSSI -55 and timestamp 0; the
        // tests read -55 back as getRssi.
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -55, 0);
    }

    /** Lets the radio hand the advertisement to every scan whose filter names SERVICE. */
    public void advertise() {
        // Tests call this before startScan; the filtered scan then receives the result with no
        // manual call to its callback.
        shadowOf(manager.getAdapter().getBluetoothLeScanner()).addScanResult(advertisement());
    }

    /** Waits for the SDK's connect thread to open its gatt, then answers it as connected. */
    public BluetoothGatt acceptConnection() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Each connect opens a new gatt, so the last one is taken. The wait lasts until that gatt
        // has high connection priority, which the SDK requests on the gatt it opened; only then is
        // the connection answered.
        await(() -> !gatts.isEmpty() && shadowOf(gatts.get(gatts.size() - 1)).getConnectionPriority()
                == BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // Marks the device connected in the BluetoothManager as well, before notifyConnection
        // reports the change to the gatt's callback.
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        shadowOf(gatt).notifyConnection(ADDRESS);
        return gatt;
    }

    /** Polls until the condition holds, for work that the SDK does on its own threads. */
    public static void await(BooleanSupplier condition) {
        // Wall-clock deadline of 5 s, checked between 10 ms sleeps; the condition is tested again
        // after each sleep, so one that turns true late still passes.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 5 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
