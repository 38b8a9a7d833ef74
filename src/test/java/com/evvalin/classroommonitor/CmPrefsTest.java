/*
 * Tests CmPrefs on the app's "cm_android" preferences: the client id is made once and kept, and
 * the heartbeat interval has an upper bound.
 */
package com.evvalin.classroommonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CmPrefsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void clientIdIsMadeOnceAndOneWithoutThePrefixReplaced() {
        String id = CmPrefs.ensureClientId(context);
        assertTrue(id.matches("AND_[0-9a-f]{24}"));
        assertEquals(id, CmPrefs.ensureClientId(context));

        // Writes an id without the AND_ prefix straight into the preferences, so the next call
        // must replace it with a fresh one.
        context.getSharedPreferences("cm_android", Context.MODE_PRIVATE).edit()
                .putString("client_id", "PC_1234").commit();
        String replaced = CmPrefs.ensureClientId(context);
        assertTrue(replaced.matches("AND_[0-9a-f]{24}"));
        assertNotEquals(id, replaced);
    }

    @Test
    public void heartbeatIntervalIsCappedAt300() {
        // 900 is stored, and 300 is read back.
        CmPrefs.setHeartbeatInterval(context, 900);

        assertEquals(300, CmPrefs.getHeartbeatInterval(context));
    }
}
