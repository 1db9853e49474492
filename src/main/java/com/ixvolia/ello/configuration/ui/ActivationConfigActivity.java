package com.ixvolia.ello.configuration.ui;

import android.view.Menu;

import com.rbbn.wfc.R;

public class ActivationConfigActivity extends EngMenuActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activation_config_menu, menu);
        // Returning true makes the inflated menu visible; false would hide it.
        return true;
    }

    @Override
    protected int getPreferencesResId() {
        // Preference XML resource that the base activity loads.
        return R.xml.activation_config;
    }

}
