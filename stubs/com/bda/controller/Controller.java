// Stand-in for the MOGA game pad library (a device, not rebuilt): between init and exit the
// controller keeps the pad's states (connection, product version, ...) from its state events and,
// unless paused, passes every event it receives to the listener, on the listener's handler or else
// the main thread. onDeviceEvent is the one member by which the pad sends an event.
package com.bda.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class Controller {
    public static final int STATE_CONNECTION = StateEvent.STATE_CONNECTION;
    public static final int ACTION_CONNECTED = StateEvent.ACTION_CONNECTED;

    private final Map<Integer, Integer> states = new HashMap<>();
    private ControllerListener listener = null;
    private Handler handler = null;
    private boolean bound = false;
    private boolean paused = false;

    private Controller(Context context) {
    }

    public static Controller getInstance(Context context) {
        return new Controller(context);
    }

    public synchronized void init() {
        bound = true;
    }

    public synchronized void exit() {
        bound = false;
        listener = null;
        states.clear();
    }

    public synchronized void onPause() {
        paused = true;
    }

    public synchronized void onResume() {
        paused = false;
    }

    public synchronized void setListener(ControllerListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
    }

    public synchronized int getState(int state) {
        Integer value = states.get(state);
        return value == null ? 0 : value;
    }

    /** The pad sends a KeyEvent, MotionEvent or StateEvent. */
    public synchronized void onDeviceEvent(final Object event) {
        if (!bound) {
            return;
        }
        if (event instanceof StateEvent) {
            states.put(((StateEvent) event).getState(), ((StateEvent) event).getAction());
        }
        final ControllerListener target = listener;
        if (target == null || paused) {
            return;
        }
        (handler != null ? handler : new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                if (event instanceof KeyEvent) {
                    target.onKeyEvent((KeyEvent) event);
                } else if (event instanceof MotionEvent) {
                    target.onMotionEvent((MotionEvent) event);
                } else if (event instanceof StateEvent) {
                    target.onStateEvent((StateEvent) event);
                }
            }
        });
    }
}
