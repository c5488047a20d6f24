/*
 * Shows a driver's tachograph activity dashboard as an Android fragment. Three server calls fill
 * two status panels and one dashboard dataset, and the charts are then redrawn from that data in
 * memory. getDriverData parses the dashboard reply into index-aligned lists, availableDates and
 * activitiesAnalytics, then rebuilds the date spinners, the month calendar grid and the selected
 * day. Every day choice (calendar cell, date spinner or initial load) runs setDateSelected, which
 * redraws the day pie, the week pie and a minute-by-minute line chart. The range spinners fill six
 * fields; once all six are set, minutes over that span are summed into a range pie.
 */
package gr.cytaza.tachograph.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import gr.cytaza.tachograph.ApiHelper;
import gr.cytaza.tachograph.Helpers;
import gr.cytaza.tachograph.MyFragment;
import gr.cytaza.tachograph.R;
import gr.cytaza.tachograph.VerificationActivity;
import gr.cytaza.tachograph.activities.tacho_read.cardreader.SelectDeviceActivity;
import gr.cytaza.tachograph.adapters.DriverActivityRecordAdapter;
import gr.cytaza.tachograph.models.DriverActivityRecord;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads data only for users whose UserGroup preference is "0". Every drawing method reads the
 * instance fields that the latest successful getDriverData reply left behind, so methods that draw
 * one day or range depend on those lists being filled first. Volley delivers replies on the main
 * thread, so the handlers below can touch views directly.
 */
public class HomeActivityDriver extends MyFragment {

    /**
     * Month navigation in this class reads and moves calendarCurrentMonthIndex instead.
     */
    private int calendarMonthCurrentIndex;
    /**
     * Index into availableMonths of the month on screen. Navigation keeps it within 0..size-1. It
     * is not reset when getDriverData rebuilds availableMonths, so it carries over between
     * reloads; onCreateView sets it to 0, the month the initial load shows.
     */
    private int calendarCurrentMonthIndex;
    private List<DriverActivityRecord> displayActivitiesList = new ArrayList<>();
    private DriverActivityRecordAdapter activitiesAdapter;
    /**
     * Local dates in "yyyy-MM-dd" form, one per entry of the server's activity date array, kept in
     * reply order. Entry i is the day whose records sit at entry i of activitiesAnalytics, and
     * every lookup uses indexOf on this list to find that position.
     */
    private ArrayList<String> availableDates;
    /**
     * Month keys from the server's available_months array, reversed after loading. Each entry is
     * split on "-" into a year part and a month part. The month arrows index into this list
     * through calendarCurrentMonthIndex.
     */
    private ArrayList<String> availableMonths;
    /**
     * For each date in availableDates, at the same index, a list of exactly five record lists in
     * fixed order: 0 driving, 1 work, 2 break, 3 available, 4 unknown. showCustomRangeData,
     * getDaySums, getWeekSums and the pulse chart all read the lists by these positions.
     */
    private ArrayList<ArrayList<ArrayList<DriverActivityRecord>>> activitiesAnalytics;
    /**
     * Slice colours, parsed once when the class loads and shared by every instance of the
     * fragment.
     */
    private static int WORK_COLOR = Color.parseColor("#FF9800");
    private static int DRIVING_COLOR = Color.parseColor("#2D87CC");
    private static int BREAK_COLOR = Color.parseColor("#B5E0F8");
    private static int AVAILABLE_COLOR = Color.parseColor("#B5B0F8");
    private static int UNKNOWN_COLOR = Color.parseColor("#E5B0F8");

    /**
     * Passed to setColors on every pie data set; the chart library gives colour i to entry i and
     * cycles the array when there are more entries than colours. The order here is work, driving,
     * break, available, unknown.
     */
    private static int[] pieChartColors = {
            WORK_COLOR,
            DRIVING_COLOR,
            BREAK_COLOR,
            AVAILABLE_COLOR,
            UNKNOWN_COLOR,
    };

    private static String[] activitiesLabels = {
            "work",
            "driving",
            "break",
            "available",
            "?"
    };

    /**
     * Substrings matched with contains() against a record's activity text in getDaySums and the
     * pulse chart, and the map keys of the day and week sums. getActivityLabel translates these
     * same keys for display, so a new value must be added in both places.
     */
    private String WORK_STRING = "work";
    private String DRIVING_STRING = "driving";
    private String BREAK_STRING = "break";
    private String AVAILABLE_STRING = "available";
    private String UNKNOWN_STRING = "unknown";

    /**
     * Set by generateCalendar to the grid's container and read again by
     * setAllOtherCalendarCellsToNormalBackgroundColor when a date cell is clicked, so that method
     * only works after a grid has been drawn.
     */
    LinearLayout calendarContainer;
    /**
     * The day currently shown, as the year, month and day parts of an availableDates entry.
     * downloadPDF and renderActivitiesPulseChart do nothing until all three are non-null;
     * getDriverData and setDateSelected fill them.
     */
    private String singleYearSelected;
    private String singleMonthSelected;
    private String singleDaySelected;
    /**
     * Id of the latest backup from the dashboard reply; it becomes the first path segment after
     * /pdf/ in downloadPDF.
     */
    private String backupId;
    private String monthAndYear;
    /**
     * Start and end of the custom range, written piece by piece by the range spinner listeners.
     * getDriverData sets all six back to null on every successful reload, and renderRangePie draws
     * nothing until all six are set again.
     */
    private String rangeYearStart;
    private String rangeMonthStart;
    private String rangeDayStart;
    private String rangeYearEnd;
    private String rangeMonthEnd;
    private String rangeDayEnd;
    /**
     * Years in first-seen order, months keyed by year, and days keyed by "year-month", all rebuilt
     * from availableDates on each reload with duplicates skipped.
     */
    private ArrayList<String> years;
    HashMap<String, ArrayList<String>> months;
    HashMap<String, ArrayList<String>> days;
    /**
     * Read by initializeCalendarDays, keyed by a full date, to find the week column of a month's
     * first listed day.
     */
    private HashMap<String, Integer> weekNumbers;
    private boolean hasSubscription;
    /**
     * Records whether the latest backup reply reported a backup. The close buttons use it to
     * decide whether the freed space goes to the scroll view or to the no-data layout.
     */
    private boolean hasBackup;
    private TextView subscriptionInfoText;
    private TextView subscriptionInfoDate;
    private Button subscriptionRenewButton;
    private ScrollView scrollView;
    private LinearLayout noDataIndication;
    private LinearLayout subscriptionInfo;
    /**
     * Spinner listing every available date; picking an item redraws the charts for that date
     * through setDateSelected.
     */
    private Spinner particularDateSpinner;
    private TextView backupInfoText;
    private TextView backupInfoDate;
    private Button backupRenewButton;
    private LinearLayout backupInfo;
    /**
     * Both values come from the dashboard reply and are also written to SharedPreferences under
     * NextBackupDate and BackupDaysLeft for other screens to read.
     */
    String nextBackupDate;
    String backupDaysLeft;

    private LayoutInflater inflater;
    /**
     * Default shared preferences, opened in onCreateView and later used by getDriverData for the
     * UserID path segment and to store backup values.
     */
    private SharedPreferences SP;
    private Context context;
    private View rootView;
    private ProgressDialog progress;
    /**
     * Long terms-and-conditions text. onCreateView prints it to standard output each time the view
     * is created, and nothing else in this class reads it.
     */
    private String terms = "GENERAL TERMS AND CONDITIONS OF THE CHARGING-ELECTRIC SERVICES AND THE APPLICATION OF INTERFACE WITH THE CHARGING-ELECTRICITY SERVICE\n" +
            " \n" +
            " \n" +
            "INTRODUCTION\n" +
            " \n" +
            "The application and the service operates under the Charging Service Provider which is the company with the name \"SAMPLE FLEET LTD\" (hereinafter referred to as \"Tachograph\"), which is based in Sampletown, 1 Example Street 00000 Sampletown, has number C .Ε.ΜΗ 000000000000, e-mail: info@sample-fleet.example and ΑΦΜ 000000000 Δ.Ο.Υ. A SAMPLETOWN.\n" +
            " \n" +
            "The specific General Terms and Conditions apply to Charging Services between Tachograph, hereinafter referred to as the \"Charging Service Provider\" and its respective customer who owns an electric vehicle that requires charging from a charging station to which the above company provides charging services (\"Electric Vehicle User\"). \n" +
            " \n" +
            "These terms and conditions concern and govern the use of both the Tachograph Services and the installation and use by the Electric Vehicle User of the respective application for smart devices, which has been developed by the Provider in order to connect the Users with its chargers. \n" +
            " \n" +
            "It is important to understand that these Terms and Conditions do not apply and do not relate to the sale or supply of electricity, but to the charging service of the Electric Vehicle User.\n" +
            " \n" +
            "These General Terms and Conditions of Charging Services are an integral part of the charging service agreement and apply simultaneously and complementary between the Charging Service Provider and the Electric Vehicle User, by which the latter purchases the right to charge energy from the Charging Service Provider. at a public or other Charging Station and / or Point intended for sharing.\n" +
            " \n" +
            "These terms and conditions are an integral part of all contracts agreed with our customers and contractors in general (hereinafter referred to as the \"Customer\"), and cover both existing and any future contractual obligations and take precedence over any other corresponding or sub-agreement. For the application or acceptance of respective terms of a Customer or a third party, our explicit written approval is required. Otherwise it is not binding on the Provider.\n" +
            " \n" +
            "The Electric Vehicle User during the installation of the application expressly and unreservedly declares that he fully accepts the Services of the Provider, including the use of the Tachograph Application, agrees and accepts explicitly and in writing with these Terms, declares responsibly and knowingly the consequences of false statement that he is over 18 years of age and assumes the responsibility of drawing up binding contracts and that he has the authority and legal capacity to accept these Terms.\n" +
            "\n" +
            " \n" +
            "By the Agreement for the use of Tachograph Services through the Tachograph Application and in accordance with the terms of the agreement, the charging service provider grants within the framework of this agreement to the Electric Vehicle User the license to use the Tachograph Application, which is limited to the Greek Territory, is non-exclusive, personal, non-transferable, without the possibility of further sub-concession and is subject to the limitations of these terms. At the same time, it provides the Electric Vehicle User with the possibility to use each Charging Point of the Provider's Network in order to charge his Electric Vehicle, subject to the provisions of the detailed instructions and the Rules for Safe Charging and use of the service already notified to Electric Vehicle User. \n" +
            " \n" +
            "DEFINITIONS\n" +
            " \n" +
            "The term Charging Service Provider or Electromobility Service Provider (hereinafter: \"C.S.P. or E.S.P.\"): The legal entity that is active in the provision of charging or electromobility services to contracted users and in this case Tachograph. The \"Charging Service Provider\" is the only one who determines the final pricing of the charging service at any given time at its discretion and depending on the policy it has developed throughout its network and the agreed contractual role with each customer (manager or charging point holder) in the pricing price configuration. The Charging Service Provider in this case is the company Tachograph.\n" +
            " \n" +
            "The term \"Electric Vehicle User\" means a Contracting Party which has entered into a charging service agreement with a Charging Service Provider and / or a charging point holder. The user of an electric vehicle can be a person or legal entity. It is also the person or legal entity who has installed the Tachograph Application and wishes to have access to the Charging Infrastructure whether it is registered with the Charging Service Provider or not.\n" +
            " \n" +
            "The term \"Contracting Parties\" refers to the Charging Service Provider and the Electric Vehicle User, jointly.\n" +
            " \n" +
            "The term \"Charging Point Holder\" means a person or legal entity who owns or operates a charging point as a third party.\n" +
            " \n" +
            "The term \"Charging Point\" is a hardware interface capable of charging at least one or more electric vehicles at a time.\n" +
            " \n" +
            "The term \"charging station\" is an installation of one or more charging points. This term includes all electrical equipment capable of charging the battery of an electric vehicle, including hardware and software, the brand name, Tachograph trademarks, logos and markings, and all supporting equipment and structures, including without restriction floor coverings and protective columns and signage.\n" +
            " \n" +
            "The term \"Charging Point Operator\" is the operator of a charging point or station.  \n" +
            " \n" +
            "The term \"Network\" is the network of Charging Points and Stations available to the Electric Vehicle User.\n" +
            " \n" +
            "The term \"Tachograph application\" is the Mobile software application for IOS and Android, provided by Tachograph, through which the Electric Vehicle User accesses the Charging Infrastructure in order to charge his Electric Vehicle. The Application is compatible with any smart mobile device, which should have internet access.\n" +
            " \n" +
            "The term \"Electric Vehicle\" or \"EV\" means a vehicle equipped with a transmission system, containing at least one non-peripheral, external, auxiliary, electric motor as an energy converter with an electric rechargeable energy storage system, which is rechargeable externally.\n" +
            " \n" +
            "The term “Tachograph Services Website is the website www.sample-fleet.example through which potential customers can be informed about the charger network of Tachograph and the electric services it offers.\n" +
            " \n" +
            "The term \"Incompatible Charging Point\" is the Charging Point included in the displayed database of the Tachograph Application but whose operation cannot be activated through the Tachograph Application.\n" +
            " \n" +
            "The term \"Compatible Charging Point\" is the Charging Point included in the database and displayed in the Tachograph Application, the function of which can be activated through the Tachograph Application.\n" +
            " \n" +
            "The Terms and Conditions are the prewent Terms and Conditions, including any annexes and renewals related to the use of the Tachograph Services, the installation and use of the Tachograph Application and the access to the Charging Infrastructure.\n" +
            " \n" +
            "The term \"Service Use Agreement\" is the agreement under which the Electric Vehicle User receives a license to use the Tachograph Service and access the Charging Infrastructure through the Tachograph Application, of which these Terms are an integral part.\n" +
            " \n" +
            "The term \"Tachograph Services\" is the set of services for Electric Vehicle Users, related to the charging and invoicing of electric vehicle charging service, as well as to the servicing of users, such as finding available charging points and navigating the Application, that are governed by the present Terms.\n" +
            " \n" +
            "The term \"Force Majeure\" is any event independent of the will and sphere of influence of the Charging Service Provider, which cannot be prevented by measures of diligence and prudence, such as (indicative and not restrictive), pandemic, political unrest, change and transition to a new currency, earthquake, fire, flood, war, epidemic, strike, etc. The Charging Service Provider will not be liable for the non-fulfillment of its obligations arising from the Tachograph Service Contract for the duration of a Force Majeure Event.\n" +
            " \n" +
            "The term \"Wallet\" is the electronic and digital wallet created by the application by subscribing to the Tachograph services and which must have a minimum amount of 10 euros within it for the activation of the User's charging services. \n" +
            " \n" +
            "The term Roaming refers to the ability to use a charging application - such as that of tachograph - to various Charge Point Operators or charging station owners and various charging service providers.\n" +
            " \n" +
            "CHARGING SERVICES - CHARGING SERVICES CONTRACT\n" +
            " \n" +
            "Within the framework of the principle of freedom of contract, the parties decide on the duration of the contract between them. The contract for the provision of charging services may be for a definite period of time with specific strictly restrictive conditions for termination or for an indefinite period of time with the possibility of notification of its termination / expiration. \n" +
            " \n" +
            "The contract for the provision of charging services is drawn up in electronic form with identification procedures of the Electric Vehicle User in a completely secure digital environment and is binding on the parties and in any case precedes the General Terms and Conditions. With the preparation of the charging service contract, the Electric Vehicle Driver on the one hand subscribes to the Electric Vehicles charging service, which he wishes to use for his Electric Vehicle and on the other hand is explicitly committed by the current General Terms and Conditions for the charging service in the charging stations of the provider's network.\n" +
            " \n" +
            "It is important to understand that the Electric Vehicle User has the right to cancel the charging service contract by informing the Charging Service Provider of the cancellation within fourteen (14) days of receiving the confirmation notice and in any case before using the charging service. \n" +
            "\n" +
            "However, the Electric Vehicle User will not have the right to cancel the charging service if the delivery of the charging service and the charging of the Electric Vehicle has started before the end of the cancellation period, because by law this provision cannot be withdrawn once it has started.\n" +
            " \n" +
            "The Tachograph APP - INSTALLATION AND OPERATION\n" +
            " \n" +
            "The Tachograph Application is available for FREE both through the Tachograph Website, from which it is possible to download the digital content of the Application and through the digital Application Stores (App stores) for iOS and Android operating systems. In order to use the Tachograph Application, the Electric Vehicle User MUST accept the relevant relevant Terms of use of the Application and the special terms and conditions for the use of the Tachograph Services.\n" +
            " \n" +
            "If there are problems regarding the use of the Application, the Electric Vehicle User must contact the Provider directly.\n" +
            " \n" +
            "The Tachograph Application can be downloaded to a compatible mobile device using iOS or Android software. To start using the Tachograph Application, the User must install it and log in to it. The Application indicates in a clear and detailed way, all the steps that should be followed as well as the data that should be entered for its proper use. All the steps for using the Tachograph services are also listed on the Website. \n" +
            " \n" +
            "You may not use the Tachograph Services for activities other than the intended use. The charger installed in each Charging Station is intended for charging only Electric Vehicles. Therefore, the connection of devices of any other nature (eg power tools) is prohibited. Before charging, it is essential that you read and understand the Safety Charging Rules as well as the charger’s operating instructions and confirm that your Electric Vehicle manufacturer's technical specifications are compatible with these chargers. Under no circumstances should you attempt to start charging or make any use of the equipment if you notice any damage to either the charger or the charging cable.\n" +
            " \n" +
            "BASIC INSTRUCTIONS FOR USE OF CHARGERS\n" +
            " \n" +
            "The charger located at each Charging Point is intended for charging only Electric Vehicles compatible with Mode 3 AC Charging or Mode 4 DC Charging.\n" +
            " \n" +
            " \n" +
            "A) The use of the Electric Vehicle charger is not allowed to persons under eighteen (18) years old. The stay of minors in Electric Vehicle charging Stations without the supervision of their parents or guardians is not allowed as well.\n" +
            "B) When you are in a Charging Station you are not allowed to follow any procedure other than the recharging of your Electric Vehicle, \n" +
            "C) Read the charging instructions posted on the Charging Point and follow the steps for use one by one. Familiarize yourself with the instructions for using your Electric Vehicle before starting to charge. Consult the instructions of the manufacturer of your Electric Vehicle\n" +
            "D) The operation of each Charging Point is allowed only if it is in perfect condition and its application states it as available for use.\n" +
            "E) If upon arrival at a Charging Point you find wear or damage to the charger or the related facilities do not charge your Electric Vehicle. Move away from the Charging Point and contact the Provider Contact Line and the Help Desk directly.\n" +
            "F) The connection to the charger of electrical or other devices or tools of any other nature is expressly prohibited. No other device may interfere with the cable that connects your Electric Vehicle to the charger\n" +
            "G) Use the cable of the manufacturer of the Electric Vehicle, or another supplier of suitable type according to the specifications of the manufacturer of your Electric Vehicle, with CE certification.\n" +
            "H) Before starting the Charging, thoroughly check the charging cable for any damage or wear. The contact surface of the cable should not come into contact with heat sources, flammable materials or water.\n" +
            "I) No extension cord must be connected to the charging cable.\n" +
            "J) Disconnect the charging cable always by the handle of the charging cable connector and do not pull on the charging cable itself.\n" +
            "K) Handle the charging cable carefully and do not touch the cord or charger with wet hands\n" +
            "L) Do not attempt to touch the charger recess with your fingers or any other object.\n" +
            "M) Do not attempt to use objects or other tools to remove the charging cable.\n" +
            "N) The use of defective, worn or dirty plugs, plugs or charging terminals is prohibited.\n" +
            "O) Do not attempt to start the engine of the Electric Vehicle when it is connected to the charger.\n" +
            "P) Be sure to remove the charging cable before moving your Electric Vehicle.\n" +
            "Q) After finishing a Charge, move your Electric Vehicle away from the Charging Point and do not park at the charging station unjustifiably. The Charging Point should remain free so that it can be used by the next Electric Vehicle Driver.\n" +
            "R) - At each Charging Point using the Mode 3 AC Charging method there is no stand-alone power switch accessible by the user. The role of the power failure installation is performed by the line switch of the power cable.\n" +
            "S) At each Charging Point using Mode 4 DC Charging, there is an emergency STOP switch. In addition, there is no stand-alone power switch accessible to the user. The role of the power failure installation is performed by the line switch of the power cable.\n" +
            "K) No arbitrary intervention, conversion, modification or attempt to repair the Charging Point or Charging Stations that are installed there other than the authorized and specially trained workshop of the Provider is not allowed.\n" +
            "KA) It is not allowed to remove instructions, safety markings, technical characteristics, etc. from the Charging Station and the entire Charging Infrastructure.\n" +
            " \n" +
            "USE AND RIGHT TO USE THE APPLICATION. OBLIGATIONS OF THE PARTIES FROM THE USE OF THE SERVICE AND THE IMPLEMENTATION \n" +
            " \n" +
            "The Charging Service Provider (Tachograph) grants the Electric Vehicle permission to use the Application in order to: a) locate and examine the location of Compatible and Incompatible Charging Points, b) to gain access to Compatible Charging Points, for example to start, stop, and handle the payment transactions for the charging service in the Charging Points. c) To pay for each charging session.\n" +
            " \n" +
            "During the Use of the Application, the User of the Electric Vehicle undertakes the obligation to: I) Not make false or fraudulent statements. II) To provide the Provider with true and accurate information and to update them without delay, whenever there is any change in their content. This statement has the character of a Responsible Statement knowing the consequences of the law on false statement. III) To strictly comply with the instructions for use of the service and the chargers as well as the Safety Charging Rules and to ensure that the devices she/he uses (including the Electric Vehicle), have all the necessary technical specifications for the use of the Tachograph Services and the performing of charging sessions. IV) To comply with these Terms and the applicable legislation and to inform the Provider without delay, in case he/she detects any defect or error during the use of the Charging Point or the charging network. V) To inform the Provider, by any appropriate means, in case she/he becomes aware of any unauthorized use, illegal storage, processing or exploitation of the Tachograph Application and / or Services.\n" +
            " \n" +
            "The Charge Service Provider is entitled to temporarily suspend the access of the Electric Vehicle User to the Services of the Tachograph application, for reasons of maintenance and / or updating of the Application. Furthermore, the Charge Service Provider is entitled to immediately terminate the use of the Application, for reasons of compliance with any court or arbitral award or in the event that is required by applicable law.\n" +
            " \n" +
            "If one of the above cases occurs, then the charging service provider will make every effort to inform the Electric Vehicle Users in advance. However, if the access to the Tachograph services is interrupted due to a culpable act or omission of the Electric Vehicle User, then he will not be released from the obligations arising from these Terms and other agreements.\n" +
            " \n" +
            "The license to use the Application is non-transferable and belongs to the certified and identified Electric Vehicle User individually. When using the application, the following are prohibited: 1. The sale, concession, transfer, distribution, lending, use, lease, or in any way provision to the public of the Application, and / or the Software or any part thereof, to any third party, unauthorized by the Charging Service Provider, 2. The availability of the application to third parties through peer-to-peer or other network or in any other way, as well as framing and / or mirroring actions of the Application or the Software or any part (API) of the application by remote access, management or use of a third party or unauthorized or unidentified natural or legal person, 3. Copying, reverse engineering, and / or any other modification of the Application, the right, in any case, to revoke the license immediately and at any time in case the Electric Vehicle User violates the above Conditions or makes improper use of the application, or if the decision is made to withdraw the application in the context of the general policy of the Provider.\n" +
            " \n" +
            "ROAMING\n" +
            "\n" +
            "Roaming is similar to what it was in Europe mobile phones some years ago. The provider of one network made agreements with other providers allowing the public to make calls or connect to the internet even when a new user was off the network of the subscriber.\n" +
            " \n" +
            "More specifically, Charging Service Providers work with various Charge Point Operators to allow drivers to use the application to charge to as many chargers as possible. The Charge Point Operator operates the chargers and the Charging Service Providers allows drivers to charge their vehicles.\n" +
            "In terms of charging tariffs, the tariff may include one transaction fee and one service fee. The transaction fee is determined by the charging station owner or operator (CPO). It may include a one-time charge for connecting to the charger, a rate per minute, a rate per kWh of charge or a combination of these. The charging service rate is added by the charging service provider and includes credit card checks, clearing, retail invoicing, service and support, and money and banking collection management from financial institutions. The provider collects the charging fee and returns to the CPO the value it has set in advance on the charger. All charges are shown in the charging application so that each user can predict the fee they will pay before performing a charging session. \n" +
            " \n" +
            "Tachograph manages charging stations while also providing roaming services to charging stations of other charging service providers and CPOs. In this case, the charge for the charging transaction depends solely on the roaming charging service providers and is paid by the drivers to them through the Tachograph service. For the provision of roaming services, Tachograph charges a percentage of the total charging fee that does not exceed 15% of the price set by the cooperating provider.   \n" +
            " \n" +
            "RIGHTS AND OBLIGATIONS OF THE CONTRACTING PARTIES\n" +
            " \n" +
            "The User of the Electric Vehicle is obliged to have electrical equipment that meets the requirements set by law, the official regulations of the vehicle manufacturer and the charging service agreement, as well as other technical requirements required for the delivery and use of the charging service. The Charging Service Provider has the right to require that the electrical equipment of the Charging Vehicle complies with the above requirements. The Charging Service Provider will not be liable for any failure while attempting to run the Charging Service from a charging station of the Provider's network, if it results from a Electric Vehicle that does not meet the requirements listed above.\n" +
            " \n" +
            "The use of a charging station and / or charging point requires the Electric Vehicle user to identify himself / herself with technical devices or means (such as the mobile application) provided by the Charging Service Provider. Identification must be performed before charging the Electric Vehicle. The parties acknowledge that unless the Electric Vehicle User is identified, the service will not be available for use. The Charging Service Provider is not responsible in any of the cases for any failure of the Electric Vehicle User and her/his attempts for identification in the service, before the use of the charger of the Provider's network.\n" +
            " \n" +
            "The Charging Service Provider has created an application that is installed on smart devices (mobile, tablet, Laptop, etc.) which the User installs on the corresponding device she/he uses. The Charging Service Provider encourages the use of an application on smart devices.\n" +
            " \n" +
            "Connecting the smart device and the application to the charging point requires connecting the smart device to the internet. In other words, a condition for the operation of Charging Stations is the operation of the required telecommunications infrastructure, such as mobile connections and other internet connections. The Charging Service Provider is not responsible for any problems with the Internet connection of the Electric Vehicle User and is not obliged to provide the User with the Electric Vehicle wireless Internet or mobile data network.\n" +
            " \n" +
            "The Charging Service Provider does not warrant that such infrastructure will operate without interruption or damage. The Charging Service Provider accepts no responsibility for the inability to access and use the charging infrastructure or application due to technical issues that may arise from the telecommunications service providers.\n" +
            " \n" +
            "The Electric Vehicle user is obliged to immediately inform the Charging Service Provider if she/he finds unauthorized access to the application through the identification process without the user's consent. In this case the Charging Service Provider terminates the access of the application and cancels the identification of the user in the charging service. In such a case the Provider is not responsible for the temporary or permanent cessation of services to the User.\n" +
            " \n" +
            "When charging an Electric Vehicle, the Electric Vehicle User must ensure that the instructions for use of the Charging Station and / or Charging Point are carefully followed. The Electric Vehicle User will be responsible for all damages caused by him or her due to his / her non-compliance with the provided instructions and / or due to his / her negligence. The Electric Vehicle User must immediately notify the Charging Point Holder or Provider of any defect or problem identified at a Charging Station and / or Charging Point according to the instructions accompanying the Charging Station and / or at the Charging Point or other material is delivered to the Electric Vehicle User. Otherwise, and if the Electric Vehicle User continues to use the service while he has identified a defect or problem, he is solely responsible for the damage to the station or charging point as well as to his own equipment or even his own Electric Vehicle. \n" +
            "\n" +
            "The Charging Service Provider will not be liable for any disturbances, delays or errors in the charging service, smooth use, or other technical means of identification or other damages caused by issues related to the use or operation of the Charging Service. In addition, the Charging Service Provider will not be liable for any disturbances, delays or errors in the external Service Provider functions, smooth use or other damages caused by issues related to the use or functionality of the Charging Service.\n" +
            " \n" +
            "In order to prevent damage or if it is threatened with damage or damage has already occurred, the Contracting Parties shall take all measures to prevent or limit damage that may reasonably be required of a Contracting Party. Failure to comply with the effort to limit or avoid the damage is a fundamental condition of the fault or sole fault, depending on the actions that should have been taken and were finally taken consciously or through negligence or failure to comply with the Charging Service and Application rules and instructions.\n" +
            " \n" +
            "Improper use of the Application is considered its use in any way not described in these Terms, as well as its use in a way that violates the rights of one or more third parties. Improper use of the application is a criminal offense and can be reported at any time to the Police Authorities or any other public authority.\n" +
            " \n" +
            " \n" +
            "CHARGING SERVICE PRICE POLICY\n" +
            " \n" +
            " All prices are reported as fixed prices including the VAT in force at the time.\n" +
            " \n" +
            "For the use of the Charging Service, the Electric Vehicle User will be charged according to the price list of services that is currently in force or according to the price list that has been announced to the User.\n" +
            " \n" +
            "The Service is provided with a charge of the corresponding amount on the card (before and / or after its use), so that the Electric Vehicle User transfers the desired amount of money to his / her account in order to use the Service. After each charging transaction, the amount corresponding to the transaction is debited from the customer account. The account and the digital wallet must have the amount of 10 euros available for the start of charging services.\n" +
            " \n" +
            "If the Electric Vehicle User's account is residual, the Charging Service Provider is entitled to charge reasonable costs and interest for late payment in accordance with applicable law. Late payment interest will be charged from the due date.\n" +
            " \n" +
            " \n" +
            "INTERRUPTION OF CHARGING SERVICE - ELECTRICITY DISTRIBUTION NETWORK - CHARGING STATION\n" +
            " \n" +
            "The Charging Service Provider is entitled to include services related to the use of balancing power within the scope of this Agreement. The person in charge of the electricity system (ΔΕΔΗΕ) is obliged to prepare the network for sudden imbalances. In the event of an outage, ΔΕΔΗΕ must either rapidly increase electricity generation from other sources or reduce consumption. Charging points may automatically issue a command to reduce charging power in the event of an interruption, which usually only lasts for a short time. The Charging Service Provider will have the right, if necessary, to change the Terms and Conditions in accordance with these terms.\n" +
            " \n" +
            "The Charging Service Provider is entitled to temporarily suspend the provision of the charging service for the duration of the necessary maintenance and updating of the system.\n" +
            " \n" +
            "In addition, the Charging Service may be interrupted in order to ensure the management of the power system and the balance of electricity, the quality of the electricity supply or other similar aspects.\n" +
            " \n" +
            "In all the above cases the Charging Service Provider  is not responsible for any delay in the charging process of the user's Electric Vehicle as well as for missing profits or positive loss of the Electric Vehicle user from the delay in the completion of the charging service.\n" +
            " \n" +
            "The Charging Service Provider has the right to refuse to provide the service and to terminate it immediately, if required by official regulations or court orders or if it is suspected that the charging service is used without permission, against the Terms and Conditions of the charging service contract or otherwise in an inappropriate way.\n" +
            " \n" +
            "The Charging Service Provider informs, in advance, if possible, the Electric Vehicle user electronically or in any other way deemed appropriate by the Provider for the reason of the interruption of the charging service and the time of interruption of the service.\n" +
            " \n" +
            "If the delivery of the Charging Service is interrupted for a reason caused by the Electric Vehicle User, the User will not be released from payment or from other obligations to the Charging Service Provider. Charges due to interruption caused by the Electric Vehicle user are not refundable or recoverable. In addition, the Provider is entitled to charge a reasonable fee for sending a written or electronic termination notice, as well as possible handling charges, to the Electric Vehicle user.\n" +
            " \n" +
            "The Application allows the Electric Vehicle User to start, stop and pay the charging fees at the Charging Points. When using the Charging Points, the Electric Vehicle User must comply with all applicable requirements regarding the charging process, the requirements imposed by the Provider in particular, as well as the Safety Charging Rules and Features. The provider is entitled at any time to withdraw one or more Charging Points without prior notice.\n" +
            " \n" +
            "CONTRACTUAL LIABILITY OF THE PARTIES\n" +
            " \n" +
            "The Charging Service Provider will not be liable for any loss of business activity, usage, profit, estimated profit, contracts, revenue, assets or estimated benefit, loss of data or use of data, or damage to the reputation of the Electric Vehicle User or any costs incurred. related to the above. The Charging Service Provider is not responsible for any damage or loss that the Electric Vehicle User may suffer as a result of his inability to charge (or fully charge) the Electric Vehicle or as a result of the use or functionality of a Charging Point, if the inability does not fall within his own sphere of responsibility.\n" +
            " \n" +
            "The provider will not be liable if the Electric Vehicle can not be charged (or cannot be safely charged) due to a defect in the Electric Vehicle and / or the ancillary equipment used, such as charging cables.\n" +
            " \n" +
            "The Charging Service Provider is not responsible for the fulfillment of any obligation in case of force majeure or generally the occurrence of any event that does not fall within his own sphere of responsibility. \n" +
            " \n" +
            "The Electric Vehicle User is informed and agrees to be solely responsible for the use of the Application and the corresponding services provided by Tachograph. The Charging Service Provider has no responsibility in relation to this use. The usefulness and quality of the Application depends on its proper use by the Electric Vehicle User.\n" +
            " \n" +
            "The Electric Vehicle User will be liable for any damage or loss that may result from his / her fault regarding the use of a Charging Point and will reimburse the Charging Service Provider for any third party claims related to it.\n" +
            " \n" +
            "In case of damage to the charging station through the fault of the Electric Vehicle User, the Provider has the authorization from the Electric Vehicle User to charge the restoration of any damage caused by the Electric Vehicle User by directly debiting the Electric Vehicle User's account with an amount at least equal to the amount of the loss of the Provider.\n" +
            " \n" +
            "The links to other websites and resources provided by third parties, which may be contained within the Application and within the website are provided for informational purposes only, while the content of the above websites or resources is in no way under the Charging Service Provider’s control. Consequently, the Provider bears absolutely no responsibility for any loss or damage that may be caused by the use of these links.\n" +
            " \n" +
            " \n" +
            "DURATION – TERMINATION\n" +
            "\n" +
            "A chargινγ service agreement that is valid until newer, expires after its termination. For Electric Vehicle Users, the Tachograph Services Agreement is concluded each time the Electric Vehicle User uses the Application in the context of charging. In particular, the duration of the Tachograph Services Agreement begins with the entry of the personal code or credit card details in the Application and ends after the end or cessation of the charging session and specifically with the debiting of the account or credit card of the Electric Vehicle User and the issuance of the corresponding legal proof of payment.\n" +
            " \n" +
            "The Charging Service Provider will have the right to terminate and terminate immediately, without meeting the deadline and without compensation the charging service contract if the Computer User has substantially breached his/her obligations under the charging service agreement or if the Charging Service has been interrupted as described above due to the actions or negligence of the Electric Vehicle User, if there is a suspicion that the Charging Service is being used without permission, or if it has been received improperly. The Electric Vehicle User has the right to terminate the Charging Service agreement if the Charging Service remains interrupted for more than two ( 2 ) days ( 48 hours) provided that the Electric Vehicle User constantly informs the provider of the malfunction and faithfully follows the rules and instructions of the service unless the delay is due to force majeure.\n" +
            " \n" +
            "In case of termination or termination of the charging service and in any case after the lapse of two (2) years from the initial charge, any amount remaining inside the card is automatically considered as expired and is forfeited in favor of the provider.\n" +
            " \n" +
            "Withdrawal of acceptance of these terms is equivalent to immediate, non-compliance with the deadline and termination of the service contract by the Provider. In this case, all outstanding transactions are settled and the provider reserves all its legal rights regarding any kind of damage caused or lost profit of the provider from the untimely termination. \n" +
            " \n" +
            "COPYRIGHT\n" +
            " \n" +
            "The Electric Vehicle User is aware that the Application as well as the Website contain information, which is the property of the Provider, including, not exclusively, procedures, working methods, software, plans, texts, design and know-how.\n" +
            " \n" +
            "All industrial and intellectual property rights related to the content of the Application and the Website belong to the Charging Service Provider or to those who grant them their license to use them. The use of this material is allowed by the User only to the extent expressly approved by the Provider under this contract or its licensees.\n" +
            " \n" +
            "PERSONAL DATA - GEOLOCATION IN REAL TIME\n" +
            " \n" +
            "The Application processes the personal data of the Electric Vehicle User. When the Electric Vehicle User installs the Application, he provides his EXPRESS CONSENT to the processing, storage and use of the information he enters to the extent that is legally necessary for the proper operation of the Application and based on the principle of limited personal data collection as minimum data for the functioning of the application. The EXPRESS CONSENT of the Electric Vehicle User includes the further development of the Application as well as the provision of access to the Charging Infrastructure through the Application. \n" +
            "The Charging Service Provider will process only the name and e-mail address (email) provided by the Electric Vehicle User in accordance with applicable law.\n" +
            "For the optimal operation of the Application, the User must be given access to its location through the geolocation application of his device. This information can be used to direct the Electric Vehicle User to a nearby Compatible Charging Point. In order to be able to provide this service, the Charging Service Provider must be able to confirm the location of the Electric Vehicle User in real time. This information is monitored anonymously and is never stored, however it is activated with the EXPRESS CONSENT of the Electric Vehicle User.\n" +
            "Otherwise, the Application can be used normally and without the provision of access, however, the User will not be able to locate a nearby charging point of his Electric Vehicle. \n" +
            "Detailed information on the protection of personal data and the rights of the Electric Vehicle User is available on the Website of the Provider and in particular on the Privacy Policy in the Tachograph application.\n" +
            " \n" +
            "OTHER TERMS\n" +
            " \n" +
            "The parties may jointly agree to change the charging service contract. The Charging Service Provider also reserves the right to change the Terms and Conditions of the charging service contract by notifying the Electric Vehicle User electronically or otherwise in writing, or by notification message upon entry or use of the application. All notification methods are valid and powerful and one of them exhausts the provider's obligation to the Electric Vehicle user. The notice is sufficient to presume that the Electric Vehicle User has accepted the renewed terms. The non-opposition to the changes after the notification and the continuation of the use of the service and the application is irresistibly presumed that the renewed terms have been unconditionally accepted by the user of the Electric Vehicle.\n" +
            " \n" +
            "Notwithstanding any prior notice of any revisions, the Electric Vehicle User is advised to check these Terms regularly, as continuing to use the Provider's Services after making any changes to these Terms constitutes his or her consent to such Term changes. These Terms also expressly supersede any prior agreements or arrangements that may have been entered into with him/her or have been notified to him/her in any way.\n" +
            " \n" +
            "The User of the Electric Vehicle is responsible for reading them at any time and at very regular intervals, as those that are in force at the time of conclusion of the User Agreement and any notification in any way and are immediately and exclusively applicable.\n" +
            "In any case, the terms are available on the Tachograph Services Website and in the Tachograph Application (menu - terms & conditions) from where they can be read and downloaded as a PDF file. \n" +
            " \n" +
            "The revocation of the acceptance of these terms in any way implies the immediate termination of the services of the provider to the user of the Electric Vehicle.\n" +
            " \n" +
            "The Electric Vehicle User cannot transfer the charging service agreement to a third party. The Charging Service Provider is entitled to transfer the charging service agreement to another Charging Service Provider. The terms and conditions of the charging service contract may not change due to the transfer. The Electric Vehicle User will be informed about the transfer no later than the first invoice from the new Charging Service Provider.\n" +
            "A fixed-term charging service contract expires at the end of that period or due to termination.\n" +
            " \n" +
            "Disputes arising from the charge of the Charging Service will be settled in the court of the seat of the Charging Service Provider and Greek law will apply.\n" +
            " \n" +
            "The Charging Service Provider reserves the right to electronically store the personal data concerning its Customers, to process and use the data for the purpose of the services it provides and to send the data to companies that cooperate with it for the provision of charging services.\n" +
            " \n" +
            "The communication between the Parties in the context and for the purposes of the use of the Charging Services and therefore the execution of the respective Charging Services Contract, will be carried out by any appropriate means. The Charging Service Provider may contact the Electric Vehicle User within the framework and for the purposes of providing the Services via e-mail, through the Website but also with notifications from the Application. Each notification will be deemed to have been received, as soon as it is posted on the Website and / or appears in the Application or immediately after sending an e-mail. The Electric Vehicle User is free to terminate the license with immediate effect and at any time by uninstalling the Application.\n" +
            " \n" +
            "If the Provider does not exercise any of its rights under the Terms, this does not constitute a waiver of this.\n" +
            "Any invalidity of any of the Terms does not result in the invalidity of all of them, and the Service Use Agreement will continue to bind the Parties to its valid part. These Terms constitute the entire agreement of the Parties, regarding the Service Use Agreement and replace any corresponding previous written or oral agreement, or settlement between them. The Charging Service Provider reserves the right to modify the Terms at any time. The relevant information of the End Users will be made as defined in these Terms. \n" +
            " \n" +
            "\n" +
            "\n";

    /**
     * Builds the view, wires the panel buttons and starts loading. The requests are asynchronous,
     * so the returned view first shows empty charts and is filled when the replies arrive.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset before the backup reply can set it, so a close button tapped before that reply
        // sends the freed weight to the no-data layout.
        this.hasBackup = false;
        dismissDialogs();
        System.out.println("terms of use: ");
        System.out.print(this.terms);
        this.SP = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        // "-1" is used when no id is stored, and it is placed unchanged into the subscription and
        // backup request URLs.
        String userId = this.SP.getString("UserID", "-1");
        // An unverified user is sent to VerificationActivity after 100 ms, but the setup below
        // still runs. Only the subscription and backup requests further down are skipped for such
        // a user.
        if (!userMobileIsVerified(this.SP)) {
            System.out.println("User is not verified");
            redirectFragment(new VerificationActivity(), 100L);
        }
        // New containers on every view creation, so a recreated view never reads lists left by an
        // earlier one before its own reply arrives.
        this.availableDates = new ArrayList<>();
        this.availableMonths = new ArrayList<>();
        this.activitiesAnalytics = new ArrayList<>();
        this.weekNumbers = new HashMap<>();
        this.displayActivitiesList = new ArrayList<>();
        this.inflater = inflater;
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        this.rootView = inflater.inflate(R.layout.driver_home, container, false);
        this.rootView.invalidate();
        // The context is taken from the inflated view and used later to build calendar cells and
        // label text views.
        this.context = this.rootView.getContext();
        this.calendarCurrentMonthIndex = 0;
        this.years = new ArrayList<>();
        this.months = new HashMap<>();
        this.days = new HashMap<>();
        View dayPie = this.rootView.findViewById(R.id.driver_day_pie);
        View weekPie = this.rootView.findViewById(R.id.driver_week_pie);
        int height = dayPie.getLayoutParams().height;
        // smallHeight, the week pie's layout height read once here, is the unit both click
        // listeners use. A tap sets one pie to twice this value and the other back to it.
        int smallHeight = weekPie.getLayoutParams().height;
        // clicking a pie doubles its height and restores the other one
        dayPie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rootView.findViewById(R.id.driver_day_pie).getLayoutParams().height = smallHeight * 2;
                // The day pie gets fresh full-width params with height 2 × smallHeight through
                // setLayoutParams, which makes the view lay itself out again.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, smallHeight * 2);
                dayPie.setLayoutParams(params);
                dayPie.invalidate();
                rootView.findViewById(R.id.driver_week_pie).getLayoutParams().height = smallHeight;
            }
        });
        weekPie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rootView.findViewById(R.id.driver_day_pie).getLayoutParams().height = smallHeight;
                rootView.findViewById(R.id.driver_week_pie).getLayoutParams().height = smallHeight * 2;
            }
        });
        this.scrollView = this.rootView.findViewById(R.id.driver_home_scrollview);
        this.noDataIndication = this.rootView.findViewById(R.id.no_data_layout);
        this.subscriptionInfo = this.rootView.findViewById(R.id.subscription_info_home);
        // The panel is read by position: child 0 is the message text, child 1 the date text, child
        // 2 a row whose first button renews and second closes. A layout with another child order
        // fails these casts with ClassCastException.
        this.subscriptionInfoText = (TextView) this.subscriptionInfo.getChildAt(0);
        this.subscriptionInfoDate = (TextView) this.subscriptionInfo.getChildAt(1);
        LinearLayout subscriptionButtons = (LinearLayout) this.subscriptionInfo.getChildAt(2);
        this.subscriptionRenewButton = (Button) subscriptionButtons.getChildAt(0);
        Button subscriptionCloseButton = (Button) subscriptionButtons.getChildAt(1);
        // Renewing opens SubscriptionPricingsActivity through redirectFragment with no delay.
        this.subscriptionRenewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeActivityDriver.this.redirectFragment(new SubscriptionPricingsActivity(), 0L);
            }
        });
        subscriptionCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing collapses the panel to zero height and zero weight. The scroll view's
                // weight then rises by 22 so the space that was freed goes to the content below.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0);
                HomeActivityDriver.this.subscriptionInfo.setLayoutParams(params);
                HomeActivityDriver.this.subscriptionInfo.setClickable(false);
                LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams) HomeActivityDriver.this.scrollView.getLayoutParams();
                scrollParams.weight += 22;
                HomeActivityDriver.this.scrollView.setLayoutParams(scrollParams);
                // The same params object, with the added weight, goes to the scroll view when a
                // backup exists and otherwise to the no-data layout, whichever of the two is the
                // one on screen.
                if (HomeActivityDriver.this.hasBackup) {
                    HomeActivityDriver.this.scrollView.setLayoutParams(scrollParams);
                } else {
                    HomeActivityDriver.this.noDataIndication.setLayoutParams(scrollParams);
                }
            }
        });
        // The backup panel is read by the same child positions as the subscription panel: message,
        // date, then a row with the renew and close buttons.
        this.backupInfo = this.rootView.findViewById(R.id.backup_info_home);
        this.backupInfoText = (TextView) this.backupInfo.getChildAt(0);
        this.backupInfoDate = (TextView) this.backupInfo.getChildAt(1);
        LinearLayout backupButtons = (LinearLayout) this.backupInfo.getChildAt(2);
        this.backupRenewButton = (Button) backupButtons.getChildAt(0);
        Button backupCloseButton = (Button) backupButtons.getChildAt(1);
        this.backupRenewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The backup renew button opens SelectDeviceActivity through redirectFragment with
                // no delay.
                HomeActivityDriver.this.redirectFragment(new SelectDeviceActivity(), 0L);
            }
        });
        backupCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same collapse as the subscription close button: zero height for the panel and 22
                // more weight for whichever content area is showing.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0);
                HomeActivityDriver.this.backupInfo.setLayoutParams(params);
                HomeActivityDriver.this.backupInfo.setClickable(false);
                LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams) HomeActivityDriver.this.scrollView.getLayoutParams();
                scrollParams.weight += 22;
                if (HomeActivityDriver.this.hasBackup) {
                    HomeActivityDriver.this.scrollView.setLayoutParams(scrollParams);
                } else {
                    HomeActivityDriver.this.noDataIndication.setLayoutParams(scrollParams);
                }
            }
        });
        this.particularDateSpinner = this.rootView.findViewById(R.id.particular_date);
        // Data loads only when a connection exists and only for UserGroup "0"; any other group
        // gets the panels and empty charts without any request being sent.
        if (isNetworkAvailable()) {
            if (this.SP.getString("UserGroup", "").equals("0")) {
                if (userMobileIsVerified(this.SP)) {
                    // The subscription, backup and dashboard requests are sent one after another
                    // without waiting, each with its own progress dialog and request queue, so
                    // their replies may arrive in any order.
                    getLatestSubscriptionInfo(this.getContext(), userId);
                    getLatestBackupInfo(this.getContext(), userId);
                }
                // "-" asks for the initial dataset; getDriverData turns it into the "init" path
                // segment and later picks the month from availableMonths.
                getDriverData(this.rootView, "-");
            }
        } else {
            // With no connection, both status panels collapse to zero height and the no-data
            // layout takes the space, since nothing can be loaded.
            connectionError();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0);
            System.out.println("close clicked");
            this.backupInfo.setLayoutParams(params);
            this.backupInfo.setClickable(false);
            this.subscriptionInfo.setClickable(false);
            this.subscriptionInfo.setLayoutParams(params);
            toggleDataFound(false);
        }
        return this.rootView;
    }

    /**
     * Collects each distinct year-month prefix of availableDates, sorts them in time order and
     * reverses that, so the latest month comes first. Example: days 05 and 20 of month 03 and day
     * 02 of month 04, all in one year, give two keys with the month 04 key first. Every date must
     * hold at least two dash-separated parts or the split indexing throws.
     */
    private ArrayList<String> getAvailableMonths() {
        Iterator<String> availableDatesIterator = this.availableDates.iterator();
        ArrayList<String> foundMonths = new ArrayList<>();
        while (availableDatesIterator.hasNext()) {
            String date = availableDatesIterator.next();
            String[] splitDate = date.split("-");
            String monthAndYear = splitDate[0] + "-" + splitDate[1];
            if (!foundMonths.contains(monthAndYear)) {
                foundMonths.add(monthAndYear);
            } else {
                continue;
            }
        }
        // Compares the year and month parts as numbers, so month 10 sorts after month 9, unlike
        // plain string order. A part that is not a number throws NumberFormatException out of the
        // sort.
        Collections.sort(foundMonths, new Comparator<String>() {
            @Override
            public int compare(String yearMonth1, String yearMonth2) {
                String[] split1 = yearMonth1.split("-");
                String[] split2 = yearMonth2.split("-");
                int year1 = Integer.parseInt(split1[0]);
                int month1 = Integer.parseInt(split1[1]);
                int year2 = Integer.parseInt(split2[0]);
                int month2 = Integer.parseInt(split2[1]);

                if (year1 > year2) {
                    return 1;
                } else if (year1 == year2) {
                    if (month1 > month2) {
                        return 1;
                    } else if (month1 == month2) {
                        return 0;
                    } else {
                        return -1;
                    }
                } else {
                    return -1;
                }
            }
        });
        // After the ascending sort, reversing puts the newest month at index 0.
        Collections.reverse(foundMonths);
        return foundMonths;
    }

    /**
     * Builds one comma-separated text line per calendar week for the current month. Empty leading
     * cells are "-", and the first listed day carries a "(c)" mark. Weeks close every seventh
     * column and at the last listed day.
     */
    private HashMap<Integer, String> initializeCalendarDays() {
        HashMap<Integer, String> calendarDays = new HashMap<>();
        // availableMonths must be non-empty with calendarCurrentMonthIndex inside it, or get
        // throws IndexOutOfBoundsException.
        String yearMonth = this.availableMonths.get(calendarCurrentMonthIndex);
        // startsWith on the "year-month" key keeps this month's dates, in the order they have in
        // availableDates.
        List<String> monthDays = this.availableDates
                .stream()
                .filter(element -> element.startsWith(yearMonth))
                .collect(Collectors.toList());
        // The month must have at least one listed date, and weekNumbers must hold an entry for
        // that first date; unboxing a missing entry to int throws NullPointerException.
        String firstDayInMonth = monthDays.get(0);
        int firstDayWeekNumber = this.weekNumbers.get(firstDayInMonth);
        int weekCounter = 0;
        String line = "";
        // One "-" placeholder per column before the first day. Example: column 2 gives "-,-," as
        // the start of the first line.
        for (int i = 0; i < firstDayWeekNumber; i++) {
            line += "-" + ",";
        }
        // Loop index i is the grid column counted from the month's start. Example: column 2 with
        // five listed days: i = 2 adds "01(c)", and at i = 6 the check (i + 1) % 7 == 0 closes
        // week 0 as "-,-,01(c),02,03,04,05", with the trailing comma removed.
        for (int i = firstDayWeekNumber; i <= firstDayWeekNumber + monthDays.size() - 1; i++) {
            String date = line + monthDays.get(i - firstDayWeekNumber).split("-")[2];
            if (i == firstDayWeekNumber) {
                date += "(c)";
            }
            line = date + ",";
            // A line is stored at the end of each 7-column week, or at the last listed day even if
            // that week is not full.
            if ((i + 1) % 7 == 0 || i == firstDayWeekNumber + monthDays.size() - 1) {
                line = line.substring(0, line.length() - 1);
                calendarDays.put(weekCounter, line);
                line = "";
                weekCounter++;
            }
        }
        line += "-" + ",";
        return calendarDays;
    }

    private String[] getCalendarMonthStringValues(int year, int month) {
        return new String[6];
    }

    /**
     * Moves forward one entry in availableMonths and stops at the last index without wrapping
     * around.
     */
    private void getNextMonth() {
        if (this.calendarCurrentMonthIndex == this.availableMonths.size() - 1) {
            return;
        } else {
            this.calendarCurrentMonthIndex += 1;
        }
    }

    /**
     * Moves back one entry and stops at index 0 without wrapping around.
     */
    private void getPreviousMonth() {
        if (this.calendarCurrentMonthIndex == 0) {
            return;
        } else {
            this.calendarCurrentMonthIndex -= 1;
        }
    }

    /**
     * Shows "<localized month> <year>" for the current month index. A month part outside 1..12
     * makes getMonthString return null, and string concatenation then shows "null".
     */
    private void setMonthLabel(View view) {
        String[] yearMonth = this.availableMonths.get(this.calendarCurrentMonthIndex).split("-");
        String monthStringValue = getMonthString(Integer.parseInt(yearMonth[1]));
        ((TextView) view.findViewById(R.id.display_month_name)).setText(monthStringValue + " " + yearMonth[0]);
        initializeCalendarDays();
    }

    /**
     * Moves the index first and then relabels, so the label always matches the new index; the
     * label stays the same at either end of the list.
     */
    private void nextMonthButtonClicked(View v) {
        getNextMonth();
        setMonthLabel(v);
    }

    private void previousMonthButtonClicked(View v) {
        getPreviousMonth();
        setMonthLabel(v);
    }

    /**
     * Builds the 1..12 map from string resources on every call, so the names follow the current
     * locale. Any other index returns null.
     */
    private String getMonthString(int index) {
        HashMap<Integer, String> monthIndices = new HashMap<>();
        monthIndices.put(1, getResources().getString(R.string.january));
        monthIndices.put(2, getResources().getString(R.string.february));
        monthIndices.put(3, getResources().getString(R.string.march));
        monthIndices.put(4, getResources().getString(R.string.april));
        monthIndices.put(5, getResources().getString(R.string.may));
        monthIndices.put(6, getResources().getString(R.string.june));
        monthIndices.put(7, getResources().getString(R.string.july));
        monthIndices.put(8, getResources().getString(R.string.august));
        monthIndices.put(9, getResources().getString(R.string.september));
        monthIndices.put(10, getResources().getString(R.string.october));
        monthIndices.put(11, getResources().getString(R.string.november));
        monthIndices.put(12, getResources().getString(R.string.december));
        return monthIndices.get(index);
    }

    /**
     * Reverse of getMonthString. The text must match a resource month name exactly, including
     * case; anything else returns null from the map, and unboxing that to int throws
     * NullPointerException.
     */
    private int getMonthIndex(String month) {
        HashMap<String, Integer> monthIndices = new HashMap<>();
        monthIndices.put(getResources().getString(R.string.january), 1);
        monthIndices.put(getResources().getString(R.string.february), 2);
        monthIndices.put(getResources().getString(R.string.march), 3);
        monthIndices.put(getResources().getString(R.string.april), 4);
        monthIndices.put(getResources().getString(R.string.may), 5);
        monthIndices.put(getResources().getString(R.string.june), 6);
        monthIndices.put(getResources().getString(R.string.july), 7);
        monthIndices.put(getResources().getString(R.string.august), 8);
        monthIndices.put(getResources().getString(R.string.september), 9);
        monthIndices.put(getResources().getString(R.string.october), 10);
        monthIndices.put(getResources().getString(R.string.november), 11);
        monthIndices.put(getResources().getString(R.string.december), 12);
        return monthIndices.get(month);
    }

    /**
     * Asks the server to produce a PDF of the selected day's activities for the latest backup. The
     * reply only carries a status: "1" shows a confirmation dialog and any other status shows
     * nothing.
     */
    private void downloadPDF() {
        // Nothing is sent until a day is selected; getDriverData and setDateSelected fill these
        // three fields.
        if (this.singleYearSelected == null || this.singleMonthSelected == null || this.singleDaySelected == null) {
            return;
        }
        String api_url = SecurePreferences.getStringValue(this.context, "api_url", "");
        Spinner date_start_year_value = rootView.findViewById(R.id.date_start_spinner_year);
        Spinner date_start_month_value = rootView.findViewById(R.id.date_start_spinner_month);
        Spinner date_start_day_value = rootView.findViewById(R.id.date_start_spinner_day);
        // Example: backupId 17 and a selected day split into parts Y, M and D give the path
        // "/api/backups/activities/pdf/17/Y-M-D", with the parts joined exactly as they are
        // stored.
        String ending = this.backupId + "/" + this.singleYearSelected + "-" + this.singleMonthSelected + "-" + this.singleDaySelected;
        String URL = api_url + "/api/backups/activities/pdf/" + ending;
        JSONObject jsonBody = new JSONObject();
        // Cancelable, so the user can dismiss the wait dialog early; both reply handlers dismiss
        // it as well.
        ProgressDialog progress = new ProgressDialog(this.getContext(), R.style.MyProgressDialog);
        progress.setCancelable(true);
        progress.setTitle(getResources().getString(R.string.code_loading));
        progress.setMessage(getResources().getString(R.string.code_please_wait));
        progress.show();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (progress.isShowing()) {
                            progress.dismiss();
                            progress.cancel();
                        }
                        progress.dismiss();
                        // A JSON error such as a missing status key is only printed, so the user
                        // sees no message on this path.
                        try {
                            if (response.getString("status").toString().equals("1")) {
                                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                alertDialog.setTitle(getResources().getString(R.string.email_sent_success));
                                alertDialog.setMessage(getResources().getString(R.string.activities_table_pdf_sent));
                                alertDialog.setIcon(R.drawable.odobox_logo);
                                alertDialog.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.dismiss();
                        if (getActivity() == null) return; // the screen was left before the reply
                        dismissDialogs();
                        error.printStackTrace();
                    }

                }) {
            // Headers come from Helpers.getCommonHeaders and are added to every attempt of this
            // request.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return Helpers.getCommonHeaders();
            }
        };
        // 20 s timeout and 0 retries: a slow server produces one timeout error, delivered to the
        // error listener, and never a second request.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        // A new request queue is created on every call.
        // The queue is stopped once its request is done, so that its threads end.
        RequestQueue requestQueue = Volley.newRequestQueue(this.getContext());
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Makes every row in calendar_container visible and then blanks their text through
     * flushCalendar. Each child must be a LinearLayout or the cast throws.
     */
    private void makeCalendarRowsVisible(View rootView) {
        LinearLayout calendarContainer = rootView.findViewById(R.id.calendar_container);
        for (int i = 0; i < calendarContainer.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) ((LinearLayout) rootView.findViewById(R.id.calendar_container)).getChildAt(i);
            row.setVisibility(View.VISIBLE);
        }
        flushCalendar(rootView);
    }

    /**
     * Starts at child 2, so the first two rows keep their text while all later rows are cleared.
     * Every child of those rows must be a TextView.
     */
    private void flushCalendar(View rootView) {
        LinearLayout calendarContainer = rootView.findViewById(R.id.calendar_container);
        for (int i = 2; i < calendarContainer.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) calendarContainer.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                ((TextView) row.getChildAt(j)).setText("");
            }
        }
    }

    /**
     * Sums the minutes of each activity type over the inclusive range of list positions from start
     * to end and draws them as the range pie. Example: start at index 2 and end at index 5 covers
     * four dates.
     */
    public void showCustomRangeData(View view, String start, String end) {
        int startIndex = this.availableDates.indexOf(start);
        int endIndex = this.availableDates.indexOf(end);
        // subList returns a view that includes the end because of the +1. Both dates must be
        // present in availableDates with start no later than end in list order, or indexOf gives
        // -1 or a reversed pair and subList throws.
        List<String> rangeDates = this.availableDates.subList(startIndex, endIndex + 1);
        List<ArrayList<ArrayList<DriverActivityRecord>>> rangeActivities =
                this.activitiesAnalytics.subList(startIndex, endIndex + 1);
        // replace() only changes keys that already exist, so each of the five keys is seeded with
        // 0 before the loop adds to it.
        HashMap<String, Integer> sumMinutesPerActivity = new HashMap<>();
        sumMinutesPerActivity.put("driving", 0);
        sumMinutesPerActivity.put("work", 0);
        sumMinutesPerActivity.put("break", 0);
        sumMinutesPerActivity.put("available", 0);
        sumMinutesPerActivity.put("unknown", 0);
        for (int i = 0; i < rangeActivities.size(); i++) {
            // Positions 0 to 4 follow the order in which getDriverData adds the lists: driving,
            // work, break, available, unknown.
            ArrayList<DriverActivityRecord> driving = rangeActivities.get(i).get(0);
            ArrayList<DriverActivityRecord> work = rangeActivities.get(i).get(1);
            ArrayList<DriverActivityRecord> rest = rangeActivities.get(i).get(2);
            ArrayList<DriverActivityRecord> available = rangeActivities.get(i).get(3);
            ArrayList<DriverActivityRecord> unknown = rangeActivities.get(i).get(4);
            sumMinutesPerActivity.replace("driving", sumMinutesPerActivity.get("driving") + activitiesSumMinutes(driving));
            sumMinutesPerActivity.replace("work", sumMinutesPerActivity.get("work") + activitiesSumMinutes(work));
            sumMinutesPerActivity.replace("break", sumMinutesPerActivity.get("break") + activitiesSumMinutes(rest));
            sumMinutesPerActivity.replace("available", sumMinutesPerActivity.get("available") + activitiesSumMinutes(available));
            sumMinutesPerActivity.replace("unknown", sumMinutesPerActivity.get("unknown") + activitiesSumMinutes(unknown));
        }
        showCustomRangeActivityPieChart(view, sumMinutesPerActivity);
    }

    /**
     * convert each item time into minutes and then return the sum of all minutes
     */
    private int activitiesSumMinutes(ArrayList<DriverActivityRecord> activity) {
        // Each duration is read as hours:minutes with any minus signs removed from both parts, so
        // "-01:30" counts as 90 minutes just like "01:30". A duration with no colon throws
        // ArrayIndexOutOfBoundsException, a non-numeric part throws NumberFormatException, and
        // anything after a second colon is ignored.
        int sumMinutes = 0;
        Iterator<DriverActivityRecord> actIt = activity.iterator();
        while (actIt.hasNext()) {
            DriverActivityRecord act = actIt.next();
            String duration = act.getDuration();
            String[] splitTime = duration.split(":");
            if (splitTime[0].contains("-")) {
                splitTime[0] = splitTime[0].replace("-", "");
            }
            if (splitTime[1].contains("-")) {
                splitTime[1] = splitTime[1].replace("-", "");
            }
            // Example: "02:15" gives 2 × 60 + 15 = 135 minutes.
            int durationInMinutes = Integer.parseInt(splitTime[0]) * 60 + Integer.parseInt(splitTime[1]);
            sumMinutes += durationInMinutes;
        }
        return sumMinutes;
    }

    public void showActivityTypeList(View view, int index) {

    }

    /**
     * Draws the range pie with five slices sized by minutes and fills the text rows under it. The
     * slices are driving, working, break, available and unknown, in that order.
     */
    public void showCustomRangeActivityPieChart(View view, HashMap<String, Integer> sumMinutesPerActivity) {
        PieChart customRangePieChart = view.findViewById(R.id.custom_range_piechart_driver);
        customRangePieChart.offsetLeftAndRight(0);
        customRangePieChart.offsetTopAndBottom(0);
        customRangePieChart.setExtraBottomOffset(0);
        customRangePieChart.setExtraTopOffset(0);
        customRangePieChart.setExtraLeftOffset(0);
        customRangePieChart.setExtraRightOffset(0);
        // This text shows until setData supplies entries for the chart.
        customRangePieChart.setNoDataText(view.getContext().getString(R.string.click_on_week_message));
        int activityDrivingMinutes = sumMinutesPerActivity.get("driving");
        int activityResting = sumMinutesPerActivity.get("break");
        int activityWorking = sumMinutesPerActivity.get("work");
        int activityAvailable = sumMinutesPerActivity.get("available");
        int activityUnknown = sumMinutesPerActivity.get("unknown");

        ArrayList<PieEntry> pieEntries = new ArrayList<>();
        // Each slice label pairs a name with the total formatted by Helpers.minutesToTimeFormat,
        // for example "driving: " followed by that text.
        String timeDrivingString = Helpers.minutesToTimeFormat(activityDrivingMinutes);
        String timeRestingString = Helpers.minutesToTimeFormat(activityResting);
        String timeWorkingString = Helpers.minutesToTimeFormat(activityWorking);
        String timeAvailableString = Helpers.minutesToTimeFormat(activityAvailable);
        String timeUnknownString = Helpers.minutesToTimeFormat(activityUnknown);
        pieEntries.add(new PieEntry(activityDrivingMinutes, "driving: " + timeDrivingString));
        pieEntries.add(new PieEntry(activityWorking, "working: " + timeWorkingString));
        pieEntries.add(new PieEntry(activityResting, "break: " + timeRestingString));
        pieEntries.add(new PieEntry(activityAvailable, "available: " + timeAvailableString));
        pieEntries.add(new PieEntry(activityUnknown, "unknown: " + timeUnknownString));

        // The set is labelled "Activities". Its colours come from pieChartColors by entry
        // position.
        PieDataSet pieDataSet = new PieDataSet(pieEntries, "Activities");
        pieDataSet.setColors(this.pieChartColors);
        customRangePieChart.setEntryLabelColor(Color.BLACK);
        customRangePieChart.setData(new PieData(pieDataSet));
        customRangePieChart.setDescription(null);
        customRangePieChart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        // Entry labels and drawn values are turned off, so the numbers appear only in the legend,
        // which takes its text from the entry labels, and in the rows below.
        customRangePieChart.setDrawEntryLabels(false);
        customRangePieChart.getData().setDrawValues(false);
        customRangePieChart.invalidate();
        // The text rows under the chart get the five English names, which getActivityLabel
        // translates for display.
        renderCustomRangeActivitiesLabels(sumMinutesPerActivity, new String[]{
                DRIVING_STRING,
                BREAK_STRING,
                WORK_STRING,
                AVAILABLE_STRING,
                UNKNOWN_STRING
        });
    }

    /**
     * Pads with a leading zero below 10: 7 gives "07" and 12 gives "12". Any value below 10, a
     * negative one included, gets the leading "0".
     */
    private String formatNumberToDoubleDigits(int number) {
        if (number < 10) {
            return "0" + number;
        } else {
            return number + "";
        }
    }

    /**
     * Limits the picker to available dates: the minimum comes from the given date or else the
     * first availableDates entry, and the maximum from the last entry. Dates are parsed as
     * midnight in the default time zone. A ParseException leaves the picker unchanged, and an
     * empty list throws from get.
     */
    private void initializeDatePicker(View view, DatePicker picker, String date) {
        String dateStartAsString = this.availableDates.get(this.availableDates.size() - 1);
        String dateEndAsString = date == null ? this.availableDates.get(0) : date;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date1 = sdf.parse(dateEndAsString);
            Date date2 = sdf.parse(dateStartAsString);
            long ms1 = date1.getTime();
            long ms2 = date2.getTime();
            picker.setMinDate(ms1);
            picker.setMaxDate(ms2);
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fills the three start-date spinners so that the month choices depend on the year and the day
     * choices on the year and month. The day pick completes the start date and tries to draw the
     * range pie.
     */
    private void evaluateDateStartSpinnerValues(View view) {
        Spinner yearSpinner = view.findViewById(R.id.date_start_spinner_year);
        Spinner monthSpinner = view.findViewById(R.id.date_start_spinner_month);
        Spinner daySpinner = view.findViewById(R.id.date_start_spinner_day);
        // Adapters are removed first so entries from an earlier reload disappear before the new
        // lists are attached.
        yearSpinner.setAdapter(null);
        monthSpinner.setAdapter(null);
        daySpinner.setAdapter(null);
        ArrayList<String> startYears = new ArrayList<>();
        HashMap<String, ArrayList<String>> startMonths = new HashMap<>();
        HashMap<String, ArrayList<String>> startDays = new HashMap<>();
        // Builds the years list, months keyed by year, and days keyed by "year-month", keeping
        // first-seen order and skipping duplicates. Example: three dates in one month give one
        // year, one month and three days under that month's key.
        for (int i = 0; i < this.availableDates.size(); i++) {
            String[] dateParts = this.availableDates.get(i).split("-");
            if (!startYears.contains(dateParts[0])) {
                startYears.add(dateParts[0]);
            }
            ArrayList<String> yearMonths = startMonths.get(dateParts[0]);
            yearMonths = yearMonths == null ? new ArrayList<String>() : yearMonths;
            if (!yearMonths.contains(dateParts[1])) {
                yearMonths.add(dateParts[1]);
            }
            startMonths.put(dateParts[0], yearMonths);
            ArrayList<String> monthDays = startDays.get(dateParts[0] + "-" + dateParts[1]);
            monthDays = monthDays == null ? new ArrayList<String>() : monthDays;
            if (!monthDays.contains(dateParts[2])) {
                monthDays.add(dateParts[2]);
            }
            startDays.put(dateParts[0] + "-" + dateParts[1], monthDays);
        }
        ArrayAdapter<String> adapterYears = new ArrayAdapter<String>(
                this.getContext(), R.layout.support_simple_spinner_dropdown_item, startYears);
        adapterYears.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        yearSpinner.setAdapter(adapterYears);
        // Picking a year stores it and gives the month spinner that year's months. Setting a new
        // adapter makes a spinner report its first item once laid out, so a year pick also leads
        // on to a month pick and then a day pick.
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                HomeActivityDriver.this.rangeYearStart = startYears.get(position);
                ArrayList<String> yearMonths = startMonths.get(HomeActivityDriver.this.rangeYearStart);
                ArrayAdapter<String> adapterMonths = new ArrayAdapter<String>(
                        HomeActivityDriver.this.getContext(), R.layout.support_simple_spinner_dropdown_item, yearMonths);
                adapterYears.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                monthSpinner.setAdapter(adapterMonths);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The year is read from the spinner itself to key the month map, while the day
                // listener below keys on the stored rangeYearStart; both hold the same value after
                // a year pick.
                String selectedYear = yearSpinner.getSelectedItem().toString();
                HomeActivityDriver.this.rangeMonthStart = startMonths.get(yearSpinner.getSelectedItem().toString()).get(position);
                ArrayList<String> monthDays = startDays.get(selectedYear + "-" + HomeActivityDriver.this.rangeMonthStart);
                ArrayAdapter<String> adapterDays = new ArrayAdapter<String>(
                        HomeActivityDriver.this.getContext(), R.layout.support_simple_spinner_dropdown_item, monthDays);
                adapterDays.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                daySpinner.setAdapter(adapterDays);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Storing the day completes the start date. renderRangePie draws only when the end
                // date is also complete, so the first side picked returns without drawing.
                HomeActivityDriver.this.rangeDayStart = startDays.get(HomeActivityDriver.this.rangeYearStart + "-"
                        + HomeActivityDriver.this.rangeMonthStart).get(position);
                HomeActivityDriver.this.renderRangePie();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Mirror of the start-date builder for the end-date spinners. It uses its own lists and maps
     * and writes rangeYearEnd, rangeMonthEnd and rangeDayEnd, and its day pick also calls
     * renderRangePie.
     */
    private void evaluateDateEndSpinnerValues(View view) {
        Spinner yearSpinner = view.findViewById(R.id.date_end_spinner_year);
        Spinner monthSpinner = view.findViewById(R.id.date_end_spinner_month);
        Spinner daySpinner = view.findViewById(R.id.date_end_spinner_day);
        yearSpinner.setAdapter(null);
        monthSpinner.setAdapter(null);
        daySpinner.setAdapter(null);
        ArrayList<String> endYears = new ArrayList<>();
        HashMap<String, ArrayList<String>> endMonths = new HashMap<>();
        HashMap<String, ArrayList<String>> endDays = new HashMap<>();
        for (int i = 0; i < this.availableDates.size(); i++) {
            String[] dateParts = this.availableDates.get(i).split("-");
            if (!endYears.contains(dateParts[0])) {
                endYears.add(dateParts[0]);
            }
            ArrayList<String> yearMonths = endMonths.get(dateParts[0]);
            yearMonths = yearMonths == null ? new ArrayList<String>() : yearMonths;
            if (!yearMonths.contains(dateParts[1])) {
                yearMonths.add(dateParts[1]);
            }
            endMonths.put(dateParts[0], yearMonths);
            ArrayList<String> monthDays = endDays.get(dateParts[0] + "-" + dateParts[1]);
            monthDays = monthDays == null ? new ArrayList<String>() : monthDays;
            if (!monthDays.contains(dateParts[2])) {
                monthDays.add(dateParts[2]);
            }
            endDays.put(dateParts[0] + "-" + dateParts[1], monthDays);
        }
        ArrayAdapter<String> adapterYears = new ArrayAdapter<String>(
                this.getContext(), R.layout.support_simple_spinner_dropdown_item, endYears);
        adapterYears.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        yearSpinner.setAdapter(adapterYears);
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking an end year stores it and loads that year's months into the end month
                // spinner.
                HomeActivityDriver.this.rangeYearEnd = endYears.get(position);
                ArrayList<String> yearMonths = endMonths.get(HomeActivityDriver.this.rangeYearEnd);
                ArrayAdapter<String> adapterMonths = new ArrayAdapter<String>(
                        HomeActivityDriver.this.getContext(), R.layout.support_simple_spinner_dropdown_item, yearMonths);
                adapterYears.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                monthSpinner.setAdapter(adapterMonths);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The end year is read from the spinner to key endMonths, and the result is then
                // used to find that month's days.
                String selectedYear = yearSpinner.getSelectedItem().toString();
                HomeActivityDriver.this.rangeMonthEnd = endMonths.get(yearSpinner.getSelectedItem().toString()).get(position);
                ArrayList<String> monthDays = endDays.get(selectedYear + "-" + HomeActivityDriver.this.rangeMonthEnd);
                ArrayAdapter<String> adapterDays = new ArrayAdapter<String>(
                        HomeActivityDriver.this.getContext(), R.layout.support_simple_spinner_dropdown_item, monthDays);
                adapterDays.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                daySpinner.setAdapter(adapterDays);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Completes the end date. The range pie draws once all six range fields are set,
                // whichever side was picked last.
                HomeActivityDriver.this.rangeDayEnd = endDays.get(HomeActivityDriver.this.rangeYearEnd + "-"
                        + HomeActivityDriver.this.rangeMonthEnd).get(position);
                HomeActivityDriver.this.renderRangePie();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * show the custom range pie for the selected start and end dates,
     * swapping them if the start comes after the end
     */
    private void searchDates(View view) {
        // Joins the six stored parts, which were split from availableDates entries, so the joined
        // strings match entries exactly when both sides were picked.
        String startDate = this.rangeYearStart + "-" + this.rangeMonthStart + "-" + this.rangeDayStart;
        String endDate = this.rangeYearEnd + "-" + this.rangeMonthEnd + "-" + this.rangeDayEnd;
        // Order is by list position, not by calendar: a start at index 5 and an end at index 2 are
        // swapped to cover indices 2 to 5.
        if (this.availableDates.indexOf(startDate) > this.availableDates.indexOf(endDate)) {
            String tmp = endDate;
            endDate = startDate;
            startDate = tmp;
        }
        showCustomRangeData(view, startDate, endDate);
    }

    /**
     * Draws the pulse chart only once a single day is fully selected.
     */
    private void renderActivitiesPulseChart() {
        if (this.singleYearSelected != null && this.singleMonthSelected != null && this.singleDaySelected != null) {
            showDayActivitiesPulseChart();
        }
    }

    /**
     * Range drawing needs all six parts; on reload they are reset to null, so nothing draws until
     * both the start and the end are picked again.
     */
    private void renderRangePie() {
        if (this.rangeYearStart != null && this.rangeMonthStart != null && this.rangeDayStart != null
                && this.rangeYearEnd != null && this.rangeMonthEnd != null && this.rangeDayEnd != null) {
            searchDates(this.rootView);
        }
    }

    /**
     * draws the activity of the selected day minute by minute:
     * 3 work, 2 driving, 1 break, 0 available, -1 unknown
     */
    private void showDayActivitiesPulseChart() {
        // The selected day must be present in availableDates; indexOf returns -1 otherwise, and
        // get(-1) throws IndexOutOfBoundsException.
        LineChart pulseChart = this.rootView.findViewById(R.id.day_activities_pulse_chart);
        int dateIndex = this.availableDates.indexOf(this.singleYearSelected + "-" + this.singleMonthSelected + "-" + this.singleDaySelected);
        // One slot per minute of the day, 24 × 60 = 1440. Minutes not covered by any record keep
        // level 0.
        int[] minuteActivities = new int[1440];
        for (int i = 0; i < 1440; i++) {
            minuteActivities[i] = 0;
        }
        ArrayList<ArrayList<DriverActivityRecord>> details = this.activitiesAnalytics.get(dateIndex);
        ArrayList<DriverActivityRecord> driving = details.get(0);
        ArrayList<DriverActivityRecord> work = details.get(1);
        ArrayList<DriverActivityRecord> rest = details.get(2);
        ArrayList<DriverActivityRecord> available = details.get(3);
        ArrayList<DriverActivityRecord> unknown = details.get(4);
        ArrayList<DriverActivityRecord> allActivities = new ArrayList<>();
        allActivities.addAll(driving);
        allActivities.addAll(work);
        allActivities.addAll(rest);
        allActivities.addAll(available);
        allActivities.addAll(unknown);
        // Records are sorted by their end time in minutes, so where two records overlap, the one
        // that ends later writes last and wins the shared minutes.
        Collections.sort(allActivities, new Comparator<DriverActivityRecord>() {
            @Override
            public int compare(DriverActivityRecord r1, DriverActivityRecord r2) {
                return r1.getTimeInMinutes() - r2.getTimeInMinutes();
            }
        });
        ArrayList<Entry> entries = new ArrayList<>();
        for (int i = 0; i < allActivities.size(); i++) {
            DriverActivityRecord act = allActivities.get(i);
            int activityLevel;
            // The checks run in this order, so an activity text containing both "break" and
            // another name counts as break.
            if (act.getActivity().contains(BREAK_STRING)) {
                activityLevel = 1;
            } else if (act.getActivity().contains(DRIVING_STRING)) {
                activityLevel = 2;
            } else if (act.getActivity().contains(WORK_STRING)) {
                activityLevel = 3;
            } else if (act.getActivity().contains(AVAILABLE_STRING)) {
                activityLevel = 0;
            } else {
                activityLevel = -1;
            }
            // the record time marks the end of the activity, fill the minutes backwards
            int minute = act.getTimeInMinutes() - 1;
            int firstMinute = 0;
            // The loop fills every minute from end − 1 down to end − duration. Example: end 600
            // and duration 90 fill minutes 599 down to 510, which is 08:30 to 09:59. The end must
            // be at most 1440 and end − duration at least 0, or the index leaves the array.
            for (; minute >= act.getTimeInMinutes() - act.getDurationInMinutes(); minute--) {
                minuteActivities[minute] = activityLevel;
                firstMinute = minute;
            }
            if (act.getTimeInMinutes() == 1440) {
                for (int m = firstMinute + 1; m < 1440; m++) {
                    minuteActivities[m] = activityLevel;
                }
            }
        }
        // x is i / 60 in integer division, so all 60 minutes of an hour share one x value from 0
        // to 23, and the line jumps between levels inside each hour.
        for (int i = 0; i < 1440; i++) {
            entries.add(new Entry(i / 60, minuteActivities[i]));
        }
        LineDataSet lineDataSet = new LineDataSet(entries, "records");
        lineDataSet.setDrawFilled(true);
        lineDataSet.setColors(new int[]{getResources().getColor(R.color.appMainColor)});
        lineDataSet.setDrawValues(true);
        lineDataSet.setDrawIcons(true);
        LineData lineData = new LineData();
        lineData.addDataSet(lineDataSet);
        // The y range −1.5 to 3.5 leaves half a unit of margin around the levels −1 to 3.
        pulseChart.getAxisLeft().setAxisMinimum(-1.5f);
        pulseChart.getAxisLeft().setAxisMaximum(3.5f);
        pulseChart.setNoDataTextTypeface(Typeface.DEFAULT);
        pulseChart.setNoDataText(this.context.getResources().getString(R.string.not_available_data_to_display));
        pulseChart.getXAxis().setAxisMaximum(24);
        pulseChart.setData(lineData);
        pulseChart.invalidate();
        // The description lists only the three working levels; levels 0 and −1 are named only in
        // the method comment.
        Description description = new Description();
        description.setText("3:work     2:driving      1:break");
        description.setTextSize(18);
        description.setTextColor(ContextCompat.getColor(this.context, R.color.color_8));
        pulseChart.setDescription(description);
    }

    /**
     * Example: 135 minutes gives hours 2 and remainder 15, each passed through
     * Helpers.formatInteger; anything below 60, such as 45, becomes "00:45".
     */
    private String minutesToTimeString(int minutes) {
        if (minutes < 60) {
            return "00:" + minutes;
        }
        int hours = minutes / 60;
        int remainingMinutes = minutes % 60;
        return Helpers.formatInteger(hours) + ":" + Helpers.formatInteger(remainingMinutes);
    }

    /**
     * Fetches the dashboard for "-", meaning the initial set, or for one "year-month" key, and
     * rebuilds all date-based state from the reply. It then redraws the spinners, the calendar
     * grid and the selected day, and rewires the month arrows and the PDF button. A failed parse
     * shows a short alert, and a network error shows an alert and then calls dismissDialogs.
     */
    private void getDriverData(View view, String monthAndYear) {
        // ProgressDialog.show already displays the dialog, and both reply paths dismiss it.
        ProgressDialog progress = ProgressDialog.show(this.getContext(), getResources().getString(R.string.code_loading),
                getResources().getString(R.string.code_please_wait));
        progress.show();
        String api_url = SecurePreferences.getStringValue(this.getContext(), "api_url", "");
        Log.wtf("URL", api_url);
        // Example: "-" gives the path ending "<UserID>/init", while a key such as "Y-03" gives
        // "<UserID>/Y-03".
        String monthAndYearEnding = monthAndYear.equals("-") ? "init" : monthAndYear;
        String ending = SP.getString("UserID", "") + "/" + monthAndYearEnding;
        String URL = api_url + "/api/driver/dashboard/" + ending;
        JSONObject jsonBody = new JSONObject();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The progress dialog closes before the screen check so it never stays
                        // open after the user has left.
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        if (getActivity() == null) return; // the screen was left before the reply
                        try {
                            // Only status "1" replaces the data. Any other status leaves every
                            // list and selection as they were, and nothing is shown to the user.
                            if (response.getString("status").toString().equals("1")) {
                                // Cleared before refill so a reply with fewer dates leaves no
                                // stale tail entries; clearing both lists keeps availableDates and
                                // activitiesAnalytics the same length.
                                HomeActivityDriver.this.availableDates.clear();
                                HomeActivityDriver.this.availableMonths.clear();
                                HomeActivityDriver.this.activitiesAnalytics.clear();
                                HomeActivityDriver.this.years.clear();
                                HomeActivityDriver.this.months.clear();
                                HomeActivityDriver.this.days.clear();
                                HomeActivityDriver.this.weekNumbers.clear();
                                HomeActivityDriver.this.rangeDayStart = null;
                                HomeActivityDriver.this.rangeMonthStart = null;
                                HomeActivityDriver.this.rangeYearStart = null;
                                HomeActivityDriver.this.rangeDayEnd = null;
                                HomeActivityDriver.this.rangeMonthEnd = null;
                                HomeActivityDriver.this.rangeYearEnd = null;
                                // Both backup values are copied into SharedPreferences; commit()
                                // writes them synchronously before the parsing goes on.
                                HomeActivityDriver.this.backupDaysLeft = response.getString("download_days_left").toString();
                                SharedPreferences.Editor editor = HomeActivityDriver.this.SP.edit();
                                editor.putString("BackupDaysLeft", HomeActivityDriver.this.backupDaysLeft);
                                HomeActivityDriver.this.nextBackupDate = response.getString("next_backup_date").toString();
                                editor.putString("NextBackupDate", HomeActivityDriver.this.nextBackupDate);
                                editor.commit();
                                // Kept for downloadPDF, which puts it in the PDF URL.
                                HomeActivityDriver.this.backupId = response.getJSONObject("latest_backup").getString("id");
                                // The activity array holds three parallel parts: 0 distances, 1
                                // dates and 2 per-date record arrays. Only parts 1 and 2 feed the
                                // lists here.
                                JSONArray activitiesDistances = response.getJSONArray("activity").getJSONArray(0);
                                JSONArray activitiesDates = response.getJSONArray("activity").getJSONArray(1);
                                for (int i = 0; i < activitiesDates.length(); i++) {
                                    // Each date is converted from UTC to local time and formatted
                                    // as yyyy-MM-dd. Every lookup elsewhere must build dates in
                                    // that same form to match.
                                    HomeActivityDriver.this.availableDates.add(Helpers.convertUTCToLocal(activitiesDates.getString(i), "yyyy-MM-dd"));
                                }
                                // A new list replaces the cleared one and is filled from
                                // available_months; after the reverse, index 0 holds the last
                                // month the server listed.
                                HomeActivityDriver.this.availableMonths = new ArrayList<>();
                                JSONArray monthsArray = response.getJSONArray("available_months");
                                for (int i = 0; i < monthsArray.length(); i++) {
                                    HomeActivityDriver.this.availableMonths.add(monthsArray.get(i).toString());
                                }
                                Collections.reverse(HomeActivityDriver.this.availableMonths);
                                showBarChart(view, activitiesDistances, activitiesDates);
                                // Entry i of part 2 becomes entry i of activitiesAnalytics, so the
                                // server must send record arrays in the same order as the dates in
                                // part 1.
                                JSONArray activities = response.getJSONArray("activity").getJSONArray(2);
                                for (int i = 0; i < activities.length(); i++) {
                                    JSONArray activityArray = activities.getJSONArray(i);
                                    ArrayList<ArrayList<DriverActivityRecord>> activityDetails = new ArrayList<>();
                                    ArrayList<DriverActivityRecord> driving = new ArrayList<>();
                                    ArrayList<DriverActivityRecord> work = new ArrayList<>();
                                    ArrayList<DriverActivityRecord> rest = new ArrayList<>();
                                    ArrayList<DriverActivityRecord> available = new ArrayList<>();
                                    ArrayList<DriverActivityRecord> unknown = new ArrayList<>();
                                    for (int j = 0; j < activityArray.length(); j++) {
                                        JSONObject record = activityArray.getJSONObject(j);
                                        // Records are grouped by their title text, checked in this
                                        // order, so a title containing both "driving" and "work"
                                        // counts as driving. The sums and the pulse chart later
                                        // classify by the activity text instead.
                                        String activityName = record.getString("title");
                                        DriverActivityRecord rec = new DriverActivityRecord();
                                        // The index records which date position each record
                                        // belongs to.
                                        rec.setIndex(i);
                                        rec.setTitle(record.getString("title"));
                                        rec.setActivity(record.getString("activity"));
                                        rec.setTime(record.getString("time"));
                                        rec.setDuration(record.getString("duration"));
                                        if (activityName.contains("driving")) {
                                            driving.add(rec);
                                        } else if (activityName.contains("work")) {
                                            work.add(rec);
                                        } else if (activityName.contains("break")) {
                                            rest.add(rec);
                                        } else if (activityName.contains("available")) {
                                            available.add(rec);
                                        } else {
                                            unknown.add(rec);
                                        }
                                    }
                                    // This add order fixes the positions that every reader uses: 0
                                    // driving, 1 work, 2 break, 3 available, 4 unknown.
                                    activityDetails.add(driving);
                                    activityDetails.add(work);
                                    activityDetails.add(rest);
                                    activityDetails.add(available);
                                    activityDetails.add(unknown);
                                    HomeActivityDriver.this.activitiesAnalytics.add(activityDetails);
                                }
                                // The last listed date is shown first. An empty date list throws
                                // here and ends in the catch block with the failure alert.
                                String initStartDate = HomeActivityDriver.this.availableDates.get(HomeActivityDriver.this.availableDates.size() - 1);
                                ((TextView) view.findViewById(R.id.last_date_display)).setText(initStartDate);
                                String[] dateParts = initStartDate.split("-");
                                // Rebuilds the year, month and day lookups from the new dates,
                                // with duplicates skipped as in the spinner builders.
                                HomeActivityDriver.this.years = new ArrayList<>();
                                HomeActivityDriver.this.months = new HashMap<>();
                                HomeActivityDriver.this.days = new HashMap<>();
                                for (int i = 0; i < HomeActivityDriver.this.availableDates.size(); i++) {
                                    String[] singleDateParts = HomeActivityDriver.this.availableDates.get(i).split("-");
                                    if (!HomeActivityDriver.this.years.contains(singleDateParts[0])) {
                                        HomeActivityDriver.this.years.add(singleDateParts[0]);
                                    }
                                    ArrayList<String> availableMonths = HomeActivityDriver.this.months.get(singleDateParts[0]);
                                    availableMonths = availableMonths == null ? new ArrayList<String>() : availableMonths;
                                    if (!availableMonths.contains(singleDateParts[1])) {
                                        availableMonths.add(singleDateParts[1]);
                                    }
                                    HomeActivityDriver.this.months.put(singleDateParts[0], availableMonths);
                                    ArrayList<String> availableDays = HomeActivityDriver.this.days.get(singleDateParts[0] + "-" + singleDateParts[1]);
                                    availableDays = availableDays == null ? new ArrayList<String>() : availableDays;
                                    if (!availableDays.contains(singleDateParts[2])) {
                                        availableDays.add(singleDateParts[2]);
                                    }
                                    HomeActivityDriver.this.days.put(singleDateParts[0] + "-" + singleDateParts[1], availableDays);
                                }
                                // The range spinners are rebuilt from the new dates; their first
                                // automatic picks only start the range, because renderRangePie
                                // waits for both sides.
                                evaluateDateStartSpinnerValues(view);
                                evaluateDateEndSpinnerValues(view);
                                setParticularDateSpinner();
                                // The last listed date becomes the selected day, and
                                // setDateSelected draws its day pie, week pie and pulse chart
                                // right away.
                                String lastAvailableDate = HomeActivityDriver.this.availableDates.get(HomeActivityDriver.this.availableDates.size() - 1);
                                String[] dateParts2 = lastAvailableDate.split("-");
                                HomeActivityDriver.this.singleYearSelected = dateParts2[0];
                                HomeActivityDriver.this.singleMonthSelected = dateParts2[1];
                                HomeActivityDriver.this.singleDaySelected = dateParts2[2];
                                setDateSelected(lastAvailableDate);
                                int yearIndex = 0;
                                int monthIndex = 0;
                                // For the initial load the grid shows availableMonths[0]; for a
                                // month request it shows the month that was asked for. Both are
                                // split into a numeric year and month.
                                if (monthAndYear.equals("-")) {
                                    String[] currentMonthParts = HomeActivityDriver.this.availableMonths.get(0).split("-");
                                    yearIndex = Integer.parseInt(currentMonthParts[0]);
                                    monthIndex = Integer.parseInt(currentMonthParts[1]);
                                } else {
                                    String[] currentMonthParts = monthAndYear.split("-");
                                    yearIndex = Integer.parseInt(currentMonthParts[0]);
                                    monthIndex = Integer.parseInt(currentMonthParts[1]);
                                }
                                // getMonthData marks only the days present in availableDates, so
                                // only those cells show a number and accept clicks.
                                String[][] monthData = HomeActivityDriver.this.getMonthData(yearIndex, monthIndex);

                                HomeActivityDriver.this.generateCalendar(yearIndex, monthIndex, monthData);

                                ImageButton prevMonth = rootView.findViewById(R.id.month_previous_button);
                                ImageButton nextMonth = rootView.findViewById(R.id.month_next_button);
                                // Listeners are attached again on every reload; each new one
                                // replaces the old, so a click fires once.
                                prevMonth.setClickable(true);
                                prevMonth.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Log.d("month-ui", "previous_clicked");
                                        // Clamps at index 0, then reloads the whole dashboard for
                                        // that month. The reload replaces every list but keeps
                                        // this index.
                                        HomeActivityDriver.this.calendarCurrentMonthIndex =
                                                HomeActivityDriver.this.calendarCurrentMonthIndex > 0 ?
                                                        HomeActivityDriver.this.calendarCurrentMonthIndex - 1 : HomeActivityDriver.this.calendarCurrentMonthIndex;
                                        String previousMonth = HomeActivityDriver.this.availableMonths.get(HomeActivityDriver.this.calendarCurrentMonthIndex);
                                        Log.d("month-ui", previousMonth);
                                        String[] previousYearMonth = HomeActivityDriver.this.availableMonths.get(HomeActivityDriver.this.calendarCurrentMonthIndex).split("-");
                                        HomeActivityDriver.this.getDriverData(rootView, previousMonth);
                                    }
                                });
                                nextMonth.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Log.d("month-ui", "next_clicked");
                                        // Clamps at the last index, then reloads the dashboard for
                                        // that month in the same way as the previous-month button.
                                        HomeActivityDriver.this.calendarCurrentMonthIndex =
                                                HomeActivityDriver.this.calendarCurrentMonthIndex < HomeActivityDriver.this.availableMonths.size() - 1 ?
                                                        HomeActivityDriver.this.calendarCurrentMonthIndex + 1 : HomeActivityDriver.this.calendarCurrentMonthIndex;
                                        String nextMonth = HomeActivityDriver.this.availableMonths.get(HomeActivityDriver.this.calendarCurrentMonthIndex);
                                        Log.d("month-ui", nextMonth);
                                        String[] nextMonthYear = HomeActivityDriver.this.availableMonths.get(HomeActivityDriver.this.calendarCurrentMonthIndex).split("-");
                                        HomeActivityDriver.this.getDriverData(rootView, nextMonth);
                                    }
                                });


                                ((PieChart) (view.findViewById(R.id.custom_range_piechart_driver)))
                                        .setNoDataText(view.getContext().getString(R.string.click_on_week_message));

                                // The PDF button works only after a reload, because downloadPDF
                                // needs backupId and a selected day.
                                view.findViewById(R.id.driver_activities_pdf).setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                downloadPDF();
                                            }
                                        }
                                );
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                            }
                        } catch (Exception e) {
                            // Any missing key, a parse failure or an empty date list lands here.
                            // Lists filled before the failure keep their partial contents, and an
                            // alert built from the login-failure strings closes after 2 s.
                            Log.d("dashboard", e.toString() + " ");
                            e.printStackTrace();
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                            alertDialog.setTitle(getResources().getString(R.string.code_login_failure));
                            alertDialog.setMessage(getResources().getString(R.string.code_insert_correct_info));
                            alertDialog.setIcon(R.drawable.odobox_logo);
                            alertDialog.show();
                            // A Handler created without a looper uses the current thread's looper,
                            // which is the main thread here because Volley delivers replies there.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    alertDialog.dismiss();
                                }
                            }, 2000);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failure closes the progress dialog and shows a dialog, and
                        // dismissDialogs runs 3 s later.
                        progress.dismiss();
                        if (getActivity() == null) return; // the screen was left before the reply
                        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                        alertDialog.setTitle(getResources().getString(R.string.code_login_failure));
                        alertDialog.setMessage(getResources().getString(R.string.code_error_network));
                        alertDialog.setIcon(R.drawable.odobox_logo);
                        alertDialog.show();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                dismissDialogs();
                            }
                        }, 3000);
                        error.printStackTrace();
                    }

                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return Helpers.getCommonHeaders();
            }
        };
        // 40 s timeout and no retries, twice the timeout of the other requests here.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // A new queue per call, stopped when its one request finishes, as in downloadPDF.
        RequestQueue requestQueue = Volley.newRequestQueue(this.getContext());
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * given an hashmap with the 5 types of activities, extract the sum values in the hashmap
     * and return an array of integers containing each activity's sum of minutes
     */
    private int[] sumsHashMapToIntegerArray(HashMap<String, Integer> dailySums) {
        // Values are read in the map's iteration order, which for a HashMap follows key hashes
        // rather than insertion order. They match names only when those names were read from the
        // same map in the same way, as showDayData and showWeekData do.
        int[] values = new int[dailySums.size()];
        Iterator<Integer> valueIterator = dailySums.values().iterator();
        int counter = 0;
        while (valueIterator.hasNext()) {
            values[counter] = valueIterator.next();
            counter++;
        }
        return values;
    }

    /**
     * Fills the text rows under the day pie with one translated name and formatted total per
     * activity.
     */
    private void renderDayActivitiesLabels(HashMap<String, Integer> dailySums, String[] activitiesNames) {
        int[] values = this.sumsHashMapToIntegerArray(dailySums);
        LinearLayout dayPieLabelsLayout = this.rootView.findViewById(R.id.day_pie_labels);
        renderActivitiesLabels(dayPieLabelsLayout, values, activitiesNames);
    }

    /**
     * Same as the day version but writes into the week pie's label layout.
     */
    private void renderWeekActivitiesLabels(HashMap<String, Integer> weekSums, String[] activitiesNames) {
        int[] values = this.sumsHashMapToIntegerArray(weekSums);
        LinearLayout weekPieLabelsLayout = this.rootView.findViewById(R.id.week_pie_labels);
        renderActivitiesLabels(weekPieLabelsLayout, values, activitiesNames);
    }

    /**
     * Same again for the rows under the range pie.
     */
    private void renderCustomRangeActivitiesLabels(HashMap<String, Integer> daySums, String[] activitiesNames) {
        int[] values = this.sumsHashMapToIntegerArray(daySums);
        LinearLayout customRangeLabelsLayout = this.rootView.findViewById(R.id.custom_range_pie_labels);
        renderActivitiesLabels(customRangeLabelsLayout, values, activitiesNames);
    }

    private void renderActivitiesLabels(LinearLayout layout, int[] values, String[] activitiesNames) {
        // Old rows are removed first, so each redraw replaces the text instead of adding to it.
        layout.removeAllViews();
        // activitiesNames needs at least as many entries as values, or the index throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < values.length; i++) {
            TextView tv = new TextView(context);
            tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            tv.setTextSize(18);
            String timeFormat = Helpers.minutesToTimeFormat(values[i]);
            // The text is the translated name from getActivityLabel, a space, and the minutes
            // formatted by Helpers.minutesToTimeFormat.
            tv.setText(getActivityLabel(activitiesNames[i]) + " " + timeFormat);
            layout.addView(tv);
        }
    }

    /**
     * Draws a 7×7 grid from monthData: a header row of day names, then six week rows. Days that
     * have data get click handlers that select that day. monthData must have at least 7 rows of 7
     * cells, as getMonthData returns.
     */
    private void generateCalendar(int currentYear, int currentMonth, String[][] monthData) {
        ((TextView) rootView.findViewById(R.id.month_name)).setText(getMonthNameByIndexInYear(context, currentMonth)+","+currentYear);
        calendarContainer = rootView.findViewById(R.id.calendar_container);
        // Old rows are removed when more than one child is present, so a reload redraws the grid
        // instead of adding a second one below it.
        if (calendarContainer.getChildCount() > 1) {
            calendarContainer.removeAllViews();
        }
        // The two params objects are shared by every row and cell. With weight 1 each, seven cells
        // split the row width evenly and seven rows split the height.
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        // Rows 0..6 of monthData are drawn. Row 0 gets the header colours and the other rows the
        // date colours.
        for (int r = 0; r < 7; r++) {
            final LinearLayout row = new LinearLayout(context);
            row.setLayoutParams(rowParams);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // c runs from 1 to 7 while monthData is read at c − 1, so columns 0 to 6 are Monday to
            // Sunday.
            for (int c = 1; c <= 7; c++) {
                TextView dateCell = new TextView(context);
                dateCell.setLayoutParams(dateParams);
                dateCell.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                //set background color and text color
                if (r == 0) {
                    dateCell.setBackgroundColor(ContextCompat.getColor(context, R.color.appMainColor));
                    dateCell.setTextColor(Color.WHITE);
                } else {
                    dateCell.setBackgroundColor(ContextCompat.getColor(context, R.color.white_trans));
                    dateCell.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
                }
                // "0" marks a cell with no day to show; it gets no text, a transparent background
                // and 20% opacity.
                if(monthData[r][c-1].equals("0")){
                    dateCell.setBackgroundColor(Color.TRANSPARENT);
                    dateCell.setAlpha(0.2f);
                }else{
                    dateCell.setText(monthData[r][c-1]);
                }
                row.addView(dateCell);
            }
            //if row is not the day headers row and is not full of zeroes
            if (r > 0 && !monthRowEmpty(monthData, r)) {
                for (int c = 0; c < row.getChildCount(); c++) {
                    if (!monthData[r][c].equals("0")) {
                        // The row and column are copied into an array so the click handler can
                        // pass the clicked position to the reset method.
                        final int[] clickedCell = {r, c};
                        row.getChildAt(c).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //show background in date that clicked by the user
                                //reset background of the rest date cells
                                String fullDate = Helpers.formatInteger(currentYear) + "-" + Helpers.formatInteger(currentMonth) + "-" + Helpers.formatInteger(Integer.parseInt(((TextView) (view)).getText().toString().trim()));
                                Log.d("month-ui", "Date clicked: " + fullDate);
                                view.setBackgroundColor(ContextCompat.getColor(context, R.color.color_8));
                                ((TextView)view).setTextColor(ContextCompat.getColor(context, R.color.white_trans));
                                // The other cells are reset after this one is highlighted; the
                                // reset skips the clicked position, so it keeps its highlight.
                                setAllOtherCalendarCellsToNormalBackgroundColor(clickedCell, context, monthData);
                                setDateSelected(fullDate);
                            }
                        });
                    }
                }
            }
            calendarContainer.addView(row);
        }
    }

    /**
     * Restores the normal colours on every date cell except the one at clickedCell. It starts at
     * container child 1 to skip the header and assumes child i shows monthData row i. Empty "0"
     * cells are left faded.
     */
    private void setAllOtherCalendarCellsToNormalBackgroundColor(int[] clickedCell, Context context, String[][] monthData) {
        for (int i = 1; i < calendarContainer.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) calendarContainer.getChildAt(i);
            for (int c = 0; c < row.getChildCount(); c++) {
                TextView cell = (TextView) row.getChildAt(c);
                if (i != clickedCell[0] || c != clickedCell[1]) {
                    if (!monthData[i][c].equals("0")) {
                        cell.setBackgroundColor(ContextCompat.getColor(context, R.color.white_trans));
                        cell.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
                    }
                }
            }
        }
    }

    /**
     * Makes fullDate the selected day and redraws all three charts for it. fullDate must be an
     * availableDates entry in yyyy-MM-dd form, or getDaySums fails on index -1.
     */
    private void setDateSelected(String fullDate) {
        ((TextView) this.rootView.findViewById(R.id.last_date_display)).setText(Helpers.greekDateFormat(fullDate));
        String[] dateParts = fullDate.split("-");
        // Numeric parts feed the day and week sums, while the trimmed string parts are kept for
        // the PDF URL and the pulse chart lookup.
        int year = Integer.parseInt(dateParts[0]);
        int month = Integer.parseInt(dateParts[1]);
        int day = Integer.parseInt(dateParts[2]);
        this.singleYearSelected = dateParts[0].trim();
        this.singleMonthSelected = dateParts[1].trim();
        this.singleDaySelected = dateParts[2].trim();
        showDayData(year, month, day);
        showWeekData(year, month, day);
        showDayActivitiesPulseChart();
    }

    /**
     * Returns the position of the first cell that parses to a number above 0, or −1 if none does.
     * Example: "0","0","1",… gives 2. Every cell must be numeric.
     */
    private int getRowFirstNonEmptyElement(String[] row) {
        boolean stop = false;
        int value = -1;
        for (int i = 0; !stop && i < row.length; i++) {
            //if element contains a day
            if (Integer.parseInt(row[i]) > 0) {
                value = i;
                stop = true;
            }
        }
        return value;
    }

    /**
     * @param monthData 2d array of the month
     * @param r         index of the row we want to check
     * @return true if the row contains only zeroes (fake dates)
     */
    private boolean monthRowEmpty(String[][] monthData, int r) {
        // Sums the parsed cells, so only rows 1 to 6 may be passed; row 0 holds day names and
        // would throw NumberFormatException, which generateCalendar avoids by testing r > 0 first.
        int sum = 0;
        for (int j = 0; j < monthData[r].length; j++) {
            sum += Integer.valueOf(monthData[r][j]);
        }
        if (sum == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * return a matrix (array of arrays) containing the available days of the month with the correct
     * cell index, all other cells are "0"
     * the format of the 2d array is:
     * <p>
     * day name row:
     * <p>
     * "monday" "tuesday" "wednesday" "thursday" "friday" "saturday" "sunday"
     * <p>
     * 6 rows of days of the month :
     * "0" "0"  "0"   "0"   "0"   "1"    "2"
     * "3"  "4"   "5"   "6"  "7"   "8"     "9"
     * ...
     */
    private String[][] getMonthData(int year, int month) {
        // Calendar months start at 0, so month 3 becomes 2 here.
        int calendarMonth = month - 1;

        Calendar calendar = Calendar.getInstance();
        // Weeks run Monday to Sunday, as the header does, and the week of the 1st is row 1.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setMinimalDaysInFirstWeek(1);
        // The calendar is set to day 1 of the month; only the date parts change, and the time of
        // day stays as it was.
        calendar.set(year, calendarMonth, 1);
        // Get the number of days in that month
        int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH); // 28, 31 etc
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        int currentWeekIndex = calendar.get(Calendar.DAY_OF_WEEK);
        int weekInMonthIndex = calendar.get(Calendar.WEEK_OF_MONTH);
        int maxWeekInMonthIndex = calendar.getActualMaximum(Calendar.WEEK_OF_MONTH);
        Log.d("month-ui", Arrays.toString(this.availableDates.toArray()));
        Log.d("month-ui", "max: " + maxDay);
        Log.d("month-ui", "current: " + currentDay);
        Log.d("month-ui", "current week index: " + currentWeekIndex);
        Log.d("month-ui", "my current week index: " + this.mapDayIndexToSundayLast(currentWeekIndex));
        Log.d("month-ui", "current day name: " + this.getDayNameByIndexInWeek(context, this.mapDayIndexToSundayLast(currentWeekIndex)));
        Log.d("month-ui", "week in month index: " + weekInMonthIndex);
        Log.d("month-ui", "max week in month index: " + maxWeekInMonthIndex);
        // Every cell starts as "0", so days without data stay empty in the grid.
        String[][] monthData = new String[7][7];
        for (int i = 0; i < 7; i++) {
            Arrays.fill(monthData[i], "0");
        }
        for (int c = 1; c <= 7; c++) {
            // Row 0 holds the first two letters of each localized day name, Monday first, in upper
            // case for the default locale. Each name needs at least two characters or substring
            // throws.
            monthData[0][c - 1] = this.getDayNameByIndexInWeek(context, c).substring(0, 2).toUpperCase(Locale.getDefault());
        }
        for (int day = 1; day <= maxDay; day++) {
            // The calendar is moved to each day of the month in turn so that WEEK_OF_MONTH and
            // DAY_OF_WEEK describe that day.
            calendar.set(year, calendarMonth, day);
            String fullDate = Helpers.formatInteger(year) + "-" + Helpers.formatInteger(calendarMonth + 1) + "-" + Helpers.formatInteger(day);
            if (this.availableDates.contains(fullDate)) {
                Log.d("month-ui", "exists: " + fullDate);
                Log.d("month-ui", "r=" + calendar.get(Calendar.WEEK_OF_MONTH));
                Log.d("month-ui", "c=" + (calendar.get(Calendar.DAY_OF_WEEK) - 1));
                // Row is WEEK_OF_MONTH and column the weekday from Monday (0) to Sunday (6).
                // Example: a Wednesday in the month's second week goes to monthData[2][2].
                monthData[calendar.get(Calendar.WEEK_OF_MONTH)][this.mapDayIndexToSundayLast(calendar.get(Calendar.DAY_OF_WEEK)) - 1] = String.valueOf(day);
            }
        }
        String monthDataText = "";
        Log.d("month-ui", "day names: " + monthDataText);
        for (int i = 0; i < monthData.length; i++) {
            monthDataText += Arrays.toString(monthData[i]) + "\n";
        }
        Log.d("month-ui", monthDataText);
        return monthData;
    }

    /**
     * Draws a pie from parallel values and labels. When their lengths differ it logs an error and
     * returns without touching the chart, which keeps its earlier data.
     */
    private void renderPieChart(int chartReferenceID, int[] values, String[] labels) {
        PieChart pieChart = this.rootView.findViewById(chartReferenceID);
        ArrayList<PieEntry> pieEntries = new ArrayList<>();
        if (values.length == labels.length) {
            for (int i = 0; i < values.length; i++) {
                pieEntries.add(new PieEntry(values[i], labels[i]));
            }
        } else {
            Log.e("chart", "values and labels do not have the same length");
            return;
        }
        PieDataSet pieDataSet = new PieDataSet(pieEntries, "");
        // Colours are given by entry position, and the entries follow the order of the labels
        // passed in.
        pieDataSet.setColors(this.pieChartColors);

        pieChart.setEntryLabelColor(Color.BLACK);
        pieChart.setData(new PieData(pieDataSet));
        pieChart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        pieChart.setDrawEntryLabels(false);
        pieChart.setDrawCenterText(true);
        pieChart.getData().setDrawValues(false);
        pieChart.getDescription().setEnabled(false);
        pieChart.invalidate();
    }

    /**
     * show the values of each activity in a given day
     */
    private void showDayData(int year, int month, int day) {
        // Labels and values are read in one pass over the entry set, so each label stays paired
        // with its own sum. The labels are the English keys, and they also name the text rows
        // below the pie.
        HashMap<String, Integer> sumMinutesPerActivity = this.getDaySums(year, month, day);
        String[] labels = new String[sumMinutesPerActivity.size()];
        int[] values = new int[sumMinutesPerActivity.size()];
        Iterator<Map.Entry<String, Integer>> entryIterator = sumMinutesPerActivity.entrySet().iterator();
        int counter = 0;
        while (entryIterator.hasNext()) {
            Map.Entry<String, Integer> entry = entryIterator.next();
            String activityName = entry.getKey();
            Integer sumValue = entry.getValue();
            labels[counter] = activityName;
            values[counter] = sumValue;
            counter++;
        }
        this.renderPieChart(R.id.driver_day_pie, values, labels);
        this.renderDayActivitiesLabels(sumMinutesPerActivity, labels);
    }

    /**
     * show the values of each activity in the week of a given day
     */
    private void showWeekData(int year, int month, int day) {
        // Same pairing as showDayData, but the sums cover the Monday-to-Sunday week of the given
        // day.
        HashMap<String, Integer> sumMinutesPerActivity = this.getWeekSums(year, month, day);
        String[] labels = new String[sumMinutesPerActivity.size()];
        int[] values = new int[sumMinutesPerActivity.size()];
        Iterator<Map.Entry<String, Integer>> entryIterator = sumMinutesPerActivity.entrySet().iterator();
        int counter = 0;
        while (entryIterator.hasNext()) {
            Map.Entry<String, Integer> entry = entryIterator.next();
            String activityName = entry.getKey();
            Integer sumValue = entry.getValue();
            labels[counter] = activityName;
            values[counter] = sumValue;
            counter++;
        }

        this.renderPieChart(R.id.driver_week_pie, values, labels);
        this.renderWeekActivitiesLabels(sumMinutesPerActivity, labels);
    }

    private HashMap<String, Integer> getDaySums(int year, int month, int day) {
        // The date built here must be in availableDates; otherwise indexOf returns −1 and get
        // throws IndexOutOfBoundsException.
        String fullDate = Helpers.formatInteger(year) + "-" + Helpers.formatInteger(month) + "-" + Helpers.formatInteger(day);
        int dateIndex = this.availableDates.indexOf(fullDate);
        ArrayList<ArrayList<DriverActivityRecord>> details = this.activitiesAnalytics.get(dateIndex);
        ArrayList<DriverActivityRecord> driving = details.get(0);
        ArrayList<DriverActivityRecord> work = details.get(1);
        ArrayList<DriverActivityRecord> rest = details.get(2);
        ArrayList<DriverActivityRecord> available = details.get(3);
        ArrayList<DriverActivityRecord> unknown = details.get(4);
        ArrayList<DriverActivityRecord> allActivities = new ArrayList<>();
        allActivities.addAll(driving);
        allActivities.addAll(work);
        allActivities.addAll(rest);
        allActivities.addAll(available);
        allActivities.addAll(unknown);
        int dailyDriving = 0;
        int dailyWork = 0;
        int dailyRest = 0;
        int dailyAvailable = 0;
        int dailyUnknown = 0;

        // The activity text is checked in this order, so text containing "break" is counted as
        // break before any other name is tested. Minutes come from each record's
        // getDurationInMinutes.
        for (int i = 0; i < allActivities.size(); i++) {
            DriverActivityRecord act = allActivities.get(i);
            if (act.getActivity().contains(BREAK_STRING)) {
                dailyRest += act.getDurationInMinutes();
            } else if (act.getActivity().contains(DRIVING_STRING)) {
                dailyDriving += act.getDurationInMinutes();
            } else if (act.getActivity().contains(WORK_STRING)) {
                dailyWork += act.getDurationInMinutes();
            } else if (act.getActivity().contains(AVAILABLE_STRING)) {
                dailyAvailable += act.getDurationInMinutes();
            } else {
                dailyUnknown += act.getDurationInMinutes();
            }
        }
        HashMap<String, Integer> sumMinutesPerActivity = new HashMap<>();
        sumMinutesPerActivity.put(WORK_STRING, dailyWork);
        sumMinutesPerActivity.put(DRIVING_STRING, dailyDriving);
        sumMinutesPerActivity.put(BREAK_STRING, dailyRest);
        sumMinutesPerActivity.put(AVAILABLE_STRING, dailyAvailable);
        sumMinutesPerActivity.put(UNKNOWN_STRING, dailyUnknown);
        return sumMinutesPerActivity;
    }

    private HashMap<String, Integer> getWeekSums(int year, int month, int day) {
        // Week dates arrive as month/day/year text, Monday first.
        String[] weekDates = this.getCurrentWeekData(year, month, day);
        int weekDriving = 0;
        int weekWork = 0;
        int weekRest = 0;
        int weekAvailable = 0;
        int weekUnknown = 0;
        for (int i = 0; i < weekDates.length; i++) {
            // Example: "03/07/Y" splits into ["03", "07", "Y"] and becomes "Y-03-07", the form
            // used in availableDates.
            String[] dateParts = weekDates[i].split("/");
            String date = dateParts[2] + "-" + dateParts[0] + "-" + dateParts[1];
            int index = this.availableDates.indexOf(date);
            // Days of the week with no data are skipped, so the week sum counts only the dates
            // present.
            if (index != -1) {
                ArrayList<ArrayList<DriverActivityRecord>> activityDetails = this.activitiesAnalytics.get(index);
                ArrayList<DriverActivityRecord> driving = activityDetails.get(0);
                ArrayList<DriverActivityRecord> work = activityDetails.get(1);
                ArrayList<DriverActivityRecord> rest = activityDetails.get(2);
                ArrayList<DriverActivityRecord> available = activityDetails.get(3);
                ArrayList<DriverActivityRecord> unknown = activityDetails.get(4);
                ArrayList<DriverActivityRecord> allActivities = new ArrayList<>();
                allActivities.addAll(driving);
                allActivities.addAll(work);
                allActivities.addAll(rest);
                allActivities.addAll(available);
                allActivities.addAll(unknown);
                for (int j = 0; j < allActivities.size(); j++) {
                    DriverActivityRecord act = allActivities.get(j);
                    // The text is trimmed before each test, and the literal names are checked in
                    // the same order as in getDaySums.
                    if (act.getActivity().trim().contains("break")) {
                        weekRest += act.getDurationInMinutes();
                    } else if (act.getActivity().trim().contains("driving")) {
                        weekDriving += act.getDurationInMinutes();
                    } else if (act.getActivity().trim().contains("work")) {
                        weekWork += act.getDurationInMinutes();
                    } else if (act.getActivity().trim().contains("available")) {
                        weekAvailable += act.getDurationInMinutes();
                    } else {
                        weekUnknown += act.getDurationInMinutes();
                    }
                }
            }
        }
        HashMap<String, Integer> sumMinutesPerActivity = new HashMap<>();
        sumMinutesPerActivity.put(WORK_STRING, weekWork);
        sumMinutesPerActivity.put(DRIVING_STRING, weekDriving);
        sumMinutesPerActivity.put(BREAK_STRING, weekRest);
        sumMinutesPerActivity.put(AVAILABLE_STRING, weekAvailable);
        sumMinutesPerActivity.put(UNKNOWN_STRING, weekUnknown);
        return sumMinutesPerActivity;
    }

    /**
     * returns the localized label of an english activity name
     * all names in the system are english but are translated when it comes to display
     * them to the user
     * works only for the following values:
     * -work
     * -driving
     * -break
     * -available
     * -unknown
     */
    private String getActivityLabel(String str) {
        // The map is built from string resources on every call. A name outside the five keys logs
        // an error and returns "", so that row shows only its time.
        HashMap<String, String> activityLabels = new HashMap<>();
        activityLabels.put("driving", getResources().getString(R.string.activity_status_driving));
        activityLabels.put("work", getResources().getString(R.string.activity_status_work));
        activityLabels.put("break", getResources().getString(R.string.activity_status_break));
        activityLabels.put("available", getResources().getString(R.string.activity_status_available));
        activityLabels.put("unknown", getResources().getString(R.string.activity_status_unknown));

        if (activityLabels.containsKey(str)) {
            return activityLabels.get(str);
        } else {
            Log.e("--exist_error", "there is no activity with that name in the translated collection");
        }
        return "";
    }

    private String getMonthNameByIndexInYear(Context context,int index) {
        // The index must be between 1 and 12, or the array access throws
        // ArrayIndexOutOfBoundsException.
        String[] monthNames = new String[]{
                context.getResources().getString(R.string.january),
                context.getResources().getString(R.string.february),
                context.getResources().getString(R.string.march),
                context.getResources().getString(R.string.april),
                context.getResources().getString(R.string.may),
                context.getResources().getString(R.string.june),
                context.getResources().getString(R.string.july),
                context.getResources().getString(R.string.august),
                context.getResources().getString(R.string.september),
                context.getResources().getString(R.string.october),
                context.getResources().getString(R.string.november),
                context.getResources().getString(R.string.december)
        };
        return monthNames[index-1];
    }

    /**
     * get the localized name of a week day index
     * example:  being called with value 1, it returns monday
     */
    private String getDayNameByIndexInWeek(Context context,int index) {
        // The index must be between 1 (Monday) and 7 (Sunday); any other value throws
        // ArrayIndexOutOfBoundsException.
        String[] dayNames = new String[]{
                context.getResources().getString(R.string.monday),
                context.getResources().getString(R.string.tuesday),
                context.getResources().getString(R.string.wednesday),
                context.getResources().getString(R.string.thurstday),
                context.getResources().getString(R.string.friday),
                context.getResources().getString(R.string.saturday),
                context.getResources().getString(R.string.sunday)

        };
        return dayNames[index - 1];
    }


    /**
     * maps the values of the weekday index : that in Java Calendar index sunday is 1 to my index that sunday is 7
     */
    private int mapDayIndexToSundayLast(int index) {
        // Calendar.SUNDAY, 1, becomes 7 and Calendar.MONDAY, 2, becomes 1. Any value outside 1 to
        // 7 returns null, and unboxing it to int throws NullPointerException.
        HashMap<Integer, Integer> sundayLastIndices = new HashMap<>();
        sundayLastIndices.put(1, 7);
        sundayLastIndices.put(2, 1);
        sundayLastIndices.put(3, 2);
        sundayLastIndices.put(4, 3);
        sundayLastIndices.put(5, 4);
        sundayLastIndices.put(6, 5);
        sundayLastIndices.put(7, 6);
        return sundayLastIndices.get(index);
    }

    /**
     * return an array of 7 dates ( from monday to sunday ) formatted as MM/dd/yyyy
     * for the week of a particular date
     */
    private String[] getCurrentWeekData(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Calendar months start at 0, hence month − 1.
        calendar.set(year, month - 1, day);
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        String[] days = new String[7];
        // Steps back to Monday: a Wednesday steps back 2 days and a Sunday 6.
        calendar.add(Calendar.DAY_OF_MONTH, -this.mapDayIndexToSundayLast(calendar.get(Calendar.DAY_OF_WEEK)) + 1);
        // Calendar.add carries over month and year ends, so a week that spans two months lists
        // dates from both.
        for (int i = 0; i < 7; i++) {
            days[i] = sdf.format(calendar.getTime());
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return days;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Reports true only when an active network exists and reports itself connected.
     */
    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) this.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public void showBarChart(View view, JSONArray activitiesDistances, JSONArray activitiesDates) {

    }

    /**
     * Reloads the backup and subscription defaults and then the dashboard. With no connection it
     * returns without any request or dialog.
     */
    @Override
    public void updateExpirationInformation() {
        if (!isNetworkAvailable()) {
            return;
        }
        Log.d("login", "Login account function running!");
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        final ProgressDialog progress = new ProgressDialog(this.getContext(), R.style.MyProgressDialog);
        progress.setTitle(getResources().getString(R.string.code_loading));
        progress.setMessage(getResources().getString(R.string.code_please_wait));
        progress.show();
        String api_url = SecurePreferences.getStringValue(this.getContext(), "api_url", "");
        String URL = api_url + "/api/user/expiration_info/" + SP.getString("UserID", "");
        JSONObject jsonBody = new JSONObject();
        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.GET, URL, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        try {
                            // Only "count" equal to 1 stores the values and reloads; any other
                            // number does nothing visible, and a missing key ends in the failure
                            // alert.
                            int status = response.getInt("count");
                            if (status == 1) {
                                // Helpers store the backup and subscription values in the default
                                // preferences before the dashboard reload for "-" starts.
                                Helpers.setDefaultsForBackup(response, SP);
                                Helpers.setDefaultsForSubscription(response, SP);
                                HomeActivityDriver.this.getDriverData(rootView, "-");
                            }
                        } catch (Exception e) {
                            final AlertDialog alertDialog = new AlertDialog.Builder(HomeActivityDriver.this.getActivity(), R.style.MyDialog).create();
                            alertDialog.setTitle(getResources().getString(R.string.code_login_failure));
                            alertDialog.setMessage(getResources().getString(R.string.code_insert_correct_info));
                            alertDialog.setIcon(R.drawable.odobox_logo);
                            alertDialog.show();
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    alertDialog.dismiss();
                                }
                            }, 2000);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        final AlertDialog alertDialog = new AlertDialog.Builder(HomeActivityDriver.this.getActivity(), R.style.MyDialog).create();
                        alertDialog.setTitle(getResources().getString(R.string.code_login_failure));
                        alertDialog.setMessage(getResources().getString(R.string.code_error_network));
                        alertDialog.setIcon(R.drawable.odobox_logo);
                        alertDialog.show();
                        MyFragment.delayedDismissDialog(alertDialog);
                    }

                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return Helpers.getCommonHeaders();
            }
        };
        // 20 s timeout, no retries and a backoff multiplier of 1.0, which has no effect with zero
        // retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                1.0f
        ));
        // A new queue for this one request, stopped once it finishes.
        RequestQueue requestQueueFCMToken = Volley.newRequestQueue(this.getContext());
        requestQueueFCMToken.addRequestFinishedListener(request -> requestQueueFCMToken.stop());
        requestQueueFCMToken.add(stringRequest);
    }

    /////////////////////////////// driver requests and related

    protected void getLatestSubscriptionInfo(Context context, String userId) {
        // Loads the latest subscription status and fills the subscription panel. userId goes into
        // the URL path unchanged, including the "-1" default.
        String api_url = SecurePreferences.getStringValue(this.getContext(), "api_url", "");
        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateToStr = formatter.format(currentTime);
        final ProgressDialog progress = new ProgressDialog(this.getContext(), R.style.MyProgressDialog);
        progress.setTitle(getResources().getString(R.string.code_loading));
        progress.setMessage(getResources().getString(R.string.code_please_wait));
        progress.show();
        // The local time of this check is saved under CheckSubTimestamp before the request is
        // sent.
        SP.edit().putString("CheckSubTimestamp",dateToStr).apply();
        JSONObject jsonBody = null;
        String URL = api_url + "/api/user/latest_subscription/" + userId;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                            // The four status checks are independent ifs, not else-ifs, so if more
                            // than one Helpers test matched, the last one's text and button state
                            // would stay on screen.
                            String status = response.getString("info").toString();
                            if (Helpers.hasNoSubscription(status)) {
                                String message = getString(R.string.no_subscription);
                                HomeActivityDriver.this.subscriptionInfoText.setText(message);
                                HomeActivityDriver.this.subscriptionInfoText.setTextColor(ContextCompat.getColor(HomeActivityDriver.this.getContext(), (R.color.red_warning)));
                                HomeActivityDriver.this.subscriptionInfoDate.setText("");
                                HomeActivityDriver.this.toggleGetNewSubscription(true);
                            }
                            if (Helpers.subscriptionExpired(status)) {
                                String message = getString(R.string.subscription_expired);
                                HomeActivityDriver.this.subscriptionInfoText.setText(message);
                                HomeActivityDriver.this.subscriptionInfoText.setTextColor(ContextCompat.getColor(HomeActivityDriver.this.getContext(), (R.color.red_warning)));
                                HomeActivityDriver.this.subscriptionInfoDate.setText("");
                                HomeActivityDriver.this.toggleGetNewSubscription(true);
                            }
                            if (Helpers.subscriptionExpiringSoon(status)) {
                                String message = getString(R.string.subscription_expiring);
                                HomeActivityDriver.this.subscriptionInfoText.setText(message);
                                HomeActivityDriver.this.subscriptionInfoDate.setText("");
                                HomeActivityDriver.this.subscriptionInfoDate.setVisibility(View.VISIBLE);
                                HomeActivityDriver.this.subscriptionInfoText.setTextColor(ContextCompat.getColor(HomeActivityDriver.this.getContext(), (R.color.red_warning)));
                                HomeActivityDriver.this.toggleGetNewSubscription(true);
                            }
                            // An OK status shows the expiry time that Helpers.dateAfter computes
                            // from the days, hours and minutes fields, and hides the renew button.
                            if (Helpers.subscriptionIsOK(status)) {
                                String message = getString(R.string.next_subscription_warning_text);
                                String daysActual = response.getString("days").toString();
                                String hoursActual = response.getString("hours").toString();
                                String minutesActual = response.getString("minutes").toString();
                                HomeActivityDriver.this.subscriptionInfoText.setTextColor(ContextCompat.getColor(HomeActivityDriver.this.getContext(), (R.color.appMainColor)));
                                HomeActivityDriver.this.subscriptionInfoText.setText(message);
                                String expiryDate = Helpers.dateAfter(Integer.parseInt(daysActual), Integer.parseInt(hoursActual), Integer.parseInt(minutesActual));
                                HomeActivityDriver.this.subscriptionInfoDate.setText(expiryDate);
                                HomeActivityDriver.this.subscriptionInfoDate.setVisibility(View.VISIBLE);
                                HomeActivityDriver.this.toggleGetNewSubscription(false);
                            }
                            // commit() writes the status synchronously, before the next lines read
                            // it back.
                            SP.edit().putString("status",status).commit();
                            String dialogAlreadyOpen = SP.getString("status","");
                            if(dialogAlreadyOpen.equals("-1") || dialogAlreadyOpen.equals("1") || dialogAlreadyOpen.equals("2")){
                                dialogAlreadyOpen = SP.getString("SubDialogOpen","");
                            }
                        } catch (Exception e) {
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                            // On a missing key or parse failure the panel is collapsed to zero
                            // height instead of showing partial text.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0);
                            HomeActivityDriver.this.subscriptionInfo.setLayoutParams(params);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("V error: " + error.toString());
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0);
                        HomeActivityDriver.this.subscriptionInfo.setLayoutParams(params);
                        error.printStackTrace();
                    }

                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Basic authentication built from ApiHelper's user name and password; NO_WRAP
                // keeps the Base64 text on one line, as a header value needs.
                Map<String, String> params = new HashMap<>();
                String auth = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
                String auth64 = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
                params.put("Content-Type", "application/json");
                params.put("Authorization", auth64);
                return params;
            }
        };
        // A new queue per call, stopped once its request finishes.
        RequestQueue requestQueueSubscribe = Volley.newRequestQueue(this.getContext());
        requestQueueSubscribe.addRequestFinishedListener(request -> requestQueueSubscribe.stop());
        requestQueueSubscribe.add(jsonObjectRequest);
    }

    /**
     * Lists every available date in a spinner whose selection redraws the charts for that date.
     */
    protected void setParticularDateSpinner() {
        this.particularDateSpinner.setAdapter(null);
        // The adapter gets its own copy, so later clears of availableDates do not change what the
        // spinner holds until this method runs again.
        ArrayList<String> dates = new ArrayList<>();
        for (int i = 0; i < this.availableDates.size(); i++) {
            dates.add(this.availableDates.get(i));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this.getContext(), R.layout.support_simple_spinner_dropdown_item, dates);
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        this.particularDateSpinner.setAdapter(adapter);
        this.particularDateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the copied list, which matches availableDates as it was
                // when the adapter was built.
                String selectedDate = dates.get(position);
                System.out.println("Date selected: " + selectedDate);
                HomeActivityDriver.this.setDateSelected(selectedDate);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Loads the latest backup status, fills the backup panel, and decides whether the chart area
     * or the no-data layout is shown.
     */
    protected void getLatestBackupInfo(Context context, String userId) {
        String api_url = SecurePreferences.getStringValue(this.getContext(), "api_url", "");
        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateToStr = formatter.format(currentTime);
        final ProgressDialog progress = new ProgressDialog(this.getContext(), R.style.MyProgressDialog);
        progress.setTitle(getResources().getString(R.string.code_loading));
        progress.setMessage(getResources().getString(R.string.code_please_wait));
        progress.show();
        JSONObject jsonBody = null;
        String URL = api_url + "/api/user/latest_backup/" + userId;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                            // A "count" field is read when present; days, hours and minutes must
                            // be present for the OK and expiring-soon statuses, or the catch block
                            // collapses the panel.
                            String status = response.getString("info").toString();
                            boolean hasDaysInfo = response.has("count");
                            String daysLeft = "";
                            if (hasDaysInfo) {
                                daysLeft = response.getString("count").toString();
                            }
                            // No backup hides the charts in favour of the no-data layout and shows
                            // the button that starts a new download.
                            if (Helpers.hasNoBackup(status)) {
                                String message = getString(R.string.backup_not_downloaded);
                                HomeActivityDriver.this.backupInfoText.setText(message);
                                HomeActivityDriver.this.backupInfoText.setTextColor(ContextCompat.getColor(HomeActivityDriver.this.getContext(), (R.color.red_warning)));
                                HomeActivityDriver.this.backupInfoDate.setText("");
                                HomeActivityDriver.this.toggleDataFound(false);
                                HomeActivityDriver.this.toggleGetNewBackup(true);
                                HomeActivityDriver.this.hasBackup = false;
                            } else {
                                HomeActivityDriver.this.scrollView.setAlpha(1.0f);
                                HomeActivityDriver.this.scrollView.setVisibility(View.VISIBLE);
                                HomeActivityDriver.this.scrollView.setEnabled(true);
                                HomeActivityDriver.this.scrollView.setClickable(true);
                                HomeActivityDriver.this.toggleDataFound(true);
                                HomeActivityDriver.this.toggleGetNewBackup(false);
                                HomeActivityDriver.this.hasBackup = true;
                            }
                            // The later checks are independent ifs; each one that matches
                            // overwrites the panel text and the renew button state set before it.
                            if (Helpers.backupIsOK(status)) {
                                String message = getString(R.string.next_backup_warning_text);
                                String daysActual = response.getString("days").toString();
                                String hoursActual = response.getString("hours").toString();
                                String minutesActual = response.getString("minutes").toString();
                                String expiryDate = Helpers.dateAfter(Integer.parseInt(daysActual), Integer.parseInt(hoursActual), Integer.parseInt(minutesActual));
                                HomeActivityDriver.this.backupInfoDate.setVisibility(View.VISIBLE);
                                HomeActivityDriver.this.backupInfoText.setText(message);
                                HomeActivityDriver.this.backupInfoText.setTextColor(ContextCompat.getColor(HomeActivityDriver.this.getContext(), (R.color.appMainColor)));
                                HomeActivityDriver.this.backupInfoDate.setText(expiryDate);
                                HomeActivityDriver.this.toggleGetNewBackup(false);
                            }
                            if (Helpers.backupExpiringSoon(status)) {
                                String message = getString(R.string.backup_should_download_soon);
                                String daysActual = response.getString("days").toString();
                                String hoursActual = response.getString("hours").toString();
                                String minutesActual = response.getString("minutes").toString();
                                String expiryDate = Helpers.dateAfter(Integer.parseInt(daysActual), Integer.parseInt(hoursActual), Integer.parseInt(minutesActual));
                                HomeActivityDriver.this.backupInfoText.setText(message);
                                HomeActivityDriver.this.backupInfoText.setTextColor(ContextCompat.getColor(HomeActivityDriver.this.getContext(), (R.color.red_warning)));
                                HomeActivityDriver.this.backupInfoDate.setVisibility(View.VISIBLE);
                                HomeActivityDriver.this.backupInfoDate.setText(expiryDate);
                                HomeActivityDriver.this.toggleGetNewBackup(true);
                            }
                            if (Helpers.backupExpired(status)) {
                                String message = getString(R.string.backup_expired);
                                HomeActivityDriver.this.backupInfoText.setText(message);
                                HomeActivityDriver.this.backupInfoText.setTextColor(ContextCompat.getColor(HomeActivityDriver.this.getContext(), (R.color.red_warning)));
                                HomeActivityDriver.this.backupInfoDate.setText("");
                                HomeActivityDriver.this.toggleGetNewBackup(true);
                            }
                        } catch (Exception e) {
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                            // A parse failure collapses the backup panel and shows the no-data
                            // layout.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0);
                            System.out.println("close clicked");
                            HomeActivityDriver.this.backupInfo.setLayoutParams(params);
                            HomeActivityDriver.this.backupInfo.setClickable(false);
                            HomeActivityDriver.this.toggleDataFound(false);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        // A network error does the same as a parse failure: panel collapsed and
                        // no-data layout shown.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0);
                        System.out.println("close clicked");
                        HomeActivityDriver.this.backupInfo.setLayoutParams(params);
                        HomeActivityDriver.this.backupInfo.setClickable(false);
                        HomeActivityDriver.this.toggleDataFound(false);
                        error.printStackTrace();
                    }

                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The same Basic authentication header as the subscription request.
                Map<String, String> headers = new HashMap<>();
                String auth = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
                String auth64 = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth64);
                return headers;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(this.getContext());
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Hands weight 40 to either the scroll view or the no-data layout and gives the other zero
     * height with zero weight, so exactly one of the two takes the space.
     */
    private void toggleDataFound(boolean status) {
        if (status) {
            this.scrollView.setVisibility(View.VISIBLE);
            this.scrollView.setEnabled(true);
            this.scrollView.setClickable(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 40);
            this.scrollView.setLayoutParams(params);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0);
            this.noDataIndication.setLayoutParams(params);
            this.noDataIndication.setVisibility(View.INVISIBLE);
        } else {
            this.scrollView.setVisibility(View.INVISIBLE);
            this.scrollView.setEnabled(false);
            this.scrollView.setClickable(false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0);
            this.scrollView.setLayoutParams(params);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 40);
            this.noDataIndication.setLayoutParams(params);
            this.noDataIndication.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the renew button with its text and makes it clickable, or hides it and makes it
     * unclickable so an invisible button cannot be tapped.
     */
    private void toggleGetNewSubscription(boolean status) {
        if (status) {
            subscriptionRenewButton.setVisibility(View.VISIBLE);
            subscriptionRenewButton.setClickable(true);
            subscriptionRenewButton.setText(getString(R.string.renew));
            subscriptionRenewButton.invalidate();
        } else {
            this.subscriptionRenewButton.setVisibility(View.INVISIBLE);
            this.subscriptionRenewButton.setClickable(false);
            this.subscriptionRenewButton.invalidate();
        }
    }

    /**
     * Same as the subscription toggle, for the backup download button and its text.
     */
    private void toggleGetNewBackup(boolean status) {
        if (status) {
            this.backupRenewButton.setVisibility(View.VISIBLE);
            this.backupRenewButton.setClickable(true);
            this.backupRenewButton.setText(getString(R.string.receive_backup));
            this.backupRenewButton.invalidate();
        } else {
            this.backupRenewButton.setVisibility(View.INVISIBLE);
            this.backupRenewButton.setClickable(false);
            this.backupRenewButton.invalidate();
        }
    }
}
