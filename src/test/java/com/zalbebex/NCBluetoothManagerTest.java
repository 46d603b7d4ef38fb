/*
 * Checks the NCBluetoothManager singleton against Robolectric's Bluetooth shadows: its readiness
 * checks, the scan life cycle and its failures, and delivery to observers. Each test builds a
 * fresh SimulatedPeripheral, gets the shared manager for its application and registers one Ear;
 * teardown stops any scan and unregisters the Ear. Scan results are injected by calling the
 * ScanCallback the manager handed to the shadow scanner. Outcomes are taken from one Outcome queue
 * in arrival order, so each test takes results in the order the manager produces them.
 */
package com.zalbebex;

import static com.zalbebex.SimulatedPeripheral.ADDRESS;
import static com.zalbebex.SimulatedPeripheral.SERVICE;
import static com.zalbebex.SimulatedPeripheral.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.ParcelUuid;

import com.zalbebex.model.NCDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NCBluetoothManagerTest {
    /**
     * One queue for every caller callback in the test; results from different calls must be taken
     * in the order they arrive.
     */
    private final Outcome outcome = new Outcome();
    private final Ear ear = new Ear();
    private SimulatedPeripheral peripheral;
    private NCBluetoothManager sdk;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        peripheral = new SimulatedPeripheral();
        adapter = peripheral.manager.getAdapter();
        sdk = NCBluetoothManager.sharedInstance(peripheral.app);
        ear.registerAll(sdk);
    }

    @After
    public void tearDown() {
        // Stops any scan the test left running and takes the Ear out of all six observer lists of
        // the shared manager.
        sdk.stopScan();
        ear.unregisterAll(sdk);
    }

    /** Starts a scan and returns the callback that the SDK handed to the radio. */
    private ScanCallback startScan(ArrayList<ParcelUuid> uuids, boolean active, long seconds) {
        sdk.startScan(uuids, active, seconds, outcome);
        // Waiting for "scanning true" before reading the shadow scanner ensures a callback has
        // been registered; iterator().next() throws NoSuchElementException if none was.
        await(() -> ear.events.contains("scanning true"));
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // Takes the first registered callback; each test starts one scan this way, so there is
        // only one.
        return shadowOf(scanner).getScanCallbacks().iterator().next();
    }

    @Test
    public void sharedInstanceIsOneAndRefusesNullContext() {
        // A second call with the same context must return the same object, and a null context must
        // throw IllegalArgumentException with this exact message.
        assertSame(sdk, NCBluetoothManager.sharedInstance(peripheral.app));
        try {
            NCBluetoothManager.sharedInstance(null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Context must not be null", e.getMessage());
        }
    }

    @Test
    public void isBluetoothONFollowsAdapter() {
        assertTrue(sdk.isBluetoothON());
        shadowOf(adapter).setEnabled(false);
        assertFalse(sdk.isBluetoothON());
        // isBluetoothON must also be false when the platform reports no Bluetooth support.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(sdk.isBluetoothON());
    }

    @Test
    public void isBLESupportedFollowsFeature() {
        assertTrue(sdk.isBLESupported());
        shadowOf(peripheral.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(sdk.isBLESupported());
    }

    @Test
    public void activeScanReportsEachAddressOnceAndStopsAfterDuration() {
        ScanCallback radio = startScan(null, true, 1);
        // The same advertisement arrives twice, yet an active scan must report the address only
        // once, to the callback and to observers alike.
        radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, peripheral.advertisement());
        radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, peripheral.advertisement());
        // Name, address and RSSI come from the advertisement record and the -55 passed to the
        // ScanResult.
        NCDevice found = outcome.next();
        assertEquals("Peri", found.getDevice_name());
        assertEquals(ADDRESS, found.getPeripheral_uuid());
        assertEquals(-55, found.getRssi());
        // The 1-second scan ends by itself; the exact event list shows one discovery between start
        // and stop, and isEmpty shows the callback got nothing more.
        await(() -> ear.events.contains("scanning false"));
        assertEquals(Arrays.asList("scanning true", "discovered " + ADDRESS, "scanning false"), ear.events);
        assertTrue(outcome.isEmpty());
    }

    @Test
    public void passiveScanFiltersByServiceAndReportsEveryAdvertisement() {
        peripheral.advertise();
        // Only SERVICE is asked for and active is false; the next assertion checks that the filter
        // reached the shadow scanner.
        ScanCallback radio = startScan(new ArrayList<>(Collections.singletonList(new ParcelUuid(SERVICE))), false, 10);
        assertEquals(new ParcelUuid(SERVICE), shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()
                .get(0).scanFilters().get(0).getServiceUuid());
        // This first device arrives with no manual call: advertise() queued the result for a scan
        // filtering on SERVICE.
        assertEquals(ADDRESS, outcome.<NCDevice>next().getPeripheral_uuid());
        // Feeding the same advertisement again must produce a second report, unlike the active
        // scan above.
        radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, peripheral.advertisement());
        assertEquals(ADDRESS, outcome.<NCDevice>next().getPeripheral_uuid());
    }

    @Test
    public void isScanningFromFirstResultUntilStop() {
        ScanCallback radio = startScan(null, true, 10);
        // Starting a scan does not count yet: isScanning stays false until the first result
        // arrives, and stopScan turns it off and tells observers.
        assertFalse(sdk.isScanning());
        radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, peripheral.advertisement());
        assertTrue(sdk.isScanning());
        sdk.stopScan();
        assertFalse(sdk.isScanning());
        assertTrue(ear.events.contains("scanning false"));
    }

    @Test
    public void startScanReportsFirstFailedCheckInOrder() {
        PackageManager packages = peripheral.app.getPackageManager();
        // All four checks fail at once, and each startScan call must report only the first
        // failure. Restoring one condition at a time uncovers the next: Bluetooth off (1), no BLE
        // (30), location permission (31), then the disabled GPS provider (32).
        shadowOf(adapter).setEnabled(false);
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        shadowOf(peripheral.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(peripheral.app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        sdk.startScan(null, true, 1, outcome);
        assertEquals("Bluetooth is not active", outcome.error(1));
        shadowOf(adapter).setEnabled(true);
        sdk.startScan(null, true, 1, outcome);
        assertEquals("BLE not supported in this device", outcome.error(30));
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        sdk.startScan(null, true, 1, outcome);
        assertEquals("Location permission access denied", outcome.error(31));
        shadowOf(peripheral.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sdk.startScan(null, true, 1, outcome);
        // The message for 32 is not checked; what matters is that no scan reached the scanner.
        outcome.error(32);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void scanFailureKeepsPlatformCodeBehindStringResource() {
        // The prefix is read from the app's string resource, so the expected text is not
        // hard-coded here.
        String prefix = peripheral.app.getString(R.string.error_scan_already_started);
        ScanCallback radio = startScan(null, true, 10);
        // A known platform code gets a description appended after a colon and keeps its value, 3,
        // as the error code.
        radio.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertEquals(prefix + ": Fails to start scan due an internal error", outcome.error(3));
        // An unknown code, 42, leaves the bare prefix but is still passed through as the error
        // code.
        radio.onScanFailed(42);
        assertEquals(prefix, outcome.error(42));
    }

    @Test
    public void logObserverReceivesDebugText() {
        shadowOf(adapter).setEnabled(false);
        // A failed start must reach LogObserver exactly once as "error: <message>, code:<code>",
        // here with code 1.
        sdk.startScan(null, true, 1, outcome);
        assertEquals(Collections.singletonList("error: Bluetooth is not active, code:1"), ear.log);
    }

    @Test
    public void unregisteredObserversHearNothing() {
        // The Ear leaves before anything happens, then a full session runs: scan, connect,
        // discover, read, write, an RSSI reading and disconnect.
        ear.unregisterAll(sdk);
        peripheral.advertise();
        sdk.startScan(new ArrayList<>(Collections.singletonList(new ParcelUuid(SERVICE))), false, 10, outcome);
        NCDevice device = outcome.next();
        device.connect(peripheral.app, 5, outcome);
        BluetoothGatt gatt = peripheral.acceptConnection();
        // Takes the connect success; the discover result is taken two lines below, and the read
        // and write results stay in the queue unread.
        outcome.next();
        device.discover(outcome);
        outcome.next();
        device.readValue(SERVICE, SimulatedPeripheral.CHAR, outcome);
        device.write(SERVICE, SimulatedPeripheral.CHAR, new byte[]{9}, true, outcome);
        // The RSSI reading is injected straight into the gatt callback, with status 0.
        shadowOf(gatt).getGattCallback().onReadRemoteRssi(gatt, -50, 0);
        device.disconnect(outcome);
        // Both lists must stay empty, the log included, although the same calls produce events
        // while the Ear is registered.
        assertEquals(Collections.emptyList(), ear.events);
        assertEquals(Collections.emptyList(), ear.log);
    }
}
