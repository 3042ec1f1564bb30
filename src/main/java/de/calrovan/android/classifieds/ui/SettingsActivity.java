/*
 * Shows the settings layout inside the main fixed decorator, titled with the settings string.
 */
package de.calrovan.android.classifieds.ui;

import android.os.Bundle;

import de.calrovan.android.classifieds.R;

public class SettingsActivity extends MarktActivity {

    public SettingsActivity() {
        super(R.layout.settings, R.layout.decorator_main_fixed);
    }

    @Override
    protected void onContentSet(final Bundle savedInstanceState) {
        super.onContentSet(savedInstanceState);
        setActivityTitle(R.string.settings_title);
    }

}
