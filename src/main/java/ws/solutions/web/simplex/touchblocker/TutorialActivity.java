/*
 * Inflates the tutorial layout and wires its one button to the settings intent; the activity never
 * checks the permission or sets a result, so whatever started it must check the permission again
 * on return.
 */
package ws.solutions.web.simplex.touchblocker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Explains that the lock needs the permission to display over other apps, and opens its settings
 * screen for this package.
 */
public class TutorialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        findViewById(R.id.tutorial_permission_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The package: URI makes Settings open the overlay switch for this app alone, not
                // the list of all apps.
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            }
        });
    }
}
