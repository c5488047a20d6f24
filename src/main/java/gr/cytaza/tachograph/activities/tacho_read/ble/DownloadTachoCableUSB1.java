/*
 * Downloads driver card data over a USB serial cable. It picks an attached USB device, gets USB
 * permission if needed, opens the device on a background task as a 9600-baud, even-parity port,
 * and three seconds later runs a request/reply handshake on a thread of its own. Each request is a
 * fixed frame whose last byte is an 8-bit sum of the bytes before it, and each reply must match
 * the expected frame byte for byte. After the upload request, data arrives in blocks: each block's
 * body goes into cardData, and the block is acknowledged with its counter plus one.
 * StartDownloadDriverCard reports to the listener on every path, so the listener must be set
 * first.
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

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class DownloadTachoCableUSB1 {
    final int P1MinMs = 0;
    final int P1MaxMs = 20;
    final int P2MinMs = 20;
    final int P2MaxMs = 1000;
    final int P3MinMs = 10;
    final int P3MaxMs = 5000;
    final int P5MinMs = 10;
    /**
     * Total time budget of the block-reading loop in SendCardTransferRequest. 1,200,000 ms is 20
     * minutes, and each read is counted as its full 10 s timeout, so that allows at most 120
     * reads.
     */
    final int P5MaxMs = 1200000;
    /**
     * Used twice: as the number of tries per handshake step in sendSimpleCommands, and as the
     * number of empty reads in a row that ends the wait in SendCardTransferRequest.
     */
    final int maxRetries = 3;
    private static final String AcsManufacturerName = "ACS";
    private static final String AcsProductName = "CCID USB Reader";
    private static final String BlueCableProductName = "USB2.0-Ser!";
    /**
     * Applied in OpenTask together with 8 data bits, 1 stop bit, even parity and no flow control.
     */
    private static final int BAUD_RATE = 9600;
    private boolean isReading = false;

    private static final String TAG = DownloadTachoCableUSB1.class.getSimpleName();
    private static int slotNum = -1;
    byte[] EF_ICC = new byte[]{(byte)0x00, (byte)0x02};
    byte[] EF_IC = new byte[]{(byte)0x00, (byte)0x05};
    byte[] EF_AppID = new byte[]{(byte)0x05, (byte)0x01};
    byte[] EF_CardCert = new byte[]{(byte)0xC1, (byte)0x00};
    byte[] EF_CACert = new byte[]{(byte)0xC1, (byte)0x08};
    byte[] EF_Id = new byte[]{(byte)0x05, (byte)0x20};
    byte[] EF_CardDL= new byte[]{(byte)0x05, (byte)0x0E};
    byte[] EF_DrivingLicense = new byte[]{(byte)0x05, (byte)0x21};
    byte[] EF_EventsData = new byte[]{(byte)0x05, (byte)0x02};
    byte[] EF_FaultsData = new byte[]{(byte)0x05, (byte)0x03};
    byte[] EF_DriverActivityData = new byte[]{(byte)0x05, (byte)0x04};
    byte[] EF_VehUsed = new byte[]{(byte)0x05, (byte)0x05};
    byte[] EF_CurrentUsage = new byte[]{(byte)0x05, (byte)0x07};
    byte[] EF_ControlActivityData = new byte[]{(byte)0x05, (byte)0x08};
    byte[] EF_SpecificConditions = new byte[]{(byte)0x05, (byte)0x22};

    /**
     * Collects the body bytes of every data block in arrival order and is passed as-is to
     * onDataLoaded. Nothing shown clears it, so a second download on the same instance appends to
     * the first.
     */
    ArrayList<Byte> cardData = new ArrayList<>();
    public int EquipmentType = 0xFF;
    public byte[] CardStructureVersion = new byte[2];
    public int NoOfEventsPerType = 0;
    public int NoOfFaultsPerType = 0;
    public int CardActivityLengthRange = 0;
    public int NoOfCardVehicleRecords = 0;
    public int NoOfCardPlaceRecords = 0;
    public static int readerState;

    private Handler mHandler;
    public static final int MESSAGE_FROM_SERIAL_PORT = 0;
    public static final int CTS_CHANGE = 1;
    public static final int DSR_CHANGE = 2;
    public static final int SYNC_READ = 3;

    // forwards data received from the serial port to the handler, if one is set
    private UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] receivedData) {
            try {
                String data = new String(receivedData, "UTF-8");
                if (mHandler != null)
                    mHandler.obtainMessage(MESSAGE_FROM_SERIAL_PORT, data)
                            .sendToTarget();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    };

    public enum SimpleRequestType {
        StartCommunication,
        StartDiagnosticSession,
        RequestUpload,
        RequestTransferExit,
        StopCommunication
    }

    Context mContext;
    PendingIntent permissionIntent;
    BroadcastReceiver usbReceiver;
    /**
     * The pause after each handshake request and after the transfer request. Each block
     * acknowledgement waits five times this value.
     */
    static int P3UsedMs = 1000;

    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.listener = listener;
    }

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

    //  keeps the reference of the variable provided in the interface
    private MyCustomObjectListener listener = null;

    public interface MyCustomObjectListener {

        // These methods are the different events and
        // need to pass relevant arguments related to the event triggered
        void onStatusChange(Status state, String message);
        void onDataLoaded(ArrayList<Byte> data);
    }

    /**
     * Registers a receiver for the USB permission reply, released once that reply came or when
     * none is needed. On grant it opens the static blueCableUsbDevice, not the device carried in
     * the intent, and then starts the handshake.
     */
    public DownloadTachoCableUSB1(Context context) {
        this.mContext = context;
        // The reply broadcast carries ACTION_USB_PERMISSION, which is what both the filter below
        // and the receiver's check match on.
        permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        usbReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action)) {
                    // Because it unregisters first, each instance handles at most one permission
                    // reply.
                    mContext.unregisterReceiver(this);
                    synchronized (this) {
                        usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            // A grant is acted on only when the reply names a device; a grant
                            // without one reports nothing.
                            if (device != null) {
                                new OpenTask().execute(blueCableUsbDevice);

                                // The handshake starts 3 s later on a thread of its own. Nothing
                                // waits for OpenTask, so serialPort must be open by then.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        new Thread(DownloadTachoCableUSB1.this::initCommunicationWithTacograph).start();
                                    }
                                }, 3000);
                            }
                        }
                        else {

                            // The listener must already be set, since it is called here without a
                            // null check.
                            listener.onStatusChange(Status.PERMISSIONERROR, "Permission denied for device " + device);
                            Log.d(TAG, "permission denied for device " + device);
                        }
                    }
                }
            }
        };
        mContext.registerReceiver(usbReceiver, filter);
    }

    /**
     * Each step runs only if the step before it succeeded: start communication, diagnostic
     * session, upload request, then the card transfer. A failing step costs up to 3 tries of a 1 s
     * read plus a 1 s pause, about 6 s. The outcome goes to the listener, and the port and
     * connection are closed.
     */
    private void initCommunicationWithTacograph() {

        boolean res = sendSimpleCommands(SimpleRequestType.StartCommunication, 1000);
        if (res){
            res = sendSimpleCommands(SimpleRequestType.StartDiagnosticSession, 1000);
        }
        if (res){
            res = sendSimpleCommands(SimpleRequestType.RequestUpload, 1000);
        }
        if (res){
            res = SendCardTransferRequest(1000);
        }
        if (res){
            listener.onStatusChange(Status.DOWNLOADED, "Driver card data finished...");
            listener.onDataLoaded(cardData);
        } else {
            listener.onStatusChange(Status.GENERALERROR, "Invalid response...");
        }
        // Both are closed whatever the outcome. The null checks cover a run in which OpenTask
        // threw before assigning them.
        if (serialPort != null) serialPort.close();
        if (connection != null) connection.close();
    }

    /**
     * Renders each byte as two uppercase hex digits and a space, so {0x0A, 0xFF} gives "0A FF ".
     * Null gives 'empty' in quotes.
     */
    public String ByteArrayToString(byte[] ba)
    {
        String hex="";
        try {
            if (ba == null) {
                return "'empty'";
            }

            hex = new String();
            for(int i = 0; i < ba.length; i++) {
                hex += String.format("%02X ", ba[i]);
            }
        }
        catch (Exception e){
            return "'ByteArrayToString - exc. error'";
        }

        return hex;
    }

    /**
     * Returns the two counter bytes at offset+6 and offset+7, or null for null input or input
     * under 6 bytes. The only caller passes offset 0 and only replies longer than 8 bytes, so the
     * copy stays in range.
     */
    private byte[] GetMsgCF(byte[] recvData, int offset){
        byte[] MsgCF = null;

        if (recvData == null || recvData.length < 6){
            return MsgCF;
        }

        MsgCF = new byte[2];
        System.arraycopy(recvData, offset + 6, MsgCF, 0, MsgCF.length);

        return MsgCF;
    }

    /**
     * Adds one to the two-byte big-endian counter in place and returns the same array. For
     * example, {0x00, 0xFF} becomes {0x01, 0x00}, and {0xFF, 0xFF} wraps to {0x00, 0x00}. Anything
     * other than a 2-byte array gives null.
     */
    private byte[] IncrementMsgCF(byte[] MsgCF){
        if (MsgCF == null || MsgCF.length !=2){
            return null;
        }

        if (MsgCF[1] == (byte)0xFF){
            MsgCF[1] = 0;
            MsgCF[0]++;
        }
        else{
            MsgCF[1]++;
        }

        return MsgCF;

    }

    private boolean SendCardTransferRequest(int MaxRT) {
        boolean res = false;

        // The last byte is a placeholder for the checksum. 0x80+0xEE+0xF0+0x02+0x36+0x06 = 668,
        // which wraps to 668 - 512 = 156, so 0x9C is stored.
        byte[] lastMessage = {(byte)0x80, (byte)0xEE, (byte)0xF0, (byte)0x02, (byte)0x36, (byte)0x06, (byte)0x00};

        byte checksum = CreateChecksum(lastMessage, 0, lastMessage.length - 1);
        lastMessage[lastMessage.length - 1] = checksum;

        // Block reading starts only after an exact 8-byte match with one of these two replies.
        byte[] transferDataPending = {(byte)0x80, (byte)0xF0, (byte)0xEE, (byte)0x03, (byte)0x7F,(byte)0x36,(byte)0x78,(byte)0x8E};
        byte[] ackSubMessagePending = {(byte)0x80, (byte)0xF0, (byte)0xEE, (byte)0x03, (byte)0x7F,(byte)0x83,(byte)0x78,(byte)0xDB};

        try {
            Log.d(TAG, "writeData:  " + ByteArrayToString(lastMessage));

            int pause = P3UsedMs;
            serialPort.syncWrite(lastMessage, 0);
            Thread.sleep(pause);

            int timesRetry = 0;
            // Runs until maxRetries reads in a row return nothing; any non-empty read sets the
            // count back to zero.
            while (timesRetry < maxRetries) {
                //Read final command response
                byte[] tmpBuffer = new byte[1024];
                int n = serialPort.syncRead(tmpBuffer, MaxRT);

                if (n > 0) {
                    byte[] resp = new byte[n];
                    System.arraycopy(tmpBuffer, 0, resp, 0, n);

                    Log.d(TAG, "readData:  " + ByteArrayToString(resp));

                    // Any other non-empty reply is logged and ignored, and reading continues.
                    if (Arrays.equals(transferDataPending, resp) || Arrays.equals(ackSubMessagePending, resp)) {
                        timesRetry = 0;

                        //read loop
                        long TotalReadTime = 0;
                        // From here on, reads wait up to 10 s. This longer timeout also carries
                        // into the outer loop until an empty read sets it back to 1000 ms.
                        MaxRT = 10000;

                        while (TotalReadTime < P5MaxMs) {

                            n = serialPort.syncRead(tmpBuffer, MaxRT);
                            // The full timeout is added even when the read returns early, so the
                            // budget counts reads rather than elapsed time.
                            TotalReadTime +=MaxRT;

                            if (n > 0) {
                                byte[] resp2 = new byte[n];
                                System.arraycopy(tmpBuffer, 0, resp2, 0, n);
                                Log.d(TAG, "readData2:  " + ByteArrayToString(resp2));
                                // Replies of 8 bytes or fewer cannot hold the header, counter and
                                // checksum, so they are logged and skipped without an
                                // acknowledgement.
                                if (resp2.length > 8) {
                                    // Byte 4 of every block must be 0x76. Any other value ends the
                                    // block loop, and control falls back to the outer wait.
                                    if (resp2[4] != (byte)0x76) {
                                        Log.d(TAG, "error msg byte - resp[4]:  " + resp2[4]);
                                        break;
                                    }

                                    //GetResponse
                                    byte[] hdrResp = new byte[7];
                                    System.arraycopy(resp2, 0, hdrResp, 0, hdrResp.length);

                                    // The body runs from byte 8, after the counter, up to the checksum (last byte).
                                    byte[] textResp = new byte[n - hdrResp.length - 2];
                                    // For example, a 20-byte block gives a 20 - 7 - 2 = 11-byte
                                    // body at indexes 8 to 18, leaving out index 19 as the
                                    // checksum.
                                    System.arraycopy(resp2, hdrResp.length + 1, textResp, 0, textResp.length);
                                    for (byte b : textResp) cardData.add(b);

                                    Log.d(TAG, "body:  " + ByteArrayToString(textResp));
                                    Log.d(TAG, "body Length:  " + textResp.length);									    //Check received size with expected
                                    // This is only logged. Header byte 3 minus 1 can be compared
                                    // with the body length, but a mismatch does not stop the
                                    // transfer.
                                    Log.d(TAG, "exp body Length:  " + ((hdrResp[3] & 0xFF) - 1));

                                    byte[] MsgCfByte = GetMsgCF(resp2, 0);

                                    // The acknowledgement echoes the block's counter plus one. For
                                    // example, counter 00 02 gives 00 03 and the frame 80 EE F0 04
                                    // 83 76 00 03 5E, because the first eight bytes sum to 862,
                                    // and 862 - 768 = 94 = 0x5E.
                                    byte[] newMsgCf = IncrementMsgCF(MsgCfByte);

                                    //--init response payload
                                    byte[] respSubMsg = new byte[] {(byte)0x80, (byte)0xEE, (byte)0xF0, (byte)0x04, (byte)0x83, (byte)0x76, (byte)0x00, (byte)0x02, (byte)0x00};
                                    //--set message counter
                                    respSubMsg = CreateSubMessage(respSubMsg, newMsgCf);
                                    Log.d(TAG, "respSubMsg:  " + ByteArrayToString(respSubMsg));

                                    //--pause tacho module to respond
                                    serialPort.syncWrite(respSubMsg, 0);
                                    // Waits 5 × 1000 = 5000 ms before the next block read.
                                    Thread.sleep(5 * pause);
                                }
                                else {
                                    Log.d(TAG, "readData2 n is LOW:  " + n);
                                }
                            } else {
                                break; // nothing came: the card data is over
                            }
                        }
                    } else {
                        timesRetry = 0;
                    }
                } else {
                    // Only empty reads count toward ending the transfer, and the timeout drops
                    // back to 1000 ms for the following reads.
                    timesRetry++;
                    MaxRT = 1000;
                    Log.d(TAG, "DL retries:  " + timesRetry);
                }
            }

            // Reaching this point gives true whether or not any block was stored. Only an
            // exception from the port or from a sleep gives false.
            res = true;
            return true;
        }
        catch (Exception ex){
            Log.d(TAG, "Failed to write selected port. - ex: " + ex.getMessage());
        }

        return res;
    }

    /**
     * Copies the 9-byte template, leaving it unchanged, then writes the counter into bytes 6 and 7
     * and the checksum into byte 8. Any other template length, or a counter that is not 2 bytes,
     * gives null.
     */
    private byte[] CreateSubMessage(byte[] subMessage, byte[] msgCf) {
        //create message
        if (subMessage == null){
            return null;
        }

        byte[] cmd = null;
        if (9 == subMessage.length && msgCf!=null && msgCf.length==2){
            cmd = new byte[9];
            System.arraycopy(subMessage,0,cmd,0,cmd.length);

            //copy message counter
            System.arraycopy(msgCf, 0, cmd, 6, msgCf.length);

            //create checksum
            byte cs = CreateChecksum(cmd, 0, cmd.length - 1);
            cmd[cmd.length - 1] = cs;
        }
        return cmd;
    }

    /**
     * Sums data[offset] through data[length] inclusive with 8-bit wraparound, so `length` acts as
     * the last index. Callers pass the array length minus 1, which includes the checksum slot;
     * that slot holds 0 beforehand and adds nothing. Null data gives 0.
     */
    private byte CreateChecksum(byte[] data, int offset, int length) {

        if (data == null){
            return 0x00;
        }

        byte cs = (byte)0x00;
        if (data.length <offset || data.length< length){
            return cs;
        }

        for (int index = offset; index <= length; index++) {

            cs = CreateChecksum(cs, data[index]);
        }
        return cs;
    }

    /**
     * Keeps whichever attached USB device the iteration reaches last and reports INITIALISE once
     * per device seen. If permission is already held, it opens the port and starts the handshake 3
     * s later; otherwise it asks for permission, and the constructor's receiver takes over. With
     * no device it reports DEVICENOTFOUND. Any exception is reported as GENERALERROR with its
     * message.
     */
    public void StartDownloadDriverCard() {
        // Initialize.
        try{
            usbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);

            Iterator it = usbManager.getDeviceList().values().iterator();
            blueCableUsbDevice = null;

            while(it.hasNext()){

                UsbDevice usbDevice = (UsbDevice)it.next();
                listener.onStatusChange(Status.INITIALISE, "Initialising...");

                blueCableUsbDevice = usbDevice;

            }


            if (blueCableUsbDevice != null) {
                if (usbManager.hasPermission(blueCableUsbDevice)){
                    mContext.unregisterReceiver(usbReceiver); // no permission reply to wait for
                    new OpenTask().execute(blueCableUsbDevice);

                    // The Handler binds to the calling thread's looper, so this must run on a
                    // looper thread. The handshake, with its sleeps, runs on a thread of its own.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            new Thread(DownloadTachoCableUSB1.this::initCommunicationWithTacograph).start();
                        }
                    }, 3000);

                } else {
                    // The answer arrives as the permissionIntent broadcast, which the receiver set
                    // up in the constructor handles.
                    usbManager.requestPermission(blueCableUsbDevice, permissionIntent);
                }
            }
            else {
                mContext.unregisterReceiver(usbReceiver);
                listener.onStatusChange(Status.DEVICENOTFOUND, "Device not found...");
            }
        }catch(Exception ex) {

            listener.onStatusChange(Status.GENERALERROR, ex.getMessage());
        }


    }

    /**
     * Sends one fixed frame and succeeds only when a single read, waiting up to PauseMs, returns
     * exactly the expected frame in both length and bytes. A reply split across reads, or one with
     * extra bytes, counts as failure. Exceptions are logged and give false.
     */
    private boolean SendSimpleRequest(SimpleRequestType requestType, int PauseMs){
        boolean res = false;
        // These defaults serve StartCommunication, which has no branch below. The last byte of
        // each request is the 8-bit sum of the bytes before it: 0x81+0xEE+0xF0+0x81 = 736, and 736
        // - 512 = 224 = 0xE0.
        byte[] request = {(byte)0x81,(byte)0xEE,(byte)0xF0,(byte)0x81,(byte)0xE0};
        byte[] expectedResp = {(byte)0x80,(byte)0xF0,(byte)0xEE,(byte)0x03,(byte)0xC1,(byte)0xEA,(byte)0x8F,(byte)0x9B};

        if(requestType == SimpleRequestType.StartDiagnosticSession) {
            request = new byte[] {(byte)0x80,(byte)0xEE, (byte)0xF0, (byte)0x02,(byte)0x10, (byte)0x81, (byte)0xF1};
            expectedResp = new byte[] {(byte)0x80,(byte)0xF0, (byte)0xEE, (byte)0x02,(byte)0x50, (byte)0x81, (byte)0x31};
        }
        else if(requestType == SimpleRequestType.RequestUpload) {
            request = new byte[] {(byte)0x80,(byte)0xEE,(byte)0xF0,(byte)0x0A,(byte)0x35,(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0x99};
            expectedResp = new byte[] {(byte)0x80,(byte)0xF0, (byte)0xEE, (byte)0x03,(byte)0x75, (byte)0x00, (byte)0xFF, (byte)0xD5};
        }
        else if(requestType == SimpleRequestType.RequestTransferExit) {
            request = new byte[] {(byte)0x80, (byte)0xEE, (byte)0xF0, (byte)0x01, (byte)0x37, (byte)0x96};
            expectedResp = new byte[] {(byte)0x80, (byte)0xF0, (byte)0xEE, (byte)0x01, (byte)0x77, (byte)0xD6};
        }
        else if(requestType == SimpleRequestType.StopCommunication) {
            request = new byte[] {(byte)0x80, (byte)0xEE, (byte)0xF0, (byte)0x01, (byte)0x82, (byte)0xE1};
            expectedResp = new byte[] {(byte)0x80, (byte)0xF0, (byte)0xEE, (byte)0x01, (byte)0xC2, (byte)0x21};
        }

        try {
            serialPort.syncWrite(request, 0);
            byte[] resp=new byte[1024];

            int tmpLen = serialPort.syncRead(resp, PauseMs);

            Log.d(TAG, "syncRead - n: " + tmpLen);

            if (tmpLen == expectedResp.length){

                byte[] receivedData = new byte[tmpLen];
                System.arraycopy(resp, 0, receivedData, 0, tmpLen);

                if (Arrays.equals(expectedResp, receivedData)){
                    Log.d(TAG, "syncRead OK - n: " + tmpLen);
                    res = true;
                }
            }
        }
        catch (Exception ex){
            Log.d(TAG, "Failed to write selected port. - ex: " + ex.getMessage());
        }

        return res;
    }

    /**
     * Tries up to maxRetries times, sleeping P3UsedMs after every try including a successful one,
     * and returns the last result. For example, success on the second try returns true after two
     * sends and 2 s of pauses.
     */
    private boolean sendSimpleCommands(SimpleRequestType reqType, int PauseMs){
        int retries = 0;
        boolean res = false;

        while (retries < maxRetries) {

            try {
                try {
                    res = SendSimpleRequest(reqType, PauseMs);
                    Thread.sleep(P3UsedMs);
                    if (res){
                        break;
                    }
                }
                catch (Exception ex){
                    Log.d(TAG, "sendSimpleCommands - Failed to write selected port. - ex: " + ex.getMessage());
                }

            }
            finally {
                retries++;
            }
        }
        return res;
    }


    /**
     * Byte addition wraps, so 0xF0 + 0x20 = 0x110 is kept as 0x10.
     */
    private byte CreateChecksum(byte checksum, byte data) {
        checksum += data;
        return checksum;
    }

    /**
     * This is the action of both the permission PendingIntent and the receiver's filter, so the
     * two must stay the same.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Opens the device off the main thread. Exceptions are returned rather than thrown, so that
     * onPostExecute can report them.
     */
    private class OpenTask extends AsyncTask<UsbDevice, Void, Exception> {
        @Override
        protected Exception doInBackground(UsbDevice... args) {
            try {
                connection = usbManager.openDevice(args[0]);
                // If no serial driver matches the device, this returns null and the port stays
                // unopened.
                serialPort = UsbSerialDevice.createUsbSerialDevice(args[0], connection);

                if(serialPort != null) {
                    if (serialPort.syncOpen()) {
                        serialPort.setBaudRate(BAUD_RATE);
                        serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                        serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                        serialPort.setParity(UsbSerialInterface.PARITY_EVEN);
                        serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                        serialPort.setRTS(true);
                        serialPort.setDTR(true);

                        isReading = true;
                    }
                }
            } catch (Exception e) {
                return e;
            }

            return null;
        }

        /**
         * DOWNLOADING is reported only when the port opened; when no serial driver matched or
         * syncOpen failed, the handshake that follows reports the failure.
         */
        @Override
        protected void onPostExecute(Exception result) {
            if (result != null) {
                listener.onStatusChange(DownloadTachoCableUSB1.Status.GENERALERROR, result.getMessage());
            } else if (isReading) {
                listener.onStatusChange(DownloadTachoCableUSB1.Status.DOWNLOADING, "Downloading driver card data...");
            }
        }
    }

    /**
     * These are static, so every instance and the handshake thread share one manager, device,
     * connection and port. A later instance overwrites what an earlier one opened.
     */
    static UsbManager usbManager;
    static UsbDevice blueCableUsbDevice;

    static UsbDeviceConnection connection;

    static UsbSerialDevice serialPort;

    //---------------------------------------------------
    public class readUSBData extends AsyncTask<Void, Void, Exception> {

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                // Keeps reading with a 20 ms timeout while isReading stays true, throwing the
                // bytes away. An exception ends the loop and is returned.
                while (isReading) {
                    byte[] tmpBufferResp = new byte[1024];
                    serialPort.syncRead(tmpBufferResp, 20);
                }
            } catch (Exception e) {
                return e;
            }

            return null;
        }

    }
}
