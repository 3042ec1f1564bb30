package de.calrovan.android.classifieds.ui.widget;

/**
 * Actions which can be called on the navigation menu.
 * 
 */
public interface NavigationMenuControl {

	/**
	 * Opens the navigation menu.
	 */
	public void openNavigationMenu();

	/**
	 * Scrolls to the "create advert" menu item.
	 */
	public void scrollToCreateAdvertItem();

	/**
	 * Triggers a click on the "create advert" menu item.
	 * 
	 * @param ignoreLoginState
	 *            If set to {@code true}, the action is also performed if the user is not logged in currently.
	 */
	public void performClickOnCreateAdvertItem(boolean ignoreLoginState);
}
