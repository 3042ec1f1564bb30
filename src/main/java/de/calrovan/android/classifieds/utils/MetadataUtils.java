/*
 * Appends device and app metadata to a list of HTTP name-value parameters, each name prefixed with
 * meta_. The Build fields are added first, then the app's version code and version name, read from
 * the package manager for the app's own package.
 */
package de.calrovan.android.classifieds.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import de.calrovan.android.classifieds.Application;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MetadataUtils {

    /**
     * Changes the list in place and only appends, so calling it twice on one list adds every entry
     * twice.
     */
    public static final void addMetadataParams(List<NameValuePair> params) {
        params.add(new BasicNameValuePair("meta_Build.BRAND", Build.BRAND));
        params.add(new BasicNameValuePair("meta_Build.DEVICE", Build.DEVICE));
        params.add(new BasicNameValuePair("meta_Build.DISPLAY", Build.DISPLAY));
        params.add(new BasicNameValuePair("meta_Build.FINGERPRINT", Build.FINGERPRINT));
        params.add(new BasicNameValuePair("meta_Build.HARDWARE", Build.HARDWARE));
        params.add(new BasicNameValuePair("meta_Build.MANUFACTURER", Build.MANUFACTURER));
        params.add(new BasicNameValuePair("meta_Build.MODEL", Build.MODEL));
        params.add(new BasicNameValuePair("meta_Build.PRODUCT", Build.PRODUCT));
        params.add(new BasicNameValuePair("meta_Build.TAGS", Build.TAGS));
        params.add(new BasicNameValuePair("meta_Build.TYPE", Build.TYPE));
        params.add(new BasicNameValuePair("meta_Build.SERIAL", Build.SERIAL));
        params.add(new BasicNameValuePair("meta_Build.VERSION.CODENAME", Build.VERSION.CODENAME));
        params.add(new BasicNameValuePair("meta_Build.VERSION.RELEASE", Build.VERSION.RELEASE));
        // SDK_INT is an int and is turned into text here; the other Build fields are already
        // strings.
        params.add(new BasicNameValuePair("meta_Build.VERSION.SDK_INT", String.valueOf(Build.VERSION.SDK_INT)));

        // Uses the application-wide context from Application rather than one supplied by the
        // caller.
        final Context context = Application.getContext();
        try {
            // Flags 0 asks for the basic package info, which already holds versionCode and
            // versionName.
            final PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // If the lookup throws NameNotFoundException, both version parameters are left out
            // while the Build ones stay.
            params.add(new BasicNameValuePair("meta_appVersionCode", Integer.toString(packageInfo.versionCode)));
            params.add(new BasicNameValuePair("meta_appVersionName", packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // doesn't happen for the own package
        }
    }
}
