/*
 * Runs each of the app's jobs end to end. AppHost opens the activities and runs the service, and
 * FakePortal answers the portal calls. click() pumps after each tap, so the screen that a button
 * opens is already on top. waitFor moves the main looper on a second per step, with 20 seconds of
 * real time at most. tearDown kills the host, and with it the presence thread, so that thread
 * cannot send to the next test's portal.
 */
package com.evvalin.classroommonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One test for each job of the app, run from its start as the app joins its parts. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Portal paths that the tests queue answers for; OK is the smallest success body.
     */
    static final String AUTH = "/api/authenticate-client";
    static final String HB = "/api/heartbeat";
    static final String UNLOCK = "/api/android/validate-unlock";
    static final String OK = "{\"success\":true}";
    /**
     * How far waitFor moves the main looper's clock on each step.
     */
    static final Duration SECOND = Duration.ofSeconds(1);

    private final AppHost host = new AppHost();
    @Rule
    public final FakePortal portal = new FakePortal();

    @After
    public void tearDown() throws Exception {
        host.kill();
    }

    @Test
    public void launchScreenShowsSubtitleAndBothModes() {
        Activity a = host.launch();

        assertTrue(a instanceof ModeSelectActivity);
        assertEquals(a.getString(R.string.mode_subtitle), text(a, R.id.mode_subtitle));
        assertEquals(a.getString(R.string.mode_teacher), text(a, R.id.btn_teacher));
        assertEquals(a.getString(R.string.mode_student), text(a, R.id.btn_student));
        // The app's icon in the manifest is the launcher mipmap.
        assertEquals(R.mipmap.ic_launcher, host.app.getApplicationInfo().icon);
    }

    @Test
    public void teacherConsoleLoadsLoginAndStaysOnThePortal() {
        host.launch();
        click(R.id.btn_teacher);
        Activity console = host.top();

        assertTrue(console instanceof MainActivity);
        WebView web = console.findViewById(R.id.webview);
        assertEquals(BuildConfig.LOGIN_URL, shadowOf(web).getLastLoadedUrl());
        // The test expects CONSOLE_URL to pass the host check and a link to another host to be
        // cancelled.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(BuildConfig.CONSOLE_URL)));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://elsewhere.example/")));
        View progress = console.findViewById(R.id.progress);
        // The client's callbacks are called by hand to see the progress bar shown, then hidden.
        shadowOf(web).getWebViewClient().onPageStarted(web, BuildConfig.LOGIN_URL, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, BuildConfig.LOGIN_URL);
        assertEquals(View.GONE, progress.getVisibility());

        // pump() closes the finishing console, which leaves the launcher on top. The student
        // screen's button also opens the console.
        console.finish();
        host.pump();
        click(R.id.btn_student);
        click(R.id.btn_open_teacher);
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void studentScreenShowsDeviceIdAndStatus() {
        // A status stored before launch shows on the student screen; the stored error text
        // replaces the status line.
        CmPrefs.setLastStatus(host.app, "error", "Portal down");
        host.launch();
        click(R.id.btn_student);
        Activity student = host.top();

        assertEquals(CmPrefs.deviceLabel(host.app), text(student, R.id.text_device_name));
        String id = text(student, R.id.text_client_id);
        assertTrue(id.matches("AND_[0-9a-f]{24}"));
        assertEquals("Portal down", text(student, R.id.text_status));
        assertTrue(student.findViewById(R.id.btn_start_presence).isEnabled());

        // The status broadcast that the service sends; the screen's receiver changes the text once
        // the looper runs.
        student.sendBroadcast(status("online"));
        host.pump();
        assertEquals(student.getString(R.string.student_status_online), text(student, R.id.text_status));

        // Opening the student screen again shows the same client id.
        student.finish();
        host.pump();
        click(R.id.btn_student);
        assertEquals(id, text(host.top(), R.id.text_client_id));
    }

    @Test
    public void startPresenceAuthenticatesThenSendsHeartbeats() throws Exception {
        // The authentication answer carries unlock code 4321 and heartbeat_interval 2, and every
        // heartbeat is answered OK.
        portal.answer(AUTH, 200, "{\"success\":true,\"unlock_code\":\"4321\",\"config\":{\"heartbeat_interval\":2}}")
                .answer(HB, 200, OK);
        Activity student = openStudent();
        click(R.id.btn_start_presence);

        // The service has gone into the foreground right after the tap.
        assertNotNull(shadowOf(host.service.get()).getLastForegroundNotification());
        // Two heartbeats show that they repeat; one would only show that a first one was sent.
        assertTrue(host.waitFor(() -> portal.sent(HB).size() >= 2, SECOND, 20));
        JSONObject auth = new JSONObject(portal.sent(AUTH).get(0));
        assertEquals(CmPrefs.getClientId(host.app), auth.getString("client_id"));
        assertEquals(CmPrefs.deviceLabel(host.app), auth.getString("device_name"));
        assertEquals(CmPrefs.buildOsVersion(), auth.getString("os_version"));
        assertEquals(BuildConfig.VERSION_NAME, auth.getString("client_version"));
        assertEquals("4321", CmPrefs.getCachedUnlockCode(host.app));
        // The portal asked for 2 seconds, and the test expects 5 to be stored.
        assertEquals(5, CmPrefs.getHeartbeatInterval(host.app));
        assertEquals(student.getString(R.string.student_status_online), text(student, R.id.text_status));
        Notification shown = shadowOf(host.app.getSystemService(android.app.NotificationManager.class))
                .getNotification(4201);
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Online as"));
    }

    @Test
    public void stopNeedsAnUnlockCodeThePortalAccepts() throws Exception {
        // The first unlock attempt gets a 403 with a message, and every later one gets OK, since
        // the last queued answer repeats.
        portal.answer(AUTH, 200, OK).answer(HB, 200, OK)
                .answer(UNLOCK, 403, "{\"success\":false,\"message\":\"Wrong code\"}").answer(UNLOCK, 200, OK);
        Activity student = openStudent();
        click(R.id.btn_start_presence);
        // Stop becomes enabled once presence has started.
        assertTrue(host.waitFor(() -> student.findViewById(R.id.btn_stop_presence).isEnabled(), SECOND, 20));

        click(R.id.btn_stop_presence);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Confirming with an empty field shows a toast and leaves the dialog open, and no unlock
        // request is sent: this is why entry 1 below is the "4321" attempt and entry 0 is "1111".
        confirm.performClick();
        assertEquals(student.getString(R.string.unlock_code_required), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // The code field is the first child of the dialog's custom view container.
        EditText code = (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        code.setText("1111");
        confirm.performClick();
        // The test takes an enabled confirm button as the sign that the 403 answer has been
        // handled.
        assertTrue(host.waitFor(confirm::isEnabled, SECOND, 20));
        assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        code.setText("4321");
        confirm.performClick();
        // The accepted code finishes the screen, and the service stops itself, after which AppHost
        // drops it.
        assertTrue(host.waitFor(() -> student.isFinishing() && host.service == null, SECOND, 20));
        assertEquals("4321", new JSONObject(portal.sent(UNLOCK).get(1)).getString("code"));
        // The last heartbeat flags the device as going offline.
        assertTrue(host.waitFor(() -> portal.sent(HB).stream().anyMatch(b -> b.contains("\"going_offline\":true")), SECOND, 20));
        assertFalse(dialog.isShowing());
        assertFalse(CmPrefs.isStudentEnabled(host.app));
    }

    @Test
    public void anUnlockAnsweredAfterARotationStopsWithoutACrash() throws Exception {
        // Presence is marked on with no service running, so the only request is the unlock.
        portal.answer(UNLOCK, 200, OK);
        Activity rotated = openStudent();
        CmPrefs.setStudentEnabled(host.app, true);
        click(R.id.btn_stop_presence);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("4321");
        // While the test holds the semaphore, the portal receives the unlock request but does not
        // answer it until after the rotation.
        portal.hold.acquire();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Recreating the top controller stands in for a rotation: the activity that sent the
        // request is destroyed.
        host.activities.peek().recreate();
        // As the system does on destroy, the old screen's windows go, its dialog's too.
        WindowManagerGlobal.getInstance().closeAll(rotated.getActivityToken(), "StudentActivity", "Activity");
        portal.hold.release();
        // After release, the answer arrives with the old screen gone, and the prefs must still
        // show the exit unlocked and presence off.
        assertTrue(host.waitFor(() -> CmPrefs.isExitUnlocked(host.app) && !CmPrefs.isStudentEnabled(host.app), SECOND, 20));
    }

    @Test
    public void teacherStopCommandStopsPresenceAndClosesTheApp() throws Exception {
        // The first heartbeat answer carries stop_presence, and later ones answer OK.
        portal.answer(AUTH, 200, OK)
                .answer(HB, 200, "{\"success\":true,\"commands\":[{\"command\":\"stop_presence\"}]}")
                .answer(HB, 200, OK);
        Activity student = openStudent();
        click(R.id.btn_start_presence);

        assertTrue(host.waitFor(() -> student.isFinishing() && host.service == null, SECOND, 20));
        assertEquals(student.getString(R.string.student_teacher_closed), ShadowToast.getTextOfLatestToast());
        assertTrue(CmPrefs.isExitUnlocked(host.app));
        assertEquals("stopped", CmPrefs.getLastStatus(host.app));
        // Exactly two heartbeats: the one that got the command, and then the going-offline one.
        assertTrue(host.waitFor(() -> portal.sent(HB).size() == 2, SECOND, 20));
        assertTrue(portal.sent(HB).get(1).contains("\"going_offline\":true"));
    }

    @Test
    public void backOnlyMovesTheTaskBackWhilePresenceIsLocked() {
        CmPrefs.setStudentEnabled(host.app, true);
        // Built directly, without AppHost, so back reaches this activity alone.
        StudentActivity student = Robolectric.buildActivity(StudentActivity.class).setup().get();

        // While presence is locked, back only moves the task back; once the exit is unlocked, back
        // finishes the screen.
        student.onBackPressed();
        assertTrue(shadowOf(student).isTaskMovedToBack());
        assertFalse(student.isFinishing());

        CmPrefs.setExitUnlocked(host.app, true);
        student.onBackPressed();
        assertTrue(student.isFinishing());
    }

    @Test
    public void presenceLeftOnStartsAgain() throws Exception {
        // With presence left on, launching alone starts the service.
        CmPrefs.setStudentEnabled(host.app, true);
        host.launch();
        host.pump();
        assertNotNull(host.service);
        host.kill();

        // The flag is turned off, then the service gets the null intent that the system delivers
        // when it restarts a sticky service. The test expects START_STICKY, the flag turned back
        // on and a foreground notification.
        CmPrefs.setStudentEnabled(host.app, false);
        ServiceController<StudentPresenceService> sticky =
                Robolectric.buildService(StudentPresenceService.class).create();
        assertEquals(Service.START_STICKY, sticky.get().onStartCommand(null, 0, 1));
        assertTrue(CmPrefs.isStudentEnabled(host.app));
        assertNotNull(shadowOf(sticky.get()).getLastForegroundNotification());
        sticky.destroy();
    }

    @Test
    public void notificationPermissionIsAskedWithoutHoldingBack() throws Exception {
        Activity launcher = host.launch();
        click(R.id.btn_student);
        // The notification permission is asked for on the student tap, yet the student screen
        // opens without waiting for an answer.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(host.top() instanceof StudentActivity);
        host.kill();

        // With presence on, the launch itself asks again.
        CmPrefs.setStudentEnabled(host.app, true);
        assertNotNull(shadowOf(host.launch()).getLastRequestedPermission());
        host.kill();

        // Once the permission is granted, the launch asks for nothing.
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(shadowOf(host.launch()).getLastRequestedPermission());
    }

    private Activity openStudent() {
        host.launch();
        click(R.id.btn_student);
        return host.top();
    }

    /**
     * Pumps after the click, so started activities and services and finishing screens are handled
     * before the next assertion.
     */
    private void click(int id) {
        host.top().findViewById(id).performClick();
        host.pump();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * A status broadcast restricted to the app's package; StudentActivityTest adds an error extra
     * to it.
     */
    static android.content.Intent status(String status) {
        return new android.content.Intent(StudentPresenceService.ACTION_STATUS)
                .setPackage(BuildConfig.APPLICATION_ID).putExtra("status", status);
    }

    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, args) -> Uri.parse(url));
    }
}
