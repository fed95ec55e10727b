/*
 * Wraps Firebase Analytics in static methods: Init stores the analytics instance and the activity,
 * and the later calls log screens and events through that shared state. Until Init has run, every
 * logging call returns without sending anything.
 */
package ws.solutions.web.simplex.touchblocker.fragment;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import ws.solutions.web.simplex.touchblocker.MainActivity;

public class AnalyticsHelper {
    private static FirebaseAnalytics mFirebaseAnalytics;
    private static MainActivity mActivity;

    public static void Init(MainActivity activity){
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

        mActivity = activity;
    }

    public static void LogShowScreen(String screenName){
        if(mFirebaseAnalytics == null){
            return;
        }
        // Setting the current screen needs the activity as well as the analytics instance, so both
        // must have been stored by Init.
        if(mActivity == null){
            return;
        }

        mFirebaseAnalytics.setCurrentScreen(mActivity, screenName, null /* class override */);
    }

    public static void LogBasicEvent(String value){
        LogEventSimple("Basic", "App", value);
    }

    public static void LogAdsEvent(String value){
        LogEventSimple("Ads", "Ad", value);
    }

    /**
     * Puts one string parameter in a Bundle; for example LogAdsEvent("x") logs the event "Ads"
     * with the parameter Ad set to "x".
     */
    private static void LogEventSimple(String event, String paramName, String paramValue){
        Bundle bundle = new Bundle();
        bundle.putString( paramName, paramValue );
        LogEvent(event, bundle);
    }

    private static void LogEvent(String event, Bundle params){
        if(mFirebaseAnalytics == null){
            return;
        }

        mFirebaseAnalytics.logEvent(event, params);
    }
}
