/*
 * Robolectric tests for the sleep discipline guard. A guard started through the bridge either
 * starts now, with its service and a watchdog alarm, or waits for a start alarm. On each start
 * command the service looks at the foreground app through usage stats. It may then open
 * SleepDisciplineActivity in a mode chosen from the time and the app. The guard's times live in
 * the ascend_sleep_discipline shared preferences, which tests edit directly to act as if time had
 * passed. Also checked: stopping, the prompt screens and device-admin lock, the watchdog, a full
 * reset of account-bound alarms and the restart at boot.
 */
package com.talsaria.protocol.discipline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.talsaria.protocol.BridgeHarness;
import com.talsaria.protocol.R;
import com.talsaria.protocol.alarm.AscendAlarmReceiver;
import com.talsaria.protocol.alarm.AscendAlarmService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SleepGuardTest {
    private BridgeHarness app;
    private Context context;
    /**
     * This shadow queues started and stopped services and activities; each get call takes the next
     * one, so tests clear it before a step whose output they want alone.
     */
    private ShadowApplication application;

    @Before
    public void setUp() throws Exception {
        app = new BridgeHarness();
        context = app.context;
        application = shadowOf(app.activity.getApplication());
        app.call("setActiveAccount", "{\"accountUid\":\"u1\"}");
    }

    /**
     * Starts the guard at once, since no startAtMillis is given; tests that do not care about the
     * end pass 0.
     */
    private JSONObject startGuardNow(long endAt) throws Exception {
        return app.call("startSleepDisciplineGuard", "{\"endAtMillis\":" + endAt
                + ",\"protocol\":\"valkyrie\",\"dateKey\":\"2026-12-18\",\"accountUid\":\"u1\"}");
    }

    /**
     * Takes the next queued started service, so a second call looks at a later start.
     */
    private void assertStarted(Class<?> serviceClass) {
        Intent started = application.getNextStartedService();
        assertNotNull(started);
        assertEquals(serviceClass.getName(), started.getComponent().getClassName());
    }

    /** Moves one of the guard's stored times, as time passing would. */
    private void storeGuardTime(String key, long value) {
        // The key must match a name the guard state reads; apply updates the in-memory preferences
        // at once, so the very next check sees the new value.
        context.getSharedPreferences("ascend_sleep_discipline", Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }

    /** The service's check with the given app in front; returns the prompt mode, or null. */
    private String checkWithAppInFront(String packageName, ServiceController<SleepDisciplineService> service) {
        // A foreground event one second old makes this package the app in front.
        shadowOf(context.getSystemService(UsageStatsManager.class))
                .addEvent(packageName, System.currentTimeMillis() - 1000L, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Clearing first means a prompt found below came from this one check.
        application.clearNextStartedActivities();
        // Each start command runs one check of the guard.
        service.startCommand(0, 1);
        Intent prompt = application.getNextStartedActivity();
        if (prompt == null) {
            return null;
        }
        assertEquals(SleepDisciplineActivity.class.getName(), prompt.getComponent().getClassName());
        return prompt.getStringExtra("mode");
    }

    @Test
    public void startGuardNowActivatesItWithServiceAndWatchdog() throws Exception {
        long now = System.currentTimeMillis();
        JSONObject state = startGuardNow(now + 2 * 60 * 60_000L);
        assertTrue(state.getBoolean("sleepDisciplineActive"));
        assertEquals(now + 2 * 60 * 60_000L, state.getLong("sleepDisciplineEndAt"));
        // The strict check is due one hour after the start; the 5 s tolerance covers the time
        // taken between reading now and the call.
        assertEquals(now + 60 * 60_000L, state.getLong("sleepDisciplineStrictCheckAt"), 5_000L);
        assertStarted(SleepDisciplineService.class);
        // The watchdog is armed one minute ahead.
        assertEquals(now + 60_000L, app.alarmFor(AscendAlarmReceiver.ACTION_SLEEP_GUARD_WATCHDOG).triggerAtTime, 5_000L);
    }

    @Test
    public void startGuardLaterArmsOnlyItsStartAlarm() throws Exception {
        long startAt = System.currentTimeMillis() + 60 * 60_000L;
        // With a future startAtMillis only the start alarm is armed: the guard stays inactive and
        // no service starts until that alarm fires.
        JSONObject state = app.call("startSleepDisciplineGuard", "{\"startAtMillis\":" + startAt
                + ",\"endAtMillis\":" + (startAt + 60 * 60_000L) + ",\"accountUid\":\"u1\"}");
        assertFalse(state.getBoolean("sleepDisciplineActive"));
        assertNull(application.getNextStartedService());
        ShadowAlarmManager.ScheduledAlarm start = app.alarmFor(AscendAlarmReceiver.ACTION_SLEEP_GUARD_START);
        assertEquals(startAt, start.triggerAtTime);
        assertNotNull(start.getAlarmClockInfo());

        // Firing the start alarm activates the guard with the end time given earlier, starts the
        // service and arms the watchdog.
        app.deliver(start.operation);
        assertTrue(SleepDisciplineState.isActive(context));
        assertEquals(startAt + 60 * 60_000L, SleepDisciplineState.getEndAt(context));
        assertStarted(SleepDisciplineService.class);
        assertNotNull(app.alarmFor(AscendAlarmReceiver.ACTION_SLEEP_GUARD_WATCHDOG));
    }

    @Test
    public void stopGuardStopsServiceAndWatchdog() throws Exception {
        startGuardNow(0L);
        // Stopping returns inactive state, stops the service and removes the watchdog.
        JSONObject state = app.call("stopSleepDisciplineGuard", "{}");
        assertFalse(state.getBoolean("sleepDisciplineActive"));
        assertEquals(SleepDisciplineService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
        assertNull(app.alarmFor(AscendAlarmReceiver.ACTION_SLEEP_GUARD_WATCHDOG));
    }

    @Test
    public void serviceCheckPromptsByTheGuardRules() throws Exception {
        startGuardNow(0L);
        ServiceController<SleepDisciplineService> service = Robolectric.buildService(SleepDisciplineService.class).create();

        // The first package gets blocked_app at once; the second gets no prompt while nextCheckAt
        // is still ahead.
        assertEquals("blocked_app", checkWithAppInFront("com.instagram.android", service));
        assertNull(checkWithAppInFront("com.example.notes", service));

        // Once nextCheckAt has passed, the same ordinary app gets a soft prompt and nextCheckAt
        // moves on by SOFT_SLEEP_GRACE_MS.
        storeGuardTime("nextCheckAt", System.currentTimeMillis() - 1000L);
        assertEquals("soft", checkWithAppInFront("com.example.notes", service));
        assertEquals(System.currentTimeMillis() + SleepDisciplineState.SOFT_SLEEP_GRACE_MS,
                SleepDisciplineState.getNextCheckAt(context), 5_000L);
        // Notes stays in front until its event is over two minutes old.
        shadowOf(context.getSystemService(UsageStatsManager.class)).simulateTimeChange(-3 * 60_000L);
        storeGuardTime("nextCheckAt", System.currentTimeMillis() - 1000L);
        // No new event is added here, so the soft prompt depends on the earlier one still counting
        // as in front.
        service.startCommand(0, 1);
        assertEquals("soft", application.getNextStartedActivity().getStringExtra("mode"));

        // Once strictCheckAt has passed, the prompts escalate: strict_activation for the ordinary
        // app and strict_lock for the other.
        storeGuardTime("strictCheckAt", System.currentTimeMillis() - 1000L);
        assertEquals("strict_activation", checkWithAppInFront("com.example.notes", service));
        assertEquals("strict_lock", checkWithAppInFront("com.instagram.android", service));
    }

    @Test
    public void serviceStopsTheGuardAtItsEndOrForAnotherAccount() throws Exception {
        startGuardNow(0L);
        ServiceController<SleepDisciplineService> service = Robolectric.buildService(SleepDisciplineService.class).create();
        // An end time in the past makes the next check deactivate the guard and stop the service
        // itself.
        storeGuardTime("endAt", System.currentTimeMillis() - 1000L);
        service.startCommand(0, 1);
        assertFalse(SleepDisciplineState.isActive(context));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        startGuardNow(0L);
        service = Robolectric.buildService(SleepDisciplineService.class).create();
        // The same happens when another account becomes active while the guard runs for u1.
        app.call("setActiveAccount", "{\"accountUid\":\"u2\"}");
        service.startCommand(0, 1);
        assertFalse(SleepDisciplineState.isActive(context));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void promptButtonAcknowledgesAndStrictLockLocksTheScreen() throws Exception {
        startGuardNow(0L);
        SleepDisciplineActivity soft = Robolectric.buildActivity(SleepDisciplineActivity.class,
                new Intent(context, SleepDisciplineActivity.class).putExtra("mode", "soft")
                        .putExtra("protocol", "valkyrie").putExtra("title", "Sleep Guard warning")).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) soft.findViewById(android.R.id.content)).getChildAt(0);
        // The acknowledge button is the last child of the root layout.
        layout.getChildAt(layout.getChildCount() - 1).performClick();
        JSONObject state = app.call("getState", "{}");
        // Acknowledging a soft prompt counts once and defers the next check by
        // POST_SLEEP_GRACE_MS.
        assertEquals(1, state.getInt("sleepDisciplineAcknowledgedCount"));
        assertEquals(System.currentTimeMillis() + SleepDisciplineState.POST_SLEEP_GRACE_MS,
                state.getLong("sleepDisciplineNextCheckAt"), 5_000L);
        assertTrue(soft.isFinishing());

        // With the device-admin receiver active, opening a strict_lock screen locks the device and
        // counts one lock.
        shadowOf(context.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(context, SleepDeviceAdminReceiver.class));
        Robolectric.buildActivity(SleepDisciplineActivity.class,
                new Intent(context, SleepDisciplineActivity.class).putExtra("mode", "strict_lock")).setup();
        assertEquals(1, app.call("getState", "{}").getInt("sleepDisciplineLockCount"));
        assertTrue(context.getSystemService(KeyguardManager.class).isKeyguardLocked());
    }

    @Test
    public void watchdogRestartsTheGuardServiceOrStopsAnotherAccountsGuard() throws Exception {
        startGuardNow(0L);
        // Clearing the start from startGuardNow means the service found below was started by the
        // watchdog.
        application.clearStartedServices();
        app.deliver(app.alarmFor(AscendAlarmReceiver.ACTION_SLEEP_GUARD_WATCHDOG).operation);
        assertStarted(SleepDisciplineService.class);
        // The watchdog re-arms itself each time it fires.
        assertNotNull(app.alarmFor(AscendAlarmReceiver.ACTION_SLEEP_GUARD_WATCHDOG));

        app.call("setActiveAccount", "{\"accountUid\":\"u2\"}");
        application.clearStartedServices();
        // Under another account the watchdog deactivates the guard instead, starts nothing and
        // does not re-arm.
        app.deliver(app.alarmFor(AscendAlarmReceiver.ACTION_SLEEP_GUARD_WATCHDOG).operation);
        assertFalse(SleepDisciplineState.isActive(context));
        assertNull(application.getNextStartedService());
        assertNull(app.alarmFor(AscendAlarmReceiver.ACTION_SLEEP_GUARD_WATCHDOG));
    }

    @Test
    public void openDeviceAdminSettingsAsksForSleepLockAdmin() throws Exception {
        // Without an active admin this opens the system add-device-admin request for the sleep
        // admin receiver, with the explanation string from resources.
        JSONObject state = app.call("openDeviceAdminSettings", "{}");
        assertFalse(state.getBoolean("sleepDisciplineLockAdminEnabled"));
        Intent opened = application.getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, opened.getAction());
        ComponentName admin = new ComponentName(context, SleepDeviceAdminReceiver.class);
        assertEquals(admin, opened.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(context.getString(R.string.sleep_discipline_device_admin_description),
                opened.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));

        // State reads the admin status live, so it turns true as soon as the admin is active.
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        assertTrue(app.call("getState", "{}").getBoolean("sleepDisciplineLockAdminEnabled"));
    }

    @Test
    public void resetAccountBoundAlarmsClearsEverything() throws Exception {
        long soon = System.currentTimeMillis() + 10_000L;
        // Wake and sleep alarms are armed 10 s ahead and both fired, and the guard is started, so
        // every account-bound piece is live before the reset.
        app.call("scheduleWakeAlarm", "{\"atMillis\":" + soon + ",\"accountUid\":\"u1\"}");
        app.call("scheduleSleepReminder", "{\"atMillis\":" + soon + ",\"stopAtMillis\":" + (soon + 60_000L) + ",\"accountUid\":\"u1\"}");
        app.deliver(app.alarmFor(AscendAlarmReceiver.ACTION_WAKE_ALARM).operation);
        Robolectric.buildService(AscendAlarmService.class, application.getNextStartedService()).create().startCommand(0, 1);
        app.deliver(app.alarmFor(AscendAlarmReceiver.ACTION_SLEEP_REMINDER).operation);
        startGuardNow(0L);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Both notifications checked here must exist before the reset so their removal below means
        // something.
        assertNotNull(shadowOf(notifications).getNotification(7401));
        assertNotNull(shadowOf(notifications).getNotification(7402));

        application.clearStartedServices();
        // Reset must remove every scheduled alarm, zero the stored times, end the guard and the
        // active wake alarm, and stop both services.
        JSONObject state = app.call("resetAccountBoundAlarms", "{}");
        assertTrue(shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertEquals(0L, state.getLong("wakeScheduledAt"));
        assertEquals(0L, state.getLong("sleepScheduledAt"));
        assertFalse(state.getBoolean("sleepDisciplineActive"));
        assertFalse(state.getBoolean("activeWakeAlarm"));
        java.util.Set<String> stopped = new java.util.HashSet<>();
        // Stopped services are drained into a set because the order of the two stops is not
        // checked.
        for (Intent intent = application.getNextStoppedService(); intent != null; intent = application.getNextStoppedService()) {
            stopped.add(intent.getComponent().getClassName());
        }
        assertTrue(stopped.contains(SleepDisciplineService.class.getName()));
        assertTrue(stopped.contains(AscendAlarmService.class.getName()));
        assertNull(shadowOf(notifications).getNotification(7401));
        assertNull(shadowOf(notifications).getNotification(7402));
    }

    @Test
    public void bootRestartsTheActiveGuard() {
        // The guard is made active by writing its state directly, so the start goes only through
        // boot handling.
        SleepDisciplineState.startGuard(context, "d", "warrior", 0L, "u1");
        new AscendAlarmReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertStarted(SleepDisciplineService.class);
    }
}
