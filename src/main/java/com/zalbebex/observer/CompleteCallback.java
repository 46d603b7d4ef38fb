/*
 * Reports an operation's end: successBlock with no value, or errorBlock with an NCError.
 */
package com.zalbebex.observer;

import com.zalbebex.model.NCError;

public interface CompleteCallback {
    void successBlock();

    void errorBlock(NCError error);
}
