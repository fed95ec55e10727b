/*
 * Checks AdsManager's interstitial gate and the AdsActivity screen, with Robolectric's paused main
 * looper as the clock: idleFor moves time forward and runs the delayed tasks that reopen the gate
 * and reveal the buttons. Each test needs the gate open at its start, which the reflective @Before
 * hook ensures.
 */
package ws.solutions.web.simplex.touchblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import ws.solutions.web.simplex.touchblocker.fragment.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The gate lives as long as the process, and every test here starts as a new process. */
    @Before
    public void openGate() throws Exception {
        // getDeclaredField throws NoSuchFieldException if AdsManager renames the field, which
        // fails every test here; setAccessible allows the write whatever the field's visibility.
        Field gate = AdsManager.class.getDeclaredField("canShowInterstitial");
        gate.setAccessible(true);
        // The null target works only because the field is static.
        gate.set(null, true);
    }

    @Test
    public void interstitialGateSkipsRemovedAdsAndOpensAtMostOnceIn80Seconds() {
        // With ads removed nothing starts, and the gate stays open, as the next call shows.
        AppSettings.RemoveAds(app);
        AdsManager.GetIns().ShowInterstitialIfPossible(app);
        assertNull(shadowOf(app).getNextStartedActivity());

        DataManager.SetAdsRemoved(false, app);
        AdsManager.GetIns().ShowInterstitialIfPossible(app);
        Intent ads = shadowOf(app).getNextStartedActivity();
        assertEquals(AdsActivity.class.getName(), ads.getComponent().getClassName());
        // NEW_TASK is required because the caller is the Application, not an activity; the exact
        // equality also rules out any other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, ads.getFlags());

        // Worked timing: the launch closed the gate, and 79 s later it is still shut.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(79));
        AdsManager.GetIns().ShowInterstitialIfPossible(app);
        assertNull(shadowOf(app).getNextStartedActivity());

        // One more second reaches 80 s and runs the delayed reopening, so the next call launches
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AdsManager.GetIns().ShowInterstitialIfPossible(app);
        assertEquals(AdsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void interstitialScreenShowsButtonsAfter4SecondsAndIgnoresBack() {
        AdsManager.GetIns().ShowInterstitialIfPossible(app);
        Intent launch = shadowOf(app).getNextStartedActivity();
        // Building from the manager's own intent gives the activity the same extras and flags.
        AdsActivity activity = Robolectric.buildActivity(AdsActivity.class, launch).setup().get();
        View close = activity.findViewById(R.id.ads_activity_close_button);
        View home = activity.findViewById(R.id.iap_button_ads_activity);
        View loading = activity.findViewById(R.id.textView);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(View.GONE, close.getVisibility());
        assertEquals(View.INVISIBLE, home.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(View.VISIBLE, home.getVisibility());
        assertEquals(View.INVISIBLE, loading.getVisibility());

        // Back is ignored, so only the two buttons leave this screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        home.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // performClick runs the listener even on a GONE view, so this second instance can test
        // close without the 4 s wait.
        AdsActivity other = Robolectric.buildActivity(AdsActivity.class, launch).setup().get();
        other.findViewById(R.id.ads_activity_close_button).performClick();
        assertTrue(other.isFinishing());
    }
}
