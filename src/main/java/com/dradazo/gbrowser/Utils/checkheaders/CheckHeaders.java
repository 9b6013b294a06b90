/*
 * Issues a GET to a given URL through CheckHeadersRequest and passes the outcome to the listener.
 * Because that request type turns each response Volley delivers for parsing into a JSON object
 * holding the raw headers and body, the listener sees what the server actually returned rather
 * than a parsed JSON body. Network failures and timeouts arrive at onErrorResponse.
 */
package com.dradazo.gbrowser.Utils.checkheaders;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dradazo.gbrowser.Utils.AppHttpSingleton;
import com.dradazo.gbrowser.interfaces.OnCheckHeaderResponseListener;

import org.json.JSONObject;

public class CheckHeaders {

    private static final String TAG = CheckHeaders.class.getSimpleName();

    public static void check(final Context ctx, final String checkHeadersUrl,
                             final OnCheckHeaderResponseListener checkHeaderResponseListener) {
        Log.d(TAG, "check >>> checkHeadersUrl: " + checkHeadersUrl);
        // The null body makes this a plain GET with no request body.
        CheckHeadersRequest request = new CheckHeadersRequest(Request.Method.GET, checkHeadersUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        checkHeaderResponseListener.onResponse(jsonObject);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        checkHeaderResponseListener.onErrorResponse(volleyError);
                    }
                });

        // 5000 ms timeout with one retry; the retry gets 10000 ms under the default backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Access the RequestQueue through your singleton class.
        AppHttpSingleton.getInstance(ctx.getApplicationContext()).addToRequestQueue(request);
    }
}
