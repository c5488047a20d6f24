/*
 * Downloads tachograph data from either a driver-card reader or a USB cable reader, shows the
 * read's progress, and uploads the raw bytes to a backup API. The read button calls runCardReader
 * or runUsbCableReader, depending on deviceType. Each one creates a downloader whose listener
 * turns status changes into progress keys and sends them through ReadTachoProgressObservable.
 * ReadTachoProgressObserver then updates the views and the "tacho_reading" preference on the UI
 * thread. Delivered bytes are kept in dataResult and posted by postBinaryFile right away while the
 * fragment is active, or later from onResume. A successful post empties dataResult and redirects
 * to HomeActivityDriver.
 */
package gr.cytaza.tachograph.activities.tacho_read.cardreader;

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

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import gr.cytaza.tachograph.ApiHelper;
import gr.cytaza.tachograph.Helpers;
import gr.cytaza.tachograph.MyFragment;
import gr.cytaza.tachograph.R;
import gr.cytaza.tachograph.activities.HomeActivityDriver;
import gr.cytaza.tachograph.activities.tacho_read.usb_cable_reader.DownloadTachoCableUSBCP210x;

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
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ReadTachoData extends MyFragment {
    private View rootView;
    private Context context;
    /**
     * 0 makes the read button use the card reader and 1 the USB cable reader; any other value
     * makes the button do nothing. It must be set before onCreateView, which reads it once to
     * decide whether the cancel button gets a listener at all.
     */
    private int deviceType;
    private String userID;
    private String actionText;

    private ReadTachoProgressObservable statusObservable;
    private ReadTachoProgressObserver statusObserver;
    private TextView info;
    private ScheduledThreadPoolExecutor executor;

    public int getDeviceType() {
        return this.deviceType;
    }

    private Context parentContext;
    ExecutorService executorService;
    /**
     * True from onStart or onResume until onStop. onDataLoaded posts at once only while it is
     * true; otherwise the bytes wait in dataResult until onResume.
     */
    private boolean isActive;


    private int dataSize;
    private String returnMessage;
    SharedPreferences SP;
   /**
    * Set by both onDataLoaded callbacks and cleared only in onCreateView. Together with a
    * non-empty dataResult, it gates the upload in onResume.
    */
   private boolean dataLoaded;
    private boolean reading;
    private boolean errorOccurred;
    private ImageView statusImage;
    private int spinStatus;
    private DownloadTachoCableUSBCP210x downloadTachoCableUSBCP210x = null;
    private DownloadDriverCardUSB downloadDriverCardUSB = null;
    /**
     * Holds the last bytes a reader delivered. It becomes null if a reader delivers null, which is
     * why onResume checks for null. A successful upload replaces it with an empty list.
     */
    private ArrayList<Byte> dataResult;

    @Override
    public void onStop() {
        super.onStop();
        // Marks the fragment inactive, so a read that finishes while it is stopped is kept for
        // onResume instead of being posted.
        isActive = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
        errorOccurred = false;
        System.out.println("onResume");
        System.out.println(isNetworkAvailable());
        System.out.println(dataResult == null ? 0 : dataResult.size());
        System.out.println(dataLoaded);

        Log.d("error occ", String.valueOf(errorOccurred));
        // Uploads data that arrived while the fragment was stopped, since onDataLoaded only posts
        // while isActive. A successful post replaces dataResult with an empty list, so the same
        // bytes are not sent again on the next resume. A read that delivered null leaves nothing
        // to send.
        if (isNetworkAvailable() && dataResult != null && dataResult.size() > 0  && dataLoaded) {

            postBinaryFile(dataResult, SP);
        }

        if (errorOccurred) {
            statusObservable.changeProgress("general_error");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        isActive = true;
    }

    public void setDeviceType(int type) {
        this.deviceType = type;
    }

    private void setStatusImage(int imageResourceID) {
        statusImage = rootView.findViewById(R.id.tachograph_status_icon);
        statusImage.setImageResource(imageResourceID);
    }

    private void setReturnMessage(String message) {
        this.returnMessage = message;
    }

    private void setInfo(int infoResourceID) {
        info = rootView.findViewById(R.id.read_tacho_result_info);
        info.setText(infoResourceID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // postBinaryFile uses this context for the API URL, the request queue and the saved
        // response file.
        this.parentContext = getContext();
        ApiHelper.setupContext(getActivity());
        // These flags and the empty dataResult reset on every view creation, so a new view starts
        // with no pending upload.
        isActive = false;
        dataLoaded = false;
        reading = false;

        dataResult = new ArrayList<>();


        rootView = inflater.inflate(R.layout.waiting_read_tacho, container, false);
        context = rootView.getContext();

        // This preference instance is shared by the observer, which writes "tacho_reading", and by
        // the upload headers, which read "UserID".
        SP = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            // The observer is registered here, before any button can start a read, because both
            // reader listeners call changeProgress on statusObservable.
            statusObservable = new ReadTachoProgressObservable();
            statusObserver = new ReadTachoProgressObserver();
            statusObservable.addObserver(statusObserver);
        } catch (Exception e) {
            Log.d("Observable", "EXCEPTION");
        }

        statusImage = rootView.findViewById(R.id.tachograph_status_icon);
        info = rootView.findViewById(R.id.read_tacho_result_info);

        Button readButton = rootView.findViewById(R.id.tacho_read_button);
        Button refreshButton = rootView.findViewById(R.id.tacho_refresh_button);
        // Cancel starts disabled and faded to 0.2. It becomes usable only through a cable read
        // click or through the observer during "initializing" or "downloading".
        refreshButton.setEnabled(false);
        refreshButton.setAlpha(0.2f);

        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 = card reader, 1 = USB cable reader
                if (ReadTachoData.this.deviceType == 0) {
                    runCardReader();

                } else if(ReadTachoData.this.deviceType == 1) {
                    System.out.println("OK");
                    // For the cable reader, cancel is enabled at click time, before any status
                    // arrives, so a read that never reports a status can still be stopped.
                    refreshButton.setEnabled(true);
                    refreshButton.setAlpha(1f);
                    runUsbCableReader();
                } else {

                }
            }
        });

        // deviceType is read only here, so changing it after the view exists does not add or
        // remove the cancel listener.
        if (deviceType == 1) {
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel clears the "tacho_reading" flag and stops the cable reader if one was
                    // created. It then returns the buttons to their idle look: read at full
                    // opacity, cancel disabled at 0.2.
                    SP.edit().putString("tacho_reading","0").commit();
                    System.out.println("cancel clicked!");
                    if (ReadTachoData.this.downloadTachoCableUSBCP210x !=null) {
                        ReadTachoData.this.downloadTachoCableUSBCP210x.stopReading();

                    }
                    readButton.setEnabled(true);
                    readButton.setClickable(true);
                    readButton.setAlpha(1f);
                    refreshButton.setEnabled(false);
                    refreshButton.setClickable(false);
                    refreshButton.setAlpha(0.2f);

                }
            });
        } else {
            // An alpha of 0 hides the cancel button for the card reader, but the button still
            // takes its place in the layout.
            refreshButton.setAlpha(0f);
        }

        return  rootView;
    }


    public void runCardReader() {
        spinStatus = 0;

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        userID = SP.getString("UserID", "0");

        // Each click builds a new downloader. The listener is attached before
        // StartDownloadDriverCard runs, so the first status is not missed.
        downloadDriverCardUSB = new DownloadDriverCardUSB(context);
        downloadDriverCardUSB.setCustomObjectListener(new DownloadDriverCardUSB.MyCustomObjectListener() {
            @Override
            public void onStatusChange(DownloadDriverCardUSB.Status newStatus, String msg) {
                String status = "Status:" + newStatus.toString() + " -Msg: " + msg;
                // returnMessage first takes the enum name. The DOWNLOADING and DOWNLOADED branches
                // below then overwrite it with a lowercase key.
                returnMessage = newStatus.toString();
                Log.d("MyFragment", status);
                // The card reader has no separate initialising state: INITIALISE and DOWNLOADING
                // both show "downloading" and mark a read in progress.
                if( newStatus == DownloadDriverCardUSB.Status.DOWNLOADING || newStatus == DownloadDriverCardUSB.Status.INITIALISE) {
                    reading = true;
                    statusObservable.changeProgress("downloading");
                    setReturnMessage("downloading");
                    System.out.println("cable :Downloading");
                }

                if(newStatus == DownloadDriverCardUSB.Status.DOWNLOADED) {
                    setReturnMessage("downloaded");
                    statusObservable.changeProgress("downloaded");
                    System.out.println("cable :Downloaded");
                }

                // The observer shows the same device-not-found text for DEVICENOTFOUND,
                // PERMISSIONERROR and NOCARD, and re-enables the read button for each of them.
                if(newStatus == DownloadDriverCardUSB.Status.DEVICENOTFOUND ) {
                    statusObservable.changeProgress("device_not_found");
                    System.out.println("cable :Device not found");
                }

                if(newStatus == DownloadDriverCardUSB.Status.PERMISSIONERROR ) {
                    statusObservable.changeProgress("permission_error");
                    System.out.println("cable :Permission Error");
                }

                // The observer has no branch for "general_error" or "warning", so these two keys
                // leave the views as they are.
                if(newStatus == DownloadDriverCardUSB.Status.GENERALERROR ) {
                    statusObservable.changeProgress("general_error");
                }

                if(newStatus == DownloadDriverCardUSB.Status.NOCARD) {
                    statusObservable.changeProgress("no_card");
                    System.out.println("cable :No card");

                }

                if(newStatus == DownloadDriverCardUSB.Status.WARNING) {
                    statusObservable.changeProgress("warning");
                    System.out.println("cable :Warning");
                }
            }

            @Override
            public void onDataLoaded(ArrayList<Byte> data) {
                // postBinaryFile ignores null, so a null delivery while active only records
                // dataLoaded. A non-null list is posted at once while active.
                reading = false;
                dataLoaded = true;
                dataResult = data;
                System.out.println("onDataLoaded");

                System.out.println("data loaded dismiss");
                if (isActive) {
                    System.out.println("active");
                    postBinaryFile(data, SP);
                } else {
                    System.out.println("inactive");
                }

                // Unlike the cable path, the progress update and the local copy happen here
                // whether or not the fragment is active.
                if (data != null) {
                    statusObservable.changeProgress("downloaded");
                    executor = new ScheduledThreadPoolExecutor(1);
                    executor.scheduleAtFixedRate(new Runnable() {
                        public void run() {

                        }
                    }, 0, 500, TimeUnit.MILLISECONDS);

                    dataSize = data.size();
                    Log.d("MyFragment", "Bytes received:" + data.size());
                    // The status text is the downloaded string with the byte count appended; for
                    // example, 2048 bytes gives that string followed by "2048".
                    returnMessage = context.getResources().getString(R.string.tacho_status_downloaded) +  data.size();
                    // A local copy, DemoFile.ddd, goes into the app's external files directory and
                    // is overwritten on each read. toByteArray turns the boxed list into raw bytes
                    // first.
                    File sd = context.getExternalFilesDir(null);
                    File dest = new File(sd, "DemoFile.ddd");
                    try (FileOutputStream out = new FileOutputStream(dest)) {
                        out.write(DownloadDriverCardUSB.toByteArray(data));
                    } catch (Exception e) {
                    }
                } else {
                    Log.d("MyFragment", "ERROR: receiving data");
                    returnMessage = context.getResources().getString(R.string.tacho_status_warning);
                }
            }
        });
        downloadDriverCardUSB.StartDownloadDriverCard();
    }

    public void runUsbCableReader() {
        // Helpers.writeLogToFile records each step of the cable read in a log file alongside the
        // Logcat output.
        Helpers.writeLogToFile("run usb cable reader method started",context);

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        userID = SP.getString("UserID", "0");

        downloadTachoCableUSBCP210x  = new DownloadTachoCableUSBCP210x(context);
        downloadTachoCableUSBCP210x .setCustomObjectListener(new DownloadTachoCableUSBCP210x.MyCustomObjectListener() {
            @Override
            public void onStatusChange(DownloadTachoCableUSBCP210x.Status newStatus, String msg){
                Helpers.writeLogToFile("onStatusChange - new status = " + newStatus,context);
                String status = "Status:" + newStatus.toString() + " -Msg: " + msg;
                returnMessage = newStatus.toString();
                Log.d("MyFragment", status);
                Helpers.writeLogToFile(newStatus.toString(),context);
                // INITIALISE matches both this block and the next one, so observers receive
                // "initializing" and then "downloading", in that order.
                if(newStatus == DownloadTachoCableUSBCP210x.Status.INITIALISE) {
                    statusObservable.changeProgress("initializing");
                    setReturnMessage("initializing");
                    System.out.println("cable :Downloading");
                }

                if( newStatus == DownloadTachoCableUSBCP210x.Status.DOWNLOADING || newStatus == DownloadTachoCableUSBCP210x.Status.INITIALISE){
                    reading = true;
                    statusObservable.changeProgress("downloading");
                    setReturnMessage("downloading");
                    System.out.println("cable :Downloading");
                }


                if(newStatus == DownloadTachoCableUSBCP210x.Status.DOWNLOADED ) {
                    setReturnMessage("downloaded");
                    statusObservable.changeProgress("downloaded");
                    System.out.println("cable :Downloaded");
                }

                if(newStatus == DownloadTachoCableUSBCP210x.Status.DEVICENOTFOUND ) {
                    statusObservable.changeProgress("device_not_found");
                    System.out.println("cable :Device not found");
                }

                if(newStatus == DownloadTachoCableUSBCP210x.Status.PERMISSIONERROR ) {
                    statusObservable.changeProgress("permission_error");
                    System.out.println("cable :Permission Error");
                }

                if(newStatus == DownloadTachoCableUSBCP210x.Status.GENERALERROR ) {
                    statusObservable.changeProgress("general_error");
                }

                if(newStatus == DownloadTachoCableUSBCP210x.Status.NOCARD) {
                    statusObservable.changeProgress("no_card");
                    System.out.println("cable :No card");
                }

                if(newStatus == DownloadTachoCableUSBCP210x.Status.WARNING) {
                    statusObservable.changeProgress("warning");
                    System.out.println("cable :Warning");
                }
            }

            @Override
            public void onDataLoaded(ArrayList<Byte> data) {
                // Only these three assignments run when the fragment is inactive. In that case
                // there is no progress update and no local file; onResume later only posts the
                // stored bytes.
                reading = false;
                dataLoaded = true;
                dataResult = data;

                System.out.println("onDataLoaded");
                System.out.println("data loaded dismiss");
                if (isActive) {
                    // The post is sent before the progress update. Because postBinaryFile returns
                    // at once for null, the null branch below only sets the warning message.
                    postBinaryFile(data, SP);
                    if (data != null) {
                      statusObservable.changeProgress("downloaded");
                        dataSize = data.size();
                        Log.d("MyFragment", "Bytes received:" + data.size());
                        returnMessage = context.getResources().getString(R.string.tacho_status_downloaded) +  data.size();
                        File sd = context.getExternalFilesDir(null);
                        File dest = new File(sd, "DemoFile.ddd");
                        try (FileOutputStream out = new FileOutputStream(dest)) {
                            out.write(DownloadDriverCardUSB.toByteArray(data));
                        } catch (Exception e) {
                        }
                    } else {
                        Log.d("MyFragment", "ERROR: receiving data");
                        returnMessage = context.getResources().getString(R.string.tacho_status_warning);

                    }
                } else {
                    System.out.println("inactive");
                }
            }
        });

        try {
            // The download starts 2000 ms after the click. If the wait or the start throws, the
            // method ends without any status change.
            Thread.sleep(2000);
            downloadTachoCableUSBCP210x .StartDownloadDriverCard();
        }catch (Exception e){

        }
    }

    /**
     * Sends the bytes as an octet-stream POST to the backup endpoint under the stored api_url. It
     * does nothing for null data, and it reports the outcome only through statusObservable.
     */
    private void postBinaryFile(ArrayList<Byte> data, SharedPreferences SP) {
        // reading is cleared before the request is built, because the read itself has already
        // finished by the time data is posted.
        reading = false;
        if (data != null) {
            System.out.println("DOWNLOADED: " + data.size());
            String postUrl = SecurePreferences.getStringValue(parentContext, "api_url", "")+"/api/user/backups/post_binary";
            StringRequest postRequest = new StringRequest(Request.Method.POST, postUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // On success the bytes are dropped, so onResume will not send them
                            // again. The fragment then redirects after 100L, and the response body
                            // is written to OutputJSON.json, replacing any earlier copy.
                            spinStatus = -1;
                            statusObservable.changeProgress("data_converted_successfully");
                            dataResult = new ArrayList<>();
                            redirectFragment(new HomeActivityDriver(), 100L);
                            try {
                                File file = new File(parentContext.getExternalFilesDir(null),"OutputJSON.json");
                                FileWriter writer = new FileWriter(file);
                                writer.write(response);
                                writer.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On failure only the progress view changes. dataResult still holds
                            // the bytes, so the next onResume with network available posts them
                            // again.
                            statusObservable.changeProgress("json_receive_error");
                        }
                    }
            ) {
                @Override
                public byte[] getBody() throws com.android.volley.AuthFailureError {
                    // Unboxes the list into the request body; for example, a list of 3 Bytes
                    // becomes a byte[3] in the same order. data cannot be null here, because the
                    // outer method checks it.
                    byte[] dataBody = new byte[data.size()];
                    int i = 0;
                    for (Byte b: data) {
                        dataBody[i] = b; // Byte is unboxed to byte here
                        i++;
                    }
                    return dataBody;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // Basic auth sends "username:password" from ApiHelper, Base64-encoded with
                    // NO_WRAP so the header value has no line break.
                    String creds = String.format("%s:%s", ApiHelper.getAPI_username(), ApiHelper.getAPI_password());
                    String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

                    params.put("Authorization", auth);
                    params.put("Content-Type", "application/octet-stream");
                    // The server receives the user ID from the "UserID" preference and the byte
                    // count, for example "3" for the 3-byte body above, as separate headers.
                    params.put("User-ID", SP.getString("UserID", ""));
                    params.put("Data-Size", String.valueOf(data.size()));
                    return params;
                }
            };


            // Each attempt waits up to 120000 ms, which is 2 minutes, to suit large uploads.
            // Retries and backoff use Volley's default values.
            int socketTimeout = 120000;
            postRequest.setRetryPolicy(new DefaultRetryPolicy(
                    socketTimeout,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            // The queue is stopped once its request is done, so that its threads end.
            RequestQueue requestQueue = Volley.newRequestQueue(parentContext);
            requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
            requestQueue.add(postRequest);
        }
    }

    /**
     * Sends progress keys to the observer. setChanged must come before notifyObservers, because
     * java.util.Observable notifies only when the changed flag is set. That flag is cleared after
     * each notification, so repeating the same key still notifies again.
     */
    public class ReadTachoProgressObservable extends Observable {

        private String progress;
        public void changeProgress(String progress){
            this.progress = progress;
            setChanged();
            notifyObservers(progress);
        }

    }

    private class ReadTachoProgressObserver implements Observer {
        private View view;

        public ReadTachoProgressObserver() {

        }

        @Override
        public void update(Observable o, Object arg) {
            // arg is always the String key passed to changeProgress, which is why the cast is
            // used.
            final String result = (String) arg;
            // The views are changed inside runOnUiThread, so changeProgress may be called from any
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The views are looked up again on each update from the current rootView
                    // instead of being cached in the observer.
                    TextView resultText = rootView.findViewById(R.id.read_tacho_result);
                    TextView infoText = rootView.findViewById(R.id.read_tacho_result_info);
                    ImageView resultImage = rootView.findViewById(R.id.tachograph_status_icon);
                    Button read = rootView.findViewById(R.id.tacho_read_button);
                    Button cancel = rootView.findViewById(R.id.tacho_refresh_button);

                    if (result.equals("initializing")) {
                        // "tacho_reading" holds "1" while a read is under way and "0" after any
                        // end state or a cancel; commit writes it synchronously before the views
                        // change.
                        SP.edit().putString("tacho_reading","1").commit();
                        resultText.setText(R.string.tacho_status_initialise);
                        infoText.setText(R.string.tacho_status_info_initialise);
                        resultImage.setImageResource(R.drawable.read_data);
                        read.setEnabled(false);
                        read.setClickable(false);
                        read.setAlpha(0.2f);
                        // Only the cable reader has a usable cancel button. For the card reader it
                        // stays hidden.
                        if (ReadTachoData.this.deviceType == 1) {
                            cancel.setEnabled(true);
                            cancel.setClickable(true);
                            cancel.setAlpha(1f);
                        }
                    }

                    if (result.equals("downloading")) {
                        SP.edit().putString("tacho_reading","1").commit();
                        resultText.setText(R.string.tacho_status_downloading);
                        infoText.setText(R.string.tacho_status_info_downloading);
                        resultImage.setImageResource(R.drawable.read_data);
                        read.setEnabled(false);
                        read.setClickable(false);
                        read.setAlpha(0.2f);
                        if (ReadTachoData.this.deviceType == 1) {
                            cancel.setEnabled(true);
                            cancel.setClickable(true);
                            cancel.setAlpha(1f);
                        }
                    }

                    // "downloaded" leaves the read button disabled. The button is re-enabled only
                    // by the upload's success or failure key, or by an error key.
                    if (result.equals("downloaded")) {
                        SP.edit().putString("tacho_reading","0").commit();
                        resultText.setText(R.string.tacho_status_downloaded);
                        infoText.setText(R.string.tacho_status_info_downloaded);
                        resultImage.setImageResource(R.drawable.tick);
                        if (ReadTachoData.this.deviceType == 1) {
                            cancel.setEnabled(false);
                            cancel.setClickable(false);
                            cancel.setAlpha(0.2f);
                        }
                    }

                    if (result.equals("device_not_found") || result.equals("permission_error")||result.equals("no_card")) {
                        // errorOccurred is set on the UI thread here and reset by onResume.
                        errorOccurred = true;
                        resultText.setText(R.string.tacho_status_device_not_found);
                        infoText.setText(R.string.tacho_status_info_device_not_found);
                        resultImage.setImageResource(R.drawable.x_sign);

                        SP.edit().putString("tacho_reading","0").commit();
                        read.setEnabled(true);
                        read.setClickable(true);
                        read.setAlpha(1f);
                        if (ReadTachoData.this.deviceType == 1) {
                            cancel.setEnabled(false);
                            cancel.setClickable(false);
                            cancel.setAlpha(0.2f);
                        }
                    }

                    if(result.equals("data_converted_successfully")) {
                        // The upload succeeded. The saved-data view is shown, the reading flag is
                        // cleared, and the read button works again. The redirect requested in
                        // onResponse follows shortly after.
                        resultText.setText(R.string.tacho_status_data_saved);
                        infoText.setText(R.string.tacho_status_info_data_saved);
                        resultImage.setImageResource(R.drawable.database);
                        SP.edit().putString("tacho_reading","0").commit();
                        if (executorService != null) {
                            if (executorService.isShutdown()) {
                                executorService.shutdown();
                            }
                        }
                        read.setEnabled(true);
                        read.setClickable(true);
                        read.setAlpha(1f);
                        if (ReadTachoData.this.deviceType == 1) {
                            cancel.setEnabled(false);
                            cancel.setClickable(false);
                            cancel.setAlpha(0.2f);
                        }
                    }

                    if (result.equals("json_receive_error")) {
                        // The upload failed. The read button is re-enabled so the user can read
                        // again; the stored bytes also remain queued for onResume.
                        resultText.setText(R.string.tacho_status_json_receive_error);
                        infoText.setText(R.string.tacho_status_info_json_receive_error);
                        resultImage.setImageResource(R.drawable.x_sign);
                        SP.edit().putString("tacho_reading","0").commit();
                        read.setEnabled(true);
                        read.setClickable(true);
                        read.setAlpha(1f);
                        if (ReadTachoData.this.deviceType == 1) {
                            cancel.setEnabled(false);
                            cancel.setClickable(false);
                            cancel.setAlpha(0.2f);
                        }

                    }
                }
            });

        }
    }
}
