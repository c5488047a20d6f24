/*
 * Shows subscription price plans as rows with label, months, free months and a fee that keeps
 * bouncing. A row's buy button opens a confirm dialog. Confirming replaces the fragment in
 * content_fragment with a PaymentActivity built from the plan's fee text and id, and adds that
 * change to the back stack so Back returns to the list. The context passed in must be a
 * FragmentActivity for that step to work.
 */
package gr.cytaza.tachograph.adapters;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import gr.cytaza.tachograph.R;
import gr.cytaza.tachograph.SubscriptionPricing;
import gr.cytaza.tachograph.activities.PaymentActivity;
import gr.cytaza.tachograph.activities.SubscriptionPricingsActivity;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionPricingsAdapter extends BaseAdapter {

    private List<SubscriptionPricing> subscriptionPricings = new ArrayList<>();
    private int open = 0;
    private SubscriptionPricingsActivity activity;
    private Context context;
    private PaymentActivity paymentActivity;

    // ctor
    public SubscriptionPricingsAdapter(List<SubscriptionPricing> _subscriptionPricings, SubscriptionPricingsActivity _activity, Context context) {
        subscriptionPricings = _subscriptionPricings;
        activity = _activity;
        // This context, not the activity, is used for resources, animation, dialogs and the
        // fragment manager.
        this.context = context;
    }


    @Override
    public int getCount(){
        return subscriptionPricings.size();
    }

    @Override
    public Object getItem(int position){
        return subscriptionPricings.get(position);
    }

    @Override
    public long getItemId(int pos){
        return pos;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent){
        final View subscriptionPricingsAdapter = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscription_pricings_adapter_item, parent, false);

        // The animation is loaded separately for each row and set to repeat forever, so the fee
        // keeps bouncing while the row is shown.
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.bounce);
        anim.setRepeatCount(Animation.INFINITE);
        
        PreferenceManager.getDefaultSharedPreferences(subscriptionPricingsAdapter.getContext());
                
        final SubscriptionPricing pricing = subscriptionPricings.get(position);
        // The fee text is in hundredths and parsed as a float; non-numeric text throws
        // NumberFormatException.
        float fee = Float.parseFloat(pricing.getFee());
        final String id = pricing.getId();
        final String amount = pricing.getFee();

        // Uses plain float division with no formatting: "1250" gives "12.5€" and "1000" gives
        // "10.0€".
        String currency_amount = String.valueOf(fee / 100) + "€";

        ((TextView) subscriptionPricingsAdapter.findViewById(R.id.sub_pricing_label)).setText(pricing.getLabel());

        // The singular label is used only for the exact text "1"; the check compares text, so "01"
        // takes the plural.
        if (pricing.getMonths().equals("1")) {
            ((TextView) subscriptionPricingsAdapter.findViewById(R.id.sub_pricing_months)).setText(pricing.getMonths() + " " + context.getResources().getString(R.string.month));
        } else {
            ((TextView) subscriptionPricingsAdapter.findViewById(R.id.sub_pricing_months)).setText(pricing.getMonths() + " " + context.getResources().getString(R.string.months));
        }
        // "0" makes the extra label INVISIBLE, which keeps its space; "1" takes the singular word
        // and any other value the plural.
        if (pricing.getDiscount_months().equals("0")) {
            subscriptionPricingsAdapter.findViewById(R.id.sub_pricing_extra).setVisibility(View.INVISIBLE);
        } else if (pricing.getDiscount_months().equals("1")) {
            ((TextView) subscriptionPricingsAdapter.findViewById(R.id.sub_pricing_extra)).setText(pricing.getDiscount_months() + " " + context.getResources().getString(R.string.free_month));
        } else {
            ((TextView) subscriptionPricingsAdapter.findViewById(R.id.sub_pricing_extra)).setText(pricing.getDiscount_months() + " " + context.getResources().getString(R.string.free_months));
        }

        ((TextView) subscriptionPricingsAdapter.findViewById(R.id.sub_pricing_fee)).setText(currency_amount);
        // The animation is attached to the view here rather than started directly.
        subscriptionPricingsAdapter.findViewById(R.id.sub_pricing_fee).setAnimation(anim);

        final Button buy_pricing = subscriptionPricingsAdapter.findViewById(R.id.buy_pricing);

        buy_pricing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new dialog is built on each tap, on the adapter's context.
                final Dialog dialog = new Dialog(SubscriptionPricingsAdapter.this.context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // The content has to be set before the button lookups below.
                dialog.setContentView(R.layout.confirm_buy_subscription);

                final Button ok_buy_subscription = dialog.findViewById(R.id.ok_buy_subscription);
                final Button cancel_buy_subscription = dialog.findViewById(R.id.cancel_buy_subscription);

                ok_buy_subscription.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The cast throws ClassCastException if the context is not a
                        // FragmentActivity.
                        FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        // Sets enter and exit animations for this change, plus the pop pair that
                        // plays when Back reverses it.
                        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        // The fee is passed as raw text in hundredths, not the converted amount,
                        // together with the plan id; addToBackStack(null) lets Back undo the
                        // replace.
                        ft.replace(R.id.content_fragment, new PaymentActivity(amount, id)).addToBackStack(null);
                        ft.commit();

                        // commit only schedules the transaction, and the dialog is dismissed
                        // straight after.
                        dialog.dismiss();
                    }
                });

                cancel_buy_subscription.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // Both Back and a touch outside the dialog dismiss it, just as the cancel button
                // does.
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);

                dialog.show();



            }
        });

        return subscriptionPricingsAdapter;
    }
}
