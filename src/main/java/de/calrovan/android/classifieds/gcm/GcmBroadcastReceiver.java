/*
 * Refreshes the mailbox push notification when an incoming cloud data message of type MAILBOX is
 * addressed to the user who is currently logged in. Intents with no extras, and message types
 * other than plain messages, are skipped early. Every path ends by setting the result code to OK.
 */
package de.calrovan.android.classifieds.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.mailbox.MailboxPushNotificationManager;
import de.calrovan.android.classifieds.persistence.User;
import de.calrovan.android.classifieds.persistence.UserManager;

/**
 * Intercepts all gcm messages.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    private final UserManager userManager;

    private final MailboxPushNotificationManager mailboxPushNotificationManager;

    public GcmBroadcastReceiver() {
        userManager = PulseFactory.getUserManager();
        mailboxPushNotificationManager = PulseFactory.getMailboxPushNotificationManager();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        Bundle extras = intent.getExtras();
        if (extras == null || extras.isEmpty()) {
            setResultCode(Activity.RESULT_OK);
            return;
        }
        String messageType = gcm.getMessageType(intent);
        if(!GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            setResultCode(Activity.RESULT_OK);
            return;
        }

        // The recipient extra may be of any type, so it is parsed from its string form. A missing
        // or non-numeric value makes toString or parseLong throw, which is caught and leaves the
        // id at 0.
        String marktNotificationType = extras.getString("type");
        long recipientUserId = 0;
        try {
            Object recipient = extras.get("recipient");
            recipientUserId = Long.parseLong(recipient.toString());
        } catch (Exception e) {
            //parsing failed
        }

        if (isMailboxNotification(marktNotificationType) && isLoggedIn(recipientUserId)) {
            mailboxPushNotificationManager.updateNotification(context);
        }

        setResultCode(Activity.RESULT_OK);
    }

    private final boolean isMailboxNotification(String marktNotificationType) {
        return "MAILBOX".equals(marktNotificationType);
    }

    /**
     * True only when a user is logged in and their login id equals the recipient. For example, a
     * recipient of "42" matches only login user id 42.
     */
    private final boolean isLoggedIn(long recipientUserId) {
        User user = userManager.getUser();
        return user.isLoggedIn() && user.getLoginUserId() == recipientUserId;
    }
}
