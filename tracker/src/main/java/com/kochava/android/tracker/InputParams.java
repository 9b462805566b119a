/*
 * Turns a map of caller-supplied options into typed tracker settings held as package-visible
 * fields. decode first reads the debug flags into Utils, then fills the named settings from their
 * keys, and copies every other non-null entry into the custom JSON object. String and
 * identity-link fields are recomputed from the map on each call, while boolean fields keep their
 * current value as the fallback.
 */
package com.kochava.android.tracker;

import android.os.Handler;
import android.support.annotation.NonNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class InputParams {

    private static final String TAG = "InputParams";

    /**
     * Keys handled by decode itself, so the loop leaves them out of custom.
     */
    private static final List<String> RESERVED_KEYS = Arrays.asList(
        "debug",
        "internal_debug",
        "version_extension",
        "override_automatic_sessions",
        "suppress_adid_gather",
        "partner_name",
        Constants.Envelope.APP_ID.keyName,
        "control_host",
        "app_limit_tracking",
        "flush_rate",
        "request_attribution",
        "identity_link",
        Constants.DataPoint.LOCATION.keyName,
        Constants.DataPoint.IDS.inKeyName
    );

    /**
     * decode never assigns this handler; it only logs whether it is set.
     */
    Handler attributionHandler = null;
    String versionExtension = null;
    boolean overrideAutomaticSessions = false;
    boolean suppressAdid = false;
    String partnerName = null;
    String appId = null;
    boolean requestAttributionData = false;
    String hostControl = null;
    boolean appLimitTracking = false;
    JSONObject identityLinkMapJSON = null;
    /**
     * -1 stands for no configured rate and survives decode unless flush_rate holds a Number.
     */
    int flushRate = -1;
    /**
     * Created lazily and never reset, so entries from earlier decode calls stay, and a repeated
     * key is overwritten by the later value.
     */
    JSONObject custom = null;

    final void decode(@NonNull final Map<String, Object> datamap) {

        // The single debug key drives both the normal and the error debug switches.
        Utils.debug = Utils.optBoolean(datamap.get("debug"), Utils.debug);
        Utils.debugError = Utils.optBoolean(datamap.get("debug"), Utils.debugError);

        Utils.debugInternal = Utils.optBoolean(datamap.get("internal_debug"), Utils.debugInternal);

        // The first summary shows the values before this map is applied, so it can be compared
        // with the DECODED trace at the end.
        Utils.traceI(TAG, "decode", "DATAMAP: " + datamap.toString());
        Utils.traceI(TAG, "decode", "DEFAULT: attributionHandler Set: " + (this.attributionHandler != null) + ", VersionExtension: " + this.versionExtension + ", overrideAutomaticSessions: " + this.overrideAutomaticSessions + ", suppressAdid: " + this.suppressAdid + ", partnerName: " + this.partnerName + ", appId: " + this.appId + ", requestAttributionData: " + this.requestAttributionData + ", hostControl: " + this.hostControl + ", appLimitTracking: " + this.appLimitTracking + ", identityLinkMapJSON: " + (this.identityLinkMapJSON != null ? this.identityLinkMapJSON.toString() : "null") + ", flushRate: " + this.flushRate + ", custom: " + this.custom);

        // optString gets no fallback, so these strings come only from the current map, and earlier
        // values are not kept.
        this.versionExtension = Utils.optString(datamap.get("version_extension"));
        this.overrideAutomaticSessions = Utils.optBoolean(datamap.get("override_automatic_sessions"), this.overrideAutomaticSessions);
        this.suppressAdid = Utils.optBoolean(datamap.get("suppress_adid_gather"), this.suppressAdid);
        this.partnerName = Utils.optString(datamap.get("partner_name"));
        this.appId = Utils.optString(datamap.get(Constants.Envelope.APP_ID.keyName));
        this.hostControl = Utils.optString(datamap.get("control_host"));
        this.appLimitTracking = Utils.optBoolean(datamap.get("app_limit_tracking"), this.appLimitTracking);

        // Only change the flush rate if one is given; input minutes are clamped and stored as seconds.
        final int flushRateTemp = Utils.optInteger(datamap.get("flush_rate"), this.flushRate);
        // For example, a flush_rate of 10 stays inside 1 to 360 and is stored as 600.
        if (datamap.get("flush_rate") instanceof Number) {
            this.flushRate = Utils.inBounds(1, 360, flushRateTemp) * 60;
        }

        this.requestAttributionData = Utils.optBoolean(datamap.get("request_attribution"), this.requestAttributionData);
        // Replaced on every call, as with the string fields, rather than merged with an earlier
        // identity link.
        this.identityLinkMapJSON = Utils.convertMapToJsonObject(Utils.optMapStringString(datamap.get("identity_link")));

        for (final Map.Entry<String, Object> item : datamap.entrySet()) {
            final String key = item.getKey();
            final Object value = item.getValue();

            Utils.trace(TAG, "decode", item.getKey() + " = " + item.getValue());
            // Entries with null keys or values are skipped, so custom never holds JSON nulls from
            // this loop.
            if (key != null && value != null && !RESERVED_KEYS.contains(key)) {
                if (this.custom == null) {
                    this.custom = new JSONObject();
                }
                try {
                    this.custom.put(key, value);
                } catch (final JSONException e) {
                    Utils.warn(TAG, "decode", "Invalid Parameter", e);
                }
            }
        }

        // Shows the final state once every key has been applied.
        Utils.trace(TAG, "decode", "DECODED: attributionHandler Set: " + (this.attributionHandler != null) + ", VersionExtension: " + this.versionExtension + ", overrideAutomaticSessions: " + this.overrideAutomaticSessions + ", suppressAdid: " + this.suppressAdid + ", partnerName: " + this.partnerName + ", appId: " + this.appId + ", requestAttributionData: " + this.requestAttributionData + ", hostControl: " + this.hostControl + ", appLimitTracking: " + this.appLimitTracking + ", identityLinkMapJSON: " + (this.identityLinkMapJSON != null ? this.identityLinkMapJSON.toString() : "null") + ", flushRate: " + this.flushRate + ", custom: " + this.custom);
    }
}
