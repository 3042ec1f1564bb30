/*
 * Operations on the search menu: opening it, clicking or scrolling to its refine-search item.
 */
package de.calrovan.android.classifieds.ui.widget;

public interface SearchMenuControl {

  void openSearchMenu();

  void performClickOnRefineSearchItem(boolean openSearchMenu);

  void scrollToRefineSearchItem();

}
