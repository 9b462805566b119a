/*
 * Runs InputParams.decode twice on one instance under Robolectric. It checks that reserved keys
 * fill fields instead of custom entries, that the flush rate is bounded on both sides, and that
 * custom entries build up across calls.
 */
package com.kochava.android.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputParamsTest {

    @Test
    public void decodeKeepsReservedKeysOutOfCustomAndClampsTheFlushRate() throws Exception {
        InputParams params = new InputParams();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("kochava_app_id", "app1");
        map.put("location", "here");
        map.put("ids", "x");
        map.put("flush_rate", 0);
        map.put("request_attribution", "true");
        map.put("currency", "USD");
        map.put("level", 1);
        // A null key and a null value both stay out of custom, so only currency and level count
        // toward its length of 2.
        map.put(null, "none");
        map.put("empty", null);
        params.decode(map);
        assertEquals("app1", params.appId);
        assertTrue(params.requestAttributionData);
        // A flush_rate of 0 comes back as 60.
        assertEquals(60, params.flushRate);
        assertEquals(2, params.custom.length());
        assertEquals(1, params.custom.getInt("level"));

        map.clear();
        map.put("flush_rate", 500);
        map.put("level", 2);
        map.put("request_attribution", "maybe");
        params.decode(map);
        // A flush_rate of 500 comes back as 21600.
        assertEquals(21600, params.flushRate);
        // After "maybe", the flag still reads true from the first decode.
        assertTrue(params.requestAttributionData);
        // Still 2 because currency is kept from the first decode and level is overwritten, so
        // decode merges into custom rather than replacing it.
        assertEquals(2, params.custom.length());
        assertEquals("USD", params.custom.getString("currency"));
        assertEquals(2, params.custom.getInt("level"));
    }
}
