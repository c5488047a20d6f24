/*
 * Downloads tachograph data over a Bluetooth serial link. It scans for one named device, connects
 * through SerialService, then runs a request/response state machine and collects each reply into
 * cardData for a registered listener. Scanning (startScan, updateScan, stopScan) finds the device
 * and calls connect. onSerialConnect sends the first request, and every reply then arrives through
 * onSerialRead into tachoHandleDataExperiment. A reply equal to expectedResponse moves
 * currentState on via handleStateTransitions, while replies in DataTransfer go to
 * HandleDataExperiment, which strips frames, asks for further sub-packets and calls startNextTrep
 * to restart the sequence for the next trep or day, reporting DOWNLOADED and the data after the
 * last one.
 */
package gr.cytaza.tachograph.activities.tacho_read.ble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import gr.cytaza.tachograph.Helpers;
import gr.cytaza.tachograph.activities.tacho_read.ble.DownloadTachoVehCableUSBCP210x.SimpleRequestType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Constructed directly with a Context that the code casts to Activity for UI-thread work and the
 * package check, so that context must be an Activity.
 */
public class DownloadTachoBLECompany extends Activity implements ServiceConnection, SerialListener {
	private static final String TAG = DownloadTachoBLECompany.class.getSimpleName();
	/**
	 * Length of an LE scan in milliseconds: startScan posts leScanStopCallback after 10 000 ms,
	 * and that callback calls stopScan.
	 */
	private static final long LE_SCAN_PERIOD = 10000;
	/**
	 * Exact reply awaited for the last request sent; tachoHandleDataExperiment compares whole
	 * replies of the same length against it. Being static, it is shared by all instances, as is
	 * currentState.
	 */
	private static byte[] expectedResponse;
	/**
	 * Each send sets it first to the step whose reply is awaited next.
	 */
	private static SimpleRequestType currentState = SimpleRequestType.IDLE;//State machine variable
    /**
     * Template for trep 2 and 34: SendDataTransferTrepRequest rebuilds it with the trep at index
     * 5, and CreateTrep02Order writes a four-byte day timestamp into indices 6 to 9, leaving the
     * last byte for the checksum.
     */
    private static byte[] Trep02Download	= new byte[] {(byte) 0x80, (byte) 0xEE, (byte) 0xF0, 0x06, 0x36, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00};
    private String deviceAddress;
    private Date endReadingTime;
    private Date startReadingTime;
    private SerialService service;
    private ArrayAdapter<BluetoothDevice> listAdapter;
	private final Handler leScanStopHandler = new Handler();
	private enum ScanState {NONE, LE_SCAN, DISCOVERY, DISCOVERY_FINISHED }
	private ScanState scanState = ScanState.NONE;
	/**
	 * updateScan skips a device already held here, and the delayed CARDFOUND and wrong_card
	 * reports fire only while this list is empty.
	 */
	private final ArrayList<BluetoothDevice> listItems = new ArrayList<>();
    private BluetoothAdapter bluetoothAdapter;




	/**
	 * Device whose name matched in updateScan; stopScan connects only when it is set, and connect
	 * reads its address.
	 */
	BluetoothDevice bleDevice=null;
	Context mContext;

	/**
	 * Pending while the socket opens, True after onSerialConnect; send drops data unless True, and
	 * the seven-second check in the constructor reports DEVICENOTFOUND unless True.
	 */
	private Connected connected = Connected.False;
	/**
	 * Makes onServiceConnected call connect on the first binding only.
	 */
	private boolean initialStart = true;
	private TextView receiveText;
	private TextView sendText;
	private boolean hexEnabled = true;
	private boolean pendingNewline = false;
	/**
	 * Result handed to onDataLoaded: for each trep the two bytes 0x76 and the trep number, then
	 * the payload bytes of its packets. A trep that answers with no data has its two prefix bytes
	 * removed again.
	 */
	ArrayList<Byte> cardData = new ArrayList<>();
    /**
     * Trep number being requested; it starts at 1, or at 6 for a driver user, and is moved on by
     * startNextTrep or by the generation jumps in HandleDataExperiment.
     */
    int trepCnt = 1;
    /**
     * Day offset from now, in UTC, for the next trep 2 or 34 request. It is raised before each
     * comparison with daysBackEnd, so when every day completes trep 2 is requested for each offset
     * from -91 up to 0, 92 requests, before the trep number advances.
     */
    int daysBack = -91;
    int daysBackEnd = 0;
    /**
     * Exclusive upper bound for trepCnt: the run finishes once the raised trep number reaches it.
     * With 6 the company run covers treps 1 to 5; the generation jumps set it to the first trep of
     * the new range plus five.
     */
    int maxTrepNum = 6; //gen1
    final int gen2v1Trep = 0x21;
    final int gen2v2Trep = 0x31;
    /**
     * Bytes of a data reply header; HandleDataExperiment waits until this many are buffered before
     * parsing, and drops them after an error reply.
     */
    int nTrepHeader = 8;
    int nTrep2Header = 6;
    byte[] header = null;
    /**
     * Header byte 3 read as unsigned. A packet is complete when tachoData holds packetLen +
     * offset1 bytes, and 255 marks a packet that has a follower.
     */
    short packetLen = 0;
    int writeWaitDelayMs = 1000;
    /**
     * Receive buffer: chunks from the link are appended until a whole reply is present, then it is
     * cleared or trimmed by the handlers.
     */
    ArrayList<Byte> tachoData = new ArrayList<>();
    /**
     * Bytes of a packet outside the counted length: the four bytes up to and including the length
     * byte, plus one checksum byte. For the reply 80 F0 EE 03 C1 EA 8F 9B the length byte is 3,
     * and 3 + 5 = 8 matches its size.
     */
    int offset1 = 5;
    /**
     * True while a trep's data spans several packets; it decides whether the two counter bytes are
     * stripped and a follow-up sub-message is sent.
     */
    boolean isMultiPacket = false;
    /**
     * Counter last requested in a sub-message, as a 16-bit number; reset to 0 for each trep.
     */
    int incCnt = 0;
    /**
     * Set when a reply says the trep has no data, so the handlers move on to the next trep instead
     * of waiting.
     */
    boolean isSkip = false;
    /**
     * Set on a busy reply; while it is set the handlers return without moving on and wait for a
     * further reply.
     */
    boolean isPending = false;
    private SharedPreferences SP;
    private enum Connected {False, Pending, True}
    /**
     * ClearSec uses this to drop seconds and milliseconds.
     */
    public static final long ONE_MINUTE_IN_MILLIS=60000;
    PendingIntent permissionIntent;

    /**
     * Stages reported to the listener through onStatusChange.
     */
    public enum Status {
        INITIALISE,
        DOWNLOADING,
        DOWNLOADED,
        WARNING,
        NOCARD,
        DEVICENOTFOUND,
        PERMISSIONERROR,
        GENERALERROR,
        CARDFOUND
    }
    public Status status;

    /**
     * onStatusChange receives each stage; onDataLoaded receives cardData once, after the last
     * trep.
     */
    public interface MyCustomObjectListener {
        void onStatusChange(Status type, String message);
        void onDataLoaded(ArrayList<Byte> data);
        }

    private MyCustomObjectListener listener;

    /**
     * Must be set before the constructor's seven-second check runs, because each status report
     * calls the listener directly.
     */
    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.listener = listener;
        }


	/**
	 * Sets up state, scan callbacks and the discovery receiver, but starts no scan; startScan does
	 * that. For a company user cardData begins with the prefix of trep 1, and a driver user starts
	 * at trep 6 with no prefix.
	 */
	public DownloadTachoBLECompany(Context context) {
		isMultiPacket = false;
		incCnt = 0;
		startReadingTime = Calendar.getInstance().getTime();
		// A locally made SerialService, so stopScan takes the branch that attaches to it directly.
		service = new SerialService();
        mContext =context;
        SP = PreferenceManager.getDefaultSharedPreferences(mContext);
        if(Helpers.isUserDriver(SP)) {
            trepCnt = 6;
            maxTrepNum = 7; //gen1
        }
        else {
            cardData.add((byte) 0x76);	//unit driver
            cardData.add((byte) trepCnt);
        }

        // bluetoothAdapter stays null when the device lacks Bluetooth.
        if(((Activity)context).getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // LE results are handed to updateScan on the UI thread.
        leScanCallback = (device, rssi, scanRecord) -> {
            if (device != null) {
                if (mContext != null) {

                    ((Activity) mContext).runOnUiThread(() -> {
                        updateScan(device);
                    });
                }
            }
        };


        discoveryBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Classic-only devices are ignored; LE and dual-mode ones go to updateScan.
                    if(device.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                        if (mContext != null) {
                            ((Activity) mContext).runOnUiThread(() -> {
                                updateScan(device);
                            });
                        }
                    }
                }
                // When discovery ends, stopScan still runs so that a found device gets connected;
                // setting DISCOVERY_FINISHED first makes it skip the second unregister and the
                // cancel.
                if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                    System.out.println("Discovery finished!");
                    mContext.unregisterReceiver(this);
                    scanState = ScanState.DISCOVERY_FINISHED; // don't cancel again
                    stopScan();
                }
            }
        };

        Handler handler = new Handler();
        handler.postDelayed(new Runnable()  {
            public void run() {
               // Checked once, 7000 ms after construction; a connection still Pending counts as
               // not found.
               if (connected != Connected.True) {
                    listener.onStatusChange(Status.DEVICENOTFOUND,  "Device not found");
                   }
            }
        }, 7000);

        // The receiver is registered with this filter only when startScan falls back to discovery.
        discoveryIntentFilter = new IntentFilter();
        discoveryIntentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        discoveryIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    }

    /**
     * Acts on the first device whose name equals the fixed name: it records it, posts CARDFOUND
     * after 500 ms when listItems is empty, and stops the scan, which then connects. Results
     * arriving after the scan has stopped are dropped by the NONE check.
     */
    private void updateScan(BluetoothDevice device) {
        if(scanState == ScanState.NONE) {
            return;
        }
        if(!listItems.contains(device)) {
            Log.d(TAG, "updateScan name:  " + device.getName());
            if(device.getName()!=null && device.getName().compareTo("BrainTacho")==0){
                Log.d(TAG, " BrainTacho address: "  + device.getAddress());
                bleDevice=device;

                Handler handler = new Handler();
                handler.postDelayed(new Runnable()  {
                    public void run() {
                        if (listItems.size() == 0) {
                            listener.onStatusChange(Status.CARDFOUND,  "card_found");
                        }
                    }
                }, 500);

                stopScan();
            }
        }
    }


    @SuppressLint("StaticFieldLeak")
    public void startScan() {
        // A call while a scan is running does nothing.
        if(scanState != ScanState.NONE)
            return;
        scanState = ScanState.LE_SCAN;
        // From API level 23 the location providers are checked; a provider query that throws
        // counts as disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            boolean enabled = false;
            try { enabled |= locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception ignored) {}
            try { enabled |= locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Exception ignored) { }
            if(!enabled) {
                // no location provider: fall back to classic discovery
                scanState = ScanState.DISCOVERY;
            }
        }
        if(scanState == ScanState.LE_SCAN) {
            // The stop is scheduled before the scan starts, so a scan that finds nothing still
            // ends after LE_SCAN_PERIOD and resets scanState.
            leScanStopHandler.postDelayed(leScanStopCallback, LE_SCAN_PERIOD);
            // startLeScan runs off the UI thread in an AsyncTask; results come back through
            // leScanCallback.
            new AsyncTask<Void,Void,Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    bluetoothAdapter.startLeScan(null, leScanCallback);
                    return null;
                }
            }.execute();
        } else {
            mContext.registerReceiver(discoveryBroadcastReceiver, discoveryIntentFilter);
            bluetoothAdapter.startDiscovery();
        }
    }

    @SuppressLint("MissingPermission")
    private void stopScan() {
        if(scanState == ScanState.NONE)
            return;
        switch (scanState) {
            case LE_SCAN:
                leScanStopHandler.removeCallbacks(leScanStopCallback);
                bluetoothAdapter.stopLeScan(leScanCallback);
                break;
            case DISCOVERY:
                mContext.unregisterReceiver(discoveryBroadcastReceiver); // its finish broadcast would connect again
                bluetoothAdapter.cancelDiscovery();
                break;
            default:
                // already canceled
                break;
        }

        scanState = ScanState.NONE;

        if(bleDevice!=null){

            if (service != null) {
                service.attach(this);
                ((Activity) mContext).runOnUiThread(this::connect);
            } else {
                startService(new Intent(String.valueOf(SerialService.class)));
            }
        }
    }

    /**
     * Attaches to the held service, or starts the service when none is held.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(service != null)
            service.attach(this);
        else
            startService(new Intent(this, SerialService.class));
    }

    @Override
    public void onStop() {
        // A configuration change keeps the service attached.
        if(service != null && !isChangingConfigurations())
            service.detach();
        super.onStop();
    }

    /**
     * Named devices (non-empty name) come before unnamed ones; named ones sort by name, then
     * address, and unnamed ones by address. The result is negative, zero or positive like
     * Comparator.compare.
     */
    int compareTo(BluetoothDevice a, BluetoothDevice b) {
        boolean aValid = a.getName()!=null && !a.getName().isEmpty();
        boolean bValid = b.getName()!=null && !b.getName().isEmpty();
        if(aValid && bValid) {
            int ret = a.getName().compareTo(b.getName());
            if (ret != 0) return ret;
            return a.getAddress().compareTo(b.getAddress());
        }
        if(aValid) return -1;
        if(bValid) return +1;
        return a.getAddress().compareTo(b.getAddress());
    }
	
	@Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((SerialService.SerialBinder) binder).getService();
        service.attach(this);
        if(initialStart) {
            initialStart = false;
			((Activity) mContext).runOnUiThread(this::connect);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    /*
     * Serial + UI
     */
    private void connect() {
        try {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bleDevice.getAddress());
            status("connecting...");
            connected = Connected.Pending;
            SerialSocket socket = new SerialSocket(mContext.getApplicationContext(), device);
            service.connect(socket);
        } catch (Exception e) {
            onSerialConnectError(e);
        }
    }

    /**
     * Every connect or I/O error ends here: the link is marked down, the service disconnects, and
     * connection_lost is reported as DEVICENOTFOUND.
     */
    private void disconnect() {
        connected = Connected.False;
        service.disconnect();
        listener.onStatusChange(Status.DEVICENOTFOUND, "connection_lost");
    }

    /**
     * Without a connection it shows a toast and drops the data. Otherwise it pauses 150 ms on the
     * calling thread before each write; an interrupted pause is logged and the write still
     * happens, and write failures go to onSerialIoError.
     */
    private void send(byte[] data) {
        if(connected != Connected.True) {
            Toast.makeText(mContext, "not connected", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            try
            {
                Thread.sleep(150);
            }
            catch (InterruptedException ex)
            {
                Log.e(TAG,"sleep - ex:  "+ ex.getMessage());
            }
            service.write(data);
        } catch (Exception e) {
            onSerialIoError(e);
        }
    }

    /**
     * Chunk boundaries need not match reply boundaries; the handler joins chunks through
     * tachoData.
     */
    private void receive(byte[] data) {

        tachoHandleDataExperiment(data);
    }

    /**
     * Only logs; nothing is shown to the user.
     */
    private void status(String str) {
        Log.d(TAG,"status:  "+ str);
    }

    /*
     * SerialListener
     */
    @Override
    public void onSerialConnect() {
        // Starts the request sequence: the first request goes out with its expected reply, and
        // each matching reply then moves handleStateTransitions one step.
        status("connected");
        connected = Connected.True;

        byte [] data = new byte[]{(byte) 0x81, (byte) 0xEE, (byte) 0xF0, (byte) 0x81, (byte) 0xE0};
        expectedResponse= new byte[]{(byte) 0x80, (byte) 0xF0, (byte) 0xEE, 0x03, (byte) 0xC1, (byte) 0xEA, (byte) 0x8F, (byte) 0x9B};
        currentState = SimpleRequestType.StartCommunication;
        send(data);
        
    }

    @Override
    public void onSerialConnectError(Exception e) {
        status("connection failed: " + e.getMessage());
        // Connect errors end in disconnect, which reports connection_lost.
        disconnect();
    }

    @Override
    public void onSerialRead(byte[] data) {
        receive(data);
    }

    @Override
    public void onSerialIoError(Exception e) {
        status("connection lost: " + e.getMessage());
        disconnect();
    }

	/**
	 * Formats bytes as upper-case hex, each followed by a space: {0x0A, 0xFF} gives "0A FF ". Null
	 * gives 'empty'.
	 */
	public String ByteArrayToString(byte[] ba) {
        if (ba == null) return "'empty'";
        try
        {
            String hex = new String();
            for (int i = 0; i < ba.length; i++)
                hex += String.format("%02X ", ba[i]);
            return  hex;
        }
        catch (Exception ex)
        {

        }
        return "'ByteArrayToString - exc. error'";
    }

    /**
     * Unboxes the whole list into a new array.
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
     * Unboxes the first n elements; an n larger than the list size throws, so callers check the
     * size first.
     */
    public static byte[] toByteArrayN(ArrayList<Byte> in,int n) {
        byte ret[] = new byte[n];
        for (int i = 0; i < n; i++) {
            ret[i] = in.get(i);

        }
        return ret;
    }

    /**
     * Called when a reply equals expectedResponse. Each branch sends the next request, sets its
     * expected reply and names the new state after it, so the order is StartCommunication,
     * StartDiagnosticSession, RequestUpload, then DataTransfer with the first trep request.
     * RequestTransferExit and StopCommunication lead back to StartCommunication, and any other
     * state does nothing.
     */
    private void handleStateTransitions()
    {
        System.out.println("Current state (handleStateTrasnsitions) :"+ currentState);
        if(currentState == SimpleRequestType.StartCommunication)
        {
            byte [] data = new byte[]{(byte) 0x80, (byte) 0xEE, (byte) 0xF0, 0x02, 0x10, (byte) 0x81, (byte) 0xF1};
            expectedResponse = new byte[]{(byte) 0x80, (byte) 0xF0, (byte) 0xEE, 0x02, 0x50, (byte) 0x81, 0x31};
            currentState = SimpleRequestType.StartDiagnosticSession;	//changes to next state
            try
            {
            	send(data);
            }
            catch (Exception ex)
            {
            	Log.e(TAG,"write - ex:  "+ ex.getMessage());
            }
        }
        else if(currentState == SimpleRequestType.StartDiagnosticSession)
        {
            byte [] data = new byte[]{(byte) 0x80, (byte) 0xEE, (byte) 0xF0, 0x0A, 0x35, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x99};
            expectedResponse = new byte[]{(byte) 0x80, (byte) 0xF0, (byte) 0xEE, 0x03, 0x75, 0x00, (byte) 0xFF, (byte) 0xD5};
            currentState = SimpleRequestType.RequestUpload;
            try
            {
            	send(data);
            }
            catch (Exception ex)
            {
            	Log.e(TAG,"write - ex:  "+ ex.getMessage());
            }
        }

        //Startup sequence -state
        else if(currentState == SimpleRequestType.RequestTransferExit)
        {
            byte [] data2 = new byte[]{(byte) 0x80, (byte) 0xEE, (byte) 0xF0, 0x01, (byte) 0x82, (byte) 0xE1};
            expectedResponse = new byte[] {(byte) 0x80, (byte) 0xF0, (byte) 0xEE, 0x01, (byte) 0xC2, 0x21};
            currentState = SimpleRequestType.StopCommunication;
            try
            {
            	send(data2);
            }
            catch (Exception ex)
            {
            	Log.e(TAG,"write - ex:  "+ ex.getMessage());
            }
        }
        //Powerdown sequence -state
        else if(currentState == SimpleRequestType.StopCommunication)
        {
        	byte [] data2 = new byte[]{(byte) 0x81, (byte) 0xEE, (byte) 0xF0, (byte) 0x81, (byte) 0xE0};
        	expectedResponse = new byte[]{(byte) 0x80, (byte) 0xF0, (byte) 0xEE, 0x03, (byte) 0xC1, (byte) 0xEA, (byte) 0x8F, (byte) 0x9B};
            currentState = SimpleRequestType.StartCommunication;	//normal operational mode
            try
            {
            	send(data2);
            }
            catch (Exception ex)
            {
            	Log.e(TAG,"write - ex:  "+ ex.getMessage());
            }
        }
        else if(currentState == SimpleRequestType.RequestUpload)
        {
        	runOnUiThread(new Runnable() {
                public void run() {
                    System.out.println("inside : downloading");
                    listener.onStatusChange(Status.DOWNLOADING,  "Downloading driver card data...");
                    }

    	    });
            // From here, replies go to HandleDataExperiment instead of being matched against
            // expectedResponse.
            currentState = SimpleRequestType.DataTransfer;
            SendDataTransferTrepRequest((byte)trepCnt);
        }
    }


    /**
     * Outside DataTransfer, a chunk whose length differs from expectedResponse is appended to
     * tachoData and the whole buffer is judged, so a reply split over reads can still match. A
     * reply equal to expectedResponse advances the state. Any other reply of that length, or a
     * longer buffer, is read as an error reply: byte 4 = 0x7f, with byte 6 deciding between
     * waiting, skipping the trep, retrying or moving on.
     */
    private void tachoHandleDataExperiment(byte[] resp)
    {
        if (resp == null) return;
        try
        {
            int n0 = resp.length; //bruto data
            Log.d(TAG, "Data - n0: "+ n0);
            if(currentState != SimpleRequestType.DataTransfer && n0 != expectedResponse.length)
            {
                Collections.addAll(tachoData, ArrayUtils.toObject(resp));
                resp = toByteArray(tachoData);
                n0= resp.length;
            }
            if(currentState == SimpleRequestType.DataTransfer)//normal tacho data  here
            {
                byte[] transferDataPending = {(byte) 0x80, (byte) 0xF0, (byte) 0xEE, 0x03, 0x7F, 0x36, 0x78, (byte) 0x8E};
                byte[] ackSubMessagePending = {(byte) 0x80, (byte) 0xF0, (byte) 0xEE, 0x03, 0x7F, (byte) 0x83, 0x78, (byte) 0xDB};

                // These two exact replies count as pending answers: the buffer is cleared and the
                // next reply is awaited.
                if (Arrays.equals(transferDataPending, resp) || Arrays.equals(ackSubMessagePending, resp)) {
                    tachoData.clear();
                }
               else
                {
            		HandleDataExperiment(resp);
            	}

	            return;
	 	
            }
            else if(n0 == expectedResponse.length) //normal data pachet here
            {
                // The buffer is cleared here because this reply is handled whole, whether it
                // matches or not.
                byte[] selectedBytes = new byte[n0];
                tachoData.clear();
                System.arraycopy(resp, 0, selectedBytes, 0, n0);
                if(Arrays.equals(expectedResponse, selectedBytes))
                {
                    handleStateTransitions();
                }
                else
                {
                    isPending = false;
                    isSkip = false;
                    if(resp.length >= 8)//get error response from evm
                    {
                        if(resp[5-1]==0x7f)
                        {
                            if(resp[7-1] == 0x78) //BUSY
                            {
                                isPending = true;
                                Log.e(TAG, "0 error msg byte - 0x78 - Resp Pending0");
                                return;
                            }
                            else if(resp[7-1] == (byte)0xFA){ //FA - No data --> next trep
                                if (!Helpers.isUserDriver(SP)) { // only the company's data holds the "76 TREP" prefix
                                cardData.remove(cardData.size() - 1);
                                cardData.remove(cardData.size() - 1);
                                }
                                Log.e(TAG, "0 error msg byte - 0xFA - No Data");
                                isSkip = true;
                                tachoData.clear();
                            }
                            else if(resp[7-1] == 0x12)
                            {
                                if(trepCnt != 1) {
                                    Log.e(TAG, "0 error msg byte - 0x12 - Subfuction");
                                }
                            }

                            else if(resp[7-1] == 0x22){


                                // In a setup step, a 0x22 answer puts the machine straight into
                                // DataTransfer and sends the trep request again.
                                currentState = SimpleRequestType.DataTransfer;
                                SendDataTransferTrepRequest((byte)trepCnt);
                                return;
                            }
                            else
                            {
                                Log.e(TAG, "0 error msg byte - resp[4]:  " + resp[5-1]);
                            }
                        }
                        if(!isPending)
                        {
                            // Repeats the steps of startNextTrep inline: trep 2 and 34 run again
                            // for the next day, otherwise the trep number advances.
                            if(trepCnt == 2 || trepCnt == 34)
                            {
                                if (++daysBack <= daysBackEnd) {
			                    	try
				    				{
				                        isMultiPacket = false;
				                        incCnt = 0;
				                    	cardData.add((byte) 0x76);
				                        cardData.add((byte) trepCnt);
                                        tachoData.clear();
                                        byte [] m = {(byte) 0x81, (byte) 0xEE, (byte) 0xF0, (byte) 0x81, (byte) 0xE0};
                                        expectedResponse = new byte[]{(byte) 0x80, (byte) 0xF0, (byte) 0xEE, 0x03, (byte) 0xC1, (byte) 0xEA, (byte) 0x8F, (byte) 0x9B};
                                        currentState = SimpleRequestType.StartCommunication;	//changes to next state
                                        send(m);

					    			}
						    		catch (Exception ex)
						    		{
						    			Log.e(TAG," denied for device ");
						    		}
					                return;
                                }
                            }
                            trepCnt++;
                            if(trepCnt < maxTrepNum) {
	                            cardData.add((byte) 0x76);
	                            cardData.add((byte) trepCnt);
                                isMultiPacket = false;
                                incCnt = 0;
                                tachoData.clear();
                                try {
                                    byte [] m = {(byte) 0x81, (byte) 0xEE, (byte) 0xF0, (byte) 0x81, (byte) 0xE0};
                                    expectedResponse = new byte[]{(byte) 0x80, (byte) 0xF0, (byte) 0xEE, 0x03, (byte) 0xC1, (byte) 0xEA, (byte) 0x8F, (byte) 0x9B};
                                    currentState = SimpleRequestType.StartCommunication;	//changes to next state
                                    send(m);

				    			}
					    		catch (Exception ex)
					    		{
					    			Log.e(TAG," denied for device ");
					    		}
                                return;
                            }
                            startNextTrep(); // past the last trep: it reports the data
                        }
                    }
                }
            }
            else
            {
             	// Only error replies of eight bytes or more are acted on; a shorter buffer stays
             	// in tachoData for the next chunk.
             	isPending = false;
            	isSkip = false;
                if(resp.length >= 8)//get error response from evm
                {
                    if(resp[5-1]==0x7f)
                    {
    	                if(resp[7-1] == 0x78) //BUSY
    	                {
                            isPending = true;
                            Log.e(TAG, "1 error msg byte - 0x78 - Resp Pending1");
                            return;
    	                }
    	                else if(resp[7-1] == (byte)0xFA){
                            if (!Helpers.isUserDriver(SP)) { // only the company's data holds the "76 TREP" prefix
                            cardData.remove(cardData.size() - 1);
                            cardData.remove(cardData.size() - 1);
                            }
                            Log.e(TAG, "1 error msg byte - 0xFA - No Data");
                            isSkip = true;
                            tachoData.clear();
                        }
                        else if(resp[7-1] == 0x12)
    	                {
    	                	if(trepCnt != 1) {
                                Log.e(TAG, "1 error msg byte - 0x12 - Subfuction");
                            }
    	                }
                        else if(resp[7-1] == 0x22){
                            // Unlike the setup path above, 0x22 here only logs and waits.
                            Log.e(TAG, "1 error msg byte - 0x22 - Conditions");
                            return;
                        }

                        else
                        {
                            Log.e(TAG, "1 error msg byte - resp[4]:  " + resp[5-1]);
                        }
    	            }
                    if(!isPending)
                        startNextTrep();
                }

            }
        }
        catch (Exception ex){
        	ex.printStackTrace();
        }
    }

    /**
     * For trep 2 or 34 the request comes from the Trep02Download template with the start of the
     * UTC day at offset daysBack from now; other treps use the seven-byte form. The last byte is
     * then overwritten with the checksum.
     */
    private void SendDataTransferTrepRequest(byte trep)	//READ NEW DATA
    {
        byte[] request = {(byte) 0x80, (byte) 0xEE, (byte) 0xF0, 0x02, 0x36, trep, 0x00};
    	if(trepCnt == 2 || trepCnt == 34) {
            Trep02Download = new byte[]{(byte) 0x80, (byte) 0xEE, (byte) 0xF0, 0x06, 0x36, trep, 0x00, 0x00, 0x00, 0x00, 0x00};
            request = CreateTrep02Order(CalendarNowUTCAddDays(daysBack));
        }

        // The sum includes the final slot, which is still zero here, so it adds nothing.
        byte chksum = CreateChecksum(request, 0, request.length - 1);	//ΔΗΜΙΟΥΡΓΕΙ ΤΟ CHECKSUM TOY INSTRRRR

        request[request.length - 1] = chksum;
        try {
            send(request);
		}
		catch (Exception ex)
		{
			Log.e(TAG,"write - ex:  "+ ex.getMessage());
		}
    }

    /**
     * Appends the chunk and waits for the eight header bytes; an error header (byte 4 = 0x7f)
     * leads to waiting, skipping the trep, a jump to the next generation's treps, or dropping the
     * header. Otherwise, once tachoData holds packetLen + offset1 bytes, it strips the frame,
     * appends the payload to cardData, and asks for the next sub-packet or moves to the next trep.
     */
    private void HandleDataExperiment(byte[] bytesReceived)
    {
    	if(bytesReceived==null) return;
        isPending = false;
        isSkip = false;
        Collections.addAll(tachoData, ArrayUtils.toObject(bytesReceived));

        if(tachoData.size() < nTrepHeader) return;

        byte[] temp = {};
        if(tachoData.size() >= nTrepHeader)	//parse response header
        {
            temp = toByteArrayN(tachoData,nTrepHeader);	//na paroyme tis 8 me buratos prwtes metawlites

            if(temp[5-1]==0x7f){
                if(temp[7-1] == 0x78) //BUSY
                {
                    isPending = true;
                }
                else if(temp[7-1] == (byte)0xFA){
                    if (!Helpers.isUserDriver(SP)) { // only the company's data holds the "76 TREP" prefix
                    cardData.remove(cardData.size() - 1);
                    cardData.remove(cardData.size() - 1);
                    }
                    isSkip = true;
                    tachoData.clear();
                }
                else if(temp[7-1] == 0x12)
                {
                    if(trepCnt != 1) {
                        Log.e(TAG, "3 error msg byte - 0x12 - Subfuction");
                    }
                    tachoData.clear();

                    // startNextTrep() advances to the first trep of the next generation
                    if(trepCnt == 1){
                        cardData.remove(cardData.size() - 1);
                        cardData.remove(cardData.size() - 1);
                        trepCnt = gen2v1Trep - 1;
                        maxTrepNum = gen2v1Trep + 5;
                        startNextTrep();
                        return;
                    }else if(trepCnt == gen2v1Trep){
                        cardData.remove(cardData.size() - 1);
                        cardData.remove(cardData.size() - 1);
                        trepCnt = gen2v2Trep - 1;
                        maxTrepNum = gen2v2Trep + 5;
                        startNextTrep();
                        return;
                    }else{
                        // a trep the unit lacks: skipped as for FA, with its "76 TREP" prefix (only the company's data holds one)
                        if (!Helpers.isUserDriver(SP)) {
                            cardData.remove(cardData.size() - 1);
                            cardData.remove(cardData.size() - 1);
                        }
                        isSkip = true;
                    }
                }
                else if(temp[7-1] == 0x22){
                    Log.e(TAG, "3 error msg byte - 0x22 - Conditions");
                }
                else{
                    Log.e(TAG, "3 error msg byte - resp[4]:  " + temp[5-1]);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()  {
                        public void run() {
                            if (listItems.size() == 0) {
                                listener.onStatusChange(Status.GENERALERROR,  "wrong_card");
                            }
                        }
                    }, 500);

                    }
                // An error that is not a skip drops the eight header bytes and waits for the next
                // reply; a skip moves on to the next trep.
                if(!isSkip) {
                    if (tachoData.size() == nTrepHeader) {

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
                }
                if(!isPending)
                    startNextTrep();
                }
            // Read as unsigned, so 0xFF gives 255.
            packetLen = (short)(temp[4-1] & 0xFF);
        }




        // Acts only once the whole packet is buffered, for packetLen 3 that is 8 bytes; until then
        // the bytes stay in tachoData.
        if(tachoData.size()==(packetLen+offset1))
        {
            temp = null;
            if(packetLen == 255)
            {
                // A 255 packet has a follower. The counter at bytes 6 and 7 is raised by one and
                // stored in incCnt ({0x01, 0x02} gives 258), then placed in a nine-byte
                // sub-message asking for the next packet.
                isMultiPacket = true;
                temp = GetMsgCF(toByteArray(tachoData),0);//na parroyme tis {0x01 , 0x01}
                temp = IncrementMsgCF(temp);//afto tha ginei { 0x01, 0x02}
                incCnt = ((temp[0] << 8) & 0xFF00) | (temp[1] & 0x00FF);
                byte [] m=new byte[]{(byte) 0x80, (byte) 0xEE, (byte) 0xF0, 0x04, (byte) 0x83, 0x76, 0x00, 0x00, 0x00};
                temp = CreateSubMessage(m, temp); //dhmioyrgei to sub message me to noymero tis epomenhs epanalqpshs {0x01,0x02}
            }
            else
            {
            	isMultiPacket = false;
                temp = GetMsgCF(toByteArray(tachoData),0); //GetMsgCF gia na dw poio einai to CF message. an einai multipacekt 256, an einai prwto..
                temp = IncrementMsgCF(temp);//gia na parw to next CF message. gia to afto tha deixtei sto {01,02}
                // Holds when the received counter equals incCnt, the last one requested. The
                // packet is then stripped like the others, a sub-message with the raised counter
                // is sent, and the trep ends.
                if((((temp[0] << 8) & 0xFF00) | (temp[1] & 0x00FF)) == (incCnt + 1)) { //an ayto pou prokyptei einai ena megalytero apo to arxiko poy pirame
                	isMultiPacket = true;
                	incCnt = ((temp[0] << 8) & 0xFF00) | (temp[1] & 0x00FF);
                    byte [] m=new byte[]{(byte) 0x80, (byte) 0xEE, (byte) 0xF0, 0x04, (byte) 0x83, 0x76, 0x00, 0x00, 0x00};
                 	temp = CreateSubMessage(m, temp);
                }
            }
            // Removes the last byte and the first six; a multi-packet trep loses two more for the
            // counter, leaving only the payload for cardData.
            tachoData.remove(tachoData.size() - 1);
            tachoData.remove(0);
            tachoData.remove(0);
            tachoData.remove(0);
            tachoData.remove(0);
            tachoData.remove(0);
            tachoData.remove(0);
            if(isMultiPacket) {
                tachoData.remove(0);
                tachoData.remove(0);
            }
            Collections.addAll(cardData, ArrayUtils.toObject(toByteArray(tachoData)));
            if(isMultiPacket) {
                tachoData.clear();
                try {
                    // A 255 packet sends the request for its follower and waits; a last packet
                    // sends its sub-message and moves on at once.
                    if (packetLen == 255) {
                        send(temp); //for each sub command
                        return;
                    } else {
                        try {
                            send(temp); //for each sub command
                            if (packetLen == 255) return;
                        } catch (Exception ex) {
                            Log.e(TAG, "write - ex:  " + ex.getMessage());
                        }
                        startNextTrep();
                        return;
                    }
                }
                catch (Exception ex)
                {
                    Log.e(TAG,"write - ex:  "+ ex.getMessage());
                }
            }
            startNextTrep();
        }
    }

    /**
     * Trep 2 and 34 first repeat for each remaining day, re-adding their prefix. Then trepCnt is
     * raised; below maxTrepNum its prefix is added and the sequence restarts with the first
     * request. Past the last trep, DOWNLOADED and cardData go to the listener, and Close is
     * called.
     */
    private void startNextTrep()
    {
        if (trepCnt == 2 || trepCnt == 34) {

            if (++daysBack <= daysBackEnd) {
                try
                {
                    isMultiPacket = false;
                    incCnt = 0;
                    cardData.add((byte) 0x76);
                    cardData.add((byte) trepCnt);
                    tachoData.clear();
                    byte [] m = {(byte) 0x81, (byte) 0xEE, (byte) 0xF0, (byte) 0x81, (byte) 0xE0};
                    expectedResponse = new byte[]{(byte) 0x80, (byte) 0xF0, (byte) 0xEE, 0x03, (byte) 0xC1, (byte) 0xEA, (byte) 0x8F, (byte) 0x9B};
                    currentState = SimpleRequestType.StartCommunication;	//changes to next state
                    send(m);
                } catch (Exception ex) {
                    Log.e(TAG, " denied for device ");
                }
                return;
            }
        }
        trepCnt++;
        if(trepCnt < maxTrepNum) {
            cardData.add((byte) 0x76);
            cardData.add((byte) trepCnt);
            isMultiPacket = false;
            incCnt = 0;
            tachoData.clear();
            try {

                byte [] m = {(byte) 0x81, (byte) 0xEE, (byte) 0xF0, (byte) 0x81, (byte) 0xE0};
                expectedResponse = new byte[]{(byte) 0x80, (byte) 0xF0, (byte) 0xEE, 0x03, (byte) 0xC1, (byte) 0xEA, (byte) 0x8F, (byte) 0x9B};
                currentState = SimpleRequestType.StartCommunication;	//changes to next state
                send(m);
            } catch (Exception ex) {
                Log.e(TAG, " denied for device ");
            }
            return;
        }

        if (cardData != null) {
            Log.d(TAG, "Bytes received:"+cardData.size());
            // A Handler made here posts to the Looper of the calling thread, so the listener runs
            // on that thread, not on the new one.
            Handler handler = new Handler();
            Thread listHandlerThread = new Thread() {
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStatusChange(Status.DOWNLOADED,  "Driver card data finished...");
                            listener.onDataLoaded(cardData);
                        }
                    });

                }
            };
            listHandlerThread.start();
            Close();
        } else {
            Log.d(TAG, "ERROR: receiving data");
        }
    }
    /**
     * Returns the two counter bytes at offset + 6 and offset + 7 as a new array.
     */
    private byte[] GetMsgCF(byte[] bytes, int offset)
    {
    	if(bytes==null || bytes.length < 4 + 2) return null;	//6
    	byte[] temp = new byte[2];
    	System.arraycopy(bytes, (offset + 4 + 2), temp, 0, 2);
    	return temp;
    }



    /**
     * Raises a two-byte big-endian counter by one in place, carrying into the high byte: {0x01,
     * 0xFF} becomes {0x02, 0x00}. An array not of length two gives null.
     */
    private byte[] IncrementMsgCF(byte[] bytes)
    {
    	if(bytes==null || bytes.length != 2) return null;
    	if(bytes[1] == (byte)0xFF)
    	{
    		bytes[1] = 0;
    		bytes[0]++;
    	}
    	else
    		bytes[1]++;
    	return bytes;
    }

    /**
     * Copies a nine-byte request, writes the counter into bytes 6 and 7 and the checksum into byte
     * 8. Any other length, or a missing counter, gives null.
     */
    private byte[] CreateSubMessage(byte[] mainMessage, byte[] msgCF)
    {

    	if(mainMessage==null) return null;
    	byte[] subMsg = null;
    	if(9 == mainMessage.length)	//5+2+2 = 9
    	{
    		if(msgCF != null && msgCF.length == 2)
    		{
		    	subMsg = new byte[mainMessage.length];
		    	System.arraycopy(mainMessage, 0, subMsg, 0, mainMessage.length);
		    	System.arraycopy(msgCF, 0, subMsg, 4 + 2, msgCF.length);	//6
				subMsg[subMsg.length - 1] = CreateChecksum(subMsg, 0, subMsg.length - 1);
    		}
    	}
    	return subMsg;
    }

    /**
     * Byte addition wraps modulo 256: 0x80 + 0xEE = 0x16E keeps 0x6E.
     */
    private byte CreateChecksum(byte s, byte b)
    {
        return (byte) (s + b);
    }
    /**
     * Sums data[start] through data[end], end included, into one wrapping byte; a null array or an
     * out-of-range bound gives 0.
     */
    private byte CreateChecksum(byte[] data, int start, int end)
    {
    	if(data == null)
    		return 0;
    	if(data.length < start || data.length < end)
    		return 0;
    	byte chksum = 0;
    	for(int i = start; i <= end; i++)
    	{
    		chksum = CreateChecksum(chksum, data[i]);
    	}
    	return chksum;
    }

    /**
     * Writes into the shared Trep02Download array and returns that same array, so the caller's
     * checksum lands in it too.
     */
    private byte[] CreateTrep02Order(Calendar c)
    {
    	byte[] timestamp = GetUnixTimestampOfDay(c);
        System.arraycopy(timestamp, 0, Trep02Download, 6, 4);//download day
        return Trep02Download;
    }

    /**
     * Rounds down to the start of the UTC day in seconds: 200 000 000 ms is 200 000 s, 2 whole
     * days, so 172 800. The result comes back as four big-endian bytes.
     */
    private byte[] GetUnixTimestampOfDay(Calendar c)
    {
        long millis = c.getTimeInMillis();
        int timestamp = ((int)((millis / 1000) / (24 * 60 * 60)) * 24 * 60 * 60);
        return intToByteArray(timestamp);
    }
    /**
     * Now in UTC, moved by whole days, with seconds dropped; days = -91 moves back 91 × 86 400 000
     * ms.
     */
    public static Calendar CalendarNowUTCAddDays(int days)
    {
        TimeZone tz = TimeZone.getTimeZone("UTC");
		GregorianCalendar calendar = new GregorianCalendar(tz);
		long millis = CalendarNowUTC().getTimeInMillis() + (long)days * (1000 * 60 * 60 * 24);
		calendar.setTimeInMillis(millis);
		return ClearSec(calendar);
    }
    public static Calendar CalendarNowUTC()
    {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return ClearSec(c);        
    }

	/**
	 * Truncates to the minute: 125 000 ms becomes 120 000 ms. On an exception the input is
	 * returned unchanged.
	 */
	private static Calendar ClearSec(Calendar c)
	   	{
	   		try
	   		{
	   			GregorianCalendar cleared = new GregorianCalendar(c.getTimeZone());
		   		long t = c.getTimeInMillis();
		   		t = (t / ONE_MINUTE_IN_MILLIS) * ONE_MINUTE_IN_MILLIS;
		   		cleared.setTimeInMillis(t);		   		
		   		return cleared;
	   		}
	   		catch(Exception ex)
	   		{
	   			Log.e(TAG,"ClearSec Exception=" + ex.getMessage());
	   		}
	   		return c;
	   	}

    public boolean Close()
    {
        return false;
    }

    /**
     * Big-endian four bytes: 172 800 (0x0002A300) gives {0x00, 0x02, 0xA3, 0x00}.
     */
    public byte[] intToByteArray(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }
    /**
     * Posted by startScan for LE_SCAN_PERIOD; stopScan removes it when the scan ends early.
     */
    private final Runnable leScanStopCallback = () -> { stopScan(); };
    /**
     * Assigned in the constructor, which as final fields they require exactly once; the lambdas
     * read instance fields such as mContext when they run.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback;
	private final BroadcastReceiver discoveryBroadcastReceiver;
    private final IntentFilter discoveryIntentFilter;


}
