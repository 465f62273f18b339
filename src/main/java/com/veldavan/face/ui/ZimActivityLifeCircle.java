/*
 * A single shared instance listens to the application's activity lifecycle and holds a weak
 * reference to the activity most recently created or resumed, which getTopActivity returns.
 * Because the reference is weak, the activity can still be collected once nothing else holds it.
 */
package com.veldavan.face.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Tracks the SDK's top activity; FaceBaseActivity registers it with the application once.
 */
public class ZimActivityLifeCircle implements Application.ActivityLifecycleCallbacks {
    private static final ZimActivityLifeCircle sInstance = new ZimActivityLifeCircle();
    private Application registered;
    private WeakReference<Activity> top;

    public static ZimActivityLifeCircle getInstance() {
        return sInstance;
    }

    public synchronized void register(Application application) {
        // Registering the same application again is skipped, so creating many activities adds only
        // one callback. A different application is registered and then remembered in place of the
        // old one.
        if (application != null && application != registered) {
            application.registerActivityLifecycleCallbacks(this);
            registered = application;
        }
    }

    public synchronized Activity getTopActivity() {
        return top == null ? null : top.get();
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        top = new WeakReference<Activity>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        top = new WeakReference<Activity>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        // The reference is cleared only when the destroyed activity is the one being held, so
        // destroying a background activity leaves the top in place.
        if (getTopActivity() == activity) {
            top = null;
        }
    }
}
