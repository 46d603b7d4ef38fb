/*
 * Receives each device a caller's scan reports, or the scan's NCError.
 */
package com.zalbebex.observer;

import com.zalbebex.model.NCDevice;
import com.zalbebex.model.NCError;

public interface ScaningCallback {
    void scanBlock(NCDevice device);

    void errorBlock(NCError error);
}
