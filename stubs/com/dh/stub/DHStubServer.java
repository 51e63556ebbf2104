/*
 * Stand-in for the SDK server and the customer-service server (sign-in, billing and customer
 * service are outside services this build cannot have): one small HTTP server on loopback, on a
 * free port, started by the tests. Its answers are computed from what it is sent and from what it
 * issued before: accounts and tokens from the login data, order ids it issued, sizes of what was
 * uploaded. Like the real servers it checks the store's proofs: a login or a paid order counts only
 * when the store's signature matches its data. Point the app's "dh_serverUrl" and "faqHost"
 * meta-data at url().
 */
package com.dh.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DHStubServer {
    private final String appId;
    private final HttpServer server;
    private final byte[] secret = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    private final AtomicInteger orderCount = new AtomicInteger();
    /** Session token to account, from login verification. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Customer-service token to account, from token exchange. */
    private final Map<String, String> serviceTokens = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final Map<String, String> verified = new ConcurrentHashMap<>();
    private final Map<String, Integer> unread = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Answers a request with JSON; null when it has sent its answer itself. */
    private interface Handler {
        String handle(Map<String, String> params, HttpExchange exchange, byte[] body) throws Exception;
    }

    /** Starts serving the game with that dh_appId. */
    public DHStubServer(String appId) throws IOException {
        this.appId = appId;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        route("/sdk/login/verify", this::verifyLogin);
        route("/sdk/order/create", this::createOrder);
        route("/sdk/order/verify", this::verifyOrder);
        route("/sdk/linkedinfo", this::linkedInfo);
        route("/service/", this::service);
        route("/api/common/user/unread", this::unread);
        route("/api/order/uploadPicture/", this::uploadPicture);
        route("/api/auth/user/oss/signature/", this::signature);
        route("/oss/upload", this::upload);
        route("/files/", this::file);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The unread count the server holds for that account and role. */
    public void setUnread(String accountId, String roleId, int count) {
        unread.put(accountId + "/" + roleId, count);
    }

    /** Each verified order's id and the sdkmemo it was verified with. */
    public Map<String, String> verified() {
        return new HashMap<>(verified);
    }

    /** The bytes stored under an uploaded name, null when there are none. */
    public byte[] file(String name) {
        return files.get(name);
    }

    private String verifyLogin(Map<String, String> p, HttpExchange e, byte[] b) throws Exception {
        if (!appId.equals(p.get("appid"))) {
            return refuse("unknown app " + p.get("appid"));
        }
        if (isEmpty(p.get("data")) || !storeSigned(p.get("data"), p.get("signature"))) {
            return refuse("data missing or not signed by the store");
        }
        String account = "qoo-" + new JSONObject(p.get("data")).getString("user_id");
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        return ok(new JSONObject().put("accountid", account).put("token", token));
    }

    private String createOrder(Map<String, String> p, HttpExchange e, byte[] b) throws JSONException {
        if (!appId.equals(p.get("appid"))) {
            return refuse("unknown app " + p.get("appid"));
        }
        if (isEmpty(p.get("proid"))) {
            return refuse("missing product");
        }
        BigDecimal price;
        try {
            price = new BigDecimal(String.valueOf(p.get("price")));
        } catch (NumberFormatException ex) {
            return refuse("bad price " + p.get("price"));
        }
        String dhorder = appId + "-" + System.currentTimeMillis() + "-" + orderCount.incrementAndGet();
        JSONObject order = new JSONObject().put("dhorder", dhorder).put("proid", p.get("proid"))
                .put("price", price).put("currency", p.get("currency")).put("gameid", appId);
        orders.put(dhorder, order);
        return ok(order);
    }

    private String verifyOrder(Map<String, String> p, HttpExchange e, byte[] b) throws Exception {
        String dhorder = p.get("dhorder");
        if (dhorder == null || !orders.containsKey(dhorder)) {
            return refuse("unknown order " + dhorder);
        }
        JSONObject memo;
        try {
            memo = new JSONObject(String.valueOf(p.get("sdkmemo")));
        } catch (JSONException ex) {
            return refuse("sdkmemo is not JSON");
        }
        String data = memo.optString("data");
        if (isEmpty(data) || !storeSigned(data, memo.optString("signature"))) {
            return refuse("sdkmemo not signed by the store");
        }
        if (!purchaseOf(data, orders.get(dhorder))) {
            return refuse("sdkmemo holds no purchase of " + dhorder);
        }
        verified.put(dhorder, p.get("sdkmemo"));
        return ok(new JSONObject().put("dhorder", dhorder).put("result", "paid"));
    }

    private String linkedInfo(Map<String, String> p, HttpExchange e, byte[] b) throws JSONException {
        if (!appId.equals(p.get("appid"))) {
            return refuse("unknown app " + p.get("appid"));
        }
        if (!"exchangetoken".equals(p.get("action"))) {
            return refuse("unknown action");
        }
        String account = sessions.get(String.valueOf(p.get("token")));
        if (account == null || !account.equals(p.get("userid"))) {
            return refuse("token not issued for " + p.get("userid"));
        }
        String token = UUID.randomUUID().toString();
        serviceTokens.put(token, account);
        return ok(new JSONObject().put("token", token));
    }

    /** The customer-service page of the account the token was exchanged for; a guest's without one. */
    private String service(Map<String, String> p, HttpExchange e, byte[] b) throws IOException {
        String token = p.get("token");
        String account = isEmpty(token) ? "guest" : serviceTokens.get(token);
        if (account == null) {
            send(e, 403, "text/plain; charset=utf-8", "token not issued".getBytes(StandardCharsets.UTF_8));
            return null;
        }
        send(e, 200, "text/html; charset=utf-8", ("<html><body><h1>Customer service</h1><p>" + account
                + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        return null;
    }

    /** The bytes stored under the name after /files/. */
    private String file(Map<String, String> p, HttpExchange e, byte[] b) throws IOException {
        String name = e.getRequestURI().getPath().substring("/files/".length());
        byte[] bytes = files.get(name);
        if (bytes == null) {
            send(e, 404, "text/plain; charset=utf-8", ("no file " + name).getBytes(StandardCharsets.UTF_8));
        } else {
            String type = URLConnection.guessContentTypeFromName(name);
            send(e, 200, type == null ? "application/octet-stream" : type, bytes);
        }
        return null;
    }

    private String unread(Map<String, String> p, HttpExchange e, byte[] b) throws JSONException {
        Integer count = unread.get(p.get("accountId") + "/" + p.get("roleId"));
        return code(0, "ok").put("data", new JSONObject().put("accountId", p.get("accountId"))
                .put("roleId", p.get("roleId")).put("unread", count == null ? 0 : count)).toString();
    }

    private String uploadPicture(Map<String, String> p, HttpExchange e, byte[] b) throws JSONException {
        if (!authorized(e)) {
            return code(401, "unauthorized").toString();
        }
        String content = String.valueOf(p.get("content"));
        int comma = content.indexOf(";base64,");
        if (!content.startsWith("data:image/") || comma < 0) {
            return code(400, "not an image data URL").toString();
        }
        byte[] image = Base64.getDecoder().decode(content.substring(comma + 8));
        String name = UUID.randomUUID() + "." + content.substring(11, comma);
        files.put(name, image);
        return code(0, "ok").put("data", new JSONObject().put("url", url() + "/files/" + name)
                .put("name", name).put("size", image.length)).toString();
    }

    private String signature(Map<String, String> p, HttpExchange e, byte[] b) throws Exception {
        if (!authorized(e)) {
            return code(401, "unauthorized").toString();
        }
        String dir = "uploads/" + UUID.randomUUID() + "/" + p.get("name");
        String policy = Base64.getEncoder().encodeToString(new JSONObject().put("key", dir)
                .put("size", Integer.parseInt(p.get("size"))).toString().getBytes(StandardCharsets.UTF_8));
        String callback = Base64.getEncoder().encodeToString("{\"callbackBody\":\"size=${size}\"}"
                .getBytes(StandardCharsets.UTF_8));
        return code(0, "ok").put("data", new JSONObject().put("host", url() + "/oss/upload").put("accessId", "stub")
                .put("dir", dir).put("policy", policy).put("signature", sign(policy)).put("callback", callback))
                .toString();
    }

    /** The upload host: a multipart form whose policy this server signed, and the file. */
    private String upload(Map<String, String> p, HttpExchange e, byte[] body) throws Exception {
        String type = String.valueOf(e.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headerEnd + 4, part.lastIndexOf("\r\n"));
            if ("file".equals(name)) {
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(name, value);
            }
        }
        String policy = fields.get("policy");
        if (file == null || policy == null || !sign(policy).equals(fields.get("signature"))) {
            return code(403, "bad policy or signature").toString();
        }
        JSONObject signed = new JSONObject(new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8));
        if (!signed.getString("key").equals(fields.get("key")) || signed.getInt("size") != file.length) {
            return code(403, "upload does not match its policy").toString();
        }
        files.put(fields.get("key"), file);
        return code(0, "ok").put("data", new JSONObject().put("name", URLDecoder.decode(fields.get("name"), "UTF-8"))
                .put("key", fields.get("key")).put("size", file.length)).toString();
    }

    /** Whether the signature is the store's: Base64 of the SHA-256 of the data's text. */
    private static boolean storeSigned(String data, String signature) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(digest).equals(signature);
    }

    /** Whether the store's data, one purchase or an array of them, holds a purchase of the order. */
    private static boolean purchaseOf(String data, JSONObject order) throws JSONException {
        Object value = new JSONTokener(data).nextValue();
        JSONArray purchases = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
        for (int i = 0; i < purchases.length(); i++) {
            JSONObject purchase = purchases.optJSONObject(i);
            if (purchase != null && order.getString("dhorder").equals(purchase.optString("cpOrderId"))
                    && order.getString("proid").equals(purchase.optString("product_id"))) {
                return true;
            }
        }
        return false;
    }

    private boolean authorized(HttpExchange e) {
        String auth = e.getRequestHeaders().getFirst("Authorization");
        return auth != null && serviceTokens.containsKey(auth);
    }

    private String sign(String policy) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(policy.getBytes(StandardCharsets.UTF_8)));
    }

    private void route(String path, final Handler handler) {
        server.createContext(path, exchange -> {
            try {
                byte[] body = read(exchange.getRequestBody());
                Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                    params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
                }
                String answer = handler.handle(params, exchange, body);
                if (answer != null) {
                    send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception ex) {
                send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(ex).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static String refuse(String msg) throws JSONException {
        return new JSONObject().put("result", 0).put("msg", msg).toString();
    }

    private static String ok(JSONObject data) throws JSONException {
        return new JSONObject().put("result", 1).put("data", data).toString();
    }

    private static JSONObject code(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }
}
