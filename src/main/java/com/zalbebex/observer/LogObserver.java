/*
 * Receives the SDK's debug text, one string per message.
 */
package com.zalbebex.observer;

public interface LogObserver {
    void debug(String text);
}
