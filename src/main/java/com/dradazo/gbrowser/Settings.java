package com.dradazo.gbrowser;

import com.dradazo.gbrowser.Utils.cryptor.MD5Generator;

/**
 * Deployment settings: the base URLs of the project-info API and the app-log API, the public-IP
 * lookup, and the secret of the page validation header. Here they point at the stand-in servers of stubs/ on this machine.
 */
public class Settings {

    private static final String API_URL = "http://localhost:18083/api/project_info.php";
    private static final String APP_LOG_API_URL = "http://localhost:18083";
    private static final String IP_LOOKUP_URL = "http://localhost:18083/checkip";
    private static final String VALIDATION_SECRET = "YOUR_VALIDATION_SECRET";
    private static final String VALIDATION_TIMEZONE = "Asia/Taipei";

    public static String getApiUrl() {
        return API_URL;
    }

    public static String getAppLogApiUrl() {
        return APP_LOG_API_URL;
    }

    /** Answers one text line: the address the caller is seen at. */
    public static String getIpLookupUrl() {
        return IP_LOOKUP_URL;
    }

    /**
     * The first five characters name the validation header, the rest is its expected value.
     */
    public static String generateValidationData(String projectName) {
        return new MD5Generator(VALIDATION_SECRET, projectName).generate(VALIDATION_TIMEZONE);
    }
}
