// Stand-in for the usb-serial-for-android library: a thread that reads the port and hands each
// chunk the far end sent to Listener.onNewData, and a failure (the port closed under it, or an
// exception of the listener) to onRunError, after which it stops.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

public class SerialInputOutputManager {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private static final int READ_TIMEOUT_MS = 100;

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile Thread thread;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public synchronized void start() {
        if (thread != null) {
            throw new IllegalStateException("Already started");
        }
        thread = new Thread(this::run, "SerialInputOutputManager");
        thread.start();
    }

    public synchronized void stop() {
        thread = null;
    }

    private void run() {
        Thread me = Thread.currentThread();
        // Reads up to 4096 bytes at a time; the library sizes its buffer to the read endpoint's
        // maximum packet size.
        byte[] buffer = new byte[4096];
        try {
            while (thread == me) {
                int n = port.read(buffer, READ_TIMEOUT_MS);
                if (n > 0 && thread == me) {
                    byte[] data = new byte[n];
                    System.arraycopy(buffer, 0, data, 0, n);
                    listener.onNewData(data);
                }
            }
        } catch (Exception e) {
            if (thread == me) {
                thread = null;
                listener.onRunError(e);
            }
        }
    }
}
