/*
 * Keeps one process-wide manager that enrolls this device for login confirmation, stores each
 * enrollment (a "template") in the private "prefs" SharedPreferences under keys suffixed with its
 * index 0..numTemplates-1, and derives six-digit TOTP codes for each template. enroll, upgrade,
 * refresh, confirm and getTemplates each start a new thread, call the HTTP endpoints through
 * postAOLApi and report to Cordova CallbackContexts that the plugin must set beforehand. Stored
 * values are encrypted with a DES key that is itself wrapped by an RSA key pair in the
 * AndroidKeyStore, and init prepares both before any encrypt or decrypt. refresh records a pending
 * login request in _latestConfirmJSON, and confirm later answers and clears it. Codes use the
 * server time from portaltime when it can be fetched.
 */
package nl.lorbevex.cordova.plugin.aol;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.security.KeyPairGeneratorSpec;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.warrenstrange.googleauth.GoogleAuthenticator;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.Charsets;
import org.apache.commons.codec.binary.Base32;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// THIS IS A SINGLETON
public class AfasOnlineManager {

    private static String LOG_TAG = "AfasOnlineManager";
    /**
     * Gates logExtraDebugLog: while true, entries are appended to aol.log in the cache directory,
     * which getDebugLog reads back.
     */
    private static boolean AOL_DEBUG = true;

    /**
     * The single instance, created by the first getInstance call and kept for the life of the
     * process.
     */
    private static AfasOnlineManager manager = null;

    /**
     * Source of the application Context; getInstance replaces it on every call, but init ran only
     * with the first one.
     */
    private AfasOnline _aolPlugin;

    /**
     * Set by the plugin before enroll, which copies these three values into locals when called, so
     * later setter calls do not affect a running enrollment.
     */
    private String _latestEmail = null;
    private String _latestServiceId = null;
    private String _latestServiceName = null;

    /**
     * Receives an OK with keepCallback true each time refresh finds a login request to answer.
     */
    private CallbackContext _callbackContextAuth = null;
    /**
     * Receives every log() line.
     */
    private CallbackContext _callbackContextLog = null;
    /**
     * Notified after confirm has posted an answer.
     */
    private CallbackContext _callbackContextConfirm = null;
    /**
     * Receives the outcome of the current operation; each operation sends here, so a new call
     * should set it first.
     */
    private CallbackContext _callbackContextMain = null;

    /**
     * Firebase instance token, sent to the server as device_id; enroll refuses to run while it is
     * null.
     */
    private String _token;
    /**
     * Last portalwaiting response that carried a usable "Key", with "index" of its template added;
     * confirm reads it and clears it.
     */
    private JSONObject _latestConfirmJSON;

    /**
     * Busy flags that stop two refresh or two enroll threads from overlapping; each is set inside
     * synchronized(owner) and reset in a finally block.
     */
    private boolean _refreshBusy = false;
    private boolean _enrollBusy = false;

    /**
     * Private so instances come only from getInstance; _aolPlugin must be assigned before init
     * because init needs its Context.
     */
    private AfasOnlineManager(AfasOnline aolPlugin){
        this._aolPlugin = aolPlugin;
        this.init();
    }

    /**
     * Creates the manager on the first call and only swaps the plugin afterwards, so the token and
     * key store come from the first initialisation.
     */
    public static AfasOnlineManager getInstance(AfasOnline aolPlugin){
        Log.d(LOG_TAG, "getInstance");

        if (manager==null) manager = new AfasOnlineManager(aolPlugin);
        else manager._aolPlugin = aolPlugin;

        return manager;
    }

    /**
     * Shared file logger, created lazily by getLogger.
     */
    private static Logger _logger;

    /**
     * Creates the logger once and attaches a FileHandler writing to cacheDir/aol.log. If the
     * handler cannot be created, the logger is still kept without it, and later calls return it as
     * is.
     */
    private static Logger getLogger(Context context) {
        if (_logger == null) {
            _logger = Logger.getLogger("AOLLog");
            FileHandler fh = null;
            try {
                // One file of at most 1024 * 1024 bytes, opened in append mode so entries survive
                // restarts.
                fh = new FileHandler(context.getCacheDir()+"/aol.log", 1024 * 1024, 1, true);
                _logger.addHandler(fh);
                SimpleFormatter formatter = new SimpleFormatter();
                fh.setFormatter(formatter);
            } catch (SecurityException e) {
                Log.e(LOG_TAG, e.getMessage());
            } catch (IOException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
        return _logger;
    }

    /**
     * Order matters: the token is fetched and stored, then the key store is loaded or created, and
     * only then is a DES key file generated when none exists yet.
     */
    private void init() {

        Log.d(LOG_TAG, "init");

        // getToken can return null while Firebase has not yet produced a token.
        _token = FirebaseInstanceId.getInstance().getToken();

        //we want to have somehow something to confirm
        if (_token==null)
        {
            try {
                // Second attempt through the scope-based overload; an IOException is ignored, so
                // _token can stay null.
                _token = FirebaseInstanceId.getInstance().getToken("", "FCM");
            } catch (IOException e) {
                //nothing can be done?
            }
        }

        // The token is written even when it is null.
        SharedPreferences.Editor preferenceEditor = _aolPlugin.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
        preferenceEditor.putString("FcmToken", _token);
        preferenceEditor.apply();

        try {
            // _keyStore must be set before generateKey and before any encrypt or decrypt, which
            // read it through getSecretKey.
            _keyStore = initKeyStore();

            File file = _aolPlugin.getApplicationContext().getFileStreamPath(AfasOnlineManager.SECURELOCALSTORAGEKEY);

            // An existing key file is reused so values encrypted earlier stay readable; a fresh
            // key would make every stored template undecryptable.
            if (!file.exists()) {
                generateKey(_keyStore);
            }

        } catch (SecureLocalStorageException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each operation that reports to one of these contexts skips the report when it is null, so
     * the plugin must set the context before calling.
     */
    public void setCallbackContextAuth(CallbackContext callbackContextAuth) { this._callbackContextAuth = callbackContextAuth; }
    public void setCallbackContextLog(CallbackContext callbackContextLog) { this._callbackContextLog = callbackContextLog; }
    public void setCallbackContextConfirm(CallbackContext callbackContextConfirm) {this._callbackContextConfirm = callbackContextConfirm;}
    public void setCallbackContextMain(CallbackContext callbackContext) {this._callbackContextMain = callbackContext;}
    public void setLatestEmail(String latestEmail) { this._latestEmail = latestEmail; }
    public void setLatestServiceId(String latestServiceId) { this._latestServiceId = latestServiceId; }
    public void setLatestServiceName(String latestServiceName) { this._latestServiceName = latestServiceName; }

    /**
     * Runs on the caller's thread: reads aol.log line by line, joins the lines with CRLF and sends
     * the whole text as a single OK result. A missing or unreadable file is reported as an ERROR
     * with the exception message.
     */
    void getDebugLog() {
        StringBuilder text = new StringBuilder();

        File logFile = new File(_aolPlugin.getApplicationContext().getCacheDir() + "/aol.log");

        try {
            try (FileReader fr = new FileReader(logFile)) {
                try (BufferedReader br = new BufferedReader(fr)) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                        text.append("\r\n");
                    }
                    if (_callbackContextMain != null) {
                        PluginResult result = new PluginResult(PluginResult.Status.OK, text.toString());
                        result.setKeepCallback(false);
                        _callbackContextMain.sendPluginResult(result);
                    }
                }
            }
        }
        catch (FileNotFoundException e1) {
            e1.printStackTrace();
            if (_callbackContextMain != null) _callbackContextMain.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e1.getMessage()));
        }
        catch (IOException e2) {
            e2.printStackTrace();
            if (_callbackContextMain != null) _callbackContextMain.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e2.getMessage()));
        }
    }

    /**
     * Streams text to the JavaScript log listener; keepCallback true keeps that callback open for
     * further lines, and with no callback set the text is dropped.
     */
    public void log(String logtext) {
        if (_callbackContextLog!=null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, logtext);
            result.setKeepCallback(true);
            _callbackContextLog.sendPluginResult(result);
        }
    }

    /**
     * Decision set before a refresh: when non-null, refresh answers the found request with it
     * directly instead of asking the app, then resets it to null.
     */
    public static Boolean latestAcceptResponse;

    /**
     * For each template, refresh computes a code with path "waiting" and posts portalwaiting. The
     * main callback gets one result per template, and keepCallback is true for all but the last:
     * with 3 templates the flags are true, true, false. A JSON error stops the loop with a single
     * ERROR.
     */
    public void refresh(final Boolean acceptResponse, IAfasOnlineCallback cb) {

        final Context context = _aolPlugin.getApplicationContext();

        latestAcceptResponse = acceptResponse;

        final AfasOnlineManager owner = this;

        Runnable r = new Runnable() {
            public void run() {
                synchronized (owner) {
                    // A second refresh while one is running answers OK at once and stops, so the
                    // caller is not left waiting.
                    if (_refreshBusy) {
                        if (owner._callbackContextMain != null) {
                            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                            pluginResult.setKeepCallback(false);
                            owner._callbackContextMain.sendPluginResult(pluginResult);
                        }
                        return;
                    }

                    _refreshBusy = true;
                }
                try {
                    SharedPreferences prefs = owner._aolPlugin.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);

                    // Count of stored templates; valid indices are 0..numTemplates-1.
                    long numTemplates = prefs.getLong("numTemplates", 0);

                    if (numTemplates>0) {
                        // Device time in milliseconds, replaced by the server's UnixTime when
                        // portaltime answers; any failure there keeps the device time.
                        long timestamp = new Date().getTime();
                        log("OS time (refresh): " + String.valueOf(timestamp));
                        try {
                            String result = getAOLApi("portaltime");
                            if (result != null && result.length() > 0) {
                                JSONObject resultJSON = new JSONObject(result);
                                timestamp = resultJSON.getLong("UnixTime");
                                log("got timestamp (refresh): " + String.valueOf(timestamp));
                            }
                        } catch (Exception ex) {
                            log("time exception (refresh): " + ex.getMessage());
                        }

                        for (long i = 0; i < numTemplates; i++) {

                            String registration_key = prefs.getString("registration_key_" + i, null);
                            String user_id = prefs.getString("user_id_" + i, null);
                            String service_id = prefs.getString("service_id_" + i, null);

                            // decrypt yields null for missing or undecryptable values, which the
                            // check below reports.
                            registration_key = decrypt(registration_key);
                            user_id = decrypt(user_id);
                            service_id = decrypt(service_id);

                            // getCode returns -1 when no secret could be built for this index.
                            int code = getCode(timestamp, i, "waiting");

                            if (registration_key == null || user_id == null || code == -1) {
                                if (owner._callbackContextMain != null) {
                                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Invalid registration key/userid");
                                    // Kept open unless this is the last template, so results for
                                    // later templates still reach the caller.
                                    result.setKeepCallback(i + 1 < numTemplates);
                                    owner._callbackContextMain.sendPluginResult(result);
                                }
                                continue;
                            }

                            JSONObject postData = new JSONObject();
                            postData.put("registration_key", registration_key);
                            postData.put("user_id", user_id);
                            postData.put("device_id", _token);
                            // Zero-padded to six digits: code 4213 becomes "004213".
                            postData.put("code", String.format("%06d", code));

                            String result = postAOLApi("portalwaiting", postData, service_id);

                            if (result != null && result.length() > 0) {

                                JSONObject resultJSON = new JSONObject(result);
                                // Adds the template index so confirm can recompute a code for the
                                // same template.
                                resultJSON.put("index", i);

                                String twofactor_key = resultJSON.getString("Key");
                                // The text "null" counts as no key, which covers a JSON null read
                                // as a string.
                                if (twofactor_key != null && twofactor_key.length() > 0 &&
                                        !twofactor_key.equalsIgnoreCase("null")) {
                                    // Later templates overwrite this, so only the last request
                                    // found in a pass stays answerable.
                                    owner._latestConfirmJSON = resultJSON;

                                    owner._latestServiceId = service_id;

                                    // No preset decision: the app is told through cb and the auth
                                    // callback, kept open for further requests.
                                    if (latestAcceptResponse == null) {
                                        if (owner._callbackContextAuth != null) {
                                            cb.onAOLFoundConfirm();
                                            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                                            pluginResult.setKeepCallback(true);
                                            owner._callbackContextAuth.sendPluginResult(pluginResult);
                                        } else {
                                            Log.d(LOG_TAG, "no auth callback!");
                                            logExtraDebugLog(context, "No auth callback", true);
                                        }
                                    } else {
                                        // A preset decision answers the request right away and is
                                        // then cleared, so the next request needs a new one.
                                        owner.confirm(latestAcceptResponse);
                                        latestAcceptResponse = null;
                                    }
                                }
                            } else {
                                // An empty or failed response discards any pending request.
                                owner._latestConfirmJSON = null;
                            }

                            if (owner._callbackContextMain != null) {
                                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                                pluginResult.setKeepCallback(i + 1 < numTemplates);
                                owner._callbackContextMain.sendPluginResult(pluginResult);
                            }

                        }
                    } else {
                        // With no templates the call ends with a single OK.
                        if (owner._callbackContextMain != null) {
                            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                            pluginResult.setKeepCallback(false);
                            owner._callbackContextMain.sendPluginResult(pluginResult);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (owner._callbackContextMain != null) {
                        PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                        result.setKeepCallback(false);
                        owner._callbackContextMain.sendPluginResult(result);
                    }
                } finally {
                    // Reset even after an error so a later refresh can run.
                    _refreshBusy = false;
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Logs at INFO level.
     */
    static void logExtraDebugLog(Context context, String log) {
        logExtraDebugLog(context, log, false);
    }

    /**
     * Writes only while AOL_DEBUG is true; isError selects SEVERE instead of INFO.
     */
    static void logExtraDebugLog(Context context, String log, boolean isError) {
        if (AOL_DEBUG) {
            if (isError) {
                AfasOnlineManager.getLogger(context).log(Level.SEVERE, log);
            } else {
                AfasOnlineManager.getLogger(context).log(Level.INFO, log);
            }
        }
    }

    /**
     * Answers the request stored by refresh, and does nothing when none is pending. It fetches the
     * time, computes a code with path "login" for the stored template, posts portalconfirm with
     * accepted "true" or "false", shows a toast and notifies the confirm callback.
     */
    public void confirm(final boolean accept){

        final AfasOnlineManager owner = this;

        Runnable r = new Runnable() {
            public void run() {

                if (owner._latestConfirmJSON != null) {
                    try {
                        String twofactor_key = owner._latestConfirmJSON.getString("Key");
                        long index = owner._latestConfirmJSON.getLong("index");

                        long timestamp = new Date().getTime();
                        log("OS time (confirm): " + String.valueOf(timestamp));
                        try {
                            String result = getAOLApi("portaltime");
                            if (result != null && result.length() > 0) {
                                JSONObject resultJSON = new JSONObject(result);
                                timestamp = resultJSON.getLong("UnixTime");
                                log("got timestamp (confirm): " + String.valueOf(timestamp));
                            }
                        } catch (Exception ex) {
                            log("time exception (confirm): " + ex.getMessage());
                        }

                        // Path "login" gives a different secret from refresh's "waiting", so the
                        // two codes differ for the same moment.
                        int code = getCode(timestamp, index, "login");

                        if (twofactor_key != null && twofactor_key.length() > 0 && !twofactor_key.equalsIgnoreCase("null")) {

                            Log.d(LOG_TAG, "confirm " + accept);
                            logExtraDebugLog(owner._aolPlugin.getApplicationContext(), "confirm " + accept);
                            try {
                                JSONObject postData = new JSONObject();
                                postData.put("twofactor_key", twofactor_key);
                                postData.put("device_id", owner._token);
                                postData.put("accepted", String.valueOf(accept));
                                postData.put("code", String.format("%06d", code));

                                // The response is not inspected; the toast and the callback follow
                                // the post either way.
                                postAOLApi("portalconfirm", postData, owner._latestServiceId);

                                // Toasts must be shown on the main looper because this runs on a
                                // worker thread.
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    if (accept) {
                                        Toast.makeText(owner._aolPlugin.getApplicationContext(), "Login accepted!", Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast toast = Toast.makeText(owner._aolPlugin.getApplicationContext(), "Login rejected!", Toast.LENGTH_LONG);
                                        // getView can be null for text toasts on newer Android
                                        // versions, so the red text colour is applied only when a
                                        // view exists.
                                        if (toast.getView() != null) {
                                            TextView toastTextView = toast.getView().findViewById(android.R.id.message);
                                            toastTextView.setTextColor(Color.RED);
                                        }
                                        toast.show();
                                    }
                                });

                                if (owner._callbackContextConfirm != null) {
                                    PluginResult result = new PluginResult(PluginResult.Status.OK);
                                    // Kept open so the same callback receives later confirmations.
                                    result.setKeepCallback(true);
                                    owner._callbackContextConfirm.sendPluginResult(result);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (owner._callbackContextMain != null) {
                                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                                    result.setKeepCallback(false);
                                    owner._callbackContextMain.sendPluginResult(result);
                                }
                            } finally {
                                // Clears the pending request once the post has been attempted, so
                                // it is answered at most once.
                                owner._latestConfirmJSON = null;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (owner._callbackContextMain != null) {
                            PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                            result.setKeepCallback(false);
                            owner._callbackContextMain.sendPluginResult(result);
                        }
                    }
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Builds the secret as Base32 of the UTF-8 bytes of user_id + totp_key + path, so each
     * template and each path get their own secret. For user_id "u1", totp_key "k" and path
     * "login", that is Base32 of "u1klogin". Returns -1 when either stored value is missing or
     * undecryptable, or when no SHA1PRNG provider exists.
     */
    private int getCode(long timestamp, long index, String path) {

        SharedPreferences prefs = _aolPlugin.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);

        String totp_key = prefs.getString("totp_key_" + index, null);
        String user_id = prefs.getString("user_id_" + index, null);

        totp_key = decrypt(totp_key);
        user_id = decrypt(user_id);

        if (user_id != null && user_id.length() > 0 &&
                totp_key != null && totp_key.length() > 0) {

            // Takes the first provider offering SHA1PRNG and names it in the system property the
            // GoogleAuthenticator library reads for its random number generator.
            Provider[] providers = Security.getProviders("SecureRandom.SHA1PRNG");

            if (providers != null && providers.length > 0) {

                System.setProperty("com.warrenstrange.googleauth.rng.algorithmProvider", providers[0].getName());

                Base32 base32 = new Base32();
                String totp_secret = base32.encodeAsString((user_id + totp_key + path).getBytes(Charsets.UTF_8));

                // getTotpPassword takes the time in milliseconds and returns the code for the
                // 30-second window that contains it.
                return new GoogleAuthenticator().getTotpPassword(totp_secret, timestamp);
            }
        }

        return -1;
    }

    /**
     * Returns without any callback when the registration key is empty or the latest email or the
     * token is null. Otherwise, on a new thread, it writes the registration key, email and service
     * data at the next index, registers with the server, then stores user_id and totp_key and only
     * then raises numTemplates. Until then the partial entry lies outside 0..numTemplates-1, and
     * the next enrollment overwrites it.
     */
    public void enroll(final String registration_key, final IAfasOnlineCallback cb){

        Log.d(LOG_TAG, "enroll");

        if (registration_key == null || registration_key.length() <= 0) return;

        final String email = _latestEmail;

        if (email == null) return;

        final String device_id = _token;

        if (device_id == null) return;

        final String service_id = _latestServiceId;
        final String service_name =_latestServiceName;
        final Context context = _aolPlugin.getApplicationContext();
        final AfasOnlineManager owner = this;

        Runnable r = new Runnable() {
            public void run() {

                synchronized (owner) {
                    // A concurrent enrollment returns silently, without a callback.
                    if (_enrollBusy)
                        return;

                    _enrollBusy = true;
                }
                try {
                    SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                    // Appends after the existing templates, using the current count as the new
                    // index.
                    long index = prefs.getLong("numTemplates", 0);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("registration_key_" + index, encrypt(registration_key));

                    editor.putString("email_" + index, encrypt(email));

                    // A missing service id, or the text "null", leaves the service keys unset, and
                    // getTemplates then falls back to a default name.
                    if (service_id != null && !service_id.equalsIgnoreCase("null")) {
                        editor.putString("service_id_" + index, encrypt(service_id));
                        editor.putString("service_name_" + index, encrypt(service_name));
                    }

                    //persist here
                    editor.apply();

                    JSONObject postData = new JSONObject();
                    postData.put("registration_key", registration_key);
                    postData.put("device_id", device_id);
                    postData.put("device_type", "1");

                    String result = postAOLApi("portalregister", postData, service_id);

                    if (result != null && result.length() > 0) {
                        JSONObject resultJSON = new JSONObject(result);

                        String user_id = resultJSON.getString("user_id");
                        String totp_key = resultJSON.getString("totp_key");

                        editor.putString("user_id_" + index, encrypt(user_id));
                        editor.putString("totp_key_" + index, encrypt(totp_key));
                        editor.putBoolean("useAOL", true);

                        // Raising the count last publishes the entry to refresh, getTemplates and
                        // deleteTemplate only after it is complete.
                        editor.putLong("numTemplates", index + 1);

                        //persist again
                        editor.apply();

                        // Passes -1L, where upgrade passes its id.
                        if (cb != null) cb.onAOLEnrolled(-1L);

                        if (owner._callbackContextMain != null) {
                            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                            pluginResult.setKeepCallback(false);
                            owner._callbackContextMain.sendPluginResult(pluginResult);
                        }
                    } else {
                        if (owner._callbackContextMain != null) {
                            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "Registration failed");
                            pluginResult.setKeepCallback(false);
                            owner._callbackContextMain.sendPluginResult(pluginResult);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (owner._callbackContextMain != null) {
                        PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                        result.setKeepCallback(false);
                        owner._callbackContextMain.sendPluginResult(result);
                    }
                } finally {
                    _enrollBusy = false;
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * On a new thread, builds {"templates": [...]} with one object per stored template: code for
     * path "login", id, seconds left in the current 30-second window, and "additional" as
     * "email;service_name". It then appends the entries of templatesOld and sends the object as
     * one OK. isKeptCallback[0] is cleared from that thread after a successful send.
     */
    public void getTemplates(boolean[] isKeptCallback, JSONArray templatesOld) {
        Log.d(LOG_TAG, "getTemplates");
        logExtraDebugLog(_aolPlugin.getApplicationContext(), "getTemplates");

        final AfasOnlineManager owner = this;

        Runnable r = new Runnable() {
            public void run() {

                try {

                    JSONObject templatesObj = new JSONObject();

                    JSONArray templates = new JSONArray();

                    SharedPreferences prefs = owner._aolPlugin.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);

                    long numTemplates = prefs.getLong("numTemplates", 0);

                    if (numTemplates > 0) {

                        long timestamp = new Date().getTime();
                        log("OS time (getTemplates): " + String.valueOf(timestamp));
                        try {
                            String result = getAOLApi("portaltime");
                            if (result != null && result.length() > 0) {
                                JSONObject resultJSON = new JSONObject(result);
                                timestamp = resultJSON.getLong("UnixTime");
                                log("got timestamp (getTemplates): " + String.valueOf(timestamp));
                            }
                        } catch (Exception ex) {
                            log("time exception (getTemplates): " + ex.getMessage());
                        }

                        for (long i=0; i< numTemplates; i++) {

                            JSONObject templateObj = new JSONObject();

                            int code = getCode(timestamp, i, "login");

                            templateObj.put("code", String.format("%06d", code));
                            templateObj.put("id", String.valueOf(i));
                            templateObj.put("regid", "aolregid");
                            // The timestamp is in milliseconds: at 95000 ms, 95 % 30 = 5, so "25"
                            // seconds remain.
                            templateObj.put("secs", String.valueOf(30 - timestamp / 1000 % 30));

                            String service_name = prefs.getString("service_name_" + i, null);

                            service_name = decrypt(service_name);

                            // Default name used when no service name is stored.
                            if (service_name == null || service_name.equalsIgnoreCase("null")) {
                                service_name = "123";
                            }

                            String email = prefs.getString("email_" + i, null);
                            email = decrypt(email);

                            templateObj.put("additional", email + ";" + service_name);

                            templates.put(templateObj);
                        }
                    }

                    // Entries passed in follow the stored templates, in their given order.
                    if (templatesOld != null) {
                        for (int i=0; i<templatesOld.length(); i++) {
                            templates.put(templatesOld.get(i));
                        }
                    }

                    templatesObj.put("templates", templates);

                    if (owner._callbackContextMain !=null) {
                        PluginResult result = new PluginResult(PluginResult.Status.OK, templatesObj);
                        result.setKeepCallback(false);
                        owner._callbackContextMain.sendPluginResult(result);
                    }
                    isKeptCallback[0] = false;
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "getTemplates", e);
                    if (owner._callbackContextMain !=null) {
                        PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                        result.setKeepCallback(false);
                        owner._callbackContextMain.sendPluginResult(result);
                    }
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Runs on the caller's thread. It compacts the templates by copying every kept entry down to
     * consecutive indices and removing the freed last slot. With 3 templates and index 1, slot 1
     * receives old slot 2, the count becomes 2 and slot 2 is removed. Values are copied in
     * encrypted form, and an out-of-range index changes nothing but still answers OK.
     */
    public void deleteTemplate(Long index, boolean[] isKeptCallback) {
        Log.d(LOG_TAG, "delete template");

        SharedPreferences prefs = _aolPlugin.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);

        long numTemplates = prefs.getLong("numTemplates", 0);

        if (numTemplates > 0 && index < numTemplates) {

            SharedPreferences.Editor editor = prefs.edit();

            long newNumTemplates = 0;

            for (long i =0; i<numTemplates; i++) {
                // Kept entries are renumbered by newNumTemplates; the deleted one is skipped.
                if (i != index) {
                    editor.putString("email_" + newNumTemplates, prefs.getString("email_" + i, null));
                    editor.putString("totp_key_" + newNumTemplates, prefs.getString("totp_key_" + i, null));
                    editor.putString("user_id_" + newNumTemplates, prefs.getString("user_id_" + i, null));
                    editor.putString("registration_key_" + newNumTemplates, prefs.getString("registration_key_" + i, null));
                    editor.putString("service_id_" + newNumTemplates, prefs.getString("service_id_" + i, null));
                    editor.putString("service_name_" + newNumTemplates, prefs.getString("service_name_" + i, null));
                    newNumTemplates++;
                }
            }

            editor.putLong("numTemplates", newNumTemplates);

            // When an entry was deleted, the old last index now duplicates a moved entry, so its
            // keys are removed.
            if (numTemplates > newNumTemplates) {
                editor.remove("email_" + newNumTemplates);
                editor.remove("totp_key_" + newNumTemplates);
                editor.remove("user_id_" + newNumTemplates);
                editor.remove("registration_key_" + newNumTemplates);
                editor.remove("service_id_" + newNumTemplates);
                editor.remove("service_name_" + newNumTemplates);
            }

            editor.apply();
        }

        if (_callbackContextMain != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK);
            result.setKeepCallback(false);
            _callbackContextMain.sendPluginResult(result);
        }

        isKeptCallback[0] = false;
    }

    /**
     * userName must split into exactly two parts on a backslash, and the second part becomes
     * user_id; otherwise the method returns with no callback. On a new thread it calls
     * portalupgrade/start for a registration key, portalregister for user_id and totp_key, and
     * portalupgrade/finish, raising numTemplates only after finish returns non-null.
     */
    public void upgrade(Long id, String userName, String email, IAfasOnlineCallback cb) {

        log("start upgrade");

        String[] parts = userName.split("\\\\");

        final String user_id;

        if (parts.length == 2) {
            user_id = parts[1];
        } else {
            return;
        }

        final String email2 = email.split(";")[0];
        final String device_id = _token;
        final Context context = _aolPlugin.getApplicationContext();
        final AfasOnlineManager owner = this;

        Runnable r = new Runnable() {
            public void run() {

                try {

                    JSONObject postData = new JSONObject();
                    postData.put("user_id", user_id);
                    postData.put("email", email2);

                    log("postJSON upgrade start");

                    // No ServiceId header is sent in any of the three upgrade calls.
                    String result = postAOLApi("portalupgrade/start", postData, null);

                    if (result != null && result.length() > 0) {

                        log("result from post filled");

                        JSONObject resultJSON = new JSONObject(result);

                        String registration_key = resultJSON.getString("RegistrationKey");

                        if (registration_key != null && registration_key.length() > 0) {

                            SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                            long index = prefs.getLong("numTemplates", 0);

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("registration_key_" + index, encrypt(registration_key));

                            editor.putString("email_" + index, encrypt(email2));
                            //persist
                            editor.apply();

                            JSONObject postData2 = new JSONObject();
                            postData2.put("registration_key", registration_key);
                            postData2.put("device_id", device_id);
                            postData2.put("device_type", "1");

                            log("postJSON register");

                            result = postAOLApi("portalregister", postData2, null);

                            if (result != null && result.length() > 0) {
                                JSONObject resultJSON2 = new JSONObject(result);
                                String user_id = resultJSON2.getString("user_id");
                                String totp_key = resultJSON2.getString("totp_key");

                                editor.putString("user_id_" + index, encrypt(user_id));
                                editor.putString("totp_key_" + index, encrypt(totp_key));

                                //persist
                                editor.apply();

                                JSONObject postData3 = new JSONObject();
                                postData3.put("registration_key", registration_key);
                                postData3.put("email", email2);

                                log("postJSON upgrade finish");

                                result = postAOLApi("portalupgrade/finish", postData3, null);

                                // An empty body counts as success here; only null, from a non-2xx
                                // status or an I/O failure, stops the upgrade.
                                if (result != null) {
                                    log("upgrade success");
                                    SharedPreferences.Editor editor2 = prefs.edit();
                                    editor2.putBoolean("useAOL", true);

                                    editor2.putLong("numTemplates", index + 1);
                                    editor2.apply();

                                    // Reports the id it was given, where enroll passes -1L.
                                    if (cb != null) cb.onAOLEnrolled(id);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (owner._callbackContextMain != null) {
                        PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                        result.setKeepCallback(false);
                        owner._callbackContextMain.sendPluginResult(result);
                    }
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * A null body makes postAOLApi send a GET without a ServiceId header.
     */
    private String getAOLApi(String path) {
        return postAOLApi(path, null, null);
    }

    /**
     * Sends a GET when postData is null and otherwise POSTs it as UTF-8 JSON. It returns the
     * response body for a 2xx status, "" when reading the body fails, and null for any other
     * status or an IOException.
     */
    private String postAOLApi(String path, JSONObject postData, String service_id) {

        String result = null;

        try {
            // The base URL can be overridden through the "aol.url" system property; the path is
            // appended directly.
            URL url = new URL(System.getProperty("aol.url", "https://refinery.aol-service.example/") + path);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            if (postData == null) {
                urlConnection.setRequestMethod("GET");
            } else {
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setDoOutput(true);
            }

            urlConnection.setRequestProperty("Accept", "application/json");
            // Fixed header sent with every request.
            urlConnection.setRequestProperty("AppVersion", "1069588");

            // The ServiceId header routes the request to the template's service and is sent only
            // when an id is known.
            if (service_id != null) {
                urlConnection.setRequestProperty("ServiceId", service_id);
            }
            urlConnection.setDoInput(true);

            if (postData != null) {
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.write(postData.toString().getBytes(Charsets.UTF_8));
                wr.flush();
                wr.close();
            }

            // getResponseCode sends the request and waits for the response headers.
            Log.i("STATUS", String.valueOf(urlConnection.getResponseCode()));

            Log.i("MSG" , urlConnection.getResponseMessage());

            if (urlConnection.getResponseCode() >= 200 && urlConnection.getResponseCode() < 300) {

                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    StringBuilder total = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) {
                        // Line breaks are dropped while joining, which does not affect JSON
                        // parsing.
                        total.append(line);
                    }
                    result = total.toString();
                } catch (Exception ex) {
                    result = "";
                }
            }
            // Skipped when an IOException is thrown, which goes straight to the catch.
            urlConnection.disconnect();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Name of the private app file holding the RSA-wrapped DES key.
     */
    private static final String SECURELOCALSTORAGEKEY = "secureLocalStorageAOL.kdat";
    /**
     * Alias of the RSA key pair in the AndroidKeyStore.
     */
    private static final String SECURELOCALSTORAGEALIAS = "SECURELOCALSTORAGEPPKEYALIASAOL";
    private KeyStore _keyStore = null;
    /**
     * Unwrapped DES key cached by getSecretKey; generateKey resets it.
     */
    private SecretKey _key = null;

    /**
     * Encrypts with DES using the provider's default mode and padding and returns Base64 text. It
     * returns null for null input or on any listed crypto or key store error.
     */
    private String encrypt(String str) {
        if (str == null) return null;

        try {
            final SecretKey key = getSecretKey(_keyStore);
            final Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            // getBytes uses the platform default charset, and decrypt's new String(bytes) uses the
            // same one.
            byte[] utf8Bytes = str.getBytes();
            byte[] bytes = cipher.doFinal(utf8Bytes);
            return toBase64String(bytes);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | UnrecoverableEntryException | KeyStoreException
                | NoSuchProviderException | InvalidKeyException | IOException | ClassNotFoundException | BadPaddingException
                | IllegalBlockSizeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * java.util.Base64 exists from API 26 (O) on; older devices use android.util.Base64.
     */
    private String toBase64String(byte [] bytes)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return Base64.getEncoder().encodeToString(bytes);
        else
            return android.util.Base64.encodeToString(bytes, android.util.Base64.DEFAULT);
    }

    private byte [] fromBase64String(String bytes)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return Base64.getDecoder().decode(bytes);
        else
            return android.util.Base64.decode(bytes, android.util.Base64.DEFAULT);
    }

    /**
     * Reverses encrypt; callers treat its null result, from null input or a failed decryption, as
     * a missing value.
     */
    private String decrypt(String str){
        if (str == null) return null;

        try {
            final SecretKey key = getSecretKey(_keyStore);
            final Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] bytes = cipher.doFinal(fromBase64String(str));
            return new String(bytes);
        } catch (NoSuchAlgorithmException |NoSuchPaddingException |UnrecoverableEntryException |KeyStoreException
                |NoSuchProviderException |InvalidKeyException |IOException |ClassNotFoundException |BadPaddingException
                |IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the cached key, or reads the key file, decrypts it with the RSA private key through
     * a CipherInputStream and deserializes the SecretKey. The file must have been written by
     * generateKey with the current key pair.
     */
    private SecretKey getSecretKey(KeyStore keyStore) throws
            NoSuchAlgorithmException,
            UnrecoverableEntryException,
            KeyStoreException,
            NoSuchProviderException,
            NoSuchPaddingException,
            InvalidKeyException,
            IOException,
            ClassNotFoundException {

        if (_key != null) {
            return _key;
        }

        // AndroidKeyStore entries here have no password, hence the null protection parameter.
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(AfasOnlineManager.SECURELOCALSTORAGEALIAS, null);

        SecretKey sKey = null;

        // the DES key is stored in a file, encrypted with the key store's RSA key pair
        try (FileInputStream f = _aolPlugin.getApplicationContext().openFileInput(AfasOnlineManager.SECURELOCALSTORAGEKEY)) {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
            try (CipherInputStream cipherInputStream = new CipherInputStream(f, cipher)) {
                try (ObjectInputStream objectInputStream = new ObjectInputStream(cipherInputStream)) {
                    sKey = (SecretKey) objectInputStream.readObject();
                }
            }
        }
        _key = sKey;
        return sKey;
    }

    /**
     * Loads the AndroidKeyStore and creates the RSA key pair under the alias if it is missing,
     * with a self-signed certificate valid for 3 years from now. Any failure is wrapped in
     * SecureLocalStorageException.
     */
    private KeyStore initKeyStore() throws SecureLocalStorageException
    {
        try
        {
            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

                /* Load the keyStore. */
            keyStore.load(null);

            // The pair is created only once; an existing pair must be kept so the current key file
            // can still be unwrapped.
            if (!keyStore.containsAlias(AfasOnlineManager.SECURELOCALSTORAGEALIAS)) {
                /* Generate the RSA key pair. */
                final Calendar start = Calendar.getInstance();
                final Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 3);

                final KeyPairGenerator kpGenerator;
                kpGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(_aolPlugin.getApplicationContext())
                        .setAlias(AfasOnlineManager.SECURELOCALSTORAGEALIAS)
                        .setSubject(new X500Principal(String.format("CN=%s, O=%s", "SecureLocalStorageAOL", _aolPlugin.getApplicationContext().getPackageName())))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                kpGenerator.initialize(spec);

                kpGenerator.generateKeyPair();
            }

            return keyStore;
        }
        catch (final Exception e)
        {
            throw new SecureLocalStorageException("Could not initialize keyStore", e);
        }
    }


    /**
     * Creates a new DES key, serializes it, encrypts the bytes with the public key from the RSA
     * certificate and writes them to the key file, replacing any previous file.
     */
    private void generateKey(final KeyStore keyStore) throws SecureLocalStorageException {
        try {
            SecretKey generatedKey;
            // Clears the cache so getSecretKey reads the new file instead of returning the old
            // key.
            _key = null;

            KeyGenerator keyGenerator = KeyGenerator.getInstance("DES");
            generatedKey = keyGenerator.generateKey();

            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream)) {
                    objectOutputStream.writeObject(generatedKey);
                }
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(AfasOnlineManager.SECURELOCALSTORAGEALIAS, null);

                Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                inputCipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());

                try (FileOutputStream f = _aolPlugin.getApplicationContext().openFileOutput(AfasOnlineManager.SECURELOCALSTORAGEKEY, Context.MODE_PRIVATE)) {
                    try (CipherOutputStream cipherOutputStream = new CipherOutputStream(f, inputCipher)) {
                        cipherOutputStream.write(byteArrayOutputStream.toByteArray());
                    }
                }
            }
        }
        catch (final Exception e)
        {
            Log.e("SecureStorage", "Read", e);
            throw new SecureLocalStorageException("Error generating key", e);
        }
    }


    /**
     * Checked exception for key store setup and key generation failures; it is an inner class tied
     * to a manager instance.
     */
    public class SecureLocalStorageException extends Exception
    {
        public SecureLocalStorageException(String message, Exception e)
        {
            super(message, e);
        }
        public SecureLocalStorageException(String message)
        {
            super(message);
        }
    }
}
