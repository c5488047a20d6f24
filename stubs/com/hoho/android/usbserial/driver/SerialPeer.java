// Part of the usb-serial stand-in (not in the real library): the far end of the cable, e.g. a
// vehicle-unit stand-in. Plug it in with CommonUsbSerialPort.setPeer.
package com.hoho.android.usbserial.driver;

import java.util.function.Consumer;

public interface SerialPeer {
    /**
     * Gets each write of the app, whole. The peer answers through toApp (each call reaches the app
     * as one chunk), at once or later from any thread, as often as it likes.
     */
    void onWrite(byte[] data, Consumer<byte[]> toApp);
}
