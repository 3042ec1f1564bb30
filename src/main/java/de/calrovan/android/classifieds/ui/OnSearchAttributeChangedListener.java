/*
 * Callback for search attribute changes, passing whether every current selection is valid.
 */
package de.calrovan.android.classifieds.ui;

public interface OnSearchAttributeChangedListener {
  public void onSearchAttributeChanged(boolean allSelectionValid);
}
