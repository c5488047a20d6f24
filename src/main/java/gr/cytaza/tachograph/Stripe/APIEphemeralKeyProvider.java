/*
 * Fetches Stripe ephemeral keys for the Stripe SDK by posting the requested API version and the
 * stored user id to the backend through StripeService. The request runs on an IO thread and its
 * result is handled on the Android main thread. On success the raw response text goes to both the
 * SDK's key listener and a ProgressListener; on a request error both are told of the failure. Each
 * request's subscription is added to one CompositeSubscription owned by the provider.
 */
package gr.cytaza.tachograph.Stripe;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.stripe.android.EphemeralKeyProvider;
import com.stripe.android.EphemeralKeyUpdateListener;

import gr.cytaza.tachograph.AppDelegate;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class APIEphemeralKeyProvider implements EphemeralKeyProvider {

    private StripeService mStripeService;
    private CompositeSubscription mCompositeSubscription;
    private ProgressListener mProgressListener;

    public APIEphemeralKeyProvider(ProgressListener progressListener) {
        // The service comes from the shared Retrofit instance, so requests use its base URL,
        // basic-auth credentials and logging.
        mStripeService = RetrofitFactory.getInstance().create(StripeService.class);
        mCompositeSubscription = new CompositeSubscription();
        mProgressListener = progressListener;
    }

    @Override
    public void createEphemeralKey(String apiVersion, final EphemeralKeyUpdateListener keyUpdateListener) {
        Map<String, String> apiParamMap = new HashMap<>();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppDelegate.getContext());
        // The user id falls back to an empty string when no "UserID" preference has been saved,
        // and it is still sent.
        String UserId = sharedPref.getString("UserID", "");
        apiParamMap.put("api_version", apiVersion);
        apiParamMap.put("user_id",UserId);

        // subscribeOn moves the HTTP call off the main thread, and observeOn delivers both
        // callbacks on the main thread, where the SDK and UI listeners run.
        mCompositeSubscription.add(mStripeService.createEphemeralKey(apiParamMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ResponseBody>() {
                    @Override
                    public void call(ResponseBody responseBody) {
                        try {
                            // string() reads the whole body in one go and can throw IOException.
                            // The text is kept in rawKey because an OkHttp body can be read only
                            // once, and both listeners need it.
                            String rawKey = responseBody.string();
                            keyUpdateListener.onKeyUpdate(rawKey);
                            mProgressListener.onStringResponse(rawKey);
                        } catch (IOException e) {
                            // A body read failure has no HTTP status, so 0 stands in.
                            // String.valueOf turns a null message into the text "null".
                            keyUpdateListener.onKeyUpdateFailure(0, String.valueOf(e.getMessage()));
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Failures reach the key listener, with the HTTP status when there is one,
                        // and the progress listener, as message text.
                        keyUpdateListener.onKeyUpdateFailure(throwable instanceof HttpException ? ((HttpException) throwable).code() : 0, String.valueOf(throwable.getMessage()));
                        // Here the message goes through unwrapped, so it may be null.
                        mProgressListener.onStringResponse(throwable.getMessage());
                    }
                }));
    }

    /**
     * Receives either the raw key JSON on success or an error message on failure.
     */
    public interface ProgressListener {
        void onStringResponse(String string);
    }

}
