/*
 * Shows the signed-in user's blocked mailboxes in a multiple-choice list and lets the user unblock
 * them, or open one sender's profile, from a contextual action mode. Taps and long presses both
 * end in updateActionMode, which starts the mode when the first row becomes checked, counts
 * checked rows to set its title and menu items, and finishes it when none remain. Reloading on
 * resume or pull-to-refresh first clears the checks and ends the mode, so a selection made before
 * the reload is dropped. The actionMode field is set when the mode starts and cleared in
 * onDestroyActionMode only for the matching instance.
 */
package de.calrovan.android.classifieds.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.BlockedMailbox;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.tracking.TrackingEvent;
import de.calrovan.android.classifieds.ui.swiperefresh.SwipeToRefreshIndicator;
import de.calrovan.android.classifieds.ui.widget.LoadingDialog;
import de.calrovan.android.classifieds.ui.widget.LoadingIndicator;
import de.calrovan.android.classifieds.ui.widget.MailboxManageBlocksListAdapter;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.UnblockMailboxesRequest;

import java.util.ArrayList;
import java.util.List;

public class MailboxManageBlocksActivity extends MarktActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActionMode.Callback {


	private final UserManager userManager = PulseFactory.getUserManager();

	private ListView blocksList;
	private MailboxManageBlocksListAdapter blocksListAdapter;
	/**
	 * The contextual mode currently shown, or null when there is none; updateActionMode starts it
	 * and onDestroyActionMode clears it.
	 */
	private ActionMode actionMode;


	public MailboxManageBlocksActivity() {
		super(R.layout.mailbox_manage_blocks, R.layout.decorator_main_fixed);
		setUpIconEnabled(true);
		setLoginRequired(R.string.mailbox_loginRequired);
	}


	@Override
	protected void onContentSet(Bundle savedInstanceState) {
		super.onContentSet(savedInstanceState);
		setActivityTitle(R.string.mailbox_manageBlocks_title);

		blocksList = (ListView) findViewById(R.id.mailbox_manageBlocks_list);
		// Multiple-choice mode makes a plain tap toggle the row's check, so onItemClick only has
		// to bring the action mode in line with the new state.
		blocksList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		blocksList.setOnItemClickListener(this);
		blocksList.setOnItemLongClickListener(this);

		TextView emptyText = (TextView) findViewById(R.id.mailbox_manageBlocks_emptyText);
		LoadingIndicator loadingIndicator = (LoadingIndicator) findViewById(R.id.mailbox_manageBlocks_loadingIndicator);
		this.blocksListAdapter = new MailboxManageBlocksListAdapter(this, emptyText, loadingIndicator, getSwipeToRefreshIndicator());
		blocksList.setAdapter(blocksListAdapter);
	}


	@Override
	protected void onRefreshRequested(SwipeToRefreshIndicator swipeRefreshProgressIndicator) {
		super.onRefreshRequested(swipeRefreshProgressIndicator);
		loadInitially();
		getTracker().trackEvent(TrackingEvent.UIEvent.ContentRefreshed);
	}


	@Override
	public void onResumeInternal() {
		super.onResumeInternal();
		loadInitially();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}


	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}


	/**
	 * Loads the user's blocked mailboxes initially.
	 */
	private final void loadInitially() {
		// The checks are cleared before the mode is finished, so the adapter reload below never
		// starts with rows still marked.
		uncheckAllItems();
		if (actionMode != null) {
			actionMode.finish();
		}
		blocksListAdapter.loadInitially();
	}


	private final void uncheckAllItems() {
		blocksList.clearChoices();
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		updateActionMode();
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning true consumes the long press so the list does not also handle it as a tap; the
		// check is therefore toggled here by hand.
		blocksList.setItemChecked(position, !blocksList.isItemChecked(position));
		updateActionMode();
		return true;
	}


	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mailbox_manage_blocks_menu, menu);
		return true;
	}


	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false reports that the menu was not changed here; item visibility is set in
		// updateActionMode instead.
		return false;
	}


	private final void updateActionMode() {
		SparseBooleanArray checkedPositions = blocksList.getCheckedItemPositions();
		if (actionMode == null) {
			// getCheckedItemPositions may return null, which counts as nothing checked; with no
			// mode and nothing checked there is nothing to do.
			boolean hasCheckedItems = checkedPositions == null ? false : checkedPositions.indexOfValue(true) >= 0;
			if (!hasCheckedItems) {
				return;
			} else {
				actionMode = startSupportActionMode(this);

			}
		}
		// The sparse array keeps false entries for rows that were unchecked, so its size is not
		// the count; each list position is tested instead. Example: check rows 0 and 2, then
		// uncheck 0, giving {0:false, 2:true} and a count of 1.
		int checked = 0;
		for (int i = 0; i < blocksList.getCount(); i++) {
			if (checkedPositions.get(i)) {
				checked++;
			}
		}
		if (checked == 0) {
			actionMode.finish();
		} else {
			actionMode.setTitle(getString(R.string.mailbox_manageBlocks_menu_title_xMarked, checked));
			// Open is offered only when exactly one row is checked and that mailbox has a profile;
			// with two or more rows only unblock stays visible.
			if (checked == 1) {
				BlockedMailbox selectedItem = getTheOneSelectedItem(checkedPositions);
				actionMode.getMenu().findItem(R.id.mailbox_manageBlocks_menu_open).setVisible(selectedItem.hasProfile());
			} else {
				actionMode.getMenu().findItem(R.id.mailbox_manageBlocks_menu_open).setVisible(false);
			}
			actionMode.getMenu().findItem(R.id.mailbox_manageBlocks_menu_unblock).setVisible(true);
		}
	}


	private final BlockedMailbox getTheOneSelectedItem(SparseBooleanArray checkedPositions) {
		// indexOfValue gives the index inside the sparse array, not the list position, so keyAt
		// converts it. Example: {0:false, 3:true} gives index 1 and key 3, so row 3 is returned.
		int indexOfTrueKeyInSparseArray = checkedPositions.indexOfValue(true);
		int checkedPosition = checkedPositions.keyAt(indexOfTrueKeyInSparseArray);
		BlockedMailbox selectedItem = blocksListAdapter.getItem(checkedPosition);
		return selectedItem;
	}


	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		SparseBooleanArray checkedPositions = blocksList.getCheckedItemPositions();
		// No checked array, or no true entry in it, means there is no selection to act on.
		if (checkedPositions == null) {
			return false;
		}
		int indexOfTrueKeyInSparseArray = checkedPositions.indexOfValue(true);
		if (indexOfTrueKeyInSparseArray < 0) {
			return false;
		}
		if (item.getItemId() == R.id.mailbox_manageBlocks_menu_open) {
			BlockedMailbox selectedItem = getTheOneSelectedItem(checkedPositions);
			Intent intent = new Intent(this, UserProfileActivity.class);
			intent.putExtra("UserProfileActivity_IntentExtras", new UserProfileActivity.IntentExtras(selectedItem.getUserId()));
			startActivity(intent);

		} else if (item.getItemId() == R.id.mailbox_manageBlocks_menu_unblock) {
			List<Long> boxesToUnblock = new ArrayList<>();
			// Collects the mailbox id of every checked row, in list order.
			for(int i = 0; i < blocksList.getCount(); i++) {
				if (checkedPositions.get(i)) {
					BlockedMailbox blockedBox = blocksListAdapter.getItem(i);
					boxesToUnblock.add(blockedBox.getMailboxId());
				}
			}
			int boxCount = boxesToUnblock.size();
			// boxCount picks the plural form and fills its number; the success handler below
			// reuses it for the toast.
			String loadingIndicatorLabel = getResources().getQuantityString(R.plurals.mailbox_manageBlocks_unblock_loading, boxCount, boxCount);
			LoadingDialog loadingDialog = new LoadingDialog(this, loadingIndicatorLabel);
			UnblockMailboxesRequest request = new UnblockMailboxesRequest(boxesToUnblock);
			// The loading dialog goes to submit along with the handler; on success the unblock is
			// tracked, a toast is shown and the list reloads.
			request.submit(new DefaultRequestResultHandler<Void>(this) {
				
				@Override
				public void handleResult(Void result) {
					MailboxManageBlocksActivity.this.getTracker().trackEvent(TrackingEvent.MailboxEvent.UnblockMailboxes);
					String message = MailboxManageBlocksActivity.this.getResources().getQuantityString(R.plurals.mailbox_manageBlocks_unblock_success, boxCount, boxCount);
					Toast.makeText(MailboxManageBlocksActivity.this, message, Toast.LENGTH_SHORT).show();
					MailboxManageBlocksActivity.this.loadInitially();
				}
				
			}, loadingDialog);
		}
		// The mode is finished as soon as the request is sent, not when it completes, so the
		// checks are cleared right away through onDestroyActionMode.
		mode.finish();
		return true;
	}


	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// make sure we don't unset the ActionMode from a stale old instance
		if (actionMode == mode) {
			// Clearing here means that ending the mode by any route, whether back, done or a menu
			// action, also drops the selection.
			uncheckAllItems();
			actionMode = null;
		}
	}


}
