/*
 * Receives each RSSI reading for a device, together with an NCError parameter.
 */
package com.zalbebex.observer;

import com.zalbebex.model.NCDevice;
import com.zalbebex.model.NCError;

public interface RSSIObserver {
    void didReadRSSI(NCDevice device, int rssi, NCError error);
}
