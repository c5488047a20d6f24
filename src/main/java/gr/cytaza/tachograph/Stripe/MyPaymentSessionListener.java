/*
 * Listens for Stripe PaymentSession changes, and once the session data reports it is ready to
 * charge, reads the stored payment amount and user id from the default shared preferences.
 */
package gr.cytaza.tachograph.Stripe;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.stripe.android.PaymentSession;
import com.stripe.android.PaymentSessionData;

import gr.cytaza.tachograph.AppDelegate;

public class MyPaymentSessionListener implements PaymentSession.PaymentSessionListener {
    @Override
    public void onPaymentSessionDataChanged(PaymentSessionData data) {
        data.getPaymentMethod();

        if (data.isPaymentReadyToCharge()) {

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppDelegate.getContext());
            // Both values default to an empty string when the preference is missing.
            String Amount = sharedPref.getString("PaymentAmount", "");
            String UserId = sharedPref.getString("UserID", "");

        }
    }

    @Override
    public void onCommunicatingStateChanged(boolean isCommunicating) {

    }

    @Override
    public void onError(int errorCode, String errorMessage) {

    }
}
