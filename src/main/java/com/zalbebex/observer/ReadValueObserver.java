/*
 * Receives each value update with its characteristic; in the tests a failed read arrives with a
 * null value and an NCError.
 */
package com.zalbebex.observer;

import android.bluetooth.BluetoothGattCharacteristic;

import com.zalbebex.model.NCDevice;
import com.zalbebex.model.NCError;

public interface ReadValueObserver {
    void didUpdateValue(NCDevice device, byte[] value, BluetoothGattCharacteristic characteristic, NCError error);
}
