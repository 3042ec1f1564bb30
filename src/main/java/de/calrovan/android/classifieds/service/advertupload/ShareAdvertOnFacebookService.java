/*
 * Shares an advert on Facebook from a started service, running each share task on one background
 * thread. onStartCommand reads the IntentExtras, and if the current user cannot share for the
 * advert owner's email, it registers a LoginBroadcastReceiver on the LocalBroadcastManager and
 * posts a notification that opens LoginActivity. Otherwise it submits ShareAdvertOnFacebookRequest
 * and blocks until it ends. Facebook-related faults clear the user's publish permission and fall
 * back to the login path, and other webservice faults show a toast on the main thread. After a
 * login broadcast the receiver starts this service again with the same extras, so the check and
 * share run anew.
 */
package de.calrovan.android.classifieds.service.advertupload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.NamingThreadFactory;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.persistence.User;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.ui.LoginActivity;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.webservice.ShareAdvertOnFacebookRequest;

import java.io.Serializable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class ShareAdvertOnFacebookService extends Service {

    /**
     * Key of the Serializable IntentExtras in the start Intent; onStartCommand uses the value
     * without checking it, so every start Intent must carry it.
     */
    public static final String INTENT_EXTRAS = "ShareAdvertOnFacebookService_IntentExtras";

    /**
     * Fetched once when the service is constructed; read on the main thread in onStartCommand and
     * again on the worker thread after a Facebook fault.
     */
    private final UserManager userManager = PulseFactory.getUserManager();
    /**
     * Created in onCreate and shut down in onDestroy; its single thread runs share tasks one at a
     * time in submission order.
     */
    private ExecutorService executorService;
    /**
     * Created in onCreate on the main thread, so Runnables posted from the worker thread, such as
     * the failure toast, run on the main looper.
     */
    private Handler mainThreadHandler;

    /**
     * Carries one share from the caller to the service and on into the login receiver, so a later
     * login can restart exactly the same share.
     */
    public static final class IntentExtras implements Serializable {
        private final String advertSubject;
        private final String advertId;
        private final String advertOwnerEmail;

        public IntentExtras(String advertSubject, String advertId, String advertOwnerEmail) {
            Assert.assertNotEmpty(advertSubject);
            Assert.assertNotEmpty(advertId);
            Assert.assertNotEmpty(advertOwnerEmail);

            this.advertSubject = advertSubject;
            this.advertId = advertId;
            this.advertOwnerEmail = advertOwnerEmail;
        }

        private static final long serialVersionUID = 8912297641991133372L;
    }

    /**
     * Sent to LoginActivity with the skip button and returned in the skip broadcast; it is
     * compared only by advertId, so a receiver can tell whether a skip belongs to its advert.
     */
    public static final class SkipShareKey implements Serializable {
        private final String advertId;

        public SkipShareKey(String advertId) {
            this.advertId = advertId;
        }

        /**
         * Hashes only advertId, with null counted as 0, so equal keys always get equal hashes.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((advertId == null) ? 0 : advertId.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            SkipShareKey other = (SkipShareKey) obj;
            if (advertId == null) {
                if (other.advertId != null)
                    return false;
            } else if (!advertId.equals(other.advertId))
                return false;
            return true;
        }

        private static final long serialVersionUID = -5372647009331697685L;
    }

    /**
     * One receiver exists per waiting share; it ties the share's extras to the notification id
     * used for the notification and its PendingIntent.
     */
    public static final class LoginBroadcastReceiver extends BroadcastReceiver {

        private final IntentExtras intentExtras;
        private final int notificationId;

        public LoginBroadcastReceiver(IntentExtras intentExtras, int notificationId) {
            this.intentExtras = intentExtras;
            this.notificationId = notificationId;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean unregisterReceiver = false;
            // A login means the user may now share, so the share is restarted and the receiver is
            // always removed.
            if("de.calrovan.android.classifieds.ui.fragment.LoginActivity#LoginBroadcast".equals(intent.getAction())) {
                onLoggedIn(context);
                unregisterReceiver = true;
            } else if("de.calrovan.android.classifieds.ui.fragment.LoginActivity#LoginSkippedBroadcast".equals(intent.getAction())) {
                // Every waiting receiver hears each skip broadcast, so only the receiver whose
                // advert matches the skip key removes itself.
                unregisterReceiver = onLoginSkipped(intent);
            }

            // A receiver whose login PendingIntent no longer exists also removes itself on the
            // next broadcast of either action, even when the broadcast is not meant for it.
            if(unregisterReceiver || !isNotificationActive(context)) {
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                localBroadcastManager.unregisterReceiver(this);

                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Same id that showLoginRequiredNotification passed to notify.
                notificationManager.cancel(notificationId);
            }
        }

        /**
         * Goes back through onStartCommand, which checks the user again and may post a new login
         * notification if sharing is still not allowed.
         */
        private void onLoggedIn(Context context) {
            Intent shareService = new Intent(context, ShareAdvertOnFacebookService.class);
            shareService.putExtra(INTENT_EXTRAS, intentExtras);

            context.startService(shareService);
        }

        private boolean onLoginSkipped(Intent intent) {
            boolean result = false;
            final Bundle intentExtras = intent.getExtras();
            if(intentExtras != null) {
                final Serializable skipShareKey_ = intentExtras.getSerializable("LoginSkippedBroadcast_Key");
                // Anything other than a SkipShareKey leaves result false, so the receiver stays
                // registered.
                if(skipShareKey_ != null && skipShareKey_ instanceof SkipShareKey) {
                    final SkipShareKey skipShareKey = (SkipShareKey)skipShareKey_;
                    final String advertId = skipShareKey.advertId;
                    result = Assert.isEqual(this.intentExtras.advertId, advertId);
                }
            }
            return result;
        }

        /**
         * Rebuilds the login PendingIntent with FLAG_NO_CREATE, which yields null when none with
         * this request code and intent exists; any exception leaves the answer true, so the
         * receiver stays registered.
         */
        private boolean isNotificationActive(Context context) {
            boolean result = true;
            try {
                PendingIntent pendingIntent = getLoginPendingIntent(
                        intentExtras.advertSubject, intentExtras.advertId, notificationId, PendingIntent.FLAG_NO_CREATE);
                result = pendingIntent != null;
            } catch (Exception e) {
                // ignore
            }
            return result;
        }
    }

    //
    // Android lifecycle
    //

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service works only through startService.
        return null;
    }

    @Override
    public void onCreate() {
        ThreadFactory threadFactory = new NamingThreadFactory(
                "de.calrovan.share_advert_on_facebook_service");
        // A single worker thread means two shares never run at the same time.
        executorService = Executors.newSingleThreadExecutor(threadFactory);
        mainThreadHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        // shutdown accepts no new tasks but lets tasks already submitted finish.
        executorService.shutdown();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // The user is read here on the main thread and captured by the task, so the task works
        // with the User object current at start.
        final IntentExtras intentExtras = (IntentExtras) intent.getSerializableExtra(INTENT_EXTRAS);
        final User user = userManager.getUser();
        executorService.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    if (!user.canShareOnFacebook(intentExtras.advertOwnerEmail)) {
                        waitForLogin(intentExtras);
                    } else {
                        submitShareRequest(intentExtras);
                    }
                } finally {
                    // stopSelfResult stops the service only if startId is the newest start.
                    // Example: with starts 1 and 2 queued, task 1 ending does not stop it, and
                    // task 2 ending does.
                    ShareAdvertOnFacebookService.this.stopSelfResult(startId);
                }
            }
        });
        // If the process is killed, pending starts are not redelivered.
        return Service.START_NOT_STICKY;
    }

    //
    // Helper
    //

    private final void waitForLogin(IntentExtras intentExtras) {

        // The receiver is registered on the LocalBroadcastManager and outlives this service, which
        // stops when the task ends.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("de.calrovan.android.classifieds.ui.fragment.LoginActivity#LoginBroadcast");
        intentFilter.addAction("de.calrovan.android.classifieds.ui.fragment.LoginActivity#LoginSkippedBroadcast");

        // A fresh id links the notification, the PendingIntent request code and the receiver,
        // keeping several waiting shares apart.
        int notificationId = Application.newNotificationId();
        LoginBroadcastReceiver loginBroadcastReceiver = new LoginBroadcastReceiver(intentExtras, notificationId);
        // Registering before the notification is posted means the receiver is already listening
        // before the user can act on it.
        localBroadcastManager.registerReceiver(loginBroadcastReceiver, intentFilter);

        showLoginRequiredNotification(intentExtras.advertSubject, intentExtras.advertId, notificationId);
    }

    private final void submitShareRequest(final IntentExtras intentExtras) {
        try {
            // get blocks the worker thread until the request completes or fails.
            Future<Void> future = new ShareAdvertOnFacebookRequest(intentExtras.advertId).submitAndGet();
            future.get();
        } catch(Exception e) {
            // Only an ExecutionException whose cause is a WebserviceFault gets handled; any other
            // exception is only logged.
            if(e instanceof ExecutionException && e.getCause() instanceof WebserviceFault) {
                WebserviceFault webserviceFault = (WebserviceFault)e.getCause();
                // Any one of these three error codes means Facebook access has to be granted again
                // through login.
                boolean isFacebookFailure =
                        webserviceFault.containsErrorCode(getString(R.string.ERROR_CODE_INVALID_USER_AUTH))
                        || webserviceFault.containsErrorCode(getString(R.string.ERROR_CODE_NOT_CONNECTED_TO_FACEBOOK))
                        || webserviceFault.containsErrorCode(getString(R.string.ERROR_CODE_INSUFFICIENT_FACEBOOK_PERMISSIONS));

                if (isFacebookFailure) {
                    // The permission is cleared before waiting again; after the next login the
                    // restarted share runs the full check again.
                    userManager.getUser().setFacebookPublishPermission(false);
                    waitForLogin(intentExtras);
                } else {
                    // A Toast has to be shown from the main thread, hence the post through the
                    // Handler created in onCreate.
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(Application.getContext(),
                                    getString(R.string.shareAdvertOnFacebookService_toast_couldNotShareAdvert, intentExtras.advertSubject),
                                    Toast.LENGTH_LONG
                            );
                            toast.show();
                        }
                    });
                }
            } else {
                Log.e(ShareAdvertOnFacebookService.class.getSimpleName(), "" + e.toString() + ": " + e.getMessage());
            }
        }
    }

    /**
     * expandTemplate fills ^1, ^2 in order: the short text and big title get advertId, and the big
     * text gets advertSubject then advertId.
     */
    private final void showLoginRequiredNotification(String advertSubject, String advertId, int notificationId) {

        Resources resources = getResources();
        CharSequence tickerText
                = resources.getText(R.string.shareAdvertOnFacebookService_notificationTicker_short_shareAdvertOnFacebook);
        CharSequence contentTextShort
                = TextUtils.expandTemplate(resources.getText(R.string.shareAdvertOnFacebookService_notificationText_short_shareAdvertOnFacebook), advertId);
        CharSequence contentTitleBig
                = TextUtils.expandTemplate(resources.getText(R.string.shareAdvertOnFacebookService_notificationTitle_big_shareAdvertOnFacebook), advertId);
        CharSequence contentTextBig
                = TextUtils.expandTemplate(resources.getText(R.string.shareAdvertOnFacebookService_notificationText_big_shareAdvertOnFacebook), advertSubject, advertId);

        CharSequence notificationSummaryBig = resources.getText(R.string.shareAdvertOnFacebookService_notificationSummary_big_shareAdvertOnFacebook);

        // Flags 0 creates the PendingIntent or reuses a matching one; the request code
        // notificationId keeps each notification's intent separate.
        PendingIntent pendingIntent = getLoginPendingIntent(advertSubject, advertId, notificationId, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext());
        builder.setSmallIcon(R.drawable.ic_stat_error);
        builder.setTicker(tickerText);
        builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        builder.setContentTitle(tickerText);
        builder.setContentText(contentTextShort);
        builder.setContentIntent(pendingIntent);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(contentTitleBig);
        bigTextStyle.setSummaryText(notificationSummaryBig);
        bigTextStyle.bigText(contentTextBig);
        builder.setStyle(bigTextStyle);

        Notification notification = builder.build();
        // Tapping the notification removes it; the receiver may still cancel it by id later.
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Static so the receiver can rebuild the same intent for its FLAG_NO_CREATE lookup.
     * PendingIntent matching ignores extras, so the lookup depends on the request code and the
     * LoginActivity target.
     */
    private static final PendingIntent getLoginPendingIntent(String advertSubject, String advertId, int notificationId, int flags) {

        Context context = Application.getContext();

        LoginActivity.IntentExtras intentExtras = new LoginActivity.IntentExtras();
        intentExtras.setTitle(context.getString(R.string.createAdvert_title_loginToShareOnFacebook));
        intentExtras.setFacebookButtonLabel(context.getString(R.string.createAdvert_title_loginToShareOnFacebook));
        intentExtras.setIntroText(context.getString(R.string.createAdvert_text_loginToShareOnFacebook, advertSubject));
        // The skip key travels with the skip button and comes back in the skip broadcast, where
        // the receiver matches it by advertId.
        intentExtras.enableSkipButton(context.getString(R.string.createAdvert_text_skipLoginToShareOnFacebook),
                new SkipShareKey(advertId));

        intentExtras.disablePasswordLogin();
        // Only Facebook login is offered, and it asks for publish permission, which sharing needs.
        intentExtras.setRequestFacebookPublishActionPermission(true);

        Intent loginIntent = new Intent(context, LoginActivity.class);
        loginIntent.putExtra("LoginActivity_IntentExtras", intentExtras);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, loginIntent, flags);
        return pendingIntent;
    }
}
