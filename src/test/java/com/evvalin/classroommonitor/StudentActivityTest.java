/*
 * Tests StudentActivity on its own, built by Robolectric without AppHost: status broadcasts set
 * the status line's text and colour, the start and stop buttons follow the presence flag, and the
 * stop button works without a dialog when no code is needed.
 */
package com.evvalin.classroommonitor;

import static com.evvalin.classroommonitor.JobsTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StudentActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachStatusShowsItsTextAndColour() {
        StudentActivity a = Robolectric.buildActivity(StudentActivity.class).setup().get();
        TextView status = a.findViewById(R.id.text_status);
        // Each row holds a status, an error extra, the expected text and the expected colour. A
        // non-empty error replaces the generic error text, and an unknown status such as "paused"
        // shows as it is.
        String[][] cases = {
            {"online", "", a.getString(R.string.student_status_online), "#4ADE80"},
            {"error", "Portal down", "Portal down", "#F87171"},
            {"error", "", a.getString(R.string.student_status_error), "#F87171"},
            {"stopped", "", a.getString(R.string.student_status_idle), "#94A3B8"},
            {"paused", "", "paused", "#E2E8F0"},
        };
        for (String[] c : cases) {
            a.sendBroadcast(status(c[0]).putExtra("error", c[1]));
            // Runs the broadcast delivery, which is queued on the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[2], status.getText().toString());
            assertEquals(Color.parseColor(c[3]), status.getCurrentTextColor());
        }
    }

    @Test
    public void startAndStopFollowThePresenceFlag() {
        // The flag is set before the build, so start is disabled and stop is enabled from the
        // first layout.
        CmPrefs.setStudentEnabled(app, true);
        StudentActivity a = Robolectric.buildActivity(StudentActivity.class).setup().get();
        assertFalse(a.findViewById(R.id.btn_start_presence).isEnabled());
        assertTrue(a.findViewById(R.id.btn_stop_presence).isEnabled());

        CmPrefs.setStudentEnabled(app, false);
        // The flag alone does not change the buttons; they update when a status broadcast arrives.
        a.sendBroadcast(status("stopped"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.findViewById(R.id.btn_start_presence).isEnabled());
        assertFalse(a.findViewById(R.id.btn_stop_presence).isEnabled());
    }

    @Test
    public void stopNeedsNoCodeWhenPresenceIsOffOrAlreadyUnlocked() {
        // With presence off, stop finishes the screen directly, with no dialog.
        CmPrefs.setLastStatus(app, "error", "Portal down");
        StudentActivity off = Robolectric.buildActivity(StudentActivity.class).setup().get();
        off.findViewById(R.id.btn_stop_presence).performClick();
        assertTrue(off.isFinishing());

        // With presence on but the exit already unlocked, stop sends ACTION_STOP to the service,
        // shows no dialog and leaves the screen open.
        CmPrefs.setStudentEnabled(app, true);
        CmPrefs.setExitUnlocked(app, true);
        StudentActivity unlocked = Robolectric.buildActivity(StudentActivity.class).setup().get();
        unlocked.findViewById(R.id.btn_stop_presence).performClick();
        assertEquals(StudentPresenceService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(unlocked.isFinishing());
    }
}
