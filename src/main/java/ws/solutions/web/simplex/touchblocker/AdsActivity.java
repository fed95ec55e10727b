package ws.solutions.web.simplex.touchblocker;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

/**
 * Full-screen interstitial host. Back is ignored, so the user leaves only through the two buttons,
 * which appear after 4 seconds.
 */
public class AdsActivity extends AppCompatActivity {

    private Button m_CloseButton;
    /**
     * Milliseconds in a second. The interstitial shows 1000 ms after it is ready, and the
     * buttons appear after 4 × 1000 = 4000 ms.
     */
    private long millisecondsPerSecond = 1000;
    public static String IronSourceAppKey = "YOUR_IRONSOURCE_APP_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ads_activity_ui);

        m_CloseButton = findViewById(R.id.ads_activity_close_button);
        m_CloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        final Button goHomeButton = findViewById(R.id.iap_button_ads_activity);
        goHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the base
                // context, not through this activity.
                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                getBaseContext().startActivity(mainIntent);
                finish();
            }
        });

        InterstitialListener interstitialListener = new InterstitialListener() {
            /**
             * Invoked when Interstitial Ad is ready to be shown after load function was called.
             */
            @Override
            public void onInterstitialAdReady() {
                // The posted Runnable runs on the looper of the thread that builds the Handler,
                // 1000 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        IronSource.showInterstitial();
                    }
                }, millisecondsPerSecond);
            }

            /**
             * invoked when there is no Ad available after calling load function.
             * @param error - will hold a reason for the error.
             */
            @Override
            public void onInterstitialAdLoadFailed(IronSourceError error) {

            }

            /**
             * Invoked when the Interstitial Ad Unit is opened
             */
            @Override
            public void onInterstitialAdOpened() {

            }

            /*
             * Invoked when the ad is closed and the user is about to return to the application.
             */
            @Override
            public void onInterstitialAdClosed() {

            }

            /*
             * Invoked when Interstitial ad failed to show after calling the show function.
             * @param error - will hold a reason for the error
             */
            @Override
            public void onInterstitialAdShowFailed(IronSourceError error) {

            }

            /*
             * Invoked when the end user clicked on the interstitial ad.
             */
            @Override
            public void onInterstitialAdClicked() {

            }

            /**
             * Invoked when the Interstitial ad was shown.
             */
            @Override
            public void onInterstitialAdShowSucceeded() {

            }
        };

        // The listener is set before the ready check and load below, so the ready callback from
        // loadInterstitial reaches it.
        IronSource.setInterstitialListener(interstitialListener);

        // If an interstitial is already cached, it is shown without loading again. Otherwise init
        // and load run, and onInterstitialAdReady shows it.
        if(IronSource.isInterstitialReady()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    IronSource.showInterstitial();
                }
            }, millisecondsPerSecond);
        }
        else {
            IronSource.init(this, IronSourceAppKey, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.BANNER);
            IronSource.loadInterstitial();
        }

        final TextView loadingText = findViewById(R.id.textView);

        // The close button starts GONE and the go-home button INVISIBLE, so the go-home button
        // keeps its layout space while the loading text shows.
        m_CloseButton.setVisibility(View.GONE);
        goHomeButton.setVisibility(View.INVISIBLE);
        loadingText.setVisibility(View.VISIBLE);

        // reveal the buttons after a short loading delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                m_CloseButton.setVisibility(View.VISIBLE);
                goHomeButton.setVisibility(View.VISIBLE);
                loadingText.setVisibility(View.INVISIBLE);
            }
        }, millisecondsPerSecond * 4);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    public void onBackPressed()
    {
        // back navigation is disabled on this screen
    }

    /**
     * False when there is no connectivity service or no active network. True only when the active
     * network reports connected.
     */
    private boolean IsNetworkAvailable()
    {
        ConnectivityManager cm =
                (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // IronSource is told about each resume and pause so it follows this activity's lifecycle.
        IronSource.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // The SDK is process-wide, so a late callback must not reach this finished screen.
        IronSource.setInterstitialListener(null);
        super.onDestroy();
    }
}
