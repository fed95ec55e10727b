/*
 * Hosts the control fragment in its container and records the first-run time on launch.
 */
package ws.solutions.web.simplex.touchblocker;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import ws.solutions.web.simplex.touchblocker.fragment.AppSettings;
import ws.solutions.web.simplex.touchblocker.fragment.FloatingViewControlFragment;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        InitFragment(savedInstanceState);
        // InitFirstRun writes only when nothing is stored yet, so later launches keep the original
        // first-run time.
        AppSettings.InitFirstRun(getApplicationContext());
    }

    private void InitFragment(Bundle b)
    {
        // A non-null bundle means the activity is being recreated and the fragment manager
        // restores the fragment itself; adding it again would stack a second copy.
        if (b == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, FloatingViewControlFragment.newInstance());
            transaction.commit();
        }
    }
}
