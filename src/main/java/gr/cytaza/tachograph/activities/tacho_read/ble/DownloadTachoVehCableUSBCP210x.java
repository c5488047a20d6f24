/*
 * Downloads a sequence of data blocks from a device on a USB serial adapter and hands the
 * collected bytes to a listener. StartDownloadDriverCard picks a USB device and either asks for
 * permission, which lets the constructor's receiver open the port later, or opens it at once.
 * Either path starts a SerialInputOutputManager whose chunks arrive in onNewData. Each trep is
 * fetched in its own session of start communication, diagnostic session, request upload and data
 * transfer; currentState names the request sent and expectedResponse holds the exact reply that
 * moves it on. Replies are reassembled in tachoData, stripped of framing and appended to cardData
 * behind a 0x76 and trep pair; once trepCnt reaches maxTrepNum the listener gets cardData and the
 * port is closed.
 */
package gr.cytaza.tachograph.activities.tacho_read.ble;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hoho.android.usbserial.driver.CommonUsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;

public class DownloadTachoVehCableUSBCP210x implements SerialInputOutputManager.Listener {

    private static final String TAG = DownloadTachoVehCableUSBCP210x.class.getSimpleName();


    public static final int MESSAGE_FROM_SERIAL_PORT = 0;

    public static final int CTS_CHANGE = 1;

    public static final int DSR_CHANGE = 2;

    public static final int SYNC_READ = 3;
    /**
     * Action of the broadcast that carries the user's USB permission answer; the PendingIntent and
     * the constructor's IntentFilter must use the same string, and setPackage keeps the broadcast
     * inside this app.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private static final int BAUD_RATE = 9600; // BaudRate. Change this value if you need
    /**
     * Used by ClearSec to cut timestamps down to whole minutes.
     */
    public static final long ONE_MINUTE_IN_MILLIS = 60000; //millisecs


    /**
     * Called by the SerialInputOutputManager on its own reading thread for each chunk read; chunks
     * need not line up with protocol frames, so all reassembly happens in
     * tachoHandleDataExperiment.
     */
    @Override
    public void onNewData(byte[] data) {
        if (data == null) return;
        tachoHandleDataExperiment(data);
    }

    /**
     * Reached when the reading thread stops on an I/O error, for example when the cable is pulled;
     * the status is posted to the main thread because this runs on the reader thread.
     */
    @Override
    public void onRunError(Exception e) {
        Log.e(TAG, "onRunError n: " + e.getMessage());
        sendStatusThread(Status.DEVICENOTFOUND, "connection_lost");
    }

/**
 * Callbacks to the caller: onDataLoaded receives the cardData list itself at the end of a
 * download, and onStatusChange reports progress and errors, sometimes from the reader thread.
 */
public interface MyCustomObjectListener {
    public void onDataLoaded(ArrayList<Byte> data);
    public void onStatusChange(Status status, String message);
}

    private boolean isReading = false;
    byte[] EF_ICC = {0x00, 0x02};
    byte[] EF_IC = {0x00, 0x05};
    byte[] EF_AppID = {0x05, 0x01};
    byte[] EF_CardCert = {(byte) 0xC1, 0x00};
    byte[] EF_CACert = {(byte) 0xC1, 0x08};
    byte[] EF_Id = {0x05, 0x20};
    byte[] EF_CardDL = {0x05, 0x0E};
    byte[] EF_DrivingLicense = {0x05, 0x21};
    byte[] EF_EventsData = {0x05, 0x02};
    byte[] EF_FaultsData = {0x05, 0x03};
    byte[] EF_DriverActivityData = {0x05, 0x04};
    byte[] EF_VehUsed = {0x05, 0x05};
    byte[] EF_CurrentUsage = {0x05, 0x07};
    byte[] EF_ControlActivityData = {0x05, 0x08};
    byte[] EF_SpecificConditions = {0x05, 0x22};
    static private final String AcsProductName = "CCID USB Reader";
    static private final String AcsManufacturerName = "";
    static private final String BlueCableProductName = "";
    final int maxRetries = 3;
    final int P1MinMs = 0, P1MaxMs = 20;
    final int P2MinMs = 20, P2MaxMs = 1000;
    final int P3MinMs = 10, P3MaxMs = 5000;
    final int P5MinMs = 10, P5MaxMs = 1200000;
    static int P3UsedMs = 1000;
    private static int slotNum = -1;
    private Handler mHandler;
    static UsbManager usbManager;
    public static int readerState = 0;

    static UsbDeviceConnection connection;
    static UsbDevice blueCableUsbDevice = null;
    /**
     * Output buffer made of blocks, each a 0x76 byte and the trep number followed by that trep's
     * payload; the pair is added before a trep is requested and removed again when the device
     * answers with no data or a 0x12 subfunction reply that ends the trep.
     */
    ArrayList<Byte> cardData = new ArrayList<Byte>();
    /**
     * Reader thread that feeds onNewData; it is created when the port is opened and stopped at the
     * end of the download.
     */
    public SerialInputOutputManager usbIoManager;
    public int EquipmentType = 0xFF;
    public byte[] CardStructureVersion = new byte[2];
    public int NoOfEventsPerType = 0;
    public int NoOfFaultsPerType = 0;
    public int CardActivityLengthRange = 0;
    public int NoOfCardVehicleRecords = 0;
    public int NoOfCardPlaceRecords = 0;
    /**
     * Port opened in StartDownloadDriverCard or in the permission receiver; every later write and
     * the final close go through it.
     */
    UsbSerialPort serialPort = null;
    /**
     * Trep currently being downloaded; it starts at 1 and is raised by startNextTrep, or moved to
     * 0x20 or 0x30 when trep 1 or gen2v1Trep gets a 0x12 reply, so that the next trep becomes 0x21
     * or 0x31.
     */
    int trepCnt = 1;
    /**
     * Negative day offset from today for treps 2, 0x22 and 0x32, which are requested once per day;
     * it counts up to daysBackEnd inclusive, so the default -91 gives 92 daily requests, for days
     * -91 through 0.
     */
    int daysBack = -91;
    int daysBackEnd = 0;
    /**
     * Exclusive upper bound on trepCnt: 0x06 covers treps 1 to 5, and the switches in
     * HandleDataExperiment set 0x26 or 0x36 for the same count in the higher ranges.
     */
    int maxTrepNum = 0x06;
    final int gen2v1Trep = 0x21;
    final int gen2v2Trep = 0x31;
    int nTrepHeader = 8;
    int nTrep2Header = 6;
    byte[] header = null;
    /**
     * Length byte (frame index 3) of the frame being reassembled, read as unsigned.
     */
    short packetLen = 0;
    /**
     * Timeout in milliseconds passed to every serialPort.write.
     */
    int writeWaitDelayMs = 1000;
    /**
     * Frame overhead beyond packetLen: the four bytes up to and including the length byte plus the
     * trailing checksum, so a frame with length byte 0x03 is complete at 8 bytes.
     */
    int offset1 = 5;
    /**
     * Set while a response is spread over several frames, each carrying a two-byte counter at
     * frame bytes 6 and 7 that is acknowledged.
     */
    boolean isMultiPacket = false;
    /**
     * Incremented counter of the last acknowledged frame; a following shorter frame counts as part
     * of the same response only if its incremented counter equals incCnt + 1.
     */
    int incCnt = 0;
    /**
     * isSkip marks a trep given up after a negative reply; isPending marks a 0x78 reply, after
     * which the real answer is still to come, so no new request is sent.
     */
    boolean isSkip = false;
    boolean isPending = false;
    /**
     * Static, so shared by all instances: the request last sent, whose reply must equal
     * expectedResponse byte for byte before handleStateTransitions sends the next one.
     */
    private static SimpleRequestType currentState = SimpleRequestType.IDLE;
    private static byte[] expectedResponse;
    /**
     * From Android 12 a PendingIntent must state its mutability, and it is made mutable so the
     * system can add the device and permission-granted extras to the broadcast.
     */
    private void handlePermissions()
    {
        permissionIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()),
                    PendingIntent.FLAG_MUTABLE);
        } else {
            permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()), 0);
        }
    }
    /**
     * Stops the reader thread; usbIoManager must already have been created by connect or
     * StartDownloadDriverCard.
     */
    public void stopReading()
    {
        usbIoManager.stop();
    }
    /**
     * Starts a reader thread on serialPort that feeds onNewData; the receiver calls it before the
     * first write so that the reply to that write has a reader.
     */
    private void connect() {
        usbIoManager = new SerialInputOutputManager(serialPort, this);
        usbIoManager.start();
    }

    private MyCustomObjectListener listener = null;
    /**
     * Must be set before StartDownloadDriverCard, because sendStatus and the completion paths call
     * the listener directly.
     */
    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.listener = listener;
    }

    Context mContext;
    BroadcastReceiver usbReceiver;
    /**
     * Seeds cardData with the marker pair for trep 1 and registers a receiver for the permission
     * answer; the receiver stays registered until that answer arrives or until
     * StartDownloadDriverCard finds that no answer will come.
     */
    public DownloadTachoVehCableUSBCP210x(Context context) {
        header = null;
        listener = null;
        mContext = context;
        cardData = new ArrayList<Byte>();
        cardData.add((byte)0x76);
        cardData.add((byte)trepCnt );
        isMultiPacket = false;
        incCnt = 0;
        permissionIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()),
                    PendingIntent.FLAG_MUTABLE);
        } else {
            permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()), 0);
        }
        // Matches only the permission action; the receiver unregisters itself on the first answer,
        // so it handles one answer per instance.
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action)) {
                    mContext.unregisterReceiver(this); // the answer to this download's request came
                    synchronized (this)
                    {
                        usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

                        final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // Only a granted answer for a device that now holds permission opens the
                        // port; a denied answer is reported as PERMISSIONERROR.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (device != null && usbManager.hasPermission(device)) {
                                //call method to set up device communication
                                final List<UsbSerialDriver> drivers =
                                        UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);

                                // With no probed serial driver, or no connection, the method
                                // returns without sending any further status.
                                if (drivers.isEmpty()) {
                                    return;
                                }
                                // Only the first driver and its first port are used.
                                UsbSerialDriver driver = drivers.get(0);
                                connection = usbManager.openDevice(driver.getDevice());
                                if (connection == null) {
                                    return;
                                }
                                serialPort = driver.getPorts().get(0);
                                try {
                                    serialPort.open(connection);
                                    // 9600 baud, 8 data bits, one stop bit and even parity.
                                    serialPort.setParameters(BAUD_RATE, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_EVEN);
                                    sendStatus(Status.INITIALISE,"Initialising...");
                                    // Every trep session begins with this start-communication
                                    // request; its reply must equal expectedResponse exactly
                                    // before handleStateTransitions moves on.
                                    byte[] request = {(byte) 0x81, (byte) 0xEE, (byte) 0xF0, (byte) 0x81, (byte) 0xE0};
                                    expectedResponse = new byte[]{(byte) 0x80, (byte) 0xF0, (byte) 0xEE, 0x03, (byte) 0xC1, (byte) 0xEA, (byte) 0x8F, (byte) 0x9B};
                                    currentState = SimpleRequestType.StartCommunication;
                                    connect();
                                    serialPort.write(request, writeWaitDelayMs);
                                } catch (Exception throwables) {
                                    Log.e(TAG, " denied for device ");
                                }
                            }
                        } else {
                            sendStatus(Status.PERMISSIONERROR, "Permission denied for device " + device);
                            Log.e(TAG, "permission denied for device " + device);
                        }
                    }
                }
            }
        };
        mContext.registerReceiver(usbReceiver, filter);
    }

    /**
     * Formats bytes as two-digit uppercase hex, each followed by a space, so {0x80, 0x0A} gives
     * "80 0A "; null gives 'empty'.
     */
    public String ByteArrayToString(byte[] ba) {
        try {
            if (ba == null)
                return "'empty'";
            String hex = new String();
            for (int i = 0; i < ba.length; i++)
                hex += String.format("%02X ", ba[i]);
            return hex;
        } catch (Exception ex) {
            return "'ByteArrayToString - exc. error'";
        }
    }

    /**
     * Takes a positive count and stores it negated, so SetDaysBack(3) makes the daily treps run
     * for days -3, -2, -1 and 0, four requests in all.
     */
    public void SetDaysBack(int back) {
        daysBack = back * (-1);
    }


    public boolean Close() {
        return false;
    }

    /**
     * Protocol stage, named by the request last sent; the normal path is StartCommunication,
     * StartDiagnosticSession, RequestUpload and then DataTransfer, and each new trep restarts at
     * StartCommunication.
     */
    public enum SimpleRequestType {
        StartCommunication,
        StartDiagnosticSession,
        RequestUpload,
        DataTransfer,
        RequestTransferExit,
        StopCommunication,
        IDLE

    }

    /**
     * Returns a new two-byte array copied from message positions 6 + offset and 7 + offset, the
     * counter of a multi-frame response; the message needs at least 8 + offset bytes, or arraycopy
     * throws.
     */
    private byte[] GetMsgCF(byte[] message, int offset) {
        byte[] sn = null;
        if (message == null)
            return null;
        if (message.length < 6)
            return null;
        {
            sn = new byte[2];
            System.arraycopy(message, 6 + offset, sn, 0, sn.length);
        }
        return sn;
    }

    /**
     * Adds one to the two-byte big-endian counter in place and returns the same array: {0x00,
     * 0xFF} becomes {0x01, 0x00}, and {0xFF, 0xFF} wraps to {0x00, 0x00}.
     */
    private byte[] IncrementMsgCF(byte[] sn) {
        if (sn == null)
            return null;
        if (sn.length != 2)
            return null;
        if (sn[1] == (byte) 0xFF) {
            sn[1] = 0;
            sn[0]++;
        } else
            sn[1]++;
        return sn;
    }

    /**
     * Copies a nine-byte template, puts sn at bytes 6 and 7 and sets byte 8 to the checksum; any
     * other template length or a missing counter gives null. The template's last byte must be 0,
     * because the sum includes byte 8 before it is overwritten.
     */
    private byte[] CreateSubMessage(byte[] in, byte[] sn) {
        byte[] out = null;
        if (in == null)
            return null;
        if (9 == in.length && sn != null && sn.length == 2) {
            out = new byte[9];
            System.arraycopy(in, 0, out, 0, 9);
            System.arraycopy(sn, 0, out, 6, sn.length);
            out[8] = CreateChecksum(out, 0, 8);
        }
        return out;
    }

    /**
     * Sums input[start] through input[end] inclusive and keeps the low eight bits; end must be a
     * valid index. Example: 80 EE F0 02 10 81 sums to 0x2F1, which gives the F1 that ends the
     * diagnostic session request.
     */
    private byte CreateChecksum(byte[] input, int start, int end) {
        byte cs = 0x00;
        if (input == null)
            return cs;
        if (input.length < start)
            return cs;
        if (input.length < end)
            return cs;
        for (int i = start; i <= end; i++)
            cs = CreateChecksum(cs, input[i]);
        return cs;
    }

    /**
     * Byte addition that wraps modulo 256; for example, 0xF0 + 0x20 gives 0x10.
     */
    private byte CreateChecksum(byte in, byte cs) {
        return (byte) (in + cs);
    }

    PendingIntent permissionIntent;
    /**
     * Takes the last device in the USB device list. If permission is missing it requests it and
     * the constructor's receiver opens the port; otherwise it unregisters that receiver, opens the
     * port here and sends the start-communication request. No device gives DEVICENOTFOUND, and an
     * exception is reported as GENERALERROR.
     */
    public void StartDownloadDriverCard() {
        try {
            usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
            Iterator<UsbDevice> deviceIterator = usbManager.getDeviceList().values().iterator();

            blueCableUsbDevice = null;
            // The loop keeps the last device returned, so with several devices attached only that
            // one is checked for permission.
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                blueCableUsbDevice = device;
            }
            if (blueCableUsbDevice != null) {
                permissionIntent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()),
                            PendingIntent.FLAG_MUTABLE);
                } else {
                    permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()), 0);
                }
                if (!usbManager.hasPermission(blueCableUsbDevice)) {
                    usbManager.requestPermission(blueCableUsbDevice, permissionIntent);
                } else {
                    System.out.println("has permission!");
                    mContext.unregisterReceiver(usbReceiver); // no permission answer to wait for



                    final List<UsbSerialDriver> drivers =
                            UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);

                    if (drivers.isEmpty()) {
                        return;
                    }
                    UsbSerialDriver driver = drivers.get(0);
                    connection = usbManager.openDevice(driver.getDevice());
                    if (connection == null) {
                        return;
                    }
                    serialPort = driver.getPorts().get(0);
                    try {
                        serialPort.open(connection);
                        serialPort.setParameters(BAUD_RATE, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_EVEN);
                        sendStatus(Status.INITIALISE,"Initialising...");
                        byte[] request = {(byte) 0x81, (byte) 0xEE, (byte) 0xF0, (byte) 0x81, (byte) 0xE0};
                        expectedResponse = new byte[]{(byte) 0x80, (byte) 0xF0, (byte) 0xEE, 0x03, (byte) 0xC1, (byte) 0xEA, (byte) 0x8F, (byte) 0x9B};
                        currentState = SimpleRequestType.StartCommunication;
                        // The reader is started before the write so that the reply to it is read.
                        usbIoManager = new SerialInputOutputManager(serialPort, this);
                        usbIoManager.start();
                        ((CommonUsbSerialPort) serialPort).setWriteBufferSize(-1);
                        serialPort.getReadEndpoint().getMaxPacketSize();
                        serialPort.write(request, writeWaitDelayMs);
                    } catch (Exception throwables) {
                        Log.e(TAG, " denied for device ");
                    }
                }

            } else {
                mContext.unregisterReceiver(usbReceiver);
                sendStatus(Status.DEVICENOTFOUND, "Device not found...");
            }

        } catch (Exception ex) {
            listener.onStatusChange(
            Status.GENERALERROR, ex.getMessage() );
            sendStatus(Status.GENERALERROR, ex.getMessage() );
        }
    }

    /**
     * Splits value into four big-endian bytes: 86400 (0x00015180) gives {0x00, 0x01, 0x51, 0x80}.
     */
    public byte[] intToByteArray(int value) {
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * Eleven-byte frame for the day-based treps: header with length 0x06, then 0x36, the trep
     * byte, a four-byte day timestamp at positions 6 to 9 and a checksum at 10;
     * SendDataTransferTrepRequest rebuilds it and fills it in.
     */
    private static byte[] Trep02Download = new byte[] {(byte) 0x80, (byte) 0xEE, (byte) 0xF0, 0x06, 0x36, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Sends the data transfer request for trep. This is a seven-byte frame, except for treps 2,
     * 0x22 and 0x32, which get the eleven-byte frame carrying the UTC midnight of today plus
     * daysBack. For trep 1 the bytes 80 EE F0 02 36 01 sum to 0x297, so checksum 0x97 goes into
     * the last byte.
     */
    private void SendDataTransferTrepRequest(byte trep) {
        byte[] request = {(byte) 0x80, (byte) 0xEE, (byte) 0xF0, 0x02, 0x36, trep, 0x00};

        // Tests trepCnt rather than the trep argument; callers pass (byte) trepCnt, so the two
        // agree.
        if (trepCnt == 2 || trepCnt == 0x22 || trepCnt == 0x32) {
            Trep02Download = new byte[] {(byte) 0x80, (byte) 0xEE, (byte) 0xF0, 0x06, 0x36, trep, 0x00, 0x00, 0x00, 0x00, 0x00};

            request = CreateTrep02Order(CalendarNowUTCAddDays(daysBack));
        }


        // The last byte is still 0 here, so summing through it equals summing the bytes before it.
        byte checksum = CreateChecksum( request, 0, request.length - 1);

        request[request.length - 1] = checksum;
        try {
            serialPort.write(request, writeWaitDelayMs);
        } catch (Exception e) {
            Log.e(TAG, "write - ex:  " + e.getMessage());
        }
    }

    /**
     * Reassembly buffer for reply bytes that arrive split over several onNewData chunks; it is
     * cleared whenever a reply is consumed or a new trep starts.
     */
    ArrayList<Byte> tachoData = new ArrayList<Byte>();

    /**
     * Handles replies during DataTransfer. It appends the chunk to tachoData, waits for 8 bytes
     * and handles negative replies. Once the buffer holds offset1 + packetLen bytes, it strips the
     * framing, appends the payload to cardData, and then either acknowledges the next frame of a
     * multi-frame response or moves on to the next trep.
     */
    private void HandleDataExperiment(byte[] bufferIn) {
        if(bufferIn == null)
            return;
        int n1 = bufferIn.length;
        isPending = false;
        isSkip = false;
        Log.d(TAG, "buffer n1:  " + n1);
        Collections.addAll(tachoData, ArrayUtils.toObject(bufferIn));
        if( tachoData.size() < 8 ) return;
        {
            if(tachoData.size() >= 8) {

                byte[] resp = toByteArrayN(tachoData, 8);

                // Negative reply: byte 6 gives the reason, 0x78 pending, 0xFA no data, 0x12
                // subfunction, 0x22 conditions.
                if (resp[4] == 0x7F) {
                    if (resp[6] == 0x78) { // Pending resp;
                        isPending = true;
                    }else if (resp[6] == -6) { // No data
                        // No data: the trep's 0x76 and trep marker pair is dropped from cardData
                        // so that no empty block is left.
                        cardData.remove(cardData.size() - 1);
                        cardData.remove(cardData.size() - 1);
                        Log.e(TAG, "3 error msg byte - 0xFA - No Data");
                        isSkip = true;
                        tachoData.clear();
                    }else if( resp[6] == (byte)0x12 ){ //subFunction
                        if( trepCnt != 1 ) // not logged for trep 01
                            Log.e(TAG, "3 error msg byte - 0x12 - Subfuction");
                        tachoData.clear();
                        // A 0x12 on trep 1 switches to the 0x21 to 0x25 range, and on gen2v1Trep
                        // to the 0x31 to 0x35 range; startNextTrep raises trepCnt first, so 0x20
                        // becomes 0x21.
                        if( trepCnt == 1 ) {
                            cardData.remove(cardData.size() - 1);
                            cardData.remove(cardData.size() - 1);
                            trepCnt = 0x20;
                            maxTrepNum = 0x26;

                            startNextTrep();
                            return;
                        }else if( trepCnt == gen2v1Trep ) {
                            cardData.remove(cardData.size() - 1);
                            cardData.remove(cardData.size() - 1);
                            trepCnt = 0x30;
                            maxTrepNum = 0x36;

                            startNextTrep();
                            return;
                        }
                        cardData.remove(cardData.size() - 1);
                        cardData.remove(cardData.size() - 1);
                        isSkip = true;
                    }else if (resp[6] == (byte) 0x22) { // Conditions
                        Log.e(TAG, "3 error msg byte - 0x22 - Conditions");
                    } else {
                        Log.e(TAG, "3 error msg byte - resp[4]:  " + resp[4]);
                        listener.onStatusChange(Status.GENERALERROR, "Wrong response");
                        sendStatus(Status.GENERALERROR,"Wrong Response");
                    }
                    // Unless the trep was skipped, the eight-byte negative reply is discarded and
                    // any bytes after it are kept for the next frame.
                    if (isSkip == false) {
                        if (tachoData.size() == 8)
                            tachoData.clear();
                        else {
                            tachoData.remove(0);
                            tachoData.remove(0);
                            tachoData.remove(0);
                            tachoData.remove(0);
                            tachoData.remove(0);
                            tachoData.remove(0);
                            tachoData.remove(0);
                            tachoData.remove(0);
                        }
                        return;
                    } else {
                        if (isPending == false) {
                            startNextTrep();
                        }
                    }
                }
                // Byte 3 is the frame's length byte, masked so that 0xFF reads as 255.
                packetLen = (short) (resp[3] & 0xFF);
            }
            // A frame is complete at 5 + packetLen bytes, so a length byte of 0x10 means 21 bytes.
            if( tachoData.size() == offset1 + packetLen ){
                byte[] mySubMsg = null;
                // A length byte of 0xFF marks a frame with more to follow: its counter is
                // incremented and sent back in an acknowledgement built from the 0x83 template.
                if( packetLen == 0xFF ){
                    isMultiPacket = true;
                    byte[] Sn = GetMsgCF(toByteArray(tachoData), 0);
                    Sn = IncrementMsgCF( Sn );
                    // Combines the two counter bytes big-endian; for example, {0x00, 0x02} gives
                    // 2.
                    incCnt = (Sn[0] << 8) & 0xFF00;
                    incCnt |= (Sn[1]) & 0xFF;
                    Log.d(TAG, "incCnt0:  " + incCnt);
                    mySubMsg = CreateSubMessage( new byte[] {(byte) 0x80, (byte) 0xEE, (byte) 0xF0, 0x04, (byte) 0x83, 0x76, 0x00, 0x00, 0x00}, Sn) ;
                }else{
                    isMultiPacket = false;
                    byte[] Sn = GetMsgCF(toByteArray(tachoData), 0);
                    Sn = IncrementMsgCF( Sn );
                    int tmpIncCnt = (Sn[0] << 8) & 0xFF00;
                    tmpIncCnt |= (Sn[1]) & 0xFF;
                    Log.d(TAG, "tmpIncCnt:  " + tmpIncCnt);
                    // A shorter frame counts as the last frame of the same response only when its
                    // counter follows the previous one: after an acknowledgement with counter 2, a
                    // frame carrying 0x0002 increments to 3, which is 2 + 1.
                    if( tmpIncCnt == incCnt + 1 ){
                        isMultiPacket = true;
                        incCnt = (Sn[0] << 8) & 0xFF00;
                        incCnt |= (Sn[1]) & 0xFF;
                        mySubMsg = CreateSubMessage( new byte[] {(byte) 0x80, (byte) 0xEE, (byte) 0xF0, 0x04, (byte) 0x83, 0x76, 0x00, 0x00, 0x00}, Sn) ;
                    }
                }
                Log.d(TAG, "tachoData Length1:  " + tachoData.size());


                Log.d(TAG, "tachoData1:  " + ByteArrayToString(toByteArray(tachoData)));



                // Removes the checksum, the first six bytes and, for multi-frame responses, the
                // two counter bytes, leaving only payload.
                tachoData.remove(tachoData.size() - 1);
                tachoData.remove(0);
                tachoData.remove(0);
                tachoData.remove(0);
                tachoData.remove(0);
                tachoData.remove(0);
                tachoData.remove(0);
                if( isMultiPacket ) {
                    tachoData.remove(0);
                    tachoData.remove(0);
                }

                Collections.addAll(cardData, ArrayUtils.toObject(toByteArray(tachoData)));

                // A 0xFF frame is acknowledged and the next frame awaited; the final frame is also
                // acknowledged, and then the next trep starts.
                if( isMultiPacket ) {
                    Log.d(TAG, "is multi packet");
                    tachoData.clear();
                    try {

                        if( packetLen == 0xFF ) {
                            Log.d(TAG, "");
                            serialPort.write(mySubMsg, writeWaitDelayMs);
                            return;
                        }else {
                            try {
                                Log.d(TAG, "");
                                serialPort.write(mySubMsg, writeWaitDelayMs);
                                if( packetLen == 0xFF ) return;
                            } catch (Exception e) {
                                Log.e(TAG, "write - ex:  " + e.getMessage());
                            }
                            startNextTrep();
                            return;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "write - ex:  " + e.getMessage());
                    }
                }
                startNextTrep();
            }
        }
    }

    /**
     * Moves the download on after a trep finishes or is skipped. Day-based treps repeat for the
     * next day while daysBack stays at or below daysBackEnd; otherwise trepCnt is raised and,
     * below maxTrepNum, a new session starts after a 100 ms pause. Past the last trep the listener
     * gets cardData and the reader and port are shut.
     */
    private void startNextTrep() {
        Log.d(TAG, "start next trep");
        if (trepCnt == 2 || trepCnt == 0x22 || trepCnt == 0x32) {
            daysBack++;
            Log.d(TAG, "trepCnt == 2 || trepCnt == 0x22 || trepCnt == 0x32");
            if(daysBack <= daysBackEnd) {
                try {
                    isMultiPacket = false;
                    incCnt = 0;
                    // Each day gets its own marker pair, so cardData holds one 0x76 and trep block
                    // per day.
                    cardData.add((byte)0x76 );
                    cardData.add((byte)trepCnt );
                    tachoData.clear();
                    try {
                        // Sleeps the calling thread, which is the reader thread when reached from
                        // onNewData.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "sleep - ex:  " + e.getMessage());
                    }
                    byte[] request = {(byte) 0x81, (byte) 0xEE, (byte) 0xF0, (byte) 0x81, (byte) 0xE0};
                    expectedResponse = new byte[]{(byte) 0x80, (byte) 0xF0, (byte) 0xEE, 0x03, (byte) 0xC1, (byte) 0xEA, (byte) 0x8F, (byte) 0x9B};
                    currentState = SimpleRequestType.StartCommunication;
                    serialPort.write(request, writeWaitDelayMs);
                    return;

                } catch (Exception throwables) {
                    Log.e(TAG, " denied for device ");
                    return;
                }
            }
        }
        trepCnt++;
        if( trepCnt < maxTrepNum ) {
            cardData.add((byte) 0x76);
            cardData.add((byte) trepCnt);


            isMultiPacket = false;
            incCnt = 0;

            tachoData.clear();

            Log.d(TAG, "cardData Length:  " + cardData.size());
            try {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.e(TAG, "sleep - ex:  " + e.getMessage());
                }
                byte[] request = {(byte) 0x81, (byte) 0xEE, (byte) 0xF0, (byte) 0x81, (byte) 0xE0};
                expectedResponse = new byte[]{(byte) 0x80, (byte) 0xF0, (byte) 0xEE, 0x03, (byte) 0xC1, (byte) 0xEA, (byte) 0x8F, (byte) 0x9B};
                currentState = SimpleRequestType.StartCommunication;
                serialPort.write(request, writeWaitDelayMs);
            } catch (Exception throwables) {
                Log.e(TAG, " denied for device ");
            }
            return;
        }
        // Passes the cardData list itself, not a copy.
        listener.onDataLoaded(cardData);

        stopReading();
        if(serialPort.isOpen()){
            try {
                serialPort.close();
            } catch (Exception exception){

            }
        }
    }

    /**
     * Entry point for every received chunk. In DataTransfer it drops the two pending replies and
     * passes the rest to HandleDataExperiment. In the other stages it reassembles a reply until it
     * is as long as expectedResponse, advances through handleStateTransitions on an exact match,
     * and otherwise handles negative replies or moves on.
     */
    private void tachoHandleDataExperiment(byte[] b) {
        if (b == null) return;

        try {
            int n = b.length;
            // Outside DataTransfer, a chunk of the wrong length is appended; an 8-byte reply split
            // into chunks of 3 and 5 bytes is held at 3, then reaches 8 and is compared.
            if (currentState != SimpleRequestType.DataTransfer) {
                if (n != expectedResponse.length) {
                    Collections.addAll(tachoData, ArrayUtils.toObject(b));
                    b = toByteArray(tachoData);
                    n = b.length;
                }
            }
            if (currentState == SimpleRequestType.DataTransfer) {
                // Pending replies to the transfer request (0x36) and to the frame acknowledgement
                // (0x83); the real answer follows, so they are only dropped.
                byte[] transferDataPending = {(byte) 0x80, (byte) 0xF0, (byte) 0xEE, 0x03, 0x7F, 0x36, 0x78, (byte) 0x8E};
                byte[] ackSubMessagePending = {(byte) 0x80, (byte) 0xF0, (byte) 0xEE, 0x03, 0x7F, (byte) 0x83, 0x78, (byte) 0xDB};
                if ((Arrays.equals(transferDataPending, b)) || (Arrays.equals(ackSubMessagePending, b))) {
                    tachoData.clear();
                    return;
                } else {
                    HandleDataExperiment(b);
                    return;
                }
            } else {
                // Still not the expected length: with fewer than 8 bytes it waits for more; a
                // negative reply is handled and, unless it is pending, the trep is given up.
                if (n != expectedResponse.length) {
                    // not the expected reply: only error responses are handled
                    isPending = false;
                    isSkip = false;
                    if (b.length >= 8) {
                        if (b[4] == 0x7F) {
                            if (b[6] == 0x78) { // Pending resp;
                                isPending = true;
                                return;
                            } else if (b[6] == -6) { // No data
                                cardData.remove(cardData.size() - 1);
                                cardData.remove(cardData.size() - 1);
                                isSkip = true;
                                tachoData.clear();
                            } else if (b[6] == (byte) 0x12) { //subFunction
                                if (trepCnt != 1) // not logged for trep 01
                                    Log.e(TAG, "1 error msg byte - 0x12 - Subfuction");
                            } else if (b[6] == (byte) 0x22) { // Conditions
                                return;
                            }
                        }
                        if (isPending == false) {
                            startNextTrep();
                            return;
                        }
                    }
                    return;
                }
            }
            // The reply now has the expected length and is consumed whether or not it matches.
            byte[] payload = new byte[n];
            tachoData.clear();
            System.arraycopy(b, 0, payload, 0, payload.length);


            // An exact match for the awaited reply moves to the next stage.
            if ((Arrays.equals(expectedResponse, payload))) {
                handleStateTransitions();
            } else {
                isPending = false;
                isSkip = false;
                if(b.length >= 8) {
                    if (b[4] == 0x7F) {
                        if (b[6] == 0x78) { // Pending resp;
                            isPending = true;
                            return;
                        }else if (b[6] == -6) { // No data
                            cardData.remove(cardData.size() - 1);
                            cardData.remove(cardData.size() - 1);
                            isSkip = true;
                            tachoData.clear();
                        }else if( b[6] == (byte)0x12 ){ //subFunction
                            if( trepCnt != 1 ) // not logged for trep 01
                                Log.e(TAG, "0 error msg byte - 0x12 - Subfuction");
                        } else if (b[6] == (byte) 0x22) { // Conditions
                            currentState = SimpleRequestType.DataTransfer;
                            SendDataTransferTrepRequest((byte) trepCnt);
                            return;
                        }
                    }
                    if (isPending == true) {
                        return;
                    } else {
                        // Same day loop and trep step as startNextTrep, but without the 100 ms
                        // pause.
                        if (trepCnt == 2 || trepCnt == 0x22 || trepCnt == 0x32) {
                            daysBack++;
                            if (daysBack <= daysBackEnd) {
                                // repeat the same trep for the next day
                                try {
                                    isMultiPacket = false;
                                    incCnt = 0;
                                    cardData.add((byte) 0x76);
                                    cardData.add((byte) trepCnt);
                                    tachoData.clear();
                                    byte[] request = {(byte) 0x81, (byte) 0xEE, (byte) 0xF0, (byte) 0x81, (byte) 0xE0};
                                    expectedResponse = new byte[]{(byte) 0x80, (byte) 0xF0, (byte) 0xEE, 0x03, (byte) 0xC1, (byte) 0xEA, (byte) 0x8F, (byte) 0x9B};
                                    currentState = SimpleRequestType.StartCommunication;
                                    serialPort.write(request, writeWaitDelayMs);
                                } catch (Exception throwables) {
                                }
                                return;
                            }
                        }

                        trepCnt++;
                        {
                            // Past the last trep: cardData is delivered and the reader and port
                            // are shut.
                            if (trepCnt >= maxTrepNum) { listener.onDataLoaded(cardData); stopReading(); serialPort.close(); return; }
                                cardData.add((byte) 0x76);
                                cardData.add((byte) trepCnt);


                        }
                        isMultiPacket = false;
                        incCnt = 0;

                        tachoData.clear();
                        try {
                            byte[] request = {(byte) 0x81, (byte) 0xEE, (byte) 0xF0, (byte) 0x81, (byte) 0xE0};
                            expectedResponse = new byte[]{(byte) 0x80, (byte) 0xF0, (byte) 0xEE, 0x03, (byte) 0xC1, (byte) 0xEA, (byte) 0x8F, (byte) 0x9B};
                            currentState = SimpleRequestType.StartCommunication;
                            serialPort.write(request, writeWaitDelayMs);
                        } catch (Exception throwables) {
                        }
                        return;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unboxes the whole list into a new array of the same length.
     */
    public static byte[] toByteArray(ArrayList<Byte> in) {
        final int n = in.size();
        byte ret[] = new byte[n];

        for (int i = 0; i < n; i++)  {
            ret[i] = in.get(i);
        }

        return ret;
    }

    /**
     * Unboxes the first n elements; throws IndexOutOfBoundsException if the list holds fewer than
     * n.
     */
    public static byte[] toByteArrayN(ArrayList<Byte> in, int n) {
        byte ret[] = new byte[n];

        for (int i = 0; i < n; i++)  {
            ret[i] = in.get(i);
        }

        return ret;
    }

    /**
     * Calls the listener on the current thread, which is the reader thread for calls made while
     * handling replies.
     */
    private void sendStatus(Status status, String message){
        listener.onStatusChange(status, message);
    }
    /**
     * Posts the call to the main looper after 100 ms, so the listener runs on the main thread even
     * when this is called from the reader thread.
     */
    private void sendStatusThread(Status status, String message){
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onStatusChange(status, message);
            }
        }, 100);
    }
    /**
     * Called after an exact match: sends the request for the next stage and sets the reply that
     * stage must produce. From StartCommunication it sends the diagnostic session request, and
     * from StartDiagnosticSession the request upload. From RequestUpload it enters DataTransfer
     * and sends the trep request, whose replies then go to HandleDataExperiment.
     */
    private void handleStateTransitions() {
        if (currentState == SimpleRequestType.StartCommunication) {
            byte[] request = {(byte) 0x80, (byte) 0xEE, (byte) 0xF0, 0x02, 0x10, (byte) 0x81, (byte) 0xF1};
            expectedResponse = new byte[]{(byte) 0x80, (byte) 0xF0, (byte) 0xEE, 0x02, 0x50, (byte) 0x81, 0x31};
            currentState = SimpleRequestType.StartDiagnosticSession;
            try {
                serialPort.write(request, writeWaitDelayMs);
            } catch (Exception e) {
            }
        } else if (currentState == SimpleRequestType.StartDiagnosticSession) {
            byte[] request = {(byte) 0x80, (byte) 0xEE, (byte) 0xF0, 0x0A, 0x35, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x99};
            expectedResponse = new byte[]{(byte) 0x80, (byte) 0xF0, (byte) 0xEE, 0x03, 0x75, 0x00, (byte) 0xFF, (byte) 0xD5};
            currentState = SimpleRequestType.RequestUpload;
            try {
                serialPort.write(request, writeWaitDelayMs);
            } catch (Exception e) {
            }
        } else if (currentState == SimpleRequestType.RequestTransferExit) {
            byte[] request = {(byte) 0x80, (byte) 0xEE, (byte) 0xF0, 0x01, (byte) 0x82, (byte) 0xE1};
            expectedResponse = new byte[]{(byte) 0x80, (byte) 0xF0, (byte) 0xEE, 0x01, (byte) 0xC2, 0x21};
            currentState = SimpleRequestType.StopCommunication;
            try {
                serialPort.write(request, writeWaitDelayMs);
            } catch (Exception e) {
            }
        } else if (currentState == SimpleRequestType.StopCommunication) {
            byte[] request = {(byte) 0x81, (byte) 0xEE, (byte) 0xF0, (byte) 0x81, (byte) 0xE0};
            expectedResponse = new byte[]{(byte) 0x80, (byte) 0xF0, (byte) 0xEE, 0x03, (byte) 0xC1, (byte) 0xEA, (byte) 0x8F, (byte) 0x9B};
            currentState = SimpleRequestType.StartCommunication;
            try {
                serialPort.write(request, writeWaitDelayMs);
            } catch (Exception e) {
            }
        } else if (currentState == SimpleRequestType.RequestUpload) {
            // Reported only while trepCnt is 1.
            if(trepCnt == 1) {
                listener.onStatusChange(
                        Status.DOWNLOADING, "Downloading driver card data..."
                );
                sendStatus(Status.DOWNLOADING, "Downloading vu data...");
            }
            currentState = SimpleRequestType.DataTransfer;
            SendDataTransferTrepRequest((byte) trepCnt);
        }
    }

    /**
     * Writes the four timestamp bytes into Trep02Download at positions 6 to 9 and returns that
     * shared static array, not a copy.
     */
    private byte[] CreateTrep02Order(Calendar c) {
        byte[] epoch = GetUnixTimestampOfDay(c);
        System.arraycopy(epoch, 0, Trep02Download, 6, 4);
        return Trep02Download;
    }

    /**
     * Seconds since the epoch, rounded down to a multiple of 86400 (the UTC midnight that starts
     * the day) and returned as four big-endian bytes; for example, 90000 s becomes 86400 s.
     */
    private byte[] GetUnixTimestampOfDay(Calendar c )
    {
        int epoch = (int) ((c.getTimeInMillis() / 1000) / 86400);
        epoch *= 86400;
        return intToByteArray(epoch);
    }

    /**
     * Shifts now by whole days; the long literal keeps the product from overflowing int, since -91
     * days is -7,862,400,000 ms.
     */
    public static Calendar CalendarNowUTCAddDays(int daysBack){
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(CalendarNowUTC().getTimeInMillis() + (daysBack)*86400000L);
        return ClearSec(calendar);
    }

    public static Calendar CalendarNowUTC(){
        return ClearSec(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
    }

    /**
     * Returns a new calendar in the same time zone, truncated to the whole minute, so 125,500 ms
     * becomes 120,000 ms; on an exception the input is returned unchanged.
     */
    private static Calendar ClearSec(Calendar c){
        try {
            Calendar cleared = new GregorianCalendar(c.getTimeZone());
            cleared.setTimeInMillis((c.getTimeInMillis() / ONE_MINUTE_IN_MILLIS) * ONE_MINUTE_IN_MILLIS);
            return cleared;
        } catch (Exception ex){
            return c;
        }
    }

    public enum Status {
        INITIALISE, DOWNLOADING, DOWNLOADED, WARNING, NOCARD, DEVICENOTFOUND, PERMISSIONERROR, GENERALERROR;
    }
}
