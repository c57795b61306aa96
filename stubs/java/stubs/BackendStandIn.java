package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the app's four HTTPS hosts: the backend API at api.service.example, the version
 * check at api.vpn-provider.example, the country lookup at ipwho.is and the catalogue logos at
 * api.images.example. One HTTPS server on port 443 of the loopback address the hosts file gives the
 * backend (127.0.0.1 in stubs/hosts) routes by the Host header; the JVM reaches it through that
 * file and trusts the build-time certificate target/stub.p12 (javax.net.ssl.trustStore, password
 * changeit), which is also the server's key.
 *
 * Answers are computed from the request and the stored state: accounts exist only after register,
 * tokens only after login, codes are "mailed" into a mailbox a test reads with lastMailedCode.
 * Redeem is billing: it answers not applied unless a test set the code valid. Only a member (the
 * verification trial or a redeemed code) gets a session; sessions go as the client drives them;
 * each session's tunnel endpoint is an EntryStandIn on the same address.
 * Catalogue, regions and routes come from stubs/backend-data.json. Errors carry
 * {code, commit_status, retryable, message}, the body api.ApiClient turns into HttpException.
 */
public final class BackendStandIn implements HttpHandler {
    static final String SERVICE = "api.service.example";
    static final String VERSION = "api.vpn-provider.example";
    static final String COUNTRY = "ipwho.is";
    static final String IMAGES = "api.images.example";
    static final String LOGOS = "rules/v3/mobile-images/";
    /** WireGuard over IPv4 costs 20 (IP) + 8 (UDP) + 32 (WireGuard) bytes of each outer packet. */
    static final int OVERHEAD = 60;
    static final int PROBE_INNER_MTU = 1280;
    static final long DAY = 86_400_000L;

    private static BackendStandIn instance;

    static final class Account {
        String userId, email, password;
        boolean verified, trialTaken;
        long paidUntil;
        final Set<String> devices = new LinkedHashSet<>();
    }

    static final class Session {
        String id, email, deviceId, operationId, state = "ACTIVE", endReason = "";
        JSONObject route;
        String budgetId, roundId, budgetStatus = "ENTRY_READY", peerKey, clientPrefix;
        int uplinkOuter, downlinkOuter;
        long admissionDeadline;
        EntryStandIn entry;
    }

    static final class Refusal extends Exception {
        final int status;
        final JSONObject body;

        Refusal(int status, String code, String commitStatus, Boolean retryable, String message) {
            super(message);
            this.status = status;
            JSONObject error = new JSONObject();
            try {
                error.put("code", code).put("commit_status", commitStatus)
                        .put("retryable", retryable == null ? JSONObject.NULL : retryable).put("message", message);
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
            this.body = error;
        }
    }

    private final HttpsServer server;
    private final InetAddress address;
    private final JSONObject data;
    private String catalogVersion;
    private int generatedGames;
    private final SecureRandom random = new SecureRandom();
    private int serial;

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String[]> tokens = new HashMap<>();
    private final Map<String, String> firstLogins = new HashMap<>();
    private final Map<String, String> resetCodes = new HashMap<>();
    private final Map<String, String> verifyCodes = new HashMap<>();
    private final Map<String, String> mailbox = new HashMap<>();
    private final Map<String, Integer> validRedeemCodes = new HashMap<>();
    private final Set<String> usedRedeemCodes = new LinkedHashSet<>();
    private final Map<String, Object> redeemOperations = new HashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, String> sessionOperations = new HashMap<>();
    private final List<Object[]> refusals = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, JSONObject> lastBodies = new HashMap<>();
    private String versionStatus, updateUrl, countryCode;

    /** Starts the server once per JVM; later calls return the running one. */
    public static synchronized BackendStandIn start() throws Exception {
        if (instance == null) {
            instance = new BackendStandIn();
        }
        return instance;
    }

    private BackendStandIn() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "backend-data.json")),
                StandardCharsets.UTF_8));
        reset();
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(input, password);
        }
        // The JDK's own TLS, whatever provider a test sandbox puts first.
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keys.getKeyManagers(), null, null);
        // The JDK's TLS server reads its EC groups once, from the first provider: Robolectric puts
        // Conscrypt first, which refuses the binary-field curves. The first engine is made without it.
        Provider first = Security.getProviders()[0];
        if (!"SUN".equals(first.getName())) {
            Security.removeProvider(first.getName());
            try {
                tls.createSSLEngine();
            } finally {
                Security.insertProviderAt(first, 1);
            }
        }
        address = InetAddress.getByName("api.service.example");
        server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    // ---- Test controls ----

    /** Forgets every account, token, code, session, refusal and logged request; version CURRENT. */
    public synchronized void reset() {
        accounts.clear();
        tokens.clear();
        firstLogins.clear();
        resetCodes.clear();
        verifyCodes.clear();
        mailbox.clear();
        sessions.values().forEach(session -> session.entry.close());
        validRedeemCodes.clear();
        usedRedeemCodes.clear();
        redeemOperations.clear();
        sessions.clear();
        sessionOperations.clear();
        refusals.clear();
        requests.clear();
        lastBodies.clear();
        versionStatus = "CURRENT";
        updateUrl = "";
        countryCode = null;
        addGames(0);
    }

    /** Puts count made-up games "扩展游戏 N" (package com.example.extra.N) after the data file's products, until reset. */
    public synchronized void addGames(int count) {
        generatedGames = count;
        catalogVersion = "catalog-" + Integer.toHexString(data.optJSONArray("products").toString().hashCode())
                + (count == 0 ? "" : "+" + count);
    }

    /** The last code mailed to the address (reset or verification), or null. */
    public synchronized String lastMailedCode(String email) {
        return mailbox.get(normalize(email));
    }

    /** Makes one redeem code valid once, adding 30 days of membership. */
    public synchronized void setValidRedeemCode(String code) {
        validRedeemCodes.put(code.trim(), 30);
    }

    public synchronized void setVersionStatus(String status, String url) {
        versionStatus = status;
        updateUrl = url;
    }

    /** The country ipwho.is answers; null goes back to the data file's address table. */
    public synchronized void setCountryCode(String code) {
        countryCode = code;
    }

    /**
     * The next request whose path (without host, leading slash and query; '*' stands for one
     * segment, e.g. "android/sessions/ * /stop" without spaces) matches is answered with this error
     * once, before anything else is checked. The commit status is NOT_APPLIED; 5xx is retryable.
     */
    public void refuse(String path, int status, String reason) {
        refuse(path, status, reason, "NOT_APPLIED", status >= 500);
    }

    public synchronized void refuse(String path, int status, String reason, String commitStatus, Boolean retryable) {
        refusals.add(new Object[] {Pattern.compile(Arrays.stream(path.split("/", -1))
                .map(part -> part.equals("*") ? "[^/]+" : Pattern.quote(part))
                .reduce((a, b) -> a + "/" + b).orElse("")), status, reason, commitStatus, retryable});
    }

    /** Requests seen since reset, as "METHOD host/path" (query left out). */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The JSON body of the last request to this path, or null. */
    public synchronized JSONObject lastBody(String path) throws JSONException {
        JSONObject body = lastBodies.get(path);
        return body == null ? null : new JSONObject(body.toString());
    }

    public synchronized boolean isRegistered(String email) {
        return accounts.containsKey(normalize(email));
    }

    /** Whether some live token belongs to the account. */
    public synchronized boolean isSignedIn(String email) {
        return tokens.values().stream().anyMatch(owner -> owner[0].equals(normalize(email)));
    }

    /** The account as android/home shows it, or null. */
    public synchronized JSONObject account(String email) throws JSONException {
        Account account = accounts.get(normalize(email));
        return account == null ? null : accountJson(account);
    }

    /** The session as the client reads it, or null. */
    public synchronized JSONObject session(String id) throws JSONException {
        Session session = sessions.get(id);
        return session == null ? null : sessionJson(session);
    }

    /** ACTIVE or CLOSED, or null for an unknown id. */
    public synchronized String sessionState(String id) {
        Session session = sessions.get(id);
        return session == null ? null : session.state;
    }

    /** The id of the newest session, or null. */
    public synchronized String lastSessionId() {
        String last = null;
        for (String id : sessions.keySet()) last = id;
        return last;
    }

    public synchronized void stop() {
        server.stop(0);
        instance = null;
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
                    .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            URI uri = exchange.getRequestURI();
            String path = uri.getPath().replaceFirst("^/", "");
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            String address = exchange.getRemoteAddress().getAddress().getHostAddress();
            Object answer;
            synchronized (this) {
                requests.add(exchange.getRequestMethod() + " " + host + "/" + path);
                JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
                lastBodies.put(path, body);
                for (Iterator<Object[]> it = refusals.iterator(); it.hasNext(); ) {
                    Object[] refusal = it.next();
                    if (((Pattern) refusal[0]).matcher(path).matches()) {
                        it.remove();
                        throw new Refusal((Integer) refusal[1], (String) refusal[2], (String) refusal[3],
                                (Boolean) refusal[4], "refused by the test");
                    }
                }
                answer = route(host, exchange.getRequestMethod(), path, query(uri.getRawQuery()), body,
                        bearer.startsWith("Bearer ") ? bearer.substring(7) : "", address);
            }
            if (answer instanceof byte[]) {
                type = "image/png";
                out = (byte[]) answer;
            } else {
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            out = refusal.body.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException | RuntimeException bad) {
            // A missing or mistyped field of the request body lands here.
            Refusal refusal = invalid(String.valueOf(bad.getMessage()));
            status = refusal.status;
            out = refusal.body.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception broken) {
            Refusal refusal = new Refusal(500, "UNAVAILABLE", "UNKNOWN", null, String.valueOf(broken));
            status = refusal.status;
            out = refusal.body.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private Object route(String host, String method, String path, Map<String, String> query, JSONObject body,
            String token, String address) throws Exception {
        switch (host) {
            case VERSION:
                if (method.equals("GET") && path.equals("client-version")) {
                    if (!"android".equals(query.get("platform")) || query.getOrDefault("version", "").isEmpty()) {
                        throw invalid("platform android and a version are required");
                    }
                    return new JSONObject().put("status", versionStatus).put("update_url", updateUrl)
                            .put("version", query.get("version"));
                }
                break;
            case COUNTRY:
                if (method.equals("GET") && path.isEmpty()) {
                    // Answers from setCountryCode or from the data file's table keyed by the
                    // caller's address, unlike ipwho.is, which looks up where the address is
                    // located.
                    String code = countryCode != null ? countryCode
                            : data.getJSONObject("address_countries").optString(address);
                    JSONObject all = new JSONObject().put("ip", address).put("success", true).put("country_code", code);
                    if (!query.containsKey("fields")) return all;
                    JSONObject picked = new JSONObject();
                    for (String field : query.get("fields").split(",")) {
                        if (all.has(field)) picked.put(field, all.get(field));
                    }
                    return picked;
                }
                break;
            case IMAGES:
                if (method.equals("GET") && path.startsWith(LOGOS)) {
                    String logo = path.substring(LOGOS.length());
                    JSONArray products = data.getJSONArray("products");
                    for (int i = 0; i < products.length(); i++) {
                        if (!logo.isEmpty() && logo.equals(products.getJSONObject(i).optString("logo"))) {
                            return png(48, logo.hashCode() | 0x404040);
                        }
                    }
                }
                break;
            case SERVICE:
                return service(method, path, body, token);
            default:
        }
        throw new Refusal(404, "NOT_FOUND", "NOT_APPLIED", false, "no " + method + " " + host + "/" + path);
    }

    private Object service(String method, String path, JSONObject body, String token) throws Exception {
        String key = method + " " + path;
        switch (key) {
            case "POST register": return register(body);
            case "POST login/v3": return login(body);
            case "POST password/email": {
                String email = email(body);
                if (accounts.containsKey(email)) {
                    mail(resetCodes, email);
                }
                // The same answer whether or not the address is registered.
                return new JSONObject();
            }
            case "POST password/reset": {
                String email = email(body);
                Account account = accounts.get(email);
                String code = body.getString("email_token").trim();
                if (account == null || !code.equals(resetCodes.get(email))) {
                    throw new Refusal(400, "EMAIL_TOKEN_INVALID", "NOT_APPLIED", false, "reset code does not match");
                }
                account.password = password(body);
                resetCodes.remove(email);
                // A new password ends every sign-in of the account.
                tokens.values().removeIf(owner -> owner[0].equals(email));
                return new JSONObject();
            }
            default:
        }
        String[] owner = tokens.get(token);
        if (owner == null) {
            throw new Refusal(401, "UNAUTHENTICATED", "NOT_APPLIED", false, "missing or expired token");
        }
        Account account = accounts.get(owner[0]);
        switch (key) {
            case "POST logout":
                tokens.remove(token);
                for (Session session : sessions.values()) {
                    if (session.deviceId.equals(owner[1])) close(session, "LOGOUT");
                }
                return new JSONObject();
            case "GET android/home":
                return new JSONObject().put("device_id", owner[1]).put("account", accountJson(account))
                        .put("capabilities", new JSONObject().put("access_protection_version", 4)
                                .put("mtu_contract", "adaptive-mtu-v2").put("replication_carrier", "")
                                .put("replication_control_version", 0))
                        .put("catalog", new JSONObject().put("state", "READY").put("version", catalogVersion));
            case "POST account/email":
                if (account.verified) {
                    throw new Refusal(409, "CONFLICT", "NOT_APPLIED", false, "email already verified");
                }
                mail(verifyCodes, account.email);
                return new JSONObject();
            case "POST account/email/verify": {
                if (!body.getString("email_token").trim().equals(verifyCodes.get(account.email))) {
                    throw new Refusal(400, "EMAIL_TOKEN_INVALID", "NOT_APPLIED", false, "verification code does not match");
                }
                verifyCodes.remove(account.email);
                account.verified = true;
                if (!account.trialTaken) {
                    account.trialTaken = true;
                    account.paidUntil = Math.max(account.paidUntil, System.currentTimeMillis()) + 3 * DAY;
                }
                return pascal(accountJson(account));
            }
            case "POST redeem": return redeem(account, body);
            case "POST android/catalog": return catalog(body);
            case "POST android/route-candidates": return routeCandidates(body);
            case "POST android/sessions": return createSession(account, owner[1], body);
            default:
        }
        String[] parts = path.split("/");
        if (parts.length >= 3 && parts.length <= 4 && path.startsWith("android/sessions/")) {
            Session session = sessions.get(parts[2]);
            if (session == null || !session.email.equals(account.email)) {
                throw new Refusal(404, "NOT_FOUND", "NOT_APPLIED", false, "no such session");
            }
            String action = parts.length == 4 ? parts[3] : "";
            if (method.equals("GET") && action.isEmpty()) {
                return sessionJson(session);
            }
            if (method.equals("POST") && action.equals("stop")) {
                body.getString("operation_id");
                close(session, "CLIENT_STOP");
                return sessionJson(session);
            }
            if (method.equals("POST") && action.equals("mtu-finalize")) {
                return finalizeMtu(session, body);
            }
        }
        throw new Refusal(404, "NOT_FOUND", "NOT_APPLIED", false, "no " + key);
    }

    private JSONObject register(JSONObject body) throws Exception {
        String email = email(body);
        String password = password(body);
        if (!"android".equals(body.optString("platform"))
                || !body.getString("registration_device_id").matches("[0-9a-f]{64}")) {
            throw invalid("platform android and a 64-hex registration_device_id are required");
        }
        if (accounts.containsKey(email)) {
            throw new Refusal(409, "CONFLICT", "NOT_APPLIED", false, "email already registered");
        }
        Account account = new Account();
        account.userId = "u" + (100000 + ++serial);
        account.email = email;
        account.password = password;
        accounts.put(email, account);
        return new JSONObject().put("user_id", account.userId).put("email", email);
    }

    private JSONObject login(JSONObject body) throws Exception {
        String email = email(body);
        Account account = accounts.get(email);
        if (!"android".equals(body.optString("platform"))) {
            throw invalid("platform android is required");
        }
        if (account == null || !account.password.equals(body.getString("password"))) {
            throw new Refusal(401, "UNAUTHENTICATED", "NOT_APPLIED", false, "wrong email or password");
        }
        String device;
        if (body.has("device_id")) {
            device = body.getString("device_id");
            if (!account.devices.contains(device)) {
                throw new Refusal(403, "FORBIDDEN", "NOT_APPLIED", false, "device not known for this account");
            }
        } else {
            String operation = body.getString("first_login_operation_id");
            if (!operation.matches("[0-9a-fA-F]{32}")) {
                throw invalid("first_login_operation_id must be 32 hex digits");
            }
            // A retried first login with the same operation id gets the same device.
            device = firstLogins.computeIfAbsent(email + "\n" + operation, k -> "d" + hex(8));
            account.devices.add(device);
        }
        String token = hex(32);
        tokens.put(token, new String[] {email, device});
        return new JSONObject().put("token", token).put("device_id", device);
    }

    private JSONObject redeem(Account account, JSONObject body) throws Exception {
        String operation = account.email + "\n" + body.getString("operation_id");
        if (!redeemOperations.containsKey(operation)) {
            String code = body.getString("code").trim();
            Object outcome;
            if (usedRedeemCodes.contains(code)) {
                outcome = new Refusal(409, "CONFLICT", "NOT_APPLIED", false, "code already used");
            } else if (!validRedeemCodes.containsKey(code)) {
                outcome = invalid("code not valid");
            } else {
                usedRedeemCodes.add(code);
                account.paidUntil = Math.max(account.paidUntil, System.currentTimeMillis())
                        + validRedeemCodes.remove(code) * DAY;
                outcome = new JSONObject().put("until", iso(account.paidUntil));
            }
            redeemOperations.put(operation, outcome);
        }
        // A repeated operation id gets the first answer again.
        Object outcome = redeemOperations.get(operation);
        if (outcome instanceof Refusal) throw (Refusal) outcome;
        return new JSONObject(outcome.toString());
    }

    private JSONObject catalog(JSONObject body) throws Exception {
        if (!"android-package-catalog-1".equals(body.optString("contract_version"))) {
            throw invalid("contract_version android-package-catalog-1 is required");
        }
        String cursor = body.optString("cursor");
        if (!cursor.isEmpty() && !catalogVersion.equals(body.optString("version"))) {
            throw new Refusal(409, "CONFLICT", "NOT_APPLIED", false, "catalogue changed; start again");
        }
        JSONArray products = new JSONArray(data.getJSONArray("products").toString());
        for (int n = 1; n <= generatedGames; n++) {
            products.put(new JSONObject().put("product_id", "g-extra-" + n).put("display_name", "扩展游戏 " + n)
                    .put("aliases", new JSONArray()).put("display_kind", "game").put("kind", "game")
                    .put("rule_revision", "1").put("regions", new JSONArray()).put("logo", "")
                    .put("packages", new JSONArray().put("com.example.extra." + n)));
        }
        int start = cursor.isEmpty() ? 0 : Integer.parseInt(cursor);
        int end = Math.min(products.length(), start + data.getInt("catalog_page_size"));
        JSONArray page = new JSONArray();
        for (int i = start; i < end; i++) {
            JSONObject product = products.getJSONObject(i);
            JSONArray packages = new JSONArray();
            for (int p = 0; p < product.getJSONArray("packages").length(); p++) {
                packages.put(new JSONObject().put("package_name", product.getJSONArray("packages").getString(p)));
            }
            JSONObject entry = new JSONObject();
            for (String field : new String[] {"product_id", "display_name", "aliases", "display_kind", "kind",
                    "rule_revision", "regions", "logo"}) {
                entry.put(field, product.get(field));
            }
            page.put(entry.put("packages", packages));
        }
        return new JSONObject().put("version", catalogVersion).put("products", page)
                .put("next_cursor", end < products.length() ? String.valueOf(end) : "");
    }

    private JSONObject routeCandidates(JSONObject body) throws Exception {
        Set<String> wanted = new LinkedHashSet<>(strings(body.optJSONArray("product_ids")));
        JSONArray requested = body.optJSONArray("products");
        for (int i = 0; requested != null && i < requested.length(); i++) {
            wanted.add(requested.getJSONObject(i).getString("product_id"));
        }
        List<String> installed = strings(body.optJSONArray("packages"));
        List<JSONObject> matched = new ArrayList<>();
        JSONArray products = data.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            // Products match by id, or by an installed package when no id is given.
            if (wanted.isEmpty() ? strings(product.getJSONArray("packages")).stream().anyMatch(installed::contains)
                    : wanted.contains(product.getString("product_id"))) {
                matched.add(product);
            }
        }
        String country = body.optString("client_country_code").toUpperCase(Locale.ROOT);
        String continent = data.getJSONObject("continents").optString(country);
        boolean continentOnly = body.optBoolean("continent_only");
        String target = body.optString("target_region_id");
        String exit = body.optString("exit_region_id");
        Set<String> routeRegions = new LinkedHashSet<>();
        boolean nearest = false;
        for (JSONObject product : matched) {
            nearest |= "nearest_single_hop".equals(product.optString("route_strategy"));
            JSONArray regions = product.getJSONArray("regions");
            for (int i = 0; i < regions.length(); i++) {
                routeRegions.add(regions.getJSONObject(i).getString("target_region_id"));
            }
        }
        if (!target.isEmpty()) {
            routeRegions = new LinkedHashSet<>(List.of(target));
        }
        Set<String> exits = new LinkedHashSet<>();
        JSONArray regions = data.getJSONArray("regions");
        for (int i = 0; i < regions.length(); i++) {
            if (routeRegions.contains(regions.getJSONObject(i).getString("region_id"))) {
                exits.addAll(strings(regions.getJSONObject(i).getJSONArray("related_region_ids")));
            }
        }
        if (!exit.isEmpty()) {
            exits = Set.of(exit);
        }
        String now = iso(System.currentTimeMillis());
        JSONArray routes = new JSONArray();
        Set<String> entries = new LinkedHashSet<>();
        JSONArray known = data.getJSONArray("routes");
        for (int i = 0; i < known.length() && !matched.isEmpty() && !(continentOnly && continent.isEmpty()); i++) {
            JSONObject route = known.getJSONObject(i);
            if (!exits.contains(route.getString("exit_region_id")) || continentOnly
                    && !continent.equals(data.getJSONObject("continents").optString(route.getString("country")))) {
                continue;
            }
            entries.add(route.getString("entry_address"));
            routes.put(routeJson(route, now));
        }
        // The continent decides the answer only when continent_only asks for it.
        String status = matched.isEmpty() ? "GAME_NOT_MATCHED" : continentOnly && continent.isEmpty() ? "CONTINENT_UNKNOWN"
                : routes.length() == 0 ? "NO_ROUTES" : "OK";
        return new JSONObject().put("status", status)
                .put("default_route_strategy", !exit.isEmpty() ? "forced_exit"
                        : nearest ? "nearest_single_hop" : "lowest_latency")
                .put("route_region_ids", new JSONArray(routeRegions)).put("regions", regions)
                .put("routes", routes).put("entry_addresses", new JSONArray(entries))
                .put("client_country_code", country);
    }

    private JSONObject createSession(Account account, String device, JSONObject body) throws Exception {
        String operation = account.email + "\n" + body.getString("operation_id");
        if (sessionOperations.containsKey(operation)) {
            // A retried create gets the session the first one made.
            return sessionJson(sessions.get(sessionOperations.get(operation)));
        }
        // Acceleration is for members: paidUntil in the future (the grace day does not count).
        if (account.paidUntil <= System.currentTimeMillis()) {
            throw new Refusal(403, "FORBIDDEN", "NOT_APPLIED", false, "membership not active");
        }
        if (!"android-session-2".equals(body.optString("contract_version")) || !"GAME".equals(body.optString("mode"))
                || !"MANUAL".equals(body.optString("policy_mode"))) {
            throw invalid("contract_version android-session-2, mode GAME and policy_mode MANUAL are required");
        }
        byte[] clientKey;
        try {
            clientKey = Base64.getDecoder().decode(body.getString("client_public_key"));
        } catch (IllegalArgumentException bad) {
            clientKey = new byte[0];
        }
        if (clientKey.length != 32) {
            throw invalid("client_public_key must be 32 bytes in base64");
        }
        JSONObject route = null;
        JSONArray routes = data.getJSONArray("routes");
        for (int i = 0; i < routes.length(); i++) {
            if (routes.getJSONObject(i).getString("id").equals(body.getString("route_id"))) {
                route = routes.getJSONObject(i);
            }
        }
        if (route == null || !route.getString("dns_version").equals(body.getString("dns_version"))
                || body.has("expected_path_id") && (!route.getString("path_id").equals(body.getString("expected_path_id"))
                || !route.getString("path_version").equals(body.optString("expected_path_version")))) {
            throw new Refusal(409, "CONFLICT", "NOT_APPLIED", false, "route, DNS or path version changed");
        }
        if (!catalogVersion.equals(body.optString("catalog_version"))) {
            throw new Refusal(409, "CONFLICT", "NOT_APPLIED", false, "catalogue version changed");
        }
        JSONObject selection = body.getJSONObject("selection");
        Set<String> allowedPackages = new LinkedHashSet<>();
        JSONArray selected = selection.getJSONArray("products");
        for (int i = 0; i < selected.length(); i++) {
            JSONObject product = product(selected.getJSONObject(i).getString("product_id"));
            if (product == null) {
                throw invalid("unknown product " + selected.getJSONObject(i).getString("product_id"));
            }
            allowedPackages.addAll(strings(product.getJSONArray("packages")));
        }
        JSONArray packages = selection.getJSONArray("packages");
        for (int i = 0; i < packages.length(); i++) {
            if (!allowedPackages.contains(packages.getJSONObject(i).getString("package_name"))) {
                throw invalid("package outside the selected products");
            }
        }
        if (selected.length() == 0 || packages.length() == 0) {
            throw invalid("an empty selection");
        }
        // One live session per device: a new one ends the one before.
        for (Session old : sessions.values()) {
            if (old.deviceId.equals(device)) close(old, "REPLACED");
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("X25519", "SunEC");
        byte[] encoded = generator.generateKeyPair().getPublic().getEncoded();
        Session session = new Session();
        int number = ++serial;
        session.id = "s" + hex(8);
        session.email = account.email;
        session.deviceId = device;
        session.operationId = operation;
        session.route = route;
        session.budgetId = "b" + hex(6);
        session.roundId = "r" + hex(6);
        session.entry = new EntryStandIn(address, () -> entryStop(session));
        session.peerKey = Base64.getEncoder().encodeToString(Arrays.copyOfRange(encoded, encoded.length - 32,
                encoded.length));
        session.clientPrefix = "10.77." + (number / 250 % 250) + "." + (number % 250 + 2) + "/32";
        session.admissionDeadline = System.currentTimeMillis() + 60_000L;
        sessions.put(session.id, session);
        sessionOperations.put(operation, session.id);
        return sessionJson(session);
    }

    private JSONObject finalizeMtu(Session session, JSONObject body) throws Exception {
        int uplink = body.getInt("uplink_outer_ipv4");
        int downlink = body.getInt("downlink_outer_ipv4");
        if (!"ACTIVE".equals(session.state)) {
            throw new Refusal(409, "CONFLICT", "NOT_APPLIED", false, "session is " + session.state);
        }
        if (!session.budgetId.equals(body.getString("budget_id")) || !session.roundId.equals(body.getString("round_id"))) {
            throw new Refusal(409, "CONFLICT", "NOT_APPLIED", false, "budget or round changed");
        }
        if ("SEALED".equals(session.budgetStatus)) {
            // The same result again is answered as sealed; another one is refused.
            if (uplink == session.uplinkOuter && downlink == session.downlinkOuter) return sessionJson(session);
            throw new Refusal(409, "CONFLICT", "APPLIED", false, "budget already sealed with other values");
        }
        if (Math.min(uplink, downlink) < 576 + OVERHEAD || Math.max(uplink, downlink) > 9000) {
            throw new Refusal(422, "MTU_MEASUREMENT_INCOMPLETE", "NOT_APPLIED", false, "outer MTU out of range");
        }
        session.uplinkOuter = uplink;
        session.downlinkOuter = downlink;
        session.budgetStatus = "SEALED";
        return sessionJson(session);
    }

    // ---- JSON of the stored state ----

    private JSONObject sessionJson(Session session) throws JSONException {
        boolean open = "ACTIVE".equals(session.state);
        boolean sealed = "SEALED".equals(session.budgetStatus);
        String now = iso(System.currentTimeMillis());
        JSONObject route = session.route;
        JSONObject budget = new JSONObject().put("status", session.budgetStatus).put("budget_id", session.budgetId)
                .put("access_probe", new JSONObject().put("round_id", session.roundId)
                        .put("carrier_inner_ipv4", PROBE_INNER_MTU));
        if (sealed) {
            budget.put("uplink_inner_ipv4", session.uplinkOuter - OVERHEAD)
                    .put("downlink_inner_ipv4", session.downlinkOuter - OVERHEAD)
                    .put("access_uplink_outer_ipv4", session.uplinkOuter)
                    .put("access_downlink_outer_ipv4", session.downlinkOuter);
        }
        return new JSONObject().put("session_id", session.id).put("state", session.state)
                .put("end_reason", session.endReason).put("termination_confirmed", !open)
                .put("route_id", route.getString("id"))
                .put("initial_admission_deadline", iso(session.admissionDeadline))
                .put("authority", new JSONObject().put("continuation_allowed", open).put("checked_at", now))
                .put("route_availability", new JSONObject().put("status", open ? "AVAILABLE" : "UNAVAILABLE")
                        .put("reason", session.endReason).put("checked_at", now))
                .put("line_metrics", new JSONObject().put("version", "icmp-route-v1").put("session_id", session.id)
                        .put("route_id", route.getString("id")).put("estimate", new JSONObject()
                                .put("rtt_ms", route.getDouble("rtt_ms")).put("loss_rate", route.getDouble("loss_rate"))
                                .put("observed_at", now)))
                .put("mtu_budget", budget)
                .put("node_application", new JSONObject().put("status", sealed && open ? "APPLIED" : "PENDING"))
                .put("dns", new JSONObject().put("ipv4_servers", new JSONArray().put("10.77.0.1")))
                .put("tunnel", new JSONObject().put("endpoint", session.entry.endpoint())
                        .put("peer_public_key", session.peerKey))
                .put("client_prefix", session.clientPrefix);
    }

    private static JSONObject routeJson(JSONObject route, String now) throws JSONException {
        JSONObject json = new JSONObject();
        for (String field : new String[] {"id", "name", "dns_version", "path_id", "path_version", "entry_address",
                "country", "city", "exit_region_id", "hop_count", "priority_score"}) {
            json.put(field, route.get(field));
        }
        return json.put("estimate", new JSONObject().put("rtt_ms", route.getDouble("rtt_ms"))
                        .put("loss_rate", route.getDouble("loss_rate")).put("observed_at", now))
                .put("exit_quality", new JSONObject().put("score_rtt_ms", route.getDouble("exit_rtt_ms"))
                        .put("loss_rate", route.getDouble("loss_rate")).put("observed_at", now));
    }

    /** Membership runs until paidUntil; the account is FREE before and after. */
    private static JSONObject accountJson(Account account) throws JSONException {
        long now = System.currentTimeMillis();
        boolean member = account.paidUntil > now;
        String until = account.paidUntil == 0 ? "" : iso(account.paidUntil);
        JSONArray balances = new JSONArray();
        if (member) {
            balances.put(new JSONObject().put("group", "MEMBER").put("remaining_seconds", (account.paidUntil - now) / 1000)
                    .put("scheduled_until", until).put("active", true));
        }
        return new JSONObject().put("user_id", account.userId).put("email", account.email).put("status", "ACTIVE")
                .put("group", member ? "MEMBER" : "FREE").put("base_group", "FREE").put("paid_until", until)
                .put("group_until", member ? until : "")
                .put("grace_until", account.paidUntil == 0 ? "" : iso(account.paidUntil + DAY))
                .put("email_verified", account.verified).put("balances", balances);
    }

    /** The same object with PascalCase keys, user_id becoming ID (account/email/verify). */
    private static Object pascal(Object value) throws JSONException {
        if (value instanceof JSONArray) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < ((JSONArray) value).length(); i++) array.put(pascal(((JSONArray) value).get(i)));
            return array;
        }
        if (!(value instanceof JSONObject)) return value;
        JSONObject object = (JSONObject) value;
        JSONObject out = new JSONObject();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            StringBuilder name = new StringBuilder();
            for (String word : key.split("_")) name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            out.put(key.equals("user_id") ? "ID" : name.toString(), pascal(object.get(key)));
        }
        return out;
    }

    // ---- Helpers ----

    private void close(Session session, String reason) {
        if ("ACTIVE".equals(session.state)) {
            session.state = "CLOSED";
            session.endReason = reason;
        }
    }

    /** The entry's stop notice: the tunnel was cancelled, as the client stopped the session. */
    private synchronized void entryStop(Session session) {
        close(session, "CLIENT_STOP");
    }

    private void mail(Map<String, String> codes, String email) {
        String code = hex(6).toUpperCase(Locale.ROOT);
        codes.put(email, code);
        mailbox.put(email, code);
    }

    private JSONObject product(String id) throws JSONException {
        JSONArray products = data.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("product_id").equals(id)) return products.getJSONObject(i);
        }
        return null;
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder text = new StringBuilder();
        for (byte b : value) text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }

    private static String email(JSONObject body) throws Exception {
        String email = normalize(body.getString("email"));
        if (!email.matches("[^@\\s]+@[^@\\s]+")) throw invalid("not an email address");
        return email;
    }

    private static String password(JSONObject body) throws Exception {
        String password = body.getString("password");
        if (password.length() < 8) throw invalid("password shorter than 8 characters");
        return password;
    }

    private static Refusal invalid(String message) {
        return new Refusal(400, "INVALID_REQUEST", "NOT_APPLIED", false, message);
    }

    private static String normalize(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static String iso(long millis) {
        return Instant.ofEpochMilli(millis / 1000 * 1000).toString();
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> values = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) values.add(array.getString(i));
        return values;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            values.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                    equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** A square PNG of one colour (RGB, 8 bits), written by hand: signature, IHDR, IDAT, IEND. */
    static byte[] png(int size, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            pixels.write(0);
            for (int x = 0; x < size; x++) {
                pixels.write(rgb >> 16 & 0xff);
                pixels.write(rgb >> 8 & 0xff);
                pixels.write(rgb & 0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(pixels.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) packed.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream fields = new DataOutputStream(header);
        fields.writeInt(size);
        fields.writeInt(size);
        fields.write(new byte[] {8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        DataOutputStream stream = new DataOutputStream(out);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        stream.writeInt(body.length);
        stream.write(name);
        stream.write(body);
        stream.writeInt((int) crc.getValue());
    }
}
