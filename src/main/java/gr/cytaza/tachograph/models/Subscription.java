/*
 * Holds one subscription from the subscriptions list, with every field as a string. The
 * constructor sets the ten row fields together. The payment, the time left and the subscriber's
 * name come only through separate setters, so they stay null until a caller fills them after
 * building the object.
 */
package gr.cytaza.tachograph.models;

/**
 * One subscription as the subscriptions list returns it, with the payment that bought it (null
 * when there is none), the time left as display text and the subscriber's full name.
 */
public class Subscription {
    private String id;
    private String user_id;
    private String start;
    private String end;
    private String type;
    private String status;
    private String reloaded;
    private String created_at;
    private String updated_at;
    private String deleted_at;
    private Payments payment;
    private String remainder;
    private String username;

    /**
     * All ten parameters are Strings and match the order of the field declarations, so swapped
     * arguments still compile and only show up as wrong values at run time.
     */
    public Subscription(String id, String user_id, String start, String end, String type, String status,
                        String reloaded, String created_at, String updated_at, String deleted_at) {
        this.id = id;
        this.user_id = user_id;
        this.start = start;
        this.end = end;
        this.type = type;
        this.status = status;
        this.reloaded = reloaded;
        this.created_at = created_at;
        this.updated_at = updated_at;
        this.deleted_at = deleted_at;
    }

    public String getStart() {
        return this.start;
    }

    public String getEnd() {
        return this.end;
    }

    public Payments getPayment() {
        return this.payment;
    }

    /**
     * Stores the reference it is given, so a later change to that Payments object shows through
     * getPayment.
     */
    public void setPayment(Payments payment) {
        this.payment = payment;
    }

    public String getRemainder() {
        return this.remainder;
    }

    public void setRemainder(String remainder) {
        this.remainder = remainder;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
