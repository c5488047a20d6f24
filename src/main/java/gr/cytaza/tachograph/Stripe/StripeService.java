/*
 * Declares the backend's Stripe endpoints, with paths relative to RetrofitFactory's base URL.
 */
package gr.cytaza.tachograph.Stripe;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface StripeService {

    /**
     * Each map entry is sent as one form-encoded field.
     */
    @FormUrlEncoded
    @POST("api/stripe/ephemeral")
    Observable<ResponseBody> createEphemeralKey(@FieldMap Map<String, String> apiParams);

    @FormUrlEncoded
    @POST("api/stripe/payment_intent/create")
    Observable<ResponseBody> createPaymentIntent(@FieldMap Map<String, String> apiParams);

    /**
     * The map is serialised as a JSON body. The Void type means any response body is ignored.
     */
    @POST("api/stripe/charge")
    Observable<Void> createQueryCharge(
            @Body Map<String, Object> requestBody);

}
