/*
 * Callback told the new ID when logged-in user data changes.
 */
package de.calrovan.android.classifieds.persistence;

public interface LoggedInUserDataChangedListener {

    void onLoggedInUserDataChanged(long newID);
}
