/*
 * Runs the extension from a JSON script of calls. toFREObject turns each entry's trailing values
 * into arguments, the first value picks a function from the context's map, and the result is
 * printed. Between entries the main looper is drained so that the tracker's posts and handler
 * messages land before the next call.
 */
package com.kochava.extensions.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AttributionServer;

/**
 * The start: does the AIR runtime's part, under Robolectric, and no more. It loads the extension,
 * gives its context an activity, and calls the functions that a calls file names (the system
 * property calls, else calls.json), printing each result and each StatusEvent. The tracker talks
 * to the server stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AirRuntimeExample {

    @Test
    public void run() throws Exception {
        // Port 0 lets the server take any free loopback port, and url() reports the port it chose;
        // the property is set before any tracker exists.
        System.setProperty("kochava.host", new AttributionServer(0).url());
        FREExtension extension = new KochavaExtension();
        extension.initialize();
        FREContext context = extension.createContext("");
        context.attach(Robolectric.buildActivity(Activity.class).setup().get(),
            (code, level) -> System.out.println("StatusEvent " + code + ": " + level));
        Map<String, FREFunction> functions = context.getFunctions();
        // The file holds an array of arrays such as ["ffiTrackEvent", "purchase", "9.99"]: element
        // 0 is the function name and the rest, here two strings, become the arguments.
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls", "calls.json"))), StandardCharsets.UTF_8));
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            FREObject[] args = new FREObject[call.length() - 1];
            for (int j = 0; j < args.length; j++) {
                args[j] = toFREObject(call.get(j + 1));
            }
            FREFunction function = functions.get(call.getString(0));
            // An unknown name is reported instead of failing, so one bad entry does not stop the
            // script; a null result prints as null.
            System.out.println(call + " returned " + (function == null ? "nothing: no such function" : function.call(context, args)));
            // Lets the tracker's worker reach the server and the main looper deliver handler messages.
            for (int k = 0; k < 6; k++) {
                Thread.sleep(50);
                // Six rounds of 50 ms give each call about 300 ms, and idle() runs the messages
                // queued on the main looper so far.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        context.dispose();
        extension.dispose();
    }

    /**
     * Numbers all become doubles, so 30 arrives as 30.0. Anything not an array, boolean or number
     * goes through String.valueOf, so a JSON null becomes the string "null".
     */
    private static FREObject toFREObject(Object value) throws Exception {
        if (value instanceof JSONArray) {
            FREObject[] items = new FREObject[((JSONArray) value).length()];
            for (int i = 0; i < items.length; i++) {
                items[i] = toFREObject(((JSONArray) value).get(i));
            }
            return new FREArray(items);
        }
        if (value instanceof Boolean) {
            return FREObject.newObject((Boolean) value);
        }
        if (value instanceof Number) {
            return FREObject.newObject(((Number) value).doubleValue());
        }
        return FREObject.newObject(String.valueOf(value));
    }
}
