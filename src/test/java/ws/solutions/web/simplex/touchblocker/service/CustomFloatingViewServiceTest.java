/*
 * Starts CustomFloatingViewService as the control fragment does and drives its icon with hand-made
 * touch events. It reads back the lock flag, icon image, background window, foreground
 * notification, window positions and stored preferences. Preferences are committed before
 * startService because the service reads them while it starts, and the @Before hook keeps the
 * static gate open so that an unlock can launch AdsActivity. A tap is a down and an up at one
 * point; a drag jumps from (0, 0) to its target in one move, past the touch slop.
 */
package ws.solutions.web.simplex.touchblocker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.time.Duration;

import ws.solutions.web.simplex.touchblocker.AdsActivity;
import ws.solutions.web.simplex.touchblocker.AdsManager;
import ws.solutions.web.simplex.touchblocker.R;
import ws.solutions.web.simplex.touchblocker.TutorialActivity;
import ws.solutions.web.simplex.touchblocker.fragment.AppSettings;
import ws.solutions.web.simplex.touchblocker.fragment.FloatingViewControlFragment;

@RunWith(RobolectricTestRunner.class)
public class CustomFloatingViewServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** The interstitial gate lives as long as the process, and every test here starts as a new process. */
    @Before
    public void openInterstitialGate() throws Exception {
        Field gate = AdsManager.class.getDeclaredField("canShowInterstitial");
        gate.setAccessible(true);
        gate.set(null, true);
    }

    /** Starts the service as the main screen does, with overlay permission granted. */
    private ServiceController<CustomFloatingViewService> startService() {
        ShadowSettings.setCanDrawOverlays(true);
        // Robolectric records service starts without running them, so the recorded intent is
        // handed to buildService; a bare Activity is enough as the caller.
        FloatingViewControlFragment.startFloatingViewService(Robolectric.buildActivity(Activity.class).setup().get());
        Intent start = shadowOf(app).getNextStartedService();
        // No flags and start id 1; the notification test later delivers id 2.
        return Robolectric.buildService(CustomFloatingViewService.class, start).create().startCommand(0, 1);
    }

    private static void touch(View view, int action, float x, float y) {
        // The manager moves the icon by the change in raw coordinates, which for these events are
        // the given ones: a drag to (40, 100) moves it by 40 and 100 px.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
    }

    private static void drag(View view, float toX, float toY) {
        touch(view, MotionEvent.ACTION_DOWN, 0, 0);
        touch(view, MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, MotionEvent.ACTION_UP, toX, toY);
    }

    private static WindowManager.LayoutParams window(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    /**
     * Checks every place that shows the lock: the flag, the icon image, the background, and the
     * notification's icon, title and custom layout; the title names the action a tap would take,
     * so it is unlock while locked.
     */
    private static void assertLocked(boolean locked, CustomFloatingViewService service) {
        assertEquals(locked, service.isScreenLocked);
        assertEquals(locked ? R.drawable.icon_locked : R.drawable.icon_unlocked,
                shadowOf(service.iconView.getDrawable()).getCreatedFromResId());
        assertEquals(locked ? View.VISIBLE : View.GONE, service.background.getVisibility());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(locked ? R.drawable.notifi_icon_red : R.drawable.notifi_icon_green,
                notification.getSmallIcon().getResId());
        assertTrue(notification.extras.getString(Notification.EXTRA_TITLE)
                .startsWith(service.getString(locked ? R.string.notifi_unlock : R.string.notifi_lock)));
        assertEquals(R.layout.notification_view, notification.contentView.getLayoutId());
    }

    @Test
    public void tapsOnIconOrNotificationToggleTheLock() {
        // commit writes synchronously, so the mode is stored before the service starts.
        prefs.edit().putString("settings_display_mode", "Always").commit();
        CustomFloatingViewService service = startService().get();
        assertTrue(service.iconView.isAttachedToWindow());
        assertTrue(service.background.isAttachedToWindow());
        assertEquals(View.VISIBLE, service.iconView.getVisibility());
        assertLocked(false, service);

        tap(service.iconView);
        assertLocked(true, service);
        // While locked, the background requests sticky immersive mode with hidden navigation; the
        // mask allows other flags as well.
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(immersive, service.background.getSystemUiVisibility() & immersive);

        tap(service.iconView);
        assertLocked(false, service);
        // Unlocking, with ads on and the gate open, also opens the interstitial screen.
        assertEquals(AdsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The notification's content intent is a PendingIntent to the service; its saved intent,
        // delivered as start id 2, toggles the lock like a tap.
        Intent notificationTap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        service.onStartCommand(notificationTap, 0, 2);
        assertLocked(true, service);
    }

    @Test
    public void hideOnLockHidesTheIconWhileLocked() {
        prefs.edit().putString("settings_display_mode", "HideOnLock").commit();
        CustomFloatingViewService service = startService().get();
        tap(service.iconView);
        assertEquals(View.GONE, service.iconView.getVisibility());
        // dispatchTouchEvent reaches the view even while it is GONE, so this tap unlocks.
        tap(service.iconView);
        assertEquals(View.VISIBLE, service.iconView.getVisibility());
    }

    @Test
    public void tapWithoutPermissionOpensTutorialAndStaysUnlocked() {
        AppSettings.RemoveAds(app);
        CustomFloatingViewService service = startService().get();
        // The permission is withdrawn after the start, so the check happens at the tap, not only
        // at start.
        ShadowSettings.setCanDrawOverlays(false);
        tap(service.iconView);
        Intent tutorial = shadowOf(app).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertTrue((tutorial.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertLocked(false, service);
    }

    @Test
    public void storedPositionSettingsPlaceTheIcon() {
        // The initial position is given as screen fractions in strings, with the saved position
        // and the slide-in both off.
        prefs.edit().putBoolean("settings_save_last_position", false).putString("settings_init_x", "0.5")
                .putString("settings_init_y", "0.25").putBoolean("settings_animation", false).commit();
        ServiceController<CustomFloatingViewService> controller = startService();
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        int offset = (int) (48 + 8 * metrics.density);
        // Worked example on a 320 by 470 px screen at density 1: offset 56, x = 160 - 56 = 104, y
        // = (int) (117.5 - 56) = 61.
        assertEquals((int) (metrics.widthPixels * 0.5f - offset), window(controller.get().iconView).x);
        assertEquals((int) (metrics.heightPixels * 0.25f - offset), window(controller.get().iconView).y);
        controller.destroy();
        assertFalse(controller.get().background.isAttachedToWindow());

        // With saving on, last_position_x and last_position_y win over init_x and init_y; with
        // animation on, the icon slides in, and its 300 ms glide ends within the one second idled
        // below.
        prefs.edit().putBoolean("settings_save_last_position", true).putInt("last_position_x", 30)
                .putInt("last_position_y", 200).putBoolean("settings_animation", true).commit();
        View icon = startService().get().iconView;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(30, window(icon).x);
        assertEquals(200, window(icon).y);
    }

    @Test
    public void finishedDragStoresWhereTheIconGoesAndTrashStopsTheService() {
        // A release always goes to the right edge, 10 px in, and jumps there because physics and
        // animation are off.
        prefs.edit().putString("settings_move_direction", "Right").putString("settings_margin", "10")
                .putBoolean("settings_use_physics", false).putBoolean("settings_animation", false).commit();
        ServiceController<CustomFloatingViewService> controller = startService();
        View icon = controller.get().iconView;
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        drag(icon, 40, 100);
        // Worked: with Right, the drop at x 40 is replaced by width - 10 - icon width, while y
        // keeps the dropped 100.
        int right = metrics.widthPixels - 10 - icon.getMeasuredWidth();
        assertEquals(right, window(icon).x);
        assertEquals(right, prefs.getInt("last_position_x", -1));
        // The stored position is the release target, not the drop point.
        assertEquals(100, prefs.getInt("last_position_y", -1));

        // The trash shows at the bottom centre of the screen while the icon is dragged.
        drag(icon, (metrics.widthPixels - icon.getMeasuredWidth()) / 2f - right, metrics.heightPixels - 100 - 100);
        // Worked: starting at x = right and y = 100, the icon ends at x = (width - icon width) / 2
        // and y = height - 100, over the trash, which is centred at height - 2 × its own height;
        // the drop removes both windows and the service stops itself.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(icon.isAttachedToWindow());
    }
}
