/*
 * Holds the host settings Feature falls back on and the payload key names it uses. Envelope.APP_ID
 * names the key that carries the app id in every payload and attribution request.
 */
package com.kochava.android.tracker;

/**
 * Names and defaults shared across the tracker.
 */
final class Constants {

    /** The Java system property that overrides the default host, so runs can point at another server. */
    static final String HOST_PROPERTY = "kochava.host";
    /** Where payloads go unless control_host or the property above says otherwise. */
    static final String DEFAULT_HOST = "http://localhost:8080";

    enum Envelope {
        APP_ID("kochava_app_id");

        final String keyName;

        Envelope(final String keyName) {
            this.keyName = keyName;
        }
    }

    /**
     * Pairs a payload key with its settings-map key; here both names match.
     */
    enum DataPoint {
        LOCATION("location", "location"),
        IDS("ids", "ids");

        /** The key in a payload. */
        final String keyName;
        /** The key in the settings map. */
        final String inKeyName;

        DataPoint(final String keyName, final String inKeyName) {
            this.keyName = keyName;
            this.inKeyName = inKeyName;
        }
    }
}
