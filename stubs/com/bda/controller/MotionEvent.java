// Stand-in for the MOGA game pad library (a device, not rebuilt): the pad's sticks and triggers,
// read by the framework's axis numbers.
package com.bda.controller;

import java.util.HashMap;
import java.util.Map;

public class MotionEvent {
    public static final int AXIS_X = android.view.MotionEvent.AXIS_X;
    public static final int AXIS_Y = android.view.MotionEvent.AXIS_Y;
    public static final int AXIS_Z = android.view.MotionEvent.AXIS_Z;
    public static final int AXIS_RZ = android.view.MotionEvent.AXIS_RZ;
    public static final int AXIS_LTRIGGER = android.view.MotionEvent.AXIS_LTRIGGER;
    public static final int AXIS_RTRIGGER = android.view.MotionEvent.AXIS_RTRIGGER;

    private final Map<Integer, Float> axes = new HashMap<>();

    /** Left stick x/y, right stick x/y (z, rz), left and right trigger. */
    public MotionEvent(float x, float y, float z, float rz, float leftTrigger, float rightTrigger) {
        axes.put(AXIS_X, x);
        axes.put(AXIS_Y, y);
        axes.put(AXIS_Z, z);
        axes.put(AXIS_RZ, rz);
        axes.put(AXIS_LTRIGGER, leftTrigger);
        axes.put(AXIS_RTRIGGER, rightTrigger);
    }

    public float getAxisValue(int axis) {
        Float value = axes.get(axis);
        return value == null ? 0.0f : value;
    }
}
