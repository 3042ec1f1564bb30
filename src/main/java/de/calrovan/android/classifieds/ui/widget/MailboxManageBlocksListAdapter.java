/*
 * Loads blocked mailboxes page by page for an on-demand loading list. The base adapter asks
 * mayHaveMore and calls loadMore. loadMore submits a request keyed by maxDate, and the result
 * handler passes the page to update, which appends rows, moves maxDate and hasMoreResults forward
 * and shows or hides the empty view. If the user is not logged in when a page arrives, the login
 * screen starts and no rows are added.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.BlockedMailbox;
import de.calrovan.android.classifieds.model.MailboxBlocksResult;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.ui.LoginActivity;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.GetMailboxBlocksRequest;
import de.calrovan.android.classifieds.webservice.MarktRequest;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Paged adapter over blocked mailboxes. Each further page is requested with the maxDate of the
 * last result. requestRunning keeps at most one page request per load; a reload drops older results.
 */
public class MailboxManageBlocksListAdapter extends OnDemandLoadingAdapter<BlockedMailbox> {

    private final UserManager userManager = PulseFactory.getUserManager();

    private final Activity activity;
    private List<BlockedMailbox> blockedMailboxes;
    private boolean hasMoreResults;
    /**
     * Null requests the first page; after each page it holds that result's maxDate, which becomes
     * the cursor for the next request.
     */
    private Date maxDate;
    private boolean requestRunning;
    /**
     * Raised by every reset; each handler keeps the value from when it was created and compares it
     * when its answer arrives.
     */
    private int requestGeneration;
    private View emptyView;

    /**
     * Passed to every request, so these views follow its loading state.
     */
    private OnLoadingStateChangeListener[] loadingListeners;

    public MailboxManageBlocksListAdapter(
            final Activity activity,
            final View emptyView,
            final OnLoadingStateChangeListener... loadingListeners) {

        super(2);
        this.activity = activity;
        this.emptyView = emptyView;
        this.loadingListeners = loadingListeners;
        reset();
    }

    public final void loadInitially() {

        // reset replaces the list and drops the results of requests sent before it.
        reset();
        loadMore();
    }

    /**
     * Appends the page to the current list, and clears requestRunning so the next loadMore can
     * send a request.
     */
    public final void update(final MailboxBlocksResult result) {

        maxDate = result.getMaxDate();
        hasMoreResults = result.isHasMoreResults();
        blockedMailboxes.addAll(result.getBlockedMailboxes());
        // The empty view shows only when the list has no rows after the append, for example a
        // first page with zero items; loadMore hides it again while a request runs.
        emptyView.setVisibility(blockedMailboxes.isEmpty() ? View.VISIBLE : View.GONE);
        requestRunning = false;

        notifyDataSetChanged();
    }

    private final void reset() {

        maxDate = null;
        hasMoreResults = false;
        blockedMailboxes = new ArrayList<BlockedMailbox>();
        // Handlers created before this point now hold an older generation and drop their results.
        requestGeneration++;
        // Lets loadMore send at once, even while a request from before the reset is still out.
        requestRunning = false;
    }

    @Override
    protected List<BlockedMailbox> getItems() {

        return blockedMailboxes;
    }

    @Override
    public long getItemId(final int position) {

        // The row id is the mailbox id, which stable ids rely on.
        return getItem(position).getMailboxId();
    }

    @Override
    public boolean hasStableIds() {

        return true;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        final BlockedMailbox blockedBox = getItem(position);

        MailboxBlockedListItemView item;

        // This adapter creates only MailboxBlockedListItemView rows, so a recycled view can be
        // cast and rebound.
        if (convertView != null) {
            item = (MailboxBlockedListItemView)convertView;
            item.setBlockedMailbox(blockedBox);
        }
        else {
            item = new MailboxBlockedListItemView(activity, blockedBox);
        }

        return item;
    }

    @Override
    protected boolean mayHaveMore() {

        return hasMoreResults;
    }

    @Override
    protected void loadMore() {

        // A call while a page is still out does nothing; the flag is cleared in update, in the
        // login branch or after an error dialog.
        if (!requestRunning) {
            final MarktRequest<MailboxBlocksResult> request = new GetMailboxBlocksRequest(maxDate);
            requestRunning = true;

            emptyView.setVisibility(View.GONE);
            // The handler is built here, so it captures the requestGeneration current at
            // submission.
            request.submit(new ManageBlocksResultHandler(activity), loadingListeners);
        }
    }

    private final class ManageBlocksResultHandler extends DefaultRequestResultHandler<MailboxBlocksResult> {

        private final Activity activity;
        private final int generation = requestGeneration;

        private ManageBlocksResultHandler(final Activity activity) {

            super(activity);
            this.activity = activity;
        }

        @Override
        public void handleResult(final MailboxBlocksResult result) {

            // The result belongs to a request from before a reset, so it is dropped; reset has
            // already cleared requestRunning.
            if (generation != requestGeneration) {
                return;
            }
            if (!userManager.getUser().isLoggedIn()) {
                // Cleared so the page can be requested again after login.
                requestRunning = false;
                LoginActivity.startForResultWithIntroText(activity, R.string.mailbox_loginRequired);
            }
            else {
                update(result);
            }
        }

        @Override
        protected void onErrorDialogDismissed(final WebserviceFault fault) {

            // A page that failed may be asked for again.
            if (generation == requestGeneration) {
                requestRunning = false;
            }
        }
    }
}
