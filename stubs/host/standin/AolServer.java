/*
 * Runs a two-factor API server on a loopback port chosen by the system, answering requests by path
 * with JSON, its state held in two maps guarded by the object's lock. Registration keys come from
 * issueKey or portalupgrade/start; portalregister binds one device to a key and returns a user_id
 * and totp_key. openLogin adds a pending login that portalwaiting reports and portalconfirm
 * settles once. Waiting and confirm calls must carry a TOTP code computed from Base32 of user_id,
 * totp_key and the purpose word. While registrationsHeld is set, portalregister requests count
 * themselves in registrationsWaiting and block before taking the lock, until the latch opens.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.warrenstrange.googleauth.GoogleAuthenticator;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the AOL two-factor API server, on loopback. It issues registration keys, registers
 * one device per key (making the account's user_id and totp_key), holds login requests that wait
 * for two-factor confirmation and records the device's answer. Each code it gets is checked as the
 * TOTP of Base32(user_id + totp_key + "waiting" or "login"). It prints each decision.
 */
public class AolServer {

    private static class Account {
        String registrationKey;
        String userId;
        String email;
        String totpKey;
        String deviceId;
    }

    private static class Login {
        Account account;
        String decision;
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Login> logins = new HashMap<>();

    /** While set, registrations wait for it on their way in, as over a slow network. */
    public volatile CountDownLatch registrationsHeld;
    /** How many registrations have waited for that. */
    public final AtomicInteger registrationsWaiting = new AtomicInteger();

    public AolServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The portal issues a registration key, as a QR code carries it. */
    public synchronized void issueKey(String registrationKey) {
        Account account = new Account();
        account.registrationKey = registrationKey;
        accounts.put(registrationKey, account);
        print("key " + registrationKey + " issued");
    }

    /** A login of the account of that registration key now waits for two-factor confirmation. */
    public synchronized String openLogin(String registrationKey) {
        Account account = accounts.get(registrationKey);
        if (account == null || account.deviceId == null) {
            print("no registered account for key " + registrationKey);
            return null;
        }
        Login login = new Login();
        login.account = account;
        String twofactorKey = randomHex(8);
        logins.put(twofactorKey, login);
        print("login " + twofactorKey + " of user " + account.userId + " waiting");
        return twofactorKey;
    }

    /** "accepted", "rejected", or null while the login still waits. */
    public synchronized String decision(String twofactorKey) {
        return logins.get(twofactorKey).decision;
    }

    /** The six-digit code the device must give now for that account and purpose. */
    public synchronized int code(String registrationKey, String purpose) {
        Account account = accounts.get(registrationKey);
        return new GoogleAuthenticator().getTotpPassword(secret(account, purpose), System.currentTimeMillis());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        CountDownLatch held = registrationsHeld;
        if (held != null && path.equals("portalregister")) {
            registrationsWaiting.incrementAndGet();
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        int status;
        JSONObject answer = new JSONObject();
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            status = answer(path, new JSONObject(body.isEmpty() ? "{}" : body), answer);
        } catch (JSONException e) {
            status = 400;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized int answer(String path, JSONObject request, JSONObject answer) throws JSONException {
        switch (path) {
            case "portaltime":
                answer.put("UnixTime", System.currentTimeMillis());
                return 200;
            case "portalregister":
                return register(request, answer);
            case "portalwaiting":
                return waiting(request, answer);
            case "portalconfirm":
                return confirm(request);
            case "portalupgrade/start":
                return upgradeStart(request, answer);
            case "portalupgrade/finish":
                return upgradeFinish(request);
            default:
                return 404;
        }
    }

    private int register(JSONObject request, JSONObject answer) throws JSONException {
        Account account = accounts.get(request.optString("registration_key"));
        if (account == null || account.deviceId != null) {
            print("registration with key " + request.optString("registration_key") + " refused");
            return 403;
        }
        if (account.userId == null) {
            account.userId = randomHex(4);
        }
        account.totpKey = randomHex(10);
        account.deviceId = request.getString("device_id");
        answer.put("user_id", account.userId);
        answer.put("totp_key", account.totpKey);
        print("key " + account.registrationKey + " registered to user " + account.userId);
        return 200;
    }

    private int waiting(JSONObject request, JSONObject answer) throws JSONException {
        Account account = accounts.get(request.optString("registration_key"));
        if (account == null || account.deviceId == null || !account.userId.equals(request.optString("user_id"))
                || !account.deviceId.equals(request.optString("device_id"))
                || !codeIsRight(account, "waiting", request.optString("code"))) {
            print("waiting request for key " + request.optString("registration_key") + " refused");
            return 403;
        }
        String waiting = null;
        for (Map.Entry<String, Login> login : logins.entrySet()) {
            if (login.getValue().account == account && login.getValue().decision == null) {
                waiting = login.getKey();
            }
        }
        answer.put("Key", waiting == null ? JSONObject.NULL : waiting);
        return 200;
    }

    private int confirm(JSONObject request) {
        String twofactorKey = request.optString("twofactor_key");
        Login login = logins.get(twofactorKey);
        if (login == null || login.decision != null || !login.account.deviceId.equals(request.optString("device_id"))
                || !codeIsRight(login.account, "login", request.optString("code"))) {
            print("confirmation of login " + twofactorKey + " refused");
            return 403;
        }
        login.decision = Boolean.parseBoolean(request.optString("accepted")) ? "accepted" : "rejected";
        print("login " + twofactorKey + " " + login.decision);
        return 200;
    }

    private int upgradeStart(JSONObject request, JSONObject answer) throws JSONException {
        Account account = new Account();
        account.registrationKey = randomHex(8);
        account.userId = request.getString("user_id");
        account.email = request.getString("email");
        accounts.put(account.registrationKey, account);
        answer.put("RegistrationKey", account.registrationKey);
        print("key " + account.registrationKey + " issued for portal user " + account.userId);
        return 200;
    }

    private int upgradeFinish(JSONObject request) {
        Account account = accounts.get(request.optString("registration_key"));
        if (account == null || account.deviceId == null || account.email == null
                || !account.email.equals(request.optString("email"))) {
            print("upgrade with key " + request.optString("registration_key") + " refused");
            return 403;
        }
        print("portal user " + account.userId + " upgraded");
        return 200;
    }

    private boolean codeIsRight(Account account, String purpose, String code) {
        try {
            return new GoogleAuthenticator().authorize(secret(account, purpose), Integer.parseInt(code), System.currentTimeMillis());
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String secret(Account account, String purpose) {
        return new Base32().encodeAsString((account.userId + account.totpKey + purpose).getBytes(StandardCharsets.UTF_8));
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void print(String line) {
        System.out.println("aol: " + line);
    }
}
