/*
 * Runs as a foreground service that polls the app in front every five seconds while the sleep
 * guard stored in SleepDisciplineState is active, and raises prompts when that app should not be
 * in use. A main-thread Handler drives monitorRunnable, which calls evaluateGuard, and
 * onStartCommand also calls it once directly. evaluateGuard first stops the service when the guard
 * is inactive, when AscendAlarmState.isForActiveAccount rejects the stored account uid, or when
 * the end time has passed. It then reads the foreground package from usage events and filters out
 * this app and system packages. Finally it picks a prompt mode from the stored check times and
 * acknowledgement count, and showPrompt posts a full-screen alarm notification and also launches
 * SleepDisciplineActivity directly.
 */
package com.talsaria.protocol.discipline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.talsaria.protocol.R;
import com.talsaria.protocol.alarm.AscendAlarmReceiver;
import com.talsaria.protocol.alarm.AscendAlarmState;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SleepDisciplineService extends Service {
    private static final int NOTIFICATION_ID = 7501;
    private static final int PROMPT_NOTIFICATION_ID = 7502;
    private static final String MONITOR_CHANNEL_ID = "ascend_sleep_guard_monitor";
    /**
     * Current alert channel id. createChannel deletes the older ids listed below so only this
     * alert channel remains in the app's notification settings.
     */
    private static final String ALERT_CHANNEL_ID = "ascend_sleep_guard_fullscreen_alerts_v6";
    private static final String[] LEGACY_ALERT_CHANNEL_IDS = new String[]{
            "ascend_sleep_guard_fullscreen_alerts_v4",
            "ascend_sleep_guard_fullscreen_alerts_v5"
    };
    /**
     * Android reads the first value as the delay before vibrating, then on and off durations
     * alternate: buzzes of 900, 900 and 1200 ms, separated by 250 and 350 ms pauses, then a final
     * 500 ms pause.
     */
    private static final long[] ALERT_VIBRATION_PATTERN = new long[]{0L, 900L, 250L, 900L, 350L, 1200L, 500L};
    /**
     * Polling period of monitorRunnable. A blocked app is detected again on each tick, so its
     * prompt repeats at this rate.
     */
    private static final long MONITOR_INTERVAL_MS = 5000L;
    private static final long USAGE_LOOKBACK_MS = 120000L;

    /**
     * Exact package names that isBlockedPackage checks first, before the browser query and the
     * name and label substring tests.
     */
    private static final Set<String> SOFT_BLOCKED_PACKAGES = new HashSet<>(Arrays.asList(
            "com.instagram.android",
            "com.google.android.youtube",
            "com.google.android.youtube.tv",
            "com.google.android.apps.youtube.music",
            "com.zhiliaoapp.musically",
            "com.ss.android.ugc.trill",
            "com.facebook.katana",
            "com.facebook.lite",
            "com.android.chrome",
            "com.chrome.beta",
            "com.chrome.dev",
            "com.chrome.canary",
            "org.mozilla.firefox",
            "org.mozilla.firefox_beta",
            "com.microsoft.emmx",
            "com.brave.browser",
            "com.opera.browser",
            "com.opera.mini.native",
            "com.opera.gx",
            "com.duckduckgo.mobile.android",
            "com.sec.android.app.sbrowser",
            "com.android.browser",
            "com.vivo.browser",
            "com.heytap.browser",
            "com.nearme.browser",
            "com.coloros.browser",
            "com.realme.browser",
            "com.oppo.browser",
            "com.mi.globalbrowser",
            "com.miui.browser",
            "com.huawei.browser",
            "com.kiwibrowser.browser",
            "com.ecosia.android",
            "com.vivaldi.browser",
            "org.torproject.torbrowser",
            "mobi.mgeek.TunnyBrowser",
            "com.cloudmosa.puffinFree",
            "com.transsion.phoenix",
            "com.aloha.browser",
            "com.yandex.browser",
            "com.uc.browser.en"
    ));

    /**
     * Bound to the main looper, so every evaluateGuard call runs on the main thread and the fields
     * below are touched from that thread only.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Filled on first use by getInstalledBrowserPackages and kept for the life of this service
     * instance, so browsers installed later are caught only by the substring tests.
     */
    private Set<String> installedBrowserPackages;
    // The app found in front by the last usage query and when that query ended, carried to the next.
    private String lastForegroundPackage = "";
    /**
     * Starts at Long.MAX_VALUE so the first query's Math.min falls back to end minus
     * USAGE_LOOKBACK_MS.
     */
    private long lastUsageQueryAt = Long.MAX_VALUE;

    /**
     * Reposts itself after every evaluation, even when evaluateGuard returns early or calls
     * stopSelf. The loop ends when onDestroy clears the handler.
     */
    private final Runnable monitorRunnable = new Runnable() {
        @Override
        public void run() {
            evaluateGuard();
            handler.postDelayed(this, MONITOR_INTERVAL_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
        // Promotes the service with the low-priority monitor notification. On Android O and later
        // the channel must already exist, which is why createChannel runs first.
        startForeground(NOTIFICATION_ID, buildMonitorNotification());
        // Asks AscendAlarmReceiver to schedule its sleep guard watchdog as the service starts.
        AscendAlarmReceiver.scheduleSleepGuardWatchdog(this);
        // Runs the first evaluation right away; the runnable then keeps rescheduling itself.
        handler.post(monitorRunnable);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request re-arms the watchdog and evaluates once immediately, on top of the
        // running loop.
        AscendAlarmReceiver.scheduleSleepGuardWatchdog(this);
        evaluateGuard();
        // START_STICKY asks the system to recreate the service after it is killed, without
        // redelivering the original intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Stops the monitor loop and drops any pending posts before teardown.
        handler.removeCallbacksAndMessages(null);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(PROMPT_NOTIFICATION_ID);
        }
        // While the guard is still marked active the watchdog stays scheduled; once inactive it is
        // cancelled.
        if (SleepDisciplineState.isActive(this)) {
            AscendAlarmReceiver.scheduleSleepGuardWatchdog(this);
        } else {
            AscendAlarmReceiver.cancelSleepGuardWatchdog(this);
        }
        super.onDestroy();
    }

    /**
     * Decides on each tick whether to stop, stay quiet or prompt. With the values startGuard
     * writes at time T, nextCheckAt is T+5 min and strictCheckAt is T+60 min. At T+6 min in a
     * non-blocked app the soft branch fires and moves nextCheckAt to T+11 min. At T+61 min strict
     * mode begins and, with no acknowledgement yet, the activation prompt is shown.
     */
    private void evaluateGuard() {
        // Each of the three exits below cancels the watchdog before stopSelf, so none leaves it
        // scheduled.
        if (!SleepDisciplineState.isActive(this)) {
            AscendAlarmReceiver.cancelSleepGuardWatchdog(this);
            stopSelf();
            return;
        }
        // An account mismatch also clears all stored guard state, not just this service.
        if (!AscendAlarmState.isForActiveAccount(this, SleepDisciplineState.getAccountUid(this))) {
            SleepDisciplineState.stopGuard(this);
            AscendAlarmReceiver.cancelSleepGuardWatchdog(this);
            stopSelf();
            return;
        }
        long now = System.currentTimeMillis();
        long guardEndsAt = SleepDisciplineState.getEndAt(this);
        // An end time of 0 is treated as no end, so only a positive stored time can expire the
        // guard.
        if (guardEndsAt > 0L && now >= guardEndsAt) {
            SleepDisciplineState.stopGuard(this);
            AscendAlarmReceiver.cancelSleepGuardWatchdog(this);
            stopSelf();
            return;
        }

        // When the screen is not interactive the usage query is skipped and the empty result ends
        // the tick, so nothing is recorded while the device is off.
        String foreground = isDeviceInteractive() ? getRecentForegroundPackage() : "";
        // This app and the packages shouldIgnorePackage matches end the tick before
        // recordActivity, so time there neither counts as activity nor triggers a prompt.
        if (foreground == null || foreground.isEmpty()
                || getPackageName().equals(foreground)
                || shouldIgnorePackage(foreground)) {
            return;
        }

        SleepDisciplineState.recordActivity(this, now);
        long strictAt = SleepDisciplineState.getStrictCheckAt(this);
        // A missing strict time reads as 0 and counts as strict immediately.
        boolean strictMode = strictAt <= 0L || now >= strictAt;
        boolean blocked = isBlockedPackage(foreground);
        String protocol = SleepDisciplineState.getProtocol(this);

        // This is checked before the blocked test, so the first strict tick shows the activation
        // prompt even when a blocked app is in front. markStrictActivated lifts the acknowledged
        // count to at least 1, so this branch fires once until startGuard resets the count.
        if (strictMode && SleepDisciplineState.getAcknowledgedCount(this) <= 0) {
            SleepDisciplineState.markStrictActivated(this);
            showPrompt("strict_activation", protocol, foreground);
            return;
        }

        // A blocked app prompts on every tick it stays in front; nextCheckAt is neither consulted
        // nor moved.
        if (blocked) {
            showPrompt(strictMode ? "strict_lock" : "blocked_app", protocol, foreground);
            return;
        }

        // Other apps are prompted only once the stored next check time has passed; a missing value
        // reads as 0 and is always due.
        long nextCheckAt = SleepDisciplineState.getNextCheckAt(this);
        if (now >= nextCheckAt) {
            if (strictMode) {
                // Strict mode re-prompts after 30 seconds of continued use, soft mode after 5
                // minutes.
                SleepDisciplineState.postponeRelock(this);
                showPrompt("strict_lock", protocol, foreground);
            } else {
                SleepDisciplineState.postponeSoftGuard(this);
                showPrompt("soft", protocol, foreground);
            }
        }
    }

    /**
     * Builds the text from mode, then both posts a full-screen notification and starts
     * SleepDisciplineActivity directly. This lets the activity appear even if the notification is
     * not shown.
     */
    private void showPrompt(String mode, String protocol, String detectedPackage) {
        // Defaults used for any unmatched mode; strict_lock and strict_activation keep the default
        // body.
        String title = "Sleep Guard warning";
        String body = "Ascend detected phone use past your sleep discipline window.";
        if ("strict_lock".equals(mode)) {
            title = "Phone locking";
        } else if ("strict_activation".equals(mode)) {
            title = "Strict mode activated";
        } else if ("blocked_app".equals(mode)) {
            title = "Distraction detected";
            body = "A blocked app is active after Sleep Protocol. Close it and go to sleep.";
        } else if ("soft".equals(mode)) {
            body = "Your phone is still active. Turn it off and protect tomorrow.";
        }

        // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP clears any
        // activities above an existing instance in its task.
        Intent intent = new Intent(this, SleepDisciplineActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("mode", mode)
                .putExtra("protocol", protocol)
                .putExtra("activePackage", detectedPackage == null ? "" : detectedPackage)
                .putExtra("title", title)
                .putExtra("body", body);

        // The request code is the mode's hash, so each mode gets its own PendingIntent. A later
        // prompt of the same mode replaces that one's extras.
        PendingIntent pending = PendingIntent.getActivity(
                this,
                mode.hashCode(),
                intent,
                pendingFlags()
        );

        Uri sound = defaultAlarmUri();
        Notification notification = new NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_alarm)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body + "\n\n" + quoteFor(protocol)))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(false)
                .setAutoCancel(true)
                .setColor(accentColor(protocol))
                .setColorized(true)
                .setVibrate(ALERT_VIBRATION_PATTERN)
                .setSound(sound)
                .setSilent(false)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setFullScreenIntent(pending, true)
                .setContentIntent(pending)
                .build();

        // A SecurityException from notify is swallowed so the direct launch below still runs.
        try {
            NotificationManagerCompat.from(this).notify(PROMPT_NOTIFICATION_ID, notification);
        } catch (SecurityException ignored) {
        }
        // Sends the PendingIntent directly. If it is cancelled or throws, the plain intent is
        // started instead, and a failure there is dropped.
        try {
            pending.send();
        } catch (PendingIntent.CanceledException | RuntimeException ignored) {
            try {
                startActivity(intent);
            } catch (RuntimeException ignoredStart) {
            }
        }
    }

    /**
     * Ongoing, low priority and private on the lock screen; only startForeground uses it.
     */
    private Notification buildMonitorNotification() {
        return new NotificationCompat.Builder(this, MONITOR_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_alarm)
                .setContentTitle("Sleep Guard active")
                .setContentText("Ascend is watching for blocked apps during your sleep window.")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .build();
    }

    /**
     * Runs only on Android O and later, where channels exist. Re-creating a channel with an
     * existing id does not change its sound or importance, so the alert channel keeps the settings
     * from its first creation under this id.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                for (String legacyId : LEGACY_ALERT_CHANNEL_IDS) {
                    manager.deleteNotificationChannel(legacyId);
                }

                NotificationChannel monitorChannel = new NotificationChannel(
                        MONITOR_CHANNEL_ID,
                        "Sleep Guard Monitor",
                        NotificationManager.IMPORTANCE_LOW
                );
                monitorChannel.setDescription("Ascend Sleep Guard background monitor");
                manager.createNotificationChannel(monitorChannel);

                NotificationChannel alertChannel = new NotificationChannel(
                        ALERT_CHANNEL_ID,
                        "Sleep Guard Full-Screen Alerts",
                        NotificationManager.IMPORTANCE_MAX
                );
                Uri alarmUri = defaultAlarmUri();
                // USAGE_ALARM plays the channel sound on the alarm stream.
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                alertChannel.setDescription("Full-screen launcher for Ascend Sleep Guard prompts");
                alertChannel.enableVibration(true);
                alertChannel.setVibrationPattern(ALERT_VIBRATION_PATTERN);
                alertChannel.setSound(alarmUri, attributes);
                alertChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                manager.createNotificationChannel(alertChannel);
            }
        }
    }

    /**
     * Falls back to the default notification sound when no default alarm sound is set.
     */
    private Uri defaultAlarmUri() {
        Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        return alarm != null ? alarm : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    private boolean isDeviceInteractive() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is treated as interactive, so monitoring continues.
        return powerManager == null || powerManager.isInteractive();
    }

    // Package of the app last moved to the foreground, or "" if it has since left it.
    private String getRecentForegroundPackage() {
        UsageStatsManager manager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        // Without the usage stats service, the empty result keeps evaluateGuard quiet for this
        // tick.
        if (manager == null) {
            return "";
        }
        long end = System.currentTimeMillis();
        // Events since the last query, and at least the last USAGE_LOOKBACK_MS (2 minutes), are
        // read on top of the app found then, so an app still open with no new event stays found.
        UsageEvents events = manager.queryEvents(Math.min(lastUsageQueryAt, end - USAGE_LOOKBACK_MS), end);
        if (events == null) {
            return "";
        }
        // One Event object is reused; getNextEvent refills it on each pass.
        UsageEvents.Event event = new UsageEvents.Event();
        // Starts at 0, so the first matching event in the window always passes the >= test.
        long latest = 0L;
        // Seeding with the previous result keeps an app found earlier when the window holds no
        // event for it.
        String foreground = lastForegroundPackage;
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            int type = event.getEventType();
            // Using >= means that among equal timestamps the later event in iteration order wins.
            if (type == UsageEvents.Event.MOVE_TO_FOREGROUND
                    && event.getTimeStamp() >= latest) {
                latest = event.getTimeStamp();
                foreground = event.getPackageName();
            } else if (type == UsageEvents.Event.MOVE_TO_BACKGROUND
                    && event.getTimeStamp() >= latest
                    && event.getPackageName() != null
                    && event.getPackageName().equals(foreground)) {
                latest = event.getTimeStamp();
                foreground = "";
            }
        }
        // These fields are not updated while the device is off, so the next query reaches back to
        // the last one that ran. For example, after 10 minutes off, the window spans those 10
        // minutes rather than 2.
        lastForegroundPackage = foreground;
        lastUsageQueryAt = end;
        return foreground;
    }

    /**
     * Uses three tiers: the fixed package list, then packages that open web links, then substring
     * matches on the lowercased package name and on the app's label. A package with no readable
     * label gets an empty label, so only the name tests can match it; for example,
     * com.example.browserlite matches on browser in its name.
     */
    private boolean isBlockedPackage(String packageName) {
        if (packageName == null) {
            return false;
        }
        if (SOFT_BLOCKED_PACKAGES.contains(packageName)) {
            return true;
        }
        // The first call runs two package manager queries; later calls reuse the cached set.
        if (getInstalledBrowserPackages().contains(packageName)) {
            return true;
        }

        String lower = packageName.toLowerCase();
        String label = resolveAppLabel(packageName).toLowerCase(Locale.US);
        return lower.contains("instagram")
                || lower.contains("youtube")
                || lower.contains("chrome")
                || lower.contains("browser")
                || lower.contains("webview")
                || lower.contains("tiktok")
                || lower.contains("musically")
                || lower.contains("facebook")
                || lower.contains("firefox")
                || lower.contains("brave")
                || lower.contains("opera")
                || lower.contains("snapchat")
                || label.contains("browser")
                || label.contains("chrome")
                || label.contains("firefox")
                || label.contains("brave")
                || label.contains("opera")
                || label.contains("edge")
                || label.contains("internet");
    }

    /**
     * The set is cached even when empty, so the queries run at most once per service instance.
     */
    private Set<String> getInstalledBrowserPackages() {
        if (installedBrowserPackages != null) {
            return installedBrowserPackages;
        }
        Set<String> packages = new HashSet<>();
        // Both schemes are queried because an app may register for only one of them.
        collectBrowserPackages(packages, "https://example.com");
        collectBrowserPackages(packages, "http://example.com");
        installedBrowserPackages = packages;
        return packages;
    }

    private void collectBrowserPackages(Set<String> packages, String url) {
        PackageManager packageManager = getPackageManager();
        if (packageManager == null) {
            return;
        }
        // A BROWSABLE VIEW intent for a web URL resolves to apps that open links, which takes in
        // installed browsers.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> activities = packageManager.queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
        );
        if (activities == null) {
            return;
        }
        for (ResolveInfo activity : activities) {
            // Entries without activity info or a package name are skipped.
            if (activity != null && activity.activityInfo != null && activity.activityInfo.packageName != null) {
                packages.add(activity.activityInfo.packageName);
            }
        }
    }

    /**
     * Returns an empty string when the package manager is unavailable, the package is not found or
     * the label is null.
     */
    private String resolveAppLabel(String packageName) {
        try {
            PackageManager packageManager = getPackageManager();
            if (packageManager == null) {
                return "";
            }
            CharSequence label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0));
            return label == null ? "" : label.toString();
        } catch (PackageManager.NameNotFoundException ignored) {
            return "";
        }
    }

    /**
     * Returns true for blank names and for the exact system packages below. Because the contains
     * tests are broad, any package with one of those words anywhere in its name is ignored too.
     */
    private boolean shouldIgnorePackage(String packageName) {
        if (packageName == null || packageName.trim().isEmpty()) {
            return true;
        }
        String lower = packageName.toLowerCase();
        return lower.equals("android")
                || lower.equals("com.android.systemui")
                || lower.equals("com.google.android.gms")
                || lower.equals("com.google.android.gsf")
                || lower.contains("launcher")
                || lower.contains("inputmethod")
                || lower.contains("packageinstaller")
                || lower.contains("permissioncontroller")
                || lower.contains("settings");
    }

    /**
     * ARGB colors with full alpha. Any protocol other than valkyrie gets the second one, matching
     * the two values startGuard stores.
     */
    private int accentColor(String protocol) {
        return "valkyrie".equals(protocol) ? 0xFFD946EF : 0xFFF59E0B;
    }

    private String quoteFor(String protocol) {
        if ("valkyrie".equals(protocol)) {
            return "Epictetus: First say to yourself what you would be; then do what you have to do.";
        }
        return "Marcus Aurelius: You have power over your mind, not outside events.";
    }

    /**
     * FLAG_IMMUTABLE satisfies the mutability flag Android 12 requires on new PendingIntents.
     */
    private int pendingFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
