/*
 * Checks fragment.Settings' two flags against the app context: both start false, RemoveAds sets
 * only the ad flag, and RemoveRateButton then sets the rate flag, each read back through its own
 * query.
 */
package ws.solutions.web.simplex.touchblocker.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void markerFilesRecordRemovedAdsAndRateButton() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(Settings.IsAdRemoved(context));
        assertFalse(Settings.IsRateUsRemoved(context));

        Settings.RemoveAds(context);
        assertTrue(Settings.IsAdRemoved(context));
        assertFalse(Settings.IsRateUsRemoved(context));

        Settings.RemoveRateButton(context);
        assertTrue(Settings.IsRateUsRemoved(context));
    }
}
