/*
 * Holds one project's configuration: connection details, feature strings, loading-page data, an
 * error code and message, and a style block that arrives as JSON text. The constructor and
 * setCustomizedStyle both parse that text through convertCustomizedStyle into a private
 * CustomizedStyle, which the four getCustomized accessors read. composeUrlWithDefaultPort rewrites
 * a URL from the stored port, and isDebugMode reads the type field. Setters change fields without
 * any checks.
 */
package com.dradazo.gbrowser.models;

import android.util.Log;

import com.dradazo.gbrowser.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectInfo {

    private final static String TAG = "ProjectInfo";

    private String projectName;
    private String url;
    private int timeout;
    private int port;
    private String website;
    private String type;
    private String appUpdate;
    private String appPushMessage;
    private String errorRecord;
    private String loadingUrl;
    private String loadingUrlSha1;
    /**
     * Not null after construction, because convertCustomizedStyle returns an object from both its
     * parse path and its JSONException path.
     */
    private CustomizedStyle customizedStyle;
    private String customerServiceUrl;
    private int errorCode;
    private String errorMessage;

    /**
     * All arguments but customizedStyle are stored as given; that one is raw JSON text parsed
     * here, so text that fails JSON parsing yields the fallback style instead of throwing.
     */
    public ProjectInfo(String projectName, String url, int timeout, int port, String website,
                       String type, String customizedStyle, String appUpdate, String appPushMessage, String customerServiceUrl,
                       String errorRecord, String loadingUrl, String loadingUrlSha1, int errorCode, String errorMessage) {
        this.projectName = projectName;
        this.url = url;
        this.timeout = timeout;
        this.port = port;
        this.website = website;
        this.type = type;
        this.customizedStyle = convertCustomizedStyle(customizedStyle);
        this.appUpdate = appUpdate;
        this.appPushMessage = appPushMessage;
        this.customerServiceUrl = customerServiceUrl;
        this.errorRecord = errorRecord;
        this.loadingUrl = loadingUrl;
        this.loadingUrlSha1 = loadingUrlSha1;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Missing keys don't fail: optString gives "" and optInt gives 0, while a JSON null read by
     * optString comes back as the text "null", which getAppMusic turns into "". Only a
     * JSONException switches to the fallback of empty strings and caveat -1, so -1 marks a parse
     * failure and 0 a missing app_caveat.
     */
    private CustomizedStyle convertCustomizedStyle(String customizedStyle) {
        CustomizedStyle ret;

        try {
            //Note: some fields may contain UTF-8 invisible non-character
            JSONObject jsonObject = new JSONObject(Utils.removeUTFCharacters(customizedStyle).toString());

            String style = jsonObject.optString("style");
            String direction = jsonObject.optString("direction");
            String appMusic = jsonObject.optString("app_music");
            int appCaveat = jsonObject.optInt("app_caveat");
            Log.d(TAG, "style: " + style + "; direction: " + direction + "; appMusic: " + appMusic +
                    "; appCaveat: " + appCaveat);

            ret = new CustomizedStyle(style, direction, appMusic, appCaveat);
        } catch (JSONException e) {
            ret = new CustomizedStyle("", "", "", -1);
            e.printStackTrace();
        }

        return ret;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAppUpdate() {
        return appUpdate;
    }

    public void setAppUpdate(String appUpdate) {
        this.appUpdate = appUpdate;
    }

    public String getAppPushMessage() {
        return appPushMessage;
    }

    public void setAppPushMessage(String appPushMessage) {
        this.appPushMessage = appPushMessage;
    }

    public String getErrorRecord() {
        return errorRecord;
    }

    public void setErrorRecord(String errorRecord) {
        this.errorRecord = errorRecord;
    }

    public String getLoadingUrl() {
        return loadingUrl;
    }

    public void setLoadingUrl(String loadingUrl) {
        this.loadingUrl = loadingUrl;
    }

    public String getLoadingUrlSha1() {
        return loadingUrlSha1;
    }

    public void setLoadingUrlSha1(String loadingUrlSha1) {
        this.loadingUrlSha1 = loadingUrlSha1;
    }

    /**
     * Case-insensitive match on the whole string, so "Debug" and "DEBUG" count; a null type gives
     * false.
     */
    public boolean isDebugMode() {
        return type != null && type.toLowerCase().contentEquals("debug");
    }

    public String getCustomerServiceUrl() {
        return customerServiceUrl;
    }

    public void setCustomerServiceUrl(String customerServiceUrl) {
        this.customerServiceUrl = customerServiceUrl;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getCustomizedStyle() {
        return customizedStyle.getStyle();
    }

    public String getCustomizedDirection() {
        return customizedStyle.getDirection();
    }

    public String getCustomizedAppMusic() {
        return customizedStyle.getAppMusic();
    }

    public int getCustomizedAppCaveat() {
        return customizedStyle.getAppCaveat();
    }

    /**
     * Reparses the whole JSON text, so all four style values are replaced together, and a parse
     * failure resets all of them to the fallback.
     */
    public void setCustomizedStyle(String customizedStyle) {
        this.customizedStyle = convertCustomizedStyle(customizedStyle);
    }

    public String getHomeUrl() {
        return this.url;
    }

    public String composeUrlWithDefaultPort(String url) {
        Log.d(TAG, "composeUrlWithDefaultPort >>>Begin<<<");
        if (this.port > 1) {
            String _url = url.replaceAll("^((http://)|(https://))", "");
            Log.d(TAG, "inputUrl:" + _url);
            String[] hostAndPort = _url.split(":");

            switch (this.port) {
                case 80:
                    _url = String.format("http://%s", hostAndPort[0]);
                    break;
                case 443:
                    _url = String.format("https://%s", hostAndPort[0]);
                    break;
                default:
                    // Any other port gets http, whatever scheme the input had.
                    _url = String.format("http://%s:%d", hostAndPort[0], port);
                    break;
            }

            url = _url;
        }
        Log.d(TAG, "composeUrlWithDefaultPort <<<End>>>");
        return url;
    }

    /**
     * Inner holder of the four parsed style values, created by convertCustomizedStyle.
     */
    private class CustomizedStyle {
        private String style;
        private String direction;
        private String appMusic;
        private int appCaveat;

        public CustomizedStyle(String style, String direction, String appMusic, int appCaveat) {
            this.style = style;
            this.direction = direction;
            this.appMusic = appMusic;
            this.appCaveat = appCaveat;
        }

        public String getStyle() {
            return style;
        }

        public void setStyle(String style) {
            this.style = style;
        }

        public String getDirection() {
            return direction;
        }

        public void setDirection(String direction) {
            this.direction = direction;
        }

        /**
         * appMusic must be non-null here, which holds for values from convertCustomizedStyle;
         * other strings, including "", pass through unchanged.
         */
        public String getAppMusic() {
            if (appMusic.equals("null"))
                return "";
            else
                return appMusic;
        }

        public void setAppMusic(String appMusic) {
            this.appMusic = appMusic;
        }

        public int getAppCaveat() {
            return appCaveat;
        }

        public void setAppCaveat(int appCaveat) {
            this.appCaveat = appCaveat;
        }
    }
}
