/*
 * Fragment that shows a waiting layout and, on devices with Bluetooth, turns the adapter on,
 * starts discovery and logs the paired devices; on start it checks a stored verification flag.
 */
package gr.cytaza.tachograph.activities.tacho_read.cardreader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gr.cytaza.tachograph.ApiHelper;
import gr.cytaza.tachograph.MyFragment;
import gr.cytaza.tachograph.R;

import java.util.Set;

public class ReadBluetooth extends MyFragment {
    private View rootView;
    private String message;
    private String actionText;

    private int deviceType;
    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());
        rootView = inflater.inflate(R.layout.waiting_bluetooth, container, false);

        //Bluetooth
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth; then there is nothing to
        // turn on or scan with.
        if (mBluetoothAdapter == null) return rootView;
        if (!mBluetoothAdapter.isEnabled()) {
            // enable() only asks the system to turn the adapter on and returns at once, so the
            // adapter may still be off when startDiscovery runs.
            mBluetoothAdapter.enable();
        }
        mBluetoothAdapter.startDiscovery();
        // Checked right after the start call, so the paired devices are logged only when discovery
        // already reports as running.
        if (mBluetoothAdapter.isDiscovering()) {
            Log.d("bluetooth", "discovering");
            // Logs the addresses of the paired Bluetooth devices
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                Log.d("bluetooth", "device: " + device.getAddress());
            }
        } else {
            Log.d("bluetooth", "not discovering");
        }


        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        // Passes "0" when the preference key is absent; checkIfUserIsVerified is inherited, as
        // this class does not declare it.
        checkIfUserIsVerified(prefs.getString("UserMobileVerified", "0"));
    }


}
