/*
 * Notified with the NCDevice whenever its link comes up or goes down.
 */
package com.zalbebex.observer;

import com.zalbebex.model.NCDevice;

public interface ConnectionObserver {
    void connected(NCDevice device);

    void disconnected(NCDevice device);
}
