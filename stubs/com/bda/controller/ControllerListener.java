// Stand-in for the MOGA game pad library (a device, not rebuilt): hears the pad's events.
package com.bda.controller;

public interface ControllerListener {
    void onKeyEvent(KeyEvent event);

    void onMotionEvent(MotionEvent event);

    void onStateEvent(StateEvent event);
}
