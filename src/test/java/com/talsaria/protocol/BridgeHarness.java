/*
 * The constructor prepares Robolectric so MainActivity can start: it sets a WebView package and
 * allows exact alarms. It then builds the activity, takes the bridge's androidBridge JavaScript
 * interface, and uses reflection to get the looper of the bridge's private handler thread. post
 * sends one JSON message with a fresh callback id. awaitReply idles both loopers and parses the
 * last evaluated fromNative script. reply and call chain the two, and call also unwraps the data.
 * alarmFor and deliver let tests find scheduled alarm broadcasts and hand them straight to
 * AscendAlarmReceiver.
 */
package com.talsaria.protocol;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.talsaria.protocol.alarm.AscendAlarmReceiver;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

/**
 * Starts MainActivity under Robolectric and calls the AscendAlarm plugin as the web layer does:
 * a message posted to the bridge's androidBridge interface, the reply read from the JavaScript the
 * bridge sends back to the page.
 */
public class BridgeHarness {
    /**
     * Built with setup(), so it has already gone through create, start and resume.
     */
    public final MainActivity activity;
    public final Context context;
    private final MessageHandler androidBridge;
    private final Looper pluginLooper;
    /**
     * Ids start at 1 and grow per harness. awaitReply matches replies by this id.
     */
    private int nextCallbackId = 1;

    public BridgeHarness() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.135";
        // Set before the activity is built, because the bridge and its WebView are created during
        // setup().
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Makes canScheduleExactAlarms report true for every test that uses this harness.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        context = activity.getApplicationContext();
        Bridge bridge = activity.getBridge();
        // This is the object the page would call as window.androidBridge. Posting to it is how
        // post() reaches the plugin.
        androidBridge = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        try {
            // handlerThread is a private field of Bridge. If it is absent or inaccessible,
            // construction fails at once with an AssertionError.
            Field field = Bridge.class.getDeclaredField("handlerThread");
            field.setAccessible(true);
            pluginLooper = ((HandlerThread) field.get(bridge)).getLooper();
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    /** The whole reply: success, and data or error. */
    public JSONObject reply(String method, String options) throws JSONException {
        return awaitReply(post(method, options));
    }

    /** Posts the call as native-bridge.js does; returns its callbackId. */
    public String post(String method, String options) throws JSONException {
        // Post-increment: the first call gets "1", the next "2", and so on.
        String callbackId = String.valueOf(nextCallbackId++);
        androidBridge.postMessage(new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", "AscendAlarm")
                .put("methodName", method)
                .put("options", new JSONObject(options))
                .toString());
        return callbackId;
    }

    public JSONObject awaitReply(String callbackId) throws JSONException {
        // Each round runs the plugin looper and then the main looper. The loop gives up after 5
        // rounds without a matching reply.
        for (int round = 0; round < 5; round++) {
            idle();
            // Only the most recently evaluated script is inspected. A reply is found only if no
            // later script has replaced it by the end of the round.
            String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            if (js != null && js.startsWith("window.Capacitor.fromNative(")) {
                // Strips the prefix and the final ")". For example,
                // window.Capacitor.fromNative({...}) leaves {...}.
                JSONObject reply = new JSONObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
                // optString gives "" when callbackId is absent, so such scripts never match a
                // numeric id.
                if (callbackId.equals(reply.optString("callbackId"))) {
                    return reply;
                }
            }
        }
        // The thrown error names the id that never got a reply.
        throw new AssertionError("No reply to call " + callbackId);
    }

    /** The data of a resolved call. */
    public JSONObject call(String method, String options) throws JSONException {
        JSONObject reply = reply(method, options);
        // A rejected call fails the test, and the message includes the whole reply with its error.
        if (!reply.getBoolean("success")) {
            throw new AssertionError(method + " rejected: " + reply);
        }
        // A resolve without data yields an empty object, so callers always get a non-null
        // JSONObject.
        return reply.optJSONObject("data") == null ? new JSONObject() : reply.getJSONObject("data");
    }

    /** The alarm whose operation is a broadcast with this action, or null. */
    public ShadowAlarmManager.ScheduledAlarm alarmFor(String action) {
        // Returns the first scheduled alarm whose operation matches, in the order the shadow lists
        // them.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Alarms without a PendingIntent operation are skipped, because they have no saved
            // intent to read.
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Delivers a broadcast PendingIntent to AscendAlarmReceiver as the system does. */
    public void deliver(PendingIntent operation) {
        // A new receiver instance gets the saved intent synchronously on the test thread. No real
        // broadcast is sent.
        new AscendAlarmReceiver().onReceive(context, shadowOf(operation).getSavedIntent());
    }

    public void idle() {
        // The plugin thread runs first, so any work it posts to the main looper runs in the same
        // call.
        shadowOf(pluginLooper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric's WebView has no provider behind ServiceWorkerController. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A stub that returns null settings and ignores any client, so nothing is set up for
            // service workers.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }
}
