/*
 * Receives discovered descriptors as an ArrayList on success, or an NCError when they cannot be
 * listed.
 */
package com.zalbebex.observer;

import android.bluetooth.BluetoothGattDescriptor;

import com.zalbebex.model.NCError;

import java.util.ArrayList;

public interface DiscoverDescriptorCallback {
    void successBlock(ArrayList<BluetoothGattDescriptor> descriptors);

    void errorBlock(NCError error);
}
