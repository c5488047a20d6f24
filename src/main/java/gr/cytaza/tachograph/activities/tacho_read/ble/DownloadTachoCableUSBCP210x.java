/*
 * Downloads driver card data over a USB serial adapter using the com.hoho usbserial library, and
 * reports progress through MyCustomObjectListener. StartDownloadDriverCard picks an attached
 * device and either opens it at once or asks for permission; in the second case the receiver built
 * in the constructor does the same opening when the answer arrives. Both paths set currentState to
 * StartCommunication, start a SerialInputOutputManager and write the first request. Incoming bytes
 * reach onNewData on the manager's thread and go to tachoHandleDataExperiment, which checks
 * handshake replies against expectedResponse, steps through states via handleStateTransitions, and
 * in DataTransfer hands frames to HandleDataExperiment, which appends card bytes and requests the
 * next block. setCustomObjectListener must be called before StartDownloadDriverCard, because
 * listener starts null and is called without a null check.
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
import android.os.AsyncTask;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Implements SerialInputOutputManager.Listener so that the manager's reader thread delivers
 * received bytes to onNewData and read failures to onRunError.
 */
public class DownloadTachoCableUSBCP210x implements SerialInputOutputManager.Listener {

    // region Status enum
    public enum Status {
        /**
         * Progress and outcome codes that are passed to MyCustomObjectListener.onStatusChange
         * together with a readable message.
         */
        INITIALISE,
        DOWNLOADING,
        DOWNLOADED,
        WARNING,
        NOCARD,
        DEVICENOTFOUND,
        PERMISSIONERROR,
        GENERALERROR
    }
    // endregion

    // region SimpleRequestType enum
    public enum SimpleRequestType {
        /**
         * Protocol steps. handleStateTransitions moves currentState from StartCommunication to
         * StartDiagnosticSession, then RequestUpload, then DataTransfer. IDLE is the value
         * currentState holds before any download starts.
         */
        StartCommunication,
        StartDiagnosticSession,
        RequestUpload,
        DataTransfer,
        RequestTransferExit,
        StopCommunication,
        IDLE
    }
    // endregion

    private class OpenTask extends AsyncTask<UsbDevice, Void, Exception> {
        @Override
        protected Exception doInBackground(UsbDevice... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Exception result) {
            // Runs on the main thread after doInBackground. A non-null exception becomes
            // GENERALERROR with the exception's message; a null result reports DOWNLOADING.
            if (result != null) {
                listener.onStatusChange(DownloadTachoCableUSBCP210x.Status.GENERALERROR, result.getMessage());
                return;
            }
            listener.onStatusChange(DownloadTachoCableUSBCP210x.Status.DOWNLOADING, "Downloading driver card data...");

        }
    }

    public class readUSBData extends AsyncTask<Void, Void, Exception> {
        @Override
        protected Exception doInBackground(Void... params) {
            Exception exception = null;

            try{
                // Busy-waits on the background thread for as long as isReading stays true. The
                // task returns null unless the loop throws.
                while(isReading){}
            } catch (Exception ex) {
                exception = ex;
            }

            return exception;


        }
    }

    private boolean isReading = false;

    PendingIntent permissionIntent;
    /**
     * These static fields are shared by every instance, so the device, manager and connection
     * found by one download are the ones any other instance sees.
     */
    static UsbManager usbManager;
    static UsbDevice blueCableUsbDevice;
    static UsbDeviceConnection connection;

    // region Members
    final int maxRetries = 3;
    /**
     * Timing bounds in milliseconds, each named by its P-parameter as a minimum/maximum pair. The
     * pause actually taken between requests is P3UsedMs, whose 1000 ms falls inside the P3 range
     * of 10 to 5000.
     */
    final int P1MinMs = 0;
    final int P1MaxMs = 20;
    final int P2MinMs = 20;
    final int P2MaxMs = 1000;
    final int P3MinMs = 10;
    final int P3MaxMs = 5000;
    final int P5MinMs = 10;
    final int P5MaxMs = 1200000; // 20 mins = 20 * 60 * 1000

    /**
     * Two-byte identifiers held as raw arrays. The (byte) casts are required because values such
     * as 0xC1 lie outside Java's signed byte range of -128 to 127.
     */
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

    /**
     * Collects the body bytes of every accepted DataTransfer frame, in order of arrival, and is
     * passed whole to onDataLoaded when the last frame arrives.
     */
    ArrayList<Byte> cardData = new ArrayList<>();

    public static final int MESSAGE_FROM_SERIAL_PORT = 0;
    /**
     * The PendingIntent and the IntentFilter in the constructor both use this action, which lets
     * usbReceiver recognise the permission answer and ignore other broadcasts.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private MyCustomObjectListener listener;

    private static final String AcsManufacturerName = "";
    private static final String AcsProductName = "CCID USB Reader";
    private static final String BlueCableProductName = "";

    /**
     * Pause in milliseconds. SendCardTransferRequest sleeps for it before sending, and
     * sendSimpleCommands sleeps for it after every attempt.
     */
    static int P3UsedMs = 1000;
    private static int slotNum = -1;

    /**
     * Static and read by the serial reader thread in tachoHandleDataExperiment, while the open
     * paths and handleStateTransitions write it. It picks how the next received bytes are
     * interpreted.
     */
    private static SimpleRequestType currentState = SimpleRequestType.IDLE;
    /**
     * The exact reply expected in the current handshake state. Only a reply whose accumulated
     * length equals its length is compared byte for byte.
     */
    private static byte[] expectedResponse;
    public static final int CTS_CHANGE = 1;
    public static final int DSR_CHANGE = 2;
    public static final int SYNC_READ = 3;
    /**
     * Both open paths use this rate with 8 data bits, 1 stop bit and even parity.
     */
    private static final int BAUD_RATE = 9600;

    private Handler mHandler;
    private static final String TAG = DownloadTachoCableUSBCP210x.class.getSimpleName();
    // endregion
    Context mContext;
    BroadcastReceiver usbReceiver;

    public int EquipmentType = 255;
    public byte[] CardStructureVersion = new byte[2];
    public int NoOfEventsPerType = 0;
    public int NoOfFaultsPerType = 0;
    public int CardActivityLengthRange = 0;
    public int NoOfCardVehicleRecords = 0;
    public int NoOfCardPlaceRecords = 0;
    public static int readerState;
    /**
     * Assigned by whichever open path runs (permission receiver or StartDownloadDriverCard), then
     * used for every write made from the state handlers.
     */
    UsbSerialPort serialPort = null;

    // region onNewData
    @Override
    public void onNewData(byte[] data) {

        // Runs on the SerialInputOutputManager thread, not the main thread. For that reason, most
        // listener notifications further down are posted to the main looper.
        Log.d(TAG, "onNewData....");

        if(data == null){
            return;
        }
        tachoHandleDataExperiment(data);
    }
    // endregion

    // region onRunError
    @Override
    public void onRunError(Exception e) {

        Log.d(TAG, "onRunError n: " + e.getMessage());
        // Goes through setError so that the listener hears about the lost connection on the main
        // thread, even though the failure is raised on the I/O thread.
        setError(Status.DEVICENOTFOUND, "connection_lost");
    }
    // endregion

    // region SerialInputOutputManager usbIoManager
    public SerialInputOutputManager usbIoManager;
    // endregion

    ArrayList<Byte> tachoData = new ArrayList<Byte>();

    /**
     * Registers usbReceiver straight away. It is unregistered when the permission answer arrives,
     * or in StartDownloadDriverCard when no answer is needed or no device is present. listener
     * stays null until setCustomObjectListener is called.
     */
    public DownloadTachoCableUSBCP210x(Context context) {
        listener = null;
        this.mContext = context;

        cardData = new ArrayList<>();

        // Request code 0 and flags 0. The system fills this broadcast with EXTRA_DEVICE and
        // EXTRA_PERMISSION_GRANTED when the user answers.
        permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        usbReceiver = new BroadcastReceiver() {
            public void onReceive(final Context receiverContext, Intent intent) {
                String action = intent.getAction();

                if (!ACTION_USB_PERMISSION.equals(action)) {
                    return;
                }
                mContext.unregisterReceiver(this); // the answer to this download's request came

                // Locks the receiver object, not the outer downloader, so it only serialises
                // overlapping onReceive calls on this receiver.
                synchronized (this) {
                    usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // The default of false makes a broadcast that lacks the grant extra count as a
                    // denial.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbDevice != null) {

                            UsbSerialProber prober = UsbSerialProber.getDefaultProber();
                            // The prober scans every attached device it recognises. Returning on
                            // an empty list, or on a null connection below, leaves the listener
                            // without any further status.
                            List<UsbSerialDriver> drivers = prober.findAllDrivers(usbManager);

                            if (drivers.isEmpty()) {
                                return;
                            }

                            // Open a connection to the first available driver.
                            UsbSerialDriver driver = drivers.get(0);
                            connection = usbManager.openDevice(driver.getDevice());

                            if (connection == null) {
                                return;
                            }

                            // Uses the driver's first port. On the adapter's single port, that is
                            // the serial line to the cable.
                            serialPort = driver.getPorts().get(0);
                            try {
                                serialPort.open(connection);
                                serialPort.setParameters(BAUD_RATE, 8,
                                        UsbSerialPort.STOPBITS_1,
                                        UsbSerialPort.PARITY_EVEN);

                                listener.onStatusChange(Status.INITIALISE, "Initialising...");

                                final byte[] initialData = {};
                                expectedResponse = new byte[]{};

                                // The state must be set before the reader starts, so that the
                                // first reply is checked against the StartCommunication
                                // expectation rather than the previous state.
                                currentState = SimpleRequestType.StartCommunication;

                                // connect() starts the reader thread before the write, so a fast
                                // reply cannot arrive before anything is listening for it.
                                connect();
                                serialPort.write(initialData, 1000);
                            } catch (Exception e) {
                                Log.d(TAG, " denied for device ");
                            }

                            // new Handler() binds to the current looper. Since onReceive runs on
                            // the main thread, INITIALISE is reported again on that thread three
                            // seconds later.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onStatusChange(Status.INITIALISE, "Initialising...");
                                }
                            }, 3000);

                        }
                    } else {

                        // usbDevice may be null here, and the message then ends in "null".
                        listener.onStatusChange(Status.PERMISSIONERROR, "Permission denied for device " + usbDevice);

                        Log.d(TAG, "permission denied for device " + usbDevice);
                    }
                }
            }
        };
        mContext.registerReceiver(usbReceiver, filter);
    }

    // region connect
    private void connect() {
        // Needs serialPort to be open already. start() launches the manager's own thread, which
        // calls onNewData and onRunError on this instance.
        usbIoManager = new SerialInputOutputManager(serialPort, this);
        usbIoManager.start();
    }
    // endregion

    // region setCustomObjectListener
    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.listener = listener;
    }
    // endregion

    // region initCommunicationWithTacograph
    private void initCommunicationWithTacograph() {
        // Each step runs only if the previous one returned true, so the chain stops at the first
        // step that fails all of its retries.
        boolean result;
        result = sendSimpleCommands(SimpleRequestType.StartCommunication, 1000);
        if (result)
            result = sendSimpleCommands(SimpleRequestType.StartDiagnosticSession, 1000);

        if (result)
            result = sendSimpleCommands(SimpleRequestType.RequestUpload, 1000);

        if (result)
            result = SendCardTransferRequest(1000);

    }
    // endregion

    // region ByteArrayToString
    public String ByteArrayToString(byte[] bytes) {

        // A null array logs as the literal marker 'empty' instead of throwing.
        if (bytes == null)
            return "'empty'";

        // Any exception raised while formatting is turned into a marker string, so a logging call
        // never throws from here.
        try {
            String str = new String();
            for (int i = 0; i < bytes.length; i++) {
                str = str + String.format("", bytes[i]);
            }
            return str;
        } catch (Exception ex) {
            return "'ByteArrayToString - exc. error'";
        }
    }
    // endregion

    // region GetMsgCF
    private byte[] GetMsgCF(byte[] msg, int p) {
        // Returns the two bytes at offsets p+6 and p+7; with p = 0, these are resp[6] and resp[7].
        // HandleDataExperiment only calls it with frames longer than 7 bytes.
        if (null == msg) {
            return null;
        }

        if (msg.length < 6) {
            return null;
        }

        byte[] result = new byte[2];
        System.arraycopy(msg, p + 6, result, 0, 2);
        return result;
    }
    // endregion

    // region IncrementMsgCF
    private byte[] IncrementMsgCF(byte[] msg) {
        // Increments a two-byte counter in place, with msg[0] as the high byte, and returns the
        // same array. For example, {0x00, 0xFF} becomes {0x01, 0x00}, and {0xFF, 0xFF} wraps to
        // {0x00, 0x00} because byte addition overflows.
        if (null == msg) {
            return null;
        }

        if (msg.length != 2) {
            return null;
        }

        if (msg[1] == (byte) 0xFF) {
            msg[1] = (byte) 0x00;
            msg[0] += 1;
        } else {
            msg[1] += 1;
        }

        return msg;
    }
    // endregion

    // region SendDataTransferRequest
    private void SendDataTransferRequest() {
        final byte[] data = {};
        // CreateChecksum includes its end index, so the byte being replaced takes part in the sum.
        // If it is zero beforehand, the result is the sum of bytes 0 to 5 modulo 256.
        data[6] = CreateChecksum(data, 0, 6);

        try {
            // Uses a 1000 ms write timeout. A failure is only logged, and no status reaches the
            // listener.
            serialPort.write(data, 1000);

        } catch (Exception e) {
            Log.d(TAG, "write - ex:  " + e.getMessage());
        }

    }
    // endregion

    // region SendCardTransferRequest
    private boolean SendCardTransferRequest(int extraDelay) {
        boolean result = false;

        final byte[] data = {};
        data[6] = CreateChecksum(data, 0, 6);

        try {
            Log.d(TAG, "writeData:  " + ByteArrayToString(data));

            // The pause runs before any write. An exception, including an interrupt during the
            // sleep, makes the method return false; otherwise it returns true.
            Thread.sleep(P3UsedMs);

            for (int retries = 1; retries <= maxRetries; retries++) {
                Log.d(TAG, "DL retries:  " + retries);
            }

            result = true;
        } catch (Exception e) {
            Log.d(TAG, "Failed to write selected port. - ex: " + e.getMessage());

            result = false;
        }

        return result;
    }
    // endregion

    // region CreateSubMessage
    private byte[] CreateSubMessage(byte[] template, byte[] msgCF) {
        // Produces a message only from a 9-byte template and a 2-byte counter; any other input
        // gives null. The counter overwrites bytes 6 and 7, and byte 8 becomes the checksum. For
        // example, with counter {0x00, 0x01}, subMessage[6] = 0x00 and subMessage[7] = 0x01.
        byte[] subMessage = null;

        if (null == template) {
            return null;
        }

        if (9 == template.length && (null != msgCF && msgCF.length == 2)) {
            subMessage = new byte[9];
            System.arraycopy(template, 0, subMessage, 0, 9);
            System.arraycopy(msgCF, 0, subMessage, 6, msgCF.length);
            // The range 0..8 is inclusive, so the template's own byte 8 is added into the checksum
            // that then replaces it.
            subMessage[8] = CreateChecksum(subMessage, 0, 8);
        }

        return subMessage;
    }
    // endregion

    // region CreateChecksum
    private byte CreateChecksum(byte[] ba, int start, int end) {

        // Additive checksum modulo 256 over start..end inclusive. For example, {0x01, 0x02, 0xFF}
        // over 0..2 gives 1 + 2 + 255 = 258, which truncates to 0x02. A null array, or a start or
        // end beyond the length, returns 0.
        byte result = 0;

        if (null == ba) {
            return result;
        }

        if (ba.length < start || ba.length < end) {
            return result;
        }

        for (int n = start; n <= end; n++) {
            result = CreateChecksum(result, ba[n]);
        }

        return result;
    }
    // endregion

    // region CreateChecksum
    private byte CreateChecksum(byte checksum, byte data) {
        // The cast to byte drops everything above the low 8 bits, which makes the running sum wrap
        // at 256.
        return (byte) (checksum + data);
    }
    // endregion

    // region Close
    public boolean Close() {

        return false;
    }
    // endregion

    //Gets the proposed USB device if available (or null) and also tries to get access to it.
    public void StartDownloadDriverCard() {
        try {
            // Looks up the USB service again even if a static usbManager already exists, so each
            // download uses a fresh reference.
            usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            blueCableUsbDevice = null;
            // After the loop, blueCableUsbDevice holds the last device in the map's iteration
            // order. INITIALISE is reported once for each attached device.
            while (deviceIterator.hasNext()) {

                UsbDevice device = deviceIterator.next();

                listener.onStatusChange(Status.INITIALISE, "Initialising...");

                blueCableUsbDevice = device;
            }

            // Three outcomes: permission is already held, so the device opens here; permission
            // must be requested, so usbReceiver finishes the opening; or no device is attached, so
            // DEVICENOTFOUND is reported.
            if (blueCableUsbDevice != null) {
                if (usbManager.hasPermission(blueCableUsbDevice)) {
                    mContext.unregisterReceiver(usbReceiver); // no permission answer to wait for
                    UsbSerialProber prober = UsbSerialProber.getDefaultProber();
                    List<UsbSerialDriver> drivers = prober.findAllDrivers(usbManager);

                    if (drivers.isEmpty()) {
                        return;
                    }

                    // Open a connection to the first available driver.
                    UsbSerialDriver driver = drivers.get(0);
                    connection = usbManager.openDevice(driver.getDevice());

                    if (connection == null) {
                        return;
                    }

                    serialPort = driver.getPorts().get(0);
                    try {
                        serialPort.open(connection);
                        serialPort.setParameters(BAUD_RATE, 8,
                                UsbSerialPort.STOPBITS_1,
                                UsbSerialPort.PARITY_EVEN);

                        listener.onStatusChange(Status.INITIALISE, "Initialising...");

                        final byte[] initialData = {};
                        expectedResponse = new byte[]{};

                        currentState = SimpleRequestType.StartCommunication;

                        // Does the same as connect(). The reader starts before the initial write,
                        // so the first reply is not missed.
                        usbIoManager = new SerialInputOutputManager(serialPort, DownloadTachoCableUSBCP210x.this);
                        usbIoManager.start();

                        ((CommonUsbSerialPort) serialPort).setWriteBufferSize(-1);

                        serialPort.getReadEndpoint().getMaxPacketSize();

                        serialPort.write(initialData, 1000);
                    } catch (Exception e) {
                        Log.d(TAG, " denied for device ");
                    }

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 3000);


                } else {
                    // The answer arrives later as a broadcast carrying permissionIntent's action,
                    // and the still-registered usbReceiver handles it.
                    usbManager.requestPermission(blueCableUsbDevice, permissionIntent);
                }
            } else {
                // there is no USB devices connected.
                mContext.unregisterReceiver(usbReceiver);
                listener.onStatusChange(Status.DEVICENOTFOUND, "Device not found...");
            }
        } catch (Exception err) {

            // Any exception in this method becomes GENERALERROR, reported directly on the calling
            // thread rather than posted.
            listener.onStatusChange(Status.GENERALERROR, err.getMessage());

        }
    }

    /**
     * onStatusChange is sometimes posted to the main looper and sometimes invoked on the calling
     * thread, and onDataLoaded can run on the serial I/O thread. Implementations that touch UI
     * cannot assume they run on the main thread.
     */
    public interface MyCustomObjectListener {
        void onDataLoaded(ArrayList<Byte> dataList);

        void onStatusChange(Status status, String message);
    }

    public static byte[] toByteArray(ArrayList<Byte> in) {
        // An empty list gives a zero-length array. Each element is unboxed, so the list must not
        // contain null.
        final int n = in.size();
        byte ret[] = new byte[n];
        for (int i = 0; i < n; i++) {
            ret[i] = in.get(i);
        }
        return ret;
    }

    // region HandleDataExperiment
    private void HandleDataExperiment(byte[] data) {

        // Accepts a frame (possibly reassembled) whose byte 4 is 0x76. The body is bytes 8 through
        // n-2; for n = 260, that is 251 bytes copied from index 8, with the final byte 259
        // excluded. A full block (packetLen 255 and n 260) is stored and the next block is
        // requested. The last block satisfies packetLen == n - 5, for example n = 100 with
        // packetLen 95, and ends the download.
        if(data==null){
            return;
        }

        int n = data.length;
        byte[] resp = new byte[n];
        System.arraycopy(data, 0, resp, 0, n);

        if(n > 7) {
            if (resp[4] == 0x76) {

                byte[] hdrResp = new byte[7];
                System.arraycopy(resp, 0, hdrResp, 0, 7);

                // Drops the eight header bytes and the one trailing byte. A frame of exactly 9
                // bytes leaves no body and is ignored.
                final int bodyLen = n - 9;

                if (bodyLen < 1) {
                    return;
                }

                byte[] body;
                body = new byte[bodyLen];
                System.arraycopy(resp, 8, body, 0, bodyLen);

                Log.d(TAG, "body:  " + ByteArrayToString(body));
                Log.d(TAG, "body Length:  " + bodyLen);

                // Masking with 0xFF reads the length byte as unsigned, so 0xFF compares as 255
                // rather than -1.
                int packetLen = hdrResp[3] & 0xFF;

                Log.d(TAG, "exp packetLen:  " + packetLen);
                Log.d(TAG, "buffer - n:  " + n);

                // Any other combination, such as packetLen 255 with fewer than 260 bytes so far,
                // does nothing. tachoData then keeps its bytes, and the next onNewData call
                // appends more and tries again.
                if (packetLen == 255 && n == 260) {

                    Collections.addAll(cardData, ArrayUtils.toObject(body));
                    Log.d(TAG, "cardData Length:  " + cardData.size());

                    // Clearing tachoData here starts the reassembly of the next block from empty.
                    tachoData.clear();

                    byte[] CF = GetMsgCF(resp, 0);

                    // increment counters and send the next request
                    CF = IncrementMsgCF(CF);

                    final byte[] header = new byte[]{};
                    final byte[] buffer = CreateSubMessage(header, CF);

                    try {
                        serialPort.write(buffer, 1000);

                    } catch (Exception e) {
                        Log.d(TAG, "write - ex:  " + e.getMessage());
                    }

                } else if (packetLen < 255) {
                    if (packetLen == n - 5) {
                        Collections.addAll(cardData, ArrayUtils.toObject(body));
                        Log.d(TAG, "cardData Length2:  " + cardData.size());

                        // The background thread only posts to the main looper, so DOWNLOADED
                        // reaches the listener on the main thread. onDataLoaded below runs
                        // immediately on this I/O thread and can therefore arrive first.
                        mHandler = new Handler(Looper.getMainLooper());
                        Thread background = new Thread(new Runnable() {
                            public void run() {
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        listener.onStatusChange(Status.DOWNLOADED, "Driver card data finished...");
                                    }
                                });
                            }
                        });
                        background.start();

                        listener.onDataLoaded(cardData);

                        // close
                        usbIoManager.stop();
                        // The I/O manager is stopped just before this. The port is closed only if
                        // it is still open, and close errors are only logged.
                        if(serialPort.isOpen()) {
                            try {
                                serialPort.close();

                            } catch (Exception e) {
                                Log.d(TAG, "write - ex:  " + e.getMessage());
                            }
                        }

                    }
                }
            }else{

                // A byte 4 other than 0x76 ends processing of this data and reports "Invalid
                // reply" on the main thread.
                Log.d(TAG, "error msg byte - resp[4]:  " + resp[4]);

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        listener.onStatusChange(Status.GENERALERROR, "Invalid reply");
                    }
                });
                return;
            }

        }else{
            // Frames of 7 bytes or fewer are rejected here, which guarantees that GetMsgCF can
            // read bytes 6 and 7 in the branch above.
            Log.d(TAG, "readData2 n is LOW:  " + n);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    listener.onStatusChange(Status.GENERALERROR, "Low data size: " + n);
                }
            });
            return;
        }
    }
    // endregion

    // region HandleData
    private void HandleData(byte[] data) {

        // Unlike HandleDataExperiment, this appends the body of every 0x76 frame as it arrives,
        // with no fragment reassembly, and treats any frame shorter than 252 bytes as the last
        // one. For example, n = 100 appends a 91-byte body and reports DOWNLOADED.
        if(data==null){
            return;
        }

        int n = data.length;

        byte[] resp = new byte[n];
        System.arraycopy(data, 0, resp, 0, n);

        if(n > 5) {
            if (resp[4] == 0x76) {
                byte[] hdrResp = new byte[7];
                System.arraycopy(resp, 0, hdrResp, 0, 7);

                final int bodyLen = n - 9;

                byte[] body;
                body = new byte[bodyLen];
                System.arraycopy(resp, 8, body, 0, bodyLen);

                Log.d(TAG, "body:  " + ByteArrayToString(body));
                Log.d(TAG, "body Length:  " + bodyLen);

                Collections.addAll(cardData, ArrayUtils.toObject(body));

                Log.d(TAG, "cardData Length:  " + cardData.size());

                // Here the length byte is read as signed, unlike the masked read in
                // HandleDataExperiment.
                byte packetLen = hdrResp[3];

                byte[] CF = GetMsgCF(resp, 0);

                // increment counters and build the next request
                CF = IncrementMsgCF(CF);

                final byte[] header = new byte[]{};
                final byte[] buffer = CreateSubMessage(header, CF);

                // The frame length alone decides completion: frames of 252 bytes or more are
                // treated as intermediate blocks.
                if (n < 252)
                {

                    Handler handler = new Handler();
                    handler.post(new Runnable() {

                        public void run() {
                            listener.onStatusChange(Status.DOWNLOADED, "Driver card data finished...");
                        }
                    });

                    listener.onDataLoaded(cardData);
                }

            }else{

                Log.d(TAG, "error msg byte - resp[4]:  " + resp[4]);

                Handler handler = new Handler();
                handler.post(new Runnable() {
                    public void run() {
                        listener.onStatusChange(Status.GENERALERROR, "Invalid reply");
                    }
                });
                return;
            }

        }else{
            Log.d(TAG, "readData2 n is LOW:  " + n);

            Handler handler = new Handler();
            handler.post(new Runnable() {
                public void run() {
                    listener.onStatusChange(Status.GENERALERROR, "Low data size: " + n);
                }
            });
            return;
        }
    }
    // endregion

    //region tachoHandleDataExperiment
    private void tachoHandleDataExperiment(byte[] buffer) {

        // Reassembles replies that arrive split across several onNewData calls. In handshake
        // states, tachoData grows until its total length equals expectedResponse; at that point
        // the bytes are compared and the state advances. In DataTransfer, every chunk is added and
        // the running total goes to HandleDataExperiment.
        if(buffer==null){
            return;
        }

        try {

            byte[] response = new byte[]{};
            int n0 = buffer.length;

            Log.d(TAG, "Data - n0: " + n0);

            // A chunk that already has the expected length is used directly; otherwise it is
            // appended, and the accumulated bytes are judged instead.
            if(currentState != SimpleRequestType.DataTransfer && n0 != expectedResponse.length){

                Collections.addAll(tachoData, ArrayUtils.toObject(buffer));

                response = toByteArray(tachoData);
                n0 = response.length;

                Log.d(TAG, "Data - n1: " + n0);

            }else{
                response = buffer;
            }

            if(currentState == SimpleRequestType.DataTransfer) {

                // In DataTransfer, response is the raw buffer chosen above, so each chunk is added
                // to tachoData exactly once here.
                Collections.addAll(tachoData, ArrayUtils.toObject(response));
                byte[] finalData = toByteArray(tachoData);

                byte[] transferDataPending;
                transferDataPending = new byte[]{};

                byte[] ackSubMessagePending;
                ackSubMessagePending = new byte[]{};

                Log.d(TAG, "Data - n2: " + finalData.length);

                // A total equal to either pending pattern is logged and discarded, while anything
                // else is parsed as a data frame.
                if (Arrays.equals(transferDataPending, finalData) || Arrays.equals(ackSubMessagePending, finalData)) {

                    Log.d(TAG, "body:  " + ByteArrayToString(finalData));
                    Log.d(TAG, "Data TX - OK");

                    tachoData.clear();
                }else{

                    HandleDataExperiment(finalData);
                }

            }else{

                if (n0 == expectedResponse.length) {

                    // Check data returned meets supplied pattern
                    byte[] dataShort = new byte[n0];
                    // Clearing tachoData before the comparison means both a matching reply and a
                    // wrong one leave the next reply starting from empty.
                    tachoData.clear();

                    System.arraycopy(response, 0, dataShort, 0, n0);

                    if (Arrays.equals(expectedResponse, dataShort)) {

                        Log.d(TAG, "syncRead OK - n: " + n0);

                        // Advances only on an exact byte match. handleStateTransitions sends the
                        // next request and sets the next expectedResponse.
                        handleStateTransitions();

                    } else {

                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                listener.onStatusChange(Status.GENERALERROR, "Wrong Resp");
                            }
                        });

                        Log.e(TAG, "expectedResponse error - wrong resp: " + n0);
                    }

                } else {
                    // tachoData is not cleared on this path, so later chunks keep adding to it
                    // until the total length matches.
                    final int n = n0;

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onStatusChange(Status.GENERALERROR, "Wrong Resp - length: " + n);
                        }
                    });

                    Log.e(TAG, "expectedResponse error - length error - n: " + n0);
                }
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region tachoHandleData
    private void tachoHandleDataWorking(byte[] buffer) {

        // Judges each buffer on its own, without tachoData. A reply split across calls therefore
        // fails the length check, and in DataTransfer each chunk goes to HandleData by itself.
        if(buffer==null){
            return;
        }

        try {

            final int n = buffer.length;

            if(currentState == SimpleRequestType.DataTransfer) {

                byte[] transferDataPending;
                transferDataPending = new byte[]{};

                byte[] ackSubMessagePending;
                ackSubMessagePending = new byte[]{};

                if (Arrays.equals(transferDataPending, buffer) || Arrays.equals(ackSubMessagePending, buffer)) {

                    Log.d(TAG, "Data TX - OK");
                }else{

                    HandleData(buffer);
                }

            }else{

                if (n == expectedResponse.length) {

                    // Check data returned meets supplied pattern
                    byte[] dataShort = new byte[n];
                    System.arraycopy(buffer, 0, dataShort, 0, n);

                    if (Arrays.equals(expectedResponse, dataShort)) {

                        Log.d(TAG, "syncRead OK - n: " + n);

                        handleStateTransitions();

                    } else {

                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            public void run() {
                                listener.onStatusChange(Status.GENERALERROR, "Wrong Resp");
                            }
                        });

                        Log.e(TAG, "expectedResponse error - wrong resp: " + n);
                    }

                } else {

                    // setError posts to the main looper, unlike the plain Handler used for the
                    // content mismatch above.
                    setError(Status.GENERALERROR, "Wrong Resp - length: "+n);

                    Log.e(TAG, "expectedResponse error - length error - n: " + n);
                }
            }

        }catch (Exception e) {
            e.printStackTrace();
        }

    }
    //endregion

    //region setError
    private void setError(Status status, String err){
        // Always uses the main looper, so the listener runs on the main thread no matter which
        // thread calls this. status and err are captured by the posted Runnable.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                listener.onStatusChange(status, err);
            }
        });
    }
    // endregion

    //region handleStateTransitions
    private void handleStateTransitions(){

        // Each branch sets expectedResponse and currentState before writing, so the reply that the
        // I/O thread receives is checked against the new step. States other than the three handled
        // here cause no action.
        if (currentState == SimpleRequestType.StartCommunication){

            expectedResponse = new byte[]{};
            currentState = SimpleRequestType.StartDiagnosticSession;

            try {
                serialPort.write(new byte[]{}, 1000);

            } catch (Exception e) {
                Log.d(TAG, "write - ex:  " + e.getMessage());
            }

        }else if (currentState == SimpleRequestType.StartDiagnosticSession){

            expectedResponse = new byte[]{};
            currentState = SimpleRequestType.RequestUpload;

            try {
                serialPort.write(new byte[]{}, 1000);

            } catch (Exception e) {
                Log.d(TAG, "write - ex:  " + e.getMessage());
            }

        }else if (currentState == SimpleRequestType.RequestUpload){

            // Called directly on the calling thread, which is the I/O thread when triggered from a
            // received reply.
            listener.onStatusChange(Status.DOWNLOADING, "Downloading driver card data...");

            // Switching to DataTransfer before sending the request makes tachoHandleDataExperiment
            // treat the following bytes as card data frames.
            currentState = SimpleRequestType.DataTransfer;

            SendDataTransferRequest();
        }
    }
    //endregion

    //region SendSimpleRequest
    private boolean SendSimpleRequest(SimpleRequestType reqType, int extraDelay) {
        // Picks the reply pattern for reqType; StartCommunication and the other unlisted types
        // keep the initial array. The check passes only when the pattern's length equals n and its
        // bytes equal the first n bytes of buffer, which is all zeros when freshly allocated.
        boolean result = false;
        byte[] data = {};
        byte[] dataShort = {};

        if (reqType == SimpleRequestType.StartDiagnosticSession) {
            data = new byte[]{};
        } else if (reqType == SimpleRequestType.RequestUpload) {
            data = new byte[]{};
        } else if (reqType == SimpleRequestType.RequestTransferExit) {
            data = new byte[]{};
        } else if (reqType == SimpleRequestType.StopCommunication) {
            data = new byte[]{};
        }

        try {
            byte[] buffer = new byte[1024];

            // no bytes are read back from the port
            final int n = 0;

            Log.d(TAG, "syncRead - n: " + n);

            if (data.length == n) {
                dataShort = new byte[n];
                System.arraycopy(buffer, 0, dataShort, 0, n);

                // Check data returned meets supplied pattern
                if (Arrays.equals(data, dataShort)) {

                    Log.d(TAG, "syncRead OK - n: " + n);

                    result = true;
                }
            }

        } catch (Exception e) {
            Log.d(TAG, "Failed to write selected port. - ex: " + e.getMessage());

            result = false;
        }

        return result;
    }
    //endregion

    private boolean sendSimpleCommands(SimpleRequestType reqType, int extraDelay){

        // Makes up to maxRetries (3) attempts and sleeps P3UsedMs after each, including a
        // successful one. A first-try success therefore takes about 1000 ms, and three failures
        // about 3000 ms.
        boolean returnResult = false;

        for (int retries = 0; retries < maxRetries; retries++) {
            try{
                returnResult = SendSimpleRequest(reqType, extraDelay);

                Thread.sleep(P3UsedMs);

                if(returnResult){
                    break;
                }
            } catch (Exception e) {
                Log.d(TAG, "sendSimpleCommands - Failed to write selected port. - ex: " + e.getMessage());
            }
        }

        return returnResult;
    }
}
