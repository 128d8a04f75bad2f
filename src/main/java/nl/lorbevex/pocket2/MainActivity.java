/*
 * Starts the Cordova web app. It moves the task to the background when the launch extras ask for
 * it, and adds a fragment to the start URL when the source extra matches a given value.
 */
package nl.lorbevex.pocket2;

import android.os.Bundle;
import android.util.Log;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getIntent().getExtras();

        // enable Cordova apps to be started in the background
        if(bundle != null && bundle.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        boolean twoFactorLaunch = false;
        
        // Both checks read the same extras, and a missing source extra leaves the flag false.
        if((bundle != null) && (bundle.getString("source") != null)) {
        	if(bundle.getString("source").equalsIgnoreCase("AOL2FA")) {
        		Log.d("2FA", "true");
        		twoFactorLaunch = true;
            }
        }

        // The fragment is #2FA followed by the current millisecond count, so each such launch
        // loads a different URL.
        String url = launchUrl + (twoFactorLaunch ? "#2FA" +  System.currentTimeMillis() : "");
        
        loadUrl(url);
    }
}
