package de.calrovan.android.classifieds.newversion;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.AppVersion;
import de.calrovan.android.classifieds.model.MarktDate;
import de.calrovan.android.classifieds.model.NewVersionInfo;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.persistence.PreferencesManager;
import de.calrovan.android.classifieds.utils.Retryable;
import de.calrovan.android.classifieds.webservice.NewVersionInfoRequest;
import de.calrovan.android.classifieds.webservice.RequestResultHandler;

import java.util.Date;

/**
 * Fetches the current new version info from the webservice and stores it in the shared preferences.
 * If a new version is available a notification on the status bar is created.
 * The webservice will be requested only once a day, so if the last request isn't older than 24h
 * no new request will be executed.
 */
public class NewVersionInfoManager {

    private static final String SHARED_PREFERENCES_NAME = "marktNewVersionInfoPreferences";

    private static final String STORED_LAST_REQUEST_TIMESTAMP = "lastRequestTimestamp";
    private static final String STORED_LAST_REQUEST_INSTALLED_VERSION = "lastRequestInstalledVersion";
    private static final String STORED_LAST_NEW_VERSION = "lastNewVersion";
    private static final String STORED_LAST_NEW_VERSION_DATE = "lastNewVersionDate";
    
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 still fits in int. A larger factor here would overflow
     * before widening to long.
     */
    private static final long REQUEST_AGAIN_AFTER_MILLIS = 1000 * 60 * 60 * 24; // 24h in millis
    
    /**
     * Static, so cancel-and-notify pairs from different instances never interleave.
     */
    private static final Object MONITOR = new Object(); // for syncing the use of the notificationManager
    
    private final PreferencesManager preferencesManager;
    private final Context context;
    private boolean requestCurrentlyRunning = false;
    private final int NEWVERSION_NOTIFICATION_ID;
    
    public NewVersionInfoManager(final Context context) {
        this.context = context;
        this.preferencesManager = new PreferencesManager(SHARED_PREFERENCES_NAME);
        // The id is taken once per instance and reused, so a repost replaces this instance's own
        // notification.
        NEWVERSION_NOTIFICATION_ID = Application.newNotificationId();
    }
    
    /**
     * If a new version is available (remote) a status bar notification is displayed.
     * Possible hints for the user would be changelog or open market. 
     */
    public final void fetchAndShowNewVersionNotificationIfNeeded() {
        // Do we need to request an update or set a new notification?
        if (shouldRefetch()) {
            // On a refetch the stored version isn't reshown here. A notification appears only if
            // the response carries a newer release.
            doRequest();
        } else {
            // No update needed.
            // Try to recreate notification with stored new version info
            String newVersion = getStoredLastNewVersion();
            // Null before any newer release was seen, after the user dismissed the notification, or
            // once the server reports no newer version.
            if (newVersion != null) {
                showNotification(newVersion);
            }
        }
    }
    
    /**
     * Displays a new notification
     * 
     * @param newVersion version to be displayed in the notification.
     */
    private final void showNotification(final String newVersion) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_new_version);
        notificationBuilder.setContentTitle(context.getString(R.string.newVersion_title));
        notificationBuilder.setContentText(context.getString(R.string.newVersion_text_v, newVersion));
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_PROMO);
        
        PendingIntent onDismiss = NewVersionBroadcastReceiver.getIgnoreVersionUpdateIntent(context);
        PendingIntent openChangelog = NewVersionBroadcastReceiver.getOpenChangeLogIntent(context);
        PendingIntent openMarket = NewVersionBroadcastReceiver.getOpenMarketPlaceIntent(context);
        
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(openChangelog);
        notificationBuilder.setDeleteIntent(onDismiss);
        notificationBuilder.addAction(0, context.getString(R.string.newVersion_button_changes), openChangelog);
        notificationBuilder.addAction(0, context.getString(R.string.newVersion_button_update), openMarket);
        
        // Must happen before notify, so the delete and action broadcasts reach an enabled
        // receiver.
        NewVersionBroadcastReceiver.setEnabled(true);
        
        NotificationManager notificationManager  = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        synchronized(MONITOR) {
            // Removes any existing copy so the notification is posted anew.
            notificationManager.cancel(NEWVERSION_NOTIFICATION_ID);
            notificationManager.notify(NEWVERSION_NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    public void onNotificationDismissed() {
        // Clearing the version stops the notification from being reposted. The stored release date
        // stays, so the same release won't notify again.
        setStoredLastNewVersion(null);
        NewVersionBroadcastReceiver.setEnabled(false);
    }
    
    /**
     * If the last request isn't older than {@link #REQUEST_AGAIN_AFTER_MILLIS}
     * we don't refetch data.
     * But if the installed app version is newer than at the last request we will also refetch the version info.
     * 
     * @return true if a new request should be initiated
     */
    private final boolean shouldRefetch() {
        boolean refetch = false;
        // check the installed version at the time of the last request
        int lastRequestVersion = getStoredLastRequestInstalledVersion();
        
        // The stored default is -1, so a first run, or any upgrade since the last request, forces
        // a refetch.
        if (Application.getVersionCode() > lastRequestVersion) {
            // The user upgraded after the last request
            refetch = true;
        } else {
            // It's time for a new request if the last was older than REQUEST_AGAIN_AFTER_MILLIS 
            long lastRequestTimestamp = getStoredLastRequestDate();
            // Last request at T means the next one is due at T + 86,400,000 ms. The -1 default is
            // far in the past, so it refetches. A clock set backwards delays the next request.
            refetch = System.currentTimeMillis() >= (lastRequestTimestamp + REQUEST_AGAIN_AFTER_MILLIS);
        }
        
        return refetch;
    }
    
    private final String getStoredLastNewVersion() {
        return preferencesManager.getString(STORED_LAST_NEW_VERSION, null);
    }

    private final void setStoredLastNewVersion(final String version) {
        preferencesManager.setString(STORED_LAST_NEW_VERSION, version);
    }

    private final long getStoredLastRequestDate() {
        return preferencesManager.getLong(STORED_LAST_REQUEST_TIMESTAMP, -1);
    }
    
    private final void setStoredLastRequestDate() {
        preferencesManager.setLong(STORED_LAST_REQUEST_TIMESTAMP, System.currentTimeMillis());
    }
    
    private final int getStoredLastRequestInstalledVersion() {
        return preferencesManager.getInteger(STORED_LAST_REQUEST_INSTALLED_VERSION, -1);
    }

    private final void setStoredLastRequestInstalledVersion() {
        preferencesManager.setInteger(STORED_LAST_REQUEST_INSTALLED_VERSION, Application.getVersionCode());
    }

    private final MarktDate getStoredLastReleaseDate() {
        long lastNewVersion = preferencesManager.getLong(STORED_LAST_NEW_VERSION_DATE, -1);
        // -1 marks "no release date stored yet".
        return lastNewVersion == -1 ? null : new MarktDate(new Date(lastNewVersion));
    }

    private final void setStoredLastReleaseDate(MarktDate version) {
        preferencesManager.setLong(STORED_LAST_NEW_VERSION_DATE, version.getTime());
    }

    private final void doRequest() {
        // This prevents overlapping requests from this instance. Each of the three callbacks
        // resets the flag; if none runs, this instance never requests again.
        if (!requestCurrentlyRunning) {
            requestCurrentlyRunning = true;
            new NewVersionInfoRequest().submit(new RequestResultHandler<NewVersionInfo>() {
                @Override
                public void handleResult(final NewVersionInfo responseType) {
                    AppVersion newVersionData = responseType.getLastNewVersion();

                    // Timestamp and installed version are stored only on success. After an error
                    // or exception the next call requests again instead of waiting 24h.
                    setStoredLastRequestDate();
                    setStoredLastRequestInstalledVersion();
                    requestCurrentlyRunning = false;
                    
                    // Null means the server reports no new version, so the stored version is
                    // cleared and not reposted. Any shown notification is left untouched.
                    if (newVersionData != null) {
                        MarktDate storedLastReleaseDate = getStoredLastReleaseDate();
                        MarktDate incomingReleaseDate = newVersionData.getReleaseDate();
                        String incomingVersion = newVersionData.getVersionName();

                        // This notifies only for a release strictly later than the last one
                        // notified, so a dismissed release stays dismissed.
                        if (storedLastReleaseDate == null || storedLastReleaseDate.isBefore(incomingReleaseDate)) {
                            setStoredLastNewVersion(incomingVersion);
                            setStoredLastReleaseDate(incomingReleaseDate);
                            showNotification(incomingVersion);
                        }
                    } else {
                        setStoredLastNewVersion(null);
                    }
                }

                @Override
                public void handleException(final Exception exception, final Retryable retryFunction) {
                    requestCurrentlyRunning = false;
                }
                
                @Override
                public void handleError(final WebserviceFault fault) {
                    requestCurrentlyRunning = false;
                }
            });
        }
    }
}
