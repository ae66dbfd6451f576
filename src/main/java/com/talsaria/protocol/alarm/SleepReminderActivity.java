package com.talsaria.protocol.alarm;

import android.app.PendingIntent;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Sleep checkmark reminder screen: the wake screen's layout and button to MainActivity, where the
 * Sleep Protocol checkmark is tapped, plus a Dismiss button that ends the reminder.
 */
public class SleepReminderActivity extends AscendAlarmActivity {
    private static WeakReference<SleepReminderActivity> activeReminder = new WeakReference<>(null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activeReminder = new WeakReference<>(this);
        String dateKey = getIntent().getStringExtra(AscendAlarmReceiver.EXTRA_DATE_KEY);
        addButton(screen, getIntent().getStringExtra(AscendAlarmReceiver.EXTRA_PROTOCOL), "Dismiss", view -> {
            // The dismiss broadcast stops the reminder, which finishes this screen.
            try {
                AscendAlarmReceiver.buildDismissPendingIntent(this, "sleep", dateKey).send();
            } catch (PendingIntent.CanceledException ignored) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (activeReminder.get() == this) {
            activeReminder.clear();
        }
        super.onDestroy();
    }

    /**
     * Finishes the reminder screen that is showing, if any. Callable from any thread.
     */
    public static void finishActiveReminder() {
        SleepReminderActivity activity = activeReminder.get();
        if (activity != null) {
            activity.runOnUiThread(activity::finish);
        }
    }
}
