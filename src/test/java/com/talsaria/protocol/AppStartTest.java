/*
 * Two Robolectric checks run through BridgeHarness. First, the started activity has a bridge with
 * a plugin registered as "AscendAlarm". Second, after setActiveAccount with a space-padded uid,
 * getState reports the trimmed uid plus the default values of every schedule, alarm, guard and
 * companion field on a fresh install.
 */
package com.talsaria.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void mainActivityStartsTheBridgeWithTheAscendAlarmPlugin() {
        BridgeHarness app = new BridgeHarness();
        assertNotNull(app.activity.getBridge());
        assertNotNull(app.activity.getBridge().getPlugin("AscendAlarm"));
    }

    @Test
    public void setActiveAccountThenGetStateReportsTrimmedAccountAndDefaults() throws Exception {
        BridgeHarness app = new BridgeHarness();
        // The uid is padded with spaces on both sides. getState is expected to return it trimmed
        // to "u1".
        app.call("setActiveAccount", "{\"accountUid\":\" u1 \"}");
        JSONObject state = app.call("getState", "{}");

        assertTrue(state.getBoolean("available"));
        assertEquals("android", state.getString("platform"));
        assertEquals("u1", state.getString("accountUid"));
        // 0 here stands for "no wake alarm scheduled", and the sleep field below uses the same
        // meaning.
        assertEquals(0L, state.getLong("wakeScheduledAt"));
        assertEquals(0L, state.getLong("sleepScheduledAt"));
        assertEquals("", state.getString("lastDismissedType"));
        assertFalse(state.getBoolean("activeWakeAlarm"));
        assertFalse(state.getBoolean("sleepDisciplineActive"));
        assertEquals(0, state.getInt("sleepDisciplineLockCount"));
        assertFalse(state.getBoolean("detoxInstalled"));
        assertFalse(state.getBoolean("detoxReady"));
    }
}
