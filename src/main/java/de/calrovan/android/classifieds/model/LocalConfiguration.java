/*
 * Reads feature flags and defaults from the string resources of the given Context, and turns the
 * flags into booleans with Boolean.parseBoolean.
 */
package de.calrovan.android.classifieds.model;

import android.content.Context;

import de.calrovan.android.classifieds.R;

public class LocalConfiguration {

	private final Context context;

	public LocalConfiguration(Context context) {
		this.context = context;
	}

	public boolean isCategoryListSplitItemHelpCardEnabled() {
		return getAsBoolean(R.string.helpcards_categoryListSplitItem_enabled);
	}

	public boolean isResultViewOneColumnDefault() {
		return getAsBoolean(R.string.resultview_oneColumnDefault);
	}

	public String getDefaultResultDetailLevel() {
		return getAsString(R.string.resultView_defaultDetailLevel);
	}

	public boolean isCustomDimensionAppTypeEnabled() {
		return getAsBoolean(R.string.googleanalytics_appType_enabled);
	}

	public boolean isIvwEnabledFallback() {
		return getAsBoolean(R.string.ivw_enabled_fallback);
	}

	/**
	 * parseBoolean gives true only for "true", in any letter case; any other resource text gives
	 * false, so a mistyped value turns the flag off.
	 */
	private boolean getAsBoolean(int stringResourceId) {
		return Boolean.parseBoolean(getAsString(stringResourceId));
	}

	private String getAsString(int stringResourceId) {
		return context.getString(stringResourceId);
	}

}
