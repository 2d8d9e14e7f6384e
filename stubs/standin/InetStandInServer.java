// A host-side stand-in that is not part of the app: the iNet cloud service as a small HTTP server
// on 127.0.0.1. It issues OAuth2 tokens (password and refresh_token grants), checks Bearer tokens
// on /api/ calls and keeps what the app uploads so a run can read it back. Started by tests and the
// start program.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every request is read in full and then handled while holding this object's lock, which is the
 * same lock the setters and getters use, so the recorded lists always match the requests answered
 * so far. Only the token path needs no Bearer header. Each successful grant issues a new access
 * and refresh token pair. A refresh token is removed when it is used, so it works only once. A log
 * comment's Location points to /api/logs/<n>/body, where n is that comment's position counting
 * from 1, and a body is accepted only for an n no greater than the number of comments received.
 */
public final class InetStandInServer implements AutoCloseable {
    private static final long TOKEN_LIFETIME_MILLIS = 3600_000L;

    private final String clientId;
    private final String clientSecret;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final SecureRandom random = new SecureRandom();

    // All state below is guarded by this.
    private final Map<String, String> passwords = new HashMap<>();
    /** Access token to its user and the time it stops being valid. */
    private final Map<String, String> tokenUsers = new HashMap<>();
    private final Map<String, Long> tokenExpiry = new HashMap<>();
    /** Unused refresh token to its user. */
    private final Map<String, String> refreshTokens = new HashMap<>();
    private boolean omitLogLocation;
    private boolean refuseLogBodies;
    private final List<String> instrumentUploads = new ArrayList<>();
    private final List<String> registrations = new ArrayList<>();
    private final List<String> logComments = new ArrayList<>();
    private final List<byte[]> logBodies = new ArrayList<>();
    private final List<String> grantTypes = new ArrayList<>();

    /** Starts the server on a free port of 127.0.0.1; it accepts the given OAuth2 client. */
    public InetStandInServer(String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** The base URL, e.g. http://127.0.0.1:45678. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void addUser(String userId, String password) {
        passwords.put(userId, password);
    }

    /** The user can no longer sign in, and its tokens stop working. */
    public synchronized void removeUser(String userId) {
        passwords.remove(userId);
    }

    /** Every access token issued so far is expired from now on; refresh tokens stay valid. */
    public synchronized void expireAccessTokens() {
        tokenExpiry.replaceAll((token, expiry) -> 0L);
    }

    /** When set, the answer to a log comment carries no Location. */
    public synchronized void omitLogLocation(boolean omit) {
        omitLogLocation = omit;
    }

    /** When set, log bodies are refused with 403. */
    public synchronized void refuseLogBodies(boolean refuse) {
        refuseLogBodies = refuse;
    }

    /** The JSON of each instrument upload, in arrival order. */
    public synchronized List<String> getInstrumentUploads() {
        return new ArrayList<>(instrumentUploads);
    }

    /** The serial number of each registration. */
    public synchronized List<String> getRegistrations() {
        return new ArrayList<>(registrations);
    }

    /** The text of each log comment. */
    public synchronized List<String> getLogComments() {
        return new ArrayList<>(logComments);
    }

    /** The bytes of each accepted log body. */
    public synchronized List<byte[]> getLogBodies() {
        return new ArrayList<>(logBodies);
    }

    /** The grant_type of each token request. */
    public synchronized List<String> getGrantTypes() {
        return new ArrayList<>(grantTypes);
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                if (path.equals("/oauth2/endpoint/iNet/token")) {
                    token(exchange, new String(body, StandardCharsets.UTF_8));
                } else if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    send(exchange, 401, "text/plain", "Unauthorized");
                } else if (path.equals("/api/instruments")) {
                    instrumentUploads.add(new String(body, StandardCharsets.UTF_8));
                    send(exchange, 201, null, null);
                } else if (path.matches("/api/instruments/[^/]+/registration")) {
                    registrations.add(path.split("/")[3]);
                    send(exchange, 204, null, null);
                } else if (path.equals("/api/logs")) {
                    logComments.add(new JsonParser().parse(new String(body, StandardCharsets.UTF_8))
                            .getAsJsonObject().get("comment").getAsString());
                    if (!omitLogLocation) {
                        exchange.getResponseHeaders().set("Location",
                                getUrl() + "/api/logs/" + logComments.size() + "/body");
                    }
                    send(exchange, 201, null, null);
                } else if (path.matches("/api/logs/\\d+/body")
                        && Integer.parseInt(path.split("/")[3]) <= logComments.size()) {
                    if (refuseLogBodies) {
                        send(exchange, 403, "application/json", "{\"statusCode\":\"403\",\"reason\":\"Forbidden\"}");
                    } else {
                        logBodies.add(body);
                        send(exchange, 204, null, null);
                    }
                } else {
                    send(exchange, 404, "application/json", "{\"statusCode\":\"404\",\"reason\":\"Not Found\"}");
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** The token endpoint: the password and refresh_token grants. */
    private void token(HttpExchange exchange, String form) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] nameValue = pair.split("=", 2);
            fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        String grantType = fields.getOrDefault("grant_type", "");
        grantTypes.add(grantType);
        if (!clientId.equals(fields.get("client_id")) || !clientSecret.equals(fields.get("client_secret"))) {
            oauthError(exchange, 401, "invalid_client", "invalid_client_credentials");
        } else if (grantType.equals("password")) {
            String userId = fields.get("username");
            if (userId != null && fields.getOrDefault("password", "").equals(passwords.get(userId))) {
                issueTokens(exchange, userId);
            } else {
                oauthError(exchange, 400, "invalid_grant", "invalid_resource_owner_credential");
            }
        } else if (grantType.equals("refresh_token")) {
            String userId = refreshTokens.remove(fields.getOrDefault("refresh_token", ""));
            if (userId != null && passwords.containsKey(userId)) {
                issueTokens(exchange, userId);
            } else {
                oauthError(exchange, 400, "invalid_grant", "invalid_refresh_token");
            }
        } else {
            oauthError(exchange, 400, "unsupported_grant_type", grantType);
        }
    }

    private void issueTokens(HttpExchange exchange, String userId) throws IOException {
        String accessToken = newToken();
        String refreshToken = newToken();
        tokenUsers.put(accessToken, userId);
        tokenExpiry.put(accessToken, System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS);
        refreshTokens.put(refreshToken, userId);
        JsonObject json = new JsonObject();
        json.addProperty("access_token", accessToken);
        json.addProperty("refresh_token", refreshToken);
        json.addProperty("token_type", "bearer");
        json.addProperty("expires_in", String.valueOf(TOKEN_LIFETIME_MILLIS / 1000));
        send(exchange, 200, "application/json", json.toString());
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    /** A known, unexpired access token of a user who still exists, sent as "Bearer <token>". */
    private boolean authorized(String header) {
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return false;
        }
        String token = header.substring(7).trim();
        String userId = tokenUsers.get(token);
        return userId != null && passwords.containsKey(userId) && tokenExpiry.get(token) > System.currentTimeMillis();
    }

    private void oauthError(HttpExchange exchange, int code, String error, String description) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("error", error);
        json.addProperty("error_description", description);
        send(exchange, code, "application/json", json.toString());
    }

    private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
