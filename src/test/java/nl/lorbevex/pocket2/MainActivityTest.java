/*
 * Robolectric tests that start the app's activity through AppRun with different launch intents.
 * Each test then checks the lines AppRun collected in printed (first the page loaded, second the
 * plugin services) and whether the activity's task was moved to the background.
 */
package nl.lorbevex.pocket2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void loadsTheStartPageOfConfigXmlWithTheRegisteredPlugins() throws Exception {
        AppRun app = new AppRun().start(new Intent());
        assertEquals("loaded file:///android_asset/www/index.html", app.printed.get(0));
        // assertEquals compares the whole line, so the services must appear in exactly this order.
        assertEquals("services Aucoresdk ComfortKey Klingonize CoreAndroid", app.printed.get(1));
        assertFalse(shadowOf(app.activity).isTaskMovedToBack());
    }

    @Test
    public void aTwoFactorLaunchAddsTheTimeFragment() throws Exception {
        long before = System.currentTimeMillis();
        AppRun app = new AppRun().start(new Intent().putExtra("source", "aol2fa"));
        String prefix = "loaded file:///android_asset/www/index.html#2FA";
        assertTrue(app.printed.get(0), app.printed.get(0).startsWith(prefix));
        // Whatever follows #2FA must parse as a long no smaller than the clock read before launch.
        // A launch when the clock reads 1000 needs #2FA1000 or later, and any non-digit makes
        // parseLong throw.
        assertTrue(Long.parseLong(app.printed.get(0).substring(prefix.length())) >= before);
    }

    @Test
    public void anOtherSourceLoadsThePlainStartPage() throws Exception {
        AppRun app = new AppRun().start(new Intent().putExtra("source", "mail"));
        assertEquals("loaded file:///android_asset/www/index.html", app.printed.get(0));
    }

    @Test
    public void startInBackgroundMovesTheTaskBack() throws Exception {
        AppRun app = new AppRun().start(new Intent().putExtra("cdvStartInBackground", true));
        assertTrue(shadowOf(app.activity).isTaskMovedToBack());
    }
}
