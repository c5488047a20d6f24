/*
 * Shows driver activity records as rows, each with time and duration text. The rows come from
 * setData, which copies the given items and redraws the list; getCount, getItem and getView all
 * read that same copy. Before the first setData, the list is the empty one from the field
 * initializer, so no rows show.
 */
package gr.cytaza.tachograph.adapters;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gr.cytaza.tachograph.R;
import gr.cytaza.tachograph.models.DriverActivityRecord;

import java.util.ArrayList;
import java.util.List;

public class DriverActivityRecordAdapter extends BaseAdapter {

    private List<DriverActivityRecord> driverActivities = new ArrayList<>();
    private int open = 0;
    private Context context;
    private View parentView;

    // ctor
    public DriverActivityRecordAdapter(List<DriverActivityRecord> _driverActivities, Context _context, View _parent) {
        context = _context;
        parentView = _parent;
    }

    /**
     * A copy is taken so that later changes to the caller's list do not reach the rows until
     * setData is called again.
     */
    public void setData(List<DriverActivityRecord> items){
        driverActivities = new ArrayList<>();
        driverActivities.addAll(items);
        notifyDataSetChanged();
    }


    @Override
    public int getCount(){
        // Returns 0 until setData has supplied items.
        return driverActivities.size();
    }

    @Override
    public Object getItem(int position){
        return driverActivities.get(position);
    }

    
    @Override
    public long getItemId(int pos){
        return pos;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent){
        // A row is inflated fresh on each call; the recycled view is ignored.
        final View driverRecordActivityAdapterView = LayoutInflater.from(parent.getContext()).inflate(R.layout.driver_record_activity_adapter_item, parent, false);

        PreferenceManager.getDefaultSharedPreferences(driverRecordActivityAdapterView.getContext());
        final DriverActivityRecord item = driverActivities.get(position);
        
        final TextView driverActivityRecordTime = driverRecordActivityAdapterView.findViewById(R.id.driver_activity_record_time);
        final TextView driverActivityRecordDuration = driverRecordActivityAdapterView.findViewById(R.id.driver_activity_record_duration);

        // Time and duration appear exactly as the model's text; no formatting happens here.
        driverActivityRecordTime.setText(item.getTime());
        driverActivityRecordDuration.setText(item.getDuration());

        return driverRecordActivityAdapterView;
    }
}
