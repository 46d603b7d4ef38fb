/*
 * Queues, in arrival order, everything the SDK hands to a caller's callbacks, so the test thread
 * can block for it. Every successBlock and errorBlock of the five callback interfaces puts its
 * argument on one shared queue, and scanBlock puts the device there too. descriptors() returns a
 * separate object that feeds the same queue. Tests pass one instance to many calls and take
 * results with next() or error(code) in the order the SDK produced them.
 */
package com.zalbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.zalbebex.model.NCDevice;
import com.zalbebex.model.NCError;
import com.zalbebex.observer.CompleteCallback;
import com.zalbebex.observer.DiscoverChannelsCallback;
import com.zalbebex.observer.DiscoverDescriptorCallback;
import com.zalbebex.observer.DiscoverServicesCallback;
import com.zalbebex.observer.ReadValueCallback;
import com.zalbebex.observer.ScaningCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records, in order, what the SDK hands to a caller's callback, for the test thread to take. */
public class Outcome implements CompleteCallback, ReadValueCallback, DiscoverServicesCallback,
        DiscoverChannelsCallback, ScaningCallback {
    public static final String SUCCESS = "success";
    /**
     * Unbounded and blocking: SDK threads add to it while next() waits on the test thread.
     */
    private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();

    public void successBlock() {
        queue.add(SUCCESS);
    }

    public void successBlock(byte[] value) {
        queue.add(value);
    }

    public void successBlock(List<BluetoothGattService> services) {
        queue.add(services);
    }

    public void successBlock(ArrayList<BluetoothGattCharacteristic> characteristics) {
        queue.add(characteristics);
    }

    public void scanBlock(NCDevice device) {
        queue.add(device);
    }

    public void errorBlock(NCError error) {
        queue.add(error);
    }

    /** A descriptor callback feeding the same queue (its successBlock erases like the channels one). */
    public DiscoverDescriptorCallback descriptors() {
        // A separate anonymous object is used because one class cannot declare both ArrayList
        // successBlock overloads; sharing the queue keeps all results in one order.
        return new DiscoverDescriptorCallback() {
            public void successBlock(ArrayList<BluetoothGattDescriptor> descriptors) {
                queue.add(descriptors);
            }

            public void errorBlock(NCError error) {
                queue.add(error);
            }
        };
    }

    /** The next result, waiting up to 5 s for it. */
    @SuppressWarnings("unchecked")
    public <T> T next() {
        try {
            // Waits at most 5 s, and a null from poll fails the test with that message. The
            // unchecked cast only fails where the caller assigns the result to the wrong type.
            Object result = queue.poll(5, TimeUnit.SECONDS);
            assertNotNull("no callback within 5 s", result);
            return (T) result;
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The next result is an error with this code; its message is returned. */
    public String error(int code) {
        // The cast to NCError throws ClassCastException if the next result is a success; the
        // message is returned for the caller to compare.
        NCError error = next();
        assertEquals(code, error.getCode());
        return error.getMessage();
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }
}
