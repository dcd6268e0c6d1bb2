package com.prisaro.counter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Waits for the app's worker threads: records the EventBus events they post and runs the main
 * looper until a condition holds.
 */
public class TestSupport {

    private final List<Object> mEvents = new ArrayList<>();

    public TestSupport() {
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onEvent(Object event) {
        synchronized (mEvents) {
            mEvents.add(event);
        }
    }

    public int count(Class<?> type) {
        synchronized (mEvents) {
            int n = 0;
            for (Object event : mEvents) {
                if (type.isInstance(event)) n++;
            }
            return n;
        }
    }

    /** Waits until events of this type have been posted at least n times since this was made. */
    public void awaitEvents(Class<?> type, int n) {
        waitFor(() -> count(type) >= n);
    }

    public void close() {
        EventBus.getDefault().unregister(this);
    }

    /** The next activity the app started, passing over the system's permission requests. */
    public static Intent nextStartedActivity() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    /** Runs the main looper until done holds; fails after 15 s. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) break;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
