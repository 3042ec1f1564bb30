package de.calrovan.android.classifieds.gcm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.ValidatedLogin;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.persistence.LocalPreferences;
import de.calrovan.android.classifieds.persistence.User;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.utils.Retryable;
import de.calrovan.android.classifieds.webservice.RequestResultHandler;
import de.calrovan.android.classifieds.webservice.ValidateLoginRequest;

import java.io.IOException;

/**
 * Manages registration of the device for GCM and sends the registration Id to the webservice.
 */
public class GcmManager {

    private static final String TAG = "GcmManager";

    private final LocalPreferences localPrefs;

    private final UserManager userManager;

    /**
     * Read from resources once per manager.
     */
    private final String GCM_SENDER_ID;

    private GoogleCloudMessaging gcm;

    /**
     * Constructor.
     */
    public GcmManager() {
        localPrefs = PulseFactory.getLocalPreferences();
        userManager = PulseFactory.getUserManager();
        GCM_SENDER_ID =
                Application.getContext().getString(R.string.GOOGLE_CLOUD_PROJECT_NUMBER);
    }

    /**
     * Checks if registration for GCM is needed. If it is needed then it is performed.
     * <p>
     * If the user is logged in, then the current GCM registration ID is also sent to the webservice.
     *
     * @param context Needed so that the gcm manager can initialize itself if it is needed.
     */
    public final void checkRegistration(Context context) {
        checkRegistration(context, null);
    }

    /**
     * Checks if registration for GCM is needed. If it is needed then it is performed.
     * <p>
     * If the user is logged in, then the current GCM registration ID is also sent to the webservice.
     *
     * @param context Needed so that the gcm manager can initialize itself if it is needed.
     * @param listener Callback which will be called with the result of the registration.
     */
    public final void checkRegistration(Context context, GcmRegistrationListener listener) {
        if (listener == null) {
            // Replaced with a no-op so the code below can call the listener unconditionally.
            listener = NULL_LISTENER;
        }

        int playServicesResultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Without Play Services no registration is attempted, and the listener gets false.
        if (playServicesResultCode != ConnectionResult.SUCCESS) {
            listener.onGcmRegistrationResult(false);
            return;
        }

        if (needsRegistration(context)) {
            register(context, listener);
        } else {
            listener.onGcmRegistrationResult(true);
        }
    }

    /**
     * Registration is redone whenever the app version differs from the last recorded one. The
     * version is recorded only after the ID was handled, so an unfinished upload triggers another
     * registration on the next check.
     */
    private final boolean needsRegistration(Context context) {
        int currentVersion = getAppVersion();
        int registeredVersion = localPrefs.getExistingGcmRegistrationVersion();
        return registeredVersion != currentVersion;
    }

    private final void register(final Context context, final GcmRegistrationListener listener) {
        // gcm.register blocks on the network, so it runs in the background. onPostExecute then
        // delivers the result on the UI thread.
        new AsyncTask<Void, Void, String>() {

            @Override protected String doInBackground(Void... params) {
                String registrationId;
                try {
                    // Created lazily and reused for later registrations by this manager.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    registrationId = gcm.register(GCM_SENDER_ID);
                } catch (IOException ex) {
                    // Null signals failure to onPostExecute.
                    registrationId = null;
                    Log.e(TAG, "Unable to register for GCM: " + ex.getMessage(), ex);
                }
                return registrationId;
            }

            @Override protected void onPostExecute(String registrationId) {
                if (registrationId == null) {
                    listener.onGcmRegistrationResult(false);
                } else {
                    storeRegistration(registrationId);
                    // Reports success once the ID is set on the user, before any backend request
                    // has finished.
                    listener.onGcmRegistrationResult(true);
                }
            }
        }.execute(null, null, null);
    }

    private final void storeRegistration(String registrationId) {
        User user = userManager.getUser();
        // Set on the user first, because the login request below is built from that user.
        user.setGcmRegistrationId(registrationId);
        if (user.isLoggedIn()) {
            storeRegistrationIdInBackend(registrationId, user);
        } else {
            // Logged out: no upload happens, so the version is recorded immediately.
            storeRegistrationVersionLocally();
        }
    }

    private final void storeRegistrationIdInBackend(String registrationId, User user) {
        ValidateLoginRequest validateLoginRequest = new ValidateLoginRequest(user);
        validateLoginRequest.submit(new RequestResultHandler<ValidatedLogin>() {

            @Override public void handleResult(ValidatedLogin result) {
                // The version is recorded only on success. Exceptions and faults leave it
                // unrecorded, so the next checkRegistration registers again.
                storeRegistrationVersionLocally();
            }

            @Override public void handleException(Exception exception, Retryable retryable) {
            }

            @Override public void handleError(WebserviceFault fault) {
            }
        });
    }

    private final void storeRegistrationVersionLocally() {
        int appVersion = getAppVersion();

        localPrefs.setExistingGcmRegistrationVersion(appVersion);
    }

    private static final int getAppVersion() {
        Context context = Application.getContext();
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);

            // The installed versionCode of this package.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package is not expected to fail, so a failure becomes
            // unchecked.
            throw new RuntimeException("Could not get package name: " + e.getMessage(), e);
        }
    }

    //*********************************************************************************************
    // inner classes
    //*********************************************************************************************

    /**
     * Implement this class in order to execute processes after the GCM registration is complete.
     */
    public interface GcmRegistrationListener {

        void onGcmRegistrationResult(boolean successful);
    }

    /**
     * Used when callers pass no listener.
     */
    private static final GcmRegistrationListener NULL_LISTENER = new GcmRegistrationListener() {

        @Override public void onGcmRegistrationResult(boolean successful) {
            //Do nothing
        }
    };
}
