// Stand-in for the usb-serial-for-android library: the cable's port. Writes go, whole, to the
// SerialPeer plugged in with setPeer (none plugged in: nothing answers); what the peer sends back
// waits in a queue for read (SerialInputOutputManager).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Concrete here; the library's CommonUsbSerialPort is abstract, with one subclass per chip.
 */
public class CommonUsbSerialPort implements UsbSerialPort {

    private static volatile SerialPeer peer;

    private final UsbDevice device;
    private final UsbEndpoint readEndpoint =
            new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    private final LinkedBlockingDeque<byte[]> received = new LinkedBlockingDeque<>();
    private volatile boolean open;

    CommonUsbSerialPort(UsbDevice device) {
        this.device = device;
    }

    /** Plugs the far end of the cable in (null unplugs it). */
    public static void setPeer(SerialPeer serialPeer) {
        peer = serialPeer;
    }

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
        // A null connection throws IOException here; the library throws IllegalArgumentException.
        if (connection == null) {
            throw new IOException("No connection to " + device.getDeviceName());
        }
        if (open) {
            throw new IOException("Port already open");
        }
        received.clear();
        open = true;
    }

    /** The stand-in hands the peer each write whole, so the size changes nothing. */
    public void setWriteBufferSize(int bufferSize) {
    }

    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        checkOpen();
    }

    @Override
    public void write(byte[] src, int timeout) throws IOException {
        checkOpen();
        SerialPeer p = peer;
        if (p != null) {
            p.onWrite(src.clone(), data -> {
                if (open && data != null && data.length > 0) {
                    received.add(data.clone());
                }
            });
        }
    }

    @Override
    public int read(byte[] dest, int timeout) throws IOException {
        checkOpen();
        byte[] chunk;
        try {
            // A timeout of 0 returns at once here, where the library waits without limit.
            chunk = received.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Read interrupted");
        }
        if (chunk == null) {
            return 0;
        }
        int n = Math.min(chunk.length, dest.length);
        System.arraycopy(chunk, 0, dest, 0, n);
        if (n < chunk.length) {
            received.addFirst(Arrays.copyOfRange(chunk, n, chunk.length));
        }
        return n;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() throws IOException {
        checkOpen();
        open = false;
        received.clear();
    }

    @Override
    public UsbEndpoint getReadEndpoint() {
        return readEndpoint;
    }

    private void checkOpen() throws IOException {
        if (!open) {
            throw new IOException("Port not open");
        }
    }
}
