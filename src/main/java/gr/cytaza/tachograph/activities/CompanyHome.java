/*
 * Builds a company dashboard screen from three independent server replies. On creation it wires
 * the subscription and backup banners, shows a progress dialog, hides the data area, and sends
 * requests for the latest subscription, the latest backup and, only when a network is available,
 * the dashboard data. The dashboard reply fills the activity distances and per-day speed groups,
 * draws the distance chart and builds cascading year, month and day spinners, whose day choice
 * draws the speed chart. The backup reply decides whether the data area or the no-data layout is
 * shown. Each request gets its own Volley queue, which is stopped once that request finishes.
 */
package gr.cytaza.tachograph.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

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

import gr.cytaza.tachograph.ApiHelper;
import gr.cytaza.tachograph.Helpers;
import gr.cytaza.tachograph.MyFragment;
import gr.cytaza.tachograph.R;
import gr.cytaza.tachograph.activities.tacho_read.SelectDeviceActivityCompany;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyHome extends MyFragment {

	/**
	 * Date keys taken from the dashboard reply's speedGroups object, in the order its key iterator
	 * yields them; each key is split on "-" into year, month and day to feed the spinners.
	 */
	private ArrayList<String> availableDates;
	/**
	 * Each activity's odometer_value, in reply order.
	 */
	private ArrayList<Long> odometerValues;
	/**
	 * Each activity's distance, in reply order, with 0 where the value is not a whole number; list
	 * position becomes the bar's x index in the distance chart.
	 */
	private ArrayList<Long> odometerDifferences;
	/**
	 * Maps each date key to its JSON array of speed groups; each group is an array of numeric
	 * strings that showSpeedChart flattens into bars.
	 */
	private HashMap<String, JSONArray> speedData;
	/**
	 * Banner whose children are read by position in onCreateView: child 0 is the status text,
	 * child 1 the date, child 2 a wrapper holding the renew and close buttons.
	 */
	private LinearLayout subscriptionInfo;
	private TextView subscriptionInfoDate, subscriptionInfoText;
	private Button subscriptionRenewButton;

	/**
	 * Same child layout as the subscription banner: text, date, then a wrapper with the receive
	 * and close buttons.
	 */
	private LinearLayout backupInfo;
	private TextView backupInfoDate, backupInfoText;
	private Button backupRenewButton;
	/**
	 * Shared by the subscription and backup replies; whichever reply arrives first dismisses it,
	 * and the isShowing checks make the second dismissal a no-op.
	 */
	private ProgressDialog progress;
	private ScrollView scrollView;
	/**
	 * Kept so toggleDataFound can find the no-data layout after onCreateView has returned.
	 */
	private View rootView;
	private LinearLayout noDataIndication;

	private String selectedDate;

	/**
	 * String form of download_days_left, or "-1" when the reply lacks that key.
	 */
	private String backupDaysLeft;
	/**
	 * Local next backup date formatted by Helpers, replaced by the out-of-date text when days left
	 * is negative, or "-1" when the reply lacks next_backup_date.
	 */
	private String nextBackupDate;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The lists are recreated on each view creation because the dashboard reply only appends
		// to them, so values from an earlier view would otherwise pile up.
		availableDates = new ArrayList<>();
		odometerValues = new ArrayList<>();
		odometerDifferences = new ArrayList<>();
		speedData = new HashMap<>();
		ApiHelper.setupContext(getActivity());
		SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Falls back to "-1" when no user is stored; the subscription and backup requests are
		// still sent with that ID.
		String userID = SP.getString("UserID", "-1");
		View view = inflater.inflate(R.layout.company_home, container, false);
		rootView = view;
		subscriptionInfo = view.findViewById(R.id.subscription_info_home);
		String subscriptionDate = SP.getString("SubscriptionFrom", "");
		// ' Initialize subscription Components
		subscriptionInfoText = (TextView) subscriptionInfo.getChildAt(0);
		// These casts depend on the child order in the layout; reordering the banner's children
		// makes them fail with ClassCastException or pick the wrong view.
		subscriptionInfoDate = (TextView) subscriptionInfo.getChildAt(1);
		LinearLayout buttonsWrapper = (LinearLayout) subscriptionInfo.getChildAt(2);
		subscriptionRenewButton = (Button) buttonsWrapper.getChildAt(0);
		Button subscriptionCloseButton = (Button) buttonsWrapper.getChildAt(1);
		subscriptionRenewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the subscription pricing screen in place of this one.
				redirectFragment(new SubscriptionPricingsActivity(), 0);
			}
		});
		subscriptionCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing collapses the banner to zero height with zero weight instead of removing
				// it, so later replies can still write into its views.
				LayoutParams param = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, 0, 0.0f);
				subscriptionInfo.setLayoutParams(param);
			}
		});
		// ' End subscription Components
		// ' Initialize Backup Components
		backupInfo = view.findViewById(R.id.backup_info_home);
		backupInfoText = (TextView) backupInfo.getChildAt(0);
		backupInfoDate = (TextView) backupInfo.getChildAt(1);
		buttonsWrapper = (LinearLayout) backupInfo.getChildAt(2);
		backupRenewButton = (Button) buttonsWrapper.getChildAt(0);
		Button backupCloseButton = (Button) buttonsWrapper.getChildAt(1);
		backupRenewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The receive-backup button leads to the company device selection screen.
				redirectFragment(new SelectDeviceActivityCompany(), 0);
			}
		});
		backupCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutParams param = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, 0, 0.0f);
				System.out.println("close clicked");
				backupInfo.setLayoutParams(param);
				// Besides collapsing to zero height, the banner stops taking clicks.
				backupInfo.setClickable(false);
			}
		});

		// This dialog has no title or message; it stays up until the subscription or backup reply
		// dismisses it.
		progress = new ProgressDialog(getContext());
		progress.show();

		scrollView = view.findViewById(R.id.company_home_data_container);
		// Must run after rootView and scrollView are assigned, since toggleDataFound uses both;
		// the no-data layout shows until the backup reply says a backup exists.
		toggleDataFound(false);
		// The subscription and backup requests are sent without the network check below; only the
		// dashboard request depends on it.
		getLatestSubscriptionInfo(getContext(), userID);
		getLatestBackupInfo(getContext(), userID);

		boolean internetOn = isNetworkAvailable();
		if (internetOn) {
			getCompanyJSONData(SP, view);
		} else {
			// With no network the dashboard request is skipped and MyFragment's connectionError
			// handles the screen.
			connectionError();
		}

		return view;
	}

	/**
	 * Fetches the dashboard and fills odometerValues, odometerDifferences, availableDates and
	 * speedData before drawing the distance chart and building the spinners; its own loading
	 * dialog is separate from the shared progress field.
	 */
	private void getCompanyJSONData(final SharedPreferences SP,
									final View view) {
		ProgressDialog pdialog = new ProgressDialog(getContext(),
				R.style.MyProgressDialog);
		pdialog.setTitle(getResources().getString(R.string.code_loading));
		pdialog.setMessage(getResources()
				.getString(R.string.code_please_wait));
		pdialog.show();
		// Missing api_url or UserID values become empty strings, so the path can end in
		// "/dashboard/".
		String final_url = SecurePreferences.getStringValue(getContext(), "api_url", "")
				+ "/api/company/dashboard/" + SP.getString("UserID", "");
		JSONObject jsonParams = new JSONObject();
		String companyId = SP.getString("UserID", "");
		try {
			// The company ID is sent both in the URL path and as the body of this GET request.
			jsonParams.put("company_id", companyId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Request a json response from the provided URL
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.GET, final_url, jsonParams,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject result) {
						pdialog.dismiss();
						try {
							// Status "0" hides the data area, but the backup reply may show it
							// again; whichever of the two replies runs last decides what is
							// visible.
							if (result.getString("status").equals("0")) {
								toggleDataFound(false);
							}
							if(result.has("download_days_left") &&
									result.getString("download_days_left") != null) {
								backupDaysLeft = result.getString("download_days_left").toString();
							} else {
								backupDaysLeft = "-1";
							}
							if(result.has("next_backup_date") &&
									result.getString("next_backup_date") != null) {
								// The UTC value is converted to local time with the yyyy-MM-dd
								// pattern, then reformatted; for example download_days_left "-2"
								// makes parseInt return -2, so the text becomes the out-of-date
								// message. A non-numeric days value throws here and the outer
								// catch skips everything below.
								nextBackupDate =
										Helpers.convertUTCToLocal(
												result.getString("next_backup_date").toString(),
												"yyyy-MM-dd");
								nextBackupDate = Helpers.greekDateFormat(nextBackupDate);
								if(Integer.parseInt(backupDaysLeft) < 0) {
									nextBackupDate = getResources()
											.getString(R.string.backup_out_of_date);
								}
							} else {
								nextBackupDate = "-1";
							}
							// Accepts the status as the string "1" or as the number 1; any other
							// status leaves lists, vehicle info and charts untouched.
							if (result.getString("status").equals("1") ||
									result.getInt("status") == 1) {
								JSONArray activities = result
										.getJSONArray("activities");
								for (int i = 0; i < activities.length(); i++) {
									JSONObject activity = activities
											.getJSONObject(i);
									// An odometer_value that is not a whole number throws
									// NumberFormatException, which only the outer catch handles,
									// so the remaining activities, the vehicle info and both
									// charts are skipped.
									odometerValues
											.add(Long.parseLong(activity
													.getString("odometer_value")));
									try {
										// A distance that does not parse, such as an empty string,
										// is stored as 0 so each activity still gets a bar at its
										// own index.
										odometerDifferences
												.add(Long.parseLong(activity
														.getString("distance")));
									} catch (NumberFormatException e) {
										odometerDifferences.add((long) 0);
									}

								}
								// show the speed groups
								JSONObject speedGroups = result
										.getJSONObject("speedGroups");
								Iterator<String> SG_iterator = speedGroups
										.keys();
								// Each key goes into availableDates and its array into speedData,
								// so both stay in step and a key can later be rebuilt from the
								// spinner parts.
								while (SG_iterator.hasNext()) {
									String key = SG_iterator.next();
									availableDates.add(key);
									JSONArray jsonArray = speedGroups
											.getJSONArray(key);
									speedData.put(key,
											jsonArray);

								}
								// show vehicle info
								TextView vehicleTitle = view
										.findViewById(R.id.vehicle_info_title);
								vehicleTitle
										.setText(getContext()
												.getString(
														R.string.vehicle_information));
								TextView nation = view
										.findViewById(R.id.vehicle_info_nation);
								TextView vehicle_id = view
										.findViewById(R.id.vehicle_info_id);
								TextView company_name_plate = view
										.findViewById(R.id.vehicle_info_company_name);
								String nationText = getContext().getString(
										R.string.vehicle_information_nation)
										+ ":  ";
								// vehicle_information is read by position: elements 0 and 1 give
								// "nation: e0 (e1)", element 2 the vehicle ID and element 3 the
								// company name; an array shorter than four throws, and the outer
								// catch then skips the charts.
								nation.setText(nationText
										+ result.getJSONArray(
										"vehicle_information")
										.get(0)
										+ " ("
										+ result.getJSONArray(
										"vehicle_information")
										.get(1) + ")");
								vehicle_id
										.setText(getResources()
												.getString(
														R.string.vehicle_information_id)
												+ ":   "
												+ result.getJSONArray(
												"vehicle_information").get(2)
												.toString());
								String companyNameText = getContext()
										.getString(
												R.string.vehicle_information_company_name)
										+ ":   ";
								company_name_plate
										.setText(companyNameText
												+ result.getJSONArray(
												"vehicle_information").get(3)
												.toString());
								// show Chart
								showDistanceChart(view);
								evaluateSpinnerValues(view);
							}
						} catch (Exception e) {
							// Any failure is only logged; the loading dialog was already dismissed
							// at the start of the handler, and the screen keeps whatever was
							// filled before the failure.
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On a network error only the dialog is closed; the data area stays as the last
				// toggleDataFound call left it.
				pdialog.dismiss();
				error.printStackTrace();
			}
		}) {

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders()
					throws AuthFailureError {
				// This request takes its headers from Helpers, unlike the two info requests, which
				// build Basic auth headers themselves.
				return Helpers.getCommonHeaders();
			}
		};
		// A 20 000 ms timeout with 0 retries means a single attempt.
		int socketTimeout = 20000;
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(socketTimeout,
				0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// The queue is stopped once its request is done, so that its threads end.
		RequestQueue queue = Volley.newRequestQueue(getContext());
		queue.addRequestFinishedListener(request -> queue.stop());
		queue.add(jsonObjectRequest);
	}

	/**
	 * Builds three indexes from availableDates, each keeping distinct values in first-seen order:
	 * years, months per year, and days per "year-month". For keys Y1-M1-D1, Y1-M1-D2 and Y1-M2-D1
	 * this gives years [Y1], months {Y1: [M1, M2]} and days {Y1-M1: [D1, D2], Y1-M2: [D1]}. The
	 * spinners then cascade from year to month to day.
	 */
	private void evaluateSpinnerValues(final View rootView) {
		final Spinner yearSpinner = rootView
				.findViewById(R.id.company_spinner_year);
		final Spinner monthSpinner = rootView
				.findViewById(R.id.company_spinner_month);
		final Spinner daySpinner = rootView
				.findViewById(R.id.company_spinner_day);
		final ArrayList<String> years = new ArrayList<String>();
		final HashMap<String, ArrayList<String>> months = new HashMap<String, ArrayList<String>>();
		final HashMap<String, ArrayList<String>> days = new HashMap<String, ArrayList<String>>();
		for (int i = 0; i < availableDates.size(); i++) {
			// Each key must have at least three parts after splitting on "-", or indexing
			// dateArr[1] or dateArr[2] throws.
			String[] dateArr = availableDates.get(i).split("-");
			if (!years.contains(dateArr[0])) {
				years.add(dateArr[0]);
			}
			ArrayList<String> monthsPerYear = months.get(dateArr[0]);
			if (monthsPerYear == null)
				monthsPerYear = new ArrayList<String>();
			if (!monthsPerYear.contains(dateArr[1])) {
				monthsPerYear.add(dateArr[1]);
			}
			// Putting the list back is needed for the first month of a year, when a new list was
			// just created; for an existing list it stores the same object again.
			months.put(dateArr[0], monthsPerYear);

			ArrayList<String> daysPerMonth = days.get(dateArr[0] + "-"
					+ dateArr[1]);
			if (daysPerMonth == null)
				daysPerMonth = new ArrayList<String>();
			if (!daysPerMonth.contains(dateArr[2])) {
				daysPerMonth.add(dateArr[2]);
			}
			days.put(dateArr[0] + "-" + dateArr[1], daysPerMonth);
		}

		final ArrayAdapter<String> adapterYears = new ArrayAdapter<String>(
				getContext(), R.layout.support_simple_spinner_dropdown_item,
				years);
		adapterYears.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		// With no available dates the year spinner is empty and the listeners below are not
		// triggered by a selection.
		yearSpinner.setAdapter(adapterYears);

		// Picking a year gives the month spinner a new adapter, whose own selection then rebuilds
		// the day spinner, and the day selection draws the speed chart, so one year choice
		// refreshes the whole chain.
		yearSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				String year = years.get(position);
				ArrayList<String> selectedMonths = months.get(year);
				ArrayAdapter<String> adapterMonths = new ArrayAdapter<String>(
						getContext(), R.layout.support_simple_spinner_dropdown_item,
						selectedMonths);
				adapterYears.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
				monthSpinner.setAdapter(adapterMonths);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		monthSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				// The month is looked up through the currently selected year and this position,
				// which gives the same value as the month spinner's item because its adapter was
				// built from that same list.
				String year = yearSpinner.getSelectedItem().toString();
				String month = months
						.get(yearSpinner.getSelectedItem().toString())
						.get(position);
				ArrayList<String> selectedDays = days.get(year + "-" + month);
				ArrayAdapter<String> adapterDays = new ArrayAdapter<String>(
						getContext(), R.layout.support_simple_spinner_dropdown_item,
						selectedDays);
				adapterDays.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
				daySpinner.setAdapter(adapterDays);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		daySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				// Reads all three spinners at this moment, so the chart reflects the full current
				// selection, not just the day.
				showSpeedChart(rootView);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Draws one bar per activity with x as its list index and height as its distance;
	 * Math.toIntExact throws ArithmeticException for distances outside the int range.
	 */
	public void showDistanceChart(View rootView) {
		BarChart barchart = rootView
				.findViewById(R.id.company_odometer_barchart);
		ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
		for (int i = 0; i < odometerDifferences.size(); i++) {
			int distance = Math.toIntExact(odometerDifferences.get(i));
			entries.add(new BarEntry(i, distance));
		}
		BarDataSet dataset = new BarDataSet(entries, getString(R.string.distances));
		dataset.setColors(new int[]{getResources().getColor(R.color.appMainColor)});
		// Bar value labels are hidden; only bar heights are shown.
		dataset.setDrawValues(false);
		BarData data = new BarData(dataset);
		barchart.setData(data);
		// invalidate makes the chart redraw with the new data.
		barchart.invalidate();
	}

	/**
	 * Rebuilds the date key from the three spinner values, which matches a speedData key because
	 * those values came from splitting the keys. It then flattens that day's nested groups in
	 * order, so groups [["10","20"],["30"]] become bars 10, 20 and 30 at x 0, 1 and 2.
	 */
	private void showSpeedChart(View rootView) {
		Spinner yearSpinner = rootView
				.findViewById(R.id.company_spinner_year);
		Spinner monthSpinner = rootView
				.findViewById(R.id.company_spinner_month);
		Spinner daySpinner = rootView
				.findViewById(R.id.company_spinner_day);

		String year = yearSpinner.getSelectedItem().toString();
		String month = monthSpinner.getSelectedItem().toString();
		String day = daySpinner.getSelectedItem().toString();
		JSONArray speedDayGroup = speedData.get(year + "-" + month + "-" + day);
		ArrayList<Integer> speedGroups = new ArrayList<Integer>();
		for (int i = 0; i < speedDayGroup.length(); i++) {
			try {
				// An entry that is not an array is logged and skipped, but the other groups are
				// still charted; a value that is not an integer makes parseInt throw, and that is
				// not caught here.
				JSONArray speedGroup = speedDayGroup.getJSONArray(i);
				for (int j = 0; j < speedGroup.length(); j++) {
					speedGroups.add(Integer.parseInt(speedGroup.getString(j)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		BarChart barchart = rootView
				.findViewById(R.id.company_speed_barchart);
		ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
		for (int i = 0; i < speedGroups.size(); i++) {
			int speed = Math.toIntExact(speedGroups.get(i));
			entries.add(new BarEntry(i, speed));
		}
		// The legend label is the speed_record_for text followed directly by the chosen
		// year-month-day.
		BarDataSet dataset = new BarDataSet(entries, getString(R.string.speed_record_for) + year + "-" + month + "-"
				+ day);
		dataset.setColors(new int[]{getResources().getColor(R.color.color_8)});
		BarData data = new BarData(dataset);
		barchart.setData(data);
		barchart.invalidate();
	}

	private void showSpeedDateValues(View view) {

	}

	/**
	 * Stores the check time in CheckSubTimestamp, then asks the server for the latest subscription
	 * and sets the banner from the reply's info string. Helpers' predicates are tested as separate
	 * ifs, not else-ifs, so if more than one matches, the later one sets the final text and button
	 * state. The renew button shows for no, expired or expiring subscriptions and is hidden when
	 * the subscription is fine.
	 */
	protected void getLatestSubscriptionInfo(final Context context,
											 final String userID) {
		String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
		final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
		// check for latest subscription info
		Date now = new Date();
		// The timestamp uses the device's default time zone and the pattern yyyy-MM-dd HH:mm:ss.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final String timestamp = sdf.format(now);
		SP.edit().putString("CheckSubTimestamp", timestamp).apply();
		// initiate JSON request
		String registerQuery = api_url + "/api/user/latest_subscription/"
				+ userID;
		JsonObjectRequest registerRequest = new JsonObjectRequest(
				Request.Method.GET, registerQuery, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject result) {
						try {
							// May be the first reply to arrive, so it also closes the shared
							// progress dialog.
							if (progress.isShowing())
								progress.dismiss();
							String subscriptionInfoString = result.getString(
									"info").toString();
							if (Helpers
									.hasNoSubscription(subscriptionInfoString)) {
								String noSubscriptionString = getContext().getString(
										R.string.no_subscription);
								subscriptionInfoText.setText(noSubscriptionString);
								subscriptionInfoText.setTextColor(
										ContextCompat.getColor(getContext(),
												R.color.red));
								subscriptionInfoDate.setText("");
								toggleGetNewSubscription(true);
							}
							if (Helpers.subscriptionExpired(subscriptionInfoString)) {
								String expiredString = getString(
										R.string.subscription_expired);
								subscriptionInfoText.setText(expiredString);
								subscriptionInfoDate.setText("");
								// ' Update Payment process
								toggleGetNewSubscription(true);

							}
							if (Helpers
									.subscriptionExpiringSoon(subscriptionInfoString)) {
								String warningText = getString(
										R.string.subscription_expiring);
								subscriptionInfoText.setText(warningText);
								String subscriptionDays = result.getString(
										"days").toString();
								String subscriptionHours = result.getString(
										"hours").toString();
								String subscriptionMinutes = result.getString(
										"minutes").toString();
								// days, hours and minutes from the reply are each parsed as
								// integers and passed to Helpers.dateAfter to get the displayed
								// date; a non-numeric value throws and the catch collapses the
								// banner.
								String nextSubscriptionDate = Helpers.dateAfter(
										Integer.parseInt(subscriptionDays),
										Integer.parseInt(subscriptionHours),
										Integer.parseInt(subscriptionMinutes));
								subscriptionInfoDate
										.setText(nextSubscriptionDate);
								subscriptionInfoDate
										.setVisibility(View.VISIBLE);
								toggleGetNewSubscription(true);

							}
							if (Helpers.subscriptionIsOK(subscriptionInfoString)) {
								String nextSubscriptionWarningText = getString(
										R.string.next_subscription_warning_text);
								String subscriptionDays = result.getString(
										"days").toString();
								String subscriptionHours = result.getString(
										"hours").toString();
								String subscriptionMinutes = result.getString(
										"minutes").toString();
								subscriptionInfoText
										.setText(nextSubscriptionWarningText);
								String nextSubscriptionDate = Helpers.dateAfter(
										Integer.parseInt(subscriptionDays),
										Integer.parseInt(subscriptionHours),
										Integer.parseInt(subscriptionMinutes));
								subscriptionInfoDate
										.setText(nextSubscriptionDate);
								subscriptionInfoDate
										.setVisibility(View.VISIBLE);
								// ' Disable subscription payment process here
								toggleGetNewSubscription(false);

							}
							// commit writes synchronously, so the status read just below sees the
							// new value.
							SP.edit().putString("status", subscriptionInfoString)
									.commit();
							String status = SP.getString("status", "");
							if (status.equals("-1") || status.equals("1")
									|| status.equals("2")) {
								SP.getString("SubDialogOpen", "");
							}
						} catch (Exception e) {
							e.printStackTrace();
							// Any failure while reading the reply, such as a missing info key,
							// collapses the banner to zero height as the close button does.
							LayoutParams param = new LinearLayout.LayoutParams(
									LayoutParams.MATCH_PARENT, 0,
									0.0f);
							subscriptionInfo
									.setLayoutParams(param);
						}
					}

				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				LayoutParams param = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, 0,
						0.0f);
				// A failed request also collapses the banner and shows no error dialog, unlike the
				// backup request.
				subscriptionInfo
						.setLayoutParams(param);
			}
		}) {
			/**
			 * Passing some request headers
			 */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				// The credentials are joined as "user:password" and Base64-encoded with NO_WRAP,
				// so no line break enters the Authorization header value.
				String credentials = ApiHelper.getAPI_username()
						+ ":" + ApiHelper.getAPI_password();
				String auth = "Basic "
						+ Base64.encodeToString(credentials.getBytes(),
						Base64.NO_WRAP);
				String params = "application/json";
				headers.put("Content-Type", params);
				headers.put("Authorization", auth);

				return headers;
			}

		};


		RequestQueue queue = Volley.newRequestQueue(getContext());
		queue.addRequestFinishedListener(request -> queue.stop());
		queue.add(registerRequest);
	}

	/**
	 * Asks the server for the latest backup state and sets the backup banner from the info string.
	 * Unlike the subscription check, it also controls the data area: no backup hides it and any
	 * other state shows it. As with the subscription, the status checks are separate ifs, so the
	 * last one that matches sets the banner. A failed request or an unreadable reply collapses the
	 * banner, shows a network error dialog and hides the data area.
	 */
	protected void getLatestBackupInfo(final Context context,
									   final String userID) {
		String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
		final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
		// check for latest backup info
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		sdf.format(now);
		// initiate JSON request
		String latestBackupUrl = api_url + "/api/user/latest_backup/"
				+ userID;
		JsonObjectRequest latestBackupRequest = new JsonObjectRequest(
				Request.Method.GET, latestBackupUrl, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject result) {
						try {
							if (progress.isShowing())
								progress.dismiss();
							if (getActivity() == null) return; // the screen was left before the reply
							String infoString = result.getString("info").toString();
							String countString;
							if (result.has("count")) {
								countString = result.getString("count");
							}
							// This is the only place a reply shows the data area; it can override
							// the hidden state set in onCreateView or by a dashboard status of
							// "0".
							if (Helpers.hasNoBackup(infoString)) {
								String noBackupString = getContext().getString(
										R.string.backup_not_downloaded);
								backupInfoText.setText(noBackupString);
								backupInfoText.setTextColor(
										ContextCompat.getColor(getContext(),
												R.color.red_warning));
								backupInfoDate.setText("");
								toggleDataFound(false);
								toggleGetNewBackup(true);
							} else {
								// make ScrollView visible
								scrollView.setAlpha(1);
								scrollView.setVisibility(View.VISIBLE);
								scrollView.setEnabled(true);
								scrollView.setClickable(true);
								toggleDataFound(true);
							}

							if (Helpers.backupIsOK(infoString)) {
								String okString = getString(
										R.string.next_backup_warning_text);
								String backupDays = result.getString(
										"days").toString();
								String backupHours = result.getString(
										"hours").toString();
								String backupMinutes = result.getString(
										"minutes").toString();
								// The remaining time from the reply is parsed and turned into a
								// date by Helpers.dateAfter; a non-numeric part sends control to
								// the catch below.
								String nextBackupDate = Helpers.dateAfter(
										Integer.parseInt(backupDays),
										Integer.parseInt(backupHours),
										Integer.parseInt(backupMinutes));
								backupInfoText.setText(okString);
								// OK uses the main app color and turns the receive button off,
								// while expiring and expired use the warning red and turn it on.
								backupInfoText.setTextColor(ContextCompat.getColor(getContext(), R.color.appMainColor));
								backupInfoDate.setText(nextBackupDate);
								backupInfoDate.setVisibility(View.VISIBLE);
								toggleGetNewBackup(false);
							}

							if (Helpers.backupExpiringSoon(infoString)) {
								String warningText = getString(
										R.string.backup_should_download_soon);
								String backupDays = result.getString(
										"days").toString();
								String backupHours = result.getString(
										"hours").toString();
								String backupMinutes = result.getString(
										"minutes").toString();
								String nextBackupDate = Helpers.dateAfter(
										Integer.parseInt(backupDays),
										Integer.parseInt(backupHours),
										Integer.parseInt(backupMinutes));
								backupInfoText.setText(warningText);
								backupInfoText.setTextColor(ContextCompat.getColor(getContext(), R.color.red_warning));
								backupInfoDate.setText(nextBackupDate);
								backupInfoDate.setVisibility(View.VISIBLE);
								toggleGetNewBackup(true);
							}
							if (Helpers.backupExpired(infoString)) {
								String expiredText = getString(R.string.backup_expired);
								backupInfoText.setText(expiredText);
								backupInfoText.setTextColor(ContextCompat.getColor(getContext(), R.color.red_warning));
								backupInfoDate.setText("");
								toggleGetNewBackup(true);
							}
						} catch (Exception e) {
							// Any exception in the handler, including a parse failure, is shown as
							// the same network error dialog used by the request error path.
							if (progress.isShowing()) {
								progress.dismiss();
							}
							LayoutParams param = new LinearLayout.LayoutParams(
									LayoutParams.MATCH_PARENT, 0,
									0.0f);
							System.out.println("close clicked");
							backupInfo.setLayoutParams(param);
							backupInfo.setClickable(false);
							AlertDialog dlg = new AlertDialog.Builder(
									getActivity(), R.style.MyDialog).create();
							dlg.setTitle(getResources().getString(
									R.string.code_error_network));
							dlg.setMessage(getResources().getString(
									R.string.code_error_network));
							dlg.setIcon(R.drawable.odobox_logo);
							dlg.show();
							toggleDataFound(false);
							e.printStackTrace();
						}
					}

				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (progress.isShowing()) {
					progress.dismiss();
				}
				// The progress dialog is closed before this check, so it is not left open when the
				// screen has gone away.
				if (getActivity() == null) return; // the screen was left before the reply
				LayoutParams param = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, 0, 0.0f);
				System.out.println("close clicked");
				backupInfo.setLayoutParams(param);
				backupInfo.setClickable(false);
				AlertDialog dlg = new AlertDialog.Builder(getActivity(),
						R.style.MyDialog).create();
				dlg.setTitle(getResources().getString(
						R.string.code_error_network));
				dlg.setMessage(getResources().getString(
						R.string.code_error_network));
				dlg.setIcon(R.drawable.odobox_logo);
				dlg.show();
				toggleDataFound(false);
				error.printStackTrace();
			}
		}) {
			/**
			 * Passing some request headers
			 */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				String credentials = ApiHelper.getAPI_username()
						+ ":" + ApiHelper.getAPI_password();
				String auth = "Basic "
						+ Base64.encodeToString(credentials.getBytes(),
						Base64.NO_WRAP);
				// Same Basic auth header as the subscription request, built the same way.
				headers.put("Content-Type", "application/json");
				headers.put("Authorization", auth);

				return headers;
			}

		};


		RequestQueue queue = Volley.newRequestQueue(getContext());
		queue.addRequestFinishedListener(request -> queue.stop());
		queue.add(latestBackupRequest);
	}

	/**
	 * Swaps which of the scroll view and the no-data layout gets the full height: showing data
	 * gives the scroll view MATCH_PARENT height and the no-data layout zero, and hiding does the
	 * reverse. It needs rootView and scrollView already assigned in onCreateView.
	 */
	private void toggleDataFound(boolean showData) {
		if (showData) {
			scrollView.setVisibility(View.VISIBLE);
			scrollView.setEnabled(true);
			scrollView.setClickable(true);
			LayoutParams param = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			scrollView.setLayoutParams(param);
			// The no-data layout is looked up again on each call instead of being cached when the
			// view is created.
			noDataIndication = rootView.findViewById(R.id.no_data_layout);
			param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
			noDataIndication.setLayoutParams(param);
			noDataIndication.setVisibility(View.INVISIBLE);
		} else {
			scrollView.setVisibility(View.INVISIBLE);
			scrollView.setEnabled(false);
			scrollView.setClickable(false);
			LayoutParams param = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, 0, 0.0f);
			scrollView.setLayoutParams(param);
			noDataIndication = rootView.findViewById(R.id.no_data_layout);
			param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			noDataIndication.setLayoutParams(param);
			noDataIndication.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Showing sets the label to the renew text; hiding leaves the label as it was and only makes
	 * the button invisible and not clickable.
	 */
	private void toggleGetNewSubscription(boolean showButton) {
		if (showButton) {
			subscriptionRenewButton.setVisibility(View.VISIBLE);
			subscriptionRenewButton.setClickable(true);
			subscriptionRenewButton.setText(getString(R.string.renew));
			subscriptionRenewButton.invalidate();
		} else {
			subscriptionRenewButton.setVisibility(View.INVISIBLE);
			subscriptionRenewButton.setClickable(false);
			subscriptionRenewButton.invalidate();
		}
	}
	/**
	 * Same pattern as the subscription button, with the receive-backup label.
	 */
	private void toggleGetNewBackup(boolean showButton) {
		if (showButton) {
			backupRenewButton.setVisibility(View.VISIBLE);
			backupRenewButton.setClickable(true);
			backupRenewButton.setText(getString(R.string.receive_backup));
			backupRenewButton.invalidate();
		} else {
			backupRenewButton.setVisibility(View.INVISIBLE);
			backupRenewButton.setClickable(false);
			backupRenewButton.invalidate();
		}
	}

}
