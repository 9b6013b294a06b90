/*
 * Finds a working portal address at startup and loads it into the browser activity through a chain
 * of steps, each of which starts the next. A CDN file is fetched and decrypted into a list of auth
 * servers. A timestamped app code is then encrypted and posted to the current server for a JWT,
 * and the same server is asked for an encrypted domain list. Each domain is decrypted and
 * health-checked in turn until one passes; that domain goes to the activity, possibly followed by
 * an update dialog. Failures move on to the next auth server and, once all are spent, to the next
 * CDN, with appAuthIndex and failedCDN carrying that position across callbacks and threads.
 */
package com.dradazo.gbrowser.Utils.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.os.LocaleListCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dradazo.gbrowser.R;
import com.dradazo.gbrowser.SharedPreference;
import com.dradazo.gbrowser.Utils.AppHttpSingleton;
import com.dradazo.gbrowser.Utils.cryptor.AESCryptor;
import com.dradazo.gbrowser.Utils.cryptor.MD5Generator;
import com.dradazo.gbrowser.activities.GbrowserActivity;
import com.dradazo.gbrowser.interfaces.ErrorSituation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reason codes used below, such as responseCodeNot200, are not declared in this class and
 * reach it through the implemented ErrorSituation interface.
 */
public class HybridApi implements ErrorSituation {
    private static final String TAG = "HybridApi";

    private final GbrowserActivity appBrowserActivity;
    /**
     * Base URLs of the auth servers, parsed from the CDN file; appAuthIndex points at the server
     * in use, is shared by the JWT and domain steps, and is reset to 0 once it runs past the end.
     */
    private String[] appAuthList;
    private int appAuthIndex = 0;

    private Boolean IsHorizontal = true;

    /**
     * Header name and the list holding its expected value for the portal API health check; both
     * are cut from one MD5 digest in initStringFromGradle.
     */
    private String MD5Key;
    List<String> MD5Value = new ArrayList<>();

    /**
     * Three key and IV pairs: the first decrypts the CDN file, the second encrypts the login
     * token, and the third decrypts each portal domain.
     */
    private String AESKey, iv, AESKey2, iv2, AESKey3, iv3;
    private String appMappingCode;
    /**
     * Counts CDN failures since construction; only toNextCDN changes it, and only by adding one,
     * so a later startSearchDomain keeps counting toward the stop dialog.
     */
    private int failedCDN = 0;
    private SharedPreference sharedPreference;
    /**
     * Stays empty unless a domain response offers a newer version; once set, it turns off later
     * update checks and makes finishAndSetUrl show the update dialog instead of hiding the loading
     * screen.
     */
    private String downloadUrl = "";
    private Boolean forceUpdate = false;
    /**
     * Kept so that nextAuthJWT can send the same encrypted app code to the next server without
     * building it again.
     */
    private String encryptedTextForJWT = "";
    /**
     * Set only by a successful login reply, then reused by nextAuthDomain and by every
     * invalid-domain report.
     */
    private String JwtToken = "";
    /**
     * Filled in whenever a JWT or domain request builds its headers; invalidDomainNotify sends it
     * as is, so it stays empty until one of those requests has been sent.
     */
    private String copyUserAgent = "";
    private String homeUrl = "";
    /**
     * Status code of the most recent health check, or empty when that response carried no headers;
     * it is sent as the reason only for responseCodeNot200 reports.
     */
    private String errorHttpCode = "";
    private String timezone = "GMT-4";

    /**
     * Constructing the object starts the whole search at once, with the network work on a new
     * thread.
     */
    public HybridApi(GbrowserActivity activity) {
        appBrowserActivity = activity;
        sharedPreference = new SharedPreference(activity.getCtx());
        startSearchDomain();
    }

    /**
     * Keys are set before the thread starts, so every later step sees them; each call also appends
     * one more entry to MD5Value.
     */
    public void startSearchDomain() {
        initStringFromGradle();
        new Thread(
                new Runnable() {
                    public void run() {
                        whetherCDNInStorage();
                    }
                }
        ).start();
    }


    private void initStringFromGradle() {
        timezone = "GMT-4";
        String md5 = new MD5Generator("YOUR_MD5_KEY", "YOUR_MD5_SALT").generate(
                timezone
        );
        // The first five characters name the expected header, the rest is its value
        MD5Key = md5.substring(0, 5);
        MD5Value.add(md5.substring(5));
        AESKey = "YOUR_AES_KEY_001";
        appMappingCode = "ear";
        iv = "YOUR_AES_IV_0001";
        AESKey2 = "YOUR_AES_KEY_002";
        AESKey3 = "YOUR_AES_KEY_001";
        iv2 = "YOUR_AES_IV_0002";
        iv3 = "YOUR_AES_IV_0001";
    }

    /**
     * Reuses the CDN that SharedPreference kept from an earlier run, and builds the list from the
     * cdn_url resource only when none is stored.
     */
    private void whetherCDNInStorage() {
        if (sharedPreference.getCurrentCDN() != null) {
            getDataFromCDN(sharedPreference.getCurrentCDN());
        } else {
            initCDNArray();
        }
    }

    private void initCDNArray() {
        sharedPreference.generateCDNArray(appBrowserActivity.getCtx().getResources().getString(R.string.cdn_url));
        getDataFromCDN(sharedPreference.getCurrentCDN());
    }

    /**
     * Non-cancelable dialog shown once every CDN has failed, and it must be built on the main
     * thread. Its button wipes the stored preferences, so the next run rebuilds the CDN list, and
     * then restarts the activity.
     */
    private void stopApp() {
        View promptsView = LayoutInflater.from(appBrowserActivity.getCtx()).inflate(R.layout.restart, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(appBrowserActivity.getCtx(), R.style.MyDialogTheme);
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        promptsView.findViewById(R.id.restart_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharedPreference.clearData();
                appBrowserActivity.restart();
            }
        });
        alertDialog.show();
    }

    /**
     * With three CDNs, the first and second failures advance the stored index and fetch the next
     * CDN on a new thread. The third failure makes the count equal the length, so the stop dialog
     * is posted to the main looper instead.
     */
    private void toNextCDN() {
        Handler mainThread = new Handler(Looper.getMainLooper());
        failedCDN++;
        if (failedCDN == sharedPreference.getLengthCDN()) {
            mainThread.post(new Runnable() {
                public void run() {
                    stopApp();
                }
            });
        } else {
            sharedPreference.nextCDNIndex();
            new Thread(new Runnable() {
                public void run() {
                    getDataFromCDN(sharedPreference.getCurrentCDN());
                }
            }).start();
        }
    }


    /**
     * Only the first line of the CDN file is read. Any failure, including a 50-second connect or
     * read timeout, moves on to the next CDN; a missing line fails in decryptCDNData and has the
     * same effect.
     */
    private void getDataFromCDN(String CDN) {
        try {
            String cdnFileUrl = CDN + appBrowserActivity.getCtx().getResources().getString(R.string.cdn_file);
            // Lifts every StrictMode restriction for the calling thread before the blocking read
            // on it.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            URL url = new URL(cdnFileUrl);
            URLConnection connection = url.openConnection();
            int timeoutMillis = 50000;
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            String inputLine;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                inputLine = in.readLine();
            }
            decryptCDNData(inputLine);
        } catch (Exception e) {
            e.printStackTrace();
            toNextCDN();
        }
    }

    public void decryptCDNData(
            String inputLine
    ) {
        sharedPreference.setCDNData(inputLine);
        try {
            AESCryptor cryptor = new AESCryptor(
                    inputLine.replace(" ", ""),
                    AESKey,
                    iv
            );
            String decryptedText = cryptor.getDecryptedText();
            int indexFrom = decryptedText.indexOf("https");
            int comma = decryptedText.lastIndexOf(",");
            appAuthList = decryptedText.substring(indexFrom, comma).replace("\"", "").replace(" ", "").split(",");
            generateKeyForJWT();
        } catch (Exception e) {
            e.printStackTrace();
            toNextCDN();
        }
    }

    /**
     * AppCode is appMappingCode, a dash, and the current Unix time in whole seconds; it is sent
     * with AppType 1, encrypted with the second key pair, to the server at appAuthIndex.
     */
    private void generateKeyForJWT() {
        String appTimeStamp = String.valueOf(System.currentTimeMillis() / 1000L);
        String appCodePartOne = appMappingCode + "-";
        String appCode = appCodePartOne + appTimeStamp;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("AppCode", appCode);
            jsonObject.put("AppType", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonToString = jsonObject.toString();
        try {
            AESCryptor cryptor = new AESCryptor(
                    jsonToString,
                    AESKey2,
                    iv2
            );
            encryptedTextForJWT = cryptor.getEncryptedText();
            sendRequestForJWT(
                    appAuthList,
                    appAuthIndex,
                    encryptedTextForJWT
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An index equal to the list length means every server has been tried, so the shared index
     * resets and the next CDN is fetched. A reply without Result.JwtToken, or a Volley error,
     * moves on to the next server through nextAuthJWT.
     */
    public void sendRequestForJWT(
            String[] appAuthList,
            int appAuthIndex,
            String encryptedTextForJWT
    ) {
        if (appAuthIndex == appAuthList.length) {
            this.appAuthIndex = 0;
            toNextCDN();
        } else {
            String URL = appAuthList[appAuthIndex] + "/api/v1/User/DeviceLogin";
            RequestQueue requestQueue = AppHttpSingleton.getInstance(appBrowserActivity.getCtx()).getRequestQueue();
            JSONObject postParam = new JSONObject();
            try {
                postParam.put(
                        "Token",
                        encryptedTextForJWT
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    URL,
                    postParam,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                JSONObject resultObject = response.getJSONObject("Result");
                                JwtToken = resultObject.getString("JwtToken");
                                // Passes the fields rather than this method's parameters;
                                // nextAuthJWT keeps the two in step.
                                sendRequestForDomain(HybridApi.this.appAuthList, HybridApi.this.appAuthIndex, JwtToken);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                nextAuthJWT();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            nextAuthJWT();
                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    String defaultUserAgent = WebSettings.getDefaultUserAgent(appBrowserActivity.getCtx());
                    String webViewUserAgent = " agwv portable";
                    copyUserAgent = defaultUserAgent + webViewUserAgent;
                    headers.put("Authorization", "Bearer " + JwtToken);
                    headers.put("CurrentVersion", "3.2.0");
                    headers.put("User-Agent", copyUserAgent);
                    return headers;
                }
            };
            requestQueue.add(jsonObjectRequest);
        }
    }

    /**
     * Asks the server that issued the token for the domain list and update details. nextAuthDomain
     * advances to the next server without logging in again, so the token from the earlier server
     * is sent there too.
     */
    public void sendRequestForDomain(
            String[] appAuthList,
            int appAuthIndex,
            String JwtToken
    ) {
        if (appAuthIndex == appAuthList.length) {
            this.appAuthIndex = 0;
            toNextCDN();
        } else {
            String URL = appAuthList[appAuthIndex] + "/api/v1/Domain/GetPortalDomain";
            RequestQueue requestQueue = AppHttpSingleton.getInstance(appBrowserActivity.getCtx()).getRequestQueue();
            JSONObject postParam = new JSONObject();
            try {
                postParam.put(
                        "AppMappingCode",
                        appMappingCode
                );
                postParam.put(
                        "DeviceID",
                        appBrowserActivity.getMyUUID()
                );
                postParam.put(
                        "ChannelCode",
                        appAuthList[appAuthIndex]
                );
                postParam.put(
                        "IP",
                        appBrowserActivity.getMyIP()
                );
                postParam.put(
                        "CurrentVersion",
                        "3.2.0"
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    URL,
                    postParam,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Log.e("maja", response.toString());
                                JSONObject resultObject = response.getJSONObject("Result");
                                JSONArray domainList = resultObject.getJSONArray("DomainList");
                                boolean appForceUpdate = resultObject.getBoolean("AppForceUpdate");
                                String appVersion = resultObject.getString("AppVersion");
                                String appUrl = resultObject.getString("AppUrl");
                                // The update check runs only while no download URL is known, so
                                // the first reply that offers a newer version decides it.
                                if (Objects.equals(downloadUrl, "") && appVersion != "null") {
                                    forceUpdate = appForceUpdate;
                                    // For example, 3.2.0 against 3.3.0 compares 3020000 with
                                    // 3030000, so the newer version's URL and number are stored.
                                    boolean hasNewerVersion = compareVersion("3.2.0", appVersion);
                                    if (hasNewerVersion && appUrl != "null") {
                                        downloadUrl = appUrl;
                                        sharedPreference.setAppUrl(downloadUrl);
                                        sharedPreference.setLatestVersion(appVersion);
                                    }
                                }
                                // This first pass only counts entries to size the array; an entry
                                // that is not a JSON object throws and falls into the catch, which
                                // moves to the next server.
                                int domainSize = 0;
                                for (int i = 0; i < domainList.length(); i++) {
                                    JSONObject JSONresult = domainList.getJSONObject(i);
                                    domainSize++;
                                }
                                String[] decryptDomain = new String[domainSize];
                                int decryptDomainIndex = 0;
                                for (int i = 0; i < domainList.length(); i++) {
                                    JSONObject JSONresult = domainList.getJSONObject(i);
                                    String domain = String.valueOf(JSONresult.get("Domain"));
                                    decryptDomain[decryptDomainIndex] = domain;
                                    decryptDomainIndex++;
                                }
                                // Health checks block on joined threads, so they run on a new
                                // thread instead of the Volley callback; an empty list moves to
                                // the next server.
                                if (domainSize != 0) {
                                    new Thread(new Runnable() {
                                        public void run() {
                                            decryptDomain(0, decryptDomain);
                                        }
                                    }).start();
                                } else {
                                    nextAuthDomain();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                nextAuthDomain();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            nextAuthDomain();
                            // The report names the server by this call's own index, even though
                            // nextAuthDomain has already moved the shared index on.
                            invalidDomainNotify(appAuthList[appAuthIndex], true, JwtToken, appAuthNoResponse);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    String defaultUserAgent = WebSettings.getDefaultUserAgent(appBrowserActivity.getCtx());
                    String webViewUserAgent = " agwv portable";
                    copyUserAgent = defaultUserAgent + webViewUserAgent;
                    headers.put("Authorization", "Bearer " + JwtToken);
                    headers.put("User-Agent", copyUserAgent);
                    headers.put("CurrentVersion", "3.2.0");
                    headers.put("DeviceType", appBrowserActivity.getCtx().getResources().getString(R.string.deviceType));
                    return headers;
                }
            };
            requestQueue.add(jsonObjectRequest);
        }
    }


    /**
     * Walks the encrypted list by recursion, one index at a time: a decrypt failure skips to index
     * + 1, and running past the end asks the next auth server for its list.
     */
    public void decryptDomain(int decryptDomainIndex, String[] decryptDomain) {
        if (decryptDomainIndex == decryptDomain.length) {
            nextAuthDomain();
        } else {
            try {
                AESCryptor cryptor = new AESCryptor(
                        decryptDomain[decryptDomainIndex],
                        AESKey3,
                        iv3
                );
                verifyDomain(decryptDomainIndex, decryptDomain, cryptor.getDecryptedText().trim(), "/Home/HealthCheck", "GET");
            } catch (Exception e) {
                e.printStackTrace();
                decryptDomain(decryptDomainIndex + 1, decryptDomain);
            }
        }
    }

    /**
     * Checks one domain at the short health path first, then at the portal API health path. The
     * second check also needs a header named MD5Key whose value list equals MD5Value, and fails if
     * Content-Length lists "0". A pass loads the domain.
     */
    private void verifyDomain(
            int decryptDomainIndex,
            String[] decryptDomain,
            String currentDomain,
            String address,
            String way
    ) {
        // A one-element array lets the worker thread hand back its verdict, and the join below
        // makes it readable afterwards.
        final boolean[] addressWork = new boolean[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(currentDomain + address);
                    HttpURLConnection connection = null;
                    try {
                        connection = (HttpURLConnection) url.openConnection();
                        String defaultUserAgent = WebSettings.getDefaultUserAgent(appBrowserActivity.getCtx());
                        String webViewUserAgent = " agwv portable";
                        connection.setRequestProperty("User-Agent", defaultUserAgent + webViewUserAgent);
                        connection.setRequestMethod(way);
                        connection.setRequestProperty("Accept-Encoding", "identity, gzip, deflate, br");
                        String acceptLanguage = LocaleListCompat.getAdjustedDefault().toLanguageTags();
                        connection.setRequestProperty("Accept-Language", acceptLanguage);
                        // getHeaderFields sends the request; only a failure found in these header
                        // checks posts a report, while an IOException just leaves the check
                        // failed.
                        Map<String, List<String>> headerFields = connection.getHeaderFields();
                        errorHttpCode = headerFields.isEmpty() ? "" : String.valueOf(connection.getResponseCode());

                        if (headerFields.get("X-Android-Response-Source") == null) {
                            invalidDomainNotify(currentDomain, false, JwtToken, responseCodeNot200);
                        } else if (headerFields.get("X-Android-Response-Source").contains("NETWORK 200") || headerFields.get("X-Android-Response-Source").contains("NETWORK 303") || headerFields.get("X-Android-Response-Source").contains("NETWORK 302")) {
                            //正常HTTP矯正
                            addressWork[0] = true;
                        } else {
                            invalidDomainNotify(currentDomain, false, JwtToken, responseCodeNot200);
                        }
                        if (addressWork[0] && Objects.equals(address, "/be/portalapi/Home/HealthCheck")) {
                            //專門檢查健檢
                            if (headerFields.containsValue(MD5Value) && headerFields.containsKey(MD5Key)) {
                                if (headerFields.get("Content-Length") != null && headerFields.get("Content-Length").contains("0")) {
                                    invalidDomainNotify(currentDomain, false, JwtToken, contentLengthZero);
                                    addressWork[0] = false;
                                }
                            } else {
                                invalidDomainNotify(currentDomain, false, JwtToken, secretKeyError);
                                addressWork[0] = false;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (connection != null) connection.disconnect();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                Thread.currentThread().interrupt();
            }

            private void logHeader(String header, List<String> values) {
                Log.e(TAG, "key: " + header + ", value: " + values);
            }
        });
        thread.start();
        try {
            // Blocks until the request finishes, so domains are checked one at a time and in list
            // order.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (addressWork[0]) {
            finishAndSetUrl(currentDomain);
        } else {
            // For example, if /Home/HealthCheck fails, the same domain is retried at
            // /be/portalapi/Home/HealthCheck; if that also fails, the search moves to index + 1.
            if (!Objects.equals(address, "/be/portalapi/Home/HealthCheck")) {
                verifyDomain(decryptDomainIndex, decryptDomain, currentDomain, "/be/portalapi/Home/HealthCheck", "GET");
            } else {
                decryptDomain(decryptDomainIndex + 1, decryptDomain);
            }
        }
    }

    /**
     * Hands the domain to the activity from the worker thread, then posts the UI change to the
     * main looper.
     */
    private void finishAndSetUrl(String currentDomain) {
        appBrowserActivity.setWebpage(currentDomain);
        Runnable changedUI = new Runnable() {
            @Override
            public void run() {
                if (downloadUrl.equals("")) {
                    appBrowserActivity.setLoadingScreenGone();
                } else {
                    showUpdateModal(true, downloadUrl);
                }
            }
        };
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(changedUI);
    }

    /**
     * The later button either hides the loading screen, when endFlag is set, or starts the search
     * again. forceUpdate hides that button, leaving only the one that opens updateUrl through an
     * ACTION_VIEW intent.
     */
    private void showUpdateModal(boolean endFlag, String updateUrl) {
        if (updateUrl == null) return;
        View dialogView = LayoutInflater.from(appBrowserActivity.getCtx()).inflate(R.layout.version_update, null);
        TextView dialogInfo = dialogView.findViewById(R.id.update_version_msg);
        dialogInfo.setText(appBrowserActivity.getCtx().getResources().getString(R.string.update_version_title));
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(appBrowserActivity.getCtx(), R.style.MyDialogTheme);
        alertDialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        View updateLater = dialogView.findViewById(R.id.update_later_bt);
        updateLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (endFlag) {
                    appBrowserActivity.setLoadingScreenGone();
                } else {
                    startSearchDomain();
                }
                alertDialog.dismiss();
            }
        });
        if (forceUpdate) updateLater.setVisibility(View.GONE);
        View updateNow = dialogView.findViewById(R.id.update_now_bt);
        updateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
                appBrowserActivity.startActivity(webIntent);
            }
        });
        alertDialog.show();
    }

    /**
     * Posts a single entry with the time, reason type, domain and IP to the v2 notify endpoint;
     * the reply is ignored, and errors are only logged. The time uses the device's default time
     * zone.
     */
    private void invalidDomainNotify(String invalidDomain, boolean isAuth, String JwtToken, int reasonType) {
        String formatType = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat dateFormatter = new SimpleDateFormat(formatType);
        Date date = new Date();
        String times = dateFormatter.format(date);
        // The report goes to the server at the shared appAuthIndex, which need not be the server
        // that is being reported.
        String URL = appAuthList[appAuthIndex] + "/api/v2/Domain/InvalidDomainNotify";
        RequestQueue requestQueue = AppHttpSingleton.getInstance(appBrowserActivity.getCtx()).getRequestQueue();
        JSONObject postParam = new JSONObject();
        JSONObject invalidInfos = new JSONObject();
        JSONArray invalidInfosArray = new JSONArray();
        try {
            invalidInfos.put(
                    "Time",
                    times
            );
            if (reasonType == responseCodeNot200) {
                invalidInfos.put(
                        "Reason",
                        errorHttpCode
                );
            } else {
                invalidInfos.put(
                        "Reason",
                        ""
                );
            }
            invalidInfos.put(
                    "ReasonType",
                    reasonType
            );
            invalidInfos.put(
                    "Domain",
                    invalidDomain
            );
            invalidInfos.put(
                    "Ip",
                    appBrowserActivity.getMyIP()
            );

        } catch (JSONException e) {
            e.printStackTrace();
        }
        invalidInfosArray.put(
                invalidInfos
        );
        try {
            postParam.put(
                    "AppMappingCode",
                    appMappingCode
            );
            postParam.put(
                    "DeviceId",
                    appBrowserActivity.getMyUUID()
            );
            postParam.put(
                    "IsAuthDomain",
                    isAuth
            );
            postParam.put(
                    "InvalidInfos",
                    invalidInfosArray
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                URL,
                postParam,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + JwtToken);
                headers.put("User-Agent", copyUserAgent);
                headers.put("CurrentVersion", "3.2.0");
                return headers;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Advances the shared index and retries the login; sendRequestForJWT handles the index
     * reaching the list length.
     */
    private void nextAuthJWT() {
        appAuthIndex++;
        sendRequestForJWT(appAuthList, appAuthIndex, encryptedTextForJWT);
    }

    /**
     * Advances the shared index and asks the next server for domains with the current token;
     * sendRequestForDomain handles the end of the list.
     */
    private void nextAuthDomain() {
        appAuthIndex++;
        sendRequestForDomain(appAuthList, appAuthIndex, JwtToken);
    }

    /**
     * Compares the numeric codes, so 3.10.0 (3100000) counts as newer than 3.9.0 (3090000), even
     * though it sorts lower as text.
     */
    private boolean compareVersion(String oldV, String newV) {
        try {
            long oldVersionCode = computeVersionCode(oldV, 0);
            long newVersionCode = computeVersionCode(newV, 0);
            return newVersionCode > oldVersionCode;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // a version that is not three numbers is no newer one
            return false;
        }
    }

    /**
     * Turns a comma-separated list of integers such as "1,2,3" into [1,2,3]; a part that is empty
     * or not a number throws NumberFormatException.
     */
    private JSONArray groupNumberToArray(String str) {
        String[] parts = str.split(",");
        JSONArray array = new JSONArray();
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
            numbers[i] = Integer.parseInt(parts[i]);
        for (int number : numbers)
            array.put(number);
        return array;
    }

    /**
     * Reads only the first three dot-separated parts, and fewer parts throw
     * ArrayIndexOutOfBoundsException. The parts are weighted 1000000, 10000 and 100, so the second
     * and third parts must stay below 100 to keep their slots; devVer adds to the last. For
     * example, 3.2.0 gives 3020000.
     */
    private long computeVersionCode(String version, int devVer) {
        String[] s = version.split("\\.");
        int basic = Integer.parseInt(s[0]);
        int first = Integer.parseInt(s[1]);
        int second = Integer.parseInt(s[2]);
        return basic * 1000000 + first * 10000 + second * 100 + devVer;
    }
}
