/*
 * Fills a RecyclerView with one MPAndroidChart bar chart per Graphs item. When a row is bound, the
 * adapter picks its title from the item's option code, writes the item's JSON string to the
 * default SharedPreferences under "DataTable", styles the chart in initializeChart and then builds
 * the bars in setChartData from that stored string. setChartData reads the preference rather than
 * the item, so it must run after the write in onBindViewHolder. Row clicks go to an optional
 * ItemClickListener along with the adapter position.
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

public class GraphsAdapter extends RecyclerView.Adapter<GraphsAdapter.ViewHolder> {

    /**
     * Replaced by the constructor's list; its size is the row count and its index is the row
     * position.
     */
    private List<Graphs> graphs = new ArrayList<>();
    private LayoutInflater mInflater;
    private SingleRentalActivity activity;
    /**
     * Set in onAttachedToRecyclerView and used as the inflation parent in onBindViewHolder, so the
     * adapter must be attached before any row is bound.
     */
    RecyclerView mRecyclerView;
    /**
     * Holds the JSON of the most recently bound item and is overwritten on each bind.
     */
    String demo_data;
    private ItemClickListener mClickListener;

    GraphsAdapter(List<Graphs> graphs, SingleRentalActivity _activity) {
        mInflater = LayoutInflater.from(_activity.getContext());
        this.graphs = graphs;
        this.activity = _activity;
    }

    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    // inflate the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.graphs_adapter_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the title and chart in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Graphs my_graphs = graphs.get(position);
        BarChart chart = holder.chart;
        TextView title = holder.title;
        demo_data = my_graphs.getData();
        // This view is not shown in the list; it only supplies a Context and Resources for titles,
        // preferences and colors.
        View view = mInflater.inflate(R.layout.graphs_adapter_item, mRecyclerView, false);
        ApiHelper.setupContext(view.getContext());
        String _option = my_graphs.getOption();
        // "1" means consumption, "2" instant watts and "3" state of charge; any other code leaves
        // the holder's title text unchanged.
        if(_option.equals("1")){
            title.setText(view.getResources().getString(R.string.chart_consumption));
        } else if(_option.equals("2")){
            title.setText(view.getResources().getString(R.string.chart_instant_watts));
        } else if(_option.equals("3")){
            title.setText(view.getResources().getString(R.string.chart_state_of_charge));
        }

        // apply() updates the in-memory preferences at once and persists in the background, so the
        // getString in setChartData sees this value during the same bind.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(view.getContext()).edit();
        editor.putString("DataTable", demo_data);
        editor.apply();
        initializeChart(view, chart, _option);
        getChartData(view, chart, _option);
    }

    public void initializeChart(View view, BarChart _chart, String _option){
        _chart.getDescription().setEnabled(false);
        _chart.setPinchZoom(false);
        // The library draws value labels only while the visible entry count stays below this
        // limit.
        _chart.setMaxVisibleValueCount(40); // Number of maximum visible values on the chart
        _chart.setDrawGridBackground(false);
        _chart.setDrawBarShadow(false);
        _chart.setDrawValueAboveBar(false);
        _chart.setHighlightFullBarEnabled(false);
        _chart.setNoDataText(view.getContext().getResources().getString(R.string.chart_no_data));
        _chart.setNoDataTextColor(view.getContext().getResources().getColor(R.color.appMainColor));
        _chart.getLegend().setEnabled(false);
        YAxis axisLeft = _chart.getAxisLeft();
        // The axis unit suffix follows the option; state of charge uses the formatter without
        // decimals and a percent sign.
        if(_option.equals("1")){
            axisLeft.setValueFormatter(new MyValueFormatter(" kwh"));
        }
        else if(_option.equals("2")){
            axisLeft.setValueFormatter(new MyValueFormatter(" kw"));
        }
        else if(_option.equals("3")){
            axisLeft.setValueFormatter(new MyValueFormatterNoDecimal(" %"));
        }

        // Pinning the axis at zero keeps bar heights comparable between rows.
        axisLeft.setAxisMinimum(0f);
        _chart.getAxisRight().setEnabled(false); // no right axis
        XAxis xAxis = _chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setLabelRotationAngle(-60.0f);

        xAxis.setGranularityEnabled(true); // allow 1 unit steps
        Legend legend = _chart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setFormSize(8f);
        legend.setFormToTextSpace(4f);
        legend.setXEntrySpace(6f);
    }

    public void getChartData(View view, BarChart _chart, String _option){
        setChartData(view, _chart, _option);
    }

    /**
     * Parses the stored JSON, which holds a "labels" array and, depending on the option, one value
     * array at the same indexes. Each bar is placed at x = i and shows labels[i] through the
     * IndexAxisValueFormatter. For example, option "2" with labels ["a","b"] and
     * currentInstantWatts ["1.5","2"] gives bars (0, 1.5) labelled a and (1, 2) labelled b.
     */
    public void setChartData(View view, BarChart _chart, String _option) {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(view.getContext());
            String data1 = sp.getString("DataTable", "0");
            JSONObject JO = new JSONObject(data1);
            JSONArray labels = JO.getJSONArray("labels");
            ArrayList<BarEntry> values = new ArrayList<>();
            String[] strArray = new String[labels.length()];
            // For an option other than 1–3, this starts at 0 and never changes, so every bar is
            // zero.
            Float _value = 0f;
            String _label;
            for (int i = 0; i < labels.length(); i++) {
                if(_option.equals("1")){
                    // getString also accepts JSON numbers; a value array shorter than labels
                    // raises JSONException on the missing index.
                    _value = Float.valueOf(JO.getJSONArray("currentTotalConsumptionWh").getString(i));
                }
                else if(_option.equals("2")){
                    _value = Float.valueOf(JO.getJSONArray("currentInstantWatts").getString(i));
                }
                else if(_option.equals("3")){
                    _value = Float.valueOf(JO.getJSONArray("currentStateOfCharge").getString(i));
                }
                _label = JO.getJSONArray("labels").getString(i);
                values.add(new BarEntry(i, _value));
                strArray[i] = _label;
            }
            _chart.setNoDataText(view.getContext().getResources().getString(R.string.chart_no_data));
            _chart.setNoDataTextColor(view.getContext().getResources().getColor(R.color.color_1));
            XAxis xAxis = _chart.getXAxis();
            xAxis.setValueFormatter(new IndexAxisValueFormatter(strArray));

            BarDataSet set1;
            // A recycled holder's chart already has a data set, so only its values are swapped.
            // The colors and formatter set when it was first built stay, sized to that earlier
            // label count.
            if (_chart.getData() != null &&
                    _chart.getData().getDataSetCount() > 0) {
                set1 = (BarDataSet) _chart.getData().getDataSetByIndex(0);
                set1.setValues(values);
                _chart.getData().notifyDataChanged();
                _chart.notifyDataSetChanged();
            } else {
                set1 = new BarDataSet(values, "");
                set1.setDrawIcons(false);
                // every bar gets the same color except the last one
                List<Integer> lastColor = new ArrayList<>();
                // With 5 labels this adds four color_1 entries and then one color_8, which sets
                // the last bar apart. With no labels the loop is skipped and only color_8 is
                // added.
                for(int i=0;i<labels.length() -1;i++){
                    lastColor.add(view.getContext().getResources().getColor(R.color.color_1));
                }
                lastColor.add(view.getContext().getResources().getColor(R.color.color_8));
                set1.setColors(lastColor);

                ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                dataSets.add(set1);
                BarData data = new BarData(dataSets);
                // Draws each bar's own value, not the stack total, with one decimal and no suffix.
                data.setValueFormatter(new StackedValueFormatter(false, "", 1));
                data.setValueTextColor(Color.WHITE);
                _chart.setData(data);
            }
            // Widens the x range by half a bar on each side, so the first and last bars are not
            // clipped.
            _chart.setFitBars(true);
            _chart.animateXY(800, 1200);
            _chart.invalidate();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // total no. of items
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
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() can return RecyclerView.NO_POSITION during a pending layout,
            // and that value is passed on unchanged.
            if (mClickListener != null) { mClickListener.onItemClick(view, getAdapterPosition()); }
        }
    }

    // returns the graph at the given position
    public Graphs getItem(int id) {
        // Throws IndexOutOfBoundsException when id is outside 0 to getItemCount() - 1.
        return graphs.get(id);
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
