// Stand-in for the bank's servers, which can't be reached from here: the online banking host
// (BuildConfig.spa_url, https://online.cu.example: /auth/widget, /auth/push/response) and the widget gateway
// (https://bank.example: /gateway/web/native-app-agent/widgets/quick-balance). One HTTPS listener on
// 127.0.0.1:443 serves both; a JVM hosts file points the two names here and the build's keytool
// certificate (target/bank.p12, the javax.net.ssl.trustStore of the test JVM) is its key (see
// README). Members and accounts come from stubs/bank-data.json. Enrolment, which the bank's web page
// does after widgetAuthEnroll(...), is enroll(...).
package com.jalretia.standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BankServer {

    public static final String QUICK_BALANCE_PATH = "/gateway/web/native-app-agent/widgets/quick-balance";
    public static final String WIDGET_AUTH_PATH = "/auth/widget";
    public static final String PUSH_AUTH_PATH = "/auth/push/response";
    private static final String[] PUSH_AUTH_FIELDS = {"deviceId", "sessionId", "userId", "eventType", "transactionId", "nonce", "response", "timestamp"};

    private static final class Enrollment {
        final PublicKey publicKey;
        final String authToken;
        final String memberId;

        Enrollment(PublicKey publicKey, String authToken, String memberId) {
            this.publicKey = publicKey;
            this.authToken = authToken;
            this.memberId = memberId;
        }
    }

    private final HttpsServer server;
    private final JsonObject members;
    private final byte[] jwtKey = new byte[32];
    private final Map<String, Enrollment> enrollments = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> pushAuthAnswers = new ConcurrentHashMap<>();
    private static final long ACCESS_TOKEN_SECONDS = 3600;

    private BankServer(HttpsServer server, JsonObject members) {
        this.server = server;
        this.members = members;
        new SecureRandom().nextBytes(jwtKey);
    }

    /** Listens on 127.0.0.1:443 with the key of the JVM's trust store (the build's certificate). */
    public static BankServer start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/bank.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        JsonObject members = JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get(System.getProperty("bank.data", "stubs/bank-data.json"))), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("members");

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newFixedThreadPool(4));
        BankServer bank = new BankServer(https, members);
        https.createContext("/", bank::handle);
        https.start();
        return bank;
    }

    public void stop() {
        server.stop(0);
    }

    /** What the bank's web page does after widgetAuthEnroll(deviceId, pem). */
    public void enroll(String deviceId, String publicKeyPem, String authToken, String memberId) throws Exception {
        String base64 = publicKeyPem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
        enrollments.put(deviceId, new Enrollment(key, authToken, memberId));
    }

    /** The push authorisation answer recorded for a session and nonce, or null. */
    public JsonObject pushAuthAnswer(String sessionId, String nonce) {
        return pushAuthAnswers.get(sessionId + "/" + nonce);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject reply;
        int status = 200;
        try {
            JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            String path = exchange.getRequestURI().getPath();
            if (path.equals(WIDGET_AUTH_PATH) && body.has("refreshToken")) {
                reply = refresh(body.get("refreshToken").getAsString());
            } else if (path.equals(WIDGET_AUTH_PATH)) {
                reply = signIn(body.get("authString").getAsString(), body.get("signature").getAsString());
            } else if (path.equals(PUSH_AUTH_PATH)) {
                reply = pushAuth(body);
            } else if (path.equals(QUICK_BALANCE_PATH)) {
                String member = memberOf(exchange.getRequestHeaders().getFirst("authorization"));
                if (member == null) {
                    status = 401;
                    reply = error("invalid_token", "INVALID_ACCESS_TOKEN");
                } else {
                    reply = quickBalance(member);
                }
            } else {
                status = 404;
                reply = error("not_found", path);
            }
        } catch (RuntimeException e) {
            status = 400;
            reply = error("invalid_request", String.valueOf(e.getMessage()));
        }
        byte[] out = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static JsonObject error(String error, String description) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", error);
        reply.addProperty("error_description", description);
        return reply;
    }

    private JsonObject pushAuth(JsonObject answer) {
        for (String field : PUSH_AUTH_FIELDS) {
            if (!answer.has(field) || answer.get(field).getAsString().isEmpty()) {
                return error("invalid_request", "MISSING_" + field.toUpperCase());
            }
        }
        String response = answer.get("response").getAsString();
        if (!response.equals("AUTHORIZE") && !response.equals("DENY")) {
            return error("invalid_request", "INVALID_RESPONSE");
        }
        pushAuthAnswers.put(answer.get("sessionId").getAsString() + "/" + answer.get("nonce").getAsString(), answer);
        JsonObject reply = new JsonObject();
        reply.addProperty("resultCode", "OK");
        return reply;
    }

    private JsonObject signIn(String authString, String signatureHex) {
        JsonObject auth = JsonParser.parseString(authString).getAsJsonObject();
        Enrollment enrollment = enrollments.get(auth.get("deviceId").getAsString());
        if (enrollment == null) {
            return error("invalid_grant", "RECORD_NOT_FOUND");
        }
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(enrollment.publicKey);
            verifier.update(authString.getBytes(StandardCharsets.UTF_8));
            byte[] signature = new byte[signatureHex.length() / 2];
            for (int i = 0; i < signature.length; i++) {
                signature[i] = (byte) Integer.parseInt(signatureHex.substring(2 * i, 2 * i + 2), 16);
            }
            if (!verifier.verify(signature)) {
                return error("invalid_grant", "INVALID_SIGNATURE");
            }
        } catch (Exception e) {
            return error("invalid_grant", "INVALID_SIGNATURE");
        }
        if (!MessageDigest.isEqual(enrollment.authToken.getBytes(StandardCharsets.UTF_8),
                auth.get("authToken").getAsString().getBytes(StandardCharsets.UTF_8))) {
            return error("invalid_grant", "INVALID_AUTHTOKEN");
        }
        return tokens(enrollment.memberId);
    }

    private JsonObject refresh(String refreshToken) {
        String member = refreshTokens.remove(refreshToken);
        return member == null ? error("invalid_grant", "INVALID_REFRESH_TOKEN") : tokens(member);
    }

    private JsonObject tokens(String memberId) {
        String refreshToken = UUID.randomUUID().toString();
        refreshTokens.put(refreshToken, memberId);
        JsonObject reply = new JsonObject();
        reply.addProperty("resultCode", "OK");
        reply.addProperty("access_token", jwt(memberId, System.currentTimeMillis() / 1000 + ACCESS_TOKEN_SECONDS));
        reply.addProperty("refresh_token", refreshToken);
        return reply;
    }

    private String jwt(String subject, long expiresAt) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", subject);
        claims.addProperty("exp", expiresAt);
        String unsigned = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + b64.encodeToString(hmac(unsigned));
    }

    private byte[] hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(jwtKey, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The member of a valid, unexpired bearer token of this server, else null. */
    private String memberOf(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        String[] parts = authorization.substring(7).split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(hmac(parts[0] + "." + parts[1]), Base64.getUrlDecoder().decode(parts[2]))) {
            return null;
        }
        JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        return claims.get("exp").getAsLong() > System.currentTimeMillis() / 1000 ? claims.get("sub").getAsString() : null;
    }

    private JsonObject quickBalance(String memberId) {
        JsonObject member = members.getAsJsonObject(memberId);
        JsonObject reply = new JsonObject();
        if (member == null || member.has("disabled") && member.get("disabled").getAsBoolean()) {
            reply.addProperty("resultCode", "WIDGET_DISABLED");
            return reply;
        }
        reply.addProperty("resultCode", "OK");
        reply.addProperty("refreshMinutes", member.get("refreshMinutes").getAsString());
        reply.add("data", member.getAsJsonArray("accounts").deepCopy());
        return reply;
    }
}
