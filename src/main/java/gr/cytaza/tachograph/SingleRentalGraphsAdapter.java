/*
 * Shows one bar chart per Graphs item in a RecyclerView, with a title and y-axis unit chosen by
 * the item's option string: "1" is consumption in kwh, "2" is instant power in kw, and "3" is
 * state of charge in %. onBindViewHolder writes the item's JSON data to the default
 * SharedPreferences under "DataTable". It then calls initializeChart to set the chart's look and
 * getChartData, which hands off to setChartData. setChartData reads that same key back, turns the
 * labels and the option's value array into bar entries, and fills or updates the chart. Every bind
 * overwrites the shared key, so the read has to follow the write for the same item.
 */
package gr.cytaza.tachograph;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.StackedValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleRentalGraphsAdapter extends RecyclerView.Adapter<SingleRentalGraphsAdapter.ViewHolder> {
    /**
     * Replaced by the list passed to the constructor, so getItemCount and getItem work on the
     * caller's list itself.
     */
    private List<Graphs> graphs = new ArrayList<>();
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private SingleRentalActivity activity;
    /**
     * Set in onAttachedToRecyclerView, and used as the parent when onBindViewHolder inflates its
     * extra view; RecyclerView attaches an adapter before it binds any row.
     */
    RecyclerView mRecyclerView;
    /**
     * Raw JSON string of the most recently bound item; every onBindViewHolder call overwrites it.
     */
    String demo_data;

    // data is passed into the constructor
    SingleRentalGraphsAdapter(List<Graphs> graphs, SingleRentalActivity _activity) {
        // A single inflater built from the activity's context serves every row created later.
        this.mInflater = LayoutInflater.from(_activity.getContext());
        this.graphs = graphs;
        activity = _activity;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.graphs_adapter_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the view and textview in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // This local shadows the adapter's list field, so from here on "graphs" means the item at
        // this position.
        final Graphs graphs = this.graphs.get(position);
        final BarChart chart = holder.chart;
        final TextView title = holder.title;
        demo_data = graphs.getData();

        // This row view is inflated only to get a Context and resources for the calls below; it is
        // never added to the list.
        final View view = mInflater.inflate(R.layout.graphs_adapter_item, mRecyclerView, false);
        ApiHelper.setupContext(view.getContext());
        final String option = graphs.getOption();

        // An option other than "1", "2" or "3" leaves the title unchanged, so a recycled row keeps
        // its earlier title.
        if(option.equals("1")) {
            title.setText(view.getResources().getString(R.string.chart_consumption));
        } else if(option.equals("2")) {
            title.setText(view.getResources().getString(R.string.chart_instant_watts));
        } else if(option.equals("3")) {
            title.setText(view.getResources().getString(R.string.chart_state_of_charge));
        }

        // apply writes to disk in the background, but the in-memory value is visible at once, so
        // the getString in setChartData right after sees this item's data.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("DataTable", demo_data);
        prefsEditor.apply();

        initializeChart(view, chart, option);
        getChartData(view, chart, option);
    }

    /**
     * Prepares the chart's look before any data is set: no description, no pinch zoom, values
     * drawn inside the bars, a y axis starting at zero with a unit suffix, and x labels at the
     * bottom rotated by -60 degrees.
     */
    public void initializeChart(View v, BarChart _chart, String _option) {
        _chart.getDescription().setEnabled(false);

        _chart.setPinchZoom(false);

        // MPAndroidChart draws value labels on the bars only while fewer than 40 entries are
        // visible.
        _chart.setMaxVisibleValueCount(40);

        _chart.setDrawGridBackground(false);
        _chart.setDrawBarShadow(false);

        _chart.setDrawValueAboveBar(false);
        _chart.setHighlightFullBarEnabled(false);
        _chart.setNoDataText(v.getContext().getResources().getString(R.string.chart_no_data));
        _chart.setNoDataTextColor(v.getContext().getResources().getColor(R.color.appMainColor));

        // unit formatter of the y-labels depends on the chart option
        YAxis leftAxis = _chart.getAxisLeft();
        // The legend is switched off here, so the legend layout set at the end of this method
        // shows only if it is turned on again.
        _chart.getLegend().setEnabled(false);
        if(_option.equals("1")) {
            leftAxis.setValueFormatter(new MyValueFormatter(" kwh"));
        } else if(_option.equals("2")) {
            leftAxis.setValueFormatter(new MyValueFormatter(" kw"));
        } else if(_option.equals("3")) {
            leftAxis.setValueFormatter(new MyValueFormatterNoDecimal(" %"));
        }
        // Pinning the minimum to 0 makes bar heights proportional to their values even when every
        // value is large.
        leftAxis.setAxisMinimum(0f);
        _chart.getAxisRight().setEnabled(false);

        final XAxis xAxis = _chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setLabelRotationAngle(-60f);
        // Granularity keeps x labels at whole-number steps, which match the integer indices used
        // as bar x positions.
        xAxis.setGranularityEnabled(true);

        Legend l = _chart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setFormSize(8f);
        l.setFormToTextSpace(4f);
        l.setXEntrySpace(6f);
    }

    /**
     * Only delegates to setChartData with the same arguments.
     */
    public void getChartData(View v, BarChart _chart, String _option) {
        setChartData(v, _chart, _option);

    }

    /**
     * Expects JSON with a "labels" array and parallel string arrays "currentTotalConsumptionWh",
     * "currentInstantWatts" and "currentStateOfCharge". For example, labels ["10:00","11:00"] with
     * currentInstantWatts ["1.5","2"] and option "2" give entries (0, 1.5) and (1, 2.0), shown
     * under 10:00 and 11:00.
     */
    public void setChartData(View v, BarChart chart, String _option) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(v.getContext());
            // When the key is missing, the default "0" is not a JSON object, so the constructor
            // below throws JSONException and the chart is left as it was.
            String data = prefs.getString("DataTable", "0");
            JSONObject jsonObj = new JSONObject(data);
            JSONArray labels = jsonObj.getJSONArray("labels");

            ArrayList<BarEntry> yVals1 = new ArrayList<>();
            String result[] = new String[labels.length()];

            for(int j=0; j<labels.length(); j++) {
                // Stays 0 for an unknown option, so each bar then has height zero.
                Float value = 0.0f;
                if(_option.equals("1")) {
                    // The chosen value array needs at least as many elements as labels; a shorter
                    // one throws JSONException at index j before the chart is touched.
                    value = Float.valueOf(jsonObj.getJSONArray("currentTotalConsumptionWh").getString(j));
                } else if(_option.equals("2")) {
                    value = Float.valueOf(jsonObj.getJSONArray("currentInstantWatts").getString(j));
                } else if(_option.equals("3")) {
                    value = Float.valueOf(jsonObj.getJSONArray("currentStateOfCharge").getString(j));
                }
                String label = jsonObj.getJSONArray("labels").getString(j);
                yVals1.add(new BarEntry(j, value));
                result[j] = label;
            }

            chart.setNoDataText(v.getContext().getResources().getString(R.string.chart_no_data));
            chart.setNoDataTextColor(v.getContext().getResources().getColor(R.color.color_1));

            // Maps each bar's x index j to result[j], so the axis shows the server's label strings
            // in place of numbers.
            chart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(result));

            // A recycled chart already holds a data set, so its values are swapped in place and
            // the chart is told to recompute; the colours from the first build are kept.
            if (chart.getData() != null &&
                    chart.getData().getDataSetCount() > 0) {
                BarDataSet set1 = (BarDataSet)chart.getData().getDataSetByIndex(0);
                set1.setValues(yVals1);
                chart.getData().notifyDataChanged();
                chart.notifyDataSetChanged();
            } else {
                BarDataSet set1 = new BarDataSet(yVals1, "");
                set1.setDrawIcons(false);
                // every bar gets color_1 except the last one, which gets color_8
                List<Integer> colors = new ArrayList<>();
                // For n labels this adds n-1 entries of color_1 and then one color_8. For example,
                // 3 labels give [color_1, color_1, color_8], and 0 labels give just [color_8].
                for(int j=0; j<labels.length()-1; j++) {
                    colors.add(v.getContext().getResources().getColor(R.color.color_1));
                }
                colors.add(v.getContext().getResources().getColor(R.color.color_8));
                set1.setColors(colors);
                ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                dataSets.add(set1);
                BarData data1 = new BarData(dataSets);
                // Prints each bar value with one decimal place and no suffix.
                data1.setValueFormatter(new StackedValueFormatter(false, "", 1));
                data1.setValueTextColor(Color.WHITE);
                chart.setData(data1);
            }
            // setFitBars pads the x range so the first and last bars are drawn in full. animateXY
            // then animates x over 500 ms and y over 1200 ms, and invalidate forces a redraw.
            chart.setFitBars(true);
            chart.animateXY(500, 1200);
            chart.invalidate();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return graphs.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        BarChart chart;
        TextView title;
        ViewHolder(View itemView) {
            super(itemView);
            chart = itemView.findViewById(R.id.chart);
            title = itemView.findViewById(R.id.title);
        }

        @Override
        public void onClick(View view) {
            // Passes the holder's adapter position to the listener set through setClickListener;
            // nothing happens when none is set.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // convenience method for getting data at click position
    public Graphs getItem(int id) {
        // Reads straight from the list, so an id outside 0..size-1 throws
        // IndexOutOfBoundsException.
        return graphs.get(id);
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // callback for click events on an item
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
