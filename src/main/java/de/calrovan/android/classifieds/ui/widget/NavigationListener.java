/*
 * Callback receiving the Intent for a chosen navigation menu target.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Intent;

public interface NavigationListener {

	public void onNavigation(Intent intent);
}
