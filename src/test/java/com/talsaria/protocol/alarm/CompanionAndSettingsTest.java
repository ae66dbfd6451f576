/*
 * Robolectric tests of the plugin's settings shortcuts, notification permission request,
 * companion-app integration, phone usage summary and closeApp, all driven through BridgeHarness.
 * The helpers fake the companion. installPackage registers a package with a label.
 * installReadyCompanion also enables its accessibility service and grants this app's control
 * permission. answerAs registers a receiver that plays the companion: it records the broadcast and
 * answers with a result code and extras. Each test builds a new harness in setUp.
 */
package com.talsaria.protocol.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;

import com.talsaria.protocol.BridgeHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

@RunWith(RobolectricTestRunner.class)
public class CompanionAndSettingsTest {
    /**
     * The companion's package name, used for the install, the accessibility entry, the control
     * permission and the broadcast action prefixes.
     */
    private static final String DETOX = "com.nexrael.noscroll";

    private BridgeHarness app;
    private Context context;
    private ShadowApplication application;

    /**
     * Runs before each test, so every test gets a new activity and plugin.
     */
    @Before
    public void setUp() {
        app = new BridgeHarness();
        context = app.context;
        application = shadowOf(app.activity.getApplication());
    }

    /**
     * nonLocalizedLabel is what the package manager returns as the app's label. The usage summary
     * test expects that label for an installed package.
     */
    private void installPackage(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** The companion installed with its accessibility service on, and the control permission held. */
    private void installReadyCompanion() {
        installPackage(DETOX, "Detox");
        // The value is a colon-separated list, with the companion's service as the second entry,
        // so the setup covers an entry that is not first.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Service:" + DETOX + "/.ShortFormBlockerService");
        // The mutable package info of this app lets the test set grant flags. The permission must
        // appear in requestedPermissions, or the loop grants nothing.
        PackageInfo self = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        for (int i = 0; i < self.requestedPermissions.length; i++) {
            if (self.requestedPermissions[i].equals(DETOX + ".permission.CONTROL_DETOX")) {
                // Adds the GRANTED bit and keeps any other flags on that entry.
                self.requestedPermissionsFlags[i] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
            }
        }
    }

    /** Plays the companion: answers its action with a result code and extras; keeps what it got. */
    private Intent[] answerAs(String action, int resultCode) {
        // A one-element array lets the anonymous receiver hand back the intent. received[0] stays
        // null until the broadcast arrives.
        Intent[] received = new Intent[1];
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                received[0] = intent;
                // The result code and result extras only reach the sender for an ordered
                // broadcast. The tests expect the plugin to read these extras.
                setResultCode(resultCode);
                getResultExtras(true).putBoolean("detoxProtectionActive", true);
                getResultExtras(true).putBoolean("ascendFocusActive", true);
                getResultExtras(true).putString("detoxBaseMode", "strict");
            }
        }, new IntentFilter(action), Context.RECEIVER_EXPORTED);
        return received;
    }

    @Test
    public void requestPermissionsAsksOnlyWhenNotificationsAreNotGranted() throws Exception {
        // post is used instead of call, because the reply only comes after the permission result
        // is delivered below.
        String callbackId = app.post("requestPermissions", "{}");
        app.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // Granted in the shadow before the result arrives, so a later check of the permission also
        // reads granted.
        application.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", app.awaitReply(callbackId).getJSONObject("data").getString("notificationPermission"));

        // With the permission already held, the call resolves at once. assertSame shows no new
        // permission request was made.
        assertEquals("granted", app.call("requestPermissions", "{}").getString("notificationPermission"));
        assertSame(request, shadowOf(app.activity).getLastRequestedPermission());
    }

    @Test
    public void settingsScreensOpenTheirActionForThisApp() throws Exception {
        // Each row pairs a plugin method with the settings action it is expected to start.
        String[][] screens = {
                {"openExactAlarmSettings", Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM},
                {"openFullScreenIntentSettings", Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT},
                {"openAppInfoSettings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS},
                {"openUsageAccessSettings", Settings.ACTION_USAGE_ACCESS_SETTINGS},
                {"openBatteryOptimizationSettings", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS},
        };
        for (String[] screen : screens) {
            assertTrue(app.call(screen[0], "{}").getBoolean("available"));
            Intent opened = application.getNextStartedActivity();
            // The method name is the assertion message, so a failure shows which screen opened the
            // wrong action.
            assertEquals(screen[0], screen[1], opened.getAction());
            // Only screens started with a data URI are checked. That URI must point at this
            // package.
            if (opened.getData() != null) {
                assertEquals("package:" + context.getPackageName(), opened.getDataString());
            }
        }

        // Once battery optimisation is ignored, the call reports it and starts no settings screen.
        shadowOf(context.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(context.getPackageName(), true);
        assertTrue(app.call("openBatteryOptimizationSettings", "{}").getBoolean("batteryOptimizationIgnored"));
        assertNull(application.getNextStartedActivity());
    }

    @Test
    public void detoxStateWithoutAndWithTheCompanion() throws Exception {
        // With no companion installed, state is reported as not installed and not ready, along
        // with a download URL.
        JSONObject absent = app.call("getDetoxState", "{}");
        assertFalse(absent.getBoolean("detoxInstalled"));
        assertFalse(absent.getBoolean("detoxReady"));
        assertEquals("https://studio.example/products/Detox", absent.getString("detoxDownloadUrl"));

        installReadyCompanion();
        // The query broadcast is answered with RESULT_OK and the three extras set in answerAs, and
        // getDetoxState is expected to report them.
        answerAs("com.nexrael.noscroll.action.QUERY_ASCEND_STATE", Activity.RESULT_OK);
        JSONObject ready = app.call("getDetoxState", "{}");
        assertTrue(ready.getBoolean("detoxInstalled"));
        assertTrue(ready.getBoolean("detoxAccessibilityEnabled"));
        assertTrue(ready.getBoolean("detoxControlPermissionGranted"));
        assertTrue(ready.getBoolean("detoxReady"));
        assertTrue(ready.getBoolean("detoxProtectionActive"));
        assertTrue(ready.getBoolean("ascendFocusActive"));
        // answerAs never sets a break extra, so the break flag is expected to be false.
        assertFalse(ready.getBoolean("detoxBreakActive"));
        assertEquals("strict", ready.getString("detoxBaseMode"));
    }

    @Test
    public void detoxFocusStartsAndStopsThroughTheCompanion() throws Exception {
        long until = System.currentTimeMillis() + 30 * 60_000L;
        // untilMillis 1 is long past, so the call is expected to be rejected rather than resolved.
        JSONObject past = app.reply("startDetoxFocus", "{\"untilMillis\":1}");
        assertFalse(past.getBoolean("success"));
        // The end time is valid, but with no companion installed the call resolves with
        // detoxFocusStarted false.
        assertFalse(app.call("startDetoxFocus", "{\"untilMillis\":" + until + "}").getBoolean("detoxFocusStarted"));

        installReadyCompanion();
        Intent[] started = answerAs("com.nexrael.noscroll.action.START_ASCEND_FOCUS", Activity.RESULT_OK);
        JSONObject result = app.call("startDetoxFocus", "{\"untilMillis\":" + until + ",\"sessionId\":\"s1\"}");
        assertTrue(result.getBoolean("detoxFocusStarted"));
        assertTrue(result.getBoolean("ascendFocusActive"));
        // The end time and session id are expected to be forwarded unchanged as extras of the
        // start broadcast.
        assertEquals(until, started[0].getLongExtra("untilMillis", 0L));
        assertEquals("s1", started[0].getStringExtra("sessionId"));

        Intent[] stopped = answerAs("com.nexrael.noscroll.action.STOP_ASCEND_FOCUS", Activity.RESULT_OK);
        // Stopping uses the same session id, which is passed on in the stop broadcast.
        assertTrue(app.call("stopDetoxFocus", "{\"sessionId\":\"s1\"}").getBoolean("detoxFocusStopped"));
        assertEquals("s1", stopped[0].getStringExtra("sessionId"));
    }

    @Test
    public void openDetoxLaunchesTheCompanionOrItsDownloadPage() throws Exception {
        // With no companion installed, openDetox falls back to an ACTION_VIEW of the download
        // page.
        app.call("openDetox", "{}");
        Intent download = application.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://studio.example/products/Detox", download.getDataString());

        installPackage(DETOX, "Detox");
        // This registers a launcher activity for the companion, so a launch intent for its package
        // can be resolved.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = DETOX;
        launcher.activityInfo.name = DETOX + ".MainActivity";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(DETOX), launcher);
        app.call("openDetox", "{}");
        assertEquals(DETOX, application.getNextStartedActivity().getComponent().getPackageName());

        // The download and accessibility shortcuts open their targets whether or not the companion
        // is installed.
        app.call("openDetoxDownload", "{}");
        assertEquals("https://studio.example/products/Detox", application.getNextStartedActivity().getDataString());
        app.call("openDetoxAccessibilitySettings", "{}");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, application.getNextStartedActivity().getAction());
    }

    @Test
    public void phoneUsageSummaryListsTopAppsOnlyWithUsageAccess() throws Exception {
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        // MODE_DEFAULT is expected to count as no usage access: zero total and an empty list.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(),
                AppOpsManager.MODE_DEFAULT);
        JSONObject denied = app.call("getPhoneUsageSummary", "{}");
        assertFalse(denied.getBoolean("usageAccessAllowed"));
        assertEquals(0L, denied.getLong("totalMs"));
        assertEquals(0, denied.getJSONArray("topApps").length());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        installPackage("com.instagram.android", "Instagram");
        // Every usage record spans one second starting an hour ago, inside the requested range.
        long start = System.currentTimeMillis() - 60 * 60_000L;
        // Eight packages with foreground times. Three of them are the launcher, the system UI and
        // this app itself.
        Object[][] usage = {
                {"com.instagram.android", 30 * 60_000L},
                {"com.whatsapp", 90_000L},
                {"com.google.android.apps.docs", 10 * 60_000L},
                {"com.example.game", 5 * 60_000L},
                {"com.example.brief", 30_000L},
                {"com.android.launcher3", 20 * 60_000L},
                {"com.android.systemui", 20 * 60_000L},
                {context.getPackageName(), 20 * 60_000L},
        };
        for (Object[] app : usage) {
            shadowOf(context.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                    UsageStatsBuilder.newBuilder().setPackageName((String) app[0]).setFirstTimeStamp(start)
                            .setLastTimeStamp(start + 1000L).setTotalTimeInForeground((Long) app[1]).build());
        }
        // The range starts 1 s before the records and ends now, so all eight records fall inside
        // it.
        String range = "\"startMillis\":" + (start - 1000L) + ",\"endMillis\":" + System.currentTimeMillis();

        JSONObject summary = app.call("getPhoneUsageSummary", "{" + range + ",\"limit\":20}");
        assertTrue(summary.getBoolean("usageAccessAllowed"));
        // Only five packages count: 30 + 1.5 + 10 + 5 + 0.5 minutes = 47 minutes = 2,820,000 ms.
        // The launcher, system UI and this app are left out of the total.
        assertEquals(30 * 60_000L + 90_000L + 10 * 60_000L + 5 * 60_000L + 30_000L, summary.getLong("totalMs"));
        JSONArray top = summary.getJSONArray("topApps");
        // Four entries despite limit 20. The 30 s package counts in the total but is expected to
        // be absent from topApps.
        assertEquals(4, top.length());
        // Entries are sorted by time, descending. The label falls back to the package name when
        // the package is not installed. 90 s is expected to be reported as 2 minutes.
        String[][] expected = {
                {"com.instagram.android", "Instagram", "distraction", "30"},
                {"com.google.android.apps.docs", "com.google.android.apps.docs", "productive", "10"},
                {"com.example.game", "com.example.game", "other", "5"},
                {"com.whatsapp", "com.whatsapp", "communication", "2"},
        };
        for (int i = 0; i < expected.length; i++) {
            JSONObject entry = top.getJSONObject(i);
            assertEquals(expected[i][0], entry.getString("packageName"));
            assertEquals(expected[i][1], entry.getString("label"));
            assertEquals(expected[i][2], entry.getString("category"));
            assertEquals(Long.parseLong(expected[i][3]), entry.getLong("minutes"));
        }

        // With limit 0 the list is expected to hold one entry, not zero.
        assertEquals(1, app.call("getPhoneUsageSummary", "{" + range + ",\"limit\":0}").getJSONArray("topApps").length());
    }

    @Test
    public void closeAppResolvesAndFinishesTheTask() throws Exception {
        // The call resolves first. Idling afterwards lets the finish that was posted run, which
        // marks the activity finishing.
        assertTrue(app.reply("closeApp", "{}").getBoolean("success"));
        app.idle();
        assertTrue(app.activity.isFinishing());
    }
}
