package com.dradazo.gbrowser.interfaces;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * One callback receives the API's JSON reply, the other a Volley error.
 */
public interface OnApiResponseListener {
    void onResponse(JSONObject response);

    void onErrorResponse(VolleyError error);
}
