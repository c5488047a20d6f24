/*
 * Lists BleDevice items in a list view, one row per element of the list given to the constructor,
 * with each row showing the device identifier. The adapter keeps that list by reference, so the
 * caller's changes to it show once the list view redraws. Tapping a row records the device at that
 * position in deviceSelected.
 */
package gr.cytaza.tachograph.adapters;

import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gr.cytaza.tachograph.R;
import gr.cytaza.tachograph.models.BleDevice;

import java.util.ArrayList;
import java.util.List;

public class BLEDeviceAdapter extends BaseAdapter {

    private List<BleDevice> devices = new ArrayList<>();
    /**
     * Device of the most recently tapped row; null until a row is tapped, and set only by the row
     * click listener.
     */
    private BleDevice deviceSelected;

    public BLEDeviceAdapter(List<BleDevice> _devices) {
        devices = _devices;
    }

    @Override
    public int getCount(){
        return devices.size();
    }

    @Override
    public Object getItem(int position){
        return devices.get(position);
    }

    @Override
    public long getItemId(int pos){
        return pos;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent){
        // A new row is inflated on every call and the recycled view argument is ignored, so no
        // state carries over from one row to another.
        final View deviceAdapterView = LayoutInflater.from(parent.getContext()).inflate(R.layout.string_adapter_item, parent, false);

        ((ImageView) deviceAdapterView.findViewById(R.id.view_more_button)).setEnabled(false);
        ((ImageView) deviceAdapterView.findViewById(R.id.view_more_button)).setAlpha(0);

        PreferenceManager.getDefaultSharedPreferences(deviceAdapterView.getContext());
       
        final BleDevice device = devices.get(position);
       
        TextView displayed_text = deviceAdapterView.findViewById(R.id.displayed_text);
        displayed_text.setText(device.getDeviceIdentifier());
         
        deviceAdapterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("item clicked!");
                // The device is looked up by position when the tap happens, not when the row was
                // drawn.
                deviceSelected = devices.get(position);
            }
        });

        return deviceAdapterView;
    }
}
