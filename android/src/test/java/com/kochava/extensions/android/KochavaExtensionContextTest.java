/*
 * Each test loads a fresh extension, attaches a Robolectric activity and a host that records
 * status events, then calls functions by name. It checks either the returned FREObject or the JSON
 * payloads the local AttributionServer receives. Payloads arrive from the tracker's worker thread,
 * so checks go through await, which polls for them and consumes them by action.
 */
package com.kochava.extensions.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import stubs.AttributionServer;

/** Each function of the extension, called as ActionScript calls it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KochavaExtensionContextTest {
    /**
     * One server serves the whole class, and its received list outlives each test, which is why
     * loadExtension clears it first.
     */
    private static AttributionServer server;
    private final List<String> events = new ArrayList<String>();
    private KochavaExtensionContext context;
    private Map<String, FREFunction> functions;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AttributionServer(0);
        // Set once before any extension loads, so a tracker built without control_host posts here.
        System.setProperty("kochava.host", server.url());
    }

    @Before
    public void loadExtension() {
        server.received.clear();
        KochavaExtension extension = new KochavaExtension();
        extension.initialize();
        context = (KochavaExtensionContext) extension.createContext("");
        // Each test gets a fresh extension and activity, but SharedPreferences persist within a
        // test, which deviceIdStaysTheSameAfterARestart relies on.
        context.attach(Robolectric.buildActivity(Activity.class).setup().get(), (code, level) -> events.add(code + " " + level));
        functions = context.getFunctions();
    }

    private FREObject call(String name, FREObject... args) {
        // A name missing from the map throws NullPointerException, so a renamed function fails the
        // test at once.
        return functions.get(name).call(context, args);
    }

    private static FREObject s(String value) {
        return FREObject.newObject(value);
    }

    private static FREObject d(double value) {
        return FREObject.newObject(value);
    }

    private FREObject init(String requestAttribution, boolean limitAdTracking) {
        return call("ffiInitKochava", s("app1"), s("USD"), s(requestAttribution), s("0"), FREObject.newObject(false),
            FREObject.newObject(limitAdTracking), new FREArray(s("email")), new FREArray(s("a@b.c")));
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 s, and holds the list's lock while iterating because
     * the server adds to it from its own thread. The first match is removed, so awaiting the same
     * action twice gives payloads in arrival order: two "session" awaits give start, then end.
     */
    private static JSONObject await(String action) throws Exception {
        for (int i = 0; i < 100; i++) {
            synchronized (server.received) {
                for (JSONObject payload : server.received) {
                    if (action.equals(payload.getString("action"))) {
                        server.received.remove(payload);
                        return payload;
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + action + " payload");
    }

    @Test
    public void loadsEveryFunctionAndChecksThePlatform() {
        // Adding or removing a function means changing this count.
        assertEquals(15, functions.size());
        assertEquals("true", call("ffiIsAndroid").toString());
        assertEquals("true", call("ffiIsKochavaAvailable").toString());
        assertEquals("false", call("ffiIsKindle").toString());
        // ShadowBuild sets Build's manufacturer and model. The checks expect an Amazon KFTHWI or
        // Kindle Fire to count as Kindle, and a Fire HD not to.
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setModel("KFTHWI");
        assertEquals("true", call("ffiIsKindle").toString());
        ShadowBuild.setModel("Kindle Fire");
        assertEquals("true", call("ffiIsKindle").toString());
        ShadowBuild.setModel("Fire HD");
        assertEquals("false", call("ffiIsKindle").toString());
    }

    @Test
    public void callsBeforeInitOrWithWrongArgumentsSendNothingAndReturnNull() throws Exception {
        // Every function but the ffiIs and ffiGet queries is given a string and three numbers
        // before init, and each must return null rather than throw.
        for (String name : functions.keySet()) {
            if (!name.startsWith("ffiIs") && !name.startsWith("ffiGet")) {
                assertNull(name, call(name, s("x"), d(1), d(2), d(3)));
            }
        }
        assertNull(call("ffiInitKochava", s("app1")));
        assertNull(call("ffiTrackEvent", d(1), s("v")));
        // 300 ms gives the worker time to post anything it had queued, so an empty list means
        // nothing was sent.
        Thread.sleep(300);
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void initSendsCurrencyAndIdentityLink() throws Exception {
        assertEquals("true", init("0", false).toString());
        JSONObject payload = await("initial");
        assertEquals("app1", payload.getString("kochava_app_id"));
        assertEquals("USD", payload.getJSONObject("custom").getString("currency"));
        assertEquals("a@b.c", payload.getJSONObject("data").getJSONObject("identity_link").getString("email"));
        // Feature appends params.versionExtension to its own version, so this checks that the
        // extension passed a suffix ending in -AIR.
        assertTrue(payload.getString("sdk_version").endsWith("-AIR"));
    }

    @Test
    public void tracksEventsIdentityAndDeepLinks() throws Exception {
        init("0", false);
        call("ffiTrackEvent", s("purchase"), s("9.99"));
        call("ffiTrackSpatialEvent", s("visit"), d(45.5), d(-122.6), d(30));
        call("ffiLinkIdentity", new FREArray(s("user"), s("id")), new FREArray(s("ann"), s("42")));
        call("ffiDeepLink", s("app://open/item"));
        JSONObject event = await("event").getJSONObject("data");
        assertEquals("purchase", event.getString("event_name"));
        assertEquals("9.99", event.getString("event_data"));
        JSONObject spatial = await("spatial").getJSONObject("data");
        assertEquals("visit", spatial.getString("event_name"));
        assertEquals(45.5, spatial.getDouble("lat"), 0);
        assertEquals(-122.6, spatial.getDouble("lon"), 0);
        assertEquals(30, spatial.getDouble("alt"), 0);
        JSONObject identity = await("identityLink").getJSONObject("data").getJSONObject("identity_link");
        assertEquals("ann", identity.getString("user"));
        assertEquals("42", identity.getString("id"));
        assertEquals("app://open/item", await("deeplink").getJSONObject("data").getString("uri"));
    }

    @Test
    public void sessionsStartAndEnd() throws Exception {
        init("0", false);
        call("ffiOnActivated");
        call("ffiOnDeactivated");
        assertEquals("start", await("session").getJSONObject("data").getString("state"));
        assertEquals("end", await("session").getJSONObject("data").getString("state"));
    }

    @Test
    public void limitAdTrackingReachesLaterPayloads() throws Exception {
        // The flag is read as each payload is queued, so the initial payload carries true and the
        // event after ffiLimitAdTracking(false) carries false.
        init("0", true);
        assertTrue(await("initial").getBoolean("app_limit_tracking"));
        call("ffiLimitAdTracking", FREObject.newObject(false));
        call("ffiTrackEvent", s("a"), s(""));
        assertFalse(await("event").getBoolean("app_limit_tracking"));
    }

    private static boolean logged(String eventName) {
        // trace logs each queued payload under tag Feature only while debug is on, so the
        // event_name fragment shows whether that send was logged.
        return ShadowLog.getLogsForTag("Feature").stream().anyMatch(log -> log.msg.contains("\"event_name\":\"" + eventName + "\""));
    }

    @Test
    public void debugTurnsTrackerLoggingOnAndOff() throws Exception {
        init("0", false);
        call("ffiSetDebug", FREObject.newObject(true));
        call("ffiTrackEvent", s("a"), s(""));
        assertTrue(logged("a"));
        call("ffiSetDebug", FREObject.newObject(false));
        call("ffiTrackEvent", s("b"), s(""));
        assertFalse(logged("b"));
        await("event");
        await("event");
    }

    @Test
    public void attributionReachesTheHandlerAndIsKept() throws Exception {
        // Set before init, so it is in place when the attribution answer arrives.
        call("ffiSetAttributionHandler");
        init("1", false);
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String data = call("ffiGetAttributionData").toString();
        assertEquals("ATTRIBUTION_DATA " + data, events.get(0));
        JSONObject attribution = new JSONObject(data);
        assertEquals("app1", attribution.getString("kochava_app_id"));
        // The server lists the actions it holds for this app and device. initial comes first
        // because the tracker's single worker posts the initial payload before it sends the
        // attribution request.
        assertEquals("initial", attribution.getJSONArray("actions").getString(0));
        // A second init that does not request attribution must still return the kept data
        // unchanged.
        init("0", false);
        assertEquals(data, call("ffiGetAttributionData").toString());
        await("initial");
        await("initial");
    }

    @Test
    public void deviceIdStaysTheSameAfterARestart() throws Exception {
        init("0", false);
        String id = call("ffiGetKochavaDeviceId").toString();
        assertNotNull(id);
        // Builds a new extension and context within the same test, as a restart would. The same id
        // is expected from the device_id kept in SharedPreferences.
        loadExtension();
        init("0", false);
        assertEquals(id, call("ffiGetKochavaDeviceId").toString());
        await("initial");
        await("initial");
    }
}
