/*
 * Robolectric tests of the Klingonize plugin's klingonize action. A name and a base64 PNG go in,
 * and a base64 JPEG of the same width comes back with an overlay over the face found in the
 * picture. The pictures are white with an optional face-coloured block. Results are checked by
 * sampling pixels: the block's centre takes the overlay colour, a point near its lower-left edge
 * keeps the block colour, and the background stays white.
 */
package nl.lorbevex.cordova.plugin.klingonize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import nl.lorbevex.pocket2.AppRun;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes Bitmap drawing, PNG encoding and JPEG decoding produce real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KlingonizeTest {

    private AppRun app;

    @Before
    public void start() throws Exception {
        app = new AppRun().start(new Intent());
    }

    /** A white picture with a face-sized block of the given colour, or none, as base64 PNG. */
    private static String picture(int faceColour) {
        // The block covers x 60–140 and y 50–170 of a 200×240 picture; white draws no block, so
        // the picture has no face.
        Bitmap bitmap = Bitmap.createBitmap(200, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        if (faceColour != Color.WHITE) {
            Paint paint = new Paint();
            paint.setColor(faceColour);
            canvas.drawRect(60, 50, 140, 170, paint);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    private PluginResult klingonize(Object... args) {
        // The arguments become a JSON array, so a single argument is sent as a one-element array;
        // only the first result is returned.
        AppRun.Call call = app.await(app.exec("Klingonize", "klingonize", new JSONArray(java.util.Arrays.asList(args)).toString()));
        return call.results.get(0);
    }

    private static Bitmap answer(PluginResult result) throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // The message is a JSON string literal, so it is wrapped in brackets and parsed as an
        // array to remove the quotes.
        byte[] jpeg = Base64.decode(new JSONArray("[" + result.getMessage() + "]").getString(0), Base64.DEFAULT);
        // FF D8 is the JPEG start-of-image marker.
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /**
     * Each channel must lie within 23 of the expected value, which allows for JPEG loss.
     */
    private static boolean near(int pixel, int colour) {
        return Math.abs(Color.red(pixel) - Color.red(colour)) < 24 && Math.abs(Color.green(pixel) - Color.green(colour)) < 24
                && Math.abs(Color.blue(pixel) - Color.blue(colour)) < 24;
    }

    @Test
    public void theOverlayIsDrawnOverTheFoundFace() throws Exception {
        Bitmap result = answer(klingonize("me", picture(Color.rgb(230, 180, 150))));
        assertEquals(200, result.getWidth());
        // (100,120) is the centre of the block.
        assertTrue(near(result.getPixel(100, 120), Color.rgb(0x2e, 0x8b, 0x3a)));
        // (65,165) lies inside the block near its lower-left corner, where the overlay does not
        // reach.
        assertTrue(near(result.getPixel(65, 165), Color.rgb(230, 180, 150)));
        assertTrue(near(result.getPixel(10, 10), Color.WHITE));
    }

    @Test
    public void aGreyPictureTakesTheGreyOverlay() throws Exception {
        // A dark grey face block gets the grey overlay instead of the green one.
        Bitmap result = answer(klingonize("me", picture(Color.rgb(40, 40, 40))));
        assertTrue(near(result.getPixel(100, 120), Color.rgb(0x80, 0x80, 0x80)));
        assertTrue(near(result.getPixel(65, 165), Color.rgb(40, 40, 40)));
    }

    @Test
    public void noFaceAnEmptyPictureOrAWrongArgumentCountGiveAnError() {
        int error = PluginResult.Status.ERROR.ordinal();
        assertEquals(error, klingonize("me", picture(Color.WHITE)).getStatus());
        assertEquals(error, klingonize("me", "").getStatus());
        assertEquals(error, klingonize(picture(Color.rgb(230, 180, 150))).getStatus());
    }
}
