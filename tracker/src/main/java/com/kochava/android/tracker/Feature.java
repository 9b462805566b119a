/*
 * Turns each tracking call into a JSON payload that one shared worker thread posts to the host's
 * /track path, either right after each send or in timed batches. The constructor does all setup in
 * a fixed order: settings, device id, host, flush schedule, session callbacks, then the initial
 * payload and an optional attribution request. The worker, the preferences, the handler and
 * pending attribution are static and shared by every instance. The static getters therefore return
 * null until a Feature is built.
 */
package com.kochava.android.tracker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tracker. Each call queues a payload; one worker thread posts them to the server as JSON, in
 * order, at once or every flush_rate seconds. The device id and attribution data are kept in the
 * app's SharedPreferences.
 */
public class Feature {

    private static final String TAG = "Feature";
    private static final String SDK_VERSION = "1.0.0";
    /**
     * Shared by every instance and never shut down. Being single-threaded, it runs flushes and
     * attribution requests in the order they were submitted.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    private static SharedPreferences prefs = null;
    private static Handler attributionHandler = null;
    /** Attribution data that arrived while no handler was set. */
    private static String pendingAttribution = null;

    private final InputParams params = new InputParams();
    /**
     * send fills it on the caller's thread and flush drains it on the worker, so both take its
     * lock.
     */
    private final List<JSONObject> queue = new ArrayList<JSONObject>();
    private final String host;
    private final String deviceId;

    public Feature(final Context context, final HashMap<String, Object> datamap) {
        params.decode(datamap);
        prefs = context.getSharedPreferences("kochava_tracker", Context.MODE_PRIVATE);
        // The id is made once per app's data: "KA" plus the UUID's 32 hex digits without dashes,
        // 34 characters in all. commit writes it synchronously, so the read below sees it.
        if (prefs.getString("device_id", null) == null) {
            prefs.edit().putString("device_id", "KA" + UUID.randomUUID().toString().replace("-", "")).commit();
        }
        deviceId = prefs.getString("device_id", null);
        // control_host wins, then the kochava.host property, then DEFAULT_HOST; FeatureTest passes
        // its server's URL as control_host.
        host = params.hostControl != null ? params.hostControl : System.getProperty(Constants.HOST_PROPERTY, Constants.DEFAULT_HOST);
        // With a positive rate the first flush runs after flushRate seconds and then every
        // flushRate seconds, and the schedule is never cancelled. With 0 or less, each send
        // submits its own flush.
        if (params.flushRate > 0) {
            worker.scheduleAtFixedRate(this::flush, params.flushRate, params.flushRate, TimeUnit.SECONDS);
        }
        // Each Feature built without the override registers its own callbacks. Every resume of any
        // activity in the app then queues a session start, and every pause a session end.
        if (!params.overrideAutomaticSessions) {
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityResumed(final Activity activity) { startSession(); }
                public void onActivityPaused(final Activity activity) { endSession(); }
                public void onActivityCreated(final Activity activity, final Bundle state) { }
                public void onActivityStarted(final Activity activity) { }
                public void onActivityStopped(final Activity activity) { }
                public void onActivitySaveInstanceState(final Activity activity, final Bundle state) { }
                public void onActivityDestroyed(final Activity activity) { }
            });
        }
        send("initial", "partner_name", params.partnerName, "identity_link", params.identityLinkMapJSON);
        // Submitted after the initial payload's flush in immediate mode, so the server already
        // holds "initial" when it answers.
        if (params.requestAttributionData) {
            worker.execute(this::requestAttribution);
        }
    }

    public static void enableDebug(final boolean enabled) {
        Utils.debug = enabled;
        Utils.debugError = enabled;
    }

    /**
     * Returns the data requestAttribution stored, which survives a restart, or null before any
     * Feature has been built.
     */
    public static String getAttributionData() {
        return prefs == null ? null : prefs.getString("attribution", null);
    }

    public static String getKochavaDeviceId() {
        return prefs == null ? null : prefs.getString("device_id", null);
    }

    /** Attribution data goes to the handler as a message whose data holds it under "attributionData". */
    public static synchronized void setAttributionHandler(final Handler handler) {
        attributionHandler = handler;
        if (pendingAttribution != null) {
            deliverAttribution(pendingAttribution);
        }
    }

    /**
     * The data is kept as pending first and cleared only once a message is sent. With no handler,
     * the newest data waits and replaces any older pending data.
     */
    private static synchronized void deliverAttribution(final String data) {
        pendingAttribution = data;
        if (attributionHandler != null) {
            final Message message = attributionHandler.obtainMessage();
            final Bundle bundle = new Bundle();
            bundle.putString("attributionData", data);
            message.setData(bundle);
            attributionHandler.sendMessage(message);
            pendingAttribution = null;
        }
    }

    /**
     * Only payloads queued afterwards see the new value; those already queued keep the value they
     * were built with.
     */
    public void setAppLimitTracking(final boolean appLimitTracking) {
        params.appLimitTracking = appLimitTracking;
    }

    public void event(final String eventName, final String eventData) {
        send("event", "event_name", eventName, "event_data", eventData);
    }

    public void eventSpatial(final String eventName, final double alt, final double lat, final double lon, final String eventData) {
        send("spatial", "event_name", eventName, "lat", lat, "lon", lon, "alt", alt, "event_data", eventData);
    }

    public void linkIdentity(final Map<String, String> identity) {
        send("identityLink", "identity_link", new JSONObject(identity));
    }

    public void deepLinkEvent(final String uri) {
        send("deeplink", "uri", uri);
    }

    public void startSession() {
        send("session", "state", "start");
    }

    public void endSession() {
        send("session", "state", "end");
    }

    /** Queues a payload of the action, its data given as name and value pairs, and the envelope. */
    private void send(final String action, final Object... data) {
        try {
            final JSONObject values = new JSONObject();
            for (int i = 0; i < data.length; i += 2) {
                values.putOpt((String) data[i], data[i + 1]);
            }
            final JSONObject payload = new JSONObject()
                .put("action", action)
                .put(Constants.Envelope.APP_ID.keyName, params.appId)
                .put("kochava_device_id", deviceId)
                .put("app_limit_tracking", params.appLimitTracking)
                .put("sdk_version", SDK_VERSION + (params.versionExtension != null ? params.versionExtension : ""))
                .putOpt("custom", params.custom)
                .put("data", values);
            Utils.trace(TAG, "send", payload.toString());
            synchronized (queue) {
                queue.add(payload);
            }
            // In immediate mode each send submits a flush, but one flush drains the whole queue.
            // Sends close together can share a batch, and the later flushes return at once.
            if (params.flushRate <= 0) {
                worker.execute(this::flush);
            }
        } catch (final JSONException e) {
            Utils.warn(TAG, "send", "Invalid payload", e);
        }
    }

    /**
     * Copies and clears the queue under the lock, so sends made during the post join the next
     * batch; if post returns null, the batch is not queued again.
     */
    private void flush() {
        final JSONArray batch;
        synchronized (queue) {
            if (queue.isEmpty()) {
                return;
            }
            batch = new JSONArray(queue);
            queue.clear();
        }
        post("/track", batch.toString());
    }

    /**
     * The answer is stored before it is delivered, so getAttributionData already returns it when
     * the handler's message runs. An unreachable server means nothing is stored or delivered.
     */
    private void requestAttribution() {
        try {
            final String data = post("/attribution", new JSONObject()
                .put(Constants.Envelope.APP_ID.keyName, params.appId)
                .put("kochava_device_id", deviceId).toString());
            if (data != null) {
                prefs.edit().putString("attribution", data).commit();
                deliverAttribution(data);
            }
        } catch (final JSONException e) {
            Utils.warn(TAG, "requestAttribution", "Invalid request", e);
        }
    }

    /** Posts JSON to the host and returns the answer, or null when the server can't be reached. */
    private String post(final String path, final String body) {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(host + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                final String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                Utils.trace(TAG, "post", host + path + " answered " + answer);
                return answer;
            }
        } catch (final IOException e) {
            Utils.warn(TAG, "post", "Could not reach " + host + path, e);
            return null;
        }
    }
}
