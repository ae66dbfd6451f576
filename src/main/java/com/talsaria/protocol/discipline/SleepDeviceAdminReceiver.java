package com.talsaria.protocol.discipline;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin that holds the force-lock policy, so the Sleep Guard can lock the screen in strict
 * mode once the user has enabled it.
 */
public class SleepDeviceAdminReceiver extends DeviceAdminReceiver {
}
