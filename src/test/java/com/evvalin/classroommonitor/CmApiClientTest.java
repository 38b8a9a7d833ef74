/*
 * Tests CmApiClient.postJson against FakePortal: which failures it retries, when an HTTP 200
 * counts as success, where the message comes from, and which heartbeat entries become commands.
 */
package com.evvalin.classroommonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CmApiClientTest {
    @Rule
    public final FakePortal portal = new FakePortal();

    @Test
    public void transientFailuresAreRetriedUntilASuccess() {
        // Three answers in turn: a 503, a dropped connection (status 0), then success. The count
        // of 3 shows that both failures were retried.
        portal.answer("/x", 503, "").answer("/x", 0, "").answer("/x", 200, "{\"success\":true}");

        CmApiClient.Result r = CmApiClient.postJson("/x", new JSONObject());

        assertTrue(r.ok);
        assertEquals(3, portal.sent("/x").size());
    }

    @Test
    public void permanentFailureIsReturnedAtOnce() {
        // A 403 is not retried: one request, and the message comes from the body's "message"
        // field.
        portal.answer("/x", 403, "{\"success\":false,\"message\":\"Denied\"}");

        CmApiClient.Result r = CmApiClient.postJson("/x", new JSONObject());

        assertFalse(r.ok);
        assertEquals(403, r.httpCode);
        assertEquals("Denied", r.message);
        assertEquals(1, portal.sent("/x").size());
    }

    @Test
    public void successNeedsAJsonObjectThatDoesNotSayFalse() {
        // A 200 whose body says success false fails, with the raw body as message. An HTML page
        // holding no JSON object fails with "HTTP 200". A body with a byte order mark and text
        // before the object still parses and succeeds.
        portal.answer("/false", 200, "{\"success\":false}")
                .answer("/page", 200, "<html>" + "x".repeat(150) + "</html>")
                .answer("/junk", 200, "\uFEFFjunk {\"success\":true,\"n\":1}");

        CmApiClient.Result saysFalse = CmApiClient.postJson("/false", new JSONObject());
        CmApiClient.Result page = CmApiClient.postJson("/page", new JSONObject());
        CmApiClient.Result junk = CmApiClient.postJson("/junk", new JSONObject());

        assertFalse(saysFalse.ok);
        assertEquals("{\"success\":false}", saysFalse.message);
        assertFalse(page.ok);
        assertEquals("HTTP 200", page.message);
        assertTrue(junk.ok);
        assertEquals(1, junk.json.optInt("n"));
    }

    @Test
    public void commandsSkipEntriesThatAreNoObjectOrHaveNoCommand() throws Exception {
        // A bare string, an object with no command and an empty command are skipped, which leaves
        // only force_quit.
        JSONObject json = new JSONObject(
                "{\"commands\":[\"stop_presence\",{},{\"command\":\"\"},{\"command\":\"force_quit\"}]}");

        assertEquals(List.of("force_quit"),
                CmApiClient.commandsFromHeartbeat(new CmApiClient.Result(true, 200, json, "")));
    }
}
