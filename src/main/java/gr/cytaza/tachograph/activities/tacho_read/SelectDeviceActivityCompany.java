/*
 * Lets a company user download tachograph data over a USB cable or a Bluetooth reader, and upload
 * the raw bytes to the backend. At view creation a server call fetches the latest subscription
 * info; its answer sets hasSubscription and calls checkAndRun, which enables the two device
 * buttons and attaches their download flows, or greys them out. Both flows end in onDataLoaded,
 * which stores the bytes and sets flags shared with the lifecycle methods. While the fragment is
 * started, the bytes are posted at once through postBinaryFile; otherwise onResume posts them
 * later. The dataLoaded flag hides any failure dialogs that arrive after a download has finished.
 */
package gr.cytaza.tachograph.activities.tacho_read;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import gr.cytaza.tachograph.activities.CompanyHome;
import gr.cytaza.tachograph.activities.SubscriptionPricingsActivity;
import gr.cytaza.tachograph.activities.tacho_read.ble.DownloadTachoBLECompany;
import gr.cytaza.tachograph.activities.tacho_read.ble.DownloadTachoVehCableUSBCP210x;
import gr.cytaza.tachograph.activities.tacho_read.cardreader.SelectDeviceActivity;
import gr.cytaza.tachograph.models.MyProgressDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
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
 * A fragment. Both download flows use the shared flags below to hand data and state to the
 * lifecycle callbacks, so those callbacks can finish an upload or show progress again after the
 * screen returns.
 */
public class SelectDeviceActivityCompany extends MyFragment {

    /**
     * Bytes from the last finished download. onDataLoaded replaces the list, and a successful
     * upload replaces it with an empty one. onResume resends only while it is non-empty and
     * dataLoaded is true.
     */
    private ArrayList<Byte> dataResult;
    /**
     * Built once in onCreateView and reused for every USB general error; the isShowing check
     * before it is shown keeps repeated errors from stacking dialogs.
     */
    private Dialog errorDialog;
    private View view;
    private Context parentContext;
    /**
     * Shared by the Bluetooth flow, its once-per-second watch task, onStop (which dismisses it)
     * and onResume (which hides it, then shows it again while downloading is true).
     */
    private MyProgressDialog bluetoothProgressDialog;
    /**
     * True between onStart and onStop. Each onDataLoaded uploads and shows the success dialog only
     * when this is true; otherwise the data waits for onResume.
     */
    private boolean isActive;
    private SharedPreferences SP;
    /**
     * hasSubscription is only ever set true, by the subscription response. running goes true on
     * USB INITIALISE or DOWNLOADING and false on errors or when an upload starts. timePassed flips
     * 15 s after view creation. downloading is set by either flow and cleared only when data
     * arrives.
     */
    private boolean hasSubscription, running,timePassed, downloading;
    /**
     * startReadingTime is reset each time checkAndRun enables the buttons, and endReadingTime when
     * an upload succeeds, so the logged duration runs from the last enabling, not from the tap.
     */
    private Date startReadingTime, endReadingTime;
    /**
     * Set true by either flow's onDataLoaded and never cleared in this class, so after the first
     * download every "device not found" or error dialog is built but not shown.
     */
    private boolean dataLoaded;
    /**
     * Set when the Bluetooth reader reports CARDFOUND; the watch task stops on its next tick once
     * this is true.
     */
    private boolean cardFound;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before getLatestSubscriptionInfo below, whose request headers read the credentials
        // from ApiHelper.
        ApiHelper.setupContext(getActivity());
        // Flags are reset for every new view, so the buttons stay disabled until the subscription
        // response sets hasSubscription and calls checkAndRun.
        hasSubscription = false;
        running = false;
        timePassed = false;
        downloading = false;
        dataResult = new ArrayList<>();
        cardFound = false;
        // Sized at the device width and twice the device height, like the other full-screen
        // dialogs here.
        errorDialog = Helpers.customDialog(R.layout.device_not_found, getDeviceWidth(), 2 * getDeviceHeight(), getContext());

        View view = inflater.inflate(R.layout.select_device_type_company, container, false);

        parentContext = view.getContext();
        // Created once per view; the Bluetooth flow only sets its title and message before each
        // show.
        bluetoothProgressDialog = new MyProgressDialog(parentContext);

        SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Falls back to "-1" when no user was stored; the value is used as the last path segment
        // of the subscription URL.
        String userID = SP.getString("UserID", "-1").toString();
        this.view = view;
        // Asynchronous; until the response arrives, hasSubscription stays false and any
        // checkAndRun call (such as the one from onResume) greys out the buttons.
        getLatestSubscriptionInfo(parentContext, userID);
        Handler handler = new Handler(Looper.getMainLooper());
        // Runs on the main looper after 15000 ms and only flips timePassed.
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        timePassed = true;
                    }
                },15000);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        isActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissed so no dialog stays attached to a stopped screen; onResume shows it again if a
        // download is still marked as running.
        if (this.bluetoothProgressDialog != null && this.bluetoothProgressDialog.isShowing()) {
            bluetoothProgressDialog.dismissManually();
        }
        isActive = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched again because the context can change between stop and resume.
        SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Hidden first so it is visible after resume only when the downloading check below shows
        // it.
        if(this.bluetoothProgressDialog != null){
            this.bluetoothProgressDialog.hide();
        }
        // Covers data that arrived while the fragment was stopped: onDataLoaded skipped the upload
        // because isActive was false, so the upload and the success dialog happen here. It needs
        // network, at least one byte and dataLoaded. A successful upload empties dataResult, so
        // later resumes do not send it again.
        if (isNetworkAvailable() && dataResult.size() > 0 && dataLoaded) {
            postBinaryFile(dataResult, SP);
            final Dialog successDialog = Helpers.customDialog(R.layout.tacho_reading_completed, getDeviceWidth(), 2 * getDeviceHeight(), getContext());
            successDialog.show();

            ImageView ok_image = successDialog.findViewById(R.id.read_status_image);
            successDialog.setCancelable(true);
            ok_image.setClickable(true);
            ok_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    successDialog.dismiss();
                    // After the user confirms, leaves for the company home screen.
                    redirectFragment(new CompanyHome(), 100);
                }
            });
            successDialog.setCanceledOnTouchOutside(false);
            successDialog.setCancelable(true);
        }
        // downloading is still true when a download started but has not delivered data, so the
        // progress dialog comes back.
        if(downloading){
            this.bluetoothProgressDialog.show();
        }


        // Re-evaluates subscription and battery on every resume and attaches the button listeners
        // again; setOnClickListener replaces the earlier ones instead of adding more.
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

    @Override
    public void updateExpirationInformation() {
        // Returns silently when offline: no progress dialog and no request.
        if (!isNetworkAvailable()) return;

        Log.d("login", "Login account function running!");
        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        final ProgressDialog progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
        progress.setTitle(getResources().getString(R.string.code_loading));
        progress.setMessage(getResources().getString(R.string.code_please_wait));
        progress.show();
        String apiURL = SecurePreferences.getStringValue(getContext(), "api_url", "");

        // The user id is the last path segment; when no id is stored it is empty and the URL ends
        // in a slash.
        String url = apiURL + "/api/user/expiration_info/" + SP.getString("UserID", "");

        JSONObject jsonBody = new JSONObject();
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.GET, url, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progress.dismiss();
                        try {

                            // Preferences are updated and the buttons re-evaluated only when count
                            // is exactly 1; any other count does nothing visible. A missing key or
                            // a failure inside the Helpers calls lands in the catch and shows a
                            // login-failure alert.
                            int count = response.getInt("count");
                            if (count == 1) {
                                Helpers.setDefaultsForBackup(response, SP);
                                Helpers.setDefaultsForSubscription(response, SP);
                                checkAndRun();
                            }
                        } catch (Exception ex) {
                            final AlertDialog alert = new AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                            alert.setTitle(getResources().getString(R.string.code_login_failure));
                            alert.setMessage(getResources().getString(R.string.code_insert_correct_info));
                            alert.setIcon(R.drawable.odobox_logo);
                            alert.show();

                            // The no-argument Handler binds to the calling thread's looper; Volley
                            // delivers responses on the main thread, so the alert is closed there
                            // after 2 s.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    alert.dismiss();
                                }
                            }, 2000);
                            ex.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The progress dialog is closed before the alert so the two do not overlap.
                progress.dismiss();
                // Display error message whenever an error occurs
                final AlertDialog alert2 = new AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                alert2.setTitle(getResources().getString(R.string.code_login_failure));
                alert2.setMessage(getResources().getString(R.string.code_error_network));
                alert2.setIcon(R.drawable.odobox_logo);
                alert2.show();

                // The network-error alert stays up for 3 s, a second longer than the parse-error
                // alert.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        alert2.dismiss();
                    }
                }, 3000);
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return Helpers.getCommonHeaders();
            }
        };

        // 20 s timeout and zero retries: a slow or failed call goes straight to the error
        // listener.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding the request to the queue
        // The queue is stopped once its request is done, so that its threads end.
        RequestQueue queue = Volley.newRequestQueue(getContext());
        queue.addRequestFinishedListener(request -> queue.stop());
        queue.add(postRequest);
    }

    /**
     * Has three outcomes. With no subscription, both buttons are dimmed and disabled. With a
     * subscription but a failed battery check, a low-battery dialog is shown. Otherwise both
     * buttons are enabled and given their download listeners. It is called from onResume, the
     * subscription response and updateExpirationInformation, so it must handle repeated calls.
     */
    private void checkAndRun() {
        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (hasSubscription) {
            // With threshold 25. When the check fails, the else branch reads and shows the actual
            // capacity instead of enabling the buttons.
            if (appropriateBatteryLevel(25)) {
                final LinearLayout USBTypeBtn = (LinearLayout) this.view.findViewById(R.id.select_device_usb_cable);
                final LinearLayout BluetoothTypeBtn = (LinearLayout) this.view.findViewById(R.id.select_device_bluetooth);

                // Alpha 1 and clickable undo the 0.2 alpha and disabled state that the
                // no-subscription branch sets.
                USBTypeBtn.setAlpha(1);
                USBTypeBtn.setClickable(true);

                BluetoothTypeBtn.setAlpha(1);
                BluetoothTypeBtn.setClickable(true);

                // Both times start equal; endReadingTime moves only when an upload succeeds.
                startReadingTime = Calendar.getInstance().getTime();
                endReadingTime = startReadingTime;

                USBTypeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new USB downloader for each tap, so its listener and Close belong to
                        // this one attempt.
                        final DownloadTachoVehCableUSBCP210x downloadTacho = new DownloadTachoVehCableUSBCP210x(getContext());
                        System.out.println("Selected USB");
                        final ProgressDialog progress = new ProgressDialog(getContext());
                        progress.setTitle(getString(R.string.reading_from_tachograph));
                        progress.setMessage(getString(R.string.code_please_wait));
                        progress.setCancelable(false);
                        progress.setCanceledOnTouchOutside(false);
                        // The progress dialog cannot be cancelled by back or an outside touch, so
                        // this button is the only way to stop: it closes the dialog and the USB
                        // download.
                        progress.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.code_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                progress.dismiss();
                                downloadTacho.Close();
                            }
                        });
                        progress.show();
                        downloadTacho.setCustomObjectListener(new DownloadTachoVehCableUSBCP210x.MyCustomObjectListener() {
                            @Override
                            public void onStatusChange(DownloadTachoVehCableUSBCP210x.Status newStatus, String message) {
                                System.out.println("Status: " + newStatus);
                                // DEVICENOTFOUND always closes the progress dialog. A
                                // "connection_lost" message gets a dialog of 400 by 1200 dp with a
                                // close button; any other message gets a full-size dialog closed
                                // by an outside touch. Neither is shown once dataLoaded is true.
                                if (newStatus.equals(DownloadTachoVehCableUSBCP210x.Status.DEVICENOTFOUND)) {
                                    progress.dismiss();
                                    if (message.equals("connection_lost")) {
                                        Dialog failDialog = Helpers.customDialog(R.layout.device_not_found, dpToPx(400), dpToPx(1200), getContext());
                                        if (!dataLoaded) {
                                            failDialog.show();
                                        }
                                        failDialog.setCancelable(true);
                                        ImageView closeDialogBtn = failDialog.findViewById(R.id.status_image);
                                        closeDialogBtn.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                failDialog.dismiss();
                                            }
                                        });

                                        failDialog.setCanceledOnTouchOutside(false);
                                    } else {
                                        Dialog failDialog = Helpers.customDialog(R.layout.device_not_found, getDeviceWidth(), 2 * getDeviceHeight(), getContext());
                                        if (!dataLoaded) {
                                            failDialog.show();
                                        }
                                        failDialog.setCancelable(true);
                                        failDialog.setCanceledOnTouchOutside(true);
                                    }
                                }

                                // downloading stays true until onDataLoaded. Because of this, the
                                // retry button below does not recreate the screen, and onResume
                                // shows the progress dialog again.
                                if (newStatus.equals(DownloadTachoVehCableUSBCP210x.Status.INITIALISE) || newStatus.equals(DownloadTachoVehCableUSBCP210x.Status.DOWNLOADING)) {
                                    running = true;
                                    downloading = true;
                                }
                                // Errors clear only running; downloading keeps its value, so a
                                // download that failed midway still blocks the retry redirect.
                                if (newStatus.equals(DownloadTachoVehCableUSBCP210x.Status.GENERALERROR)||newStatus.equals(DownloadTachoVehCableUSBCP210x.Status.PERMISSIONERROR)) {
                                    running = false;
                                }
                                if (newStatus.equals(DownloadTachoVehCableUSBCP210x.Status.GENERALERROR)) {
                                    System.out.println("G E N E R A L error - " + message);
                                    if (progress.isShowing())
                                        progress.dismiss();
                                    // Sent through runOnUiThread so the shared errorDialog is
                                    // touched only on the main thread, whichever thread reports
                                    // the status.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The text is always wrong_card, whatever message came
                                            // with the error; the isShowing guard means a second
                                            // GENERALERROR while the dialog is open changes
                                            // nothing.
                                            if (!errorDialog.isShowing()) {
                                                TextView message = errorDialog.findViewById(R.id.device_message);
                                                message.setText(getString(R.string.wrong_card));
                                                if (!dataLoaded) {
                                                    errorDialog.show();
                                                }
                                                errorDialog.setCancelable(true);
                                                ImageView retry_btn = errorDialog.findViewById(R.id.status_image);
                                                retry_btn.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        errorDialog.dismiss();
                                                        // The retry recreates this fragment from scratch,
                                                        // which fetches the subscription again, but only
                                                        // when no download had started.
                                                        if (!downloading) {
                                                            redirectFragment(new SelectDeviceActivityCompany(), 0);
                                                        }
                                                    }
                                                });
                                                errorDialog.setCanceledOnTouchOutside(false);
                                            }
                                        }
                                    });
                                }

                            }

                            @Override
                            public void onDataLoaded(ArrayList<Byte> resultData) {
                                // Flags and data are stored before the isActive check, so a
                                // stopped fragment still keeps everything onResume needs to
                                // upload.
                                downloading = false;
                                dataLoaded = true;
                                dataResult = resultData;
                                System.out.println("onDataLoaded");
                                if (progress != null)
                                    progress.dismiss();

                                // When stopped, only "inactive" is logged; the upload waits for
                                // onResume, which checks dataResult and dataLoaded.
                                if (isActive) {
                                    System.out.println("active");
                                    postBinaryFile(resultData, SP);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            final Dialog dialog2 = Helpers.customDialog(R.layout.tacho_reading_completed, getDeviceWidth(), 2 * getDeviceHeight(), getContext());
                                            dialog2.show();

                                            ImageView ok_image = dialog2.findViewById(R.id.read_status_image);
                                            dialog2.setCancelable(true);
                                            ok_image.setClickable(true);
                                            ok_image.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialog2.dismiss();
                                                    redirectFragment(new CompanyHome(), 100);
                                                }
                                            });
                                            dialog2.setCanceledOnTouchOutside(false);
                                        }
                                    });
                                } else {
                                    System.out.println("inactive");
                                }
                            }
                        });
                        // Starts the USB read; all further progress arrives through the listener
                        // set above.
                        downloadTacho.StartDownloadDriverCard();

                    }
                });


                BluetoothTypeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Called before the adapter check, so it runs even when Bluetooth turns
                        // out to be off.
                        handlePermissions();
                        // A one-element array so the anonymous listener can increment it. It
                        // counts every status callback, not only failures.
                        final int[] timesFailed = {0};
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        // With Bluetooth off, the user only gets a toast; no downloader, progress
                        // dialog or watch task is created.
                        if (!bluetoothAdapter.isEnabled()) {
                            System.out.println("Blueetooth is not enabled");
                            Toast.makeText(getContext(), R.string.bluetooth_not_enabled, Toast.LENGTH_LONG).show();
                        } else {
                            // Built with the view's context, not getContext(), like the progress
                            // dialog it reports to.
                            final DownloadTachoBLECompany downloadTachoBLE = new DownloadTachoBLECompany(parentContext);
                            bluetoothProgressDialog.setTitle(R.string.reading_from_tachograph);
                            bluetoothProgressDialog.setMessage(getString(R.string.dont_interrupt));
                            bluetoothProgressDialog.setCanceledOnTouchOutside(false);
                            bluetoothProgressDialog.setCancelable(false);
                            bluetoothProgressDialog.show();
                            // Uptime is used because it keeps counting while the app runs,
                            // whatever the wall-clock setting, so the 15 s limit below holds.
                            final long scanStart = SystemClock.uptimeMillis();
                            ScheduledExecutorService worker =
                                    Executors.newSingleThreadScheduledExecutor();

                            // Every second, show "device not found" once 15 s have passed since the tap without a card;
                            // the watch ends once the card is found or the screen is gone
                            worker.scheduleAtFixedRate(new Runnable() {

                                @Override
                                public void run() {
                                    // shutdown stops later ticks but lets this one finish, so the
                                    // checks below still run once. getContext() is null once the
                                    // fragment is detached.
                                    if(cardFound || getContext() == null){
                                        worker.shutdown();
                                    }
                                    // While the fragment is stopped no dialog is attempted, but
                                    // elapsed time still counts from scanStart, so after a long
                                    // pause the dialog appears on the first tick after resume.
                                    if(isActive){
                                        // Worked example: tap at uptime 100000 ms; the tick at
                                        // 115000 ms gives 15000 >= 15000, so the fallback fires
                                        // around the fifteenth tick.
                                        if(SystemClock.uptimeMillis() - scanStart >= 15000){
                                            if(!cardFound){
                                                // Acts only while the progress dialog is still up;
                                                // if an error dialog already closed it, this tick
                                                // does nothing more and the task keeps ticking until
                                                // cardFound or detachment.
                                                if(bluetoothProgressDialog.isShowing()){
                                                    bluetoothProgressDialog.dismissManually();
                                                    // The dialog is built through a main-looper Handler,
                                                    // 500 ms after the progress dialog closes, because
                                                    // this task runs on the executor's thread.
                                                    new Handler(Looper.getMainLooper()).postDelayed(
                                                            new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Dialog dialog = Helpers.customDialog(R.layout.device_not_found, getDeviceWidth(), 2 * getDeviceHeight(), parentContext);
                                                                    if (!dataLoaded) {
                                                                        dialog.show();
                                                                    }
                                                                    dialog.setCancelable(true);
                                                                    ImageView retry_btn = dialog.findViewById(R.id.status_image);
                                                                    retry_btn.setOnClickListener(new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View view) {
                                                                            dialog.dismiss();
                                                                            // Retry replaces the screen with a fresh instance,
                                                                            // which starts again from the subscription check.
                                                                            redirectFragment(new SelectDeviceActivityCompany(), 0);
                                                                        }
                                                                    });
                                                                    dialog.setCanceledOnTouchOutside(false);
                                                                }
                                                            },500);
                                                    // Shut down right after the fallback dialog is
                                                    // queued, so it appears once per tap.
                                                    worker.shutdown();
                                                }
                                            }
                                        }
                                    }
                                }
                            }, 0, 1, TimeUnit.SECONDS);

                            // Status and data callbacks for this one Bluetooth attempt; they share
                            // timesFailed and the progress dialog with the watch task.
                            downloadTachoBLE.setCustomObjectListener(new DownloadTachoBLECompany.MyCustomObjectListener() {
                                @Override
                                public void onStatusChange(DownloadTachoBLECompany.Status newStatus, String message) {
                                    // Mirrors the latest status onto the downloader's status
                                    // field.
                                    downloadTachoBLE.status = newStatus;
                                    if(newStatus == DownloadTachoBLECompany.Status.DOWNLOADING){
                                        downloading = true;
                                    }
                                    // The only place cardFound is set; the watch task checks it
                                    // once a second and stops.
                                    if(newStatus == DownloadTachoBLECompany.Status.CARDFOUND){
                                        cardFound = true;
                                    }
                                    if (newStatus == DownloadTachoBLECompany.Status.GENERALERROR) {
                                        // Only a GENERALERROR carrying "wrong_card" produces a
                                        // dialog; other general errors fall through to the counter
                                        // below with nothing shown.
                                        if (message.equals("wrong_card")) {
                                            System.out.println("Wrong card");
                                            if(bluetoothProgressDialog.isShowing()){
                                                bluetoothProgressDialog.dismissManually();
                                            }
                                            Dialog failDialog = Helpers.customDialog(R.layout.device_not_found, getDeviceWidth(), 2 * getDeviceHeight(), getContext());
                                            TextView message1 = failDialog.findViewById(R.id.device_message);
                                            message1.setText(getString(R.string.wrong_card));
                                            if (!dataLoaded) {
                                                failDialog.show();
                                            }
                                            failDialog.setCancelable(true);
                                            ImageView retry_btn = failDialog.findViewById(R.id.status_image);
                                            retry_btn.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    failDialog.dismiss();
                                                    if (!downloading) {
                                                        redirectFragment(new SelectDeviceActivityCompany(), 0);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                    // Worked example: statuses INITIALISE, CARDFOUND, then
                                    // DEVICENOTFOUND give count 3 > 2, so the third callback may
                                    // show the not-found dialog; DEVICENOTFOUND as the first or
                                    // second callback is ignored.
                                    timesFailed[0]++;
                                    System.out.println("Times failed: " + String.valueOf(timesFailed[0]));
                                    // Also needs downloading to be false: once DOWNLOADING was
                                    // reported, later DEVICENOTFOUND statuses show nothing until
                                    // data arrives.
                                    if (timesFailed[0] > 2 && !downloading && newStatus == DownloadTachoBLECompany.Status.DEVICENOTFOUND) {
                                        if (message.equals("connection_lost")) {
                                            // Tied to the progress dialog still showing, so only
                                            // the first qualifying DEVICENOTFOUND produces a
                                            // dialog; the dialog itself only closes when tapped.
                                            if(bluetoothProgressDialog.isShowing()){
                                                bluetoothProgressDialog.dismissManually();
                                                Dialog failDialog = Helpers.customDialog(R.layout.device_not_found, getDeviceWidth(), 2 * getDeviceHeight(), getContext());
                                                TextView message1 = failDialog.findViewById(R.id.device_message);
                                                message1.setText(getString(R.string.device_connection_lost));
                                                ImageView retry_btn = failDialog.findViewById(R.id.status_image);
                                                retry_btn.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        failDialog.dismiss();
                                                    }
                                                });
                                                if (!dataLoaded) {
                                                    failDialog.show();
                                                }
                                                failDialog.setCancelable(true);
                                                failDialog.setCanceledOnTouchOutside(false);
                                            }
                                        } else {
                                            // Same guard as above; this dialog for other messages
                                            // can also be closed by an outside touch.
                                            if(bluetoothProgressDialog.isShowing()){
                                                bluetoothProgressDialog.dismissManually();
                                            Dialog dialog = Helpers.customDialog(R.layout.device_not_found, getDeviceWidth(), 2 * getDeviceHeight(), getContext());
                                            if (!dataLoaded) {
                                                dialog.show();
                                            }
                                            dialog.setCancelable(true);
                                            dialog.setCanceledOnTouchOutside(true);
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onDataLoaded(ArrayList<Byte> resultData) {
                                    // Same handover as the USB onDataLoaded: flags and bytes
                                    // first, so a stopped fragment can finish in onResume.
                                    downloading = false;
                                    dataLoaded = true;
                                    dataResult = resultData;
                                    System.out.println("onDataLoaded");
                                    if (bluetoothProgressDialog != null)
                                        bluetoothProgressDialog.dismissManually();

                                    // Unlike the USB flow, the success dialog is shown directly,
                                    // not through runOnUiThread, and the upload is queued after
                                    // the dialog.
                                    if (isActive) {
                                        System.out.println("active");
                                        final Dialog dialog2 = Helpers.customDialog(R.layout.tacho_reading_completed, getDeviceWidth(), 2 * getDeviceHeight(), getContext());
                                        dialog2.show();

                                        ImageView ok_image = dialog2.findViewById(R.id.read_status_image);
                                        ok_image.setClickable(true);
                                        ok_image.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog2.dismiss();
                                                redirectFragment(new CompanyHome(), 100);
                                            }
                                        });
                                        dialog2.setCancelable(true);
                                        dialog2.setCanceledOnTouchOutside(true);
                                        postBinaryFile(resultData, SP);
                                    } else {
                                        System.out.println("inactive");
                                    }
                                }
                            });
                            downloadTachoBLE.startScan();
                        }
                    }
                });

            } else {
                // Width -1 and 1300 dp height go to the parent's customDialog.
                final Dialog lowBatteryDialog = customDialog(R.layout.low_battery_dialog, -1, dpToPx(1300));
                BatteryManager bm = (BatteryManager) getContext().getSystemService(Context.BATTERY_SERVICE);
                // BATTERY_PROPERTY_CAPACITY is the remaining charge as an integer percentage,
                // shown as "(NN%)".
                int batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                TextView percentage = lowBatteryDialog.findViewById(R.id.low_battery_percentage);
                percentage.setText("(" + batLevel + "%)");
                lowBatteryDialog.setCancelable(true);
                lowBatteryDialog.show();
                // Closes the dialog after 4000 ms even if the user did not; setCancelable lets it
                // be closed earlier.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        lowBatteryDialog.dismiss();
                    }
                }, 4000);
            }
        } else {
            // No subscription: both buttons are dimmed to 20% and made non-clickable. Listeners
            // that an earlier call attached are left in place.
            final LinearLayout USBTypeBtn = (LinearLayout) this.view.findViewById(R.id.select_device_usb_cable);
            final LinearLayout BluetoothTypeBtn = (LinearLayout) this.view.findViewById(R.id.select_device_bluetooth);

            USBTypeBtn.setAlpha((float) 0.2);
            USBTypeBtn.setClickable(false);

            BluetoothTypeBtn.setAlpha((float) 0.2);
            BluetoothTypeBtn.setClickable(false);

        }
    }

    /**
     * Clears running at once, then queues one POST of the raw bytes. On success it empties
     * dataResult, logs the read duration and writes the response body to OutputJSON.json in the
     * app's external files directory. On failure it calls connectionError. Called from both
     * onDataLoaded paths and from onResume.
     */
    private void postBinaryFile(final ArrayList<Byte> data, SharedPreferences SP) {
        running = false;
        System.out.println("DOWNLOADED: " + data.size());
        if (data != null) {
            String apiURL = SecurePreferences.getStringValue(parentContext, "api_url", "");
            String url = apiURL + "/api/user/backups/post_binary";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Replaced with an empty list only after the server accepts the
                            // upload, so a failed upload leaves the bytes for the next onResume to
                            // resend.
                            dataResult = new ArrayList<>();
                            endReadingTime = Calendar.getInstance().getTime();
                            // Only the time of day is formatted, so the duration ignores the date
                            // and is computed by Helpers.dateDifference from the two strings.
                            SimpleDateFormat df = new SimpleDateFormat("H:m:s");

                            Log.i("reading-time", Arrays.toString(Helpers.dateDifference(df.format(startReadingTime), df.format(endReadingTime), "HH:mm:ss")));
                            try {
                                FileWriter file = null;
                                // Overwrites the same file on every successful upload, so it holds
                                // only the last response.
                                file = new FileWriter(new File(parentContext.getExternalFilesDir(null), "OutputJSON.json"));
                                file.write(response);
                                file.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("-network", error.toString());
                            connectionError();
                        }
                    }) {
                @Override
                public byte[] getBody() throws AuthFailureError {
                    // Unboxes the bytes into a primitive array in list order; its length equals
                    // the Data-Size header below.
                    byte[] dstArr = new byte[data.size()];
                    int dstIndex = 0;
                    for (Byte item : data) {
                        dstArr[dstIndex] = item;
                        dstIndex++;
                    }
                    return dstArr;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    String credentials = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
                    // Basic auth: "username:password" in Base64 with NO_WRAP so the header value
                    // stays on one line.
                    String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    headers.put("Authorization", auth);
                    headers.put("Content-Type", "application/octet-stream");
                    // Identifies the uploading user; empty when no UserID is stored.
                    headers.put("User-ID", SP.getString("UserID",""));
                    headers.put("Data-Size", String.valueOf(data.size()));
                    return headers;
                }
            };
            // 120 s timeout with one retry. With the default multiplier of 1, Volley raises the
            // timeout by itself on retry, so the second try waits up to 240 s.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(
                    120000,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // A new queue per upload, stopped by the listener once the request finishes, so its
            // threads end.
            RequestQueue queue = Volley.newRequestQueue(parentContext);
            queue.addRequestFinishedListener(request -> queue.stop());
            queue.add(postRequest);
        }
    }

    /**
     * Records when the check was made, shows a progress dialog and fetches the subscription status
     * string. The response shows the buy-subscription warning or sets hasSubscription, then calls
     * checkAndRun and stores the status. A failed or unreadable response leaves hasSubscription
     * false, so the device buttons stay disabled.
     */
    protected void getLatestSubscriptionInfo(Context context, String userID) {
        String apiURL = SecurePreferences.getStringValue(getContext(), "api_url", "");
        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        Date currentTime = new Date();
        // The stored timestamp uses the device's local time zone in "yyyy-MM-dd HH:mm:ss".
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String cTime = df.format(currentTime);
        final ProgressDialog progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
        progress.setTitle(getResources().getString(R.string.code_loading));
        progress.setMessage(getResources().getString(R.string.code_please_wait));
        progress.show();
        // Saved before the request is sent, so the timestamp moves even when the request fails.
        SP.edit().putString("CheckSubTimestamp", cTime).apply();
        String url = apiURL + "/api/user/latest_subscription/" + userID;
        JsonObjectRequest jsonObject = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (progress.isShowing()) progress.dismiss();
                    String info = response.getString("info").toString();
                    // The warning block and its button come from the fragment's view; the button
                    // always leads to the pricing screen, while the block is made visible only for
                    // no or expired subscriptions.
                    LinearLayout receive_backup_warning_message = (LinearLayout) view.findViewById(R.id.receive_backup_warning_text);
                    Button proceedToSubPricingBtn = (Button) receive_backup_warning_message.findViewById(R.id.buy_subscription_warning_button);
                    proceedToSubPricingBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            redirectFragment(new SubscriptionPricingsActivity(), 0);
                        }
                    });
                    // The four checks run one after another on the same info string; only
                    // "expiring soon" and "OK" enable downloads.
                    if (Helpers.hasNoSubscription(info)) {
                        String text = getString(R.string.no_subscription);
                        receive_backup_warning_message.setVisibility(View.VISIBLE);
                    }
                    if (Helpers.subscriptionExpired(info)) {
                        String text = getString(R.string.subscription_expired);
                        receive_backup_warning_message.setVisibility(View.VISIBLE);
                    }
                    if (Helpers.subscriptionExpiringSoon(info)) {
                        String text = getString(R.string.subscription_expiring);
                        hasSubscription = true;
                    }
                    if (Helpers.subscriptionIsOK(info)) {
                        String text = getString(R.string.next_subscription_warning_text);
                        hasSubscription = true;
                    }
                    // Runs before the status is saved, with hasSubscription already final for this
                    // response.
                    checkAndRun();
                    // commit writes synchronously, so the read on the next line sees the new
                    // value.
                    SP.edit().putString("status", info).commit();

                    String currentInfo = SP.getString("status", "");
                    if (currentInfo.equals("-1") || currentInfo.equals("1") || currentInfo.equals("2")) {
                        String dialogOpen = SP.getString("SubDialogOpen", "");
                    }


                } catch (Exception e) {
                    // Any exception, such as a missing "info" key, only closes the progress
                    // dialog; hasSubscription stays false and checkAndRun is not called.
                    if (progress.isShowing()) progress.dismiss();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are logged and the progress dialog closed; nothing retries, so
                // the buttons stay as the last checkAndRun left them.
                System.out.println("V error: " + error.toString());
                if (progress.isShowing()) progress.dismiss();
                error.printStackTrace();
            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String credentials = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
                String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                // Sends a JSON content type with Basic auth on a body-less GET, unlike the
                // expiration request, which uses Helpers.getCommonHeaders.
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };
        // Adding the request to the queue
        RequestQueue queue = Volley.newRequestQueue(getContext());
        // Stopped once its single request finishes, as in the other requests in this class.
        queue.addRequestFinishedListener(request -> queue.stop());
        queue.add(jsonObject);
    }

}
