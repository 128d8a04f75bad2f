package com.google.android.gms.vision.face;

import android.graphics.PointF;

/**
 * Stand-in for Play Services' face landmark: a point of a given type in picture coordinates.
 */
public class Landmark {

    public static final int BOTTOM_MOUTH = 0;
    public static final int LEFT_EYE = 1;
    public static final int LEFT_MOUTH = 2;
    public static final int NOSE_BASE = 3;
    public static final int RIGHT_EYE = 4;
    public static final int RIGHT_MOUTH = 5;

    private final PointF position;
    private final int type;

    public Landmark(PointF position, int type) {
        this.position = position;
        this.type = type;
    }

    public PointF getPosition() {
        return position;
    }

    public int getType() {
        return type;
    }
}
