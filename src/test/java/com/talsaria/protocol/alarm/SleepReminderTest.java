/*
 * Robolectric tests for the sleep reminder. Scheduling it through the bridge arms a reminder alarm
 * as an alarm clock, plus a stop alarm when a stop time is given. Firing the reminder posts a
 * notification, starts repeating vibration and opens SleepReminderActivity. Each test below ends
 * that state in a different way: the stop alarm, the plugin call or the Dismiss button. Every test
 * runs with account u1 active, because a reminder fired while another account is active does
 * nothing. Cancel and boot-time re-arming are also covered.
 */
package com.talsaria.protocol.alarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.Button;

import com.talsaria.protocol.BridgeHarness;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SleepReminderTest {
    private BridgeHarness app;
    private Context context;

    @Before
    public void setUp() throws Exception {
        app = new BridgeHarness();
        context = app.context;
        // Must run before any scheduling: the requests below carry accountUid u1, and a fired
        // alarm is only acted on when its account matches the active one.
        app.call("setActiveAccount", "{\"accountUid\":\"u1\"}");
    }

    /**
     * Returns the whole reply with success, data and error, not just state, so tests can check
     * failures; the title is spliced into the JSON unescaped, and a stopAt of 0 leaves no stop
     * alarm armed.
     */
    private JSONObject scheduleSleep(long at, long stopAt, String title) throws Exception {
        return app.reply("scheduleSleepReminder", "{\"atMillis\":" + at + ",\"stopAtMillis\":" + stopAt
                + ",\"dateKey\":\"2026-12-18\",\"title\":\"" + title + "\",\"body\":\"Wind down\","
                + "\"label\":\"10:00 PM\",\"protocol\":\"valkyrie\",\"accountUid\":\"u1\"}");
    }

    private NotificationManager notifications() {
        return context.getSystemService(NotificationManager.class);
    }

    private ShadowVibrator vibrator() {
        return shadowOf(context.getSystemService(Vibrator.class));
    }

    /** Fires the scheduled SLEEP alarm and opens the reminder screen it starts. */
    private SleepReminderActivity remind() {
        // Delivers the armed reminder's PendingIntent by hand, which throws if no reminder alarm
        // is armed; the activity is then built from the very intent the receiver started, so later
        // asserts on isFinishing check the screen the alarm opened.
        app.deliver(app.alarmFor(AscendAlarmReceiver.ACTION_SLEEP_REMINDER).operation);
        Intent started = shadowOf(app.activity.getApplication()).getNextStartedActivity();
        assertEquals(SleepReminderActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SleepReminderActivity.class, started).setup().get();
    }

    @Test
    public void scheduleSleepReminderArmsTheReminderAndItsStop() throws Exception {
        // One hour ahead, so the future-time check passes and the alarm sits well clear of now.
        long at = System.currentTimeMillis() + 60 * 60_000L;
        JSONObject state = scheduleSleep(at, at + 30 * 60_000L, "Sleep").getJSONObject("data");
        assertEquals(at, state.getLong("sleepScheduledAt"));
        assertEquals("10:00 PM", state.getString("sleepLabel"));
        assertEquals("u1", state.getString("sleepAccountUid"));
        assertEquals(at, app.alarmFor(AscendAlarmReceiver.ACTION_SLEEP_REMINDER).triggerAtTime);
        // A non-null AlarmClockInfo shows the reminder was set as an alarm clock, not as a plain
        // exact alarm.
        assertNotNull(app.alarmFor(AscendAlarmReceiver.ACTION_SLEEP_REMINDER).getAlarmClockInfo());
        assertEquals(at + 30 * 60_000L, app.alarmFor(AscendAlarmReceiver.ACTION_SLEEP_STOP).triggerAtTime);

        // Cancelling first clears the earlier stop alarm, so the null check below proves a stopAt
        // of 0 arms none, rather than finding a leftover.
        app.call("cancel", "{\"type\":\"sleep\"}");
        scheduleSleep(at, 0L, "Sleep");
        assertNull(app.alarmFor(AscendAlarmReceiver.ACTION_SLEEP_STOP));

        // A time one second in the past is refused with this exact message; changing the wording
        // breaks this assert.
        JSONObject past = scheduleSleep(System.currentTimeMillis() - 1000L, 0L, "Sleep");
        assertFalse(past.getBoolean("success"));
        assertEquals("Sleep reminder time must be in the future.", past.getJSONObject("error").getString("message"));
    }

    @Test
    public void sleepAlarmRemindsWithNotificationScreenAndVibration() throws Exception {
        long at = System.currentTimeMillis() + 60 * 60_000L;
        // An empty title is passed, so the notification title asserted below is the one built from
        // the protocol value instead of a given title.
        scheduleSleep(at, at + 30 * 60_000L, "");
        remind();

        assertEquals("Valkyrie Sleep Checkmark Reminder", shadowOf(notifications())
                .getNotification(AscendAlarmReceiver.SLEEP_NOTIFICATION_ID).extras.getString("android.title"));
        assertTrue(vibrator().isVibrating());
        assertArrayEquals(AscendAlarmReceiver.SLEEP_VIBRATION_PATTERN, vibrator().getPattern());
        // A repeat index of 0 loops the pattern from its start, so the phone vibrates until
        // something stops it.
        assertEquals(0, vibrator().getRepeat());
    }

    @Test
    public void sleepAlarmOfAnotherAccountDoesNothing() throws Exception {
        long at = System.currentTimeMillis() + 60 * 60_000L;
        scheduleSleep(at, at + 30 * 60_000L, "Sleep");
        // Switching accounts after scheduling leaves the alarm armed for u1, so delivery must
        // produce no screen, notification or vibration.
        app.call("setActiveAccount", "{\"accountUid\":\"u2\"}");
        app.deliver(app.alarmFor(AscendAlarmReceiver.ACTION_SLEEP_REMINDER).operation);

        assertNull(shadowOf(app.activity.getApplication()).getNextStartedActivity());
        assertNull(shadowOf(notifications()).getNotification(AscendAlarmReceiver.SLEEP_NOTIFICATION_ID));
        assertFalse(vibrator().isVibrating());
    }

    @Test
    public void sleepStopEndsTheReminderAndArmsTheNextDay() throws Exception {
        // Fired as the window starts: the window moves on by a day.
        long at = System.currentTimeMillis() + 10_000L;
        // The window opens 10 s from now and lasts 10 s, so both alarms fall close to now.
        scheduleSleep(at, at + 10_000L, "Sleep");
        SleepReminderActivity screen = remind();

        app.deliver(app.alarmFor(AscendAlarmReceiver.ACTION_SLEEP_STOP).operation);
        // Lets queued main-looper work run before the asserts, so the screen's finish and the
        // vibration stop have happened.
        app.idle();
        assertFalse(vibrator().isVibrating());
        assertNull(shadowOf(notifications()).getNotification(AscendAlarmReceiver.SLEEP_NOTIFICATION_ID));
        assertTrue(screen.isFinishing());
        // The next day is reached with Calendar.add(DATE, 1) rather than by adding 24 hours, so a
        // daylight-saving change keeps the same wall-clock time; the stop keeps its 10 s offset
        // from that.
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(at);
        next.add(Calendar.DATE, 1);
        assertEquals(next.getTimeInMillis(), app.alarmFor(AscendAlarmReceiver.ACTION_SLEEP_REMINDER).triggerAtTime);
        assertEquals(next.getTimeInMillis() + 10_000L, app.alarmFor(AscendAlarmReceiver.ACTION_SLEEP_STOP).triggerAtTime);
    }

    @Test
    public void stopSleepReminderFromThePluginEndsTheReminder() throws Exception {
        long at = System.currentTimeMillis() + 60 * 60_000L;
        scheduleSleep(at, at + 30 * 60_000L, "Sleep");
        SleepReminderActivity screen = remind();

        // The plugin stop ends vibration, notification and screen at once, without the stop alarm
        // firing.
        app.call("stopSleepReminder", "{}");
        assertFalse(vibrator().isVibrating());
        assertNull(shadowOf(notifications()).getNotification(AscendAlarmReceiver.SLEEP_NOTIFICATION_ID));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void dismissOnTheReminderScreenEndsTheReminder() throws Exception {
        long at = System.currentTimeMillis() + 60 * 60_000L;
        scheduleSleep(at, at + 30 * 60_000L, "Sleep");
        SleepReminderActivity screen = remind();

        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The Dismiss button is taken as the last child of the root layout, so adding a view after
        // it breaks this lookup.
        Button dismiss = (Button) layout.getChildAt(layout.getChildCount() - 1);
        assertEquals("Dismiss", dismiss.getText().toString());
        dismiss.performClick();
        app.idle();

        // Dismissing from the screen is recorded in bridge state with the type name sleep.
        assertEquals("sleep", app.call("getState", "{}").getString("lastDismissedType"));
        assertFalse(vibrator().isVibrating());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelRemovesSleepAlarmsAndWithoutTypeBothKinds() throws Exception {
        long at = System.currentTimeMillis() + 60 * 60_000L;
        scheduleSleep(at, at + 30 * 60_000L, "Sleep");
        // The guard start is armed for the same time, and a cancel of type sleep must remove it
        // together with the reminder and stop alarms.
        app.call("startSleepDisciplineGuard", "{\"startAtMillis\":" + at + ",\"accountUid\":\"u1\"}");
        JSONObject state = app.call("cancel", "{\"type\":\"sleep\"}");
        assertEquals(0L, state.getLong("sleepScheduledAt"));
        assertNull(app.alarmFor(AscendAlarmReceiver.ACTION_SLEEP_REMINDER));
        assertNull(app.alarmFor(AscendAlarmReceiver.ACTION_SLEEP_STOP));
        assertNull(app.alarmFor(AscendAlarmReceiver.ACTION_SLEEP_GUARD_START));

        scheduleSleep(at, at + 30 * 60_000L, "Sleep");
        app.call("scheduleWakeAlarm", "{\"atMillis\":" + at + ",\"accountUid\":\"u1\"}");
        // Cancel with no type removes the sleep and wake alarms alike and zeroes wakeScheduledAt.
        state = app.call("cancel", "{}");
        assertNull(app.alarmFor(AscendAlarmReceiver.ACTION_SLEEP_REMINDER));
        assertNull(app.alarmFor(AscendAlarmReceiver.ACTION_WAKE_ALARM));
        assertEquals(0L, state.getLong("wakeScheduledAt"));
    }

    @Test
    public void bootReArmsAPastSleepWindowOnTheNextDay() {
        // The window began 3 h ago and ended 1 h ago, so it lies wholly in the past when boot is
        // handled.
        long at = System.currentTimeMillis() - 3 * 60 * 60_000L;
        long end = at + 2 * 60 * 60_000L;
        AscendAlarmState.saveSleepScheduled(context, at, end, "", "d", "Sleep", "b", "warrior", "u1");
        // Boot moves both times on by one calendar day, arms them, and stores the new start in
        // place of the old one.
        new AscendAlarmReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(at);
        start.add(Calendar.DATE, 1);
        Calendar stop = Calendar.getInstance();
        stop.setTimeInMillis(end);
        stop.add(Calendar.DATE, 1);
        assertEquals(start.getTimeInMillis(), app.alarmFor(AscendAlarmReceiver.ACTION_SLEEP_REMINDER).triggerAtTime);
        assertEquals(stop.getTimeInMillis(), app.alarmFor(AscendAlarmReceiver.ACTION_SLEEP_STOP).triggerAtTime);
        assertEquals(start.getTimeInMillis(), AscendAlarmState.getSleepAtMillis(context));
    }
}
