/*
 * Base for the Robolectric tests. Before each test it clears the fake service and the shared draw
 * status, and swaps the AsyncTask executor for a paused one. Tests call start to launch
 * MainActivity, then settle after each action so that queued background work and the main looper
 * both drain. The helpers find fragments by type, answer the camera permission request and search
 * the window for shown text.
 */
package com.lanvivik.loterianavidad2014;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts MainActivity as the app does, with the AsyncTasks on an executor that the test runs.
 */
abstract class AppHarness {
    /**
     * Holds AsyncTask work until settle runs it, which lets a test act between a task's start and
     * its end.
     */
    PausedExecutorService background;
    ActivityController<MainActivity> app;
    MainActivity activity;

    @Before
    public void resetShared() {
        // Calling reset also loads FakeService, so its server is up and the base address is set
        // before start creates any screen.
        FakeService.reset();
        // These statics outlive an activity, so each test resets them to the values MainActivity
        // starts with.
        MainActivity.drawStatus = 0;
        MainActivity.drawStatusText = null;
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopBackground() {
        // Drops any tasks a test left queued.
        background.shutdownNow();
    }

    void start() {
        // setup runs create, start, resume and visible, so the first tab's screen is added.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        settle();
    }

    /** Turns the phone while the tasks the screen started are still running. */
    void turnWhileLoading() {
        // recreate destroys the activity and builds a new one. Tasks still queued run in the
        // settle below, after the old screen is gone.
        activity = app.recreate().get();
        settle();
    }

    /** Runs the background tasks and the main looper until both are idle. */
    void settle() {
        // Loops because a finished task can post to the main looper, and the looper can in turn
        // queue new tasks; the do-while runs the pair at least once.
        do {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.hasQueuedTasks());
    }

    void showTab(int index) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(index).select();
        settle();
    }

    /** Answers the camera permission request that the app made last, as the system would. */
    void answerCameraRequest(boolean granted) {
        // Robolectric delivers a permission request as an activity started for result, so the
        // reply goes through receiveResult with the extras the system would fill in.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{
                        granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        settle();
    }

    @SuppressWarnings("unchecked")
    <T extends Fragment> T fragment(Class<T> type) {
        // Returns the first fragment of the type that the manager lists, or fails the test.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    /** True when a shown TextView in the window holds this text. */
    boolean shows(String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    static boolean shows(View view, String text) {
        // isShown requires the view and all its ancestors to be visible, and the text must match
        // exactly.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            // Depth-first over the children; the first match ends the search.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
