package com.zalbebex;

import android.content.Context;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;

import com.zalbebex.ble.ScanDeviceActor;
import com.zalbebex.observer.ConnectionObserver;
import com.zalbebex.observer.LogObserver;
import com.zalbebex.observer.RSSIObserver;
import com.zalbebex.observer.ReadValueObserver;
import com.zalbebex.observer.ScaningCallback;
import com.zalbebex.observer.ScanningObserver;
import com.zalbebex.observer.WriteValueObserver;
import com.zalbebex.util.AppMethods;
import com.zalbebex.util.ChekPermission;

import java.util.ArrayList;

/**
 * Entry point of the SDK. One instance is created up front and shared by every caller. All
 * observer lists are static, so registrations are shared across the whole process.
 */
public class NCBluetoothManager {
    private static NCBluetoothManager shared_instance = new NCBluetoothManager();

    /**
     * Holds whichever context was passed last. The check methods and every new scan actor read it
     * from here.
     */
    private static Context context = null;

    /**
     * Scan actors walk these lists by index when they notify, so an observer added twice is
     * notified twice.
     */
    public static ArrayList<ScanningObserver> s_scanning_observer_arraylist = new ArrayList<>();
    public static ArrayList<LogObserver> s_log_observer_arraylist = new ArrayList<>();

    public static ArrayList<ConnectionObserver> s_connection_observer_arraylist = new ArrayList<>();
    public static ArrayList<ReadValueObserver> s_read_value_observer_arraylist = new ArrayList<>();
    public static ArrayList<WriteValueObserver> s_write_value_observer_arraylist = new ArrayList<>();
    public static ArrayList<RSSIObserver> s_rssi_observer_arraylist = new ArrayList<>();

    private ScanDeviceActor scan_device_actor = null;

    /**
     * @param mContext
     * @return object - return instance for SDK class.
     * stores the passed activity/ application context for later use.
     */
    public static NCBluetoothManager sharedInstance(@NonNull Context mContext) {
        // A null context is rejected here before it can replace the stored one.
        AppMethods.checkNull(mContext, "Context");
        // Each call overwrites the context for every user of the shared instance, and the
        // reference stays held in this static field.
        context = mContext;
        return shared_instance;
    }

    //region USER FUNCTIONS

    /**
     * need for check bluetooth is on or off to connect external device and scanning process.
     * @return true or false depending on bluetooth "On" or "Off"
     */
    public boolean isBluetoothON() {
        return ChekPermission.checkBluetoothOnOff(context);
    }

    /**
     * checking BLE supported in device or not.
     * @return true if supported else not supported.
     */
    public boolean isBLESupported() {
        return ChekPermission.checkBleSupport(context);
    }

    /**
     * it is for scanning ble device for connect to app.
     * @param service_uuid_arraylist - need to pass service UUID list for scan only this service
     *                               advertised peripherals in list.
     *                               if want to scan all services then pass null.
     * @param is_active
     * @param scan_duration
     * @param scan_callback
     */
    public void startScan(ArrayList<ParcelUuid> service_uuid_arraylist,
                          boolean is_active, long scan_duration,
                          @NonNull ScaningCallback scan_callback) {
        AppMethods.checkNull(scan_callback, "ScanningCallback");
        // A previous scan still running is stopped first. Every call then builds a fresh actor in
        // its place, so stopScan and isScanning reach the most recent scan.
        if (isScanning())
            stopScan();
        scan_device_actor = new ScanDeviceActor(context);
        // Failures such as Bluetooth off or missing location permission come back through
        // scan_callback, never as a return value or exception.
        scan_device_actor.startScan(service_uuid_arraylist, is_active, scan_duration,
                scan_callback);
    }

    /**
     * stopped scanning if scanning process started.
     */
    public void stopScan() {
        if (scan_device_actor != null)
            scan_device_actor.stopScan();
    }

    /**
     * checked is scanning going on or not.
     * @return wheater true if scanning going on.
     */
    public boolean isScanning() {
        // False if no scan was ever started. It becomes true only once the first advertisement
        // arrives, not when startScan is called.
        return scan_device_actor != null ? scan_device_actor.getisScnning() : false;
    }


    //region OBSERVER REGISTER AND UN-REGISTER

    /**
     * register for listen event functions for scanning manager.
     * @param scanning_observer
     */
    public void register(@NonNull ScanningObserver scanning_observer) {
        AppMethods.checkNull(scanning_observer, "ScanningObserver");
        // No duplicate check: the same observer registered twice receives each event twice.
        s_scanning_observer_arraylist.add(scanning_observer);
    }

    /**
     * un-register for listen event functions for scanning manager.
     * @param scanning_observer
     */
    public void unregister(@NonNull ScanningObserver scanning_observer) {
        AppMethods.checkNull(scanning_observer, "ScanningObserver");
        if (s_scanning_observer_arraylist != null) {
            // Removes only the first occurrence, so an observer registered twice needs two calls.
            if (s_scanning_observer_arraylist.contains(scanning_observer))
                s_scanning_observer_arraylist.remove(scanning_observer);
        }
    }

    /**
     * register for listen event functions for logger.
     * @param logObserver
     */
    public void register(@NonNull LogObserver logObserver) {
        AppMethods.checkNull(logObserver, "LogObserver");
        s_log_observer_arraylist.add(logObserver);
    }

    /**
     * un-register for listen event functions for logger.
     * @param logObserver
     */
    public void unregister(@NonNull LogObserver logObserver) {
        AppMethods.checkNull(logObserver, "LogObserver");
        if (s_log_observer_arraylist != null) {
            if (s_log_observer_arraylist.contains(logObserver))
                s_log_observer_arraylist.remove(logObserver);
        }
    }

    /**
     * register for listen event functions for connection process.
     * @param connection_observer
     */
    public void register(@NonNull ConnectionObserver connection_observer) {
        AppMethods.checkNull(connection_observer, "ConnectionObserver");
        s_connection_observer_arraylist.add(connection_observer);
    }

    /**
     * un-register for listen event functions for connection process.
     * @param connection_observer
     */
    public void unregister(@NonNull ConnectionObserver connection_observer) {
        AppMethods.checkNull(connection_observer, "ConnectionObserver");
        if (s_connection_observer_arraylist != null) {
            if (s_connection_observer_arraylist.contains(connection_observer))
                s_connection_observer_arraylist.remove(connection_observer);
        }
    }

    /**
     * register for Read Value operation.
     * @param read_value_observer
     */
    public void register(@NonNull ReadValueObserver read_value_observer) {
        AppMethods.checkNull(read_value_observer, "ReadValueObserver");
        s_read_value_observer_arraylist.add(read_value_observer);
    }

    /**
     * un-register for Read Value operation.
     * @param read_value_observer
     */
    public void unregister(@NonNull ReadValueObserver read_value_observer) {
        AppMethods.checkNull(read_value_observer, "ReadValueObserver");
        if (s_read_value_observer_arraylist != null) {
            if (s_read_value_observer_arraylist.contains(read_value_observer))
                s_read_value_observer_arraylist.remove(read_value_observer);
        }
    }

    /**
     * register for listen event functions for write value operation.
     * @param write_value_observer
     */
    public void register(@NonNull WriteValueObserver write_value_observer) {
        AppMethods.checkNull(write_value_observer, "WriteValueObserver");
        s_write_value_observer_arraylist.add(write_value_observer);
    }

    /**
     * un-register for listen event functions for write value operation.
     * @param write_value_observer
     */
    public void unregister(@NonNull WriteValueObserver write_value_observer) {
        AppMethods.checkNull(write_value_observer, "WriteValueObserver");
        if (s_write_value_observer_arraylist != null) {
            if (s_write_value_observer_arraylist.contains(write_value_observer))
                s_write_value_observer_arraylist.remove(write_value_observer);
        }
    }

    /**
     * register for listen event functions for rssi.
     * @param rssi_observer
     */
    public void register(@NonNull RSSIObserver rssi_observer) {
        AppMethods.checkNull(rssi_observer, "RSSIObserver");
        s_rssi_observer_arraylist.add(rssi_observer);
    }

    /**
     * un-register for listen event functions for rssi.
     * @param rssi_observer
     */
    public void unregister(@NonNull RSSIObserver rssi_observer) {
        AppMethods.checkNull(rssi_observer, "RSSIObserver");
        if (s_rssi_observer_arraylist != null) {
            if (s_rssi_observer_arraylist.contains(rssi_observer))
                s_rssi_observer_arraylist.remove(rssi_observer);
        }
    }

}
