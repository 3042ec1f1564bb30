/*
 * Keeps a set of update handlers for each mailbox thread and feeds them thread messages, loading
 * states and errors. Registering a handler first replays any cached messages for its thread and
 * then starts a server fetch. Each fetched result is merged into a per-thread cache and handed out
 * together with the logged-in user's pending outgoing messages. Push notifications and a repeating
 * 30-second poll trigger further fetches; the poll keeps running only while some registered
 * handler wants pull updates. The bookkeeping maps are plain HashMaps, and the registration and
 * fetch methods assert that they run on the main thread.
 */
package de.calrovan.android.classifieds.mailbox;

import android.os.Handler;
import android.os.Looper;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.LocalMarktImage;
import de.calrovan.android.classifieds.model.Location;
import de.calrovan.android.classifieds.model.MailboxPushNotification;
import de.calrovan.android.classifieds.model.MailboxPushNotificationThread;
import de.calrovan.android.classifieds.model.MailboxThreadMessages;
import de.calrovan.android.classifieds.model.MarktDate;
import de.calrovan.android.classifieds.model.OutgoingMailboxMessage;
import de.calrovan.android.classifieds.model.OutgoingMailboxMessageThreadInstance;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.Retryable;
import de.calrovan.android.classifieds.utils.cache.Cache;
import de.calrovan.android.classifieds.webservice.GetMailboxThreadMessagesRequest;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener;
import de.calrovan.android.classifieds.webservice.RequestResultHandler;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MailboxThreadDetailsManager {

	/**
	 * Upper bound on the messages kept per thread in the cache; mergeIntoCache trims a merged
	 * result to the youngest this many.
	 */
	private static final int MAX_MESSAGES = 100;

	/**
	 * Holds at most one in-flight request per thread id: a new fetch cancels and replaces the
	 * previous one, and each of its result callbacks removes the entry again.
	 */
	private final Map<Long, GetMailboxThreadMessagesRequest> threadUpdateRequests = new HashMap<>();

	/**
	 * A thread id keeps an entry here only while it has handlers, because unregistering removes a
	 * set once it becomes empty.
	 */
	private final Map<Long, Set<MailboxThreadDetailsUpdateHandler>> threadUpdateHandlers = new HashMap<>();

	private final Cache<MailboxThreadMessages> cache = PulseFactory.getMailboxThreadMessagesCache();

	private final OutgoingMailboxMessageManager outgoingMessageService = PulseFactory
			.getOutgoingMailboxMessageManager();

	private final ThreadPullUpdater pullUpdater = new ThreadPullUpdater();

	/**
	 * Self-rescheduling poll on the main looper: each run fetches updates for the interested
	 * threads and then schedules the next run if any interest remains.
	 */
	private final class ThreadPullUpdater implements Runnable {

		private final Handler mainLooperHandler = new Handler(
				Looper.getMainLooper());

		public ThreadPullUpdater() {
		}

		private final void startIfNeeded() {

			Assert.assertEquals(Looper.myLooper(), Looper.getMainLooper(),
					"Must be invoked in main thread only.");

			// Dropping any pending post first keeps at most one scheduled run, so repeated
			// registrations do not stack up polls.
			mainLooperHandler.removeCallbacks(this);

			if (isNeeded()) {
				// 30000 ms is one poll every 30 seconds. When no handler is interested, nothing is
				// posted and polling stays stopped until the next registration.
				mainLooperHandler.postDelayed(this, 30000L);
			}
		}

		/**
		 * Becomes true at the first thread whose handlers include one wanting pull updates; with
		 * no registered threads it stays false.
		 */
		private final boolean isNeeded() {
			boolean result = false;
			Collection<Set<MailboxThreadDetailsUpdateHandler>> handlers = threadUpdateHandlers
					.values();
			for (Set<MailboxThreadDetailsUpdateHandler> handlersForThread : handlers) {
				if (isAnyInterestedInPullUpdates(handlersForThread)) {
					result = true;
					break;
				}
			}

			return result;
		}

		@Override
		public final void run() {

			fetchThreadUpdatesForInterestedHandlers();

			// Rescheduling after the fetches means that once the remaining handlers lose interest
			// or unregister, this run is the last one.
			startIfNeeded();
		}
	}

	/**
	 * Fetches updates for every thread of the given notification that has
	 * registered handlers, and for all other threads whose handlers are
	 * interested in pull updates.
	 */
	public void handlePushNotification(
			MailboxPushNotification mailboxPushNotification) {

		Assert.assertEquals(Looper.myLooper(), Looper.getMainLooper(),
				"Must be invoked in main thread only.");

		// Every thread named in the notification is recorded, even one without handlers, so the
		// pull pass below does not fetch these threads again.
		Set<Long> alreadyUpdatedThreads = new HashSet<>();

		List<MailboxPushNotificationThread> threads = mailboxPushNotification
				.getThreads();
		for (MailboxPushNotificationThread thread : threads) {
			long threadId = thread.getMailboxThread().getThreadId();

			alreadyUpdatedThreads.add(threadId);

			fetchThreadUpdatesForRegisteredHandlers(threadId);
		}

		// Example: a notification names threads 5 and 7, and handlers exist on 5 and on 9, the one
		// on 9 wanting pulls. Thread 5 was fetched in the loop, 7 was skipped for lack of
		// handlers, and 9 is fetched here.
		fetchThreadUpdatesForInterestedHandlers(null, alreadyUpdatedThreads);
	}

	public final void registerThreadUpdateHandler(long threadId,
			MailboxThreadDetailsUpdateHandler handler) {

		Assert.assertEquals(Looper.myLooper(), Looper.getMainLooper(),
				"Must be invoked in main thread only.");

		// The set is created lazily on the first registration for a thread.
		Set<MailboxThreadDetailsUpdateHandler> handlers = threadUpdateHandlers
				.get(threadId);
		if (handlers == null) {
			handlers = new HashSet<>();

			threadUpdateHandlers.put(threadId, handlers);
		}

		handlers.add(handler);

		// The cache is replayed at once so the view has content before the network answers.
		// dispatchToHandler sends it to every handler of the thread, not only the new one.
		MailboxThreadMessages cachedMessages = getFromCache(threadId);
		if (cachedMessages != null) {
			dispatchToHandler(threadId, cachedMessages);
		}

		// Always refreshes from the server, cancelling any fetch already running for this thread.
		fetchThreadUpdates(threadId, null);

		// Restarts the poll schedule in case this handler is the first one interested in pull
		// updates.
		pullUpdater.startIfNeeded();
	}

	public final void unregisterThreadUpdateHandler(long threadId,
			MailboxThreadDetailsUpdateHandler handler) {

		Assert.assertEquals(Looper.myLooper(), Looper.getMainLooper(),
				"Must be invoked in main thread only.");

		Set<MailboxThreadDetailsUpdateHandler> handlers = threadUpdateHandlers
				.get(threadId);
		if (!Assert.isEmpty(handlers)) {
			handlers.remove(handler);

			// An already scheduled poll still runs once more, and its startIfNeeded stops the loop
			// if no interested handler remains.
			if (handlers.isEmpty()) {
				threadUpdateHandlers.remove(Long.valueOf(threadId));
			}
		}
	}

	private final void fetchThreadUpdatesForInterestedHandlers() {

		Assert.assertEquals(Looper.myLooper(), Looper.getMainLooper(),
				"Must be invoked in main thread only.");

		fetchThreadUpdatesForInterestedHandlers(null, null);
	}

	/**
	 * Fetches thread updates for all those handlers still registered, that are
	 * both interested in pull updates as well as match additional restrictions
	 * to the detail threads.
	 * 
	 * @param includedThreads
	 *            if given, only threads contained in this set can actually be
	 *            updated
	 * @param excludedThreads
	 *            if given, the threads contained in this set will not be
	 *            updated
	 */
	private final void fetchThreadUpdatesForInterestedHandlers(
			Set<Long> includedThreads, Set<Long> excludedThreads) {

		Assert.assertEquals(Looper.myLooper(), Looper.getMainLooper(),
				"Must be invoked in main thread only.");

		for (Map.Entry<Long, Set<MailboxThreadDetailsUpdateHandler>> handlersByThread : threadUpdateHandlers
				.entrySet()) {
			long threadId = handlersByThread.getKey().longValue();

			// A null set imposes no restriction. The callers here pass null for includedThreads,
			// and either null or the push-notified threads for excludedThreads.
			if ((includedThreads == null || includedThreads.contains(threadId))
					&& (excludedThreads == null || !excludedThreads
							.contains(threadId))) {

				Set<MailboxThreadDetailsUpdateHandler> handlersForThread = handlersByThread
						.getValue();
				if (isAnyInterestedInPullUpdates(handlersForThread)) {
					fetchThreadUpdates(threadId, null);
				}
			}
		}
	}

	/**
	 * Fetches updates for the given thread if any handler is registered for it.
	 */
	private final void fetchThreadUpdatesForRegisteredHandlers(long threadId) {

		Assert.assertEquals(Looper.myLooper(), Looper.getMainLooper(),
				"Must be invoked in main thread only.");

		Set<MailboxThreadDetailsUpdateHandler> handlers = threadUpdateHandlers
				.get(threadId);
		// Unlike the pull pass, any registered handler suffices here, whether or not it wants pull
		// updates.
		if (handlers != null) {
			fetchThreadUpdates(threadId, null);
		}
	}

	/**
	 * maxMessageDate goes unchanged into the request, and every call inside this class passes
	 * null. The request's result, exception or fault goes to the thread's handlers, and its
	 * loading-state changes are forwarded as they occur.
	 */
	public final void fetchThreadUpdates(final long threadId,
			MarktDate maxMessageDate) {

		Assert.assertEquals(Looper.myLooper(), Looper.getMainLooper(),
				"Must be invoked in main thread only.");

		GetMailboxThreadMessagesRequest request = threadUpdateRequests
				.get(threadId);
		if (request != null) {
			// cancel any previous update request
			request.cancel();
		}

		request = new GetMailboxThreadMessagesRequest(threadId, maxMessageDate);

		// The request is stored before submit so that a later call for the same thread can find
		// and cancel it.
		threadUpdateRequests.put(threadId, request);

		RequestResultHandler<MailboxThreadMessages> resultHandler = new RequestResultHandler<MailboxThreadMessages>() {

			@Override
			public void handleResult(MailboxThreadMessages result) {
				// Clears the in-flight entry before dispatching, as the exception and fault
				// branches also do, so finished requests do not linger in the map.
				threadUpdateRequests.remove(threadId);

				cacheAndDispatchToHandler(threadId, result);
			}

			@Override
			public void handleException(Exception exception, Retryable retryable) {
				threadUpdateRequests.remove(threadId);

				dispatchToHandler(threadId, exception);
			}

			@Override
			public void handleError(WebserviceFault fault) {
				threadUpdateRequests.remove(threadId);

				dispatchToHandler(threadId, fault);
			}
		};

		OnLoadingStateChangeListener loadingStateListener = new OnLoadingStateChangeListener() {

			@Override
			public void onLoadingStateChanged(OnLoadingStateChangeListener.LoadingState loadingState) {
				dispatchToHandler(threadId, loadingState);
			}
		};

		request.submit(resultHandler, loadingStateListener);
	}

	private final void cacheAndDispatchToHandler(long threadId,
			MailboxThreadMessages result) {
		// The cache merge happens first, but handlers then receive the fetched result itself, not
		// the merged cache entry.
		mergeIntoCache(threadId, result);

		dispatchToHandler(threadId, result);
	}

	/**
	 * Hook used by OutgoingMailboxMessageManager to redraw a thread after its pending messages
	 * change, without a server fetch.
	 */
	final void updateOutgoingMessageViews(long threadId) {
		dispatchCachedMessagesToHandler(threadId);
	}

	private final void dispatchCachedMessagesToHandler(long threadId) {
		MailboxThreadMessages messages = getFromCache(threadId);
		if (messages == null) {
			// An empty result still lets handlers receive the current outgoing messages when
			// nothing is cached yet.
			messages = new MailboxThreadMessages();
		}

		dispatchToHandler(threadId, messages);
	}

	private final void dispatchToHandler(long threadId,
			MailboxThreadMessages result) {
		Set<MailboxThreadDetailsUpdateHandler> handlers = threadUpdateHandlers
				.get(threadId);
		if (!Assert.isEmpty(handlers)) {
			for (MailboxThreadDetailsUpdateHandler handler : handlers) {
				// The login user id and the outgoing list are looked up again for each handler, so
				// each one gets the list for the user logged in at dispatch time.
				long userId = PulseFactory.getUserManager().getUser()
						.getLoginUserId();
				List<OutgoingMailboxMessage> outgoingMessages = outgoingMessageService
						.getOutgoingMessages(userId, threadId);

				handler.handleUpdate(result, outgoingMessages);
			}
		}
	}

	private final void dispatchToHandler(long threadId, Exception exception) {
		Set<MailboxThreadDetailsUpdateHandler> handlers = threadUpdateHandlers
				.get(threadId);
		if (!Assert.isEmpty(handlers)) {
			for (MailboxThreadDetailsUpdateHandler handler : handlers) {
				handler.handleError(exception);
			}
		}
	}

	private final void dispatchToHandler(long threadId,
			OnLoadingStateChangeListener.LoadingState loadingState) {
		Set<MailboxThreadDetailsUpdateHandler> handlers = threadUpdateHandlers
				.get(threadId);
		if (!Assert.isEmpty(handlers)) {
			for (MailboxThreadDetailsUpdateHandler handler : handlers) {
				handler.onLoadingStateChanged(loadingState);
			}
		}
	}

	private final MailboxThreadMessages getFromCache(long threadId) {
		MailboxThreadMessages result = null;

		// Cache keys are the thread id in decimal; thread 42, for example, is stored under "42".
		Cache.CacheEntry<MailboxThreadMessages> cacheEntry = cache.get(Long
				.toString(threadId));
		if (cacheEntry != null) {
			result = cacheEntry.getItem();
			if (result == null) {
				result = null;
			}
		}

		return result;
	}

	private final void mergeIntoCache(long threadId,
			MailboxThreadMessages result) {
		MailboxThreadMessages previousCacheResult = getFromCache(threadId);
		// With no previous entry the fetched result is stored as it is, without trimming;
		// otherwise it is merged with the cached messages.
		if (previousCacheResult == null) {
			cache.put(Long.toString(threadId), result);
		} else {
			MailboxThreadMessages mergedResult = previousCacheResult
					.mergeWith(result);

			// The merged result is written only when its messages differ from the cached ones and
			// the cached entry does not hold younger messages than the merge; it is then trimmed
			// to the 100 youngest.
			if (!previousCacheResult.hasEqualMessages(mergedResult)
					&& !previousCacheResult.hasYoungerMessages(mergedResult)) {
				// Only update the cache, if the merge changed the messages.
				cache.put(Long.toString(threadId),
						mergedResult.trimToYoungest(MAX_MESSAGES));
			}
		}
	}

	/**
	 * Returns false for an empty collection and stops at the first interested handler.
	 */
	private static final boolean isAnyInterestedInPullUpdates(
			Collection<MailboxThreadDetailsUpdateHandler> handlers) {
		boolean result = false;

		for (MailboxThreadDetailsUpdateHandler handler : handlers) {
			if (handler.isInterestedInPullUpdates()) {
				result = true;
				break;
			}
		}

		return result;
	}

	public void submitMessage(long threadId, String message,
			LocalMarktImage image, Location location) {
		UserManager userManager = PulseFactory.getUserManager();
		OutgoingMailboxMessageManager outgoingMessageManager = PulseFactory
				.getOutgoingMailboxMessageManager();

		// Stores the message as pending for the logged-in user; addMessage also starts the sending
		// service.
		outgoingMessageManager.addMessage(userManager.getUser()
				.getLoginUserId(), threadId, message, image, location);

		// Redraws from the cache so the new pending message appears at once, without waiting for a
		// server round trip.
		updateOutgoingMessageViews(threadId);
	}

	public void retryOutgoingMessages(OutgoingMailboxMessageThreadInstance thread) {
		OutgoingMailboxMessageManager outgoingMessageManager = PulseFactory
				.getOutgoingMailboxMessageManager();

		outgoingMessageManager.retryMessages(thread);

		updateOutgoingMessageViews(thread.getThreadId());
	}

	public void cancelOutgoingMessages(OutgoingMailboxMessage message) {
		OutgoingMailboxMessageManager outgoingMessageManager = PulseFactory
				.getOutgoingMailboxMessageManager();

		outgoingMessageManager.cancelMessage(message);

		// The thread id is reached through the message's thread instance, so that thread's views
		// are redrawn after the deletion.
		updateOutgoingMessageViews(message.getThreadInstance().getThreadId());
	}

	/**
	 * Gets invoked when the thread with the given id has just been read.
	 */
	public void onThreadRead(long threadId) {
		// Forwards the read event by thread id to both notification managers.
		PulseFactory.getMailboxPushNotificationManager().onThreadRead(
				threadId);

		PulseFactory.getUndeliveredMailboxMessageNotificationManager()
				.onThreadRead(threadId);
	}

}
