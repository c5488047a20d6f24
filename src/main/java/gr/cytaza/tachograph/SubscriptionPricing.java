/*
 * Holds one subscription plan with every field as a raw string, so callers parse months, fee and
 * discount_months themselves. For example, a fee of "1500" means 15.00 in currency units. Fields
 * without a getter are reachable only from this package.
 */
package gr.cytaza.tachograph;

/**
 * One subscription plan as the pricings list returns it. Every value is kept as the string read
 * from the server JSON; fee is in hundredths of the currency.
 */
public class SubscriptionPricing {
    String id;
    String label;
    String months;
    String fee;
    String discount_months;
    String subscriber_type;
    String status;
    String created_at;
    String updated_at;
    String deleted_at;

    public SubscriptionPricing(String _id, String _label, String _months, String _fee, String _discount_months, String _subscriber_type, String _status, String _created_at, String _updated_at, String _deleted_at) {
        id = _id;
        label = _label;
        months = _months;
        fee = _fee;
        discount_months = _discount_months;
        subscriber_type = _subscriber_type;
        status = _status;
        created_at = _created_at;
        updated_at = _updated_at;
        deleted_at = _deleted_at;
    }

    /**
     * Only these five fields have getters; status, subscriber type and the timestamps are read
     * only through package access.
     */
    public String getId() { return id; }
    public String getLabel() { return label; }
    public String getMonths() { return months; }
    public String getFee() { return fee; }
    public String getDiscount_months() { return discount_months; }
}
