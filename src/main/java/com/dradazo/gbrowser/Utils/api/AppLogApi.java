/*
 * Posts JSON requests to two endpoints under the app-log API base URL: one signs a project name
 * with a date-based key, the other saves a hijack log record. Both methods build a Gson JsonObject
 * and convert it to the org.json JSONObject that Volley's JsonObjectRequest takes. They queue it
 * on the shared request queue with a 5-second, one-retry policy and hand the response or
 * VolleyError straight to the caller's listener. Calls return at once; the listener runs later,
 * when Volley delivers the result.
 */
package com.dradazo.gbrowser.Utils.api;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.JsonObject;
import com.dradazo.gbrowser.Settings;
import com.dradazo.gbrowser.Utils.AppHttpSingleton;
import com.dradazo.gbrowser.Utils.Utils;
import com.dradazo.gbrowser.interfaces.OnApiResponseListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLogApi {

    private static final String TAG = AppLogApi.class.getSimpleName();

    /**
     * Key is the MD5 of the project name, a fixed string and the date as yyyyMMdd, so a key
     * changes once per day and both sides must format the same date.
     */
    private static String generateSignKey(String projectName) {
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        // Fixing the zone makes every device format the Taipei date regardless of its own zone;
        // e.g. 23:30 UTC is already 07:30 the next day in Taipei (UTC+8), so the next day's date
        // goes into the key.
        formatter.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        String strDate = formatter.format(date);
        return Utils.md5(projectName + "YOUR_APP_LOG_SIGN_SECRET" + strDate);
    }

    /**
     * Sends project_name and the key as the JSON body; the response JSON reaches the listener
     * unchanged.
     */
    public static void sign(final Context ctx, final String projectName, final OnApiResponseListener apiResponseListener) {
        Log.d(TAG, "sign >>> projectName: " + projectName);
        String url = Settings.getAppLogApiUrl() + "/api/sign.php";
        String key = generateSignKey(projectName);
        JsonObject requestParameter = new JsonObject();
        requestParameter.addProperty("project_name", projectName);
        // Logged before the sign key is added so the key stays out of the log
        Log.d(TAG, "sign >>> requestParameter: " + requestParameter.toString());
        requestParameter.addProperty("key", key);

        JSONObject postObj = null;
        try {
            // Round-tripping through a string converts the Gson object into the org.json type; if
            // parsing fails the stack trace is printed and postObj stays null.
            postObj = new JSONObject(requestParameter.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, postObj,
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

        // Initial timeout 5000 ms with one retry; with Volley's default backoff multiplier of 1,
        // the retry waits 5000 + 5000 × 1 = 10000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The application context is passed so the shared queue does not hold a reference to the
        // caller's activity.
        AppHttpSingleton.getInstance(ctx.getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Sends one record describing a checked URL and the header details captured for it, plus
     * device and version fields; all values are sent as given, and the token authorizes the save.
     */
    public static void saveHijackLog(final Context ctx, final String projectName, String mobileBrand,
                                     String androidSdk, String apkVersion, String checkUrl, String headerDetail,
                                     String token, final OnApiResponseListener apiResponseListener) {
        Log.d(TAG, "saveHijackLog >>> projectName: " + projectName);
        String url = Settings.getAppLogApiUrl() + "/api/save_hijack_log.php";
        JsonObject requestParameter = new JsonObject();
        requestParameter.addProperty("project_name", projectName);
        requestParameter.addProperty("mobile_brand", mobileBrand);
        requestParameter.addProperty("android_sdk", androidSdk);
        requestParameter.addProperty("apk_version", apkVersion);
        requestParameter.addProperty("check_url", checkUrl);
        requestParameter.addProperty("header_detail", headerDetail);
        // Logged before the token is added so the token stays out of the log
        Log.d(TAG, "saveHijackLog >>> requestParameter: " + requestParameter.toString());
        requestParameter.addProperty("token", token);

        JSONObject postObj = null;
        try {
            // Same Gson-to-org.json conversion as in sign; on failure postObj stays null.
            postObj = new JSONObject(requestParameter.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, postObj,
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

        // Same 5000 ms timeout and single retry as sign, so both endpoints fail within the same
        // time bounds.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppHttpSingleton.getInstance(ctx.getApplicationContext()).addToRequestQueue(request);
    }
}
