/*
 * Runs one BLE scan for NCBluetoothManager on a worker thread and reports what it finds. startScan
 * first checks that Bluetooth, BLE support, location permission and location are all available. It
 * then stores the filter, mode and duration and starts run on a new thread, which starts the
 * platform scanner and sets a timer that later calls stopScan. Each advertisement goes to every
 * registered ScanningObserver and to the per-scan ScaningCallback. Start and stop events go only
 * to the observers, and errors go only to the callback. The scanner callback, the timer thread and
 * the caller all read or change is_scanning, timer and the MAC list.
 */
package com.zalbebex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.annotation.RequiresApi;

import com.zalbebex.NCBluetoothManager;
import com.zalbebex.R;
import com.zalbebex.model.NCDevice;
import com.zalbebex.model.NCError;
import com.zalbebex.observer.ScaningCallback;
import com.zalbebex.util.AppMethods;
import com.zalbebex.util.ChekPermission;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ScanDeviceActor implements Runnable {
    private Thread thread = null;
    private BluetoothLeScanner bt_scanner = null;
    private BluetoothManager bt_manager = null;
    private BluetoothAdapter bt_adapter = null;
    private Context context = null;
    private ArrayList<ParcelUuid> service_uuids = null;
    private boolean active_searching = false;
    /**
     * Scan length in seconds; startTimer multiplies it by 1000.
     */
    private long duration = 50;
    private Timer timer = null;
    private TimerTask timer_task = null;
    /**
     * Set to true by the first scan result, not by starting the scan, and cleared by stopScan. So
     * getisScnning stays false during a scan that has found nothing yet.
     */
    private boolean is_scanning = false;
    private ScaningCallback scan_callback = null;
    /**
     * MAC addresses already reported in active mode. run replaces it with an empty list for each
     * new scan.
     */
    private ArrayList<String> scanned_mac_list = new ArrayList<>();

    public ScanDeviceActor(Context context) {
        this.context = context;
    }

    private void sendScanCallback(NCDevice device) {
        // Observers are notified before the per-scan callback, in the order they registered.
        for (int i = 0; i < NCBluetoothManager.s_scanning_observer_arraylist.size(); i++) {
            NCBluetoothManager.s_scanning_observer_arraylist.get(i).deviceDiscovered(device);
        }
        if (scan_callback != null)
            scan_callback.scanBlock(device);

        AppMethods.sendDebugText("scanCallback: " + device.getAdvertisement_data().toString());
    }

    private void sendStartStopToObserver(boolean onStart) {
        for (int i = 0; i < NCBluetoothManager.s_scanning_observer_arraylist.size(); i++) {
            NCBluetoothManager.s_scanning_observer_arraylist.get(i).scanningEvent(onStart);
        }
        AppMethods.sendDebugText("isScanStart: " + onStart);
    }

    private void sendErrorCallback(NCError e) {
        if (scan_callback != null)
            scan_callback.errorBlock(e);
        AppMethods.sendDebugText("error: " + e.getMessage() + ", code:" + e.getCode());
        // An error ends the scan attempt: the stop timer is cancelled and the worker thread is
        // interrupted. The platform scanner itself is not told to stop here.
        stoptimertask();
        stopThread();
    }

    private void startTimer() {
        stoptimertask();
        timer = new Timer();
        initializeTimerTask();
        // The first run comes after duration seconds. The task stops the scan and cancels the
        // timer, so the period never fires a second time. For example, a duration of 10 schedules
        // the stop at 10000 ms.
        timer.schedule(timer_task, duration * 1000,
                duration * 1000);
    }

    private void stoptimertask() {
        try {
            // The field is read once into a local, so the null check and the cancel act on the
            // same timer even if another thread clears the field in between.
            Timer tempTimer = timer;
            if (tempTimer != null) {
                tempTimer.cancel();
                timer = null;
            }
        } catch (Exception e) {
        }
    }

    private void initializeTimerTask() {
        timer_task = new TimerTask() {
            @Override
            public void run() {
                stopScan();
                stoptimertask();
            }
        };
    }

    public boolean getisScnning() {
        return is_scanning;
    }

    public void startThread() {
        Thread tempThread = new Thread(this);
        thread = tempThread;
        tempThread.start();
    }

    public void stopThread() {
        Thread tempThread = thread;
        if (tempThread != null) {
            thread = null;
            tempThread.interrupt();
        }
    }

    //region BLE functionality

    private ScanCallback bt_scan_callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            AppMethods.sendDebugText("onScanResult: address" + result.getDevice().getAddress() +
                    ", name:" + result.getScanRecord().getDeviceName());
            is_scanning = true;
            BluetoothDevice device = result.getDevice();
            if (device != null) {
                // In active mode each address is reported once per scan. Otherwise every
                // advertisement is passed on, including repeats from the same device with a new
                // RSSI.
                if (active_searching) {
                    if (!scanned_mac_list.contains(device.getAddress())) {
                        scanned_mac_list.add(device.getAddress());
                        sendScanCallback(new NCDevice(result,
                                result.getScanRecord().getDeviceName(), device,
                                device.getAddress(), result.getRssi()));
                    }
                } else {
                    sendScanCallback(new NCDevice(result,
                            result.getScanRecord().getDeviceName(), device,
                            device.getAddress(), result.getRssi()));
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Each known failure code gets its own explanatory text, and the platform's code
            // becomes the NCError code.
            if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
                sendErrorCallback(new NCError(context.getString(R.string.error_scan_already_started)
                        + ": " + "Fails to start scan as BLE scan with the same settings " +
                        "is already started by the app.", errorCode));
            } else if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                sendErrorCallback(new NCError(context.getString(R.string.error_scan_already_started)
                        + ": " + "Fails to start scan as app cannot be registered", errorCode));
            } else if (errorCode == SCAN_FAILED_INTERNAL_ERROR) {
                sendErrorCallback(new NCError(context.getString(R.string.error_scan_already_started)
                        + ": " + "Fails to start scan due an internal error", errorCode));
            } else if (errorCode == SCAN_FAILED_FEATURE_UNSUPPORTED) {
                sendErrorCallback(new NCError(context.getString(R.string.error_scan_already_started)
                        + ": " + "Fails to start power optimized scan as this " +
                        "feature is not supported.", errorCode));
            } else {
                sendErrorCallback(new NCError(context.getString(R.string.error_scan_already_started),
                        errorCode));
            }
        }
    };

    //endregion

    //region USER FUNCTIONS

    public void startScan(ArrayList<ParcelUuid> serviceUUIDs, boolean is_active, long durationSecond,
                          ScaningCallback callback) {
        scan_callback = callback;
        // The checks run in this order, and only the first failure is reported, with code 1, 30,
        // 31 or 32. In that case nothing is stored and no thread is started.
        if (!ChekPermission.checkBluetoothOnOff(context)) {
            sendErrorCallback(new NCError("Bluetooth is not active", 1));
        } else if (!ChekPermission.checkBleSupport(context)) {
            sendErrorCallback(new NCError("BLE not supported in this device", 30));
        } else if (!ChekPermission.checkLocationPermission(context)) {
            sendErrorCallback(new NCError("Location permission access denied", 31));
        } else if (!ChekPermission.isLocationOn(context)) {
            sendErrorCallback(new NCError("Location is not active, Need to on location for scan BLE device",
                    32));
        } else {
            service_uuids = serviceUUIDs;
            active_searching = is_active;
            duration = durationSecond;

            // Any earlier worker is interrupted before a new one starts.
            stopThread();
            startThread();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void stopScan() {
        is_scanning = false;
        try {
            // Stopping needs Bluetooth to still be on and a scanner obtained by run. Otherwise
            // only the flag and the timer are reset, and the observers get no stop event.
            if (bt_adapter.isEnabled()) {
                if (bt_scanner != null) {
                    // Pending batched results are delivered to bt_scan_callback before the scan
                    // is stopped.
                    bt_scanner.flushPendingScanResults(bt_scan_callback);
                    bt_scanner.stopScan(bt_scan_callback);
                    stopThread();
                    sendStartStopToObserver(false);
                    AppMethods.sendDebugText("scanning stopped");
                }
            }
        } catch (Exception e) {
        }
        stoptimertask();
    }
    //endregion

    @Override
    public void run() {
        // Any scan still running on this actor is stopped first, so bt_scan_callback is not
        // started on the scanner a second time.
        stopScan();
        scanned_mac_list = new ArrayList<>();
        // The adapter and scanner are fetched here on the worker thread, so stopScan cannot reach
        // the scanner until run has got this far.
        bt_manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bt_adapter = bt_manager.getAdapter();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bt_scanner = bt_adapter.getBluetoothLeScanner();
            ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
            // Low-latency scanning with every matching advertisement is requested. Removing
            // repeats is left to onScanResult.
            scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            scanSettingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);

            ArrayList<ScanFilter> filters = new ArrayList<>();
            // One ScanFilter is built per UUID, and the scanner reports a device that matches any
            // of them. A null or empty list leaves filters empty, so every advertiser is reported.
            if (service_uuids != null && service_uuids.size() > 0) {
                for (int i = 0; i < service_uuids.size(); i++) {
                    ScanFilter sf = new ScanFilter.Builder()
                            .setServiceUuid(service_uuids.get(i))
                            .build();
                    filters.add(sf);
                }
            }
            // getBluetoothLeScanner returns null when Bluetooth is off, which is reported here as
            // code 33.
            if (bt_scanner != null) {
                bt_scanner.startScan(filters, scanSettingsBuilder.build(), bt_scan_callback);
                AppMethods.sendDebugText("scanning stated");
                sendStartStopToObserver(true);
                startTimer();
            } else {
                sendErrorCallback(new NCError("BLE scanner is null", 33));
            }
        } else {
            // Below Lollipop the LE scanner API is not available, so code 30 is reported instead.
            sendErrorCallback(new NCError(context.getString(R.string.error_ble_not_supported),
                    30));
        }

    }
}
