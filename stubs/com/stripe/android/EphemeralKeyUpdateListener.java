// Stand-in for the Stripe Android SDK (billing; nothing in the app starts it): receives a new
// ephemeral key, or the failure to get one.
package com.stripe.android;

public interface EphemeralKeyUpdateListener {
    void onKeyUpdate(String stripeResponseJson);

    void onKeyUpdateFailure(int responseCode, String message);
}
