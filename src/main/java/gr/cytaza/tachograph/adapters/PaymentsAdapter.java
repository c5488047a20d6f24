/*
 * Lists payments as rows with date, time, reference and amount, turning amounts stored in
 * hundredths into text with two decimals. Each row's arrow switches an extra order area between
 * shown and hidden and swaps the arrow icon to match. The open flag behind that switch is a single
 * field shared by every row of the adapter.
 */
package gr.cytaza.tachograph.adapters;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.cytaza.tachograph.R;
import gr.cytaza.tachograph.activities.PaymentsActivity;
import gr.cytaza.tachograph.models.Payments;

import java.util.ArrayList;
import java.util.List;

public class PaymentsAdapter extends BaseAdapter {

    private List<Payments> payments = new ArrayList<>();
    /**
     * 0 means closed and 1 means open; there is one value for the whole adapter, not one per row.
     */
    private int open = 0;
    private PaymentsActivity activity;
    private Context context;

    // ctor
    public PaymentsAdapter(List<Payments> _payments, PaymentsActivity _activity) {
        // The list is kept by reference until setData replaces it with a copy.
        payments = _payments;
        activity = _activity;
        context = _activity.getContext();
    }

    /**
     * Copies the items, so the caller's later edits do not show until setData is called again,
     * then triggers a redraw.
     */
    public void setData(List<Payments> items){
        payments = new ArrayList<>();
        payments.addAll(items);
        notifyDataSetChanged();
    }


    @Override
    public int getCount(){
        return payments.size();
    }

    @Override
    public Object getItem(int position){
        return payments.get(position);
    }

    @Override
    public long getItemId(int pos){
        return pos;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent){
        // A row is inflated fresh on each call, so each row starts with its order area in the
        // layout's default state.
        final View result = LayoutInflater.from(parent.getContext()).inflate(R.layout.payments_adapter_item, parent, false);

        PreferenceManager.getDefaultSharedPreferences(result.getContext());
                
        final Payments item = payments.get(position);
        // The amount text is parsed as a float, and text that is not a number throws
        // NumberFormatException.
        float amount = Float.parseFloat(item.getPaymentAmount());
        // Amounts are in hundredths; for example "1250" becomes 12.5, which formats as "12.50".
        amount = amount / 100.0F;
        // String.format uses the default locale, so the decimal separator may be a comma, as in
        // "12,50".
        String currency_amount = String.format("%.2f", amount);

        final TextView payment_date = result.findViewById(R.id.payment_date);
        final TextView payment_time = result.findViewById(R.id.payment_time);
        final TextView reference_id = result.findViewById(R.id.reference_id);
        final TextView amount_textview = result.findViewById(R.id.amount);

        payment_date.setText(item.getPaymentDate());
        payment_time.setText(item.getPaymentTime());
        reference_id.setText(item.getPaymentReferenceID());
        amount_textview.setText(String.valueOf(currency_amount));
        
        final ImageView arrow_icon = result.findViewById(R.id.arrow_icon);

        arrow_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (open == 0) {
                    open = 1;
                    // The area is looked up inside this row's own view, so only this row's area
                    // changes.
                    LinearLayout orderArea = result.findViewById(R.id.order_area);
                    orderArea.setVisibility(View.VISIBLE);
                    arrow_icon.setImageDrawable(result.getResources().getDrawable(R.drawable.payment_arrow_up));
                } else {
                    open = 0;
                    LinearLayout orderArea = result.findViewById(R.id.order_area);
                    orderArea.setVisibility(View.GONE);
                    arrow_icon.setImageDrawable(result.getResources().getDrawable(R.drawable.payment_arrow_down));
                }
            }
        });

        return result;
    }
}
