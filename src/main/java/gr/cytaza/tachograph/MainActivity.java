/*
 * Hosts every screen as a fragment in content_fragment and routes drawer selections to them.
 * onCreate seeds the API settings and then, on a fresh start only, picks the first screen from the
 * stored UserType and posts it. onNavigationItemSelected maps each menu id to a new fragment,
 * replaces the current one with animations on the back stack, and closes the drawer. Each
 * selection creates a new instance, so no fragment state carries over between visits.
 */
package gr.cytaza.tachograph;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import gr.cytaza.tachograph.activities.BackupsActivity;
import gr.cytaza.tachograph.activities.CompanyHome;
import gr.cytaza.tachograph.activities.DisplayDemoDataActivity;
import gr.cytaza.tachograph.activities.DisplayUsersActivity;
import gr.cytaza.tachograph.activities.DoLogout;
import gr.cytaza.tachograph.activities.DriverAccountActivity;
import gr.cytaza.tachograph.activities.EditUserAccountInformation;
import gr.cytaza.tachograph.activities.HomeActivityAdmin;
import gr.cytaza.tachograph.activities.HomeActivityDriver;
import gr.cytaza.tachograph.activities.LoginActivity;
import gr.cytaza.tachograph.activities.PaymentsActivity;
import gr.cytaza.tachograph.activities.SubscriptionPricingsActivity;
import gr.cytaza.tachograph.activities.SubscriptionsActivity;
import gr.cytaza.tachograph.activities.UserActivity;
import gr.cytaza.tachograph.activities.tacho_read.SelectDeviceActivityCompany;
import gr.cytaza.tachograph.activities.tacho_read.cardreader.SelectDeviceActivity;

/**
 * The host: a drawer with the navigation menu beside content_fragment, where every screen (a MyFragment)
 * is shown. The first screen follows the stored "UserType"; the fragments inflate the menu of that type.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Helpers.initializeDeviceDimensions(getWindowManager(), this);
        // The settings must be seeded here, before the first fragment is posted, because the
        // getters read them back from SecurePreferences.
        ApiHelper.setupContext(this);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // On recreation the fragment manager restores the shown fragment itself; adding one here
        // would put a second copy on top.
        if (savedInstanceState == null) {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
            // With no stored type the default "-1" matches no branch, so a user who has never
            // logged in gets the login form.
            String userType = SP.getString("UserType", "-1");
            final Fragment first;
            // "0" is a driver, "1" a company, and "2" or "3" both get the admin home. Any other
            // value falls through to login.
            if (userType.equals("0")) {
                first = new HomeActivityDriver();
            } else if (userType.equals("1")) {
                first = new CompanyHome();
            } else if (userType.equals("2") || userType.equals("3")) {
                first = new HomeActivityAdmin();
            } else {
                first = new LoginActivity();
            }
            // The fragments look up the drawer header's views, which the navigation view adds at its first layout.
            navigationView.post(() -> getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, first).commit());
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        Fragment fragment = null;
        if (id == R.id.nav_login) {
            fragment = new LoginActivity();
        } else if (id == R.id.nav_register_driver || id == R.id.nav_register_company) {
            // Both register items share one fragment class; setType tells it which form to show.
            RegisterActivity register = new RegisterActivity();
            // The driver item gives type 0 and the company item gives type 1.
            register.setType(id == R.id.nav_register_driver ? 0 : 1);
            fragment = register;
        } else if (id == R.id.nav_demo_data) {
            fragment = new DisplayDemoDataActivity();
        } else if (id == R.id.nav_info) {
            // The info slider is a separate activity; fragment stays null, so no transaction runs,
            // but the drawer still closes.
            startActivity(new Intent(this, InfoSliderActivity.class));
        } else if (id == R.id.nav_projects) {
            fragment = new ProjectsActivity();
        } else if (id == R.id.nav_driver_home) {
            fragment = new HomeActivityDriver();
        } else if (id == R.id.nav_company_home) {
            fragment = new CompanyHome();
        } else if (id == R.id.nav_admin_home) {
            fragment = new HomeActivityAdmin();
        } else if (id == R.id.nav_read_card) {
            fragment = new SelectDeviceActivity();
        } else if (id == R.id.nav_read_vu) {
            fragment = new SelectDeviceActivityCompany();
        } else if (id == R.id.nav_account) {
            fragment = new DriverAccountActivity();
        } else if (id == R.id.nav_edit_account) {
            fragment = new EditUserAccountInformation();
        } else if (id == R.id.nav_pricings) {
            fragment = new SubscriptionPricingsActivity();
        } else if (id == R.id.nav_subscriptions) {
            fragment = new SubscriptionsActivity();
        } else if (id == R.id.nav_payments) {
            fragment = new PaymentsActivity();
        } else if (id == R.id.nav_backups) {
            fragment = new BackupsActivity();
        } else if (id == R.id.nav_users) {
            fragment = new DisplayUsersActivity();
        } else if (id == R.id.nav_profile) {
            fragment = new UserActivity();
        } else if (id == R.id.nav_vehicles) {
            fragment = new VehiclesActivity2();
        } else if (id == R.id.nav_stations) {
            fragment = new StationsActivity();
        } else if (id == R.id.nav_logout) {
            fragment = new DoLogout();
        }
        // An unknown id also leaves fragment null and only closes the drawer.
        if (fragment != null) {
            // The pop animations play when Back pops this entry, which addToBackStack makes
            // possible.
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                    .replace(R.id.content_fragment, fragment).addToBackStack(null).commit();
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
        // Returning true lets the navigation view show the item as selected.
        return true;
    }
}
