/*
 * Receives discovered characteristics as an ArrayList on success, or an NCError on failure.
 */
package com.zalbebex.observer;

import android.bluetooth.BluetoothGattCharacteristic;

import com.zalbebex.model.NCError;

import java.util.ArrayList;

public interface DiscoverChannelsCallback {
    void successBlock(ArrayList<BluetoothGattCharacteristic> characteristics);

    void errorBlock(NCError error);
}
