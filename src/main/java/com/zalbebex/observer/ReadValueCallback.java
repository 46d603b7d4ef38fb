/*
 * Receives the bytes a single read returns, or the NCError on failure.
 */
package com.zalbebex.observer;

import com.zalbebex.model.NCError;

public interface ReadValueCallback {
    void successBlock(byte[] value);

    void errorBlock(NCError error);
}
