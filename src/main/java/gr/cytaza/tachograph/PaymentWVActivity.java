/*
 * Opens the payment page in a WebView, passing the amount and the cached customer's id, email,
 * name and phone as query parameters. It then checks each page start for one of two callback URLs
 * on the payment provider. A success callback returns RESULT_OK with the s, t, orderid and txId
 * query values as extras, a fail callback returns RESULT_CANCELED, and both finish the activity.
 * The amount must arrive as the intent extra "amount".
 */
package gr.cytaza.tachograph;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PaymentWVActivity extends Activity {

    String amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_wv);

        this.amount = getIntent().getExtras().getString("amount");

        openWebView();
    }

    public void openWebView() {
        //get user info
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String prefUserID = prefs.getString("UserID", "");
        String prefUserEmail = prefs.getString("UserEmail", "");
        String prefUserMobile = prefs.getString("UserMobile", "");
        String prefUserFirstname = prefs.getString("UserFirstname", "");
        String prefUserLastname = prefs.getString("UserLastname", "");
        // With no cached names this is a single space, which is sent as "%20".
        String prefUserFullname = prefUserFirstname + " " + prefUserLastname;

        String prefAmount = this.amount;

        final WebView wvBrowser = (WebView) findViewById(R.id.wvBrowser);
        String url_viva_payment = ApiHelper.getAPI_payment_url().toString();
        // amount and customer_id are appended without encoding, so they must already be safe in a
        // query string, for example "12.50" or a numeric id.
        url_viva_payment = url_viva_payment + "?amount=" + prefAmount;
        url_viva_payment = url_viva_payment + "&customer_id=" + prefUserID;
        // user-entered values are encoded so characters like '+' or '&' survive the query string
        url_viva_payment = url_viva_payment + "&email=" + Uri.encode(prefUserEmail);
        url_viva_payment = url_viva_payment + "&fullname=" + Uri.encode(prefUserFullname);
        url_viva_payment = url_viva_payment + "&phone=" + Uri.encode(prefUserMobile);

        Log.wtf("URL", url_viva_payment);

        wvBrowser.loadUrl(url_viva_payment);
        WebSettings webSettings = wvBrowser.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        wvBrowser.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps the whole payment flow inside this
                // WebView.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.wtf("onPageStarted", url);

                if (matchesCallback(url, "https://pay.provider.example/pay/callback/success")) {
                    // getQueryParameter returns null for any of these four keys missing from the
                    // callback, and the extra is then stored as null.
                    String viva_s = Uri.parse(url).getQueryParameter("s");
                    String viva_t = Uri.parse(url).getQueryParameter("t");
                    String cardlink_orderid = Uri.parse(url).getQueryParameter("orderid");
                    String cardlink_txId = Uri.parse(url).getQueryParameter("txId");
                    Log.wtf("PaymentWVActivity viva_s", viva_s);
                    Log.wtf("PaymentWVActivity viva_t", viva_t);
                    Log.wtf("PaymentWVActivity cardlink_orderid", cardlink_orderid);
                    Log.wtf("PaymentWVActivity cardlink_txId", cardlink_txId);

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("viva_s", viva_s);
                    returnIntent.putExtra("viva_t", viva_t);
                    returnIntent.putExtra("cardlink_orderid", cardlink_orderid);
                    returnIntent.putExtra("cardlink_txId", cardlink_txId);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
                // The two callback paths differ, so at most one of the two branches runs for a
                // given URL.
                if (matchesCallback(url, "https://pay.provider.example/pay/callback/fail")) {
                    Intent returnIntent = new Intent();
                    setResult(Activity.RESULT_CANCELED, returnIntent);
                    finish();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
    }

    private static boolean matchesCallback(String url, String callback) {
        if (url == null) return false;
        Uri actual = Uri.parse(url);
        Uri expected = Uri.parse(callback);
        String path = actual.getPath();
        String expectedPath = expected.getPath();
        return expected.getScheme().equalsIgnoreCase(actual.getScheme())
                && expected.getHost().equalsIgnoreCase(actual.getHost())
                && path != null
                && (path.equals(expectedPath) || path.startsWith(expectedPath + "/"));
    }
}
