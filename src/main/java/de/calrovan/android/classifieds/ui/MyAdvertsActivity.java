/*
 * Shows the logged-in user's own adverts, filtered by a keyword and a status taken from a filter
 * fragment that slides in as a panel, and lets the user run actions on selected adverts through a
 * contextual action mode. Resuming, swipe-refresh, returning from editing and changing the filter
 * all lead to updateAdverts, which cancels the previous load, builds a request from the fragment's
 * filters and hands the result to MyAdvertsResultHandler. Selection changes in the list drive
 * updateActionMode, which shows only the actions that every selected advert allows. Bulk actions
 * go out as a change request whose handler reloads the list and then reports successes and
 * failures.
 */
package de.calrovan.android.classifieds.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.ChangeMyAdvertResult;
import de.calrovan.android.classifieds.model.MyAdvert;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.tracking.TrackingEvent;
import de.calrovan.android.classifieds.ui.fragment.MyAdvertsFilterFragment;
import de.calrovan.android.classifieds.ui.swiperefresh.SwipeToRefreshIndicator;
import de.calrovan.android.classifieds.ui.widget.LoadingDialog;
import de.calrovan.android.classifieds.ui.widget.LoadingIndicator;
import de.calrovan.android.classifieds.ui.widget.MyAdvertsListView;
import de.calrovan.android.classifieds.ui.widget.MyAdvertsUnsuccessfullActionsDialog;
import de.calrovan.android.classifieds.utils.AdvertUtils;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.webservice.ChangeMyAdvertsRequestParams;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.GetAdvertRequestParams;
import de.calrovan.android.classifieds.webservice.GetMyAdvertsRequest;
import de.calrovan.android.classifieds.webservice.GetMyAdvertsRequestParams;
import de.calrovan.android.classifieds.webservice.MarktRequest;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener;
import de.calrovan.android.classifieds.webservice.RequestResultHandler;
import de.calrovan.android.classifieds.webservice.SearchRequestSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as its own action mode callback, filter listener and list selection listener, so all three
 * kinds of event end in the same reload and menu logic.
 */
public class MyAdvertsActivity extends MarktActivity implements ActionMode.Callback, MyAdvertsFilterFragment.OnFilterListener,
    MyAdvertsListView.OnSelectionChangedListener {

  /**
   * Key under which getIntentExtras looks up the serialized IntentExtras in the intent's extras
   * bundle.
   */
  public static final String INTENT_EXTRAS = "MyAdvertsActivity_IntentExtras";

  /**
   * Tag used both when adding the filter fragment and when saving and restoring it with the
   * instance state.
   */
  private static final String FRAGMENT_FILTER = "MyAdverts_Fragment_Filter";

  /**
   * Name of the back stack entry for the filter panel; hideFilterFragment pops up to and including
   * it to remove the panel.
   */
  private static final String FRAGMENT_BACK_STACK_FILTER = "MyAdverts_Fragment_BackStack_Filter";

  private final UserManager userManager;

  private LoadingIndicator advertLoadingIndicator;

  private MyAdvertsFilterFragment filterFragment;

  private MyAdvertsListView advertsListView = null;

  private View noAdvertsView;

  /**
   * Load in flight, kept so that the next updateAdverts can cancel it before starting a new one.
   */
  private MarktRequest<?> currentGetMyAdvertsRequest;

  /**
   * Non-null only while the contextual action mode is shown; set in updateActionMode and cleared
   * in onDestroyActionMode.
   */
  private ActionMode actionMode;

  /**
   * Set from each accepted result and reset to null on a new intent or an authentication error.
   */
  private Long userId;

  public MyAdvertsActivity() {
    super(R.layout.my_adverts, R.layout.decorator_main_fixed);

    // Fetched once here; the result handlers read the current user from it to check login and user
    // id.
    this.userManager = PulseFactory.getUserManager();

    setUpIconEnabled(false);

    setLoginRequired(R.string.myAdverts_text_loginRequired);
  }

  @Override
  protected void onContentSet(final Bundle savedInstanceState) {
    super.onContentSet(savedInstanceState);
    setActivityTitle(R.string.myAdverts_title);
    this.advertsListView = (MyAdvertsListView) findViewById(R.id.myAdverts_listView);
    this.advertsListView.setOnSelectionChangedListener(this);
    this.noAdvertsView = findViewById(R.id.myAdverts_label_noAdverts);
    this.advertLoadingIndicator = (LoadingIndicator) findViewById(R.id.myAdverts_advertLoadingIndicator);

    // Reuses the filter fragment saved with the instance state while its panel was open. A fresh
    // fragment is created otherwise.
    this.filterFragment = savedInstanceState == null ? null : (MyAdvertsFilterFragment) getSupportFragmentManager().getFragment(
        savedInstanceState, FRAGMENT_FILTER);

    if (this.filterFragment == null) {
      this.filterFragment = new MyAdvertsFilterFragment();
    }
    // The listener is attached in both cases, to the restored fragment as well as to a new one.
    this.filterFragment.setOnFilterListener(this);
    // Runs after the fragment exists, because the advert id from the intent is written into its
    // keyword filter.
    handleIntentExtras();
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only a fragment that is currently added can be stored; putFragment throws
    // IllegalStateException for one that the manager does not hold.
    if (this.filterFragment != null && this.filterFragment.isAdded()) {
      getSupportFragmentManager().putFragment(outState, FRAGMENT_FILTER, this.filterFragment);
    }
  }

  private final void handleIntentExtras() {
    final IntentExtras intentExtras = getIntentExtras();
    // The advert id becomes the keyword filter; for IntentExtras.EMPTY the id is null.
    this.filterFragment.prefillKeywordsFilter(intentExtras.advertId);
  }

  @Override
  protected void onNewIntent(final Intent intent) {
    super.onNewIntent(intent);
    // Replacing the stored intent makes getIntentExtras read the new extras rather than those of
    // the intent that first started the activity.
    setIntent(intent);
    this.userId = null;
    handleIntentExtras();
  }

  @Override
  protected void onRefreshRequested(final SwipeToRefreshIndicator indicator) {
    super.onRefreshRequested(indicator);
    // Swipe-refresh reports progress through its own indicator and passes false, so the current
    // list stays visible while it reloads.
    updateAdverts(indicator, false);
    getTracker().trackEvent(TrackingEvent.UIEvent.ContentRefreshed);
  }

  @Override
  public void onResumeInternal() {
    super.onResumeInternal();
    // Every resume reloads the list, using the main loading indicator and clearing the views
    // first.
    updateAdverts();
  }

  @Override
  protected boolean onActivityResultInternal(final int requestCode, final int resultCode, final Intent data) {
    switch (requestCode) {
    // REQUEST_CODE_EDIT_ADVERT is used when starting EditAdvertActivity. The list is reloaded
    // whatever the result code.
    case REQUEST_CODE_EDIT_ADVERT:
      // The list is reloaded so that changes made in the editor are shown.
      updateAdverts();

      return true;

    default:
      return super.onActivityResultInternal(requestCode, resultCode, data);
    }
  }

  @Override
  public void onSelectionChanged() {
    updateActionMode();
  }

  @Override
  protected boolean onCreateOptionsMenuInternal(final Menu menu) {
    getMenuInflater().inflate(R.menu.my_adverts, menu);

    return true;
  }

  @Override
  protected boolean onPrepareOptionsMenuInternal(final Menu menu) {
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    final boolean handled;

    switch (item.getItemId()) {
    case R.id.myAdverts_menuItem_filter:
      // The same menu item toggles the panel: a visible panel is popped, otherwise it is added.
      if (this.filterFragment.isVisible()) {
        hideFilterFragment();
      } else {
        // The transaction is put on the named back stack so that the back key or
        // hideFilterFragment can remove the panel again.
        getSupportFragmentManager().beginTransaction().addToBackStack(FRAGMENT_BACK_STACK_FILTER)
        .setCustomAnimations(R.anim.abc_slide_in_top, R.anim.abc_slide_out_bottom)
            .add(R.id.myAdverts_filterFragmentContainer, this.filterFragment, FRAGMENT_FILTER).commit();
      }
      handled = true;
      break;

    default:
      handled = super.onOptionsItemSelected(item);
      break;
    }

    return handled;
  }

  @Override
  public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
    getMenuInflater().inflate(R.menu.myadverts_contextual_action_menu, menu);
    return true;
  }

  @Override
  public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
    // Returns false because menu item visibility is set directly in updateActionMode and nothing
    // changes here.
    return false;
  }

  @Override
  public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
    final boolean handled;
    final List<MyAdvert> selectedAdverts = this.advertsListView.getSelectedAdverts();

    // With nothing selected, no item is handled.
    if (Assert.isEmpty(selectedAdverts)) {
      handled = false;
    } else {
      // Open and Edit are shown only when exactly one advert is selected, so get(0) is that
      // advert.
      if (item.getItemId() == R.id.myAdverts_contextualActionMenu_itemOpen || item.getItemId() == R.id.myAdverts_contextualActionMenu_itemEdit) {
        final MyAdvert myAdvert = selectedAdverts.get(0);
        final String advertId = myAdvert.getAdvertId();
        final String advertSubject = myAdvert.getSubject();

        if (item.getItemId() == R.id.myAdverts_contextualActionMenu_itemOpen) {
          final SearchRequestSource advertRequest = new GetAdvertRequestParams(advertId).setMyAdvert(true);
          AdvertUtils.launchExposeForAdvertRequest(this, advertRequest, advertSubject);
        } else {
          // Selection and mode end before the editor starts; on return, onActivityResultInternal
          // reloads the list.
          this.advertsListView.clearSelections();
          mode.finish();

          final Intent intent = new Intent(this, EditAdvertActivity.class);
          intent.putExtra("EditAdvertActivity_IntentExtras", new EditAdvertActivity.IntentExtras(advertId));
          startActivityForResult(intent, REQUEST_CODE_EDIT_ADVERT);
        }
        handled = true;
      } else {
        final List<String> selectedAdvertIds = new LinkedList<String>();
        for (final MyAdvert selectedAdvert : selectedAdverts) {
          selectedAdvertIds.add(selectedAdvert.getAdvertId());
        }

        // The other menu items map to a bulk action; an id without a matching action yields null
        // and counts as not handled.
        final MyAdvert.Action action = MyAdvert.Action.fromMenuItemIdOrNull(item.getItemId());

        if (action == null) {
          handled = false;
        } else {
          final int advertCount = selectedAdvertIds.size();
          // The count picks the plural form and is also a format argument, e.g. 3 selected adverts
          // give the plural text filled with 3 and the action's passive label.
          final String loadingIndicatorLabel = getResources().getQuantityString(R.plurals.myAdverts_label_loadingAction, advertCount,
              advertCount, action.getPassiveFormLabel());
          // The dialog is the loading listener for the change request and, through
          // MyAdvertsActionResultHandler, for the reload that follows it.
          final LoadingDialog loadingDialog = new LoadingDialog(this, loadingIndicatorLabel).setIgnoreSuccessStateCount(1);
          new ChangeMyAdvertsRequestParams(selectedAdvertIds, action).createRequest()
              .submit(new MyAdvertsActionResultHandler(action, loadingDialog), loadingDialog);
          // Finishing the mode triggers onDestroyActionMode, which clears the selection while the
          // request runs.
          mode.finish();

          handled = true;
        }
      }
    }

    return handled;
  }

  @Override
  public void onDestroyActionMode(final ActionMode mode) {
    // Only the mode this activity is tracking clears the selection; ending any other mode object
    // leaves the state untouched.
    if (this.actionMode == mode) {
      this.advertsListView.clearSelections();
      this.actionMode = null;
    }
  }

  @Override
  public void onFilterChanged() {
    // Closes the panel and reloads with the filter values the fragment now holds.
    hideFilterFragment();
    updateAdverts();
  }

  @Override
  public void onDrawerSlide(final View drawer, final float slide) {
    super.onDrawerSlide(drawer, slide);
    // Any drawer movement closes the filter panel.
    hideFilterFragment();
  }

  private final boolean isActionMode() {
    return this.actionMode != null;
  }

  /**
   * Starts the mode on the first selection and finishes it when the selection empties; otherwise
   * it recomputes the title and the visible menu items.
   */
  private final void updateActionMode() {
    final List<MyAdvert> selectedAdverts = this.advertsListView.getSelectedAdverts();

    if (!isActionMode()) {
      if (selectedAdverts.isEmpty()) {
        return;
      } else {
        // startSupportActionMode calls onCreateActionMode, which inflates the menu that the
        // findItem calls below rely on.
        this.actionMode = startSupportActionMode(this);
      }
    }

    if (selectedAdverts.isEmpty()) {
      this.actionMode.finish();
    } else {
      // Starts from every action and keeps only those every selected advert allows, e.g. {EDIT,
      // PAUSE, DEACTIVATE} and {PAUSE, EXTEND} leave {PAUSE}, so only Pause is shown.
      final EnumSet<MyAdvert.Action> availableActions = EnumSet.allOf(MyAdvert.Action.class);
      for (final MyAdvert selectedMyAdvert : selectedAdverts) {
        final EnumSet<MyAdvert.Action> availableActionsForAdvert = selectedMyAdvert.getAvailableActions();
        availableActions.retainAll(availableActionsForAdvert);
      }

      final int selectedAdvertsCount = selectedAdverts.size();
      this.actionMode.setTitle(getResources().getQuantityString(R.plurals.myAdverts_actionMode_title_advertsMarked, selectedAdvertsCount,
          selectedAdvertsCount));

      // Open needs exactly one advert; Edit also needs EDIT among the shared actions.
      this.actionMode.getMenu().findItem(R.id.myAdverts_contextualActionMenu_itemOpen).setVisible(selectedAdvertsCount == 1);
      this.actionMode.getMenu().findItem(R.id.myAdverts_contextualActionMenu_itemEdit)
          .setVisible(selectedAdvertsCount == 1 && availableActions.contains(MyAdvert.Action.EDIT));

      // Each action constant must map to a menu item here; a constant without a case reaches the
      // default branch and throws on the next selection change.
      for (final MyAdvert.Action action : MyAdvert.Action.values()) {
        switch (action) {
        case DEACTIVATE:
          this.actionMode.getMenu().findItem(R.id.myAdverts_contextualActionMenu_itemDeactivate).setVisible(availableActions.contains(action));
          break;
        case EXTEND:
          this.actionMode.getMenu().findItem(R.id.myAdverts_contextualActionMenu_itemExtend).setVisible(availableActions.contains(action));
          break;
        case PAUSE:
          this.actionMode.getMenu().findItem(R.id.myAdverts_contextualActionMenu_itemPause).setVisible(availableActions.contains(action));
          break;
        case REACTIVATE:
          this.actionMode.getMenu().findItem(R.id.myAdverts_contextualActionMenu_itemReactivate).setVisible(availableActions.contains(action));
          break;
        case EDIT:
          // handled above
          break;

        default:
          throw new IllegalStateException("Unknown action: " + action + ".");
        }
      }
    }
  }

  private final void startLoginActivity() {
    LoginActivity.startForResultWithIntroText(this, R.string.myAdverts_text_loginRequired, R.string.myAdverts_title);
  }

  private final void updateAdverts() {
    // The plain reload uses the main loading indicator and hides the current content while
    // loading.
    updateAdverts(new MyAdvertsResultHandler(this), this.advertLoadingIndicator, true);
  }

  private final void updateAdverts(final OnLoadingStateChangeListener loadingIndicator, final boolean hideViewsWhileLoading) {
    updateAdverts(new MyAdvertsResultHandler(this), loadingIndicator, hideViewsWhileLoading);
  }

  private final void updateAdverts(final RequestResultHandler<GetMyAdvertsRequest.MyAdvertsResult> resultHandler,
      final OnLoadingStateChangeListener loadingIndicator, final boolean hideViewsWhileLoading) {
    // When asked, clears the empty view, list, subtitle and filter panel so that stale content is
    // not shown during the load.
    if (hideViewsWhileLoading) {
      hideViewsWhileLoading();
    }

    // Cancels the earlier load so that only the latest request is kept in
    // currentGetMyAdvertsRequest.
    if (this.currentGetMyAdvertsRequest != null) {
      this.currentGetMyAdvertsRequest.cancel();
    }

    // Filters are read at submit time; a null status means no status filter, as the result handler
    // treats it.
    final String keywordsFilter = this.filterFragment.getKeywordsFilter();
    final MyAdvert.Status statusFilter = this.filterFragment.getStatusFilter();

    final MarktRequest<GetMyAdvertsRequest.MyAdvertsResult> request = new GetMyAdvertsRequestParams().setKeywordFilter(keywordsFilter)
        .setStatusFilter(statusFilter).createRequest();
    // Stored before submitting, so the next call can cancel this request.
    this.currentGetMyAdvertsRequest = request;
    request.submit(resultHandler, loadingIndicator);
  }

  private final void hideViewsWhileLoading() {
    setEmptyViewShown(false);
    this.advertsListView.setAdverts(Collections.<MyAdvert> emptyList());
    setActivitySubtitle(null);
    hideFilterFragment();
  }

  private void setEmptyViewShown(final boolean shown) {
    this.noAdvertsView.setVisibility(shown ? View.VISIBLE : View.GONE);
  }

  private final void hideFilterFragment() {
    try {
      if (this.filterFragment.isVisible()) {
        // popBackStackImmediate throws IllegalStateException once the state has been saved; that
        // exception is ignored and the panel is left as it is.
        getSupportFragmentManager().popBackStackImmediate(FRAGMENT_BACK_STACK_FILTER, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      }
    } catch (final IllegalStateException e) {
      // ignored
    }
  }

  private final void showLoginFailedToast() {
    Toast.makeText(this, getString(R.string.login_failed), Toast.LENGTH_LONG).show();
  }

  private final void showUnsuccessfullActionsDialog(final MyAdvert.Action action, final List<ChangeMyAdvertResult> unsuccessfullAdverts) {
    // The dialog appears only when at least one advert failed the action.
    if (!Assert.isEmpty(unsuccessfullAdverts)) {
      try {
        new MyAdvertsUnsuccessfullActionsDialog(this, action, unsuccessfullAdverts).show();
      } catch (final WindowManager.BadTokenException e) {
        // The dialog can no longer be shown; ignore.
      }
    }
  }

  /**
   * Falls back to IntentExtras.EMPTY when there is no bundle or no entry under INTENT_EXTRAS, so
   * callers never get null.
   */
  private final IntentExtras getIntentExtras() {
    final Bundle extrasBundle = getIntent().getExtras();
    IntentExtras intentExtras;
    if (extrasBundle == null) {
      intentExtras = IntentExtras.EMPTY;
    } else {
      intentExtras = (IntentExtras) extrasBundle.getSerializable(INTENT_EXTRAS);
      if (intentExtras == null) {
        intentExtras = IntentExtras.EMPTY;
      }
    }
    return intentExtras;
  }

  private final void handleAuthenticationError() {
    // Tells the user that login failed, opens the login screen and forgets the user id of the last
    // result.
    showLoginFailedToast();
    startLoginActivity();
    this.userId = null;
  }

  /**
   * Serializable carrier for an optional advert id, put into the intent under INTENT_EXTRAS and
   * used to prefill the keyword filter.
   */
  public static final class IntentExtras implements Serializable {

    private static final long serialVersionUID = 6668714858833799098L;

    /**
     * Stands for "no extras"; its advert id is null.
     */
    private static final IntentExtras EMPTY = new IntentExtras((String) null);

    private final String advertId;

    public IntentExtras(final Advert advert) {
      // A null advert gives a null advert id.
      this.advertId = advert == null ? null : advert.getAdvertId();
    }

    public IntentExtras(final String advertId) {
      this.advertId = advertId;
    }

  }

  private final class MyAdvertsResultHandler extends DefaultRequestResultHandler<GetMyAdvertsRequest.MyAdvertsResult> {

    private MyAdvertsResultHandler(final Activity currentActivity) {
      super(currentActivity, new DefaultRequestResultHandler.DefaultHandlingOptions().setOnRetryCancelFinishActivity(true));
    }

    @Override
    public void handleResult(final GetMyAdvertsRequest.MyAdvertsResult result) {
      // A user who is no longer logged in is sent to the login screen and the result is not shown.
      if (!MyAdvertsActivity.this.userManager.getUser().isLoggedIn()) {
        startLoginActivity();
      } else {
        // When the result belongs to a user id other than the logged-in one, it is dropped and a
        // fresh load starts.
        if (MyAdvertsActivity.this.userManager.getUser().getLoginUserId() != result.getUserId().longValue()) {
          updateAdverts();
        } else {
          MyAdvertsActivity.this.userId = result.getUserId();
          final int totalResultsCount = result.getTotalResultsCount();
          final String keywordFilter = result.getRequestParams().getKeywordFilter();
          final MyAdvert.Status statusFilter = result.getRequestParams().getStatusFilter();
          final boolean isSingleResult = totalResultsCount == 1;
          final boolean hasKeywordFilter = Assert.isNotEmpty(keywordFilter);
          final boolean hasStatusFilter = statusFilter != null;

          final String filter;
          // Picks the subtitle text for the filters in use, e.g. keyword "bike" with a status
          // gives the keyword-and-status string with both filled in.
          if (hasKeywordFilter && hasStatusFilter) {
            filter = getString(R.string.myAdverts_label_filter_keywordAndStatus, keywordFilter, statusFilter.getLabel());
          } else if (hasKeywordFilter) {
            filter = getString(R.string.myAdverts_label_filter_keyword, keywordFilter);
          } else if (hasStatusFilter) {
            filter = getString(R.string.myAdverts_label_filter_status, statusFilter.getLabel());
          } else {
            filter = getString(R.string.myAdverts_label_filter_allAdverts);
          }

          // A total of exactly 1 uses the singular string; any other total, including 0, uses the
          // string that takes the count.
          if (isSingleResult) {
            setActivitySubtitle(getString(R.string.myAdverts_label_1advert_for_filter, filter));
          } else {
            setActivitySubtitle(getString(R.string.myAdverts_label_xadverts_for_filter, totalResultsCount, filter));
          }

          MyAdvertsActivity.this.advertsListView.setAdverts(result.getAdverts());

          // The "no adverts" view appears only when the list is empty and no filter is set; an
          // empty filtered list shows just the subtitle.
          setEmptyViewShown(Assert.isEmpty(result.getAdverts()) && !hasKeywordFilter && !hasStatusFilter);
        }
      }
    }

    @Override
    protected final boolean handleAuthenticationErrorInternal(final WebserviceFault fault) {
      super.handleAuthenticationErrorInternal(fault);

      // After the superclass handling, the activity shows the login failure and opens the login
      // screen.
      MyAdvertsActivity.this.handleAuthenticationError();

      return false;
    }

  }

  /**
   * Handles the outcome of a bulk action: it counts the results, reloads the list and reports
   * success and failure once the reload arrives.
   */
  private final class MyAdvertsActionResultHandler extends DefaultRequestResultHandler<List<ChangeMyAdvertResult>> {

    private final MyAdvert.Action action;

    private final LoadingDialog loadingDialog;

    private MyAdvertsActionResultHandler(final MyAdvert.Action action, final LoadingDialog loadingDialog) {
      super(MyAdvertsActivity.this, new DefaultRequestResultHandler.DefaultHandlingOptions().setOnRetryCancelFinishActivity(true));
      this.action = action;
      this.loadingDialog = loadingDialog;
    }

    @Override
    public void handleResult(final List<ChangeMyAdvertResult> results) {
      // Sorts the per-advert results, e.g. 3 results with 2 SUCCESS give successCount 2 and one
      // entry for the failure dialog.
      int successCountAkkumulator = 0;
      final List<ChangeMyAdvertResult> unsuccessfullAdverts = new ArrayList<ChangeMyAdvertResult>(results.size());
      for (final ChangeMyAdvertResult result : results) {
        if (result.getStatus() == ChangeMyAdvertResult.Status.SUCCESS) {
          successCountAkkumulator++;
        } else {
          unsuccessfullAdverts.add(result);
        }
      }
      // The accumulator changes inside the loop and cannot be captured by the inner class below,
      // so this final copy is used instead.
      final int successCount = successCountAkkumulator;

      // Reloads with the same loading dialog and keeps the current list visible; the toast and the
      // failure dialog wait until the fresh list arrives.
      updateAdverts(new DefaultRequestResultHandler<GetMyAdvertsRequest.MyAdvertsResult>(MyAdvertsActivity.this) {

        @Override
        public void handleResult(final GetMyAdvertsRequest.MyAdvertsResult result) {
          // The toast appears only if at least one advert succeeded; it uses the application
          // context and so does not depend on this activity.
          if (successCount >= 1) {
            final String toastText = getResources().getQuantityString(R.plurals.myAdverts_toast_successfullAction, successCount, successCount,
                MyAdvertsActionResultHandler.this.action.getPassiveFormLabel());
            Toast.makeText(Application.getContext(), toastText, Toast.LENGTH_LONG).show();
          }

          showUnsuccessfullActionsDialog(MyAdvertsActionResultHandler.this.action, unsuccessfullAdverts);

          // Hands the reloaded list to a new MyAdvertsResultHandler, so the login check, subtitle
          // and empty view follow the same rules as a normal load.
          new MyAdvertsResultHandler(MyAdvertsActivity.this).handleResult(result);
        }

        @Override
        protected final boolean handleAuthenticationErrorInternal(final WebserviceFault fault) {
          super.handleAuthenticationErrorInternal(fault);

          MyAdvertsActivity.this.handleAuthenticationError();

          return false;
        }

      }, this.loadingDialog, false);
    }

    @Override
    protected final boolean handleAuthenticationErrorInternal(final WebserviceFault fault) {
      super.handleAuthenticationErrorInternal(fault);

      MyAdvertsActivity.this.handleAuthenticationError();

      return false;
    }

  }

}
