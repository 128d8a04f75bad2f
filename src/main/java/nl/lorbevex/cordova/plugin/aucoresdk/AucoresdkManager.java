/*
 * Process-wide singleton that sits between the Cordova plugin and AfasOnlineManager. It keeps the
 * four callback contexts and the latest enrollment details, and each setter mirrors its value into
 * the online manager when one exists. The private constructor runs init, which stores a Firebase
 * token and then creates the online manager, so the first getInstance call needs a plugin whose
 * getApplicationContext is not null. Operations delegate to the online manager with this object as
 * the callback. Failures go through onError, which either fails the main context or shows a toast,
 * and a static file logger in the cache directory keeps the debug log that getDebugLog reads back.
 */
package nl.lorbevex.cordova.plugin.aucoresdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import nl.lorbevex.cordova.plugin.aol.AfasOnline;
import nl.lorbevex.cordova.plugin.aol.AfasOnlineManager;
import nl.lorbevex.cordova.plugin.aol.IAfasOnlineCallback;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AucoresdkManager implements IAfasOnlineCallback {

    private static final String LOG_TAG = "AucoresdkManager";

    //region callback objects
    private CallbackContext _callbackContextAuth = null;
    private CallbackContext _callbackContextConfirm = null;
    /**
     * Context of the most recent operation; final results and errors are sent here with
     * keepCallback false, which closes it on the JavaScript side.
     */
    private CallbackContext _callbackContextMain = null;
    private CallbackContext _callbackContextLog = null;
    /**
     * Local copies are kept in addition to the forwarded values; forwarding happens only while
     * _aolManager is not null.
     */
    private String _latestEmail = null;
    private String _latestServiceId = null;
    private String _latestServiceName = null;
    //endregion callback objects

    //region data objects
    private static Boolean latestAcceptResponse = null;
    //endregion data objects

    //region manager objects
    private AfasOnlineManager _aolManager = null;
    private Aucoresdk _aucoresdkPlugin = null;
    /**
     * One instance per process, shared by the plugin and AucoresdkService.
     */
    private static AucoresdkManager manager = null;
    //endregion manager objects

    //region public methods
    public static AucoresdkManager getInstance(Aucoresdk aucoresdkPlugin) {
        Log.d(LOG_TAG, "getInstance");
        // Only the first call constructs and runs init; later calls swap the plugin, so a service
        // call with its own Aucoresdk changes which context later calls use.
        if (manager == null) {
            manager = new AucoresdkManager(aucoresdkPlugin);
        } else {
            manager._aucoresdkPlugin = aucoresdkPlugin;
        }
        return manager;
    }

    void setCallbackContextAuth(CallbackContext callbackContext) {
        _callbackContextAuth = callbackContext;
        if (_aolManager != null) {
            _aolManager.setCallbackContextAuth(callbackContext);
        }
    }

    void setCallbackContextLog(CallbackContext callbackContext) {
        _callbackContextLog = callbackContext;
        if (_aolManager != null) {
            _aolManager.setCallbackContextLog(callbackContext);
        }
    }

    void setCallbackContextConfirm(CallbackContext callbackContext) {
        _callbackContextConfirm = callbackContext;
        if (_aolManager != null) {
            _aolManager.setCallbackContextConfirm(callbackContext);
        }
    }

    void setCallbackContextMain(CallbackContext callbackContext) {
        _callbackContextMain = callbackContext;
        if (_aolManager != null) {
            _aolManager.setCallbackContextMain(callbackContext);
        }
    }

    void setLatestEmail(String latestEmail) {
        _latestEmail = latestEmail;
        if (_aolManager != null) {
            _aolManager.setLatestEmail(latestEmail);
        }
    }

    void setLatestServiceId(String latestServiceId) {
        _latestServiceId = latestServiceId;
        if (_aolManager != null) {
            _aolManager.setLatestServiceId(latestServiceId);
        }
    }

    void setLatestServiceName(String latestServiceName) {
        _latestServiceName = latestServiceName;
        if (_aolManager != null) {
            _aolManager.setLatestServiceName(latestServiceName);
        }
    }

    /**
     * Reads back the file written by getLogger, joining lines with CRLF. The result closes the
     * main context (keepCallback false). If the file is missing or unreadable, the error does.
     */
    void getDebugLog() {
        StringBuilder sb = new StringBuilder();
        // Same path that getLogger's FileHandler writes to.
        File file = new File(_aucoresdkPlugin.getApplicationContext().getCacheDir()+"/aucorsdk.log");

        try (FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader))
        {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
                // Each line gets a CRLF, so the lines "a" and "b" become "a\r\nb\r\n".
                sb.append("\r\n");
            }

            // With no main context the content is read but not delivered anywhere.
            if (_callbackContextMain != null) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, sb.toString());
                pluginResult.setKeepCallback(false);
                _callbackContextMain.sendPluginResult(pluginResult);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            onError(null, e);
        } catch (IOException e) {
            e.printStackTrace();
            onError(null, e);
        }
    }

    public void startRefreshJob(boolean alsoMakeCall) {
    }

    public void refresh(Boolean acceptResponse) {
        Log.d(LOG_TAG, "refresh " + acceptResponse);
        // Kept in both static fields before delegating: null when called from the plugin, true or
        // false when called from the service.
        latestAcceptResponse = acceptResponse;
        AfasOnlineManager.latestAcceptResponse = latestAcceptResponse;

        // Passes this manager as the IAfasOnlineCallback for the refresh.
        _aolManager.refresh(acceptResponse, this);
    }

    static void logExtraDebugLog(Context context, String message) {
        logExtraDebugLog(context, message, false);
    }

    /**
     * isError only chooses SEVERE or INFO; both go to the same logger and file.
     */
    static void logExtraDebugLog(Context context, String message, boolean isError) {
        if (isError) {
            getLogger(context).log(Level.SEVERE, message);
        } else {
            getLogger(context).log(Level.INFO, message);
        }
    }

    public void confirm(boolean resultAccept) {
        Log.d(LOG_TAG, "confirm " + resultAccept);
        logExtraDebugLog(_aucoresdkPlugin.getApplicationContext(), "confirm " + resultAccept);
        // No callback context is set here; the plugin sets the main context before posting this
        // call.
        _aolManager.confirm(resultAccept);
    }

    void enroll(String enrollData) {
        // Only short QR payloads are enrolled; longer input is rejected
        boolean isQr = enrollData.length() < 60;
        // The cutoff is a string length of 60: a 59-character payload is enrolled, a 60-character
        // one goes to onError.
        if (isQr) {
            _aolManager.enroll(enrollData, this);
        } else {
            // An Error with no Throwable: the reported message is the Error's toString and no
            // trace is attached.
            onError(new Error("Unsupported QR"), null);
        }
    }
    //endregion public methods

    //region private methods
    /**
     * Default private constructor
     */
    private AucoresdkManager(Aucoresdk aucoresdkPlugin) {
        _aucoresdkPlugin = aucoresdkPlugin;
        init();
    }

    private static Logger _logger;

    private static Logger getLogger(Context context) {
        if (_logger == null) {
            // The handler is attached only on the first call. If creating the FileHandler throws,
            // the logger is still returned, just without the file handler.
            _logger = Logger.getLogger("AucoreSKDLog");
            FileHandler fh;

            try {
                // Limit 1024 * 1024 = 1,048,576 bytes, a single file, append mode, so earlier
                // entries survive restarts until the limit is reached.
                fh = new FileHandler(context.getCacheDir()+"/aucorsdk.log", 1024 * 1024, 1, true);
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

    private void init() {
        SharedPreferences sharedPreferences = _aucoresdkPlugin.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        Log.d(LOG_TAG, "init");
        logExtraDebugLog(_aucoresdkPlugin.getApplicationContext(), "Init SDK");

        // When the no-argument lookup returns null, a second lookup is tried. Its IOException is
        // ignored, so a null token can be stored.
        String firebaseToken = FirebaseInstanceId.getInstance().getToken();

        if (firebaseToken ==null)
        {
            try {
                firebaseToken = FirebaseInstanceId.getInstance().getToken("", "FCM");
            } catch (IOException e) {
                // Nothing
            }
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("FcmToken", firebaseToken);
        // apply writes the preference asynchronously; init does not wait for it.
        editor.apply();

        // Created last, after the token is stored, so the setters forward to the online manager
        // only after construction finishes.
        _aolManager = AfasOnlineManager.getInstance(new AfasOnline(_aucoresdkPlugin.getApplicationContext()));
    }

    void getTemplates(boolean[] contextLeft) {
        Log.d(LOG_TAG, "getTemplates");
        logExtraDebugLog(_aucoresdkPlugin.getApplicationContext(), "getTemplates");
        // Starts from a new empty JSONArray and forwards contextLeft so the online manager sees
        // the plugin's flag array.
        _aolManager.getTemplates(contextLeft, new JSONArray());
    }

    void deleteTemplate(Long templateId, boolean useBiometrics, boolean[] contextLeft) {
        Log.d(LOG_TAG, "delete template");
        // useBiometrics is accepted but only templateId and contextLeft reach the online manager.
        _aolManager.deleteTemplate(templateId, contextLeft);
    }

    @Override
    public void onAOLFoundConfirm() {
    }

    @Override
    public void onAOLEnrolled(long responseLength) {
    }

    /**
     * The message comes from the Error's toString first, then the Throwable's message, then
     * "unknown error".
     */
    public void onError(Error e, Throwable t) {
        String errorMessage;

        if (e != null) {
            errorMessage = e.toString();
        } else if (t != null) {
            errorMessage = t.getMessage();
        } else {
            errorMessage = "unknown error";
        }

        if (t != null) {
            Log.e(LOG_TAG, errorMessage, t);
        } else {
            Log.e(LOG_TAG, errorMessage);
        }

        logExtraDebugLog(_aucoresdkPlugin.getApplicationContext(), "exception: " + errorMessage, true);

        if (_callbackContextMain != null) {
            PluginResult pluginResult;
            JSONObject errorResult = new JSONObject();
            try {
                errorResult.put("message", errorMessage);
                // A stack trace is added only when a Throwable is given, so enroll's rejection
                // carries only a message.
                if (t != null) {
                    errorResult.put("trace", Log.getStackTraceString(t));
                }
                pluginResult = new PluginResult(PluginResult.Status.ERROR, errorResult);
            } catch (JSONException jsonException) {
                pluginResult = new PluginResult(PluginResult.Status.ERROR, t.getMessage());
            }
            // Errors close the main context just like getDebugLog's result does.
            pluginResult.setKeepCallback(false);
            _callbackContextMain.sendPluginResult(pluginResult);
        } else {
            // No callback available: show the error as a red toast
            Context context = _aucoresdkPlugin.getApplicationContext();
            // Posted to the main looper because the toast is built and shown there, whatever
            // thread onError runs on.
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast toast = Toast.makeText(context, errorMessage, Toast.LENGTH_LONG);
                View view = toast.getView();
                // Text toasts have no view on Android 11+ with a target SDK of 30 or more.
                if (view != null) {
                    TextView text = view.findViewById(android.R.id.message);
                    // Colours the toast message red only when the view exists.
                    text.setTextColor(Color.RED);
                }
                toast.show();
            });
        }
    }
    //endregion private methods
}
