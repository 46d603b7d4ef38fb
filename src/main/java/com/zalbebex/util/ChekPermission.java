package com.zalbebex.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

/**
 * Each check returns false rather than throwing when its condition is not met.
 */
public class ChekPermission {

    /**
     * use for check bluetooth state
     *
     * @param context context should not be null
     * @return boolean
     */
    // Bluetooth State Check
    public static boolean checkBluetoothOnOff(Context context) {
        // Check that Bluetooth is turned on
        final BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // This reads the adapter state live on every call, so it should be called again after the
        // user toggles Bluetooth.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            // No Bluetooth adapter, or Bluetooth not turned on
            return false;
        } else {
            // Bluetooth turned on
            return true;
        }
    }

    /**
     * use for check BLE support
     *
     * @param context context should not be null
     * @return boolean
     */
    // BLE Support Check
    public static boolean checkBleSupport(Context context) {
        if (!context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            // BLE Not Supported
            return false;
        } else {
            // BLE Supported
            return true;
        }
    }

    /**
     * use for check GPS
     *
     * @param context context
     * @return boolean
     */

    public static boolean isLocationOn(Context context) {
        LocationManager lm = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        try {
            // Only the GPS provider is consulted, so network-only location reports false. Any
            // exception from the query is swallowed and also gives false.
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }
        return gps_enabled;
    }

    /**
     * use for check location permission
     *
     * @param context context should not be null
     * @return boolean
     */


    public static boolean checkLocationPermission(Context context) {
        // Only ACCESS_FINE_LOCATION is checked. A grant of coarse location alone returns false.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
            return false;
        }else {
            return true;
        }
    }

    /**
     * use for check device is connected or not
     *
     * @param device should not be null
     * @param context context should not be null
     * @return boolean
     */
    public static boolean isDeviceConnected(BluetoothDevice device, Context context){

        BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        // This asks the system for the GATT profile state of the device, separately from
        // NCDevice's is_connected flag. Connecting and disconnecting states both count as not
        // connected.
        int connected_state = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
        if (connected_state == BluetoothProfile.STATE_CONNECTED) {
            return true;
        } else {
            return false;
        }

    }
}
