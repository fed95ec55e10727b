/*
 * Starts the interstitial screen, AdsActivity, when ads are not removed and a cooldown allows it;
 * GetIns hands out one shared instance, and the cooldown flag is static, so it holds for the whole
 * process.
 */
package ws.solutions.web.simplex.touchblocker;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import ws.solutions.web.simplex.touchblocker.fragment.AppSettings;

public class AdsManager {

    private static AdsManager ins;
    private static boolean canShowInterstitial = true;

    public static AdsManager GetIns()
    {
        if(ins == null)
        {
            ins = new AdsManager();
        }
        return ins;
    }

    public void ShowInterstitialIfPossible(Context context)
    {
        if(AppSettings.AreAdsRemoved(context))
        {
            return;
        }
        if(!canShowInterstitial)
        {
            return;
        }
        if(!AppSettings.CanShowAdsFirstUserTimeLimit(context))
        {
            return;
        }
        //here we start AdsActivity
        Intent intent = new Intent(context, AdsActivity.class);
        // NEW_TASK together with CLEAR_TASK clears the existing task before the ad starts, so the
        // calling screen is removed behind it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        canShowInterstitial = false;
        // The flag turns back on after 80000 ms, that is 80 s; the no-argument Handler posts to
        // the calling thread's Looper, so this must run on a thread that has one, such as the main
        // thread.
        new Handler().postDelayed(new Runnable() {@Override public void run() { canShowInterstitial = true; }}, 80000L);
    }
}
