/*
 * Fans activity lifecycle callbacks out to every registered ISignal through one shared instance
 * from getInstance. Each dispatch method sets iterConsumer while it walks the list. While it is
 * set, registrations go through the iterator, and unregistrations are queued in mToRemoves and
 * applied once the walk ends. This lets a consumer register or unregister from inside a callback
 * without a ConcurrentModificationException.
 */
package org.calranor.geea.spark2;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class SignalManager {
    private static SignalManager instance = null;
    private List<ISignal> mConsumers;
    /**
     * Non-null only during a dispatch; this is how register and unregister tell that they are
     * inside one.
     */
    private ListIterator<ISignal> iterConsumer;
    private List<ISignal> mToRemoves;

    private SignalManager() {
        iterConsumer = null;
        mConsumers = null;

        mConsumers = new ArrayList<>();
        mToRemoves = new ArrayList<>();
    }
    public static synchronized SignalManager getInstance(){
        if(instance==null){
            instance=new SignalManager();
        }
        return instance;
    }

    /**
     * During a dispatch, the iterator inserts the new consumer before its cursor, so the consumer
     * is first called on the next event, not this one.
     */
    public void registerCallback(ISignal signal) {
        if (null != iterConsumer) {
            iterConsumer.add(signal);
        } else {
            mConsumers.add(signal);
        }
    }

    /**
     * During a dispatch, removal waits until the walk ends, so a consumer later in the list still
     * gets the current event.
     */
    public void unregisterCallback(ISignal signal) {
        if (null != iterConsumer) {
            mToRemoves.add(signal);
        } else {
            mConsumers.remove(signal);
        }
    }

    /**
     * Each queued signal removes only its first occurrence.
     */
    private void removeToRemoves() {
        for (ISignal signal : mToRemoves) {
            mConsumers.remove(signal);
        }
        mToRemoves.clear();
    }

    /**
     * Null entries are skipped. Every dispatch method below repeats the same walk, reset and
     * deferred removal.
     */
    public void onCreate(Bundle bundle) {
        iterConsumer = mConsumers.listIterator();
        while (iterConsumer.hasNext()) {
            ISignal consumer = iterConsumer.next();
            if (null != consumer) {
                consumer.onCreate(bundle);
            }
        }
        iterConsumer = null;
        removeToRemoves();
    }

    public void onDestroy() {
        iterConsumer = mConsumers.listIterator();
        while (iterConsumer.hasNext()) {
            ISignal consumer = iterConsumer.next();
            if (null != consumer) {
                consumer.onDestroy();
            }
        }
        iterConsumer = null;
        removeToRemoves();
    }

    public void onPause() {
        iterConsumer = mConsumers.listIterator();
        while (iterConsumer.hasNext()) {
            ISignal consumer = iterConsumer.next();
            if (null != consumer) {
                consumer.onPause();
            }
        }
        iterConsumer = null;
        removeToRemoves();
    }

    public void onResume() {
        iterConsumer = mConsumers.listIterator();
        while (iterConsumer.hasNext()) {
            ISignal consumer = iterConsumer.next();
            if (null != consumer) {
                consumer.onResume();
            }
        }
        iterConsumer = null;
        removeToRemoves();
    }

    public void onStop() {
        iterConsumer = mConsumers.listIterator();
        while (iterConsumer.hasNext()) {
            ISignal consumer = iterConsumer.next();
            if (null != consumer) {
                consumer.onStop();
            }
        }
        iterConsumer = null;
        removeToRemoves();
    }

    public void onRestart() {
        iterConsumer = mConsumers.listIterator();
        while (iterConsumer.hasNext()) {
            ISignal consumer = iterConsumer.next();
            if (null != consumer) {
                consumer.onRestart();
            }
        }
        iterConsumer = null;
        removeToRemoves();
    }

    public void onStart() {
        iterConsumer = mConsumers.listIterator();
        while (iterConsumer.hasNext()) {
            ISignal consumer = iterConsumer.next();
            if (null != consumer) {
                consumer.onStart();
            }
        }
        iterConsumer = null;
        removeToRemoves();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        iterConsumer = mConsumers.listIterator();
        while (iterConsumer.hasNext()) {
            ISignal consumer = iterConsumer.next();
            if (null != consumer) {
                consumer.onWindowFocusChanged(hasFocus);
            }
        }
        iterConsumer = null;
        removeToRemoves();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        iterConsumer = mConsumers.listIterator();
        while (iterConsumer.hasNext()) {
            ISignal consumer = iterConsumer.next();
            if (null != consumer) {
                consumer.onActivityResult(requestCode, resultCode, data);
            }
        }
        iterConsumer = null;
        removeToRemoves();
    }
}
