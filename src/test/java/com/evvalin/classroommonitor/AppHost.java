package com.evvalin.classroommonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the system's part under Robolectric for the start and the tests: it opens the activities
 * and runs the service that the app asks for, closes what finishes, and moves the main looper on.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    ServiceController<StudentPresenceService> service;
    private int startId;

    /** Opens the manifest's launcher activity, as the home screen's icon does. */
    Activity launch() {
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return top();
    }

    Activity top() {
        return activities.isEmpty() ? null : activities.peek().get();
    }

    /** Runs what is due on the main looper, then hands on each start that the app asked for. */
    void pump() {
        boolean more = true;
        while (more) {
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                deliver(i);
                more = true;
            }
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                if (i.getComponent() != null) open(i);
                more = true;
            }
            for (ActivityController<? extends Activity> c : activities.toArray(new ActivityController[0])) {
                if (c.get().isFinishing()) {
                    c.pause().stop().destroy();
                    activities.remove(c);
                    more = true;
                }
            }
        }
    }

    /** Lets the main looper's time run on by step until done() holds or the real time is up. */
    boolean waitFor(BooleanSupplier done, Duration step, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        pump();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(step);
            pump();
        }
        return true;
    }

    /** The system ends the app's process: its components and threads go, its preferences stay. */
    void kill() throws InterruptedException {
        while (!activities.isEmpty()) activities.pop().pause().stop().destroy();
        if (service != null) service.destroy();
        service = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("cm-presence")) t.join(30_000);
        }
    }

    private void open(Intent intent) {
        try {
            Class<? extends Activity> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activities.push(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void deliver(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(StudentPresenceService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, ++startId);
        if (shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }
}
