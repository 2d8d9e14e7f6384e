// A host-side stand-in that is not part of the app: the iNet cloud service as a small HTTP server
// on 127.0.0.1. It issues OAuth2 tokens (password and refresh_token grants), checks Bearer tokens
// on /api/ calls and keeps what the app uploads so a run can read it back. Started by tests and the
// start program.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class InetStandInServer implements AutoCloseable {

    private static final long ACCESS_TOKEN_LIFETIME_SECONDS = 3600;
    private static final String TOKEN_PATH = "/oauth2/endpoint/iNet/token";
    private static final String JSON = "application/json";

    private final String clientId;
    private final String clientSecret;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();

    /** Guards users, accessTokens, refreshTokens, createdLogs and the two switches. */
    private final Object lock = new Object();
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, AccessTokenInfo> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Set<Integer> createdLogs = new HashSet<>();
    private final AtomicInteger nextLogNumber = new AtomicInteger(1);
    private boolean omitLogLocation;
    private boolean refuseLogBodies;

    private final List<String> instrumentUploads = Collections.synchronizedList(new ArrayList<>());
    private final List<String> registrations = Collections.synchronizedList(new ArrayList<>());
    private final List<String> logComments = Collections.synchronizedList(new ArrayList<>());
    private final List<byte[]> logBodies = Collections.synchronizedList(new ArrayList<>());
    private final List<String> grantTypes = Collections.synchronizedList(new ArrayList<>());

    private static final class AccessTokenInfo {
        final String userId;
        final long issuedAtNanos = System.nanoTime();
        boolean expired;

        AccessTokenInfo(String userId) {
            this.userId = userId;
        }
    }

    /** Starts the server on a free port of 127.0.0.1; clientId/clientSecret are the accepted client. */
    public InetStandInServer(String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        AtomicInteger threadCount = new AtomicInteger();
        this.executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "inet-stand-in-" + threadCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        this.server.createContext("/", this::handle);
        this.server.setExecutor(executor);
        this.server.start();
    }

    /** The base URL, e.g. http://127.0.0.1:45678 (no trailing slash). */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds a user, or changes the password of an existing one. */
    public void addUser(String userId, String password) {
        synchronized (lock) {
            users.put(userId, password);
        }
    }

    /** Removes a user; its tokens stop working. */
    public void removeUser(String userId) {
        synchronized (lock) {
            users.remove(userId);
        }
    }

    /** Every access token issued so far counts as expired from now on; refresh tokens stay valid. */
    public void expireAccessTokens() {
        synchronized (lock) {
            for (AccessTokenInfo info : accessTokens.values()) {
                info.expired = true;
            }
        }
    }

    /** When true, the answer to a log comment carries no Location header. */
    public void omitLogLocation(boolean omit) {
        synchronized (lock) {
            omitLogLocation = omit;
        }
    }

    /** When true, log body uploads are answered with 403. */
    public void refuseLogBodies(boolean refuse) {
        synchronized (lock) {
            refuseLogBodies = refuse;
        }
    }

    /** The JSON bodies of instrument uploads, in arrival order. */
    public List<String> getInstrumentUploads() {
        return copyOf(instrumentUploads);
    }

    /** The serial numbers of instrument registrations, in arrival order. */
    public List<String> getRegistrations() {
        return copyOf(registrations);
    }

    /** The "comment" text of each log comment, in arrival order ("" when the comment was absent). */
    public List<String> getLogComments() {
        return copyOf(logComments);
    }

    /** The bytes of each accepted log body upload, in arrival order. */
    public List<byte[]> getLogBodies() {
        List<byte[]> copy = new ArrayList<>();
        synchronized (logBodies) {
            for (byte[] body : logBodies) {
                copy.add(body.clone());
            }
        }
        return copy;
    }

    /** The grant_type of each token request, in arrival order ("" when missing). */
    public List<String> getGrantTypes() {
        return copyOf(grantTypes);
    }

    /** Stops the server. */
    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static <T> List<T> copyOf(List<T> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    // ---- request handling ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getRawPath();
            if (path.equals(TOKEN_PATH)) {
                handleToken(exchange, body);
            } else if (path.startsWith("/api/")) {
                handleApi(exchange, path, body);
            } else {
                sendApiError(exchange, 404, "Not Found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            try {
                sendApiError(exchange, 500, "Internal Server Error");
            } catch (IOException ignored) {
                // The answer was already under way; closing the exchange ends it.
            }
        } finally {
            exchange.close();
        }
    }

    private void handleToken(HttpExchange exchange, byte[] body) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Allow", "POST");
            sendOAuthError(exchange, 405, "invalid_request", "method_not_allowed");
            return;
        }
        Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
        String grantType = form.get("grant_type");
        grantTypes.add(grantType == null ? "" : grantType);

        if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
            sendOAuthError(exchange, 401, "invalid_client", "invalid_client_credentials");
            return;
        }
        if ("password".equals(grantType)) {
            String userId = form.get("username");
            String password = form.get("password");
            String issued = null;
            synchronized (lock) {
                if (userId != null && password != null && password.equals(users.get(userId))) {
                    issued = issueTokens(userId);
                }
            }
            if (issued == null) {
                sendOAuthError(exchange, 400, "invalid_grant", "invalid_resource_owner_credential");
            } else {
                send(exchange, 200, JSON, issued.getBytes(StandardCharsets.UTF_8));
            }
        } else if ("refresh_token".equals(grantType)) {
            String refreshToken = form.get("refresh_token");
            String issued = null;
            synchronized (lock) {
                String userId = refreshToken == null ? null : refreshTokens.remove(refreshToken);
                if (userId != null && users.containsKey(userId)) {
                    issued = issueTokens(userId);
                }
            }
            if (issued == null) {
                sendOAuthError(exchange, 400, "invalid_grant", "invalid_refresh_token");
            } else {
                send(exchange, 200, JSON, issued.getBytes(StandardCharsets.UTF_8));
            }
        } else {
            sendOAuthError(exchange, 400, "unsupported_grant_type",
                    grantType == null ? "missing_grant_type" : "unsupported_grant_type " + grantType);
        }
    }

    /** Creates a new access and refresh token for the user; returns the JSON answer. Holds lock. */
    private String issueTokens(String userId) {
        String accessToken = newToken();
        String refreshToken = newToken();
        accessTokens.put(accessToken, new AccessTokenInfo(userId));
        refreshTokens.put(refreshToken, userId);
        JsonObject json = new JsonObject();
        json.addProperty("access_token", accessToken);
        json.addProperty("refresh_token", refreshToken);
        json.addProperty("token_type", "bearer");
        json.addProperty("expires_in", String.valueOf(ACCESS_TOKEN_LIFETIME_SECONDS));
        return gson.toJson(json);
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }

    private boolean isAuthorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null) {
            return false;
        }
        String value = header.trim();
        int space = value.indexOf(' ');
        if (space < 0 || !value.substring(0, space).equalsIgnoreCase("Bearer")) {
            return false;
        }
        String token = value.substring(space + 1).trim();
        synchronized (lock) {
            AccessTokenInfo info = accessTokens.get(token);
            if (info == null || info.expired || !users.containsKey(info.userId)) {
                return false;
            }
            long ageSeconds = (System.nanoTime() - info.issuedAtNanos) / 1_000_000_000L;
            return ageSeconds < ACCESS_TOKEN_LIFETIME_SECONDS;
        }
    }

    private void handleApi(HttpExchange exchange, String rawPath, byte[] body) throws IOException {
        if (!isAuthorized(exchange)) {
            send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String[] segments = rawPath.substring("/api/".length()).split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            segments[i] = URLDecoder.decode(segments[i], StandardCharsets.UTF_8);
        }
        String method = exchange.getRequestMethod();

        if (segments.length == 1 && segments[0].equals("instruments")) {
            if (requirePost(exchange, method)) {
                instrumentUploads.add(new String(body, StandardCharsets.UTF_8));
                send(exchange, 201, null, null);
            }
        } else if (segments.length == 3 && segments[0].equals("instruments")
                && !segments[1].isEmpty() && segments[2].equals("registration")) {
            if (requirePost(exchange, method)) {
                registrations.add(segments[1]);
                send(exchange, 204, null, null);
            }
        } else if (segments.length == 1 && segments[0].equals("logs")) {
            if (requirePost(exchange, method)) {
                handleLogComment(exchange, body);
            }
        } else if (segments.length == 3 && segments[0].equals("logs") && segments[2].equals("body")) {
            if (requirePost(exchange, method)) {
                handleLogBody(exchange, segments[1], body);
            }
        } else {
            sendApiError(exchange, 404, "Not Found");
        }
    }

    private boolean requirePost(HttpExchange exchange, String method) throws IOException {
        if ("POST".equals(method)) {
            return true;
        }
        exchange.getResponseHeaders().set("Allow", "POST");
        sendApiError(exchange, 405, "Method Not Allowed");
        return false;
    }

    private void handleLogComment(HttpExchange exchange, byte[] body) throws IOException {
        String comment;
        try {
            JsonObject json = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
            if (json == null) {
                sendApiError(exchange, 400, "Bad Request");
                return;
            }
            JsonElement element = json.get("comment");
            comment = element == null || element.isJsonNull() ? "" : element.getAsString();
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            sendApiError(exchange, 400, "Bad Request");
            return;
        }
        int logNumber = nextLogNumber.getAndIncrement();
        boolean omit;
        synchronized (lock) {
            createdLogs.add(logNumber);
            omit = omitLogLocation;
        }
        logComments.add(comment);
        if (!omit) {
            exchange.getResponseHeaders().set("Location", getUrl() + "/api/logs/" + logNumber + "/body");
        }
        send(exchange, 201, null, null);
    }

    private void handleLogBody(HttpExchange exchange, String logId, byte[] body) throws IOException {
        boolean refuse;
        boolean known;
        synchronized (lock) {
            refuse = refuseLogBodies;
            known = isNumber(logId) && createdLogs.contains(Integer.valueOf(logId));
        }
        if (refuse) {
            sendApiError(exchange, 403, "Forbidden");
        } else if (!known) {
            sendApiError(exchange, 404, "Not Found");
        } else {
            logBodies.add(body);
            send(exchange, 204, null, null);
        }
    }

    private static boolean isNumber(String text) {
        if (text.isEmpty() || text.length() > 9) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    // ---- helpers ----

    private void sendOAuthError(HttpExchange exchange, int code, String error, String description)
            throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("error", error);
        json.addProperty("error_description", description);
        send(exchange, code, JSON, gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    /** An iNet API error body: {"statusCode": "404", "reason": "Not Found"}. */
    private void sendApiError(HttpExchange exchange, int code, String reason) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("statusCode", String.valueOf(code));
        json.addProperty("reason", reason);
        send(exchange, code, JSON, gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body)
            throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        if (body == null || body.length == 0) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        if (text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                form.putIfAbsent(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                // A malformed escape: skip the field, as if it was not sent.
            }
        }
        return form;
    }
}
