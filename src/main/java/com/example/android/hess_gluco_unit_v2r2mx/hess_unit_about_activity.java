/*
 * Inflates hess_unit_about_page, then makes its toolbar the support action bar with an up arrow;
 * setContentView has to come first, since findViewById only finds the toolbar in the layout
 * already set.
 */
package com.example.android.hess_gluco_unit_v2r2mx;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

// The About screen: the app's name and version, with an up arrow back to the main screen.
public class hess_unit_about_activity extends ActionBarActivity {
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hess_unit_about_page);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow is handled by onSupportNavigateUp, which closes this activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        // Returning true marks the up press as handled.
        return true;
    }
    private Toolbar toolbar;
}
