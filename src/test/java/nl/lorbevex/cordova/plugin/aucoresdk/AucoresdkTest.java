/*
 * Robolectric tests that drive the Aucoresdk plugin through AppRun the way the WebView's
 * JavaScript would, then check the plugin's answers, the state recorded by the server object in
 * AppRun.aol, and the toasts shown. Each test starts from a freshly launched app, so no key has
 * been issued and no template enrolled. A key must be issued at the server before enrollQr can
 * succeed. The auth and confirm listeners must be registered before refresh or confirm, because
 * reports only reach calls that already keep their callback.
 */
package nl.lorbevex.cordova.plugin.aucoresdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import nl.lorbevex.cordova.plugin.aol.AfasOnline;
import nl.lorbevex.cordova.plugin.aol.AfasOnlineManager;
import nl.lorbevex.cordova.plugin.aol.IAfasOnlineCallback;
import nl.lorbevex.pocket2.AppRun;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric supplies the Android framework on the JVM, so MainActivity, toasts and the main
 * looper work without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class AucoresdkTest {

    /**
     * Replaced before every test, so calls, listeners and printed output do not carry over between
     * tests.
     */
    private AppRun app;

    @Before
    public void start() throws Exception {
        // Launches MainActivity with an empty intent; start also clears the managers' static
        // singletons and creates a new server in AppRun.aol.
        app = new AppRun().start(new Intent());
    }

    /**
     * Returns once a result without keepCallback arrives; if none comes within 30 s it returns
     * anyway, and later assertions fail.
     */
    private AppRun.Call call(String action, String args) {
        return app.await(app.exec("Aucoresdk", action, args));
    }

    private void enroll(String key, String email, String serviceName) {
        AppRun.aol.issueKey(key);
        AppRun.Call enrolled = call("enrollQr", "[\"" + key + "\", \"x\", \"" + email + "\", \"svc\", \"" + serviceName + "\"]");
        // Checks the last result because enrollQr answers more than once before its final answer.
        assertEquals(PluginResult.Status.OK.ordinal(), enrolled.results.get(enrolled.results.size() - 1).getStatus());
    }

    private JSONArray templates() throws Exception {
        // The final message of getTemplates is a JSON object whose "templates" array lists the
        // enrolled templates in order.
        return new JSONObject(call("getTemplates", "[]").last()).getJSONArray("templates");
    }

    /** Waits for the listener's next result after the given count. */
    private PluginResult next(AppRun.Call listener, int count) {
        // Polls for up to 10 s; if too few results came, the get below throws and fails the test.
        // With count 1 this returns the second result.
        app.idleUntil(() -> listener.results.size() > count, 10000);
        return listener.results.get(count);
    }

    @Test
    public void enrolledTemplatesAreListedWithTheServersLoginCode() throws Exception {
        enroll("KEYONE", "ann@example.com", "Service One");
        enroll("KEYTWO", "bob@example.com", "Service Two");
        // The server's login code can change between reads, so the test reads it on each side of
        // getTemplates and accepts either value.
        int before = AppRun.aol.code("KEYTWO", "login");
        JSONArray templates = templates();
        int after = AppRun.aol.code("KEYTWO", "login");

        assertEquals(2, templates.length());
        // Ids are list positions as strings, starting at "0".
        assertEquals("0", templates.getJSONObject(0).getString("id"));
        assertEquals("ann@example.com;Service One", templates.getJSONObject(0).getString("additional"));
        assertEquals("bob@example.com;Service Two", templates.getJSONObject(1).getString("additional"));
        // Comparing as a number drops leading zeros, so the length check below separately requires
        // six characters.
        int code = Integer.parseInt(templates.getJSONObject(1).getString("code"));
        assertTrue(code == before || code == after);
        assertEquals(6, templates.getJSONObject(1).getString("code").length());
    }

    @Test
    public void aLongQrOrAKeyTheServerRefusesGivesAnError() throws Exception {
        // A 60-character QR is turned down with "Unsupported QR" before any registration is tried.
        AppRun.Call longQr = call("enrollQr", "[\"" + "Q".repeat(60) + "\", \"x\", \"a@b.c\", \"svc\", \"S\"]");
        // The error is at index 1 because the call answers once before it.
        assertEquals(PluginResult.Status.ERROR.ordinal(), longQr.results.get(1).getStatus());
        assertTrue(longQr.last(), longQr.last().contains("Unsupported QR"));

        AppRun.Call unknown = call("enrollQr", "[\"NOTISSUED\", \"x\", \"a@b.c\", \"svc\", \"S\"]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), unknown.results.get(1).getStatus());
        assertEquals("\"Registration failed\"", unknown.last());
        // Neither failed enroll leaves a template behind.
        assertEquals(0, templates().length());
    }

    @Test
    public void aWaitingLoginIsReportedAndAcceptedAtTheServer() throws Exception {
        enroll("KEYONE", "ann@example.com", "Service One");
        // Sent without await, because listener calls keep their callback and never finish.
        AppRun.Call auth = app.exec("Aucoresdk", "setAuthCallback", "[]");
        AppRun.Call confirmed = app.exec("Aucoresdk", "setConfirmCallback", "[]");
        // openLogin returns the id under which the server later records the decision.
        String login = AppRun.aol.openLogin("KEYONE");

        call("refresh", "[]");
        // Index 0 is the answer to registering the listener, so index 1 is the report of the
        // waiting login.
        PluginResult reported = next(auth, 1);
        assertEquals(PluginResult.Status.OK.ordinal(), reported.getStatus());
        // keepCallback stays set, so later logins can be reported on the same call.
        assertTrue(reported.getKeepCallback());

        app.exec("Aucoresdk", "confirm", "[true]");
        assertEquals(PluginResult.Status.OK.ordinal(), next(confirmed, 1).getStatus());
        assertEquals("accepted", AppRun.aol.decision(login));
        // The toast is posted to the main looper, so the test idles until it appears.
        app.idleUntil(() -> ShadowToast.shownToastCount() > 0, 5000);
        assertEquals("Login accepted!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRejectedLoginIsRecordedAndShownInRed() throws Exception {
        enroll("KEYONE", "ann@example.com", "Service One");
        AppRun.Call confirmed = app.exec("Aucoresdk", "setConfirmCallback", "[]");
        String login = AppRun.aol.openLogin("KEYONE");
        call("refresh", "[]");

        app.exec("Aucoresdk", "confirm", "[false]");
        next(confirmed, 1);
        assertEquals("rejected", AppRun.aol.decision(login));
        app.idleUntil(() -> ShadowToast.shownToastCount() > 0, 5000);
        // The rejection toast carries its own TextView, whose text colour is checked.
        TextView message = (TextView) ShadowToast.getLatestToast().getView();
        assertEquals("Login rejected!", message.getText().toString());
        assertEquals(Color.RED, message.getCurrentTextColor());
    }

    @Test
    public void whereTextToastsHaveNoViewTheMessagesStillShow() throws Exception {
        // With a target of API 34, Toast.getView returns null for text toasts, as it does for apps
        // targeting Android 11 and later. The message must then show as plain text.
        app.activity.getApplicationInfo().targetSdkVersion = 34;
        enroll("KEYONE", "ann@example.com", "Service One");
        AppRun.aol.openLogin("KEYONE");
        call("refresh", "[]");
        app.exec("Aucoresdk", "confirm", "[false]");
        app.idleUntil(() -> ShadowToast.shownToastCount() > 0, 5000);
        assertEquals("Login rejected!", ShadowToast.getTextOfLatestToast());

        // An error with no call to answer is shown as a toast.
        AucoresdkManager manager = AucoresdkManager.getInstance((Aucoresdk) app.pluginManager.getPlugin("Aucoresdk"));
        // With no main callback context, the enroll error has no call to answer.
        manager.setCallbackContextMain(null);
        manager.enroll("Q".repeat(60));
        // Waits for a second toast, since the rejection already showed one.
        app.idleUntil(() -> ShadowToast.shownToastCount() > 1, 5000);
        // The toast text is the Throwable's toString, class name included.
        assertEquals("java.lang.Error: Unsupported QR", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEnrollWhileOneRunsIsLeftOut() throws Exception {
        AppRun.aol.issueKey("KEYONE");
        AppRun.aol.issueKey("KEYTHREE");
        CountDownLatch slowNetwork = new CountDownLatch(1);
        // Registrations at the server wait on this latch, which keeps the first enroll running
        // until countDown.
        AppRun.aol.registrationsHeld = slowNetwork;
        app.exec("Aucoresdk", "enrollQr", "[\"KEYONE\", \"x\", \"ann@example.com\", \"svc\", \"Service One\"]");
        // Ensures the first registration has reached the server before the later enrolls are sent.
        app.idleUntil(() -> AppRun.aol.registrationsWaiting.get() > 0, 5000);
        app.exec("Aucoresdk", "enrollQr", "[\"KEYTWO\", \"x\", \"bob@example.com\", \"svc\", \"Service Two\"]");
        app.idle(300);
        // KEYTHREE is issued, so the single template found below shows this enroll was skipped
        // while the first was running.
        AppRun.Call third = app.exec("Aucoresdk", "enrollQr", "[\"KEYTHREE\", \"x\", \"carl@example.com\", \"svc\", \"Service Three\"]");
        app.idle(300);
        slowNetwork.countDown();
        app.await(third);
        app.idle(300);

        JSONArray templates = templates();
        assertEquals(1, templates.length());
        assertEquals("ann@example.com;Service One", templates.getJSONObject(0).getString("additional"));
    }

    @Test
    public void theServiceAnswersAWaitingLoginAtOnce() throws Exception {
        enroll("KEYONE", "ann@example.com", "Service One");
        String login = AppRun.aol.openLogin("KEYONE");
        app.startService("accept", true);
        // The server records the decision some time after the service runs, so the test polls for
        // it.
        app.idleUntil(() -> AppRun.aol.decision(login) != null, 10000);
        assertEquals("accepted", AppRun.aol.decision(login));
    }

    @Test
    public void withoutALoginRefreshOnlyAnswersOk() throws Exception {
        enroll("KEYONE", "ann@example.com", "Service One");
        AppRun.Call auth = app.exec("Aucoresdk", "setAuthCallback", "[]");
        AppRun.Call refresh = call("refresh", "[]");
        assertEquals("\"OK\"", refresh.last());
        app.idle(200);
        // The auth listener received only its registration answer.
        assertEquals(1, auth.results.size());
    }

    @Test
    public void theLogCallbackAndTheDebugLogShowWhatRan() throws Exception {
        // Registered before enroll, so the log messages of the later calls reach it.
        AppRun.Call log = app.exec("Aucoresdk", "setLogCallback", "[]");
        enroll("KEYONE", "ann@example.com", "Service One");
        templates();
        assertTrue(log.results.stream().anyMatch(r -> r.getMessage().startsWith("\"got timestamp (getTemplates): ")));

        String debugLog = call("getDebugLog", "[]").last();
        // The debug log holds the SDK's initialization and each plugin call's action with its raw
        // arguments.
        assertTrue(debugLog.contains("Init SDK"));
        assertTrue(debugLog.contains("Aucore plugin: getTemplates []"));
    }

    @Test
    public void deletingATemplateMovesTheLaterOnesUp() throws Exception {
        enroll("KEYONE", "ann@example.com", "Service One");
        enroll("KEYTWO", "bob@example.com", "Service Two");
        // Deletes the template at position 0; the remaining template moves up to id "0".
        call("deleteTemplate", "[0, false]");
        JSONArray templates = templates();
        assertEquals(1, templates.length());
        assertEquals("0", templates.getJSONObject(0).getString("id"));
        assertEquals("bob@example.com;Service Two", templates.getJSONObject(0).getString("additional"));

        // A position past the end deletes nothing.
        call("deleteTemplate", "[5, false]");
        assertEquals(1, templates().length());
    }

    @Test
    public void anUpgradeTurnsAPortalUserIntoATemplate() throws Exception {
        List<Long> enrolled = new ArrayList<>();
        IAfasOnlineCallback callback = new IAfasOnlineCallback() {
            @Override
            public void onAOLFoundConfirm() {
            }

            @Override
            public void onAOLEnrolled(long id) {
                enrolled.add(id);
            }
        };
        // The manager reads the same context's preferences, files and key store as the plugin, so
        // its template appears in getTemplates.
        AfasOnlineManager manager = AfasOnlineManager.getInstance(new AfasOnline(app.activity.getApplicationContext()));
        // A user name with no backslash-separated domain does not enroll: only one id is reported
        // below.
        manager.upgrade(7L, "user-without-domain", "carl@example.com;Portal", callback);
        manager.upgrade(7L, "DOMAIN\\carl", "carl@example.com;Portal", callback);
        app.idleUntil(() -> !enrolled.isEmpty(), 10000);

        assertEquals(List.of(7L), enrolled);
        JSONArray templates = templates();
        assertEquals(1, templates.length());
        // The template keeps the email, but the part after the semicolon is "123" instead of the
        // given "Portal".
        assertEquals("carl@example.com;123", templates.getJSONObject(0).getString("additional"));
    }
}
