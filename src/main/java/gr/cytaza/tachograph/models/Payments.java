/*
 * Holds one payment record as strings, set once in the constructor and read through getters. The
 * date is passed through Helpers.convertUTCToLocal with the pattern yyyy-MM-dd HH:mm:ss before it
 * is stored, and the time getter cuts its clock part from that stored string.
 */
package gr.cytaza.tachograph.models;

import gr.cytaza.tachograph.Helpers;

public class Payments {
    private String payment_id;
    private String payment_date;
    private String payment_order;
    private String payment_amount;
    private String payment_reference_id;

    public Payments(String payment_id, String payment_date, String payment_order,
                          String payment_amount,String payment_reference_id){
        this.payment_id = payment_id;
        this.payment_date = Helpers.convertUTCToLocal(payment_date,"yyyy-MM-dd HH:mm:ss");
        this.payment_order = payment_order;
        this.payment_amount = payment_amount;
        this.payment_reference_id = payment_reference_id;
    }

    public String getPaymentID(){
        return this.payment_id;
    }

    public String getPaymentDate(){
        return this.payment_date;
    }

    public String getPaymentTime(){
        // Indices 11 to 18 are the HH:mm:ss part of a yyyy-MM-dd HH:mm:ss string; a stored date
        // shorter than 19 characters throws StringIndexOutOfBoundsException.
        return this.payment_date.substring(11,19);
    }

    public String getPaymentOrder(){
        return this.payment_order;
    }

    public String getPaymentAmount(){
        return this.payment_amount;
    }

    public String getPaymentReferenceID(){
        return this.payment_reference_id;
    }
}
