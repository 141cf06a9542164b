/*
 * Keeps a lock-guarded list of observers, each with an optional Handler, and dispatches a callback
 * to them. Registration rejects null and duplicates, matched by reference, and notifyObservers
 * calls each observer directly or posts the call to its handler.
 */
package com.velnenor.simplehome;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ObserverList<T> {

    /** List of observers. */
    private final List<ObserverData> mObserverList = new ArrayList<ObserverData>();
    /**
     * Every public method except the constructor takes this lock before reading or changing
     * mObserverList.
     */
    private final Object mLock = new Object();

    /**
     * Pairs an observer with the Handler its callbacks go to; a null handler means callbacks run
     * on the notifying thread.
     */
    private class ObserverData {
        public final T observerRef;
        public final Handler handler;

        public ObserverData(T observer, Handler handler) {
            this.observerRef = observer;
            this.handler = handler;
        }
    }

    /**
     * Returns true if observer has been registered before.
     *
     * @param observer Observer to check.
     * @return Whether the observer is already registered.
     */
    public boolean isRegistered(T observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null");
        }

        synchronized (mLock) {
            for (ObserverData observerData : mObserverList) {
                // Identity comparison, so two observers that are equal by equals() still count as
                // distinct.
                if (observerData.observerRef == observer) {
                    return true;
                }
            }
            return false;
        }
    }

    public void registerObserver(T observer) {
        registerObserver(observer, null);
    }

    public void registerObserver(T observer, Handler handler) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null");
        }

        synchronized (mLock) {
            // Check if observer is already registered
            for (ObserverData observerData : mObserverList) {
                if (observerData.observerRef == observer) {
                    throw new IllegalArgumentException("The observer is already registered");
                }
            }

            // Add observer to the list
            ObserverData data = new ObserverData(observer, handler);
            mObserverList.add(data);
        }
    }

    /**
     * A null or unregistered observer is ignored; stopping at the first match suffices because
     * registration forbids duplicates.
     */
    public void unregisterObserver(T observer) {
        synchronized (mLock) {
            for (Iterator<ObserverData> iterator = mObserverList.iterator();
                 iterator.hasNext(); ) {
                ObserverData observerData = iterator.next();
                if (observerData.observerRef == observer) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    public void unregisterAll() {
        synchronized (mLock) {
            mObserverList.clear();
        }
    }

    /**
     * Direct callbacks run while the lock is held, so other threads calling any method here wait
     * until they return.
     */
    public void notifyObservers(DispatchRunnable<T> runnable) {
        synchronized (mLock) {
            // The size is read once, so an observer added by a direct callback during this pass is
            // not notified until the next call.
            int size = mObserverList.size();
            for (int i = 0; i < size; i++) {
                ObserverData observerData = mObserverList.get(i);
                T observer = observerData.observerRef;
                if (observer != null) {
                    Handler handler = observerData.handler;
                    if (handler == null) {
                        runnable.run(observer);
                    } else {
                        // Posted calls run later on the handler's thread, outside the lock, and
                        // still reach an observer unregistered in between.
                        handler.post(() -> runnable.run(observer));
                    }
                }
            }
        }
    }

    public boolean isEmpty() {
        synchronized (mLock) {
            return mObserverList.isEmpty();
        }
    }

    public static abstract class DispatchRunnable<T> {

        public abstract void run(T observer);
    }
}
