/*
 * Runs a tachograph download over a USB cable from a fragment screen, saves the bytes to a local
 * file, uploads them to the configured API and shows the result. A tap on the read button starts a
 * background worker that sets up the cable downloader; the downloader reports status changes and
 * then the downloaded bytes through a listener. Those bytes go to disk and then into a Volley
 * POST, and the server's reply is pushed through a java.util.Observable to an Observer that
 * updates the views on the UI thread. The shared preference "tacho_reading" serves as a busy flag.
 * A read may start only while it holds "0", and both the refresh button and a successful upload
 * put "0" back.
 */
package gr.cytaza.tachograph.activities.tacho_read;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import gr.cytaza.tachograph.ApiHelper;
import gr.cytaza.tachograph.MyFragment;
import gr.cytaza.tachograph.R;
import gr.cytaza.tachograph.activities.tacho_read.cardreader.DownloadDriverCardUSB;
import gr.cytaza.tachograph.activities.tacho_read.usb_cable_reader.DownloadTachoVehCableUSBCP210x;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fragment holding the read screen; the views, the busy flag and the worker executor are shared
 * between the click handlers, the downloader listener and the progress observer.
 */
public class ReadTachoDataCompany extends MyFragment {

    private View rootView;
    private Context context;
    private ProgressDialog spinning_progress_dialog;
    private int spinstatus;

    private String userID;

    private TextView info;
    private ImageView status_image;
    private String return_message;

    ExecutorService executorService;
    private ReadTachoProgressObservable statusObservable;
    private ReadTachoProgressObserver statusObserver;

    private String actionText;
    private String message;

    private int dataSize;
    /**
     * Selects the reading path: only 1 (USB cable) starts any work, while 0, 2 and other values
     * make the read button do nothing; it must be set before onCreateView, since the refresh
     * button is wired from its value there.
     */
    private int deviceType = 0;

    private ScheduledThreadPoolExecutor executor;


    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }


    private DownloadTachoVehCableUSBCP210x downloadTachoVehCableUSBCP210x = null;
    private DownloadDriverCardUSB downloadDriverCardUSB = null;

    SharedPreferences SP;

    /**
     * Looks the icon up again on every call rather than relying on the cached field, so it works
     * whenever rootView is inflated.
     */
    private void setStatusImage(int image) {
        status_image = rootView.findViewById(R.id.tachograph_status_icon);
        status_image.setImageResource(image);
    }

    /**
     * Only stores the text; nothing is shown on screen from here.
     */
    private void setReturnMessage(String msg) {
        return_message = msg;
    }

    /**
     * Takes a string resource id, not literal text, and writes it to the result info view.
     */
    private void setInfo(int resource) {
        info = rootView.findViewById(R.id.read_tacho_result_info);
        info.setText(resource);
    }

    /**
     * Builds the loading dialog, inflates the layout, wires the observer to the observable and
     * attaches the read and refresh handlers; the handlers see the deviceType value current at
     * this moment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());
        spinning_progress_dialog = new ProgressDialog(getContext(), R.style.MyProgressDialog);
        spinning_progress_dialog.setTitle(getResources().getString(R.string.code_loading));
        spinning_progress_dialog.setMessage(getResources().getString(R.string.code_please_wait));

        rootView = inflater.inflate(R.layout.waiting_read_tacho, container, false);
        context = rootView.getContext();
        // Default shared preferences hold the "tacho_reading" busy flag read and written by the
        // click handlers and the observer.
        SP = PreferenceManager.getDefaultSharedPreferences(context);

        /*create event listener and observer*/
        try {
            // The observer must be registered before any download runs, because onDataLoaded and
            // the upload callbacks report progress only through this observable.
            statusObservable = new ReadTachoProgressObservable();
            statusObserver = new ReadTachoProgressObserver();
            statusObservable.addObserver(statusObserver);
        } catch (Exception e) {

        }

        status_image = rootView.findViewById(R.id.tachograph_status_icon);
        info = rootView.findViewById(R.id.read_tacho_result_info);

        // Declared final so the anonymous click listeners and the refresh handler can capture it.
        final Button tacho_read_button = rootView.findViewById(R.id.tacho_read_button);
        tacho_read_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deviceType == 0) {
                } else if (deviceType == 1) {
                    /*usb cable*/
                    if (SP.getString("tacho_reading", "").equals("0")) {
                        // A new single-thread executor is made per read and kept in the field, so
                        // the observer can shut down the one that ran the latest read.
                        executorService = Executors.newSingleThreadExecutor();
                        executorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                runUsbCableReader();
                            }
                        });
                    } else {
                        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity(), R.style.MyDialog);
                        final android.app.AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.setTitle("Already reading from tachograph");
                        alertDialog.setMessage("Wait until tachograph reading process is terminated");
                        alertDialog.setIcon(R.drawable.odobox_logo);
                        alertDialog.show();

                        // After 1.5 seconds on a one-thread scheduler, the screen is swapped for
                        // the device selection fragment; addToBackStack lets Back return here.
                        new ScheduledThreadPoolExecutor(1).schedule(new Runnable() {

                            @Override
                            public void run() {

                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                fragmentTransaction.replace(R.id.content_fragment, new SelectDeviceActivityCompany()).addToBackStack(null);
                                fragmentTransaction.commit();

                            }
                        }, 1500L, TimeUnit.MILLISECONDS);

                    }
                } else if (deviceType == 2) {
                }

            }
        });


        final Button tacho_refresh_button = rootView.findViewById(R.id.tacho_refresh_button);
        // Only the cable path gets a refresh handler, which clears a stuck busy flag by hand.
        if (deviceType == 1) {
            tacho_refresh_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // commit() writes the flag synchronously, so the next tap on read already sees
                    // "0".
                    SP.edit().putString("tacho_reading", "0").commit();

                    tacho_read_button.setEnabled(true);
                    tacho_read_button.setClickable(true);
                    tacho_read_button.setAlpha(1f);

                    tacho_refresh_button.setEnabled(false);
                    tacho_refresh_button.setClickable(false);
                    tacho_refresh_button.setAlpha(.2f);

                }
            });

        } else {
            // For other device types the button is made fully transparent; with no listener
            // attached, tapping it has no effect.
            tacho_refresh_button.setAlpha(0f);

        }

        return rootView;
    }

    /**
     * Runs on the executor's worker thread: it registers the status and data listener, waits two
     * seconds and then starts the download; the upload follows from inside onDataLoaded.
     */
    public void runUsbCableReader() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The user id defaults to "0" when none is stored and is later sent as the User-ID header.
        userID = prefs.getString("UserID", "0").toString();

        downloadTachoVehCableUSBCP210x = new DownloadTachoVehCableUSBCP210x(context);
        downloadTachoVehCableUSBCP210x.setCustomObjectListener(new DownloadTachoVehCableUSBCP210x.MyCustomObjectListener() {
            @Override
            public void onStatusChange(DownloadTachoVehCableUSBCP210x.Status status, String msg) {
                String result = "Status:" + status.toString() + " -Msg: " + msg;
                // Holds the raw status name at first; the branches below may overwrite it with a
                // lowercase word.
                return_message = status.toString();
                Log.d("MyFragment", result);

                // INITIALISE also matches the next test, so for it the message ends as
                // "downloading", not "initializing", and the dialog is shown once.
                if (status == DownloadTachoVehCableUSBCP210x.Status.INITIALISE) {
                    setReturnMessage("initializing");
                    spinning_progress_dialog.show();

                    System.out.println("cable :Downloading");
                }

                if (status == DownloadTachoVehCableUSBCP210x.Status.DOWNLOADING || status == DownloadTachoVehCableUSBCP210x.Status.INITIALISE) {
                    setReturnMessage("downloading");
                    System.out.println("cable :Downloading");
                }

                // Dismisses the dialog shown on INITIALISE.
                if (status == DownloadTachoVehCableUSBCP210x.Status.DOWNLOADED) {
                    spinning_progress_dialog.dismiss();
                    setReturnMessage("downloaded");
                    System.out.println("cable :Downloaded");
                }

                if (status == DownloadTachoVehCableUSBCP210x.Status.DEVICENOTFOUND) {
                    System.out.println("cable :Device not found");
                }
                if (status == DownloadTachoVehCableUSBCP210x.Status.PERMISSIONERROR) {
                    System.out.println("cable :Permission Error");
                }
                if (status == DownloadTachoVehCableUSBCP210x.Status.GENERALERROR) {
                }
                if (status == DownloadTachoVehCableUSBCP210x.Status.NOCARD) {
                    System.out.println("cable :No card");
                }
                if (status == DownloadTachoVehCableUSBCP210x.Status.WARNING) {
                    System.out.println("cable :Warning");
                }
            }

            @Override
            public void onDataLoaded(ArrayList<Byte> driverbytes) {

                // A null list means the read failed; then only a warning message is stored and no
                // file is written or sent.
                if (driverbytes != null) {
                    // The observer takes no action for "downloaded"; the screen changes only after
                    // the server answers.
                    statusObservable.changeProgress("downloaded");
                    // Kept in a field so getHeaders can send it as Data-Size; it equals the body
                    // length built in getBody.
                    dataSize = driverbytes.size();
                    Log.d("MyFragment", "Bytes received:" + driverbytes.size());
                    return_message = context.getResources().getString(R.string.tacho_status_downloaded) + driverbytes.size();

                    File path = context.getExternalFilesDir(null);
                    // Each read overwrites the same file in the app's external files directory.
                    File file = new File(path, "DemoFile.ddd");

                    try (FileOutputStream stream = new FileOutputStream(file)) {
                        stream.write(DownloadDriverCardUSB.toByteArray(driverbytes));
                    } catch (Exception e) {
                        // If the file cannot be written, the method returns here and the upload
                        // below is skipped.
                        return;
                    }

                } else {
                    Log.d("MyFragment", "ERROR: receiving data");
                    return_message = context.getResources().getString(R.string.tacho_status_warning);
                }

                if (driverbytes != null) {

                    // The endpoint is the stored api_url with the backup path added; an empty
                    // stored value leaves only the path.
                    String posturl = SecurePreferences.getStringValue(context, "api_url", "") + "/api/user/backups/post_binary";

                    StringRequest postRequest = new StringRequest(Request.Method.POST, posturl, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Fires the one progress state the observer acts on, before the reply
                            // is saved to disk.
                            statusObservable.changeProgress("data_converted_successfully");

                            FileWriter fileWriter = null;
                            try {

                                File path = context.getExternalFilesDir(null);
                                // The server's reply is written over a single fixed JSON file on
                                // each success.
                                File file = new File(path, "OutputJSON.json");
                                fileWriter = new FileWriter(file);
                                fileWriter.write(response);
                                fileWriter.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            try {
                                // Waits two seconds before the callback returns; a failed write
                                // above does not stop this wait.
                                TimeUnit.SECONDS.sleep(2);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Reported to the observer, whose branch for this state is empty, so
                            // the busy flag stays set until refresh is pressed.
                            statusObservable.changeProgress("json_receive_error");
                        }
                    }) {
                        // Volley calls this to get the request body: each boxed Byte is unboxed
                        // into a primitive array of equal length, so a list of 3 bytes gives
                        // byte[3] in the same order.
                        @Override
                        public byte[] getBody() throws AuthFailureError {
                            byte[] data = new byte[driverbytes.size()];
                            int count = 0;
                            for (byte item : driverbytes) {
                                data[count++] = item;
                            }
                            return data;
                        }

                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> headers = new HashMap<>();
                            // Basic auth joins username and password with a colon and
                            // Base64-encodes them; NO_WRAP keeps the result free of line breaks,
                            // which a header value cannot hold.
                            headers.put("Authorization", "Basic " + Base64.encodeToString((ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(), Base64.NO_WRAP));
                            headers.put("Content-Type", "application/octet-stream");
                            headers.put("User-ID", userID);
                            headers.put("Data-Size", String.valueOf(dataSize));
                            return headers;
                        }
                    };

                    // A new request queue is created for every upload.
                    // The queue is stopped once its request is done, so that its threads end.
                    RequestQueue queue = Volley.newRequestQueue(context);
                    queue.addRequestFinishedListener(request -> queue.stop());
                    queue.add(postRequest);
                }
            }

        });

        // The two-second pause runs before the download starts; any exception, an interrupt during
        // the pause included, is swallowed, and then no download starts.
        try {
            Thread.sleep(2000);
            downloadTachoVehCableUSBCP210x.StartDownloadDriverCard();

        } catch (Exception e) {

        }

    }

    /**
     * Each time the fragment starts, the stored mobile verification value, "0" when absent, is
     * passed to checkIfUserIsVerified.
     */
    @Override
    public void onStart() {
        super.onStart();

        Context ctx = getContext();
        /*check if user is verified by number*/
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String userVerifiedByNumber = prefs.getString("UserMobileVerified", "0").toString();
        checkIfUserIsVerified(userVerifiedByNumber);
    }

    /**
     * Bridges background callbacks to the UI: changeProgress may be called from any thread, and
     * the observer moves the work to the UI thread.
     */
    public class ReadTachoProgressObservable extends Observable {
        private String progress;

        public void changeProgress(String progress) {
            this.progress = progress;
            // java.util.Observable notifies observers only after setChanged, and notifyObservers
            // clears the flag again, so every call notifies exactly once.
            setChanged();
            notifyObservers(progress);
        }
    }

    private class ReadTachoProgressObserver implements Observer {
        private View view;

        public ReadTachoProgressObserver() {
        }

        /**
         * The argument is always the progress string from changeProgress; the view work is posted
         * to the UI thread because views may be touched only there.
         */
        @Override
        public void update(Observable o, Object arg) {
            final String progress = (String) arg;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    // Views are found again on each update rather than cached, using the rootView
                    // captured at creation.
                    TextView read_tacho_result = rootView.findViewById(R.id.read_tacho_result);
                    TextView read_tacho_result_info = rootView.findViewById(R.id.read_tacho_result_info);
                    ImageView tacho_status_image = rootView.findViewById(R.id.tachograph_status_icon);

                    final Button tacho_read_button = rootView.findViewById(R.id.tacho_read_button);
                    final Button tacho_refresh_button = rootView.findViewById(R.id.tacho_refresh_button);

                    if (progress.equals("initializing")) {

                    }

                    if (progress.equals("downloading")) {

                    }
                    if (progress.equals("downloaded")) {

                    }

                    if (progress.equals("device_not_found")) {

                    }

                    if (progress.equals("permission_error")) {

                    }

                    if (progress.equals("no_card")) {

                    }

                    if (progress.equals("general_error")) {

                    }
                    // The only state with effects: it shows the saved result, clears the busy flag
                    // and shuts down the worker executor.
                    if (progress.equals("data_converted_successfully")) {

                        read_tacho_result.setText(R.string.tacho_status_data_saved);
                        read_tacho_result_info.setText(R.string.tacho_status_info_data_saved);
                        tacho_status_image.setImageResource(R.drawable.database);

                        SP.edit().putString("tacho_reading", "0").commit();
                        // shutdown lets the running task finish but accepts no new ones; a later
                        // read makes a fresh executor in the click handler.
                        if(executorService!=null){
                            if (!executorService.isShutdown()){
                                executorService.shutdown();
                            }
                        }

                        tacho_read_button.setEnabled(true);
                        tacho_read_button.setClickable(true);
                        tacho_read_button.setAlpha(1f);

                        // The refresh button is dimmed only on the cable path, where it is
                        // visible.
                        if(deviceType==1){
                            tacho_refresh_button.setEnabled(false);
                            tacho_refresh_button.setClickable(false);
                            tacho_refresh_button.setAlpha(.2f);
                        }



                    }

                    if (progress.equals("json_receive_error")) {

                    }

                }
            });
        }
    }
}
