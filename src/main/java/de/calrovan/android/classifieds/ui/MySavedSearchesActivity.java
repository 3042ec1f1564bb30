/*
 * Shows the saved searches screen in the fixed main decorator, with the up icon enabled and its
 * own title; the layout supplies the content.
 */
package de.calrovan.android.classifieds.ui;

import android.os.Bundle;

import de.calrovan.android.classifieds.R;

public class MySavedSearchesActivity extends MarktActivity {
	public MySavedSearchesActivity() {
		super(R.layout.my_saved_searches, R.layout.decorator_main_fixed);
		setUpIconEnabled(true);
	}

	@Override
	protected void onContentSet(final Bundle savedInstanceState) {
		super.onContentSet(savedInstanceState);
		setActivityTitle(R.string.mySavedSearches_title);
	}
}
