/*
 * Holds one scanned Bluetooth device's identifier string, which the constructor sets once and only
 * the getter reads afterwards.
 */
package gr.cytaza.tachograph.models;

/**
 * A Bluetooth device found by a scan, shown in a list by its identifier (name or address).
 */
public class BleDevice {
    private String deviceIdentifier;

    public BleDevice(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    public String getDeviceIdentifier() {
        return this.deviceIdentifier;
    }
}
