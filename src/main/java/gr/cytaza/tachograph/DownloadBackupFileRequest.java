/*
 * Volley request whose result is the unparsed NetworkResponse, so the listener gets the file's
 * bytes, status code and headers exactly as received. It sends the caller's header map and is
 * never retried.
 */
package gr.cytaza.tachograph;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * Volley request that hands the raw reply (body bytes and headers) of a backup file download to
 * its listener, sending the headers it was given.
 */
public class DownloadBackupFileRequest extends Request<NetworkResponse> {

    private final Response.Listener<NetworkResponse> listener;
    private final Map<String, String> headers;

    public DownloadBackupFileRequest(int method, String url, Response.ErrorListener errorListener,
                                     Response.Listener<NetworkResponse> listener, HashMap<String, String> headers) {
        super(method, url, errorListener);
        this.listener = listener;
        // The map is kept by reference, so entries the caller adds before the request is sent are
        // included.
        this.headers = headers;
        // Like the app's other calls: 20 s timeout and no retry, so a file is fetched once.
        setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // No cache entry: the file is not kept in Volley's cache.
        return Response.success(response, null);
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        // The listener reads response.data for the body bytes and response.headers for the reply
        // headers.
        listener.onResponse(response);
    }
}
