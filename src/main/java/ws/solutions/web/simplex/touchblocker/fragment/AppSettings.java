/*
 * Settings layer used by the fragments: it forwards flag reads and writes to DataManager and gives
 * two ad checks fixed answers.
 */
package ws.solutions.web.simplex.touchblocker.fragment;

import android.content.Context;

import java.util.Date;

import ws.solutions.web.simplex.touchblocker.DataManager;

public class AppSettings {

    public static String IAPLicenceKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
    public static void InitFirstRun(Context context)
    {
        // 0 is the unset default, so the time is saved once, on the first launch.
        if(DataManager.GetFirstRunMilliseconds(context) == 0)
        {
            DataManager.SetFirstRunMilliseconds(new Date().getTime(), context);
        }
    }

    public static boolean AreAdsRemoved(Context context)
    {
        return DataManager.AreAdsRemoved(context);
    }

    public static boolean IsRateUsCanShow(Context context)
    {
        return DataManager.CanShowRateUs(context);
    }

    public static void RemoveAds(Context context)
    {
        DataManager.SetAdsRemoved(true, context);
    }

    public static void RemoveRateButton(Context context)
    {
        DataManager.SetRateUsClicked(true, context);
    }

    /**
     * Returns true without consulting DataManager's one-hour check, so callers treat ads as
     * allowed from the first run.
     */
    public static boolean CanShowAdsFirstUserTimeLimit(Context context)
    {
        return true;
    }

    /**
     * Returns false, so the control fragment never requests the startup interstitial.
     */
    public static boolean CanShowInterstitialOnStartup(Context context)
    {
        return false;
    }
}
