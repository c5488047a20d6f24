/*
 * Finds an attached USB device, gets permission to use it, opens it as a serial port and runs a
 * request/reply handshake that ends in a framed data download, reporting progress to a listener.
 * StartDownloadDriverCard picks the device. It either asks for permission, whose answer reaches
 * the receiver registered in the constructor, or opens the port at once through OpenTask; both
 * paths send the first request 3000 ms later. Replies arrive on mCallback, and
 * tachoHandleDataWorking either checks them against expectedResponse so handleStateTransitions can
 * send the next step, or, once in DataTransfer, passes each frame to HandleData, which appends its
 * body to cardData and asks for the next frame until a short frame ends the download. The port,
 * connection, manager, currentState and expectedResponse are static, so all instances share one
 * session; a blocking path built on syncWrite/syncRead with retries is also present in
 * initCommunicationWithTacograph and SendCardTransferRequest.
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
import android.os.Handler;
import android.util.Log;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import gr.cytaza.tachograph.Helpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang3.ArrayUtils;

/**
 * The public entry points and the reply handlers call listener without a null check, so
 * setCustomObjectListener must be called before StartDownloadDriverCard.
 */
public class DownloadTachoCableUSB {
    private static final String TAG = DownloadTachoCableUSB.class.getSimpleName();
    /**
     * Set by StartDownloadDriverCard and opened by both start paths; the permission receiver opens
     * this device rather than the one carried in its intent.
     */
    static UsbDevice blueCableUsbDevice;
    static UsbManager usbManager;
    /**
     * Bounds both the attempts in sendSimpleCommands and the consecutive empty reads that end
     * SendCardTransferRequest; with 1000 ms per empty read, three in a row end that loop after
     * about 3 s.
     */
    final int maxRetries = 3;  //quick retries for repeated commands
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final String BlueCableProductName = "";
    private static final String AcsProductName = "CCID USB Reader";
    private static final String AcsManufacturerName = "";
    static UsbDeviceConnection connection;
    static UsbSerialDevice serialPort;

    //Tachograph Stuff
    private static SimpleRequestType currentState = SimpleRequestType.IDLE;
    /**
     * The reply the current handshake step must match in length and bytes; it is set together with
     * currentState at each handshake step, before the request is written.
     */
    private static byte[] expectedResponse;
    PendingIntent permissionIntent;
    private static final int BAUD_RATE = 9600;
    private static final int DATA_BITS = 8;
    private static final int STOP_BITS = 1;
    private static final int PARITY = 2;  //even
    private static final int FLOW_CONTROL = 0; //Flow Control - None

    // P Parameters (in milliseconds)
    //Type 1 operations  (single block transfer operations - a single command / response cycle)//
    //P1: Transmit Delay Time
    final int P1MinMs = 0;
    final int P1MaxMs = 20;
    //P2: Receive Timeout Time (After transmission in server mode)
    final int P2MinMs = 20;
    final int P2MaxMs = 1000;
    //Type 2 operations  (data stream operations - multiple command / response cycles)//
    //P3: Transmit Delay Time (Interval between the responses to a request for a data stream, and the next data stream request)
    final int P3MinMs = 10;
    /**
     * Pause after every simple command and before the first read of the card transfer; multiplied
     * by 5 it is also the gap between sub-message requests (1000 ms gives 5000 ms).
     */
    static int P3UsedMs = 1000;
    final int P3MaxMs = 5000;
    //P5: Receive Timeout Time (After transmission in client mode)
    final int P5MinMs = 10;
    /**
     * Caps the streaming loop in SendCardTransferRequest by summed read timeouts: 1200000 ms
     * divided by 10000 ms per read allows at most 120 reads, however long each read actually
     * waits.
     */
    final int P5MaxMs = 1200000;

    private static int slotNum = -1;

    byte[] EF_ICC = {0x00, 0x02}; //ICC card identification
    byte[] EF_IC = {0x00, 0x05}; //IC chip identification
    byte[] EF_AppID = {0x05, 0x01}; //Application_Identification
    byte[] EF_CardCert = {(byte) 0xC1, 0x00};//Card Certificate
    byte[] EF_CACert = {(byte) 0xC1, 0x08};   //CA Certificate
    byte[] EF_Id = {0x05, 0x20};  //Identification  card identification and driver card holder detailed identification

    byte[] EF_CardDL = {0x05, 0x0E}; //Card Download
    byte[] EF_DrivingLicense = {0x05, 0x21}; //Driving Licence Info

    byte[] EF_EventsData = {0x05, 0x02}; //Events Data
    byte[] EF_FaultsData = {0x05, 0x03}; //Faults Data
    byte[] EF_DriverActivityData = {0x05, 0x04}; //Driver Activity Data
    byte[] EF_VehUsed = {0x05, 0x05};   //Vehicles Used
    byte[] EF_CurrentUsage = {0x05, 0x07}; //Current Usage
    byte[] EF_ControlActivityData = {0x05, 0x08}; //Control Activity Data
    byte[] EF_SpecificConditions = {0x05, 0x22}; //Specific Conditions


    public enum SimpleRequestType {
        StartCommunication,
        StartDiagnosticSession,
        RequestUpload,
        DataTransfer,
        RequestTransferExit,
        StopCommunication,
        IDLE
    }

    //The tacograph temporary buf
    ArrayList<Byte> cardData;

    // Card Type:
    public int EquipmentType = 0xFF;

    // Card Structure Version:
    public byte[] CardStructureVersion = new byte[2];

    // Max. no. of event occurrence per event type – 1 byte:
    public int NoOfEventsPerType = 0x00;

    // Max. no. of fault occurrence record per type – 1 byte:
    public int NoOfFaultsPerType = 0x00;

    // Card Activity Length Range – 2 bytes (0 ~ 2^16-1):
    public int CardActivityLengthRange = 0x00;

    // No. of Card Vehicle Records – 2 bytes:
    public int NoOfCardVehicleRecords = 0x00;

    // No. of Card Place Records – 1 byte:
    public int NoOfCardPlaceRecords = 0x00;


    private Handler mHandler;
    /**
     * Set true by OpenTask once the asynchronous read starts; readUSBData polls only while it
     * stays true.
     */
    private boolean isReading = false;
    Context mContext;

    public static int readerState;

    public static final int MESSAGE_FROM_SERIAL_PORT = 0;
    public static final int CTS_CHANGE = 1;
    public static final int DSR_CHANGE = 2;
    public static final int SYNC_READ = 3;

    /**
     * Each new instance registers one more receiver for the same action, so every instance reacts
     * to a permission answer.
     */
    public DownloadTachoCableUSB(Context mContext) {
        this.mContext = mContext;
        cardData = new ArrayList<Byte>();
        permissionIntent = PendingIntent.getBroadcast(this.mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // once the user answers the USB permission request, open the port and start the handshake
        mContext.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action)) {
                    synchronized (this) {
                        usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // The intent's device only has to be non-null here and appears in the
                        // denial message; what gets opened is blueCableUsbDevice from
                        // StartDownloadDriverCard.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (device != null) {
                                OpenTask task = new OpenTask();
                                task.execute(blueCableUsbDevice);
                                // The 3000 ms delay gives OpenTask time to open the port; if the
                                // port is still closed then, the handshake does not start and
                                // nothing retries it.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        if (serialPort == null || !serialPort.isOpen()) return;
                                        listener.onStatusChange(Status.INITIALISE, "Initialising...");
                                        // State and expected reply are set before the write, so
                                        // the reply handled in tachoHandleDataWorking is checked
                                        // against the StartCommunication step.
                                        expectedResponse = new byte[]{};
                                        currentState = SimpleRequestType.StartCommunication;
                                        serialPort.write(new byte[0]);
                                    }
                                }, 3000);
                            }
                        } else {
                            // Reached on denial; device may be null here and is then shown as null
                            // in the message and log.
                            listener.onStatusChange(Status.PERMISSIONERROR, "Permission denied for device " + device);
                            Log.d(TAG, "permission denied for device " + device);
                            Helpers.writeLogToFile("permission denied for device " + device, mContext);
                        }
                    }
                }
            }
        }, filter);
    }

    //define variable
    private MyCustomObjectListener listener;

    //define callback interface
    public interface MyCustomObjectListener {
        /**
         * Status messages come partly straight from the calling thread and partly through posted
         * Handler runnables, while onDataLoaded is called directly from the serial read path.
         */
        public void onStatusChange(Status status, String Message);

        public void onDataLoaded(ArrayList<Byte> resp);
    }

    public enum Status {
        INITIALISE,
        DOWNLOADING,
        DOWNLOADED,
        WARNING,
        NOCARD,
        DEVICENOTFOUND,
        PERMISSIONERROR,
        GENERALERROR
    }

    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.listener = listener;
    }

    /**
     * Blocking handshake. Each of the three steps gets up to maxRetries attempts, a failed step
     * skips the rest, and only after all three succeed does the streamed transfer start. The
     * calling thread is held for at least P3UsedMs per attempt.
     */
    private void initCommunicationWithTacograph() {
        boolean statusOfOperation = sendSimpleCommands(SimpleRequestType.StartCommunication, 1000);  //ack
        if (statusOfOperation) {
            statusOfOperation = sendSimpleCommands(SimpleRequestType.StartDiagnosticSession, 1000);  //ack
        }
        if (statusOfOperation) {
            statusOfOperation = sendSimpleCommands(SimpleRequestType.RequestUpload, 1000);  //ack
        }
        if (statusOfOperation) {
            SendCardTransferRequest(1000);
        }
    }

    /**
     * Formats each byte with String.format and concatenates the results for logging; null yields
     * the literal 'empty' marker, and any exception yields a fixed error marker instead of
     * propagating.
     */
    public String ByteArrayToString(byte[] ba) {
        String s;
        try {
            if (ba == null) return "\'empty\'";
            s = new String();
            for (int i = 0; i < ba.length; ++i) {
                s += String.format("", ba[i]);
            }
        } catch (Exception e) {
            return "\'ByteArrayToString - exc. error\'";
        }
        return s;
    } //ByteArrayToString

    private byte[] GetMsgCF(byte[] req, int channelIdx) {
        // 4 bytes    2 bytes   length  checksum
        //  [SOH]  [MSB|LSB]   [.....]  [check] => CF
        //[00 00 00 7e] [00 30]  [.............]   [58]
        //             byte 6    byte 7
        if (req == null || req.length < 6) return null;
        // Returns the two bytes at channelIdx+6 and +7, the frame counter sketched above. Input
        // that is null or shorter than 6 returns null, which IncrementMsgCF and CreateSubMessage
        // both pass on as null.
        byte[] CF = new byte[2];
        System.arraycopy(req, channelIdx + 6, CF, 0, 2);
        return CF;
    } //GetMsgCF

    /**
     * Adds one to CF as a big-endian 16-bit counter, changing the passed array and returning it:
     * {0x00,0xFF} becomes {0x01,0x00}, {0x12,0x34} becomes {0x12,0x35}, and {0xFF,0xFF} wraps to
     * {0x00,0x00}. Any length other than two returns null.
     */
    private byte[] IncrementMsgCF(byte[] CF) {
        if (CF == null || CF.length != 2) return null;
        if (CF[1] == (byte) 0xFF) {
            CF[1] = 0x00;
            ++CF[0];
        } else {
            ++CF[1];
        }
        return CF;
    } //IncrementMsgCF

    /**
     * Called by handleStateTransitions only after currentState is already DataTransfer, so the
     * first incoming frame is routed to HandleData.
     */
    private void SendDataTransferRequest() {
        byte[] writeReq = new byte[0];
        writeReq[6] = CreateChecksum(writeReq, 0, 6);
        serialPort.write(writeReq);
    } //SendDataTransferRequest

    /**
     * Anything but a 9-byte template with a 2-byte CF returns null, which callers hand straight to
     * the port write.
     */
    private byte[] CreateSubMessage(byte[] template, byte[] CF) {
        byte[] subMsg = null;
        if (template == null) return null;
        // copy the 9 byte template, put the CF at bytes 6-7 and the checksum at byte 8
        if (template.length == 9 && CF != null && CF.length == 2) {
            subMsg = new byte[9];
            System.arraycopy(template, 0, subMsg, 0, 9);
            System.arraycopy(CF, 0, subMsg, 6, CF.length);
            subMsg[8] = CreateChecksum(subMsg, 0, 8);
        }
        return subMsg;
    } //CreateSubMessage

    /**
     * Adds the bytes from index from through till inclusive, keeping only the low 8 bits: 0x80 +
     * 0x90 = 0x110 gives 0x10. A null array or a range past the array length returns 0.
     */
    private byte CreateChecksum(byte[] req, int from, int till) {
        int chk = 0x00;
        if (req == null) {
            return (byte) chk;
        }
        if (req.length >= from && req.length >= till) {
            for (int i = from; i <= till; ++i) {
                chk = CreateChecksum((byte) chk, req[i]);
            }
        }
        return (byte) chk;
    } //CreateChecksum


    /**
     * Blocking transfer. It writes the request, waits P3UsedMs, then reads; a first reply equal to
     * y or yCC starts streaming, where each frame is checked, logged and answered with a request
     * for the next sub-message. It returns false only when an exception escapes, and otherwise
     * true after maxRetries consecutive empty reads.
     */
    private boolean SendCardTransferRequest(int noResponseTime) {
        byte[] writeReq = new byte[0];
        writeReq[6] = CreateChecksum(writeReq, 0, 6);
        byte[] y = new byte[0];//SOH checksum
        byte[] yCC = new byte[0];
        try {
            Log.d(TAG, "writeData:  " + ByteArrayToString(writeReq));
            int timeOut = P3UsedMs; //wait P3 ms
            serialPort.syncWrite(writeReq, 0);
            Thread.sleep(timeOut);
            int readWaitMs = noResponseTime;
            int n = 0;
            int NofRetries = 0;

            while (NofRetries < maxRetries)//minimum 3 attempts
            {
                byte[] buffer = new byte[1024];
                n = serialPort.syncRead(buffer, readWaitMs);
                if (n > 0) {
                    byte[] readData = new byte[n];
                    System.arraycopy(buffer, 0, readData, 0, n);
                    Log.d(TAG, "readData:  " + ByteArrayToString(readData));
                    if (Arrays.equals(y, readData) || Arrays.equals(yCC, readData)) {
                        //read the data stream until the P5 receive timeout elapses
                        readWaitMs = 10000;
                        // Adds the full timeout per read rather than the time actually spent, so
                        // this counts reads, not clock time.
                        int elapsedMs = 0;
                        while (elapsedMs < P5MaxMs) {
                            int n2 = serialPort.syncRead(buffer, readWaitMs);
                            elapsedMs += readWaitMs;
                            if (n2 > 0) {
                                byte[] readData2 = new byte[n2];
                                System.arraycopy(buffer, 0, readData2, 0, n2);
                                Log.d(TAG, "readData2:  " + ByteArrayToString(readData2));
                                if (n2 > 5) {
                                    if (readData2[4] != 0x76) {
                                        //unknown response
                                        Log.d(TAG, "error msg byte - resp[4]:  " + readData2[4]);
                                        break;
                                    }
                                    byte[] msg = new byte[7];
                                    System.arraycopy(readData2, 0, msg, 0, msg.length);
                                    // The body runs from after the 8-byte header to the end of the
                                    // read, so a 252-byte read gives a 244-byte body; the log line
                                    // below compares it with header byte 3 minus one.
                                    byte[] body = new byte[n2 - 8];
                                    System.arraycopy(readData2, 8, body, 0, body.length);
                                    Log.d(TAG, "body:  " + ByteArrayToString(body));
                                    Log.d(TAG, "body Length:  " + body.length);
                                    Log.d(TAG, "exp body Length:  " + ((short) (msg[3] & 0xFF) - 1));
                                    //request the next sub message
                                    byte[] getsubmessagemsg = IncrementMsgCF(GetMsgCF(readData2, 0));
                                    byte[] getsubmessage = CreateSubMessage(new byte[0], getsubmessagemsg);
                                    Log.d(TAG, "respSubMsg:  " + ByteArrayToString(getsubmessage));
                                    serialPort.syncWrite(getsubmessage, 0);
                                    Thread.sleep(5 * timeOut);
                                } else {
                                    Log.d(TAG, "readData2 n is LOW:  " + n2);
                                }
                            }
                        }
                    }
                    // Any non-empty read resets the empty-read count, whether or not it started
                    // streaming, so only three consecutive timeouts end the outer loop.
                    NofRetries = 0;
                } else {
                    //++no response retries
                    ++NofRetries;
                    // After an empty read the wait drops back to 1000 ms from the 10000 ms used
                    // while streaming, so the closing three timeouts take about 3 s.
                    readWaitMs = 1000;
                    Log.d(TAG, "DL retries:  " + NofRetries);
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "Failed to write selected port. - ex: " + ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Sum of two bytes truncated to 8 bits; the array overload folds a whole range through it.
     */
    private byte CreateChecksum(byte data1, byte data2) {
        return (byte) (data1 + data2);
    }

    /**
     * Keeps the last device from getDeviceList without filtering and reports INITIALISE once per
     * device seen. HashMap iteration order makes the pick arbitrary when several devices are
     * attached. With no device it reports DEVICENOTFOUND; without permission it only asks for it
     * and the constructor's receiver carries on.
     */
    public void StartDownloadDriverCard() {
        try {
            usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
            //Iterating all usb device list
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            blueCableUsbDevice = null;
            UsbDevice device;
            while (deviceIterator.hasNext()) {
                device = deviceIterator.next();
                listener.onStatusChange(Status.INITIALISE, "Initialising...");
                blueCableUsbDevice = device;
            }
            if (blueCableUsbDevice != null) {
                boolean isSuccess = usbManager.hasPermission(blueCableUsbDevice);
                if (!isSuccess) {
                    usbManager.requestPermission(blueCableUsbDevice, permissionIntent);
                } else {
                    //port open
                    OpenTask task = new OpenTask();
                    task.execute(blueCableUsbDevice);
                    // Same delayed start as the permission receiver: 3000 ms for OpenTask, then
                    // StartCommunication only if the port is open.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (serialPort == null || !serialPort.isOpen()) return;
                            listener.onStatusChange(Status.INITIALISE, "Initialising...");
                            expectedResponse = new byte[]{};
                            currentState = SimpleRequestType.StartCommunication;
                            serialPort.write(new byte[0]);
                        }
                    }, 3000);
                }
            } else {
                listener.onStatusChange(Status.DEVICENOTFOUND, "Device not found...");
            }
        } catch (Exception e) {
            // Any exception, including one thrown by the listener itself, is reported as
            // GENERALERROR through that same listener.
            listener.onStatusChange(Status.GENERALERROR, e.getMessage());
        }
    } //StartDownloadDriverCard

    /**
     * Unboxes each element in order; an empty list gives an empty array, and a null element throws
     * NullPointerException.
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
     * Opens the device on a background thread and returns null on success or the exception to
     * report, which onPostExecute turns into a status. usbManager must be set before execute, as
     * both callers do.
     */
    private class OpenTask extends AsyncTask<UsbDevice, Void, Exception> {
        @Override
        protected Exception doInBackground(UsbDevice... params) {
            try {
                connection = usbManager.openDevice(params[0]);
                serialPort = UsbSerialDevice.createUsbSerialDevice(params[0], connection);
                if (serialPort != null) {
                    if (serialPort.open()) //Set Serial Connection Parameters.
                    {
                        Helpers.writeLogToFile("Port opened successfully", mContext);
                        //Set Serial Connection Parameters.
                        serialPort.setBaudRate(BAUD_RATE);
                        serialPort.setDataBits(DATA_BITS);
                        serialPort.setStopBits(STOP_BITS); //Default Stop Bit
                        serialPort.setParity(PARITY);       //Parity Even
                        serialPort.setFlowControl(FLOW_CONTROL);//Default Flow Control
                        serialPort.setRTS(true);    //Set RTS (Request to Send)
                        serialPort.setDTR(true);    //Set DTR (Data Terminal Ready)
                        isReading = true;
                        serialPort.read(mCallback);
                    } else {
                        Helpers.writeLogToFile("ERROR: Could not open port", mContext);
                        return new IOException("Could not open port");
                    }
                }
                // Reached when open() succeeded or when createUsbSerialDevice returned null
                // because the device is not a supported serial adapter.
                return serialPort == null ? new IOException("Serial device not supported") : null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception result) {
            if (result != null) {
                listener.onStatusChange(DownloadTachoCableUSB.Status.GENERALERROR, result.getMessage());
            } else {
                // DOWNLOADING is reported as soon as the port opens, before any handshake reply
                // has arrived.
                listener.onStatusChange(DownloadTachoCableUSB.Status.DOWNLOADING, "Downloading driver card data...");
            }
        } //onPostExecute
    } //OpenTask

    /**
     * Polls syncRead with a 20 ms timeout while isReading holds and discards what it reads. It
     * returns null once isReading is false, or the exception that stopped it.
     */
    public class readUSBData extends AsyncTask<Void, Void, Exception> {

        protected Exception doInBackground(Void... params) {
            try {
                while (isReading) {
                    byte[] buffer = new byte[1024];
                    serialPort.syncRead(buffer, 20);
                }
                return null;
            } catch (Exception e) {
                return e;
            }
        } //doInBackground
    } //readUSBData

    private UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() { //Defining a Callback which triggers whenever data is read.

        @Override
        public void onReceivedData(byte[] data) {
            // Every chunk delivered by the asynchronous read started in OpenTask goes to
            // tachoHandleDataWorking.
            Log.d(TAG, "REVEIVED......");
            tachoHandleDataWorking(data);
        }
    };

    /**
     * Only logs the new line state; the DSR callback below does the same.
     */
    private UsbSerialInterface.UsbCTSCallback ctsCallback = new UsbSerialInterface.UsbCTSCallback() {
        @Override
        public void onCTSChanged(boolean state) {
            Log.d(TAG, "ctsCallback - state: " + state);
        }
    };

    private UsbSerialInterface.UsbDSRCallback dsrCallback = new UsbSerialInterface.UsbDSRCallback() {
        @Override
        public void onDSRChanged(boolean state) {
            Log.d(TAG, "dsrCallback - state: " + state);
        }
    };

    /**
     * Reassembly buffer filled by tachoHandleDataExperiment and cleared when a handshake reply has
     * the expected length or when HandleDataExperiment requests the next frame.
     */
    ArrayList<Byte> tachoData = new ArrayList<Byte>();

    /**
     * Returns true only if the port was open and is now closed; called before OpenTask has created
     * serialPort it throws NullPointerException.
     */
    public boolean Close() {
        if (serialPort.isOpen()) {
            serialPort.close();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles the reassembled buffer from tachoHandleDataExperiment. It needs more than 7 bytes,
     * appends the body to cardData, and asks for the next frame only for a full frame (header byte
     * 3 equal to 255 and exactly 252 bytes); otherwise it sends nothing, and it never reports
     * DOWNLOADED.
     */
    private void HandleDataExperiment(byte[] resp) {
        if (resp == null)
            return;

        byte[] totBuff = new byte[resp.length];
        System.arraycopy(resp, 0, totBuff, 0, totBuff.length);
        int n0 = totBuff.length;
        if (n0 > 7) {
            if (totBuff[4] != 0x76) {
                //unknown response
                Log.d(TAG, "error msg byte - resp[4]:  " + totBuff[4]);
                new Handler().post(new Runnable() {
                    public void run() {
                        listener.onStatusChange(Status.GENERALERROR, "Invalid reply");
                    }
                });
            } else {
                //process message
                byte[] msg = new byte[7];
                System.arraycopy(totBuff, 0, msg, 0, msg.length);
                // The body drops the 8-byte header and the one trailing checksum byte, so a
                // 252-byte frame gives 243 body bytes.
                byte[] body = new byte[n0 - 9];
                System.arraycopy(totBuff, 8, body, 0, body.length);
                Log.d(TAG, "body:  " + ByteArrayToString(body));
                Log.d(TAG, "body Length:  " + body.length);
                Collections.addAll(cardData, ArrayUtils.toObject(body));

                // Masking reads byte 3 as 0 to 255, so it can equal 255; the raw signed byte would
                // read -1.
                short packetLen = (short) (msg[3] & 0XFF);
                Log.d(TAG, "exp packetLen:  " + packetLen);
                Log.d(TAG, "buffer - n:  " + n0);
                if (packetLen == 255 && n0 == 252) {
                    //return send getsubmsg
                    tachoData.clear();
                    // tachoData was cleared just before, so the next frame is reassembled from
                    // empty; the request reuses this frame's counter plus one.
                    byte[] getsubmessagemsg = IncrementMsgCF(GetMsgCF(totBuff, 0));
                    byte[] getsubmessage = CreateSubMessage(new byte[0], getsubmessagemsg);
                    serialPort.write(getsubmessage);
                }
            }
        } else {
            Log.d(TAG, "readData2 n is LOW:  " + n0);
            new Handler().post(new Runnable() {
                public void run() {
                    listener.onStatusChange(Status.GENERALERROR, "Low data size: " + n0);
                }
            });
        }
    } //HandleDataExperiment

    /**
     * Handles one data frame. Byte 4 must be 0x76, the body is appended to cardData, and the next
     * sub-message is requested before the length check, so even the last frame sends one more
     * request before the port is closed.
     */
    private void HandleData(byte[] resp) {
        if (resp == null)
            return;

        byte[] totBuff = new byte[resp.length];
        System.arraycopy(resp, 0, totBuff, 0, totBuff.length);
        int n0 = totBuff.length;
        if (n0 > 5) {
            if (totBuff[4] != 0x76) {
                //unknown response
                Log.d(TAG, "error msg byte - resp[4]:  " + totBuff[4]);
                new Handler().post(new Runnable() {
                    public void run() {
                        listener.onStatusChange(Status.GENERALERROR, "Invalid reply");
                    }
                });
            } else {
                //process message
                byte[] msg = new byte[7];
                System.arraycopy(totBuff, 0, msg, 0, msg.length);
                // Same slice as HandleDataExperiment: 8 header bytes and one trailing byte
                // removed, so 252 bytes give 243.
                byte[] body = new byte[n0 - 9];
                System.arraycopy(totBuff, 8, body, 0, body.length);
                Log.d(TAG, "body:  " + ByteArrayToString(body));
                Log.d(TAG, "body Length:  " + body.length);
                Collections.addAll(cardData, ArrayUtils.toObject(body));
                byte packetLen = msg[3];
                byte[] getsubmessagemsg = IncrementMsgCF(GetMsgCF(totBuff, 0));
                byte[] getsubmessage = CreateSubMessage(new byte[0], getsubmessagemsg);
                //return send getsubmsg
                serialPort.write(getsubmessage);

                //a frame shorter than 252 bytes is the last one
                if (n0 < 252) {
                    // DOWNLOADED is posted through a Handler while onDataLoaded runs at once, so
                    // the listener may receive the data before the status; it gets the cardData
                    // list itself.
                    new Handler().post(new Runnable() {
                        public void run() {
                            listener.onStatusChange(Status.DOWNLOADED, "Driver card data finished...");
                        }
                    });
                    listener.onDataLoaded(cardData);

                    // Closing here means a later Close() returns false.
                    if (serialPort.isOpen()) {
                        serialPort.close();
                    }
                }
            }
        } else {
            // A frame of 5 bytes or fewer only reports GENERALERROR; no further request is sent,
            // so the transfer stops at this point.
            Log.d(TAG, "readData2 n is LOW:  " + n0);
            new Handler().post(new Runnable() {
                public void run() {
                    listener.onStatusChange(Status.GENERALERROR, "Low data size: " + n0);
                }
            });
        }
    } //HandleData

    /**
     * Reassembling form of tachoHandleDataWorking. During the handshake, a chunk whose length
     * differs from expectedResponse is added to tachoData and the combined buffer is checked
     * instead; during DataTransfer, every chunk is added and the whole buffer goes to
     * HandleDataExperiment.
     */
    private void tachoHandleDataExperiment(byte[] resp) {
        if (resp == null)
            return;
        try {
            int n0 = resp.length;
            Log.d(TAG, "Data - n0: " + n0);
            if (!(currentState == SimpleRequestType.DataTransfer) && n0 != expectedResponse.length) {
                Collections.addAll(tachoData, ArrayUtils.toObject(resp));
                resp = toByteArray(tachoData);
                n0 = resp.length;
                Log.d(TAG, "Data - n1: " + n0);
            }
            if (currentState == SimpleRequestType.DataTransfer) {
                Collections.addAll(tachoData, ArrayUtils.toObject(resp));
                byte[] totBuff = toByteArray(tachoData);
                n0 = totBuff.length;
                Log.d(TAG, "Data - n2: " + n0);
                byte[] TP = {};
                byte[] TP1 = {};
                //ACK at the end, do not do anything for the moment;
                if (Arrays.equals(TP, totBuff) || Arrays.equals(TP1, totBuff)) {
                    Log.d(TAG, "body:  " + ByteArrayToString(totBuff));
                    Log.d(TAG, "Data TX - OK");
                    tachoData.clear();
                } else {
                    HandleDataExperiment(totBuff);
                }
            } else {
                // tachoData is cleared once the length matches, whether or not the bytes do; on a
                // length mismatch it keeps growing for the next chunk.
                if (n0 == expectedResponse.length) {
                    byte[] expectedResponseReal = new byte[n0];
                    tachoData.clear();
                    System.arraycopy(resp, 0, expectedResponseReal, 0, n0);
                    if (Arrays.equals(expectedResponse, expectedResponseReal)) {
                        //success
                        Log.d(TAG, "syncRead OK - n: " + n0);
                        handleStateTransitions();
                    } else {
                        new Handler().post(new Runnable() {
                            public void run() {
                                listener.onStatusChange(Status.GENERALERROR, "Wrong Resp");
                            }
                        });
                        Log.e(TAG, "expectedResponse error - wrong resp: " + n0);
                        Helpers.writeLogToFile("expectedResponse error - wrong resp: " + n0, mContext);
                    }
                } else {
                    final int n1 = n0;
                    new Handler().post(new Runnable() {
                        public void run() {
                            listener.onStatusChange(Status.GENERALERROR, "Wrong Resp - length: " + n1);
                        }
                    });
                    Log.e(TAG, "expectedResponse error - length error - n: " + n0);
                    Helpers.writeLogToFile("expectedResponse error - length error - n: " + n0, mContext);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    } //tachoHandleDataExperiment

    /**
     * Routes each received chunk by currentState. During DataTransfer, any chunk that is not one
     * of the two acknowledgement patterns is a frame for HandleData; otherwise the chunk on its
     * own must equal expectedResponse in length and bytes to advance the handshake.
     */
    private void tachoHandleDataWorking(byte[] resp) {
        if (resp == null)
            return;
        try {
            int n0 = resp.length;
            if (currentState == SimpleRequestType.DataTransfer) {
                byte[] TP = {};
                byte[] TP1 = {};
                //ACK at the end, do not do anything for the moment;
                if (Arrays.equals(TP, resp) || Arrays.equals(TP1, resp)) {
                    Log.d(TAG, "Data TX - OK");
                } else {
                    HandleData(resp);
                }
            } else {
                // There is no reassembly here: a reply split across two callbacks fails the length
                // check and currentState stays unchanged, so the handshake does not advance.
                if (n0 == expectedResponse.length) {
                    byte[] expectedResponseReal = new byte[n0];
                    System.arraycopy(resp, 0, expectedResponseReal, 0, n0);
                    if (Arrays.equals(expectedResponse, expectedResponseReal)) {
                        //success
                        Log.d(TAG, "syncRead OK - n: " + n0);
                        handleStateTransitions();
                    } else {
                        new Handler().post(new Runnable() {
                            public void run() {
                                listener.onStatusChange(Status.GENERALERROR, "Wrong Resp");
                            }
                        });
                        Log.e(TAG, "expectedResponse error - wrong resp: " + n0);
                    }
                } else {
                    new Handler().post(new Runnable() {
                        public void run() {
                            listener.onStatusChange(Status.GENERALERROR, "Wrong Resp - length: " + n0);
                        }
                    });
                    Log.e(TAG, "expectedResponse error - length error - n: " + n0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    } //tachoHandleDataWorking

    /**
     * Advances one step per matching reply: StartCommunication, then StartDiagnosticSession,
     * RequestUpload and DataTransfer. A call in any other state changes nothing.
     */
    private void handleStateTransitions() {
        // advance the handshake to the next step after an expected reply
        if (currentState == SimpleRequestType.StartCommunication) {
            // The next expected reply and state are stored before writing, so the answer to this
            // write is checked against them.
            expectedResponse = new byte[]{};
            currentState = SimpleRequestType.StartDiagnosticSession;
            serialPort.write(new byte[0]);
        } else if (currentState == SimpleRequestType.StartDiagnosticSession) {
            expectedResponse = new byte[]{};
            currentState = SimpleRequestType.RequestUpload;
            serialPort.write(new byte[0]);
        } else if (currentState == SimpleRequestType.RequestUpload) {
            // The state is switched before SendDataTransferRequest, so the first data frame
            // already finds DataTransfer and goes to HandleData.
            listener.onStatusChange(Status.DOWNLOADING, "Downloading driver card data...");
            currentState = SimpleRequestType.DataTransfer;
            SendDataTransferRequest();
        }
    } //handleStateTransitions

    /**
     * Sends the command for stepName and makes a single read of up to noResponseTime ms; it
     * returns true only if that one read has exactly the expected reply's length and bytes.
     * StartCommunication and the other unlisted steps keep the defaults set before the if chain.
     */
    private boolean SendSimpleRequest(SimpleRequestType stepName, int noResponseTime) {
        boolean status = false;
        byte[] command = new byte[0];
        byte[] expectedReply = new byte[0];
        if (stepName == SimpleRequestType.StartDiagnosticSession) {
            command = new byte[0];
            expectedReply = new byte[0];
        } else if (stepName == SimpleRequestType.RequestUpload) {
            command = new byte[0];
            expectedReply = new byte[0];
        } else if (stepName == SimpleRequestType.RequestTransferExit) {
            command = new byte[0];
            expectedReply = new byte[0];
        } else if (stepName == SimpleRequestType.StopCommunication) {
            command = new byte[0];
            expectedReply = new byte[0];
        }
        try {
            serialPort.syncWrite(command, 0);
            int readWaitMs = noResponseTime;
            int n = 0;
            byte[] buffer = new byte[1024];
            n = serialPort.syncRead(buffer, readWaitMs); //set timeout to read
            Log.d(TAG, "syncRead - n: " + n);
            if (n == expectedReply.length) {
                byte[] readData = new byte[n];
                System.arraycopy(buffer, 0, readData, 0, n);
                if (Arrays.equals(expectedReply, readData)) {
                    //success
                    status = true;
                    Log.d(TAG, "syncRead OK - n: " + n);
                }
            }
            return status;
        } catch (Exception ex) {
            Log.d(TAG, "Failed to write selected port. - ex: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Tries up to maxRetries times and sleeps P3UsedMs after every attempt, success included. With
     * responseTime 1000, a first-try success takes about 1 s plus the read, and three failures
     * about 3 × (1000 + 1000) = 6000 ms; an exception in one attempt is logged and the next
     * attempt follows.
     */
    private boolean sendSimpleCommands(SimpleRequestType request, int responseTime) {
        boolean responseIsOk = false;
        for (int i = 0; i < maxRetries; i++) {
            try {
                responseIsOk = SendSimpleRequest(request, responseTime);
                Thread.sleep(P3UsedMs);

                if (responseIsOk) {
                    return responseIsOk;
                }
            } catch (Exception ex) {
                Log.d(TAG, "sendSimpleCommands - Failed to write selected port. - ex: " + ex.getMessage());
            }
        }
        return responseIsOk;
    }

}
