/*
 * Keeps the ads-removed and rate-us flags and the first-run time in one private SharedPreferences
 * file, through typed SaveData and Get overloads. The two flags default to false and the first-run
 * time to 0. CanShowRateUs, CanShowAdsFirstUserTimeLimit and CanShowInterstitialOnStartup each
 * compare the time elapsed since the first run with a number of hours.
 */
package ws.solutions.web.simplex.touchblocker;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public final class DataManager {

    private static String DataStorageId = "DataStorageId";
    /**
     * The key names are public so other classes can reach the same entries; each key must be read
     * with the overload matching the type it was written with, or SharedPreferences throws
     * ClassCastException.
     */
    public static String AreAdsRemoved = "AreAdsRemoved";
    public static String FirstRunMilliseconds = "FirstRunMilliseconds";
    public static String RateUsClicked = "RateUsClicked";

    public static boolean IsRateUsClicked(Context context)
    {
        return Get(DataManager.RateUsClicked, false, context);
    }
    public static void SetRateUsClicked(boolean val, Context context)
    {
        SaveData(DataManager.RateUsClicked, val, context);
    }

    public static boolean AreAdsRemoved(Context context)
    {
        return Get(DataManager.AreAdsRemoved, false, context);
    }
    public static void SetAdsRemoved(boolean value, Context context)
    {
        SaveData(AreAdsRemoved, value ,context);
    }

    public static long GetFirstRunMilliseconds(Context context)
    {
        return Get(DataManager.FirstRunMilliseconds, 0L, context);
    }
    public static void SetFirstRunMilliseconds(long value, Context context)
    {
        SaveData(FirstRunMilliseconds, value, context);
    }

    public static boolean CanShowRateUs(Context context)
    {
        // Needs 20 hours since the first run, that is 72,000,000 ms, and no earlier click on the
        // rate button.
        return HasPassedTimeSinceStartup(20, context) && !IsRateUsClicked(context); //show 20 hours after the first run
    }

    public static boolean CanShowAdsFirstUserTimeLimit(Context context)
    {
        return HasPassedTimeSinceStartup(1, context);
    }

    public static boolean CanShowInterstitialOnStartup(Context context)
    {
        return HasPassedTimeSinceStartup(48, context);
    }

    /**
     * Elapsed time is the current time minus the stored first-run time. If no first-run time was
     * ever saved, the read gives 0, the elapsed time equals the whole epoch time, and any
     * threshold passes. Example: 48 hours gives 48 × 3,600,000 = 172,800,000 ms.
     */
    private static boolean HasPassedTimeSinceStartup(long hours, Context context)
    {
        long currTimeMs = new Date().getTime();
        long timeSinceFirstRun = currTimeMs - GetFirstRunMilliseconds(context);

        long needToPassMs = hours * 60 * 60 * 1000;
        return timeSinceFirstRun >= needToPassMs;
    }

    public static void SaveData(String key, String data, Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(DataManager.DataStorageId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, data);
        // apply updates the in-memory copy at once and writes to disk in the background, so a Get
        // right after it already sees the new value.
        editor.apply();
    }

    public static void SaveData(String key, long data, Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(DataManager.DataStorageId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, data);
        editor.apply();
    }

    public static void SaveData(String key, boolean data, Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(DataManager.DataStorageId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, data);
        editor.apply();
    }

    public static String Get(String key, String defaultValue, Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(DataManager.DataStorageId, Context.MODE_PRIVATE);
        return prefs.getString(key, defaultValue);
    }

    public static long Get(String key, long defaultValue, Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(DataManager.DataStorageId, Context.MODE_PRIVATE);
        return prefs.getLong(key, defaultValue);
    }

    public static boolean Get(String key, boolean defaultValue, Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(DataManager.DataStorageId, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defaultValue);
    }
}
