/*
 * Checks and starts single GATT operations on a connected peripheral: reading and writing
 * characteristics, reading and writing descriptors, and switching notifications or indications on
 * and off. Each operation first asks canReadWrite whether the gatt handle exists and its device is
 * connected. It then looks up the service, the characteristic and, where needed, the descriptor by
 * UUID, and passes the request to BluetoothGatt. The result is null when the request was accepted
 * for sending. Otherwise it is an NCError whose code shows which step refused. The value itself
 * arrives later through the app's BluetoothGattCallback.
 */
package com.zalbebex.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.zalbebex.model.NCError;
import com.zalbebex.util.AppMethods;
import com.zalbebex.util.ChekPermission;

import java.util.UUID;

/**
 * class for read, write and notify of characteristic and descriptor and return error with specific
 * code.
 */
public class BleCharacteristic {

    /**
     * read characteristic api and return error if any.
     * @param context
     * @param bt_gatt
     * @param service_uuid
     * @param characteristic_uuid
     * @return NCError
     */
    public static NCError readCharacteristic(Context context, BluetoothGatt bt_gatt,
                                             UUID service_uuid, UUID characteristic_uuid) {
        AppMethods.sendDebugText("Reading characteristic...");
        // A null or unconnected gatt stops here with code 6, so bt_gatt is known to be non-null
        // for the lookups below.
        NCError e = canReadWrite(context, bt_gatt);
        if (e != null) {
            return e;
        }

        // The lookup order decides the error code: a missing service returns 7 before the
        // characteristic is tried, and a missing characteristic returns 8.
        BluetoothGattService service = bt_gatt.getService(service_uuid);
        if (service != null) {
            BluetoothGattCharacteristic c = service.getCharacteristic(characteristic_uuid);
            if (c != null) {
                final int charaProp = c.getProperties();
                boolean is_property = false;
                // Only the read bit is tested. A characteristic that can only notify, for example,
                // gets code 14 and no request reaches the stack.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                    is_property = true;
                }
                if (is_property) {
                    // A false result means the stack would not queue the read, such as while
                    // another GATT operation is still pending. A true result only means the read
                    // was queued; the value comes back through onCharacteristicRead.
                    boolean rslt = bt_gatt.readCharacteristic(c);
                    if (rslt) {
                        return null;
                    } else {
                        return new NCError("Read failed", 14);
                    }
                } else {
                    // This uses the same code 14 as a refused read, so callers can tell the two
                    // cases apart only by the message.
                    return new NCError("Not found read property in " +
                            c.getUuid(), 14);
                }
            } else {
                return new NCError(characteristic_uuid.toString() +
                        " characteristic not found", 8);
            }
        } else {
            return new NCError(service_uuid.toString() +
                    " service not found", 7);
        }
    }

    /**
     * read descriptor api and return error if any.
     * @param context
     * @param bt_gatt
     * @param service_uuid
     * @param characteristic_uuid
     * @param descriptor_uuid
     * @return NCError
     */
    public static NCError readDescriptorValue(Context context, BluetoothGatt bt_gatt,
                                              UUID service_uuid,
                                              UUID characteristic_uuid, UUID descriptor_uuid) {
        AppMethods.sendDebugText("Reading descriptor value...");
        NCError e = canReadWrite(context, bt_gatt);
        if (e != null) {
            return e;
        }

        BluetoothGattService service = bt_gatt.getService(service_uuid);
        if (service != null) {
            BluetoothGattCharacteristic c = service.getCharacteristic(characteristic_uuid);
            if (c != null) {
                // The descriptor is looked up only under the named characteristic. A missing
                // descriptor gives code 35, the same code the write and subscribe methods use.
                BluetoothGattDescriptor d = c.getDescriptor(descriptor_uuid);
                if (d != null) {
                    // Unlike readCharacteristic, no property is checked here. The read is only
                    // queued, and its result arrives through onDescriptorRead.
                    if (bt_gatt.readDescriptor(d)) {
                        return null;
                    } else {
                        return new NCError("Read descriptor fail", 36);
                    }
                } else {
                    return new NCError(descriptor_uuid.toString() +
                            " descriptor not found", 35);
                }
            } else {
                return new NCError(characteristic_uuid.toString() +
                        " characteristic not found", 8);
            }
        } else {
            return new NCError(service_uuid.toString() +
                    " service not found", 7);
        }
    }

    /**
     * write descriptor api and return error if any.
     * @param context
     * @param bt_gatt
     * @param service_uuid
     * @param characteristic_uuid
     * @param descriptor_uuid
     * @param value
     * @return NCError
     */
    public static NCError writeDescriptorValue(Context context, BluetoothGatt bt_gatt,
                                               UUID service_uuid,
                                               UUID characteristic_uuid, UUID descriptor_uuid,
                                               byte[] value) {
        AppMethods.sendDebugText("writing descriptor value...");
        // The value is checked before the connection, so a null value on a disconnected device
        // returns code 16, not 6.
        if (value == null) {
            return new NCError("Missing value", 16);
        }
        NCError e = canReadWrite(context, bt_gatt);
        if (e != null) {
            return e;
        }

        BluetoothGattService service = bt_gatt.getService(service_uuid);
        if (service != null) {
            BluetoothGattCharacteristic c = service.getCharacteristic(characteristic_uuid);
            if (c != null) {
                BluetoothGattDescriptor d = c.getDescriptor(descriptor_uuid);
                if (d != null) {
                    // The bytes are stored on the descriptor object, and writeDescriptor sends
                    // them from there. No property check is made before the write.
                    d.setValue(value);
                    boolean isSuccess = bt_gatt.writeDescriptor(d);
                    if (isSuccess) {
                        return null;
                    } else {
                        return new NCError("Write descriptor fail", 37);
                    }
                } else {
                    return new NCError(descriptor_uuid.toString() +
                            " descriptor not found", 35);
                }
            } else {
                return new NCError(characteristic_uuid.toString() +
                        " characteristic not found", 8);
            }
        } else {
            return new NCError(service_uuid.toString() +
                    " service not found", 7);
        }
    }


    /**
     * write characteristic api and return error if any.
     * @param application_context
     * @param bt_gatt
     * @param service_uuid
     * @param characteristic_uuid
     * @param value
     * @param is_with_response
     * @return NCError
     */
    public static NCError writeCharcteristic(Context application_context,
                                             BluetoothGatt bt_gatt, UUID service_uuid,
                                             UUID characteristic_uuid, byte[] value,
                                             boolean is_with_response) {
        AppMethods.sendDebugText("writing characteristic...");
        // As in writeDescriptorValue, a missing value is reported ahead of a lost connection.
        if (value == null) {
            return new NCError("Missing value", 16);
        }
        NCError e = canReadWrite(application_context, bt_gatt);
        if (e != null) {
            return e;
        }
        BluetoothGattService service = bt_gatt.getService(service_uuid);
        if (service != null) {
            BluetoothGattCharacteristic c = service.getCharacteristic(characteristic_uuid);
            if (c != null) {
                boolean is_property = false;
                // Either write property lets the write go ahead. The write type set below comes
                // only from is_with_response, not from which of the two bits was set.
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ||
                        (c.getProperties() & BluetoothGattCharacteristic.
                                PROPERTY_WRITE_NO_RESPONSE) != 0) {
                    is_property = true;
                }

                if (is_property) {
                    // The bytes are stored on the characteristic object, and writeCharacteristic
                    // sends them from there.
                    c.setValue(value);
                    // The write type is set on every write, so a no-response write doesn't leave
                    // a later acknowledged write unacknowledged.
                    if (!is_with_response)
                        c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    else
                        c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    // A true result means the write was queued. With WRITE_TYPE_DEFAULT, the
                    // peripheral's acknowledgement is reported through onCharacteristicWrite.
                    if (bt_gatt.writeCharacteristic(c)) {
                        return null;
                    } else {
                        return new NCError("Write failed", 15);
                    }
                } else {
                    return new NCError("Not found write property in " +
                            c.getUuid(), 15);
                }
            } else {
                return new NCError(characteristic_uuid.toString() +
                        " characteristic not found", 8);
            }
        } else {
            return new NCError(service_uuid.toString() +
                    " service not found", 7);
        }
    }

    /**
     * notification set and setting api for listen incoming packet from connected ble peripheral.
     * @param application_context
     * @param bt_gatt
     * @param service_uuid
     * @param characteristic_uuid
     * @param descriptor_uuid
     * @param enable_notify
     * @return NCError
     */
    public static NCError setDescriptorValue(Context application_context,
                                             BluetoothGatt bt_gatt, UUID service_uuid,
                                             UUID characteristic_uuid, UUID descriptor_uuid,
                                             boolean enable_notify) {
        AppMethods.sendDebugText("Subscribing...");
        NCError e = canReadWrite(application_context, bt_gatt);
        if (e != null) {
            return e;
        }
        BluetoothGattService service = bt_gatt.getService(service_uuid);
        if (service != null) {
            BluetoothGattCharacteristic c = service.getCharacteristic(characteristic_uuid);
            if (c != null) {
                BluetoothGattDescriptor d = c.getDescriptor(descriptor_uuid);
                if (d != null) {
                    // Indication is preferred over notification. A characteristic offering both
                    // gets ENABLE_INDICATION_VALUE, and one without the indicate bit gets
                    // ENABLE_NOTIFICATION_VALUE. Disabling writes the same off value in both
                    // cases.
                    if (enable_notify) {
                        if ((c.getProperties() &
                                BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                            d.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        } else {
                            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        }
                    } else {
                        d.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }
                    // The descriptor write tells the peripheral to start or stop sending, while
                    // setCharacteristicNotification switches local delivery of incoming packets.
                    // The local switch is made even when the descriptor write was refused, and the
                    // returned error reflects only the descriptor write.
                    boolean write_descriptor_success = bt_gatt.writeDescriptor(d);
                    bt_gatt.setCharacteristicNotification(c, enable_notify);
                    if (write_descriptor_success) {
                        return null;
                    } else {
                        return new NCError("Set descriptor fail", 34);
                    }
                } else {
                    return new NCError(descriptor_uuid.toString() +
                            " descriptor not found", 35);
                }
            } else {
                return new NCError(characteristic_uuid.toString() +
                        " characteristic not found", 8);
            }
        } else {
            return new NCError(service_uuid.toString() +
                    " service not found", 7);
        }
    }

    /**
     * for checking can allow to read or write
     * @param context
     * @param bt_gatt
     * @return - NCError
     */
    public static NCError canReadWrite(Context context, BluetoothGatt bt_gatt) {
        // A missing gatt and a device that ChekPermission reports as not connected both give code
        // 6, so callers cannot tell them apart by code.
        if (bt_gatt == null) {
            return new NCError("Device disconnected", 6);
        } else if (ChekPermission.isDeviceConnected(bt_gatt.getDevice(), context)) {
            return null;
        } else {
            return new NCError("Device disconnected", 6);
        }
    }
}
