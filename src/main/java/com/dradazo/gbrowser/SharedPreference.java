package com.dradazo.gbrowser;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the CDN list, the index of the CDN in use and what the domain search learnt.
 */
public class SharedPreference {

    private static final String PREFS_NAME = "gbrowser_cdn";
    private static final String CDN_ARRAY = "cdn_array";
    private static final String CDN_INDEX = "cdn_index";
    private static final String CDN_DATA = "cdn_data";
    private static final String APP_URL = "app_url";
    private static final String LATEST_VERSION = "latest_version";

    private final SharedPreferences preferences;

    public SharedPreference(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the comma-separated CDN list and starts at its first entry.
     */
    public void generateCDNArray(String cdnUrls) {
        preferences.edit().putString(CDN_ARRAY, cdnUrls).putInt(CDN_INDEX, 0).apply();
    }

    private String[] getCDNArray() {
        String cdnUrls = preferences.getString(CDN_ARRAY, null);
        return cdnUrls == null ? new String[0] : cdnUrls.split(",");
    }

    /**
     * Null until a CDN list is stored.
     */
    public String getCurrentCDN() {
        String[] cdnArray = getCDNArray();
        int index = preferences.getInt(CDN_INDEX, 0);
        return index < cdnArray.length ? cdnArray[index].trim() : null;
    }

    public int getLengthCDN() {
        return getCDNArray().length;
    }

    /**
     * Moves to the next CDN, wrapping round, so a search that began at a stored index reaches all.
     */
    public void nextCDNIndex() {
        int length = getLengthCDN();
        if (length > 0) {
            preferences.edit().putInt(CDN_INDEX, (preferences.getInt(CDN_INDEX, 0) + 1) % length).apply();
        }
    }

    public void setCDNData(String cdnData) {
        preferences.edit().putString(CDN_DATA, cdnData).apply();
    }

    public void setAppUrl(String appUrl) {
        preferences.edit().putString(APP_URL, appUrl).apply();
    }

    public void setLatestVersion(String latestVersion) {
        preferences.edit().putString(LATEST_VERSION, latestVersion).apply();
    }

    public void clearData() {
        preferences.edit().clear().apply();
    }
}
