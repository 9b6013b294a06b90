/*
 * Fetches project information with a GET request whose query carries a generated token and the
 * project name. The token is three random characters followed by a hex SHA-1 digest of the current
 * date string from DateTimeUtils, so it changes daily apart from its random prefix. The request
 * goes onto the shared Volley queue, and the response JSON or VolleyError is handed to the
 * caller's listener.
 */
package com.dradazo.gbrowser.Utils.api;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dradazo.gbrowser.Settings;
import com.dradazo.gbrowser.Utils.AppHttpSingleton;
import com.dradazo.gbrowser.Utils.DateTimeUtils;
import com.dradazo.gbrowser.Utils.Utils;
import com.dradazo.gbrowser.interfaces.OnApiResponseListener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.json.JSONObject;

public class ProjectInfoApi {
    private static final String TAG = ProjectInfoApi.class.getSimpleName();

    private static final String DIGITS = "0123456789";
    private static final String ALPHABETS = "abcdefghijklmnopqrstuvwxyz";

    /**
     * Token is one random digit, two random lowercase letters, then the hex of SHA-1 over the date
     * string, all lowercased; only the three-character prefix varies between calls on the same
     * day. Returns null if SHA-1 is unavailable.
     */
    public static String generateAPIToken() {
        SecureRandom random = new SecureRandom();

        // nextInt(10) yields 0 to 9, and substring(value, value + 1) takes exactly one character
        // at that index; e.g. 7 gives "7".
        int value1 = random.nextInt(DIGITS.length());
        String str1 = DIGITS.substring(value1, value1 + 1);

        // nextInt(26) picks an index into the alphabet, so each letter is a to z; e.g. 2 gives
        // "c".
        int value2 = random.nextInt(ALPHABETS.length());
        String str2 = ALPHABETS.substring(value2, value2 + 1);

        int value3 = random.nextInt(ALPHABETS.length());
        String str3 = ALPHABETS.substring(value3, value3 + 1);

        String result = null;
        try {
            String shaID = str1 + str2 + str3;
            shaID += Utils.byteArray2HexString(MessageDigest.getInstance("SHA-1").digest(DateTimeUtils.getYyyyMMdd().getBytes()));
            result = shaID.toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            Log.d(TAG, "generateAPIToken Exception:" + Utils.printStackTrace(e));
        }
        return result;
    }

    public static void getProjectInfo(final Context ctx, final String projectName, final OnApiResponseListener apiResponseListener) {
        Log.d(TAG, "getProjectInfo >>> projectName: " + projectName);
        String token = ProjectInfoApi.generateAPIToken();
        // Query order is token then p; if generateAPIToken returned null, String.format writes the
        // text null as the token.
        String projectInfoUrl = String.format("%s?token=%s&p=%s", Settings.getApiUrl(), token, projectName);
        Log.d(TAG, "getProjectInfo >>> ApiUrl: " + projectInfoUrl);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, projectInfoUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        apiResponseListener.onResponse(jsonObject);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        apiResponseListener.onErrorResponse(volleyError);
                    }
                });

        // 5000 ms timeout with one retry and default backoff, the same policy as the other API
        // calls in this package.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Access the RequestQueue through your singleton class.
        AppHttpSingleton.getInstance(ctx.getApplicationContext()).addToRequestQueue(request);
    }

}
