/*
 * Launches the app's launcher activity under Robolectric with native graphics, waits for the
 * contraction history to load, then prints every visible non-empty text on screen (and in a
 * showing alert dialog) and renders the window to a PNG. TestSupport is created before the
 * activity so it records the fetch-complete event posted during setup. Looper idling after that
 * wait applies the UI updates the event triggers before anything is read or drawn.
 */
package com.prisaro.counter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.prisaro.counter.events.UIEventContractionsFetchingComplete;
import com.prisaro.counter.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

/**
 * The README's start command: opens the app as the phone's launcher does, prints the texts on
 * screen and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager's launch intent gives the activity the same action and category as a
        // home-screen tap, instead of a bare explicit intent.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Must be registered before setup() runs, or a fetch that finishes during setup would post
        // its event unseen and the wait below would time out after 15 s.
        TestSupport events = new TestSupport();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Loading runs on worker threads; this keeps idling the main looper until one completion
        // event has been recorded.
        events.awaitEvents(UIEventContractionsFetchingComplete.class, 1);
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        print(root);
        // Returns the last dialog created even if it was dismissed, so isShowing decides whether
        // it is printed.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }
        // Sized from the laid-out decor view; createBitmap rejects a zero width or height, so this
        // relies on setup() having measured and laid out the window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream fails if
        // the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/main-screen.png");
        events.close();
    }

    /**
     * Walks the tree depth first, parents before children; isShown is false when the view or any
     * ancestor is not visible, so hidden subtrees are skipped whole.
     */
    private static void print(View view) {
        if (!view.isShown()) return;
        // Buttons and edit fields are TextView subclasses, so they print too, tagged with their
        // own class name.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
