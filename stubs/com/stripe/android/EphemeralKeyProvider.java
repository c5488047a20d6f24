// Stand-in for the Stripe Android SDK (billing; nothing in the app starts it): the app's source
// of ephemeral keys.
package com.stripe.android;

public interface EphemeralKeyProvider {
    void createEphemeralKey(String apiVersion, EphemeralKeyUpdateListener keyUpdateListener);
}
