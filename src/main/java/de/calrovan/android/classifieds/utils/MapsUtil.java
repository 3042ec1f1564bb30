/*
 * Decides whether Google Maps can run on the device and wraps the outcome in result objects that
 * give an error text and, for Play services problems, a recovery dialog; it also converts app
 * coordinates to LatLng and computes the bounding box of a circle. isGoogleMapsSupported checks
 * OpenGL ES 2 first and only then asks Google Play services, mapping its status code to a
 * MapsAvailabilityResultType. Base results are never user recoverable and offer no dialog;
 * GooglePlayResult overrides both by passing its stored code to GooglePlayServicesUtil.
 */
package de.calrovan.android.classifieds.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.pm.ConfigurationInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.Coordinates;

public class MapsUtil {

    public static LatLng getFromCoordinates(Coordinates coordinates) {
        return new LatLng(coordinates.getLatitude(), coordinates.getLongitude());
    }

    public static LatLngBounds getCircleBounds(Circle circle) {
        LatLng center = circle.getCenter();
        double radius = circle.getRadius();
        return getCircleBounds(center, radius);
    }

    /**
     * Includes the four points one radius away to the north, east, south and west, so the box just
     * encloses the circle; radius is in meters as SphericalUtil.computeOffset expects, and the
     * heading is in degrees clockwise from north.
     */
    public static LatLngBounds getCircleBounds(LatLng center, double radius) {
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(SphericalUtil.computeOffset(center, radius,   0))
                .include(SphericalUtil.computeOffset(center, radius,  90))
                .include(SphericalUtil.computeOffset(center, radius, 180))
                .include(SphericalUtil.computeOffset(center, radius, 270))
                .build();
        return bounds;
    }

    public static enum MapsAvailabilityResultType {
        SUCCESS,
        OPENGL_ES_2_REQUIRED,
        SERVICE_VERSION_UPDATE_REQUIRED,
        SERVICE_MISSING_OR_DISABLED,
        UNKNOWN
    }

    /**
     * Carries the result type and the context used later to resolve error strings.
     */
    public static abstract class MapsAvailabilityResult {
        private final MapsAvailabilityResultType type;

        protected final Context context;

        protected MapsAvailabilityResult(MapsAvailabilityResultType type, Context context) {
            this.type = type;
            this.context = context;
        }

        public MapsAvailabilityResultType getResultType() {
            return this.type;
        }

        public abstract String getErrorString();

        public boolean isUserRecoverable() {
            return false;
        }

        public Dialog getErrorDialog(Activity activity, int requestCode, OnCancelListener cancelListener) {
            return null;
        }

    }

    public static class OpenGlRequiredResult extends MapsAvailabilityResult {
        protected OpenGlRequiredResult(Context context) {
            super(MapsAvailabilityResultType.OPENGL_ES_2_REQUIRED, context);
        }

        @Override
        public String getErrorString() {
            return this.context.getResources().getString(R.string.googleMaps_error_openGlES2required);
        }
    }

    public static class GooglePlayResult extends MapsAvailabilityResult {
        /**
         * The raw status code from GooglePlayServicesUtil, kept so error text, recoverability and
         * dialog are all derived from it.
         */
        private final int errorCode;

        public GooglePlayResult(MapsAvailabilityResultType type, Context context, int errorCode) {
            super(type, context);
            this.errorCode = errorCode;
        }

        @Override
        public String getErrorString() {
            return this.context.getString(R.string.googleMaps_error_googlePlayErrorCode,
                    GooglePlayServicesUtil.getErrorString(errorCode));
        }

        @Override
        public boolean isUserRecoverable() {
            return GooglePlayServicesUtil.isUserRecoverableError(errorCode);
        }

        @Override
        public Dialog getErrorDialog(Activity activity, int requestCode, OnCancelListener cancelListener) {
            return GooglePlayServicesUtil.getErrorDialog(errorCode, activity, requestCode, cancelListener);
        }

    }

    /**
     * SERVICE_MISSING and SERVICE_DISABLED share one type; any code not listed becomes UNKNOWN but
     * keeps its value, so the Play services error string and dialog are still derived from it.
     */
    public static final MapsAvailabilityResult isGoogleMapsSupported(Context context) {
        // The OpenGL check runs first, so a device without ES 2 gets an OpenGlRequiredResult and
        // Play services are not queried.
        if (!isOpenGLES2Supported(context)) {
            return new OpenGlRequiredResult(context);
        }
        int googlePlayErrorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        switch (googlePlayErrorCode) {
        case ConnectionResult.SUCCESS:
            return new GooglePlayResult(MapsAvailabilityResultType.SUCCESS, context, googlePlayErrorCode);
        case ConnectionResult.SERVICE_MISSING:
        case ConnectionResult.SERVICE_DISABLED:
            return new GooglePlayResult(MapsAvailabilityResultType.SERVICE_MISSING_OR_DISABLED, context, googlePlayErrorCode);
        case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            return new GooglePlayResult(MapsAvailabilityResultType.SERVICE_VERSION_UPDATE_REQUIRED, context, googlePlayErrorCode);
        default:
            return new GooglePlayResult(MapsAvailabilityResultType.UNKNOWN, context, googlePlayErrorCode);
        }
    }

    private static boolean isOpenGLES2Supported(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits and the minor in the lower
        // 16, so 0x20000 means 2.0 and any higher version also passes.
        return (configurationInfo.reqGlEsVersion >= 0x20000);
    }
}
