/*
 * Holds a context and reader references, all of which start null and are public. On construction
 * it reads the stored user id and calls startScan on a new DownloadTachoVehBLE. getStatusByMessage
 * turns status texts sent by the downloaders into fixed keys, matching by prefix.
 */
package gr.cytaza.tachograph.activities.tacho_read.ble;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import gr.cytaza.tachograph.activities.tacho_read.cardreader.DownloadDriverCardUSB;
import gr.cytaza.tachograph.activities.tacho_read.usb_cable_reader.DownloadTachoVehCableUSBCP210x;

public class RunBLEReader {

    public View view;
    public Context context;
    public DownloadDriverCardUSB downloadDriverCardUSB = null;
    private static String TAG = DownloadDriverCardUSB.class.getSimpleName();
    private String userID;
    public DownloadTachoCableUSB downloadTachoCableUSB = null;
    public DownloadTachoCableUSBCP210x downloadTachoCableUSBCP210x = null;
    private ScheduledThreadPoolExecutor executor;
    private String readingProgressStatus;
    private FragmentManager fragmentManager;
    private String returnMessage;
    public DownloadTachoVehCableUSBCP210x downloadTachoVehCableUSBCP210x = null;
    private int dataSize;
    MutableLiveData<String> listen = new MutableLiveData<>();


    public Context getContext() {
        return this.context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public RunBLEReader(Context context) {
        this.context = context;

        // Falls back to "0" when the default preferences hold no UserID.
        userID = PreferenceManager.getDefaultSharedPreferences(context).getString("UserID", "0");

        // The DownloadTachoVehBLE object is not kept, so nothing here can reach it after
        // startScan.
        new DownloadTachoVehBLE(this.context).startScan();
    }

    public String getReadingProgressStatus() {
        return readingProgressStatus;
    }

    public void setReadingProgressStatus(String readingProgressStatus) {
        this.readingProgressStatus = readingProgressStatus;
    }

    /**
     * Matches by prefix because some messages carry extra text: "Permission denied for device "
     * followed by the device maps to PERMISSION_DENIED. Texts with no match, such as "Device not
     * found...", give UNKNOWN. A null message throws.
     */
    private String getStatusByMessage(String message) {
        if(message.startsWith("Downloading driver card data...")) {
            return "DOWNLOADING";
        }else if(message.startsWith("Invalid response...")) {
            return "INVALID_RESPONSE";
        }else if(message.startsWith("No data response...")) {
            return "NO_DATA";
        }else if(message.startsWith("Initialising...")) {
            return "INITIALIZATION";
        }else if(message.startsWith("Permission denied for device")) {
            return "PERMISSION_DENIED";
        }

        return "UNKNOWN";
    }
}
