/*
 * Checks the way into and out of the About screen: the main screen's menu item starts it, the text
 * beside its toolbar names the app, and the home item finishes it.
 */
package com.example.android.hess_gluco_unit_v2r2mx;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class hess_unit_about_activityTest {
    @Test
    public void menuOpensAboutAndTheUpArrowClosesIt() {
        // With the adapter off, the main screen asks for Bluetooth and finishes instead.
        BluetoothAdapter.getDefaultAdapter().enable();
        hess_unit_main_activity main = Robolectric.buildActivity(hess_unit_main_activity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_about);
        Intent started = shadowOf(main).getNextStartedActivity();
        hess_unit_about_activity about = Robolectric.buildActivity(hess_unit_about_activity.class, started).setup().get();
        // Relies on the title being the second child of the toolbar's parent.
        TextView text = (TextView) ((ViewGroup) about.findViewById(R.id.toolbar).getParent()).getChildAt(1);
        assertTrue(text.getText().toString().startsWith("Hess Gluco Unit"));
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}
