/*
 * Drives one NCDevice through connection, discovery, reads, writes, subscriptions, link loss and
 * RSSI against SimulatedPeripheral's shadows. The device is built straight from an advertisement,
 * so no scan runs. connect() pairs device.connect with acceptConnection and expects success, and
 * connectAndDiscover adds the discovery that reads and writes need. Gatt events the peripheral
 * cannot produce, such as failed reads or link loss with a given status, are injected into the
 * gatt's callback. Every result is taken from one Outcome in order, and teardown disconnects with
 * a throwaway Outcome so its results stay out of the test's queue.
 */
package com.zalbebex.model;

import static com.zalbebex.SimulatedPeripheral.ADDRESS;
import static com.zalbebex.SimulatedPeripheral.ALERT;
import static com.zalbebex.SimulatedPeripheral.CCCD;
import static com.zalbebex.SimulatedPeripheral.CHAR;
import static com.zalbebex.SimulatedPeripheral.PLAIN;
import static com.zalbebex.SimulatedPeripheral.SERVICE;
import static com.zalbebex.SimulatedPeripheral.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.zalbebex.Ear;
import com.zalbebex.NCBluetoothManager;
import com.zalbebex.Outcome;
import com.zalbebex.SimulatedPeripheral;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class NCDeviceTest {
    /**
     * A UUID the peripheral does not have, used for the not-found paths of services,
     * characteristics and descriptors.
     */
    private static final UUID MISSING = UUID.fromString("0000feed-0000-1000-8000-00805f9b34fb");
    private final Outcome outcome = new Outcome();
    private final Ear ear = new Ear();
    private SimulatedPeripheral peripheral;
    private NCBluetoothManager sdk;
    private NCDevice device;
    private BluetoothGatt gatt;

    @Before
    public void setUp() {
        peripheral = new SimulatedPeripheral();
        sdk = NCBluetoothManager.sharedInstance(peripheral.app);
        ear.registerAll(sdk);
        // Name, address and -55 mirror the advertisement, as a scan would fill them in.
        device = new NCDevice(peripheral.advertisement(), "Peri", peripheral.device, ADDRESS, -55);
    }

    @After
    public void tearDown() {
        // Also runs after tests that never connected; a fresh Outcome takes whatever error or
        // success that produces.
        device.disconnect(new Outcome());
        ear.unregisterAll(sdk);
    }

    private void connect() {
        // A 5-second connect timeout that acceptConnection answers in time; the gatt kept here is
        // what later tests inject events into.
        device.connect(peripheral.app, 5, outcome);
        gatt = peripheral.acceptConnection();
        assertEquals(Outcome.SUCCESS, outcome.next());
    }

    /** Connects and discovers, as a read or write needs the services known first. */
    private void connectAndDiscover() {
        connect();
        device.discover(outcome);
        // Takes the discovery result without checking it; only its side effect, known services,
        // matters here.
        outcome.next();
    }

    private static ArrayList<UUID> uuids(UUID... uuids) {
        return new ArrayList<>(Arrays.asList(uuids));
    }

    @Test
    public void connectReportsSuccessStateAndObservers() {
        connect();
        // The state is a string: "Connected" here, "Disconnected" after the link closes.
        assertEquals("Connected", device.getDevice_state());
        assertTrue(device.is_connected());
        assertTrue(ear.events.contains("connected"));
    }

    @Test
    public void connectWithoutAnswerTimesOut() {
        // No acceptConnection follows, so the 1-second timeout must expire and report code 5.
        device.connect(peripheral.app, 1, outcome);
        assertEquals("Connection time out", outcome.error(5));
    }

    @Test
    public void disconnectClosesLinkAndNeedsConnectFirst() {
        // Without a connection, disconnect reports code 6, the same error a read gets after
        // disconnect.
        device.disconnect(outcome);
        assertEquals("Device disconnected", outcome.error(6));
        connect();
        device.disconnect(outcome);
        // Robolectric answers gatt.disconnect() at once, before the SDK's own success.
        assertEquals("Programmatically disconnected", outcome.error(0));
        assertEquals(Outcome.SUCCESS, outcome.next());
        assertEquals("Disconnected", device.getDevice_state());
        // After an explicit disconnect the gatt must also be closed.
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void linkLossStatusPicksMessage() {
        connect();
        // Each status is paired with the message at the same index, and the error code must equal
        // the status. For example, 8 gives "Device went out of range", both 133 and 62 give
        // "Device not found", and 1 gives "Device disconnected".
        int[] statuses = {0, 8, 19, 22, 133, 62, 1};
        String[] messages = {"Programmatically disconnected", "Device went out of range",
                "Disconnected by device", "Issue with bond", "Device not found", "Device not found",
                "Device disconnected"};
        for (int i = 0; i < statuses.length; i++) {
            // The link is dropped seven times without reconnecting; each drop must still reach the
            // Outcome given to connect and the ConnectionObserver.
            shadowOf(peripheral.device).simulateGattConnectionChange(statuses[i], BluetoothProfile.STATE_DISCONNECTED);
            assertEquals(messages[i], outcome.error(statuses[i]));
        }
        assertEquals("Disconnected", device.getDevice_state());
        // Seven statuses, so exactly seven "disconnected" events.
        assertEquals(statuses.length, ear.events.stream().filter("disconnected"::equals).count());
    }

    @Test
    public void discoverFindsAllServicesAndStoresThem() {
        connect();
        device.discover(outcome);
        // The peripheral exposes one service, so one is expected, and the device keeps the list it
        // delivered.
        List<BluetoothGattService> services = outcome.next();
        assertEquals(1, services.size());
        assertEquals(SERVICE, services.get(0).getUuid());
        assertEquals(services, device.getServices());
    }

    @Test
    public void discoverServicesFindsAskedOnesOrNamesTheMissing() {
        connect();
        device.discoverServices(uuids(SERVICE), outcome);
        List<BluetoothGattService> services = outcome.next();
        assertEquals(SERVICE, services.get(0).getUuid());
        // assertSame: the list handed to the callback is the very object the device stores.
        assertSame(services, device.getServices());
        // One missing UUID fails the whole request with code 7 and names that UUID, even though
        // SERVICE exists.
        device.discoverServices(uuids(SERVICE, MISSING), outcome);
        assertEquals(MISSING + " service not found", outcome.error(7));
    }

    @Test
    public void discoverChannelsListsServiceCharacteristics() {
        connect();
        device.discoverChannels(SERVICE, outcome);
        List<BluetoothGattCharacteristic> found = outcome.next();
        // All three characteristics, CHAR, PLAIN and ALERT, in the order the service holds them.
        assertEquals(peripheral.service.getCharacteristics(), found);
        assertSame(found, device.getCharacteristics());
        device.discoverChannels(MISSING, outcome);
        // An absent service yields code 8, with the UUID in the message.
        assertEquals("No characteristics found for " + MISSING, outcome.error(8));
        // A failed discovery injected into the gatt callback must reach the same Outcome as code
        // 38.
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        assertEquals("Service discover fail", outcome.error(38));
    }

    @Test
    public void discoverDescriptorsListsThemOrTellsWhyNot() {
        connect();
        device.discoverDescriptors(CHAR, outcome.descriptors());
        // CHAR holds exactly one descriptor, the CCCD.
        assertEquals(peripheral.characteristic.getDescriptors(), outcome.next());
        device.discoverDescriptors(PLAIN, outcome.descriptors());
        // PLAIN was built without a CCCD, so the empty case reports code 35.
        assertEquals("No any descriptor found for " + PLAIN, outcome.error(35));
        device.discoverDescriptors(MISSING, outcome.descriptors());
        // An unknown characteristic reports code 8, the same code used for a service without
        // characteristics.
        assertEquals(MISSING + " characteristic not found", outcome.error(8));
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        assertEquals("Service discover fail", outcome.error(38));
    }

    @Test
    public void readValueDeliversBytesAndMapsFailures() {
        connectAndDiscover();
        device.readValue(SERVICE, CHAR, outcome);
        // {1, 2, 3} is the value set in SimulatedPeripheral's constructor, and the
        // ReadValueObserver sees it too.
        assertArrayEquals(new byte[]{1, 2, 3}, outcome.next());
        assertTrue(ear.events.contains("read [1, 2, 3]"));
        device.readValue(SERVICE, PLAIN, outcome);
        // PLAIN lacks the read property, so the request is refused with code 14.
        assertEquals("Not found read property in " + PLAIN, outcome.error(14));
        // Status 2 is injected as a read result: the caller gets code 2 with its message, and the
        // observer gets a null value with the error.
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, peripheral.characteristic, 2);
        assertEquals("GATT read operation is not permitted", outcome.error(2));
        assertTrue(ear.events.contains("read null error 2"));
        device.disconnect(new Outcome());
        // After disconnect, a read fails with code 6.
        device.readValue(SERVICE, CHAR, outcome);
        assertEquals("Device disconnected", outcome.error(6));
    }

    @Test
    public void readDescriptorValueDeliversItsBytes() {
        connectAndDiscover();
        // Changed after discovery and before the read, so the returned {1, 0} must come from the
        // descriptor itself.
        peripheral.characteristic.getDescriptor(CCCD).setValue(new byte[]{1, 0});
        device.readDescriptorValue(SERVICE, CHAR, CCCD, outcome);
        assertArrayEquals(new byte[]{1, 0}, outcome.next());
    }

    @Test
    public void writeSendsBytesWithChosenTypeOrNeedsWriteProperty() {
        connectAndDiscover();
        // A true flag must write with WRITE_TYPE_DEFAULT, and the bytes must reach both the gatt
        // and the WriteValueObserver.
        device.write(SERVICE, CHAR, new byte[]{9, 8}, true, outcome);
        assertEquals(Outcome.SUCCESS, outcome.next());
        assertArrayEquals(new byte[]{9, 8}, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(ear.events.contains("write [9, 8]"));
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, peripheral.characteristic.getWriteType());
        // false switches to WRITE_TYPE_NO_RESPONSE, and the next true write must switch back, so
        // the type is set on every write.
        device.write(SERVICE, CHAR, new byte[]{7}, false, outcome);
        assertEquals(Outcome.SUCCESS, outcome.next());
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, peripheral.characteristic.getWriteType());
        device.write(SERVICE, CHAR, new byte[]{6}, true, outcome);
        assertEquals(Outcome.SUCCESS, outcome.next());
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, peripheral.characteristic.getWriteType());
        // ALERT has indicate and read but no write property, so the write fails with code 15.
        device.write(SERVICE, ALERT, new byte[]{7}, true, outcome);
        assertEquals("Not found write property in " + ALERT, outcome.error(15));
    }

    @Test
    public void writeDescriptorValueStoresBytes() {
        connectAndDiscover();
        // The bytes must land in the CCCD's value, and the callback must get success.
        device.writeDescriptorValue(SERVICE, CHAR, CCCD, new byte[]{5, 6}, outcome);
        assertEquals(Outcome.SUCCESS, outcome.next());
        assertArrayEquals(new byte[]{5, 6}, peripheral.characteristic.getDescriptor(CCCD).getValue());
    }

    @Test
    public void subscribeWritesCccdAndNotificationsReachReadObservers() {
        connectAndDiscover();
        // CHAR supports notify, so subscribing writes ENABLE_NOTIFICATION_VALUE into its CCCD.
        device.subscribe(SERVICE, CHAR, CCCD, true, outcome);
        assertEquals(Outcome.SUCCESS, outcome.next());
        BluetoothGattDescriptor cccd = peripheral.characteristic.getDescriptor(CCCD);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.getValue());
        peripheral.characteristic.setValue(new byte[]{4});
        // A change injected on CHAR reaches ReadValueObserver as a read event with the new bytes.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, peripheral.characteristic);
        assertTrue(ear.events.contains("read [4]"));
        // ALERT only indicates, so its CCCD gets ENABLE_INDICATION_VALUE instead.
        device.subscribe(SERVICE, ALERT, CCCD, true, outcome);
        assertEquals(Outcome.SUCCESS, outcome.next());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE,
                peripheral.alert.getDescriptor(CCCD).getValue());
        // false writes DISABLE_NOTIFICATION_VALUE back to CHAR's CCCD.
        device.subscribe(SERVICE, CHAR, CCCD, false, outcome);
        assertEquals(Outcome.SUCCESS, outcome.next());
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, cccd.getValue());
    }

    @Test
    public void rssiIsPolledAndEveryTenReadingsAveraged() {
        connect();
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        for (int i = 0; i < 10; i++) {
            // i % 2 alternates -60 and -61, so ten readings sum to -605, an average of -60.5, and
            // the test expects -60.
            callback.onReadRemoteRssi(gatt, -60 - i % 2, BluetoothGatt.GATT_SUCCESS);
        }
        assertEquals(-60, device.getAverage_rssi());
        // No reading is injected now, so the Ear's "rssi -42" can only come from the SDK asking
        // the gatt for RSSI on its own within 5 s.
        shadowOf(gatt).setRssi(-42);
        await(() -> ear.events.contains("rssi -42"));
    }
}
