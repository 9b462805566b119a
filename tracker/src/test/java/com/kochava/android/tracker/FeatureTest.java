/*
 * Checks the settings map end to end against a local AttributionServer. control_host picks the
 * host, partner_name lands in the initial payload and lifecycle callbacks send sessions.
 * flush_rate holds payloads back, and override_automatic_sessions stops the callbacks.
 */
package com.kochava.android.tracker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.AttributionServer;

@RunWith(RobolectricTestRunner.class)
public class FeatureTest {

    @Test
    public void settingsPickHostAndPartnerHoldPayloadsAndStartSessions() throws Exception {
        AttributionServer server = new AttributionServer(0);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("control_host", server.url());
        map.put("partner_name", "partner");
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class);
        // Built before setup() so its callbacks are registered when setup resumes the activity and
        // pause() pauses it. This gives initial, start and end, in that order.
        new Feature(activity.get(), map);
        activity.setup().pause();
        for (int i = 0; i < 100 && server.received.size() < 3; i++) {
            Thread.sleep(50);
        }
        assertEquals(3, server.received.size());
        assertEquals("partner", server.received.get(0).getJSONObject("data").getString("partner_name"));
        assertEquals("start", server.received.get(1).getJSONObject("data").getString("state"));
        assertEquals("end", server.received.get(2).getJSONObject("data").getString("state"));

        map.put("flush_rate", 1);
        map.put("override_automatic_sessions", true);
        new Feature(activity.get(), map).event("held", "");
        // 500 ms is under the one-second flush rate, so neither the second initial payload nor the
        // held event has been posted yet.
        Thread.sleep(500);
        assertEquals(3, server.received.size());
    }
}
