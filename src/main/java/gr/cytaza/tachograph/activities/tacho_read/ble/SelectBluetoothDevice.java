/*
 * Fragment that starts Bluetooth device discovery when its view is created. It listens for found
 * devices and for the end of discovery through a receiver registered on the fragment's context.
 * For each found device, it checks BLUETOOTH_CONNECT before reading the device type. For a device
 * whose type is not classic-only, it casts the receiver's context to an Activity.
 */
package gr.cytaza.tachograph.activities.tacho_read.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import gr.cytaza.tachograph.MyFragment;
import gr.cytaza.tachograph.R;

public class SelectBluetoothDevice extends MyFragment {

    private Context context;

    public SelectBluetoothDevice() {

    }

    /**
     * Discovery starts only when Bluetooth is on and BLUETOOTH_SCAN is granted. Otherwise the
     * method returns, showing a toast only when Bluetooth is off. The receiver of its results
     * unregisters when discovery finishes.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        context = getContext();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (!bluetoothAdapter.isEnabled()) {
            Toast.makeText(getContext(), R.string.bluetooth_not_enabled,Toast.LENGTH_LONG).show();
            return;
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        bluetoothAdapter.startDiscovery();

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // Discovery has found a device. Get the BluetoothDevice
                    // object from the Intent.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Reading the device type requires BLUETOOTH_CONNECT, so without that
                    // permission each found device is skipped silently.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // LE, dual-mode and unknown device types all pass this test and reach the
                    // cast, which assumes the context given to onReceive is an Activity.
                    if(device.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                        Activity activity = (Activity)context;
                    }

                }
                else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // The receiver removes itself when discovery ends, so each view creation
                    // registers one receiver for one discovery run.
                    context.unregisterReceiver(this);
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(receiver, filter);

    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
