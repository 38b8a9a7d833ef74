/*
 * A console runner for the app: it starts the app through AppHost, prints a text snapshot of the
 * screen each time it changes, and turns each line from standard input into a user action. A
 * reader thread feeds lines into a queue. The loop on the test thread does all work on the app: it
 * pumps, prints, then waits up to 200 ms for a line. With no line, it moves the main looper's
 * clock on by those 200 ms so timed work comes due about as fast as real time passes.
 */
package com.evvalin.classroommonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start (start.sh): opens the launcher activity under Robolectric and prints what the
 * screen shows whenever it changes, while time runs as on a device. Each line read from standard
 * input is a user's action: "tap TEXT" (a button, in the dialog when one shows), "type TEXT" (into
 * the dialog's field), "back", "kill" (the system ends the app) and "launch" (the app's icon).
 * The app stops when the input ends.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Marker the reader queues once input ends. Every real line is trimmed, and trim drops
     * characters up to the space, NUL among them, so no typed line can equal this marker.
     */
    private static final String EOF = "\0";

    @Test
    public void run() throws Exception {
        // Lines pass from the reader thread to the loop below, so the reader never touches the app
        // itself.
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line.trim());
            } catch (Exception ignored) {
            }
            input.add(EOF);
        });
        // A daemon thread blocked in readLine does not keep the JVM running once the loop has
        // ended.
        reader.setDaemon(true);
        reader.start();

        AppHost host = new AppHost();
        host.launch();
        // screen() always begins with a "== " header, so the first snapshot never equals this
        // empty string and is always printed.
        String shown = "";
        while (true) {
            host.pump();
            String screen = screen(host);
            if (!screen.equals(shown)) System.out.println(shown = screen);
            // With no line after 200 ms, those 200 ms are added to the main looper's clock and the
            // loop pumps again; without this, scheduled work would never come due while the user
            // is idle.
            String line = input.poll(200, TimeUnit.MILLISECONDS);
            if (line == null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                continue;
            }
            // Input has ended: kill() closes the activities and the service and waits for the
            // presence thread before the test returns.
            if (line.equals(EOF)) break;
            System.out.println("> " + line);
            act(host, line);
        }
        host.kill();
    }

    private static void act(AppHost host, String line) throws InterruptedException {
        // Everything after the first space, so "tap Start presence" keeps its inner spaces; a line
        // with no space gives "".
        String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog takes the input ahead of the screen under it; with no activity open,
        // root is null and find() returns null.
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : host.top() != null ? host.top().getWindow().getDecorView() : null;
        if (line.startsWith("tap ")) {
            // Matches a visible button whose text equals arg, ignoring case.
            View v = find(root, Button.class, arg);
            if (v == null) System.out.println("no button " + arg);
            else v.performClick();
        } else if (line.startsWith("type ")) {
            // A null text matches the first visible EditText in depth-first order.
            View v = find(root, EditText.class, null);
            if (v == null) System.out.println("no field to type in");
            else ((EditText) v).setText(arg);
        } else if (line.equals("back")) {
            if (host.top() != null) host.top().onBackPressed();
        } else if (line.equals("kill")) {
            host.kill();
        } else if (line.equals("launch")) {
            host.launch();
        } else {
            System.out.println("actions: tap TEXT, type TEXT, back, kill, launch");
        }
    }

    /**
     * Depth-first, parent before children. A view that is not VISIBLE cuts off its whole subtree,
     * so buttons inside a hidden group are never tapped.
     */
    private static View find(View v, Class<? extends TextView> type, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(v) && (text == null
                || text.equalsIgnoreCase(((TextView) v).getText().toString()))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String screen(AppHost host) {
        StringBuilder sb = new StringBuilder();
        Activity a = host.top();
        // The header gives the top activity's class, and whether its task was moved to the back,
        // as StudentActivity does on back while presence is locked.
        sb.append("== ").append(a == null ? "(no screen)" : a.getClass().getSimpleName()
                + (shadowOf(a).isTaskMovedToBack() ? " (in the background)" : "")).append('\n');
        if (a != null) describe(a.getWindow().getDecorView(), sb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append("  -- dialog --\n");
            describe(dialog.getWindow().getDecorView(), sb);
        }
        // This is the latest toast shown so far, so it stays in every later snapshot until a newer
        // toast replaces it.
        if (ShadowToast.getTextOfLatestToast() != null) {
            sb.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        // Each posted notification adds a line with its main text, so a foreground notification's
        // changing text shows up as a screen change.
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            sb.append("  notification: ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return sb.toString();
    }

    private static void describe(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        // A WebView is reported by the last URL it was asked to load, not by any page content.
        if (v instanceof WebView) {
            sb.append("  web page: ").append(shadowOf((WebView) v).getLastLoadedUrl()).append('\n');
        } else if (v instanceof Button) {
            sb.append("  [").append(((Button) v).getText()).append(']')
                    .append(v.isEnabled() ? "" : " (disabled)").append('\n');
        } else if (v instanceof EditText) {
            // Prints the field's text, then its hint in parentheses, so an empty field still shows
            // what it asks for.
            sb.append("  field: ").append(((EditText) v).getText()).append(" (")
                    .append(((EditText) v).getHint()).append(")\n");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("  ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                describe(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
