package com.zalbebex.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import androidx.annotation.NonNull;

import com.zalbebex.ble.ConnectDeviceActor;
import com.zalbebex.observer.CompleteCallback;
import com.zalbebex.observer.DiscoverChannelsCallback;
import com.zalbebex.observer.DiscoverDescriptorCallback;
import com.zalbebex.observer.DiscoverServicesCallback;
import com.zalbebex.observer.ReadValueCallback;
import com.zalbebex.util.AppMethods;

import java.util.ArrayList;
import java.util.Timer;
import java.util.UUID;

/**
 * Holds one scanned peripheral and its connection state. Every GATT operation is passed to one
 * ConnectDeviceActor, which connect creates on first use and then reuses.
 */
public class NCDevice {
    private ScanResult advertisement_data = null;
    private String device_name = "";
    private BluetoothDevice peripheral = null;
    private String peripheral_uuid = "";
    private int rssi = 0;

    private int average_rssi = 0;
    private boolean is_connected = false;
    private String device_state = "";
    /**
     * This default is not read by connect, which passes its own timeout argument to the actor
     * instead.
     */
    private long timeout = 20;

    private BluetoothGatt bluetoothGatt = null;
    private ConnectDeviceActor connect_device_actor = null;
    public Timer rssi_timer = null;

    private ArrayList<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
    private ArrayList<BluetoothGattCharacteristic> characteristics = new ArrayList<BluetoothGattCharacteristic>();

    /**
     * Public so code outside this class can add and clear samples. AppMethods.getAverageRssi must
     * not be given this list while it is empty.
     */
    public ArrayList<Integer> rssi_list = new ArrayList<Integer>();

    /**
     * average_rssi starts equal to the scan rssi, so getAverage_rssi has a value before
     * setAverage_rssi is ever called.
     */
    public NCDevice(ScanResult advertisement_data, String device_name, BluetoothDevice peripheral, String peripheral_uuid, int rssi) {
        this.advertisement_data = advertisement_data;
        this.device_name = device_name;
        this.peripheral_uuid = peripheral_uuid;
        this.rssi = rssi;
        this.average_rssi = rssi;
        this.peripheral = peripheral;
    }

    public ScanResult getAdvertisement_data() {
        return advertisement_data;
    }

    public String getDevice_name() {
        return device_name;
    }

    public BluetoothDevice getPeripheral() {
        return peripheral;
    }

    public String getPeripheral_uuid() {
        return peripheral_uuid;
    }

    public int getRssi() {
        return rssi;
    }

    public int getAverage_rssi() {
        return average_rssi;
    }

    public void setAverage_rssi(int average_rssi) {
        this.average_rssi = average_rssi;
    }

    public void setIs_connected(boolean is_connected) {
        this.is_connected = is_connected;
    }

    public boolean is_connected() {
        return is_connected;
    }

    public void setDevice_state(String device_state) {
        this.device_state = device_state;
    }

    public String getDevice_state() {
        return device_state;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    /**
     * The list is stored as given, not copied, so later changes by the caller show through
     * getServices.
     */
    public void setServices(ArrayList<BluetoothGattService> services) {
        this.services = services;
    }

    public ArrayList<BluetoothGattService> getServices() {
        return services;
    }

    /**
     * Stored as given, like setServices, so the caller and this object share one list.
     */
    public void setCharacteristics(ArrayList<BluetoothGattCharacteristic> characteristics) {
        this.characteristics = characteristics;
    }

    public ArrayList<BluetoothGattCharacteristic> getCharacteristics() {
        return characteristics;
    }

    /**
     * use for connect bluetooth device
     *
     * @param context  context should not be null
     * @param timeout  connection timeout
     * @param callback CompleteCallback should not be null
     */
    public void connect(@NonNull Context context, long timeout, @NonNull CompleteCallback callback) {

        // context is null then show error
        AppMethods.checkNull(context, "Context");
        // CompleteCallback is null then show error
        AppMethods.checkNull(callback, "CompleteCallback");

        // The actor is made lazily and kept for the life of this object. A second connect reuses
        // it rather than starting a new one.
        if (connect_device_actor == null) {
            connect_device_actor = new ConnectDeviceActor();
        }
        // The timeout parameter is passed through unchanged. The timeout field is neither read nor
        // updated here.
        connect_device_actor.connectToDevice(this, callback, timeout, context);
    }

    /**
     * use for disconnect bluetooth device
     *
     * @param callback CompleteCallback should not be null
     */
    public void disconnect(@NonNull CompleteCallback callback) {

        // CompleteCallback is null then show error
        AppMethods.checkNull(callback, "CompleteCallback");

        // The actor is only ever assigned in connect, so a null actor means connect was never
        // called on this object. The failure then goes through errorBlock instead of being thrown.
        if (connect_device_actor != null) {
            connect_device_actor.disconnectDevice(this, callback);
        } else {
            callback.errorBlock(new NCError("Device disconnected", 6));
        }
    }

    /**
     * use for discover bluetooth device services
     *
     * @param callback DiscoverServicesCallback should not be null
     */

    public void discover(@NonNull DiscoverServicesCallback callback) {

        // DiscoverServicesCallback is null then show error
        AppMethods.checkNull(callback, "DiscoverServicesCallback");

        // A null callback throws IllegalArgumentException synchronously before this point. A
        // missing actor is reported asynchronously style through the callback instead.
        if (connect_device_actor != null) {
            connect_device_actor.discover(this, callback);
        } else {
            callback.errorBlock(new NCError("Device disconnected", 6));
        }
    }

    /**
     * use for discover bluetooth device services
     *
     * @param serviceUUIDS is array of service_uuids should not be null
     * @param callback     DiscoverServicesCallback
     */
    public void discoverServices(@NonNull ArrayList<UUID> serviceUUIDS, @NonNull DiscoverServicesCallback callback) {

        // serviceUUIDS is null then show error
        AppMethods.checkNull(serviceUUIDS, "ArrayList<UUID>");
        // DiscoverServicesCallback is null then show error
        AppMethods.checkNull(callback, "DiscoverServicesCallback");

        if (connect_device_actor != null) {
            // Only null is rejected. An empty serviceUUIDS list is passed to the actor as is.
            connect_device_actor.discoverServices(this, serviceUUIDS, callback);
        } else {
            callback.errorBlock(new NCError("Device disconnected", 6));
        }
    }

    /**
     * use for discover channels of particular service uuid
     *
     * @param serviceUUID is service uuid should not be null
     * @param callback    DiscoverChannelsCallback
     */
    public void discoverChannels(@NonNull UUID serviceUUID, @NonNull DiscoverChannelsCallback callback) {

        // serviceUUID is null then show error
        AppMethods.checkNull(serviceUUID, "serviceUUID");
        // DiscoverChannelsCallback is null then show error
        AppMethods.checkNull(callback, "DiscoverChannelsCallback");

        // Without an actor this reports the same "Device disconnected" error as every other
        // operation, even if the device was never connected.
        if (connect_device_actor != null) {
            connect_device_actor.discoverCharacteristics(this, serviceUUID, callback);
        } else {
            callback.errorBlock(new NCError("Device disconnected", 6));
        }
    }

    /**
     * use for discover bluetooth device services descriptor for particular channel uuid
     *
     * @param characteristicUUID is channel uuid should not be null
     * @param callback           DiscoverDescriptorCallback
     */
    public void discoverDescriptors(@NonNull UUID characteristicUUID, @NonNull DiscoverDescriptorCallback callback) {

        // characteristicUUID is null then show error
        AppMethods.checkNull(characteristicUUID, "characteristicUUID");
        // DiscoverDescriptorCallback is null then show error
        AppMethods.checkNull(callback, "DiscoverDescriptorCallback");

        if (connect_device_actor != null) {
            connect_device_actor.discoverDescriptor(this, characteristicUUID, callback);
        } else {
            callback.errorBlock(new NCError("Device disconnected", 6));
        }
    }

    /**
     * use for read particular channel value
     *
     * @param serviceUUID        is service uuid should not be null
     * @param characteristicUUID is channel uuid should not be null
     * @param callback           ReadValueCallback
     */
    public void readValue(@NonNull UUID serviceUUID, @NonNull UUID characteristicUUID, @NonNull ReadValueCallback callback) {

        // serviceUUID is null then show error
        AppMethods.checkNull(serviceUUID, "serviceUUID");

        // characteristicUUID is null then show error
        AppMethods.checkNull(characteristicUUID, "characteristicUUID");

        // ReadValueCallback is null then show error
        AppMethods.checkNull(callback, "ReadValueCallback");

        if (connect_device_actor != null) {
            connect_device_actor.readValue(this, serviceUUID, characteristicUUID, callback);
        } else {
            callback.errorBlock(new NCError("Device disconnected", 6));
        }
    }

    /**
     * use for read descriptor value
     *
     * @param serviceUUID        is service uuid should not be null
     * @param characteristicUUID is channel uuid should not be null
     * @param descUUID           is descriptor of channel uuid
     * @param callback           ReadValueCallback
     */
    public void readDescriptorValue(@NonNull UUID serviceUUID, @NonNull UUID characteristicUUID, @NonNull UUID descUUID, @NonNull ReadValueCallback callback) {

        // serviceUUID is null then show error
        AppMethods.checkNull(serviceUUID, "serviceUUID");

        // characteristicUUID is null then show error
        AppMethods.checkNull(characteristicUUID, "characteristicUUID");

        // Checked like the other UUIDs. Any null argument throws before the actor is looked up, so
        // the callback is never invoked for null input.
        AppMethods.checkNull(descUUID, "descUUID");

        // ReadValueCallback is null then show error
        AppMethods.checkNull(callback, "ReadValueCallback");

        if (connect_device_actor != null) {
            connect_device_actor.readDescriptorValue(this, serviceUUID, characteristicUUID, descUUID, callback);
        } else {
            callback.errorBlock(new NCError("Device disconnected", 6));
        }
    }

    /**
     * use for write particular channel value
     *
     * @param serviceUUID        is service uuid should not be null
     * @param characteristicUUID is channel uuid should not be null
     * @param valueToWrite       is writing value
     * @param withResponse       is  boolean for response or not
     * @param callback           CompleteCallback
     */
    public void write(@NonNull UUID serviceUUID, @NonNull UUID characteristicUUID, @NonNull byte[] valueToWrite, boolean withResponse, @NonNull CompleteCallback callback) {

        // serviceUUID is null then show error
        AppMethods.checkNull(serviceUUID, "serviceUUID");

        // characteristicUUID is null then show error
        AppMethods.checkNull(characteristicUUID, "characteristicUUID");

        // valueToWrite is null then show error
        AppMethods.checkNull(valueToWrite, "byte[] value");

        // CompleteCallback is null then show error
        AppMethods.checkNull(callback, "CompleteCallback");

        if (connect_device_actor != null) {
            // valueToWrite may be zero length, because only null is rejected. withResponse is
            // passed through unchanged.
            connect_device_actor.write(this, serviceUUID, characteristicUUID, valueToWrite, withResponse, callback);
        } else {
            callback.errorBlock(new NCError("Device disconnected", 6));
        }
    }

    /**
     * use for write descriptor value
     *
     * @param serviceUUID        is service uuid should not be null
     * @param characteristicUUID is channel uuid should not be null
     * @param descUUID           is channel descriptor uuid should not be null
     * @param valueToWrite       is writing value
     * @param callback           CompleteCallback
     */
    public void writeDescriptorValue(@NonNull UUID serviceUUID, @NonNull UUID characteristicUUID, @NonNull UUID descUUID, @NonNull byte[] valueToWrite, @NonNull CompleteCallback callback) {

        // serviceUUID is null then show error
        AppMethods.checkNull(serviceUUID, "serviceUUID");

        // characteristicUUID is null then show error
        AppMethods.checkNull(characteristicUUID, "characteristicUUID");

        // Each UUID is checked separately so the exception message names the argument that was
        // null.
        AppMethods.checkNull(descUUID, "descUUID");

        // valueToWrite is null then show error
        AppMethods.checkNull(valueToWrite, "byte[] value");

        // CompleteCallback is null then show error
        AppMethods.checkNull(callback, "CompleteCallback");

        if (connect_device_actor != null) {
            connect_device_actor.writeDescriptorValue(this, serviceUUID, characteristicUUID, descUUID, valueToWrite, callback);
        } else {
            callback.errorBlock(new NCError("Device disconnected", 6));
        }
    }

    /**
     * use for get realtime data delegate method
     *
     * @param serviceUUID        is service uuid should not be null
     * @param characteristicUUID is channel uuid should not be null
     * @param descUUID           is channel descriptor uuid should not be null
     * @param enableNotify       true to enable notifications or indications, false to disable them
     * @param callback           CompleteCallback
     */
    public void subscribe(@NonNull UUID serviceUUID, @NonNull UUID characteristicUUID, @NonNull UUID descUUID, boolean enableNotify, @NonNull CompleteCallback callback) {
        // serviceUUID is null then show error
        AppMethods.checkNull(serviceUUID, "serviceUUID");

        // characteristicUUID is null then show error
        AppMethods.checkNull(characteristicUUID, "characteristicUUID");

        // enableNotify is a primitive boolean and cannot be null, so it gets no check.
        AppMethods.checkNull(descUUID, "descUUID");


        // CompleteCallback is null then show error
        AppMethods.checkNull(callback, "CompleteCallback");

        if (connect_device_actor != null) {
            // All four validated arguments and this device are handed to the actor. Whether the
            // descriptor is written is decided there.
            connect_device_actor.subscribe(this, serviceUUID, characteristicUUID, descUUID, enableNotify, callback);
        } else {
            callback.errorBlock(new NCError("Device disconnected", 6));
        }
    }

}
