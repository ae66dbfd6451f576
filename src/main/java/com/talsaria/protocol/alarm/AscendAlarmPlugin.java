/*
 * Bridges the web layer to native Android alarms, the sleep guard, settings screens, phone-usage
 * stats and a companion package through Capacitor plugin methods. Each method reads its arguments
 * from the PluginCall and acts through AlarmManager, system settings intents or the static helpers
 * in AscendAlarmReceiver, AscendAlarmState and SleepDisciplineState. Most methods then resolve
 * with a fresh snapshot from buildState, so the caller sees stored schedules and permission flags
 * after the change. Scheduling methods register the system alarm first and persist the schedule
 * only after that succeeds. Calls to the companion package use ordered broadcasts and resolve
 * later, from the final receiver. The plugin keeps no instance fields; shared state lives only in
 * those helper classes and system services.
 */
package com.talsaria.protocol.alarm;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.talsaria.protocol.R;
import com.talsaria.protocol.discipline.SleepDeviceAdminReceiver;
import com.talsaria.protocol.discipline.SleepDisciplineService;
import com.talsaria.protocol.discipline.SleepDisciplineState;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Declares the notifications alias that requestPermissions, notificationPermissionCallback and
 * getNotificationPermissionLabel use. It maps to POST_NOTIFICATIONS, which exists only from
 * Android 13, so those methods treat older versions as granted.
 */
@CapacitorPlugin(
    name = "AscendAlarm",
    permissions = {
        @Permission(
            alias = "notifications",
            strings = { Manifest.permission.POST_NOTIFICATIONS }
        )
    }
)
public class AscendAlarmPlugin extends Plugin {
    // Identity of the companion package. It gives the package name and the accessibility service
    // class that isDetoxAccessibilityEnabled must find in the secure settings list.
    private static final String DETOX_PACKAGE_NAME = "com.nexrael.noscroll";
    private static final String DETOX_SERVICE_CLASS = "com.nexrael.noscroll.ShortFormBlockerService";
    // This app must hold this permission before it sends the companion any control broadcast.
    // stopDetoxFocus and resolveDetoxState check it, and isDetoxReady also requires it.
    private static final String DETOX_CONTROL_PERMISSION = "com.nexrael.noscroll.permission.CONTROL_DETOX";
    // Actions of the ordered broadcasts sent to the companion. Each broadcast is addressed with
    // setPackage, so only that package receives it.
    private static final String DETOX_ACTION_QUERY_STATE = "com.nexrael.noscroll.action.QUERY_ASCEND_STATE";
    private static final String DETOX_ACTION_START_FOCUS = "com.nexrael.noscroll.action.START_ASCEND_FOCUS";
    private static final String DETOX_ACTION_STOP_FOCUS = "com.nexrael.noscroll.action.STOP_ASCEND_FOCUS";
    // Extras sent with start and stop focus. The same key names are used to read the values from
    // the PluginCall.
    private static final String DETOX_EXTRA_UNTIL_MILLIS = "untilMillis";
    private static final String DETOX_EXTRA_SESSION_ID = "sessionId";
    // Keys the companion sets in the ordered broadcast result extras. appendDetoxRuntimeState
    // copies them into the JS result under the same names.
    private static final String DETOX_RESULT_PROTECTION_ACTIVE = "detoxProtectionActive";
    private static final String DETOX_RESULT_ASCEND_FOCUS_ACTIVE = "ascendFocusActive";
    private static final String DETOX_RESULT_BREAK_ACTIVE = "detoxBreakActive";
    private static final String DETOX_RESULT_BASE_MODE = "detoxBaseMode";
    // Opened by openDetoxDownload, and also when openDetox finds no launch intent. Every companion
    // state echoes it as detoxDownloadUrl.
    private static final String DETOX_DOWNLOAD_URL = "https://studio.example/products/Detox";

    @PluginMethod
    @Override
    public void requestPermissions(PluginCall call) {
        // Below Android 13 there is no runtime notification permission, so the call resolves at
        // once. It also skips the dialog when the permission is already granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            getPermissionState("notifications") == PermissionState.GRANTED) {
            call.resolve(buildState());
            return;
        }
        // The result arrives through notificationPermissionCallback, which is named here by
        // string, so renaming that method breaks the flow.
        requestPermissionForAlias("notifications", call, "notificationPermissionCallback");
    }

    @PermissionCallback
    private void notificationPermissionCallback(PluginCall call) {
        // The call is resolved whether the user granted or denied. The outcome only shows in the
        // notificationPermission field of the state.
        if (call != null) {
            call.resolve(buildState());
        }
    }

    @PluginMethod
    public void getState(PluginCall call) {
        call.resolve(buildState());
    }

    @PluginMethod
    public void scheduleWakeAlarm(PluginCall call) {
        // A missing atMillis defaults to 0, which is in the past and is rejected just below.
        long atMillis = call.getLong("atMillis", 0L);
        if (atMillis <= System.currentTimeMillis()) {
            call.reject("Wake alarm time must be in the future.");
            return;
        }

        Context context = getContext();
        String accountUid = call.getString("accountUid", "");
        String title = call.getString("title", "Wake Protocol");
        String body = call.getString("body", "Open Ascend and solve the Wake-up Mission.");
        String label = call.getString("label", "");
        // The protocol is normalized once and passed to both pending intents and to the stored
        // state, so all three agree.
        String protocol = AscendAlarmReceiver.normalizeProtocol(call.getString("protocol", "warrior"));
        // operationIntent fires at atMillis. showIntent is what the AlarmClockInfo hands the
        // system for the alarm-clock entry the user can open.
        PendingIntent operationIntent = AscendAlarmReceiver.buildWakePendingIntent(
            context,
            atMillis,
            call.getString("dateKey", ""),
            title,
            body,
            protocol,
            accountUid
        );
        PendingIntent showIntent = AscendAlarmReceiver.buildWakeShowPendingIntent(
            context,
            call.getString("dateKey", ""),
            title,
            body,
            protocol,
            accountUid
        );
        // AlarmManager is fetched only after both pending intents are built. A null manager
        // rejects the call before anything is scheduled or stored.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            call.reject("Android AlarmManager is unavailable.");
            return;
        }

        // Wake alarms never fall back to an inexact alarm; without exact-alarm access the call
        // fails instead. scheduleSleepReminder makes no such check before setAlarmClock.
        if (!canScheduleExactAlarms(alarmManager)) {
            call.reject("Exact alarm access is required for Wake Protocol alarms. Enable Alarms & reminders for Ascend.");
            return;
        }

        // setAlarmClock can still throw SecurityException if access changes between the check
        // above and this call.
        try {
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(atMillis, showIntent), operationIntent);
        } catch (SecurityException error) {
            call.reject("Exact alarm access is required for Wake Protocol alarms. Enable Alarms & reminders for Ascend.", error);
            return;
        }

        // Stored only after the alarm is set, so a rejected call leaves the previously stored wake
        // schedule as it was.
        AscendAlarmState.saveWakeScheduled(
            context,
            atMillis,
            label,
            call.getString("dateKey", ""),
            title,
            body,
            protocol,
            accountUid
        );
        call.resolve(buildState());
    }

    @PluginMethod
    public void scheduleSleepReminder(PluginCall call) {
        long atMillis = call.getLong("atMillis", 0L);
        if (atMillis <= System.currentTimeMillis()) {
            call.reject("Sleep reminder time must be in the future.");
            return;
        }

        Context context = getContext();
        // stopAtMillis defaults to 0, which means no stop alarm, because the stop is scheduled
        // only when it is after atMillis and still in the future.
        long stopAtMillis = call.getLong("stopAtMillis", 0L);
        String accountUid = call.getString("accountUid", "");
        String protocol = AscendAlarmReceiver.normalizeProtocol(call.getString("protocol", "warrior"));
        PendingIntent operationIntent = AscendAlarmReceiver.buildSleepPendingIntent(
            context,
            atMillis,
            call.getString("dateKey", ""),
            call.getString("title", "Sleep Protocol"),
            call.getString("body", "Time to wind down."),
            protocol,
            stopAtMillis,
            accountUid
        );
        PendingIntent showIntent = AscendAlarmReceiver.buildSleepReminderShowPendingIntent(
            context,
            call.getString("dateKey", ""),
            call.getString("title", "Sleep Protocol"),
            call.getString("body", "Time to wind down."),
            protocol,
            stopAtMillis,
            accountUid
        );
        PendingIntent stopIntent = AscendAlarmReceiver.buildSleepStopPendingIntent(context, accountUid);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            call.reject("Android AlarmManager is unavailable.");
            return;
        }

        try {
            // Unlike the wake path, setAlarmClock is attempted without an exact-alarm check. A
            // denial shows up as the SecurityException caught below.
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(atMillis, showIntent), operationIntent);
            // Example: atMillis at 22:00 and stopAtMillis at 22:30 schedules the stop. A
            // stopAtMillis of 0 or 21:30 skips it.
            if (stopAtMillis > atMillis && stopAtMillis > System.currentTimeMillis()) {
                // With exact access the stop fires at stopAtMillis even while idle. Otherwise the
                // inexact variant lets the system delay it.
                if (canScheduleExactAlarms(alarmManager)) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, stopAtMillis, stopIntent);
                } else {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, stopAtMillis, stopIntent);
                }
            }
        } catch (SecurityException error) {
            call.reject("Android alarm scheduling permission is required.", error);
            return;
        }

        AscendAlarmState.saveSleepScheduled(
            context,
            atMillis,
            stopAtMillis,
            call.getString("label", ""),
            call.getString("dateKey", ""),
            call.getString("title", "Sleep Protocol"),
            call.getString("body", "Time to wind down."),
            protocol,
            accountUid
        );
        call.resolve(buildState());
    }

    @PluginMethod
    public void startSleepDisciplineGuard(PluginCall call) {
        String dateKey = call.getString("dateKey", "");
        String protocol = AscendAlarmReceiver.normalizeProtocol(call.getString("protocol", "warrior"));
        // startAtMillis defaults to 0, so an omitted start takes the immediate branch below.
        long startAtMillis = call.getLong("startAtMillis", 0L);
        long endAtMillis = call.getLong("endAtMillis", 0L);
        String accountUid = call.getString("accountUid", "");
        Context context = getContext();

        // A future start is only scheduled here. The receiver's start intent carries endAtMillis
        // and the account, and this branch writes no guard state.
        if (startAtMillis > System.currentTimeMillis()) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                call.reject("Android AlarmManager is unavailable.");
                return;
            }

            PendingIntent operationIntent = AscendAlarmReceiver.buildSleepGuardStartPendingIntent(
                context,
                dateKey,
                protocol,
                endAtMillis,
                accountUid
            );
            PendingIntent showIntent = AscendAlarmReceiver.buildSleepGuardShowPendingIntent(
                context,
                dateKey,
                protocol,
                accountUid
            );
            try {
                // No exact-alarm check precedes this call, so a SecurityException is the only way
                // a denial surfaces, and it rejects the call.
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(startAtMillis, showIntent), operationIntent);
            } catch (SecurityException error) {
                call.reject("Android alarm scheduling permission is required.", error);
                return;
            }
        } else {
            // The immediate path needs no AlarmManager up front. endAtMillis is not compared with
            // now, so an end time of 0 or in the past still starts the guard.
            SleepDisciplineState.startGuard(context, dateKey, protocol, endAtMillis, accountUid);
            ContextCompat.startForegroundService(context, new Intent(context, SleepDisciplineService.class));
            AscendAlarmReceiver.scheduleSleepGuardWatchdog(context);
        }

        call.resolve(buildState());
    }

    @PluginMethod
    public void setActiveAccount(PluginCall call) {
        // An omitted accountUid stores an empty string as the active account.
        AscendAlarmState.setActiveAccountUid(getContext(), call.getString("accountUid", ""));
        call.resolve(buildState());
    }

    @PluginMethod
    public void stopSleepDisciplineGuard(PluginCall call) {
        // Each step runs even if no guard is active. stopService on a service that is not running
        // simply returns false.
        SleepDisciplineState.stopGuard(getContext());
        getContext().stopService(new Intent(getContext(), SleepDisciplineService.class));
        AscendAlarmReceiver.cancelSleepGuardWatchdog(getContext());
        call.resolve(buildState());
    }

    @PluginMethod
    public void stopSleepReminder(PluginCall call) {
        AscendAlarmReceiver.stopSleepReminder(getContext());
        call.resolve(buildState());
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // Any other type, including an omitted one, cancels both the wakeup and the sleep alarm.
        String type = call.getString("type", "");
        if ("sleep".equals(type)) {
            AscendAlarmReceiver.cancelScheduled(getContext(), "sleep");
        } else if ("wakeup".equals(type)) {
            AscendAlarmReceiver.cancelScheduled(getContext(), "wakeup");
        } else {
            AscendAlarmReceiver.cancelScheduled(getContext(), "wakeup");
            AscendAlarmReceiver.cancelScheduled(getContext(), "sleep");
        }
        call.resolve(buildState());
    }

    @PluginMethod
    public void resetAccountBoundAlarms(PluginCall call) {
        Context context = getContext();
        resetAccountBoundNativeState(context);
        call.resolve(buildState());
    }

    @PluginMethod
    public void stopActiveAlarm(PluginCall call) {
        // Clears the active-alarm flag and stops the ringing service. Only the wake notification
        // is cancelled, and scheduled alarms stay in place.
        AscendAlarmState.setActiveWakeAlarm(getContext(), false, "");
        getContext().stopService(new Intent(getContext(), AscendAlarmService.class));
        NotificationManager notificationManager =
            (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(AscendAlarmReceiver.WAKE_NOTIFICATION_ID);
        }
        call.resolve(buildState());
    }

    // Clears everything tied to the signed-in account. Scheduled alarms are cancelled before
    // clearAll wipes their stored state. Both the wake and the sleep notification are cancelled
    // here, while stopActiveAlarm cancels only the wake one.
    private void resetAccountBoundNativeState(Context context) {
        AscendAlarmReceiver.cancelScheduled(context, "wakeup");
        AscendAlarmReceiver.cancelScheduled(context, "sleep");
        AscendAlarmState.setActiveWakeAlarm(context, false, "");
        AscendAlarmState.clearAll(context);

        SleepDisciplineState.stopGuard(context);
        AscendAlarmReceiver.cancelSleepGuardWatchdog(context);
        context.stopService(new Intent(context, SleepDisciplineService.class));
        context.stopService(new Intent(context, AscendAlarmService.class));
        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(AscendAlarmReceiver.WAKE_NOTIFICATION_ID);
            notificationManager.cancel(AscendAlarmReceiver.SLEEP_NOTIFICATION_ID);
        }
    }

    @PluginMethod
    public void openExactAlarmSettings(PluginCall call) {
        // Before Android 12 exact alarms need no special access, so there is no screen to open and
        // the state is returned unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            call.resolve(buildState());
            return;
        }
        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
            .setData(Uri.parse("package:" + getContext().getPackageName()));
        getActivity().startActivity(intent);
        call.resolve(buildState());
    }

    @PluginMethod
    public void openFullScreenIntentSettings(PluginCall call) {
        // The full-screen intent settings page exists only from Android 14. Earlier versions just
        // return the state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            call.resolve(buildState());
            return;
        }
        // NEW_TASK is set up front because the fallback path starts the activity from a
        // non-activity context.
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
            .setData(Uri.parse("package:" + getContext().getPackageName()))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            if (getActivity() != null) {
                getActivity().startActivity(intent);
            } else {
                getContext().startActivity(intent);
            }
            call.resolve(buildState());
        } catch (RuntimeException error) {
            call.reject("Could not open Full-screen alerts settings.", error);
        }
    }

    @PluginMethod
    public void openBatteryOptimizationSettings(PluginCall call) {
        Context context = getContext();
        // isIgnoringBatteryOptimizations also returns true when PowerManager is missing, so in
        // that case no screen is opened either.
        if (isIgnoringBatteryOptimizations(context)) {
            call.resolve(buildState());
            return;
        }

        // The direct request dialog for this package is tried first.
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.parse("package:" + context.getPackageName()))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            if (getActivity() != null) {
                getActivity().startActivity(intent);
            } else {
                context.startActivity(intent);
            }
            call.resolve(buildState());
        } catch (RuntimeException error) {
            // If the direct request cannot start, the general optimization list opens instead. The
            // call is rejected only if that fallback also throws.
            Intent fallbackIntent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                if (getActivity() != null) {
                    getActivity().startActivity(fallbackIntent);
                } else {
                    context.startActivity(fallbackIntent);
                }
                call.resolve(buildState());
            } catch (RuntimeException fallbackError) {
                call.reject("Could not open battery optimization settings.", fallbackError);
            }
        }
    }

    @PluginMethod
    public void openDeviceAdminSettings(PluginCall call) {
        // The request names SleepDeviceAdminReceiver and shows the app's explanation string on the
        // confirmation screen. Whether admin then became active is reported through
        // isSleepLockAdminEnabled.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            .putExtra(
                DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                new ComponentName(getContext(), SleepDeviceAdminReceiver.class)
            )
            .putExtra(
                DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                getContext().getString(R.string.sleep_discipline_device_admin_description)
            );

        try {
            if (getActivity() != null) {
                getActivity().startActivity(intent);
            } else {
                // NEW_TASK is needed only on the context path, since an activity can start the
                // screen in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
            call.resolve(buildState());
        } catch (RuntimeException error) {
            call.reject("Could not open Sleep Lock settings.", error);
        }
    }

    @PluginMethod
    public void openAppInfoSettings(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:" + getContext().getPackageName()))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            if (getActivity() != null) {
                getActivity().startActivity(intent);
            } else {
                getContext().startActivity(intent);
            }
            call.resolve(buildState());
        } catch (RuntimeException error) {
            call.reject("Could not open Ascend app settings.", error);
        }
    }

    @PluginMethod
    public void openUsageAccessSettings(PluginCall call) {
        // Opens the system-wide usage access list. The user's choice is read back through
        // hasUsageStatsAccess in the returned state.
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve(buildState());
    }

    @PluginMethod
    public void getDetoxState(PluginCall call) {
        resolveDetoxState(call);
    }

    @PluginMethod
    public void openDetoxDownload(PluginCall call) {
        try {
            openExternalIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(DETOX_DOWNLOAD_URL)));
            call.resolve(buildDetoxState());
        } catch (RuntimeException error) {
            call.reject("Could not open Detox download page.", error);
        }
    }

    @PluginMethod
    public void openDetox(PluginCall call) {
        PackageManager packageManager = getContext().getPackageManager();
        // A null launch intent means the package is absent or has no launcher entry. The same call
        // is then passed to openDetoxDownload, which resolves or rejects it.
        Intent launchIntent = packageManager.getLaunchIntentForPackage(DETOX_PACKAGE_NAME);
        if (launchIntent == null) {
            openDetoxDownload(call);
            return;
        }
        try {
            openExternalIntent(launchIntent);
            call.resolve(buildDetoxState());
        } catch (RuntimeException error) {
            call.reject("Could not open Detox.", error);
        }
    }

    @PluginMethod
    public void openDetoxAccessibilitySettings(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        try {
            openExternalIntent(intent);
            call.resolve(buildDetoxState());
        } catch (RuntimeException error) {
            call.reject("Could not open Accessibility settings.", error);
        }
    }

    @PluginMethod
    public void startDetoxFocus(PluginCall call) {
        long untilMillis = call.getLong(DETOX_EXTRA_UNTIL_MILLIS, 0L);
        // A missing untilMillis defaults to 0 and is rejected here, before any readiness check.
        if (untilMillis <= System.currentTimeMillis()) {
            call.reject("Detox focus end time must be in the future.");
            return;
        }

        Context context = getContext();
        // Starting needs all three conditions, while stopDetoxFocus needs only install and the
        // permission. When not ready, the call resolves with detoxFocusStarted false instead of
        // rejecting.
        if (!isDetoxReady(context)) {
            JSObject result = buildDetoxState();
            result.put("detoxFocusStarted", false);
            call.resolve(result);
            return;
        }

        // Detox reports success through the result code and its runtime state through the result extras.
        context.sendOrderedBroadcast(
            new Intent(DETOX_ACTION_START_FOCUS)
                .setPackage(DETOX_PACKAGE_NAME)
                .putExtra(DETOX_EXTRA_UNTIL_MILLIS, untilMillis)
                .putExtra(DETOX_EXTRA_SESSION_ID, call.getString(DETOX_EXTRA_SESSION_ID, "")),
            null,
            new BroadcastReceiver() {
                // This final receiver runs after every receiver in the companion. It sees
                // RESULT_CANCELED unless one of them changed the code, so a companion that ignores
                // the broadcast yields detoxFocusStarted false. The call resolves here, after
                // startDetoxFocus has already returned.
                @Override
                public void onReceive(Context context, Intent intent) {
                    JSObject result = buildDetoxState();
                    result.put("detoxFocusStarted", getResultCode() == Activity.RESULT_OK);
                    // getResultExtras(false) returns null when no receiver set extras, and
                    // appendDetoxRuntimeState then adds nothing.
                    appendDetoxRuntimeState(result, getResultExtras(false));
                    call.resolve(result);
                }
            },
            null,
            Activity.RESULT_CANCELED,
            null,
            null
        );
    }

    @PluginMethod
    public void stopDetoxFocus(PluginCall call) {
        Context context = getContext();
        // Stopping does not require the accessibility service to be enabled, only the install and
        // the control permission.
        if (!isDetoxInstalled(context) || !hasDetoxControlPermission(context)) {
            JSObject result = buildDetoxState();
            result.put("detoxFocusStopped", false);
            call.resolve(result);
            return;
        }

        context.sendOrderedBroadcast(
            new Intent(DETOX_ACTION_STOP_FOCUS)
                .setPackage(DETOX_PACKAGE_NAME)
                .putExtra(DETOX_EXTRA_SESSION_ID, call.getString(DETOX_EXTRA_SESSION_ID, "")),
            null,
            new BroadcastReceiver() {
                // Same result handling as the start receiver, reported as detoxFocusStopped.
                @Override
                public void onReceive(Context context, Intent intent) {
                    JSObject result = buildDetoxState();
                    result.put("detoxFocusStopped", getResultCode() == Activity.RESULT_OK);
                    appendDetoxRuntimeState(result, getResultExtras(false));
                    call.resolve(result);
                }
            },
            null,
            Activity.RESULT_CANCELED,
            null,
            null
        );
    }

    @PluginMethod
    public void getPhoneUsageSummary(PluginCall call) {
        call.resolve(buildPhoneUsageSummary(call));
    }

    @PluginMethod
    public void closeApp(PluginCall call) {
        // The call is resolved before the task is finished. With no activity, the method only
        // resolves.
        call.resolve();
        if (getActivity() == null) return;
        // Posted to the UI thread. finishAndRemoveTask ends the activity and also removes its task
        // from recents.
        getActivity().runOnUiThread(() -> {
            getActivity().finishAndRemoveTask();
        });
    }

    // Every field is read again from system services or stored state on each call, so the snapshot
    // never comes from a cache.
    private JSObject buildState() {
        Context context = getContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        JSObject state = new JSObject();
        state.put("available", true);
        state.put("platform", "android");
        state.put("notificationPermission", getNotificationPermissionLabel());
        // A missing AlarmManager reports exact alarms as allowed. canScheduleExactAlarms does the
        // same before Android 12.
        state.put("exactAlarmAllowed", alarmManager == null || canScheduleExactAlarms(alarmManager));
        state.put("fullScreenIntentAllowed", canUseFullScreenIntent(context));
        state.put("batteryOptimizationIgnored", isIgnoringBatteryOptimizations(context));
        state.put("deviceManufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
        state.put("wakeScheduledAt", AscendAlarmState.getWakeAtMillis(context));
        state.put("sleepScheduledAt", AscendAlarmState.getSleepAtMillis(context));
        state.put("accountUid", AscendAlarmState.getActiveAccountUid(context));
        state.put("wakeAccountUid", AscendAlarmState.getWakeAccountUid(context));
        state.put("sleepAccountUid", AscendAlarmState.getSleepAccountUid(context));
        state.put("sleepDisciplineAccountUid", SleepDisciplineState.getAccountUid(context));
        state.put("wakeLabel", AscendAlarmState.getWakeLabel(context));
        state.put("sleepLabel", AscendAlarmState.getSleepLabel(context));
        state.put("lastDismissedType", AscendAlarmState.getLastDismissedType(context));
        state.put("lastDismissedDateKey", AscendAlarmState.getLastDismissedDateKey(context));
        state.put("lastDismissedAt", AscendAlarmState.getLastDismissedAt(context));
        state.put("activeWakeAlarm", AscendAlarmState.hasActiveWakeAlarm(context));
        state.put("activeWakeDateKey", AscendAlarmState.getActiveWakeDateKey(context));
        state.put("sleepDisciplineLockAdminEnabled", isSleepLockAdminEnabled(context));
        state.put("usageAccessAllowed", hasUsageStatsAccess(context));
        state.put("sleepDisciplineActive", SleepDisciplineState.isActive(context));
        state.put("sleepDisciplineNextCheckAt", SleepDisciplineState.getNextCheckAt(context));
        state.put("sleepDisciplineStrictCheckAt", SleepDisciplineState.getStrictCheckAt(context));
        state.put("sleepDisciplineEndAt", SleepDisciplineState.getEndAt(context));
        state.put("sleepDisciplineAcknowledgedCount", SleepDisciplineState.getAcknowledgedCount(context));
        state.put("sleepDisciplineLockCount", SleepDisciplineState.getLockCount(context));
        // Companion fields here come only from local checks. Runtime state from the companion is
        // added only on the broadcast paths.
        appendDetoxState(state, context);
        return state;
    }

    // Reduced snapshot for the companion calls: the availability flags plus appendDetoxState, with
    // no alarm or sleep fields.
    private JSObject buildDetoxState() {
        Context context = getContext();
        JSObject state = new JSObject();
        state.put("available", true);
        state.put("platform", "android");
        appendDetoxState(state, context);
        return state;
    }

    // Without the install and the control permission, no broadcast is sent and the local state
    // resolves at once. Otherwise the call is resolved later, inside the receiver.
    private void resolveDetoxState(PluginCall call) {
        Context context = getContext();
        if (!isDetoxInstalled(context) || !hasDetoxControlPermission(context)) {
            call.resolve(buildDetoxState());
            return;
        }

        context.sendOrderedBroadcast(
            new Intent(DETOX_ACTION_QUERY_STATE).setPackage(DETOX_PACKAGE_NAME),
            null,
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    JSObject state = buildDetoxState();
                    appendDetoxRuntimeState(state, getResultExtras(false));
                    call.resolve(state);
                }
            },
            null,
            Activity.RESULT_CANCELED,
            null,
            null
        );
    }

    private void appendDetoxState(JSObject state, Context context) {
        boolean installed = isDetoxInstalled(context);
        // Both checks short-circuit to false when the package is missing, so detoxReady is true
        // only when all three hold.
        boolean accessibilityEnabled = installed && isDetoxAccessibilityEnabled(context);
        boolean controlPermissionGranted = installed && hasDetoxControlPermission(context);
        state.put("detoxPackageName", DETOX_PACKAGE_NAME);
        state.put("detoxDownloadUrl", DETOX_DOWNLOAD_URL);
        state.put("detoxInstalled", installed);
        state.put("detoxAccessibilityEnabled", accessibilityEnabled);
        state.put("detoxControlPermissionGranted", controlPermissionGranted);
        state.put("detoxReady", installed && accessibilityEnabled && controlPermissionGranted);
    }

    private void appendDetoxRuntimeState(JSObject state, Bundle extras) {
        // Null extras leave the four runtime keys absent, not false, so callers must handle their
        // absence.
        if (extras == null) return;
        state.put(
            DETOX_RESULT_PROTECTION_ACTIVE,
            extras.getBoolean(DETOX_RESULT_PROTECTION_ACTIVE, false)
        );
        state.put(
            DETOX_RESULT_ASCEND_FOCUS_ACTIVE,
            extras.getBoolean(DETOX_RESULT_ASCEND_FOCUS_ACTIVE, false)
        );
        state.put(
            DETOX_RESULT_BREAK_ACTIVE,
            extras.getBoolean(DETOX_RESULT_BREAK_ACTIVE, false)
        );
        state.put(
            DETOX_RESULT_BASE_MODE,
            extras.getString(DETOX_RESULT_BASE_MODE, "")
        );
    }

    private boolean isDetoxReady(Context context) {
        return isDetoxInstalled(context) &&
            isDetoxAccessibilityEnabled(context) &&
            hasDetoxControlPermission(context);
    }

    private boolean isDetoxInstalled(Context context) {
        try {
            // Flags 0 request only basic info. The lookup serves purely as an existence test.
            context.getPackageManager().getPackageInfo(DETOX_PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    private boolean hasDetoxControlPermission(Context context) {
        // Checks whether this app's own package holds the companion's permission.
        return context
            .getPackageManager()
            .checkPermission(DETOX_CONTROL_PERMISSION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isDetoxAccessibilityEnabled(Context context) {
        // The setting holds flattened component names separated by colons, for example
        // a/b.C:d/e.F, and is split that way below.
        String enabledServices = Settings.Secure.getString(
            context.getContentResolver(),
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        );
        if (enabledServices == null || enabledServices.isEmpty()) return false;

        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabledServices);
        while (splitter.hasNext()) {
            // unflattenFromString expands a short form such as pkg/.Svc into the full class name,
            // so both forms can match DETOX_SERVICE_CLASS. Unparseable entries give null and are
            // skipped.
            ComponentName component = ComponentName.unflattenFromString(splitter.next());
            if (
                component != null &&
                DETOX_PACKAGE_NAME.equals(component.getPackageName()) &&
                DETOX_SERVICE_CLASS.equals(component.getClassName())
            ) {
                return true;
            }
        }
        return false;
    }

    private void openExternalIntent(Intent intent) {
        // NEW_TASK is added on both paths, which lets the context fallback start an activity.
        // Exceptions from startActivity reach the caller's catch block.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (getActivity() != null) {
            getActivity().startActivity(intent);
        } else {
            getContext().startActivity(intent);
        }
    }

    private JSObject buildPhoneUsageSummary(PluginCall call) {
        Context context = getContext();
        JSObject result = new JSObject();
        result.put("available", true);
        result.put("platform", "android");

        boolean allowed = hasUsageStatsAccess(context);
        result.put("usageAccessAllowed", allowed);

        // When the caller gives no range, the defaults cover today from local midnight to now.
        long startMillis = call.getLong("startMillis", startOfTodayMillis());
        long endMillis = call.getLong("endMillis", System.currentTimeMillis());
        Integer limit = call.getInt("limit");
        // Clamped to the range 1 to 12, with 8 as the default. For example, 20 gives 12, 0 or -3
        // gives 1, and an absent limit gives 8.
        int appLimit = Math.max(1, Math.min(limit == null ? 8 : limit, 12));

        result.put("startMillis", startMillis);
        result.put("endMillis", endMillis);
        // The key follows startMillis in the device time zone, so a range that starts late
        // yesterday is keyed to yesterday.
        result.put("dateKey", androidDateKey(startMillis));

        // Without usage access the summary still resolves, with a zero total and an empty list, so
        // callers can check usageAccessAllowed.
        if (!allowed) {
            result.put("totalMs", 0L);
            result.put("topApps", new JSArray());
            return result;
        }

        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usageStatsManager == null) {
            result.put("totalMs", 0L);
            result.put("topApps", new JSArray());
            return result;
        }

        Map<String, Long> usageByPackage = new HashMap<>();
        // Daily buckets can return several entries for one package across the range, which is why
        // durations are summed per package below.
        List<UsageStats> statsList = usageStatsManager.queryUsageStats(
            UsageStatsManager.INTERVAL_DAILY,
            startMillis,
            endMillis
        );
        if (statsList != null) {
            for (UsageStats stats : statsList) {
                if (stats == null) continue;
                String packageName = stats.getPackageName();
                long durationMs = stats.getTotalTimeInForeground();
                // Entries with no foreground time, or from filtered packages, never enter the map.
                if (durationMs <= 0 || shouldSkipUsagePackage(packageName)) continue;
                usageByPackage.put(packageName, usageByPackage.getOrDefault(packageName, 0L) + durationMs);
            }
        }

        List<Map.Entry<String, Long>> entries = new ArrayList<>(usageByPackage.entrySet());
        // Sorted by duration, largest first.
        Collections.sort(entries, (first, second) -> Long.compare(second.getValue(), first.getValue()));

        PackageManager packageManager = context.getPackageManager();
        JSArray topApps = new JSArray();
        long totalMs = 0L;
        // The total covers every kept package, including those under a minute or beyond appLimit.
        // Example: 30, 20 and 0.5 minutes with a limit of 1 give a 50.5-minute total but only one
        // listed app.
        for (Map.Entry<String, Long> entry : entries) {
            totalMs += entry.getValue();
        }

        for (Map.Entry<String, Long> entry : entries) {
            if (topApps.length() >= appLimit) break;
            long durationMs = entry.getValue();
            // Sub-minute entries do not count toward appLimit. Because the list is sorted, every
            // entry after the first short one is skipped as well.
            if (durationMs < 60_000L) continue;

            JSObject app = new JSObject();
            String packageName = entry.getKey();
            app.put("packageName", packageName);
            app.put("label", resolveAppLabel(packageManager, packageName));
            app.put("category", classifyUsagePackage(packageName));
            app.put("durationMs", durationMs);
            // Rounded to the nearest minute: 90,000 ms gives 2 and 89,999 ms gives 1.
            app.put("minutes", Math.round(durationMs / 60000.0));
            topApps.put(app);
        }

        result.put("totalMs", totalMs);
        result.put("topApps", topApps);
        return result;
    }

    private boolean canScheduleExactAlarms(AlarmManager alarmManager) {
        // Before Android 12 exact alarms need no grant, so this returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return alarmManager.canScheduleExactAlarms();
    }

    private boolean canUseFullScreenIntent(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return true;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager is reported as allowed.
        return notificationManager == null || notificationManager.canUseFullScreenIntent();
    }

    private boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager == null || powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    private boolean hasUsageStatsAccess(Context context) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOpsManager == null) return false;
        // checkOpNoThrow returns a mode instead of throwing. Only MODE_ALLOWED counts, so
        // MODE_DEFAULT and every other mode read as no access.
        int mode = appOpsManager.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(),
            context.getPackageName()
        );
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    private boolean isSleepLockAdminEnabled(Context context) {
        DevicePolicyManager devicePolicyManager =
            (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (devicePolicyManager == null) return false;
        // This becomes true only after the user confirms the screen opened by
        // openDeviceAdminSettings.
        return devicePolicyManager.isAdminActive(new ComponentName(context, SleepDeviceAdminReceiver.class));
    }

    private long startOfTodayMillis() {
        // Uses the device's default time zone, keeping today's date and zeroing every time field.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private String androidDateKey(long millis) {
        // Calendar.MONTH is zero-based, hence the plus one, so January formats as 01.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return String.format(
            Locale.US,
            "%04d-%02d-%02d",
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH)
        );
    }

    private boolean shouldSkipUsagePackage(String packageName) {
        // Null or blank names are dropped before any other test, so they never become map keys.
        if (packageName == null || packageName.trim().isEmpty()) return true;
        // This app's own foreground time is left out of the summary.
        if (getContext().getPackageName().equals(packageName)) return true;
        if (packageName.equals("android")) return true;
        if (packageName.equals("com.android.systemui")) return true;
        if (packageName.equals("com.google.android.gms")) return true;
        if (packageName.equals("com.google.android.gsf")) return true;
        // These substring tests drop any package whose name contains the word, not only system
        // packages.
        if (packageName.contains("launcher")) return true;
        if (packageName.contains("inputmethod")) return true;
        if (packageName.contains("packageinstaller")) return true;
        if (packageName.contains("permissioncontroller")) return true;
        return false;
    }

    private String resolveAppLabel(PackageManager packageManager, String packageName) {
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            // Both an unknown package and an empty label fall back to the package name below.
            CharSequence label = packageManager.getApplicationLabel(info);
            if (label != null && label.length() > 0) {
                return label.toString();
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // Fall back to package id below.
        }
        return packageName;
    }

    private String classifyUsagePackage(String packageName) {
        if (packageName == null) return "other";
        String lowerPackage = packageName.toLowerCase(Locale.US);
        // Groups are tested in order and the first match wins, using lowercase substrings. For
        // example, a name containing both youtube and phone is classed as distraction.
        if (
            lowerPackage.contains("instagram") ||
            lowerPackage.contains("youtube") ||
            lowerPackage.contains("chrome") ||
            lowerPackage.contains("browser") ||
            lowerPackage.contains("firefox") ||
            lowerPackage.contains("brave") ||
            lowerPackage.contains("opera") ||
            lowerPackage.contains("tiktok") ||
            lowerPackage.contains("snapchat")
        ) {
            return "distraction";
        }
        // Substrings such as phone or messages match any package that contains them, whatever the
        // app does.
        if (
            lowerPackage.contains("whatsapp") ||
            lowerPackage.contains("telegram") ||
            lowerPackage.contains("messenger") ||
            lowerPackage.contains("dialer") ||
            lowerPackage.contains("phone") ||
            lowerPackage.contains("contacts") ||
            lowerPackage.contains("messages")
        ) {
            return "communication";
        }
        // Reached only when no distraction or communication word matched. Names matching none of
        // the groups fall through to other.
        if (
            lowerPackage.contains("docs") ||
            lowerPackage.contains("drive") ||
            lowerPackage.contains("classroom") ||
            lowerPackage.contains("notion") ||
            lowerPackage.contains("calendar") ||
            lowerPackage.contains("keep") ||
            lowerPackage.contains("zoom") ||
            lowerPackage.contains("meet") ||
            lowerPackage.contains("teams")
        ) {
            return "productive";
        }
        return "other";
    }

    private String getNotificationPermissionLabel() {
        // Before Android 13 no runtime grant exists, so the label is granted. From Android 13 on,
        // any state other than GRANTED, including a not-yet-asked state, reads as denied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return "granted";
        }
        return getPermissionState("notifications") == PermissionState.GRANTED ? "granted" : "denied";
    }
}
