/*
 * One private SharedPreferences file holds four groups of values: the active account uid, the
 * scheduled wake alarm, the scheduled sleep reminder, and the ringing-alarm and last-dismissal
 * markers. Each save method writes its whole group through one editor. Every string passes through
 * safe, so null is stored as "". Account uids are trimmed on write, and isForActiveAccount trims
 * its argument too, so both sides are compared trimmed. clearScheduled removes one schedule group.
 * clearAll wipes every key, including the account and dismissal record. Each method looks the file
 * up by name and gets the same process-wide instance.
 */
package com.talsaria.protocol.alarm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Scheduled wake alarm and sleep reminder, the active account and the last dismissal, kept in
 * SharedPreferences. Writes use apply(), so later reads in this process see them at once even
 * before they reach disk. Getters return "" or 0 when nothing is stored.
 */
public final class AscendAlarmState {
    /**
     * The file name on disk. Changing it leaves all previously stored state behind under the old
     * name.
     */
    private static final String PREFS = "ascend_alarm_state";
    /**
     * Key strings are the stored identity of each value. Renaming one makes existing saved values
     * unreadable through the new key.
     */
    private static final String KEY_ACTIVE_ACCOUNT_UID = "activeAccountUid";
    private static final String KEY_WAKE_AT = "wakeAtMillis";
    private static final String KEY_WAKE_LABEL = "wakeLabel";
    private static final String KEY_WAKE_DATE_KEY = "wakeDateKey";
    private static final String KEY_WAKE_TITLE = "wakeTitle";
    private static final String KEY_WAKE_BODY = "wakeBody";
    private static final String KEY_WAKE_PROTOCOL = "wakeProtocol";
    private static final String KEY_WAKE_ACCOUNT_UID = "wakeAccountUid";
    private static final String KEY_SLEEP_AT = "sleepAtMillis";
    private static final String KEY_SLEEP_CHECKMARK_AT = "sleepCheckmarkAtMillis";
    private static final String KEY_SLEEP_LABEL = "sleepLabel";
    private static final String KEY_SLEEP_DATE_KEY = "sleepDateKey";
    private static final String KEY_SLEEP_TITLE = "sleepTitle";
    private static final String KEY_SLEEP_BODY = "sleepBody";
    private static final String KEY_SLEEP_PROTOCOL = "sleepProtocol";
    private static final String KEY_SLEEP_ACCOUNT_UID = "sleepAccountUid";
    private static final String KEY_ACTIVE_WAKE_ALARM = "activeWakeAlarm";
    private static final String KEY_ACTIVE_WAKE_DATE_KEY = "activeWakeDateKey";
    private static final String KEY_LAST_DISMISSED_TYPE = "lastDismissedType";
    private static final String KEY_LAST_DISMISSED_DATE_KEY = "lastDismissedDateKey";
    private static final String KEY_LAST_DISMISSED_AT = "lastDismissedAt";

    /**
     * No instances: every member is static.
     */
    private AscendAlarmState() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Maps null to "" and returns other strings unchanged. Since getters default to "", a stored
     * "" and a never-stored value read the same.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }

    public static void saveWakeScheduled(
            Context context,
            long atMillis,
            String label,
            String dateKey,
            String title,
            String body,
            String protocol,
            String accountUid
    ) {
        // One editor and one apply, so within this process the new time, texts, protocol and
        // account replace the old ones together.
        prefs(context).edit()
                .putLong(KEY_WAKE_AT, atMillis)
                .putString(KEY_WAKE_LABEL, safe(label))
                .putString(KEY_WAKE_DATE_KEY, safe(dateKey))
                .putString(KEY_WAKE_TITLE, safe(title))
                .putString(KEY_WAKE_BODY, safe(body))
                .putString(KEY_WAKE_PROTOCOL, safe(protocol))
                .putString(KEY_WAKE_ACCOUNT_UID, safe(accountUid).trim())
                .apply();
    }

    /**
     * checkmarkAtMillis is the end of the sleep window, when the reminder stops.
     */
    public static void saveSleepScheduled(
            Context context,
            long atMillis,
            long checkmarkAtMillis,
            String label,
            String dateKey,
            String title,
            String body,
            String protocol,
            String accountUid
    ) {
        // The start and checkmark times are stored as given. No ordering between them is enforced
        // here.
        prefs(context).edit()
                .putLong(KEY_SLEEP_AT, atMillis)
                .putLong(KEY_SLEEP_CHECKMARK_AT, checkmarkAtMillis)
                .putString(KEY_SLEEP_LABEL, safe(label))
                .putString(KEY_SLEEP_DATE_KEY, safe(dateKey))
                .putString(KEY_SLEEP_TITLE, safe(title))
                .putString(KEY_SLEEP_BODY, safe(body))
                .putString(KEY_SLEEP_PROTOCOL, safe(protocol))
                .putString(KEY_SLEEP_ACCOUNT_UID, safe(accountUid).trim())
                .apply();
    }

    /**
     * "sleep" clears the sleep keys; any other type, including null, clears the wake keys.
     */
    public static void clearScheduled(Context context, String type) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // The constant comes first, so a null type is safe and falls to the wake branch.
        if ("sleep".equals(type)) {
            editor.remove(KEY_SLEEP_AT)
                    .remove(KEY_SLEEP_CHECKMARK_AT)
                    .remove(KEY_SLEEP_LABEL)
                    .remove(KEY_SLEEP_DATE_KEY)
                    .remove(KEY_SLEEP_TITLE)
                    .remove(KEY_SLEEP_BODY)
                    .remove(KEY_SLEEP_PROTOCOL)
                    .remove(KEY_SLEEP_ACCOUNT_UID);
        } else {
            editor.remove(KEY_WAKE_AT)
                    .remove(KEY_WAKE_LABEL)
                    .remove(KEY_WAKE_DATE_KEY)
                    .remove(KEY_WAKE_TITLE)
                    .remove(KEY_WAKE_BODY)
                    .remove(KEY_WAKE_PROTOCOL)
                    .remove(KEY_WAKE_ACCOUNT_UID);
        }
        // All removals of the chosen group are applied in one step.
        editor.apply();
    }

    public static void clearAll(Context context) {
        // Also removes the active account, the active-wake flag and the last dismissal, not just
        // the schedules.
        prefs(context).edit().clear().apply();
    }

    public static void setActiveAccountUid(Context context, String accountUid) {
        // null is stored as "", which means no active account.
        prefs(context).edit()
                .putString(KEY_ACTIVE_ACCOUNT_UID, safe(accountUid).trim())
                .apply();
    }

    public static String getActiveAccountUid(Context context) {
        return prefs(context).getString(KEY_ACTIVE_ACCOUNT_UID, "");
    }

    /**
     * Null counts as "". With no active account stored, only an empty uid matches.
     */
    public static boolean isForActiveAccount(Context context, String accountUid) {
        // Example: stored "u1", argument " u1 " trims to "u1", giving true. Argument null becomes
        // "", giving false unless no account is stored.
        return getActiveAccountUid(context).equals(safe(accountUid).trim());
    }

    public static void setActiveWakeAlarm(Context context, boolean active, String dateKey) {
        // Writes the flag and date key together. Turning the alarm off with a null date key also
        // resets the stored key to "".
        prefs(context).edit()
                .putBoolean(KEY_ACTIVE_WAKE_ALARM, active)
                .putString(KEY_ACTIVE_WAKE_DATE_KEY, safe(dateKey))
                .apply();
    }

    public static boolean hasActiveWakeAlarm(Context context) {
        // false until setActiveWakeAlarm stores true, and again after clearAll.
        return prefs(context).getBoolean(KEY_ACTIVE_WAKE_ALARM, false);
    }

    public static String getActiveWakeDateKey(Context context) {
        return prefs(context).getString(KEY_ACTIVE_WAKE_DATE_KEY, "");
    }

    public static void recordDismissed(Context context, String type, String dateKey) {
        // The time is the device wall clock at the moment of recording, not the alarm's scheduled
        // time.
        prefs(context).edit()
                .putString(KEY_LAST_DISMISSED_TYPE, safe(type))
                .putString(KEY_LAST_DISMISSED_DATE_KEY, safe(dateKey))
                .putLong(KEY_LAST_DISMISSED_AT, System.currentTimeMillis())
                .apply();
    }

    public static String getLastDismissedType(Context context) {
        return prefs(context).getString(KEY_LAST_DISMISSED_TYPE, "");
    }

    public static String getLastDismissedDateKey(Context context) {
        return prefs(context).getString(KEY_LAST_DISMISSED_DATE_KEY, "");
    }

    public static long getLastDismissedAt(Context context) {
        // 0 means nothing has been recorded since install or the last clearAll.
        return prefs(context).getLong(KEY_LAST_DISMISSED_AT, 0L);
    }

    public static long getWakeAtMillis(Context context) {
        // 0 when no wake alarm is scheduled, including after clearScheduled for the wake group.
        return prefs(context).getLong(KEY_WAKE_AT, 0L);
    }

    public static String getWakeLabel(Context context) {
        return prefs(context).getString(KEY_WAKE_LABEL, "");
    }

    public static String getWakeDateKey(Context context) {
        return prefs(context).getString(KEY_WAKE_DATE_KEY, "");
    }

    public static String getWakeTitle(Context context) {
        return prefs(context).getString(KEY_WAKE_TITLE, "");
    }

    public static String getWakeBody(Context context) {
        return prefs(context).getString(KEY_WAKE_BODY, "");
    }

    public static String getWakeProtocol(Context context) {
        return prefs(context).getString(KEY_WAKE_PROTOCOL, "");
    }

    public static String getWakeAccountUid(Context context) {
        return prefs(context).getString(KEY_WAKE_ACCOUNT_UID, "");
    }

    public static long getSleepAtMillis(Context context) {
        return prefs(context).getLong(KEY_SLEEP_AT, 0L);
    }

    public static long getSleepCheckmarkAtMillis(Context context) {
        // The stored end of the sleep window. 0 when no sleep reminder is saved.
        return prefs(context).getLong(KEY_SLEEP_CHECKMARK_AT, 0L);
    }

    public static String getSleepLabel(Context context) {
        return prefs(context).getString(KEY_SLEEP_LABEL, "");
    }

    public static String getSleepTitle(Context context) {
        return prefs(context).getString(KEY_SLEEP_TITLE, "");
    }

    public static String getSleepBody(Context context) {
        return prefs(context).getString(KEY_SLEEP_BODY, "");
    }

    public static String getSleepProtocol(Context context) {
        return prefs(context).getString(KEY_SLEEP_PROTOCOL, "");
    }

    public static String getSleepAccountUid(Context context) {
        return prefs(context).getString(KEY_SLEEP_ACCOUNT_UID, "");
    }
}
