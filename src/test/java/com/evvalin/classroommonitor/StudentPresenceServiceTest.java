/*
 * Robolectric tests that start StudentPresenceService against a FakePortal rule with canned
 * answers queued per endpoint, and check the status and error it records in CmPrefs and
 * broadcasts. AppHost owns the app, runs the service, and waitFor polls a condition; each call is
 * given a clock step and a try count. Tests cover a failed connection, a failed heartbeat, a 404
 * heartbeat, and which client id the portal may assign.
 */
package com.evvalin.classroommonitor;

import static com.evvalin.classroommonitor.JobsTest.AUTH;
import static com.evvalin.classroommonitor.JobsTest.HB;
import static com.evvalin.classroommonitor.JobsTest.OK;
import static com.evvalin.classroommonitor.JobsTest.SECOND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudentPresenceServiceTest {
    private final AppHost host = new AppHost();
    @Rule
    public final FakePortal portal = new FakePortal();

    @After
    public void tearDown() throws Exception {
        // Killing the host after each test keeps the next test from reusing a running service.
        host.kill();
    }

    @Test
    public void unreachablePortalPublishesErrorWithItsMessage() throws Exception {
        // Putting the saved base back after stop() makes the service dial the stopped portal's
        // address, which yields "Connection refused".
        String base = System.getProperty("cm.api.base");
        portal.stop();
        System.setProperty("cm.api.base", base);

        start();

        assertTrue(host.waitFor(() -> "error".equals(CmPrefs.getLastStatus(host.app)), SECOND, 30));
        assertEquals("Connection refused", CmPrefs.getLastError(host.app));
        // Only the newest broadcast is checked, so the error must be the last status published,
        // not just one of them.
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("error", last.getStringExtra(StudentPresenceService.EXTRA_STATUS));
        assertEquals("Connection refused", last.getStringExtra(StudentPresenceService.EXTRA_ERROR));
    }

    @Test
    public void failedHeartbeatShowsErrorThenRetriesSoonerWithANewAuthentication() throws Exception {
        // The interval is 60 s, so a second AUTH within 10 s of the error proves the retry comes
        // sooner than a normal cycle.
        portal.answer(AUTH, 200, "{\"success\":true,\"config\":{\"heartbeat_interval\":60}}")
                .answer(HB, 500, "{\"success\":false,\"message\":\"Server busy\"}").answer(HB, 200, OK);
        start();

        assertTrue(host.waitFor(() -> "error".equals(CmPrefs.getLastStatus(host.app)), SECOND, 20));
        assertEquals("Server busy", CmPrefs.getLastError(host.app));
        long failedAt = SystemClock.uptimeMillis();
        // The 250 ms steps keep the elapsed-time measurement fine-grained.
        assertTrue(host.waitFor(() -> portal.sent(AUTH).size() == 2, Duration.ofMillis(250), 20));
        assertTrue(SystemClock.uptimeMillis() - failedAt < 10_000);
        assertTrue(host.waitFor(() -> "online".equals(CmPrefs.getLastStatus(host.app)), SECOND, 20));
    }

    @Test
    public void heartbeatAnswered404AuthenticatesOnceAndRetries() throws Exception {
        portal.answer(AUTH, 200, OK).answer(HB, 404, "{\"success\":false,\"message\":\"Unknown\"}").answer(HB, 200, OK);
        start();

        // Within the first cycle: the clock does not move on.
        assertTrue(host.waitFor(() -> "online".equals(CmPrefs.getLastStatus(host.app)), Duration.ZERO, 20));
        // One 404 leads to exactly one re-authentication: AUTH and HB are each sent twice, not
        // more.
        assertEquals(2, portal.sent(AUTH).size());
        assertEquals(2, portal.sent(HB).size());
    }

    @Test
    public void portalClientIdReplacesTheLocalOneOnlyWithThePrefix() throws Exception {
        String serverId = "AND_000000000000000000000001";
        // "PC-7" lacks the prefix and must be ignored; the second answer, carrying the prefix,
        // must be adopted after a restart.
        portal.answer(AUTH, 200, "{\"success\":true,\"client_id\":\"PC-7\"}")
                .answer(AUTH, 200, "{\"success\":true,\"client_id\":\"" + serverId + "\"}").answer(HB, 200, OK);
        String local = CmPrefs.ensureClientId(host.app);
        start();
        assertTrue(host.waitFor(() -> "online".equals(CmPrefs.getLastStatus(host.app)), SECOND, 20));
        assertEquals(local, CmPrefs.getClientId(host.app));

        // Restarting forces a new authentication, which takes the second queued AUTH answer.
        host.kill();
        start();
        assertTrue(host.waitFor(() -> serverId.equals(CmPrefs.getClientId(host.app)), SECOND, 20));
    }

    private void start() {
        StudentPresenceService.start(host.app);
        host.pump();
    }
}
