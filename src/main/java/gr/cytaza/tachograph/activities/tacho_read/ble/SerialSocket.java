/*
 * Serial link over Bluetooth LE to a serial adapter, driven entirely by GATT callbacks. connect
 * starts GATT, then discovery picks the notify and write characteristics and writes the CCCD
 * descriptor; only its successful write sets connected and reports onSerialConnect. write splits
 * data into 20-byte chunks and keeps one GATT write in flight, sending the next chunk from
 * onCharacteristicWrite. Incoming notifications go to the listener until disconnect clears it.
 */
package gr.cytaza.tachograph.activities.tacho_read.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serial link over Bluetooth LE to a serial adapter: connects GATT, picks the first service that
 * has both a notify characteristic (bytes in) and a write characteristic (bytes out), enables its
 * notifications through the CCCD descriptor, then writes out data in chunks that fit the default
 * ATT MTU and hands every notification to the listener. Failures before the link is up go to
 * onSerialConnectError, later ones to onSerialIoError.
 */
@SuppressLint("MissingPermission")
class SerialSocket extends BluetoothGattCallback {

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * With the default MTU, a write longer than 20 bytes would not fit in one packet, hence the
     * chunking.
     */
    private static final int PAYLOAD_SIZE = 20; // default ATT MTU (23) less its 3-byte header

    private final Context context;
    private final BluetoothDevice device;
    /**
     * Shared between the caller's thread in write and the Bluetooth thread in
     * onCharacteristicWrite, so every access locks on it.
     */
    private final ArrayDeque<byte[]> writeBuffer = new ArrayDeque<>();
    private SerialListener listener;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic readCharacteristic, writeCharacteristic;
    /**
     * GATT allows one operation at a time, so while this is true new chunks only queue and the
     * write callback sends the next one.
     */
    private boolean writePending;
    /**
     * True only after the CCCD write succeeds; before that, write refuses and failures count as
     * connect errors.
     */
    private boolean connected;

    SerialSocket(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    void connect(SerialListener listener) throws IOException {
        // The listener marks a connect in progress, so a second connect before disconnect is
        // refused.
        if (this.listener != null)
            throw new IOException("already connected");
        this.listener = listener;
        // autoConnect is false: the system tries to connect directly now instead of waiting in the
        // background for the device.
        gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null)
            throw new IOException("connectGatt failed");
    }

    void disconnect() {
        // The GATT callbacks all check listener before reporting, so clearing it first silences
        // anything that arrives while closing.
        listener = null; // no callbacks after this
        connected = false;
        synchronized (writeBuffer) {
            writeBuffer.clear();
            writePending = false;
        }
        if (gatt != null) {
            gatt.disconnect();
            // close releases the client; this object cannot be used for GATT again until connect
            // builds a new one.
            gatt.close();
            gatt = null;
        }
    }

    void write(byte[] data) throws IOException {
        if (!connected)
            throw new IOException("not connected");
        byte[] chunk;
        synchronized (writeBuffer) {
            // A 45-byte array gives chunks of 20, 20 and 5 bytes; an empty array adds nothing and
            // returns below.
            for (int i = 0; i < data.length; i += PAYLOAD_SIZE)
                writeBuffer.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + PAYLOAD_SIZE)));
            if (writePending || writeBuffer.isEmpty())
                return;
            writePending = true;
            // Claims the first chunk inside the lock so that a parallel call cannot also start a
            // write.
            chunk = writeBuffer.poll();
        }
        // The GATT call is made outside the lock so a write callback on another thread can take
        // it.
        writeChunk(chunk);
    }

    private void writeChunk(byte[] chunk) throws IOException {
        writeCharacteristic.setValue(chunk);
        if (!gatt.writeCharacteristic(writeCharacteristic))
            throw new IOException("write failed");
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Discovery is asynchronous; its result arrives in onServicesDiscovered.
            if (!gatt.discoverServices())
                connectError(new IOException("discoverServices failed"));
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            IOException e = new IOException("gatt disconnected, status " + status);
            // A drop before notifications were enabled counts as a failed connect, and a drop
            // after that counts as a broken link.
            if (connected)
                ioError(e);
            else
                connectError(e);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // A service is taken only if it has both characteristics; the loop stops at the first such
        // service.
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic in = null, out = null;
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                int properties = characteristic.getProperties();
                // Within a service the first characteristic with each property wins, and one
                // characteristic can serve as both in and out.
                if (in == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                    in = characteristic;
                if (out == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)
                    out = characteristic;
            }
            if (in != null && out != null) {
                readCharacteristic = in;
                writeCharacteristic = out;
                break;
            }
        }
        // Both fields are set together, so a null readCharacteristic means that no service
        // qualified.
        if (readCharacteristic == null) {
            connectError(new IOException("no serial service found"));
            return;
        }
        BluetoothGattDescriptor cccd = readCharacteristic.getDescriptor(CCCD);
        // Enabling locally only routes notifications to this callback; the peer sends them only
        // after the descriptor write below.
        if (!gatt.setCharacteristicNotification(readCharacteristic, true) || cccd == null) {
            connectError(new IOException("cannot enable notifications"));
            return;
        }
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The result of the descriptor write comes in onDescriptorWrite.
        if (!gatt.writeDescriptor(cccd))
            connectError(new IOException("cannot enable notifications"));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Ignores descriptor writes for any characteristic other than the chosen input.
        if (readCharacteristic == null || descriptor.getCharacteristic() != readCharacteristic)
            return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connectError(new IOException("cannot enable notifications, status " + status));
            return;
        }
        // From here on write accepts data and disconnects are reported as I/O errors.
        connected = true;
        if (listener != null)
            listener.onSerialConnect();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // API 33 and later call this overload with the value passed in.
        if (characteristic == readCharacteristic && listener != null)
            listener.onSerialRead(value);
    }

    // Before API 33 the value comes with the characteristic.
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A failed write is reported and the rest of the queue waits, with writePending still
        // true.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            ioError(new IOException("write failed, status " + status));
            return;
        }
        byte[] chunk;
        synchronized (writeBuffer) {
            chunk = writeBuffer.poll();
            // When the queue is empty the pending flag is cleared, so the next write sends at
            // once.
            writePending = chunk != null;
        }
        if (chunk != null) {
            try {
                writeChunk(chunk);
            } catch (IOException e) {
                // This runs on the Bluetooth thread with no caller to throw to, so the failure
                // goes to the listener.
                ioError(e);
            }
        }
    }

    private void connectError(Exception e) {
        // A null listener means disconnect has run, so the error is dropped.
        if (listener != null)
            listener.onSerialConnectError(e);
    }

    private void ioError(Exception e) {
        if (listener != null)
            listener.onSerialIoError(e);
    }
}
