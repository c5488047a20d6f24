/*
 * Builds and caches one Retrofit client for the Stripe endpoints. Its base URL and basic-auth
 * credentials come from SecurePreferences, and responses are parsed with a lenient Gson and
 * exposed as RxJava Observables.
 */
package gr.cytaza.tachograph.Stripe;

import android.content.pm.ApplicationInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import gr.cytaza.tachograph.AppDelegate;
import gr.cytaza.tachograph.BasicAuthInterceptor;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitFactory {

    /**
     * This is read during class initialisation, so AppDelegate's context must be available before
     * RetrofitFactory is first used. Later changes to "api_url" are not seen.
     */
    static String enc_url = SecurePreferences.getStringValue(AppDelegate.getContext(), "api_url", "");
    private static final String BASE_URL = enc_url;

    private static Retrofit mInstance = null;

    private static OkHttpClient.Builder httpClient;

    /**
     * The client is created lazily on the first call and then reused. The credentials and base URL
     * it captures stay fixed for the life of the process.
     */
    public static Retrofit getInstance() {

        if (mInstance == null) {

            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            // Bodies carry ephemeral keys and user ids, so they are logged only in a debuggable build.
            logging.setLevel((AppDelegate.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                    ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

            // The stored username and password are read once here and handed to
            // BasicAuthInterceptor, which is added to every request this client makes.
            String enc_username = SecurePreferences.getStringValue(AppDelegate.getContext(), "api_username", "");
            String enc_password = SecurePreferences.getStringValue(AppDelegate.getContext(), "api_password", "");

            httpClient = new OkHttpClient.Builder();
            httpClient.addInterceptor(logging);
            httpClient.addInterceptor(new BasicAuthInterceptor(enc_username, enc_password));


            // Lenient Gson accepts loosely formed JSON that strict parsing would reject.
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();

            mInstance = new Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .baseUrl(BASE_URL)
                    .client(httpClient.build())
                    .build();
        }

        return mInstance;
    }

}
