/*
 * Keeps a process-wide list of Activity and listener pairs. When the game forwards
 * onActivityResult, each listener registered for that same Activity object is called. Pairs are
 * matched by reference, so a view must unregister with the very Activity and listener it
 * registered. The same pair can be added twice, and it is then called twice.
 */
package com.dh.framework.manager;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the game Activity's events on to the SDK views registered for that Activity. The game
 * forwards its onActivityResult here.
 */
public class DHActivityManager {

    public interface ActivityLifeCycle {
        void onCreate(Activity activity);

        void onResume(Activity activity);

        void onPause(Activity activity);

        void onStop(Activity activity);

        void onStart(Activity activity);

        void onRestart(Activity activity);

        void onDestroy(Activity activity);

        void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

        void onBackPressed(Activity activity);

        void onNewIntent(Activity activity, Intent intent);

        void onConfigurationChanged(Configuration newConfig);
    }

    private static final class Registration {
        final Activity activity;
        final ActivityLifeCycle lifeCycle;

        Registration(Activity activity, ActivityLifeCycle lifeCycle) {
            this.activity = activity;
            this.lifeCycle = lifeCycle;
        }
    }

    /**
     * Copy-on-write, so a listener can register or unregister while a dispatch loop runs. Each
     * loop walks the snapshot taken when it began.
     */
    private static final List<Registration> REGISTRATIONS = new CopyOnWriteArrayList<>();

    public static void register(Activity activity, ActivityLifeCycle lifeCycle) {
        REGISTRATIONS.add(new Registration(activity, lifeCycle));
    }

    public static void unRegister(Activity activity, ActivityLifeCycle lifeCycle) {
        for (Registration registration : REGISTRATIONS) {
            if (registration.activity == activity && registration.lifeCycle == lifeCycle) {
                // Removing inside the loop is allowed because the loop reads a snapshot. A pair
                // registered twice is two separate entries, and one call removes both.
                REGISTRATIONS.remove(registration);
            }
        }
    }

    /**
     * Registrations are called in the order they were added. Those for any other Activity object
     * are skipped.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (Registration registration : REGISTRATIONS) {
            if (registration.activity == activity) {
                registration.lifeCycle.onActivityResult(activity, requestCode, resultCode, data);
            }
        }
    }
}
