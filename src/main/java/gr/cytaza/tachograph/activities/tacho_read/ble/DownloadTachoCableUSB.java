/*
 * Downloads driver-card data over a USB serial cable and reports progress to a
 * MyCustomObjectListener, which must be set before StartDownloadDriverCard. That method picks a
 * USB device, gets permission through the receiver registered in the constructor, opens the port
 * on OpenTask and, after a 3 s delay, writes the first request. Replies reach mCallback and
 * tachoHandleDataWorking, which match them against expectedResponse and step currentState toward
 * DataTransfer through handleStateTransitions. HandleData then strips each packet, appends its
 * body to cardData, acknowledges it with an incremented counter and finishes on a packet shorter
 * than 252 bytes. Port, device, state and expected reply are static, so all instances share them.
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
import android.util.Log;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang3.ArrayUtils;

public class DownloadTachoCableUSB {

    // COMMON
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Set by StartDownloadDriverCard to the last device the manager lists; the permission receiver
     * opens this device, not the one carried in the intent.
     */
    static UsbDevice blueCableUsbDevice;
    private Handler mHandler;
    /**
     * Set to true by OpenTask once the port is open and configured; onPostExecute reports
     * DOWNLOADING only when it is true, and readUSBData loops while it stays true.
     */
    private boolean isReading = false;
    static UsbManager usbManager;
    static UsbDeviceConnection connection;
    public static final int SYNC_READ = 3;
    static UsbSerialDevice serialPort;
    PendingIntent permissionIntent;
    BroadcastReceiver usbReceiver;
    Context mContext;
    /**
     * Created once per instance and only appended to, so it holds the bodies of every data packet
     * HandleData accepts, in arrival order.
     */
    ArrayList<Byte> cardData;
    public static int readerState = 0;

    //ACS stuff
    private static final String AcsProductName = "CCID USB Reader";
    private static final String AcsManufacturerName = "";
    private static final String BlueCableProductName = "";

    /**
     * Applied in OpenTask together with 8 data bits, 1 stop bit, even parity and no flow control.
     */
    private static final int BAUD_RATE = 9600;
    public static final int CTS_CHANGE = 1;
    public static final int DSR_CHANGE = 2;
    public static final int MESSAGE_FROM_SERIAL_PORT = 0;

    /**
     * Steps of a session; currentState holds the step whose reply is awaited, and
     * SendSimpleRequest maps some of these values to a request and reply pair.
     */
    public enum SimpleRequestType
    {
        StartCommunication,
        StartDiagnosticSession,
        RequestUpload,
        DataTransfer,
        RequestTransferExit,
        StopCommunication,
        IDLE
    };

    /**
     * Values passed to the listener's onStatusChange; DOWNLOADED comes only from HandleData on the
     * last packet.
     */
    public enum Status
    {
        INITIALISE,
        DOWNLOADING,
        DOWNLOADED,
        WARNING,
        NOCARD,
        DEVICENOTFOUND,
        PERMISSIONERROR,
        GENERALERROR,
    };
    /**
     * Exact bytes the next reply must equal outside DataTransfer; the handlers compare its length
     * first and its content second, and it is set before each asynchronous write.
     */
    private static byte[] expectedResponse;
    /**
     * Starts as IDLE, becomes StartCommunication when the first request is written and is advanced
     * only by handleStateTransitions; DataTransfer routes incoming data to packet handling instead
     * of reply matching.
     */
    private static SimpleRequestType currentState = SimpleRequestType.IDLE;

    /**
     * Pause in ms after each blocking request and before the first read in
     * SendCardTransferRequest; five times this value follows each acknowledgement there.
     */
    static int P3UsedMs = 1000;

    private MyCustomObjectListener listener;
    // P1max data ECU responds within 20 ms 0:20
    // P2max data expects a response within 1000 ms 20:1000
    // P3min data client sends a request/subsequent ISO-15765-2 frame 10:
    // P3max data server sends the response within 5 s 10:5000
    // P5min/max data time between responses: 10 ms to 20 min 10:1200000

    final int maxRetries = 3;
    /**
     * Protocol timing bounds in ms; of these, P5MaxMs bounds the long read loop in
     * SendCardTransferRequest.
     */
    final int P1MinMs = 0, P1MaxMs = 20;
    final int P2MinMs = 20, P2MaxMs = 1000;
    final int P3MinMs = 10, P3MaxMs = 5000;
    final int P5MinMs = 10, P5MaxMs = 1200000;


    private static int slotNum = -1;



    byte EF_ICC[] =                 { 0x00, 0x02 };
    byte EF_IC[] =  			    { 0x00, 0x05 };
    byte EF_AppID[] =  			    { 0x05, 0x01 };
    byte EF_CardCert[] =  			{ (byte)0xC1, 0x00 };
    byte EF_CACert[] =  			{ (byte)0xC1, 0x08 };
    byte EF_Id[] =  			    { 0x05, 0x20 };
    byte EF_CardDL[] =  		    { 0x05, 0x0E };
    byte EF_DrivingLicense[] =      { 0x05, 0x21 };
    byte EF_EventsData[] =			{ 0x05, 0x02 };
    byte EF_FaultsData[] =			{ 0x05, 0x03 };
    byte EF_DriverActivityData[] =	{ 0x05, 0x04 };
    byte EF_VehUsed[] =				{ 0x05, 0x05 };
    byte EF_CurrentUsage[] =			{ 0x05, 0x07 };
    byte EF_ControlActivityData[] =	{ 0x05, 0x08 };
    byte EF_SpecificConditions[] =	{ 0x05, 0x22 };

    public int EquipmentType = 255;
    public byte[] CardStructureVersion = new byte[2];
    public int NoOfEventsPerType = 0;
    public int NoOfFaultsPerType = 0;
    public int CardActivityLengthRange = 0;
    public int NoOfCardVehicleRecords = 0;
    public int NoOfCardPlaceRecords = 0;



    /**
     * Registers usbReceiver at construction so it is already listening when
     * StartDownloadDriverCard requests permission; StartDownloadDriverCard unregisters it on the
     * paths where no answer will arrive, and the receiver unregisters itself on its first matching
     * broadcast, so each instance handles one permission answer.
     */
    public DownloadTachoCableUSB(Context context) {
        this.mContext = context;
        this.cardData = new ArrayList<Byte>();
        permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        usbReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action)) {
                    // Unregistering before handling keeps later permission broadcasts from
                    // reaching this instance again.
                    mContext.unregisterReceiver(this); // the answer to this download's request came
                    synchronized (this) {


                        usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                        // A missing extra reads as false, so an answer without the flag takes the
                        // denial branch.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            // The intent's device is only checked for null; the port opened is the
                            // static blueCableUsbDevice chosen in StartDownloadDriverCard.
                            if (device != null) {
                                // call method to set up device communication
                                new OpenTask().execute(blueCableUsbDevice);
                                // OpenTask gives no callback on success, so the first request is
                                // written after a fixed 3000 ms; if the port is still null or
                                // closed by then, GENERALERROR is reported and the session never
                                // starts.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (serialPort == null || !serialPort.isOpen()) { // not opened (yet)
                                            listener.onStatusChange(Status.GENERALERROR, "Port not open");
                                            return;
                                        }
                                        listener.onStatusChange(Status.INITIALISE, "Initialising...");
                                        // The expectation and state are set before the write,
                                        // because the reply arrives on the read callback and is
                                        // checked against whatever they hold at that moment.
                                        expectedResponse = new byte[] { };
                                        currentState = SimpleRequestType.StartCommunication;
                                        serialPort.write(new byte[] { });
                                    }
                                }, 3000);

                            }
                        }
                        else {
                            // Permission refusal ends the session here; nothing is opened and the
                            // receiver is already unregistered.
                            listener.onStatusChange(Status.PERMISSIONERROR, "Permission denied for device " + device);
                            Log.d(TAG, "permission denied for device " + device);
                        }
                    }
                }
            }
        };
        context.registerReceiver(usbReceiver, filter);
    }


    // set this object's listener to be this new listener
    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.listener = listener;
    }



    private static final String TAG = DownloadTachoCableUSB.class.getSimpleName();


    /**
     * Blocking alternative to the callback-driven session: each step runs only if the previous one
     * succeeded, and the first failure skips the rest; the outcome is not returned. Its sleeps and
     * synchronous reads block the calling thread for seconds.
     */
    private void initCommunicationWithTacograph()
    {
        boolean errOccurred = false;
        // Init the communication
        errOccurred = !this.sendSimpleCommands(SimpleRequestType.StartCommunication, 1000);

        // Start the diagnostic mode
        if ( !errOccurred)
            errOccurred = !this.sendSimpleCommands(SimpleRequestType.StartDiagnosticSession, 1000);

        // Request for data download
        if (!errOccurred)
            errOccurred = !this.sendSimpleCommands(SimpleRequestType.RequestUpload, 1000);

        // Send one addressing then download request
        if (!errOccurred)
            errOccurred = !this.SendCardTransferRequest(1000);
    }

    /**
     * Builds a log string by concatenating String.format output for each byte; null gives a fixed
     * placeholder and any exception a fixed error text, so logging never throws from here.
     */
    public String ByteArrayToString(byte[] ba)
    {
        try
        {
            if (ba == null)
                return "'empty'";

            String hex = new String();

            for (int i = 0; i < ba.length; i++)
                hex += String.format("", ba[i]);

            return hex;
        }
        catch (Exception e)
        {
        }

        return "'ByteArrayToString - exc. error'";
    }

    /**
     * Returns a new two-byte array with the bytes at offset + 6 and offset + 7, the message
     * counter that acknowledgements must echo incremented; null or inputs shorter than 6 bytes
     * give null.
     */
    private byte[] GetMsgCF(byte[] inputMessage, int offset)
    {
        if (inputMessage == null || inputMessage.length < 6)
            return null;

        byte[] messageCounter = new byte[2];

        System.arraycopy(inputMessage, offset + 6, messageCounter, 0, 2);

        return messageCounter;
    }

    /**
     * Increments a two-byte counter in place, high byte first, and returns the same array.
     * Example: {0x12, 0x34} becomes {0x12, 0x35}; {0x00, 0xFF} becomes {0x01, 0x00}; {0xFF, 0xFF}
     * wraps to {0x00, 0x00} because byte addition overflows. Null or a length other than 2 gives
     * null.
     */
    private byte[] IncrementMsgCF(byte[] messageCounter)
    {
        if (messageCounter == null || messageCounter.length != 2)
            return null;

        if (messageCounter[1] == (byte)0xff)
        {
            messageCounter[1] = 0;
            messageCounter[0] += 1;
        }
        else
            messageCounter[1] += 1;

        return messageCounter;
    }

    /**
     * Sent asynchronously when the state machine enters DataTransfer; its replies come back
     * through mCallback and are handled as data packets.
     */
    private void SendDataTransferRequest()
    {
        byte[] DDDownloadDataTransfer = new byte[] { };
        // CreateChecksum sums indices 0 to 6 inclusive, so the old value at index 6 is part of the
        // sum before it is replaced.
        DDDownloadDataTransfer[6] = CreateChecksum(DDDownloadDataTransfer, 0, 6);


        serialPort.write(DDDownloadDataTransfer);
    }

    /**
     * Blocking download: writes the request, waits P3UsedMs, then reads. The outer loop ends only
     * after maxRetries consecutive empty reads, because every non-empty read resets retries to 0.
     * A reply equal to either expected response starts a long loop that acknowledges each positive
     * packet. Returns false only when an exception escapes, true otherwise.
     */
    private boolean SendCardTransferRequest(int retryDelay)
    {
        byte[] EgmDDCardTransferRequest = new byte[] { };
        byte[] ExpectedResponse1 = new byte[] { };
        byte[] ExpectedResponse2 = new byte[] { };

        EgmDDCardTransferRequest[6] = CreateChecksum(EgmDDCardTransferRequest, 0, 6);

        try
        {
            Log.d(TAG, "writeData:  " + ByteArrayToString(EgmDDCardTransferRequest));
            int delayMs = P3UsedMs;


            serialPort.syncWrite(EgmDDCardTransferRequest, 0);

            Thread.sleep(delayMs);

            int retries = 0;

            while (retries < maxRetries)
            {
                byte[] buffer = new byte[1024];
                int n = serialPort.syncRead(buffer, retryDelay);
                if (n > 0)
                {
                    byte[] resp = new byte[n];

                    System.arraycopy(buffer, 0, resp, 0, n);

                    Log.d(TAG, "readData:  " + ByteArrayToString(resp));

                    // check if the response is expected
                    if (Arrays.equals(ExpectedResponse1, resp) || Arrays.equals(ExpectedResponse2, resp))
                    {
                        // The inner loop counts elapsed time by adding the 10 s read timeout per
                        // read, so it makes at most 1,200,000 / 10,000 = 120 reads whether or not
                        // data arrives.
                        int   maxTime = P5MaxMs; // 20 minutes is the max time waiting period
                        int   counter = 0;
                        retryDelay = 10000;

                        while (counter < maxTime)
                        {
                            n = serialPort.syncRead(buffer, retryDelay);

                            counter += retryDelay;
                            if (n > 0)
                            {
                                byte[] resp2 = new byte[n];

                                System.arraycopy(buffer, 0, resp2, 0, n);
                                Log.d(TAG, "readData2:  " + ByteArrayToString(resp2));

                                if (n > 5)
                                {
                                    // 0x76 marks a positive response
                                    if (resp2[4] != 0x76)
                                    {
                                        Log.d(TAG, "error msg byte - resp[4]:  " + resp2[4]);
                                        break; // exit here and go next to error handling step
                                    }
                                    else
                                    {
                                        // The first 7 bytes are the header; the body starts at
                                        // index 8 and runs to the end, n - 8 bytes. Example: n =
                                        // 20 gives a 12-byte body from index 8 to 19.
                                        byte[] respMsgHeader = new byte[7];

                                        System.arraycopy(resp2, 0, respMsgHeader, 0, respMsgHeader.length);

                                        byte[] bodyMsg = new byte[n - respMsgHeader.length - 1];

                                        System.arraycopy(resp2, respMsgHeader.length + 1, bodyMsg, 0, bodyMsg.length);

                                        Log.d(TAG, "body:  " + ByteArrayToString(bodyMsg));
                                        Log.d(TAG, "body Length:  " + bodyMsg.length);

                                        // Header byte 3 read unsigned, minus one; the value is
                                        // only logged here.
                                        short expectedBodyLen = (short)(respMsgHeader[3] & 0xff);
                                        expectedBodyLen -= 1;

                                        Log.d(TAG, "exp body Length:  " + expectedBodyLen);

                                        // The acknowledgement carries the received counter plus
                                        // one, built by CreateSubMessage.
                                        byte[] msgCF = GetMsgCF(resp2, 0);
                                        byte[] newRespMsgCF = IncrementMsgCF(msgCF);
                                        byte[] sendMsg = CreateSubMessage(new byte[] { }, newRespMsgCF);

                                        Log.d(TAG, "respSubMsg:  " + ByteArrayToString(sendMsg));

                                        serialPort.syncWrite(sendMsg, 0);

                                        Thread.sleep(delayMs * 5);
                                    }
                                }
                                else
                                {
                                    Log.d(TAG, "readData2 n is LOW:  " + n);
                                }
                            }
                        }
                    }

                    // Any non-empty read, matched or not, resets the empty-read count.
                    retries = 0;
                }
                else
                {
                    // After the long loop the read timeout is back to 1 s for the outer loop's
                    // empty reads.
                    retryDelay = 1000;
                    retries += 1;
                    Log.d(TAG, "DL retries:  " + retries);
                }
            }

        }
        catch (Exception e)
        {
            Log.d(TAG, "Failed to write selected port. - ex: " + e.getMessage());

            return false;
        }


        return true;
    }

    /**
     * Builds a 9-byte message only when the payload is exactly 9 bytes and the counter exactly 2;
     * otherwise, or for a null payload, returns null. Bytes 6 and 7 are overwritten with the
     * counter, and the last byte is replaced with the sum of indices 0 to 8 inclusive, so the
     * payload's own last byte is part of that sum.
     */
    private byte[] CreateSubMessage(byte[] dataPayload, byte[] messageCounter)
    {
        byte[] result = null;

        if (dataPayload == null)
            return result;

        if (9 == dataPayload.length && messageCounter != null && messageCounter.length == 2)
        {
            result = new byte[9];

            System.arraycopy(dataPayload, 0, result, 0, dataPayload.length);

            System.arraycopy(messageCounter, 0, result, 6, messageCounter.length);

            byte payloadChecksum = CreateChecksum(result, 0, result.length - 1);

            result[result.length - 1] = payloadChecksum;
        }

        return result;
    }

    /**
     * Sums bytes from idxStart to idxEnd inclusive, wrapping modulo 256 through the byte cast.
     * Example: {0x10, 0x20, 0xF0} over 0 to 2 gives 0x120, kept as 0x20. Null or an index beyond
     * the array length returns 0.
     */
    private byte CreateChecksum(byte[] array, int idxStart, int idxEnd)
    {
        byte sum = 0;

        if (array == null)
            return sum;

        if (array.length < idxStart || array.length < idxEnd)
            return sum;

        for (int i = idxStart; i <= idxEnd; i++)
            sum = CreateChecksum(sum, array[i]);

        return sum;
    }

    /**
     * Single step of the running sum; the cast keeps only the low 8 bits, so overflow wraps.
     */
    private byte CreateChecksum(byte sum, byte data)
    {
        return (byte)(sum + data);
    }

    /**
     * Entry point. Keeps the last device the iterator yields, so with several attached devices the
     * choice follows HashMap iteration order. Without permission, the answer is left to
     * usbReceiver; with it, the receiver is unregistered and the port opened directly. Every
     * branch reports through the listener, so it must be set first.
     */
    public void StartDownloadDriverCard() {



        try {
            usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();

            // Cleared first so a device from an earlier call is not reused when none is attached
            // now.
            DownloadTachoCableUSB.blueCableUsbDevice = null;
            Iterator<UsbDevice> deviceIterator = usbDevices.values().iterator();

            // the last device in the list is used
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                // Reported once per listed device, before the choice is made.
                listener.onStatusChange(Status.INITIALISE, "Initialising...");

                DownloadTachoCableUSB.blueCableUsbDevice = device;
            }
            if (DownloadTachoCableUSB.blueCableUsbDevice != null) {
                if (!usbManager.hasPermission(DownloadTachoCableUSB.blueCableUsbDevice)) {
                    usbManager.requestPermission(DownloadTachoCableUSB.blueCableUsbDevice, permissionIntent);
                } else {
                    mContext.unregisterReceiver(usbReceiver); // no permission answer to wait for
                    new OpenTask().execute(blueCableUsbDevice);
                    // Same fixed-delay start as the permission path; the Handler posts to the
                    // calling thread's Looper, so the caller needs one.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (serialPort == null || !serialPort.isOpen()) { // not opened (yet)
                                listener.onStatusChange(Status.GENERALERROR, "Port not open");
                                return;
                            }
                            listener.onStatusChange(Status.INITIALISE, "Initialising...");
                            expectedResponse = new byte[] { };
                            currentState = SimpleRequestType.StartCommunication;
                            serialPort.write(new byte[] { });
                        }
                    }, 3000);
                }
            } else {
                // No device means no permission answer will come, so the receiver is removed here.
                mContext.unregisterReceiver(usbReceiver);
                listener.onStatusChange(Status.DEVICENOTFOUND, "Device not found...");
            }
        }
        catch (Exception ex) {
            // Any exception in lookup, permission request or start-up becomes a GENERALERROR with
            // its message.
            listener.onStatusChange(Status.GENERALERROR,  ex.getMessage());
        }
    }

    /**
     * Declares the Object listener interface.
     */
    public interface MyCustomObjectListener {
        /**
         * Called by HandleData with the accumulated list itself, directly on the read callback's
         * thread and not through a Handler, so it may run before the DOWNLOADED status change.
         */
        public void onDataLoaded(ArrayList<Byte> cardData);
        public void onStatusChange(Status newStatus, String message);
    }


    /**
     * Opens the device and configures the serial line on a background thread, then registers
     * mCallback for asynchronous reads. If no serial driver matches or open fails, no error is
     * returned and isReading stays false, so onPostExecute reports nothing and the 3 s start timer
     * reports that the port is not open.
     */
    private class OpenTask extends AsyncTask<UsbDevice, Void, Exception> {
        @Override
        protected Exception doInBackground(UsbDevice... params) {
            try {
                connection = usbManager.openDevice(params[0]);
                serialPort = UsbSerialDevice.createUsbSerialDevice(params[0], connection);
                if (serialPort != null) {
                    if (serialPort.open()) { //Set Serial Connection Parameters.
                        serialPort.setBaudRate(BAUD_RATE);
                        serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                        serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                        serialPort.setParity(UsbSerialInterface.PARITY_EVEN);
                        serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                        serialPort.setRTS(true);
                        serialPort.setDTR(true);

                        //Here, the connection is over, we can start to read data
                        isReading =    true;

                        // From here every received chunk is delivered to mCallback and then to
                        // tachoHandleDataWorking.
                        serialPort.read(mCallback);
                    }
                }
            } catch (Exception ex) { return ex; }
            return null;
        }
        @Override
        protected void onPostExecute(Exception result) {
            // onPostExecute runs on the main thread, so the listener is called directly.
            if (result != null) {
                listener.onStatusChange(DownloadTachoCableUSB.Status.GENERALERROR, result.getMessage());
            } else if (isReading) {
                listener.onStatusChange(DownloadTachoCableUSB.Status.DOWNLOADING, "Downloading driver card data...");

            }
        }
    }

    /**
     * Polls with a 20 ms timeout while isReading is true; the bytes read are not passed to any
     * handler.
     */
    public class readUSBData extends AsyncTask<Void, Void, Exception> {
        @Override
        protected Exception doInBackground(Void... params) {
            try {
                while (isReading) {
                    byte[] buffer = new byte[1024];
                    serialPort.syncRead(buffer, 20);
                }
            } catch (Exception ex) { return ex; }
            return null;
        }
    }

    /**
     * Copies the list into a new array in order; an empty list gives an empty array.
     */
    public static byte[] toByteArray(ArrayList<Byte> list) {
        byte[] result = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * Treats each call as one complete packet. More than 5 bytes are needed to read byte 4, which
     * must be 0x76. The body is bytes 8 to n - 2, n - 9 bytes, skipping the header, one byte after
     * it and the final checksum. Example: n = 252 gives 243 bytes and waits for more; n = 100
     * gives 91 bytes and ends the download.
     */
    private void HandleData(byte[] listOfData) {
        if (listOfData == null)
            return;

        byte[] buffer = new byte[listOfData.length];
        int n = listOfData.length;

        System.arraycopy(listOfData, 0, buffer, 0, n);

        if (n > 5)
        {
            // 0x76 marks a positive response
            if (buffer[4] != 0x76)
            {
                Log.d(TAG, "error msg byte - resp[4]:  " + buffer[4]);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStatusChange(Status.GENERALERROR, "Invalid reply");

                    }
                });
            }
            else
            {
                byte[] respMsgHeader = new byte[7];

                System.arraycopy(buffer, 0, respMsgHeader, 0, respMsgHeader.length);

                // body starts after the header and one more byte; the last byte is the checksum
                byte[] bodyMsg = new byte[n - respMsgHeader.length - 2];

                System.arraycopy(buffer, respMsgHeader.length + 1, bodyMsg, 0, bodyMsg.length);

                Log.d(TAG, "body:  " + ByteArrayToString(bodyMsg));
                Log.d(TAG, "body Length:  " + bodyMsg.length);

                // Bodies are appended in arrival order; a packet delivered twice is appended
                // twice.
                Collections.addAll(cardData, ArrayUtils.toObject(bodyMsg));

                byte[] msgCF = GetMsgCF(buffer, 0);
                byte[] newRespMsgCF = IncrementMsgCF(msgCF);
                byte[] sendMsg = CreateSubMessage(new byte[] { }, newRespMsgCF);

                // The acknowledgement is written before the last-packet check, so the final packet
                // is acknowledged too.
                serialPort.write(sendMsg);

                // a short packet is the last one
                if (n < 252)
                {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStatusChange(Status.DOWNLOADED, "Driver card data finished...");
                        }
                    });
                    listener.onDataLoaded(cardData);
                    if (serialPort.isOpen())
                        serialPort.close();
                }
            }
        }
        else
        {
            Log.d(TAG, "readData2 n is LOW:  " + n);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onStatusChange(Status.GENERALERROR, "Low data size: " + n);
                }
            });
        }
    }



    /**
     * Returns true only when it closed an open port; false when there is none or it is already
     * closed. The static state and the receiver are left as they are.
     */
    public boolean Close()
    {
        if (serialPort != null && serialPort.isOpen())
        {
            serialPort.close();

            return true;
        }

        return false;
    }


    /**
     * Parses packets like HandleData but needs more than 7 bytes and only acknowledges when header
     * byte 3 is 0xFF and the packet is exactly 252 bytes, clearing tachoData first. It never
     * reports completion or closes the port.
     */
    private void HandleDataExperiment(byte[] listOfData) {
        if (listOfData == null)
            return;

        byte[] buffer = new byte[listOfData.length];
        int n = listOfData.length;

        System.arraycopy(listOfData, 0, buffer, 0, n);

        if (n > 7)
        {
            // 0x76 marks a positive response
            if (buffer[4] != 0x76)
            {
                Log.d(TAG, "error msg byte - resp[4]:  " + buffer[4]);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStatusChange(Status.GENERALERROR, "Invalid reply");

                    }
                });
            }
            else
            {
                byte[] respMsgHeader = new byte[7];
                System.arraycopy(buffer, 0, respMsgHeader, 0, respMsgHeader.length);



                // body starts after the header and one more byte; the last byte is the checksum
                byte[] bodyMsg = new byte[n - respMsgHeader.length - 2];
                System.arraycopy(buffer, respMsgHeader.length + 1, bodyMsg, 0, bodyMsg.length);
                Log.d(TAG, "body:  " + ByteArrayToString(bodyMsg));
                Log.d(TAG, "body Length:  " + bodyMsg.length);



                Collections.addAll(cardData, ArrayUtils.toObject(bodyMsg));

                // Header byte 3 read unsigned, giving 0 to 255.
                short packetLen = (short)(respMsgHeader[3] & 0xff);
                Log.d(TAG, "exp packetLen:  " + packetLen);
                Log.d(TAG, "buffer - n:  " + n);

                if (packetLen == 0xff && n == 252) {
                    tachoData.clear();

                    byte[] msgCF = GetMsgCF(buffer, 0);
                    byte[] newRespMsgCF = IncrementMsgCF(msgCF);
                    byte[] sendMsg = CreateSubMessage(new byte[]{}, newRespMsgCF);
                    serialPort.write(sendMsg);
                }
            }
        }
        else
        {
            Log.d(TAG, "readData2 n is LOW:  " + n);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onStatusChange(Status.GENERALERROR, "Low data size: " + n);
                }
            });
        }
    }

    /**
     * Called only after a reply exactly matched expectedResponse. Each branch sets the next
     * expectation and state before writing, so the reply is checked against the new values.
     * RequestUpload moves to DataTransfer, where replies are not matched, so no expectation is
     * set; other states do nothing.
     */
    private void handleStateTransitions() {
        if (currentState == SimpleRequestType.StartCommunication) {
            expectedResponse = new byte[] { };
            currentState = SimpleRequestType.StartDiagnosticSession;

            serialPort.write(new byte[] { });
        } else if (currentState == SimpleRequestType.StartDiagnosticSession) {
            expectedResponse = new byte[] { };
            currentState = SimpleRequestType.RequestUpload;

            serialPort.write(new byte[] { });
        } else if(currentState == SimpleRequestType.RequestUpload) {
            listener.onStatusChange(Status.DOWNLOADING, "Downloading driver card data...");
            currentState = SimpleRequestType.DataTransfer;
            SendDataTransferRequest();
        }
    }

    /**
     * Variant that reassembles replies split across callbacks in tachoData. Outside DataTransfer,
     * a chunk whose length differs from the expected one is appended and the whole accumulation is
     * checked. Example: expected 8 bytes arriving as 3 then 5: the first call sees 3 and reports a
     * length error; the second sees 8, matches and clears. A chunk already of the expected length
     * is checked alone.
     */
    private void tachoHandleDataExperiment(byte[] inBuffer) {
        if (inBuffer == null)
            return;

        try {
            byte[] responseTemp;
            int n0 = inBuffer.length;
            Log.d(TAG, "Data - n0: " + n0);
            if (currentState != SimpleRequestType.DataTransfer && n0 != expectedResponse.length){
                Collections.addAll(tachoData, ArrayUtils.toObject(inBuffer));
                responseTemp = toByteArray(tachoData);
                n0 = responseTemp.length;
                Log.d(TAG, "Data - n1: " + n0);
            }
            else
                responseTemp = inBuffer;

            // In DataTransfer the chunk is appended and the whole accumulation is passed on; it is
            // cleared on a pending or acknowledgement message, or by HandleDataExperiment on a
            // full packet.
            if (currentState == SimpleRequestType.DataTransfer) {
                Collections.addAll(tachoData, ArrayUtils.toObject(responseTemp));
                byte[] buffer = toByteArray(tachoData);
                Log.d(TAG, "Data - n2: " + buffer.length);

                byte[] transferDataPending = { };
                byte[] ackSubMessagePending = { };

                if (Arrays.equals(transferDataPending, buffer) || Arrays.equals(ackSubMessagePending, buffer)) {
                    Log.d(TAG, "body:  " + ByteArrayToString(buffer));
                    Log.d(TAG, "Data TX - OK");
                    tachoData.clear();
                } else {

                    HandleDataExperiment(buffer);
                }
            }
            else if (n0 == expectedResponse.length) {

                byte[] buffer = new byte[n0];
                tachoData.clear();
                System.arraycopy(responseTemp, 0, buffer, 0, n0);

                if (Arrays.equals(expectedResponse, buffer)) {
                    Log.d(TAG, "syncRead OK - n: " + n0);

                    handleStateTransitions();
                } else {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStatusChange(Status.GENERALERROR, "Wrong Resp");
                        }
                    });
                    Log.e(TAG, "expectedResponse error - wrong resp: " + n0);
                }
            } else {
                // n0 is reassigned above, so the anonymous Runnable needs this final copy.
                final int finalN = n0;
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStatusChange(Status.GENERALERROR, "Wrong Resp - length: " + finalN);
                    }
                });
                Log.e(TAG, "expectedResponse error - length error - n: " + n0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handler used by mCallback; it assumes each callback chunk is one complete reply. In
     * DataTransfer, pending and acknowledgement messages are logged and skipped, and everything
     * else goes to HandleData. Other states need an exact length and content match to advance; a
     * mismatch is reported as GENERALERROR. Exceptions are printed, not reported to the listener.
     */
    private void tachoHandleDataWorking(byte[] inBuffer) {
        if (inBuffer == null)
            return;

        try {
            int n0 = inBuffer.length;
            if (currentState == SimpleRequestType.DataTransfer) {
                byte[] transferDataPending = { };
                byte[] ackSubMessagePending = { };

                if (Arrays.equals(transferDataPending, inBuffer) || Arrays.equals(ackSubMessagePending, inBuffer)) {
                    Log.d(TAG, "Data TX - OK");
                } else {
                    HandleData(inBuffer);
                }
            } else if (n0 == expectedResponse.length) {
                byte[] buffer = new byte[n0];
                System.arraycopy(inBuffer, 0, buffer, 0, n0);

                if (Arrays.equals(expectedResponse, buffer)) {
                    Log.d(TAG, "syncRead OK - n: " + n0);
                    handleStateTransitions();
                } else {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStatusChange(Status.GENERALERROR, "Wrong Resp");
                        }
                    });
                    Log.e(TAG, "expectedResponse error - wrong resp: " + n0);
                }
            } else {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // n0 is never reassigned, so the Runnable can capture it directly.
                        listener.onStatusChange(Status.GENERALERROR, "Wrong Resp - length: " + n0);
                    }
                });
                Log.e(TAG, "expectedResponse error - length error - n: " + n0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the request and reply for the given step; types without a branch keep the defaults.
     * One write, one read with a timeout of retryDelay ms; true only when the count equals the
     * reply length and the bytes match, so a reply split across reads fails. Exceptions give
     * false.
     */
    private boolean SendSimpleRequest(SimpleRequestType requestType, int retryDelay)
    {
        byte[] egmRequest = new byte[] { };
        byte[] egmResponse = new byte[] { };

        if (requestType == SimpleRequestType.StartDiagnosticSession)
        {
            egmRequest = new byte[] { };
            egmResponse = new byte[] { };
        }
        else if (requestType == SimpleRequestType.RequestUpload)
        {
            egmRequest = new byte[] { };
            egmResponse = new byte[] { };
        }
        else if (requestType == SimpleRequestType.RequestTransferExit)
        {
            egmRequest = new byte[] { };
            egmResponse = new byte[] { };
        }
        else if (requestType == SimpleRequestType.StopCommunication)
        {
            egmRequest = new byte[] { };
            egmResponse = new byte[] { };
        }

        boolean res = false;

        try
        {
            serialPort.syncWrite(egmRequest, 0);

            // Wait for response
            byte[] buffer = new byte[1024];

            int n = serialPort.syncRead(buffer, retryDelay);

            Log.d(TAG, "syncRead - n: " + n);

            if (n == egmResponse.length)
            {
                byte[] buffer2 = new byte[n];
                System.arraycopy(buffer, 0, buffer2, 0, n);

                // Check the responsed data matched the expectation
                if (Arrays.equals(egmResponse, buffer2))
                {
                    Log.d(TAG, "syncRead OK - n: " + n);
                    res = true;
                }
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "Failed to write selected port. - ex: " + e.getMessage());

            res = false;
        }

        return res;
    }

    /**
     * Up to maxRetries attempts, sleeping P3UsedMs after each one, the successful one included.
     * Example: delay 1000 with three failures blocks about 3 × (1000 + 1000) = 6 s. Returns the
     * last attempt's result.
     */
    private boolean sendSimpleCommands(SimpleRequestType requestType, int delay)
    {
        boolean res = false;

        for (int i = 0; i < maxRetries; i++)
        {
            try
            {
                res = SendSimpleRequest(requestType, delay);

                Thread.sleep(P3UsedMs);

                if (res)
                    return res;
            }
            catch (Exception e)
            {
                Log.d(TAG, "sendSimpleCommands - Failed to write selected port. - ex: " + e.getMessage());
            }
        }

        return res;
    }

    /**
     * Reassembly buffer used only by tachoHandleDataExperiment and HandleDataExperiment.
     */
    ArrayList<Byte> tachoData = new ArrayList<Byte>();

    /**
     * Registered by OpenTask; every received chunk goes straight to tachoHandleDataWorking.
     */
    private UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() { //Defining a Callback which triggers whenever data is read.
        @Override
        public void onReceivedData(byte[] data) {
            Log.d(TAG, "REVEIVED......");

            tachoHandleDataWorking(data);
        }
    };

    // Logs changes of the CTS state
    private UsbSerialInterface.UsbCTSCallback ctsCallback = new UsbSerialInterface.UsbCTSCallback() {
        @Override
        public void onCTSChanged(boolean state) {
            Log.d(TAG, "ctsCallback - state: " + state);
        }
    };

    // Logs changes of the DSR state
    private UsbSerialInterface.UsbDSRCallback dsrCallback = new UsbSerialInterface.UsbDSRCallback() {
        @Override
        public void onDSRChanged(boolean state) {
            Log.d(TAG, "dsrCallback - state: " + state);
        }
    };


}
