/*
 * Test helpers that play the platform's part. launcherIntent wires one service per application
 * before it returns the intent, and launch starts the activity with that intent. The other methods
 * click, check visibility, wait on a condition, run code on an interrupted thread and end leftover
 * playback. Helpers that act then idle the main looper, so work posted there, such as the service
 * connection, runs before the test checks anything.
 */
package com.jallania.nonstoplullaby;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does in Robolectric what Android does for the app: creates PlayService when it is bound, and
 * launches MainActivity through the manifest's launcher intent.
 */
class AppHost {
    static PlayService service;
    private static Application serviceApp;

    static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();

        // A new test has a new application, and so a new service.
        if (serviceApp != app) {
            serviceApp = app;
            // Created once per application and handed back to every bindService for PlayService,
            // so the activity and the test share this instance.
            service = Robolectric.buildService(PlayService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, PlayService.class), service.onBind(new Intent()));
            // As on Android, unbinding calls no onServiceDisconnected.
            shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        }
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    static ActivityController<MainActivity> launch() {
        // setup runs create, start, postCreate, resume and visible. The idle that follows delivers
        // the service connection.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Sleeping lets background threads such as playback make progress, and idling runs what
        // they posted to the main thread.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // Asserted once more, so a timeout fails the test here instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the action on a thread that is interrupted from its start; it must end within ten seconds. */
    static void runInterrupted(Runnable action) throws InterruptedException {
        Thread thread = new Thread(() -> {
            // Set before the action, so any wait inside it sees the interrupt at once.
            Thread.currentThread().interrupt();
            action.run();
        });
        // A daemon thread that hangs past the join cannot keep the test JVM alive; the assert
        // below then fails the test.
        thread.setDaemon(true);
        thread.start();
        thread.join(10000);
        assertFalse(thread.isAlive());
    }

    /** Ends a playback that a test left running, so its threads stop with the test. */
    static void stopPlayback() {
        if (service != null && service.isPlaying())
            service.getPlayback().stop();
    }
}
