/*
 * Shows subscriptions in an admin row layout with username, start, end and remainder, and adds a
 * payment block when the subscription has a payment. The block's size is set by layout params:
 * height 0 with weight 2 when a payment exists, and height 0 with weight 0 otherwise, which leaves
 * it no space. showMoreInfoPopup builds a dialog that shows either the payment layout, filled from
 * the same payment data, or an error layout.
 */
package gr.cytaza.tachograph.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.cytaza.tachograph.R;
import gr.cytaza.tachograph.activities.SubscriptionsActivity;
import gr.cytaza.tachograph.models.Payments;
import gr.cytaza.tachograph.models.Subscription;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionsAdapter extends BaseAdapter {

    private List<Subscription> subscriptions = new ArrayList<>();
    private int open = 0;
    private SubscriptionsActivity activity;
    private Context context;
    private LayoutInflater layoutInflater;

    // ctor
    public SubscriptionsAdapter(List<Subscription> _subscriptions, SubscriptionsActivity _activity, LayoutInflater _layoutInflater) {
        // The list is kept by reference, so rows reflect the caller's list whenever the list view
        // redraws.
        subscriptions = _subscriptions;
        activity = _activity;
        // Taken from the activity once; used for preferences in the popup.
        context = _activity.getContext();
        layoutInflater = _layoutInflater;
    }


    @Override
    public int getCount(){
        return subscriptions.size();
    }

    @Override
    public Object getItem(int position){
        return subscriptions.get(position);
    }

    @Override
    public long getItemId(int pos){
        return pos;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent){
        // A row is inflated fresh on each call, so the payment block's params are set again for
        // every row.
        final View subscriptionsAdapter = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscriptions_adapter_item_admin, parent, false);

        PreferenceManager.getDefaultSharedPreferences(subscriptionsAdapter.getContext());
                
        final Subscription item = subscriptions.get(position);

        final TextView sub_adapter_username = subscriptionsAdapter.findViewById(R.id.sub_adapter_username);
        sub_adapter_username.setText(item.getUsername());

        final TextView sub_adapter_start = subscriptionsAdapter.findViewById(R.id.sub_adapter_start);
        sub_adapter_start.setText(item.getStart());

        final TextView sub_adapter_end = subscriptionsAdapter.findViewById(R.id.sub_adapter_end);
        sub_adapter_end.setText(item.getEnd());

        final TextView sub_adapter_remainder = subscriptionsAdapter.findViewById(R.id.sub_adapter_remainder);
        // Remainder, start and end appear as the model's text, with no formatting.
        sub_adapter_remainder.setText(item.getRemainder());

        Payments payment = item.getPayment();

        final LinearLayout paymentInfo = subscriptionsAdapter.findViewById(R.id.subscription_payment_info);
        LinearLayout.LayoutParams params;

        if (payment != null) {
            // show payment info
            String payment_date_time = payment.getPaymentDate();
            // The payment date is expected as two parts separated by a space: "A B" gives date "A"
            // and time "B". Text without a space yields one part, and reading parts[1] throws
            // ArrayIndexOutOfBoundsException.
            String[] parts = payment_date_time.split(" ");
            final TextView payment_date = subscriptionsAdapter.findViewById(R.id.payment_date);
            payment_date.setText(parts[0]);
            final TextView payment_time = subscriptionsAdapter.findViewById(R.id.payment_time);
            payment_time.setText(parts[1]);

            // The amount is in hundredths; for example "999" becomes 9.99 and shows as "9.99", or
            // "9,99" in locales that use a comma.
            float amount = Float.parseFloat(payment.getPaymentAmount());
            amount = amount / 100.0F;
            String currency_amount = String.format("%.2f", amount);

            final TextView reference_id = subscriptionsAdapter.findViewById(R.id.reference_id);
            reference_id.setText(payment.getPaymentReferenceID());

            final TextView amount_textview = subscriptionsAdapter.findViewById(R.id.amount);
            amount_textview.setText(String.valueOf(currency_amount));

            // Height 0 with weight 2 gives the block a share of the parent's spare space along its
            // orientation.
            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,2f);

        } else {
            // hide payment info
            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,0f);
            
        }

        // The params are applied in both branches, so every row ends with its block either sized
        // by weight or collapsed.
        paymentInfo.setLayoutParams(params);

        return subscriptionsAdapter;
    }

    /**
     * Opens a title-less, cancelable dialog whose width comes from the DEVICE_WIDTH preference,
     * parsed as a float and truncated. Its layout is chosen by whether the subscription has a
     * payment, and setContentView must run before any findViewById on the dialog.
     */
    private void showMoreInfoPopup(LayoutInflater inflater, final Subscription subscription) {
        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        Dialog dialogBuilder = new Dialog(activity.getActivity());

        // Stored text that is not a number throws NumberFormatException; a missing key falls back
        // to "0".
        int deviceWidth = (int) Float.parseFloat(SP.getString("DEVICE_WIDTH", "0"));
        float deviceHeight = Float.parseFloat(SP.getString("DEVICE_HEIGHT", "0"));

        dialogBuilder.requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copies the window's current attributes so that only width and height change when they
        // are applied before show.
        lp.copyFrom(dialogBuilder.getWindow().getAttributes());
        lp.width = deviceWidth - deviceWidth * 0;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogBuilder.setCancelable(true);
        dialogBuilder.setCanceledOnTouchOutside(true);

        Payments payment = subscription.getPayment();

        if (payment != null) {
            dialogBuilder.setContentView(R.layout.payments_adapter_item);

            // show payment info
            String payment_date_time = payment.getPaymentDate();
            // The same split rule applies: text without a space makes parts[1] throw.
            String[] parts = payment_date_time.split(" ");
            final TextView payment_date = dialogBuilder.findViewById(R.id.payment_date);
            payment_date.setText(parts[0]);
            final TextView payment_time = dialogBuilder.findViewById(R.id.payment_time);
            payment_time.setText(parts[1]);

            float amount = Float.parseFloat(payment.getPaymentAmount());
            // The amount in hundredths becomes two-decimal text in the default locale, for example
            // "1500" gives "15.00".
            amount = amount / 100.0F;
            String currency_amount = String.format("%.2f", amount);

            final TextView reference_id = dialogBuilder.findViewById(R.id.reference_id);
            reference_id.setText(payment.getPaymentReferenceID());

            final TextView amount_textview = dialogBuilder.findViewById(R.id.amount);
            amount_textview.setText(String.valueOf(currency_amount));

        } else {
            // error screen
            dialogBuilder.setContentView(R.layout.display_error_not_available_data);
        }

        // The attributes are applied after the content is set, so the chosen width is in force
        // when the dialog appears.
        dialogBuilder.getWindow().setAttributes(lp);
        dialogBuilder.show();

    }

    
}
