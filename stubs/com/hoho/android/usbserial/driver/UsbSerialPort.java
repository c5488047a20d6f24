// Stand-in for the usb-serial-for-android library: one port of a USB-serial cable. The stand-in
// port (CommonUsbSerialPort) carries the bytes to a pluggable far end (SerialPeer).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;

public interface UsbSerialPort {
    int STOPBITS_1 = 1;
    int PARITY_EVEN = 2;

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void write(byte[] src, int timeout) throws IOException;

    /** Reads what the far end sent, waiting up to timeout ms; returns the count, 0 if none came. */
    int read(byte[] dest, int timeout) throws IOException;

    boolean isOpen();

    void close() throws IOException;

    UsbEndpoint getReadEndpoint();
}
