// Stand-in for the Stripe Android SDK (billing; nothing in the app starts it): a field type only.
package com.stripe.android.model;

public final class Customer {
    private Customer() {
    }
}
