/*
 * Fragment that only shows the health monitor layout, opened by a button on the control screen.
 */
package ws.solutions.web.simplex.touchblocker.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ws.solutions.web.simplex.touchblocker.R;

public class HealthMonitorFragment extends Fragment {

    public static HealthMonitorFragment newInstance() { return new HealthMonitorFragment(); }
    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_health_monitor, container, false);
    }
}
