/*
 * Runs image uploads for an edited advert in the background, one at a time, and reports them
 * through notifications. Each start command deserializes an ImageUpload from its intent, can reset
 * it from an error state, and can remove an old notification before queuing the upload on a single
 * worker thread. The worker shows a foreground progress notification and runs the upload's state
 * machine with a listener that refreshes that notification. It then posts either a success
 * notification or an error notification whose retry action starts this service again with the same
 * upload. The static notification id is shared between the foreground and result notifications.
 */
package de.calrovan.android.classifieds.service.advertupload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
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
import de.calrovan.android.classifieds.ui.EditAdvertUploadAbortedActivity;
import de.calrovan.android.classifieds.utils.AdvertUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Service for uploading the images of an advert during 'edit advert'.
 */
public class EditAdvertUploadService extends Service {

    private static final String TAG = "EditAdvertUploadService";
    /**
     * Serializable extra for {@link Intent}, containing the {@link ImageUpload} that should be
     * processed.
     */
    public static final String INTENT_EXTRA_UPLOAD = "EditAdvertUploadService_IntentExtra_Upload";
    /**
     * Boolean extra for {@link Intent}. If this is set to true an upload which has
     * been aborted is resumed. Allowed values: true, false. If not set defaults to
     * false.
     */
    public static final String INTENT_EXTRA_RESUME_ABORTED = "EditAdvertUploadService_IntentExtra_ResumeAborted";
    /**
     * Integer extra for {@link Intent}. If set, the notification with this id is removed.
     */
    public static final String INTENT_EXTRA_CANCEL_NOTIFICATION = "EditAdvertUploadService_IntentExtra_RemoveNotificationId";
    /**
     * Single-threaded executor created in onCreate; all uploads run on its one worker, so they run
     * strictly in submission order.
     */
    private ExecutorService executorService;
    /**
     * Id of the most recently allocated notification. Progress updates reuse it so they replace
     * the foreground notification instead of adding new ones. The result notifications also
     * overwrite it, because they allocate through newNotificationId.
     */
    private static int currentNotificationId;

    /**
     * Allocates a fresh id from Application and records it as the current one.
     */
    private final static int newNotificationId() {
        return currentNotificationId = Application.newNotificationId();
    }

    private final static int currentNotificationId() {
        return currentNotificationId;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        final ThreadFactory threadFactory = new NamingThreadFactory(
                "de.calrovan.edit_advert_upload_service");
        /*
         * The service must be single threaded to ensure that we wait until a image upload
         * is finished before starting the next (it's because of the foreground
         * notification, which can only display progress for a single image upload).
         */
        executorService = Executors.newSingleThreadExecutor(threadFactory);
    }

    @Override
    public void onDestroy() {
        // Uploads already queued still run after shutdown, but no new ones are accepted.
        executorService.shutdown();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // The upload arrives as a serialized copy, so its transient progress listener is absent
        // until startUpload sets it.
        final ImageUpload upload = (ImageUpload) intent
                .getSerializableExtra(INTENT_EXTRA_UPLOAD);
        // Set by the retry action of an error notification. resumeAborted moves an error state
        // back to the step that failed, so the upload continues with the images still pending and
        // the uuids already collected instead of starting over.
        if (intent.getBooleanExtra(INTENT_EXTRA_RESUME_ABORTED, false)) {
            upload.resumeAborted();
        }
        // The retry action passes the id of its own error notification, so tapping retry removes
        // that notification; without the extra no notification is touched.
        if (intent.hasExtra(INTENT_EXTRA_CANCEL_NOTIFICATION)) {
            final int notificationId = intent.getIntExtra(
                    INTENT_EXTRA_CANCEL_NOTIFICATION, -1);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(notificationId);
        }
        // Work is queued rather than run here because onStartCommand runs on the main thread and
        // the upload blocks on webservice futures.
        executorService.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    // Each upload starts with a new notification id and zero progress, which shows
                    // an indeterminate bar until a non-zero progress value arrives.
                    setForegroundNotification(
                            true,
                            0,
                            Application
                                    .getContext()
                                    .getString(
                                            R.string.editAdvertUploadService_foregroundNotification_uploadingImages));
                    startUpload(upload);
                } catch (RuntimeException ex) {
                    Log.wtf(TAG, ex);
                    // Toasts need a looper thread, so the message is posted to the main thread
                    // rather than shown from the worker.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(Application.getContext(),
                                    R.string.service_internal_error, Toast.LENGTH_LONG).show();
                        }
                    });
                    // Rethrowing ends this task; submit stores the exception in its Future, which
                    // is not kept here.
                    throw ex;
                } finally {
                    // stopSelfResult stops the service only when startId is the most recent start
                    // id, so the service stays alive while commands that arrived later are still
                    // queued behind this one.
                    stopSelfResult(startId);
                }
            }
        });
        // After being killed, the service is not recreated unless a new start command arrives.
        return Service.START_NOT_STICKY;
    }

    private final void setForegroundNotification(final boolean withTicker,
            float progress, String text) {
        final String textTicker = Application.getContext().getString(
                R.string.editAdvertUploadService_foregroundNotification_ticker);
        // Request code 0 and no flags make every progress notification use the same PendingIntent,
        // which opens the search results.
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(
                this, AdvertSearchResultsActivity.class), 0);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(
                getBaseContext());
        builder.setSmallIcon(R.drawable.ic_stat_loading);
        builder.setTicker(textTicker);
        // Progress is a fraction from 0 to 1 scaled to the 0–100 bar, for example 0.925 becomes
        // 92; exactly 0 switches the bar to indeterminate.
        builder.setProgress(100, (int) (progress * 100), progress == 0 ? true : false);
        builder.setContentTitle(textTicker);
        builder.setContentText(text);
        builder.setContentIntent(contentIntent);
        final Notification notification = builder.build();
        // withTicker true allocates a new id for a new upload. false reuses the current id, so
        // startForeground replaces the existing notification with the updated progress.
        if (withTicker) {
            startForeground(newNotificationId(), notification);
        } else {
            startForeground(currentNotificationId(), notification);
        }
    }

    private final void addSuccessNotification(ImageUpload upload) {
        final String tickerTextSmall = Application
                .getContext()
                .getString(
                        R.string.editAdvertUploadService_successNotification_tickerSmall);
        // expandTemplate fills ^1 with the advert subject and ^2 with its id.
        final CharSequence notificationTextSmall = TextUtils.expandTemplate(
                getResources().getText(
                        R.string.editAdvertUploadService_successNotification_textSmall),
                upload.getAdvert().getSubject(), upload.getAdvert().getAdvertId());
        final CharSequence notificationTextBig = TextUtils.expandTemplate(
                getResources().getString(
                        R.string.editAdvertUploadService_successNotification_textBig),
                upload.getAdvert().getSubject(), upload.getAdvert().getAdvertId());
        final Intent intent = AdvertUtils.getExposeIntentForAdvertId(
                upload.getAdvert().getAdvertId(), upload.getAdvert().getSubject());
        // The fresh id serves both as notification id and as request code, so with
        // FLAG_CANCEL_CURRENT each success notification opens the advert it belongs to.
        final int notificationId = newNotificationId();
        final PendingIntent contentIntent = PendingIntent.getActivity(
                Application.getContext(), notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(
                getBaseContext());
        builder.setSmallIcon(R.drawable.ic_stat_success);
        builder.setTicker(tickerTextSmall);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        // The notification is removed once the user taps it.
        builder.setAutoCancel(true);
        builder.setContentTitle(tickerTextSmall);
        builder.setContentText(notificationTextSmall);
        builder.setContentIntent(contentIntent);
        final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(tickerTextSmall);
        bigTextStyle.bigText(notificationTextBig);
        builder.setStyle(bigTextStyle);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId, builder.build());
    }

    private final void addErrorNotification(ImageUpload upload) {
        // Allocated first because the id is also placed into both intents below.
        final int notificationId = newNotificationId();
        final String tickerTextSmall = Application
                .getContext()
                .getString(
                        R.string.editAdvertUploadService_errorNotification_tickerSmall);
        final CharSequence notificationTextSmall = Application
                .getContext()
                .getString(
                        R.string.editAdvertUploadService_errorNotification_textSmall);
        final CharSequence notificationTextBig = TextUtils.expandTemplate(
                getResources().getString(
                        R.string.editAdvertUploadService_errorNotification_textBig),
                upload.getAdvert().getSubject(), upload.getAdvert().getAdvertId());

        final Intent intent = new Intent(Application.getContext(),
                EditAdvertUploadAbortedActivity.class);
        intent.putExtra(
                "EditAdvertUploadAbortedActivity_IntentExtra_AbortedUpload", upload);
        intent.putExtra(
                "EditAdvertUploadAbortedActivity_IntentExtra_NotificationId",
                notificationId);
        // The notification id is used as request code, so each error notification keeps its own
        // PendingIntent with the extras of its own failed upload.
        final PendingIntent contentIntent = PendingIntent.getActivity(
                Application.getContext(), notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(
                getBaseContext());
        builder.setSmallIcon(R.drawable.ic_stat_error);
        builder.setTicker(tickerTextSmall);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        builder.setContentTitle(tickerTextSmall);
        builder.setContentText(notificationTextSmall);
        builder.setContentIntent(contentIntent);
        final CharSequence retryLabel = Application.getContext().getString(
                R.string.uploadAborted_buttonRetry);
        // Retry action: restarts this service with the failed upload, whose serialized state
        // records where it stopped. The intent also carries the resume flag and this
        // notification's id so the notification gets removed.
        final Intent resumeIntent = new Intent(getApplicationContext(),
                EditAdvertUploadService.class);
        resumeIntent.putExtra(INTENT_EXTRA_UPLOAD, upload);
        resumeIntent.putExtra(INTENT_EXTRA_RESUME_ABORTED, true);
        resumeIntent.putExtra(INTENT_EXTRA_CANCEL_NOTIFICATION, notificationId);
        // Using the notification id as request code keeps a separate retry intent for each failed
        // upload.
        final PendingIntent pendingResumeIntent = PendingIntent.getService(
                getApplicationContext(), notificationId, resumeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.addAction(R.drawable.ic_stat_loading, retryLabel, pendingResumeIntent);

        final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(tickerTextSmall);
        bigTextStyle.bigText(notificationTextBig);
        builder.setStyle(bigTextStyle);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId, builder.build());
    }

    private final void startUpload(final ImageUpload upload) {
        // The listener must be set before start, because start calls calculateProgress, which
        // calls the listener right away; the field is transient and empty after deserialization.
        upload.setProgressListener(new NotificationUploadProgressListener());
        final ImageUploadState uploadState = upload.start();
        // Only DONE counts as success; both error states lead to the notification with the retry
        // action.
        if (uploadState.isSuccess) {
            addSuccessNotification(upload);
        } else {
            addErrorNotification(upload);
        }
    }

    /**
     * {@link UploadProgressListener} which displays the upload progress in a foreground
     * notification.
     */
    final class NotificationUploadProgressListener implements UploadProgressListener {

        @Override
        public final void progress(float finishedPercent, String status) {
            // Called on the worker thread by the upload's state machine; each call replaces the
            // foreground notification under the current id.
            setForegroundNotification(false, finishedPercent, status);
        }
    }
}
