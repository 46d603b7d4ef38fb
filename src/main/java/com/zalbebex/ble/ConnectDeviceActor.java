/*
 * Manages one Bluetooth LE peripheral through its GATT connection. A connect request runs run() on
 * a new thread: it closes any gatt kept from before, opens a new one and sets a connection
 * timeout. Each later request (discovery, reads, writes, subscribe) makes one GATT call and starts
 * a timeout. Replies arrive in gatt_callback, which stops the pending timer and sends the outcome
 * to the callback field that request set, picking the discovery branch by action_type. Results
 * also go out to the static observer lists in NCBluetoothManager. Only one request's state is held
 * at a time, so a request made before the previous one answers replaces its callback and
 * action_type. Once connected, RSSI is polled every 1.5 seconds and a running average is kept on
 * the NCDevice.
 */
package com.zalbebex.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import com.zalbebex.NCBluetoothManager;
import com.zalbebex.model.NCDevice;
import com.zalbebex.model.NCError;
import com.zalbebex.observer.CompleteCallback;
import com.zalbebex.observer.DiscoverChannelsCallback;
import com.zalbebex.observer.DiscoverDescriptorCallback;
import com.zalbebex.observer.DiscoverServicesCallback;
import com.zalbebex.observer.ReadValueCallback;
import com.zalbebex.util.AppMethods;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Implements Runnable so that connectToDevice can run run() on a fresh thread. The instance holds
 * the per-request state that the public methods and gatt_callback share.
 */
public class ConnectDeviceActor implements Runnable {

    /**
     * Peripheral to connect to. run() returns early when it is null.
     */
    private BluetoothDevice bluetooth_device = null;
    /**
     * Each public request reads this again from the NCDevice, and run() replaces it with the
     * handle that connectGatt returns.
     */
    private BluetoothGatt bluetooth_gatt = null;
    private Thread thread = null;
    /**
     * Shared by connect, disconnect, write, writeDescriptorValue and subscribe. Connection-state
     * events answer whichever of these was set last.
     */
    private CompleteCallback complete_callback = null;
    private DiscoverServicesCallback discover_callback = null;
    private DiscoverChannelsCallback discover_characteristic_callback = null;
    private DiscoverDescriptorCallback discover_descriptor_callback = null;
    /**
     * Shared by readValue and readDescriptorValue. onCharacteristicRead and onDescriptorRead both
     * answer it.
     */
    private ReadValueCallback get_value_callback = null;
    /**
     * In seconds, since startTimer multiplies by 1000. The value -1 disables the connection
     * timeout. connectToDevice always overwrites the default.
     */
    private long connect_timeout = 40;
    private NCDevice nc_device = null;
    private Context context = null;
    /**
     * One request timeout for the whole actor. Starting a new one cancels the pending one.
     */
    private Timer timer = null;
    private TimerTask timer_task = null;
    /**
     * Chooses the branch in onServicesDiscovered, on success and on failure. connectToDevice and
     * disconnectDevice leave it unchanged.
     */
    private String action_type = "";
    /**
     * Set by discoverServices. Every entry must be found for that request to succeed.
     */
    private ArrayList<UUID> service_uuids = new ArrayList<>();
    private UUID service_uuid_for_char = null;
    private UUID char_uuid_for_desc = null;

    //method for send result related to complete callback for perticular method
    private void sendErrorBlock(NCError error) {
        if (complete_callback != null) {
            complete_callback.errorBlock(error);
        }
        // The debug line is sent even when complete_callback is null, so a failure with no
        // listener is still logged.
        AppMethods.sendDebugText("error: " + error.getMessage() + ", code:" + error.getCode());
    }

    //method for send result related to complete callback for perticular method
    private void sendSuccessBlock() {
        if (complete_callback != null) {
            complete_callback.successBlock();
        }
    }

    //method for send result related to getValue callback for perticular method execution
    private void sendErrorBlockGetValue(NCError error) {
        if (get_value_callback != null) {
            get_value_callback.errorBlock(error);
        }
        AppMethods.sendDebugText("error: " + error.getMessage() + ", code:" + error.getCode());
    }

    //method for send result related to connection and disconnection with connectDisconnectObserver
    private void sendConnectDisconnectObserver(boolean is_connected) {

        // Reads NCBluetoothManager's static list by index at call time. Every registered
        // connection observer gets the nc_device this actor stored last.
        for (int i = 0; i < NCBluetoothManager.s_connection_observer_arraylist.size(); i++) {
            if (is_connected) {
                NCBluetoothManager.s_connection_observer_arraylist.get(i).connected(nc_device);
            } else {
                NCBluetoothManager.s_connection_observer_arraylist.get(i).disconnected(nc_device);
            }
        }
    }

    //method for send result related to read value with readValueObserver
    private void sendReadObserver(BluetoothGattCharacteristic char_des, byte[] data, NCError error) {
        // onCharacteristicChanged uses this too, so read observers see both explicit reads and
        // pushed notifications. On a failed read, data is null and error is set.
        for (int i = 0; i < NCBluetoothManager.s_read_value_observer_arraylist.size(); i++) {
            NCBluetoothManager.s_read_value_observer_arraylist.get(i).didUpdateValue(nc_device, data, char_des, error);
        }
    }

    //method for send result related to write characteristic value with writeValueObserver
    private void sendwriteObserver(BluetoothGattCharacteristic char_des, byte[] data, NCError error) {
        // On success data is the characteristic's current value. On failure it is null.
        for (int i = 0; i < NCBluetoothManager.s_write_value_observer_arraylist.size(); i++) {
            NCBluetoothManager.s_write_value_observer_arraylist.get(i).didWriteValue(nc_device, data, char_des, error);
        }
    }

    //method for send result related to rssi read with rssiObserver
    private void sendRssiObserver(int rssi_value, NCError error) {
        for (int i = 0; i < NCBluetoothManager.s_rssi_observer_arraylist.size(); i++) {
            // Observers get each successful raw reading, not the average, or the error of a failed
            // read.
            NCBluetoothManager.s_rssi_observer_arraylist.get(i).didReadRSSI(nc_device, rssi_value, error);
        }
    }

    //method for start connection thread
    private void startThread() {
        // Each connect makes a new Thread over this same Runnable, so run() reads the fields
        // connectToDevice has just set.
        thread = new Thread(this);
        thread.start();
    }

    //method for stop connection thread
    private void stopThread() {
        if (thread != null) {
            Thread old_thread = thread;
            // The field is cleared before the interrupt, so a later stopThread never sees the old
            // thread again.
            thread = null;
            old_thread.interrupt();
        }
    }

    //method for start timer for perticular method
    private void startTimer(long complete_timeout, final String time_out_name) {

        // -1 means no timeout. The method returns before stoptimertask, so a timer that is already
        // running keeps running.
        if (complete_timeout == -1) {
            return;
        }

        // Cancelling the pending timer means an earlier request that has not answered can no
        // longer time out.
        stoptimertask();

        timer = new Timer();
        initializeTimerTask(time_out_name);
        // Delay and period are both seconds times 1000, so a timeout of 10 fires after 10000 ms.
        // The task cancels the timer first, so it fires only once despite the period.
        timer.schedule(timer_task, complete_timeout * 1000, complete_timeout * 1000);
    }

    //method for stop timer
    private void stoptimertask() {
        try {
            // Works on a local copy of the field. The try swallows any exception thrown by cancel.
            Timer current_timer = timer;
            if (current_timer != null) {
                current_timer.cancel();
                timer = null;
            }
        } catch (Exception ignored) {

        }
    }

    //method for star timer of rssi read
    private void startTimerRssi() {
        // A separate Timer from the request timeout, so stoptimertask never stops RSSI polling.
        // The reference is kept on the NCDevice, not in this actor.
        Timer rssi_timer = new Timer();
        rssi_timer.schedule(new TimerTask() {
            @Override
            public void run() {

                // Every 1.5 s, after a first delay of 1.5 s, this asks for RSSI, and the result
                // arrives in onReadRemoteRssi. Once the device has no gatt, the timer cancels
                // itself.
                if (nc_device.getBluetoothGatt() != null) {
                    nc_device.getBluetoothGatt().readRemoteRssi();
                } else {
                    stoptimerRssi(nc_device.rssi_timer);
                }
            }
        }, 1500, 1500);
        // onConnectionStateChange stops polling through this reference when the link goes down.
        nc_device.rssi_timer = rssi_timer;
    }

    //method for stop timer of rssi read
    private void stoptimerRssi(Timer rssi_timer) {
        // A null timer is skipped, and any exception from cancel is swallowed.
        if (rssi_timer != null) {
            try {
                rssi_timer.cancel();
            } catch (Exception ignored) {

            }
        }
    }

    //method for initialize timer task for perticular method
    private void initializeTimerTask(final String time_out_name) {
        // The timeout name is also the routing key, so a name passed to startTimer must match one
        // of these strings exactly. Any other name still cancels the timer but reports nothing.
        timer_task = new TimerTask() {
            @Override
            public void run() {
                stoptimertask();

                // Every timeout carries code 5, whatever request it belongs to.
                final NCError nc_error = new NCError(time_out_name, 5);

                // Connection, characteristic write, descriptor write and subscribe timeouts all go
                // to complete_callback, the field those four requests share.
                if (time_out_name.equals("write value time out") || time_out_name.equals("Subscribe time out") || time_out_name.equals("Write descriptor value time out") || time_out_name.equals("Connection time out")) {

                    sendErrorBlock(nc_error);

                } else if (time_out_name.equals("Read value time out") || time_out_name.equals("Read descriptor value time out")) {

                    // Both read timeouts go to get_value_callback, which readValue and
                    // readDescriptorValue share.
                    sendErrorBlockGetValue(nc_error);

                } else if (time_out_name.equals("Discover descriptor time out")) {

                    if (discover_descriptor_callback != null) {
                        discover_descriptor_callback.errorBlock(nc_error);
                    }
                    AppMethods.sendDebugText("error: " + nc_error.getMessage() + ", code:" + nc_error.getCode());

                } else if (time_out_name.equals("Discover Characteristic time out")) {

                    if (discover_characteristic_callback != null) {
                        discover_characteristic_callback.errorBlock(nc_error);
                    }
                    AppMethods.sendDebugText("error: " + nc_error.getMessage() + ", code:" + nc_error.getCode());

                } else if (time_out_name.equals("Discover services time out") || time_out_name.equals("Discover time out")) {

                    // "Discover time out" comes from discover() and "Discover services time out"
                    // from discoverServices(). Both answer discover_callback.
                    if (discover_callback != null) {
                        discover_callback.errorBlock(nc_error);
                    }
                    AppMethods.sendDebugText("error: " + nc_error.getMessage() + ", code:" + nc_error.getCode());
                }
            }
        };
    }

    //method for connection of device
    public void connectToDevice(NCDevice nc_device, CompleteCallback complete_callback, long connect_timeout, Context context) {

        AppMethods.sendDebugText("connecting...");

        // Stored for run(), which reads the peripheral, context and timeout on the new thread.
        this.bluetooth_device = nc_device.getPeripheral();
        this.complete_callback = complete_callback;
        // A gatt opened by an earlier connect that never came up is kept, so run() closes it.
        if (nc_device.getBluetoothGatt() != null)
            this.bluetooth_gatt = nc_device.getBluetoothGatt();
        this.connect_timeout = connect_timeout;
        // Later read, write and subscribe calls pass this context to BleCharacteristic, so they
        // rely on an earlier connectToDevice on this actor.
        this.context = context;
        this.nc_device = nc_device;

        // Any previous connect thread is interrupted before a new one starts. run() is
        // synchronized, so repeated connect calls don't run side by side, and each closes the gatt
        // the one before it opened.
        stopThread();
        startThread();
    }

    //method for disconnection of device
    public void disconnectDevice(NCDevice nc_device, CompleteCallback complete_callback) {
        AppMethods.sendDebugText("disconnecting...");

        this.bluetooth_gatt = nc_device.getBluetoothGatt();
        this.complete_callback = complete_callback;
        this.nc_device = nc_device;
        // The state is set before the gatt is checked. With no gatt, nothing is closed and the
        // callback gets "Device disconnected" (6).
        nc_device.setDevice_state("Disconnecting");

        try {
            if (bluetooth_gatt != null) {
                // Disconnect is followed by close, and the state and gatt are cleared here at once
                // rather than after a gatt_callback event.
                bluetooth_gatt.disconnect();
                bluetooth_gatt.close();

                this.nc_device.setIs_connected(false);
                this.nc_device.setDevice_state("Disconnected");
                this.nc_device.setBluetoothGatt(null);
                // complete_callback is called directly, without the null check that
                // sendSuccessBlock makes, so this method needs a callback.
                complete_callback.successBlock();
                AppMethods.sendDebugText("disconnected");
            } else {
                this.nc_device.setDevice_state("Disconnected");
                complete_callback.errorBlock(new NCError("Device disconnected", 6));
            }
        } catch (Exception ex) {
            // Any exception is reported with code 39 and its message. If disconnect or close
            // throws, the device state stays "Disconnecting".
            complete_callback.errorBlock(new NCError(ex.getMessage(), 39));
            AppMethods.sendDebugText("Disconnect error:" + ex.getMessage());
        }
    }

    //method for discover services of device
    public void discover(NCDevice nc_device, DiscoverServicesCallback discover_callback) {

        AppMethods.sendDebugText("discovering start");
        // Tells onServicesDiscovered to return every service and to store them on the device.
        this.action_type = "discover";
        this.bluetooth_gatt = nc_device.getBluetoothGatt();
        this.discover_callback = discover_callback;

        // The timer starts before discoverServices, because the reply stops it. A reply that came
        // first would otherwise be followed by a false timeout.
        startTimer(nc_device.getTimeout(), "Discover time out");
        bluetooth_gatt.discoverServices();
    }

    //method for discover given services of device
    public void discoverServices(NCDevice nc_device, ArrayList<UUID> service_uuids, DiscoverServicesCallback discover_callback) {

        AppMethods.sendDebugText("discovering services start");
        this.action_type = "discoverServices";
        this.bluetooth_gatt = nc_device.getBluetoothGatt();
        this.discover_callback = discover_callback;
        // Kept by reference and checked entry by entry when discovery answers.
        this.service_uuids = service_uuids;

        startTimer(nc_device.getTimeout(), "Discover services time out");
        bluetooth_gatt.discoverServices();
    }

    //method for discover characteristics of device
    public void discoverCharacteristics(NCDevice nc_device, UUID service_uuid, DiscoverChannelsCallback discover_characteristic_callback) {

        AppMethods.sendDebugText("discovering characteristics for " + service_uuid + " service of device " + nc_device.getPeripheral_uuid());
        this.action_type = "discoverCharacteristics";
        this.bluetooth_gatt = nc_device.getBluetoothGatt();
        this.discover_characteristic_callback = discover_characteristic_callback;
        this.service_uuid_for_char = service_uuid;

        startTimer(nc_device.getTimeout(), "Discover Characteristic time out");
        // Each discovery request runs a full discoverServices. Filtering by service or
        // characteristic happens in onServicesDiscovered.
        bluetooth_gatt.discoverServices();
    }

    //method for discover descriptors of device
    public void discoverDescriptor(NCDevice nc_device, UUID charUUID, DiscoverDescriptorCallback discover_descriptor_callback) {

        AppMethods.sendDebugText("discovering descriptors for" + charUUID + " characteristic of device " + nc_device.getPeripheral_uuid());
        this.action_type = "discoverDescriptor";
        this.bluetooth_gatt = nc_device.getBluetoothGatt();
        this.discover_descriptor_callback = discover_descriptor_callback;
        this.char_uuid_for_desc = charUUID;

        startTimer(nc_device.getTimeout(), "Discover descriptor time out");
        // The descriptor lookup runs when discovery answers, against the characteristic UUID
        // stored above.
        bluetooth_gatt.discoverServices();
    }

    //method for read characteristic value of device
    public void readValue(NCDevice nc_device, UUID serviceUUID, UUID charUUID, final ReadValueCallback get_value_callback) {

        AppMethods.sendDebugText("reading " + charUUID + " characteristic value of device " + nc_device.getPeripheral_uuid());
        this.action_type = "readValue";
        this.bluetooth_gatt = nc_device.getBluetoothGatt();
        this.get_value_callback = get_value_callback;

        NCError error = BleCharacteristic.readCharacteristic(context, nc_device.getBluetoothGatt(), serviceUUID, charUUID);
        // An error means the read could not be started. It is reported at once and no timer
        // starts. Otherwise the timer waits for onCharacteristicRead.
        if (error != null) {
            sendErrorBlockGetValue(error);
        } else {
            startTimer(nc_device.getTimeout(), "Read value time out");
        }
    }

    //method for read descriptor value of device
    public void readDescriptorValue(NCDevice nc_device, UUID serviceUUID, UUID charUUID, UUID descUUID, final ReadValueCallback get_value_callback) {

        AppMethods.sendDebugText("reading " + descUUID + " descriptor value of device " + nc_device.getPeripheral_uuid());
        this.action_type = "readDescriptorValue";
        this.bluetooth_gatt = nc_device.getBluetoothGatt();
        this.get_value_callback = get_value_callback;

        NCError error = BleCharacteristic.readDescriptorValue(context, nc_device.getBluetoothGatt(), serviceUUID, charUUID, descUUID);
        // Same pattern as readValue: an immediate error or a timer. The reply comes through
        // onDescriptorRead.
        if (error != null) {
            sendErrorBlockGetValue(error);
        } else {
            startTimer(nc_device.getTimeout(), "Read descriptor value time out");
        }
    }

    //method for write characteristic value of device
    public void write(NCDevice nc_device, UUID serviceUUID, UUID charUUID, byte[] data, boolean is_with_response, CompleteCallback complete_callback) {

        AppMethods.sendDebugText("writing value to " + charUUID + " characteristic of device " + nc_device.getPeripheral_uuid());
        this.action_type = "write";
        this.bluetooth_gatt = nc_device.getBluetoothGatt();
        this.complete_callback = complete_callback;

        NCError error = BleCharacteristic.writeCharcteristic(context, nc_device.getBluetoothGatt(), serviceUUID, charUUID, data, is_with_response);
        if (error != null) {
            sendErrorBlock(error);
        } else if (is_with_response) {
            startTimer(nc_device.getTimeout(), "write value time out");
        }
    }

    //method for write descriptor value of device
    public void writeDescriptorValue(NCDevice nc_device, UUID serviceUUID, UUID charUUID, UUID descUUID, byte[] data, CompleteCallback complete_callback) {

        AppMethods.sendDebugText("writing value to " + descUUID + " descriptor of device " + nc_device.getPeripheral_uuid());
        this.action_type = "writeDescriptorValue";
        this.bluetooth_gatt = nc_device.getBluetoothGatt();
        this.complete_callback = complete_callback;

        NCError error = BleCharacteristic.writeDescriptorValue(context, nc_device.getBluetoothGatt(), serviceUUID, charUUID, descUUID, data);
        if (error != null) {
            sendErrorBlock(error);
        } else {
            // onDescriptorWrite stops this timer and answers complete_callback.
            startTimer(nc_device.getTimeout(), "Write descriptor value time out");
        }
    }

    //method for subscribe characteristic or descriptor of device
    public void subscribe(NCDevice nc_device, UUID serviceUUID, UUID charUUID, UUID descUUID, boolean enable_notify, CompleteCallback complete_callback) {

        AppMethods.sendDebugText("subscribing value of " + descUUID + " descriptor of device " + nc_device.getPeripheral_uuid());
        this.action_type = "subscribe";
        this.bluetooth_gatt = nc_device.getBluetoothGatt();
        this.complete_callback = complete_callback;

        // enable_notify decides the value written. The outcome arrives through onDescriptorWrite,
        // the same path as writeDescriptorValue.
        NCError error = BleCharacteristic.setDescriptorValue(context, nc_device.getBluetoothGatt(), serviceUUID, charUUID, descUUID, enable_notify);
        if (error != null) {
            sendErrorBlock(error);
        } else {
            startTimer(nc_device.getTimeout(), "Subscribe time out");
        }
    }


    // BluetoothGattCallback for connection, disconnection, get values and write values related callbacks
    public BluetoothGattCallback gatt_callback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            AppMethods.sendDebugText("BluetoothGattCallback==> onConnectionStateChange status: " + status + ", newState: " + newState + ", NCDevice: " + gatt.getDevice().getAddress());

            // Every state change ends the pending timeout, which during connect is the connection
            // timeout.
            stoptimertask();
            // The gatt in the event replaces the device's, so later requests use the handle the
            // stack reports.
            nc_device.setBluetoothGatt(gatt);

            if (newState == BluetoothGatt.STATE_CONNECTED) {

                nc_device.setIs_connected(true);
                nc_device.setDevice_state("Connected");

                // complete_callback is whatever was set last. Right after connectToDevice it is
                // the connect callback.
                sendSuccessBlock();
                AppMethods.sendDebugText("BluetoothGattCallback onConnectionStateChange: STATE_CONNECTED");

                sendConnectDisconnectObserver(true);
                // Asked again now that the link is up; like the request in run(), only from API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                // RSSI polling starts only on this branch, after the observers have been told.
                startTimerRssi();

            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {

                nc_device.setIs_connected(false);
                nc_device.setDevice_state("Disconnected");

                // The stack's status becomes the error code. Even a clean disconnect,
                // GATT_SUCCESS, goes to errorBlock rather than successBlock.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    sendErrorBlock(new NCError("Programmatically disconnected", status)); //for successfully disconnected
                } else if (status == 8) {
                    sendErrorBlock(new NCError("Device went out of range", status)); //for when device out of range
                } else if (status == 19) {
                    sendErrorBlock(new NCError("Disconnected by device", status)); //for when device disconnected on its side
                } else if (status == 22) {
                    sendErrorBlock(new NCError("Issue with bond", status));
                } else if (status == 133 || status == 62) {
                    sendErrorBlock(new NCError("Device not found", status));
                } else {
                    sendErrorBlock(new NCError("Device disconnected", status)); //for any other disconnected we will get here
                }

                sendConnectDisconnectObserver(false);
                AppMethods.sendDebugText("BluetoothGattCallback onConnectionStateChange: STATE_DISCONNECTED, status: " + status);
                // Stops the RSSI polling started when the link came up.
                stoptimerRssi(nc_device.rssi_timer);

            } else {

                // Any state other than connected or disconnected is handled as a disconnect,
                // reported with code = raw status.
                nc_device.setIs_connected(false);
                nc_device.setDevice_state("Disconnected");

                sendErrorBlock(new NCError("Device disconnected", status));
                sendConnectDisconnectObserver(false);
                AppMethods.sendDebugText("BluetoothGattCallback onConnectionStateChange: STATE_DISCONNECTED, status: " + status);
                stoptimerRssi(nc_device.rssi_timer);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            AppMethods.sendDebugText("BluetoothGattCallback==> onServicesDiscovered status: " + status + ", NCDevice: " + gatt.getDevice().getAddress());

            nc_device.setBluetoothGatt(gatt);

            // Stops the discovery timeout before routing, so a late timer cannot also report this
            // request.
            stoptimertask();

            if (status == BluetoothGatt.GATT_SUCCESS) {
                AppMethods.sendDebugText("Service discovered success");
                nc_device.setBluetoothGatt(gatt);

                if (action_type.equals("discover")) {

                    // Stores the full service list on the device and returns it.
                    nc_device.setServices((ArrayList<BluetoothGattService>) gatt.getServices());
                    discover_callback.successBlock(gatt.getServices());

                } else if (action_type.equals("discoverCharacteristics")) {

                    // isFind holds the index of the matching service. UUIDs are compared as
                    // lowercase strings, and only the first match is used.
                    int isFind = -1;
                    ArrayList<BluetoothGattCharacteristic> charList = new ArrayList<>();
                    for (int s = 0; s < gatt.getServices().size(); s++) {

                        if (gatt.getServices().get(s).getUuid().toString().toLowerCase().equals(service_uuid_for_char.toString().toLowerCase())) {
                            isFind = s;
                            charList.addAll(gatt.getServices().get(s).getCharacteristics());
                            // Replaces the device's characteristics with those of this service
                            // only.
                            nc_device.setCharacteristics(charList);
                            discover_characteristic_callback.successBlock(charList);
                            break;
                        }
                    }

                    if (isFind == -1) {
                        discover_characteristic_callback.errorBlock(new NCError("No characteristics found for " + service_uuid_for_char.toString(), 8));
                    }

                } else if (action_type.equals("discoverServices")) {

                    ArrayList<BluetoothGattService> services = new ArrayList<>();
                    // services starts empty and is passed to each check, and whatever it holds
                    // afterwards is stored and returned. The first missing UUID fails the request
                    // with code 7 and returns without storing. An empty service_uuids succeeds
                    // with an empty list.
                    for (int us = 0; us < service_uuids.size(); us++) {
                        if (!AppMethods.isContainServiceList(gatt.getServices(), service_uuids.get(us).toString(), services)) {
                            discover_callback.errorBlock(new NCError(service_uuids.get(us).toString() + " service not found", 7));
                            return;
                        }
                    }

                    nc_device.setServices(services);
                    discover_callback.successBlock(services);

                } else if (action_type.equals("discoverDescriptor")) {

                    int isFind = -1;
                    // Services are searched in order. The first characteristic whose UUID matches
                    // ends both loops, so a UUID found in two services resolves to the first.
                    for (int s = 0; s < gatt.getServices().size(); s++) {

                        ArrayList<BluetoothGattCharacteristic> charList = new ArrayList<>();
                        charList.addAll(gatt.getServices().get(s).getCharacteristics());

                        for (int c = 0; c < charList.size(); c++) {

                            if (charList.get(c).getUuid().toString().toLowerCase().equals(char_uuid_for_desc.toString().toLowerCase())) {
                                isFind = c;

                                ArrayList<BluetoothGattDescriptor> descList = new ArrayList<>();
                                descList.addAll(charList.get(c).getDescriptors());

                                // A characteristic that is found but has no descriptors fails with
                                // code 35. One that is not found fails with code 8 below.
                                if (descList.size() == 0) {
                                    discover_descriptor_callback.errorBlock(new NCError("No any descriptor found for " + char_uuid_for_desc.toString(), 35));
                                    AppMethods.sendDebugText("No any descriptor found for " + char_uuid_for_desc.toString());
                                } else {
                                    discover_descriptor_callback.successBlock(descList);
                                }
                                break;
                            }
                        }

                        if (isFind != -1) {
                            break;
                        }
                    }

                    if (isFind == -1) {
                        discover_descriptor_callback.errorBlock(new NCError(char_uuid_for_desc.toString() + " characteristic not found", 8));
                        AppMethods.sendDebugText(char_uuid_for_desc.toString() + " characteristic not found");
                    }
                }

            } else {

                AppMethods.sendDebugText("Service discovered fail");

                // Failed discovery goes to the callback of the request that started it.
                NCError error = new NCError("Service discover fail", 38);
                if (action_type.equals("discoverCharacteristics")) {
                    discover_characteristic_callback.errorBlock(error);
                } else if (action_type.equals("discoverDescriptor")) {
                    discover_descriptor_callback.errorBlock(error);
                } else {
                    discover_callback.errorBlock(error);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            AppMethods.sendDebugText("BluetoothGattCallback==> onCharacteristicRead status: " + status + ", NCDevice: " + gatt.getDevice().getAddress() + ", characteristic: " + characteristic.getUuid() + ", data: " + Arrays.toString(characteristic.getValue()));

            nc_device.setBluetoothGatt(gatt);
            stoptimertask();

            // get_value_callback is called without a null check, so a read reply relies on an
            // earlier readValue on this actor. Read observers hear about every reply.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                byte[] data_recv = characteristic.getValue();
                get_value_callback.successBlock(data_recv);
                sendReadObserver(characteristic, data_recv, null);

            } else {

                NCError error = AppMethods.getErrorOfBluetoothGatt(status);
                sendErrorBlockGetValue(error);
                sendReadObserver(characteristic, null, error);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            AppMethods.sendDebugText("BluetoothGattCallback==> onCharacteristicWrite status: " + status + ", NCDevice: " + gatt.getDevice().getAddress() + ", characteristic: " + characteristic.getUuid() + ", data: " + Arrays.toString(characteristic.getValue()));

            nc_device.setBluetoothGatt(gatt);
            stoptimertask();

            // Success goes to complete_callback, and write observers get the characteristic's
            // current value.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendSuccessBlock();
                sendwriteObserver(characteristic, characteristic.getValue(), null);
            } else {
                NCError error = AppMethods.getErrorOfBluetoothGatt(status);
                sendErrorBlock(error);
                sendwriteObserver(characteristic, null, error);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            AppMethods.sendDebugText("BluetoothGattCallback==> onCharacteristicChanged " + " NCDevice: " + gatt.getDevice().getAddress() + ", characteristic: " + characteristic.getUuid() + ", data: " + Arrays.toString(characteristic.getValue()));

            // Notifications touch neither the timer nor any request callback. They reach only the
            // read observers, with a null error.
            nc_device.setBluetoothGatt(gatt);

            byte[] data_recv = characteristic.getValue();
            sendReadObserver(characteristic, data_recv, null);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            AppMethods.sendDebugText("BluetoothGattCallback==> onDescriptorRead status: " + status + ", " + " NCDevice: " + gatt.getDevice().getAddress() + ", descriptor: " + descriptor.getUuid() + ", data: " + Arrays.toString(descriptor.getValue()));

            nc_device.setBluetoothGatt(gatt);
            stoptimertask();

            // Unlike characteristic reads, descriptor reads are not passed to read observers.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                byte[] data_recv = descriptor.getValue();
                get_value_callback.successBlock(data_recv);

            } else {

                sendErrorBlockGetValue(AppMethods.getErrorOfBluetoothGatt(status));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            AppMethods.sendDebugText("BluetoothGattCallback==> onDescriptorWrite status: " + status + ", " + " NCDevice: " + gatt.getDevice().getAddress() + ", descriptor: " + descriptor.getUuid() + ", data: " + Arrays.toString(descriptor.getValue()));

            nc_device.setBluetoothGatt(gatt);
            stoptimertask();

            // This answers both writeDescriptorValue and subscribe, since both write a descriptor
            // and share complete_callback.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendSuccessBlock();
            } else {
                sendErrorBlock(AppMethods.getErrorOfBluetoothGatt(status));
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            AppMethods.sendDebugText("BluetoothGattCallback==> onReadRemoteRssi status: " + status + ", " + " NCDevice: " + gatt.getDevice().getAddress() + ", rssi: " + rssi);

            // Readings build up until ten are stored, then the average is saved and the list
            // restarts. For example, readings 1 to 10 give one average, and reading 11 starts a
            // new list. A failed read is not stored, and observers get its error instead.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                sendRssiObserver(rssi, AppMethods.getErrorOfBluetoothGatt(status));
                return;
            }
            // rssi_list lives on the NCDevice, so the count toward ten carries over across calls
            // on that device.
            nc_device.rssi_list.add(rssi);

            if (nc_device.rssi_list.size() >= 10) {
                nc_device.setAverage_rssi(AppMethods.getAverageRssi(nc_device.rssi_list));
                nc_device.rssi_list = new ArrayList<>();
            }

            sendRssiObserver(rssi, null);
        }
    };

    /**
     * run() is synchronized on this actor, so a second connect thread waits until the first run()
     * returns. run() returns right after connectGatt, and the connection itself finishes in
     * gatt_callback.
     */
    @Override
    public synchronized void run() {

        // The timer starts before the null-device check, so with no peripheral the call still ends
        // in a connection timeout on complete_callback, unless the timeout is -1.
        startTimer(connect_timeout, "Connection time out");

        if (bluetooth_device == null) {
            return;
        }

        try {
            // Releases the handle kept from an earlier connect before a new one is opened. A
            // failure to close is only printed, and the connect goes on.
            if (bluetooth_gatt != null) {
                bluetooth_gatt.close();
                bluetooth_gatt = null;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // From API 23 the LE transport is requested explicitly, and older versions use the
        // three-argument overload. autoConnect is false, so the stack tries a direct connection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetooth_gatt = bluetooth_device.connectGatt(context, false, gatt_callback, BluetoothDevice.TRANSPORT_LE);
        } else {
            bluetooth_gatt = bluetooth_device.connectGatt(context, false, gatt_callback);
        }

        // Set after connectGatt returns. gatt_callback later changes it to Connected or
        // Disconnected.
        nc_device.setDevice_state("Connecting");

        // requestConnectionPriority exists from API 21. Before the link is up the stack may refuse
        // it, so it is asked again once connected. Failures are only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                BluetoothGatt gatt = bluetooth_gatt;
                if (gatt != null) {
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
