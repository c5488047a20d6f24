/*
 * Looks up USB serial drivers for attached devices with the usb-serial-for-android default prober,
 * and stores a port in serialPort for code that uses this object later. When no driver is found,
 * StartDownloadDriverCard returns and serialPort keeps its earlier value.
 */
package gr.cytaza.tachograph.activities.tacho_read.ble;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.util.List;

public class DownloadTachoCableUSB0 {
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    public UsbSerialDriver serialDriver;
    private static final String TAG = "!23";
    Context mContext;
    UsbSerialPort serialPort;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbManager usbManager ;

    public DownloadTachoCableUSB0(Context context) {
        mContext=context;
        }

    public void StartDownloadDriverCard() {

        usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        // Takes the first serial driver, if any, and its first port; the port is not opened here.
        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber()
            .findAllDrivers(usbManager);
        if (drivers.isEmpty()) {
            return;
        }
        UsbSerialDriver driver = drivers.get(0);

        // get(0) throws IndexOutOfBoundsException if the driver lists no ports.
        serialPort = driver.getPorts().get(0); // Most devices have just one port (port 0)
    }
}
