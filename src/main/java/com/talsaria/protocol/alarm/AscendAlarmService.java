/*
 * When started, the service reads the alarm extras and marks the wake alarm active for its date
 * key. It makes sure the notification channels exist and moves itself to the foreground with a
 * max-priority, ongoing, colourised alarm notification. One pending intent built from the extras
 * serves as both its tap and full-screen intent, and its action sends a "wakeup" dismissal. The
 * ringing resources live in player and vibrator: startRinging fills them, and stopRinging, run
 * from onDestroy, releases and nulls them. Stopping the service is therefore what silences the
 * alarm.
 */
package com.talsaria.protocol.alarm;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.talsaria.protocol.R;

import java.io.IOException;

/**
 * Foreground service of a ringing wake alarm. It marks the alarm active, posts the ongoing alarm
 * notification and rings the default alarm sound with vibration, both looping, until it is stopped.
 */
public class AscendAlarmService extends Service {
    /**
     * The waveform is 0 ms delay, 1000 ms on, 600 ms off. Repeat index 0 replays the whole
     * pattern, giving a 1.6 s cycle until cancel().
     */
    private static final long[] WAKE_VIBRATION_PATTERN = new long[]{0L, 1000L, 600L};

    /**
     * Non-null only while sound is actually playing. startRinging uses it as the "already ringing"
     * guard.
     */
    private MediaPlayer player;
    private Vibrator vibrator;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: the system never restarts this service with a null intent.
        String dateKey = intent.getStringExtra(AscendAlarmReceiver.EXTRA_DATE_KEY);
        String title = intent.getStringExtra(AscendAlarmReceiver.EXTRA_TITLE);
        String body = intent.getStringExtra(AscendAlarmReceiver.EXTRA_BODY);
        // Normalised once, so the colour, subtext and show intent all get the same protocol value.
        String protocol = AscendAlarmReceiver.normalizeProtocol(intent.getStringExtra(AscendAlarmReceiver.EXTRA_PROTOCOL));
        String accountUid = intent.getStringExtra(AscendAlarmReceiver.EXTRA_ACCOUNT_UID);

        // Written before the notification goes up, so the stored flag and date key are already set
        // when the alarm becomes visible.
        AscendAlarmState.setActiveWakeAlarm(this, true, dateKey);
        AscendAlarmReceiver.createChannels(this);
        PendingIntent showIntent = AscendAlarmReceiver.buildWakeShowPendingIntent(
                this,
                dateKey,
                title,
                body,
                protocol,
                accountUid
        );
        Notification notification = new NotificationCompat.Builder(this, AscendAlarmReceiver.WAKE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_alarm)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOngoing(true)
                .setAutoCancel(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setColor(AscendAlarmReceiver.accentColor(protocol))
                .setColorized(true)
                .setSubText(AscendAlarmReceiver.protocolName(protocol) + " Protocol")
                .setFullScreenIntent(showIntent, true)
                .setContentIntent(showIntent)
                .addAction(0, "Dismiss", AscendAlarmReceiver.buildDismissPendingIntent(this, "wakeup", dateKey))
                .build();
        // The id is the same on every start, so a repeated start replaces the notification instead
        // of adding a second one.
        startForeground(AscendAlarmReceiver.WAKE_NOTIFICATION_ID, notification);
        // Ringing starts after startForeground, so sound and vibration only begin once the
        // notification is posted.
        startRinging();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. The service is only started and stopped.
        return null;
    }

    @Override
    public void onDestroy() {
        // Released before super.onDestroy, so the player and vibrator do not outlive the service.
        stopRinging();
        super.onDestroy();
    }

    /**
     * A second start while ringing keeps the running sound. Sound that cannot be played leaves the
     * vibration and the notification as the alarm.
     */
    private void startRinging() {
        // Vibration starts at most once per running service. With repeat index 0 it loops until
        // stopRinging calls cancel().
        if (vibrator == null) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // VibrationEffect exists from API 26. Older versions use the long[] overload with
                // the same pattern and repeat index.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(WAKE_VIBRATION_PATTERN, 0));
                } else {
                    vibrator.vibrate(WAKE_VIBRATION_PATTERN, 0);
                }
            }
        }
        if (player != null) {
            return;
        }
        // This resolves the user's default alarm sound setting. It can be null, and then only
        // vibration and the notification remain.
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (sound == null) {
            return;
        }
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(this, sound);
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mediaPlayer.setLooping(true);
            // prepare() is synchronous and may throw IOException for an unreadable source. The
            // catch below handles that.
            mediaPlayer.prepare();
            mediaPlayer.start();
            // Assigned only after start() succeeds, so a failed player is never stored. The catch
            // releases it instead.
            player = mediaPlayer;
        } catch (IOException | RuntimeException error) {
            mediaPlayer.release();
        }
    }

    private void stopRinging() {
        // stop() then release() frees the player, and null lets a later startRinging create a new
        // one.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }
}
