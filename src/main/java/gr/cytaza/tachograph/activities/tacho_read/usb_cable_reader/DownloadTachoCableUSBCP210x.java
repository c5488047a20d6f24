/*
 * Runs a request–reply download over a USB serial adapter through the usb-serial-for-android
 * library, reporting progress to a MyCustomObjectListener. StartDownloadDriverCard picks an
 * attached USB device and asks for permission through a broadcast if needed, then opens the first
 * port of the first probed driver at 9600 baud, 8 data bits, even parity and one stop bit. It
 * starts a SerialInputOutputManager whose reader thread passes each incoming chunk to onNewData.
 * The static currentState and expectedResponse drive a handshake: each exact reply makes
 * handleStateTransitions write the next request, until DataTransfer. From DataTransfer on, chunks
 * are reassembled into frames whose bodies collect in cardData. setCustomObjectListener must be
 * called before StartDownloadDriverCard, because most paths call the listener without a null
 * check.
 */
package gr.cytaza.tachograph.activities.tacho_read.usb_cable_reader;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.hoho.android.usbserial.driver.CommonUsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import gr.cytaza.tachograph.Helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Implementing SerialInputOutputManager.Listener lets the manager's own reader thread call
 * onNewData and onRunError, so all reply handling below runs off the main thread.
 */
public class DownloadTachoCableUSBCP210x implements SerialInputOutputManager.Listener{

    private static final String TAG = DownloadTachoCableUSBCP210x.class.getSimpleName();

    /**
     * Static, so it is shared by every instance; StartDownloadDriverCard resets it to null and
     * then keeps the last device its iterator yields.
     */
    static UsbDevice blueCableUsbDevice;
    /**
     * Static connection that whichever open path runs last replaces; serialPort is opened on it.
     */
    static UsbDeviceConnection connection;
    private static final String AcsManufacturerName = "";
    private static final String AcsProductName = "CCID USB Reader";
    private static final String BlueCableProductName = "";
    /**
     * The PendingIntent passed to requestPermission and the IntentFilter in
     * StartDownloadDriverCard both use this action, and both must match for the permission answer
     * to reach onReceive.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Used by setParameters in both open paths, together with 8 data bits, one stop bit and even
     * parity.
     */
    private static final int BAUD_RATE = 9600;

    /**
     * Static and fetched again from the Context both in StartDownloadDriverCard and in onReceive
     * before use.
     */
    static UsbManager usbManager;
    public static final int MESSAGE_FROM_SERIAL_PORT = 0;
    public static final int CTS_CHANGE = 1;
    public static final int DSR_CHANGE = 2;
    public static final int SYNC_READ = 3;
    /**
     * A new manager replaces this on every open; stopReading stops whichever one is current.
     */
    public SerialInputOutputManager usbIoManager;
    Context mContext;
    /**
     * Only setReading changes this flag; readUSBData and SendCardTransferRequest poll it.
     */
    private boolean isReading = false;

    /**
     * Returns false without touching the port or the I/O manager. The port is closed after the
     * last frame in HandleDataExperiment, and stopReading stops the reader thread.
     */
    public boolean Close(){
        return false;
    }

    /**
     * Background task that spins on the outer isReading flag until setReading(false) clears it. It
     * returns any exception thrown, otherwise null.
     */
    public class readUSBData extends AsyncTask<Void, Void, Exception> {
        public readUSBData(){
        }
        @Override
        protected Exception doInBackground(Void... voids) {
            try {
                do{
                }while(isReading);
            } catch (Exception e) {
                return e;
            }
            return null;
        }
    }

    /**
     * onStatusChange carries a Status plus a message for display. onDataLoaded receives the
     * cardData list object itself, so later appends to cardData show through it.
     */
    public interface MyCustomObjectListener{
        void onStatusChange(Status status, String message);
        void onDataLoaded(ArrayList<Byte> data);
    }

    /**
     * Called by the SerialInputOutputManager with each chunk of data received from the serial port.
     */
    @Override
    public void onNewData(byte[] data) {
        Log.d(TAG, "onNewData....");
        // The I/O manager should not pass null, but a null chunk is dropped before it reaches the
        // buffering logic.
        if (data == null) {
            return;
        }
        // Every chunk goes through tachoHandleDataExperiment, which buffers partial replies in
        // tachoData and dispatches on currentState.
        tachoHandleDataExperiment(data);
    }

    @Override
    public void onRunError(Exception e) {
        // Read failures are only logged; the listener is not told and currentState is left as it
        // was.
        Log.d(TAG, "onRunError n: " + e.getMessage());
    }

    /**
     * States reported through onStatusChange; INITIALISE and DOWNLOADING mark progress, DOWNLOADED
     * marks success, and the rest mark failures.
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
     * Builds the permission PendingIntent and the receiver but registers nothing;
     * StartDownloadDriverCard registers the receiver only when permission is still missing.
     */
    public DownloadTachoCableUSBCP210x(Context mContext) {
        this.mContext = mContext;
        cardData = new ArrayList<Byte>();
        permissionIntent = null;
      // From Android 12 a PendingIntent must state its mutability; FLAG_MUTABLE lets the system
      // add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the broadcast that comes back.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        permissionIntent = PendingIntent.getBroadcast(this.mContext, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
      } else {
        permissionIntent = PendingIntent.getBroadcast(this.mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
      }
        broadcastReceiver = new BroadcastReceiver() {  // set the receiver; registered only while a permission request waits for its answer
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action)) {
                    // Unregistering first means one permission request produces one handling; a
                    // later StartDownloadDriverCard registers the receiver again.
                    mContext.unregisterReceiver(this);
                    // Locks the anonymous receiver object, not the outer class, so this only
                    // serialises overlapping onReceive calls.
                    synchronized (this) {
                        usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {  //check permission
                            if (device != null) {      //if device is allowed
                                // The granted device is only null-checked; the port that gets
                                // opened belongs to the first driver the default prober finds
                                // among all attached devices.
                                List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
                                if (availableDrivers.isEmpty()) {
                                    // With no driver or no connection the method returns without
                                    // any status, so the listener stays at its last INITIALISE
                                    // message.
                                    return;
                                }
                                UsbSerialDriver driver = availableDrivers.get(0);
                                connection = usbManager.openDevice(driver.getDevice());
                                if (connection == null) {
                                    return;
                                }
                                // Most have just one port (port 0)
                                serialPort = driver.getPorts().get(0);
                                try {
                                    serialPort.open(connection);
                                    // Parity None = UsbSerialPort.PARITY_NONE
                                    // Parity Even = UsbSerialPort.PARITY_EVEN
                                    serialPort.setParameters(BAUD_RATE, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_EVEN);
                                    // Reported before the first request is written, so the UI
                                    // shows progress while the handshake runs.
                                    listener.onStatusChange(Status.INITIALISE, "Initialising...");

                                    // First request of the handshake; the reply must match
                                    // expectedResponse byte for byte before handleStateTransitions
                                    // sends the next one.
                                    byte[] writedata = new byte[]{   //cmd. telegramm which is send as first writer after plug in
                                            (byte) 0x81, (byte) 0xEE, (byte) 0xF0, (byte) 0x81, (byte) 0xE0
                                    };
                                    // Set before the write, because the reply arrives on the
                                    // reader thread and is compared against whatever
                                    // expectedResponse holds at that moment.
                                    expectedResponse = new byte[]{
                                        (byte) 0x80, (byte) 0xF0, (byte) 0xEE, 0x03, (byte) 0xC1, (byte) 0xEA, (byte) 0x8F, (byte) 0x9B
                                    };
                                    // State and reader must be in place before the write so the
                                    // first reply is handled in the StartCommunication branch.
                                    currentState = SimpleRequestType.StartCommunication;
                                    // Starts the reader on the port just opened, so it is running
                                    // before the request goes out.
                                    connect();
                                    serialPort.write(writedata, 1000);
                                } catch (Exception e) {
                                    // Open, setParameters and write failures land here and are
                                    // only logged; no status reaches the listener.
                                    Log.d(TAG," denied for device ");
                                }

                                // onReceive runs on the main thread, so this Handler posts to the
                                // main looper; it repeats the INITIALISE status after 3000 ms.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onStatusChange(Status.INITIALISE, "Initialising...");
                                    }
                                }, 3000);
                            }
                        } else {
                            // Denied permission is reported with the device's string form and
                            // nothing is opened.
                            listener.onStatusChange(Status.PERMISSIONERROR, "Permission denied for device " + device);
                            Log.d(TAG, "permission denied for device " + device);
                        }
                    }
                }
            }
        };
    }
    private BroadcastReceiver broadcastReceiver;
    /**
     * The exact reply awaited in the current step. handleStateTransitions replaces it at each
     * step, and its length also decides whether tachoHandleDataExperiment buffers a chunk or
     * compares it directly.
     */
    private static byte[] expectedResponse;
    private Handler mHandler;
    /**
     * Open port used for every write: the handshake steps, SendDataTransferRequest and the
     * per-frame requests in HandleDataExperiment.
     */
    UsbSerialPort serialPort;
    public static int readerState;
    /**
     * Static and starting at IDLE, so the handshake position is shared by all instances and
     * survives between downloads.
     */
    private static SimpleRequestType currentState = SimpleRequestType.IDLE;
    PendingIntent permissionIntent;

    /**
     * Entry point. Without permission it registers the receiver and returns, and onReceive does
     * the opening later. With permission it opens the port, starts the reader and writes the first
     * request right here. Either way, replies then arrive through onNewData.
     */
    public void StartDownloadDriverCard(){
        try {
            usbManager = null;
            usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

            blueCableUsbDevice = null;
            // HashMap iteration order is not attachment order; the device kept is simply whichever
            // value the iterator yields last.
            while (deviceIterator.hasNext()) {  // The last attached USB device is used
                UsbDevice device = deviceIterator.next();
                Helpers.writeLogToFile("USB DEVICE: " + device.getDeviceName(), mContext);
                // Sent once per listed device, so several attached devices produce repeated
                // INITIALISE calls.
                listener.onStatusChange(Status.INITIALISE, "Initialising...");

                blueCableUsbDevice = device;
            }
            // Stays null only when the device list is empty, which is reported as DEVICENOTFOUND.
            if (blueCableUsbDevice != null) {
                if(!usbManager.hasPermission(blueCableUsbDevice)){          // request permission
                    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                    // The receiver must be registered before requestPermission, or the broadcast
                    // with the answer would have no receiver.
                    mContext.registerReceiver(broadcastReceiver, filter);
                    usbManager.requestPermission(blueCableUsbDevice, permissionIntent);
                } else {    //first open port at this time
                    // Same opening sequence as onReceive, except that the reader is started inline
                    // rather than through connect().
                    List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
                    if (availableDrivers.isEmpty()) {
                        return;
                    }
                    UsbSerialDriver driver = availableDrivers.get(0);
                    connection = usbManager.openDevice(driver.getDevice());
                    if (connection == null) {
                        return;
                    }
                    // Most have just one port (port 0)
                    serialPort = driver.getPorts().get(0);
                    try {
                        serialPort.open(connection);
                        // Parity None = UsbSerialPort.PARITY_NONE
                        // Parity Even = UsbSerialPort.PARITY_EVEN

                        serialPort.setParameters(BAUD_RATE, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_EVEN);
                        listener.onStatusChange(Status.INITIALISE, "Initialising...");

                        byte[] writedata = new byte[]{   //cmd. telegramm which is send as first writer after plug in
                                (byte) 0x81, (byte) 0xEE, (byte) 0xF0, (byte) 0x81, (byte) 0xE0
                        };
                        expectedResponse = new byte[]{
                            (byte) 0x80, (byte) 0xF0, (byte) 0xEE, 0x03, (byte) 0xC1, (byte) 0xEA, (byte) 0x8F, (byte) 0x9B
                        };

                        // State is set before the reader starts and before the write, as in
                        // onReceive.
                        currentState = SimpleRequestType.StartCommunication;
                        usbIoManager = new SerialInputOutputManager(serialPort, this);
                        usbIoManager.start();
                        ((CommonUsbSerialPort)serialPort).setWriteBufferSize(-1);
                        serialPort.getReadEndpoint().getMaxPacketSize();
                        // Writes with a 1000 ms timeout; any exception is caught below and only
                        // logged.
                        serialPort.write(writedata, 1000);
                    } catch (Exception e) {
                        Log.d(TAG," denied for device ");
                    }

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 3000);
                }
            } else {
                // Reached only when no USB device is attached at all.
                listener.onStatusChange(Status.DEVICENOTFOUND, "Device not found...");
            }
        } catch (Exception e) {
            // Any unexpected exception, such as a missing listener or USB service failure, is
            // written to the log file and reported as GENERALERROR.
            Helpers.writeLogToFile (e.toString(), mContext);
            listener.onStatusChange(Status.GENERALERROR, e.getMessage());
        }
    }

    /**
     * Bounds both the isReading polling in SendCardTransferRequest and the attempts in
     * sendSimpleCommands.
     */
    final int maxRetries = 3;   // Max tries
    public boolean isReading() {
        return isReading;
    }

    public void setReading(boolean reading) {
        isReading = reading;
    }

    /**
     * Stops only the reader thread; serialPort and the connection stay open.
     */
    public void stopReading() {
        if(usbIoManager!=null){
            usbIoManager.stop();
        }
    }

    /**
     * Binds a new reader to serialPort with this object as callback; the port must already be
     * open.
     */
    private void connect(){
        usbIoManager = new SerialInputOutputManager(serialPort, this);
        usbIoManager.start();
    }

    /**
     * Static pause in milliseconds used before the isReading polling and after each simple-command
     * attempt.
     */
    static int P3UsedMs = 1000;
    final int P1MinMs = 0;
    final int P1MaxMs = 20;
    final int P2MinMs = 20;
    final int P2MaxMs = 1000;
    final int P3MinMs = 10;
    final int P3MaxMs = 5000;
    final int P5MinMs = 10;
    final int P5MaxMs = 1200000;

    private static int slotNum = -1;
    /**
     * Handshake steps in the order handleStateTransitions walks them: StartCommunication,
     * StartDiagnosticSession, RequestUpload, then DataTransfer. IDLE is the starting value.
     */
    public enum SimpleRequestType{
        StartCommunication,
        StartDiagnosticSession,
        RequestUpload,
        DataTransfer,
        RequestTransferExit,
        StopCommunication,
        IDLE
    }

    /**
     * Must be set before StartDownloadDriverCard; most status paths call it directly.
     */
    private MyCustomObjectListener listener;

    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.listener = listener;
    }


    /**
     * Chains the steps so each runs only if the previous one returned true; the first false stops
     * the chain.
     */
    private void initCommunicationWithTacograph(){
        boolean status = false;

        // Prepare for tachograph data communications
        status = sendSimpleCommands(SimpleRequestType.StartCommunication, 1000);
        if(status) status = sendSimpleCommands(SimpleRequestType.StartDiagnosticSession, 1000);

        // Now request data TX from tacograph
        if(status) status = sendSimpleCommands(SimpleRequestType.RequestUpload, 1000);

        // Now request for data
        if(status) status = SendCardTransferRequest(1000);
    }

    /**
     * Formats each byte as two hex digits plus a space, for example {0x80, 0x0A} gives "80 0A ",
     * and null gives 'empty'.
     */
    public String ByteArrayToString(byte[] data){
        try{
            if(data==null)return "'empty'";
            String dataStr = new String();
            for (int idx=0; idx<data.length; idx++){
                String dat = String.format("%02X ", data[idx]);
                dataStr += dat;
            }
            return dataStr;
        } catch (Exception e){
            return "'ByteArrayToString - exc. error'";
        }
    }

    /**
     * Returns the two bytes at offset 6 + apduLength; with apduLength 0, as both callers pass,
     * these are frame bytes 6 and 7. The frame must hold at least 8 + apduLength bytes, or
     * System.arraycopy throws.
     */
    private byte[] GetMsgCF(byte[] frame, int apduLength){
        if(frame==null || frame.length<6)return null;
        byte[] cf  = new byte[2];
        System.arraycopy(frame, 6+apduLength, cf, 0, cf.length);
        return cf;
    }

    /**
     * Treats the two bytes as a big-endian 16-bit counter and increments it in place, returning
     * the same array. For example {0x00, 0x05} becomes {0x00, 0x06}, {0x00, 0xFF} becomes {0x01,
     * 0x00}, and {0xFF, 0xFF} wraps to {0x00, 0x00}. Input that is null or not 2 bytes long
     * returns null.
     */
    private byte[] IncrementMsgCF(byte[] cf){
        if(cf==null || cf.length!=2) return null;
        if(cf[1]==(byte)0xFF) {
            cf[1] = (byte) 0x00;
            cf[0] = (byte) (cf[0] + 1);
        } else {
            cf[1] = (byte) (cf[1]+1);
        }
        return cf;
    }

    /**
     * The final byte holds the sum of the bytes before it, modulo 256. Summing 0x80, 0xEE, 0xF0,
     * 0x02, 0x36 and 0x06 gives 668 = 0x29C, so apdu[6] becomes 0x9C. Replies come back through
     * onNewData in the DataTransfer state.
     */
    private void SendDataTransferRequest() {
        byte[] apdu = new byte[]{
                (byte) 0x80, (byte) 0xEE, (byte) 0xF0, 0x02, 0x36, 0x06, 0x00
        };
        // The range 0..6 includes apdu[6] itself, which is still 0x00 here, so it adds nothing to
        // the sum.
        apdu[6]  = CreateChecksum(apdu, 0, 6);
        try{
            serialPort.write(apdu, 1000);
        } catch (Exception e){
            Log.d(TAG, "write - ex:  "+e.getMessage());
        }
    }

    /**
     * Builds and logs the request with its checksum, sleeps P3UsedMs, then polls isReading up to
     * maxRetries times with no delay between polls. It returns false only if the sleep or logging
     * throws.
     */
    private boolean SendCardTransferRequest(int timeout){
        boolean status = true;
        // checksum
        byte[] apdu = new byte[]{
                (byte) 0x80, (byte) 0xEE, (byte) 0xF0, 0x02, 0x36, 0x06, 0x00
        };


        apdu[6]  = CreateChecksum(apdu, 0, 6);
        try{
            Log.d(TAG, "writeData:  "+ ByteArrayToString(apdu));
            Thread.sleep(P3UsedMs);
            boolean respStatus = isReading();
            int retryCnt=0;
            // The loop ends after maxRetries polls, or earlier once isReading reads false.
            while (retryCnt<maxRetries && respStatus){
                respStatus = isReading();
                retryCnt++;
                Log.d(TAG, "DL retries:  "+retryCnt);
            }
        } catch (Exception e){
            Log.d(TAG, "Failed to write selected port. - ex: "+e.getMessage());
            status = false;
        }
        return status;
    }

    /**
     * Copies the 9-byte header, puts the counter into bytes 6–7 and sets byte 8 to the modulo-256
     * sum of bytes 0..8. Callers pass 0x00 in header byte 8, so that byte adds nothing. With
     * counter {0x00, 0x01}, the bytes 0x80+0xEE+0xF0+0x04+0x83+0x76+0x00+0x01 sum to 860 = 0x35C,
     * so byte 8 becomes 0x5C. A header not 9 bytes long, or an invalid counter, returns null.
     */
    private byte[] CreateSubMessage(byte[] header, byte[] counter){
        if (header==null)return null;
        byte[] fullDataReq=null;
        if(9==header.length && counter!=null && counter.length==2){
            fullDataReq = new byte[9];
            System.arraycopy(header, 0, fullDataReq, 0, 9);

            System.arraycopy(counter, 0, fullDataReq, 6, counter.length);

            fullDataReq[8] = CreateChecksum(fullDataReq, 0, 8);
        }
        return fullDataReq;
    }

    /**
     * Byte addition wraps modulo 256; for example 0xF0 + 0x20 gives 0x10.
     */
    private byte CreateChecksum(byte chk, byte dat){
        chk = (byte) (chk+dat);
        return chk;
    }


    /**
     * Sums buf[sPos] through buf[ePos] inclusive, modulo 256. A null buffer returns 0, and so does
     * either index exceeding the buffer length.
     */
    private byte CreateChecksum(byte[] buf, int sPos, int ePos){
        byte chk = 0x00;
        if (buf == null)return 0;
        if (buf.length<sPos || buf.length<ePos) return chk;
        for (int idx=sPos; idx<=ePos; idx++){
            chk = CreateChecksum(chk, buf[idx]);
        }
        return chk;
    }


    /**
     * Unboxes each element in order; a null element would throw a NullPointerException on
     * unboxing.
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
     * Frame parser for tachoHandleDataWorking. Byte 4 must equal 0x76; bytes 0–6 form the header,
     * and the body runs from index 8 up to but not including the last byte. For example, n = 100
     * gives a 91-byte body covering indices 8..98. Bodies are appended to cardData, and a frame
     * shorter than 252 bytes is taken as the last one.
     */
    private void HandleData(byte [] data){
        if(data == null)return;

        int n = data.length;
        byte dataResp[] = new byte[n];
        System.arraycopy(data, 0, dataResp, 0, dataResp.length);
        if(n>5){
            if(dataResp[4]!=(byte)0x76) {
                Log.d(TAG, "error msg byte - resp[4]:  "+dataResp[4]);
                listener.onStatusChange(Status.GENERALERROR, "Invalid reply");
                return;
            }
            byte[] header = new byte[7];
            System.arraycopy(dataResp, 0, header, 0, header.length);

            int bodyLength = n-9;
            byte[] body = new byte[bodyLength];
            System.arraycopy(dataResp, 8, body, 0, body.length);
            Log.d(TAG, "body:  "+ ByteArrayToString(body));
            Log.d(TAG, "body Length:  "+body.length);
            Collections.addAll(cardData, ArrayUtils.toObject(body));
            Log.d(TAG, "cardData Length:  "+cardData.size());

            byte packetLen = header[3];
            byte[] cf = IncrementMsgCF(GetMsgCF(dataResp, 0));
            byte[] fullDataReq = CreateSubMessage(new byte[]{(byte) 0x80, (byte) 0xEE, (byte) 0xF0, 0x04, (byte) 0x83, 0x76, 0x00, 0x00, 0x00}, cf);

            // A frame shorter than 252 bytes ends the download: DOWNLOADED is reported and
            // cardData is handed to the listener.
            if (n < 252) {    // End of file received
                listener.onStatusChange(Status.DOWNLOADED, "Driver card data finished...");
                listener.onDataLoaded(cardData);
            }
        } else{
            Log.d(TAG, "readData2 n is LOW:  "+n);
            listener.onStatusChange(Status.GENERALERROR, "Low data size: " + n);
        }
    }

    /**
     * Parses a frame that tachoHandleDataExperiment has reassembled in tachoData. Header byte 3
     * counts every byte except five, which is why a full frame is 0xFF with n = 260 and a last
     * frame satisfies packetLen == n - 5. Any other combination leaves tachoData as it is, so the
     * next chunk extends the same frame.
     */
    private void HandleDataExperiment(byte [] data){
        if(data == null)return;

        int n = data.length;
        byte dataResp[] = new byte[n];
        System.arraycopy(data, 0, dataResp, 0, dataResp.length);
        if(n>7){
            if(dataResp[4]!=(byte)0x76) {
                Log.d(TAG, "error msg byte - resp[4]:  "+dataResp[4]);
                listener.onStatusChange(Status.GENERALERROR, "Invalid reply");
                return;
            }
            byte[] header = new byte[7];
            System.arraycopy(dataResp, 0, header, 0, header.length);

            int bodyLength = n-9;
            // An 8-byte buffer gives bodyLength −1 and a 9-byte buffer gives 0; both return
            // without appending or reporting anything.
            if (bodyLength<1) return;
            byte[] body = new byte[bodyLength];
            System.arraycopy(dataResp, 8, body, 0, body.length);
            Log.d(TAG, "body:  "+ ByteArrayToString(body));
            Log.d(TAG, "body Length:  "+body.length);

            // Masking with 0xFF reads the byte as unsigned, so 0xFF becomes 255 rather than −1 and
            // the comparisons below work.
            short packetLen = (short)(header[3] & 0xFF);
            Log.d(TAG, "exp packetLen:  "+packetLen);
            Log.d(TAG, "buffer - n:  "+n);
            // Full frame: 260 bytes with packetLen 255, giving a 251-byte body at indices 8..258.
            // The body is appended, the buffer is cleared, and the next request goes out carrying
            // the frame's counter plus one.
            if(0xFF==packetLen && 260==n){
                Collections.addAll(cardData, ArrayUtils.toObject(body));
                Log.d(TAG, "cardData Length:  "+cardData.size());

                // Clearing is required because tachoHandleDataExperiment appended this frame's
                // chunks here; otherwise the next frame would be parsed with this one in front of
                // it.
                tachoData.clear();
                byte[] cf = IncrementMsgCF(GetMsgCF(dataResp, 0));
                byte[] fullDataReq = CreateSubMessage(new byte[]{(byte) 0x80, (byte) 0xEE, (byte) 0xF0, 0x04, (byte) 0x83, 0x76, 0x00, 0x00, 0x00}, cf);
                try{
                    serialPort.write(fullDataReq, 1000);
                } catch (Exception e){
                    Log.d(TAG, "write - ex:  "+e.getMessage());
                }

            } else if (packetLen<255 && packetLen==(n-5)){ // End of file received
                Collections.addAll(cardData, ArrayUtils.toObject(body));
                Log.d(TAG, "cardData Length2:  "+cardData.size());
                setError(Status.DOWNLOADED, "Driver card data finished");
                listener.onDataLoaded(cardData);

                // Closing only when the port is open; a failure to close is logged and nothing
                // more.
                if(serialPort.isOpen()){
                    try {
                        serialPort.close();
                    } catch (Exception e) {
                        Log.d(TAG, "write - ex:  "+e.getMessage());
                    }
                }
            }
        } else{
            // Reached when the buffered bytes number 7 or fewer, so a first chunk this short is
            // reported as GENERALERROR.
            Log.d(TAG, "readData2 n is LOW:  "+n);
            setError(Status.GENERALERROR, "Driver card data finished");
        }
    }

    /**
     * Forwards straight to the listener; it is used for the DOWNLOADED success status as well as
     * for errors.
     */
    private void setError(Status stat, String msg){
        listener.onStatusChange(stat, msg);
    }

    byte[] EF_ICC = new byte[]{0x00, 0x02};
    byte[] EF_IC = new byte[]{0x00, 0x05};
    byte[] EF_AppID = new byte[]{0x05, 0x01};
    byte[] EF_CardCert = new byte[]{(byte)0xC1, 0x00};
    byte[] EF_CACert = new byte[]{(byte)0xC1, 0x08};
    byte[] EF_Id = new byte[]{0x05, 0x20};
    byte[] EF_CardDL = new byte[]{0x05, 0x0E};
    byte[] EF_DrivingLicense = new byte[]{0x05, 0x21};
    byte[] EF_EventsData = new byte[]{0x05, 0x02};
    byte[] EF_FaultsData = new byte[]{0x05, 0x03};
    byte[] EF_DriverActivityData = new byte[]{0x05, 0x04};
    byte[] EF_VehUsed = new byte[]{0x05, 0x05};
    byte[] EF_CurrentUsage = new byte[]{0x05, 0x07};
    byte[] EF_ControlActivityData = new byte[]{0x05, 0x08};
    byte[] EF_SpecificConditions = new byte[]{0x05, 0x22};

    /**
     * Only appended to after construction, so a second download on the same instance adds to the
     * earlier data. The listener receives this same list object.
     */
    ArrayList<Byte> cardData = new ArrayList<Byte>();
    public int EquipmentType = 255;
    public byte[] CardStructureVersion = new byte[2];
    public int NoOfEventsPerType = 0;
    public int NoOfFaultsPerType = 0;
    public int CardActivityLengthRange = 0;
    public int NoOfCardVehicleRecords = 0;
    public int NoOfCardPlaceRecords = 0;
    /**
     * Reassembly buffer for chunks from the reader thread. It is cleared after each full frame,
     * after the fixed acknowledgment reply, and when a handshake chunk of exactly the expected
     * length arrives.
     */
    ArrayList<Byte> tachoData = new ArrayList<Byte>();

    /**
     * doInBackground always returns null, so onPostExecute always takes the DOWNLOADING branch.
     */
    private class OpenTask extends AsyncTask<UsbDevice, Void, Exception> {
        @Override
        protected Exception doInBackground(UsbDevice... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Exception e) {
            if (e != null) {
                listener.onStatusChange(DownloadTachoCableUSBCP210x.Status.GENERALERROR, e.getMessage());
            } else {
                listener.onStatusChange(DownloadTachoCableUSBCP210x.Status.DOWNLOADING, "Downloading driver card data...");
            }
        }
    }

    /**
     * Main reply dispatcher, run on the reader thread. Outside DataTransfer, the reply is compared
     * with expectedResponse and a match advances the handshake. In DataTransfer, chunks build up
     * in tachoData and the whole buffer is parsed each time.
     */
    private void tachoHandleDataExperiment(byte[] resp){
        if(resp==null)return;
        try {
            byte[] byteResponse;
            int length = resp.length;
            Log.d(TAG, "Data - n0: "+length);
            byte[] data = null;
            // Outside DataTransfer, a chunk whose length differs from the expected length is
            // buffered. For example, with an 8-byte expected reply, a 3-byte chunk buffers 3 bytes
            // and falls through to wait; a following 5-byte chunk brings the buffer to 8, which is
            // then compared. A chunk of exactly the expected length is used alone.
            if(currentState!=SimpleRequestType.DataTransfer && length!=expectedResponse.length){
                Collections.addAll(tachoData, ArrayUtils.toObject(resp));
                data = toByteArray(tachoData);
                length = data.length;
                Log.d(TAG, "Data - n1: "+length);
            }else{
                data = resp;
            }

            if (currentState==SimpleRequestType.DataTransfer ) {
                // In DataTransfer the raw chunk is appended and the whole buffer is parsed. For
                // example, a first 64-byte chunk of a 260-byte frame has packetLen 255 and n = 64,
                // so HandleDataExperiment matches neither case and waits.
                Collections.addAll(tachoData, ArrayUtils.toObject(data));     // Combine array with previous payload
                byteResponse = toByteArray(tachoData);
                int n = byteResponse.length;
                Log.d(TAG, "Data - n2: "+n);


                // A buffer equal to this fixed 8-byte sequence is logged as accepted and
                // discarded; any other buffer is parsed as a data frame.
                byte[] expectedResp = new byte[]{
                    (byte) 0x80, (byte) 0xF0, (byte) 0xEE, 0x03, 0x7F, 0x36, 0x78, (byte) 0x8E
                };
                if(!Arrays.equals(expectedResp, byteResponse)
                        && !Arrays.equals(expectedResp, byteResponse)) {
                    HandleDataExperiment(byteResponse);
                } else {
                    Log.d(TAG, "body:  "+ ByteArrayToString(byteResponse));
                    Log.d(TAG, "Data TX - OK");
                    tachoData.clear();
                }
            } else {
                if( length == expectedResponse.length ){
                    byte [] dataResp = new byte[length];
                    // Cleared before the comparison, so neither a matching nor a mismatching reply
                    // is carried into the next step.
                    tachoData.clear();

                    System.arraycopy(data, 0, dataResp, 0, length);
                    if (Arrays.equals(expectedResponse, dataResp)) {
                        Log.d(TAG, "syncRead OK - n: " + length);
                        handleStateTransitions();
                    } else {
                        // On a mismatch currentState stays the same and no further request is
                        // written, so the exchange stops here.
                        listener.onStatusChange(Status.GENERALERROR, "Wrong Resp");
                        Log.e(TAG, "expectedResponse error - wrong resp: "+ length);
                    }
                    return;
                } else if (length > expectedResponse.length) {   // a shorter reply waits for the rest
                    listener.onStatusChange(Status.GENERALERROR, "Wrong Resp - length: " + length);
                    Log.e(TAG, "expectedResponse error - length error - n: "+ length);
                    return;
                }
            }
        } catch (Exception e) {
            // Exceptions, for example expectedResponse still null when data arrives, are only
            // printed.
            e.printStackTrace();
        }
    }

/**
 * Unbuffered variant in which every chunk counts as a whole reply. In DataTransfer it goes to
 * HandleData; otherwise its length must equal expectedResponse and its bytes must match before the
 * handshake advances.
 */
private void tachoHandleDataWorking(byte[] resp){
        if(resp==null)return;
        try {
            byte[] byteResponse;
            int n = resp.length;
            if (currentState==SimpleRequestType.DataTransfer ) {
                byte[] expectedResp = new byte[]{
                    (byte) 0x80, (byte) 0xF0, (byte) 0xEE, 0x03, 0x7F, 0x36, 0x78, (byte) 0x8E
                };
                if(!Arrays.equals(expectedResp, resp)
                    && !Arrays.equals(expectedResp, resp)) {
                    HandleData(resp);
                } else {
                    Log.d(TAG, "Data TX - OK");
                }
            } else {
                if( n == expectedResponse.length ){
                    byteResponse = new byte[n];
                    System.arraycopy(resp, 0, byteResponse, 0, byteResponse.length);
                    if (Arrays.equals(expectedResponse, byteResponse)) {
                        Log.d(TAG, "syncRead OK - n: " + n);
                        handleStateTransitions();
                    } else {
                        listener.onStatusChange(Status.GENERALERROR, "Wrong Resp");
                        Log.e(TAG, "expectedResponse error - wrong resp: "+ n);
                        return;
                    }
                    return;
                } else {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStatusChange(Status.GENERALERROR, "Wrong Resp - length: " + n);
                        }
                    });
                    Log.e(TAG, "expectedResponse error - length error - n: "+ n);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called after an exact match. Each step first sets the next expected reply and state, and
     * only then writes the next request, so the reply arriving on the reader thread is checked
     * against the new values. After RequestUpload the state becomes DataTransfer, which has no
     * branch here.
     */
    private void handleStateTransitions() {
            if (currentState == SimpleRequestType.StartCommunication) {
                expectedResponse = new byte[]{
                        (byte) 0x80, (byte) 0xF0, (byte) 0xEE, 0x02, 0x50, (byte) 0x81, 0x31
                };
                currentState = SimpleRequestType.StartDiagnosticSession;

                // Send this command
                try {
                    serialPort.write(new byte[]{(byte) 0x80, (byte) 0xEE, (byte) 0xF0, 0x02, 0x10, (byte) 0x81, (byte) 0xF1}, 1000);
                } catch (Exception e) {
                    Log.d(TAG, "write - ex:  "+e.getMessage());
                }

            } else if (currentState == SimpleRequestType.StartDiagnosticSession) {
                expectedResponse = new byte[]{
                        (byte) 0x80, (byte) 0xF0, (byte) 0xEE, 0x03, 0x75, 0x00, (byte) 0xFF, (byte) 0xD5
                };
                currentState = SimpleRequestType.RequestUpload;

                // Send this command
                try {
                    serialPort.write(new byte[]{(byte) 0x80, (byte) 0xEE, (byte) 0xF0, 0x0A, 0x35, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x99}, 1000);
                } catch (Exception e) {
                    Log.d(TAG, "write - ex:  "+e.getMessage());
                }
            } else if (currentState == SimpleRequestType.RequestUpload) {
                // DOWNLOADING is reported when the last handshake reply matches, just before the
                // first transfer request goes out.
                listener.onStatusChange(Status.DOWNLOADING, "Downloading driver card data...");
                currentState = SimpleRequestType.DataTransfer;

                // Send this command
                SendDataTransferRequest();

            }
    }

    /**
     * Chooses the request bytes for the given step. StartCommunication and any type without a case
     * keep the first handshake request set at the top.
     */
    private boolean SendSimpleRequest(SimpleRequestType reqType, int timeout){
        boolean status = false;
        byte[] apdu = new byte[]{(byte) 0x81, (byte) 0xEE, (byte) 0xF0, (byte) 0x81, (byte) 0xE0};
        switch (reqType){
            case StartDiagnosticSession:
                apdu = new byte[]{
                        (byte) 0x80, (byte) 0xEE, (byte) 0xF0, 0x02, 0x10, (byte) 0x81, (byte) 0xF1
                };
                break;
            case RequestUpload:
                apdu = new byte[]{
                        (byte) 0x80, (byte) 0xEE, (byte) 0xF0, 0x0A, 0x35, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x99
                };
                break;
            case RequestTransferExit:
                apdu = new byte[]{
                        (byte) 0x80, (byte) 0xEE, (byte) 0xF0, 0x01, 0x37, (byte) 0x96
                };
                break;
            case StopCommunication:
                apdu = new byte[]{
                        (byte) 0x80, (byte) 0xEE, (byte) 0xF0, 0x01, (byte) 0x82, (byte) 0xE1
                };
                break;
        }

        try{
            byte[] data = new byte[1024];
            int n = 0;

            Log.d(TAG, "syncRead - n: "+n);
            if(apdu.length==0){
                byte[] resp = new byte[n];
                System.arraycopy(data, 0, resp, 0, resp.length);
                if(Arrays.equals(apdu, resp)){
                    status = true;
                    Log.d(TAG, "syncRead OK - n: "+n);
                }
            }
        } catch (Exception e){
            Log.d(TAG, "Failed to write selected port. - ex: "+e.getMessage());
            status = false;
        }
        return status;
    }

    /**
     * Makes up to maxRetries attempts, sleeping P3UsedMs after each and stopping at the first
     * success. With 3 attempts of 1000 ms, a failing step blocks for about 3 seconds, so this must
     * not run on the main thread.
     */
    private boolean sendSimpleCommands(SimpleRequestType reqType, int waitDelay){
        boolean status = false;
        for (int attemptsCnt=0; attemptsCnt<maxRetries; attemptsCnt++){
            try{
                status = SendSimpleRequest(reqType, waitDelay);
                Thread.sleep(P3UsedMs);
                if(status)break;
            } catch (Exception e){
                Log.d(TAG, "sendSimpleCommands - Failed to write selected port. - ex: "+e.getMessage());
            }
        }
        return status;
    }



}
