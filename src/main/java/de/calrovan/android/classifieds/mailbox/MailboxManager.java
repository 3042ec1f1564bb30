/*
 * Loads mailbox thread lists from the webservice for a filter and page, keeps first pages in a
 * two-slot cache and sends results, errors and loading states to every registered update handler
 * whose filter equals the one that was fetched. A handler registers with a filter, immediately
 * gets any cached first page for it, and then a fresh page 0 is requested. Requests in flight are
 * tracked per filter and page, so repeated fetches are dropped until the first one completes.
 * Registering, unregistering and fetching assert the main thread, and neither handler nor request
 * map is synchronized. The unread message count is also kept in preferences, updated from push
 * notifications and mailbox state.
 */
package de.calrovan.android.classifieds.mailbox;

import android.os.Looper;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.MailboxMessageState;
import de.calrovan.android.classifieds.model.MailboxPushNotification;
import de.calrovan.android.classifieds.model.MailboxResult;
import de.calrovan.android.classifieds.model.MailboxState;
import de.calrovan.android.classifieds.model.MailboxThreadState;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.persistence.PreferencesManager;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.Retryable;
import de.calrovan.android.classifieds.utils.cache.Cache;
import de.calrovan.android.classifieds.webservice.GetMailboxThreadsRequest;
import de.calrovan.android.classifieds.webservice.GetMailboxThreadsRequestParams;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener.LoadingState;
import de.calrovan.android.classifieds.webservice.RequestResultHandler;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Loads mailbox data, caches it and manages update handlers (i.e. active listeners for data updates).
 */
public final class MailboxManager {

    /**
     * Cache slot holding page 0 of the most recent non-default filter, overwritten by each new
     * one.
     */
    private static final String CACHE_KEY_FOR_LAST_FILTER_PARAMS = "forLastFilterParams";

    /**
     * Cache slot reserved for page 0 of the default filter, so browsing other filters never evicts
     * it.
     */
    private static final String CACHE_KEY_FOR_DEFAULT_FILTER_PARAMS = "forDefaultFilterParams";

    private static final String SHARED_PREFERENCES_NAME = "marktMailboxPreferences";

    private static final String FIELD_UNREAD_MESSAGES_COUNT = "_mbx_unreadMessagesCount";

    /**
     * Together with DEFAULT_MESSAGE_STATE and a null advert id, this defines the filter that
     * MailboxFilterParams.isDefaultParams recognises.
     */
    public static final MailboxThreadState DEFAULT_THREAD_STATE = MailboxThreadState.UNTRASHED;

    public static final MailboxMessageState DEFAULT_MESSAGE_STATE = MailboxMessageState.ALL;

    private final UserManager userManager = PulseFactory.getUserManager();

    private final MailboxThreadDetailsManager mailboxThreadDetailsManager = PulseFactory
            .getMailboxThreadDetailsManager();

    private final Cache<MailboxFilteredThreadResults> cache = PulseFactory.getMailboxFilteredThreadsCache();

    private final PreferencesManager preferencesManager = new PreferencesManager(SHARED_PREFERENCES_NAME);

    /**
     * Keyed by reference identity, so two handler objects that are equal by equals both stay
     * registered, and registering the same handler again replaces its filter. The value is the
     * filter the handler listens for.
     */
    private final Map<MailboxUpdateHandler, MailboxFilterParams> updateHandlers = new IdentityHashMap<MailboxUpdateHandler, MailboxFilterParams>();

    /**
     * One entry per filter and page currently loading; each result callback removes its own entry.
     */
    private final Map<GetMailboxThreadsRequestParams, GetMailboxThreadsRequest> updateRequests = new HashMap<GetMailboxThreadsRequestParams, GetMailboxThreadsRequest>();

    /**
     * Returns null when no count is stored. A stored count while the user is logged out is deleted
     * and null returned, so a count saved in an earlier session is not shown after logout.
     */
    public final Integer getUnreadMessagesCount() {
        Integer unreadMessagesCount = preferencesManager.getInteger(FIELD_UNREAD_MESSAGES_COUNT);
        if (unreadMessagesCount == null) {
            return null;
        }
        else if (!userManager.getUser().isLoggedIn()) {
            setUnreadMessagesCount(null);
            return null;
        }
        return unreadMessagesCount;
    }

    public final void setUnreadMessagesCount(Integer unreadMessagesCount) {
        preferencesManager.setInteger(FIELD_UNREAD_MESSAGES_COUNT, unreadMessagesCount);
    }

    public void handlePushNotification(MailboxPushNotification mailboxPushNotification) {
        setUnreadMessagesCount(mailboxPushNotification.getTotalUnreadMessages());
        mailboxThreadDetailsManager.handlePushNotification(mailboxPushNotification);
        // Collecting into a set leaves only distinct filters: three handlers that share one equal
        // filter cause a single refetch.
        Set<MailboxFilterParams> filterParamsList = new HashSet<MailboxFilterParams>(updateHandlers.values()); // copy
        for (MailboxFilterParams filterParams : filterParamsList) {
            // Only page 0 is refreshed; later pages a handler has loaded are not refetched here.
            fetchMailboxThreads(filterParams, 0);
        }
    }

    public void handleMailboxState(MailboxState mailboxState) {
        setUnreadMessagesCount(mailboxState.getUnreadMessageCount());
    }

    public void registerUpdateHandler(MailboxUpdateHandler updateHandler, MailboxFilterParams filterParams) {
        Assert.assertEquals(Looper.myLooper(), Looper.getMainLooper(), "Must be invoked in main thread only.");
        // Stored before the cached dispatch so this handler is among the receivers; every other
        // handler with an equal filter gets the cached page again as well.
        updateHandlers.put(updateHandler, filterParams);

        MailboxResult result = getFromCache(filterParams, 0);
        if (result != null) {
            dispatchToHandler(filterParams, 0, result);
        }

        // Runs even after a cache hit so the cached page is followed by fresh data; it is skipped
        // if this filter's page 0 is already loading.
        fetchMailboxThreads(filterParams, 0);
    }

    public void unregisterUpdateHandler(MailboxUpdateHandler updateHandler) {
        Assert.assertEquals(Looper.myLooper(), Looper.getMainLooper(), "Must be invoked in main thread only.");
        // In-flight requests are not cancelled; a later result is still cached but reaches no
        // handler if none with that filter remain.
        updateHandlers.remove(updateHandler);
    }

    public void fetchMailboxThreads(MailboxFilterParams filterParams, int page) {
        fetchMailboxThreads(filterParams, page, null);
    }

    public void fetchMailboxThreads(final MailboxFilterParams filterParams, final int page, final OnLoadingStateChangeListener loadingListener) {
        Assert.assertEquals(Looper.myLooper(), Looper.getMainLooper(), "Must be invoked in main thread only.");

        // Duplicate detection relies on GetMailboxThreadsRequestParams equality for the filter and
        // page pair.
        final GetMailboxThreadsRequestParams requestParams = new GetMailboxThreadsRequestParams(filterParams, page);
        GetMailboxThreadsRequest newRequest = updateRequests.get(requestParams);
        if (newRequest != null) {
            // A dropped call never invokes its own loadingListener; only handlers hear the running
            // request's states.
            return; // already running a request -> ignore
        }

        newRequest = new GetMailboxThreadsRequest(requestParams);
        // Recorded before submit, so the entry exists from the moment the request starts.
        updateRequests.put(requestParams, newRequest);

        RequestResultHandler<MailboxResult> resultHandler = new RequestResultHandler<MailboxResult>() {

            @Override
            public void handleResult(MailboxResult result) {
                // The entry is removed before dispatching, so a handler that reacts by fetching
                // the same page again is not taken for a duplicate.
                updateRequests.remove(requestParams);
                cacheAndDispatchToHandler(filterParams, page, result);
            }

            @Override
            public void handleException(Exception e, Retryable retryable) {
                updateRequests.remove(requestParams);
                // Failures are not cached; any earlier cached page for this filter stays in place.
                dispatchToHandler(filterParams, e, retryable);
            }

            @Override
            public void handleError(WebserviceFault fault) {
                updateRequests.remove(requestParams);
                dispatchToHandler(filterParams, fault);
            }
        };

        // Each loading state goes first to every handler with an equal filter, whatever page they
        // display, and then to the caller's optional listener.
        newRequest.submit(resultHandler, new OnLoadingStateChangeListener() {

            @Override
            public void onLoadingStateChanged(LoadingState loadingState) {
                dispatchToHandler(filterParams, loadingState);
                if (loadingListener != null) {
                    loadingListener.onLoadingStateChanged(loadingState);
                }
            }
        });
    }

    /**
     * Caches the first page of results (separately for the default filter params and for the last other filter
     * params) and dispatches it to the registered update handlers.
     */
    private final void cacheAndDispatchToHandler(MailboxFilterParams filterParams, int page, MailboxResult result) {
        // Every page is dispatched, but putIntoCache keeps page 0 only.
        putIntoCache(filterParams, page, result);
        dispatchToHandler(filterParams, page, result);
    }

    /**
     * Handlers match on filter equality alone, so all handlers for a filter receive every page of
     * it, each tagged with its page number.
     */
    private final void dispatchToHandler(MailboxFilterParams filterParams, int page, MailboxResult result) { // result may be null
        for (final Entry<MailboxUpdateHandler, MailboxFilterParams> entry : updateHandlers.entrySet()) {
            final MailboxUpdateHandler updateHandler = entry.getKey();
            final MailboxFilterParams fp = entry.getValue();
            if (filterParams.equals(fp)) {
                updateHandler.handleUpdate(result, filterParams, page);
            }
        }
    }

    private final void dispatchToHandler(MailboxFilterParams filterParams, Exception e, Retryable retryable) {
        for (final Entry<MailboxUpdateHandler, MailboxFilterParams> entry : updateHandlers.entrySet()) {
            final MailboxUpdateHandler updateHandler = entry.getKey();
            final MailboxFilterParams fp = entry.getValue();
            if (filterParams.equals(fp)) {
                updateHandler.handleException(e, filterParams, retryable);
            }
        }
    }

    private final void dispatchToHandler(MailboxFilterParams filterParams, WebserviceFault fault) {
        for (final Entry<MailboxUpdateHandler, MailboxFilterParams> entry : updateHandlers.entrySet()) {
            final MailboxUpdateHandler updateHandler = entry.getKey();
            final MailboxFilterParams fp = entry.getValue();
            if (filterParams.equals(fp)) {
                updateHandler.handleFault(fault, filterParams);
            }
        }
    }

    /**
     * Loading states carry no page number, so a handler cannot tell which page's request changed
     * state.
     */
    private final void dispatchToHandler(MailboxFilterParams filterParams, LoadingState loadingState) {
        for (final Entry<MailboxUpdateHandler, MailboxFilterParams> entry : updateHandlers.entrySet()) {
            final MailboxUpdateHandler updateHandler = entry.getKey();
            final MailboxFilterParams fp = entry.getValue();
            if (filterParams.equals(fp)) {
                updateHandler.onLoadingStateChanged(loadingState, filterParams);
            }
        }
    }

    /**
     * Only returns a value for the first page and only if the cached entry was stored for equal filter params.
     */
    private final MailboxResult getFromCache(MailboxFilterParams filterParams, int page) {
        MailboxResult mailboxResult = null;
        if (page == 0) {
            Cache.CacheEntry<MailboxFilteredThreadResults> cacheEntry;
            // Example: after caching the default filter and then a TRASHED filter, both are held;
            // caching a third, non-default filter overwrites the TRASHED entry in the last-filter
            // slot.
            if (filterParams.isDefaultParams()) {
                cacheEntry = cache.get(CACHE_KEY_FOR_DEFAULT_FILTER_PARAMS);
            }
            else {
                cacheEntry = cache.get(CACHE_KEY_FOR_LAST_FILTER_PARAMS);
            }
            if (cacheEntry != null) {
                MailboxFilteredThreadResults filteredResults = cacheEntry.getItem();
                // The shared last-filter slot may hold another filter's page, so the stored filter
                // must equal the requested one before its result is returned.
                if (filteredResults != null && filteredResults.filterParams.equals(filterParams)) {
                    mailboxResult = filteredResults.result;
                }
            }
        }
        return mailboxResult;
    }

    private final void putIntoCache(MailboxFilterParams filterParams, int page, MailboxResult result) {
        if (page == 0) {
            if (filterParams.isDefaultParams()) {
                cache.put(CACHE_KEY_FOR_DEFAULT_FILTER_PARAMS, new MailboxFilteredThreadResults(result, filterParams));
            }
            else {
                cache.put(CACHE_KEY_FOR_LAST_FILTER_PARAMS, new MailboxFilteredThreadResults(result, filterParams));
            }
        }
    }

    /**
     * Pairs a result with the filter it was fetched for, so reads from the shared slot can check
     * that they match.
     */
    public static final class MailboxFilteredThreadResults implements Serializable {

        private static final long serialVersionUID = -8699684399634475430L;

        private final MailboxResult result;

        private final MailboxFilterParams filterParams;

        public MailboxFilteredThreadResults(MailboxResult result, MailboxFilterParams filterParams) {
            this.result = result;
            this.filterParams = filterParams;
        }
    }
}
