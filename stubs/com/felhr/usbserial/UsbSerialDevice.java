// Stand-in for the felhr UsbSerial library (only dead code uses it): no device is supported, so
// createUsbSerialDevice finds none.
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public abstract class UsbSerialDevice implements UsbSerialInterface {

    /**
     * Null for any device here, unlike the library, which returns a driver for supported chips
     * such as FTDI.
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        return null;
    }

    public abstract boolean open();

    public abstract boolean syncOpen();

    public abstract boolean isOpen();

    public abstract void close();

    public abstract void setBaudRate(int baudRate);

    public abstract void setDataBits(int dataBits);

    public abstract void setStopBits(int stopBits);

    public abstract void setParity(int parity);

    public abstract void setFlowControl(int flowControl);

    public abstract void setRTS(boolean state);

    public abstract void setDTR(boolean state);

    public abstract void read(UsbReadCallback callback);

    public abstract void write(byte[] buffer);

    public abstract int syncWrite(byte[] buffer, int timeout);

    public abstract int syncRead(byte[] buffer, int timeout);
}
