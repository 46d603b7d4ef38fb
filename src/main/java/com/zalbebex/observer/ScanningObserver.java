/*
 * Told of each discovered device and of a scan starting or stopping.
 */
package com.zalbebex.observer;

import com.zalbebex.model.NCDevice;

public interface ScanningObserver {
    void deviceDiscovered(NCDevice device);

    void scanningEvent(boolean is_started);
}
