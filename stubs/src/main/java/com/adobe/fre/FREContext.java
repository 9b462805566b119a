// Stand-in for the AIR runtime's Java API, which no registry serves: the members the extension calls.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;
import java.util.function.BiConsumer;

/** One context of an extension; the host gives it its activity and takes its status events. */
public abstract class FREContext {
    private Activity activity;
    private BiConsumer<String, String> host;

    /** The host's part: the activity the extension runs in and where status events go. */
    public void attach(Activity activity, BiConsumer<String, String> host) {
        this.activity = activity;
        this.host = host;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Hands the code and level on to the host, as a StatusEvent reaches ActionScript. */
    public void dispatchStatusEventAsync(String code, String level) {
        // Without an attached host the event is dropped, whereas the AIR runtime dispatches it to
        // ActionScript's ExtensionContext.
        if (host != null) {
            host.accept(code, level);
        }
    }

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();
}
