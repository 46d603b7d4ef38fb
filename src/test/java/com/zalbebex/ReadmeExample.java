/*
 * Runs the SDK the way an application would and prints each step's result to standard output.
 * After advertise(), it checks BLE support and Bluetooth and registers a printing LogObserver. It
 * then scans for SERVICE and, on the first device, connects, lists channels, reads, writes,
 * subscribes and disconnects. Every call gets the same Outcome, and each result is taken with
 * next() before the following call, so the printed order matches the calls.
 */
package com.zalbebex;

import static com.zalbebex.SimulatedPeripheral.CCCD;
import static com.zalbebex.SimulatedPeripheral.CHAR;
import static com.zalbebex.SimulatedPeripheral.SERVICE;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.ParcelUuid;

import com.zalbebex.model.NCDevice;
import com.zalbebex.model.NCError;
import com.zalbebex.observer.LogObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The SDK used as an app uses it, run with `mvn -B -q test -Dtest=ReadmeExample`. Only
 * SimulatedPeripheral is host code: Robolectric's radio and one peripheral that answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    private static void step(String name, Object result) {
        // NCError and byte[] have no readable toString, so errors become "error <code>: <message>"
        // and bytes become text such as "[1, 2, 3]"; other values print as they are.
        if (result instanceof NCError) {
            result = "error " + ((NCError) result).getCode() + ": " + ((NCError) result).getMessage();
        } else if (result instanceof byte[]) {
            result = Arrays.toString((byte[]) result);
        }
        System.out.println(name + " -> " + result);
    }

    @Test
    public void run() {
        SimulatedPeripheral peripheral = new SimulatedPeripheral();
        peripheral.advertise();

        NCBluetoothManager sdk = NCBluetoothManager.sharedInstance(peripheral.app);
        step("isBLESupported", sdk.isBLESupported());
        step("isBluetoothON", sdk.isBluetoothON());
        LogObserver log = text -> System.out.println("    log: " + text);
        sdk.register(log);

        Outcome result = new Outcome();
        // An active two-second scan filtered to SERVICE; the first device handed to scanBlock is
        // the one used.
        sdk.startScan(new ArrayList<>(Collections.singletonList(new ParcelUuid(SERVICE))), true, 2, result);
        NCDevice device = result.next();
        step("scanBlock", device.getDevice_name() + " " + device.getPeripheral_uuid() + " rssi " + device.getRssi());

        device.connect(peripheral.app, 10, result);
        // Connect succeeds only after acceptConnection answers the gatt the SDK opened; the
        // timeout given is 10 s.
        peripheral.acceptConnection();
        step("connect", result.next() + ", state " + device.getDevice_state());

        device.discoverChannels(SERVICE, result);
        List<BluetoothGattCharacteristic> channels = result.next();
        for (BluetoothGattCharacteristic channel : channels) {
            step("discoverChannels", channel.getUuid() + " properties " + channel.getProperties());
        }

        device.readValue(SERVICE, CHAR, result);
        step("readValue", result.next());
        device.write(SERVICE, CHAR, new byte[]{42}, true, result);
        step("write", result.next());
        device.subscribe(SERVICE, CHAR, CCCD, true, result);
        step("subscribe", result.next());

        device.disconnect(result);
        // Disconnect can queue more than one result (NCDeviceTest expects an error with code 0
        // before the success), so the loop prints whatever is queued.
        while (!result.isEmpty()) {
            step("disconnect", result.next());
        }
        step("state", device.getDevice_state());
        // The manager is shared, so the printing observer is removed when the run ends.
        sdk.unregister(log);
    }
}
