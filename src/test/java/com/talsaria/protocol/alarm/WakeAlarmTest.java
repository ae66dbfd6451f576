/*
 * Robolectric tests for the wake alarm. Scheduling stores the alarm in bridge state and arms it as
 * an alarm clock. When it fires, the receiver starts AscendAlarmService, which rings with a
 * notification and vibration, marks the alarm active and re-arms it for the next day. The tests
 * then end it with the stop call, the dismiss action or cancel, check how boot handles missed
 * alarms, and drive the alarm screen. setUp makes u1 the active account and picks a default time
 * one hour ahead.
 */
package com.talsaria.protocol.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsaria.protocol.BridgeHarness;
import com.talsaria.protocol.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class WakeAlarmTest {
    private BridgeHarness app;
    private Context context;
    private long atMillis;

    @Before
    public void setUp() throws Exception {
        app = new BridgeHarness();
        context = app.context;
        app.call("setActiveAccount", "{\"accountUid\":\"u1\"}");
        // Default wake time, one hour ahead; a test may replace it before scheduling.
        atMillis = System.currentTimeMillis() + 60 * 60_000L;
    }

    private JSONObject scheduleWake(long at) throws Exception {
        return app.reply("scheduleWakeAlarm", "{\"atMillis\":" + at + ",\"dateKey\":\"2026-12-18\","
                + "\"title\":\"Rise\",\"body\":\"Solve it\",\"label\":\"06:00 AM\","
                + "\"protocol\":\"valkyrie\",\"accountUid\":\"u1\"}");
    }

    /**
     * Robolectric only records a started service; this takes that intent, checks it is
     * AscendAlarmService, then creates the service and runs onStartCommand with flags 0 and
     * startId 1. The notification and vibration appear only after this.
     */
    private ServiceController<AscendAlarmService> runStartedAlarmService() {
        Intent started = shadowOf(app.activity.getApplication()).getNextStartedService();
        assertNotNull("AscendAlarmService started", started);
        assertEquals(AscendAlarmService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(AscendAlarmService.class, started).create().startCommand(0, 1);
    }

    private NotificationManager notifications() {
        return context.getSystemService(NotificationManager.class);
    }

    @Test
    public void scheduleWakeAlarmArmsAnAlarmClockAndStoresIt() throws Exception {
        JSONObject reply = scheduleWake(atMillis);
        // The reply text is the failure message, so a refused schedule shows its error.
        assertTrue(reply.toString(), reply.getBoolean("success"));
        JSONObject state = reply.getJSONObject("data");
        assertEquals(atMillis, state.getLong("wakeScheduledAt"));
        assertEquals("06:00 AM", state.getString("wakeLabel"));
        assertEquals("u1", state.getString("wakeAccountUid"));

        ShadowAlarmManager.ScheduledAlarm alarm = app.alarmFor(AscendAlarmReceiver.ACTION_WAKE_ALARM);
        assertNotNull(alarm);
        assertEquals(atMillis, alarm.triggerAtTime);
        // AlarmClockInfo being set means the alarm was armed as an alarm clock.
        assertNotNull(alarm.getAlarmClockInfo());
    }

    @Test
    public void scheduleWakeAlarmRejectsPastTimesAndMissingExactAlarmAccess() throws Exception {
        // One second in the past is refused with this exact message.
        JSONObject past = scheduleWake(System.currentTimeMillis() - 1000L);
        assertFalse(past.getBoolean("success"));
        assertEquals("Wake alarm time must be in the future.", past.getJSONObject("error").getString("message"));

        // Simulates exact-alarm access being denied; the schedule then fails, arms nothing and
        // leaves wakeScheduledAt at 0.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        JSONObject denied = scheduleWake(atMillis);
        assertFalse(denied.getBoolean("success"));
        assertNull(app.alarmFor(AscendAlarmReceiver.ACTION_WAKE_ALARM));
        assertEquals(0L, app.call("getState", "{}").getLong("wakeScheduledAt"));
    }

    @Test
    public void firedWakeAlarmRingsAndArmsTheNextDay() throws Exception {
        // Fired a few seconds early, as AlarmManager may: the next alarm still lands a day later.
        atMillis = System.currentTimeMillis() + 10_000L;
        scheduleWake(atMillis);
        // Delivering the armed PendingIntent starts the alarm service, which the next line has to
        // run.
        app.deliver(app.alarmFor(AscendAlarmReceiver.ACTION_WAKE_ALARM).operation);
        runStartedAlarmService();

        // The notification title is the title given when scheduling.
        assertEquals("Rise", notifications().getActiveNotifications()[0].getNotification().extras.getString("android.title"));
        assertNotNull(shadowOf(notifications()).getNotification(AscendAlarmReceiver.WAKE_NOTIFICATION_ID));
        JSONObject state = app.call("getState", "{}");
        assertTrue(state.getBoolean("activeWakeAlarm"));
        // The active alarm keeps the dateKey it was scheduled with.
        assertEquals("2026-12-18", state.getString("activeWakeDateKey"));

        // The next alarm is the first time plus one calendar day, not plus 24 hours, and the
        // stored wakeScheduledAt matches what was armed.
        Calendar expected = Calendar.getInstance();
        expected.setTimeInMillis(atMillis);
        expected.add(Calendar.DATE, 1);
        assertEquals(expected.getTimeInMillis(), app.alarmFor(AscendAlarmReceiver.ACTION_WAKE_ALARM).triggerAtTime);
        assertEquals(expected.getTimeInMillis(), state.getLong("wakeScheduledAt"));
    }

    @Test
    public void wakeAlarmOfAnotherAccountDoesNothing() throws Exception {
        scheduleWake(atMillis);
        // The alarm is taken before the account switch, so it is the one armed for u1 that gets
        // delivered under u2.
        ShadowAlarmManager.ScheduledAlarm alarm = app.alarmFor(AscendAlarmReceiver.ACTION_WAKE_ALARM);
        app.call("setActiveAccount", "{\"accountUid\":\"u2\"}");
        app.deliver(alarm.operation);

        // With another account active, no service is started and no alarm becomes active.
        assertNull(shadowOf(app.activity.getApplication()).getNextStartedService());
        assertFalse(app.call("getState", "{}").getBoolean("activeWakeAlarm"));
    }

    @Test
    public void stopActiveAlarmEndsTheRingingAlarm() throws Exception {
        scheduleWake(atMillis);
        app.deliver(app.alarmFor(AscendAlarmReceiver.ACTION_WAKE_ALARM).operation);
        ServiceController<AscendAlarmService> service = runStartedAlarmService();
        // Vibration starts only once the service has run.
        assertTrue(shadowOf(context.getSystemService(Vibrator.class)).isVibrating());

        // The stop call clears the active flag, stops the service and removes its notification in
        // the same call.
        JSONObject state = app.call("stopActiveAlarm", "{}");
        assertFalse(state.getBoolean("activeWakeAlarm"));
        Intent stopped = shadowOf(app.activity.getApplication()).getNextStoppedService();
        assertEquals(AscendAlarmService.class.getName(), stopped.getComponent().getClassName());
        assertNull(shadowOf(notifications()).getNotification(AscendAlarmReceiver.WAKE_NOTIFICATION_ID));
        // Robolectric does not destroy a service on stopService; vibration ends only when the
        // service is destroyed, so the test destroys it before checking.
        service.destroy();
        assertFalse(shadowOf(context.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void dismissActionRecordsTheDismissal() throws Exception {
        scheduleWake(atMillis);
        app.deliver(app.alarmFor(AscendAlarmReceiver.ACTION_WAKE_ALARM).operation);
        runStartedAlarmService();

        // The dismiss PendingIntent carries the type and dateKey; delivering it records both with
        // a dismissal time and ends the ringing alarm.
        app.deliver(AscendAlarmReceiver.buildDismissPendingIntent(context, "wakeup", "2026-12-18"));
        JSONObject state = app.call("getState", "{}");
        assertEquals("wakeup", state.getString("lastDismissedType"));
        assertEquals("2026-12-18", state.getString("lastDismissedDateKey"));
        assertTrue(state.getLong("lastDismissedAt") > 0L);
        assertFalse(state.getBoolean("activeWakeAlarm"));
        assertNull(shadowOf(notifications()).getNotification(AscendAlarmReceiver.WAKE_NOTIFICATION_ID));
    }

    @Test
    public void cancelWakeupRemovesTheAlarm() throws Exception {
        scheduleWake(atMillis);
        // Cancel of type wakeup removes the armed alarm and zeroes the stored time.
        JSONObject state = app.call("cancel", "{\"type\":\"wakeup\"}");
        assertNull(app.alarmFor(AscendAlarmReceiver.ACTION_WAKE_ALARM));
        assertEquals(0L, state.getLong("wakeScheduledAt"));
    }

    @Test
    public void bootRingsAlarmsMissedWithinTwoHoursAndReArmsThem() throws Exception {
        long now = System.currentTimeMillis();
        // Missed 90 minutes ago, inside two hours: boot rings it by starting the service and
        // re-arms it at a future time, which is stored too.
        AscendAlarmState.saveWakeScheduled(context, now - 90 * 60_000L, "", "d", "Rise", "b", "warrior", "u1");
        new AscendAlarmReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(shadowOf(app.activity.getApplication()).getNextStartedService());
        long next = app.alarmFor(AscendAlarmReceiver.ACTION_WAKE_ALARM).triggerAtTime;
        assertTrue(next > now);
        assertEquals(next, AscendAlarmState.getWakeAtMillis(context));

        // Missed 150 minutes ago, past the two-hour limit: nothing rings, but the alarm is still
        // moved to a future time.
        AscendAlarmState.saveWakeScheduled(context, now - 150 * 60_000L, "", "d", "Rise", "b", "warrior", "u1");
        new AscendAlarmReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app.activity.getApplication()).getNextStartedService());
        assertTrue(AscendAlarmState.getWakeAtMillis(context) > now);

        // Saved for u2 while u1 is active: nothing rings and the stored wake time is cleared to 0.
        AscendAlarmState.saveWakeScheduled(context, now - 90 * 60_000L, "", "d", "Rise", "b", "warrior", "u2");
        new AscendAlarmReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app.activity.getApplication()).getNextStartedService());
        assertEquals(0L, AscendAlarmState.getWakeAtMillis(context));
    }

    @Test
    public void alarmScreenShowsTheAlarmAndOpensMainActivity() throws Exception {
        // The screen is opened from the show PendingIntent's saved intent, so no alarm needs to
        // fire.
        PendingIntent show = AscendAlarmReceiver.buildWakeShowPendingIntent(context, "d", "Rise", "Solve it", "valkyrie", "u1");
        AscendAlarmActivity screen = Robolectric.buildActivity(AscendAlarmActivity.class, shadowOf(show).getSavedIntent()).setup().get();
        LinearLayout layout = (LinearLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The layout order is fixed: protocol heading, title, body, then the open button at index
        // 3.
        assertEquals("Valkyrie Protocol", ((TextView) layout.getChildAt(0)).getText().toString());
        assertEquals("Rise", ((TextView) layout.getChildAt(1)).getText().toString());
        assertEquals("Solve it", ((TextView) layout.getChildAt(2)).getText().toString());

        ((Button) layout.getChildAt(3)).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        // The button opens MainActivity with the alarm title passed on, then finishes the alarm
        // screen.
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Rise", opened.getStringExtra(AscendAlarmReceiver.EXTRA_TITLE));
        assertTrue(screen.isFinishing());
    }
}
