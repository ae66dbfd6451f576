package com.talsaria.protocol;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.talsaria.protocol.alarm.AscendAlarmPlugin;

/**
 * The app's start: Capacitor's bridge with the web layer, and the AscendAlarm plugin registered in
 * it before the bridge is created.
 */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(AscendAlarmPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
