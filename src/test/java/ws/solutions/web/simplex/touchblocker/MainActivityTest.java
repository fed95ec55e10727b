/*
 * Builds MainActivity with Robolectric and checks its paths: the control fragment in
 * R.id.container, the health monitor and settings screens that back returns from, the lock start
 * through the overlay permission and TutorialActivity, the banner and the purchase that removes
 * it, the rate button's timing, and the wake lock and service restart on opening. The helpers
 * return a fully started activity, the fragment shown once pending transactions have run, and the
 * next start of CustomFloatingViewService among all recorded service intents.
 */
package ws.solutions.web.simplex.touchblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;

import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.ironsource.mediationsdk.IronSourceBannerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;

import ws.solutions.web.simplex.touchblocker.fragment.AppSettings;
import ws.solutions.web.simplex.touchblocker.fragment.FloatingViewControlFragment;
import ws.solutions.web.simplex.touchblocker.fragment.FloatingViewSettingsFragment;
import ws.solutions.web.simplex.touchblocker.fragment.HealthMonitorFragment;
import ws.solutions.web.simplex.touchblocker.service.CustomFloatingViewService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() drives create, start, postCreate, resume and visible, so the first fragment
     * transaction has been committed on return.
     */
    private static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static Fragment shown(Activity activity) {
        // Fragment commits run later on the main looper; idling first lets findFragmentById see
        // the latest replace or pop.
        shadowOf(Looper.getMainLooper()).idle();
        return ((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The next start of the lock service; the billing library's binds are recorded too. */
    private Intent nextServiceStart() {
        // Each call pops one intent, so the loop consumes every recorded start up to and including
        // the match; a later call sees only newer starts.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // Intents with no component, such as implicit ones, are skipped instead of being
            // dereferenced.
            if (started.getComponent() != null
                    && CustomFloatingViewService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void startShowsControlScreenOnceAndStoresFirstRunOnce() throws Exception {
        // Taken before start so the stored first run can be bounded on both sides.
        long before = System.currentTimeMillis();
        ActivityController<MainActivity> controller = start();
        assertTrue(shown(controller.get()) instanceof FloatingViewControlFragment);
        long firstRun = DataManager.GetFirstRunMilliseconds(app);
        assertTrue(firstRun >= before && firstRun <= System.currentTimeMillis());

        // The 5 ms gap makes a rewrite visible: a recreate that stored the clock again would
        // change the value.
        Thread.sleep(5);
        controller.recreate();
        // Only the restored control fragment; adding another on recreate would give two.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        assertEquals(firstRun, DataManager.GetFirstRunMilliseconds(app));
    }

    @Test
    public void healthMonitorOpensAndBackReturns() {
        MainActivity activity = start().get();
        activity.findViewById(R.id.health_monitor).performClick();
        assertTrue(shown(activity) instanceof HealthMonitorFragment);

        // Back pops the health monitor, so opening it must have added it to the back stack.
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof FloatingViewControlFragment);
    }

    @Test
    public void settingsHoldEveryKeyTheServiceReadsAndStoreChoices() {
        MainActivity activity = start().get();
        activity.findViewById(R.id.show_settings).performClick();
        FloatingViewSettingsFragment settings = (FloatingViewSettingsFragment) shown(activity);
        for (String key : new String[] {"settings_display_mode", "settings_shape", "settings_margin",
                "settings_move_direction", "settings_use_physics", "settings_save_last_position",
                "settings_init_x", "settings_init_y", "settings_animation"}) {
            // The message names the missing key; these are the keys CustomFloatingViewService
            // reads.
            assertNotNull(key, settings.findPreference(key));
        }
        ((ListPreference) settings.findPreference("settings_display_mode")).setValue("HideOnLock");
        // setValue writes through to the default shared preferences, the same file the service
        // reads.
        assertEquals("HideOnLock", PreferenceManager.getDefaultSharedPreferences(app).getString("settings_display_mode", ""));

        activity.onBackPressed();
        assertTrue(shown(activity) instanceof FloatingViewControlFragment);
    }

    @Test
    public void startLockWithoutPermissionOpensTutorialAndDeniedReturnOpensNothing() {
        MainActivity activity = start().get();
        // Opening restarts the lock service (see the last test); clearing those starts leaves
        // nextServiceStart only a start caused by the click.
        shadowOf(app).clearStartedServices();
        // Robolectric starts with overlay permission denied, so the click opens the tutorial
        // instead of the service.
        activity.findViewById(R.id.show_customized_demo).performClick();
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());

        // TutorialActivity never sets a result, so it always returns RESULT_CANCELED; with
        // permission still denied, the return starts nothing and the activity stays open.
        shadowOf(activity).receiveResult(tutorial, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(nextServiceStart());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void tutorialButtonOpensOverlaySettingsForThisPackage() {
        MainActivity activity = start().get();
        activity.findViewById(R.id.show_customized_demo).performClick();
        // The tutorial is started for a result so that its return reaches MainActivity; the same
        // intent then builds the tutorial screen.
        Intent tutorial = shadowOf(activity).getNextStartedActivityForResult().intent;

        TutorialActivity screen = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        screen.findViewById(R.id.tutorial_permission_button).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
        // The literal application id: renaming the package changes this URI.
        assertEquals(Uri.parse("package:ws.solutions.web.simplex.touchblocker"), opened.getData());
    }

    @Test
    public void startLockWithPermissionStartsServiceAndFinishes() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = start().get();
        shadowOf(app).clearStartedServices();
        // With permission granted, the click skips the tutorial, starts the service and finishes.
        activity.findViewById(R.id.show_customized_demo).performClick();
        assertNotNull(nextServiceStart());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedReturnFromTutorialStartsService() {
        MainActivity activity = start().get();
        activity.findViewById(R.id.show_customized_demo).performClick();
        Intent tutorial = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Cleared after the click so that only a start caused by the returned result counts.
        shadowOf(app).clearStartedServices();

        ShadowSettings.setCanDrawOverlays(true);
        // Same cancelled code as in the denied test; only the permission changed, so the activity
        // must decide by reading canDrawOverlays again on return.
        shadowOf(activity).receiveResult(tutorial, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(nextServiceStart());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerShowsUntilAdsAreRemoved() {
        FrameLayout banner = start().get().findViewById(R.id.bannerContainer);
        // A fresh install shows ads: the container holds the banner layout that MainActivity
        // added.
        assertTrue(banner.getChildAt(0) instanceof IronSourceBannerLayout);
        assertEquals(View.VISIBLE, banner.getVisibility());

        AppSettings.RemoveAds(app);
        MainActivity activity = start().get();
        assertEquals(View.GONE, activity.findViewById(R.id.bannerContainer).getVisibility());
        // No child at all: with ads removed, the banner is never created, not merely hidden.
        assertEquals(0, ((FrameLayout) activity.findViewById(R.id.bannerContainer)).getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.iap_button).getVisibility());
    }

    @Test
    public void rateUsShowsFrom20HoursUntilClicked() {
        // At the first start the stored first run is now, so about 0 h have passed.
        assertEquals(View.GONE, start().get().findViewById(R.id.rate_us_button).getVisibility());
        // Worked numbers: a first run 19 h ago leaves the button hidden and one 21 h ago shows it,
        // so the threshold lies between the two.
        long hour = 60 * 60 * 1000L;
        DataManager.SetFirstRunMilliseconds(System.currentTimeMillis() - 19 * hour, app);
        assertEquals(View.GONE, start().get().findViewById(R.id.rate_us_button).getVisibility());

        DataManager.SetFirstRunMilliseconds(System.currentTimeMillis() - 21 * hour, app);
        MainActivity activity = start().get();
        View rateUs = activity.findViewById(R.id.rate_us_button);
        assertEquals(View.VISIBLE, rateUs.getVisibility());
        rateUs.performClick();
        // The click hides the button at once and opens the store page for this package.
        assertEquals(View.GONE, rateUs.getVisibility());
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=ws.solutions.web.simplex.touchblocker"), market.getData());
        // A new start keeps it hidden although 21 h have passed, so the click was stored.
        assertEquals(View.GONE, start().get().findViewById(R.id.rate_us_button).getVisibility());
    }

    @Test
    public void removeAdsStaysUnpaidUntilTheRemoveAdsProductIsPurchased() {
        MainActivity activity = start().get();
        // The click only starts the billing flow; ads stay on until a purchase callback arrives,
        // which the test then makes by hand.
        activity.findViewById(R.id.iap_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppSettings.AreAdsRemoved(app));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iap_button).getVisibility());

        FloatingViewControlFragment control = (FloatingViewControlFragment) shown(activity);
        TransactionDetails details = new TransactionDetails(new PurchaseInfo(
                "{\"productId\":\"remove_ads\",\"orderId\":\"1\",\"purchaseToken\":\"t\",\"purchaseTime\":0}", ""));
        // Both checks must pass: another product, or remove_ads with null details, leaves ads on.
        control.onProductPurchased("other_product", details);
        control.onProductPurchased("remove_ads", null);
        assertFalse(AppSettings.AreAdsRemoved(app));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bannerContainer).getVisibility());

        control.onProductPurchased("remove_ads", details);
        assertTrue(AppSettings.AreAdsRemoved(app));
        // The live screen updates without a restart: the banner and the buy button both go.
        assertEquals(View.GONE, activity.findViewById(R.id.bannerContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iap_button).getVisibility());
    }

    @Test
    public void openingHoldsWakeLockAndRestartsServiceWithCutoutAreaExceptInLandscape() {
        ActivityController<MainActivity> controller = start();
        // The most recently created wake lock, the one that opening the activity acquired.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // Opening stops the lock service and starts it again with the display cutout's safe area
        // as a Rect extra.
        assertEquals(CustomFloatingViewService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent service = nextServiceStart();
        assertTrue(service.getParcelableExtra(CustomFloatingViewService.EXTRA_CUTOUT_SAFE_AREA) instanceof Rect);

        // Pause, stop and destroy together release the wake lock.
        controller.pause().stop().destroy();
        assertFalse(wakeLock.isHeld());

        // +land adds landscape to the current qualifiers; a start in landscape restarts no lock
        // service.
        RuntimeEnvironment.setQualifiers("+land");
        start();
        assertNull(nextServiceStart());
    }
}
