// Stand-in for the Stripe Android SDK (billing; nothing in the app starts it): a payment session
// and the callbacks it makes.
package com.stripe.android;

public final class PaymentSession {

    private PaymentSession() {
    }

    public interface PaymentSessionListener {
        void onPaymentSessionDataChanged(PaymentSessionData data);

        void onCommunicatingStateChanged(boolean isCommunicating);

        void onError(int errorCode, String errorMessage);
    }
}
