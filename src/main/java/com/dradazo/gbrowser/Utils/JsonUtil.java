/*
 * Maps the project-info API's JSON reply onto the ProjectInfo model in one call.
 */
package com.dradazo.gbrowser.Utils;

import com.dradazo.gbrowser.models.ProjectInfo;

import org.json.JSONObject;

public class JsonUtil {

    /**
     * Builds a ProjectInfo from the project-info JSON (snake_case keys); a missing text is "" and a
     * missing number 0.
     */
    public static ProjectInfo convertProjectInfo(JSONObject json) {
        // Arguments go by position, so their order must follow the ProjectInfo constructor's;
        // org.json's optInt also reads a numeric string, so "timeout": "30" gives 30 and "abc"
        // gives 0.
        return new ProjectInfo(
                json.optString("projectname"),
                json.optString("url"),
                json.optInt("timeout"),
                json.optInt("port"),
                json.optString("website"),
                json.optString("type"),
                json.optString("customized_style"),
                json.optString("app_update"),
                json.optString("app_push_message"),
                json.optString("customer_service_url"),
                json.optString("error_record"),
                json.optString("loading_url"),
                json.optString("loading_url_sha1"),
                json.optInt("error_code"),
                json.optString("error_message"));
    }
}
