/*
 * Shows, updates or removes a single notification about mailbox messages that could not be
 * delivered for a sender. handleNotification queries the DAO, remembers which thread ids the
 * notification covers and posts or cancels it under one fixed id. onThreadRead cancels the
 * notification when one of those threads is opened. Both entry points assert the main looper,
 * because the remembered id set is unsynchronized.
 */
package de.calrovan.android.classifieds.mailbox;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.UndeliveredMessagesData;
import de.calrovan.android.classifieds.ui.MailboxActivity;
import de.calrovan.android.classifieds.ui.MailboxThreadInstanceForThreadActivity;
import de.calrovan.android.classifieds.utils.Assert;

import java.util.HashSet;
import java.util.List;

public class UndeliveredMailboxMessageNotificationManager {
	private final MailboxDao mailboxDao = PulseFactory.getMailboxDao();
	
	/**
	 * Thread ids covered by the notification currently shown; it is emptied whenever the
	 * notification is rebuilt or cancelled.
	 */
	private final HashSet<Long> lastNotifiedThreadIds = new HashSet<Long>();
	
	/**
	 * One id per manager instance, so each post replaces the previous notification instead of
	 * adding another.
	 */
	private final int NOTIFICATION_ID = Application.newNotificationId();
	
	public void handleNotification(Context context, long senderUserId) {
		Assert.assertMainLooper();
		
		// Cleared first so that a zero count leaves no stale ids behind.
		lastNotifiedThreadIds.clear();
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		UndeliveredMessagesData undeliveredMessages = mailboxDao.getUndeliveredMessagesData(senderUserId);
		// With zero undelivered messages, any visible notification is removed.
		if(undeliveredMessages.getCount() == 0) {
			notificationManager.cancel(NOTIFICATION_ID);
		} else {
			lastNotifiedThreadIds.addAll(undeliveredMessages.getThreadIds());
			
			final String notificationTitle = context.getString(R.string.mailbox_undeliveredNotification_title);
			final String notificationText = getContentText(undeliveredMessages, context);
			final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
			notificationBuilder.setSmallIcon(R.drawable.ic_stat_new_message);
			notificationBuilder.setContentIntent(createMailboxIntent(undeliveredMessages, context));
			// Auto-cancel removes the notification when the user taps it.
			notificationBuilder.setAutoCancel(true);
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
			notificationBuilder.setCategory(NotificationCompat.CATEGORY_ERROR);
			notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			
			notificationBuilder.setContentTitle(notificationTitle);
			notificationBuilder.setContentText(notificationText);
			notificationBuilder.setTicker(notificationTitle);
			notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
					.setBigContentTitle(notificationTitle)
					.bigText(notificationText));
			
			notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
		}
	}
	
	private PendingIntent createMailboxIntent(UndeliveredMessagesData undeliveredMessages, Context context) {
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		
		List<Long> threadIds = undeliveredMessages.getThreadIds();
		// A single affected thread opens that thread directly, while several open the mailbox
		// overview. The parent stack gives Back a sensible path in both cases.
		if(threadIds.size() == 1) {
			Intent intent = new Intent(context, MailboxThreadInstanceForThreadActivity.class);
			intent.putExtra("MailboxThreadInstanceForThreadActivity_IntentExtras",
					new MailboxThreadInstanceForThreadActivity.IntentExtras(threadIds.get(0).longValue()));
			stackBuilder.addNextIntentWithParentStack(intent);
		} else {
			Intent intent = new Intent(context, MailboxActivity.class);
			stackBuilder.addNextIntentWithParentStack(intent);
		}
		
		// FLAG_CANCEL_CURRENT replaces an earlier pending intent, so a changed thread id extra
		// takes effect.
		return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
	}
	
	private String getContentText(UndeliveredMessagesData undeliveredMessages, Context context) {
		String contentText;
		// A count of 1 uses the singular text. Otherwise the count is formatted into the plural
		// text, for example 3 yields the three-message wording.
		if(undeliveredMessages.getCount() == 1) {
			contentText = context.getString(R.string.mailbox_undeliveredNotification_singleMessage_text);
		} else {
			contentText = context.getString(R.string.mailbox_undeliveredMessageNotification_moreMessages_text, undeliveredMessages.getCount());
		}
		
		return contentText;
	}
	
	public final void onThreadRead(long threadId) {
		Assert.assertMainLooper();
		// Reading any covered thread cancels the whole notification. For example, with ids {5, 9},
		// reading thread 9 clears it even though thread 5 is still undelivered.
		if(lastNotifiedThreadIds.contains(threadId)) {
			NotificationManager notificationManager = (NotificationManager) Application.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(NOTIFICATION_ID);
			lastNotifiedThreadIds.clear();
		}
	}
}
