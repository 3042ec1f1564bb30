/*
 * Background service that deletes stale files from one cache directory per start request. The
 * directory path and time-to-live arrive as intent extras, which DiskCache sets when it starts the
 * service. A static single-thread executor is shared by all instances, so cleanups run one at a
 * time in submission order. Each task stops the service for its own start ID once it has finished.
 */
package de.calrovan.android.classifieds.utils.cache;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import de.calrovan.android.classifieds.factory.NamingThreadFactory;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class CacheCleanupService extends Service {

    /**
     * Static and volatile so the double-checked creation in onCreate publishes one executor to all
     * threads and survives service restarts within the process.
     */
    private static volatile ExecutorService executorService;

    private static final String TAG = "CacheCleanupService";

    public static final String INTENT_EXTRA_CACHEDIR = "CacheCleanupService_IntentExtra_CacheDir";

    public static final String INTENT_EXTRA_TTL = "CacheCleanupService_IntentExtra_TimeToLive";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Es soll zu einem Zeitpunkt immer nur ein Cleanup laufen
        if (executorService == null) {
            synchronized (CacheCleanupService.class) {
                if (executorService == null) {
                    ThreadFactory threadFactory = new NamingThreadFactory(
                            "de.calrovan.cache_cleanup_service");
                    executorService = Executors.newSingleThreadExecutor(threadFactory);
                }
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null) {
            Log.wtf(TAG, "Intent is null. This should never happen, when starting with START_NOT_STICKY.");
            // Without an intent there is no directory to clean, so this start ID is released at
            // once.
            stopSelfResult(startId);
        } else {
            final File cacheDir = new File(intent.getStringExtra(INTENT_EXTRA_CACHEDIR));
            // A missing TTL extra defaults to 0, which makes every file modified before now
            // eligible for deletion.
            final long ttl = intent.getLongExtra(INTENT_EXTRA_TTL, 0L);
            executorService.submit(new Runnable() {

                @Override
                public void run() {
                    try {
                        startCleanup(cacheDir, ttl);
                    } finally {
                        // The service is stopped in a finally block so it also stops when cleanup
                        // throws. Because this uses stopSelfResult, it only stops if no newer
                        // start request has arrived since.
                        stopSelfResult(startId);
                    }
                }
            });
        }

        // Service wird nicht neu gestartet, wenn das System diesen beendet hat
        return START_NOT_STICKY;
    }

    private final void startCleanup(File cacheDir, long ttl) {
        // Löscht alle Cache-Dateien, die älter sind als ttl
        String[] cacheFiles = cacheDir.list();
        // list() returns null when the path is not a directory or cannot be read.
        if (cacheFiles == null) {
            Log.w(TAG, "Cache dir is not a directory, won't clean up...");
        } else {
            for (String cacheFile : cacheFiles) {
                File file = new File(cacheDir, cacheFile);
                // For example, with ttl = 3,600,000 ms any entry not modified during the last hour
                // is deleted. Only the directory's direct entries are checked.
                if (file.lastModified() < System.currentTimeMillis() - ttl) {
                    file.delete();
                }
            }
        }
    }

}
