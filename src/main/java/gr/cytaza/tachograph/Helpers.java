/*
 * Static helpers shared across the app, grouped in an interface so callers reach them as
 * Helpers.x. They format and compare date strings, append to a debug log file, and format numbers
 * and byte counts. Most of the code keeps the login state in SharedPreferences: loginDefaults
 * copies fields of a server JSON answer into preference keys through the parallel key tables from
 * the get...DefaultsToSave methods, and logoutDefaults removes those same keys. The status and
 * remainder getters read those stored strings back. customDialog sizes dialogs from the screen
 * size that initializeDeviceDimensions stores earlier.
 */
package gr.cytaza.tachograph;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public interface Helpers {

    // get the screen dimensions of current device in order
    // to calculate the dialog box size for current device
    static void initializeDeviceDimensions(WindowManager windowManager, Context context){
        SharedPreferences SP;
        SharedPreferences.Editor SP_EDITOR;
        float width, height;
        Display display;
        DisplayMetrics displayMetrics;

        // Width and height are saved as float strings, for example 1080 becomes "1080.0";
        // customDialog parses them back with Float.parseFloat.
        SP = PreferenceManager.getDefaultSharedPreferences(context);
        SP_EDITOR = SP.edit();

        display = windowManager.getDefaultDisplay();
        displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        height = displayMetrics.heightPixels;
        width = displayMetrics.widthPixels;

        SP_EDITOR.putString("DEVICE_WIDTH", String.valueOf(width));
        SP_EDITOR.putString("DEVICE_HEIGHT", String.valueOf(height));

        // commit writes synchronously, so the values are readable as soon as this method returns.
        SP_EDITOR.commit();

    }

    static String convertUTCToLocal (String stringInputDate, String stringInputDateFormat) {

        SimpleDateFormat sdf = new SimpleDateFormat(stringInputDateFormat);
        // The input is read as UTC, then the zone is switched to the device's default so that
        // format prints the same instant as local time; on a parse error the method returns null.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = sdf.parse(stringInputDate);
            sdf.setTimeZone(Calendar.getInstance().getTimeZone());

        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        return sdf.format(date);
    }

    static String convertLocalToUTC (String stringInputDate, String stringInputDateFormat) {

        TimeZone tz = Calendar.getInstance().getTimeZone();
        SimpleDateFormat sdf = new SimpleDateFormat(stringInputDateFormat);
        Date date = null;
        try {
            // The parse uses the formatter's default zone, which is the device zone, before
            // switching to UTC for formatting; on a parse error the method returns null.
            date = sdf.parse(stringInputDate);
            TimeZone toTimeZone = TimeZone.getTimeZone("UTC");
            sdf.setTimeZone(toTimeZone);

        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        return sdf.format(date);
    }

    static String greekDateFormat (String stringInputDate) {
        TimeZone tz = Calendar.getInstance().getTimeZone();
        String[] stringInputDateAtoms = stringInputDate.split(" ");
        // A single space marks date plus time ("yyyy-MM-dd HH:mm:ss"); anything else is parsed as
        // a bare date. An empty string splits into one atom, fails to parse and gives null.
        int isDateTime = (stringInputDateAtoms.length == 2 ? 1 : 0);
        SimpleDateFormat sdf = null;
        if (isDateTime == 1)
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        else
            sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        String formattedDate = null;
        try {
            date = sdf.parse(stringInputDate);
            // The output keeps the same fields in day-month-year order and the same time part.
            if (isDateTime == 1)
                sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            else
                sdf = new SimpleDateFormat("dd-MM-yyyy");
            formattedDate = sdf.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    static long[] dateDifference (String date_start, String date_end, String dateFormat) {

        // return long[4] => 0:+/-, 1:days, 2:hours, 3:minutes
        TimeZone tz = Calendar.getInstance().getTimeZone();
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        sdf.setTimeZone(tz);
        Date d1 = null;
        Date d2 = null;
        try {

            d1 = sdf.parse(date_start);
            d2 = sdf.parse(date_end);
            long diffInMillisec = d2.getTime() - d1.getTime();

            // TimeUnit.convert truncates toward zero, so each unit is the whole count, and the
            // lower units are found by subtracting the larger ones. For example, 1 day 2 h 5 min
            // is 1565 minutes: days 1, hours 26 becomes 2, and minutes 1565 - (120 + 1440) = 5,
            // giving {1, 1, 2, 5}.
            long diff_days = TimeUnit.DAYS.convert(diffInMillisec, TimeUnit.MILLISECONDS);
            long diff_hours = TimeUnit.HOURS.convert(diffInMillisec, TimeUnit.MILLISECONDS);
            long diff_hours_hours_days = diff_hours - (24*diff_days);
            long diff_minutes = TimeUnit.MINUTES.convert(diffInMillisec, TimeUnit.MILLISECONDS);
            long diff_minutes_minutes_hours_days = diff_minutes - (60*diff_hours_hours_days + 60*24*diff_days);

            long sign_sd = 1;
            // For negative spans every part has the same sign because of the truncation. The sign
            // is taken from the first nonzero part, then all parts are made positive. For example,
            // -90 minutes gives days 0, hours -1, minutes -30, and the result is {-1, 0, 1, 30}.
            if (diff_days < 0 || (diff_days == 0 && diff_hours_hours_days < 0) || (diff_days == 0 && diff_hours_hours_days == 0 && diff_minutes_minutes_hours_days < 0)) {
                sign_sd = -1;
                diff_days = Math.abs(diff_days);
                diff_hours_hours_days = Math.abs(diff_hours_hours_days);
                diff_minutes_minutes_hours_days = Math.abs(diff_minutes_minutes_hours_days);
            }

            return new long[]{sign_sd, diff_days, diff_hours_hours_days, diff_minutes_minutes_hours_days};

        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }

    }

    static String addDaysToDate (String stringInputDate, String stringInputDateFormat, int add) {
        SimpleDateFormat sdf = new SimpleDateFormat(stringInputDateFormat);
        Calendar cal = Calendar.getInstance();
        try {
            // If parsing fails, the calendar keeps the current time, and the days are added to
            // that.
            cal.setTime(sdf.parse(stringInputDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        cal.add(Calendar.DATE, add);
        return sdf.format(cal.getTime());
    }

    static void writeLogToFile (String message, Context context) {
        BufferedReader br;
        BufferedWriter bw;

        // The file sits in the app's own external files directory. The whole file is read, the
        // message is appended, and all of it is written back, so each call costs time in
        // proportion to the file's size.
        File debugging_file = new File(context.getExternalFilesDir(null), "tachograph_debugging.txt");
        if (!debugging_file.exists()) {
            try {
                debugging_file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String debugging_file_contents = "";
        String it;

        try {
            // Lines are joined back with '\n', so the rewritten file ends in a newline after each
            // entry.
            br = new BufferedReader(new FileReader(debugging_file));
            it = br.readLine();
            while (it != null) {
                debugging_file_contents = debugging_file_contents + it + '\n';
                it = br.readLine();
            }
            br.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        debugging_file_contents = debugging_file_contents + message + '\n';

        try {
            bw = new BufferedWriter(new FileWriter(debugging_file));
            bw.write(debugging_file_contents);
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    static String formatInteger (int num) {
        // Pads values 0 to 9 to two digits, so 7 gives "07"; values of 10 or more are unchanged.
        if(num < 10) return "0"+num;
        return ""+num;
    }

    static String minutesToTimeFormat (int minutes) {
        // The division is already integer division. For example, 135 minutes gives "02:15", and
        // 6000 gives "100:00" because the hours are not capped.
        int hours = (int)Math.floor(minutes / 60);
        int minutes_left = (minutes % 60);
        return formatInteger(hours) + ":" + formatInteger(minutes_left);
    }

    static String bytesConverter (String total_bytes, String type) {
        // Long.parseLong throws NumberFormatException on non-numeric input. Each step uses integer
        // division, so 1536 with "KB" gives "1 KB". A type other than KB, MB or GB returns the raw
        // count with " bytes".
        long total_bytes_int = Long.parseLong(total_bytes);
        String converted_size = total_bytes + " bytes";
        if (type.equals("KB"))
            converted_size = (total_bytes_int/1024) + " KB";
        if (type.equals("MB"))
            converted_size = (total_bytes_int/1024/1024) + " MB";
        if (type.equals("GB"))
            converted_size = (total_bytes_int/1024/1024/1024) + " GB";
        return converted_size;
    }


    /*** Defaults Setter ***/

    static boolean isUserDriver (final SharedPreferences SP) {
        // UserGroup is stored from the answer's "user_group" field by setDefaultsForUser; a
        // missing key reads as "" and matches neither group.
        if (SP.getString("UserGroup", "").equals("0")) return true;
        return false;
    }

    static boolean isUserCompany (final SharedPreferences SP) {
        if (SP.getString("UserGroup", "").equals("1")) return true;
        return false;
    }

    static boolean isUserLoggedIn (final SharedPreferences SP) {
        // Counts as logged in only when UserID is present and not empty.
        if (
            SP.contains("UserID") &&
                    !SP.getString("UserID", "").equals("")
        ) {
            return true;
        }
        return false;
    }

    static void setDefaultsForUser (final JSONObject answer, final SharedPreferences SP) {
        // Company data is read from the same "user" object as the user fields.
        setDefaultsForObject(answer, "user", getUserDefaultsToSave(), SP);
    }

    static void setDefaultsForCompany (final JSONObject answer, final SharedPreferences SP) {
        setDefaultsForObject(answer, "user", getCompanyDefaultsToSave(), SP);
    }

    static void setDefaultsForSubscription (final JSONObject answer, final SharedPreferences SP) {
        setDefaultsForObject(answer, "subscription_info", getSubscriptionDefaultsToSave(), SP);
    }

    static void setDefaultsForBackup (final JSONObject answer, final SharedPreferences SP) {
        setDefaultsForObject(answer, "backup_info", getBackupDefaultsToSave(), SP);
    }

    static void setOtherDefaults (final JSONObject answer, final SharedPreferences SP) {
        SharedPreferences.Editor SP_Editor = SP.edit();
        SP_Editor.putString("tacho_reading", "0");
        SP_Editor.commit();
    }

    static void loginDefaults (final JSONObject answer, final SharedPreferences SP) {
        setDefaultsForUser(answer, SP);
        // The user fields must be saved first, because isUserCompany reads the UserGroup value
        // they store.
        if (isUserCompany(SP)) setDefaultsForCompany(answer, SP);
        setDefaultsForSubscription (answer, SP);
        setDefaultsForBackup (answer, SP);
        setOtherDefaults (answer, SP);
    }

    static void setDefaultsForObject (final JSONObject answer, final String object_name, final String[][] object_defs, final SharedPreferences SP) {
        SharedPreferences.Editor SP_Editor = SP.edit();
        JSONObject answer_object = null;
        String key = null, value = null;

        // object_defs[0] holds preference keys and object_defs[1] holds the JSON field names at
        // the same index, so both rows must be the same length. A missing object or field leaves
        // value null. On Android, putString with null removes the key, so a missing field clears
        // any earlier value instead of keeping it.
        for (int i = 0; i < object_defs[0].length; i++) {
            key = object_defs[0][i];
            value = null;
            try {
                answer_object = answer.getJSONObject(object_name);
                value = answer_object.getString(object_defs[1][i]);
            } catch (JSONException e) {
                Log.d("defaults", "JSON EXCEPTION : " + e.toString());
            }
            Log.d("defaults", "saving " + key + "=>" + value);
            SP_Editor.putString(key, value);
        }
        SP_Editor.commit();

    }

    static void unsetDefaultsForObject (final String[][] object_defs, final SharedPreferences SP) {
        SharedPreferences.Editor SP_Editor = SP.edit();
        // Only the key row object_defs[0] is used here.
        for (int i = 0; i < object_defs[0].length; i++) {
            SP_Editor.remove(object_defs[0][i]);
        }
        SP_Editor.commit();
    }

    static void unsetUserDefaults (final SharedPreferences SP) {
        unsetDefaultsForObject(getUserDefaultsToSave(), SP);
    }

    static void unsetCompanyDefaults (final SharedPreferences SP) {
        unsetDefaultsForObject(getCompanyDefaultsToSave(), SP);
    }

    static void unsetBackupDefaults (final SharedPreferences SP) {
        unsetDefaultsForObject(getBackupDefaultsToSave(), SP);
    }

    static void unsetSubscriptionDefaults (final SharedPreferences SP) {
        unsetDefaultsForObject(getSubscriptionDefaultsToSave(), SP);
    }

    static void unsetOtherDefaults (final SharedPreferences SP) {
        SharedPreferences.Editor SP_Editor = SP.edit();
        SP_Editor.remove("tacho_reading");
        SP_Editor.commit();
    }

    static void logoutDefaults (final SharedPreferences SP) {
        // The company check runs before unsetUserDefaults, because that call removes UserGroup and
        // isUserCompany would then be false.
        if (isUserCompany (SP)) unsetCompanyDefaults (SP);
        unsetUserDefaults (SP);
        unsetBackupDefaults (SP);
        unsetSubscriptionDefaults (SP);
        unsetOtherDefaults (SP);
    }

    /*** Values to save object Getters ***/

    static String[][] getUserDefaultsToSave () {
        // The two rows pair up by index. UserType and UserGroup are both filled from "user_group".
        return new String[][]{{"UserID", "UserType", "UserFirstname", "UserLastname", "UserEmail", "UserMobile", "UserGroup", "UserMobileMain", "UserMobilePrefix", "UserMobileNameCode", "UserMobileVerified"},
                {"id", "user_group", "first_name", "last_name", "email", "mobile", "user_group", "mobile_main", "mobile_prefix", "mobile_name_code", "mobile_verified"}};
    }

    static String[][] getCompanyDefaultsToSave () {
        return new String[][]{{"UserCompanyName"}, // Company Name
                {"unique_identifier"}};
    }

    static String[][] getBackupDefaultsToSave () {
        return new String[][]{{"BackupStatus", "BackupFrom", "BackupNextDate", "BackupDuration", "BackupRemainder"}, // backup
                {"status", "created_at", "next_backup", "duration", "remainder"}};
    }

    static String[][] getSubscriptionDefaultsToSave () {
        return new String[][]{{"SubscriptionStatus", "SubscriptionFrom", "SubscriptionTo", "SubscriptionRemainder"}, // subscription
                {"status", "start", "end", "remainder"}};
    }

    /*** Status Getters ***/

    static Boolean hasSubscription (final SharedPreferences SP) {
        System.out.println("SubscriptionStatus: " + SP.getString("SubscriptionStatus", ""));
        // True for any stored status except exactly "-2", including when no status is stored.
        return
            !subscriptionStatusEquals("-2", SP)
            ;
    }

    static Boolean subscriptionExpired (final SharedPreferences SP) {
        return subscriptionStatusEquals("-1", SP);
    }

    static Boolean subscriptionIsOK (final SharedPreferences SP) {
        return subscriptionStatusEquals("0", SP);
    }

    static Boolean subscriptionExpiresSoon (final SharedPreferences SP) {
        return subscriptionStatusEquals("1", SP);
    }

    static Boolean hasBackup (final SharedPreferences SP) {
        return !backupStatusEquals("-2", SP);
    }

    static Boolean backupExpired (final SharedPreferences SP) {
        return backupStatusEquals("-1", SP);
    }

    static Boolean backupIsOK (final SharedPreferences SP) {
        return backupStatusEquals("0", SP);
    }

    static Boolean backupExpiresSoon (final SharedPreferences SP) {
        return backupStatusEquals("1", SP);
    }

    /*** Remainder Getters ***/
    static int getBackupRemainderAtIndex (int index, final SharedPreferences SP) {
        // The stored remainder is an underscore-separated string read by position: 0 is days, 1 is
        // hours, 2 is minutes. For example, "3_4_15" gives 3 days, 4 hours, 15 minutes. A missing
        // value splits to one empty atom, and parsing it throws NumberFormatException.
        String [] remainderArray = SP.getString("BackupRemainder", "").split("_");
        return new Integer(remainderArray[index]);
    }

    static int getSubscriptionRemainderAtIndex (int index, final SharedPreferences SP) {
        String [] remainderArray = SP.getString("SubscriptionRemainder", "").split("_");
        return new Integer(remainderArray[index]);
    }

    static String getNextBackupDate (final SharedPreferences SP) {
        // Returns the stored date in day-first form, or null if it is empty or unparsable.
        return Helpers.greekDateFormat(SP.getString("BackupNextDate", ""));
    }

    static String getSubscriptionFrom (final SharedPreferences SP) {
        return Helpers.greekDateFormat(SP.getString("SubscriptionFrom", ""));
    }

    static String getSubscriptionTo (final SharedPreferences SP) {
        return Helpers.greekDateFormat(SP.getString("SubscriptionTo", ""));
    }

    static int backupRemainderDays (final SharedPreferences SP) {
        return getBackupRemainderAtIndex(0, SP);
    }

    static int backupRemainderHours (final SharedPreferences SP) {
        return getBackupRemainderAtIndex(1, SP);
    }

    static int backupRemainderMinutes (final SharedPreferences SP) {
        return getBackupRemainderAtIndex(2, SP);
    }

    static int subscriptionRemainderDays (final SharedPreferences SP) {
        return getSubscriptionRemainderAtIndex(0, SP);
    }

    static int subscriptionRemainderHours (final SharedPreferences SP) {
        return getSubscriptionRemainderAtIndex(1, SP);
    }

    static int subscriptionRemainderMinutes (final SharedPreferences SP) {
        return getSubscriptionRemainderAtIndex(2, SP);
    }

    /*** Defaults Values Getter => key, status ***/
    static Boolean subscriptionStatusEquals(String status, final SharedPreferences SP) {
        // The subscription status is trimmed before comparing, while backupStatusEquals compares
        // the raw stored value.
        if (SP.getString("SubscriptionStatus", "").trim().equals(status))
            return true;

        return false;
    }

    static Boolean backupStatusEquals(String status, final SharedPreferences SP) {
        if (SP.getString("BackupStatus", "").equals(status))
            return true;

        return false;
    }

    static boolean stringInValues (final String key, final String[] values) {
        // The check uses List.contains, so it matches by equals, and a null key matches a null
        // element.
        List<String> valuesList = new ArrayList<String>();
        for (int i = 0; i < values.length; i++)
            valuesList.add(values[i]);

        if (valuesList.contains(key))
            return true;

        return false;
    }

    /*** API ***/

    static public Map<String, String> getCommonHeaders() {

        // The credentials from ApiHelper are joined as user:password and Base64-encoded for HTTP
        // Basic auth. NO_WRAP keeps line breaks out of the header value.
        String credentials = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
        String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", auth);

        return headers;

    }

    /*** Dialog ***/

    static Dialog customDialog (int layout, int width, int height, Context context) {
        Dialog dialog = new Dialog(context);
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        double SCALE = 0.7;

        // Passing -1 selects the width stored by initializeDeviceDimensions, and 0 selects
        // WRAP_CONTENT. If the dimensions were never stored, the default "0" also gives
        // WRAP_CONTENT. The same rules apply to the height.
        width = (width == -1 ? (int) Float.parseFloat(SP.getString("DEVICE_WIDTH","0")) : width);
        width = (width == 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : width);
        height = (height == -1 ? (int) Float.parseFloat(SP.getString("DEVICE_HEIGHT","0")) : height);
        height = (height == 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : height);

        // The no-title feature has to be requested before setContentView, or Android rejects the
        // request.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        // The copy starts from the window's current attributes, so only the width and height
        // change when they are applied after setContentView.
        wmlp.copyFrom(dialog.getWindow().getAttributes());

        wmlp.width = width;
        // Height is cut to about 30% of the resolved value, e.g. 1000 gives 300; WRAP_CONTENT stays.
        wmlp.height = height == LinearLayout.LayoutParams.WRAP_CONTENT ? height : (int) Math.ceil(height - (height*SCALE));

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        dialog.setContentView(layout);

        dialog.getWindow().setAttributes(wmlp);

        return dialog;

    }

    static String dateAfter (final int days, final int hours, final int minutes) {

        final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy:MM:dd:HH:mm", Locale.getDefault());

        Date chosenDate = null;
        Date currentDate = new Date();

        // Formatting and parsing back at minute precision drops the seconds and milliseconds from
        // the current time.
        String __tmp = TIMESTAMP_FORMAT.format(currentDate);

        try {
            currentDate = TIMESTAMP_FORMAT.parse(__tmp); // convert back to date
        } catch (ParseException e) {
            e.printStackTrace();
            currentDate = null;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);

        if (days != 0) calendar.add(Calendar.DATE, days);
        calendar.add(Calendar.HOUR, hours);
        calendar.add(Calendar.MINUTE, minutes);

        chosenDate = calendar.getTime();

        // Only the day, month and year are returned, so the hours and minutes matter only when
        // they push the date into another day.
        return new SimpleDateFormat("dd-MM-yyyy").format(chosenDate);

    }

    static boolean hasNoSubscription (String subscription_status) {
        // These string-based checks use a different numbering from the preference-based checks
        // above: here -1 means none and 2 means expired, where those use -2 and -1. new Integer
        // throws NumberFormatException on non-numeric input.
        return (new Integer(subscription_status)).intValue() == -1;
    }

    static boolean subscriptionIsOK (String subscription_status) {
        return (new Integer(subscription_status)).intValue() == 0;
    }

    static boolean subscriptionExpiringSoon (String subscription_status) {
        return (new Integer(subscription_status)).intValue() == 1;
    }

    static boolean subscriptionExpired (String subscription_status) {
        return (new Integer(subscription_status)).intValue() == 2;
    }

    static boolean hasNoBackup (String backup_status) {
        return (new Integer(backup_status)).intValue() == -1;
    }

    static boolean backupIsOK (String backup_status) {
        return (new Integer(backup_status)).intValue() == 0;
    }

    static boolean backupExpiringSoon (String backup_status) {
        return (new Integer(backup_status)).intValue() == 1;
    }

    static boolean backupExpired (String backup_status) {
        return (new Integer(backup_status)).intValue() == 2;
    }

    static void printGeneral (String write_str, String source_function) {
    }



}
