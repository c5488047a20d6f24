/*
 * Fragment that inflates the password confirmation layout into a 300 by 150 PopupWindow. It reads
 * the stored user group and returns the static view field reached through the class, not the popup
 * layout.
 */
package gr.cytaza.tachograph.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import gr.cytaza.tachograph.MyFragment;
import gr.cytaza.tachograph.R;

public class ConfirmChangesActivity extends MyFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        final String userGroup = SP.getString("UserGroup", "-1");
        View popupView = inflater.inflate(R.layout.type_password_to_confirm, null);
        PopupWindow popupWindow = new PopupWindow(popupView, 300, 150);
        return ConfirmChangesActivity.view;
    }

    /**
     * Hands control to the login screen through the inherited redirect, passing 100 as its second
     * argument.
     */
    private void startLoginActivity() {
        redirectFragment(new LoginActivity(), 100);
    }
}
