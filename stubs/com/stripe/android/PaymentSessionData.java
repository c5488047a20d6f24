// Stand-in for the Stripe Android SDK (billing; nothing in the app starts it): a session's state.
// No payment method is ever chosen here, so it is never ready to charge.
package com.stripe.android;

public final class PaymentSessionData {

    public String getPaymentMethod() {
        return null;
    }

    public boolean isPaymentReadyToCharge() {
        return getPaymentMethod() != null;
    }
}
