/*
 * Logs the user out as soon as the screen's view is created. It resets the stored login values by
 * passing the default preferences to Helpers.logoutDefaults. It then schedules a move to
 * LoginActivity through redirectFragment with 100 and returns the view built by MyFragment.
 */
package gr.cytaza.tachograph.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gr.cytaza.tachograph.Helpers;
import gr.cytaza.tachograph.MyFragment;

public class  DoLogout extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sp.edit();

        sp.getString("UserID", "0");

        editor.putString("PaymentAmount", "");

        Helpers.logoutDefaults(sp);

        sp.getString("UserID", "0");
        sp.getString("UserMobileVerified", "0");
        sp.getString("UserPaymentVerified", "0");
        sp.getString("UserLicenceVerified", "0");

        redirectFragment(new LoginActivity(), 100);
        return super.onCreateView(inflater,container,savedInstanceState);
    }
}
