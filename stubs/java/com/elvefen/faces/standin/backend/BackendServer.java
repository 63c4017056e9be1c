/*
 * Stand-in for the Faces backend server (not available): a plain Java HTTPS server on localhost
 * that answers the JSON commands of the app (http/command, the request beans) the way the app reads
 * them, working each answer out from the request and from what clients posted before (BackendStore).
 *   POST /rest/sys          {cid, tag, cmd{type, value}}                      -> {tag, rlt{type, value}}
 *   POST /rest/usr[/upload] {uid, tok, req{type, value{cid, tag, pid, cmd}}}  -> {uid, rsp{type, value{tag, pid, rlt}}}
 *   GET  /files/ID          a file a client uploaded
 *   GET  /msg/UID/CID/TOKEN 301 to the push socket endpoint (PushSocketServer)
 *   GET  /translate?sl=&tl=&q=  {"text": ...}: no translation engine, the text marked with the target language
 * Upload requests may come as multipart forms (a "json" field and a "file"). A token is checked on
 * every /rest/usr command but CheckUpdate and VerifyIdentity; a missing token is looked up by the
 * client id it was issued to. The server's certificate is made at start with the JDK's keytool;
 * trustItInThisJvm() makes this JVM's TLS clients trust it. A mass message scheduled for later is sent
 * when the stand-in's clock (BackendStore.passTime moves it on) reaches its time.
 */
package com.elvefen.faces.standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class BackendServer {
    static final int TOKEN_TTL = 3600;
    static final int SALT_TTL = 300;
    static final int PINCODE_TTL = 300;

    private final BackendStore store = new BackendStore();
    private final SecureRandom random = new SecureRandom();
    /** runs what the server does by itself after a while (a random-call applicant's timeout) */
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in timers");
        t.setDaemon(true);
        return t;
    });
    private HttpsServer https;
    private HttpServer http;
    private PushSocketServer push;
    private java.util.concurrent.ScheduledExecutorService clock;
    private File keyStoreFile;
    private final char[] storePass = "standin".toCharArray();

    public BackendStore store() {
        return store;
    }

    /** Starts HTTPS (and plain HTTP) on free localhost ports. */
    public BackendServer start() throws Exception {
        keyStoreFile = makeKeyStore();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            ks.load(in, storePass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, storePass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        InetAddress local = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(local, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        http = HttpServer.create(new InetSocketAddress(local, 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        push = new PushSocketServer(store, ssl).begin();
        clock = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stand-in clock");
            t.setDaemon(true);
            return t;
        });
        clock.scheduleWithFixedDelay(this::sendDueBroadcasts, 200, 200, java.util.concurrent.TimeUnit.MILLISECONDS);
        return this;
    }

    public void stop() {
        timers.shutdownNow();
        if (https != null) https.stop(0);
        if (http != null) http.stop(0);
        if (clock != null) clock.shutdownNow();
        if (push != null) try { push.stop(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** The push socket endpoint that GET /msg/UID/CID/TOKEN redirects to. */
    public PushSocketServer push() {
        return push;
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    /** The host the app's settings name: the certificate is made for it. */
    public String host() {
        return "localhost";
    }

    /** The url of a stored file as the answers give it (the app fetches it as given). */
    public String fileUrl(String id) {
        return "https://" + host() + ":" + httpsPort() + "/files/" + id;
    }

    /** Makes the TLS clients of this JVM (Apache HttpClient, OkHttp, URLConnection) trust this server. */
    public void trustItInThisJvm() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", keyStoreFile.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(storePass));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            ks.load(in, storePass);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(ctx);
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    private File makeKeyStore() throws Exception {
        File dir = Files.createTempDirectory("standin-backend").toFile();
        File ks = new File(dir, "server.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", ks.getAbsolutePath(),
                "-storepass", new String(storePass), "-keypass", new String(storePass))
                .redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + new String(out, StandardCharsets.UTF_8));
        }
        ks.deleteOnExit();
        dir.deleteOnExit();
        return ks;
    }

    /** PBKDF2-HmacSHA512, 10000 rounds, 32 bytes, base64: security level 10 of the app. */
    static String saltedPassword(String pw, String pwSalt) throws Exception {
        javax.crypto.SecretKeyFactory f = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
        byte[] key = f.generateSecret(new javax.crypto.spec.PBEKeySpec(pw.toCharArray(),
                Base64.getDecoder().decode(pwSalt), 10000, 256)).getEncoded();
        return Base64.getEncoder().encodeToString(key);
    }

    // ------------------------------------------------------------------ transport

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/files/")) {
                byte[] data;
                synchronized (store) {
                    data = store.files.get(path.substring("/files/".length()));
                }
                if (data == null) {
                    send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/octet-stream", data);
                }
                return;
            }
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/msg/")) {
                // the push socket lives on its own port: the client is sent there
                ex.getResponseHeaders().add("Location", "https://" + host() + ":" + push.getPort() + path);
                send(ex, 301, "text/plain", "Moved".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if ("GET".equals(ex.getRequestMethod()) && path.equals("/translate")) {
                // no translation engine here: the text comes back marked with the language asked for
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                JsonObject r = new JsonObject();
                String text = q.getOrDefault("q", "");
                String to = q.getOrDefault("tl", "");
                r.addProperty("text", to.isEmpty() || to.equals(q.get("sl")) ? text : "[" + to + "] " + text);
                send(ex, 200, "application/json; charset=UTF-8", r.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!"POST".equals(ex.getRequestMethod()) || !path.startsWith("/rest/")) {
                send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            String jsonText;
            byte[] file = null;
            String fileName = null;
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                Map<String, Object[]> parts = parseMultipart(body, contentType);
                Object[] json = parts.get("json");
                jsonText = json == null ? "" : new String((byte[]) json[1], StandardCharsets.UTF_8);
                Object[] f = parts.get("file");
                if (f != null) {
                    fileName = (String) f[0];
                    file = (byte[]) f[1];
                }
            } else {
                jsonText = new String(body, StandardCharsets.UTF_8);
            }
            JsonObject request;
            try {
                request = JsonParser.parseString(jsonText).getAsJsonObject();
            } catch (RuntimeException e) {
                send(ex, 400, "text/plain; charset=UTF-8",
                        ("The request content was malformed: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject answer;
            synchronized (store) {
                // GetPwSalt comes to /rest/usr in the /rest/sys shape (no token yet)
                answer = path.startsWith("/rest/sys") || !request.has("req") ? sys(request) : usr(request, file, fileName);
            }
            send(ex, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            out.put(java.net.URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    /** name -> {file name or null, bytes} */
    static Map<String, Object[]> parseMultipart(byte[] body, String contentType) {
        Map<String, Object[]> parts = new LinkedHashMap<>();
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        int semi = boundary.indexOf(';');
        if (semi >= 0) boundary = boundary.substring(0, semi);
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, headerEnd);
            if (headerEnd < 0 || next < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = attr(headers, "name");
            if (name != null) parts.put(name, new Object[]{attr(headers, "filename"), content});
            pos = next;
        }
        return parts;
    }

    private static String attr(String headers, String key) {
        int i = headers.indexOf("; " + key + "=\"");
        if (i < 0) return null;
        int s = i + key.length() + 4;
        return headers.substring(s, headers.indexOf('"', s));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ /rest/sys

    private JsonObject sys(JsonObject request) throws Exception {
        JsonObject cmd = obj(request, "cmd");
        String type = str(cmd, "type");
        JsonObject value = obj(cmd, "value");
        String cid = str(request, "cid");
        JsonObject out = new JsonObject();
        out.add("tag", request.get("tag"));
        out.add("rlt", sysCommand(type, value, cid));
        return out;
    }

    private JsonObject sysCommand(String type, JsonObject v, String cid) throws Exception {
        switch (type) {
            case "GetSalt": {
                byte[] b = new byte[16];
                random.nextBytes(b);
                String salt = Base64.getEncoder().encodeToString(b);
                store.salts.put(salt, now() + SALT_TTL * 1000L);
                JsonObject r = new JsonObject();
                r.addProperty("salt", salt);
                r.addProperty("ttl", SALT_TTL);
                return rlt(type, "Success", r);
            }
            case "Register": {
                JsonObject id = obj(v, "id");
                String pw = str(v, "pw");
                String name = str(v, "name");
                if (id == null || empty(str(id, "id"))) return rlt(type, "Denied", null);
                if (empty(pw)) return rlt(type, "InvalidPassword", null);
                if (empty(name)) return rlt(type, "InvalidName", null);
                int level = v.has("securityLevel") ? v.get("securityLevel").getAsInt() : 10;
                if (level != 10 && level != 20 && level != 1) return rlt(type, "InvalidSecurityLevel", null);
                String key = str(id, "type") + ":" + str(id, "id");
                BackendStore.Account account = store.accountsByIdentity.get(key);
                if (account != null && account.active) return rlt(type, "NameAlreadyInUse", null);
                if (account == null) {
                    account = new BackendStore.Account();
                    account.uid = store.next("u");
                    account.idType = str(id, "type");
                    account.id = str(id, "id");
                    store.accountsByUid.put(account.uid, account);
                    store.accountsByIdentity.put(key, account);
                    account.identities.put(key, false);
                    String pid = store.uuid(5); // profile ids are UUIDs of kind 5
                    JsonObject profile = new JsonObject();
                    profile.addProperty("pid", pid);
                    profile.addProperty("name", name);
                    profile.addProperty("nick", name);
                    profile.addProperty("idx", 0);
                    store.profiles.put(pid, profile);
                    store.profileOwner.put(pid, account.uid);
                    store.profileCreated.put(pid, now());
                    account.pids.add(pid);
                }
                byte[] ps = new byte[16];
                random.nextBytes(ps);
                account.pwSalt = Base64.getEncoder().encodeToString(ps);
                // the app logs in with PBKDF2(password, pwSalt) (security level 10): keep that
                account.password = saltedPassword(pw, account.pwSalt);
                byte[] b = new byte[12];
                random.nextBytes(b);
                account.activationInfo = Base64.getEncoder().encodeToString(b);
                JsonObject actInfo = new JsonObject();
                actInfo.addProperty("type", "SmsOrMail");
                actInfo.addProperty("ttl", PINCODE_TTL);
                actInfo.addProperty("info", account.activationInfo);
                JsonObject r = new JsonObject();
                r.addProperty("uid", account.uid);
                r.addProperty("pid", account.pids.get(0));
                r.add("actInfo", actInfo);
                return rlt(type, "Success", r);
            }
            case "Activate": {
                BackendStore.Account account = store.accountsByUid.get(str(v, "uid"));
                if (account == null) return rlt(type, "UserNotFound", null);
                JsonObject act = obj(v, "actToken");
                String expect = sha256b64("nim:" + account.uid + str(act, "nonce") + account.activationInfo);
                if (act == null || !expect.equals(str(act, "secret"))) return rlt(type, "InvalidActToken", null);
                account.active = true;
                JsonObject r = new JsonObject();
                r.addProperty("uid", account.uid);
                r.addProperty("pid", account.pids.get(0));
                return rlt(type, "Success", r);
            }
            case "SendPincode":
            case "ActiveAccount": {
                JsonObject id = obj(v, "id");
                BackendStore.Account account = id == null ? null
                        : store.accountsByIdentity.get(str(id, "type") + ":" + str(id, "id"));
                if (account == null) return rlt(type, "SendPincode".equals(type) ? "RestrictedAccess" : "NotRegister", null);
                JsonObject act = obj(v, "actToken");
                String expect = sha256b64(str(id, "type") + ":" + account.id + str(act, "nonce") + account.activationInfo);
                if (!expect.equals(str(act, "secret"))) {
                    return rlt(type, "SendPincode".equals(type) ? "RestrictedAccess" : "InvalidActValidateInfo", null);
                }
                if ("SendPincode".equals(type)) {
                    account.pincode = String.format(Locale.US, "%06d", random.nextInt(1000000));
                    account.pincodeExpiry = now() + PINCODE_TTL * 1000L;
                    return rlt(type, "Success", pincodeInfo());
                }
                JsonObject info = obj(v, "actValidateInfo");
                if (info == null || !"SmsOrMail".equals(str(info, "type")) || !pincodeValid(account, str(info, "info"))) {
                    return rlt(type, "InvalidActValidateInfo", null);
                }
                account.active = true;
                account.pincode = null;
                account.identities.put(account.idType + ":" + account.id, true);
                JsonObject r = new JsonObject();
                r.addProperty("uid", account.uid);
                r.addProperty("pid", account.pids.get(0));
                return rlt(type, "Success", r);
            }
            case "GetPwSalt": {
                JsonObject id = obj(v, "id");
                BackendStore.Account account = id == null ? null
                        : store.accountsByIdentity.get(str(id, "type") + ":" + str(id, "id"));
                if (account == null || !account.active) return rlt(type, "UserNotFound", null);
                JsonObject r = new JsonObject();
                r.addProperty("pwSalt", account.pwSalt);
                r.addProperty("level", 10);
                return rlt(type, "Success", r);
            }
            case "RequestToken": {
                JsonObject id = obj(v, "id");
                BackendStore.Account account = id == null ? null
                        : store.accountsByIdentity.get(str(id, "type") + ":" + str(id, "id"));
                if (account == null || !account.active) return rlt(type, "UserNotFound", null);
                int level = v.has("securityLevel") ? v.get("securityLevel").getAsInt() : 10;
                if (level != 10 && level != 20 && level != 1) return rlt(type, "InvalidSecurityLevel", null);
                String salt = str(v, "salt");
                Long saltExpiry = store.salts.remove(salt);
                if (saltExpiry == null || saltExpiry < now() || empty(str(v, "auth"))) return rlt(type, "AuthRequired", null);
                String b = hmacB64(account.password, "Client Key");
                String serverProof = hmacB64(sha512b64(b), salt + str(v, "nonce"));
                if (!xorB64(b, serverProof).equals(str(v, "auth"))) return rlt(type, "WrongPassword", null);
                BackendStore.Token token = issueToken(account.uid, cid);
                JsonObject r = new JsonObject();
                r.addProperty("token", token.token);
                r.addProperty("uid", account.uid);
                r.addProperty("ttl", TOKEN_TTL);
                r.addProperty("serverKey", hmacB64(account.password, "Server Key"));
                if (store.minVersion != null) r.addProperty("minVer", store.minVersion);
                r.addProperty("tmplogin", false);
                return rlt(type, "Success", r);
            }
            case "RevokeToken": {
                String tok = str(v, "token");
                BackendStore.Token token = store.tokens.get(tok);
                if (token == null) return rlt(type, "TokenNotFound", null);
                if (!token.uid.equals(str(v, "uid"))) return rlt(type, "InvalidToken", null);
                store.tokens.remove(tok);
                return rlt(type, "Success", null);
            }
            case "ForgetPwd":
            case "ForgetPassword": {
                JsonObject id = obj(v, "id");
                BackendStore.Account account = id == null ? null
                        : store.accountsByIdentity.get(str(id, "type") + ":" + str(id, "id"));
                if (account == null) return rlt(type, "IdentityNotFound", null);
                if (!account.active) return rlt(type, "ForgetPwd".equals(type) ? "RestrictedAccess" : "NoVerifiedIdentity", null);
                account.pincode = String.format(Locale.US, "%06d", random.nextInt(1000000));
                account.pincodeExpiry = now() + PINCODE_TTL * 1000L;
                return rlt(type, "Success", pincodeInfo());
            }
            case "ResetPassword": {
                JsonObject auth = obj(v, "authToken");
                JsonObject id = auth == null ? null : obj(auth, "id");
                BackendStore.Account account = id == null ? null
                        : store.accountsByIdentity.get(str(id, "type") + ":" + str(id, "id"));
                if (account == null) return rlt(type, "IdentityNotFound", null);
                if (!pincodeValid(account, str(auth, "token")) || empty(str(v, "pw"))) return rlt(type, "InvalidAuth", null);
                account.password = saltedPassword(str(v, "pw"), account.pwSalt);
                account.pincode = null;
                return rlt(type, "Success", null);
            }
            default:
                return rlt(type, "NotSupported", null);
        }
    }

    private JsonObject pincodeInfo() {
        JsonObject authInfo = new JsonObject();
        authInfo.addProperty("ttl", PINCODE_TTL);
        JsonObject r = new JsonObject();
        r.addProperty("sendTtl", PINCODE_TTL);
        r.add("authInfo", authInfo);
        return r;
    }

    private boolean pincodeValid(BackendStore.Account account, String code) {
        return account.pincode != null && account.pincode.equals(code) && account.pincodeExpiry >= now();
    }

    private BackendStore.Token issueToken(String uid, String cid) {
        BackendStore.Token token = new BackendStore.Token();
        byte[] b = new byte[24];
        random.nextBytes(b);
        token.token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        token.uid = uid;
        token.cid = cid;
        token.expiry = now() + TOKEN_TTL * 1000L;
        store.tokens.put(token.token, token);
        return token;
    }

    // ------------------------------------------------------------------ /rest/usr

    private JsonObject usr(JsonObject request, byte[] file, String fileName) {
        JsonObject req = obj(request, "req");
        String reqType = str(req, "type");
        JsonObject inner = obj(req, "value");
        JsonObject cmd = obj(inner, "cmd");
        String type = str(cmd, "type");
        JsonObject v = obj(cmd, "value");
        if (v == null) v = new JsonObject();
        String pid = str(inner, "pid");
        String uid = str(request, "uid");

        JsonObject value = new JsonObject();
        value.add("tag", inner == null ? null : inner.get("tag"));
        if (!empty(pid)) value.addProperty("pid", pid);
        JsonObject out = new JsonObject();
        JsonObject rsp = new JsonObject();
        out.add("rsp", rsp);
        rsp.add("value", value);

        if (!"CheckUpdate".equals(type) && !"VerifyIdentity".equals(type)) {
            String tok = str(request, "tok");
            BackendStore.Token token = null;
            if (empty(tok)) {
                String cid = str(inner, "cid");
                for (BackendStore.Token t : store.tokens.values()) {
                    if (cid != null && cid.equals(t.cid)) token = t;
                }
                if (token == null) return authFailure(out, rsp, uid, "TokenNotFound");
            } else {
                token = store.tokens.get(tok);
                if (token == null) return authFailure(out, rsp, uid, "TokenNotFound");
            }
            if (token.expiry < now() || (!empty(uid) && !uid.equals(token.uid))) {
                return authFailure(out, rsp, uid, "InvalidToken");
            }
            uid = token.uid;
        }
        out.addProperty("uid", uid == null ? "" : uid);
        rsp.addProperty("type", reqType);
        if (!empty(pid) && !java.util.Objects.equals(uid, store.profileOwner.get(pid))) {
            value.add("rlt", rlt(type, "Denied", null));
        } else {
            try {
                value.add("rlt", usrCommand(type, v, uid, pid, file, fileName));
            } catch (NullPointerException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
                // a field the command needs is missing or of the wrong kind
                value.add("rlt", rlt(type, "Denied", null));
            }
        }
        return out;
    }

    private static JsonObject authFailure(JsonObject out, JsonObject rsp, String uid, String type) {
        out.addProperty("uid", uid == null ? "" : uid);
        rsp.addProperty("type", type);
        return out;
    }

    private JsonObject usrCommand(String type, JsonObject v, String uid, String pid, byte[] file, String fileName) {
        BackendStore.Account account = store.accountsByUid.get(uid);
        switch (type) {
            // ---- app and account
            case "CheckUpdate": {
                JsonObject r = new JsonObject();
                if (store.minVersion != null) r.addProperty("minVer", store.minVersion);
                if (store.latestVersion != null) r.addProperty("latestVer", store.latestVersion);
                return rlt(type, "Success", store.minVersion == null && store.latestVersion == null ? null : r);
            }
            case "VerifyIdentity": {
                JsonObject id = obj(v, "id");
                String key = id == null ? null : str(id, "type") + ":" + str(id, "id");
                BackendStore.Account owner = key == null ? null : store.accountsByIdentity.get(key);
                if (owner == null) return rlt(type, "IdentityNotFound", null);
                if (Boolean.TRUE.equals(owner.identities.get(key))) return rlt(type, "AlreadyVerified", null);
                JsonObject auth = obj(v, "authToken");
                if (auth != null) { // the code sent to the identity, as the user typed it
                    if (!pincodeValid(owner, str(auth, "token"))) return rlt(type, "InvalidAuth", null);
                    owner.identities.put(key, true);
                    owner.pincode = null;
                    return rlt(type, "Success", null);
                }
                owner.pincode = String.format(Locale.US, "%06d", random.nextInt(1000000));
                owner.pincodeExpiry = now() + PINCODE_TTL * 1000L;
                // a number is asked for the code sent to it (AuthRequired), as the phone path reads it
                return rlt(type, "mobile".equals(str(id, "type")) ? "AuthRequired" : "VerificationSent", pincodeInfo());
            }
            case "ChangePassword": {
                if (empty(str(v, "pw"))) return rlt(type, "InvalidPassword", null);
                try {
                    // kept as Register keeps it: the app logs in with PBKDF2(password, pwSalt)
                    account.password = saltedPassword(str(v, "pw"), account.pwSalt);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return rlt(type, "Success", null);
            }
            case "SetUserSetting": {
                JsonObject setting = obj(v, "setting");
                if (setting != null) setting.entrySet().forEach(e -> account.setting.add(e.getKey(), e.getValue()));
                return rlt(type, "Success", null);
            }
            case "GetUserSetting": {
                JsonObject r = new JsonObject();
                r.add("setting", account.setting.deepCopy());
                return rlt(type, "Success", r);
            }
            case "GetIdentityList": {
                JsonArray ids = new JsonArray();
                account.identities.forEach((k, verified) -> {
                    JsonObject id = new JsonObject();
                    id.addProperty("type", k.substring(0, k.indexOf(':')));
                    id.addProperty("id", k.substring(k.indexOf(':') + 1));
                    JsonObject i = new JsonObject();
                    i.add("id", id);
                    i.addProperty("verified", verified);
                    ids.add(i);
                });
                JsonObject r = new JsonObject();
                r.add("ids", ids);
                return rlt(type, "Success", r);
            }
            // ---- profiles
            case "CreateProfile": {
                JsonObject profile = obj(v, "profile");
                if (profile == null || empty(str(profile, "name"))) return rlt(type, "InvalidFormat", null);
                if (account.pids.size() >= 5) return rlt(type, "ReachLimit", null);
                String newPid = store.uuid(5);
                JsonObject p = profile.deepCopy();
                p.addProperty("pid", newPid);
                p.addProperty("idx", account.pids.size());
                store.profiles.put(newPid, p);
                store.profileOwner.put(newPid, uid);
                store.profileCreated.put(newPid, now());
                account.pids.add(newPid);
                JsonObject r = new JsonObject();
                r.addProperty("pid", newPid);
                return rlt(type, "Success", r);
            }
            case "GetProfileList": {
                JsonArray list = new JsonArray();
                for (String p : account.pids) {
                    // as LoginLoaderProcess reads it (NIMProfileManager.buildProfileItem): the profile
                    // under "basic", its creation time and the account's identities
                    JsonObject entry = new JsonObject();
                    JsonObject basic = store.profiles.get(p).deepCopy();
                    basic.addProperty("uid", uid);
                    entry.add("basic", basic);
                    entry.addProperty("createtime", timeText(store.profileCreated.getOrDefault(p, 0L)));
                    JsonArray ids = new JsonArray();
                    account.identities.keySet().forEach(k -> ids.add(JsonParser.parseString(
                            "{\"type\":\"" + k.substring(0, k.indexOf(':')) + "\",\"id\":\"" + k.substring(k.indexOf(':') + 1) + "\"}")));
                    entry.add("id", ids);
                    list.add(entry);
                }
                JsonObject r = new JsonObject();
                r.add("profiles", list);
                r.addProperty("total", list.size());
                return rlt(type, "Success", r);
            }
            case "GetProfile": {
                JsonObject r = new JsonObject();
                r.add("profile", store.profiles.get(pid).deepCopy());
                return rlt(type, "Success", r);
            }
            case "SetProfile": {
                JsonObject setting = obj(v, "setting");
                if (setting == null) return rlt(type, "InvalidFormat", null);
                JsonObject profile = store.profiles.get(pid);
                JsonObject before = profile.deepCopy();
                setting.entrySet().forEach(e -> profile.add(e.getKey(), e.getValue()));
                if (!before.equals(profile)) profileChange(pid);
                return rlt(type, "Success", null);
            }
            case "SearchProfile": {
                JsonArray result = new JsonArray();
                String field = str(v, "field");
                String wanted = str(v, "value");
                JsonObject param = obj(v, "param");
                if (param != null) {
                    field = str(param, "field");
                    wanted = str(param, "value");
                }
                for (JsonObject p : store.profiles.values()) {
                    String f = field == null || "pid".equals(field) ? "pid" : field;
                    if (wanted != null && ("id".equals(f) ? hasIdentity(str(p, "pid"), wanted) : wanted.equals(str(p, f)))) {
                        result.add(p.deepCopy());
                    }
                }
                if (result.size() == 0) return rlt(type, "ProfileNotFound", null);
                JsonObject r = new JsonObject();
                r.add("result", result);
                r.addProperty("total", result.size());
                return rlt(type, "Success", r);
            }
            // ---- friends
            case "AddFriend": {
                String other = str(v, "pid");
                if (pid.equals(other)) return rlt(type, "CannotAddSelf", null);
                if (!store.profiles.containsKey(other)) return rlt(type, "ProfileNotFound", null);
                if (friendsOf(pid).containsKey(other)) return rlt(type, "AlreadyFriend", null);
                if (agent(other) != null) { // an agent takes every invitation at once
                    befriend(pid, other);
                    return rlt(type, "Success", null);
                }
                if (store.blocked.getOrDefault(pid, java.util.Collections.emptySet()).contains(other)) return rlt(type, "BlockBySelf", null);
                if (store.blocked.getOrDefault(other, java.util.Collections.emptySet()).contains(pid)) return rlt(type, "Denied", null);
                Map<String, String> mine = store.invitations.getOrDefault(pid, new LinkedHashMap<>());
                if (mine.containsKey(other)) { // they already invited us: now friends
                    mine.remove(other);
                    befriend(pid, other);
                    return rlt(type, "Success", null);
                }
                store.invitations.computeIfAbsent(other, k -> new LinkedHashMap<>()).put(pid, str(v, "msg"));
                push.friendEvent(other, "Invitation", pid, str(v, "msg"), str(v, "sourceType"));
                return rlt(type, "InvitationSent", null);
            }
            case "GetInvitations": {
                JsonArray list = new JsonArray();
                store.invitations.getOrDefault(pid, new LinkedHashMap<>()).forEach((from, msg) -> {
                    JsonObject i = new JsonObject(); // as InvitationManager reads it: the inviter under "basic"
                    i.add("basic", store.profiles.get(from).deepCopy());
                    i.addProperty("msg", msg);
                    list.add(i);
                });
                JsonObject r = new JsonObject();
                r.add("invitations", list);
                r.addProperty("total", list.size());
                return rlt(type, "Success", r);
            }
            case "InvitationAccept":
            case "InvitationReject":
            case "InvitationBlock": {
                String from = str(v, "pid");
                Map<String, String> mine = store.invitations.getOrDefault(pid, new LinkedHashMap<>());
                if (!mine.containsKey(from)) return rlt(type, "InvitationNotFound", null);
                mine.remove(from);
                if ("InvitationAccept".equals(type)) befriend(pid, from);
                if ("InvitationAccept".equals(type)) push.friendEvent(from, "InvitationAccepted", pid, null, null);
                if ("InvitationBlock".equals(type)) store.blocked.computeIfAbsent(pid, k -> new java.util.LinkedHashSet<>()).add(from);
                return rlt(type, "Success", null);
            }
            case "GetFriendList": {
                List<JsonObject> all = new ArrayList<>();
                friendsOf(pid).forEach((fp, setting) -> {
                    JsonObject f = store.profiles.get(fp).deepCopy();
                    f.addProperty("friendType", "friend");
                    if (setting.has("alias")) f.add("alias", setting.get("alias"));
                    // the friend's account identities, as GetProfileList gives them (NIMFriendManager.buildBasicFriendProfileItem reads "id")
                    BackendStore.Account owner = store.accountsByUid.get(store.profileOwner.get(fp));
                    if (owner != null) {
                        JsonArray ids = new JsonArray();
                        owner.identities.keySet().forEach(k -> ids.add(JsonParser.parseString(
                                "{\"type\":\"" + k.substring(0, k.indexOf(':')) + "\",\"id\":\"" + k.substring(k.indexOf(':') + 1) + "\"}")));
                        f.add("id", ids);
                    }
                    all.add(f);
                });
                int start = v.has("start") ? v.get("start").getAsInt() : 0;
                int limit = v.has("limit") ? v.get("limit").getAsInt() : Integer.MAX_VALUE;
                if (start < 0 || (start > 0 && start >= all.size())) return rlt(type, "IndexOutOfRange", null);
                JsonArray list = new JsonArray();
                for (int i = start; i < all.size() && i - start < limit; i++) list.add(all.get(i));
                JsonObject r = new JsonObject();
                r.add("friendList", list);
                r.addProperty("total", all.size());
                return rlt(type, "Success", r);
            }
            case "SetFriend": {
                String other = str(v, "pid");
                JsonObject setting = friendsOf(pid).get(other);
                if (setting == null) return rlt(type, "FriendNotFound", null);
                JsonObject s = obj(v, "setting");
                if (s != null) s.entrySet().forEach(e -> setting.add(e.getKey(), e.getValue()));
                return rlt(type, "Success", null);
            }
            case "GetFriend": {
                String other = str(v, "pid");
                if (!friendsOf(pid).containsKey(other)) return rlt(type, "FriendNotFound", null);
                JsonObject r = new JsonObject();
                r.add("info", store.profiles.get(other).deepCopy());
                return rlt(type, "Success", r);
            }
            case "BlockFriend":
            case "DeleteBlackListEntry": {
                String other = str(v, "pid");
                if (!store.profiles.containsKey(other)) return rlt(type, "ProfileNotFound", null);
                java.util.Set<String> mine = store.blocked.computeIfAbsent(pid, k -> new java.util.LinkedHashSet<>());
                if ("BlockFriend".equals(type)) {
                    mine.add(other);
                    friendsOf(pid).remove(other);
                    friendsOf(other).remove(pid);
                } else if (!mine.remove(other)) {
                    return rlt(type, "EntryNotFound", null);
                }
                return rlt(type, "Success", null);
            }
            case "GetBlackList": {
                JsonArray list = new JsonArray();
                for (String b : store.blocked.getOrDefault(pid, java.util.Collections.emptySet())) {
                    list.add(store.profiles.get(b).deepCopy());
                }
                JsonObject r = new JsonObject();
                r.add("blackList", list);
                r.addProperty("total", list.size());
                return rlt(type, "Success", r);
            }
            case "SearchIdentityList": {
                JsonArray ids = new JsonArray();
                String wanted = str(v, "IdListString");
                for (String id : wanted == null ? new String[0] : wanted.split(",")) {
                    String key = id.trim();
                    BackendStore.Account owner = store.accountsByIdentity.get("mobile:" + key);
                    if (owner == null) owner = store.accountsByIdentity.get("email:" + key);
                    if (owner == null || !owner.active) continue;
                    JsonArray profiles = new JsonArray();
                    for (String p : owner.pids) profiles.add(withAvatar(store.profiles.get(p)));
                    JsonObject e = new JsonObject();
                    e.addProperty("sid", key);
                    e.add("profile", profiles);
                    ids.add(e);
                }
                JsonObject r = new JsonObject();
                r.add("ids", ids);
                return rlt(type, "Success", r);
            }
            case "DeleteProfile": {
                String gone = str(v, "pid");
                if (!account.pids.contains(gone)) return rlt(type, "Denied", null);
                if (account.pids.size() == 1) return rlt(type, "Denied", null);
                account.pids.remove(gone);
                store.profiles.remove(gone);
                store.profileOwner.remove(gone);
                return rlt(type, "Success", null);
            }
            case "ValidFriendship": {
                String other = str(v, "pid");
                return rlt(type, friendsOf(pid).containsKey(other) ? "Valid" : "Invalid", null);
            }
            case "DeleteFriend": {
                String other = str(v, "pid");
                if (friendsOf(pid).remove(other) == null) return rlt(type, "FriendNotFound", null);
                friendsOf(other).remove(pid);
                if (v.has("block") && v.get("block").getAsBoolean()) {
                    store.blocked.computeIfAbsent(pid, k -> new java.util.LinkedHashSet<>()).add(other);
                }
                return rlt(type, "Success", null);
            }
            // ---- groups
            case "CreateGroup": {
                // the app's CreateGroup sends name, public and members inside "setting"
                JsonObject given = obj(v, "setting");
                if (given != null && !v.has("name")) v = given;
                BackendStore.Group g = new BackendStore.Group();
                g.gid = store.uuid(7); // group ids are UUIDs of kind 7
                g.name = str(v, "name");
                g.owner = pid;
                g.isPublic = v.has("public") && v.get("public").getAsBoolean();
                g.members.add(pid);
                JsonArray invitee = new JsonArray();
                if (v.has("members")) {
                    for (JsonElement m : v.getAsJsonArray("members")) {
                        String mp = m.isJsonObject() ? str(m.getAsJsonObject(), "pid") : m.getAsString();
                        if (store.profiles.containsKey(mp) && g.members.add(mp)) invitee.add(mp);
                    }
                }
                if (given != null) g.setting = given.deepCopy();
                store.groups.put(g.gid, g);
                for (JsonElement m : invitee) push.joinedGroup(m.getAsString(), groupInfo(g));
                JsonObject r = new JsonObject();
                r.addProperty("gid", g.gid);
                JsonObject info = groupInfo(g);
                JsonArray invited = new JsonArray(); // the app reads info.info[].invitee
                invitee.forEach(m -> { JsonObject i = new JsonObject(); i.add("invitee", m); invited.add(i); });
                info.add("info", invited);
                r.add("info", info);
                r.add("invitee", invitee);
                return rlt(type, "Success", r);
            }
            case "GetGroupInfo": {
                BackendStore.Group g = store.groups.get(str(v, "gid"));
                if (g == null) return rlt(type, "GroupNotFound", null);
                if (!g.isPublic && !g.members.contains(pid)) return rlt(type, "PrivateGroup", null);
                JsonObject r = groupInfo(g);
                // GroupManager.buildAndAddGroupItemForGetGroupInfo reads name, adminPid and public under "info"
                JsonObject info = new JsonObject();
                info.addProperty("name", g.name);
                info.addProperty("adminPid", g.owner);
                info.addProperty("public", g.isPublic);
                if (g.gtid != null) info.addProperty("gtid", g.gtid);
                r.add("info", info);
                return rlt(type, "Success", r);
            }
            case "GetGroupMember": {
                BackendStore.Group g = store.groups.get(str(v, "gid"));
                if (g == null) return rlt(type, "GroupNotFound", null);
                if (!g.members.contains(pid)) return rlt(type, "MemberOnly", null);
                JsonArray list = new JsonArray(); // bare profile ids, as RequestGetGroup and GroupManager read them (the admin comes with GetGroupInfo)
                g.members.forEach(list::add);
                JsonObject r = new JsonObject();
                r.add("memberList", list);
                return rlt(type, "Success", r);
            }
            case "GetGroupEntries": {
                JsonArray entries = new JsonArray();
                for (BackendStore.Group g : store.groups.values()) {
                    if (g.members.contains(pid)) {
                        JsonObject e = new JsonObject();
                        e.addProperty("gid", g.gid);
                        entries.add(e);
                    }
                }
                JsonObject r = new JsonObject();
                r.add("entries", entries);
                return rlt(type, "Success", r);
            }
            case "Invite": {
                BackendStore.Group g = store.groups.get(str(v, "gid"));
                if (g == null) return rlt(type, "GroupNotFound", null);
                if (!g.members.contains(pid)) return rlt(type, "MemberOnly", null);
                String guest = str(v, "guestPid");
                if (!store.profiles.containsKey(guest)) return rlt(type, "GuestNotFound", null);
                if (g.members.add(guest)) {
                    JsonObject joined = groupEvent(g.gid, pid); // the members, the inviter's clients too, hear of it (PFL MemberJoined)
                    joined.addProperty("pid", guest);
                    for (String m : g.members) if (!m.equals(guest)) push.pushToProfile(m, push.event("PFL", m, "MemberJoined", joined));
                    push.joinedGroup(guest, groupInfo(g));
                }
                return rlt(type, "Success", null);
            }
            case "Join": {
                BackendStore.Group g = store.groups.get(str(v, "gid"));
                if (g == null) return rlt(type, "GroupNotFound", null);
                if (!g.isPublic) return rlt(type, "PrivateGroup", null);
                if (g.members.add(pid)) {
                    JsonObject joined = groupEvent(g.gid, pid); // the members hear of the newcomer (PFL MemberJoined), as with Invite
                    joined.addProperty("pid", pid);
                    for (String m : g.members) if (!m.equals(pid)) push.pushToProfile(m, push.event("PFL", m, "MemberJoined", joined));
                    push.joinedGroup(pid, groupInfo(g)); // and the joiner's clients, as Invite's guest: the app stores the group and its members from there
                }
                return rlt(type, "Success", null);
            }
            case "Leave": {
                BackendStore.Group g = store.groups.get(str(v, "gid"));
                if (g == null) return rlt(type, "GroupNotFound", null);
                if (!g.members.contains(pid)) return rlt(type, "MemberOnly", null);
                g.members.remove(pid);
                if (g.members.isEmpty()) {
                    store.groups.remove(g.gid);
                    return rlt(type, "GroupDisbandment", null);
                }
                boolean handover = pid.equals(g.owner);
                if (handover) {
                    String candidate = str(v, "candidatePid");
                    if (empty(candidate) || !g.members.contains(candidate)) {
                        g.members.add(pid);
                        return rlt(type, "NeedCandidate", null);
                    }
                    g.owner = candidate;
                }
                JsonObject left = groupEvent(g.gid, pid); // the members who stay hear of it (PFL MemberLeft)
                left.addProperty("pid", pid);
                for (String m : g.members) push.pushToProfile(m, push.event("PFL", m, "MemberLeft", left));
                return rlt(type, handover ? "AdminHandoverSuccess" : "Success", null);
            }
            case "DeleteGroup":
            case "SetGroup": {
                BackendStore.Group g = store.groups.get(str(v, "gid"));
                if (g == null) return rlt(type, "GroupNotFound", null);
                if (!pid.equals(g.owner)) return rlt(type, "Denied", null);
                if ("DeleteGroup".equals(type)) {
                    store.groups.remove(g.gid);
                } else {
                    JsonObject setting = obj(v, "setting");
                    JsonObject named = setting != null && !v.has("name") ? setting : v; // the app's SetGroup sends name and public inside "setting"
                    if (named.has("name")) g.name = str(named, "name");
                    if (named.has("public")) g.isPublic = named.get("public").getAsBoolean();
                    if (setting != null) setting.entrySet().forEach(e -> g.setting.add(e.getKey(), e.getValue()));
                    JsonObject now = new JsonObject(); // the other members hear of it (PFL SettingGroup)
                    now.addProperty("name", g.name);
                    now.addProperty("public", g.isPublic);
                    JsonObject changed = groupEvent(g.gid, pid);
                    changed.add("setting", now);
                    for (String m : g.members) if (!m.equals(pid)) push.pushToProfile(m, push.event("PFL", m, "SettingGroup", changed));
                }
                return rlt(type, "Success", null);
            }
            case "GetGroupList": {
                JsonArray list = new JsonArray();
                int start = v.has("start") ? v.get("start").getAsInt() : 0;
                int limit = v.has("limit") ? v.get("limit").getAsInt() : Integer.MAX_VALUE;
                int i = 0;
                for (BackendStore.Group g : store.groups.values()) {
                    if (!g.members.contains(pid)) continue;
                    if (i++ >= start && list.size() < limit) list.add(groupInfo(g));
                }
                JsonObject r = new JsonObject();
                r.add("groupList", list);
                return rlt(type, "Success", r);
            }
            case "GetMeetingState": {
                BackendStore.Group g = store.groups.get(str(v, "gid"));
                if (g == null || !g.members.contains(pid)) return rlt(type, "Denied", null);
                JsonObject r = new JsonObject(); // who is in the group's call and who is rung to it
                JsonArray members = new JsonArray();
                g.inCall.forEach(members::add);
                JsonArray invitee = new JsonArray();
                g.invitees.forEach(invitee::add);
                r.add("members", members);
                r.add("invitee", invitee);
                r.addProperty("relay", push.relay());
                return rlt(type, "Success", r);
            }
            // ---- messages
            case "BatchDismiss": {
                // the group's admin dismisses several members at once
                BackendStore.Group g = store.groups.get(str(v, "gid"));
                if (g == null) return rlt(type, "GroupNotFound", null);
                if (!pid.equals(g.owner)) return rlt(type, "Denied", null);
                JsonArray gone = new JsonArray();
                if (v.has("memberPidList")) {
                    for (JsonElement m : v.getAsJsonArray("memberPidList")) {
                        if (!pid.equals(m.getAsString()) && g.members.remove(m.getAsString())) gone.add(m);
                    }
                }
                // each dismissed member hears of it (PFL LeftGroup), the others, the admin's clients too, of who went (PFL MemberMultiLeft)
                for (JsonElement m : gone) push.pushToProfile(m.getAsString(), push.event("PFL", m.getAsString(), "LeftGroup", groupEvent(g.gid, pid)));
                JsonObject went = groupEvent(g.gid, pid);
                went.add("pidList", gone);
                for (String m : g.members) if (gone.size() > 0) push.pushToProfile(m, push.event("PFL", m, "MemberMultiLeft", went));
                return rlt(type, "Success", null);
            }
            case "AddUserBroadcast": {
                // one message to many peers (the mass message screen); a scheduled one is kept until its time
                JsonArray peers = v.has("peerList") ? v.getAsJsonArray("peerList") : new JsonArray();
                if (peers.size() == 0) return rlt(type, "InvalidFormat", null);
                for (JsonElement p : peers) {
                    if (!store.profiles.containsKey(p.getAsString()) && !store.groups.containsKey(p.getAsString())) return rlt(type, "Rejected", null);
                }
                String broadId = store.next("b");
                JsonObject broadcast = v.deepCopy();
                broadcast.addProperty("from", pid);
                if (file != null) { // a picture, voice or video comes as the request's file: its url is the value, as SendMsg gives it
                    String fid = store.next("f");
                    store.files.put(fid, file);
                    JsonObject body = obj(broadcast, "body") == null ? new JsonObject() : obj(broadcast, "body");
                    body.addProperty("value", fileUrl(fid));
                    body.addProperty("filename", fileName);
                    body.addProperty("length", file.length);
                    broadcast.add("body", body);
                }
                store.broadcasts.put(broadId, broadcast);
                if (empty(str(v, "scheduleTime"))) sendBroadcast(broadId, broadcast);
                JsonObject r = new JsonObject();
                r.addProperty("broadId", broadId);
                return rlt(type, "Success", r);
            }
            case "RequestMsgIds": {
                // ids for messages about to be sent: time-based (version 1) UUIDs, as the app reads their time
                int num = v.has("num") ? v.get("num").getAsInt() : 0;
                if (num <= 0) return rlt(type, "InvalidFormat", null);
                JsonArray mids = new JsonArray();
                for (int i = 0; i < num; i++) mids.add(store.mid());
                JsonObject r = new JsonObject();
                r.add("mids", mids);
                return rlt(type, "Success", r);
            }
            case "SendMsg": {
                String peer = str(v, "peer");
                boolean toGroup = store.groups.containsKey(peer);
                if (!toGroup && !store.profiles.containsKey(peer)) return rlt(type, "Rejected", null);
                if (toGroup && !store.groups.get(peer).members.contains(pid)) return rlt(type, "Denied", null);
                if (!toGroup && store.blocked.getOrDefault(peer, java.util.Collections.emptySet()).contains(pid)) {
                    return rlt(type, "Rejected", null);
                }
                String mid = empty(str(v, "mid")) ? store.mid() : str(v, "mid");
                JsonObject info = new JsonObject();
                info.addProperty("mid", mid);
                info.addProperty("from", pid);
                info.addProperty("peer", peer);
                info.add("body", v.has("body") ? v.get("body") : new JsonObject());
                if (file != null) {
                    String fid = store.next("f");
                    store.files.put(fid, file);
                    info.addProperty("url", "/files/" + fid);
                    // the body carries the file as the app reads it (Msg.build): value "file[,thumb]", filename, length
                    JsonObject body = info.getAsJsonObject("body");
                    body.addProperty("value", "https://" + host() + ":" + httpsPort() + "/files/" + fid);
                    body.addProperty("filename", fileName);
                    body.addProperty("length", file.length);
                }
                JsonObject msg = new JsonObject();
                String time = timeText(now());
                JsonObject m = new JsonObject();
                m.addProperty("time", time);
                m.add("info", info);
                msg.add("msg", m);
                List<String> to = new ArrayList<>();
                to.add(pid);
                if (toGroup) to.addAll(store.groups.get(peer).members); else to.add(peer);
                for (String p : new java.util.LinkedHashSet<>(to)) {
                    store.messages.computeIfAbsent(p, k -> new ArrayList<>()).add(msg);
                    if (!p.equals(pid)) push.deliver(p, m); // as a message sent over the push socket (TxMsg) is pushed
                }
                push.botReplies(pid, peer, info.get("body").isJsonObject() ? info.getAsJsonObject("body") : new JsonObject());
                JsonObject r = new JsonObject();
                r.addProperty("mid", mid);
                r.addProperty("time", time);
                if (info.has("url")) r.add("url", info.get("url"));
                return rlt(type, "Success", r);
            }
            case "GetMsgs": {
                String peer = str(v, "peer");
                String time = str(v, "time");
                boolean onlyAfter = v.has("onlyAfter") && v.get("onlyAfter").getAsBoolean();
                int limit = v.has("limit") ? v.get("limit").getAsInt() : 100;
                JsonArray list = new JsonArray();
                for (JsonObject msg : store.messages.getOrDefault(pid, new ArrayList<>())) {
                    JsonObject m = msg.getAsJsonObject("msg");
                    JsonObject info = m.getAsJsonObject("info");
                    if (!empty(peer) && !peer.equals(str(info, "peer")) && !peer.equals(str(info, "from"))) continue;
                    if (!empty(time)) {
                        int c = str(m, "time").compareTo(time);
                        if (onlyAfter ? c <= 0 : c >= 0) continue;
                    }
                    list.add(msgAsRead(msg, pid));
                    if (list.size() >= limit) break;
                }
                JsonObject r = new JsonObject();
                r.add("msgs", list);
                return rlt(type, "Success", r);
            }
            case "ReadMsg":
            case "DeleteMsg": {
                String mid = str(v, "mid");
                List<JsonObject> mine = store.messages.getOrDefault(pid, new ArrayList<>());
                JsonObject found = null;
                for (JsonObject msg : mine) {
                    if (mid != null && mid.equals(str(msg.getAsJsonObject("msg").getAsJsonObject("info"), "mid"))) found = msg;
                }
                if (found == null) return rlt(type, "MessageNotFound", null);
                if ("DeleteMsg".equals(type)) {
                    mine.remove(found);
                    JsonObject info = found.getAsJsonObject("msg").getAsJsonObject("info");
                    if (pid.equals(str(info, "from"))) { // its sender withdraws it: gone for the recipients too, who are told
                        for (Map.Entry<String, List<JsonObject>> kept : store.messages.entrySet()) {
                            if (kept.getValue().removeIf(m -> mid.equals(str(m.getAsJsonObject("msg").getAsJsonObject("info"), "mid")))) {
                                push.withdrawn(kept.getKey(), pid, str(info, "peer"), mid);
                            }
                        }
                    }
                } else {
                    JsonObject read = found.deepCopy();
                    read.getAsJsonObject("msg").addProperty("read", true);
                    mine.set(mine.indexOf(found), read);
                }
                return rlt(type, "Success", null);
            }
            case "GetLastMsg": {
                String peer = str(v, "peer");
                JsonObject last = null;
                for (JsonObject msg : store.messages.getOrDefault(pid, new ArrayList<>())) {
                    JsonObject info = msg.getAsJsonObject("msg").getAsJsonObject("info");
                    if (empty(peer) || peer.equals(str(info, "peer")) || peer.equals(str(info, "from"))) last = msg;
                }
                JsonObject r = new JsonObject();
                if (last != null) r.add("msg", last.deepCopy());
                return rlt(type, "Success", r);
            }
            // ---- AI bots: one a profile; SetProfileBot makes it (nickname first) and changes it
            case "SetProfileBot": {
                JsonObject setting = obj(v, "setting");
                if (empty(pid) || setting == null) return rlt(type, "Denied", null);
                JsonObject bot = store.profileBots.get(pid);
                String bid = str(setting, "bid");
                if (bot == null) {
                    String nickname = str(setting, "nickname");
                    if (empty(nickname) || nickname.length() > 16) return rlt(type, "InvalidNickname", null);
                    bot = new JsonObject();
                    bot.addProperty("bid", store.next("bot"));
                    bot.addProperty("pid", pid);
                    bot.addProperty("createTime", timeText(now()));
                    store.profileBots.put(pid, bot);
                } else if (!empty(bid) && !bid.equals(str(bot, "bid"))) {
                    return rlt(type, "BotNotFound", null);
                }
                for (Map.Entry<String, JsonElement> e : setting.entrySet()) {
                    if (!e.getKey().equals("bid")) bot.add(e.getKey(), e.getValue().deepCopy());
                }
                JsonObject r = new JsonObject();
                r.addProperty("bid", str(bot, "bid"));
                r.addProperty("createTime", str(bot, "createTime"));
                return rlt(type, "Success", r);
            }
            case "GetProfileBotList": {
                JsonArray list = new JsonArray();
                for (String owned : account.pids) {
                    if (store.profileBots.containsKey(owned)) list.add(store.profileBots.get(owned).deepCopy());
                }
                JsonObject r = new JsonObject();
                r.add("profilebots", list);
                return rlt(type, "Success", r);
            }
            // ---- recommended agents (robot friends) the profile has not added yet
            case "GetRecommendAgents": {
                JsonArray list = new JsonArray();
                for (JsonObject agent : store.recommendedAgents) {
                    if (!friendsOf(pid).containsKey(str(agent, "agid"))) list.add(agent.deepCopy());
                }
                JsonObject r = new JsonObject();
                r.add("rlt", list);
                return rlt(type, "Success", r);
            }
            // ---- moments
            case "CreateMoment": {
                JsonObject moment = obj(v, "moment");
                if (moment == null) return rlt(type, "Denied", null);
                String owner = empty(pid) ? account.pids.get(0) : pid;
                BackendStore.Moment mo = new BackendStore.Moment();
                mo.mntId = store.next("mnt");
                mo.pid = owner;
                mo.time = now();
                mo.content = obj(moment, "content") == null ? new JsonObject() : obj(moment, "content").deepCopy();
                mo.isPublic = v.has("public") && v.get("public").getAsBoolean(); // "public" stands beside "moment"
                if (!empty(str(v, "publicType"))) mo.publicType = str(v, "publicType");
                mo.lastEvent = mo.time;
                if (file != null) {
                    JsonObject attachment = momentAttachment(obj(mo.content, "attachment"), file);
                    if (attachment == null) return rlt(type, "Denied", null);
                    mo.content.add("attachment", attachment);
                }
                store.moments.put(mo.mntId, mo);
                // the author's friends who may see it are told (MNT MomentAdd, with its publicType as MomentsManager reads it)
                JsonObject added = momentRoot(mo);
                added.getAsJsonObject("value").addProperty("publicType", mo.publicType);
                for (String friend : friendsOf(owner).keySet()) if (inTimeline(friend, mo, null, null)) push.momentEvent(friend, "MomentAdd", added, null);
                // the app reads the first value of mntIds (one id per audience pid)
                JsonObject ids = new JsonObject();
                ids.addProperty(owner, mo.mntId);
                JsonObject r = new JsonObject();
                r.add("mntIds", ids);
                if (mo.content.has("attachment")) r.add("attachment", mo.content.get("attachment"));
                return rlt(type, "Success", r);
            }
            case "ModifyMoment": {
                BackendStore.Moment mo = store.moments.get(str(v, "mntId"));
                if (mo == null || !mo.pid.equals(pid)) return rlt(type, "Denied", null);
                JsonObject moment = obj(v, "moment");
                if (moment != null && obj(moment, "content") != null) {
                    obj(moment, "content").entrySet().forEach(e -> mo.content.add(e.getKey(), e.getValue()));
                }
                return rlt(type, "Success", null);
            }
            case "DeleteObject": {
                BackendStore.Moment mo = store.moments.get(str(v, "objectId"));
                if (mo == null || !mo.pid.equals(pid)) return rlt(type, "Denied", null);
                store.moments.remove(mo.mntId);
                mo.lastEvent = now();
                store.deletedMoments.put(mo.mntId, mo);
                return rlt(type, "Success", null);
            }
            case "GetTimeline": {
                JsonArray list = new JsonArray();
                int limit = v.has("limit") ? v.get("limit").getAsInt() : 20;
                List<BackendStore.Moment> all = new ArrayList<>(store.moments.values());
                java.util.Collections.reverse(all);
                for (BackendStore.Moment mo : all) {
                    if (!canSee(pid, mo)) continue;
                    list.add(momentJson(mo));
                    if (list.size() >= limit) break;
                }
                JsonObject r = new JsonObject();
                r.add("timeline", list);
                return rlt(type, "Success", r);
            }
            case "CommentObject": {
                BackendStore.Moment mo = store.moments.get(str(v, "objectId"));
                if (mo == null) return rlt(type, "ObjectNotFound", null);
                if (!canSee(pid, mo)) return rlt(type, "Denied", null);
                JsonObject c = new JsonObject();
                c.addProperty("cmtId", store.next("c"));
                c.addProperty("pid", pid);
                c.addProperty("time", timeText(now()));
                JsonObject comment = obj(v, "comment");
                c.add("content", comment == null ? new JsonObject() : comment.get("content"));
                mo.comments.add(c);
                commented(mo, c, null);
                JsonObject r = new JsonObject();
                r.addProperty("cmtId", str(c, "cmtId"));
                return rlt(type, "Success", r);
            }
            case "GetComments": {
                BackendStore.Moment mo = store.moments.get(str(v, "targetId"));
                if (mo == null) return rlt(type, "ObjectNotFound", null);
                JsonArray list = new JsonArray();
                mo.comments.forEach(c -> list.add(c.deepCopy()));
                JsonObject r = new JsonObject();
                r.add("comments", list);
                return rlt(type, "Success", r);
            }
            case "ModifyComment": {
                BackendStore.Moment mo = store.moments.get(str(v, "targetId"));
                String cmtId = str(v, "cmtId");
                JsonObject found = null;
                if (mo != null) for (JsonObject c : mo.comments) if (cmtId != null && cmtId.equals(str(c, "cmtId"))) found = c;
                if (found == null) return rlt(type, "CommentNotFound", null);
                if (!pid.equals(str(found, "pid"))) return rlt(type, "Denied", null);
                JsonObject comment = obj(v, "comment");
                if (comment != null && comment.has("content")) found.add("content", comment.get("content"));
                return rlt(type, "Success", null);
            }
            case "DeleteComment": {
                BackendStore.Moment mo = store.moments.get(str(v, "targetId"));
                String cmtId = str(v, "cmtId");
                JsonObject found = null;
                if (mo != null) for (JsonObject c : mo.comments) if (cmtId != null && cmtId.equals(str(c, "cmtId"))) found = c;
                if (found == null) return rlt(type, "CommentNotFound", null);
                if (!pid.equals(str(found, "pid")) && !pid.equals(mo.pid)) return rlt(type, "Denied", null);
                mo.comments.remove(found);
                return rlt(type, "Success", null);
            }
            // ---- moments: a profile's timeline and one profile's moments as an index, then the objects
            //      (GetTimelines and QueryTimelines read them; Moment.parseMoment reads each object)
            case "GetTimelineIndexDetail":
            case "QueryTimelineIndex": {
                String peer = "QueryTimelineIndex".equals(type) ? str(v, "peer") : null;
                if (peer != null && !store.profiles.containsKey(peer)) return rlt(type, "Denied", null);
                String kind = str(v, "timelineType");
                String before = str(v, "time");
                String after = str(v, "onlyAfter");
                int limit = v.has("limit") ? v.get("limit").getAsInt() : 20;
                if (limit <= 0) return rlt(type, "OverLimit", null);
                List<BackendStore.Moment> all = new ArrayList<>(store.moments.values());
                all.addAll(store.deletedMoments.values());
                all.sort((a, b) -> Long.compare(b.lastEvent, a.lastEvent)); // the newest event first
                JsonArray timeline = new JsonArray();
                JsonArray deleted = new JsonArray();
                String oldest = null;
                for (BackendStore.Moment mo : all) {
                    String last = timeText(mo.lastEvent);
                    if (timeline.size() + deleted.size() >= limit || !inTimeline(pid, mo, peer, kind)
                            || (!empty(before) && last.compareTo(before) >= 0) || (!empty(after) && last.compareTo(after) <= 0)) continue;
                    oldest = last;
                    if (store.deletedMoments.containsKey(mo.mntId)) {
                        deleted.add(mo.mntId);
                        continue;
                    }
                    JsonObject entry = new JsonObject();
                    entry.add("root", momentRoot(mo));
                    JsonObject actions = new JsonObject(); // who did what on it: comments and remarks
                    for (JsonObject c : mo.comments) actions.add(str(c, "cmtId"), action(str(c, "pid"), "comment"));
                    mo.remarks.forEach((p, remark) -> actions.add(remark + ":" + p, action(p, remark)));
                    entry.add("actionMap", actions);
                    entry.addProperty("lastEventTime", last);
                    timeline.add(entry);
                }
                JsonObject r = new JsonObject();
                r.add("timeline", timeline);
                r.add("deletedMomentIdList", deleted); // the deleted among the page's moments
                if (oldest != null) r.addProperty("oldestMomentTime", oldest); // where the next page starts
                return rlt(type, "Success", r);
            }
            case "GetObjects":
            case "QueryObjects": {
                JsonArray oids = v.has("oids") ? v.getAsJsonArray("oids") : new JsonArray();
                if (oids.size() == 0) return rlt(type, "Denied", null);
                java.util.Set<String> remarkTypes = new java.util.HashSet<>();
                if (v.has("remarks")) v.getAsJsonArray("remarks").forEach(e -> remarkTypes.add(e.getAsString()));
                int commentLimit = v.has("commentLimit") ? v.get("commentLimit").getAsInt() : Integer.MAX_VALUE;
                int remarkLimit = v.has("remarkLimit") ? v.get("remarkLimit").getAsInt() : Integer.MAX_VALUE;
                JsonArray objects = new JsonArray();
                for (JsonElement oid : oids) {
                    BackendStore.Moment mo = store.moments.get(oid.getAsJsonArray().get(1).getAsString());
                    if (mo != null && inTimeline(pid, mo, null, null)) {
                        objects.add(momentObject(pid, mo, remarkTypes, commentLimit, remarkLimit));
                    }
                }
                JsonObject r = new JsonObject();
                r.add("objects", objects);
                return rlt(type, "Success", r);
            }
            case "ReplyComment": { // an answer to a comment: its author and the moment's are told
                BackendStore.Moment mo = store.moments.get(str(v, "targetId"));
                if (mo == null) return rlt(type, "ObjectNotFound", null);
                if (!inTimeline(pid, mo, null, null)) return rlt(type, "Denied", null);
                String cmtId = str(v, "cmtId");
                JsonObject answered = null;
                for (JsonObject c : mo.comments) if (cmtId != null && cmtId.equals(str(c, "cmtId"))) answered = c;
                if (answered == null) return rlt(type, "CommentNotFound", null);
                JsonObject c = new JsonObject();
                c.addProperty("cmtId", store.next("c"));
                c.addProperty("pid", pid);
                c.addProperty("dst", str(answered, "pid"));
                c.addProperty("time", timeText(now()));
                JsonObject comment = obj(v, "comment");
                c.add("content", comment == null ? new JsonObject() : comment.get("content"));
                mo.comments.add(c);
                commented(mo, c, str(answered, "pid"));
                JsonObject r = new JsonObject();
                r.addProperty("cmtId", str(c, "cmtId"));
                return rlt(type, "Success", r);
            }
            case "ShareMoment": { // a moment passed on by a profile that may see it: a moment of its own naming the first
                BackendStore.Moment shared = store.moments.get(str(v, "mntId"));
                if (shared == null) return rlt(type, "ObjectNotFound", null);
                if (!inTimeline(pid, shared, null, null)) return rlt(type, "Denied", null);
                BackendStore.Moment mo = new BackendStore.Moment();
                mo.mntId = store.next("mnt");
                mo.pid = pid;
                mo.time = now();
                mo.lastEvent = mo.time;
                mo.isPublic = v.has("public") && v.get("public").getAsBoolean();
                mo.publicType = shared.publicType;
                mo.content = new JsonObject();
                mo.content.addProperty("msg", empty(str(v, "msg")) ? "" : str(v, "msg"));
                mo.content.add("share", momentRoot(shared));
                store.moments.put(mo.mntId, mo);
                JsonObject r = new JsonObject();
                r.addProperty("shareId", mo.mntId);
                return rlt(type, "Success", r);
            }
            case "ModifySharing": {
                BackendStore.Moment mo = store.moments.get(str(v, "shareId"));
                if (mo == null || !mo.content.has("share")) return rlt(type, "ObjectNotFound", null);
                if (!mo.pid.equals(pid)) return rlt(type, "Denied", null);
                if (v.has("msg")) mo.content.addProperty("msg", str(v, "msg"));
                mo.lastEvent = now();
                return rlt(type, "Success", null);
            }
            case "GetEvents": {
                // the events the push socket could not hand to the account's profiles (no socket open), of the
                // types asked for, the newest first from the time asked (the next page starts at the oldest)
                java.util.Set<String> types = new java.util.HashSet<>();
                if (v.has("type")) v.getAsJsonArray("type").forEach(e -> types.add(e.getAsString()));
                String before = str(v, "time");
                String after = str(v, "onlyAfter");
                int limit = v.has("limit") ? v.get("limit").getAsInt() : 100;
                List<JsonObject> found = new ArrayList<>();
                for (String owned : account.pids) {
                    for (JsonObject e : store.events.getOrDefault(owned, new ArrayList<>())) {
                        String time = str(e, "time");
                        if ((types.isEmpty() || types.contains(str(obj(e, "event"), "type"))) && (empty(before) || time.compareTo(before) < 0)
                                && (empty(after) || time.compareTo(after) > 0)) found.add(e);
                    }
                }
                found.sort((a, b) -> str(b, "time").compareTo(str(a, "time")));
                JsonArray events = new JsonArray();
                found.stream().limit(limit).forEach(e -> events.add(e.deepCopy()));
                JsonObject r = new JsonObject();
                r.add("events", events);
                return rlt(type, "Success", r);
            }
            // ---- calls: service tokens for the call engine, the calls' logs, random calls (the signals go over the push socket)
            case "RequestServiceToken": {
                JsonArray tokens = new JsonArray();
                if (v.has("pids")) {
                    for (JsonElement p : v.getAsJsonArray("pids")) {
                        if (!account.pids.contains(p.getAsString())) continue;
                        byte[] b = new byte[24];
                        random.nextBytes(b);
                        // "token:hexIndex", as CallUtil.setCallParam splits it (the index: the profile's place in the account)
                        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b) + ":"
                                + Integer.toHexString(account.pids.indexOf(p.getAsString()) + 1);
                        store.serviceTokens.put(p.getAsString(), token);
                        JsonObject t = new JsonObject();
                        t.addProperty("pid", p.getAsString());
                        t.addProperty("token", token);
                        tokens.add(t);
                    }
                }
                if (tokens.size() == 0) return rlt(type, "Denied", null);
                JsonObject info = new JsonObject();
                info.addProperty("type", str(v, "type"));
                JsonArray relays = new JsonArray();
                relays.add(push.relay());
                JsonObject r = new JsonObject();
                r.add("tokens", tokens);
                r.addProperty("ttl", TOKEN_TTL);
                r.add("serviceInfo", info);
                r.add("relayList", relays);
                return rlt(type, "Success", r);
            }
            case "GetCallHistories": { // the profile's calls, each with its own side's log (History.build reads it)
                String peer = str(v, "pid");
                String before = str(v, "time");
                String after = str(v, "onlyAfter");
                int limit = v.has("limit") ? v.get("limit").getAsInt() : 100;
                JsonArray logs = new JsonArray();
                for (JsonObject call : store.calls.values()) {
                    boolean caller = pid.equals(str(call, "caller"));
                    if (!caller && !pid.equals(str(call, "callee"))) continue;
                    String other = str(call, caller ? "callee" : "caller");
                    String time = str(call, "time");
                    if ((!empty(peer) && !peer.equals(other)) || (!empty(before) && time.compareTo(before) >= 0)
                            || (!empty(after) && time.compareTo(after) <= 0)) continue;
                    JsonObject log = new JsonObject();
                    log.addProperty("peer", other);
                    log.addProperty("callId", str(call, "callId"));
                    log.add("callLength", call.get("callLength"));
                    log.add("log", call.getAsJsonArray(caller ? "callerLog" : "calleeLog").deepCopy());
                    if (logs.size() < limit) logs.add(log);
                }
                JsonObject r = new JsonObject();
                r.add("callLogs", logs);
                return rlt(type, "Success", r);
            }
            case "ReportCallResult": { // a side's length of the call and its score of it
                JsonObject call = store.calls.get(str(v, "callId"));
                if (call == null) return rlt(type, "CallNotFound", null);
                if (!pid.equals(str(call, "caller")) && !pid.equals(str(call, "callee"))) return rlt(type, "Denied", null);
                if (v.has("duration")) call.addProperty("callLength", v.get("duration").getAsLong());
                if (v.has("score") && !str(v, "score").isEmpty()) call.add("score", v.get("score"));
                return rlt(type, "Success", null);
            }
            case "HangUpConferenceState": { // the profile left its group's call
                BackendStore.Group g = store.groups.get(str(v, "groupId"));
                if (g == null) return rlt(type, "GroupNotFound", null);
                if (!g.members.contains(pid)) return rlt(type, "Denied", null);
                push.leftMeeting(g, pid);
                return rlt(type, "Success", null);
            }
            case "ApplyRandomCall": { // waits for another profile to apply; the two are rung (SIG RandomRinging), or it times out
                JsonObject waiting = store.randomCallQueue.get(pid);
                if (waiting != null) {
                    JsonObject r = new JsonObject();
                    r.addProperty("applyId", str(waiting, "applyId"));
                    return rlt(type, "AlreadyApplied", r);
                }
                JsonObject apply = new JsonObject();
                apply.addProperty("applyId", store.next("apply"));
                apply.addProperty("relay", empty(str(v, "relay")) ? push.relay() : str(v, "relay"));
                String match = null;
                for (String other : store.randomCallQueue.keySet()) {
                    if (!store.profileOwner.get(other).equals(uid) && match == null) match = other;
                }
                if (match == null) {
                    apply.addProperty("applyTime", timeText(System.currentTimeMillis()));
                    store.randomCallQueue.put(pid, apply);
                    timers.schedule(() -> randomCallTimedOut(pid, apply), store.randomCallTimeout, TimeUnit.MILLISECONDS);
                } else {
                    JsonObject matched = store.randomCallQueue.remove(match);
                    push.randomRinging(match, pid, str(matched, "relay"));
                }
                JsonObject r = new JsonObject();
                r.addProperty("applyId", str(apply, "applyId"));
                return rlt(type, "Success", r);
            }
            case "CancelRandomCall": {
                return rlt(type, store.randomCallQueue.remove(pid) == null ? "ApplyNotFound" : "Success", null);
            }
            case "AddRemark":
            case "RemoveRemark": {
                BackendStore.Moment mo = store.moments.get(str(v, "targetId"));
                if (mo == null) return rlt(type, "TargetNotFound", null);
                if (!canSee(pid, mo)) return rlt(type, "Denied", null);
                if ("AddRemark".equals(type)) mo.remarks.put(pid, str(v, "remark")); else mo.remarks.remove(pid);
                if ("AddRemark".equals(type)) remarked(mo, pid);
                return rlt(type, "Success", null);
            }
            // ---- stickers
            case "GetStickerPkgList": {
                int start = v.has("start") ? v.get("start").getAsInt() : 0;
                int limit = v.has("limit") ? v.get("limit").getAsInt() : 20;
                if (limit <= 0) return rlt(type, "LimitError", null);
                if (start < 0 || (start > 0 && start >= store.stickerPackages.size())) return rlt(type, "IndexOutOfRange", null);
                JsonArray list = new JsonArray();
                for (int i = start; i < store.stickerPackages.size() && list.size() < limit; i++) {
                    JsonObject p = store.stickerPackages.get(i).deepCopy();
                    String pictures = "https://" + host() + ":" + httpsPort() + "/files/" + str(p, "spid") + "/" + str(p, "spid");
                    p.addProperty("topicURL", pictures + "_topic.png");
                    p.addProperty("previewURL", pictures + "_preview.png");
                    list.add(p);
                }
                JsonObject r = new JsonObject();
                r.add("infoList", list);
                r.addProperty("total", store.stickerPackages.size());
                return rlt(type, "Success", r);
            }
            case "GetStickerPkgInfo": { // the package under "info", its pictures named as GetStickerPkgList names them
                for (JsonObject p : store.stickerPackages) {
                    if (!p.get("spid").getAsString().equals(str(v, "spId"))) continue;
                    JsonObject info = p.deepCopy();
                    String pictures = "https://" + host() + ":" + httpsPort() + "/files/" + str(p, "spid") + "/" + str(p, "spid");
                    info.addProperty("topicURL", pictures + "_topic.png");
                    info.addProperty("previewURL", pictures + "_preview.png");
                    JsonObject r = new JsonObject();
                    r.add("info", info);
                    return rlt(type, "Success", r);
                }
                return rlt(type, "PkgNotFound", null);
            }
            case "GetStickerPkg": { // the package's stickers, zipped
                String zip = str(v, "spId") + "/" + str(v, "spId") + ".zip";
                if (!store.files.containsKey(zip)) return rlt(type, "PkgNotFound", null);
                JsonObject pkg = new JsonObject();
                pkg.addProperty("url", "https://" + host() + ":" + httpsPort() + "/files/" + zip);
                JsonObject r = new JsonObject();
                r.add("pkg", pkg);
                return rlt(type, "Success", r);
            }
            case "GetStickerUrl": { // one sticker of a package ("stktype" is its file name), for a phone that lacks it
                String sticker = str(v, "spId") + "/" + str(v, "stktype");
                if (!store.files.containsKey(sticker)) return rlt(type, "StickerNotFound", null);
                JsonObject r = new JsonObject();
                r.addProperty("url", "https://" + host() + ":" + httpsPort() + "/files/" + sticker);
                return rlt(type, "Success", r);
            }
            // ---- devices
            case "GetGroupInfoWithMembers": { // what the scanner (CaptureActivity) shows of a group's QR code
                BackendStore.Group g = store.groups.get(str(v, "gid"));
                if (g == null) return rlt(type, "GroupNotFound", null);
                JsonObject info = groupInfo(g);
                JsonArray members = new JsonArray();
                g.members.forEach(members::add);
                info.add("memberPidList", members);
                JsonObject r = new JsonObject();
                r.addProperty("number", String.valueOf(g.members.size()));
                r.add("info", info);
                return rlt(type, "Success", r);
            }
            case "QrPreLogin": { // the phone scanned a web page's log-in QR code
                String sid = str(v, "sid");
                if (!store.webLoginScans.containsKey(sid) || store.webLogins.containsKey(sid)) return rlt(type, "SessionNotFound", null);
                store.webLoginScans.put(sid, pid);
                return rlt(type, "Success", null);
            }
            case "QrLogin": { // the user confirmed on the phone: the web page is logged in as this profile
                String sid = str(v, "sid");
                if (!pid.equals(store.webLoginScans.get(sid)) || store.webLogins.containsKey(sid)) return rlt(type, "SessionNotFound", null);
                store.webLogins.put(sid, pid);
                return rlt(type, "Success", null);
            }
            // ---- recommended groups, agents, reports and the other commands of the app's screens
            case "GetRecommendGroup": { // the templates the profile has not made a group of yet
                JsonArray data = new JsonArray();
                for (JsonObject t : store.groupTemplates) {
                    if (groupOfTemplate(pid, str(t, "gtid")) == null) data.add(t.deepCopy());
                }
                JsonObject r = new JsonObject();
                r.add("data", data);
                return rlt(type, "Success", r);
            }
            case "CreateGroupByTemplate": { // a group named after the template, its agents in it, the profile its admin
                JsonObject template = null;
                for (JsonObject t : store.groupTemplates) if (t.get("gtid").getAsString().equals(str(v, "gtid"))) template = t;
                if (template == null) return rlt(type, "InvalidGtid", null);
                BackendStore.Group g = new BackendStore.Group();
                g.gid = store.uuid(7);
                g.name = str(template, "name");
                g.owner = pid;
                g.gtid = str(template, "gtid");
                g.members.add(pid);
                for (JsonElement agid : template.getAsJsonArray("agids")) {
                    if (store.profiles.containsKey(agid.getAsString())) g.members.add(agid.getAsString());
                }
                store.groups.put(g.gid, g);
                push.joinedGroup(pid, groupInfo(g));
                JsonObject info = groupInfo(g);
                info.addProperty("gtid", g.gtid);
                JsonObject r = new JsonObject();
                r.addProperty("gid", g.gid);
                r.add("info", info);
                return rlt(type, "Success", r);
            }
            case "GetAgentInfo": {
                JsonObject a = agent(str(v, "agid"));
                if (a == null) return rlt(type, "InvalidAgid", null);
                JsonObject r = new JsonObject();
                r.add("info", a.deepCopy());
                return rlt(type, "Success", r);
            }
            case "Report": { // kept for the operator, with the pictures of a report sent with them
                JsonObject peer = obj(v, "peer");
                String reported = str(obj(peer, "value"), "pid");
                String mtid = str(obj(peer, "value"), "mtid");
                if (empty(reported) || (!store.profiles.containsKey(reported) && !store.groups.containsKey(reported))) {
                    return rlt(type, "ProfileNotFound", null);
                }
                if (!empty(mtid) && !store.moments.containsKey(mtid)) return rlt(type, "MomentNotFound", null);
                JsonObject report = v.deepCopy();
                if (file != null) {
                    JsonObject attachment = momentAttachment(obj(v, "attachment"), file);
                    if (attachment == null) return rlt(type, "InvalidFormat", null);
                    report.add("attachment", attachment);
                }
                report.addProperty("from", pid);
                report.addProperty("time", timeText(now()));
                store.reports.add(report);
                return rlt(type, "Success", null);
            }
            case "InviteMultiMember": { // a member adds several profiles to the group at once
                BackendStore.Group g = store.groups.get(str(v, "gid"));
                if (g == null) return rlt(type, "GroupNotFound", null);
                if (!g.members.contains(pid)) return rlt(type, "MemberOnly", null);
                JsonArray added = new JsonArray();
                for (JsonElement guest : v.has("guests") ? v.getAsJsonArray("guests") : new JsonArray()) {
                    if (store.profiles.containsKey(guest.getAsString()) && g.members.add(guest.getAsString())) added.add(guest);
                }
                for (JsonElement guest : added) push.joinedGroup(guest.getAsString(), groupInfo(g));
                JsonObject joined = groupEvent(g.gid, pid); // the members before, the inviter's clients too, hear of who came (PFL MemberMultiJoined)
                joined.add("pidList", added);
                for (String m : g.members) if (added.size() > 0 && !added.contains(new com.google.gson.JsonPrimitive(m))) push.pushToProfile(m, push.event("PFL", m, "MemberMultiJoined", joined));
                JsonObject r = new JsonObject();
                r.addProperty("gid", g.gid);
                r.add("guests", added);
                return rlt(type, "Success", r);
            }
            case "GetRobotInfo": { // a robot of one of the account's devices
                for (JsonObject d : account.devices) {
                    for (JsonElement robot : d.getAsJsonArray("robots")) {
                        if (robot.isJsonObject() && java.util.Objects.equals(str(v, "rid"), str(robot.getAsJsonObject(), "rid"))) {
                            JsonObject r = new JsonObject();
                            r.add("info", robot.deepCopy());
                            return rlt(type, "Success", r);
                        }
                    }
                }
                return rlt(type, "RobotNotFound", null);
            }
            case "SetDevLiveStream": { // where a bound device streams to, kept with the device
                for (JsonObject d : account.devices) {
                    if (java.util.Objects.equals(str(v, "did"), str(d, "did"))) {
                        JsonObject stream = v.deepCopy();
                        stream.remove("did");
                        d.add("liveStream", stream);
                        return rlt(type, "Success", null);
                    }
                }
                return rlt(type, "DeviceNotBinded", null);
            }
            case "Feedback": { // what the user tells about the app (the audio mode that suits the phone ...)
                if (empty(str(v, "type"))) return rlt(type, "InvalidFormat", null);
                JsonObject feedback = v.deepCopy();
                feedback.addProperty("time", timeText(now()));
                store.feedback.computeIfAbsent(uid, k -> new ArrayList<>()).add(feedback);
                return rlt(type, "Success", null);
            }
            case "UploadContacts": { // the phone book, kept with the account
                JsonArray contacts = v.has("contacts") ? v.getAsJsonArray("contacts") : new JsonArray();
                List<JsonObject> kept = store.contacts.computeIfAbsent(uid, k -> new ArrayList<>());
                contacts.forEach(c -> kept.add(c.getAsJsonObject().deepCopy()));
                return rlt(type, "Success", null);
            }
            case "AddIdentity": { // a phone number or e-mail added to the account, to be verified
                JsonObject id = obj(v, "id");
                if (id == null || empty(str(id, "type")) || empty(str(id, "id"))) return rlt(type, "NotAvailable", null);
                String key = str(id, "type") + ":" + str(id, "id");
                BackendStore.Account owner = store.accountsByIdentity.get(key);
                if (owner != null && owner != account) return rlt(type, "AlreadyInUse", null);
                store.accountsByIdentity.put(key, account);
                account.identities.putIfAbsent(key, false);
                if (!account.identities.get(key)) { // a code is sent to it (what pincodeOf reads), for VerifyIdentity
                    account.pincode = String.format(Locale.US, "%06d", random.nextInt(1000000));
                    account.pincodeExpiry = now() + PINCODE_TTL * 1000L;
                }
                return rlt(type, "Success", null);
            }
            case "SetFriends": { // the aliases of several friends at once
                JsonObject settings = obj(v, "settings");
                if (settings == null) return rlt(type, "InvalidFormat", null);
                for (Map.Entry<String, JsonElement> e : settings.entrySet()) {
                    JsonObject setting = friendsOf(pid).get(e.getKey());
                    if (setting == null) return rlt(type, "FriendNotFound", null);
                    e.getValue().getAsJsonObject().entrySet().forEach(f -> setting.add(f.getKey(), f.getValue()));
                }
                return rlt(type, "Success", null);
            }
            case "UserGetInvitations": { // invitations to the user's account (the operator's, PushSocketServer.inviteAccount)
                List<JsonObject> all = new ArrayList<>();
                store.accountInvitations.getOrDefault(uid, new LinkedHashMap<>()).forEach((from, invitation) -> {
                    JsonObject i = invitation.deepCopy(); // as InvitationManager reads it: the inviter under "basic", msg, key
                    i.add("basic", store.profiles.get(from).deepCopy());
                    all.add(i);
                });
                int start = v.has("start") ? v.get("start").getAsInt() : 0;
                if (start > 0 && start >= all.size()) return rlt(type, "IndexOutOfRange", null);
                int limit = v.has("limit") ? v.get("limit").getAsInt() : all.size();
                JsonArray list = new JsonArray();
                all.subList(start, (int) Math.min(all.size(), (long) start + limit)).forEach(list::add);
                JsonObject r = new JsonObject();
                r.add("invitations", list);
                r.addProperty("total", all.size());
                return rlt(type, "Success", r);
            }
            case "UserInvitationAccept": { // the account's profile pid takes the invitation of fid: the two are friends
                String self = str(v, "pid");
                String from = str(v, "fid");
                if (self == null || !uid.equals(store.profileOwner.get(self)) || !store.profiles.containsKey(from)) return rlt(type, "ProfileNotFound", null);
                Map<String, JsonObject> mine = store.accountInvitations.getOrDefault(uid, new LinkedHashMap<>());
                if (!mine.containsKey(from) || !java.util.Objects.equals(str(mine.get(from), "key"), str(v, "key"))) return rlt(type, "InvitationNotFound", null);
                mine.remove(from);
                befriend(self, from);
                push.friendEvent(from, "InvitationAccepted", self, null, null);
                return rlt(type, "Success", null);
            }
            case "GetUserSubmittedBroadcastList": { // the profile's mass messages (AddUserBroadcast), sent or waiting
                JsonArray data = new JsonArray();
                store.broadcasts.forEach((broadId, b) -> {
                    if (pid.equals(str(b, "from"))) data.add(submittedBroadcast(broadId, b));
                });
                JsonObject r = new JsonObject();
                r.add("data", data);
                r.addProperty("total", data.size());
                return rlt(type, "Success", r);
            }
            case "DelUserBroadcast": { // the profile's own mass messages with these ids are dropped: a waiting one is never sent
                for (JsonElement id : v.has("broadIds") ? v.getAsJsonArray("broadIds") : new JsonArray()) {
                    JsonObject b = store.broadcasts.get(id.getAsString());
                    if (b != null && pid.equals(str(b, "from"))) store.broadcasts.remove(id.getAsString());
                }
                return rlt(type, "Success", null);
            }
            case "ForwardMsg": { // a message the profile has, sent on to each peer as a new message
                JsonObject kept = null;
                for (JsonObject m : store.messages.getOrDefault(pid, new ArrayList<>())) {
                    if (java.util.Objects.equals(str(v, "mid"), str(m.getAsJsonObject("msg").getAsJsonObject("info"), "mid"))) kept = m;
                }
                if (kept == null) return rlt(type, "MsgNotFound", null);
                JsonObject body = kept.getAsJsonObject("msg").getAsJsonObject("info").getAsJsonObject("body");
                JsonArray results = new JsonArray();
                for (JsonElement peer : v.has("peers") ? v.getAsJsonArray("peers") : new JsonArray()) {
                    JsonObject one = new JsonObject();
                    one.add("peer", peer);
                    one.add("result", forward(pid, peer.getAsString(), body));
                    results.add(one);
                }
                JsonObject r = new JsonObject();
                r.add("results", results);
                return rlt(type, "Success", r);
            }
            case "GetDeviceList": {
                JsonArray list = new JsonArray();
                account.devices.forEach(d -> list.add(d.deepCopy()));
                JsonObject r = new JsonObject();
                r.add("devices", list);
                return rlt(type, "Success", r);
            }
            case "GetDeviceInfo": {
                String did = str(v, "did");
                for (JsonObject d : account.devices) {
                    if (did != null && did.equals(str(d, "did"))) {
                        JsonObject r = new JsonObject();
                        r.add("device", d.deepCopy());
                        return rlt(type, "Success", r);
                    }
                }
                return rlt(type, "DeviceNotFound", null);
            }
            case "RemoveDevice": {
                String did = str(v, "did");
                if (!account.devices.removeIf(d -> did != null && did.equals(str(d, "did")))) {
                    return rlt(type, "DeviceNotFound", null);
                }
                JsonObject removed = new JsonObject(); // the account's clients are told, as of a pairing
                removed.addProperty("did", did);
                removed.addProperty("reason", "removed by its owner");
                String owner = account.pids.isEmpty() ? null : account.pids.get(0); // the command names no profile
                if (owner != null) push.pushToProfile(owner, push.event("USR", owner, "DeviceBindingRemoved", removed));
                return rlt(type, "Success", null);
            }
            // ---- files
            case "UploadFile": {
                JsonObject kind = obj(v, "type");
                String fileType = str(kind, "type");
                String owner = str(obj(kind, "value"), "pid"); // the profile names itself in the file's value
                if (file == null || empty(fileType)) return rlt(type, "InvalidFormat", null);
                if (!java.util.Objects.equals(uid, store.profileOwner.get(owner))) return rlt(type, "Denied", null);
                String fid = store.next("f");
                store.files.put(fid, file);
                store.uploads.computeIfAbsent(owner + ":" + fileType, k -> new ArrayList<>()).add(fid);
                if ("avatar".equals(fileType)) { // the profile's picture (SetProfile sends none): friends' phones fetch it by url and a new ver
                    JsonObject avatar = new JsonObject();
                    avatar.addProperty("l", fileUrl(fid));
                    avatar.addProperty("s", fileUrl(fid));
                    avatar.addProperty("ver", String.valueOf(store.uploads.get(owner + ":avatar").size()));
                    store.profiles.get(owner).add("avatar", avatar);
                    profileChange(owner);
                }
                JsonObject r = new JsonObject();
                r.addProperty("url", fileUrl(fid));
                return rlt(type, "Success", r);
            }
            // ---- URL filters
            case "GetUrlFilters": {
                JsonArray urls = new JsonArray();
                JsonArray types = new JsonArray();
                String redirect = null;
                for (String[] f : store.urlFilters.getOrDefault(uid, new ArrayList<>())) {
                    urls.add(f[0]);
                    types.add(Integer.parseInt(f[1]));
                    redirect = f[2];
                }
                JsonObject r = new JsonObject();
                r.add("urlList", urls);
                r.add("type", types);
                if (redirect != null) r.addProperty("redirectUrl", redirect);
                return rlt(type, "Success", r);
            }
            default:
                return rlt(type, "NotSupported", null);
        }
    }

    private Map<String, JsonObject> friendsOf(String pid) {
        return store.friends.computeIfAbsent(pid, k -> new LinkedHashMap<>());
    }

    private void befriend(String a, String b) {
        friendsOf(a).put(b, new JsonObject());
        friendsOf(b).put(a, new JsonObject());
    }

    /**
     * Tells the profile's own account, its friends and the members of its groups of the profile as it now stands
     * (PFL ProfileChange {info}, as ProfileChange.build reads it: the shown properties of displayUserSet with the
     * account's values under "properties").
     */
    private void profileChange(String pid) {
        JsonObject info = store.profiles.get(pid).deepCopy();
        if (info.has("displayUserSet")) {
            BackendStore.Account account = store.accountsByUid.get(store.profileOwner.get(pid));
            JsonObject properties = new JsonObject();
            for (JsonElement shown : info.getAsJsonArray("displayUserSet")) {
                String value = account == null ? null : str(account.setting, shown.getAsString());
                properties.addProperty(shown.getAsString(), value == null ? "" : value);
            }
            info.add("properties", properties);
        }
        JsonObject value = new JsonObject();
        value.add("info", info);
        java.util.Set<String> to = new java.util.LinkedHashSet<>();
        to.add(pid);
        to.addAll(friendsOf(pid).keySet());
        for (BackendStore.Group g : store.groups.values()) if (g.members.contains(pid)) to.addAll(g.members);
        for (String p : to) push.pushToProfile(p, push.event("PFL", p, "ProfileChange", value));
    }

    /**
     * Stores an uploaded moment attachment and answers it the way the app reads it (Attachment.parseAttachment):
     * "tar" (the images named in value.filename) -> {url: [...], thumbnail: [...]}, a thumbnail made by
     * scaling each image down; audio -> {url, duration}; video -> {url: "video,thumbnail", duration}. Null when
     * the upload does not match.
     */
    private JsonObject momentAttachment(JsonObject asked, byte[] file) {
        String kind = asked == null ? null : str(asked, "type");
        JsonObject askedValue = obj(asked, "value");
        JsonObject value = new JsonObject();
        if ("tar".equals(kind)) {
            Map<String, byte[]> entries = new LinkedHashMap<>();
            try (org.apache.commons.compress.archivers.tar.TarArchiveInputStream tar =
                         new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new java.io.ByteArrayInputStream(file))) {
                for (org.apache.commons.compress.archivers.tar.TarArchiveEntry e; (e = tar.getNextEntry()) != null; ) {
                    entries.put(e.getName(), tar.readAllBytes());
                }
            } catch (IOException e) {
                return null;
            }
            JsonArray names = askedValue == null || !askedValue.has("filename") ? new JsonArray() : askedValue.getAsJsonArray("filename");
            if (names.size() == 0) return null;
            JsonArray urls = new JsonArray();
            JsonArray thumbnails = new JsonArray();
            for (JsonElement name : names) {
                byte[] image = entries.get(name.getAsString());
                if (image == null) return null;
                urls.add(storeFile(image));
                thumbnails.add(storeFile(thumbnail(image)));
            }
            value.add("url", urls);
            value.add("thumbnail", thumbnails);
        } else if ("audio".equals(kind) || "video".equals(kind)) {
            // a video's url is "video,thumbnail"; with no video decoder here the thumbnail is a plain grey picture
            value.addProperty("url", "video".equals(kind) ? storeFile(file) + "," + storeFile(plainThumbnail()) : storeFile(file));
            if (askedValue != null && askedValue.has("duration")) value.add("duration", askedValue.get("duration"));
        } else {
            return null;
        }
        JsonObject attachment = new JsonObject();
        attachment.addProperty("type", kind);
        attachment.add("value", value);
        return attachment;
    }

    /** The value of a group event: the group and who made the change. */
    private static JsonObject groupEvent(String gid, String proposer) {
        JsonObject value = new JsonObject();
        value.addProperty("gid", gid);
        value.addProperty("proposer", proposer);
        return value;
    }

    private String storeFile(byte[] data) {
        String fid = store.next("f");
        store.files.put(fid, data);
        return fileUrl(fid);
    }

    /** A plain grey 160x160 JPEG. */
    private static byte[] plainThumbnail() {
        java.awt.image.BufferedImage grey = new java.awt.image.BufferedImage(160, 160, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = grey.createGraphics();
        g.setColor(java.awt.Color.GRAY);
        g.fillRect(0, 0, 160, 160);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(grey, "jpg", bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** The image scaled to at most 200 pixels a side, as JPEG; the image itself when it cannot be read. */
    private static byte[] thumbnail(byte[] image) {
        java.awt.image.BufferedImage in;
        try {
            in = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(image));
        } catch (IOException e) {
            return image;
        }
        if (in == null) return image;
        double scale = Math.min(1.0, 200.0 / Math.max(in.getWidth(), in.getHeight()));
        int w = Math.max(1, (int) (in.getWidth() * scale));
        int h = Math.max(1, (int) (in.getHeight() * scale));
        java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = out.createGraphics();
        g.drawImage(in, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(out, "jpg", bytes);
        } catch (IOException e) {
            return image;
        }
        return bytes.toByteArray();
    }

    private boolean canSee(String pid, BackendStore.Moment mo) {
        return mo.isPublic || mo.pid.equals(pid) || friendsOf(mo.pid).containsKey(pid);
    }

    /**
     * Whether a moment is in a profile's timeline of this type: "friend" (the friends' moments for friends, its own
     * among them), "open" (moments for everyone), else ("all", or none asked) every moment the profile may see; with
     * a peer, only the peer's. A private moment is its author's alone.
     */
    private boolean inTimeline(String pid, BackendStore.Moment mo, String peer, String kind) {
        boolean mine = mo.pid.equals(pid);
        boolean friend = friendsOf(mo.pid).containsKey(pid);
        if ((peer != null && !peer.equals(mo.pid)) || (!mo.isPublic && !mine)) return false;
        if ("open".equals(kind)) return "all".equals(mo.publicType);
        if ("friend".equals(kind)) return "friend".equals(mo.publicType) && (mine || friend);
        return mine || friend || "all".equals(mo.publicType);
    }

    /** A moment as timeline entries and events name it: {type: "Moment", value: {id, author, public}}. */
    private static JsonObject momentRoot(BackendStore.Moment mo) {
        JsonObject value = new JsonObject();
        value.addProperty("id", mo.mntId);
        value.addProperty("author", mo.pid);
        value.addProperty("public", mo.isPublic);
        JsonObject root = new JsonObject();
        root.addProperty("type", "Moment");
        root.add("value", value);
        return root;
    }

    private static JsonObject action(String author, String action) {
        JsonObject a = new JsonObject();
        a.addProperty("author", author);
        a.addProperty("action", action);
        return a;
    }

    /**
     * A moment as GetObjects answers it to a profile (Moment.parseMoment): {value: {mnt: {type, value: {id, author,
     * authorName, publicType, isFriend, public}}, content, time, commentList: {comments}, remarkLists: {TYPE: {pids}}}},
     * the newest comments and remarks up to the limits.
     */
    private JsonObject momentObject(String pid, BackendStore.Moment mo, java.util.Set<String> remarkTypes, int commentLimit, int remarkLimit) {
        JsonObject mnt = momentRoot(mo);
        JsonObject about = mnt.getAsJsonObject("value");
        about.addProperty("authorName", str(store.profiles.get(mo.pid), "name"));
        about.addProperty("publicType", mo.publicType);
        about.addProperty("isFriend", friendsOf(pid).containsKey(mo.pid));
        JsonArray comments = new JsonArray();
        for (JsonObject c : mo.comments.subList(Math.max(0, mo.comments.size() - commentLimit), mo.comments.size())) {
            JsonObject comment = c.deepCopy();
            comment.addProperty("author", str(c, "pid"));
            comments.add(comment);
        }
        JsonObject commentList = new JsonObject();
        commentList.add("comments", comments);
        JsonObject remarkLists = new JsonObject();
        for (String remarkType : remarkTypes) {
            List<String> pids = new ArrayList<>();
            mo.remarks.forEach((p, remark) -> { if (remarkType.equals(remark)) pids.add(p); });
            JsonArray list = new JsonArray();
            pids.subList(Math.max(0, pids.size() - remarkLimit), pids.size()).forEach(list::add);
            JsonObject remarks = new JsonObject();
            remarks.add("pids", list);
            remarkLists.add(remarkType, remarks);
        }
        JsonObject value = new JsonObject();
        value.add("mnt", mnt);
        value.add("content", mo.content.deepCopy());
        value.addProperty("time", timeText(mo.time));
        value.add("commentList", commentList);
        value.add("remarkLists", remarkLists);
        JsonObject object = new JsonObject();
        object.add("value", value);
        return object;
    }

    /** A comment on a moment: its author and the profile answered (if any) are told (MNT CommentAdd), the commenter not. */
    private void commented(BackendStore.Moment mo, JsonObject c, String answered) {
        mo.lastEvent = now();
        JsonObject info = new JsonObject();
        info.addProperty("cmtId", str(c, "cmtId"));
        info.addProperty("author", str(c, "pid"));
        info.add("root", momentRoot(mo));
        for (String to : new java.util.LinkedHashSet<>(Arrays.asList(mo.pid, answered))) {
            if (to != null && !to.equals(str(c, "pid"))) push.momentEvent(to, "CommentAdd", info, null);
        }
    }

    /** A like (a remark) on a moment: its author is told (MNT RemarkAdd) unless it is the author's own. */
    private void remarked(BackendStore.Moment mo, String pid) {
        mo.lastEvent = now();
        if (!pid.equals(mo.pid)) push.momentEvent(mo.pid, "RemarkAdd", momentRoot(mo), pid);
    }

    private JsonObject momentJson(BackendStore.Moment mo) {
        JsonObject m = new JsonObject();
        m.addProperty("mntId", mo.mntId);
        m.addProperty("pid", mo.pid);
        m.addProperty("time", timeText(mo.time));
        m.add("content", mo.content.deepCopy());
        JsonArray comments = new JsonArray();
        mo.comments.forEach(c -> comments.add(c.deepCopy()));
        m.add("comments", comments);
        JsonObject remarks = new JsonObject();
        mo.remarks.forEach(remarks::addProperty);
        m.add("remarks", remarks);
        return m;
    }

    private JsonObject groupInfo(BackendStore.Group g) {
        JsonObject info = new JsonObject();
        info.addProperty("gid", g.gid);
        info.addProperty("name", g.name);
        info.addProperty("admin", g.owner);
        info.addProperty("adminPid", g.owner); // as GroupManager reads it
        info.addProperty("public", g.isPublic);
        info.addProperty("number", g.members.size());
        info.add("setting", g.setting.deepCopy());
        return info;
    }

    // ---- helpers of the recommended groups, agents, reports and other screens' commands

    /** The group this profile made from a template, or null. */
    private BackendStore.Group groupOfTemplate(String pid, String gtid) {
        for (BackendStore.Group g : store.groups.values()) {
            if (gtid != null && gtid.equals(g.gtid) && g.members.contains(pid)) return g;
        }
        return null;
    }

    /** A published agent (agid, name, description, avatar), or null. */
    private JsonObject agent(String agid) {
        for (JsonObject a : store.recommendedAgents) if (str(a, "agid").equals(agid)) return a;
        return null;
    }

    /** Whether the account owning the profile has this identity (the ID the profile screen shows), whatever its case. */
    private boolean hasIdentity(String pid, String id) {
        BackendStore.Account owner = store.accountsByUid.get(store.profileOwner.get(pid));
        if (owner == null || !owner.active) return false;
        for (String key : owner.identities.keySet()) {
            if (key.substring(key.indexOf(':') + 1).equalsIgnoreCase(id)) return true;
        }
        return false;
    }

    /** A copy of the profile with its avatar {l, s, ver}, empty where it has none (as a search by phone reads it). */
    private JsonObject withAvatar(JsonObject profile) {
        JsonObject p = profile.deepCopy();
        JsonObject avatar = obj(p, "avatar") == null ? new JsonObject() : obj(p, "avatar");
        for (String k : new String[]{"l", "s"}) if (!avatar.has(k)) avatar.addProperty(k, "");
        if (!avatar.has("ver")) avatar.addProperty("ver", 0);
        p.add("avatar", avatar);
        return p;
    }

    /**
     * A kept message as GetMsgs answers it to a profile, in the shape the app reads (push Msg.build):
     * msg {pid, time, body, info {src, dst, mid}, read, readCount} (a file's address and name in the body).
     */
    private static JsonObject msgAsRead(JsonObject kept, String pid) {
        JsonObject m = kept.getAsJsonObject("msg");
        JsonObject info = m.getAsJsonObject("info");
        JsonObject out = new JsonObject();
        out.addProperty("pid", pid);
        out.addProperty("time", str(m, "time"));
        out.add("body", info.has("body") ? info.get("body").deepCopy() : new JsonObject());
        JsonObject ids = new JsonObject();
        ids.addProperty("src", str(info, "from"));
        ids.addProperty("dst", str(info, "peer"));
        ids.addProperty("mid", str(info, "mid"));
        out.add("info", ids);
        out.addProperty("read", m.has("read") && m.get("read").getAsBoolean());
        out.addProperty("readCount", m.has("readBy") ? m.getAsJsonArray("readBy").size() : 0);
        for (String k : new String[]{"broadId", "isBotAutoReply"}) if (info.has(k)) out.add(k, info.get(k));
        JsonObject entry = new JsonObject();
        entry.add("msg", out);
        return entry;
    }

    /** A mass message as GetUserSubmittedBroadcastList lists it: Submitted until it is sent, then Finished. */
    private JsonObject submittedBroadcast(String broadId, JsonObject b) {
        String time = str(b, "scheduleTime");
        JsonObject out = new JsonObject();
        out.addProperty("broadId", broadId);
        out.addProperty("state", b.has("sent") ? "Finished" : "Submitted");
        out.addProperty("scheduleTime", empty(time) ? str(b, "sent") : time); // sent at once: the time it was delivered
        out.add("peerList", b.has("peerList") ? b.get("peerList").deepCopy() : new JsonArray());
        out.add("msg", b.has("body") ? b.get("body").deepCopy() : new JsonObject());
        return out;
    }

    /** Delivers a mass message to each of its peers as its sender's message, and marks it sent. */
    private void sendBroadcast(String broadId, JsonObject b) {
        for (JsonElement p : b.getAsJsonArray("peerList")) {
            JsonObject info = new JsonObject();
            info.addProperty("mid", store.mid());
            info.addProperty("from", str(b, "from"));
            info.addProperty("peer", p.getAsString());
            info.addProperty("broadId", broadId);
            info.add("body", b.has("body") ? b.get("body") : new JsonObject());
            JsonObject m = new JsonObject();
            m.addProperty("time", timeText(now()));
            m.add("info", info);
            JsonObject msg = new JsonObject();
            msg.add("msg", m);
            store.messages.computeIfAbsent(p.getAsString(), k -> new ArrayList<>()).add(msg);
            push.deliver(p.getAsString(), m);
        }
        b.addProperty("sent", timeText(now()));
    }

    /** Sends each scheduled mass message whose time the stand-in's clock has reached; its sender hears of it (PFL UserBroadFinish). */
    private void sendDueBroadcasts() {
        synchronized (store) {
            String now = timeText(now());
            store.broadcasts.forEach((broadId, b) -> {
                if (b.has("sent") || empty(str(b, "scheduleTime")) || str(b, "scheduleTime").compareTo(now) > 0) return;
                sendBroadcast(broadId, b);
                JsonObject finished = new JsonObject();
                finished.addProperty("broadId", broadId);
                finished.addProperty("state", "Finished");
                push.pushToProfile(str(b, "from"), push.event("PFL", str(b, "from"), "UserBroadFinish", finished));
            });
        }
    }

    /** Keeps a forwarded copy of a message body for the sender and the peer (each member of a group); its result {type, value {mid, time}}. */
    private JsonObject forward(String pid, String peer, JsonObject body) {
        BackendStore.Group g = store.groups.get(peer);
        JsonObject result = new JsonObject();
        if (g == null ? !store.profiles.containsKey(peer) : !g.members.contains(pid)) {
            result.addProperty("type", g == null ? "PeerNotFound" : "Denied");
            result.add("value", new JsonObject()); // the app reads value.mid of every result
            return result;
        }
        JsonObject info = new JsonObject();
        info.addProperty("mid", store.mid());
        info.addProperty("from", pid);
        info.addProperty("peer", peer);
        info.add("body", body.deepCopy());
        JsonObject m = new JsonObject();
        m.addProperty("time", timeText(now()));
        m.add("info", info);
        JsonObject msg = new JsonObject();
        msg.add("msg", m);
        java.util.Set<String> to = new java.util.LinkedHashSet<>(java.util.Collections.singleton(pid));
        if (g == null) to.add(peer); else to.addAll(g.members);
        for (String p : to) store.messages.computeIfAbsent(p, k -> new ArrayList<>()).add(msg);
        JsonObject value = new JsonObject();
        value.addProperty("mid", str(info, "mid"));
        value.addProperty("time", str(m, "time"));
        result.addProperty("type", "Success");
        result.add("value", value);
        return result;
    }

    // ------------------------------------------------------------------ helpers

    private static JsonObject rlt(String cmd, String outcome, JsonObject value) {
        JsonObject r = new JsonObject();
        r.addProperty("type", cmd + "." + outcome);
        r.add("value", value == null ? new JsonObject() : value);
        return r;
    }

    static JsonObject obj(JsonObject o, String key) {
        if (o == null || !o.has(key) || !o.get(key).isJsonObject()) return null;
        return o.getAsJsonObject(key);
    }

    static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return null;
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private long now() {
        return System.currentTimeMillis() + store.clockAhead;
    }

    /**
     * A random-call applicant still unmatched after the store's while (ApplyRandomCall queued it) leaves the queue and
     * is told: PFL RandomCallTimeout {applyTime, time}, which the app answers by applying again.
     */
    private void randomCallTimedOut(String pid, JsonObject apply) {
        synchronized (store) {
            if (store.randomCallQueue.get(pid) != apply) return; // matched or cancelled meanwhile
            store.randomCallQueue.remove(pid);
        }
        JsonObject value = new JsonObject();
        value.addProperty("applyTime", str(apply, "applyTime"));
        value.addProperty("time", System.currentTimeMillis());
        push.pushToProfile(pid, push.event("PFL", pid, "RandomCallTimeout", value));
    }

    static String timeText(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return f.format(new Date(millis));
    }

    static String sha256b64(String s) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    static String sha512b64(String s) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-512").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    /** HmacSHA512 keyed with {@code key} over {@code message}, Base64 (the app's CryptoHelper.hmac(key, message)). */
    static String hmacB64(String key, String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA512");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
        return Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
    }

    static String xorB64(String a, String b) {
        byte[] x = Base64.getDecoder().decode(a);
        byte[] y = Base64.getDecoder().decode(b);
        byte[] r = new byte[Math.min(x.length, y.length)];
        for (int i = 0; i < r.length; i++) r[i] = (byte) (x[i] ^ y[i]);
        return Base64.getEncoder().encodeToString(r);
    }

    /** Runs the stand-in on its own and prints where it listens (for the README's start). */
    public static void main(String[] args) throws Exception {
        BackendServer server = new BackendServer().start();
        System.out.println("stand-in backend: https://localhost:" + server.httpsPort() + " http://localhost:" + server.httpPort());
    }
}
