/*
 * ListView adapter that shows each Stations entry as one row holding its label, client and
 * address. It reads straight from the list it was given, so the caller must call
 * notifyDataSetChanged after changing that list.
 */
package gr.cytaza.tachograph;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Row adapter over the stations list it is given (kept by reference): label, client name and
 * address of each station.
 */
public class StationsAdapter extends BaseAdapter {

    private List<Stations> stations = new ArrayList<>();

    private StationsActivity activity;

    public StationsAdapter(List<Stations> stations, StationsActivity _activity) {
        this.stations = stations;
        this.activity = _activity;
    }

    @Override
    public int getCount() {
        return stations.size();
    }

    @Override
    public Object getItem(int position) {
        return stations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an item's id shifts when entries are inserted or removed
        // before it.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // convertView is not reused: each call inflates a new row. attachToRoot is false because
        // the ListView adds the row itself.
        View result = LayoutInflater.from(parent.getContext()).inflate(R.layout.stations_adapter_item, parent, false);
        // The position must be within the current list size or get throws, so the list and the
        // count must stay in step.
        final Stations item = stations.get(position);

        ((TextView) result.findViewById(R.id.station_label)).setText(item.getStationLabel());
        ((TextView) result.findViewById(R.id.station_client)).setText(item.getClient());
        ((TextView) result.findViewById(R.id.station_address)).setText(item.getStationAddress());

        return result;
    }
}
