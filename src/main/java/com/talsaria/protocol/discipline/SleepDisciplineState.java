/*
 * Keeps the sleep guard's state in one private SharedPreferences file through static helpers, so
 * the service and any other caller read and write the same values. startGuard writes every key,
 * and stopGuard removes them all and marks the guard inactive. The postpone and mark methods move
 * the next check time forward and reset the last activity time. Getters return fixed defaults for
 * missing keys, and evaluateGuard depends on those defaults. Writes use apply, which updates the
 * in-memory values at once and writes to disk later.
 */
package com.talsaria.protocol.discipline;

import android.content.Context;
import android.content.SharedPreferences;

public final class SleepDisciplineState {
    /**
     * Delay before the first soft check after startGuard, and between soft prompts.
     */
    public static final long SOFT_SLEEP_GRACE_MS = 5 * 60 * 1000L;
    /**
     * Delay that postponeGuard sets before the next check.
     */
    public static final long POST_SLEEP_GRACE_MS = 5 * 60 * 1000L;
    /**
     * Delay between strict prompts, set by postponeRelock and markStrictActivated.
     */
    public static final long RELOCK_GRACE_MS = 30 * 1000L;
    /**
     * Time from startGuard until strict mode begins.
     */
    public static final long FIRST_SLEEP_CHECK_DELAY_MS = 60 * 60 * 1000L;

    private static final String PREFS = "ascend_sleep_discipline";
    private static final String KEY_ACTIVE = "active";
    private static final String KEY_DATE_KEY = "dateKey";
    private static final String KEY_PROTOCOL = "protocol";
    private static final String KEY_ACCOUNT_UID = "accountUid";
    private static final String KEY_STARTED_AT = "startedAt";
    private static final String KEY_NEXT_CHECK_AT = "nextCheckAt";
    private static final String KEY_STRICT_CHECK_AT = "strictCheckAt";
    private static final String KEY_END_AT = "endAt";
    private static final String KEY_LAST_ACTIVITY_AT = "lastActivityAt";
    private static final String KEY_ACKNOWLEDGED_COUNT = "acknowledgedCount";
    private static final String KEY_LOCK_COUNT = "lockCount";

    private SleepDisciplineState() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Example: called with endAt of 0 at time T, the guard ends at T+7,200,000 ms (two hours). The
     * first soft check is due at T+300,000 ms and strict mode at T+3,600,000 ms. Protocol is
     * normalized to valkyrie or warrior, a null date key or uid becomes empty, and the uid is
     * trimmed.
     */
    public static void startGuard(Context context, String dateKey, String protocol, long endAt, String accountUid) {
        long now = System.currentTimeMillis();
        long strictAt = now + FIRST_SLEEP_CHECK_DELAY_MS;
        long guardEndsAt = endAt > now ? endAt : now + (2L * 60L * 60L * 1000L);
        prefs(context).edit()
                .putBoolean(KEY_ACTIVE, true)
                .putString(KEY_DATE_KEY, dateKey == null ? "" : dateKey)
                .putString(KEY_PROTOCOL, "valkyrie".equals(protocol) ? "valkyrie" : "warrior")
                .putString(KEY_ACCOUNT_UID, accountUid == null ? "" : accountUid.trim())
                .putLong(KEY_STARTED_AT, now)
                .putLong(KEY_NEXT_CHECK_AT, now + SOFT_SLEEP_GRACE_MS)
                .putLong(KEY_STRICT_CHECK_AT, strictAt)
                .putLong(KEY_END_AT, guardEndsAt)
                .putLong(KEY_LAST_ACTIVITY_AT, 0L)
                .putInt(KEY_ACKNOWLEDGED_COUNT, 0)
                .putInt(KEY_LOCK_COUNT, 0)
                .apply();
    }

    /**
     * Marks the guard inactive and removes every other key, so getters return their defaults
     * afterwards.
     */
    public static void stopGuard(Context context) {
        prefs(context).edit()
                .putBoolean(KEY_ACTIVE, false)
                .remove(KEY_DATE_KEY)
                .remove(KEY_PROTOCOL)
                .remove(KEY_ACCOUNT_UID)
                .remove(KEY_STARTED_AT)
                .remove(KEY_NEXT_CHECK_AT)
                .remove(KEY_STRICT_CHECK_AT)
                .remove(KEY_END_AT)
                .remove(KEY_LAST_ACTIVITY_AT)
                .remove(KEY_ACKNOWLEDGED_COUNT)
                .remove(KEY_LOCK_COUNT)
                .apply();
    }

    /**
     * Counts one more acknowledgement and pushes the next check five minutes out.
     */
    public static void postponeGuard(Context context) {
        int acknowledged = getAcknowledgedCount(context);
        prefs(context).edit()
                .putLong(KEY_NEXT_CHECK_AT, System.currentTimeMillis() + POST_SLEEP_GRACE_MS)
                .putLong(KEY_LAST_ACTIVITY_AT, 0L)
                .putInt(KEY_ACKNOWLEDGED_COUNT, acknowledged + 1)
                .apply();
    }

    public static void postponeSoftGuard(Context context) {
        prefs(context).edit()
                .putLong(KEY_NEXT_CHECK_AT, System.currentTimeMillis() + SOFT_SLEEP_GRACE_MS)
                .putLong(KEY_LAST_ACTIVITY_AT, 0L)
                .apply();
    }

    public static void postponeRelock(Context context) {
        prefs(context).edit()
                .putLong(KEY_NEXT_CHECK_AT, System.currentTimeMillis() + RELOCK_GRACE_MS)
                .putLong(KEY_LAST_ACTIVITY_AT, 0L)
                .apply();
    }

    /**
     * Returns the new count, one more than the stored value.
     */
    public static int recordStrictLock(Context context) {
        int count = getLockCount(context) + 1;
        prefs(context).edit()
                .putInt(KEY_LOCK_COUNT, count)
                .apply();
        return count;
    }

    /**
     * Skipped when inactive, so a stopped guard is not given an activity timestamp.
     */
    public static void recordActivity(Context context, long now) {
        if (!isActive(context)) {
            return;
        }
        prefs(context).edit()
                .putLong(KEY_LAST_ACTIVITY_AT, now)
                .apply();
    }

    /**
     * Math.max keeps the count at least 1, which stops evaluateGuard's activation branch from
     * firing again, without lowering a higher count.
     */
    public static void markStrictActivated(Context context) {
        prefs(context).edit()
                .putLong(KEY_NEXT_CHECK_AT, System.currentTimeMillis() + RELOCK_GRACE_MS)
                .putLong(KEY_LAST_ACTIVITY_AT, 0L)
                .putInt(KEY_ACKNOWLEDGED_COUNT, Math.max(1, getAcknowledgedCount(context)))
                .apply();
    }

    public static boolean isActive(Context context) {
        return prefs(context).getBoolean(KEY_ACTIVE, false);
    }

    public static String getDateKey(Context context) {
        return prefs(context).getString(KEY_DATE_KEY, "");
    }

    /**
     * This default matches what startGuard stores for any protocol other than valkyrie.
     */
    public static String getProtocol(Context context) {
        return prefs(context).getString(KEY_PROTOCOL, "warrior");
    }

    public static String getAccountUid(Context context) {
        return prefs(context).getString(KEY_ACCOUNT_UID, "");
    }

    public static long getStartedAt(Context context) {
        return prefs(context).getLong(KEY_STARTED_AT, 0L);
    }

    /**
     * Returns 0 when unset, which evaluateGuard treats as already due.
     */
    public static long getNextCheckAt(Context context) {
        return prefs(context).getLong(KEY_NEXT_CHECK_AT, 0L);
    }

    /**
     * Returns 0 when unset, which evaluateGuard treats as strict mode.
     */
    public static long getStrictCheckAt(Context context) {
        return prefs(context).getLong(KEY_STRICT_CHECK_AT, 0L);
    }

    /**
     * Returns 0 when unset, which evaluateGuard treats as no end time.
     */
    public static long getEndAt(Context context) {
        return prefs(context).getLong(KEY_END_AT, 0L);
    }

    public static long getLastActivityAt(Context context) {
        return prefs(context).getLong(KEY_LAST_ACTIVITY_AT, 0L);
    }

    public static int getAcknowledgedCount(Context context) {
        return prefs(context).getInt(KEY_ACKNOWLEDGED_COUNT, 0);
    }

    public static int getLockCount(Context context) {
        return prefs(context).getInt(KEY_LOCK_COUNT, 0);
    }

}
