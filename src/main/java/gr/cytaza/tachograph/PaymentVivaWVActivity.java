/*
 * Shows the HTML document passed in the intent extra "redirectToACSForm" in a WebView and keeps
 * every navigation inside that view. As soon as a page starts loading at a URL that
 * isVivaSuccessUrl accepts, the activity finishes with RESULT_OK. Leaving with back instead keeps
 * the activity's default result, RESULT_CANCELED.
 */
package gr.cytaza.tachograph;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.Locale;

public class PaymentVivaWVActivity extends Activity {

    String redirectToACSForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_viva_wv);

        // The launching intent must carry extras; if the extras exist but this key is absent, the
        // form string is null.
        this.redirectToACSForm = getIntent().getExtras().getString("redirectToACSForm");

        openWebView();
    }

    public void openWebView() {
        final WebView wvBrowser = (WebView) findViewById(R.id.wvBrowser);
        wvBrowser.getSettings().setJavaScriptEnabled(true);
        wvBrowser.loadDataWithBaseURL("", this.redirectToACSForm, "text/html", "UTF-8", "");
        wvBrowser.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps each navigation in this WebView
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                SecurePreferences.getStringValue(getBaseContext(), "api_url", "");

                if (isVivaSuccessUrl(url)) {
                    Intent returnIntent = new Intent();
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
    }

    private static boolean isVivaSuccessUrl(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) return false;
        if (!scheme.equalsIgnoreCase("https") && !scheme.equalsIgnoreCase("http")) return false;
        host = host.toLowerCase(Locale.ROOT);
        if (!host.equals("merchant.example") && !host.endsWith(".merchant.example")) return false;
        String path = uri.getPath();
        if (path != null && !path.isEmpty() && !path.equals("/")) return false;
        return "viva_success".equals(uri.getQueryParameter("action"));
    }
}
