/*
 * Exposes the Feature tracker to ActionScript through named FREFunction wrappers. getFunctions
 * maps each ActionScript name to a small inner class. That class unpacks the FREObject arguments,
 * calls the matching public ffi method and, in most cases, logs exceptions rather than letting
 * them escape. ffiInitKochava must run first because it builds the Feature instance kept in
 * kTracker, which the event, spatial, identity, deep link and ad-tracking calls use. Debug,
 * attribution data, device id and the attribution handler go through Feature's static methods
 * instead, and attribution results arrive later through AttributionHandler as status events.
 */
package com.kochava.extensions.android;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.kochava.android.tracker.Feature;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class KochavaExtensionContext extends FREContext {

    /**
     * Status event code sent to ActionScript with each attribution result; the data string travels
     * as the event level.
     */
    public static final String ATTRIBUTION_DATA = "ATTRIBUTION_DATA";

	public static final String TAG = "[KochavaEx]";

	/**
	 * Tracker created by ffiInitKochava and null until then, so methods that dereference it
	 * directly throw if called earlier.
	 */
	private Feature kTracker;

    /**
     * Static handle to the context that last ran ffiInitKochava.
     */
    public static FREContext freContext;

	/**
	 * Activity taken from getActivity during initialization and passed to the Feature constructor.
	 */
	public Context activity = null;

    KochavaExtensionContext() {

    }
		
	// Context should be disposed. Cleanup here.
	public void dispose (){
		// Only activity is cleared here; kTracker and the static freContext keep their values.
		activity = null;
		
	}

	/* called from ActionScript to get the list of functions exposed to ActionScript
	 * (non-Javadoc)
	 * @see com.adobe.fre.FREContext#getFunctions()
	 */
	@Override
	public Map<String, FREFunction> getFunctions() {
		// A new map is built on each call, and its keys are the names ActionScript passes when
		// calling into the extension, so renaming a key breaks the ActionScript side.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		functionMap.put("ffiInitKochava", new KCInitFunction());
		functionMap.put("ffiTrackEvent", new KCTrackEventFunction());
		functionMap.put("ffiTrackSpatialEvent", new KCTrackSpatialEventFunction());
		functionMap.put("ffiLinkIdentity", new KCLinkIdentityFunction());
		functionMap.put("ffiOnActivated", new KCOnActivatedFunction());
		functionMap.put("ffiOnDeactivated", new KCOnDeactivatedFunction());
		functionMap.put("ffiIsAndroid", new KCIsAndroidFunction());
		functionMap.put("ffiIsKochavaAvailable", new KCIsKochavaAvailableFunction());
		functionMap.put("ffiGetAttributionData", new KCGetAttributionData());
		functionMap.put("ffiIsKindle", new KCIsKindleFunction());
		functionMap.put("ffiSetDebug", new KCSetDebugFunction());
		functionMap.put("ffiLimitAdTracking", new KCSetLimitAdTracking());
		functionMap.put("ffiDeepLink", new KCDeepLinkFunction());
		functionMap.put("ffiSetAttributionHandler", new KCSetAttributionHandlerFunction());
		functionMap.put("ffiGetKochavaDeviceId", new KCGetKochavaDeviceId());
		return functionMap;
	}
	
	/**
	 * Expects eight arguments: app id, currency, request-attribution string, anonymous device id
	 * string, logging flag, limit-ad-tracking flag, then parallel arrays of identity names and
	 * values. It returns a Boolean, or null when an argument is missing or of the wrong type,
	 * because the exception is logged and retObj stays unset.
	 */
	private class KCInitFunction implements FREFunction {
		// Initializes the KochavaTracker
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject retObj = null;
			boolean res = false;

			try{
				String kochavaAppID = args[0].getAsString();
				String currency = args[1].getAsString();
				String requestAttribution = args[2].getAsString();
				String generateAnonymousDeviceId = args[3].getAsString();
				Boolean logging = args[4].getAsBool();
				Boolean limitAdTracking = args[5].getAsBool();
                // A non-array argument makes this cast throw, which lands in the catch below and
                // yields null.
                FREArray identityNameArray = (FREArray) args[6];
                FREArray identityStringArray = (FREArray) args[7];

				Map<String, String> identity = encodeIdentityPairs(identityNameArray, identityStringArray);

				res  = ffiInitKochava(kochavaAppID, currency, requestAttribution, generateAnonymousDeviceId, logging, limitAdTracking, identity);
				retObj = FREObject.newObject(res);
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
			}
			return retObj;
		}
	}

	/**
	 * Returns null in every case; a call before initialization fails on the null kTracker and is
	 * only logged.
	 */
	private class KCTrackEventFunction implements FREFunction {
		// Tracks a named event with a value
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject retObj = null;
			try{
				String eventName = args[0].getAsString();
				String value = args[1].getAsString();
				ffiTrackEvent(eventName, value);
			} catch (Exception ex) {
				Log.e(TAG, ex.toString());
			}
			return retObj;
		}
	}

	/**
	 * Arguments arrive as name, latitude, longitude, altitude, but ffiTrackSpatialEvent takes
	 * altitude first, so the call below reorders them.
	 */
	private class KCTrackSpatialEventFunction implements FREFunction {
		// Tracks a named event with spatial coordinates
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject retObj = null;
			try{
				String eventName = args[0].getAsString();
				double lat = args[1].getAsDouble();
				double lon = args[2].getAsDouble();
				double alt = args[3].getAsDouble();

				ffiTrackSpatialEvent (eventName, alt, lat, lon);
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
			}
			return retObj;
		}
	}

	private class KCIsAndroidFunction implements FREFunction {
		// Checks whether Android is the target device
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject retObj = null;
			
			try{
				// Returns true unconditionally; running this Android-side code at all is the
				// answer.
				retObj = FREObject.newObject(true);
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
			}
			
			return retObj;
		}
	}

	private class KCIsKindleFunction implements FREFunction {
		// Checks whether Kindle is the target device
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject retObj = null;
			
			try{
			    // An Amazon device counts as Kindle when its model is exactly Kindle Fire or
			    // starts with KF. For example, Amazon with model KFTT gives true, while Amazon
			    // with AFTB gives false.
			    boolean isKindleFire = 
			        Build.MANUFACTURER.equals("Amazon") && 
			        ( Build.MODEL.equals("Kindle Fire") ||
			          Build.MODEL.startsWith("KF"));

			    retObj = FREObject.newObject(isKindleFire);
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
			}
			
			return retObj;
		}
	}


	private class KCIsKochavaAvailableFunction implements FREFunction {
		// Checks whether the Kochava extension is available on this platform
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject retObj = null;
			
			// Called outside the try because ffiIsKochavaAvailable only returns a constant.
			boolean isAvailable = ffiIsKochavaAvailable();
			try{
				Log.d(TAG, "trying to return 'isAvailable', =" + isAvailable );
				retObj = FREObject.newObject(isAvailable);
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
			}
			return retObj;
		}
	}

	/**
	 * Takes two parallel arrays of identity names and values and forwards them as one map; returns
	 * null.
	 */
	private class KCLinkIdentityFunction implements FREFunction {
		// Links identity to device
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject retObj = null;
			try{
                FREArray identityNameArray = (FREArray) args[0];
                FREArray identityStringArray = (FREArray) args[1];

                Map<String, String> identity = encodeIdentityPairs(identityNameArray, identityStringArray);

				ffiLinkIdentity(identity);
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
			}
			return retObj;
		}
	}
	
	private class KCDeepLinkFunction implements FREFunction {
		// Allows the user to enter a deep link event
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject retObj = null;
			try{
				String deepLink = args[0].getAsString();
				ffiDeepLink(deepLink);
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
			}
			return retObj;
		}
	}
	

	private class KCSetAttributionHandlerFunction implements FREFunction {
		// Allows the user to set an Attribution Handler
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject retObj = null;
			try{
				// Each call registers a new AttributionHandler, and results arrive later as
				// ATTRIBUTION_DATA status events, not as this call's return value.
				ffiSetAttributionHandler();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
			}
			return retObj;
		}
	}

	private class KCOnActivatedFunction implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject retObj = null;
			try{
				ffiOnActivated();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
			}
			return retObj;
		}
	}

	/**
	 * Ends the tracker session, and does nothing before initialization because ffiOnDeactivated
	 * checks kTracker for null.
	 */
	private class KCOnDeactivatedFunction implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject retObj = null;
			try{
				ffiOnDeactivated();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
			}
			return retObj;
		}
	}

	private class KCGetAttributionData implements FREFunction {
		// Returns the attribution data held by the tracker
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject retObj = null;
			// Fetched through Feature's static getter, so it does not depend on kTracker.
			String attributionData = ffiGetAttributionData();
			try{
				retObj = FREObject.newObject(attributionData);
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
			}
			return retObj;
		}
	}

	/**
	 * Returns the device id string from Feature's static getter, so no tracker instance is needed.
	 */
	private class KCGetKochavaDeviceId implements FREFunction {
		// Returns the Kochava device id
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject retObj = null;
			String kochavaDeviceId = ffiGetKochavaDeviceId();
			try{
				retObj = FREObject.newObject(kochavaDeviceId);
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
			}
			return retObj;
		}
	}

	private class KCSetDebugFunction implements FREFunction {
		// Turns debug logging on or off
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject retObj = null;
			try{
				// Goes through Feature's static enableDebug, so it also works before
				// ffiInitKochava.
				boolean flag = args[0].getAsBool();
				ffiSetDebug(flag);
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
			}
			return retObj;
		}
	}


	/**
	 * Pairs names and values by index over the length of the name array, and a later duplicate
	 * name overwrites an earlier one. Example: names [user, cid] with values [a, 7] give {user=a,
	 * cid=7}. If the value array is shorter, or an element cannot be read as a string, the
	 * exception is logged and the pairs gathered so far are returned, so the result is never null.
	 */
	static Map<String,String> encodeIdentityPairs(final FREArray identityNameArray, final FREArray identityStringArray) {
		Map<String, String> identity = new HashMap<String, String>();
		try {
			for (int i = 0; i < identityNameArray.getLength(); i++) {
                String key = identityNameArray.getObjectAt(i).getAsString();
                String value = identityStringArray.getObjectAt(i).getAsString();
                identity.put(key, value);
            }
		}
		catch(Exception ex){
			Log.e(TAG, ex.getMessage());
		}
		return identity;
	}


	
	/* core functions implemented as public methods
	 */

	public void ffiLimitAdTracking(final boolean limitAdTrackingFlag) {
		Log.d(TAG, "Set limitAdTracking to: "+limitAdTrackingFlag);
		// Requires ffiInitKochava to have run; with kTracker null this throws and
		// KCSetLimitAdTracking logs the exception.
		kTracker.setAppLimitTracking(limitAdTrackingFlag);
	}

	/**
	 * Reads one boolean and returns null; failures are only logged.
	 */
	private class KCSetLimitAdTracking implements FREFunction {
		// Turns limited ad tracking on or off
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			FREObject retObj = null;
			
			try{
				boolean flag = args[0].getAsBool();
				ffiLimitAdTracking(flag);
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
			}
			return retObj;
		}
	}

    public void ffiTrackEvent (final String eventName, final String eventValue) {
		Log.d(TAG, "Tracking event: "+eventName);
		// Same precondition as ffiLimitAdTracking: kTracker must already exist.
		kTracker.event(eventName, eventValue);
    }


    /**
     * Parameter order is altitude, latitude, longitude, matching the eventSpatial call, and an
     * empty string is always passed as the event data.
     */
    public void ffiTrackSpatialEvent (final String eventName, final double alt, final double lat, final double lon) {
        String eventData = "";
        Log.d(TAG, "ffiTrackSpatialEvent: Tracking spatial event");
        kTracker.eventSpatial(eventName, alt, lat, lon, eventData);
    }

    //Links a collection of identity pairs to the device profile. Identity pair examples include user name and customer ID.
    public void ffiLinkIdentity (final Map<String,String> identity) {
		Log.d(TAG, "ffiLinkIdentity: Linking identity request...");
		// The map comes from encodeIdentityPairs and may hold only part of the pairs if reading an
		// element failed.
		kTracker.linkIdentity(identity);
    }

    // Allows the user to enter a deep link event
    public void ffiDeepLink (final String deeplink) {
		Log.d(TAG, "Deep link event: "+deeplink);
		kTracker.deepLinkEvent(deeplink);
    }

    public void ffiSetDebug(final boolean mode) {
		Log.d(TAG, "ffiSetDebug: Setting debug="+mode);
		Feature.enableDebug(mode);
    }

    public boolean ffiIsKochavaAvailable () {
        // Constant true, so the availability guard in ffiInitKochava never returns false.
        return true;
    }

    public String ffiGetAttributionData() {
        Log.d(TAG, "Getting attribution data");
        return Feature.getAttributionData();
    }

    public String ffiGetKochavaDeviceId() {
		Log.d(TAG, "Get KochavaDeviceId");
        return Feature.getKochavaDeviceId();
    }

    /**
     * Receives attribution results from the tracker and forwards them to ActionScript. The context
     * is held weakly, so a pending handler does not keep a disposed context alive. The no-argument
     * Handler constructor binds it to the Looper of the thread that creates it.
     */
    private static final class AttributionHandler extends Handler {
        private final WeakReference<KochavaExtensionContext> context;

        AttributionHandler(final KochavaExtensionContext context) {
            this.context = new WeakReference<KochavaExtensionContext>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            KochavaExtensionContext context = this.context.get();
            try {
                if (context != null) {
                    // The result is read from the message Bundle under the key attributionData and
                    // sent with code ATTRIBUTION_DATA, with the data string as the event level.
                    String attributionData = msg.getData().getString("attributionData");
                    context.dispatchStatusEventAsync(ATTRIBUTION_DATA, attributionData);
                } else {
                    // Reached once the context has been garbage collected, and the result is
                    // dropped.
                    Log.d(TAG, "Extension Context reference has leaked.");
                }
            } catch (Exception e) {
                Log.d(TAG, "Error in attribution callback send: " + e.toString());
            }
        }
    }

    public void ffiSetAttributionHandler() {
        // Passing this lets the handler dispatch events on this context while holding it only
        // weakly.
        AttributionHandler cb = new AttributionHandler(this);
        Log.d(TAG, "setting attribution Handler");
        Feature.setAttributionHandler(cb);
    }

    //Event method that should be called when the main View or Activity has been activated by the user.
	public void ffiOnActivated() {
		Log.d(TAG, "ffiOnActivated: Kochava activated->session");
		// The null check lets activation events arrive before initialization without error.
		if(kTracker!=null) {
            kTracker.startSession();
        }
    }

    //Event method that should be called when the main View or Activity is no longer active / has been deactivated by the user.
	public void ffiOnDeactivated() {
		Log.d(TAG, "ffiOnDeactivated: Kochava deactivated->session");
		if(kTracker!=null) {
            kTracker.endSession();
        }
    }

    /**
     * Builds the settings map for Feature and stores the new tracker in kTracker, replacing any
     * earlier tracker on a repeat call. requestAttribution must be exactly the string 1 to add
     * request_attribution, so true or 0 leaves it out. Returns true once the tracker is
     * constructed.
     */
    public boolean ffiInitKochava(String kochavaAppID, String currency,  String requestAttribution, String generateAnonymousDeviceId, Boolean logging, Boolean limitAdTracking, final Map<String,String> identity) {
		if (!ffiIsKochavaAvailable())
			{
				return false;
			}
        activity = this.getActivity();
        // Records this context in the static field each time initialization runs.
        freContext = this;
        // Static debug switch set from the same logging flag that also adds debug to the map
        // below.
        Feature.enableDebug(logging);
		final HashMap<String, Object> datamap = new HashMap<String, Object>();
		datamap.put("kochava_app_id",kochavaAppID);
		datamap.put("currency",currency);

		if(requestAttribution.equals("1")) {
            datamap.put("request_attribution", "true");
        }

		if(logging) {
            datamap.put("debug",true);
        }
		if(limitAdTracking) {
            datamap.put("app_limit_tracking",true);
        }

		// Added even when it holds no pairs, because the wrapper's map is empty rather than null.
		datamap.put("identity_link", identity);
        datamap.put("version_extension","-AIR");
        // Paired with the explicit startSession and endSession calls in ffiOnActivated and
        // ffiOnDeactivated.
        datamap.put("override_automatic_sessions", true);
		// Constructed last, after every setting is in the map, since the map is handed over whole
		// to the constructor.
		kTracker = new Feature(activity, datamap);

		return true;
    }

}
