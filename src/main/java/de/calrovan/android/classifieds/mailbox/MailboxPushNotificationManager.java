/*
 * Fetches the current mailbox push-notification data from the webservice, shows it as a single
 * system notification and forwards it to MailboxManager. Fetching is driven by a schedule kept in
 * preferences, an update time and a retry count: updateNotification makes an attempt due
 * immediately, while updateNotificationIfNeeded fetches only when a time is stored, due, and
 * retries remain, and moves the time one minute ahead before each request. A successful result
 * clears the schedule. The notification lists the threads and messages in inbox style, uses the
 * newest message as ticker, and for a single thread first loads the advert image as large icon.
 * The ids of the threads shown are remembered so that reading one of them removes the
 * notification.
 */
package de.calrovan.android.classifieds.mailbox;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.IMarktImage;
import de.calrovan.android.classifieds.model.MailboxAdvert;
import de.calrovan.android.classifieds.model.MailboxPushNotification;
import de.calrovan.android.classifieds.model.MailboxPushNotificationMessage;
import de.calrovan.android.classifieds.model.MailboxPushNotificationThread;
import de.calrovan.android.classifieds.model.MailboxThread;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.persistence.PreferencesManager;
import de.calrovan.android.classifieds.persistence.SettingsManager;
import de.calrovan.android.classifieds.ui.MailboxActivity;
import de.calrovan.android.classifieds.ui.MailboxThreadInstanceForThreadActivity;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.Retryable;
import de.calrovan.android.classifieds.webservice.GetMailboxPushNotificationRequest;
import de.calrovan.android.classifieds.webservice.RequestResultHandler;

import java.util.Date;
import java.util.HashSet;

public final class MailboxPushNotificationManager {

    private static final String TAG = "MailboxPushNotificationManager";

    /**
     * One minute, in milliseconds, between attempts that have not succeeded.
     */
    private static final long RETRY_DELAY = 60 * 1000;

    /**
     * Compared with ">", so after a forced update the counts 0 to 5 each pass and six attempts are
     * made before fetching stops.
     */
    private static final int MAX_RETRIES = 5;

    private static final String SHARED_PREFERENCES_NAME = "marktMailboxPushNotificationPreferences";

    private static final String PREFERENCE_FIELD_UPDATE_TIME = "_mbxpn_updateTime";

    private static final String PREFERENCE_FIELD_UPDATE_RETRY_COUNT = "_mbxpn_updateRetryCount";

    /**
     * Guards the preference schedule's read-modify-write and the set of notified thread ids.
     */
    private final Object MONITOR = new Object();

    /**
     * Ids of the threads in the notification currently posted; onThreadRead checks against this
     * set.
     */
    private final HashSet<Long> lastNotifiedThreadIds = new HashSet<Long>();

    private final MailboxManager mailboxManager = PulseFactory.getMailboxManager();

    private final PreferencesManager preferencesManager = new PreferencesManager(SHARED_PREFERENCES_NAME);

    private final SettingsManager settingsManager = PulseFactory.getSettingsManager();

    /**
     * One id per manager instance; every post and cancel uses it, so the mailbox shows at most one
     * notification at a time.
     */
    private final int MAILBOX_SYSTEM_NOTIFICATION_ID = Application.newNotificationId();

    /**
     * The most recently submitted fetch; it is cancelled when a newer fetch starts.
     */
    private GetMailboxPushNotificationRequest updateRequest;

    private final Long getPreferenceUpdateTime() {
        return preferencesManager.getLong(PREFERENCE_FIELD_UPDATE_TIME);
    }

    private final int getPreferenceUpdateRetryCount() {
        // An unset count reads as 0.
        return preferencesManager.getInteger(PREFERENCE_FIELD_UPDATE_RETRY_COUNT, 0);
    }

    private final void setPreferencesUpdateSchedule(Long updateTime, int retryCount) {
        // A null update time means nothing is pending, and Long.MIN_VALUE means due at once.
        preferencesManager.setLong(PREFERENCE_FIELD_UPDATE_TIME, updateTime);
        preferencesManager.setInteger(PREFERENCE_FIELD_UPDATE_RETRY_COUNT, retryCount);
    }

    public final void updateNotification(Context context) {
        synchronized (MONITOR) {
            // Long.MIN_VALUE is never later than the current time, and a count of 0 restores the
            // full retry budget.
            setPreferencesUpdateSchedule(Long.MIN_VALUE, 0);
        }
        updateNotificationIfNeeded(context);
    }

    public final void updateNotificationIfNeeded(final Context context) {
        synchronized (MONITOR) {
            Long updateTime = getPreferenceUpdateTime();
            int retryCount = getPreferenceUpdateRetryCount();
            // Null is written after a successful fetch, so no further fetch happens until
            // updateNotification is called again.
            if (updateTime == null) {
                return;
            }
            if (updateTime > System.currentTimeMillis()) {
                return;
            }
            if (retryCount > MAX_RETRIES) {
                return;
            }
            // The next attempt is booked before the request runs, so a failed request leaves it in
            // place and a call made after RETRY_DELAY tries again; a success clears it in
            // handleNotification.
            setPreferencesUpdateSchedule(System.currentTimeMillis() + RETRY_DELAY, retryCount + 1);
        }

        if (updateRequest != null) {
            updateRequest.cancel();
        }
        updateRequest = new GetMailboxPushNotificationRequest();
        updateRequest.submit(new RequestResultHandler<MailboxPushNotification>() {

            @Override
            public void handleResult(MailboxPushNotification mailboxPushNotification) {
                handleNotification(context, mailboxPushNotification);
            }

            @Override
            public void handleException(Exception e, Retryable retryable) {
                // Failures are only logged; a retry depends on the schedule written before the
                // request.
                Log.e(TAG, "Error updating mailbox push notifications.", e);
            }

            @Override
            public void handleError(WebserviceFault fault) {
                Log.e(TAG, "Error while retrieving mailbox push notification: " + fault + ".");
            }
        });
    }

    private final void handleNotification(Context context, MailboxPushNotification mailboxPushNotification) {
        // The notification is shown first, then MailboxManager stores the unread count and
        // refreshes its handlers, and finally the schedule is cleared.
        showNotification(mailboxPushNotification, context);
        mailboxManager.handlePushNotification(mailboxPushNotification);
        setPreferencesUpdateSchedule(null, 0);
    }

    private final void showNotification(final MailboxPushNotification mailboxPushNotification, final Context context) {
        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // An empty thread list removes any posted mailbox notification instead of posting a new
        // one.
        if (mailboxPushNotification.getThreads().isEmpty()) {
            notificationManager.cancel(MAILBOX_SYSTEM_NOTIFICATION_ID);
        }
        else {
            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_new_message);
            notificationBuilder.setContentIntent(createMailboxIntent(mailboxPushNotification, context));
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            // Example: one message gives the singular title; an unknown (null) total gives the
            // generic plural; a total of 4 is formatted into the counted title.
            if (mailboxPushNotification.hasSingleMessage()) {
                notificationBuilder.setContentTitle(context.getString(R.string.mailbox_pushNotification_title_newMessage));
            }
            else if (mailboxPushNotification.getTotalNotificationMessages() == null) {
                notificationBuilder.setContentTitle(context.getString(R.string.mailbox_pushNotification_title_newMessages));
            }
            else {
                notificationBuilder.setContentTitle(context.getString(
                        R.string.mailbox_pushNotification_title_xNewMessages,
                        mailboxPushNotification.getTotalNotificationMessages()));
            }

            final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            notificationBuilder.setStyle(inboxStyle);

            final Uri notificationSoundUri = settingsManager.getNotificationSoundUri();
            if (notificationSoundUri != null) {
                notificationBuilder.setSound(notificationSoundUri);
            }

            final boolean notificationLEDActive = settingsManager.isNotificationLEDActive();
            if (notificationLEDActive) {
                // The LED blinks in the mailbox colour, 1600 ms on and 400 ms off.
                notificationBuilder.setLights(context.getResources().getColor(R.color.notificationLed_mailbox), 1600, 400);
            }

            // The epoch start lets the first message beat the bound; each message for which
            // isYoungerThan holds replaces ticker and content text, and its send date becomes the
            // new bound.
            Date tickerMessageDate = new Date(0);
            for (final MailboxPushNotificationThread thread : mailboxPushNotification.getThreads()) {
                final MailboxThread mailboxThread = thread.getMailboxThread();
                final MailboxAdvert mailboxAdvert = mailboxThread.getMailboxAdvert();
                final String subject = mailboxThread.getSubject();
                final String advertTitle = mailboxAdvert == null ? null : mailboxAdvert.getSubject();

                // A thread with a subject gets an italic subject line ahead of its message lines.
                if (Assert.isNotEmpty(subject)) {
                    inboxStyle.addLine(Html.fromHtml(context.getString(R.string.mailbox_pushNotification_threadSubject) + ": " +
                            "<i>" + subject + "</i>"));
                }
                for (final MailboxPushNotificationMessage message : thread.getMessages()) {
                    final String messageText;
                    // Text fallback: empty text with images shows the image placeholder, empty
                    // text with a location shows the location placeholder, and otherwise the text
                    // itself is used, even if empty.
                    if (Assert.isEmpty(message.getText()) && Assert.isNotEmpty(message.getImages())) {
                        messageText = context.getString(R.string.mailbox_pushNotification_noTextOnlyImage);
                    }
                    else if (Assert.isEmpty(message.getText()) && message.getLocation() != null) {
                        messageText = context.getString(R.string.mailbox_pushNotification_noTextOnlyLocation);
                    }
                    else {
                        messageText = message.getText();
                    }
                    final String messageSender;
                    // Sender fallback: the message sender, then the advert title, then the generic
                    // unknown-sender string.
                    if (Assert.isNotEmpty(message.getSender())) {
                        messageSender = message.getSender();

                    }
                    else if (Assert.isNotEmpty(advertTitle)) {
                        messageSender = advertTitle;
                    }
                    else {
                        messageSender = context.getString(R.string.mailbox_pushNotification_unknownMessageSender);
                    }

                    final Spanned line = Html.fromHtml(messageSender + ": " + "<b>" + messageText + "</b>");
                    inboxStyle.addLine(line);

                    if (message.isYoungerThan(tickerMessageDate)) {
                        tickerMessageDate = message.getSendDate();
                        notificationBuilder.setTicker(line);
                        notificationBuilder.setContentText(line);
                    }
                }
            }

            // A large icon is used only when the notification covers a single thread whose advert
            // has an image.
            if (mailboxPushNotification.hasSingleThread()) {
                final MailboxThread mailboxThread = mailboxPushNotification.getThread().getMailboxThread();
                final MailboxAdvert mailboxAdvert = mailboxThread.getMailboxAdvert();
                final IMarktImage image = mailboxAdvert == null ? null : mailboxAdvert.getImage();

                if (image != null) {
                    // load the advert image as large icon before showing the notification
                    image.getCropped().getForDimensions(
                            Application.pxFromDps(48), Application.pxFromDps(48)).getImage(new IMarktImage.OnLoadListener() {

                        @Override
                        public void onLoad(IMarktImage.IMarktImageInstance imageInstance, Bitmap bitmap, boolean immediatelyAfterCreation) {
                            // A null bitmap still posts the notification, only without a large
                            // icon.
                            if (bitmap != null) {
                                notificationBuilder.setLargeIcon(bitmap);
                            }

                            showNotificationContinuation(mailboxPushNotification, notificationBuilder, context);
                        }
                    });
                    return; // otherwise continuation code will be run twice
                }
            }

            showNotificationContinuation(mailboxPushNotification, notificationBuilder, context);
        }
    }

    /**
     * Thread ids are replaced and the notification posted under MONITOR, so onThreadRead never
     * sees a set that does not match the posted notification.
     */
    private final void showNotificationContinuation(MailboxPushNotification mailboxPushNotification, NotificationCompat.Builder notificationBuilder, Context context) {
        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        synchronized (MONITOR) {
            lastNotifiedThreadIds.clear();
            lastNotifiedThreadIds.addAll(mailboxPushNotification.getThreadIds());

            // cancel first, then post the updated notification
            notificationManager.cancel(MAILBOX_SYSTEM_NOTIFICATION_ID);
            notificationManager.notify(MAILBOX_SYSTEM_NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    private final PendingIntent createMailboxIntent(MailboxPushNotification mailboxPushNotification, Context context) {
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // A single thread opens that thread directly with its parent activities on the back stack;
        // several threads open the mailbox list.
        if (mailboxPushNotification.hasSingleThread()) {
            Intent intent = new Intent(context, MailboxThreadInstanceForThreadActivity.class);
            intent.putExtra("MailboxThreadInstanceForThreadActivity_IntentExtras",
                    new MailboxThreadInstanceForThreadActivity.IntentExtras(mailboxPushNotification.getThread()
                            .getMailboxThread()));
            stackBuilder.addNextIntentWithParentStack(intent);
        }
        else {
            Intent intent = new Intent(context, MailboxActivity.class);
            stackBuilder.addNextIntentWithParentStack(intent);
        }

        // FLAG_CANCEL_CURRENT replaces an earlier pending intent with request code 0, so tapping
        // uses the extras of the latest notification.
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public final void onThreadRead(long threadId) {
        synchronized (MONITOR) {
            // The notification is removed only if the read thread appears in it; clearing the set
            // means later reads do nothing until the next notification is posted.
            if (lastNotifiedThreadIds.contains(threadId)) {
                final NotificationManager notificationManager = (NotificationManager) Application.getContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(MAILBOX_SYSTEM_NOTIFICATION_ID);
                lastNotifiedThreadIds.clear();
            }
        }
    }
}
