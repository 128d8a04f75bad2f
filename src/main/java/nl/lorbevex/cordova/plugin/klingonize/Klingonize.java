/*
 * Decodes a Base64 picture passed in from the web layer and runs the Play Services vision face
 * detector on it. When exactly one face is found, it paints a face overlay over that face and
 * returns the result to the Cordova callback as Base64 JPEG. All the work runs in one pass inside
 * execute: decode, detect, check the landmark count, then test every pixel to pick a colour or
 * black-and-white overlay. It then places the overlay from the right-eye and bottom-mouth
 * landmarks, composes the image and re-encodes it. Any failed step leaves the result null, which
 * is sent as a plain ERROR.
 */
package nl.lorbevex.cordova.plugin.klingonize;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Base64;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;

import java.io.ByteArrayOutputStream;

import nl.lorbevex.pocket2.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Klingonize extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        String returnValue = null;
        // Requires exactly two arguments, the second of which is the non-empty Base64 image. Any
        // other shape skips straight to the ERROR result.
        if ((data.length() == 2) && (data.getString(1).length() > 0)) {
            data.getString(0);
            byte src[] = Base64.decode(data.getString(1), Base64.DEFAULT);

            // decodeByteArray returns null for bytes that do not form a decodable image, and that
            // case is handled below.
            Bitmap bitmap = BitmapFactory.decodeByteArray(src, 0, src.length);

            // A new detector is built for each call and released after one use. All landmarks are
            // requested because the overlay placement reads the right eye and the bottom of the
            // mouth.
            FaceDetector detector = new FaceDetector.Builder(cordova.getActivity().getApplicationContext())
                    .setTrackingEnabled(false)
                    .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                    .setProminentFaceOnly(true)
                    .setMode(FaceDetector.FAST_MODE)
                    .build();

            // When the picture does not decode or the detector is not operational no detection
            // runs, the detector is released and the result stays null, so the caller gets ERROR.
            if (bitmap != null && detector.isOperational()) {
                SparseArray<Face> faces = detector.detect(new Frame.Builder().setBitmap(bitmap).build());

                // Released right after the one detection and before any result check, so this
                // branch frees the detector whatever the outcome.
                detector.release();

                // Zero faces, or more than one, leave the result null.
                if (faces.size() == 1) {
                    Face face = faces.valueAt(0);

                    // More than five landmarks are required before drawing, so a face with fewer
                    // gives ERROR.
                    if (face.getLandmarks().size() > 5) {
                        // draw image on it
                        Bitmap dst = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

                        // The flag starts true and is cleared on the first pixel whose red, green
                        // and blue differ. Once false it stays false, so it ends true only when
                        // every pixel is gray.
                        boolean grayScale = true;
                        for (int x = 0; x < bitmap.getWidth(); x++) {
                            for (int y = 0; y < bitmap.getHeight(); y++) {
                                int pixel = bitmap.getPixel(x, y);

                                if (!isGrayScalePixel(pixel)) {
                                    grayScale = false;
                                    break;
                                }
                            }
                        }
                        
                        // Picks the black-and-white drawable for an all-gray photo and the colour
                        // drawable otherwise.
                        Bitmap overlay = BitmapFactory.decodeResource(cordova.getActivity().getResources(), grayScale ? R.drawable.klingonfacebw : R.drawable.klingonface);
                        Rect overlaySource = new Rect(0, 0, overlay.getWidth(), overlay.getHeight());

                        // Fallback insets, used when no RIGHT_EYE or BOTTOM_MOUTH landmark is
                        // reported.
                        float left = 50, top = 50, bottom = 200;

                        // Landmark order decides bottom: RIGHT_EYE sets it from the face box,
                        // BOTTOM_MOUTH sets it from the mouth, and whichever comes later in the
                        // list wins.
                        for (Landmark mark : face.getLandmarks()) {
                            switch (mark.getType()) {
                                case Landmark.RIGHT_EYE:
                                    // Example: a face at (100, 200) with height 300 and a right
                                    // eye at (180, 280) gives left = 80 * 0.6 = 48, top = 80 * 0.9
                                    // = 72 and bottom = 200 + 300 + 36 = 536. Left and top are
                                    // offsets inside the face box.
                                    left = (mark.getPosition().x - face.getPosition().x) * 0.6f;
                                    top = (mark.getPosition().y - face.getPosition().y) * 0.9f;

                                    bottom = face.getPosition().y + face.getHeight() + 0.5f * top;
                                    break;
                                case Landmark.BOTTOM_MOUTH:
                                    // This is an absolute image y, not an offset: a mouth at y 450
                                    // gives a bottom of 495.
                                    bottom = mark.getPosition().y * 1.1f;
                                    break;
                            }
                        }

                        // Continuing the example with a face width of 250 gives left 148, top 272,
                        // right 100 + 250 - 48 = 302 and bottom 536 or 495. The left inset is
                        // applied on both sides, so the box stays centred on the face
                        // horizontally. The casts truncate toward zero.
                        Rect destination = new Rect(
                                (int)(face.getPosition().x + left),
                                (int)(face.getPosition().y + top),
                                (int)(face.getPosition().x + face.getWidth() - left),
                                (int)bottom);

                        // Now the image is:
                        // width 163, height 183

                        float aspectX = destination.width() / 163.0f;
                        // These factors scale the 163 by 183 region to the destination box. A box
                        // 154 wide and 264 high gives aspectX about 0.945 and aspectY about 1.443.
                        float aspectY = destination.height() / 183.0f;

                        // The fixed offsets are scaled by the same factors and subtracted from the
                        // box corner, so the whole overlay starts up and to the left of the
                        // destination. With the factors above, xBefore is about 521.5 and yBefore
                        // about 914.6.
                        float xBefore = 552 * aspectX;
                        float yBefore = 634 * aspectY;

                        float xLeft = destination.left - xBefore;
                        float yTop = destination.top - yBefore;
                        // The full overlay bitmap is scaled by aspectX and aspectY, so its 163 by
                        // 183 region lands on the destination box. The rectangle may reach past
                        // the photo edges, and the canvas clips it.
                        Rect overlayDestination = new Rect((int)xLeft, (int)yTop, (int)(xLeft + overlay.getWidth() * aspectX), (int)(yTop + overlay.getHeight() * aspectY));

                        final Canvas canvas = new Canvas(dst);
                        // The photo is drawn first at identity so that the overlay painted next
                        // lies on top. Swapping the two calls would hide the overlay.
                        canvas.drawBitmap(bitmap, new Matrix(), null);
                        canvas.drawBitmap(overlay, overlaySource, overlayDestination, null);

                        // Now bitmap back to base 64
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                        // Output is always JPEG at quality 100 whatever the input format, so any
                        // transparency is lost.
                        dst.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                        byte[] byteArray = byteArrayOutputStream.toByteArray();
                        // Base64.DEFAULT inserts line breaks into the encoded text.
                        returnValue = Base64.encodeToString(byteArray, Base64.DEFAULT);
                    }
                }
            } else {
                detector.release();
            }
        }

        // Errors carry no message, so the caller cannot tell which check failed.
        callbackContext.sendPluginResult(returnValue == null ? new PluginResult(PluginResult.Status.ERROR) : new PluginResult(PluginResult.Status.OK, returnValue));

        // Returning true for every action means Cordova never reports the action as invalid. The
        // outcome travels only in the plugin result.
        return true;
    }

    /**
     * Compares the red, green and blue bytes of an ARGB int and ignores alpha: 0xFF808080 counts
     * as gray, while 0xFF808081 does not.
     */
    boolean isGrayScalePixel(int pixel) {
        int red = (pixel & 0x00ff0000) >> 16;
        int green = (pixel & 0x0000ff00) >> 8;
        int blue = pixel & 0x000000ff;

        return red == green && green == blue;
    }
}
