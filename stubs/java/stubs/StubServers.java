/*
 * Stand-ins, on this machine only, for the servers that the app talks to: two CDNs that serve the
 * encrypted auth-server list, the auth server (HTTPS: DeviceLogin, GetPortalDomain,
 * InvalidDomainNotify), the portal with its health checks, the project-info and app-log APIs, and
 * the public-IP lookup, which answers the address it sees the caller at.
 * Each does the work from what it is sent, with the deployment values of the app's own code.
 * Start from the command line with `java -cp <class path> stubs.StubServers`, from the start and
 * from tests with new StubServers().start().
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StubServers implements AutoCloseable {

    public static final int CDN_PORT = 18080;
    public static final int SECOND_CDN_PORT = 18081;
    public static final int PORTAL_PORT = 18082;
    public static final int API_PORT = 18083;
    public static final int AUTH_PORT = 18443;
    public static final String PORTAL_URL = "http://localhost:" + PORTAL_PORT;
    public static final String AUTH_URL = "https://localhost:" + AUTH_PORT;
    public static final String CDN_FILE = "/app_auth.txt";
    public static final String PROJECT_NAME = "gbrowser";

    /* Deployment values, the same as in HybridApi.initStringFromGradle and AppLogApi. */
    private static final String CDN_KEY = "YOUR_AES_KEY_001";
    private static final String CDN_IV = "YOUR_AES_IV_0001";
    private static final String TOKEN_KEY = "YOUR_AES_KEY_002";
    private static final String TOKEN_IV = "YOUR_AES_IV_0002";
    private static final String DOMAIN_KEY = "YOUR_AES_KEY_001";
    private static final String DOMAIN_IV = "YOUR_AES_IV_0001";
    private static final String MD5_KEY = "YOUR_MD5_KEY";
    private static final String MD5_SALT = "YOUR_MD5_SALT";
    private static final String MD5_TIMEZONE = "GMT-4";
    private static final String APP_MAPPING_CODE = "ear";
    private static final String SIGN_SECRET = "YOUR_APP_LOG_SIGN_SECRET";
    private static final long LOGIN_MAX_SKEW_SECONDS = 300;
    private static final long JWT_LIFETIME_SECONDS = 3600;
    private static final String KEY_STORE = "stubs/tls/localhost.p12";
    private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();

    /* Set before start(). */
    public final Set<Integer> liveCdnPorts = new HashSet<>(Arrays.asList(CDN_PORT, SECOND_CDN_PORT));
    /** The auth servers that the CDN file lists, in order. */
    public final List<String> authUrls = new ArrayList<>(Arrays.asList(AUTH_URL));
    public final List<String> domains = new ArrayList<>(Arrays.asList(PORTAL_URL));
    /** Portal sites (path prefixes, such as "/down") whose health checks fail with 503. */
    public final Set<String> downSites = ConcurrentHashMap.newKeySet();
    public final Map<String, JsonObject> projects = new ConcurrentHashMap<>();
    public String appVersion = "3.2.0";
    public String appUrl = "";
    public boolean appForceUpdate = false;
    /** The project-info API's time zone: its tokens are for its own today. */
    public TimeZone timeZone = TimeZone.getDefault();

    /* What the servers were sent. */
    public final List<JsonObject> invalidDomainReports = new CopyOnWriteArrayList<>();
    public final List<JsonObject> hijackLogs = new CopyOnWriteArrayList<>();

    private final byte[] jwtSecret = new byte[32];
    private final Set<String> logTokens = ConcurrentHashMap.newKeySet();
    private final List<HttpServer> servers = new ArrayList<>();
    private ServerSocket portalSocket;

    public StubServers() {
        new SecureRandom().nextBytes(jwtSecret);
        JsonObject project = new JsonObject();
        project.addProperty("projectname", PROJECT_NAME);
        project.addProperty("url", PORTAL_URL);
        project.addProperty("website", PORTAL_URL);
        project.addProperty("port", String.valueOf(PORTAL_PORT));
        project.addProperty("timeout", "300");
        project.addProperty("customer_service_url", PORTAL_URL + "/service");
        project.addProperty("customized_style", "{\"direction\":\"portrait\",\"app_music\":\"all\",\"app_caveat\":1}");
        project.addProperty("app_update", "");
        projects.put(PROJECT_NAME, project);
    }

    public static void main(String[] args) throws Exception {
        StubServers stubs = new StubServers().start();
        Runtime.getRuntime().addShutdownHook(new Thread(stubs::close));
        System.out.println("CDNs on " + CDN_PORT + " and " + SECOND_CDN_PORT + ", auth " + AUTH_URL
                + ", portal " + PORTAL_URL + ", APIs on " + API_PORT + "; Ctrl-C stops them");
        Thread.currentThread().join();
    }

    public StubServers start() throws Exception {
        for (int port : liveCdnPorts) {
            HttpServer cdn = HttpServer.create(local(port), 0);
            cdn.createContext(CDN_FILE, exchange -> send(exchange, 200, "text/plain", cdnFile()));
            servers.add(cdn);
        }
        HttpsServer auth = HttpsServer.create(local(AUTH_PORT), 0);
        auth.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        auth.createContext("/api/v1/User/DeviceLogin", json(this::deviceLogin));
        auth.createContext("/api/v1/Domain/GetPortalDomain", json(this::getPortalDomain));
        auth.createContext("/api/v2/Domain/InvalidDomainNotify", json(this::invalidDomainNotify));
        servers.add(auth);
        HttpServer api = HttpServer.create(local(API_PORT), 0);
        api.createContext("/api/project_info.php", json(this::projectInfo));
        api.createContext("/api/sign.php", json(this::sign));
        api.createContext("/api/save_hijack_log.php", json(this::saveHijackLog));
        // Every caller here connects over loopback, so this answers a loopback address, whereas a
        // public-IP lookup on the internet answers the caller's public address.
        api.createContext("/checkip", exchange -> send(exchange, 200, "text/plain",
                exchange.getRemoteAddress().getAddress().getHostAddress() + "\n"));
        servers.add(api);
        for (HttpServer server : servers) {
            server.start();
        }
        portalSocket = new ServerSocket();
        portalSocket.setReuseAddress(true);
        portalSocket.bind(local(PORTAL_PORT));
        Thread portal = new Thread(this::servePortal, "stub-portal");
        portal.setDaemon(true);
        portal.start();
        return this;
    }

    @Override
    public void close() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        try {
            if (portalSocket != null) {
                portalSocket.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** Makes this process's HTTPS connections trust the auth stand-in's certificate. */
    public static void trustStubCertificate() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trust.init(loadKeyStore());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /* ---------- CDN ---------- */

    /** One line: the auth-server list, AES/CBC without padding (blank-filled), in Base64. */
    private String cdnFile() throws IOException {
        String plain = "{\"AppAuth\":\"" + String.join(",", authUrls) + "\",\"Time\":" + System.currentTimeMillis() / 1000 + "}";
        try {
            return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding",
                    CDN_KEY, CDN_IV, blankFill(plain).getBytes(StandardCharsets.UTF_8))) + "\n";
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /* ---------- auth server ---------- */

    private Reply deviceLogin(HttpExchange exchange, JsonObject body) throws Exception {
        byte[] token = Base64.getMimeDecoder().decode(body.get("Token").getAsString());
        JsonObject login = JsonParser.parseString(new String(aes(Cipher.DECRYPT_MODE,
                "AES/CBC/PKCS5Padding", TOKEN_KEY, TOKEN_IV, token), StandardCharsets.UTF_8)).getAsJsonObject();
        String appCode = login.get("AppCode").getAsString();
        String prefix = APP_MAPPING_CODE + "-";
        if (!appCode.startsWith(prefix)
                || Math.abs(now() - Long.parseLong(appCode.substring(prefix.length()))) > LOGIN_MAX_SKEW_SECONDS) {
            return Reply.error(401, "AppCode refused");
        }
        JsonObject result = new JsonObject();
        result.addProperty("JwtToken", issueJwt(APP_MAPPING_CODE));
        return Reply.result(result);
    }

    private Reply getPortalDomain(HttpExchange exchange, JsonObject body) throws Exception {
        if (!validJwt(exchange)) {
            return Reply.error(401, "JWT refused");
        }
        if (!APP_MAPPING_CODE.equals(body.get("AppMappingCode").getAsString())) {
            return Reply.error(404, "unknown AppMappingCode");
        }
        JsonArray list = new JsonArray();
        for (String domain : domains) {
            JsonObject item = new JsonObject();
            item.addProperty("Domain", Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE,
                    "AES/CBC/NoPadding", DOMAIN_KEY, DOMAIN_IV, blankFill(domain).getBytes(StandardCharsets.UTF_8))));
            list.add(item);
        }
        JsonObject result = new JsonObject();
        result.add("DomainList", list);
        result.addProperty("AppForceUpdate", appForceUpdate);
        result.addProperty("AppVersion", appVersion);
        result.addProperty("AppUrl", appUrl);
        return Reply.result(result);
    }

    private Reply invalidDomainNotify(HttpExchange exchange, JsonObject body) throws Exception {
        if (!validJwt(exchange)) {
            return Reply.error(401, "JWT refused");
        }
        invalidDomainReports.add(body);
        JsonObject result = new JsonObject();
        result.addProperty("Recorded", body.getAsJsonArray("InvalidInfos").size());
        return Reply.result(result);
    }

    private String issueJwt(String subject) throws Exception {
        String header = base64Url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload = base64Url(("{\"sub\":\"" + subject + "\",\"exp\":" + (now() + JWT_LIFETIME_SECONDS) + "}")
                .getBytes(StandardCharsets.UTF_8));
        return header + "." + payload + "." + base64Url(hmac(header + "." + payload));
    }

    private boolean validJwt(HttpExchange exchange) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        String[] parts = authorization.substring("Bearer ".length()).split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(
                base64Url(hmac(parts[0] + "." + parts[1])).getBytes(StandardCharsets.UTF_8),
                parts[2].getBytes(StandardCharsets.UTF_8))) {
            return false;
        }
        JsonObject payload = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]),
                StandardCharsets.UTF_8)).getAsJsonObject();
        return payload.get("exp").getAsLong() > now();
    }

    private byte[] hmac(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(jwtSecret, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /* ---------- portal ---------- */

    /*
     * The portal writes its responses itself rather than through the JDK's HttpServer: that server
     * folds header names to "X-android-response-source", and the JVM's HttpURLConnection looks
     * names up case-sensitively (Android's does not). It also sends X-Android-Response-Source with
     * its real status, a header that Android's own HTTP stack adds to every response and that the
     * app's health check reads; the JVM's stack does not add it.
     */
    private void servePortal() {
        while (!portalSocket.isClosed()) {
            try (Socket socket = portalSocket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String requestLine = in.readLine();
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    // headers are not needed
                }
                if (requestLine == null) {
                    continue;
                }
                String path = requestLine.split(" ")[1];
                socket.getOutputStream().write(portalResponse(path).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                if (!portalSocket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private String portalResponse(String path) {
        String portalApiCheck = "/be/portalapi/Home/HealthCheck";
        String homeCheck = "/Home/HealthCheck";
        boolean portalApi = path.endsWith(portalApiCheck);
        boolean healthCheck = portalApi || path.endsWith(homeCheck);
        String site = healthCheck ? path.substring(0, path.length() - (portalApi ? portalApiCheck : homeCheck).length()) : "";
        int status = healthCheck && downSites.contains(site) ? 503 : 200;
        String body = healthCheck ? (status == 200 ? "OK" : "Service Unavailable")
                : "<html><body><h1>Portal</h1><p>" + path + "</p></body></html>";
        StringBuilder response = new StringBuilder("HTTP/1.1 ").append(status)
                .append(status == 200 ? " OK" : " Service Unavailable").append("\r\n")
                .append("X-Android-Response-Source: NETWORK ").append(status).append("\r\n")
                .append("Content-Type: ").append(healthCheck ? "text/plain" : "text/html").append("; charset=utf-8\r\n")
                .append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n")
                .append("Connection: close\r\n");
        if (portalApi && status == 200) {
            String md5 = md5Header();
            response.append(md5, 0, 5).append(": ").append(md5.substring(5)).append("\r\n");
        }
        return response.append("\r\n").append(body).toString();
    }

    /** The validation header, as the app's MD5Generator makes it for this hour. */
    private static String md5Header() {
        SimpleDateFormat hour = new SimpleDateFormat("HH");
        hour.setTimeZone(TimeZone.getTimeZone(MD5_TIMEZONE));
        return md5(MD5_SALT + Integer.parseInt(hour.format(new Date())) + MD5_KEY);
    }

    /* ---------- project-info and app-log APIs ---------- */

    private Reply projectInfo(HttpExchange exchange, JsonObject body) throws Exception {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String token = query.getOrDefault("token", "");
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        day.setTimeZone(timeZone);
        String today = day.format(new Date());
        if (token.length() != 43 || !token.substring(3).equals(hex(MessageDigest.getInstance("SHA-1")
                .digest(today.getBytes(StandardCharsets.UTF_8))))) {
            return Reply.error(403, "invalid token");
        }
        JsonObject project = projects.get(query.getOrDefault("p", ""));
        return project == null ? Reply.error(404, "unknown project") : new Reply(200, project);
    }

    private Reply sign(HttpExchange exchange, JsonObject body) {
        String projectName = body.get("project_name").getAsString();
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        if (!md5(projectName + SIGN_SECRET + day.format(new Date())).equals(body.get("key").getAsString())) {
            return Reply.error(403, "invalid key");
        }
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        String token = hex(random);
        logTokens.add(token);
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        return Reply.data(data);
    }

    private Reply saveHijackLog(HttpExchange exchange, JsonObject body) {
        if (!body.has("token") || !logTokens.contains(body.get("token").getAsString())) {
            return Reply.error(403, "invalid token");
        }
        hijackLogs.add(body);
        JsonObject data = new JsonObject();
        data.addProperty("id", hijackLogs.size());
        return Reply.data(data);
    }

    /* ---------- plumbing ---------- */

    private interface JsonHandler {
        Reply handle(HttpExchange exchange, JsonObject body) throws Exception;
    }

    private static final class Reply {
        final int status;
        final JsonObject body;

        Reply(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }

        static Reply result(JsonObject result) {
            JsonObject body = new JsonObject();
            body.add("Result", result);
            return new Reply(200, body);
        }

        static Reply data(JsonObject data) {
            JsonObject body = new JsonObject();
            body.add("data", data);
            return new Reply(200, body);
        }

        static Reply error(int status, String message) {
            JsonObject body = new JsonObject();
            body.addProperty("error", message);
            return new Reply(status, body);
        }
    }

    private static HttpHandler json(JsonHandler handler) {
        return exchange -> {
            Reply reply;
            try (InputStream in = exchange.getRequestBody()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                reply = handler.handle(exchange, text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject());
            } catch (Exception e) {
                reply = Reply.error(400, "bad request: " + e);
            }
            send(exchange, reply.status, "application/json", reply.body.toString());
        };
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static InetSocketAddress local(int port) {
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
    }

    private static KeyStore loadKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        return keyStore;
    }

    private static SSLContext serverContext() throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(loadKeyStore(), KEY_STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static byte[] aes(int mode, String transformation, String key, String iv, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation, "SunJCE");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher.doFinal(input);
    }

    /** Fills with blanks to whole AES blocks, for the unpadded CBC that the app decrypts. */
    private static String blankFill(String text) {
        StringBuilder filled = new StringBuilder(text);
        while (filled.toString().getBytes(StandardCharsets.UTF_8).length % 16 != 0) {
            filled.append(' ');
        }
        return filled.toString();
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
