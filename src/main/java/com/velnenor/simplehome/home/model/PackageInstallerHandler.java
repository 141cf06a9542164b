/*
 * Tracks app installs that are in progress through the platform PackageInstaller and passes their
 * state on to listeners. One process-wide instance registers a session callback on the main
 * looper. That callback adds, updates, replaces and removes InstallSession wrappers in a map keyed
 * by session id, and calls each PackageInstallerListener. loadInstallingPackages fills the map
 * from existing sessions on a background thread, notifies the load observers registered so far,
 * and then unregisters all of them. A failed session waits in a pending map for one second, so
 * that a new session for the same package can replace it before it is reported finished. Install
 * reasons can also be stored per package name.
 */
package com.velnenor.simplehome.home.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageInstaller.SessionInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import com.velnenor.simplehome.NamingThreadFactory;
import com.velnenor.simplehome.ObserverList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class PackageInstallerHandler {

    private static final String TAG = "SimpleHome#PackageInstallerHandler";

    /**
     * While false, every debug log statement below is skipped.
     */
    private static final Boolean DEBUG = false;

    /**
     * Created lazily in getInstance, under the class lock.
     */
    private static PackageInstallerHandler mPackageInstallerHandler;

    /**
     * Backed by a single thread, so loader tasks run one at a time.
     */
    private final ExecutorService mThreadExecutor;

    private final Handler mMainHandler;

    private final PackageManager mPackageManager;

    private final PackageInstaller mPackageInstaller;

    /**
     * True while a loader task is queued or running, so repeated load requests do not queue
     * duplicates.
     */
    private final AtomicBoolean mLoading = new AtomicBoolean(false);

    /**
     * A plain map filled only by setInstallReason; nothing in this class links it to the sessions.
     */
    private final HashMap<String, Integer> mInstallReasons = new HashMap<>();

    /**
     * Receives only the one-time onSessionsLoaded result. mPackageInstallerListeners receives
     * every session event.
     */
    final ObserverList<PackageInstallerListener> mPackageLoadObservers = new ObserverList<>();

    /**
     * Keyed by session id. It is written on the main thread by callbacks and on the loader thread
     * by loadSessions, which is why a concurrent map is used.
     */
    final ConcurrentHashMap<Integer, InstallSession> mPackageInstallerSessions;

    final ArrayList<PackageInstallerListener> mPackageInstallerListeners;

    /**
     * Keyed by package name. It holds failed sessions until the delayed removal runs or a new
     * session for that package takes their place.
     */
    final ConcurrentHashMap<String, InstallSession> mPendingRemovals;

    private final PackageInstaller.SessionCallback mSessionCallback;

    public static final int INSTALL_REASON_NOT_SUPPORTED = -1;

    private PackageInstallerHandler(Context context) {
        mPackageInstallerSessions = new ConcurrentHashMap<>();
        mPackageInstallerListeners = new ArrayList<>();
        mPendingRemovals = new ConcurrentHashMap<>();
        mThreadExecutor = Executors.newSingleThreadExecutor(
                new NamingThreadFactory("PackageHandler"));

        mPackageManager = context.getPackageManager();
        mPackageInstaller = mPackageManager.getPackageInstaller();
        mMainHandler = new Handler(Looper.getMainLooper());
        mSessionCallback = new PackageInstallerCallback();
        // Callbacks arrive through mMainHandler, so every callback method and the delayed removal
        // run on the main thread.
        mPackageInstaller.registerSessionCallback(mSessionCallback, mMainHandler);
    }

    public static synchronized PackageInstallerHandler getInstance(Context context) {
        if (mPackageInstallerHandler == null) {
            // The application context is stored, so the instance does not keep a reference to the
            // caller's context.
            mPackageInstallerHandler = new PackageInstallerHandler(context.getApplicationContext());
        }
        return mPackageInstallerHandler;
    }

    public void destroy() {
        // Stops further callback events. getInstance keeps returning the same instance afterwards.
        mPackageInstaller.unregisterSessionCallback(mSessionCallback);
    }

    public void loadInstallingPackages() {
        // getAndSet returns the previous value, so only the call that switches the flag from false
        // to true queues a task.
        if (!mLoading.getAndSet(true)) {
            PackageLoaderTask loaderTask = new PackageLoaderTask();
            mThreadExecutor.execute(loaderTask);
        }
    }

    public void loadSessions() {
        // A session whose package is already tracked is skipped, so the first session seen for
        // each package is the one kept.
        for (PackageInstaller.SessionInfo mySession : mPackageInstaller.getAllSessions()) {
            if (isValidSession(mySession)
                    && getInstallSession(mySession.getAppPackageName()) == null) {
                mPackageInstallerSessions.put(mySession.getSessionId(),
                                              new InstallSession(mySession));
            }
        }
    }

    /**
     * Validates that the session contains the info that is needed to track it
     * @param mySession  a package installer session
     * @return true if this is a valid session
     */
    private boolean isValidSession(SessionInfo mySession) {
        // Drops sessions without a package name or label, and sessions for packages that are
        // already installed. Because of this, getLabel on a tracked session never meets a null
        // label.
        return mySession != null
                && mySession.getAppPackageName() != null
                && !isPackageInstalled(mySession.getAppPackageName())
                && mySession.getAppLabel() != null;
    }

    public ConcurrentHashMap<Integer, InstallSession> getInstallSessions() {
        return mPackageInstallerSessions;
    }

    public int getNumberOfInstallSessions() {
        return mPackageInstallerSessions.size();
    }

    @Nullable
    public InstallSession getInstallSession(int sessionId) {
        return mPackageInstallerSessions.get(sessionId);
    }

    @Nullable
    public InstallSession getInstallSession(String packageName) {
        // A linear scan that returns the first session for the package, or null when there is
        // none.
        for (InstallSession s : mPackageInstallerSessions.values()) {
            if (packageName.equals(s.getPackageName())) {
                return s;
            }
        }
        return null;
    }

    /**
     * Treats the removal as a success, so listeners see progress 1 and finishedSuccessfully true.
     */
    protected void removeInstallSession(String packageName) {
        InstallSession installSession = getInstallSession(packageName);
        if (installSession != null) {
            removeInstallSession(installSession, true);
        }
    }

    private void removeInstallSession(InstallSession installSession, boolean finishedSuccessfully) {
        if (finishedSuccessfully) {
            // Progress is forced to 1 before the listeners run, so they see a completed session.
            installSession.mProgress = 1f;
        }

        if (DEBUG) {
            Log.d(TAG, "Removing install session: " + installSession);
        }
        // Listeners run while the session is still in the map, and it is removed only afterwards.
        for (PackageInstallerListener listener : mPackageInstallerListeners) {
            listener.onInstallFinished(installSession, finishedSuccessfully);
        }
        mPackageInstallerSessions.remove(installSession.getId());
    }

    public void addPackageInstallerListener(PackageInstallerListener listener) {
        // Adding the same listener twice has no effect on either the listener list or the observer
        // list.
        if (!mPackageInstallerListeners.contains(listener)) {
            mPackageInstallerListeners.add(listener);
        }

        if (!mPackageLoadObservers.isRegistered(listener)) {
            // Registered with the main-thread handler, so a pending load result reaches this
            // listener along with the others.
            mPackageLoadObservers.registerObserver(listener, mMainHandler);
        }
    }

    public void removePackageInstallerListener(PackageInstallerListener listener) {
        mPackageInstallerListeners.remove(listener);
        if (mPackageLoadObservers.isRegistered(listener)) {
            mPackageLoadObservers.unregisterObserver(listener);
        }
    }

    public boolean isPackageInstalled(String packageName) {
        boolean isInstalled = false;
        try {
            // NameNotFoundException means the package is not installed, and false is returned.
            isInstalled = mPackageManager.getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            // no problem, not installed yet
        }
        return isInstalled;
    }

    /**
     * Fetches the installation reason registered for the package name. If no reason has been
     * registered, returns {@link #INSTALL_REASON_NOT_SUPPORTED}.
     *
     * @param packageName The package name to check installation reason for
     * @return One of INSTALL_REASON_* are values defined in android.content.pm.PackageManager or
     *         INSTALL_REASON_NOT_SUPPORTED.
     *
     */
    public int getInstallReason(String packageName) {
        // Checking the key first avoids unboxing a missing value. Example: a package that was
        // never set returns -1.
        if (mInstallReasons.containsKey(packageName)) {
            return mInstallReasons.get(packageName);
        }
        return INSTALL_REASON_NOT_SUPPORTED;
    }

    public void setInstallReason(String packageName, int reason) {
        mInstallReasons.put(packageName, reason);
    }

    public static class InstallSession {

        private SessionInfo mSessionInfo;

        private float mProgress;

        public InstallSession(SessionInfo sessionInfo) {
            mSessionInfo = sessionInfo;
            // Progress is copied here and then updated by callbacks, separately from mSessionInfo.
            mProgress = sessionInfo.getProgress();
        }

        public int getId() {
            return mSessionInfo.getSessionId();
        }

        public String getPackageName() {
            return mSessionInfo.getAppPackageName();
        }

        public String getLabel() {
            return mSessionInfo.getAppLabel().toString();
        }

        public Bitmap getBitmap() {
            return mSessionInfo.getAppIcon();
        }

        public float getProgress() {
            return mProgress;
        }

        public Intent getDetailsIntent() {
            return mSessionInfo.createDetailsIntent();
        }


        /**
         * Checks if this installation was started by the user or not.
         * If this cannot be detected, behaves as if the installation was started by the user.
         *
         * @return true if this session was started by the user, false if not.
         */
        public boolean isStartedByUser() {
            // If on a version that supports reading installReason, use that to check
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Only INSTALL_REASON_USER counts as started by the user; every other reason
                // returns false.
                return PackageManager.INSTALL_REASON_USER
                        == InstallSession.getInstallReason(mSessionInfo);
            } else {
                // We cannot detect installReason in versions older than Android O, so default to
                // treating all installations as user installations.
                return true;
            }
        }

        private static int getInstallReason(SessionInfo sessionInfo) {
            // Stays -1 below Android O, because SessionInfo cannot report a reason there.
            int reason = PackageInstallerHandler.INSTALL_REASON_NOT_SUPPORTED;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reason = sessionInfo.getInstallReason();
            }
            return reason;
        }

        @Override
        public String toString() {
            return "InstallSession{"
                    + "sessionInfo=" + toString(mSessionInfo)
                    + ", progress=" + mProgress
                    + '}';
        }

        public static String toString(SessionInfo sessionInfo) {
            Bitmap icon = sessionInfo.getAppIcon();
            // Prints the icon size, for example "96x96", or "none" when the session has no icon.
            String iconSizeString = icon != null ? icon.getWidth() + "x" + icon.getHeight()
                    : "none";
            return "SessionInfo{"
                    + " id=" + sessionInfo.getSessionId()
                    + ", package=" + sessionInfo.getAppPackageName()
                    + ", label=" + sessionInfo.getAppLabel()
                    + ", icon=" + iconSizeString
                    + ", active=" + sessionInfo.isActive()
                    + ", reason=" + installReasonToString(getInstallReason(sessionInfo))
                    + ", installer=" + sessionInfo.getInstallerPackageName()
                    + '}';
        }

        private static String installReasonToString(int installReason) {
            // Any value outside -1 to 4 prints as incorrect.
            switch (installReason) {
                case INSTALL_REASON_NOT_SUPPORTED: return "not supported";
                case PackageManager.INSTALL_REASON_UNKNOWN: return "unknown";
                case PackageManager.INSTALL_REASON_POLICY: return "policy";
                case PackageManager.INSTALL_REASON_DEVICE_RESTORE: return "device restore";
                case PackageManager.INSTALL_REASON_DEVICE_SETUP: return "device setup";
                case PackageManager.INSTALL_REASON_USER: return "user";
                default: return "incorrect";
            }
        }
    }

    private class PackageInstallerCallback extends PackageInstaller.SessionCallback {

        /**
         * Delay in milliseconds before a failed session is removed, unless a new session for the
         * same package replaces it first.
         */
        public static final int REMOVE_SESSION_DELAY = 1000;

        @Override
        public void onCreated(int sessionId) {
            // The lookup may return null, and isValidSession rejects a null session.
            SessionInfo sessionInfo = mPackageInstaller.getSessionInfo(sessionId);
            if (isValidSession(sessionInfo)) {
                if (DEBUG) {
                    Log.d(TAG, "session onCreated: " + sessionId);
                }
                InstallSession session = new InstallSession(sessionInfo);
                // Taking the entry out of the pending map also cancels the delayed removal,
                // because the posted runnable later finds nothing. Example: session 7 fails at 0
                // ms and session 9 for the same package starts at 400 ms, so listeners get
                // onInstallSessionReplaced(7, 9) and the 1000 ms runnable does nothing.
                InstallSession pendingRemoval =
                        mPendingRemovals.remove(sessionInfo.getAppPackageName());

                if (pendingRemoval != null) {
                    // The session for this package was already created and is pending removal.
                    // Replace that session with the new one.
                    if (DEBUG) {
                        Log.d(TAG, "session onCreated: session considered replaced:"
                                + pendingRemoval);
                    }
                    // The new session is added before the old one is removed, so the map always
                    // holds an entry for the package between the two calls.
                    mPackageInstallerSessions.put(sessionId, session);
                    mPackageInstallerSessions.remove(pendingRemoval.getId());
                    for (PackageInstallerListener listener: mPackageInstallerListeners) {
                        listener.onInstallSessionReplaced(pendingRemoval, session);
                    }
                } else if (getInstallSession(session.getPackageName()) == null)  {
                    // There is no pending session for this package, and there is no session
                    // representing the current installation. Add this session as a new one.
                    mPackageInstallerSessions.put(sessionId, session);
                    // Reached only when no session for this package is tracked. A second session
                    // for a tracked package is ignored apart from the debug log.
                    for (PackageInstallerListener listener: mPackageInstallerListeners) {
                        listener.onInstallStarted(session);
                    }
                } else if (DEBUG) {
                    Log.w(TAG, "session onCreated: session for this package already exists:"
                            + session);
                }
            }
        }

        @Override
        public void onBadgingChanged(int sessionId) {
            // Events for untracked sessions are ignored. Both the session info and the progress
            // are refreshed before the listeners run.
            InstallSession session = mPackageInstallerSessions.get(sessionId);
            if (session != null) {
                SessionInfo sessionInfo = mPackageInstaller.getSessionInfo(sessionId);
                if (sessionInfo != null) {
                    session.mSessionInfo = sessionInfo;
                    session.mProgress = sessionInfo.getProgress();
                    for (PackageInstallerListener listener: mPackageInstallerListeners) {
                        listener.onResourcesChanged(session);
                    }
                    if (DEBUG) {
                        Log.d(TAG, "session onBadgingChanged: " + session);
                    }
                }
            }
        }

        @Override
        public void onActiveChanged(int sessionId, boolean active) {
            // Only logs the change; no state changes and no listener is called.
            InstallSession session = mPackageInstallerSessions.get(sessionId);
            if (session != null && DEBUG) {
                Log.d(TAG, "session onActiveChanged: " + session + ", active=" + active);
            }
        }

        @Override
        public void onProgressChanged(int sessionId, float progress) {
            InstallSession session = mPackageInstallerSessions.get(sessionId);
            if (session != null) {
                // The new progress is stored before the listeners run, so getProgress returns it
                // inside their callbacks.
                session.mProgress = progress;

                if (DEBUG) {
                    Log.d(TAG, "session onProgressChanged: " + session);
                }
                for (PackageInstallerListener listener: mPackageInstallerListeners) {
                    listener.onProgressChanged(session);
                }
            }
        }

        @Override
        public void onFinished(int sessionId, boolean success) {
            InstallSession session = mPackageInstallerSessions.get(sessionId);
            if (session != null) {
                if (DEBUG) {
                    Log.d(TAG, "session onFinished: " + session + ", success=" + success);
                }
                if (success) {
                    // A successful session is removed at once, with progress set to 1.
                    removeInstallSession(session, true);
                } else {
                    // keep the session pending for a while so that a new session for the same
                    // package can replace it; remove it afterwards if none was created
                    mPendingRemovals.put(session.getPackageName(), session);
                    // The runnable looks the session up again by package name. If onCreated has
                    // claimed the entry by then, nothing is removed and no failure is reported.
                    mMainHandler.postDelayed(() -> {
                        InstallSession pendingRemoval =
                                mPendingRemovals.remove(session.getPackageName());
                        if (pendingRemoval != null) {
                            removeInstallSession(pendingRemoval, false);
                        }
                    }, REMOVE_SESSION_DELAY);
                    if (DEBUG) {
                        Log.d(TAG,
                                "session finished unsuccessfully, delaying removal: " + session);
                    }
                }

            }
        }
    }

    private class PackageLoaderTask implements Runnable {

        @Override
        public void run() {
            // load the current install sessions
            mPackageInstallerHandler.loadSessions();
            // Uses the same class lock as getInstance. The flag is cleared before notifying, so a
            // load request made during notification queues a new task.
            synchronized (PackageInstallerHandler.class) {
                mLoading.set(false);
                // no need to notify if there are no installing apps
                if (!mPackageInstallerSessions.isEmpty()) {
                    notifyListeners();
                }
            }
            // remove all observers as we need to invoke the callback only once
            mPackageLoadObservers.unregisterAll();
        }

        private void notifyListeners() {
            ObserverList.DispatchRunnable<PackageInstallerListener> task = new ObserverList.
                    DispatchRunnable<PackageInstallerListener>() {
                @Override
                public void run(PackageInstallerListener obs) {
                    // Observers receive the live map, not a copy.
                    obs.onSessionsLoaded(mPackageInstallerSessions);
                }
            };
            mPackageLoadObservers.notifyObservers(task);
        }
    }

    /**
     * Every method has an empty default body, so an implementer overrides only the events it
     * needs.
     */
    public interface PackageInstallerListener {
        default void onInstallStarted(InstallSession installSession) {}
        default void onInstallSessionReplaced(InstallSession installSessionRemoved,
                InstallSession installSessionCreated) {}
        default void onInstallFinished(InstallSession installSession,
                boolean finishedSuccessfully) {}
        default void onProgressChanged(InstallSession installSession) {}
        default void onResourcesChanged(InstallSession installSession) {}
        default void onSessionsLoaded(
                ConcurrentHashMap<Integer, InstallSession> packageInstallerSessions) {}
    }
}
