package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Services' face detector, whose served form only forwards to a native module of
 * Google Play Services. It finds at most one face from the picture itself: the box of the pixels
 * that differ from the colour of the top-left corner (the background). Its landmarks are placed
 * in that box where a face in front view has them. A plain picture has no face.
 */
public class FaceDetector {

    public static final int FAST_MODE = 0;
    public static final int ALL_LANDMARKS = 1;

    /** How far a colour channel may stray from the background's and still count as background. */
    private static final int BACKGROUND_TOLERANCE = 24;

    public boolean isOperational() {
        return true;
    }

    public SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> faces = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        if (bitmap == null) {
            return faces;
        }
        int background = bitmap.getPixel(0, 0);
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = -1, bottom = -1;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (differs(bitmap.getPixel(x, y), background)) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            return faces;
        }
        float width = right - left + 1;
        float height = bottom - top + 1;
        List<Landmark> landmarks = new ArrayList<>();
        // The face's own right eye and mouth corner are on the picture's left.
        landmarks.add(landmark(left, top, width, height, 0.3f, 0.4f, Landmark.RIGHT_EYE));
        landmarks.add(landmark(left, top, width, height, 0.7f, 0.4f, Landmark.LEFT_EYE));
        landmarks.add(landmark(left, top, width, height, 0.5f, 0.6f, Landmark.NOSE_BASE));
        landmarks.add(landmark(left, top, width, height, 0.35f, 0.75f, Landmark.RIGHT_MOUTH));
        landmarks.add(landmark(left, top, width, height, 0.65f, 0.75f, Landmark.LEFT_MOUTH));
        landmarks.add(landmark(left, top, width, height, 0.5f, 0.8f, Landmark.BOTTOM_MOUTH));
        faces.put(0, new Face(new PointF(left, top), width, height, landmarks));
        return faces;
    }

    public void release() {
    }

    private static Landmark landmark(int left, int top, float width, float height, float fx, float fy, int type) {
        return new Landmark(new PointF(left + fx * width, top + fy * height), type);
    }

    private static boolean differs(int pixel, int background) {
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((pixel >> shift) & 0xff) - ((background >> shift) & 0xff)) > BACKGROUND_TOLERANCE) {
                return true;
            }
        }
        return false;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        public Builder setProminentFaceOnly(boolean prominentFaceOnly) {
            return this;
        }

        public Builder setMode(int mode) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
