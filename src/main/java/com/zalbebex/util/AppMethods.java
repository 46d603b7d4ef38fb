package com.zalbebex.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import com.zalbebex.NCBluetoothManager;
import com.zalbebex.model.NCError;

import java.util.ArrayList;
import java.util.List;

/**
 * These are static helpers shared across the SDK. checkNull throws, while the other helpers return
 * values.
 */
public class AppMethods {

    /**
     * set up for show debug log text
     *
     * @param msg log text should not be null
     */
    public static void sendDebugText(String msg) {
        // Every registered log observer gets the same message, in list order. The size is re-read
        // on each pass.
        for (int i = 0; i < NCBluetoothManager.s_log_observer_arraylist.size(); i++) {
            NCBluetoothManager.s_log_observer_arraylist.get(i).debug(msg);
        }
    }

    /**
     * use for get particular gatt service
     *
     * @param mBluetoothGattServiceList is array of gatt service
     * @param uuid                      is particular gatt service uuid
     * @param service_list              is array of gatt service
     * @return boolean
     */

    public static boolean isContainServiceList(List<BluetoothGattService> mBluetoothGattServiceList, String uuid, ArrayList<BluetoothGattService> service_list) {
        // UUIDs are compared as strings, ignoring case. Only the first match is appended to the
        // caller-owned service_list. If nothing matches, it returns false and leaves the list
        // untouched.
        boolean is_contains = false;
        for (int j = 0; j < mBluetoothGattServiceList.size(); j++) {
            if (mBluetoothGattServiceList.get(j).getUuid().toString().toLowerCase().equals(uuid.toLowerCase())) {
                is_contains = true;
                service_list.add(mBluetoothGattServiceList.get(j));
                break;
            }
        }
        return is_contains;
    }

    /**
     * use for check null values
     *
     * @param initData    should not be null
     * @param message_key title for showing which data  is null
     */

    public static void checkNull(Object initData, String message_key) {
        if (initData == null) {
            throw new IllegalArgumentException(message_key + " must not be null");
        }
    }

    /**
     * use for get particular bluetooth error
     *
     * @param status is error code
     * @return NCError
     */

    public static NCError getErrorOfBluetoothGatt(int status) {

        // Any status not listed here, including 0, falls through to the generic "BluetoothGatt
        // error". The raw status is kept in every case.
        if (status == BluetoothGatt.GATT_READ_NOT_PERMITTED) {
            return new NCError("GATT read operation is not permitted", status);
        } else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
            return new NCError("GATT write operation is not permitted", status);
        } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
            return new NCError("Insufficient authentication for a given operation", status);
        } else if (status == BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED) {
            return new NCError("The given request is not supported", status);
        } else if (status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION) {
            return new NCError("Insufficient encryption for a given operation", status);
        } else if (status == BluetoothGatt.GATT_INVALID_OFFSET) {
            return new NCError("A read or write operation was requested with an invalid offset", status);
        } else if (status == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH) {
            return new NCError("A write operation exceeds the maximum length of the attribute", status);
        } else if (status == BluetoothGatt.GATT_CONNECTION_CONGESTED) {
            return new NCError("A remote device connection is congested",status);
        } else {
            return new NCError("BluetoothGatt error", status);
        }
    }

    /**
     * Gives an integer mean truncated toward zero. For example, [-60, -61] gives -121 / 2 = -60.
     * An empty list throws ArithmeticException from the division.
     */
    public static int getAverageRssi(ArrayList<Integer> rssi_list){
        int total_rssi = 0;
        for (int i = 0; i<rssi_list.size();i++){
            total_rssi =  total_rssi + rssi_list.get(i);
        }
        return total_rssi/rssi_list.size();
    }
}
