/*
 * Wraps one lazily created Otto bus and routes registering, unregistering and posting through a
 * Handler bound to the main looper. Every bus call therefore runs on the main thread, in the order
 * it was queued, whichever thread it came from. Each call returns at once, and the bus work
 * happens later.
 */
package com.fenreria.fenreria.utility;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public class EventManager {
    private static EventManager mInstance;
    private Bus mEventBus;
    private Handler mHandler;

    public static EventManager getInstance() {
        if (mInstance == null) {
            mInstance = new EventManager();
        }
        return mInstance;
    }

    private EventManager() {
        mEventBus = new Bus();
        // Otto's default Bus enforces use from the main thread, which this Handler satisfies.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void registerForUpdates(final Object listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mEventBus.register(listener);
            }
        });
    }

    public void unregisterForUpdates(final Object listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mEventBus.unregister(listener);
            }
        });
    }

    public void postEvent(final Object event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mEventBus.post(event);
            }
        });
    }
}
