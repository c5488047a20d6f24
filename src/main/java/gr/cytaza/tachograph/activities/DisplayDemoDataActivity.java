/*
 * Shows tachograph demo data as charts. JSON text comes from DemoDataFileReader in showDataStatic,
 * or from a GET request in getData. It is parsed into local dates, per-day records split into
 * driving, work and break lists, and company odometer values with distances. showBarChart and
 * showDistanceChart draw the totals, and evaluateDriverSpinnerValues builds cascading year, month
 * and day spinners whose buttons call showDayActivityChart. The lists must exist, as created in
 * onCreateView, before the parse posted from onStart runs, and the i-th date must pair with the
 * i-th day entry, since the day lookup relies on that shared index.
 */
package gr.cytaza.tachograph.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import gr.cytaza.tachograph.Helpers;
import gr.cytaza.tachograph.MyFragment;
import gr.cytaza.tachograph.R;
import gr.cytaza.tachograph.demo_data.DemoDataFileReader;
import gr.cytaza.tachograph.models.DriverActivityRecord;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose container first shows a waiting layout and, once the data is parsed, the
 * loaded-data layout; a progress dialog covers the time from creation until one of the dismissals
 * runs.
 */
public class DisplayDemoDataActivity extends MyFragment {

    /**
     * Root returned from onCreateView; its demo_data_layout_container child holds the waiting
     * container first and the loaded-data container afterwards.
     */
    private View viewContainer;
    private View viewWaitData;
    /**
     * Inflated once in onCreateView and kept, so the charts, spinners and buttons looked up in it
     * are the same views across later calls to showDataStatic.
     */
    private View viewData;

    /**
     * Shown in onCreateView; closed by showDataStatic, by the delayed runnables in
     * showDistanceChart and getData, or at once by the network error handler.
     */
    private ProgressDialog progress;
    private SharedPreferences SP;


    /**
     * Local dates as "yyyy-MM-dd", in the order of the source days array; position i must describe
     * the same day as position i of driver_activitiesAnalytics.
     */
    private ArrayList<String> driver_availableDates;
    private ArrayList<String> driver_availableMonths;
    private String driver_monthAndYear;
    private int driver_currentMonthIndex;
    private int driver_currentYear;
    /**
     * One entry per day, each holding three lists in fixed order: index 0 driving, 1 work, 2
     * break, matching the activity argument of showDayActivityChart.
     */
    private ArrayList<ArrayList<ArrayList<DriverActivityRecord>>> driver_activitiesAnalytics;
    private HashMap<String, Integer> driver_weekNumbers;

    private ArrayList<String> company_availableDates;
    /**
     * One value per company_activities entry in source order, parallel to
     * company_odometerDifferences.
     */
    private ArrayList<Long> company_odometerValues;
    /**
     * Distance per company_activities entry; a distance that does not parse as a long is stored as
     * 0, so both company lists keep the same length.
     */
    private ArrayList<Long> company_odometerDifferences;
    private HashMap<String, JSONArray> company_speedData;

    /**
     * Kept as fields so that each click handler can dim the other two buttons as well as highlight
     * its own.
     */
    private ImageView drivingActivityButton;
    private ImageView workActivityButton;
    private ImageView breakActivityButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        closeMenu();


        // All three layouts are inflated with attachToRoot false; only the container is returned,
        // and the other two serve as sources of child views that are moved into it.
        viewContainer = inflater.inflate(R.layout.demo_data_layout_container, container, false);
        viewWaitData = inflater.inflate(R.layout.wait_load_demo_data_layout, container, false);
        viewData = inflater.inflate(R.layout.display_demo_data, container, false);

        // The dialog is shown before any data exists, so every path that finishes loading has to
        // dismiss it.
        progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
        progress.setTitle(this.getResources().getString(R.string.code_loading));
        progress.setMessage(this.getResources().getString(R.string.code_please_wait));
        progress.show();

        PreferenceManager.getDefaultSharedPreferences(getContext());

        // Created here, before onStart, because the parse posted from onStart appends to these
        // lists.
        driver_availableDates = new ArrayList<>();
        driver_availableMonths = new ArrayList<>();
        driver_activitiesAnalytics = new ArrayList<>();
        driver_weekNumbers = new HashMap<>();

        company_availableDates = new ArrayList<>();
        company_odometerValues = new ArrayList<>();
        company_odometerDifferences = new ArrayList<>();
        company_speedData = new HashMap<>();


        // Until the data is parsed, the container shows the waiting layout.
        LinearLayout waitingDataContainer = viewWaitData.findViewById(R.id.tachograph_waiting_data_container);
        LinearLayout mainContainer = viewContainer.findViewById(R.id.demo_data_layout_container);
        mainContainer.addView(waitingDataContainer);

        return viewContainer;
    }


    @Override
    public void onStart() {
        super.onStart();


        // The Handler is created on the main thread, so the parse runs on the UI thread 500 ms
        // after onStart, while the waiting layout is attached.
        final Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = getContext().getResources().openRawResource(R.raw.demo_data);
                showDataStatic(inputStream);
            }
        }, 500);

    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Loads the same JSON shape from the server's /api/demo endpoint instead of the bundled file
     * and fills the given view with it. The base URL is read from secure preferences. Unlike
     * showDataStatic, it does not clear the lists first, so a second call appends to what the
     * first one stored.
     */
    private void getData(final View view) {
        String API_URL = SecurePreferences.getStringValue(getContext(), "api_url", "");
        Log.wtf("URL", API_URL);
        String url = API_URL + "/api/demo";
        JSONObject jsonData = new JSONObject();
        // Volley delivers both listeners on the main thread, so the handlers touch views and
        // fields directly.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, jsonData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    BarChart barchart = view.findViewById(R.id.mixed_barchart_driver);


                    // driver_activity is read as three arrays: [0] per-day totals for the overview
                    // bar chart, [1] the day dates in UTC, [2] the per-day record lists.
                    JSONArray acDur = jsonObject.getJSONArray("driver_activity").getJSONArray(0);
                    JSONArray days = jsonObject.getJSONArray("driver_activity").getJSONArray(1);
                    for (int i = 0; i < days.length(); i++) {
                        driver_availableDates.add(Helpers.convertUTCToLocal(days.getString(i), "yyyy-MM-dd"));
                    }

                    jsonObject.toString();
                    showBarChart(view, acDur, days);


                    // Records are sorted by substring of their title, so a title with several
                    // keywords lands in several lists and one with none in no list. The three
                    // lists are always added, so every day has indexes 0 to 2, even when a list is
                    // empty.
                    JSONArray daysData = jsonObject.getJSONArray("driver_activity").getJSONArray(2);
                    for (int h = 0; h < daysData.length(); h++) {
                        JSONArray data = daysData.getJSONArray(h);
                        ArrayList<ArrayList<DriverActivityRecord>> dayActivities = new ArrayList<>();
                        ArrayList<DriverActivityRecord> drivActivities = new ArrayList<>();
                        ArrayList<DriverActivityRecord> workActivities = new ArrayList<>();
                        ArrayList<DriverActivityRecord> breakActivities = new ArrayList<>();
                        for (int j = 0; j < data.length(); j++) {
                            JSONObject jsonObj = data.getJSONObject(j);
                            String title = jsonObj.getString("title");
                            DriverActivityRecord dar = new DriverActivityRecord();
                            dar.setTitle(jsonObj.getString("title"));
                            dar.setActivity(jsonObj.getString("activity"));
                            dar.setTime(jsonObj.getString("time"));
                            dar.setDuration(jsonObj.getString("duration"));

                            if (title.contains("driving")) {
                                drivActivities.add(dar);
                            }
                            if (title.contains("work")) {
                                workActivities.add(dar);
                            }
                            if (title.contains("break")) {
                                breakActivities.add(dar);
                            }
                        }
                        dayActivities.add(drivActivities);
                        dayActivities.add(workActivities);
                        dayActivities.add(breakActivities);
                        driver_activitiesAnalytics.add(dayActivities);
                    }

                        // Each entry appends one odometer value and one difference, keeping the
                        // two lists aligned by index.
                        JSONArray daySpeedData = jsonObject.getJSONArray("company_activities");
                        for (int j = 0; j < daySpeedData.length(); j++) {
                            JSONObject jsonObj = daySpeedData.getJSONObject(j);

                            company_odometerValues.add(Long.parseLong(jsonObj.getString("odometer_value")));
                            try {
                                company_odometerDifferences.add(Long.parseLong(jsonObj.getString("distance")));
                            } catch (NumberFormatException e) {
                                company_odometerDifferences.add(Long.valueOf(0));
                            }

                        }
                        evaluateDriverSpinnerValues(view);
                        showDistanceChart(view);
                        // The scheduler's single thread closes the loading box 7 s later. Under
                        // the executor's default policy, shutdown() does not cancel this already
                        // scheduled task; it only lets the thread end once the task has run.
                        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                        scheduler.schedule(new Runnable() {
                            @Override
                            public void run() {
                                // Close the loading box
                                progress.dismiss();
                            }
                        }, 7, TimeUnit.SECONDS);
                        scheduler.shutdown();
                        String keys = Arrays.toString(company_speedData.keySet().toArray());
                        String values = Arrays.toString(company_odometerValues.toArray());
                        String differences = Arrays.toString(company_odometerDifferences.toArray());
                    String tempDA = "";
                    for (int i = 0; i < driver_activitiesAnalytics.size(); i++) {
                        ArrayList<ArrayList<DriverActivityRecord>> day = driver_activitiesAnalytics.get(i);
                        tempDA = tempDA + "--day--\n";
                        for (int j = 0; j < day.size(); j++) {
                            ArrayList<DriverActivityRecord> dayLine = day.get(j);
                            tempDA = tempDA + "--day_list--";
                            for (int k = 0; k < dayLine.size(); k++) {
                                tempDA = tempDA + dayLine.get(k).toString();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any parse or lookup error inside the response handler, such as a missing key
                    // or a wrong type, ends here; a failure alert is shown and a main-thread
                    // Handler closes it after 2 s.
                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                    alertDialog.setTitle(getResources().getString(R.string.code_login_failure));
                    alertDialog.setMessage(getResources().getString(R.string.code_insert_correct_info));
                    alertDialog.setIcon(R.drawable.odobox_logo);
                    alertDialog.show();
                    final Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            alertDialog.dismiss();
                        }
                    }, 2000);
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Reached on a network failure or the 20 s timeout: the loading box is closed at
                // once and a network-error alert is shown for 3 s.
                progress.dismiss();
                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                alertDialog.setTitle(getResources().getString(R.string.code_login_failure));
                alertDialog.setMessage(getResources().getString(R.string.code_error_network));
                alertDialog.setIcon(R.drawable.odobox_logo);
                alertDialog.show();
                final Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        alertDialog.dismiss();
                    }
                }, 3000);
                volleyError.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Every request carries the headers built by Helpers.getCommonHeaders.
                return Helpers.getCommonHeaders();
            }
        };
        // A 20 000 ms timeout with 0 retries, so a slow server fails once after about 20 s instead
        // of being tried again.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // A new request queue is created on each call.
        // The queue is stopped once its request is done, so that its threads end.
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Parses the bundled demo JSON, whose text comes from DemoDataFileReader.getData, and fills
     * viewData. The order of steps matters: dates are parsed before the spinners are built from
     * them, and the day lists are complete before any button can index into them. A JSONException
     * is logged and stops the parse where it occurred.
     */
    private void showDataStatic(InputStream inputStream) {

        DemoDataFileReader ddreader = new DemoDataFileReader(getContext());

        String allData = ddreader.getData();
        // onStart runs this again when the user comes back, so the lists are filled afresh.
        driver_availableDates.clear();
        driver_activitiesAnalytics.clear();
        company_odometerValues.clear();
        company_odometerDifferences.clear();
        try {

            LinearLayout mainContainer = viewContainer.findViewById(R.id.demo_data_layout_container);
            // Swaps the waiting layout for the data container before parsing, so the charts and
            // spinners filled below are the ones on screen.
            mainContainer.removeAllViews();
            mainContainer.addView(viewData.findViewById(R.id.demo_loaded_data_container));

            JSONObject jsonObject = new JSONObject(allData);
            BarChart barchart = viewData.findViewById(R.id.mixed_barchart_driver);


            JSONArray acDur = jsonObject.getJSONArray("driver_activity").getJSONArray(0);
            JSONArray days = jsonObject.getJSONArray("driver_activity").getJSONArray(1);
            // Dates are converted from UTC to local time in "yyyy-MM-dd" form;
            // evaluateDriverSpinnerValues splits exactly this form on "-", and
            // showDayActivityChart rebuilds it to find a day.
            for (int i = 0; i < days.length(); i++) {
                driver_availableDates.add(Helpers.convertUTCToLocal(days.getString(i), "yyyy-MM-dd"));
            }

            jsonObject.toString();
            showBarChart(viewData, acDur, days);


            JSONArray daysData = jsonObject.getJSONArray("driver_activity").getJSONArray(2);
            // Example: a day whose records are titled "driving", "work" and "break pause" gives
            // three lists of one record each, at indexes 0, 1 and 2.
            for (int h = 0; h < daysData.length(); h++) {
                JSONArray data = daysData.getJSONArray(h);
                ArrayList<ArrayList<DriverActivityRecord>> dayActivities = new ArrayList<>();
                ArrayList<DriverActivityRecord> drivActivities = new ArrayList<>();
                ArrayList<DriverActivityRecord> workActivities = new ArrayList<>();
                ArrayList<DriverActivityRecord> breakActivities = new ArrayList<>();
                for (int j = 0; j < data.length(); j++) {
                    JSONObject jsonObj = data.getJSONObject(j);
                    String title = jsonObj.getString("title");
                    DriverActivityRecord dar = new DriverActivityRecord();
                    dar.setTitle(jsonObj.getString("title"));
                    dar.setActivity(jsonObj.getString("activity"));
                    dar.setTime(jsonObj.getString("time"));
                    dar.setDuration(jsonObj.getString("duration"));

                    if (title.contains("driving")) {
                        drivActivities.add(dar);
                    }
                    if (title.contains("work")) {
                        workActivities.add(dar);
                    }
                    if (title.contains("break")) {
                        breakActivities.add(dar);
                    }
                }
                dayActivities.add(drivActivities);
                dayActivities.add(workActivities);
                dayActivities.add(breakActivities);
                driver_activitiesAnalytics.add(dayActivities);
            }

                // As in getData, a distance that is not a whole number becomes 0, so distances and
                // odometer values stay paired one to one.
                JSONArray daySpeedData = jsonObject.getJSONArray("company_activities");
                for (int j = 0; j < daySpeedData.length(); j++) {
                    JSONObject jsonObj = daySpeedData.getJSONObject(j);

                    company_odometerValues.add(Long.parseLong(jsonObj.getString("odometer_value")));
                    try {
                        company_odometerDifferences.add(Long.parseLong(jsonObj.getString("distance")));
                    } catch (NumberFormatException e) {
                        company_odometerDifferences.add(Long.valueOf(0));
                    }

                }
                // The spinners are built only after driver_availableDates is complete, since all
                // their choices come from that list.
                evaluateDriverSpinnerValues(viewData);
                showDistanceChart(viewData);

                String keys = Arrays.toString(company_speedData.keySet().toArray());
                String values = Arrays.toString(company_odometerValues.toArray());
                String differences = Arrays.toString(company_odometerDifferences.toArray());
            String tempDA = "";
            for (int i = 0; i < driver_activitiesAnalytics.size(); i++) {
                ArrayList<ArrayList<DriverActivityRecord>> day = driver_activitiesAnalytics.get(i);
                tempDA = tempDA + "--day--\n";
                for (int j = 0; j < day.size(); j++) {
                    ArrayList<DriverActivityRecord> dayLine = day.get(j);
                    tempDA = tempDA + "--day_list--";
                    for (int k = 0; k < dayLine.size(); k++) {
                        tempDA = tempDA + dayLine.get(k).toString();
                    }
                }
            }


            // Reached only when every step above succeeded, so the loading box closes as soon as
            // the data is shown.
            progress.dismiss();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Draws one bar per company_activities entry, with x as the entry's index and height as its
     * distance; Math.toIntExact throws ArithmeticException for a distance outside the int range.
     * It also closes the loading box 3 s later through a Handler on the main looper.
     */
    public void showDistanceChart(final View view) {
        BarChart mixedCompanyChart = view.findViewById(R.id.mixed_company_odometer_barchart);
        ArrayList<BarEntry> entries = new ArrayList<>();

        for (int i = 0; i < company_odometerDifferences.size(); i++) {
            int value = Math.toIntExact(company_odometerDifferences.get(i));
            entries.add(new BarEntry(i, value));
        }

        BarDataSet bardataset = new BarDataSet(entries, "Activities");
        bardataset.setColors(new int[]{this.getResources().getColor(R.color.color_8)});
        bardataset.setDrawValues(false);

        BarData chartData = new BarData(bardataset);

        mixedCompanyChart.setData(chartData);
        mixedCompanyChart.invalidate(); // refresh

        // Close the loading box
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progress.dismiss();
            }
        }, 3000);
    }

    /**
     * Draws the per-day totals from driver_activity[0], one bar per element at x equal to its
     * index. Each element is read with getString and parsed with Integer.parseInt, so both "480"
     * and 480 give a bar of height 480. A JSONException is logged and the chart is left unchanged.
     */
    public void showBarChart(final View view, final JSONArray activitiesDistances, final JSONArray activitiesDates) {
        BarChart barChart = view.findViewById(R.id.mixed_barchart_driver);
        BarData theData = new BarData();
        ArrayList<BarEntry> entries = new ArrayList<>();

        try {
            for (int i = 0; i < activitiesDistances.length(); i++) {
                String val = activitiesDistances.getString(i);
                int value = Integer.parseInt(val);
                entries.add(new BarEntry(i, value));
            }
            BarDataSet bardataset = new BarDataSet(entries, "Activities");
            bardataset.setColors(new int[]{this.getResources().getColor(R.color.appMainColor)});
            theData = new BarData(bardataset);
            barChart.setData(theData);
            barChart.invalidate();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds three linked choices from driver_availableDates: the distinct years, the months seen
     * in each year and the days seen in each "year-month". Each list keeps first-seen order and
     * skips duplicates. It then wires the three activity buttons to redraw the driver chart for
     * the selected date.
     */
    private void evaluateDriverSpinnerValues(final View view) {
        Spinner spinYear = view.findViewById(R.id.mixed_driver_spinner_year);
        Spinner monthSpinner = view.findViewById(R.id.mixed_driver_spinner_month);
        Spinner daySpinner = view.findViewById(R.id.mixed_driver_spinner_day);

        final ArrayList<String> years = new ArrayList<>();
        final HashMap<String, ArrayList<String>> months = new HashMap<>();
        final HashMap<String, ArrayList<String>> days = new HashMap<>();

        // Example: "2020-03-15", "2020-03-16" and "2020-04-01" give years ["2020"], months
        // {"2020": ["03", "04"]} and days {"2020-03": ["15", "16"], "2020-04": ["01"]}.
        for (int i = 0; i < driver_availableDates.size(); i++) {
            String day = driver_availableDates.get(i);
            String[] parts = day.split("-");
            if (!years.contains(parts[0])) {
                years.add(parts[0]);
            }

            ArrayList<String> month = months.get(parts[0]);
            if (month == null) {
                month = new ArrayList<>();
            }
            if (!month.contains(parts[1])) {
                month.add(parts[1]);
            }
            months.put(parts[0], month);

            ArrayList<String> day_ = days.get(parts[0] + "-" + parts[1]);
            if (day_ == null) {
                day_ = new ArrayList<>();
            }
            if (!day_.contains(parts[2])) {
                day_.add(parts[2]);
            }
            days.put(parts[0] + "-" + parts[1], day_);
        }


        final ArrayAdapter<String> adapterYears = new ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item, years);
        adapterYears.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spinYear.setAdapter(adapterYears);

        // When a year is selected, the month spinner gets a new adapter holding only that year's
        // months; the month listener then fills the day spinner in the same way.
        spinYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String itemName = years.get(pos);
                ArrayList<String> month = months.get(itemName);
                ArrayAdapter<String> adapterMonths = new ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item, month);
                adapterYears.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                monthSpinner.setAdapter(adapterMonths);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The month is taken by position from the months list of the selected year,
                // matching the adapter that the year listener built from that same list.
                String year = spinYear.getSelectedItem().toString();
                String itemName = months.get(spinYear.getSelectedItem().toString()).get(pos);
                // The key is rebuilt as year + "-" + month, e.g. "2020" and "03" give "2020-03",
                // the same form used when the days map was filled.
                ArrayList<String> day = days.get(year + "-" + itemName);
                ArrayAdapter<String> adapterDays = new ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item, day);
                adapterDays.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                daySpinner.setAdapter(adapterDays);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The buttons are looked up in the given view and stored in fields, so each listener can
        // change the alpha of all three.
        drivingActivityButton = view.findViewById(R.id.mixed_driver_driving_activity_button);
        workActivityButton = view.findViewById(R.id.mixed_driver_work_activity_button);
        breakActivityButton = view.findViewById(R.id.mixed_driver_break_activity_button);

        // Index 0 selects the driving list; the pressed button is drawn at alpha 0.9 and the other
        // two at 0.4, marking the category currently shown.
        drivingActivityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String year = ((Spinner) view.findViewById(R.id.mixed_driver_spinner_year)).getSelectedItem().toString();
                String month = ((Spinner) view.findViewById(R.id.mixed_driver_spinner_month)).getSelectedItem().toString();
                String day = ((Spinner) view.findViewById(R.id.mixed_driver_spinner_day)).getSelectedItem().toString();
                showDayActivityChart(view, year, month, day, 0);
                drivingActivityButton.setAlpha(0.9f);
                workActivityButton.setAlpha(0.4f);
                breakActivityButton.setAlpha(0.4f);
            }
        });

        // Same as the driving button, but index 1 selects the work list.
        workActivityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String year = ((Spinner) view.findViewById(R.id.mixed_driver_spinner_year)).getSelectedItem().toString();
                String month = ((Spinner) view.findViewById(R.id.mixed_driver_spinner_month)).getSelectedItem().toString();
                String day = ((Spinner) view.findViewById(R.id.mixed_driver_spinner_day)).getSelectedItem().toString();
                showDayActivityChart(view, year, month, day, 1);
                drivingActivityButton.setAlpha(0.4f);
                workActivityButton.setAlpha(0.9f);
                breakActivityButton.setAlpha(0.4f);
            }
        });

        // Same as the driving button, but index 2 selects the break list.
        breakActivityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String year = ((Spinner) view.findViewById(R.id.mixed_driver_spinner_year)).getSelectedItem().toString();
                String month = ((Spinner) view.findViewById(R.id.mixed_driver_spinner_month)).getSelectedItem().toString();
                String day = ((Spinner) view.findViewById(R.id.mixed_driver_spinner_day)).getSelectedItem().toString();
                showDayActivityChart(view, year, month, day, 2);
                drivingActivityButton.setAlpha(0.4f);
                workActivityButton.setAlpha(0.4f);
                breakActivityButton.setAlpha(0.9f);
            }
        });

    }

    /**
     * Finds the day by rebuilding its "yyyy-MM-dd" string and locating it in
     * driver_availableDates. Since the spinner choices come from that same list, the string is
     * found, and its position then indexes driver_activitiesAnalytics. It replaces the overview
     * chart with one bar per record of the chosen category.
     */
    private void showDayActivityChart(final
                                      View view, String year, String month, String day, int activity) {

        ArrayList<ArrayList<DriverActivityRecord>> dayData = driver_activitiesAnalytics.
                get(driver_availableDates.indexOf(year + "-" + month + "-" + day));
        ArrayList<DriverActivityRecord> drivingData = dayData.get(0);
        ArrayList<DriverActivityRecord> workData = dayData.get(1);
        ArrayList<DriverActivityRecord> breakData = dayData.get(2);
        ArrayList<DriverActivityRecord> dataForChart = new ArrayList<>();
        String title;
        // Any activity value other than 0 or 1 selects the break list.
        if (activity == 0) {
            dataForChart = drivingData;
            title = "Driving";
        } else if (activity == 1) {
            dataForChart = workData;
            title = "Work";
        } else {
            dataForChart = breakData;
            title = "Break";
        }
        BarChart barChart = view.findViewById(R.id.mixed_barchart_driver);
        BarData theData;
        ArrayList<BarEntry> entries = new ArrayList<>();


        // Each duration is read as "hours:minutes"; "02:30" gives 2 × 60 + 30 = 150, so bar
        // heights are minutes, one bar per record at x equal to its position in the list.
        for (int i = 0; i < dataForChart.size(); i++) {
            String[] time = dataForChart.get(i).getDuration().split(":");
            Long durationInMinutes = (Long.valueOf(time[0]) * 60 + Long.valueOf(time[1]));
            int value = Math.toIntExact(durationInMinutes);
            entries.add(new BarEntry(i, value));
        }

        // The data set is labelled with the category name, so the legend shows which of the three
        // lists is drawn.
        BarDataSet bardataset = new BarDataSet(entries, title);
        bardataset.setColors(new int[]{this.getResources().getColor(R.color.appMainColor)});
        bardataset.setDrawValues(false);
        theData = new BarData(bardataset);
        barChart.setData(theData);
        barChart.invalidate();
    }

}
