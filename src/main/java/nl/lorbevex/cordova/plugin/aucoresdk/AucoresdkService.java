package nl.lorbevex.cordova.plugin.aucoresdk;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AucoresdkService extends IntentService {

    public AucoresdkService() {
        super("AucoresdkService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        boolean acceptResponse;
        if (intent != null) {
            // No Cordova activity exists here, so the plugin is built from the service context.
            // getApplicationContext() then returns that context. A missing "accept" extra counts
            // as false.
            AucoresdkManager aucoresdkManager = AucoresdkManager.getInstance(new Aucoresdk(this.getApplicationContext()));
            acceptResponse = intent.getBooleanExtra("accept", false);
            aucoresdkManager.refresh(acceptResponse);
        }
    }
}
