/*
 * Runs create-advert uploads in the background while showing progress in a foreground
 * notification. onStartCommand reads a CreateAdvertUpload from the intent, may resume it and
 * cancel an earlier error notification, then queues the work on a single-thread executor. During
 * the run, progress callbacks redraw the foreground notification under the current id. The end
 * state returned by CreateAdvertUpload.start picks a success notification, which may also start
 * the facebook share service, or an error notification. The error notification has a retry action
 * that sends the same upload back with the resume flag. The static notification id is shared by
 * all these steps.
 */
package de.calrovan.android.classifieds.service.advertupload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.NamingThreadFactory;
import de.calrovan.android.classifieds.ui.AdvertSearchResultsActivity;
import de.calrovan.android.classifieds.ui.CreateAdvertUploadAbortedActivity;
import de.calrovan.android.classifieds.ui.CreateAdvertUploadSuccessActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Service that triggers a create Advert action. This includes uploading the advert data and its
 * images.
 * <p>
 * While this service is running it is in foreground. To inform the user an ongoing notification
 * with the progress is shown all the time.
 * </p>
 * <p>
 * The {@link CreateAdvertUploadService} will stop itself as soon as the upload process is finished.
 * If the upload process aborted the service is shutdown as well and a new notification is posted
 * leading to {@link CreateAdvertUploadAbortedActivity}. The upload can also be resumed directly
 * from the notification.
 * </p>
 * 
 */
public class CreateAdvertUploadService extends Service {

    private static final String TAG = "CreateAdvertUploadService";

    /** Upload to perform given as intent extra using {@link #INTENT_EXTRA_UPLOAD} name. */
    public static final String INTENT_EXTRA_UPLOAD =
            "CreateAdvertUploadService_IntentExtra_Upload";

    /**
     * whether an aborted upload shall be resumed given using {@link #INTENT_EXTRA_RESUME_ABORTED}
     * name.
     */
    public static final String INTENT_EXTRA_RESUME_ABORTED =
            "CreateAdvertUploadService_IntentExtra_ResumeAborted";

    /**
     * Id of a notification to cancel when the command arrives; the retry action of the error
     * notification sets it to that notification's own id, so the error notification goes away once
     * the retry starts.
     */
    public static final String INTENT_EXTRA_CANCEL_NOTIFICATION =
            "CreateAdvertUploadService_IntentExtra_RemoveNotificationId";

    /**
     * Static, so it is shared by every service instance and run; progress updates reuse it, and
     * both result notifications also replace it because they draw their ids through
     * newNotificationId.
     */
    private static int currentNotificationId = 0;

    /**
     * Draws a fresh id from Application.newNotificationId, stores it as the current one and
     * returns it, all in one expression.
     */
    private final static int newNotificationId() {
        return currentNotificationId = Application.newNotificationId();
    }

    /**
     * Returns the last stored id without drawing a new one; this is 0 until an id has been drawn.
     */
    private final static int currentNotificationId() {
        return currentNotificationId;
    }

    /**
     * Progress listener for the advert upload. It sets the foreground notification with a
     * progressbar showing the current calculated progress.
     */
    final class NotificationUploadProgressListener implements
            UploadProgressListener {

        /**
         * Passes each ratio and message on with ticker false, so the running foreground
         * notification is updated in place instead of a new one being posted for every step.
         */
        @Override
        public final void progress(final float ratio, final String message) {

            setForegroundNotification(false, ratio, message);
        }
    }

    /**
     * Has a single worker thread, so uploads queued by several start commands run one after
     * another and never at the same time.
     */
    private ExecutorService executorService;

    /**
     * Returns null because the service is only started, never bound.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Built once per service instance; the factory gives the worker thread a recognizable
        // name.
        ThreadFactory threadFactory = new NamingThreadFactory(
                "de.calrovan.create_advert_upload_service");
        executorService = Executors.newSingleThreadExecutor(threadFactory);
    }

    @Override
    public void onDestroy() {
        // shutdown still runs tasks that are already queued but accepts no new ones; it does not
        // interrupt the upload that is running.
        executorService.shutdown();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The progress listener in CreateAdvertUpload is transient, so startUpload has to set it
        // again before the upload starts.
        final CreateAdvertUpload upload = (CreateAdvertUpload) intent
                .getSerializableExtra(CreateAdvertUploadService.INTENT_EXTRA_UPLOAD);

        boolean resume = intent.getBooleanExtra(INTENT_EXTRA_RESUME_ABORTED, false);
        // Moves an upload that stopped in an error state back to the step that failed; any other
        // state is left unchanged.
        if (resume) {
            upload.resumeAborted();
        }

        if (intent.hasExtra(INTENT_EXTRA_CANCEL_NOTIFICATION)) {
            int notificationId = intent.getIntExtra(INTENT_EXTRA_CANCEL_NOTIFICATION, -1);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }

        // The upload runs on the executor thread, so onStartCommand returns at once on the main
        // thread.
        executorService.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    // ticker true draws a new notification id for this run; a progress of 0 makes
                    // the bar indeterminate until the first real update.
                    setForegroundNotification(true, 0, Application.getContext().getString(
                            R.string.createAdvertUploadService_foregroundNotification_creatingAdvert));
                    startUpload(upload);
                } catch (RuntimeException e) {
                    Log.wtf(TAG, e);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(Application.getContext(), R.string.service_internal_error,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    throw e;
                } finally {
                    // stopSelfResult stops the service only if startId is the most recent start
                    // id, so a command that arrived during this upload keeps the service alive for
                    // its own queued run.
                    CreateAdvertUploadService.this.stopSelfResult(startId);
                }
            }
        });
        // If the process is killed, the service is not restarted and queued uploads are not
        // redelivered.
        return Service.START_NOT_STICKY;
    }

    /**
     * Renders a notification which depends on the current progress percentage and sets the service
     * to foreground mode using the rendered notification.
     * 
     * @param ticker if <code>true</code> a new notification id is used, otherwise the current
     *            one
     * @param progress the progress from <code>0.0f</code> to <code>1.0f</code>
     * @param message the progress message
     */
    private final void setForegroundNotification(boolean ticker,
            float progress, String message) {
        // The same ticker text also serves as the notification title.
        String tickerText = Application
                .getContext()
                .getString(
                        R.string.createAdvertUploadService_foregroundNotification_ticker);

        Intent intent = new Intent(this, AdvertSearchResultsActivity.class);
        // Tapping the progress notification opens the search results screen; request code 0 with
        // no flags.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext());
        builder.setSmallIcon(R.drawable.ic_stat_loading);
        builder.setTicker(tickerText);
        // Maps the 0..1 ratio onto a 0..100 bar, for example 0.4625 times 100 is 46.25, cut to 46;
        // exactly 0 gives an indeterminate bar.
        builder.setProgress(100, (int) (100.0f * progress), progress == 0.0f);
        builder.setContentTitle(tickerText);
        builder.setContentText(message);
        builder.setContentIntent(contentIntent);

        Notification notification = builder.build();
        if (ticker) {
            // Calling startForeground again with the current id replaces the existing foreground
            // notification instead of adding another.
            startForeground(newNotificationId(), notification);
        } else {
            // update the current notification
            startForeground(currentNotificationId(), notification);
        }
    }

    /**
     * Picks one of three texts: mail sent comes before delayed, which comes before plain success.
     * Each template is filled with the advert subject as ^1 and the advert id as ^2.
     */
    private final void addSuccessNotification(CreateAdvertUpload upload,
            boolean activationMailSent, boolean isDelayed) {
        Resources resources = this.getResources();

        CharSequence tickerTextSmall;
        if (activationMailSent) {
            tickerTextSmall = resources
                    .getText(R.string.createAdvertUploadService_successActivationMailSentNotification_tickerSmall);
        } else {
            if (isDelayed) {
                tickerTextSmall = resources
                        .getText(R.string.createAdvertUploadService_successButDelayedNotification_tickerSmall);
            } else {
                tickerTextSmall = resources
                        .getText(R.string.createAdvertUploadService_successNotification_tickerSmall);
            }
        }
        CharSequence notificationTextSmall = TextUtils
                .expandTemplate(
                        resources
                                .getText(R.string.createAdvertUploadService_successNotification_textSmall),
                        upload.getAdvert().getSubject(), upload.getAdvertId());
        CharSequence notificationTextBig;
        if (activationMailSent) {
            notificationTextBig = TextUtils
                    .expandTemplate(
                            resources
                                    .getText(R.string.createAdvertUploadService_successActivationMailSentNotification_textBig),
                            upload.getAdvert().getSubject(), upload.getAdvertId());
        } else {
            if (isDelayed) {
                notificationTextBig = TextUtils
                        .expandTemplate(
                                resources
                                        .getText(R.string.createAdvertUploadService_successButDelayedNotification_textBig),
                                upload.getAdvert().getSubject(), upload.getAdvertId());
            } else {
                notificationTextBig = TextUtils
                        .expandTemplate(
                                resources
                                        .getText(R.string.createAdvertUploadService_successNotification_textBig),
                                upload.getAdvert().getSubject(), upload.getAdvertId());
            }
        }

        Intent notificationIntent = new Intent(Application.getContext(),
                CreateAdvertUploadSuccessActivity.class);
        notificationIntent
                .putExtra(
                        "CreateAdvertUploadSuccessActivity_IntentExtra_SuccessfullUpload",
                        upload)
                .putExtra("CreateAdvertUploadSuccessActivity_IntentExtra_ActivationMailSent",
                        activationMailSent)
                .putExtra("CreateAdvertUploadSuccessActivity_IntentExtra_AdvertIsDelayed",
                        isDelayed);

        // The fresh id also serves as the PendingIntent request code, so success intents of
        // different uploads stay apart. FLAG_CANCEL_CURRENT drops an earlier pending intent that
        // has the same request code.
        int notificationId = newNotificationId();
        PendingIntent pendingIntent = PendingIntent.getActivity(Application.getContext(),
                notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext());
        builder.setSmallIcon(R.drawable.ic_stat_success);
        builder.setTicker(tickerTextSmall);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        // Tapping the notification removes it.
        builder.setAutoCancel(true);
        builder.setContentTitle(tickerTextSmall);
        builder.setContentText(notificationTextSmall);
        builder.setContentIntent(pendingIntent);

        NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
        notificationStyle.setBigContentTitle(tickerTextSmall);
        notificationStyle.bigText(notificationTextBig);
        builder.setStyle(notificationStyle);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification successNotification = builder.build();
        // use a new notification id, so the foreground notification is not replaced
        notificationManager.notify(notificationId, successNotification);

        // The facebook share is started only after the success notification has been posted.
        startShareOnFacebookService(upload);
    }

    private final void addErrorNotification(CreateAdvertUpload upload) {
        // This id is put into both the activity intent and the retry intent, so whichever is used
        // can cancel this notification later.
        int notificationId = newNotificationId();
        Resources resources = this.getResources();

        CharSequence tickerTextSmall = resources
                .getText(R.string.createAdvertUploadService_errorNotification_tickerSmall);
        CharSequence notificationTextSmall = resources
                .getText(R.string.createAdvertUploadService_errorNotification_textSmall);
        CharSequence notificationTextBig = TextUtils.expandTemplate(
                resources.getText(R.string.createAdvertUploadService_errorNotification_textBig),
                upload.getAdvert().getSubject(), upload.getAdvertId());

        Intent notificationIntent = new Intent(Application.getContext(),
                CreateAdvertUploadAbortedActivity.class);
        notificationIntent.putExtra(
                "CreateAdvertUploadAbortedActivity_IntentExtra_AbortedUpload",
                upload);
        notificationIntent.putExtra(
                "CreateAdvertUploadAbortedActivity_IntentExtra_NotificationId", notificationId);
        PendingIntent pendingIntent = PendingIntent.getActivity(Application.getContext(),
                notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext());

        builder.setSmallIcon(R.drawable.ic_stat_error);
        builder.setTicker(tickerTextSmall);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        builder.setContentTitle(tickerTextSmall);
        builder.setContentText(notificationTextSmall);
        builder.setContentIntent(pendingIntent);

        CharSequence resumeTextShort = Application.getContext().getString(R.string.uploadAborted_buttonRetry);
        // The retry intent targets this service and carries the upload, the resume flag and this
        // notification's id; PendingIntent.getService makes the tap deliver a new start command.
        Intent resumeIntent = new Intent(getApplicationContext(), CreateAdvertUploadService.class);
        resumeIntent.putExtra(CreateAdvertUploadService.INTENT_EXTRA_UPLOAD, upload);
        resumeIntent.putExtra(CreateAdvertUploadService.INTENT_EXTRA_RESUME_ABORTED, true);
        resumeIntent.putExtra(CreateAdvertUploadService.INTENT_EXTRA_CANCEL_NOTIFICATION,
                notificationId);
        PendingIntent pendingResumeIntent = PendingIntent.getService(
                getApplicationContext(), notificationId, resumeIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // retry action which resumes the aborted upload in this service
        builder.addAction(R.drawable.ic_stat_loading, resumeTextShort, pendingResumeIntent);

        NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
        notificationStyle.setBigContentTitle(tickerTextSmall);
        notificationStyle.bigText(notificationTextBig);
        builder.setStyle(notificationStyle);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification errorNotification = builder.build();
        // The notification is not auto-cancelled, so it stays until it is cancelled explicitly,
        // for example by the retry command.
        notificationManager.notify(notificationId, errorNotification);
    }

    /**
     * Starts a service which will share the just created advert on facebook.
     * 
     * @param upload the upload of the successfully created advert
     */
    private final void startShareOnFacebookService(CreateAdvertUpload upload) {
        // if the facebook flag was set share the advert on facebook
        if (upload.isShareOnFacebook()) {
            // Passes the advert subject, advert id and contact email to the share service.
            Intent shareServiceIntent = new Intent(getApplicationContext(),
                    ShareAdvertOnFacebookService.class);
            ShareAdvertOnFacebookService.IntentExtras intentExtras = new ShareAdvertOnFacebookService.IntentExtras(
                    upload.getAdvert().getSubject(), upload
                    .getAdvertId(), upload.getAdvert().getEmail());
            shareServiceIntent.putExtra(
                    "ShareAdvertOnFacebookService_IntentExtras",
                    intentExtras);
            startService(shareServiceIntent);
        }
    }

    private final void startUpload(CreateAdvertUpload upload) {
        // Must come before start, because start reports progress right away through this listener.
        upload.setProgressListener(new NotificationUploadProgressListener());
        CreateAdvertUploadState result = upload.start();
        // start returns only once it reaches an end state; the three activation outcomes count as
        // success, and any other end state, meaning either error state, leads to the error
        // notification.
        if (result == CreateAdvertUploadState.ACTIVATED
                || result == CreateAdvertUploadState.ACTIVATED_DELAYED
                || result == CreateAdvertUploadState.ACTIVATION_MAIL_SENT) {
            addSuccessNotification(upload, result == CreateAdvertUploadState.ACTIVATION_MAIL_SENT,
                    result == CreateAdvertUploadState.ACTIVATED_DELAYED);
        } else {
            addErrorNotification(upload);
        }
    }
}
