/*
 * Downloads tachograph data over Bluetooth LE and hands the collected bytes to a registered
 * listener. Construction shows two progress dialogs, and ten seconds later a dialog lists the
 * devices that scanning matched by name; a click stores that device, and a SerialSocket is then
 * connected through SerialService. Each reply arrives through onSerialRead and is compared with
 * expectedResponse. A match steps the static currentState through a fixed request sequence that
 * ends in DataTransfer for the current trep number. Data packets are buffered in tachoData, joined
 * across continuation counters and appended to cardData behind a 0x76 marker and the trep number.
 * startNextTrep advances trepCnt until it reaches maxTrepNum, then passes cardData to the
 * listener.
 */
package gr.cytaza.tachograph.activities.tacho_read.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import gr.cytaza.tachograph.Helpers;
import gr.cytaza.tachograph.R;
import gr.cytaza.tachograph.activities.tacho_read.ble.DownloadTachoVehCableUSBCP210x.SimpleRequestType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;

public class DownloadTachoVehBLE extends Activity implements ServiceConnection, SerialListener {

	private static final String TAG = DownloadTachoVehBLE.class.getSimpleName();  

	public static final long ONE_MINUTE_IN_MILLIS = 60000L;

	private ProgressDialog progressDialog;
	private ProgressDialog deviceInitializeProgress;
	private String deviceAddress;
	Context mContext;
	private BluetoothAdapter bluetoothAdapter;
	private SerialService service;
	private int tachoSelectedIndex;
	private Dialog dialog;
	PendingIntent permissionIntent;

	private MyCustomObjectListener listener;

	public interface MyCustomObjectListener {
		void onStatusChange(Status status, String message);
		void onDataLoaded(ArrayList<Byte> cardData);
	}

	public enum Status
	{
		INITIALISE,DOWNLOADING, DOWNLOADED, WARNING, NOCARD, DEVICENOTFOUND, PERMISSIONERROR, GENERALERROR
	}

	public void setCustomObjectListener(MyCustomObjectListener listener) {
		this.listener = listener;
	}

	private enum Connected { False, Pending, True }

	/**
	 * Milliseconds an LE scan runs before leScanStopCallback stops it.
	 */
	private static final long LE_SCAN_PERIOD = 10000;
	/**
	 * Reply that the current step must match byte for byte to advance; it is static, so every
	 * instance shares it, as with currentState and Trep02Download.
	 */
	private static byte[] expectedResponse;
	/**
	 * Step of the request sequence; handleStateTransitions moves it on when a reply equals
	 * expectedResponse, and replies are parsed as data only while it is DataTransfer.
	 */
	private static SimpleRequestType currentState = SimpleRequestType.IDLE;
	/**
	 * Shared request buffer for trep 2 and 34; CreateTrep02Order writes the day timestamp into it
	 * in place and returns this same array.
	 */
	private static byte[] Trep02Download=  new byte[] { };

	private enum ScanState { NONE, LE_SCAN, DISCOVERY, DISCOVERY_FINISHED }
	/**
	 * NONE means no scan is running; updateScan ignores results in that state, and startScan only
	 * starts from it.
	 */
	private ScanState scanState = ScanState.NONE;
	private final Handler leScanStopHandler = new Handler();
	private final ArrayList<BluetoothDevice> listItems = new ArrayList<>();
	private ArrayAdapter<BluetoothDevice> listAdapter;

	BluetoothDevice bleDevice = null;

	/**
	 * Becomes True in onSerialConnect; send refuses to write unless it is True.
	 */
	private Connected connected = Connected.False;
	/**
	 * Makes onServiceConnected connect only on its first call.
	 */
	private boolean initialStart = true;
	private boolean hexEnabled = true;
	private boolean pendingNewline = false;
	private TextView receiveText, sendText;

	/**
	 * Result passed to onDataLoaded: each trep section starts with 0x76 and the trep number,
	 * followed by the payload bytes of its packets with their headers, counters and last bytes
	 * stripped.
	 */
	ArrayList<Byte> cardData = new ArrayList<>();
	/**
	 * trepCnt is the trep being requested and maxTrepNum the first value that ends the download;
	 * daysBack counts up to daysBackEnd, one trep 2 or 34 request per day. Example: starting at
	 * -91 with end 0 gives 92 daily requests, for -91 through 0.
	 */
	int trepCnt = 1, daysBack = -91, daysBackEnd = 0, maxTrepNum = 6;

	private SharedPreferences SP;

	/**
	 * Start of the two trep ranges used when the unit rejects trep 1 or 0x21 with 0x12: 0x21 (33)
	 * runs to 37 and 0x31 (49) to 53, because maxTrepNum is then set to 38 or 54.
	 */
	final int gen2v1Trep = 0x21;
	final int gen2v2Trep = 0x31;

	int nTrepHeader = 8;
	int nTrep2Header = 6;

	byte[] header = null;
	short packetLen = 0;

    int writeWaitDelayMs = 1000;


	/**
	 * Collects received bytes until a full reply or packet is present; it is cleared or trimmed
	 * once a packet is used.
	 */
	ArrayList<Byte> tachoData = new ArrayList<>();

    //offset to increase because we add trep cnt
	int offset1 = 5;


	/**
	 * isMultiPacket marks a packet that belongs to a continuation chain, and incCnt holds the
	 * counter the next chain packet should carry; both go back to false and 0 for each new trep.
	 */
	boolean isMultiPacket = false;
	int incCnt = 0;





	/**
	 * isSkip marks a trep without data that is dropped; isPending marks a 0x78 reply, which waits
	 * for the next packet instead of advancing.
	 */
	boolean isSkip = false, isPending = false;

	/**
	 * Devices accepted by updateScan, in the order they matched; showDevices labels one button per
	 * entry.
	 */
	ArrayList<BluetoothDevice> bluetoothDevices = new ArrayList<>();

	/**
	 * Shows the reading and searching dialogs, schedules showDevices, reads the user type and
	 * prepares the scan callbacks; context must be an Activity, because every UI call casts it.
	 */
	@SuppressLint("NotifyDataSetChanged")
	public DownloadTachoVehBLE(Context context)
	{

		this.isMultiPacket = false;
		this.incCnt        = 0;


		service = new SerialService();

		this.mContext = context;

		showPopup();
		final Handler handler = new Handler();
		System.out.println("Started handler");

		devicesInitializeProgress();

		// After ten seconds progressDialog closes and the device list replaces the searching
		// dialog; startScanning shows progressDialog again, and it is dismissed when the download
		// ends or fails.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
				showDevices();
			}
		}, 10000);


		SP = PreferenceManager.getDefaultSharedPreferences(mContext);

		// Driver users start at trep 6 with maxTrepNum 7, so a single trep is read and cardData
		// gets no leading marker; other users start at trep 1 with 0x76 and 1 already in cardData.
		if (Helpers.isUserDriver(SP)) {
			this.trepCnt = 6;
			this.maxTrepNum = 7;
		} else {
			this.cardData.add((byte) 0x76);
			this.cardData.add((byte) this.trepCnt);
		}

		// Without the Bluetooth feature bluetoothAdapter stays null.
		if (((Activity) mContext).getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		// Each LE result is posted to the UI thread, so updateScan runs there just as it does for
		// discovery results.
		leScanCallback =
				(device, rssi, scanRecord) -> {
					if(device != null && this.mContext!=null) {
						((Activity) this.mContext).runOnUiThread(() -> updateScan(device));
					}
				};

		discoveryBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// Devices reported as classic are ignored; any other type, unknown included,
					// goes to updateScan.
					if(device.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC)
					if(mContext!=null) {
						((Activity) mContext).runOnUiThread(() -> updateScan(device));
					}

				}
				// The receiver unregisters itself here, and scanState is set to DISCOVERY_FINISHED
				// first so stopScan takes its default branch and neither unregisters nor cancels a
				// second time.
				if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
					mContext.unregisterReceiver(this);
					scanState = ScanState.DISCOVERY_FINISHED; // don't cancel again
					stopScan();
				}
			}
		};

		discoveryIntentFilter = new IntentFilter();
		discoveryIntentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		discoveryIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Runs when LE_SCAN_PERIOD expires; stopScan removes it if a match ends the scan first.
		leScanStopCallback = () -> stopScan();
	}

	private final BluetoothAdapter.LeScanCallback 	leScanCallback;


	private final BroadcastReceiver discoveryBroadcastReceiver;
	private final IntentFilter discoveryIntentFilter;
	private final Runnable leScanStopCallback;



	/**
	 * Accepts a device only while a scan is active and only when its name equals the fixed name
	 * exactly, so a null name never matches; a match becomes bleDevice, is added to
	 * bluetoothDevices and ends the scan.
	 */
	private void updateScan(BluetoothDevice device) {
		if(scanState == ScanState.NONE)
			return;
		if(listItems.contains(device))
			return;

		Log.d(TAG, "updateScan name:  "+device.getName());
		System.out.println("BLE device : "+device.getName());

		if(device.getName() != null && device.getName().compareTo("BrainTacho")==0) {
			Log.d(TAG, " BrainTacho address: "+device.getAddress());
			bleDevice = device;
			bluetoothDevices.add(device);
			stopScan();
		}
	}

	/**
	 * Starts only from NONE and picks the scan type: on Android M and later it needs fine location
	 * permission, and it falls back to classic discovery when neither GPS nor network location is
	 * enabled. Without the permission the state returns to NONE and a dialog offers the request,
	 * so a later call can try again.
	 */
	@SuppressLint("MissingPermission")
	public void startScan() {
		if(scanState != ScanState.NONE)
			return;
		scanState = ScanState.LE_SCAN;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			// Android M Permission check
			if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				scanState = ScanState.NONE;
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(R.string.location_permission_denied);
				builder.setMessage(R.string.ble_permission_to_scan);
				builder.setPositiveButton(android.R.string.ok, (dialog, which) -> ((Activity) mContext).requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0));
				builder.show();
				return;
			}
			// Each provider query sits in its own try, so one failing provider does not hide the
			// other, and the two results are OR-ed.
			LocationManager locationManager = (LocationManager)mContext.getSystemService(LOCATION_SERVICE);
			boolean locationEnabled = false;
			try {
				locationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch(Exception ignored) {}
			try {
				locationEnabled |= locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch(Exception ignored) {}
			if (!locationEnabled)
				scanState = ScanState.DISCOVERY; // no location provider enabled, fall back to classic discovery
		}
		// The LE scan is started from a background task and bounded by the delayed stop; classic
		// discovery ends when the receiver sees ACTION_DISCOVERY_FINISHED.
		if (scanState == ScanState.LE_SCAN) {
			leScanStopHandler.postDelayed(leScanStopCallback, LE_SCAN_PERIOD);
			@SuppressLint("StaticFieldLeak")
			AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void[] list) {
					bluetoothAdapter.startLeScan(null, leScanCallback);
					return null;
				}
			};
			asyncTask.execute();
		} else {
			mContext.registerReceiver(discoveryBroadcastReceiver, discoveryIntentFilter);
			bluetoothAdapter.startDiscovery();
		}
	}

	/**
	 * Stops whichever scan scanState names but leaves scanState as it is; only startScanning
	 * resets it to NONE, so startScan cannot begin a second scan before then.
	 */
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
				mContext.unregisterReceiver(discoveryBroadcastReceiver);
				bluetoothAdapter.cancelDiscovery();
				break;
			default:
				break;
		}


		System.out.println("Bluetooth devices detected: "+bluetoothDevices.size());

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	

	/**
	 * Attaches this listener to an existing service, otherwise starts SerialService.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if(service != null)
			service.attach(this);
		else
			startService(new Intent(this, SerialService.class));
	}

	/**
	 * Non-cancelable dialog shown while devices are searched for; showDevices dismisses it.
	 */
	public void devicesInitializeProgress () {

		deviceInitializeProgress = new ProgressDialog(mContext);
		deviceInitializeProgress.setTitle("Searching for devices");
		deviceInitializeProgress.setMessage("Please don't power off bluetooth");
		deviceInitializeProgress.setCanceledOnTouchOutside(false);
		deviceInitializeProgress.setCancelable(false);
		deviceInitializeProgress.show();

	}
		/**
		 * Non-cancelable dialog for the whole download; the constructor's timer hides it,
		 * startScanning shows it again, and completion or an exception dismisses it.
		 */
		public void showPopup(){
			progressDialog               = new ProgressDialog(mContext);
			progressDialog.setTitle("Bluetooth reading from Tachograph");
			progressDialog.setMessage("Please don't interrupt the process");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

	/**
	 * Fills the layout's fixed buttons in order with the matched devices; buttons past
	 * bluetoothDevices.size() keep their layout text and get no click handler, and devices past
	 * the button count are not shown. A click stores that device and starts the connection.
	 */
	public void showDevices() {
		deviceInitializeProgress.dismiss();
		dialog  = Helpers.customDialog(R.layout.bluetooth_devices_detected,500,1600,mContext);

		LinearLayout linearLayout = dialog.findViewById(R.id.bluetooth_devices_list);

		for (int i = 0;i<linearLayout.getChildCount();i++) {

			if (bluetoothDevices.size()>i) {

				BluetoothDevice bluetoothDevice = bluetoothDevices.get(i);

				Button myButton = (Button)linearLayout.getChildAt(i);
				final int index = i;

				myButton.setText(bluetoothDevice.getName().toString());

				myButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

                        // index is a final copy of i, so each button keeps its own position.
                        bleDevice      = bluetoothDevices.get(index);

						System.out.println("index clicked: "+index);
						System.out.println("Device selected: " + bleDevice.getName());

						startScanning();
					}
				});

			}

		}

		linearLayout.invalidate();

		dialog.show();
	}

	/**
	 * Connects rather than scans: it resets scanState to NONE so late scan results are ignored,
	 * then connects on the UI thread when the service exists; nothing happens when no device was
	 * chosen.
	 */
	private void startScanning() {
		progressDialog.show();
		dialog.dismiss();

		scanState = ScanState.NONE;
		if (bleDevice!=null) {
			if (service != null) {
				service.attach(this);
				((Activity) mContext).runOnUiThread(this::connect);
			} else
				startService(new Intent(String.valueOf(SerialService.class)));
		}
	}
	
	/**
	 * The service stays attached across configuration changes.
	 */
	@Override
	public void onStop() {
		if(service != null && !isChangingConfigurations())
			service.detach();
		super.onStop();
	}

	/**
	 * Puts devices with a non-empty name before unnamed ones, orders named ones by name then
	 * address and unnamed ones by address; for example a device named "A" sorts before one with a
	 * null name.
	 */
	int compareTo(BluetoothDevice left, BluetoothDevice right) {
		boolean l = left.getName()!=null && !left.getName().isEmpty();
		boolean r = right.getName()!=null && !right.getName().isEmpty();
		if(l && r) {
			int nameComparison = left.getName().compareTo(right.getName());
			if(nameComparison != 0) {
				return nameComparison;
			}else{
				return left.getAddress().compareTo(right.getAddress());
			}
		} else if(l) {
			return -1;
		} else if(r) {
			return 1;
		}else{
			return left.getAddress().compareTo(right.getAddress());
		}
	}

	/*
	 * Serial + UI
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// Keeps the bound service and attaches this listener; the connection is made only the
		// first time, so a later rebind does not reconnect.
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
	 * Serial
	 */
	private void connect() {
		try {

			// The device is fetched again by address from the default adapter; a null bleDevice
			// throws here and is reported through onSerialConnectError.
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bleDevice.getAddress());


			status("connecting...");
			// Stays Pending until onSerialConnect sets True; send rejects writes meanwhile.
			connected = Connected.Pending;
			SerialSocket socket = new SerialSocket(mContext.getApplicationContext(), device);
			service.connect(socket);
		} catch (Exception e) {
			onSerialConnectError(e);
		}
	}

	/**
	 * Connection failures and I/O errors end here, and DEVICENOTFOUND goes to the listener, which
	 * must already be set.
	 */
	private void disconnect() {
		connected = Connected.False;
		service.disconnect();
		listener.onStatusChange(Status.DEVICENOTFOUND, "Driver card data finished...");
	}
	
	/**
	 * Writes only when connected, otherwise shows a toast and drops the message. It blocks the
	 * calling thread for 150 ms before each write, and exceptions from the write go to
	 * onSerialIoError instead of reaching callers.
	 */
	private void send(byte[] message) {
		if(connected != Connected.True) {
			Toast.makeText(mContext, "not connected", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
				Log.e(TAG, "sleep - ex:  "+e.getMessage());
			}


			service.write(message);
		} catch(Exception e) {
			onSerialIoError(e);
		}
	}
	
	private void receive(byte[] data) {

		tachoHandleDataExperiment(data);

	}

	private void status(String str) {
		Log.d(TAG, "status:  "+str);
		
	}

	/**
	 * Starts the request sequence at StartCommunication; the reply then drives
	 * handleStateTransitions.
	 */
	@Override
	public void onSerialConnect() {
		status("connected");
		connected = Connected.True;
		expectedResponse = new byte[] {  };
		currentState = SimpleRequestType.StartCommunication;
		send(new byte[] {  });
	}

	@Override
	public void onSerialConnectError(Exception e) {
		status("connection failed: " + e.getMessage());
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
	 * Null gives the literal 'empty'; any exception while building gives a fixed error text.
	 */
	@SuppressLint("DefaultLocale")
	public String ByteArrayToString(byte[] ba)
	{
		if (ba == null)
			return "'empty'";
		try {
			String hex = new String();
			for (int i = 0; i < ba.length; i++)
			{
				hex += String.format("", ba[i]);
			}
			return hex;
		}
		catch (Exception ex){}
		return "'ByteArrayToString - exc. error'";
	}

	/**
	 * Unboxes every element; a null element would throw.
	 */
	public static byte[] toByteArray(ArrayList<Byte> in) {
		final int n = in.size();
		byte ret[] = new byte[n];
		for (int i = 0; i < n; i++) {
			ret[i] = in.get(i);
		}
		return ret;
	}

    //peak to see header and decide on reading size.
    public static byte[] toByteArrayN(ArrayList<Byte> in,int n) {
        // n must not exceed in.size(), otherwise get throws IndexOutOfBoundsException;
        // HandleDataExperiment calls it only once at least 8 bytes are buffered.
        byte ret[] = new byte[n];
        for (int i = 0; i < n; i++) {
            ret[i] = in.get(i);
        }
        return ret;
    }

    /**
     * Advances the sequence after a matching reply: StartCommunication, StartDiagnosticSession,
     * RequestUpload, then DataTransfer, where the trep request is sent instead of a fixed message;
     * RequestTransferExit leads to StopCommunication and back to StartCommunication. Each fixed
     * step sets expectedResponse for the reply to the message it sends.
     */
    private void handleStateTransitions() {
        if (currentState == SimpleRequestType.StartCommunication) {
            expectedResponse = new byte[]{};
            currentState = SimpleRequestType.StartDiagnosticSession;
            try {
                send(new byte[]{});
            } catch (Exception ex) {
                Log.e(TAG, "write - ex:  " + ex.getMessage());
            }
        } else if (currentState == SimpleRequestType.StartDiagnosticSession) {
            expectedResponse = new byte[]{};
            currentState = SimpleRequestType.RequestUpload;
            try {
                send(new byte[]{});
            } catch (Exception ex) {
                Log.e(TAG, "write - ex:  " + ex.getMessage());
            }
        } else if (currentState == SimpleRequestType.RequestTransferExit) {
            expectedResponse = new byte[]{};
            currentState = SimpleRequestType.StopCommunication;
            try {
                send(new byte[]{});
            } catch (Exception ex) {
                Log.e(TAG, "write - ex:  " + ex.getMessage());
            }
        } else if (currentState == SimpleRequestType.StopCommunication) {
            expectedResponse = new byte[]{};
            currentState = SimpleRequestType.StartCommunication;
            try {
                send(new byte[]{});
            } catch (Exception ex) {
                Log.e(TAG, "write - ex:  " + ex.getMessage());
            }
        } else if (currentState == SimpleRequestType.RequestUpload) {
            currentState = SimpleRequestType.DataTransfer;
            SendDataTransferTrepRequest((byte) trepCnt);
        }
    }

	/**
	 * Routes each received packet: in DataTransfer it goes to HandleDataExperiment, otherwise it
	 * is compared with expectedResponse to advance the sequence or read as an error reply. Any
	 * exception dismisses progressDialog and reports GENERALERROR with the exception text.
	 */
	private void tachoHandleDataExperiment(byte[] buffer) {

		if(buffer == null) {
			return;
		}

		try {

            byte[] finalBuffer = buffer;
            int     	n 	   =  finalBuffer.length;

			Log.d(TAG, "Data - n0: "+n);

			// Outside DataTransfer a packet of the wrong length is added to tachoData and the
			// whole buffer is examined, so a reply split over several packets can still match once
			// it is complete.
			if (currentState != SimpleRequestType.DataTransfer)
			{
				// SINGLE-ABNORMAL-RSP   (0x7F) - need to make one buffer
				if (n != expectedResponse.length){

					Collections.addAll(this.tachoData, ArrayUtils.toObject(buffer));

					// convert ArrayList<Byte> to byte[]
					finalBuffer = toByteArray(this.tachoData);
					n = finalBuffer.length;
				}
			}

			//DATA-INDICATION
			if (currentState == SimpleRequestType.DataTransfer) {
				if (!Arrays.equals(new byte[]{},finalBuffer) && !Arrays.equals(new byte[] { },finalBuffer) )
				{
					//NEW DATA RECEIVED
					HandleDataExperiment(finalBuffer);

				} else {

					// No data in current packet
					this.tachoData.clear();

				}
			} else if (n == expectedResponse.length) {

				// The buffer is cleared before the comparison, so a wrong reply of the right
				// length is not carried into the next packet.
				byte[] payload = new byte[n];
				this.tachoData.clear();
				System.arraycopy(finalBuffer, 0, payload, 0, n);

				if (Arrays.equals(expectedResponse, payload)) //STATE-TRANSITION
				{
					handleStateTransitions();
				} else {
				    //expected response didn't match
					isPending = false;
					isSkip = false;
					//error handling
					if (finalBuffer.length>=8){

						// Byte 4 equal to 0x7F marks an error reply and byte 6 holds its code;
						// replies shorter than 8 bytes get no handling and leave the sequence
						// where it is.
						if (finalBuffer[4] == 0x7F) {
							if (finalBuffer[6] == 0x78) {
								//0x78 pending
								isPending = true;
								Log.e(TAG, "0 error msg byte - 0x78 - Resp Pending0");
                                return;
							} else if (finalBuffer[6] == (byte) 0xFA) {

								//0xFA No Data
								cardData.remove(cardData.size() - 1);
								// Together with the removal above, this takes off the 0x76 marker
								// and trep number added for this trep, so cardData keeps no empty
								// section.
								cardData.remove(cardData.size() - 1);
								Log.e(TAG, "0 error msg byte - 0xFA - No Data");
								isSkip = true;
								this.tachoData.clear();
							} else if (finalBuffer[6] == 0x12) {
								//0x12 Subfuction
								if (this.trepCnt != 1) {
									Log.e(TAG, "0 error msg byte - 0x12 - Subfuction");
								}
							} else if (finalBuffer[6] == 0x22) {
								//Conditions not correct
								currentState = SimpleRequestType.DataTransfer;
								this.SendDataTransferTrepRequest((byte) this.trepCnt);
								return;
							} else {
								Log.e(TAG, "0 error msg byte - resp[4]:  " + finalBuffer[4]);
							}
						}

                            // Any mismatch that is not pending moves on: trep 2 or 34 repeats for
                            // the next day while daysBack stays within daysBackEnd; otherwise
                            // trepCnt advances and, below maxTrepNum, a new section restarts at
                            // StartCommunication.
                            if (!isPending) {
                                // trep 02 / 0x22 is requested once per day back
                                if ((this.trepCnt == 2 || this.trepCnt == 34) && ++daysBack <= daysBackEnd) {
                                    try {

                                        this.isMultiPacket = false;
                                        this.incCnt = 0;
                                        cardData.add((byte) 0x76);
                                        cardData.add((byte) this.trepCnt);

                                        this.tachoData.clear();

                                        byte[] request = new byte[]{};
                                        expectedResponse = new byte[]{};
                                        currentState = SimpleRequestType.StartCommunication;
                                        send(request);
                                    } catch (Exception ex) {
                                        Log.e(TAG, " denied for device ");
                                    }
                                    return;
                                }

                                trepCnt++;

                                if (trepCnt < maxTrepNum) {
                                    cardData.add((byte) 0x76);
                                    cardData.add((byte) this.trepCnt);

                                    this.isMultiPacket = false;
                                    this.incCnt = 0;

                                    this.tachoData.clear();

                                    try {
                                        byte[] request = new byte[]{};
                                        expectedResponse = new byte[]{};
                                        currentState = SimpleRequestType.StartCommunication;
                                        send(request);
                                    } catch (Exception ex) {
                                        Log.e(TAG, " denied for device ");
                                    }
                                    return;
                                }
                                startNextTrep(); // past the last trep: it reports the data
                            }
                        }


				}

			} else {
				// Reached when the buffer still differs in length from expectedResponse; with
				// fewer than 8 bytes nothing happens and the bytes wait for the next packet.
				isPending = false;
				isSkip = false;
				//error handling
				if (finalBuffer.length>=8){

					// Unlike the matching-length case, code 0x22 here only logs and waits, and
					// every other reply of 8 or more bytes that is not pending moves on through
					// startNextTrep, even one without 0x7F.
					if (finalBuffer[4] == 0x7F) {
						if (finalBuffer[6] == 0x78) {
							//0x78 pending
							isPending = true;
							Log.e(TAG, "1 error msg byte - 0x78 - Resp Pending1");
							return;
						} else if (finalBuffer[6] == (byte) 0xFA) {

							//0xFA No Data
							cardData.remove(cardData.size() - 1);
							cardData.remove(cardData.size() - 1);
							Log.e(TAG, "1 error msg byte - 0xFA - No Data");
							isSkip = true;
							this.tachoData.clear();

						} else if (finalBuffer[6] == 0x12) {
							//0x12 Subfuction
							if (this.trepCnt != 1) {
								Log.e(TAG, "1 error msg byte - 0x12 - Subfuction");
							}
						} else if (finalBuffer[6] == 0x22) {
							Log.e(TAG, "1 error msg byte - 0x22 - Conditions");
							return;
						} else {
							Log.e(TAG, "1 error msg byte - resp[4]:  " + finalBuffer[4]);
						}
					}

					if (!isPending) {
						startNextTrep();
					}



				}


			}




		} catch(Exception e) {

			e.printStackTrace();
			progressDialog.dismiss();
			listener.onStatusChange(Status.GENERALERROR, e.toString());
		}
	}



	/**
	 * The request depends on this.trepCnt: for trep 2 or 34 it is the day order for daysBack, and
	 * its last byte is replaced by a checksum.
	 */
	private void SendDataTransferTrepRequest(byte trep){

		byte[] request = new byte[]{};

		if (this.trepCnt == 2 || this.trepCnt == 34) {
			Trep02Download = new byte[]{};
			request = this.CreateTrep02Order ( this.CalendarNowUTCAddDays(this.daysBack));
		}


		// The checksum range ends at the last index inclusive, so the value already in that slot
		// is added into the sum.
		request[ request.length - 1] = this.CreateChecksum(request,0,request.length-1);


		try {

			send(request);

		} catch(Exception ex) {
			Log.e(TAG, "write - ex:  "+ ex.getMessage());
		}
	}

	/**
	 * Collects a data reply in tachoData until it is complete, then appends its payload to
	 * cardData and either asks for the next continuation packet or moves to the next trep. Nothing
	 * happens until 8 bytes are buffered; those first 8 are checked for an error reply before byte
	 * 3 is taken as the length.
	 */
	private void HandleDataExperiment(byte[] bufferIn) {

		if(bufferIn== null) {
			return;
		}

		isPending = false;
		isSkip = false;

		// append the new bytes
        Collections.addAll(this.tachoData, ArrayUtils.toObject(bufferIn));

		if (this.tachoData.size() < 8 )
		{
			return;
		}

		if (this.tachoData.size() >= 8) {
			//DATA REQUEST and RESPONSE

			byte[] tachoBytes 		= toByteArrayN(this.tachoData,8);
			if (tachoBytes[4] == 0x7F) {
                if (tachoBytes[6] == 0x78) {
                    isPending = true;
                } else if (tachoBytes[6] == (byte) 0xFA) {
                    //0xFA No Data
                    cardData.remove(cardData.size() - 1);
                    // Together with the removal above, this drops the trep's 0x76 marker and
                    // number.
                    cardData.remove(cardData.size() - 1);
                    isSkip = true;
                    this.tachoData.clear();

                } else if (tachoBytes[6] == 0x12) {
                    //0x12 Subfuction
                    if (this.trepCnt != 1) {
                        //data not found
                        Log.e(TAG, "3 error msg byte - 0x12 - Subfuction");
                    }
					//clear 8 bytes
					this.tachoData.clear();

					// Trep 1 rejected, so the download switches to the 0x21 range. Example:
					// trepCnt becomes 32, startNextTrep raises it to 33 and, since 33 is below 38,
					// requests it behind a fresh marker.
					if (this.trepCnt == 1){

                        //remove 0x76 and trep number
                        cardData.remove(cardData.size() - 1);
                        cardData.remove(cardData.size() - 1);
                        // startNextTrep() increments to gen2v1Trep
                        this.trepCnt = gen2v1Trep - 1;

                        maxTrepNum   =  38;

                        startNextTrep();
                        return;
                    } else if (this.trepCnt == gen2v1Trep){
                        //remove 0x76 and trep number
                        cardData.remove(cardData.size() - 1);
                        cardData.remove(cardData.size() - 1);
                        // startNextTrep() increments to gen2v2Trep
                        this.trepCnt = gen2v2Trep - 1;
                        // Example: 48 becomes 49 in startNextTrep, treps 49 to 53 follow, and 54
                        // ends the download.
                        maxTrepNum   =  54;

                        startNextTrep();
                        return;
                    } else {
                        // a trep the unit lacks: skipped as for 0xFA, with its "76 TREP" prefix (only the company's data holds one)
                        if (!Helpers.isUserDriver(SP)) {
                            cardData.remove(cardData.size() - 1);
                            cardData.remove(cardData.size() - 1);
                        }
                        isSkip = true;
                    }

                } else if (tachoBytes[6] == 0x22) {
                    //Conditions not correct
                    Log.e(TAG, "3 error msg byte - 0x22 - Conditions");
                } else {
                    Log.e(TAG, "3 error msg byte - resp[4]:  " + tachoBytes[4]);
                }

                // Not skipped, which covers 0x78, 0x22 and unknown codes: the 8 error bytes are
                // dropped, any bytes after them stay buffered, and the method waits for the next
                // packet.
                if (!isSkip){
                    if (this.tachoData.size() == 8) {
                        this.tachoData.clear();
                    } else {
                        // drop the 8 byte error response, keep the remnants
                        this.tachoData.remove(0);
                        this.tachoData.remove(0);
                        this.tachoData.remove(0);
                        this.tachoData.remove(0);
                        this.tachoData.remove(0);
                        this.tachoData.remove(0);
                        this.tachoData.remove(0);
                        this.tachoData.remove(0);
                    }

					return;
				}

				// A skip never comes with isPending set, so it always moves on; tachoData is
				// already empty in every skip case, so the completeness check below cannot match.
				if (!isPending) {
					startNextTrep();
				}
            }

			// Byte 3 is read unsigned, so 0xFF gives 255 rather than -1 and meets the 0xFF test
			// below.
			packetLen = (short) (tachoBytes[3] & 0xFF);

		}

		// A packet is complete when exactly offset1 + packetLen bytes are buffered; for example
		// byte 3 of 0x20 needs 37 bytes, and until then the bytes wait for more.
		if (this.tachoData.size() ==  offset1 + packetLen) 	{

			byte[] subMessage  = null;


			//TOO BIG packet, decided upon last CF
			if (packetLen == 0xFF) {
				// The counter at bytes 6 and 7 is incremented and kept in incCnt as the value the
				// next packet must carry.
				this.isMultiPacket = true;
				byte CF[] = this.GetMsgCF(this.toByteArray(this.tachoData), 0);
				CF = this.IncrementMsgCF(CF);
				// Big-endian: counter bytes 01 0A give 266.
				this.incCnt = ((CF[0] << 8) & 0xFF00) | ((CF[1]) & 0xFF);
				subMessage         = this.CreateSubMessage(new byte[] { },CF);

			}
			else //decided on CF alone, if increased by 1 from last CF
			{
				this.isMultiPacket = false;
				byte CF[] = this.GetMsgCF(this.toByteArray(this.tachoData), 0);
				CF = this.IncrementMsgCF(CF);
				int value  = ((CF[0] << 8) & 0xFF00) | ((CF[1]) & 0xFF);

				// A shorter packet joins the chain only when its counter equals incCnt. Example:
				// after a 255-length packet with counter 00 05, incCnt is 6; a next packet with
				// counter 00 06 gives value 7, matches, and incCnt becomes 7.
				if (value == this.incCnt + 1) {
					this.isMultiPacket = true;
					this.incCnt = value;
					subMessage         =  this.CreateSubMessage(new byte[] { },CF);
				}

			}


			// strip the last byte and the header
			this.tachoData.remove(tachoData.size() - 1);
			// With the last byte removed above, this strips the first six bytes; a chain packet
			// also loses its two counter bytes, so only payload reaches cardData.
			this.tachoData.remove(0);
			this.tachoData.remove(0);
			this.tachoData.remove(0);
			this.tachoData.remove(0);
			this.tachoData.remove(0);
			this.tachoData.remove(0);
			if (this.isMultiPacket == true) {
				// strip CF
				this.tachoData.remove(0);
				this.tachoData.remove(0);
			}

            Collections.addAll(this.cardData, ArrayUtils.toObject(this.toByteArray(this.tachoData)));



            // A 255-length packet sends the sub-message and waits for more; a final chain packet
            // also sends it and then moves to the next trep; a packet outside a chain moves on
            // directly.
            if (this.isMultiPacket == true) {

                this.tachoData.clear();

                try {
                    if (packetLen == 0xFF) {

                        send(subMessage);

                        return;
                    }

                    try {

                        send(subMessage);

                        if (packetLen == 0xFF){
                            return;
                        }

                    } catch (Exception ex) {
                        Log.e(TAG, "write - ex:  " + ex.getMessage());
                    }

                    startNextTrep();
                    return;
                } catch (Exception ex) {
                    Log.e(TAG, "write - ex:  " + ex.getMessage());
                }

            }

            startNextTrep();

        }

	}

	/**
	 * Moves the download forward: trep 2 or 34 repeats for each remaining day, otherwise trepCnt
	 * increments and a new section starts while it is below maxTrepNum; past that, cardData is
	 * reported and Close is called. Each new request restarts the sequence at StartCommunication
	 * with buffers and counters cleared.
	 */
	private void startNextTrep(){
		// trep 02 / 0x22 is requested once per day back
		if ((this.trepCnt == 2 || this.trepCnt == 34) && ++daysBack <= daysBackEnd) {

			try {

				this.isMultiPacket = false;
				this.incCnt = 0;
				cardData.add((byte) 0x76);
				cardData.add((byte) this.trepCnt);

				this.tachoData.clear();

				byte[] request = new byte[]{};
				expectedResponse = new byte[]{};
				currentState = SimpleRequestType.StartCommunication;
				send(request);
			} catch (Exception ex) {
				Log.e(TAG, " denied for device ");
			}
			return;
		}

		this.trepCnt++;

		if (this.trepCnt < maxTrepNum){
			cardData.add((byte) 0x76);
			cardData.add((byte) this.trepCnt);

			this.isMultiPacket 	 = false;
			this.incCnt        = 0;

			this.tachoData.clear();

			try {
				byte[] request = new byte[]{};
				expectedResponse = new byte[]{};
				currentState = SimpleRequestType.StartCommunication;
				send(request);
			} catch (Exception ex) {
				Log.e(TAG, " denied for device ");
			}
			return;
		} else {


			if (cardData != null) {
				Log.d(TAG, "Bytes received:" + cardData.size());
				// The Handler is bound to the calling thread's Looper, so the listener calls run
				// on that thread, and the extra thread only posts to it; the listener receives
				// this same cardData list object.
				final Handler handler = new Handler();
				Thread myThread = new Thread(new Runnable() {
					@Override
					public void run() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onStatusChange(Status.DOWNLOADED,"Driver card data finished...");
								progressDialog.dismiss();
								listener.onDataLoaded(cardData);
							}
						});
					}
				});
				myThread.start();

				Close();
			} else
				Log.d(TAG, "ERROR: receiving data");
		}



	}

	/**
	 * Returns the two counter bytes at startingPosition + 6 and + 7; null for fewer than 6 bytes,
	 * and arraycopy throws when fewer than startingPosition + 8 bytes are present.
	 */
	private byte[] GetMsgCF(byte[] response, int startingPosition)
	{
		if (response == null || response.length < 6) {
			return null;
		}

		byte[] CF = new byte[2];
		System.arraycopy(response, startingPosition + 6, CF, 0, 2);
		return CF;
	}

	/**
	 * Adds one to the two-byte big-endian counter in place and returns the same array; for example
	 * 00 FF becomes 01 00, and FF FF wraps to 00 00 through byte overflow.
	 */
	private byte[] IncrementMsgCF(byte[] CF)
	{
		if (CF == null || CF.length != 2) { return null; }

		if (CF[1] == (byte) 0xFF)
		{
			CF[1] = 0;
			CF[0]++;
		}
		else
		{
			CF[1]++;
		}
		return CF;
	}

	/**
	 * Only a 9-byte template is used: a copy gets the counter at bytes 6 and 7 and a checksum at
	 * byte 8; any other template length, or a missing counter, gives null.
	 */
	private byte[] CreateSubMessage(byte[] template, byte[] CF)
	{
		byte[] request = null;

		if (template == null)
		{
			return null;
		}

		if (9 == template.length && CF != null && CF.length == 2)
		{
			request     = new byte[9];
			System.arraycopy(template, 0, request, 0, 9);
			System.arraycopy(CF, 0, request, 6, CF.length);
			// The range 0 to 8 includes byte 8 itself, so the template's value there is part of
			// the sum.
			request[8]  = this.CreateChecksum(request, 0, 8);
		}

		return request;
	}

	/**
	 * Sums byteToSign from index from to index to inclusive as a wrapping byte; null input gives
	 * 0, and a range that fails the length test gives 0 without summing.
	 */
	private byte CreateChecksum(byte[] byteToSign, int from, int to)
	{
		byte checksum = 0;

		if (byteToSign == null)
		{
			return 0;
		}

		if (byteToSign.length >= from && byteToSign.length >= to)
		{
			for (int i = from; i <= to; i++)
			{
				checksum = this.CreateChecksum(checksum, byteToSign[i]);
			}
		}

		return checksum;
	}

    /**
     * Writes four timestamp bytes at offset 6 of the shared Trep02Download buffer and returns that
     * buffer itself.
     */
    private byte[] CreateTrep02Order(Calendar dmDate)
    {
            System.arraycopy(this.GetUnixTimestampOfDay(dmDate),0,Trep02Download,6,4);

        return Trep02Download;
    }



    /**
     * Floors the instant to the start of its UTC day in seconds since the epoch. Example:
     * 1,000,000,000 s holds 11574 whole days, giving 999,993,600.
     */
    private byte[] GetUnixTimestampOfDay(Calendar date)
    {
        // 86400 = seconds in a day
        int timestamp = (int) (date.getTimeInMillis() / 1000 / 86400) * 86400;

        return intToByteArray(timestamp);
    }

    /**
     * Takes the current UTC time cut to the minute and shifts it by whole days; the L suffix keeps
     * days * 86400000 in long, so -91 gives 91 days earlier without int overflow.
     */
    public static Calendar CalendarNowUTCAddDays(int days)
    {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(CalendarNowUTC().getTimeInMillis() + days * 86400000L);
        return ClearSec(calendar);
    }

    /**
     * Current UTC time with seconds and milliseconds cleared.
     */
    public static Calendar CalendarNowUTC()
    {
        return ClearSec(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
    }

    // truncates the time to whole minutes
    private static Calendar ClearSec(Calendar calendar)
    {
        try {
            GregorianCalendar cleared = new GregorianCalendar(calendar.getTimeZone());
            // Integer division floors to the minute for times after the epoch; for example 125,000
            // ms becomes 120,000.
            cleared.setTimeInMillis(calendar.getTimeInMillis() / ONE_MINUTE_IN_MILLIS * ONE_MINUTE_IN_MILLIS);
            return cleared;
        } catch (Exception ex) {
            // On failure the input is returned unchanged, seconds included.
            Log.e(TAG, "ClearSec Exception=" + ex.getMessage());
            return calendar;
        }
    }


    public byte[] intToByteArray(int value) {
        return new byte[]{   };
    }

    /**
     * The sum narrows back to a byte, so it wraps modulo 256: 0xF0 plus 0x20 gives 0x10.
     */
    private byte CreateChecksum(byte checksum, byte byteToSign)
    {
        checksum += byteToSign;
        return checksum;
    }





	public boolean Close()
	{
		return false;
	}


    private void continueProcess() {

    }


}
