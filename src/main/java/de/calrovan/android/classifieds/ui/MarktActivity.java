package de.calrovan.android.classifieds.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.gcm.GcmManager;
import de.calrovan.android.classifieds.persistence.LocalPreferences;
import de.calrovan.android.classifieds.persistence.User;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.tracking.TrackerManager;
import de.calrovan.android.classifieds.tracking.TrackingEvent;
import de.calrovan.android.classifieds.ui.swiperefresh.SwipeToRefreshIndicator;
import de.calrovan.android.classifieds.ui.widget.NavigationListener;
import de.calrovan.android.classifieds.ui.widget.NavigationMenu;

/**
 * Base activity providing the navigation drawer menu, login prompting and tracking.
 */
public abstract class MarktActivity extends ToolbarActivity implements DrawerLayout.DrawerListener, NavigationListener {

    /**
     * Request code to be used for starting an edit activity (e.g: new/resubmit/edit activities)
     */
    public static final int REQUEST_CODE_EDIT_ADVERT = 50;

    /**
     * Request code used to start the initialization activity.
     */
    private static final int REQUEST_CODE_INITIALIZE = 42;

    /**
     * Request code used to prompt user logins.
     */
    public static final int REQUEST_CODE_LOGIN = 10517;

    /**
     * Request code used to prompt Google Play service installation.
     */
    public static final int REQUEST_CODE_INSTALL_PLAY_SERVICES = 10518;

    private final LocalPreferences localPreferences;
    private final UserManager userManager;
    private final GcmManager gcmManager;

    /**
     * Intro text shown at the login prompt; null if no login is required.
     *
     * @see #setLoginRequired(CharSequence)
     */
    private CharSequence promptLoginIntroText;
    private @StringRes
    int promptLoginIntroTextId;

    private final TrackerManager.Tracker tracker;
    private ActionBarDrawerToggle drawerToggle;

    private DrawerLayout drawerLayout;
    protected NavigationMenu navigationMenu;

    private ActionMode actionMode;


    /**
     * Collaborators come from PulseFactory when the instance is built, before onCreate runs. The
     * tracker is created for this instance and is reported to in the start, resume, pause and stop
     * callbacks.
     */
    public MarktActivity(@LayoutRes int contentViewResId, @LayoutRes int decoratorLayoutResId) {
        super(decoratorLayoutResId, contentViewResId);
        this.localPreferences = PulseFactory.getLocalPreferences();
        this.userManager = PulseFactory.getUserManager();
        this.gcmManager = PulseFactory.getGcmManager();
        this.tracker = PulseFactory.getTrackerManager().createTracker(this);
    }

    /**
     * Sets a login required.
     *
     * @param introTextId Intro text to be shown at login prompt.
     */
    protected final void setLoginRequired(@StringRes int introTextId) {
        // The two setLoginRequired overloads exclude each other. Setting an id clears the text,
        // and setting text resets the id to 0, so onResume does not overwrite the text.
        this.promptLoginIntroTextId = introTextId;
        this.promptLoginIntroText = null;
    }

    /**
     * Sets a login required.
     *
     * @param introText Intro text to be shown at login prompt.
     */
    protected final void setLoginRequired(CharSequence introText) {
        this.promptLoginIntroTextId = 0;
        this.promptLoginIntroText = introText;
    }

    @Override
    protected void onContentSet(Bundle savedInstanceState) {
        // bind views, order matters!
        this.navigationMenu = (NavigationMenu) findViewById(R.id.markt_navigationMenu);
        // Both views must be bound before initActionBarNavigation, which registers this activity
        // as navigation listener only when both exist. upEnabled is read below only after
        // super.onContentSet has returned.
        this.drawerLayout = (DrawerLayout) findViewById(R.id.markt_drawerLayout);
        initActionBarNavigation(getSupportActionBar());
        super.onContentSet(savedInstanceState);

        // Layouts without a drawer layout get neither a toggle nor a drawer listener. That is why
        // every drawer helper checks drawerLayout for null.
        if (this.drawerLayout != null) {
            if (!this.upEnabled) {
                // no drawer toggle for up-enabled activities
                drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, getToolbar(), 0, 0);
            }
            drawerLayout.setDrawerListener(this);
        }
    }

    /**
     * Set by {@link #onResumeInternal()} to verify that subclasses call through to super.
     */
    private boolean mCalled;

    @Override
    protected final void onResume() {
        super.onResume();

        // activity initialization 
        if (!PulseFactory.getConfigurationManager().isConfigurationAvailable()) {
            // NO_HISTORY keeps the initializing screen off the back stack. The login check and
            // onResumeInternal below still run during this same onResume.
            Intent intent = new Intent(this, InitializingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, REQUEST_CODE_INITIALIZE);
        } else {
            // Update the mailbox push notification if needed
            PulseFactory.getMailboxPushNotificationManager().updateNotificationIfNeeded(this);
        }

        // Every resume starts with the drawers closed, including the return from a screen opened
        // through the navigation menu.
        if (this.drawerLayout != null) {
            this.drawerLayout.closeDrawers();
        }

        // A resource id is resolved again on each resume, so the text follows the current locale.
        // An id of 0 leaves any text passed as a CharSequence untouched.
        if (this.promptLoginIntroTextId > 0) {
            this.promptLoginIntroText = getText(this.promptLoginIntroTextId);
        }

        // 'promptLoginIntroText==null' indicates: no login required at all, proceed with data loading
        // if prompt login returns true, the user is already logged in, proceed with data loading
        boolean loadingContinuedByActivity = (this.promptLoginIntroText == null) || checkAndPromptLogin(this.promptLoginIntroText, getTitle());
        // Subclass resume logic and tracker resume run only when no login is required or the user
        // is already logged in. Otherwise the login screen is started, and the next onResume
        // checks again.
        if (loadingContinuedByActivity) {
            // Reset before every call, so a subclass that skips super is caught on every resume,
            // not just the first.
            this.mCalled = false;
            onResumeInternal();
            if (!this.mCalled) {
                throw new IllegalStateException(getClass().getSimpleName() +
                        "#onResumeInternal() did not call through to super implementation.");
            }
            getTracker().activityResume();
        }
    }

    /**
     * Overrides must call super. If they do not, onResume throws IllegalStateException.
     */
    protected void onResumeInternal() {
        mCalled = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        getTracker().activityPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Final; delegates to {@link #onCreateOptionsMenuInternal(android.view.Menu)}.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // NOTE: super result is ignored
        super.onCreateOptionsMenu(menu);
        // The subclass result alone decides whether the menu is shown. The default of false shows
        // no menu.
        boolean result = onCreateOptionsMenuInternal(menu);

        return result;
    }

    /**
     * Specialized activities use this method to inflate their menu.
     *
     * @param menu Menu to be filled.
     * @return If the menu should be shown.
     */
    protected boolean onCreateOptionsMenuInternal(Menu menu) {
        return false;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        // Closes the drawers when the menu is shown
        super.onPrepareOptionsMenu(menu);

        boolean result = onPrepareOptionsMenuInternal(menu);
        // Drawers are closed only when the subclass actually shows a menu.
        if (result && drawerLayout != null) {
            drawerLayout.closeDrawers();
        }

        return result;
    }

    protected boolean onPrepareOptionsMenuInternal(Menu menu) {
        return false;
    }

    @Override
    protected void onRefreshRequested(SwipeToRefreshIndicator swipeToRefreshIndicator) {
        super.onRefreshRequested(swipeToRefreshIndicator);

        getTracker().trackEvent(TrackingEvent.UIEvent.RefreshRequested);
    }

    /**
     * Registers this activity as navigation listener of the navigation menu.
     *
     * @param actionBar Activity's actionbar.
     */
    private final void initActionBarNavigation(ActionBar actionBar) {
        if (this.navigationMenu != null && this.drawerLayout != null) {
            this.navigationMenu.setNavigationListener(this);
        }
    }

    @Override
    public void onNavigation(final Intent intent) {
        Runnable intentRunnable = new Runnable() {
            @Override
            public void run() {
                startActivity(intent);
            }
        };
        // No null check is needed here for menu clicks, because the listener is registered only
        // when drawerLayout exists. The drawer closing starts before the new activity is launched.
        drawerLayout.closeDrawers();
        intentRunnable.run();
    }

    public TrackerManager.Tracker getTracker() {
        return tracker;
    }

    @Override
    protected void onStart() {
        super.onStart();
        getTracker().activityStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getTracker().activityStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Without a navigation menu, or with up enabled, the home item falls through to super for up
        // handling.
        if (item.getItemId() == android.R.id.home && this.navigationMenu != null && !this.upEnabled) {
            toggleDrawer(navigationMenu);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onSearchRequested() {
        Intent intent = new Intent(getApplicationContext(), AdvertSearchResultsActivity.class);
        startActivity(intent);
        return false;
    }

    /**
     * Handles user logins and other activity results. Overriding this method breaks/modifies this
     * mechanism. To customize request codes handling, use {@link #onActivityResultInternal(int,
     * int, android.content.Intent)}.
     *
     * @see #REQUEST_CODE_LOGIN The according code is handled here.
     */
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled;
        // RESULT_CODE_CONFIGURATION_FAILED is passed on to the calling activity
        if (resultCode == InitializingActivity.RESULT_CODE_CONFIGURATION_FAILED) {
            setResult(InitializingActivity.RESULT_CODE_CONFIGURATION_FAILED);
            finish();
        } else {
            if (requestCode == REQUEST_CODE_LOGIN) {
                // A non-OK result with a logged-out user calls onLoginPromptFailed twice for one
                // result, so overrides must tolerate repeated calls.
                if (resultCode != RESULT_OK) {
                    onLoginPromptFailed();
                }
                User user = this.userManager.getUser();
                if (!user.isLoggedIn()) {
                    onLoginPromptFailed();
                }
            }
            // A non-OK result alone is not treated as failure. The hook runs only if Play services
            // are still unavailable.
            if (requestCode == REQUEST_CODE_INSTALL_PLAY_SERVICES && resultCode != RESULT_OK) {
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
                    onPlayServicesInstallationPromptFailed();
                }
            }
            // Subclasses see every request code, including login and Play services results that
            // were already checked above. super is reached only when they return false.
            handled = onActivityResultInternal(requestCode, resultCode, data);
            if (!handled) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    protected boolean onActivityResultInternal(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * By default, a screen that requires login closes when no login was achieved.
     */
    protected void onLoginPromptFailed() {
        finish();
    }

    protected void onPlayServicesInstallationPromptFailed() {

    }

    /**
     * Prompts login if no user is logged in, understands text resource IDs.
     *
     * @param promptText A text to be shown in the prompt dialog.
     * @param titleText  The title to be shown for the prompt dialog.
     * @return If the user is already logged in.
     */
    private final boolean checkAndPromptLogin(@StringRes int promptText, @StringRes int titleText) {
        String promptTextString = getString(promptText);
        // A title id of 0 becomes a null title instead of a resource lookup.
        String titleTextString = titleText == 0 ? null : getString(titleText);
        return checkAndPromptLogin(promptTextString, titleTextString);
    }

    /**
     * Prompts login if no user is logged in, understands Charsequence objects.
     *
     * @param promptText A text to be shown in the prompt dialog.
     * @param titleText  The title to be shown for the prompt dialog.
     * @return If the user is already logged in.
     */
    private final boolean checkAndPromptLogin(CharSequence promptText, CharSequence titleText) {
        boolean success;

        User user = this.userManager.getUser();
        // Returns true only when a user is already logged in. Otherwise the login screen is
        // started and the outcome arrives through onActivityResult.
        if (user.isLoggedIn()) {
            success = true;
        } else {
            LoginActivity.startForResultWithIntroText(this, promptText, titleText);
            success = false;
        }

        return success;
    }

    /**
     * If Google Play services are not available but the error is user recoverable, this method
     * prompts for the installation.
     *
     * @return If the Play services are available.
     */
    protected final boolean checkAndPromptPlayServicesInstallation() {
        boolean success;

        int playServicesResultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (playServicesResultCode == ConnectionResult.SUCCESS) {
            success = true;
        } else {
            // Errors that are not user recoverable report failure at once, without a dialog. For
            // recoverable errors the dialog's result comes back under
            // REQUEST_CODE_INSTALL_PLAY_SERVICES, and a cancel reports failure.
            if (!GooglePlayServicesUtil.isUserRecoverableError(playServicesResultCode)) {
                onPlayServicesInstallationPromptFailed();
                success = false;
            } else {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(playServicesResultCode,
                        this, REQUEST_CODE_INSTALL_PLAY_SERVICES, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                onPlayServicesInstallationPromptFailed();
                            }
                        });
                dialog.show();
                success = false;
            }
        }

        return success;
    }

    /**
     * Toggles the given drawer.
     *
     * @param drawer The indicated drawer.
     */
    protected void toggleDrawer(View drawer) {
        if (this.drawerLayout != null) {
            if (isDrawerVisible(drawer)) {
                this.drawerLayout.closeDrawer(drawer);
            } else {
                // Other drawers are closed first so at most one drawer is open at a time.
                this.drawerLayout.closeDrawers();
                this.drawerLayout.openDrawer(drawer);
            }
        }
    }

    protected final void openDrawer(View drawer) {
        if (this.drawerLayout != null && !isDrawerVisible(drawer)) {
            this.drawerLayout.closeDrawers();
            this.drawerLayout.openDrawer(drawer);
        }
    }

    /**
     * Opens the navigationMenu drawer (if present).
     */
    protected void openNavigationDrawer() {
        openDrawer(this.navigationMenu);
    }

    /**
     * Closes the given drawer (if a drawer layout is present).
     *
     * @param drawer The indicated drawer to be closed.
     */
    protected void closeDrawer(View drawer) {
        if (this.drawerLayout != null) {
            this.drawerLayout.closeDrawer(drawer);
        }
    }

    /**
     * Closes the navigationMenu drawer (if present).
     */
    protected void closeNavigationDrawer() {
        closeDrawer(this.navigationMenu);
    }

    /**
     * Indicates if the given drawer is currently visible.
     *
     * @param drawer The indicated drawer.
     * @return If the drawer is visible.
     */
    protected boolean isDrawerVisible(View drawer) {
        // Reports false when the layout has no drawer layout.
        return this.drawerLayout == null ? false : this.drawerLayout.isDrawerVisible(drawer);
    }

    /**
     * Indicates if the navigationMenu-drawer is currently visible.
     *
     * @return If the navigationMenu-drawer is visible.
     */
    protected boolean isNavigationDrawerVisible() {
        return isDrawerVisible(this.navigationMenu);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // Pass DrawerListener call to the ActionBarDrawerToggle
        if (drawerToggle != null) {
            drawerToggle.onDrawerStateChanged(newState);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // Pass DrawerListener call to the ActionBarDrawerToggle
        if (drawerToggle != null) {
            this.drawerToggle.onDrawerSlide(drawerView, slideOffset);
        }
        if (this.navigationMenu != null) {
            // Runs on every slide event: it refreshes the menu's current item for this activity
            // class and ends any running action mode.
            this.navigationMenu.update(NavigationMenu.Item.fromActivity(getClass()));
        }
        // Hide action mode on drawer open
        if (this.actionMode != null) {
            this.actionMode.finish();
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Pass DrawerListener call to the ActionBarDrawerToggle
        if (drawerToggle != null) {
            drawerToggle.onDrawerOpened(drawerView);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Pass DrawerListener call to the ActionBarDrawerToggle
        if (drawerToggle != null) {
            drawerToggle.onDrawerClosed(drawerView);
        }
    }

    /**
     * Starts the {@link ActionMode}. When called, the given callback will be notified of action mode
     * events.
     */
    @Override
    public ActionMode startSupportActionMode(final ActionMode.Callback callback) {
        // The callback is wrapped so that actionMode is cleared on destroy. Otherwise
        // onDrawerSlide would call finish on a mode that has already ended.
        this.actionMode = super.startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return callback.onCreateActionMode(mode, menu);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return callback.onPrepareActionMode(mode, menu);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return callback.onActionItemClicked(mode, item);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                callback.onDestroyActionMode(mode);
                MarktActivity.this.actionMode = null;
            }
        });

        return this.actionMode;
    }
}
