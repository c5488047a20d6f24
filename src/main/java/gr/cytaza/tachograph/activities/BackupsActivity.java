/*
 * Shows the signed-in user's backups as a paged list from the server, with a panel above it
 * describing the state of the latest backup. On creation it starts two independent Volley
 * requests: getLatestBackupInfo fills the status panel, and getBackups fetches one page.
 * getBackups stores the page's "result" object in default SharedPreferences under "BackupsTable".
 * showBackups then reads that key, rebuilds backups_list, binds the adapter and deletes the key.
 * The pagination buttons only change currentPage and orientation before calling getBackups again,
 * because the request URL is built from those fields.
 */
package gr.cytaza.tachograph.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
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

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import gr.cytaza.tachograph.ApiHelper;
import gr.cytaza.tachograph.Helpers;
import gr.cytaza.tachograph.MyFragment;
import gr.cytaza.tachograph.R;
import gr.cytaza.tachograph.activities.tacho_read.SelectDeviceActivityCompany;
import gr.cytaza.tachograph.activities.tacho_read.cardreader.SelectDeviceActivity;
import gr.cytaza.tachograph.adapters.BackupsAdapter;
import gr.cytaza.tachograph.models.Backup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BackupsActivity extends MyFragment {

    private View rootView;
    /**
     * Shared with the adapter; showBackups clears and refills this same list for every page rather
     * than replacing it.
     */
    List<Backup> backups_list = new ArrayList<>();
    /**
     * Last page object parsed by showBackups; it holds a "count" string and a "backups" array.
     */
    JSONObject backups_json;
    private LinearLayout backupDisplayInfo;

    private Button backupRenewButton;

    private LinearLayout noDataIndication;
    private LinearLayout dataHolder;

    private TextView currentPageTextView;
    /**
     * Path segment placed in the backups URL, either "next" or "previous", set by whichever
     * pagination button was pressed.
     */
    private String orientation;
    /**
     * One-based page number sent to the server and then overwritten by the server's "current_page"
     * on success.
     */
    private int currentPage;
    /**
     * Stays 0 until a response with a non-zero "max_page" arrives, so the next and last buttons
     * clamp against 0 before then.
     */
    private int maxPage;
    private int perPage;
    private Button firstButton;
    private Button previousButton;
    private Button nextButton;
    private Button lastButton;
    private ProgressDialog progress;
    private BackupsAdapter backupsAdapter;
    private View parentView;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // Paging state is reset every time the view is created, so returning to this screen starts
        // again at page 1 with 5 rows per page.
        currentPage = 1;
        orientation = "next";
        perPage = 5;
        backups_list = new ArrayList<>();
        progress = new ProgressDialog(getContext());
        // The dialog is shown with no title first; getBackups later sets a title and shows it
        // again, and either response handler may dismiss it.
        progress.show();

        ApiHelper.setupContext(getActivity());

        rootView = inflater.inflate(R.layout.backups_list_view, container, false);

        dataHolder = rootView.findViewById(R.id.backups_data_container);

        backupDisplayInfo = rootView.findViewById(R.id.backups_display_info);

        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The latest-backup request uses "" as the fallback user id while the page requests use
        // "0", so without a stored id the two URLs differ.
        final String user_id = SP.getString("UserID", "");
        getLatestBackupInfo(getContext(), user_id);
        noDataIndication = rootView.findViewById(R.id.no_data_layout);

        // Built on the still-empty list; showBackups replaces it with a new adapter while its
        // count is 0.
        backupsAdapter = new BackupsAdapter(backups_list, BackupsActivity.this, inflater);

        parentView = rootView;
        // When offline the dialog cannot be cancelled and its only button leaves for the demo data
        // screen, but the requests below are still sent.
        if (!isNetworkAvailable()) {
            new AlertDialog.Builder(getActivity(), R.style.MyDialog)
                    .setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            hideMenuItems();
                            redirectFragment(new DisplayDemoDataActivity(), 100);
                        }
                    })
                    .setTitle(getResources().getString(R.string.code_connection_error))
                    .setMessage(getResources().getString(R.string.check_internet_connection))
                    .setIcon(R.drawable.odobox_logo).setCancelable(false).show();
        }
        // The response arrives on the main thread after onCreateView has returned, so the
        // pagination button fields used by its handler are assigned by then.
        getBackups(parentView, SP.getString("UserID", "0"));

        currentPageTextView = rootView.findViewById(R.id.backups_pagination_current_page);
        firstButton = rootView.findViewById(R.id.backups_pagination_first_button);
        previousButton = rootView.findViewById(R.id.backups_pagination_previous_button);
        nextButton = rootView.findViewById(R.id.backups_pagination_next_button);
        lastButton = rootView.findViewById(R.id.backups_pagination_last_button);
        previousButton.setText("<");
        nextButton.setText(">");

        currentPageTextView.setText(String.valueOf(currentPage));

        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orientation = "next";
                currentPage = 1;
                getBackups(rootView, SP.getString("UserID", "0"));
            }
        });

        // Page 1 is the lower bound; pressing previous on page 1 still sends a request for page 1.
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orientation = "previous";
                if (currentPage == 1) {
                    currentPage = 1;
                } else {
                    currentPage = currentPage - 1;
                }
                getBackups(rootView, SP.getString("UserID", "0"));
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orientation = "next";
                // Clamps at the upper bound; with currentPage 3 and maxPage 3 the request is sent
                // again for page 3.
                if (currentPage == maxPage) {
                    currentPage = maxPage;
                } else {
                    currentPage = currentPage + 1;
                }
                getBackups(rootView, SP.getString("UserID", "0"));
            }
        });

        lastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumps straight to the last known page and sends "previous" as the orientation
                // segment.
                orientation = "previous";
                currentPage = maxPage;
                getBackups(rootView, SP.getString("UserID", "0"));
            }
        });

        return rootView;
    }

    /**
     * Fetches one page for the current paging fields and updates the pagination controls from the
     * response's "parameters" object. On a non-empty result it hands off to showBackups. Errors
     * are only printed, and the progress dialog is dismissed on every path.
     */
    private void getBackups(final View v, String user_id) {
        progress.setTitle(getResources().getString(R.string.code_loading));
        progress.setMessage(getResources().getString(R.string.code_please_wait));
        progress.show();

        String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
        // For example, with currentPage 2 and perPage 5 this gives api_url +
        // "/api/backups/next/42/2/5" for user id 42 after a next press.
        String URL = api_url + "/api/backups/" + orientation + "/" + user_id + "/" + currentPage + "/" + perPage;
        JSONObject jsonBody = new JSONObject();

        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();
                try {
                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // A missing "parameters" or "max_page" throws here and ends in the catch
                    // below, leaving the list and controls unchanged.
                    int max_page = response.getJSONObject("parameters").getInt("max_page");
                    SharedPreferences.Editor editor;
                    // With max_page 0 the container is hidden and nothing is stored.
                    if (max_page == 0) {
                        System.out.println("No backup data to display");
                        LinearLayout linearLayout = v.findViewById(R.id.backups_data_container);
                        linearLayout.setVisibility(View.INVISIBLE);
                        linearLayout.invalidate();
                    } else {
                        editor = SP.edit();
                        // Must be stored before showBackups runs, because showBackups reads the
                        // page only from this preference key.
                        editor.putString("BackupsTable", response.getJSONObject("result").toString());
                        editor.apply();
                        // The server's values replace the local ones, so a page number clamped or
                        // guessed on the client is corrected by what the server actually returned.
                        currentPage = response.getJSONObject("parameters").getInt("current_page");
                        maxPage = response.getJSONObject("parameters").getInt("max_page");
                        perPage = response.getJSONObject("parameters").getInt("per_page");
                        lastButton.setText(String.valueOf(maxPage));
                        currentPageTextView.setText(String.valueOf(currentPage));
                        // With a single page every pagination control is hidden and made
                        // unclickable; any other count shows and enables all of them again.
                        if (response.getJSONObject("parameters").getInt("max_page") == 1) {
                            currentPageTextView.setVisibility(View.INVISIBLE);
                            firstButton.setVisibility(View.INVISIBLE);
                            firstButton.setClickable(false);
                            previousButton.setVisibility(View.INVISIBLE);
                            previousButton.setClickable(false);
                            nextButton.setVisibility(View.INVISIBLE);
                            nextButton.setClickable(false);
                            lastButton.setVisibility(View.INVISIBLE);
                            lastButton.setClickable(false);
                        } else {
                            currentPageTextView.setVisibility(View.VISIBLE);
                            firstButton.setVisibility(View.VISIBLE);
                            firstButton.setClickable(true);
                            previousButton.setVisibility(View.VISIBLE);
                            previousButton.setClickable(true);
                            nextButton.setVisibility(View.VISIBLE);
                            nextButton.setClickable(true);
                            lastButton.setVisibility(View.VISIBLE);
                            lastButton.setClickable(true);
                        }
                        showBackups(v);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    progress.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return Helpers.getCommonHeaders();
            }
        };

        // 20 second timeout with zero retries, so a slow server produces one error callback and no
        // repeated request.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Each call creates a new request queue.
        // The queue is stopped once its request is done, so that its threads end.
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Rebuilds backups_list from the "BackupsTable" preference and binds it to the list view. It
     * is meant to run right after getBackups has stored a page. If the key is absent, the fallback
     * "0" cannot be parsed as a JSON object, so the catch is reached after the list has already
     * been cleared.
     */
    public void showBackups(final View v) {
        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        final String BackupsTableString = SP.getString("BackupsTable", "0");
        try {
            backups_list.clear();
            backups_json = new JSONObject(BackupsTableString);
            // The loop bound is the server's "count" string, not the array length; a count larger
            // than the array makes getJSONObject throw and stops the rebuild at that entry.
            for (int i = 0; i < Integer.parseInt(backups_json.getString("count")); i++) {
                String id = backups_json.getJSONArray("backups").getJSONObject(i).getString("id");
                String user_id = backups_json.getJSONArray("backups").getJSONObject(i).getString("user_id");
                String user_type = backups_json.getJSONArray("backups").getJSONObject(i).getString("user_type");
                String link = backups_json.getJSONArray("backups").getJSONObject(i).getString("link");
                String size = backups_json.getJSONArray("backups").getJSONObject(i).getString("size");
                String downloaded = backups_json.getJSONArray("backups").getJSONObject(i).getString("downloaded");
                String duration = backups_json.getJSONArray("backups").getJSONObject(i).getString("duration");
                String created_at = backups_json.getJSONArray("backups").getJSONObject(i).getString("created_at");
                String updated_at = backups_json.getJSONArray("backups").getJSONObject(i).getString("updated_at");
                String deleted_at = backups_json.getJSONArray("backups").getJSONObject(i).getString("deleted_at");

                Backup backup = new Backup(id, user_id, user_type, link, size, downloaded, duration, created_at, updated_at, deleted_at);

                // Only users whose stored group parses to 2 or more get a display name, and for
                // them each entry must carry "first_name" and "last_name". The fallback "-1" skips
                // this branch.
                if (Integer.parseInt(SP.getString("UserGroup", "-1")) >= 2) {
                    String name = backups_json.getJSONArray("backups").getJSONObject(i).getString("first_name");
                    String lastname = backups_json.getJSONArray("backups").getJSONObject(i).getString("last_name");
                    backup.setName(name + " " + lastname);
                }
                backups_list.add(backup);
            }
            ListView myList = v.findViewById(R.id.backups_list_view);
            // An empty adapter is replaced by a new one built with this fragment's inflater;
            // otherwise the existing adapter takes the refilled list through setData. In both
            // cases it is set on the list view again.
            if (backupsAdapter.getCount() == 0) {
                backupsAdapter = new BackupsAdapter(backups_list, BackupsActivity.this, getLayoutInflater());
            } else {
                backupsAdapter.setData(backups_list);
            }
            myList.setAdapter(backupsAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("i", "backups adapter has been set");
        // The key is removed even after a parsing failure, so a later call cannot show a stale
        // page. commit writes the change synchronously.
        SharedPreferences.Editor editor = SP.edit();
        editor.remove("BackupsTable");
        editor.commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        // "0" is the fallback when no verification flag has been stored.
        String UserMobileVerified = SP.getString("UserMobileVerified", "0");
        checkIfUserIsVerified(UserMobileVerified);
    }

    /**
     * Fills the status panel from the server's "info" value and wires the renew button to the
     * device selection screens. The panel's structure is read by child position: children 0 and 1
     * must be TextViews, and child 2 a LinearLayout whose children 0 and 1 are Buttons. Any other
     * layout throws a ClassCastException, which the catch prints.
     */
    protected void getLatestBackupInfo(final Context context, final String user_id) {

        String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

        Date c = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String current_date = df.format(c);
        String URL = api_url + "/api/user/latest_backup/" + user_id;

        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The dialog is dismissed only if still showing, since the page request's
                    // handler may already have dismissed it.
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    TextView firstLine = (TextView) backupDisplayInfo.getChildAt(0);
                    TextView secondLine = (TextView) backupDisplayInfo.getChildAt(1);

                    LinearLayout thirdLine; // Holds the backup buttons
                    // The button row gets zero height and zero weight. Child 1 of this row is
                    // fetched again below as fourthLine, so both names refer to the same button.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
                    thirdLine = (LinearLayout) backupDisplayInfo.getChildAt(2);
                    thirdLine.setLayoutParams(params);
                    backupRenewButton = (Button) thirdLine.getChildAt(0);

                    Button child2 = (Button) thirdLine.getChildAt(1);
                    child2.setVisibility(View.INVISIBLE);
                    child2.setClickable(false);

                    backupRenewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Send user to tachograph read
                            if (Helpers.isUserDriver(SP)) {
                                redirectFragment(new SelectDeviceActivity(), 0);
                            } else {
                                redirectFragment(new SelectDeviceActivityCompany(), 0);
                            }
                        }
                    });

                    Button fourthLine = (Button) thirdLine.getChildAt(1);
                    LinearLayout.LayoutParams paramsFourthLine = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
                    fourthLine.setLayoutParams(paramsFourthLine);
                    fourthLine.setClickable(false);

                    // "info" is required and a missing key throws into the catch; "count" is
                    // optional and falls back to "0".
                    String info = response.getString("info").toString();
                    String count = "0";

                    if (response.has("count")) {
                        count = response.getString("count");
                    }

                    // Pick the message by backup status
                    if (Helpers.hasNoBackup(info)) {
                        firstLine.setText(getString(R.string.backup_not_downloaded));
                        firstLine.setTextColor(ContextCompat.getColor(getContext(), R.color.red_warning));
                        secondLine.setText("");
                        toggleGetNewBackup(true);
                        toggleDataFound(false);
                    }

                    if (Helpers.backupIsOK(info)) {
                        String prologue = getString(R.string.next_backup_warning_text);
                        // "days", "hours" and "minutes" must be present and hold integer strings;
                        // a missing key or a parseInt failure leaves the panel partly updated and
                        // goes to the catch.
                        String days = response.getString("days").toString();
                        String hours = response.getString("hours").toString();
                        String minutes = response.getString("minutes").toString();
                        String message = Helpers.dateAfter(Integer.parseInt(days), Integer.parseInt(hours), Integer.parseInt(minutes));
                        firstLine.setText(prologue);
                        firstLine.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                        secondLine.setText(message);
                        secondLine.setVisibility(View.VISIBLE);
                        // A valid backup hides the renew button and shows the list. An expiring
                        // one, and an expired one further down, show both. With no backup the
                        // renew button is shown and the list is hidden.
                        toggleGetNewBackup(false);
                        toggleDataFound(true);
                    }

                    if (Helpers.backupExpiringSoon(info)) {
                        String prologue = getString(R.string.backup_should_download_soon);
                        String days = response.getString("days").toString();
                        String hours = response.getString("hours").toString();
                        String minutes = response.getString("minutes").toString();
                        String message = Helpers.dateAfter(Integer.parseInt(days), Integer.parseInt(hours), Integer.parseInt(minutes));

                        firstLine.setText(prologue);
                        firstLine.setTextColor(ContextCompat.getColor(getContext(), R.color.red_warning));
                        secondLine.setText(message);
                        secondLine.setVisibility(View.VISIBLE);
                        toggleGetNewBackup(true);
                        toggleDataFound(true);
                    }

                    if (Helpers.backupExpired(info)) {
                        String prologue = getString(R.string.backup_expired);
                        firstLine.setText(prologue);
                        firstLine.setTextColor(ContextCompat.getColor(getContext(), R.color.red_warning));
                        secondLine.setText("");
                        toggleGetNewBackup(true);
                        toggleDataFound(true);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // Basic Authentication
                String auth = "Basic " + Base64.encodeToString((ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };

        // As in getBackups, each call gets its own queue, which stops itself once its single
        // request has finished.
        RequestQueue queue = Volley.newRequestQueue(getContext());
        queue.addRequestFinishedListener(request -> queue.stop());
        queue.add(jsonObjectRequest);
    }

    /**
     * Requires backupRenewButton, which is only assigned inside the latest-backup response
     * handler; calling this earlier would dereference null.
     */
    private void toggleGetNewBackup(boolean toggle) {
        if (toggle) {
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

    /**
     * Swaps layout weight 13 and 0 between the list container and the no-data view, so the visible
     * one takes the space and the hidden one collapses to zero height.
     */
    private void toggleDataFound(boolean toggle) {
        if (toggle) {
            dataHolder.setVisibility(View.VISIBLE);
            dataHolder.setEnabled(true);
            dataHolder.setClickable(true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 13);
            dataHolder.setLayoutParams(lp);
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
            noDataIndication.setLayoutParams(lp1);
            noDataIndication.setVisibility(View.INVISIBLE);
        } else {
            dataHolder.setVisibility(View.INVISIBLE);
            dataHolder.setEnabled(false);
            dataHolder.setClickable(false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
            dataHolder.setLayoutParams(lp);
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 13);
            noDataIndication.setLayoutParams(lp1);
            noDataIndication.setVisibility(View.VISIBLE);
        }
    }

}
