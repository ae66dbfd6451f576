package com.talsaria.protocol.discipline;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.talsaria.protocol.alarm.AscendAlarmActivity;

/**
 * Sleep Guard prompt opened by SleepDisciplineService with the mode, protocol and the words of its
 * prompt notification. The button acknowledges the prompt. In "strict_lock" mode the lock is
 * recorded and the screen is locked when Sleep Lock is an active device admin.
 */
public class SleepDisciplineActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String protocol = intent.getStringExtra("protocol");
        LinearLayout screen = AscendAlarmActivity.buildProtocolScreen(
                this,
                protocol,
                intent.getStringExtra("title"),
                intent.getStringExtra("body")
        );
        AscendAlarmActivity.addButton(screen, protocol, "Going to sleep", view -> {
            SleepDisciplineState.postponeGuard(this);
            finish();
        });
        setContentView(screen);

        if ("strict_lock".equals(intent.getStringExtra("mode"))) {
            SleepDisciplineState.recordStrictLock(this);
            DevicePolicyManager devicePolicyManager =
                    (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (devicePolicyManager != null
                    && devicePolicyManager.isAdminActive(new ComponentName(this, SleepDeviceAdminReceiver.class))) {
                devicePolicyManager.lockNow();
            }
        }
    }
}
