/*
 * Shows the signed-in user's mailbox threads in a list, filtered by choices from a filter fragment
 * plus an optional advert id taken from the launching intent. While resumed, the activity
 * registers with the mailbox manager for the current filter. Results, loading states, exceptions
 * and faults come back through the handler callbacks, and results or errors for a filter that no
 * longer applies are dropped. Selecting threads opens an action mode whose menu shows only the
 * actions every selected thread allows. Confirmed actions and trash clearing go out as webservice
 * requests, and on success the list is fetched again from offset 0 through the same loading
 * dialog.
 */
package de.calrovan.android.classifieds.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.mailbox.MailboxFilterParams;
import de.calrovan.android.classifieds.mailbox.MailboxManager;
import de.calrovan.android.classifieds.mailbox.MailboxUpdateHandler;
import de.calrovan.android.classifieds.model.MailboxResult;
import de.calrovan.android.classifieds.model.MailboxThreadAction;
import de.calrovan.android.classifieds.model.MailboxThreadResult;
import de.calrovan.android.classifieds.model.MailboxThreadState;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.tracking.TrackingEvent;
import de.calrovan.android.classifieds.ui.fragment.MailboxThreadsFilterFragment;
import de.calrovan.android.classifieds.ui.fragment.MyAdvertsFilterFragment;
import de.calrovan.android.classifieds.ui.recyclerview.DividerItemDecoration;
import de.calrovan.android.classifieds.ui.swiperefresh.SwipeToRefreshIndicator;
import de.calrovan.android.classifieds.ui.widget.BlockAndReportDialog;
import de.calrovan.android.classifieds.ui.widget.LoadingDialog;
import de.calrovan.android.classifieds.ui.widget.MailboxThreadsAdapter;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.DialogUtils;
import de.calrovan.android.classifieds.utils.Retryable;
import de.calrovan.android.classifieds.webservice.ClearMailboxTrashRequest;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.ExecuteMailboxThreadActionRequest;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;

public class MailboxActivity extends MarktActivity implements MailboxUpdateHandler, MyAdvertsFilterFragment.OnFilterListener,
		ActionMode.Callback, MailboxThreadsAdapter.OnItemActionListener {

	/**
	 * Serializable carrier for the optional advert restriction, put into the launching intent
	 * under INTENT_EXTRAS; a null advertFilter means threads for all adverts.
	 */
	public static class IntentExtras implements Serializable {
		private static final long serialVersionUID = 5963375396686133569L;

		/**
		 * Returned by getIntentExtras when the intent has no usable extra, so getFilterParams then
		 * sets a null advert id.
		 */
		private final static IntentExtras EMPTY = new IntentExtras();

		private final String advertFilter;

		public IntentExtras() {
			this.advertFilter = null;
		}

		public IntentExtras(String advert) {
			this.advertFilter = advert;
		}
	}

	public final static String INTENT_EXTRAS = "MailboxActivity_IntentExtras";

	private final static String FRAGMENT_FILTER = "Mailbox_Threads_Fragment_Filter";
	/**
	 * Name of the back stack entry that adds the filter panel; popping it with
	 * POP_BACK_STACK_INCLUSIVE removes the panel again.
	 */
	private final static String FRAGMENT_BACK_STACK_FILTER = "Mailbox_Threads_Fragment_BackStack_Filter";

	private final MailboxManager mailboxManager = PulseFactory.getMailboxManager();
	private final UserManager userManager = PulseFactory.getUserManager();

	/**
	 * Created anew in every onContentSet, it holds the user's filter choices and is the base of
	 * getFilterParams, even while it is not attached.
	 */
	private MailboxThreadsFilterFragment filterFragment;

	private MailboxThreadsAdapter listAdapter;

	/**
	 * Non-null only while the selection action mode is shown; set in updateActionMode and cleared
	 * in onDestroyActionMode.
	 */
	private ActionMode actionMode;

	public MailboxActivity() {
		super(R.layout.mailbox, R.layout.decorator_main_fixed);

		setLoginRequired(R.string.mailbox_loginRequired);
	}

	@Override
	protected void onContentSet(Bundle savedInstanceState) {
		super.onContentSet(savedInstanceState);

		setActivityTitle(R.string.mailboxActivity_title);

		final View emptyView = findViewById(R.id.mailbox_threads_emptyView);
		listAdapter = new MailboxThreadsAdapter(this, emptyView);

		final RecyclerView listView = (RecyclerView) findViewById(R.id.mailbox_threads_list);
		listView.setLayoutManager(new LinearLayoutManager(this));
		listView.addItemDecoration(new DividerItemDecoration(this, 1));
		listView.setAdapter(listAdapter);
		listView.setHasFixedSize(true);

		// A filter panel open before recreation comes back without listener and choices, so it is
		// closed. The new fragment takes the choices from the saved state; its arguments may be null.
		if (savedInstanceState != null) {
			getSupportFragmentManager().popBackStack(FRAGMENT_BACK_STACK_FILTER, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		filterFragment = new MailboxThreadsFilterFragment();
		filterFragment.setArguments(savedInstanceState);
		filterFragment.setOnFilterListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Writes the filter choices into the bundle that the next onContentSet passes to the new
		// fragment as its arguments.
		filterFragment.saveArguments(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// unregister mailbox update handler, so we don't get mailbox-updates
		// while not visible
		mailboxManager.unregisterUpdateHandler(this);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		// Updates registered for the old intent's filter stop here; setIntent is needed because
		// getIntentExtras reads getIntent(), so without it the old advert id would stay in force.
		mailboxManager.unregisterUpdateHandler(this);
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	protected void onRefreshRequested(SwipeToRefreshIndicator refreshIndicator) {
		super.onRefreshRequested(refreshIndicator);
		// A pull-to-refresh always reloads from offset 0 with the current filter, and the
		// indicator is handed the loading state of that fetch.
		mailboxManager.fetchMailboxThreads(getFilterParams(), 0, refreshIndicator);
		getTracker().trackEvent(TrackingEvent.UIEvent.ContentRefreshed);
	}

	@Override
	public void onResumeInternal() {
		super.onResumeInternal();

		updateUI();
	}

	/**
	 * Builds the title from the thread state label and the subtitle from the message state label,
	 * adding the advert id when one is set. It then makes sure the adapter shows the current
	 * filter and registers for updates under it; it runs on each resume and after each filter
	 * change.
	 */
	private final void updateUI() {
		final MailboxFilterParams filterParams = getFilterParams();

		final String activityTitle = filterParams.getThreadState()
				.getLabel();

		final String activitySubtitle;
		if (Assert.isEmpty(filterParams.getAdvertId())) {
			activitySubtitle = filterParams.getMessageState()
					.getLabel();
		} else {
			activitySubtitle = getString(R.string.mailboxActivity_subtitle_for_filter_with_advert, filterParams.getMessageState()
					.getLabel(), filterParams.getAdvertId());
		}
		setActivityTitle(activityTitle, activitySubtitle);

		// When the adapter was filled for other filter params, its selections and threads are
		// dropped so that threads from the old filter never stay visible or selected under the new
		// one.
		if (!listAdapter.hasFilterParams(filterParams)) {
			listAdapter.clearSelections();
			listAdapter.reset(filterParams);
		}

		mailboxManager.registerUpdateHandler(this, filterParams);
	}

	@Override
	public void handleUpdate(MailboxResult result, MailboxFilterParams filterParams, int offset) {
		// Selection is read before the update so that, if the adapter's list is replaced, the same
		// threads can be marked selected again and the action mode refreshed.
		final List<MailboxThreadResult> selectedThreads = listAdapter.getSelectedThreads();

		final MailboxThreadsAdapter.UpdateResult updateResult = listAdapter.updateIfMatch(result, filterParams, offset);
		if (updateResult == MailboxThreadsAdapter.UpdateResult.REPLACED) {
			if (!selectedThreads.isEmpty()) {
				listAdapter.setSelectedThreads(selectedThreads);
			}

			updateActionMode();
		}

		// Invalidated on every update because the clear-trash item depends on the current thread
		// count.
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onLoadingStateChanged(final OnLoadingStateChangeListener.LoadingState loadingState,
			final MailboxFilterParams filterParams) {
		listAdapter.onLoadingStateChanged(loadingState, filterParams);
	}

	@Override
	public void handleException(Exception exception, MailboxFilterParams filterParams, Retryable retryable) {
		// An error raised for a filter other than the current one is ignored, so a stale request
		// does not show an error dialog.
		if (!filterParams.equals(getFilterParams()))
			return;

		getRequestErrorHandler().handleException(exception, retryable);
	}

	@Override
	public void handleFault(WebserviceFault fault, MailboxFilterParams filterParams) {
		if (!filterParams.equals(getFilterParams()))
			return;

		getRequestErrorHandler().handleError(fault);
	}

	/**
	 * A fresh handler is built per call and used only for its error handling; cancelling a retry
	 * leaves the activity open, and the empty handleResult is never needed here.
	 */
	private final DefaultRequestResultHandler<Void> getRequestErrorHandler() {
		return new DefaultRequestResultHandler<Void>(this,
				new DefaultRequestResultHandler.DefaultHandlingOptions().setOnRetryCancelFinishActivity(false)) {
			@Override
			public void handleResult(Void result) {
			}
		};
	}

	@Override
	public void onSelectionChanged() {
		updateActionMode();
	}

	@Override
	public void onItemClicked(MailboxThreadResult mailboxThread) {
		launchThread(mailboxThread);
	}

	private void launchThread(MailboxThreadResult threadResult) {
		final Intent intent = new Intent(this, MailboxThreadDetailsActivity.class);
		intent.putExtra("MailboxThreadDetailsActivity_IntentExtras",
				new MailboxThreadDetailsActivity.IntentExtras(threadResult.getThreadInstance()));
		startActivity(intent);
	}

	@Override
	protected boolean onCreateOptionsMenuInternal(Menu menu) {
		getMenuInflater().inflate(R.menu.mailboxactivity_menu, menu);
		return true;
	}

	@Override
	protected boolean onPrepareOptionsMenuInternal(Menu menu) {
		final MenuItem clearTrash = menu.findItem(R.id.mailboxActivity_menuItem_clearTrash);
		// Clear trash is offered only in the trashed view and only when at least one thread is
		// loaded; with an empty trash the item stays hidden.
		clearTrash.setVisible(filterFragment.getFilterParams()
				.getThreadState() == MailboxThreadState.TRASHED && listAdapter.getThreadCount() > 0);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		final int itemId = item.getItemId();
		switch (itemId) {
		case R.id.mailboxActivity_menuItem_filter:
			// The filter item toggles the panel: a visible panel is popped, otherwise it is added
			// on the back stack so the back key also closes it.
			if (filterFragment.isVisible()) {
				getSupportFragmentManager().popBackStack(FRAGMENT_BACK_STACK_FILTER, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				break;
			}

			getSupportFragmentManager().beginTransaction().addToBackStack(FRAGMENT_BACK_STACK_FILTER)
					.setCustomAnimations(R.anim.abc_slide_in_top, R.anim.abc_slide_out_bottom).add(R.id.mailbox_threads_filterFragmentContainer, filterFragment, FRAGMENT_FILTER).commit();
			break;
		case R.id.mailboxActivity_menuItem_manageBlockedMailboxes:
			startActivity(new Intent(this, MailboxManageBlocksActivity.class));
			break;
		case R.id.mailboxActivity_menuItem_clearTrash:
			showClearTrashIntermediateDialog();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	private void showClearTrashIntermediateDialog() {
		final DialogInterface.OnClickListener onConfirmActionListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				clearMailboxTrash();
			}
		};
		DialogUtils.showConfirmationDialog(this, getString(R.string.mailboxActivity_action_clearTrash_confirmation),
				onConfirmActionListener);
	}

	private void clearMailboxTrash() {
		final LoadingDialog loadingDialog = new LoadingDialog(this, getString(R.string.mailboxActivity_action_loading,
				getString(R.string.mailbox_action_activeForm_clearTrash)));
		// The same dialog goes first to the clear request and then, in handleResult, to the
		// refetch, so it spans both requests.
		loadingDialog.setIgnoreSuccessStateCount(1);

		final ClearMailboxTrashRequest request = new ClearMailboxTrashRequest();
		request.submit(new DefaultRequestResultHandler<Void>(this) {

			@Override
			public void handleResult(Void result) {
				getTracker().trackEvent(TrackingEvent.MailboxEvent.ClearTrash);

				final String message = getResources().getString(R.string.mailbox_action_passiveForm_clearTrash);
				Toast.makeText(MailboxActivity.this, message, Toast.LENGTH_SHORT)
						.show();
				// The list is reloaded from offset 0 with the current filter so the emptied trash
				// shows at once.
				mailboxManager.fetchMailboxThreads(getFilterParams(), 0, loadingDialog);
			}
		}, loadingDialog);
	}

	@Override
	public void onFilterChanged() {
		// A changed filter closes an open panel, and updateUI then applies the new params to
		// titles, adapter and update registration.
		if (filterFragment.isVisible()) {
			getSupportFragmentManager().popBackStack(FRAGMENT_BACK_STACK_FILTER, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		updateUI();
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
		super.onDrawerSlide(drawerView, slideOffset);

		// Opening the navigation drawer closes the filter panel so the two do not overlap.
		if (filterFragment.isVisible()) {
			getSupportFragmentManager().popBackStack(FRAGMENT_BACK_STACK_FILTER, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.mailboxactivity_actionmode_menu, menu);

		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false says the menu was not changed here; item visibility is set directly in
		// updateActionMode instead.
		return false;
	}

	/**
	 * Starts the action mode when the first thread is selected and finishes it when the selection
	 * becomes empty. The visible actions are the intersection of every selected thread's available
	 * actions: if thread A allows TRASH and MARK_READ and thread B allows TRASH and MARK_UNREAD,
	 * only trash is shown. BLOCK also needs exactly one selected thread.
	 */
	private final void updateActionMode() {
		final List<MailboxThreadResult> selectedThreads = listAdapter.getSelectedThreads();
		if (actionMode == null) {
			if (selectedThreads.isEmpty()) {
				return;
			}

			actionMode = startSupportActionMode(this);
		}

		if (selectedThreads.isEmpty()) {
			// Finishing the mode leads to onDestroyActionMode, which clears the selection and
			// resets actionMode to null.
			actionMode.finish();
		} else {
			final EnumSet<MailboxThreadAction> availableActions = EnumSet.allOf(MailboxThreadAction.class);
			for (final MailboxThreadResult selectedThread : selectedThreads) {
				final EnumSet<MailboxThreadAction> availableActionsForThread = selectedThread.getThreadInstance()
						.getAvailableActions();
				availableActions.retainAll(availableActionsForThread);
			}

			final int selectedThreadsCount = selectedThreads.size();
			actionMode.setTitle(getResources().getQuantityString(R.plurals.mailboxActivity_actionMode_title,
					selectedThreadsCount, selectedThreadsCount));

			for (final MailboxThreadAction action : MailboxThreadAction.values()) {
				final boolean actionAvailable = availableActions.contains(action);
				switch (action) {
				case TRASH:
					actionMode.getMenu().findItem(R.id.mailboxActivity_actionMode_item_trash)
							.setVisible(actionAvailable);
					break;
				case UNTRASH:
					actionMode.getMenu().findItem(R.id.mailboxActivity_actionMode_item_untrash)
							.setVisible(actionAvailable);
					break;
				case DELETE:
					actionMode.getMenu().findItem(R.id.mailboxActivity_actionMode_item_delete)
							.setVisible(actionAvailable);
					break;
				case MARK_READ:
					actionMode.getMenu().findItem(R.id.mailboxActivity_actionMode_item_markRead)
							.setVisible(actionAvailable);
					break;
				case MARK_UNREAD:
					actionMode.getMenu().findItem(R.id.mailboxActivity_actionMode_item_markUnread)
							.setVisible(actionAvailable);
					break;
				// REPORT has no menu item of its own; it is only sent together with BLOCK from the
				// block dialog.
				case REPORT:
					break;
				case BLOCK:
					actionMode.getMenu().findItem(R.id.mailboxActivity_actionMode_item_block)
							.setVisible(selectedThreadsCount == 1 && actionAvailable);
					break;
				default:
					// Any enum constant not handled above fails here instead of leaving its menu
					// item in an undefined state.
					throw new IllegalStateException("Unknown action: " + action + ".");
				}
			}
		}
	}

	/**
	 * Collects the selected thread ids and maps the tapped item to an action. DELETE and BLOCK
	 * first ask for confirmation, the others run at once. The mode is finished right away, which
	 * clears the selection, so the ids are copied beforehand for the pending dialogs. Unknown
	 * items return false.
	 */
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean handled = false;

		final List<MailboxThreadResult> selectedThreads = listAdapter.getSelectedThreads();
		if (!selectedThreads.isEmpty()) {
			final List<Long> selectedThreadIds = new LinkedList<Long>();
			MailboxThreadResult selectedThreadResult = null;
			for (final MailboxThreadResult selectedThread : selectedThreads) {
				// Ends as the last selected thread; BLOCK uses it, and that item is only visible
				// when exactly one thread is selected.
				selectedThreadResult = selectedThread;
				selectedThreadIds.add(selectedThread.getThreadInstance()
						.getThreadId());
			}

			if (!selectedThreadIds.isEmpty()) {
				final MailboxThreadAction action = actionfromMenuItemIdOrNull(item.getItemId());
				if (action != null) {
					if (action == MailboxThreadAction.DELETE) {
						showDeleteIntermediateDialog(selectedThreadIds);
					} else if (action == MailboxThreadAction.BLOCK){
						showBlockIntermediateDialog(selectedThreadResult);
					} else {
						performAction(selectedThreadIds, action);
					}

					mode.finish();
					handled = true;
				}
			}
		}
		return handled;
	}

	private void showDeleteIntermediateDialog(final List<Long> selectedThreadIds) {
		final DialogInterface.OnClickListener onConfirmActionListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				performAction(selectedThreadIds, MailboxThreadAction.DELETE);
			}
		};
		DialogUtils.showConfirmationDialog(this, getString(R.string.mailboxActivity_action_delete_confirmation),
				onConfirmActionListener);
	}

	private void showBlockIntermediateDialog(final MailboxThreadResult selectedThreadResult) {
        BlockAndReportDialog.OnConfirmedListener onConfirmListener = new BlockAndReportDialog.OnConfirmedListener() {
            @Override
            public void onConfirmed(boolean wantsToReportAlso) {
                // Block acts on a single thread; with reporting chosen, both actions go in one
                // request, BLOCK first so it is the main action for the dialog text and toast.
                List<Long> threadId = Collections.singletonList(selectedThreadResult.getThreadInstance().getThreadId());
				if (wantsToReportAlso) {
					performAction(threadId, MailboxThreadAction.BLOCK, MailboxThreadAction.REPORT);
				} else {
					performAction(threadId, MailboxThreadAction.BLOCK);
				}
            }
        };
        new BlockAndReportDialog(this, selectedThreadResult.getThreadInstance(), onConfirmListener);
	}

	/**
	 * The first action decides the loading dialog text and the success toast, so actions must hold
	 * at least one element. Every action is tracked separately on success, then the list is
	 * reloaded from offset 0 through the same loading dialog.
	 */
	private void performAction(final List<Long> selectedThreadIds, final MailboxThreadAction... actions) {
		final MailboxThreadAction mainAction = actions[0];
		final LoadingDialog loadingDialog = DialogUtils.getMailboxActivityLoadingDialog(this, mainAction, Integer.valueOf(1));

		final ExecuteMailboxThreadActionRequest request = new ExecuteMailboxThreadActionRequest(selectedThreadIds, actions);

		request.submit(new DefaultRequestResultHandler<Void>(this) {

			@Override
			public void handleResult(Void result) {
				for (final MailboxThreadAction action : actions) {
					getTracker().trackEvent(TrackingEvent.MailboxEvent.ThreadAction, action.getEventLabel());
				}

				showInfoToast(selectedThreadIds.size(), mainAction);
				mailboxManager.fetchMailboxThreads(getFilterParams(), 0, loadingDialog);
			}
		}, loadingDialog);

	}

	private final void showInfoToast(int size, MailboxThreadAction action) {
		showInfoToast(size, action.getPassiveFormLabel());
	}

	/**
	 * The plural form is picked by size; for three trashed threads the message uses the form for
	 * 3, filled with the count and the action's passive label.
	 */
	private final void showInfoToast(int size, final String actionLabel) {
		final String message = getResources().getQuantityString(R.plurals.mailboxActivity_action_success,
				size, size, actionLabel);

		Toast.makeText(this, message, Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Only the tracked mode clears selections, so finishing a different mode leaves the
		// current selection alone.
		if (actionMode == mode) {
			listAdapter.clearSelections();
			actionMode = null;
		}
	}

	private final MailboxFilterParams getFilterParams() {
		// Rebuilt on every call from the fragment's choices and the current intent's advert id,
		// which is null when no advert restriction was passed.
		return filterFragment.getFilterParams().setAdvertId(getIntentExtras().advertFilter);
	}

	private final IntentExtras getIntentExtras() {
		final Object intentExtras = getIntent().getSerializableExtra(INTENT_EXTRAS);
		// A missing extra, or one of another type, is treated as no advert restriction.
		if (intentExtras == null || !(intentExtras instanceof IntentExtras)) {
			return IntentExtras.EMPTY;
		}

		return (IntentExtras) intentExtras;
	}

	/**
	 * Maps action-mode menu ids to actions; REPORT has no item, and any other id yields null so
	 * onActionItemClicked leaves it unhandled.
	 */
	private final static MailboxThreadAction actionfromMenuItemIdOrNull(int menuItemId) {
		final MailboxThreadAction action;
		switch (menuItemId) {
		case R.id.mailboxActivity_actionMode_item_trash:
			action = MailboxThreadAction.TRASH;
			break;
		case R.id.mailboxActivity_actionMode_item_untrash:
			action = MailboxThreadAction.UNTRASH;
			break;
		case R.id.mailboxActivity_actionMode_item_delete:
			action = MailboxThreadAction.DELETE;
			break;
		case R.id.mailboxActivity_actionMode_item_markRead:
			action = MailboxThreadAction.MARK_READ;
			break;
		case R.id.mailboxActivity_actionMode_item_markUnread:
			action = MailboxThreadAction.MARK_UNREAD;
			break;
		case R.id.mailboxActivity_actionMode_item_block:
			action = MailboxThreadAction.BLOCK;
			break;
		default:
			action = null;
			break;
		}
		return action;
	}
}
