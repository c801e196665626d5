/*
 * Checks how SignalManager dispatches activity pause and resume to registered ISignal consumers
 * when the list changes during a callback. It uses proxies that log each method they receive.
 */
package org.calranor.geea.spark2;

import static org.junit.Assert.assertEquals;

import com.calranor.horsehaven.adventures.SparkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignalManagerTest {
    final List<String> calls = new ArrayList<>();

    ISignal consumer(String name, Runnable onPause) {
        return (ISignal) Proxy.newProxyInstance(ISignal.class.getClassLoader(), new Class<?>[] {ISignal.class}, (p, m, a) -> {
            // equals is answered by identity and not logged, so unregistering finds the right
            // proxy without adding entries to the log.
            if (m.getName().equals("equals")) return p == a[0];
            calls.add(name + "." + m.getName());
            if (m.getName().equals("onPause")) onPause.run();
            return null;
        });
    }

    @Test
    public void consumersRegisteredOrRemovedDuringDispatchFollowTheRules() {
        ActivityController<SparkActivity> controller = Robolectric.buildActivity(SparkActivity.class).setup();
        SignalManager signals = SignalManager.getInstance();
        ISignal b = consumer("b", () -> {});
        ISignal c = consumer("c", () -> {});
        // A one-slot array lets a's handler refer to a's own proxy, which exists only after the
        // lambda has been made.
        ISignal[] a = new ISignal[1];
        // During a pause a registers c and removes itself and one of b's two entries.
        a[0] = consumer("a", () -> { signals.registerCallback(c); signals.unregisterCallback(a[0]); signals.unregisterCallback(b); });
        signals.registerCallback(a[0]);
        signals.registerCallback(b);
        // null is registered here and unregistered later, and the expected lists show no call for
        // it.
        signals.registerCallback(null);
        signals.registerCallback(b);
        try {
            // Not-yet-reached entries are still called in this pass; c first on the next.
            controller.pause();
            assertEquals(List.of("a.onPause", "b.onPause", "b.onPause"), calls);
            calls.clear();
            controller.resume();
            // On resume, c, which was added during the pause, is called first, then the one
            // remaining b; a is gone.
            assertEquals(List.of("c.onResume", "b.onResume"), calls);
        } finally {
            // SignalManager is a shared instance, so every registration is undone even when an
            // assertion fails.
            for (ISignal s : new ISignal[] {a[0], b, b, c, null}) signals.unregisterCallback(s);
        }
    }
}
