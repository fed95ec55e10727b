/*
 * Builds the main control screen: it sets up billing, shows a banner unless ads were removed,
 * restarts the floating-view service and wires buttons for the floating view, health monitor,
 * settings, rating and the remove-ads purchase. While the view exists it holds a partial wake lock
 * for up to an hour. Purchase results go through onActivityResult to the billing processor, which
 * calls onProductPurchased; that stores the removal and hides the ad views found through rootView.
 * On API 23 and later, starting the floating view needs the overlay permission; without it the
 * tutorial opens for a result and the check repeats when it returns.
 */
package ws.solutions.web.simplex.touchblocker.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;

import jp.co.recruit_lifestyle.android.floatingview.FloatingViewManager;

import ws.solutions.web.simplex.touchblocker.AdsActivity;
import ws.solutions.web.simplex.touchblocker.AdsManager;
import ws.solutions.web.simplex.touchblocker.R;
import ws.solutions.web.simplex.touchblocker.TutorialActivity;
import ws.solutions.web.simplex.touchblocker.service.CustomFloatingViewService;

public class FloatingViewControlFragment extends Fragment implements BillingProcessor.IBillingHandler {
    /**
     * Both request codes lead to the same recheck in onActivityResult; only the custom code is
     * sent from this class.
     */
    public static final int CHATHEAD_OVERLAY_PERMISSION_REQUEST_CODE = 100;
    public static final int CUSTOM_OVERLAY_PERMISSION_REQUEST_CODE = 101;
    private PowerManager.WakeLock wakeLock;
    private PowerManager pm;
    private BillingProcessor bp;
    private View rootView;
    /**
     * An instance field, so the startup interstitial is requested at most once per fragment
     * instance, even when its view is created again.
     */
    private boolean OnStartupInterstitialAdShowed;

    public static FloatingViewControlFragment newInstance() {
        return new FloatingViewControlFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        if(activity != null) {
            try {
                // This fragment is the billing handler, so purchase results arrive in
                // onProductPurchased; any exception while setting up billing is swallowed.
                bp = new BillingProcessor(activity, AppSettings.IAPLicenceKey, this);
                bp.initialize();
            } catch(Exception e) {
            }
        }

        rootView = inflater.inflate(R.layout.fragment_floating_view_control, container, false);

        if(!AppSettings.AreAdsRemoved(getContext())) {
            // With ads not removed and the first-user limit passed, which AppSettings always
            // grants, the SDK is initialised for interstitial and banner units and a banner is
            // loaded into the container.
            if (AppSettings.CanShowAdsFirstUserTimeLimit(getContext())) {
               IronSource.init(getActivity(), AdsActivity.IronSourceAppKey, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.BANNER);

                FrameLayout frameLayout = rootView.findViewById(R.id.bannerContainer);
                IronSourceBannerLayout banner = IronSource.createBanner(getActivity(), ISBannerSize.BANNER);
                frameLayout.addView(banner, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                IronSource.loadBanner(banner);
            }
        }

        rootView.findViewById(R.id.show_customized_demo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true lets a missing overlay permission open the tutorial; the recheck
                // after it passes false.
                showFloatingView(activity, true);
            }
        });

        if (activity != null) {
            // The service is stopped and then started again with this activity's cutout area; on
            // Android P and later, in landscape or with cutout mode NEVER, the start is skipped
            // and the service stays stopped.
            activity.stopService(new Intent(activity, CustomFloatingViewService.class));
            startFloatingViewService(activity);
        }

        rootView.findViewById(R.id.health_monitor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getFragmentManager returns null once the fragment is detached; the back-stack
                // entry lets Back return to this screen.
                if(getFragmentManager() != null) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, HealthMonitorFragment.newInstance());
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            }
        });

        rootView.findViewById(R.id.rate_us_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recording the click keeps IsRateUsCanShow false on later launches; then the
                // button is hidden and the store page opened.
                AppSettings.RemoveRateButton(getContext());
                rootView.findViewById(R.id.rate_us_button).setVisibility(View.GONE);
                rootView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ws.solutions.web.simplex.touchblocker")));
            }
        });

        rootView.findViewById(R.id.iap_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buys the remove_ads product; the result comes back through onActivityResult to
                // bp, which reports it to onProductPurchased.
                bp.purchase(getActivity(),"remove_ads");
            }
        });

        rootView.findViewById(R.id.show_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getFragmentManager() != null) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, FloatingViewSettingsFragment.newInstance());
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            }
        });
        if(AppSettings.AreAdsRemoved(getContext())) {
            rootView.findViewById(R.id.bannerContainer).setVisibility(View.GONE);
            rootView.findViewById(R.id.iap_button).setVisibility(View.GONE);
        }
        // Shown only 20 hours (72,000,000 ms) after the first run and while the rate button has
        // never been clicked.
        if(AppSettings.IsRateUsCanShow(getContext())) {
            rootView.findViewById(R.id.rate_us_button).setVisibility(View.VISIBLE);
        }
        else {
            rootView.findViewById(R.id.rate_us_button).setVisibility(View.GONE);
        }
        //Keep the CPU on for 1 hr
        try {
            if(activity != null) {
                // A view created again on the same fragment releases the lock it held before.
                if (wakeLock != null && wakeLock.isHeld())
                    wakeLock.release();
                pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Touch Lock Pro:Stay Awake Touch Blocker Pro");
                }
                // A partial wake lock keeps the CPU running while the screen may turn off; the
                // 3,600,000 ms timeout lets it lapse after an hour, and any exception here is
                // swallowed.
                wakeLock.acquire(60 * 60 * 1000L /*60 minutes*/);
            }
        }
        catch(Exception e)
        {
        }

        // Needs ads not removed and no earlier startup request from this instance;
        // AppSettings.CanShowInterstitialOnStartup returns false, so the inner block does not run.
        if(!AppSettings.AreAdsRemoved(getContext()) && !OnStartupInterstitialAdShowed) {
            if (AppSettings.CanShowInterstitialOnStartup(getContext())) {
                AdsManager.GetIns().ShowInterstitialIfPossible(getActivity());
                OnStartupInterstitialAdShowed = true;
            }
        }

        return rootView;
    }

    /**
     * Sends the user to the home screen by starting the launcher intent in a new task, leaving
     * this activity in the background.
     */
    private void minimizeApp() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor sees the result first, and super gets it only if bp did not handle
        // it; the overlay recheck then runs for both permission codes whatever the result, without
        // asking again.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CHATHEAD_OVERLAY_PERMISSION_REQUEST_CODE) {
            showFloatingView(getActivity(), false);
        } else if (requestCode == CUSTOM_OVERLAY_PERMISSION_REQUEST_CODE) {
            showFloatingView(getActivity(), false);
        }
    }

    private void showFloatingView(Context context, boolean showPermissionRequest) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Up to API 22 the overlay permission needs no runtime check, so the service starts at
        // once and the activity finishes while the service keeps running.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            startFloatingViewService(activity);
            // Close the app without closing the service
            activity.finish();
            return;
        }

        if (Settings.canDrawOverlays(context)) {
            startFloatingViewService(activity);
            // Close the app without closing the service
            activity.finish();
            return;
        } else if (showPermissionRequest) {
            // Without permission, the tutorial opens only on the user's click
            // (showPermissionRequest true). Coming back from it runs the recheck in onActivityResult.
            startActivityForResult(new Intent(getActivity(), TutorialActivity.class), CUSTOM_OVERLAY_PERMISSION_REQUEST_CODE);
        }
    }

    public static void startFloatingViewService(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // skip when the window never uses the cutout area
            if (activity.getWindow().getAttributes().layoutInDisplayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER) {
                return;
            }
            // skip in landscape orientation
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return;
            }
        }
        Intent intent = new Intent(activity, CustomFloatingViewService.class);
        // The activity's cutout safe area travels as the cutout_safe_area extra for the service to
        // read.
        intent.putExtra("cutout_safe_area", FloatingViewManager.findCutoutSafeArea(activity));
        // On API 26 and later this starts a foreground service, which must promptly call
        // startForeground; earlier it is a plain startService.
        ContextCompat.startForegroundService(activity, intent);
    }

    @Override
    public void onDestroy() {
        try {
            // After the one-hour timeout the lock is no longer held and release can throw; the
            // catch absorbs that, as the next one does for bp.release.
            if (wakeLock != null)
                wakeLock.release();
        } catch (Exception e) {
        }
        try {
            if (bp != null) {
                bp.release();
            }
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details)
    {
        // Other products and a null details object are ignored; otherwise the removal is stored
        // and the banner and buy button are hidden at once.
        if (!"remove_ads".equals(productId) || details == null) {
            return;
        }
        AppSettings.RemoveAds(getContext());
        rootView.findViewById(R.id.bannerContainer).setVisibility(View.GONE);
        rootView.findViewById(R.id.iap_button).setVisibility(View.GONE);
    }

    @Override
    public void onPurchaseHistoryRestored()
    {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

    }

    @Override
    public void onBillingInitialized() {

    }
}
