/*
 * Callbacks for a serial link: connect, connect failure, bytes read, and I/O errors.
 */
package gr.cytaza.tachograph.activities.tacho_read.ble;

interface SerialListener {
    void onSerialConnect();
    void onSerialConnectError(Exception e);
    void onSerialRead(byte[] data);
    void onSerialIoError(Exception e);
}
