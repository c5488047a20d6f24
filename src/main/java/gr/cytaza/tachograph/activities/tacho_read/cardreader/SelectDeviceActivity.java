/*
 * Lets a driver choose how tachograph data is read (card reader, USB cable or Bluetooth), and for
 * Bluetooth runs the whole read and upload inside this fragment. On creation it loads subscription
 * info from the API. Every onResume runs checkAndRun, which greys the choices out when the
 * subscription check fails, shows a low-battery notice when the battery check fails, and otherwise
 * wires the three buttons. The Bluetooth path starts a BLE scan, watches it with a 30-second
 * timeout and a one-second scheduler, reacts to status callbacks, and hands the downloaded bytes
 * to postBinaryFile. The flags cardFound, timePassed, downloading, dataLoaded and isActive are
 * shared by the lifecycle methods, the scheduler thread and the BLE listener, and together decide
 * which dialogs appear.
 */
package gr.cytaza.tachograph.activities.tacho_read.cardreader;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import gr.cytaza.tachograph.ApiHelper;
import gr.cytaza.tachograph.Helpers;
import gr.cytaza.tachograph.MyFragment;
import gr.cytaza.tachograph.R;
import gr.cytaza.tachograph.activities.HomeActivityDriver;
import gr.cytaza.tachograph.activities.SubscriptionPricingsActivity;
import gr.cytaza.tachograph.activities.tacho_read.ble.DownloadTachoBLECompany;
import gr.cytaza.tachograph.models.MyProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * A fragment whose failure paths restart it by redirecting to a fresh instance of this same class,
 * which resets every flag below through onCreateView.
 */
public class SelectDeviceActivity extends MyFragment {

    /**
     * Default shared preferences; UserID is read from them here, and they are passed to
     * postBinaryFile for the User-ID header.
     */
    private SharedPreferences SP;
    /**
     * Root view inflated in onCreateView; checkAndRun and the subscription callback look up their
     * widgets in it.
     */
    private View view;
    /**
     * Progress dialog shown for the whole Bluetooth read; timeouts, errors and onDataLoaded
     * dismiss it, onResume hides it, and onStop dismisses it.
     */
    private MyProgressDialog bluetoothProgressDialog;
    private Dialog deviceNotFoundDialog;
    private Dialog tachoReadCompleteDialog;
    /**
     * Boxed flag set by the CARDFOUND status; it must be given a value in onCreateView before the
     * scheduler compares it, because unboxing null would throw.
     */
    private Boolean cardFound;
    /**
     * Set on the main looper 30 s after a Bluetooth read starts; only the scheduler tick reads it.
     */
    private boolean timePassed;
    /**
     * True from the DOWNLOADING status until onDataLoaded; it makes onResume reshow the progress
     * dialog, and it blocks the failure counting and the redirects after a not-found dialog is
     * closed.
     */
    private boolean downloading;
    private boolean running;
    /**
     * Set once bytes arrive; while it is true the not-found dialogs are still built but not shown,
     * and onResume may post dataResult.
     */
    private boolean dataLoaded;
    /**
     * Last downloaded bytes; emptied after a successful upload so that onResume does not send them
     * twice.
     */
    private ArrayList<Byte> dataResult;
    /**
     * Context of the inflated view, used for dialogs, the BLE downloader, file paths and Volley
     * queues.
     */
    private Context parentContext;
    /**
     * True between onStart and onStop; the timeout tick and onDataLoaded only touch the UI while
     * it holds.
     */
    private boolean isActive;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // ApiHelper is set up with the activity before the subscription requests below, whose
        // headers read ApiHelper's username and password.
        ApiHelper.setupContext(getActivity());
        // All flags and the buffer are reset here, so that a redirect to a new instance or a
        // re-created view starts a read from scratch.
        cardFound=false;
        timePassed=false;
        downloading=false;
        dataLoaded=false;
        dataResult= new ArrayList<>();
        view = inflater.inflate(R.layout.select_device_type, container, false);
        parentContext=view.getContext();
        bluetoothProgressDialog = new MyProgressDialog(parentContext);
        SP = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Falls back to "-1" when no UserID is stored, and that value becomes part of the request
        // path, for example /api/user/latest_subscription/-1.
        String driverID=SP.getString("UserID","-1");
        getLatestSubscription(getContext(),driverID);
        String subExpires="2022-05-22 17:15:22";
        Helpers.greekDateFormat(subExpires);
        // parentContext was set from the view just above; inside, the method uses getContext() and
        // the inflated view.
        getLatestSubscriptionInfo(parentContext,driverID);

        running=false;
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        isActive=true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // A read in progress loses its dialog here; onResume shows it again if downloading is
        // still true.
        if(bluetoothProgressDialog!=null && bluetoothProgressDialog.isShowing()){
            bluetoothProgressDialog.dismissManually();
            System.out.println("stop dismiss");
        }
        isActive = false;
    }
    @Override
    public void onResume() {
        super.onResume();
        // The dialog is hidden first and shown again below only while a download is still running,
        // so a dialog left over from a finished or failed read does not come back.
        if(bluetoothProgressDialog!=null && bluetoothProgressDialog.isShowing()){
            bluetoothProgressDialog.hide();
        }
        // This is the upload that onDataLoaded skips while the fragment is inactive: bytes that
        // arrived while the screen was stopped are sent here once the network is available. A
        // successful post empties dataResult, so a later resume does not send them again.
        if(isNetworkAvailable()){
            if(dataResult.size()>0 && dataLoaded==true){
                postBinaryFile(dataResult,SP);
                final Dialog tachoCompleted=Helpers.customDialog(R.layout.tacho_reading_completed,getDeviceWidth(),getDeviceHeight()*2,getContext());
                tachoCompleted.show();
                tachoCompleted.setCancelable(true);
                tachoCompleted.setCanceledOnTouchOutside(true);
            }
        }
        if(downloading){
            bluetoothProgressDialog.show();
        }
        // Runs on every resume, so the button listeners are set again and the subscription and
        // battery checks use current values.
        checkAndRun();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private void checkAndRun(){
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        //If the subscription is not ok grey out the buttons
        if(!Helpers.subscriptionIsOK(SP)) {
            // Only the look changes in this branch; no listeners are set here, so listeners set on
            // an earlier resume stay in place.
            TextView warningText = (TextView) view.findViewById(R.id.tacho_reading_warning_driver);
            TextView moveDevice = (TextView) view.findViewById(R.id.dont_move_device_text);
            warningText.setAlpha(0.2f);
            moveDevice.setAlpha(0.2f);
            LinearLayout cardReaderLayout = (LinearLayout) view.findViewById(R.id.select_device_card_reader);
            LinearLayout usbLayout = (LinearLayout) view.findViewById(R.id.select_device_usb_cable);
            LinearLayout bluetoothLayout = (LinearLayout) view.findViewById(R.id.select_device_bluetooth);
            cardReaderLayout.setAlpha(0.2f);
            usbLayout.setAlpha(0.2f);
            bluetoothLayout.setAlpha(0.2f);
        } else {
            System.out.println("Tacho check subscription is OK");
            // 15 is passed as the battery threshold; when the check fails, the low-battery branch
            // at the end runs instead of wiring the buttons.
            if(appropriateBatteryLevel(15)) {
                try {
                    LinearLayout cardReaderLayout = (LinearLayout) view.findViewById(R.id.select_device_card_reader);
                } catch (Exception e){
                    Helpers.writeLogToFile(e.toString(),getContext());
                }

                LinearLayout readTachoUsingCardReaderBtn = (LinearLayout) view.findViewById(R.id.select_device_card_reader);
                LinearLayout readTachoUsingUSBCableBtn = (LinearLayout) view.findViewById(R.id.select_device_usb_cable);
                LinearLayout readTachoUsingBluetoothBtn = (LinearLayout) view.findViewById(R.id.select_device_bluetooth);
                // The card reader and USB choices differ only in the device type handed to
                // ReadTachoData: 0 for the card reader, 1 for the USB cable. Both replace the
                // content area and are added to the back stack, so Back returns here.
                readTachoUsingCardReaderBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.setCustomAnimations(
                                R.anim.enter, R.anim.exit,
                                R.anim.pop_enter, R.anim.pop_exit);
                        ReadTachoData readTachoData = new ReadTachoData();
                        readTachoData.setDeviceType(0);
                        transaction.replace(R.id.content_fragment, readTachoData);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                });
                readTachoUsingUSBCableBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.setCustomAnimations(
                                R.anim.enter, R.anim.exit,
                                R.anim.pop_enter, R.anim.pop_exit);
                        ReadTachoData readTachoData = new ReadTachoData();
                        readTachoData.setDeviceType(1);
                        transaction.replace(R.id.content_fragment, readTachoData);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                });
                // The Bluetooth read runs inside this screen. The progress dialog is shown first,
                // then closed again at once when the adapter is off, or kept open while a scan, a
                // timeout and a status listener run.
                readTachoUsingBluetoothBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        handlePermissions();
                        System.out.println("Permitted!2");
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        bluetoothProgressDialog.setTitle(getString(R.string.reading_from_tachograph));
                        bluetoothProgressDialog.setMessage(getString(R.string.dont_interrupt));
                        bluetoothProgressDialog.setCanceledOnTouchOutside(false);
                        bluetoothProgressDialog.setCancelable(false);
                        bluetoothProgressDialog.show();
                        if (bluetoothAdapter.isEnabled() == false) {
                            bluetoothProgressDialog.dismissManually();
                            System.out.println("not enabled ble dismiss");

                            System.out.println("Blueetooth is not enabled");
                            Toast.makeText(getContext(), R.string.bluetooth_not_enabled, Toast.LENGTH_LONG).show();
                        } else {
                            // A one-element array serves as a counter the anonymous listener can
                            // change, because captured locals must be effectively final. It grows
                            // on every status callback, not only on failures, so from the third
                            // callback on (1, 2, then 3 > 2) a DEVICENOTFOUND status while not
                            // downloading ends the read.
                            final int[] timesFailed = {0};
                            // The 30-second timeout starts with the scan.
                            Handler timeoutHandler = new Handler(Looper.getMainLooper());
                            // The handler only raises timePassed; the scheduler tick below acts on
                            // it, so the not-found handling can start up to about a second after
                            // the 30 s.
                            timeoutHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    timePassed=true;
                                }
                            }, 30000);
                            try {
                                DownloadTachoBLECompany downloadTachoBLE = new DownloadTachoBLECompany(parentContext);
                                // A single background thread ticks once a second, with no initial
                                // delay; the not-found dialog it triggers is posted to the main
                                // looper instead of being built on this thread.
                                ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                                scheduler.scheduleAtFixedRate (new Runnable () {
                                    public void run () {
                                        // The watch ends once the card is found or the screen is gone
                                        if(cardFound || getContext() == null){
                                            scheduler.shutdown();
                                        }
                                        //TimedOut
                                        if(isActive){
                                            if(timePassed && cardFound==false){
                                                if(bluetoothProgressDialog.isShowing()){
                                                    System.out.println("time passed dismiss");
                                                    bluetoothProgressDialog.dismissManually();
                                                }
                                                System.out.println("tIMEpASSEd");
                                                // The dialog comes up 500 ms after the progress
                                                // dialog closes, and stays hidden if data has
                                                // arrived in the meantime.
                                                Handler timePassedHandler = new Handler(Looper.getMainLooper());
                                                timePassedHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Code here will run in UI thread
                                                        final Dialog notFoundDialog = Helpers.customDialog(R.layout.device_not_found, getDeviceWidth(), getDeviceHeight()*2, parentContext);
                                                        if(dataLoaded==false){
                                                            notFoundDialog.show();
                                                        }
                                                        notFoundDialog.setCancelable(true);
                                                        ImageView btn = notFoundDialog.findViewById(R.id.status_image);
                                                        btn.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                notFoundDialog.dismiss();
                                                            }
                                                        });
                                                        notFoundDialog.setCanceledOnTouchOutside(false);
                                                    }
                                                }, 500);

                                                // Restarts this screen after 3000 ms with a fresh
                                                // instance, which resets all flags.
                                                redirectFragment(new SelectDeviceActivity(), 3000);
                                                // Shutting down after the first timeout stops
                                                // further ticks, so the not-found dialog and the
                                                // redirect happen once; a found card or a gone
                                                // screen ends the ticks above.
                                                scheduler.shutdown();
                                            }
                                        }
                                    }
                                }, 0, 1, TimeUnit.SECONDS);

                                // Status callbacks from the downloader; besides setting the flags,
                                // each one copies the new status into the downloader's status
                                // field.
                                downloadTachoBLE.setCustomObjectListener(new DownloadTachoBLECompany.MyCustomObjectListener() {
                                    public void onStatusChange(DownloadTachoBLECompany.Status newStatus, String extra) {
                                        System.out.println("outside: " + newStatus + " - " + extra);
                                        downloadTachoBLE.status = newStatus;
                                        if(newStatus== DownloadTachoBLECompany.Status.DOWNLOADING){
                                            downloading=true;
                                            // Reopens the progress dialog if an earlier step had
                                            // closed it, now that bytes are being transferred.
                                            if(!bluetoothProgressDialog.isShowing()) bluetoothProgressDialog.show();
                                        }
                                        if(newStatus== DownloadTachoBLECompany.Status.CARDFOUND){
                                            // Once this is set, the next scheduler tick shuts the
                                            // scheduler down, so the 30 s timeout no longer
                                            // applies.
                                            cardFound=true;
                                        }
                                        // A wrong card shows the not-found layout with the
                                        // wrong_card text instead. Closing that dialog restarts
                                        // the screen unless a download is under way.
                                        if(newStatus== DownloadTachoBLECompany.Status.GENERALERROR && extra.equals("wrong_card")){
                                            if(bluetoothProgressDialog.isShowing()){
                                                System.out.println("wrong card");
                                                System.out.println("wrong card dismiss");
                                                bluetoothProgressDialog.dismissManually();
                                            }
                                            final Dialog notFoundDialog = Helpers.customDialog(R.layout.device_not_found, getDeviceWidth(), getDeviceHeight()*2, getContext());
                                            TextView tachoStatusMessage = notFoundDialog.findViewById(R.id.device_message);
                                            tachoStatusMessage.setText(getString(R.string.wrong_card));
                                            if(dataLoaded==false){
                                                notFoundDialog.show();
                                            }
                                            notFoundDialog.setCancelable(true);
                                            ImageView btn = notFoundDialog.findViewById(R.id.status_image);
                                            btn.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    notFoundDialog.dismiss();
                                                    if(downloading==false){
                                                        redirectFragment(new SelectDeviceActivity(), 0);
                                                    }
                                                }
                                            });
                                            notFoundDialog.setCanceledOnTouchOutside(false);
                                        }
                                        // Only DEVICENOTFOUND reaches the dialog, and only while
                                        // the progress dialog is still showing, so a timeout or
                                        // wrong-card path that already closed it does not lead to
                                        // a second dialog here.
                                        if(++timesFailed[0] >2 && downloading==false){
                                            System.out.println("times failed: " + timesFailed[0]);
                                            if(newStatus== DownloadTachoBLECompany.Status.DEVICENOTFOUND){
                                                if(bluetoothProgressDialog.isShowing()){
                                                    System.out.println("times failed dismiss");
                                                    bluetoothProgressDialog.dismissManually();
                                                    final Dialog notFoundDialog = Helpers.customDialog(R.layout.device_not_found, getDeviceWidth(), getDeviceHeight()*2, getContext());
                                                    if(dataLoaded==false){
                                                        notFoundDialog.show();
                                                    }
                                                    notFoundDialog.setCancelable(true);
                                                    ImageView btn = notFoundDialog.findViewById(R.id.read_status_image);
                                                    btn.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            notFoundDialog.dismiss();
                                                            if(downloading==false){
                                                                redirectFragment(new SelectDeviceActivity(), 0);
                                                            }
                                                        }
                                                    });
                                                    notFoundDialog.setCanceledOnTouchOutside(false);
                                                }
                                            }
                                        }
                                    }
                                    // Runs when the full file has arrived. Clearing downloading
                                    // and setting dataLoaded first keeps any later not-found
                                    // dialog from being shown.
                                    public void onDataLoaded(ArrayList<Byte> data) {
                                        downloading=false;
                                        dataLoaded=true;
                                        dataResult=data;
                                        System.out.println("onDataLoaded");
                                        System.out.println("data loaded dismiss");
                                        bluetoothProgressDialog.dismissManually();
                                        // When the screen is stopped nothing is shown or posted
                                        // here; the bytes stay in dataResult with dataLoaded set,
                                        // and onResume posts them.
                                        if (isActive) {
                                            System.out.println("active");
                                            final Dialog tachoReadCompleted = Helpers.customDialog(R.layout.tacho_reading_completed, getDeviceWidth(), getDeviceHeight() * 2, getContext());
                                            tachoReadCompleted.show();
                                            tachoReadCompleted.setCancelable(true);
                                            tachoReadCompleted.setCanceledOnTouchOutside(true);

                                            //Debug
                                            File file = new File(getContext().getExternalFilesDir(null), "test.ddd");

                                            try (FileOutputStream stream = new FileOutputStream(file)) {
                                                // DownloadDriverCardUSB.toByteArray turns the Byte
                                                // list into the bytes written to the file; the same
                                                // list then goes to postBinaryFile.
                                                stream.write(DownloadDriverCardUSB.toByteArray((data)));
                                                stream.close();
                                            } catch (Exception e) {
                                                System.out.println("Cant write file");
                                                System.out.println(e);
                                            }
                                            postBinaryFile(data, SP);
                                        } else {
                                            System.out.println("inactive");
                                        }
                                    }
                                });
                                // The scan starts last, after the scheduler and the listener are
                                // in place.
                                downloadTachoBLE.startScan();
                            } catch (Exception e) {
                                System.out.println("exception dismiss");
                                bluetoothProgressDialog.dismissManually();
                                final Dialog notFoundDialog = Helpers.customDialog(R.layout.device_not_found, getDeviceWidth(), getDeviceHeight()*2, getContext());
                                if(dataLoaded==false){
                                    notFoundDialog.show();
                                }
                                notFoundDialog.setCancelable(true);
                                ImageView btn = notFoundDialog.findViewById(R.id.read_status_image);
                                btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        notFoundDialog.dismiss();
                                    }
                                });
                                notFoundDialog.setCanceledOnTouchOutside(false);
                            }
                        }
                    }
                });
            } else {
                // Reads the battery charge percentage and shows it in the dialog, so a capacity of
                // 12 gives "(12%)". The user cannot cancel the dialog; the timer below closes it.
                int progressPercent;
                Context ctx = this.getContext();
                final Dialog batteryLevelDialog = customDialog(R.layout.low_battery_dialog, -1, dpToPx(1300));
                BatteryManager bm = (BatteryManager)ctx.getSystemService(Context.BATTERY_SERVICE);
                progressPercent = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                TextView batteryPercentage = batteryLevelDialog.findViewById(R.id.low_battery_percentage);
                batteryPercentage.setText("("+progressPercent+"%)");
                batteryLevelDialog.setCancelable(false);
                batteryLevelDialog.show();

                final Timer t = new Timer();
                t.schedule(new TimerTask() {
                    public void run() {
                        batteryLevelDialog.dismiss(); // when the task active then close the dialog
                    }
                }, 4000); // after 4 seconds the task will be active.
            }
        }
    }

    //Post binary data to the api

    private void postBinaryFile(ArrayList<Byte> downBytes, SharedPreferences SP)
    {
        // Called from onDataLoaded and from onResume; each call builds a new request that runs
        // asynchronously on its own Volley queue.
        running = false;
        System.out.println("DOWNLOADED: " + downBytes.size());
        if(downBytes!=null) {
            // The upload URL is the stored api_url followed by the fixed path, so an api_url of X
            // gives X/api/user/backups/post_binary.
            String api_url = SecurePreferences.getStringValue(parentContext,"api_url","");
            String postUrl = api_url+"/api/user/backups/post_binary";
            StringRequest postRequest = new StringRequest(Request.Method.POST, postUrl,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {
                            // Emptying dataResult on success is what stops onResume from posting
                            // the same bytes again. The redirect home is queued 100 ms out, before
                            // the response is saved to OutputJSON.json in the app's external files
                            // directory.
                            dataResult= new ArrayList<>();
                            redirectFragment(new HomeActivityDriver(), 100);
                            try {
                                FileWriter myWriter = new FileWriter(new File(parentContext.getExternalFilesDir(null), "OutputJSON.json"));
                                myWriter.write(response);
                                myWriter.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Errors leave dataResult as it is, so a later onResume with network
                            // posts it again.
                            connectionError();
                        }
                    }
            ) {

                @Override
                public byte[] getBody() throws AuthFailureError {
                    // Unboxes the list into the raw request body; three downloaded bytes give a
                    // 3-byte array and a Data-Size header of "3".
                    byte[] byteArray = new byte[downBytes.size()];
                    int i = 0;
                    for (Byte b: downBytes)
                        byteArray[i++] = b;
                    return byteArray;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headersMap = new HashMap<String, String>();

                    // Basic auth: "username:password" is Base64-encoded with NO_WRAP, so the
                    // header value contains no line break.
                    String credentials = ApiHelper.getAPI_username()+":"+ApiHelper.getAPI_password();
                    String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    headersMap.put("Authorization", auth);
                    headersMap.put("Content-Type", "application/octet-stream");
                    // User-ID falls back to an empty string here, unlike the "-1" default in
                    // onCreateView.
                    headersMap.put("User-ID", SP.getString("UserID",""));
                    headersMap.put("Data-Size", String.valueOf(downBytes.size()));
                    return headersMap;
                }
            };
            // The timeout is 120 * 100 = 12,000 ms per attempt, with Volley's default retry count
            // and backoff multiplier.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(120 * 100,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The queue is stopped once its request is done, so that its threads end.
            RequestQueue queue = Volley.newRequestQueue(parentContext);
            queue.addRequestFinishedListener(request -> queue.stop());
            queue.add(postRequest);
        }
    }

    /**
     * Fetches the user's latest subscription and shows a progress dialog while the request runs.
     * On success it stores the returned info string under "status", and it shows the subscription
     * warning block when the helpers report no subscription or an expired one.
     */
    protected void getLatestSubscriptionInfo(Context ctx,String UserID){
        String api_url=SecurePreferences.getStringValue(getContext(),"api_url","");
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        Date date = new Date();
        // A SimpleDateFormat with no zone set formats in the device's default time zone; the value
        // is saved as CheckSubTimestamp when the request is sent, not when the answer comes back.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentUtcTime = sdf.format(date);
        final ProgressDialog progress = new ProgressDialog(getContext(),R.style.MyProgressDialog);
        progress.setTitle(getResources().getString(R.string.code_loading));
        progress.setMessage(getResources().getString(R.string.code_please_wait));
        progress.show();
        SP.edit().putString("CheckSubTimestamp",currentUtcTime).apply();
        final String api_get_latest_subscription_url = api_url+"/api/user/latest_subscription/"+UserID;
        JsonObjectRequest request_json = new JsonObjectRequest(Request.Method.GET, api_get_latest_subscription_url, null,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // Every outcome closes the progress dialog: here, in the catch below, and in
                    // the error listener.
                    if(progress.isShowing()) {
                        progress.dismiss();
                    }
                    // A response with no "info" field throws JSONException, which goes to the
                    // catch and leaves "status" unchanged.
                    String responseInfo=response.getString("info").toString();
                    LinearLayout receiveBackupWarningText = (LinearLayout) view.findViewById(R.id.receive_backup_warning_text);
                    Button buySubBtn = receiveBackupWarningText.findViewById(R.id.buy_subscription_warning_button);
                    // The buy button is wired on every successful response, whether or not the
                    // warning block is made visible.
                    buySubBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            redirectFragment(new SubscriptionPricingsActivity(),0);
                        }
                    });
                    // In this method the warning block is only ever made visible, never hidden
                    // again; this happens when there is no subscription or it has expired.
                    if(Helpers.hasNoSubscription(responseInfo) )
                    {
                        String string =getString(R.string.no_subscription);
                        receiveBackupWarningText.setVisibility(View.VISIBLE);
                    }
                    if(Helpers.subscriptionExpired(responseInfo)){
                        String string =getString(R.string.subscription_expired);
                        receiveBackupWarningText.setVisibility(View.VISIBLE);
                    }
                    if(Helpers.subscriptionExpiringSoon(responseInfo)){
                        String string =getString(R.string.subscription_expiring);
                    }
                    if(Helpers.subscriptionIsOK(responseInfo)){
                        String string =getString(R.string.next_subscription_warning_text);
                    }

                    // commit() writes synchronously, so the new status is stored before the next
                    // line reads it back.
                    SP.edit().putString("status",responseInfo).commit();
                    String status= SP.getString("status","");
                    if(status.equals("-1")|| status.equals("1") || status.equals("2") ) {
                        SP.getString("SubDialogOpen","");
                    }
                } catch (Exception e) {
                    if(progress.isShowing()) {
                        progress.dismiss();
                    }
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure only logs and closes the progress dialog; the saved
                // status stays as it was.
                System.out.println("V error: " + error.toString());
                if(progress.isShowing()) {
                    progress.dismiss();
                }
                error.printStackTrace();
            }
        })  {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  headers = new HashMap<String, String>();
                String credentials = ApiHelper.getAPI_username()+":"+ApiHelper.getAPI_password();
                String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };
        RequestQueue requestQueue1 = Volley.newRequestQueue(getContext());
        requestQueue1.addRequestFinishedListener(request -> requestQueue1.stop());
        requestQueue1.add(request_json);
    }

}
