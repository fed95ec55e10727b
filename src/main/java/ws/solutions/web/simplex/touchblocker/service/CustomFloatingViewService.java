/*
 * Runs a foreground service that shows a draggable floating icon and, when locked, a full-screen
 * transparent overlay window over other apps. The first start builds both windows through
 * InitNonClickableBackgroundAndHeadIcon, if overlay permission is granted, and posts the
 * notification. Later starts, from the notification's tap intent, and taps on the icon both go to
 * OnUserClickAction, which flips isScreenLocked. OnLockAction and OnUnLockAction then swap the
 * icon image, overlay visibility and notification. Display options and the last icon position are
 * kept in default SharedPreferences: onTouchFinished writes the position and loadOptions reads it
 * back.
 */
package ws.solutions.web.simplex.touchblocker.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import jp.co.recruit_lifestyle.android.floatingview.FloatingViewListener;
import jp.co.recruit_lifestyle.android.floatingview.FloatingViewManager;

import ws.solutions.web.simplex.touchblocker.AdsManager;
import ws.solutions.web.simplex.touchblocker.R;
import ws.solutions.web.simplex.touchblocker.TutorialActivity;

/**
 * Registers itself as the FloatingViewListener, so the floating view library reports touch ends
 * and view finish back to this service.
 */
public class CustomFloatingViewService extends Service implements FloatingViewListener {
    /**
     * The {@link Rect} extra key.
     */
    public static final String EXTRA_CUTOUT_SAFE_AREA = "cutout_safe_area";

    /**
     * Every startForeground call uses this one ID, so each lock or unlock replaces the
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 908114;

    private static final String PREF_KEY_LAST_POSITION_X="last_position_x";

    private static final String PREF_KEY_LAST_POSITION_Y="last_position_y";

    /**
     * background is the full-screen overlay; it is created once and then only shown or hidden.
     */
    ImageView iconView, background;
    /**
     * Keeps the start intent so a later initialization, triggered from a click, can still read the
     * cutout safe-area extra.
     */
    Intent intent;
    boolean isScreenLocked = false, hideIconOnLock;
    /**
     * Set true on each start and false in onDestroy, so other code can check whether the service
     * is alive.
     */
    public static boolean IsServiceRunning = false;

    private FloatingViewManager mFloatingViewManager;

    private long m_TotalSteps = 0;

    private boolean m_IsAppLocked = false;

    /**
     * Guards the window setup so the icon and overlay are added to the window manager at most once
     * per service instance.
     */
    private boolean IsNonClickableBackgroundInited = false, isFirstRun = true;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("---------", "app start");
        IsServiceRunning = true;


        // A non-null manager means setup already succeeded, so a repeat start, such as the
        // notification's PendingIntent, acts as a lock toggle instead of rebuilding views.
        if (mFloatingViewManager != null) {
            OnUserClickAction();
            return START_STICKY;
        }

        this.intent = intent;

        final LayoutInflater inflater = LayoutInflater.from(this);
        iconView = (ImageView) inflater.inflate(R.layout.widget_mail, null, false);

        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnUserClickAction();
            }
        });

        // Returns early without permission, leaving mFloatingViewManager null so the next start
        // runs this path again.
        InitNonClickableBackgroundAndHeadIcon();

        startForeground(NOTIFICATION_ID, CreateNotification(false));

        // On the first start no tutorial is opened; on later starts that reach here because
        // permission was still missing, the tutorial activity is launched.
        if(!isFirstRun){
            RequestPermissionsIfNeeded();
        }

        isFirstRun = false;

        // Asks the system to redeliver the last intent if the process is killed, so the cutout
        // extra is available again on restart.
        return START_REDELIVER_INTENT;
    }

    private void OnUserClickAction(){
        Log.e("---------", "user action clicked: " + isScreenLocked);

        // Settings.canDrawOverlays exists from API 23, so older versions skip this check and are
        // treated as permitted.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !Settings.canDrawOverlays(getApplicationContext())) {
            RequestPermissionsIfNeeded();

            // Without permission the state is forced to unlocked, so the overlay is hidden and the
            // unlocked notification is shown.
            isScreenLocked = false;
            OnUnLockAction();
            Log.e("---------", "clicked");
            return;
        }

        // Lets a click after permission was granted finish the setup that was skipped earlier;
        // once done, it is a no-op.
        InitNonClickableBackgroundAndHeadIcon();

        isScreenLocked = !isScreenLocked;
        Log.e("---------", "user action: " + isScreenLocked);

        if (isScreenLocked)
            OnLockAction();
        else
            OnUnLockAction();
    }

    private void RequestPermissionsIfNeeded(){
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !Settings.canDrawOverlays(getApplicationContext())) {
            // NEW_TASK is required because the activity is started from a Service context, not
            // from an activity.
            Intent tutorialIntent = new Intent(this, TutorialActivity.class);
            tutorialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(tutorialIntent);
        }
    }

    private void OnLockAction(){
        m_IsAppLocked = true;

        iconView.setImageResource(R.drawable.icon_locked);
        // Showing the full-screen overlay is what covers the apps underneath while locked.
        background.setVisibility(View.VISIBLE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            background.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            // hides the navigation bar in sticky immersive mode
            background.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        // In "HideOnLock" mode the floating icon is hidden while locked and shown again on unlock.
        if(hideIconOnLock){
            mFloatingViewManager.ShowFloatingIcon(false);
        }

        // Passing true picks the locked text and red icon in CreateNotification.
        startForeground(NOTIFICATION_ID, CreateNotification(true));
    }

    private void OnUnLockAction(){
        m_IsAppLocked = false;

        // The interstitial attempt comes on every unlock, including a forced unlock when
        // permission is missing.
        AdsManager.GetIns().ShowInterstitialIfPossible(this);

        iconView.setImageResource(R.drawable.icon_unlocked);
        background.setVisibility(View.GONE);

        if(hideIconOnLock){
            mFloatingViewManager.ShowFloatingIcon(true);
        }

        startForeground(NOTIFICATION_ID, CreateNotification(false));
    }

    private void InitNonClickableBackgroundAndHeadIcon(){
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !Settings.canDrawOverlays(getApplicationContext())) {
            return;
        }

        if(IsNonClickableBackgroundInited){
            return;
        }

        // Metrics stay at their default zero values if the window manager is unavailable; they are
        // only used for the initial position in loadOptions.
        DisplayMetrics metrics = new DisplayMetrics();
        //Manager service System
        WindowManager wm = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
        if (wm != null)
            wm.getDefaultDisplay().getMetrics(metrics);

        mFloatingViewManager = new FloatingViewManager(this, this);
        mFloatingViewManager.setFixedTrashIconImage(R.drawable.ic_trash_fixed);
        mFloatingViewManager.setActionTrashIconImage(R.drawable.ic_trash_action);
        // Reads the extra from the stored start intent; an intent without it passes null.
        mFloatingViewManager.setSafeInsetRect(intent.getParcelableExtra(EXTRA_CUTOUT_SAFE_AREA));

        // Display mode must be set on the manager before the icon view is added with its options.
        loadDynamicOptions();

        final FloatingViewManager.Options options = loadOptions(metrics);
        mFloatingViewManager.addViewToWindow(iconView, options);

        // The overlay view is reused if it already exists, so its key listener is attached once.
        if(background == null) {
            background = new ImageView(this);
            background.setImageResource(R.drawable.background_transparent);
            background.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Consuming the back key stops it from reaching other handlers when the
                    // overlay receives the event.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }
            });
        }

        // Starts hidden; only OnLockAction makes it visible.
        background.setVisibility(View.GONE);

        WindowManager.LayoutParams params;

        // Before API 26 overlays use TYPE_PHONE; from API 26 on, TYPE_APPLICATION_OVERLAY is the
        // type allowed for overlay windows.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                PixelFormat.TRANSLUCENT
            );
        } else {
            params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                PixelFormat.TRANSLUCENT
            );
        }

        if (wm != null)
            wm.addView(background, params);

        IsNonClickableBackgroundInited = true;
    }

    @Override
    public void onDestroy() {
        IsServiceRunning = false;

        if(background != null){
            background.setVisibility(View.GONE);
            WindowManager wm = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
            // removeView is called only after the init flag is set, since addView runs only during
            // initialization.
            if (IsNonClickableBackgroundInited && wm != null)
                wm.removeView(background);
        }

        if(mFloatingViewManager != null) {
            // Removes the floating icon window and drops the manager, so a fresh start would
            // rebuild it.
            mFloatingViewManager.removeAllViewToWindow();
            mFloatingViewManager = null;
        }

        super.onDestroy();
    }

    @Override
    public void onFinishFloatingView() {
        // Hides the overlay first, then stopSelf leads to onDestroy, which removes all windows.
        background.setVisibility(View.GONE);
        stopSelf();
    }

    @Override
    public void onTouchFinished(boolean isFinishing, int x, int y) {
        // Positions are saved only for ordinary drags, not when the view is being finished;
        // loadOptions restores them when "settings_save_last_position" is on.
        if (!isFinishing) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = pref.edit();
            edit.putInt(PREF_KEY_LAST_POSITION_X, x);
            edit.putInt(PREF_KEY_LAST_POSITION_Y, y);
            edit.apply();
        }
    }

    @Override
    public void onTouchStart(int x, int y) {
    }

    private Notification CreateNotification(boolean showToExit){
        // Notification channels exist from API 26; creating the same channel ID again does not add
        // a duplicate channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_floatingview_channel_id);
            String channelName = getString(R.string.default_floatingview_channel_name);
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN);
            // Create notification channel
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mChannel.enableVibration(false);
                mChannel.enableLights(false);
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.default_floatingview_channel_id));
        builder.setWhen(System.currentTimeMillis());
        builder.setOngoing(true);

        final RemoteViews view = new RemoteViews(getPackageName(), R.layout.notification_view);
        // The custom layout is set as the notification content, and the title and image below fill
        // its other fields.
        view.setTextViewText(R.id.text, "Today steps: " + m_TotalSteps);
        builder.setContent(view);

        String contentText;

        // false means unlocked: this branch uses the notifi_lock text, the unlocked image and the
        // green small icon; the locked branch uses the red ones.
        if(!showToExit){
            final String notifiTitle = getString(R.string.notifi_lock);
            contentText = notifiTitle + " (" + getString(R.string.content_text) + ")";

            view.setTextViewText(R.id.title, contentText);
            view.setImageViewResource(R.id.image, R.drawable.icon_unlocked_512);

            builder.setContentTitle(contentText);
            builder.setSmallIcon(R.drawable.notifi_icon_green);
        }else{
            final String notifiTitle = getString(R.string.notifi_unlock);
            contentText = notifiTitle + " (" + getString(R.string.content_text) + ")";

            view.setTextViewText(R.id.title, contentText);
            view.setImageViewResource(R.id.image, R.drawable.icon_locked_512);

            builder.setContentTitle(contentText);
            builder.setSmallIcon(R.drawable.notifi_icon_red);
        }

        HasStepSensor();

        builder.setVibrate(null);
        builder.setOnlyAlertOnce(true);
        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setCategory(Notification.CATEGORY_SERVICE);

        // Create notification default intent.
        Intent intent = new Intent(this, CustomFloatingViewService.class);
        // Tapping the notification starts this service again, and onStartCommand turns that into a
        // lock toggle once setup is done.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);

        return builder.build();
    }

    /**
     * Maps the stored display mode string to a library constant; an empty or unknown value falls
     * to hide-always.
     */
    private void loadDynamicOptions() {

        final String mode = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("settings_display_mode", "");
        if ("Always".equals(mode)) {
            mFloatingViewManager.setDisplayMode(FloatingViewManager.DISPLAY_MODE_SHOW_ALWAYS);
        }
        else if ("FullScreen".equals(mode)) {
            mFloatingViewManager.setDisplayMode(FloatingViewManager.DISPLAY_MODE_HIDE_FULLSCREEN);
        }
        else if ("Hide".equals(mode)) {
            mFloatingViewManager.setDisplayMode(FloatingViewManager.DISPLAY_MODE_HIDE_ALWAYS);
        }
        else if ("HideOnLock".equals(mode)){
            mFloatingViewManager.setDisplayMode(FloatingViewManager.DISPLAY_MODE_SHOW_ALWAYS);
        }
        else {
            mFloatingViewManager.setDisplayMode(FloatingViewManager.DISPLAY_MODE_HIDE_ALWAYS);
        }
    }

    private FloatingViewManager.Options loadOptions(DisplayMetrics metrics) {
        FloatingViewManager.Options options = new FloatingViewManager.Options();

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // Nothing here sets the flag back to false, so once set it stays true for this service
        // instance.
        if ("HideOnLock".equals(pref.getString("settings_display_mode", ""))) {
            hideIconOnLock = true;
        }

        final String shape = pref.getString("settings_shape", "");
        // Any other shape value leaves the library's default shape.
        if ("Circle".equals(shape)) {
            options.shape = FloatingViewManager.SHAPE_CIRCLE;
        } else if ("Rectangle".equals(shape)) {
            options.shape = FloatingViewManager.SHAPE_RECTANGLE;
        }

        // The current default margin is the fallback; a stored value that is not an integer makes
        // parseInt throw.
        options.overMargin = Integer.parseInt(pref.getString("settings_margin", String.valueOf(options.overMargin)));

        // Unrecognized directions leave the library's default moveDirection.
        final String move = pref.getString("settings_move_direction", "");
        if ("Default".equals(move)) {
            options.moveDirection = FloatingViewManager.MOVE_DIRECTION_DEFAULT;
        } else if ("Left".equals(move)) {
            options.moveDirection = FloatingViewManager.MOVE_DIRECTION_LEFT;
        } else if ("Right".equals(move)) {
            options.moveDirection = FloatingViewManager.MOVE_DIRECTION_RIGHT;
        } else if ("Nearest".equals(move)) {
            options.moveDirection = FloatingViewManager.MOVE_DIRECTION_NEAREST;
        }else if ("Fix".equals(move)) {
            options.moveDirection = FloatingViewManager.MOVE_DIRECTION_NONE;
        }else if ("Thrown".equals(move)) {
            options.moveDirection = FloatingViewManager.MOVE_DIRECTION_THROWN;
        }

        options.usePhysics = pref.getBoolean("settings_use_physics", true);

        /**
         * Set last position.
         */
        if (pref.getBoolean("settings_save_last_position", true)) {
            // The option defaults act as fallbacks, so with no saved drag yet the icon starts at
            // the library's default position.
            final int defaultX = options.floatingViewX;
            final int defaultY = options.floatingViewY;

            options.floatingViewX = pref.getInt(PREF_KEY_LAST_POSITION_X, defaultX);
            options.floatingViewY = pref.getInt(PREF_KEY_LAST_POSITION_Y, defaultY);
        }
        /**
         * Set default position.
         */
        else {
            final String sx = pref.getString("settings_init_x", "");
            final String sy = pref.getString("settings_init_y", "");
            // Both fractions are needed; if either is empty the library defaults stay.
            if (!TextUtils.isEmpty(sx) && !TextUtils.isEmpty(sy)) {
                // Example: density 2.0 gives offset (int)(48 + 16) = 64; width 1080 and sx "0.5"
                // give x = (int)(540 - 64) = 476, and height 1920 with sy "1.0" gives y = 1856.
                final int offset = (int) (48 + 8 * metrics.density);
                options.floatingViewX = (int) (metrics.widthPixels * Float.parseFloat(sx) - offset);
                options.floatingViewY = (int) (metrics.heightPixels * Float.parseFloat(sy) - offset);
            }
        }

        // The library's own default is used when no animation setting is stored.
        options.animateInitialMove = pref.getBoolean("settings_animation", options.animateInitialMove);

        return options;
    }

    private boolean HasStepSensor(){
        return false;
    }
}
