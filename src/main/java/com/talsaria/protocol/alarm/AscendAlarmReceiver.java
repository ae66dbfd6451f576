/*
 * Schedules, receives and restores two daily alarms, a wake alarm and a sleep checkmark reminder,
 * along with the sleep guard. The build methods create PendingIntents aimed back at this receiver,
 * and the schedule methods arm them with AlarmManager and save their details through
 * AscendAlarmState. onReceive then routes each broadcast by action: a wake alarm starts
 * AscendAlarmService and re-arms itself for the next day; a sleep reminder posts an ongoing
 * notification, opens SleepReminderActivity and vibrates until a stop alarm at the window's end; a
 * guard start records SleepDisciplineState, starts SleepDisciplineService and begins a 60-second
 * watchdog that re-arms itself while the guard stays active. Reboot, package replacement and
 * exact-alarm permission changes rebuild all three from stored state. Most actions are dropped
 * unless the intent's account uid matches the active account.
 */
package com.talsaria.protocol.alarm;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.talsaria.protocol.MainActivity;
import com.talsaria.protocol.R;
import com.talsaria.protocol.discipline.SleepDisciplineService;
import com.talsaria.protocol.discipline.SleepDisciplineState;

import java.util.Calendar;
import java.util.Locale;

public class AscendAlarmReceiver extends BroadcastReceiver {
    /**
     * Action strings that route broadcasts in onReceive. Any action not matched there,
     * ACTION_WAKE_ALARM included, falls through to the wake alarm branch.
     */
    public static final String ACTION_SLEEP_REMINDER = "com.talsaria.protocol.alarm.SLEEP";
    public static final String ACTION_SLEEP_STOP = "com.talsaria.protocol.alarm.SLEEP_STOP";
    public static final String ACTION_SLEEP_GUARD_START = "com.talsaria.protocol.alarm.SLEEP_GUARD_START";
    public static final String ACTION_SLEEP_GUARD_WATCHDOG = "com.talsaria.protocol.alarm.SLEEP_GUARD_WATCHDOG";
    public static final String ACTION_WAKE_ALARM = "com.talsaria.protocol.alarm.WAKE";
    public static final String ACTION_DISMISS = "com.talsaria.protocol.alarm.DISMISS";

    /**
     * Extra keys shared by the broadcast intents, the activity intents and the service intents, so
     * every hop reads the same names.
     */
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_DATE_KEY = "dateKey";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_PROTOCOL = "protocol";
    public static final String EXTRA_END_AT = "endAtMillis";
    public static final String EXTRA_ACCOUNT_UID = "accountUid";

    /**
     * Android fixes a channel's vibration and importance settings when the channel is first
     * created, so the pattern set in createChannels only takes effect for a channel id that does
     * not exist yet.
     */
    static final String WAKE_CHANNEL_ID = "ascend_wake_alarm";
    static final String SLEEP_CHANNEL_ID = "ascend_sleep_reminder_v2";
    /**
     * Each type has one fixed notification id, so a repeat post replaces the earlier notification
     * and a cancel by id removes it.
     */
    static final int WAKE_NOTIFICATION_ID = 7401;
    static final int SLEEP_NOTIFICATION_ID = 7402;
    /**
     * PendingIntent identity is the request code plus the intent's action and component, not its
     * extras. These fixed codes therefore give each alarm kind a single slot: rebuilding replaces
     * the extras, and cancelling with blank extras still matches.
     */
    static final int WAKE_REQUEST_CODE = 7301;
    static final int SLEEP_REQUEST_CODE = 7302;
    static final int SLEEP_STOP_REQUEST_CODE = 7303;
    static final int SLEEP_GUARD_START_REQUEST_CODE = 7304;
    static final int SLEEP_GUARD_WATCHDOG_REQUEST_CODE = 7305;

    /**
     * 2 h = 7,200,000 ms. A wake time missed by no more than this still rings when the schedule is
     * restored.
     */
    private static final long MISSED_WAKE_GRACE_MS = 2L * 60L * 60L * 1000L;
    /**
     * The watchdog fires once a minute while the guard is active. Each run arms the next.
     */
    private static final long SLEEP_GUARD_WATCHDOG_INTERVAL_MS = 60_000L;
    /**
     * The waveform starts with a 0 ms delay, then alternates vibrate and pause durations. The
     * channel, the notification and the direct looping vibration all use it.
     */
    static final long[] SLEEP_VIBRATION_PATTERN = new long[]{0, 900, 220, 900, 260, 1100, 350, 900, 220, 900, 260, 1300};

    /**
     * Dispatches by action. Every branch returns, so exactly one path runs per broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // AlarmManager alarms do not survive a reboot, and a package update clears them. All three
        // schedules are rebuilt here from saved state, and each rebuild does its own account
        // check.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED.equals(action)) {
            rescheduleStoredWakeAlarm(context);
            rescheduleStoredSleepReminder(context);
            restartActiveSleepGuard(context);
            return;
        }

        // Dismiss is not account-checked, so a dismiss tap always clears the current alarm.
        if (ACTION_DISMISS.equals(action)) {
            dismissAlarm(context, intent);
            return;
        }

        if (ACTION_SLEEP_REMINDER.equals(action)) {
            if (!isIntentForActiveAccount(context, intent)) {
                return;
            }
            showSleepReminder(context, intent);
            return;
        }

        if (ACTION_SLEEP_STOP.equals(action)) {
            if (!isIntentForActiveAccount(context, intent)) {
                return;
            }
            // After stopping, the stored window is rolled past now, which arms tomorrow's reminder
            // at the same clock times.
            stopSleepReminder(context);
            rescheduleStoredSleepReminder(context);
            return;
        }

        if (ACTION_SLEEP_GUARD_START.equals(action)) {
            if (!isIntentForActiveAccount(context, intent)) {
                return;
            }
            // A missing end-time extra reaches startGuard as 0L, and the protocol is normalized
            // before it is stored.
            SleepDisciplineState.startGuard(
                    context,
                    intent.getStringExtra(EXTRA_DATE_KEY),
                    normalizeProtocol(intent.getStringExtra(EXTRA_PROTOCOL)),
                    intent.getLongExtra(EXTRA_END_AT, 0L),
                    intent.getStringExtra(EXTRA_ACCOUNT_UID)
            );
            // The service is started first; the watchdog then restarts it each minute if it has
            // died.
            ContextCompat.startForegroundService(context, new Intent(context, SleepDisciplineService.class));
            scheduleSleepGuardWatchdog(context);
            return;
        }

        if (ACTION_SLEEP_GUARD_WATCHDOG.equals(action)) {
            // restartActiveSleepGuard re-arms the watchdog, which keeps the minute loop going
            // until the guard state is no longer active.
            restartActiveSleepGuard(context);
            return;
        }

        // Any other action is treated as the wake alarm.
        if (!isIntentForActiveAccount(context, intent)) {
            return;
        }
        showWakeAlarm(context, intent);
        // Called after showing, so the next day's alarm is armed even while the current one is
        // still ringing.
        scheduleNextWakeFromIntent(context, intent);
    }

    /**
     * Builds the broadcast that fires the wake alarm. It always uses WAKE_REQUEST_CODE, so only
     * one wake alarm can be pending at a time.
     */
    static PendingIntent buildWakePendingIntent(
            Context context,
            long wakeAtMillis,
            String dateKey,
            String title,
            String body,
            String protocol,
            String accountUid
    ) {
        Intent intent = new Intent(context, AscendAlarmReceiver.class)
                .setAction(ACTION_WAKE_ALARM)
                .putExtra(EXTRA_TYPE, "wakeup")
                .putExtra(EXTRA_DATE_KEY, dateKey)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_BODY, body)
                .putExtra(EXTRA_PROTOCOL, normalizeProtocol(protocol))
                .putExtra(EXTRA_ACCOUNT_UID, safeUid(accountUid));
        return PendingIntent.getBroadcast(
                context,
                WAKE_REQUEST_CODE,
                intent,
                pendingFlags()
        );
    }

    /**
     * Builds the activity intent handed to AlarmClockInfo, which the system opens when the user
     * taps the scheduled alarm clock. It has its own request code, separate from the broadcast
     * codes.
     */
    static PendingIntent buildWakeShowPendingIntent(
            Context context,
            String dateKey,
            String title,
            String body,
            String protocol,
            String accountUid
    ) {
        Intent intent = new Intent(context, AscendAlarmActivity.class)
                .putExtra(EXTRA_TYPE, "wakeup")
                .putExtra(EXTRA_DATE_KEY, dateKey)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_BODY, body)
                .putExtra(EXTRA_PROTOCOL, normalizeProtocol(protocol))
                .putExtra(EXTRA_ACCOUNT_UID, safeUid(accountUid));
        return PendingIntent.getActivity(
                context,
                7331,
                intent,
                pendingFlags()
        );
    }

    /**
     * Builds the broadcast for the sleep reminder. It carries the window end so the reminder
     * screen knows when the checkmark window closes.
     */
    static PendingIntent buildSleepPendingIntent(
            Context context,
            long atMillis,
            String dateKey,
            String title,
            String body,
            String protocol,
            long endAtMillis,
            String accountUid
    ) {
        Intent intent = new Intent(context, AscendAlarmReceiver.class)
                .setAction(ACTION_SLEEP_REMINDER)
                .putExtra(EXTRA_TYPE, "sleep")
                .putExtra(EXTRA_DATE_KEY, dateKey)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_BODY, body)
                .putExtra(EXTRA_PROTOCOL, normalizeProtocol(protocol))
                .putExtra(EXTRA_END_AT, endAtMillis)
                .putExtra(EXTRA_ACCOUNT_UID, safeUid(accountUid));
        return PendingIntent.getBroadcast(
                context,
                SLEEP_REQUEST_CODE,
                intent,
                pendingFlags()
        );
    }

    /**
     * Builds the SleepReminderActivity intent, used as the notification's full-screen and content
     * intent, for the immediate launch, and as the AlarmClockInfo show intent.
     */
    static PendingIntent buildSleepReminderShowPendingIntent(
            Context context,
            String dateKey,
            String title,
            String body,
            String protocol,
            long endAtMillis,
            String accountUid
    ) {
        Intent intent = new Intent(context, SleepReminderActivity.class)
                .putExtra(EXTRA_TYPE, "sleep")
                .putExtra(EXTRA_DATE_KEY, dateKey)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_BODY, body)
                .putExtra(EXTRA_PROTOCOL, normalizeProtocol(protocol))
                .putExtra(EXTRA_END_AT, endAtMillis)
                .putExtra(EXTRA_ACCOUNT_UID, safeUid(accountUid));
        return PendingIntent.getActivity(
                context,
                7332,
                intent,
                pendingFlags()
        );
    }

    /**
     * The stop broadcast carries only the account uid, which onReceive checks before stopping and
     * re-arming.
     */
    static PendingIntent buildSleepStopPendingIntent(Context context, String accountUid) {
        Intent intent = new Intent(context, AscendAlarmReceiver.class)
                .setAction(ACTION_SLEEP_STOP)
                .putExtra(EXTRA_TYPE, "sleep")
                .putExtra(EXTRA_ACCOUNT_UID, safeUid(accountUid));
        return PendingIntent.getBroadcast(
                context,
                SLEEP_STOP_REQUEST_CODE,
                intent,
                pendingFlags()
        );
    }

    /**
     * Fires ACTION_SLEEP_GUARD_START, whose extras onReceive passes straight to
     * SleepDisciplineState.startGuard.
     */
    static PendingIntent buildSleepGuardStartPendingIntent(
            Context context,
            String dateKey,
            String protocol,
            long endAtMillis,
            String accountUid
    ) {
        Intent intent = new Intent(context, AscendAlarmReceiver.class)
                .setAction(ACTION_SLEEP_GUARD_START)
                .putExtra(EXTRA_TYPE, "sleep")
                .putExtra(EXTRA_DATE_KEY, dateKey)
                .putExtra(EXTRA_PROTOCOL, normalizeProtocol(protocol))
                .putExtra(EXTRA_END_AT, endAtMillis)
                .putExtra(EXTRA_ACCOUNT_UID, safeUid(accountUid));
        return PendingIntent.getBroadcast(
                context,
                SLEEP_GUARD_START_REQUEST_CODE,
                intent,
                pendingFlags()
        );
    }

    /**
     * Opens MainActivity in a new task, clearing activities above any existing instance.
     */
    static PendingIntent buildSleepGuardShowPendingIntent(
            Context context,
            String dateKey,
            String protocol,
            String accountUid
    ) {
        Intent intent = new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(EXTRA_TYPE, "sleep")
                .putExtra(EXTRA_DATE_KEY, dateKey)
                .putExtra(EXTRA_PROTOCOL, normalizeProtocol(protocol))
                .putExtra(EXTRA_ACCOUNT_UID, safeUid(accountUid));
        return PendingIntent.getActivity(
                context,
                7334,
                intent,
                pendingFlags()
        );
    }

    /**
     * Has no extras, so every build returns the same identity, and scheduling again replaces the
     * pending watchdog rather than adding one.
     */
    static PendingIntent buildSleepGuardWatchdogPendingIntent(Context context) {
        Intent intent = new Intent(context, AscendAlarmReceiver.class)
                .setAction(ACTION_SLEEP_GUARD_WATCHDOG);
        return PendingIntent.getBroadcast(
                context,
                SLEEP_GUARD_WATCHDOG_REQUEST_CODE,
                intent,
                pendingFlags()
        );
    }

    /**
     * Any type other than "sleep", including null, gets 7311. For example, "sleep" maps to 7312
     * and "wakeup" to 7311.
     */
    static PendingIntent buildDismissPendingIntent(Context context, String type, String dateKey) {
        Intent intent = new Intent(context, AscendAlarmReceiver.class)
                .setAction(ACTION_DISMISS)
                .putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_DATE_KEY, dateKey);
        // Separate request codes keep the wake and sleep dismiss intents from replacing each other.
        int requestCode = "sleep".equals(type)
                ? 7312
                : 7311;
        return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                pendingFlags()
        );
    }

    /**
     * Safe to call before every post: creating a channel that already exists leaves its
     * user-visible settings alone. Below Android O there are no channels, so it returns at once.
     */
    static void createChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }

        // Public lockscreen visibility lets the wake alarm content show on a locked screen.
        NotificationChannel wakeChannel = new NotificationChannel(
                WAKE_CHANNEL_ID,
                "Wake Alarm",
                NotificationManager.IMPORTANCE_HIGH
        );
        wakeChannel.setDescription("Persistent Ascend wake-up alarm");
        wakeChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        wakeChannel.enableVibration(true);

        NotificationChannel sleepChannel = new NotificationChannel(
                SLEEP_CHANNEL_ID,
                "Sleep Reminder",
                NotificationManager.IMPORTANCE_HIGH
        );
        sleepChannel.setDescription("Ascend sleep protocol reminder");
        sleepChannel.enableVibration(true);
        sleepChannel.setVibrationPattern(SLEEP_VIBRATION_PATTERN);

        manager.createNotificationChannel(wakeChannel);
        manager.createNotificationChannel(sleepChannel);
    }

    /**
     * The wake alarm itself runs in AscendAlarmService as a foreground service. This copies the
     * extras across and normalizes the protocol on the way.
     */
    private void showWakeAlarm(Context context, Intent intent) {
        createChannels(context);
        ContextCompat.startForegroundService(
                context,
                new Intent(context, AscendAlarmService.class)
                        .putExtra(EXTRA_TYPE, "wakeup")
                        .putExtra(EXTRA_DATE_KEY, intent.getStringExtra(EXTRA_DATE_KEY))
                        .putExtra(EXTRA_TITLE, intent.getStringExtra(EXTRA_TITLE))
                        .putExtra(EXTRA_BODY, intent.getStringExtra(EXTRA_BODY))
                        .putExtra(EXTRA_PROTOCOL, normalizeProtocol(intent.getStringExtra(EXTRA_PROTOCOL)))
                        .putExtra(EXTRA_ACCOUNT_UID, intent.getStringExtra(EXTRA_ACCOUNT_UID))
        );
    }

    private void showSleepReminder(Context context, Intent intent) {
        createChannels(context);
        String protocol = normalizeProtocol(intent.getStringExtra(EXTRA_PROTOCOL));
        String title = intent.getStringExtra(EXTRA_TITLE);
        String body = intent.getStringExtra(EXTRA_BODY);
        long endAtMillis = intent.getLongExtra(EXTRA_END_AT, 0L);
        // Empty or missing text falls back to defaults. For example, a null protocol normalizes to
        // "warrior", giving the title "Warrior Sleep Checkmark Reminder".
        if (title == null || title.isEmpty()) {
            title = protocolName(protocol) + " Sleep Checkmark Reminder";
        }
        if (body == null || body.isEmpty()) {
            body = "Sleep checkmark reminder is active. Open Ascend and tap the Sleep Protocol checkmark.";
        }

        PendingIntent showIntent = buildSleepReminderShowPendingIntent(
                context,
                intent.getStringExtra(EXTRA_DATE_KEY),
                title,
                body,
                protocol,
                endAtMillis,
                intent.getStringExtra(EXTRA_ACCOUNT_UID)
        );

        // Ongoing and not auto-cancelling, so the notification stays until stopSleepReminder
        // cancels SLEEP_NOTIFICATION_ID.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, SLEEP_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_alarm)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(
                        body + "\n\nThis vibration is the Sleep Checkmark Reminder. It stops when you tap the Sleep Protocol checkmark or when the checkmark window closes."
                ))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOngoing(true)
                .setAutoCancel(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setColor(accentColor(protocol))
                .setColorized(true)
                .setSubText(protocolName(protocol) + " Protocol")
                .setVibrate(SLEEP_VIBRATION_PATTERN)
                .setFullScreenIntent(showIntent, true)
                .setContentIntent(showIntent);

        try {
            NotificationManagerCompat.from(context).notify(SLEEP_NOTIFICATION_ID, builder.build());
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS may be denied; the full-screen activity below is the fallback.
        }

        // Open the reminder screen right away.
        boolean fullScreenLaunched = false;
        try {
            // Sending the pending intent opens the reminder screen now, whether or not the system
            // honours the full-screen intent.
            showIntent.send();
            fullScreenLaunched = true;
        } catch (PendingIntent.CanceledException | RuntimeException ignored) {
            // Fall through to direct activity start.
        }
        if (!fullScreenLaunched) {
            // The direct start rebuilds the same extras with the resolved title, body and
            // protocol, so the screen shows the defaults if they were applied.
            Intent activityIntent = new Intent(context, SleepReminderActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra(EXTRA_TYPE, "sleep")
                    .putExtra(EXTRA_DATE_KEY, intent.getStringExtra(EXTRA_DATE_KEY))
                    .putExtra(EXTRA_TITLE, title)
                    .putExtra(EXTRA_BODY, body)
                    .putExtra(EXTRA_PROTOCOL, protocol)
                    .putExtra(EXTRA_END_AT, endAtMillis)
                    .putExtra(EXTRA_ACCOUNT_UID, intent.getStringExtra(EXTRA_ACCOUNT_UID));
            try {
                context.startActivity(activityIntent);
            } catch (RuntimeException ignored) {
                // Notification + vibration remain as the fallback.
            }
        }

        // Runs last and loops from index 0 with no end, stopping only when stopSleepReminder
        // cancels the vibrator.
        vibrateSleepReminder(context);
    }

    private void dismissAlarm(Context context, Intent intent) {
        // A missing type counts as "wakeup", so an extra-less dismiss clears the wake alarm.
        String type = intent.getStringExtra(EXTRA_TYPE);
        if (type == null || type.isEmpty()) {
            type = "wakeup";
        }
        String dateKey = intent.getStringExtra(EXTRA_DATE_KEY);
        // An absent date key is recorded as an empty string, so recordDismissed never receives
        // null.
        AscendAlarmState.recordDismissed(
                context,
                type,
                dateKey == null ? "" : dateKey
        );
        if ("wakeup".equals(type)) {
            AscendAlarmState.setActiveWakeAlarm(context, false, "");
        } else if ("sleep".equals(type)) {
            stopSleepReminder(context);
        }
        // The alarm service is stopped and both notifications are cancelled whichever type was
        // dismissed.
        context.stopService(new Intent(context, AscendAlarmService.class));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(WAKE_NOTIFICATION_ID);
            manager.cancel(SLEEP_NOTIFICATION_ID);
        }
    }

    /**
     * Blank extras are enough to cancel, because PendingIntent matching ignores extras. Any type
     * other than "sleep", null included, cancels the wake alarm; the type is still passed as-is to
     * clearScheduled.
     */
    static void cancelScheduled(Context context, String type) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) {
            return;
        }

        if ("sleep".equals(type)) {
            // The sleep branch cancels the reminder, the stop alarm, the guard start and the
            // watchdog, then silences any live reminder and stops the guard service.
            manager.cancel(buildSleepPendingIntent(context, 0L, "", "", "", "", 0L, ""));
            manager.cancel(buildSleepStopPendingIntent(context, ""));
            manager.cancel(buildSleepGuardStartPendingIntent(context, "", "", 0L, ""));
            cancelSleepGuardWatchdog(context);
            stopSleepReminder(context);
            context.stopService(new Intent(context, SleepDisciplineService.class));
        } else {
            manager.cancel(buildWakePendingIntent(context, 0L, "", "", "", "", ""));
        }
        AscendAlarmState.clearScheduled(context, type);
    }

    /**
     * Arms a single watchdog 60 s ahead. When the guard is inactive it cancels any pending
     * watchdog instead, which ends the loop.
     */
    public static void scheduleSleepGuardWatchdog(Context context) {
        if (!SleepDisciplineState.isActive(context)) {
            cancelSleepGuardWatchdog(context);
            return;
        }

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) {
            return;
        }
        PendingIntent pendingIntent = buildSleepGuardWatchdogPendingIntent(context);
        long triggerAtMillis = System.currentTimeMillis() + SLEEP_GUARD_WATCHDOG_INTERVAL_MS;
        try {
            // Uses an exact alarm when permitted, otherwise an inexact one that may fire late
            // while the device dozes. If both throw SecurityException, nothing is armed and the
            // loop stops until another path schedules it.
            if (canScheduleExactWakeAlarm(manager)) {
                manager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAtMillis,
                        pendingIntent
                );
            } else {
                manager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAtMillis,
                        pendingIntent
                );
            }
        } catch (SecurityException ignored) {
        }
    }

    public static void cancelSleepGuardWatchdog(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) {
            return;
        }
        manager.cancel(buildSleepGuardWatchdogPendingIntent(context));
    }

    /**
     * A time of zero or less means no wake alarm is stored. For example, a stored 07:00 restored
     * at 08:30 is 90 min late, within the 2 h grace, so it rings now and is re-armed for 07:00
     * tomorrow; restored at 10:00 it is only re-armed.
     */
    static void rescheduleStoredWakeAlarm(Context context) {
        long wakeAtMillis = AscendAlarmState.getWakeAtMillis(context);
        if (wakeAtMillis <= 0L) {
            return;
        }

        long now = System.currentTimeMillis();
        String title = AscendAlarmState.getWakeTitle(context);
        String body = AscendAlarmState.getWakeBody(context);
        String protocol = normalizeProtocol(AscendAlarmState.getWakeProtocol(context));
        String accountUid = AscendAlarmState.getWakeAccountUid(context);
        // Stored alarms that belong to another account are cleared rather than restored.
        if (!AscendAlarmState.isForActiveAccount(context, accountUid)) {
            AscendAlarmState.clearScheduled(context, "wakeup");
            return;
        }
        if (wakeAtMillis <= now) {
            if (now - wakeAtMillis <= MISSED_WAKE_GRACE_MS) {
                Intent intent = new Intent(context, AscendAlarmReceiver.class)
                        .setAction(ACTION_WAKE_ALARM)
                        .putExtra(EXTRA_TYPE, "wakeup")
                        .putExtra(EXTRA_DATE_KEY, AscendAlarmState.getWakeDateKey(context))
                        .putExtra(EXTRA_TITLE, title)
                        .putExtra(EXTRA_BODY, body)
                        .putExtra(EXTRA_PROTOCOL, protocol)
                        .putExtra(EXTRA_ACCOUNT_UID, accountUid);
                // showWakeAlarm is an instance method, so this static path creates a receiver
                // instance to call it.
                new AscendAlarmReceiver().showWakeAlarm(context, intent);
            }
            // Even after the grace window the time is still rolled forward, keeping the same clock
            // time on a later day.
            wakeAtMillis = rollForwardDaily(wakeAtMillis, now);
        }

        scheduleWakeAt(
                context,
                wakeAtMillis,
                dateKeyFor(wakeAtMillis),
                title,
                body,
                protocol,
                accountUid
        );
    }

    /**
     * Both the start and the checkmark end must be stored; either one at zero skips restoring.
     */
    static void rescheduleStoredSleepReminder(Context context) {
        long sleepAtMillis = AscendAlarmState.getSleepAtMillis(context);
        long endAtMillis = AscendAlarmState.getSleepCheckmarkAtMillis(context);
        if (sleepAtMillis <= 0L || endAtMillis <= 0L) {
            return;
        }

        String title = AscendAlarmState.getSleepTitle(context);
        String body = AscendAlarmState.getSleepBody(context);
        String protocol = normalizeProtocol(AscendAlarmState.getSleepProtocol(context));
        String accountUid = AscendAlarmState.getSleepAccountUid(context);
        if (!AscendAlarmState.isForActiveAccount(context, accountUid)) {
            AscendAlarmState.clearScheduled(context, "sleep");
            return;
        }

        // Start and end move forward by the same number of days, which keeps the window length.
        // For example, 22:00–23:00 yesterday, restored at 12:00, becomes 22:00–23:00 today.
        long[] rolled = rollSleepWindowForward(sleepAtMillis, endAtMillis, System.currentTimeMillis());
        sleepAtMillis = rolled[0];
        endAtMillis = rolled[1];
        scheduleSleepReminderAt(
                context,
                sleepAtMillis,
                endAtMillis,
                dateKeyFor(endAtMillis),
                title,
                body,
                protocol,
                accountUid
        );
    }

    /**
     * Keeps the stored clock time and moves it to the next future day. With nothing stored, the
     * base is now, which the loop always pushes one day ahead.
     */
    private static void scheduleNextWakeFromIntent(Context context, Intent intent) {
        long existing = AscendAlarmState.getWakeAtMillis(context);
        long wakeAtMillis = rollForwardDaily(
                existing > 0L ? existing : System.currentTimeMillis(),
                System.currentTimeMillis()
        );
        scheduleWakeAt(
                context,
                wakeAtMillis,
                dateKeyFor(wakeAtMillis),
                intent.getStringExtra(EXTRA_TITLE),
                intent.getStringExtra(EXTRA_BODY),
                normalizeProtocol(intent.getStringExtra(EXTRA_PROTOCOL)),
                intent.getStringExtra(EXTRA_ACCOUNT_UID)
        );
    }

    /**
     * Returns without arming or saving when exact alarms are not allowed, so saved state keeps the
     * previous schedule.
     */
    private static void scheduleWakeAt(
            Context context,
            long wakeAtMillis,
            String dateKey,
            String title,
            String body,
            String protocol,
            String accountUid
    ) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null || !canScheduleExactWakeAlarm(manager)) {
            return;
        }

        PendingIntent pendingIntent = buildWakePendingIntent(context, wakeAtMillis, dateKey, title, body, protocol, accountUid);
        PendingIntent showIntent = buildWakeShowPendingIntent(context, dateKey, title, body, protocol, accountUid);
        try {
            // setAlarmClock fires exactly, even in idle, and shows the alarm to the system. State
            // is saved only after this call succeeds.
            manager.setAlarmClock(
                    new AlarmManager.AlarmClockInfo(wakeAtMillis, showIntent),
                    pendingIntent
            );
            AscendAlarmState.saveWakeScheduled(
                    context,
                    wakeAtMillis,
                    timeLabelFor(wakeAtMillis),
                    dateKey,
                    title,
                    body,
                    protocol,
                    accountUid
            );
        } catch (SecurityException ignored) {
            // If alarms are not allowed, the clock simply does not fire.
        }
    }

    /**
     * Arms the reminder at atMillis and a stop broadcast at endAtMillis. Unlike the wake path
     * there is no permission pre-check; a SecurityException here skips both the stop alarm and the
     * save.
     */
    private static void scheduleSleepReminderAt(
            Context context,
            long atMillis,
            long endAtMillis,
            String dateKey,
            String title,
            String body,
            String protocol,
            String accountUid
    ) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) {
            return;
        }

        PendingIntent pendingIntent = buildSleepPendingIntent(
                context,
                atMillis,
                dateKey,
                title,
                body,
                protocol,
                endAtMillis,
                accountUid
        );
        PendingIntent showIntent = buildSleepReminderShowPendingIntent(
                context,
                dateKey,
                title,
                body,
                protocol,
                endAtMillis,
                accountUid
        );
        PendingIntent stopIntent = buildSleepStopPendingIntent(context, accountUid);
        try {
            manager.setAlarmClock(
                    new AlarmManager.AlarmClockInfo(atMillis, showIntent),
                    pendingIntent
            );
            // The stop alarm is only set when the window has a positive length, so an end at or
            // before the start leaves the reminder running until it is dismissed or cancelled.
            if (endAtMillis > atMillis) {
                if (canScheduleExactWakeAlarm(manager)) {
                    manager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            endAtMillis,
                            stopIntent
                    );
                } else {
                    manager.setAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            endAtMillis,
                            stopIntent
                    );
                }
            }
            AscendAlarmState.saveSleepScheduled(
                    context,
                    atMillis,
                    endAtMillis,
                    timeLabelFor(atMillis),
                    dateKey,
                    title,
                    body,
                    protocol,
                    accountUid
            );
        } catch (SecurityException ignored) {
            // Sleep reminder is best-effort if exact alarms are unavailable.
        }
    }

    /**
     * Guard state left over from another account is stopped and its watchdog cancelled instead of
     * restarted.
     */
    private static void restartActiveSleepGuard(Context context) {
        if (!SleepDisciplineState.isActive(context)) {
            cancelSleepGuardWatchdog(context);
            return;
        }
        if (!AscendAlarmState.isForActiveAccount(context, SleepDisciplineState.getAccountUid(context))) {
            SleepDisciplineState.stopGuard(context);
            cancelSleepGuardWatchdog(context);
            return;
        }
        // When the service start throws, the watchdog is still re-armed, so the restart is retried
        // a minute later.
        try {
            ContextCompat.startForegroundService(context, new Intent(context, SleepDisciplineService.class));
            scheduleSleepGuardWatchdog(context);
        } catch (RuntimeException ignored) {
            // Retry on the next watchdog run.
            scheduleSleepGuardWatchdog(context);
        }
    }

    /**
     * Adds whole calendar days, which keeps the local clock time across daylight-saving changes.
     * The 30 s margin also skips a time that is almost due. For example, 07:00 with now at
     * 06:59:45 is within 07:00:15, so it moves to tomorrow.
     */
    private static long rollForwardDaily(long atMillis, long now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(atMillis);
        while (calendar.getTimeInMillis() <= now + 30_000L) {
            calendar.add(Calendar.DATE, 1);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * The loop tests only the start, so a window that is in progress but whose start has passed is
     * still moved to the next day.
     */
    private static long[] rollSleepWindowForward(long startAtMillis, long endAtMillis, long now) {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        start.setTimeInMillis(startAtMillis);
        end.setTimeInMillis(endAtMillis);
        while (start.getTimeInMillis() <= now + 30_000L) {
            start.add(Calendar.DATE, 1);
            end.add(Calendar.DATE, 1);
        }
        return new long[]{start.getTimeInMillis(), end.getTimeInMillis()};
    }

    /**
     * Formats the local date as zero-padded year-month-day. Calendar months start at 0, hence the
     * +1; for example, March 5 gives "…-03-05".
     */
    private static String dateKeyFor(long atMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(atMillis);
        return String.format(Locale.US, "%04d-%02d-%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Calendar.HOUR runs from 0 to 11, and 0 becomes 12. For example, 13:05 gives "01:05 PM" and
     * 00:30 gives "12:30 AM".
     */
    private static String timeLabelFor(long atMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(atMillis);
        int hour = calendar.get(Calendar.HOUR);
        if (hour == 0) {
            hour = 12;
        }
        return String.format(Locale.US, "%02d:%02d %s",
                hour,
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
    }

    /**
     * Before Android 12 exact alarms need no special access, so the answer is true without asking
     * the manager.
     */
    static boolean canScheduleExactWakeAlarm(AlarmManager manager) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || manager.canScheduleExactAlarms();
    }

    /**
     * A null intent, or a uid that does not match, means the broadcast is ignored.
     */
    static boolean isIntentForActiveAccount(Context context, Intent intent) {
        if (intent == null) {
            return false;
        }
        return AscendAlarmState.isForActiveAccount(
                context,
                intent.getStringExtra(EXTRA_ACCOUNT_UID)
        );
    }

    /**
     * Null becomes an empty string and surrounding whitespace is removed, so stored and compared
     * uids are consistent.
     */
    static String safeUid(String uid) {
        return uid == null ? "" : uid.trim();
    }

    /**
     * Only the exact lowercase "valkyrie" is kept. Null, "Valkyrie" or any other value becomes
     * "warrior".
     */
    static String normalizeProtocol(String protocol) {
        return "valkyrie".equals(protocol)
                ? "valkyrie"
                : "warrior";
    }

    /**
     * Display name for the normalized protocol, so unknown values show as "Warrior".
     */
    static String protocolName(String protocol) {
        return "valkyrie".equals(normalizeProtocol(protocol))
                ? "Valkyrie"
                : "Warrior";
    }

    /**
     * Accent colour for notifications, with one value for "valkyrie" and another for every other
     * input.
     */
    static int accentColor(String protocol) {
        return "valkyrie".equals(normalizeProtocol(protocol))
                ? Color.rgb(0xD9, 0x46, 0xEF)
                : Color.rgb(0xF5, 0x9E, 0x0B);
    }

    /**
     * A darker pair chosen by the same normalized-protocol test as accentColor.
     */
    static int dimAccentColor(String protocol) {
        return "valkyrie".equals(normalizeProtocol(protocol))
                ? Color.rgb(0x58, 0x1C, 0x87)
                : Color.rgb(0x78, 0x35, 0x0F);
    }

    /**
     * Repeat index 0 loops the whole pattern. On Android O and later, alarm-usage attributes go
     * with the waveform.
     */
    private void vibrateSleepReminder(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            vibrator.vibrate(VibrationEffect.createWaveform(SLEEP_VIBRATION_PATTERN, 0), attrs);
        } else {
            vibrator.vibrate(SLEEP_VIBRATION_PATTERN, 0);
        }
    }

    /**
     * Shared by stop, dismiss and cancel. It cancels the app's vibration, closes any open reminder
     * screen and removes the sleep notification, and leaves schedules untouched.
     */
    static void stopSleepReminder(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.cancel();
        }
        SleepReminderActivity.finishActiveReminder();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(SLEEP_NOTIFICATION_ID);
        }
    }

    /**
     * Android 12 and later require a mutability flag. FLAG_UPDATE_CURRENT makes a rebuilt intent
     * replace the extras of the existing one with the same identity.
     */
    static int pendingFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
