package de.calrovan.android.classifieds;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.facebook.FacebookSdk;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Configuration;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.persistence.ConfigurationManager;
import de.calrovan.android.classifieds.utils.MarktUncaughtExceptionHandler;
import de.calrovan.android.classifieds.utils.Retryable;
import de.calrovan.android.classifieds.webservice.GetConfigurationRequest;
import de.calrovan.android.classifieds.webservice.RequestResultHandler;
import de.calrovan.android.classifieds.webservice.ServerTimeHelper;

import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * Application instance. Passes the actual start of the application to the TrackerManager instance.
 *
 */
public final class Application extends android.app.Application {

    public static final String ACTION_CONFIGURATION_CHANGED = "de.calrovan.android.classifieds.intents.action.CONFIGURATION_CHANGED";

    private static final String             TAG             = "Application";

    private static Context                  context;
    private static String                   webserviceHost;
    private static int nextNotificationId = 324752;

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        // The host (Robolectric) creates the manifest's receivers before onCreate, and their
        // constructors already read the context.
        context = base;
    }

    @Override
    public final void onCreate() {
        // Stored statically for getContext() and the other static helpers, which return null or
        // fail before onCreate has run.
        context = this.getApplicationContext();
        // Strip a trailing port so only host names are compared, e.g. "host:8443" becomes "host".
        // Without a colon the value is kept whole; a colon at index 0 is also left in place.
        String h = context.getString(R.string.REST_HOST);
        int index = h.lastIndexOf(':');
        if (index > 0) {
            h = h.substring(0, index);
        }
        webserviceHost = h;

        // The current default handler is read before it is replaced, so the new handler can be
        // given the previous one.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before the remaining startup steps, so uncaught exceptions they throw on this
        // thread reach this handler.
        Thread.setDefaultUncaughtExceptionHandler(new MarktUncaughtExceptionHandler(PulseFactory.getTrackerManager(),
                defaultHandler));

        ServerTimeHelper.prefetchServerTime();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // Registered on the application, so it stays active for the whole process. Any clock or
        // time-zone change drops the cached server time.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                    ServerTimeHelper.resetServerTime(true);
                }
            }
        }, filter);

        final ConfigurationManager configurationManager = PulseFactory.getConfigurationManager();
        // Only refreshes a configuration that is already stored; otherwise nothing is fetched
        // here. On failure the error is only logged and the stored configuration stays.
        if (configurationManager.isConfigurationAvailable()) {
            new GetConfigurationRequest().submit(new RequestResultHandler<Configuration>() {
                @Override
                public void handleResult(Configuration result) {
                    configurationManager.setConfiguration(result);
                }

                @Override
                public void handleException(Exception e, Retryable retryable) {
                    Log.w(TAG, "Error updating server-side configuration: " + e.getMessage(), e);
                }

                @Override
                public void handleError(WebserviceFault error) {
                    Log.e(TAG, "Server returned an error while updating server-side configuration: "
                            + error.getMessage());
                }
            });
        }

        PulseFactory.getTrackerManager().applicationStart(this);

        PulseFactory.getNewVersionInfoManager().fetchAndShowNewVersionNotificationIfNeeded();

        FacebookSdk.sdkInitialize(getApplicationContext());

    }

    /**
     * {@inheritDoc}
     */
    @SuppressLint({ "InlinedApi" })
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // A low-memory call is passed on as the strongest trim level.
        PulseFactory.dispatchTrimMemory(MemoryAware.TRIM_MEMORY_COMPLETE);
    }

    /**
     * {@inheritDoc}
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        PulseFactory.dispatchTrimMemory(level);
    }

    /**
     * @return Application context.
     */
    public static final Context getContext() {
        return context;
    }

    /**
     * @param uri URI to test
     * @return True if URI host is our webservice host.
     */
    public static final boolean isWebserviceHost(URI uri) {
        // The port was stripped in onCreate, so any port matches; the host comparison is exact and
        // case-sensitive. A URI without a host gives false.
        return webserviceHost.equals(uri.getHost());
    }

    public static final int pxFromDps(int dp) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive values: 3 dp at
        // density 1.5 is 4.5 + 0.5 = 5 px.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * @return Directory for downloads, may return <code>null</code>, e.g. if no external storage is available.
     *         Note: only use if you have the {@link android.Manifest.permission#WRITE_EXTERNAL_STORAGE} permission set!
     */
    public static final File getExternalDownloadsDir() {
        File externalDownloadsDir = null;

        if (hasExternalStorageAvailable()) {
            externalDownloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!externalDownloadsDir.exists()) {
                // The result of mkdirs is not used; exists() is checked again, and null is
                // returned if the directory still is not there.
                externalDownloadsDir.mkdirs();
                if (!externalDownloadsDir.exists()) {
                    externalDownloadsDir = null;
                }
            }
        }

        return externalDownloadsDir;
    }

    /**
     * @return Directory for image export, may return <code>null</code>, e.g. if no external storage is available.
     *         Note: only use if you have the {@link android.Manifest.permission#WRITE_EXTERNAL_STORAGE} permission set!
     */
    public static final File getExternalImageDir() {
        File extRoot = null;

        if (hasExternalStorageAvailable()) {
            // An existing "calrovan.de" folder at the storage root takes precedence. Otherwise the
            // folder under Pictures is used, and it may not exist if mkdirs fails.
            extRoot = new File(Environment.getExternalStorageDirectory(), "calrovan.de");
            if (!extRoot.exists()) {
                extRoot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        "calrovan.de");
                extRoot.mkdirs();
            }
        }
        return extRoot;
    }

    /**
     * Return directory to be used to store intermediate temp files.
     * e.g. temp image resizing files, ...
     * @return the dir or null if external storage is not available.
     */
    public static final File getExternalTmpDir() {

        File tmpDir = null;
        if (hasExternalStorageAvailable()) {
            tmpDir = new File(Application.getContext().getExternalFilesDir(null), "tmp");
            tmpDir.mkdirs();

            // A .nomedia file keeps the media scanner from indexing these temp files. Failing to
            // create it is only logged.
            File nomediaFile = new File(tmpDir, ".nomedia");
            try {
                nomediaFile.createNewFile();
            } catch (IOException e) {
                Log.d("classifieds.Application", "Could not create .nomedia file: " + e.getMessage());
            }
        }
        return tmpDir;
    }

    /**
     * Return directory to be used to store intermediate temp files.
     * e.g. images for create advert
     * @return the dir or null if external storage is not available.
     */
    public static final File getExternalTmpCreateAdvertDir() {

        File tmpDir = null;
        if (hasExternalStorageAvailable()) {
            tmpDir = new File(getExternalTmpDir(), "advertcreation");
            tmpDir.mkdirs();

            File nomediaFile = new File(tmpDir, ".nomedia");
            try {
                nomediaFile.createNewFile();
            } catch (IOException e) {
                Log.d("classifieds.Application", "Could not create .nomedia file: " + e.getMessage());
            }
        }
        return tmpDir;
    }

    /**
     * Clear tmp dir for advert creation images
     */
    public static void clearTmpCreateAdvertDir() {
        if (hasExternalStorageAvailable()) {
            File tmp = getExternalTmpCreateAdvertDir();
            // Only direct entries are deleted. A non-empty subdirectory stays, and then the
            // directory itself cannot be deleted either.
            for (File f : tmp.listFiles()) {
                f.delete();
            }
            tmp.delete();
        }
    }

    /**
     * @return {@code true} if an external storage is available (for writing).
     */
    public static final boolean hasExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts the market app on this app's page - with the fallback to the http://play.google.com page.
     */
    public static final void startMarketPage() {
        startMarketPage(getContext());
    }

    /**
     * @param context Context to use to start intent.
     * @see #startMarketPage()
     */
    public static final void startMarketPage(final Context context) {
        final String appName = context.getPackageName();
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because the context may not be an Activity, for example the application context
        // from startMarketPage().
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            intent.setData(Uri.parse("market://details?id=" + appName));
            context.startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            // Used only when nothing handles the market: scheme; if this also fails, the exception
            // reaches the caller.
            intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + appName));
            context.startActivity(intent);
        }
    }

    /**
     * @return verionCode of application or -1 if not found.
     */
    public static final int getVersionCode() {
        return getVersionCode(getContext());
    }

    /**
     * @param context Context to use for querying the package manager.
     * @return verionCode of application or -1 if not found.
     */
    public static final int getVersionCode(final Context context) {
        // Stays -1 when the package manager cannot find this package.
        int ret = -1;

        try {
            ret = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // No need to log.
        }

        return ret;
    }

    /**
     * @return {@code true} if the current Thread is the main UI thread.
     */
    public static final boolean isMainUIThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * @return {@code true} if network is available
     */
    public static final boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnectedOrConnecting();
    }

    /**
     * Kill the current process immediately.
     */
    public static final void kill() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static int newNotificationId() {
        // Pre-increment: the first id is 324753. The counter starts again with each new process.
        return ++nextNotificationId;
    }
    
    /**
     * Scan file for gallery content insertion 
     * @param filePath path of the file to scan
     */
    public static void scanMediaFile(final String filePath){
        
        // No reference is kept to this client; the connection holds it as its callback. It
        // connects as soon as it is constructed.
        new MediaScannerConnection.MediaScannerConnectionClient() {
            private final MediaScannerConnection mediaScannerConnection = new MediaScannerConnection(context, this);

            {
                mediaScannerConnection.connect();
            }

            @Override
            public void onMediaScannerConnected() {
                mediaScannerConnection.scanFile(filePath, null);
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                // Disconnects only once the scan for this exact path has completed.
                if (path.equals(filePath)) {
                    mediaScannerConnection.disconnect();
                }
            }
    
        };
    }

}
