/*
 * A Volley JsonObjectRequest that does not read the response body as JSON; parsing returns a new
 * object with the response headers and the decoded body as strings, and the request sends no
 * headers of its own.
 */
package com.dradazo.gbrowser.Utils.checkheaders;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckHeadersRequest extends JsonObjectRequest {

    private static final String TAG = CheckHeadersRequest.class.getSimpleName();

    public CheckHeadersRequest(int method, String url,
                               JSONObject jsonRequest,
                               Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    /**
     * Without a method argument, JsonObjectRequest uses GET when jsonRequest is null and POST
     * otherwise.
     */
    public CheckHeadersRequest(String url, JSONObject jsonRequest,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
    }

    /**
     * Result has headerData, the header map serialized as a JSON string, and bodyData, the body
     * decoded with the Content-Type charset or utf-8 when none is given; e.g. a header Server: x
     * gives headerData {"Server":"x"}. An encoding or JSON error is only printed, and the object,
     * possibly missing keys, is still returned as a success with cache data from the response
     * headers.
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        JSONObject result = new JSONObject();
        try {
            String encode = HttpHeaderParser.parseCharset(response.headers, "utf-8");
            String body = new String(response.data, encode);
            result.putOpt("headerData", new JSONObject(response.headers).toString());
            result.putOpt("bodyData", body);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<>();
        return headers;
    }
}
