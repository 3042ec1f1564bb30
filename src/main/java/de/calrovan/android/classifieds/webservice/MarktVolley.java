/*
 * Builds and starts Volley request queues that pair a HurlStack-based network with a disk cache in
 * the "volley" subfolder of the app cache directory, sized 5 MB by default. Each queue creation
 * also installs a process-wide default CookieHandler. That handler is backed by the factory's
 * persistent cookie store, so HttpURLConnection traffic stores and sends cookies, accepting only
 * those from the webservice host.
 */
package de.calrovan.android.classifieds.webservice;

import android.annotation.SuppressLint;
import android.content.Context;

import com.android.volley.Network;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.utils.cache.volley.DiskBasedCache;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;

public class MarktVolley {

    private static final String DEFAULT_CACHE_DIR = "volley";
    private static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 5; // 5Mb

    public static MarktRequestQueue newRequestQueue() {
        return newRequestQueue(DEFAULT_DISK_CACHE_SIZE);
    }

    public static MarktRequestQueue newRequestQueue(int defaultDiskCacheSize) {

        final Context context = Application.getContext();
        final File cacheDir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);

        final HttpStack stack = new HurlStack();
        // Replaces the JVM-wide default handler on every call, so each new queue installs a new
        // CookieManager; this happens before the queue is started below.
        enableHurlStackCookieStore();
        final Network network = new BasicNetwork(stack);

        final DiskBasedCache diskBasedCache = new DiskBasedCache(cacheDir, defaultDiskCacheSize);

        MarktRequestQueue queue = new MarktRequestQueue(diskBasedCache, network);
        // The queue is started before it is returned, so callers can add requests right away.
        queue.start();

        return queue;
    }

    @SuppressLint("NewApi")
    private final static void enableHurlStackCookieStore() {
        CookieHandler cookieHandler = new CookieManager(PulseFactory.getPersistentCookieStore(),
                new CookiePolicy() {

                    @Override
                    public boolean shouldAccept(URI uri, HttpCookie cookie) {
                        // Cookies from any host other than the webservice host are refused here,
                        // before they reach the store.
                        return Application.isWebserviceHost(uri);
                    }
                });
        CookieHandler.setDefault(cookieHandler);
    }

}
