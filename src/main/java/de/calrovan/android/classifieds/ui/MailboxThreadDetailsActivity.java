package de.calrovan.android.classifieds.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.mailbox.MailboxThreadDetailsManager;
import de.calrovan.android.classifieds.mailbox.MailboxThreadDetailsUpdateHandler;
import de.calrovan.android.classifieds.model.IMailboxMessage;
import de.calrovan.android.classifieds.model.MailboxAdvert;
import de.calrovan.android.classifieds.model.MailboxThread;
import de.calrovan.android.classifieds.model.MailboxThreadAction;
import de.calrovan.android.classifieds.model.MailboxThreadInstance;
import de.calrovan.android.classifieds.model.MailboxThreadMessages;
import de.calrovan.android.classifieds.model.OutgoingMailboxMessage;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.tracking.TrackingEvent;
import de.calrovan.android.classifieds.ui.fragment.MailboxThreadDetailsInputFragment;
import de.calrovan.android.classifieds.ui.widget.BlockAndReportDialog;
import de.calrovan.android.classifieds.ui.widget.CustomMailboxThreadToolbar;
import de.calrovan.android.classifieds.ui.widget.LoadingDialog;
import de.calrovan.android.classifieds.ui.widget.MailboxThreadDetailsAdapter;
import de.calrovan.android.classifieds.ui.widget.MailboxThreadDetailsMessageView;
import de.calrovan.android.classifieds.utils.AdvertUtils;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.DialogUtils;
import de.calrovan.android.classifieds.utils.Retryable;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.ExecuteMailboxThreadActionRequest;
import de.calrovan.android.classifieds.webservice.GetAdvertRequestParams;
import de.calrovan.android.classifieds.webservice.MarkMailboxThreadAsReadRequest;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener;
import de.calrovan.android.classifieds.webservice.RequestResultHandler;
import de.calrovan.android.classifieds.webservice.SearchRequestSource;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.List;

/**
 * Shows a {@link MailboxThread} and allows to respond
 */
public class MailboxThreadDetailsActivity extends MarktActivity implements MailboxThreadDetailsUpdateHandler {
    public static final String INTENT_EXTRAS = "MailboxThreadDetailsActivity_IntentExtras";

    private static final String INPUT_FRAGMENT_TAG = "MailboxThreadDetailsActivity_inputFragment";

    private static final int CONTEXT_MENU_ITEM_COPYTEXT = 1;
    private static final int CONTEXT_MENU_ITEM_RETRYSEND = 2;
    private static final int CONTEXT_MENU_ITEM_CANCELSEND = 3;

    private final UserManager userManager;
    private final MailboxThreadDetailsManager mailboxThreadDetailsManager;
    private CustomMailboxThreadToolbar threadDetailsToolbar;
    private ListView listview;
    private MailboxThreadDetailsAdapter adapter;
    private boolean isActivityRunning;
    private boolean markThreadAsReadOnResume;
    private MailboxThreadDetailsInputFragment inputFragment;
    private MenuItem optionsMenuItemMarkThreadUnread;
    private MenuItem optionsMenuItemTrashThread;
    private MenuItem optionsMenuItemUntrashThread;
    private MenuItem optionsMenuItemDeleteThread;
    private MenuItem optionsMenuItemOpenBlockDialog;
    private MenuItem optionsMenuItemOpenAdvert;
    private MenuItem optionsMenuItemShowThreadInfo;

    public MailboxThreadDetailsActivity() {
        super(R.layout.mailbox_thread_details, R.layout.decorator_notoolbar_fixed);
        userManager = PulseFactory.getUserManager();
        mailboxThreadDetailsManager = PulseFactory.getMailboxThreadDetailsManager();

        setUpIconEnabled(true);

        // Without a logged-in user the mailbox cannot be shown, so login is demanded with this
        // message.
        setLoginRequired(R.string.mailbox_loginRequired);
    }

    @Override
    protected void onContentSet(final Bundle savedInstanceState) {
        super.onContentSet(savedInstanceState);

        // Missing extras, or extras of another type, make getIntentExtras return null; the
        // activity then closes without building any views.
        final IntentExtras intentExtras = getIntentExtras();
        if (intentExtras == null) {
            finish();

        } else {
            final MailboxThread thread = intentExtras.getThread();
            threadDetailsToolbar = (CustomMailboxThreadToolbar) findViewById(R.id.markt_toolbar);
            threadDetailsToolbar.update(thread);

            adapter = new MailboxThreadDetailsAdapter(this, thread);
            adapter.setStackFromBottom(true);

            listview = (ListView) findViewById(R.id.mailboxThreadDetails_messagesList);
            // Together with stacking from the bottom, TRANSCRIPT_MODE_NORMAL only auto-scrolls to
            // new items while the last item is already visible.
            listview.setStackFromBottom(true);
            listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            listview.setAdapter(adapter);
            registerForContextMenu(listview);

            inputFragment = (MailboxThreadDetailsInputFragment) getSupportFragmentManager().findFragmentById(R.id.mailboxThreadDetails_inputFragment);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The adapter keeps the messages shown, so they survive recreation together with the
        // activity state.
        adapter.saveTo(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        adapter.loadFrom(savedInstanceState);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        final IntentExtras oldIntentExtras = getIntentExtras();
        final MailboxThread oldThread = (oldIntentExtras == null ? null : oldIntentExtras.getThread());
        if (oldThread != null) {
            // stop receiving update messages for the old thread
            mailboxThreadDetailsManager.unregisterThreadUpdateHandler(oldThread.getThreadId(), this);
        }

        // The old thread is unregistered before setIntent, since getIntentExtras always reads the
        // current intent and would return the new thread afterwards. Registration for the new
        // thread happens in onResumeInternal.
        super.onNewIntent(intent);

        setIntent(intent);

        final IntentExtras newIntentExtras = getIntentExtras();
        final MailboxThread newThread = (newIntentExtras == null ? null : newIntentExtras.getThread());
        if (newThread == null) {
            finish();

        } else if (!newThread.equals(oldThread)) {
            // if the new thread is the same as the old one, we can keep all our state and keep on showing the chat
            threadDetailsToolbar.update(newThread);
            adapter.reset(newThread);

            // recreate the options menu because we have a new thread and probably different actions are available
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The handler is unregistered for the thread of the current intent, which onNewIntent has
        // already switched to the latest thread.
        final IntentExtras intentExtras = getIntentExtras();
        if (intentExtras != null) {
            mailboxThreadDetailsManager.unregisterThreadUpdateHandler(intentExtras.getThreadId(), this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // While paused, updates are not pulled, errors show no toast and mark-as-read is deferred.
        isActivityRunning = false;
    }

    @Override
    public void onResumeInternal() {
        super.onResumeInternal();

        isActivityRunning = true;

        // The flag is cleared after the request is submitted, so a deferred mark-as-read runs only
        // once per pause.
        if (markThreadAsReadOnResume) {
            markThreadAsRead();
            markThreadAsReadOnResume = false;
        }
        // Registration is repeated on every resume and keyed by thread id, so after onNewIntent
        // the handler listens to the new thread.
        mailboxThreadDetailsManager.registerThreadUpdateHandler(getIntentExtras().getThreadId(), this);
    }

    @Override
    public boolean onCreateOptionsMenuInternal(final Menu menu) {
        getMenuInflater().inflate(R.menu.mailbox_thread_details, menu);

        optionsMenuItemTrashThread = menu.findItem(R.id.mailboxThreadDetails_menu_trashThread);
        optionsMenuItemUntrashThread = menu.findItem(R.id.mailboxThreadDetails_menu_untrashThread);
        optionsMenuItemDeleteThread = menu.findItem(R.id.mailboxThreadDetails_menu_deleteThread);
        optionsMenuItemMarkThreadUnread = menu.findItem(R.id.mailboxThreadDetails_menu_markThreadUnread);
        optionsMenuItemOpenBlockDialog = menu.findItem(R.id.mailboxThreadDetails_menu_openBlockDialog);
        optionsMenuItemOpenAdvert = menu.findItem(R.id.mailboxThreadDetails_menu_openAdvert);
        optionsMenuItemShowThreadInfo = menu.findItem(R.id.mailboxThreadDetails_menu_showThreadInfo);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenuInternal(final Menu menu) {
        final MailboxThreadInstance threadInstance = getIntentExtras().getThreadInstance();

        final EnumSet<MailboxThreadAction> availableActions = threadInstance.getAvailableActions();
        // Every action constant must have a case here, because an unlisted one throws
        // IllegalStateException. REPORT and MARK_READ have no menu item of their own.
        for (final MailboxThreadAction action : MailboxThreadAction.values()) {
            final boolean actionAvailable = availableActions.contains(action);

            // update visibility&state of menu items based on the available actions
            switch (action) {
            case UNTRASH:
                optionsMenuItemUntrashThread.setVisible(actionAvailable);
                optionsMenuItemUntrashThread.setEnabled(actionAvailable);
                break;
            case TRASH:
                optionsMenuItemTrashThread.setVisible(actionAvailable);
                optionsMenuItemTrashThread.setEnabled(actionAvailable);
                break;
            case DELETE:
                optionsMenuItemDeleteThread.setVisible(actionAvailable);
                optionsMenuItemDeleteThread.setEnabled(actionAvailable);
                break;
            case REPORT:
                break;
            case BLOCK:
                optionsMenuItemOpenBlockDialog.setVisible(actionAvailable);
                optionsMenuItemOpenBlockDialog.setEnabled(actionAvailable);
                break;
            case MARK_READ:
                break;
            case MARK_UNREAD:
                optionsMenuItemMarkThreadUnread.setVisible(actionAvailable);
                optionsMenuItemMarkThreadUnread.setEnabled(actionAvailable);
                break;
            default:
                throw new IllegalStateException("Unknown action: " + action + ".");
            }

        }

        final MailboxThread thread = threadInstance.getThread();
        final MailboxAdvert mailboxAdvert = thread.getMailboxAdvert();
        // The advert item stays visible for any linked advert but is only enabled while the advert
        // is active. Opening it in onOptionsItemSelected relies on this, since it dereferences the
        // advert without a null check.
        optionsMenuItemOpenAdvert.setEnabled(mailboxAdvert != null && mailboxAdvert.isActive());
        optionsMenuItemOpenAdvert.setVisible(mailboxAdvert != null);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;

        final MailboxThreadInstance threadInstance = getIntentExtras().getThreadInstance();

        final MailboxThread thread = threadInstance.getThread();
        final MailboxAdvert mailboxAdvert = thread.getMailboxAdvert();
        switch (item.getItemId()) {
        case R.id.mailboxThreadDetails_menu_deleteThread: {
            showDeleteThreadIntermediateDialog(thread.getThreadId());
            break;
        }
        case R.id.mailboxThreadDetails_menu_markThreadUnread: {
            performAction(thread.getThreadId(), MailboxThreadAction.MARK_UNREAD);
            break;
        }
        case R.id.mailboxThreadDetails_menu_openAdvert: {
            final SearchRequestSource advertRequest = new GetAdvertRequestParams(mailboxAdvert.getAdvertId());
            AdvertUtils.launchExposeForAdvertRequest(this, advertRequest, mailboxAdvert.getSubject());
            break;
        }
        case R.id.mailboxThreadDetails_menu_showThreadInfo: {
            final Intent intent = new Intent(this, MailboxThreadInfoActivity.class);
            intent.putExtra("MailboxThreadInfoActivity_IntentExtras", new MailboxThreadInfoActivity.IntentExtras(thread));
            startActivity(intent);
            break;
        }
        case R.id.mailboxThreadDetails_menu_openBlockDialog: {
            showBlockIntermediateDialog(threadInstance);
            break;
        }
        case R.id.mailboxThreadDetails_menu_trashThread: {
            performAction(thread.getThreadId(), MailboxThreadAction.TRASH);
            break;
        }
        case R.id.mailboxThreadDetails_menu_untrashThread: {
            performAction(thread.getThreadId(), MailboxThreadAction.UNTRASH);
            break;
        }
        default: {
            handled = super.onOptionsItemSelected(item);
            break;
        }
        }
        return handled;
    }

    /**
     * Deleting needs confirmation; trash, untrash and mark unread run at once without a dialog.
     */
    private void showDeleteThreadIntermediateDialog(final long threadId) {
        final DialogInterface.OnClickListener onConfirmActionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
                performAction(threadId, MailboxThreadAction.DELETE);
            }
        };
        DialogUtils.showConfirmationDialog(this, getString(R.string.mailboxThreadDetails_action_delete_confirmation), onConfirmActionListener);
    }

    private void showBlockIntermediateDialog(final MailboxThreadInstance threadInstance) {
        final BlockAndReportDialog.OnConfirmedListener onConfirmListener = new BlockAndReportDialog.OnConfirmedListener() {
            @Override
            public void onConfirmed(final boolean wantsToReportAlso) {
                // Block and report are sent together in one request, with block as the main action
                // for the loading dialog.
                if (wantsToReportAlso) {
                    performAction(threadInstance.getThreadId(), MailboxThreadAction.BLOCK, MailboxThreadAction.REPORT);
                } else {
                    performAction(threadInstance.getThreadId(), MailboxThreadAction.BLOCK);
                }
            }
        };
        new BlockAndReportDialog(this, threadInstance, onConfirmListener);
    }

    /**
     * At least one action is required, because the first one picks the loading dialog text; an
     * empty call throws ArrayIndexOutOfBoundsException. All actions go in one request, each is
     * tracked on success, and the activity then finishes.
     */
    private void performAction(final long threadId, final MailboxThreadAction... actions) {
        final MailboxThreadAction mainAction = actions[0];
        final LoadingDialog loadingDialog = DialogUtils.getMailboxActivityLoadingDialog(this, mainAction, null);
        final ExecuteMailboxThreadActionRequest request = new ExecuteMailboxThreadActionRequest(threadId, actions);
        // If the user cancels a retry after a failure, the activity stays open so the thread is
        // still shown.
        request.submit(new DefaultRequestResultHandler<Void>(this, new DefaultRequestResultHandler.DefaultHandlingOptions().setOnRetryCancelFinishActivity(false)) {
            @Override
            public void handleResult(final Void result) {
                for (final MailboxThreadAction action : actions) {
                    MailboxThreadDetailsActivity.this.getTracker().trackEvent(TrackingEvent.MailboxEvent.ThreadAction, action.getEventLabel());
                }
                MailboxThreadDetailsActivity.this.finish();
            }
        }, loadingDialog);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == listview.getId()) {
            menu.setHeaderTitle(R.string.mailboxThreadDetails_contextMenu_title);
            menu.add(Menu.NONE, CONTEXT_MENU_ITEM_COPYTEXT, Menu.NONE,
                    R.string.mailboxThreadDetails_contextMenu_itemCopy);

            if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
                final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                final IMailboxMessage message = adapter.getItem(info.position);
                if (message instanceof OutgoingMailboxMessage) {
                    final OutgoingMailboxMessage outgoingMessage = (OutgoingMailboxMessage) message;
                    // Retry and cancel are only offered for outgoing messages whose sending
                    // failed; copy is offered for every message.
                    if (outgoingMessage.getState() == OutgoingMailboxMessage.MessageState.ERROR) {
                        menu.add(Menu.NONE, CONTEXT_MENU_ITEM_RETRYSEND, Menu.NONE,
                                R.string.mailboxThreadDetails_contextMenu_itemRetryMessage);
                        menu.add(Menu.NONE, CONTEXT_MENU_ITEM_CANCELSEND, Menu.NONE,
                                R.string.mailboxThreadDetails_contextMenu_itemCancelMessage);
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = true;
        // Items without adapter menu info did not come from the message list and go to the
        // superclass.
        if (!(item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo)) {
            handled = super.onContextItemSelected(item);

        } else {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            final IMailboxMessage mailboxMessage = adapter.getItem(info.position);
            switch (item.getItemId()) {
            case CONTEXT_MENU_ITEM_COPYTEXT: {
                final ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setText(mailboxMessage.getText());
                break;
            }
            case CONTEXT_MENU_ITEM_RETRYSEND: {
                if (!(mailboxMessage instanceof OutgoingMailboxMessage)) {
                    handled = super.onContextItemSelected(item);

                } else {
                    final OutgoingMailboxMessage outgoingMessage = (OutgoingMailboxMessage) mailboxMessage;
                    // Retry is issued for the message's thread instance, while cancel below is
                    // issued for this single message.
                    mailboxThreadDetailsManager.retryOutgoingMessages(outgoingMessage.getThreadInstance());
                }
                break;
            }
            case CONTEXT_MENU_ITEM_CANCELSEND: {
                if (!(mailboxMessage instanceof OutgoingMailboxMessage)) {
                    handled = super.onContextItemSelected(item);

                } else {
                    final OutgoingMailboxMessage outgoingMessage = (OutgoingMailboxMessage) mailboxMessage;
                    mailboxThreadDetailsManager.cancelOutgoingMessages(outgoingMessage);
                }
                break;
            }
            default: {
                handled = super.onContextItemSelected(item);
                break;
            }
            }
        }
        return handled;
    }

    @Override
    public void handleUpdate(final MailboxThreadMessages mailboxTreadMessages,
            final List<OutgoingMailboxMessage> outgoingMessages) {
        // The scroll state must be read before the adapter changes, because it records the top
        // message id and offset as they were before the update.
        final ScrollState scrollState = getCurrentScroll();
        final MailboxThreadDetailsAdapter.UpdateResult updateResult = adapter.update(mailboxTreadMessages, outgoingMessages);

        // The cases fall through on purpose: a replaced thread forces bottom, which then scrolls
        // like newer messages at the bottom, which then restores the scroll like older messages
        // do. A newer-messages update while scrolled up breaks out and leaves the position alone.
        switch (updateResult) {
        case COMPLETELY_REPLACED:
            // if the thread was completely replaced we scroll to the bottom (new thread!)
            scrollState.scrolledToBottom = true;

        case ADDED_YOUNGER_MESSAGES:
            // if we are scrolled to the bottom and new messages have been added, we keep scrolling to the bottom
            if (!scrollState.scrolledToBottom) {
                break;
            }

        case ADDED_OLDER_MESSAGES:
            // we re-scroll to the message now, we were prior to the older messages being added
            setScroll(scrollState);
            break;

        default:
            break;
        }
        // Every update, even one that adds nothing, marks the thread read up to the youngest
        // message now shown.
        markThreadAsRead();
    }

    @Override
    public void handleError(final Exception exception) {
        if (isActivityRunning) {
            Toast.makeText(this, getString(R.string.mailboxThreadDetails_updateMessages_errorToast), Toast.LENGTH_LONG)
            .show();
        }
    }

    @Override
    public boolean isInterestedInPullUpdates() {
        return isActivityRunning;
    }

    /**
     * The list counts as at the bottom when it is empty, has no visible item or child view, or
     * shows the last item with its bottom inside the list. For example, with 10 items, last
     * visible position 9, child bottom 800 and list height 800, it is at the bottom. Otherwise the
     * top message id is kept, plus its pixel offset when the matching view is found; the offset is
     * 0 when it is not.
     */
    private final ScrollState getCurrentScroll() {
        final ScrollState scrollState = new ScrollState();

        final int count = adapter.getCount();
        if (count == 0) {
            scrollState.scrolledToBottom = true;

        } else {
            final int height = listview.getHeight();
            final int lastVisibleIndex = listview.getLastVisiblePosition();
            if (lastVisibleIndex == -1) {
                scrollState.scrolledToBottom = true;

            } else {
                final View lastVisibleView = listview.getChildAt(listview.getChildCount() - 1);
                if (lastVisibleView == null) {
                    scrollState.scrolledToBottom = true;

                } else {
                    final int lastVisibleViewBottom = lastVisibleView.getBottom();
                    // A bottom below the height means the last item is only partly visible, so the
                    // list is treated as scrolled up.
                    if ((lastVisibleIndex == count - 1) && (lastVisibleViewBottom <= height)) {
                        scrollState.scrolledToBottom = true;

                    } else {
                        final int firstVisibleIndex = listview.getFirstVisiblePosition();
                        final IMailboxMessage topMessage = adapter.getItem(firstVisibleIndex, false);
                        if (topMessage == null) {
                            scrollState.scrolledToBottom = true;

                        } else {
                            scrollState.topMessageId = topMessage.getMessageId();
                            scrollState.scrolledToBottom = false;

                            final View topItemView = listview.getChildAt(0);
                            if ((topItemView != null) && (topItemView instanceof MailboxThreadDetailsMessageView)) {
                                final MailboxThreadDetailsMessageView topMessageView = (MailboxThreadDetailsMessageView) topItemView;
                                final IMailboxMessage topViewMessage = topMessageView.getMessage();
                                if (topViewMessage.equals(topMessage)) {
                                    scrollState.topMessageOffset = topItemView.getTop();
                                }
                            }
                        }
                    }
                }
            }
        }

        return scrollState;
    }

    /**
     * The top message is looked up by id with a linear search, because older messages may have
     * been inserted above it. If it is gone, the scroll position is left unchanged.
     */
    private final void setScroll(final ScrollState scrollState) {
        if (scrollState != null) {
            final int messageCount = adapter.getCount();

            if (messageCount != 0) {
                if (scrollState.scrolledToBottom) {
                    listview.setSelection(messageCount - 1);

                } else if (scrollState.topMessageId != null) {
                    Integer needsSrollToPosition = null;
                    for (int i = 0; i < messageCount; i++) {
                        final long messageId = adapter.getItemId(i);
                        if (messageId == scrollState.topMessageId) {
                            needsSrollToPosition = i;
                            break;
                        }
                    }
                    if (needsSrollToPosition != null) {
                        // This keeps the earlier top message at the same pixel offset from the
                        // list top, so loading older messages does not move the view.
                        listview.setSelectionFromTop(needsSrollToPosition, scrollState.topMessageOffset);
                    }
                }
            }
        }
    }

    /**
     * When the activity is not running, the request is deferred with a flag that onResumeInternal
     * consumes once. The thread is marked read up to the adapter's youngest message date, so
     * messages arriving later stay unread until the next update.
     */
    private final void markThreadAsRead() {
        final IntentExtras intentExtras = getIntentExtras();
        if (!isActivityRunning) {
            // if the activity is not running, the request will be run onResume.
            markThreadAsReadOnResume = true;

        } else {
            final MarkMailboxThreadAsReadRequest markReadRequest = new MarkMailboxThreadAsReadRequest(
                    intentExtras.getThreadId(), adapter.getYoungestMessageDate());
            markReadRequest.submit(new RequestResultHandler<Void>() {
                @Override
                public void handleResult(final Void result) {
                    mailboxThreadDetailsManager.onThreadRead(intentExtras.getThreadId());
                }

                @Override
                public void handleException(final Exception exception, final Retryable retryable) {
                    MailboxThreadDetailsActivity.this.handleError(exception);
                }

                @Override
                public void handleError(final WebserviceFault fault) {
                    MailboxThreadDetailsActivity.this.handleError(fault);
                }
            });
        }
    }

    @Override
    public void onLoadingStateChanged(final OnLoadingStateChangeListener.LoadingState loadingState) {
        // The adapter shows the loading state inside the list itself.
        adapter.setLoadingState(loadingState);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns null when the extra is absent or is not an IntentExtras, so callers can tell a
     * usable intent from one that is not.
     */
    public final IntentExtras getIntentExtras() {
        final Intent intent = getIntent();
        Serializable serializable = intent.getSerializableExtra(INTENT_EXTRAS);
        serializable = (serializable != null && serializable instanceof IntentExtras ? (IntentExtras) serializable : null);
        return (IntentExtras) serializable;
    }

    /**
     * Holds the thread instance passed to this activity under INTENT_EXTRAS; the instance must not
     * be null.
     */
    public static final class IntentExtras implements Serializable {
        private static final long serialVersionUID = -7574247510292040531L;

        private final MailboxThreadInstance threadInstance;

        public IntentExtras(final MailboxThreadInstance threadInstance) {
            Assert.assertNotNull(threadInstance);
            this.threadInstance = threadInstance;
        }

        public final MailboxThreadInstance getThreadInstance() {
            return threadInstance;
        }

        public final long getThreadId() {
            return threadInstance.getThreadId();
        }

        public final MailboxThread getThread() {
            return threadInstance.getThread();
        }
    }

    /**
     * The id and offset are only meaningful when scrolledToBottom is false; a null topMessageId
     * means there is no position to restore.
     */
    private static final class ScrollState implements Serializable {
        private static final long serialVersionUID = -6216695358478945673L;
        private static final String KEY_SCROLL_STATE = "scrollState";

        // true when the list is scrolled to its bottom
        private boolean scrolledToBottom;

        // those are only set when scrolledToBottom==false
        private Long topMessageId;
        private int topMessageOffset;

        public void saveTo(final Bundle bundle) {
            bundle.putSerializable(KEY_SCROLL_STATE, this);
        }

        public static ScrollState loadFrom(final Bundle bundle) {
            Serializable serializable;
            if (bundle == null) {
                serializable = null;

            } else {
                serializable = bundle.getSerializable(KEY_SCROLL_STATE);
                // Anything stored under the key that is not a ScrollState is treated as absent,
                // and a null bundle also yields null.
                serializable = (serializable != null && serializable instanceof ScrollState ? serializable : null);
            }
            return (ScrollState) serializable;
        }
    }
}
