/*
 * Cordova plugin entry point that maps JavaScript action names, compared case-insensitively, onto
 * calls to one shared AucoresdkManager. initialize binds the manager once the Cordova host is
 * ready. execute stores the caller's callback context on the manager and queues the operation
 * through Cordova's thread pool onto the main looper. It then answers at once with a kept
 * NO_RESULT, so the manager can send the real result later on the same context. The Context
 * constructor serves code outside Cordova: getApplicationContext returns the supplied context
 * until initialize has run.
 */
package nl.lorbevex.cordova.plugin.aucoresdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Aucoresdk extends CordovaPlugin {

    /**
     * Read only while _pluginInitialized is false; with the no-argument constructor it stays null.
     */
    private Context _context;
    private boolean _pluginInitialized;
    private AucoresdkManager _aucoresdkManager;

    /**
     * Returns the activity's application context after initialize, otherwise the constructor's
     * context, which is null for a plugin built with the no-argument constructor.
     */
    Context getApplicationContext() {
        if (_pluginInitialized) {
            return cordova.getActivity().getApplicationContext();
        }
        return _context;
    }

    public Aucoresdk() {
        super();
    }

    public Aucoresdk(Context context) {
        super();
        _pluginInitialized = false;
        _context = context;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d("Aucore sdk", "init");
        _pluginInitialized = true;
        // getInstance returns the same manager every time and only rebinds it to this plugin, so
        // callback contexts set earlier survive.
        _aucoresdkManager = AucoresdkManager.getInstance(this);
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.d("Aucore sdk", action);
        // One-element array so the manager calls receive it by reference; slot 0 is read when
        // execute reaches the NO_RESULT check below.
        final boolean[] contextLeft = new boolean[] { true };
        final AucoresdkManager aucoresdkManager = _aucoresdkManager;
        // Every action is written to the file log together with its full argument list.
        AucoresdkManager.logExtraDebugLog(getApplicationContext(), "Aucore plugin: " + action + " " + args.toString());

        if (action.equalsIgnoreCase("enrollQr")) {
            // Set before the argument count is checked, so a call with the wrong count still
            // replaces the main context and only receives the kept NO_RESULT.
            aucoresdkManager.setCallbackContextMain(callbackContext);
            // Exactly five arguments are required; index 1 is never read. Any other count does
            // nothing further.
            if (args.length() == 5) {
                final String qrData = args.getString(0);
                aucoresdkManager.setLatestEmail(args.getString(2));
                aucoresdkManager.setLatestServiceId(args.getString(3));
                aucoresdkManager.setLatestServiceName(args.getString(4));
                // The pool thread only posts to the main looper, so every manager operation runs
                // on the main thread.
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(() -> aucoresdkManager.enroll(qrData));
                    }
                });
            }
        } else if (action.equalsIgnoreCase("setAuthCallback")) {
            // The setter actions only register a context; the kept NO_RESULT below leaves it open
            // for repeated results.
            aucoresdkManager.setCallbackContextAuth(callbackContext);
        } else if (action.equalsIgnoreCase("setConfirmCallback")) {
            aucoresdkManager.setCallbackContextConfirm(callbackContext);
        } else if (action.equalsIgnoreCase("setLogCallback")) {
            aucoresdkManager.setCallbackContextLog(callbackContext);
        } else if (action.equalsIgnoreCase("refresh")) {
            aucoresdkManager.setCallbackContextMain(callbackContext);
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // Passes null as the accept response, unlike AucoresdkService, which passes
                    // the intent's true or false.
                    new Handler(Looper.getMainLooper()).post(() -> aucoresdkManager.refresh(null));
                }
            });
        } else if (action.equalsIgnoreCase("confirm")) {
            aucoresdkManager.setCallbackContextMain(callbackContext);
            if (args.length() == 1) {
                final boolean accept = args.getBoolean(0);
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(() -> aucoresdkManager.confirm(accept));
                    }
                });
            }
        } else if (action.equalsIgnoreCase("getTemplates")) {
            aucoresdkManager.setCallbackContextMain(callbackContext);
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(() -> aucoresdkManager.getTemplates(contextLeft));
                }
            });
        } else if (action.equalsIgnoreCase("getDebugLog")) {
            aucoresdkManager.setCallbackContextMain(callbackContext);
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(aucoresdkManager::getDebugLog);
                }
            });
        } else if (action.equalsIgnoreCase("deleteTemplate")) {
            aucoresdkManager.setCallbackContextMain(callbackContext);
            if (args.length() == 2) {
                final long templateId = args.getLong(0);
                final boolean useBiometrics = args.getBoolean(1);
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(() -> aucoresdkManager.deleteTemplate(templateId, useBiometrics, contextLeft));
                    }
                });
            }
        }

        // Unknown actions also reach this point, so they get a kept NO_RESULT and execute returns
        // true instead of reporting an error.
        if (contextLeft[0]) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true); // Keep callback context for later use
            callbackContext.sendPluginResult(pluginResult);
        }
        return true;
    }
}
