/*
 * Runs as a started, unbound Android service that sends queued mailbox messages, one at a time per
 * thread, whenever the device is online. Each start command drops messages for logged-out users
 * and old failed ones, then builds a RequestChain for each pending thread that is not already
 * running. The chain optionally scales and uploads the message image, then submits the text with
 * the resulting image id. Result and error handlers update the message state, remove the thread
 * from runningRequests and start the service again. That restart picks up the next pending message
 * or stops the service when none remain.
 */
package de.calrovan.android.classifieds.mailbox;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.LocalMarktImage;
import de.calrovan.android.classifieds.model.Location;
import de.calrovan.android.classifieds.model.OutgoingMailboxMessage;
import de.calrovan.android.classifieds.model.OutgoingMailboxMessageThreadInstance;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.persistence.ConfigurationManager;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.tracking.TrackerManager;
import de.calrovan.android.classifieds.tracking.TrackingEvent;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.Predicate;
import de.calrovan.android.classifieds.utils.Predicates;
import de.calrovan.android.classifieds.utils.RequestChain;
import de.calrovan.android.classifieds.utils.Retryable;
import de.calrovan.android.classifieds.webservice.CreateTemporaryMailboxMessageImageRequest;
import de.calrovan.android.classifieds.webservice.MailboxSubmitMessageRequest;
import de.calrovan.android.classifieds.webservice.MarktRequest;
import de.calrovan.android.classifieds.webservice.UnaryRequestSource;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.Callable;

public class OutgoingMailboxMessageService extends Service {
	private final static String LOG_TAG = "OutgoingMailboxMessageService";
	
	/**
	 * Both managers are fetched once per service instance, at construction time.
	 */
	private final OutgoingMailboxMessageManager outgoingMessageManager =
			PulseFactory.getOutgoingMailboxMessageManager();
	private final UserManager userManager = PulseFactory.getUserManager();
	
	/**
	 * Threads whose request chain is in flight; a thread stays in this set from submission until
	 * its result or error handler runs, so at most one message per thread is in flight. It is a
	 * plain HashSet, and every method that touches it asserts the main looper.
	 */
	private final HashSet<OutgoingMailboxMessageThreadInstance> runningRequests = new HashSet<OutgoingMailboxMessageThreadInstance>();

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// When offline with requests still running, the service keeps running so their handlers
		// can restart it later.
		if(Application.isNetworkConnected() == false) {
			// no network connectivity, stop self if we are not waiting for any requests
			if(runningRequests.isEmpty()) {
				stopSelf();
				// The service stops and enables the connectivity receiver, which is named to react
				// to network changes, so sending can resume once the network returns.
				OutgoingMailboxMessageConnectivityBroadcastReceiver.setEnabled(true);	
			}
		} else {
			// Cleanup runs before submission so threads of logged-out users are not sent.
			cleanupDanglingMessages();
			submitRequests();
			// stop service if no requests pending
			if(runningRequests.isEmpty()) {
				stopSelf();
			}
		}
		
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}
	
	private final void cleanupDanglingMessages() {
		outgoingMessageManager.removeMessagesForLoggedOutUsers();
		outgoingMessageManager.removeOldFailedMessages();
	}
	
	private final void submitRequests() {
		Assert.assertMainLooper();
		
		Collection<OutgoingMailboxMessageThreadInstance> pendingMailboxThreads = outgoingMessageManager.getThreadsWithPendingMessages();
		
		for(OutgoingMailboxMessageThreadInstance pendingMailboxThread : pendingMailboxThreads) {
			// Skips threads already in flight, so repeated start commands do not send a thread's
			// message twice.
			if(!runningRequests.contains(pendingMailboxThread)) {
				submitRequest(pendingMailboxThread);
			}
		}
	}
	
	private final void submitRequest(OutgoingMailboxMessageThreadInstance pendingMailboxThread) {
		Assert.assertMainLooper();
		// validate user
		long senderUserId = pendingMailboxThread.getSenderUserId();
		// A thread whose sender is no longer logged in is deleted rather than sent. It is never
		// added to runningRequests.
		if(userManager.getUser().isLoggedIn(senderUserId) == false) {
			outgoingMessageManager.removeThread(pendingMailboxThread);
			return;
		}
		
		// validate message
		OutgoingMailboxMessage nextPendingMessage = outgoingMessageManager.getNextPendingMessage(pendingMailboxThread);
		// With no pending message, the thread is left unmarked and nothing is sent.
		if(nextPendingMessage == null) {
			return;
		}
		
		// submit message
		runningRequests.add(pendingMailboxThread);
		
		// The predicate is fixed when the chain is built, so both image steps are either run or
		// skipped together.
		final Predicate<Void> hasImage = Predicates.always(nextPendingMessage.getImage() != null);
		
		// Data flows from the scaled File to the upload request, which yields a String image id.
		// That id is then passed to SubmitMessageRequestSource.createRequest. Either handler
		// finally calls stopAndRestart.
		RequestChain.create(OutgoingMailboxMessageService.this)
			.withErrorHandler(new SubmitMessageErrorHandler(nextPendingMessage))
			.thenAsyncIf(hasImage, new ImageScalingCallable(nextPendingMessage.getImage()))
			.thenIf(hasImage, new UploadTemporaryImageRequestSource())
			.then(new SubmitMessageRequestSource(pendingMailboxThread.getThreadId(), nextPendingMessage.getText(), nextPendingMessage.getLocation()))
			.submit(new SubmitMessageResultHandler(nextPendingMessage));
	}
	
	private final void stopAndRestart(OutgoingMailboxMessageThreadInstance currentlyRunningRequest) {
		Assert.assertMainLooper();
		
		// The thread must leave the set before the restart, or the next onStartCommand would skip
		// it and its remaining messages.
		runningRequests.remove(currentlyRunningRequest);
		startService(new Intent(OutgoingMailboxMessageService.this, OutgoingMailboxMessageService.class));
	}
	
	private final class SubmitMessageErrorHandler implements RequestChain.ErrorHandler {
		private final Context context = OutgoingMailboxMessageService.this;
		private final OutgoingMailboxMessage message;
		
		public SubmitMessageErrorHandler(OutgoingMailboxMessage message) {
			this.message = message;
		}
		
		@Override
		public final void handleException(Exception exception, Retryable retryable) {
			// Tracking errors are swallowed so the message state is still updated and the service
			// still restarts.
			try {
				PulseFactory.getTrackerManager().getTracker(context).trackNonFatalException(exception);
			} catch (Exception e2) {
				// tracking failures are ignored
			}
			// Unexpected exceptions record the error with no user message, while webservice faults
			// pass the server's user-facing text.
			outgoingMessageManager.handleMessageError(message, null);
			stopAndRestart(message.getThreadInstance());
		}
		
		@Override
		public final void handleWebserviceFault(WebserviceFault fault) {
			outgoingMessageManager.handleMessageError(message, fault.getUserMessage());
			stopAndRestart(message.getThreadInstance());
		}
	}
	
	private final class SubmitMessageResultHandler implements RequestChain.ResultHandler<Void> {
		private final OutgoingMailboxMessage message;
		
		public SubmitMessageResultHandler(OutgoingMailboxMessage message) {
			this.message = message;
		}
		
		@Override
		public final void handleResult(Void result) {
			try {
				TrackerManager.Tracker tracker = PulseFactory.getTrackerManager().getTracker(OutgoingMailboxMessageService.this);
				tracker.trackEvent(TrackingEvent.MailboxEvent.MessageSent);
			} catch (Exception e) {
				// tracking failures are ignored
			}
			
			// The message is marked sent only after the whole chain succeeds, including the image
			// upload.
			outgoingMessageManager.handleMessageSuccess(message);
			
			stopAndRestart(message.getThreadInstance());
		}
	}
	
	private final static class SubmitMessageRequestSource implements UnaryRequestSource<String, Void> {
		private final long threadId;
		private final String text;
		private final Location location;
		
		public SubmitMessageRequestSource(long threadId, String text, Location location) {
			this.threadId = threadId;
			this.text = text;
			this.location = location;
		}
		
		@Override
		public MarktRequest<Void> createRequest(String imageId) {
			MailboxSubmitMessageRequest request = new MailboxSubmitMessageRequest(threadId, text, location);
			request.setImageId(imageId);
			return request;
		}
	}
	
	private final static class UploadTemporaryImageRequestSource implements UnaryRequestSource<File, String> {
		@Override
		public MarktRequest<String> createRequest(File input) {
			return new CreateTemporaryMailboxMessageImageRequest(input);
		}
	}
	
	private final static class ImageScalingCallable implements Callable<File> {
		private final static ConfigurationManager configurationManager = PulseFactory.getConfigurationManager();
		
		private LocalMarktImage image;
		
		public ImageScalingCallable(LocalMarktImage image) {
			this.image = image;
		}
		
		@Override
		public File call() throws Exception {
			Assert.assertNotNull(image);
			// Scales the local image to the configured maximum upload dimension for mailbox
			// messages and returns the file to upload.
			return image.getScaledImageFile(configurationManager.getConfiguration().getImageConfigurations().MAILBOX_MESSAGE_IMAGE.getMaxUploadDimension());
		}
	}
}
