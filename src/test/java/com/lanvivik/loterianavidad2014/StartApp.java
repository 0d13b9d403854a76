/*
 * The app's AsyncTasks are held back and run in batches, so every tab is fully loaded before its
 * texts are printed and its picture is drawn.
 */
package com.lanvivik.loterianavidad2014;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app under Robolectric, which plays the phone, against the results service that
 * -Dlottery.api names. It opens each tab in turn, prints the texts it shows and saves a picture
 * of the screen as target/screen-N.png. The README's start command runs it; its name keeps it out
 * of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // AsyncTasks are sent to this paused executor, so they run only when the loop below calls
        // runAll.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).select();
            // Finished tasks post results to the main looper, whose handlers may queue new tasks,
            // so both are drained until no task is left.
            do {
                background.runAll();
                shadowOf(Looper.getMainLooper()).idle();
            } while (background.hasQueuedTasks());

            System.out.println("== " + tabs.getTabAt(i).getText());
            print(activity.findViewById(R.id.content));
            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the size of the laid-out window. The NATIVE graphics mode is what
            // makes draw produce real pixels.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            // The path is relative to the working directory, and each run overwrites the same
            // files.
            try (FileOutputStream out = new FileOutputStream("target/screen-" + i + ".png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // Any tasks still queued are discarded without running.
        background.shutdownNow();
    }

    /**
     * Walks the view tree depth first and prints only the TextViews that are visible along with
     * all their ancestors and have text. Buttons extend TextView, so their labels are printed too.
     */
    static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
