/*
 * Callback pair: one method receives a JSON object response, the other a Volley error.
 */
package com.dradazo.gbrowser.interfaces;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface OnCheckHeaderResponseListener {
    void onResponse(JSONObject jsonObject);

    void onErrorResponse(VolleyError volleyError);
}
