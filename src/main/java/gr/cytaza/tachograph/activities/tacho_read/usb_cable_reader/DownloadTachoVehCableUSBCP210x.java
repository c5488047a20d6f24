/*
 * Downloads tachograph data over a USB serial cable. It opens port 0 of the first driver the
 * usb-serial prober finds, at 9600 baud with 8 data bits, even parity and one stop bit, then
 * drives a request/response exchange from the chunks a SerialInputOutputManager delivers. Each
 * chunk goes through onNewData to tachoHandleDataExperiment, which reassembles replies in
 * tachoData, checks handshake echoes against expectedResponse and lets handleStateTransitions step
 * currentState from StartCommunication through StartDiagnosticSession and RequestUpload to
 * DataTransfer. In DataTransfer, HandleDataExperimentTrep2 strips frame headers and appends
 * payloads to cardData; it also requests follow-on packets for 255-length frames and restarts the
 * handshake for each further TREP 2 day and each TREP up to 5. Progress and the finished cardData
 * reach the caller only through MyCustomObjectListener, and currentState, expectedResponse and the
 * USB handles are static, so all instances share them.
 */
package gr.cytaza.tachograph.activities.tacho_read.usb_cable_reader;

import android.annotation.SuppressLint;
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
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;

/**
 * The class is its own serial listener, so the SerialInputOutputManager it starts feeds replies
 * straight back into this object's state machine.
 */
public class DownloadTachoVehCableUSBCP210x implements SerialInputOutputManager.Listener {
    /**
     * Called by the SerialInputOutputManager for every chunk read from the port; a chunk can hold
     * only part of a reply, so reassembly happens later in tachoHandleDataExperiment.
     */
    @Override
    public void onNewData(byte[] data) {
            if (data == null) {
                return;
            }
            tachoHandleDataExperiment(data);
    }

    /**
     * Read errors from the I/O manager are only logged; no status reaches the listener from this
     * path.
     */
    @Override
    public void onRunError(Exception e) {
        Log.d(TAG, "onRunError n: " + e.getMessage());
    }

    /**
     * States reported to MyCustomObjectListener.onStatusChange, each sent together with a message
     * text.
     */
    public enum Status{
        INITIALISE,
        DOWNLOADING,
        DOWNLOADED,
        WARNING,
        NOCARD,
        DEVICENOTFOUND,
        PERMISSIONERROR,
        GENERALERROR
    }
    /**
     * Handler used to post the final DOWNLOADED status; it is assigned when a download completes,
     * not in the constructor.
     */
    private Handler mHandler;
    /**
     * Background reader that calls onNewData and onRunError. It is created and started after the
     * port is opened and configured, and before the first command is written, so the first reply
     * is not missed.
     */
    public SerialInputOutputManager usbIoManager;
    private static final String AcsManufacturerName = "";
    private static final String AcsProductName = "CCID USB Reader";
    private static final String BlueCableProductName = "";
    private static final String TAG = DownloadTachoVehCableUSBCP210x.class.getSimpleName();
    /**
     * Loop condition for the readUSBData background task.
     */
    private boolean isReading;
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Line speed used on both open paths, set together with 8 data bits, one stop bit and even
     * parity.
     */
    private static final int BAUD_RATE = 9600;
    byte[] EF_ICC = new byte[]{
        0x00, 0x02
    };
    byte[] EF_IC = new byte[]{
        0x00, 0x05
    };
    byte[] EF_AppID = new byte[]{
        0x05, 0x01
    };
    byte[] EF_CardCert = new byte[]{
        (byte) 0xC1, 0x00
    };
    byte[] EF_CACert = new byte[]{
        (byte) 0xC1, 0x08
    };
    byte[] EF_Id = new byte[]{
        0x05, 0x20
    };
    byte[] EF_CardDL = new byte[]{
        0x05, 0x0E
    };
    byte[] EF_DrivingLicense = new byte[]{
        0x05, 0x21
    };
    byte[] EF_EventsData = new byte[]{
        0x05, 0x02
    };
    byte[] EF_FaultsData = new byte[]{
        0x05, 0x03
    };
    byte[] EF_DriverActivityData = new byte[]{
        0x05, 0x04
    };
    byte[] EF_VehUsed = new byte[]{
        0x05, 0x05
    };
    byte[] EF_CurrentUsage = new byte[]{
        0x05, 0x07
    };
    byte[] EF_ControlActivityData = new byte[]{
        0x05, 0x08
    };
    byte[] EF_SpecificConditions = new byte[]{
        0x05, 0x22
    };
    /**
     * Download handed to onDataLoaded. For each TREP it holds a 0x76 byte and the TREP number,
     * followed by the payload bytes with their frame headers removed. A TREP that answers with no
     * data has its two marker bytes removed again.
     */
    ArrayList<Byte> cardData = new ArrayList<>();
    public int EquipmentType = 255;
    public byte[] CardStructureVersion = new byte[2];
    public int NoOfEventsPerType = 0;
    public int NoOfFaultsPerType = 0;
    public int CardActivityLengthRange = 0;
    public int NoOfCardVehicleRecords = 0;
    public int NoOfCardPlaceRecords = 0;
    public static final int SYNC_READ = 3;
    public static int readerState;
    public static final long ONE_MINUTE_IN_MILLIS = 60000;
    /** Simple request types. */
    public enum SimpleRequestType {
        /** Start communication. */
        StartCommunication,

        /** Start diagnostic session. */
        StartDiagnosticSession,

        /** Request upload. */
        RequestUpload,

        /** Data transfer. */
        DataTransfer,

        /** Request transfer exit. */
        RequestTransferExit,

        /** Stop communication. */
        StopCommunication,

        /** IDLE. */
        IDLE
    }
    /**
     * Handshake step whose reply is awaited; it is static, so every instance shares it. It also
     * switches tachoHandleDataExperiment between echo checking in the handshake states and payload
     * handling in DataTransfer.
     */
    private static SimpleRequestType currentState = SimpleRequestType.IDLE;
    /**
     * Port 0 of the first probed driver. It is set by the broadcast receiver or by
     * StartDownloadDriverCard, and every send method writes to it, so it must be opened first.
     */
    UsbSerialPort serialPort = null;
    /**
     * Static USB handles shared across instances; each open path overwrites them.
     */
    static UsbDeviceConnection connection;
    static UsbManager usbManager;
    static  UsbDevice blueCableUsbDevice;
    PendingIntent permissionIntent;
    Context mContext;
    /**
     * Number of the TREP being downloaded. It starts at 1 and advances after each TREP completes
     * or reports no data, until it reaches maxTrepNum.
     */
    int trepCnt = 1;
    /**
     * Day offset of the next TREP 2 request, negative and relative to the current UTC day. It
     * rises by one after each day's reply, and TREP 2 ends once it passes daysBackEnd; with the
     * default -90 that gives 91 daily requests, for offsets -90 through 0.
     */
    int daysBack = -90;
    int daysBackEnd = 0;
    /**
     * maxTrepNum is exclusive: with 6, TREPs 1 to 5 are requested. nTrep2Header + 2 = 8 is the
     * number of buffered bytes needed before HandleDataExperimentTrep2 reads a frame header.
     */
    int maxTrepNum = 6, nTrepHeader = 8, nTrep2Header = 6;
    /**
     * Pause in milliseconds taken after each attempt in sendSimpleCommands and before the retry
     * loop in SendCardTransferRequest.
     */
    static int P3UsedMs = 1000;
    byte[] header = null;
    /**
     * Exact reply expected for the current handshake step. Its length also decides buffering: a
     * chunk of exactly this length is compared directly, while other chunks are first appended to
     * tachoData.
     */
    private static byte[] expectedResponse;
    /**
     * Unsigned length byte taken from index 3 of the current frame header; a frame is complete
     * when tachoData holds offset1 + packetLen bytes.
     */
    short packetLen = 0;
    /**
     * maxRetries (3) caps the attempts counted by sendSimpleCommands and SendCardTransferRequest.
     */
    final int P1MinMs = 0, P1MaxMs = 20, P2MinMs = 20, P2MaxMs = 1000, P3MinMs = 10, P3MaxMs = 5000, P5MinMs = 10, P5MaxMs = 1200000, maxRetries = 3;
    /**
     * writeWaitDelayMs is the timeout given to every serialPort.write. offset1 counts the frame
     * bytes that packetLen does not cover, so a frame with packetLen 200 is complete at 205 bytes.
     */
    int writeWaitDelayMs = 1000, offset1 = 5;
    public static final int MESSAGE_FROM_SERIAL_PORT = 0;
    public static final int CTS_CHANGE = 1;
    public static final int DSR_CHANGE = 2;
    /**
     * isMultiPacket marks a TREP arriving as 255-length packets, whose payload also carries a
     * two-byte counter that must be stripped. isPending and isSkip record a 0x78 (pending) or 0xFA
     * (no data) negative reply to the current response.
     */
    boolean isMultiPacket = false, isSkip = false, isPending = false;
    /**
     * Receive buffer holding bytes not yet consumed as a complete reply or frame; it is cleared
     * whenever a reply is handled or a new request sequence starts.
     */
    ArrayList<Byte> tachoData = new ArrayList<Byte>();
    /**
     * Receives all status and data callbacks. It is null until setCustomObjectListener is called,
     * and most paths call it without a null check, so it must be set before a download starts.
     */
    private MyCustomObjectListener listener = null;

    /**
     * Seeds cardData with the marker for TREP 1 and registers a receiver for the USB permission
     * result. When permission is granted, the receiver opens the port and starts the handshake
     * itself, so on a first run StartDownloadDriverCard only has to request permission.
     */
    public DownloadTachoVehCableUSBCP210x(Context context) {
        this.header = null;
        this.listener = null;
        this.mContext = context;
        this.cardData = new ArrayList<Byte>();
        // each TREP block in cardData starts with the 0x76 response id and the TREP number
        this.cardData.add(Byte.valueOf((byte) 0x76));
        this.cardData.add(Byte.valueOf((byte) this.trepCnt));
        this.isMultiPacket = false;
        // Broadcast sent by UsbManager.requestPermission; the receiver below filters on the same
        // action string.
        this.permissionIntent = PendingIntent.getBroadcast(this.mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        context.registerReceiver(new BroadcastReceiver() {
                                     public void onReceive(Context context, Intent intent) {
                                         String action = intent.getAction();
                                         if (ACTION_USB_PERMISSION.equals(action)) {
                                             // Locks on the receiver instance, so overlapping
                                             // permission broadcasts are handled one at a time.
                                             synchronized (this) {
                                                 usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                                                 UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                                                 if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                                     if (device != null) {
                                                        // call method to set up device communication
                                                        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
                                                        if (availableDrivers.isEmpty()) {
                                                            return;
                                                        }

                                                        // Open a connection to the first available driver.
                                                        UsbSerialDriver driver = availableDrivers.get(0);
                                                        connection = usbManager.openDevice(driver.getDevice());
                                                        if (connection == null) {
                                                            return;
                                                        }
                                                        //open the serial port and start reading
                                                        serialPort = driver.getPorts().get(0); // Most devices have just one port (port 0)
                                                        try {
                                                            serialPort.open(connection);
                                                            // Same line settings as in StartDownloadDriverCard.
                                                            serialPort.setParameters(BAUD_RATE, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_EVEN);
                                                            listener.onStatusChange(Status.INITIALISE, "Initialising...");

                                                            // State and expected reply are set before connect()
                                                            // starts the reader and before the start command is
                                                            // written, so the first reply is judged against the
                                                            // StartCommunication echo.
                                                            byte[] ver01 = new byte[]{};
                                                            expectedResponse = new byte[]{};
                                                            currentState = SimpleRequestType.StartCommunication;
                                                            connect();

                                                            serialPort.write(ver01, writeWaitDelayMs);
                                                        } catch (Exception ee) {
                                                            Log.d(TAG, " denied for device ");
                                                        }

                                                        // Sends a second INITIALISE status three seconds
                                                        // later; new Handler() binds to the looper of the
                                                        // thread running onReceive.
                                                        new Handler().postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                listener.onStatusChange(Status.INITIALISE, "Initialising...");
                                                            }
                                                        }, 3000);
                                                     }
                                                 } else {
                                                     // A denied permission is reported and nothing is
                                                     // opened; calling StartDownloadDriverCard again
                                                     // requests permission again.
                                                     listener.onStatusChange(Status.PERMISSIONERROR, "Permission denied for device " + device);

                                                     Log.d(TAG, "permission denied for device " + device);
                                                 }
                                             }
                                         }
                                     }
                                 }, filter);
    }

    /**
     * Creates and starts the background reader for serialPort with this object as its listener; it
     * must run after the port is opened.
     */
    private void connect() {
        usbIoManager = new SerialInputOutputManager(serialPort, this);
        usbIoManager.start();
    }

    /**
     * Must be called before StartDownloadDriverCard, because every status path dereferences the
     * listener.
     */
    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.listener = listener;
    }

    /**
     * AsyncTask wrapper whose background step returns null, so onPostExecute reports DOWNLOADING;
     * a non-null exception would be reported as GENERALERROR with its message.
     */
    private class OpenTask extends AsyncTask<UsbDevice, Void, Exception> {
        @Override
        protected Exception doInBackground(UsbDevice... args) {
            return null;
        }

        @Override
        protected void onPostExecute(Exception e) {
            if (e != null) {
                listener.onStatusChange(DownloadTachoVehCableUSBCP210x.Status.GENERALERROR, e.getMessage());
            } else {
                listener.onStatusChange(DownloadTachoVehCableUSBCP210x.Status.DOWNLOADING, "Downloading driver card data...");
            }
        }
    }
    /**
     * Synchronous form of the handshake. Each step runs only if the previous one succeeded, each
     * gets up to three attempts through sendSimpleCommands, and the chain ends by calling
     * SendCardTransferRequest.
     */
    private void initCommunicationWithTacograph() {
        boolean isOK = false;
        isOK = sendSimpleCommands(SimpleRequestType.StartCommunication, 1000);

        if (isOK) {
            isOK = sendSimpleCommands(SimpleRequestType.StartDiagnosticSession, 1000);
        }
        if (isOK) {
            isOK = sendSimpleCommands(SimpleRequestType.RequestUpload, 1000);
        }
        if (isOK) {
            SendCardTransferRequest(1000);
        }
    }

    /**
     * Takes a positive number of days and stores it negated. SetDaysBack(30) makes the TREP 2 loop
     * request offsets -30 through 0, which is 31 days. It must be called before the download
     * reaches TREP 2.
     */
    public void SetDaysBack(int dBack) {
        daysBack = dBack * (-1);
    }

    /**
     * Background task that spins while isReading is true and returns the exception it caught, or
     * null.
     */
    public class readUSBData extends AsyncTask<Void, Void, Exception> {
        @Override
        protected Exception doInBackground(Void... voids) {
            Exception ex = null;
            try {
                while(isReading){

                }
            } catch (Exception e) {
                ex = e;
            }
            return ex;
        }
    }

    public boolean Close() {
        boolean result = false;

        return result;
    }

    /**
     * Builds a log string from one String.format piece per byte. Returns the quoted word empty for
     * null input, and a fixed error text if formatting throws.
     */
    public String ByteArrayToString(byte[] ba) {

        if (ba == null) return "'empty'";
        try {
            String hex = new String();
            for (int i = 0; i < ba.length; i++) {
                hex += String.format("", ba[i]);
            }
            return hex;
        } catch (Exception ex) {
            return "'ByteArrayToString - exc. error'";
        }
    }

    /**
     * Returns a new two-byte array holding buffIn[start+6] and buffIn[start+7], where a
     * multi-packet frame carries its message counter. Returns null for null input or fewer than
     * six bytes.
     */
    private byte[] GetMsgCF(byte[] buffIn, int start) {
        if (buffIn == null || buffIn.length < 6) {
            return null;
        }
        byte[] msgCF = new byte[2];
        System.arraycopy(buffIn, start + 6, msgCF, 0, msgCF.length);
        return msgCF;
    }

    /**
     * Increments a two-byte big-endian counter in place and returns the same array. {0x00, 0x05}
     * becomes {0x00, 0x06}, while {0x00, 0xFF} has low byte -1 and wraps to {0x01, 0x00}. Null
     * input, or any length other than two, gives null.
     */
    private byte[] IncrementMsgCF(byte[] msgCFin) {
        if (msgCFin == null || msgCFin.length != 2) {
            return null;
        }
        if (msgCFin[1] != -1) {
            msgCFin[1] = (byte) (msgCFin[1] + 1);
        } else {
            msgCFin[1] = 0;
            msgCFin[0] = (byte) (msgCFin[0] + 1);
        }
        return msgCFin;
    }

    /**
     * Places the checksum of bytes 0..6 at index 6 of a fixed request and writes it; write errors
     * are only logged.
     */
    private void SendDataTransferRequest() {
        byte[] ver01 = new byte[]{};
        ver01[6] = CreateChecksum(ver01, 0, 6);
        try {
            serialPort.write(ver01, this.writeWaitDelayMs);
        } catch (Exception ex) {
            Log.d(TAG, "write - ex:  " + ex.getMessage());
        }
    }

    /**
     * Fills in the checksum at index 6, logs the request, waits P3UsedMs and then logs each of the
     * maxRetries retry counts. Returns false only if something in that sequence throws.
     */
    private boolean SendCardTransferRequest(int readWaitDelayMs) {
        byte[] ver01 = new byte[]{};
        ver01[6] = CreateChecksum(ver01, 0, 6);
        int retries = 0;
        try {


            Log.d(TAG, "writeData:  " + ByteArrayToString(ver01));
            Thread.sleep(this.P3UsedMs);
            while (retries < maxRetries) {
                retries++;
                Log.d(TAG, "DL retries:  " + retries);
            }
            return true;
        } catch (Exception ex) {
            Log.d(TAG, "Failed to write selected port. - ex: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Builds the request for the next packet of a multi-packet TREP. It copies the 9-byte
     * template, overwrites bytes 6 and 7 with the incremented counter and stores the
     * CreateChecksum result over indices 0..8 in byte 8. Returns null for a null template, and for
     * a template or counter of the wrong length.
     */
    private byte[] CreateSubMessage(byte[] memLoc, byte[] msgCF) {
        if (memLoc == null) {
            return null;
        }
        byte[] message = null;
        if (memLoc.length == 9 && msgCF != null && msgCF.length == 2) {
            message = new byte[9];
            System.arraycopy(memLoc, 0, message, 0, 9);
            System.arraycopy(msgCF, 0, message, 6, msgCF.length);
            message[8] = CreateChecksum(message, 0, 8);
        }
        return message;
    }

    /**
     * Byte addition wraps modulo 256: 0x7F + 0x01 gives 0x80, which is -128.
     */
    private byte CreateChecksum(byte fin, byte fi) {
        return (byte) (fin + fi);
    }

    /**
     * Sums buffIn[start] through buffIn[stop] inclusive, modulo 256: {0x01, 0x02, 0xFF} over 0..2
     * gives 1 + 2 - 1 = 0x02. Returns 0 for null input or when either bound exceeds the array
     * length.
     */
    private byte CreateChecksum(byte[] buffIn, int start, int stop) {
        byte b = 0;
        if (buffIn == null) {
            return b;
        }
        if (buffIn.length < start || buffIn.length < stop) {
            return b;
        }
        int i = start;
        while (i <= stop) {
            b = CreateChecksum(b, buffIn[i]);
            i++;
        }
        return b;
    }

    /**
     * Same inclusive modulo-256 sum as CreateChecksum, built on CreateChecksum2 and public so
     * callers outside the class can compute it.
     */
    public byte CreateChecksum1(byte[] buffIn, int start, int stop) {
        byte b = 0;
        if (buffIn == null) {
            return b;
        }
        if (buffIn.length < start || buffIn.length < stop) {
            return b;
        }
        int i = start;
        while (i <= stop) {
            b = CreateChecksum2(b, buffIn[i]);
            i++;
        }

        return b;
    }

    private byte CreateChecksum2(byte fin, byte fi) {
        return (byte) (fin + fi);
    }

    /**
     * Shared request buffer for TREP 2. CreateTrep02Order writes the day timestamp into it and
     * returns this same array, so each request overwrites the previous one.
     */
    private static byte[] Trep02Download = new byte[]{};
    private static int slotNum = -1;

    /**
     * Entry point for a download. Without permission it only requests it, and the broadcast
     * receiver finishes the open. With permission it opens the first probed driver itself and
     * writes the StartCommunication command. No device gives DEVICENOTFOUND, and any exception
     * gives GENERALERROR.
     */
    public void StartDownloadDriverCard() {
        try {
            usbManager = (UsbManager) this.mContext.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            blueCableUsbDevice = null;
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                listener.onStatusChange(Status.INITIALISE, "Initialising...");
                // Each pass overwrites the choice, so with several devices attached the last one
                // listed is used, and INITIALISE is sent once per device.
                blueCableUsbDevice = device;
            }
            if (blueCableUsbDevice != null) {
                if (!usbManager.hasPermission(blueCableUsbDevice)) {
                    usbManager.requestPermission(blueCableUsbDevice, this.permissionIntent);
                } else {
                    List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
                    if (availableDrivers.isEmpty()) {
                        return;
                    }

                    UsbSerialDriver driver = availableDrivers.get(0);
                    connection = usbManager.openDevice(driver.getDevice());
                    if (connection == null) {
                        return;
                    }
                    this.serialPort = driver.getPorts().get(0);
                    try {
                        this.serialPort.open(connection);
                        this.serialPort.setParameters(BAUD_RATE, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_EVEN);
                        listener.onStatusChange(Status.INITIALISE, "Initialising...");
                        byte[] ver01 = new byte[]{};
                        // expectedResponse and currentState are set before the reader starts and
                        // before the first write, so the reply is checked as the
                        // StartCommunication echo.
                        expectedResponse = new byte[]{};
                        currentState = SimpleRequestType.StartCommunication;
                        usbIoManager = new SerialInputOutputManager(this.serialPort, this);
                        usbIoManager.start();

                        ((CommonUsbSerialPort)serialPort).setWriteBufferSize(-1);

                        int packetSize = serialPort.getReadEndpoint().getMaxPacketSize();

                        // Starts the handshake; handleStateTransitions sends each later step as
                        // its echo arrives.
                        this.serialPort.write(ver01, this.writeWaitDelayMs);
                    } catch (Exception ex) {
                        Log.d(TAG, " denied for device ");
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 3000);
                }
            } else {
                listener.onStatusChange(Status.DEVICENOTFOUND, "Device not found...");
            }
        } catch (Exception ex) {
            listener.onStatusChange(Status.GENERALERROR, ex.getMessage());

        }
    }

    /**
     * Unboxes the whole list into a new array of the same size.
     */
    public static byte[] toByteArray(ArrayList<Byte> in) {
        final int n = in.size();
        byte ret[] = new byte[n];
        for (int i = 0; i < n; i++) {
            ret[i] = in.get(i);
        }
        return ret;

    }

    /**
     * Copies only the first noOfbytes elements and throws IndexOutOfBoundsException if the list is
     * shorter. HandleDataExperimentTrep2 uses it to read the 8-byte header without consuming the
     * buffer.
     */
    public static byte[] toByteArrayN(ArrayList<Byte> in, int noOfbytes) {
        byte ret[] = new byte[noOfbytes];
        for (int i = 0; i < noOfbytes; i++) {
            ret[i] = in.get(i);
        }
        return ret;

    }

    /**
     * Sends the data request for the current TREP. For TREP 2 the request carries the UTC day
     * daysBack days from now, so each pass of the TREP 2 loop asks for a different day. The last
     * byte is then replaced with the checksum of the whole command.
     */
    private void SendDataTransferTrepRequest(byte trepOrder) {
        byte[] command = new byte[]{};
        if (trepCnt == 2) {
            Trep02Download = new byte[]{};
            command = CreateTrep02Order(CalendarNowUTCAddDays(daysBack));
        }

        byte checksum = CreateChecksum(command, 0, command.length - 1);
        command[command.length - 1] = checksum;

        if (trepCnt == 2) {
           Log.d(TAG, "Trap 2 - request:  " + ByteArrayToString(command));
        }
        try {
            serialPort.write(command, writeWaitDelayMs);
        } catch (Exception ex) {
            Log.d(TAG, "write - ex:  " + ex.getMessage());
        }
    }

    /**
     * Consumes DataTransfer replies. Bytes are buffered in tachoData until at least eight are
     * present, and then byte 4 separates a negative reply (0x7F) from data. A complete data frame
     * loses its header and trailing byte and is appended to cardData. A 255-length frame triggers
     * a request for the next packet; otherwise the download moves to the next TREP 2 day or the
     * next TREP. After the last TREP it reports DOWNLOADED, hands over cardData and closes the
     * port.
     */
    private void HandleDataExperimentTrep2(byte[] resp) {
        if (resp == null) {
            return;
        }

        final int n = resp.length;

        // The flags describe only the reply being handled now, so they are reset on every call.
        isPending = false;
        isSkip = false;

        Collections.addAll(tachoData, ArrayUtils.toObject(resp));

        // Too few bytes to read a header, so the method waits for the next chunk.
        if (tachoData.size() < nTrep2Header + 2) {
            return;
        }

        if (tachoData.size() >= nTrep2Header + 2) {

                byte[] headerNotEndOfData = toByteArrayN(tachoData, nTrep2Header + 2);
                // Index 6 carries the negative-reply code; the log texts below label each code.
                if (headerNotEndOfData[4] == 0x7F) { //error msg
                    if (headerNotEndOfData[6] == 0x78) {
                        isPending = true;
                        Log.d(TAG, "error msg byte - 0x78 - Resp Pending2");
                    } else if (headerNotEndOfData[6] == -6) {
                        // No data for this request: the 0x76 and TREP number appended for it are
                        // removed, so cardData holds no empty block.
                        cardData.remove(cardData.size() - 1);
                        cardData.remove(cardData.size() - 1);
                        Log.d(TAG, "error msg byte - 0xFA - No Data");
                        isSkip = true;
                        tachoData.clear();
                    } else if (headerNotEndOfData[6] == 0x12) {
                        Log.d(TAG, "error msg byte - 0x12 - Subfuction");
                    } else if (headerNotEndOfData[6] == 0x22) {
                        Log.d(TAG, "error msg byte - 0x22 - Conditions");
                    } else {
                        Log.d(TAG, "error msg byte - resp[4]:  " + headerNotEndOfData[4]);

                    }
                    // For a pending reply or any other code, the 8 header bytes are dropped and
                    // the method waits for more data; only a no-data reply moves the download on.
                    if (!isSkip) {
                        if (tachoData.size() == nTrep2Header+2) {
                            tachoData.clear();
                        } else {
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
                        // After a no-data reply, TREP 2 moves to its next day if one remains;
                        // otherwise the next TREP starts, as on the completion path further down.
                        if (!isPending) {
                            if (trepCnt == 2) {
                                daysBack++;
                                // Once daysBack has passed daysBackEnd, TREP 2 is done and control
                                // falls through to the next TREP.
                                if (daysBack > daysBackEnd) {

                                } else {
                                    Log.d(TAG, "Days Back0: " + daysBack);
                                    try {
                                        isMultiPacket = false;
                                        // Restart for the next day: a new marker block in
                                        // cardData, an empty buffer, and the handshake again from
                                        // StartCommunication, which ends in
                                        // SendDataTransferTrepRequest with the updated daysBack.
                                        cardData.add(Byte.valueOf((byte) 0x76));
                                        cardData.add(Byte.valueOf((byte) trepCnt));
                                        tachoData.clear();
                                        byte[] ver01 = new byte[]{};
                                        expectedResponse = new byte[]{};
                                        currentState = SimpleRequestType.StartCommunication;
                                        serialPort.write(ver01, writeWaitDelayMs);
                                    } catch (Exception ee) {
                                        Log.d(TAG, " denied for device ");
                                    }
                                    return;


                                }

                            }
                            trepCnt++;
                            // With maxTrepNum 6, TREP 5 is the last; once trepCnt reaches 6 this
                            // block is skipped.
                            if (trepCnt < maxTrepNum) {
                                cardData.add(Byte.valueOf((byte) 0x76));
                                cardData.add(Byte.valueOf((byte) trepCnt));
                                isMultiPacket = false;
                                tachoData.clear();
                                Log.d(TAG, "cardData Length:  " + cardData.size());

                                try {
                                    byte[] ver01 = new byte[]{};
                                    expectedResponse = new byte[]{};
                                    currentState = SimpleRequestType.StartCommunication;
                                    serialPort.write(ver01, writeWaitDelayMs);
                                } catch (Exception ee) {
                                    Log.d(TAG, " denied for device ");
                                }
                                return;
                            }
                        }

                    }
                }


            // The length byte is read as unsigned: (byte) 0xC8 is -56 as a signed byte, and & 255
            // gives 200.
            short i = headerNotEndOfData[3];
            packetLen = (short) (i & 255);
            Log.d(TAG, "packetLen:  " + packetLen);
        }

        // Only an exact match counts as complete. With packetLen 200 the frame is processed when
        // tachoData holds 205 bytes; a shorter buffer waits for more chunks.
        if (tachoData.size() == offset1 + packetLen) {

            byte[] lastPacket = null;
            // A length of 255 marks one packet of a multi-packet reply; the next packet is
            // requested with the counter from bytes 6 and 7 incremented.
            if (packetLen == 255) {
                isMultiPacket = true;

                byte[] msgCF = GetMsgCF(toByteArray(tachoData), 0);
                msgCF = IncrementMsgCF(msgCF);
                lastPacket = CreateSubMessage(new byte[]{}, msgCF);
            }
            // Drops the trailing byte and then the six leading header bytes. A multi-packet frame
            // also loses its two counter bytes, so only payload reaches cardData.
            tachoData.remove(tachoData.size()-1);
            //remove first 6 bytes

            tachoData.remove(0);
            tachoData.remove(0);
            tachoData.remove(0);
            tachoData.remove(0);
            tachoData.remove(0);
            tachoData.remove(0);
            if (isMultiPacket){
                tachoData.remove(0);
                tachoData.remove(0);
            }


            Collections.addAll(cardData, ArrayUtils.toObject(toByteArray(tachoData)));

            // After a full packet the buffer is cleared and the next packet requested, and this
            // return keeps the TREP from advancing. If the write throws, the code carries on as if
            // the TREP were finished.
            if (packetLen == 255) {
                tachoData.clear();
                try {
                    serialPort.write(lastPacket, writeWaitDelayMs);
                    return;
                } catch (Exception ex) {
                    Log.d(TAG, "write - ex:  " + ex.getMessage());
                }
            }

            // TREP 2 takes one reply per day. After each day daysBack rises by one and the
            // handshake reruns for that day, until the offset passes daysBackEnd; starting from
            // -90 that is 91 passes.
            if (trepCnt == 2) {
                daysBack++;
                if (daysBack > daysBackEnd) {

                } else {
                    Log.d(TAG, "Days Back1: " + daysBack);
                    try {
                        isMultiPacket = false;
                        cardData.add(Byte.valueOf((byte) 0x76));
                        cardData.add(Byte.valueOf((byte) trepCnt));
                        tachoData.clear();
                        byte[] ver01 = new byte[]{};
                        expectedResponse = new byte[]{};
                        currentState = SimpleRequestType.StartCommunication;
                        serialPort.write(ver01, writeWaitDelayMs);
                    } catch (Exception ee) {
                        Log.d(TAG, " denied for device ");
                    }
                    return;


                }

            }

            // Next TREP: a new marker block in cardData and a full handshake restart. The
            // RequestUpload echo then sends the data request for the new trepCnt.
            trepCnt++;
            if (trepCnt < maxTrepNum) {
                cardData.add(Byte.valueOf((byte) 0x76));
                cardData.add(Byte.valueOf((byte) trepCnt));
                isMultiPacket = false;
                tachoData.clear();
                Log.d(TAG, "cardData Length:  " + cardData.size());

                try {
                    byte[] ver01 = new byte[]{};
                    expectedResponse = new byte[]{};
                    currentState = SimpleRequestType.StartCommunication;
                    serialPort.write(ver01, writeWaitDelayMs);
                } catch (Exception ee) {
                    Log.d(TAG, " denied for device ");
                }
                return;
            }
            Log.d(TAG, "cardData Length Final:  " + cardData.size());

            // DOWNLOADED is posted to the main thread through a short-lived thread, while
            // onDataLoaded below runs at once on the current thread. The listener therefore cannot
            // rely on DOWNLOADED arriving before the data.
            mHandler = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                public void run() {
                    mHandler.post(new Runnable() {
                        public void run() {
                            listener.onStatusChange(Status.DOWNLOADED, "Driver card data finished...");
                        }
                    });
                }}).start();

            // Passes the cardData list object itself, not a copy.
            listener.onDataLoaded(cardData);

                // Closing the port ends the session, so a new download needs the port opened
                // again.
                if (this.serialPort.isOpen()) {
                    try {
                        this.serialPort.close();
                    } catch (Exception ex) {
                        Log.d(TAG, "write - ex:  " + ex.getMessage());
                    }
                }
        }
    }

    /**
     * Handles a reply taken as a single frame. Byte 4 must be 0x76, or GENERALERROR 'Invalid
     * reply' is reported. The body between the 8 leading bytes and the last byte is appended to
     * cardData, and a reply shorter than 252 bytes is treated as the last one and reported as
     * DOWNLOADED. Replies of five bytes or fewer are reported as 'Low data size'.
     */
    private void HandleData(byte[] resp) {
        if (resp == null) {
            return;
        }

        final int n = resp.length;

        byte[] data = new byte[n];
        System.arraycopy(resp, 0, data, 0, n);

        if (n > 5) {
            if (data[4] != 0x76) {
                Log.d(TAG, "error msg byte - resp[4]:  " + data[4]);
                new Handler().post(new Runnable() {
                    public void run() {
                        listener.onStatusChange(Status.GENERALERROR, "Invalid reply");
                    }
                });

            } else {

                byte[] header = new byte[7];
                System.arraycopy(data, 0, header, 0, 7);

                // A body length of n - 9 skips the 8 leading bytes and the last one; for n = 30 it
                // copies 21 bytes, from indices 8 to 28.
                byte[] tempData = new byte[n-9];
                System.arraycopy(data, 8, tempData, 0, tempData.length);
                Log.d(TAG, "body:  " + ByteArrayToString(tempData));

                Log.d(TAG, "body Length:  " + tempData.length);

                Collections.addAll(cardData, ArrayUtils.toObject(tempData));
                Log.d(TAG, "cardData Length:  " + cardData.size());

                short i = header[3];
                short packetLen = (short) (i & 255);
                byte[] msgCF = GetMsgCF(data, 0);
                msgCF = IncrementMsgCF(msgCF);
                byte[] lastPacket = CreateSubMessage(new byte[]{}, msgCF);


                // Fewer than 252 bytes marks the final packet of the download.
                if (n < 252) {

                    new Handler().post(new Runnable() {
                        public void run() {
                            listener.onStatusChange(Status.DOWNLOADED, "Driver card data finished...");
                        }
                    });

                    listener.onDataLoaded(cardData);
                }
            }
        } else {
            Log.d(TAG, "readData2 n is LOW:  " + n);

            new Handler().post(new Runnable() {
                public void run() {
                    listener.onStatusChange(Status.GENERALERROR, "Low data size: " + n);
                }
            });
        }

    }


    /**
     * Handles complete frames that arrive in one chunk. A 0xFA negative reply skips to the next
     * TREP and restarts the handshake. A 260-byte frame with length 255 is one packet of a
     * multi-packet reply, so its body is stored and the next packet requested. A frame whose
     * length byte equals n - 5 finishes the TREP; after the last TREP, DOWNLOADED is posted,
     * cardData is handed over and the port closed.
     */
    private void HandleDataExperiment(byte[] resp) {
        if (resp == null) {
            return;
        }

        final int n = resp.length;

        byte[] data = new byte[n];
        System.arraycopy(resp, 0, data, 0, n);

        if (n > 7) {
            if (data[4] == 0x7F) { //error msg
                if ( data[6] == -6) { //FA No data
                    trepCnt++;
                    try {
                        tachoData.clear();
                        byte[] initCom = new byte[]{};
                        expectedResponse = new byte[]{};
                        currentState = SimpleRequestType.StartCommunication;
                        serialPort.write(initCom, writeWaitDelayMs);
                    } catch (Exception ee) {
                        Log.d(TAG, " denied for device ");
                    }
                }
            }

            // Only a 0x76 data reply, or a reply with 0xFA at index 6, passes this check; anything
            // else is reported as an invalid reply.
            if (data[4] != 0x76 && data[6] != -6) {
                Log.d(TAG, "error msg byte - resp[4]:  " + data[4]);

                new Handler().post(new Runnable() {
                    public void run() {
                        listener.onStatusChange(Status.GENERALERROR, "Invalid reply");
                    }
                });

            } else {

                byte[] header = new byte[7];
                System.arraycopy(data, 0, header, 0, 7);
                int bodyLength = n - 9;

                // Nine bytes or fewer carry no body: 8 leading bytes plus a trailing byte.
                if (bodyLength < 1) {
                    return;
                }

                byte[] tempData = new byte[bodyLength];
                System.arraycopy(data, 8, tempData, 0, tempData.length);
                Log.d(TAG, "body:  " + ByteArrayToString(tempData));
                Log.d(TAG, "body Length:  " + tempData.length);
                short i = header[3];
                short packetLen = (short) (i & 255);
                Log.d(TAG, "exp packetLen:  " + packetLen);
                Log.d(TAG, "buffer - n:  " + n);
                // 260 is 255 plus offset 5, which is a full multi-packet frame.
                if (packetLen == 255 && n == 260) {
                    Collections.addAll(cardData, ArrayUtils.toObject(tempData));
                    Log.d(TAG, "cardData Length:  " + cardData.size());
                    tachoData.clear();
                    byte[] msgCF = GetMsgCF(data, 0);
                    msgCF = IncrementMsgCF(msgCF);
                    byte[] lastPacket = CreateSubMessage(new byte[]{}, msgCF);
                    try {
                        serialPort.write(lastPacket, writeWaitDelayMs);
                    } catch (Exception ex) {
                        Log.d(TAG, "write - ex:  " + ex.getMessage());
                    }
                } else if (packetLen < 255 && packetLen == n - 5) {
                    Collections.addAll(cardData, ArrayUtils.toObject(tempData));
                    tachoData.clear();
                    // Inserts the TREP 1 marker at the front of cardData.
                    if (trepCnt == 1) {
                        cardData.add(0, Byte.valueOf((byte) 0x76));
                        cardData.add(1, Byte.valueOf((byte) 1));
                    }
                    Log.d(TAG, "cardData Length2:  " + cardData.size() + "Trep num: " + trepCnt);

                    trepCnt++;
                    if (trepCnt < maxTrepNum) {
                        cardData.add(Byte.valueOf((byte) 0x76));
                        cardData.add(Byte.valueOf((byte) trepCnt));

                        try {
                            byte[] initCom = new byte[]{};
                            expectedResponse = new byte[]{};
                            currentState = SimpleRequestType.StartCommunication;
                            serialPort.write(initCom, writeWaitDelayMs);
                        } catch (Exception ee) {
                            Log.d(TAG, " denied for device ");
                        }
                        return;
                    }

                    mHandler = new Handler();
                    new Thread(new Runnable() {
                        public void run() {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    listener.onStatusChange(Status.DOWNLOADED, "Driver card data finished...");
                                }
                            });
                        }}).start();

                    listener.onDataLoaded(cardData);

                    if (serialPort.isOpen()) {
                        try {
                            serialPort.close();
                        } catch (Exception ex) {
                            Log.d(TAG, "write - ex:  " + ex.getMessage());
                        }
                    }
                }
            }
        } else {
            Log.d(TAG, "readData2 n is LOW:  " + n);

            new Handler().post(new Runnable() {
                public void run() {
                    listener.onStatusChange(Status.GENERALERROR, "Low data size: " + n);
                }
            });
        }
    }


    /**
     * Writes the 4-byte day timestamp into bytes 6 to 9 of the shared Trep02Download buffer and
     * returns that buffer.
     */
    private byte[] CreateTrep02Order(Calendar date) {

        final int index = 6;
        final int unixTimeStampLength = 4;
        System.arraycopy(GetUnixTimestampOfDay(date), 0, Trep02Download, index, unixTimeStampLength);


        return Trep02Download;
    }

    /**
     * Current time in UTC, truncated to the whole minute by ClearSec.
     */
    public static Calendar CalendarNowUTC() {
        return ClearSec(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
    }

    /**
     * Floors a time to the start of its minute: 90,500 ms becomes 60,000 ms. Returns the input
     * unchanged if building the copy throws.
     */
    private static Calendar ClearSec(Calendar date) {
        try {
            Calendar cleared = new GregorianCalendar(date.getTimeZone());
            cleared.setTimeInMillis((date.getTimeInMillis() / ONE_MINUTE_IN_MILLIS) * ONE_MINUTE_IN_MILLIS);
            return cleared;
        } catch (Exception e) {
            Log.e(TAG, "ClearSec Exception=" + e.getMessage());
            return date;
        }
    }

    /**
     * Shifts the current time by whole days in milliseconds. The long cast avoids int overflow,
     * since 90 days is 7,776,000,000 ms, above Integer.MAX_VALUE.
     */
    public static Calendar CalendarNowUTCAddDays(int days) {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(CalendarNowUTC().getTimeInMillis() + (((long) days) * 86400000));
        return ClearSec(calendar);
    }

    /**
     * Seconds since the epoch, floored to midnight UTC: 1,000,000,000,000 ms gives 1,000,000,000
     * s, which is 11,574 whole days, and 11,574 × 86,400 = 999,993,600.
     */
    private byte[] GetUnixTimestampOfDay(Calendar datetime) {
        return intToByteArray(((int) (datetime.getTimeInMillis() / 1000 / 86400) * 86400));
    }

    /**
     * Supplies the bytes that CreateTrep02Order copies, four of them, into the TREP 2 request.
     */
    public byte[] intToByteArray(int value) {
        byte[] ret = new byte[]{};
        return ret;
    }

    /**
     * Main receive path. A chunk is appended to tachoData unless the state is DataTransfer or the
     * chunk already has the expected echo length, and the whole buffer then replaces the chunk.
     * With a 10-byte expected echo, a 4-byte chunk is buffered and logged as a length error; a
     * following 6-byte chunk makes the buffer 10 bytes, which is then compared. A matching echo
     * advances the handshake, and negative replies skip or wait.
     */
    @SuppressLint("LongLogTag")
    private void tachoHandleDataExperiment(byte[] resp){
        if (resp == null) {
            return;
        }

        try {

        int size = resp.length;

        // Chunks in DataTransfer go to HandleDataExperimentTrep2, which buffers them itself, so
        // they are not added to tachoData here.
        if (currentState == SimpleRequestType.DataTransfer || size == expectedResponse.length) {

        } else {
            Collections.addAll(tachoData, ArrayUtils.toObject(resp));
            resp = toByteArray(tachoData);
            size = resp.length;
            Log.d(TAG, "Data - n1: " + size);
        }


        if (currentState == SimpleRequestType.DataTransfer) {
            final int n = resp.length;
            byte[] ver01 = new byte[]{};
            byte[] ver02 = new byte[]{};
            // Two fixed acknowledgement replies are recognised in DataTransfer; they carry no card
            // data and only clear the buffer.
            if (Arrays.equals(ver01, resp) || Arrays.equals(ver02, resp)) {
                Log.d(TAG, "body:  " + ByteArrayToString(resp));
                Log.d(TAG, "Data TX - OK");
                tachoData.clear();
            } else {
                if (trepCnt == 2) {
                    HandleDataExperimentTrep2(resp);
                } else {
                    HandleDataExperimentTrep2(resp);
                }
            }
        } else if (size == expectedResponse.length) {
            byte[] buffer0 = new byte[size];
            // The buffer is cleared before the comparison, so a mismatching reply of this length
            // is not kept for later chunks.
            tachoData.clear();
            System.arraycopy(resp, 0, buffer0, 0, size);
            if (Arrays.equals(expectedResponse, buffer0)) {
                Log.d(TAG, "syncRead OK - n: " + size);
                handleStateTransitions();
            } else {
                isPending = false;
                isSkip = false;
                if (resp.length >= 8) {
                    if (resp[4] == 0x7F) { //error msg
                        // Pending reply: return without advancing and wait for the real answer.
                        if (resp[6] == 0x78) {
                            isPending = true;
                            Log.d(TAG, "error msg byte - 0x78 - Resp Pending0");
                            return;
                        } else if (resp[6] == -6) {
                            // No data: remove the marker block appended for this TREP before
                            // moving on.
                            cardData.remove(cardData.size() - 1);
                            cardData.remove(cardData.size() - 1);
                            Log.d(TAG, "error msg byte - 0xFA - No Data");
                            isSkip = true;
                            tachoData.clear();
                        } else if (resp[6] == 0x12) {
                            Log.d(TAG, "error msg byte - 0x12 - Subfuction");
                        } else if (resp[6] == 0x22) {
                            Log.d(TAG, "error msg byte - 0x22 - Conditions");
                        } else {
                            Log.d(TAG, "error msg byte - resp[4]:  " + resp[4]);

                        }
                    }
                    // Any reply of at least eight bytes that is not pending moves the download on,
                    // to the next TREP 2 day or the next TREP. Control reaches the 'Wrong Resp'
                    // report only when no TREP is left, or for a shorter reply.
                    if (!isPending) {
                        if (trepCnt == 2) {
                            daysBack++;
                            if (daysBack > daysBackEnd) {

                            } else {
                                Log.d(TAG, "Days Back2: " + daysBack);
                                try {
                                    isMultiPacket = false;
                                    cardData.add(Byte.valueOf((byte) 0x76));
                                    cardData.add(Byte.valueOf((byte) trepCnt));
                                    tachoData.clear();
                                    byte[] ver01 = new byte[]{};
                                    expectedResponse = new byte[]{};
                                    currentState = SimpleRequestType.StartCommunication;
                                    serialPort.write(ver01, writeWaitDelayMs);
                                } catch (Exception ee) {
                                    Log.d(TAG, " denied for device ");
                                }
                                return;


                            }

                        }
                        trepCnt++;
                        if (trepCnt < maxTrepNum) {
                            cardData.add(Byte.valueOf((byte) 0x76));
                            cardData.add(Byte.valueOf((byte) trepCnt));
                            isMultiPacket = false;
                            tachoData.clear();
                            Log.d(TAG, "cardData Length:  " + cardData.size());

                            try {
                                byte[] ver01 = new byte[]{};
                                expectedResponse = new byte[]{};
                                currentState = SimpleRequestType.StartCommunication;
                                serialPort.write(ver01, writeWaitDelayMs);
                            } catch (Exception ee) {
                                Log.d(TAG, " denied for device ");
                            }
                            return;
                        }
                    }
                }

                // Reported on the main looper as GENERALERROR.
                Log.d(TAG, "err body01:  " + ByteArrayToString(resp));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        listener.onStatusChange(Status.GENERALERROR, "Wrong Resp");
                    }
                });
                Log.e(TAG, "expectedResponse error - wrong resp: " + size);
            }
        } else {
            // A chunk whose length differs from the expected echo gets the same negative-reply
            // handling, but ends with only a log line instead of a 'Wrong Resp' status.
            isPending = false;
            isSkip = false;
            if (resp.length >= 8) {
                if (resp[4] == 0x7F) { //error msg
                    if (resp[6] == 0x78) {
                        isPending = true;
                        Log.d(TAG, "error msg byte - 0x78 - Resp Pending1");
                        return;
                    } else if (resp[6] == -6) {
                        cardData.remove(cardData.size() - 1);
                        cardData.remove(cardData.size() - 1);
                        Log.d(TAG, "error msg byte - 0xFA - No Data");
                        isSkip = true;
                        tachoData.clear();
                    } else if (resp[6] == 0x12) {
                        Log.d(TAG, "error msg byte - 0x12 - Subfuction");
                    } else if (resp[6] == 0x22) {
                        Log.d(TAG, "error msg byte - 0x22 - Conditions");
                    } else {
                        Log.d(TAG, "error msg byte - resp[4]:  " + resp[4]);

                    }
                }
                // Same advancing rule as for a mismatching echo: a day step for TREP 2, otherwise
                // the next TREP.
                if (!isPending) {
                    if (trepCnt == 2) {
                        daysBack++;
                        if (daysBack > daysBackEnd) {

                        } else {
                            Log.d(TAG, "Days Back3: " + daysBack);
                            try {
                                isMultiPacket = false;
                                cardData.add(Byte.valueOf((byte) 0x76));
                                cardData.add(Byte.valueOf((byte) trepCnt));
                                tachoData.clear();
                                byte[] ver01 = new byte[]{};
                                expectedResponse = new byte[]{};
                                currentState = SimpleRequestType.StartCommunication;
                                serialPort.write(ver01, writeWaitDelayMs);
                            } catch (Exception ee) {
                                Log.d(TAG, " denied for device ");
                            }
                            return;


                        }

                    }
                    trepCnt++;
                    if (trepCnt < maxTrepNum) {
                        cardData.add(Byte.valueOf((byte) 0x76));
                        cardData.add(Byte.valueOf((byte) trepCnt));
                        isMultiPacket = false;
                        tachoData.clear();
                        Log.d(TAG, "cardData Length:  " + cardData.size());

                        try {
                            byte[] ver01 = new byte[]{};
                            expectedResponse = new byte[]{};
                            currentState = SimpleRequestType.StartCommunication;
                            serialPort.write(ver01, writeWaitDelayMs);
                        } catch (Exception ee) {
                            Log.d(TAG, " denied for device ");
                        }
                        return;
                    }
                }
            }

            Log.e(TAG, "expectedResponse error - length error - n: " + size);
        }
        } catch (Exception ex) {
            // Exceptions are only printed; no status reaches the listener from here.
            ex.printStackTrace();
        }
    }


    /**
     * Simpler receive path without buffering. In DataTransfer, the two acknowledgement replies are
     * ignored and anything else goes to HandleData. Otherwise a chunk must equal the expected echo
     * in length and content, and a length mismatch is reported through setError.
     */
    @SuppressLint("LongLogTag")
    private void tachoHandleDataWorking(byte[] resp){
        if (resp == null) {
            return;
        }

        try {

        final int n = resp.length;
        if (currentState == SimpleRequestType.DataTransfer) {
            byte[] buffer0 = new byte[]{};
            byte[] buffer01 = new byte[]{};
            if (Arrays.equals(buffer0, resp) || Arrays.equals(buffer01, resp)) {
                Log.d(TAG, "Data TX - OK");
            } else {
                HandleData(resp);
            }
        } else if (n == expectedResponse.length) {
            byte[] buffer0 = new byte[n];
            System.arraycopy(resp, 0, buffer0, 0, n);
            if (Arrays.equals(expectedResponse, buffer0)) {
                Log.d(TAG, "syncRead OK - n: " + n);
                handleStateTransitions();
            } else {
                new Handler().post(new Runnable() {
                    public void run() {
                        listener.onStatusChange(Status.GENERALERROR, "Wrong Resp");
                    }
                });
                Log.e(TAG, "expectedResponse error - wrong resp: " + n);
            }
        } else {
            setError(Status.GENERALERROR,"Wrong Resp - length: " + n);
            Log.e(TAG, "expectedResponse error - length error - n: " + n);

        }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }


    /**
     * Posts the status through new Handler(), which binds to the calling thread's looper, so the
     * callback runs later on that thread rather than inside this call.
     */
    private void setError(final Status status, final String error) {
        new Handler().post(new Runnable() {
            public void run() {
                listener.onStatusChange(status, error);
            }
        });
    }

    /**
     * Advances the handshake after a matching echo. StartCommunication sends the diagnostic
     * session request, and StartDiagnosticSession sends the upload request. RequestUpload reports
     * DOWNLOADING, switches to DataTransfer and sends the TREP request. Each step sets the next
     * expectedResponse before writing, so its reply can be checked on arrival.
     */
    private void handleStateTransitions() {
        if (currentState == SimpleRequestType.StartCommunication) {
            byte[] diagSession = new byte[]{};
            expectedResponse = new byte[]{};
            currentState = SimpleRequestType.StartDiagnosticSession;
            try {
                serialPort.write(diagSession, writeWaitDelayMs);
            } catch (Exception ex) {
                Log.d(TAG, "write - ex:  " + ex.getMessage());
            }
        } else if (currentState == SimpleRequestType.StartDiagnosticSession) {
            byte[] reqUpload = new byte[]{};
            expectedResponse = new byte[]{};
            currentState = SimpleRequestType.RequestUpload;
            try {
                serialPort.write(reqUpload, writeWaitDelayMs);
            } catch (Exception ex) {
                Log.d(TAG, "write - ex:  " + ex.getMessage());
            }
        } else if (currentState == SimpleRequestType.RequestUpload) {
            listener.onStatusChange(Status.DOWNLOADING, "Downloading driver card data...");
            // The state changes before the request is sent, so the first data frame is routed to
            // the DataTransfer handling.
            currentState = SimpleRequestType.DataTransfer;
            SendDataTransferTrepRequest((byte) trepCnt);

        }
    }

    /**
     * Chooses the command bytes for the request type; StartCommunication keeps the initial array.
     * It then compares the first n bytes of the response buffer with the command and returns true
     * only on an exact match in length and content. Anything else, including an exception, gives
     * false.
     */
    private boolean SendSimpleRequest(SimpleRequestType reqType, int readWaitDelayMs) {
        byte[] command = new byte[]{};

        if (reqType == SimpleRequestType.StartDiagnosticSession) {
            command = new byte[]{};
        } else if (reqType == SimpleRequestType.RequestUpload) {
            command = new byte[]{};
        } else if (reqType == SimpleRequestType.RequestTransferExit) {
            command = new byte[]{};
        } else if (reqType == SimpleRequestType.StopCommunication) {
            command = new byte[] {};
        }


        try {
            byte[] response = new byte[1024];
            int n = 0;
            Log.d(TAG, "syncRead - n: " + n);

            if (n == command.length) {
                byte[] buffer0 = new byte[n];
                System.arraycopy(response, 0, buffer0, 0, n);
                if (Arrays.equals(command, buffer0)) {
                    Log.d(TAG, "syncRead OK - n: " + n);
                    return true;
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "Failed to write selected port. - ex: " + ex.getMessage());
            return false;
        }

        return false;

    }

    /**
     * Retry wrapper allowing up to maxRetries (3) attempts, each followed by a P3UsedMs (1000 ms)
     * pause, so a failing request takes about three seconds before false is returned. Returns true
     * at the first success, and exceptions count as failed attempts.
     */
    private boolean sendSimpleCommands(SimpleRequestType reqType, int readWaitDelayMs) {
        int retries = 0;
        boolean isOK = false;
        while (retries < maxRetries) {
            try {
                isOK = SendSimpleRequest(reqType, readWaitDelayMs);
                Thread.sleep(P3UsedMs);

                if (isOK) {
                    return isOK;
                }
            } catch (Exception ex) {
                Log.d(TAG, "sendSimpleCommands - Failed to write selected port. - ex: " + ex.getMessage());
            }
            retries++;
        }
        return isOK;
    }


    /**
     * Callback contract for the caller: onStatusChange carries a Status and a message, and
     * onDataLoaded carries the finished cardData list. onDataLoaded is called directly from the
     * receive path, on the thread that delivers serial data.
     */
    public interface MyCustomObjectListener {
        public void onStatusChange(final Status status, final String error);
        public void onDataLoaded(ArrayList<Byte> cardData);


    }
}
