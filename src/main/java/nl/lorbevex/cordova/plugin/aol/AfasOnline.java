package nl.lorbevex.cordova.plugin.aol;

import android.content.Context;

/**
 * Holds the context that AfasOnlineManager reads its preferences, files and key store from.
 */
public class AfasOnline {

    private final Context _context;

    public AfasOnline(Context context) {
        _context = context;
    }

    public Context getApplicationContext() {
        return _context;
    }
}
