// Stand-in for the Stripe Android SDK (billing; nothing in the app starts it): receives a new
// ephemeral key.
package com.stripe.android;

public interface EphemeralKeyUpdateListener {
    void onKeyUpdate(String stripeResponseJson);
}
