/*
 * Extended search used to refine an existing search. It swaps the toolbar navigation icon for the
 * theme's done icon, and both the up action and submission close this screen before the inherited
 * search submission runs.
 */
package de.calrovan.android.classifieds.ui;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import de.calrovan.android.classifieds.R;

public class RefineSearchActivity extends ExtendedSearchAdvertsActivity {

	public RefineSearchActivity() {
		super();
		setUpIconEnabled(true);
	}

	@Override
	public void onContentSet(final Bundle savedInstanceState) {
		super.onContentSet(savedInstanceState);

		setActivityTitle(R.string.extendedSearch_forRefineSearch_title);

		final Toolbar toolbar = getToolbar();

		final int[] attrs = new int[] { R.attr.actionModeItem_done };
		final TypedArray ta = obtainStyledAttributes(attrs);

		toolbar.setNavigationIcon(ta.getDrawable(0));

		// The TypedArray must be recycled once the drawable has been read from it.
		ta.recycle();
	}

	@Override
	protected boolean onUpPressedInternal() {
		submitSearch();
		return true;
	}

	@Override
	protected void submitSearch() {
		// finish() does not stop execution, so the inherited submission still runs after the close
		// is requested.
		finish();
		super.submitSearch();
	}
}
