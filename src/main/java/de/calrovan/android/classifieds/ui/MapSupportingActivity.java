package de.calrovan.android.classifieds.ui;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.utils.MapsUtil;

/**
 * Abstract activity-base with google maps support.
 */
public abstract class MapSupportingActivity extends MarktActivity {

    /** Padding used when moving or animating the camera to {@link LatLngBounds}. */
    private static final int BOUNDS_PADDING = 60;

    /** Bounds of about whole Germany. */
    protected static final LatLngBounds BOUNDS_GERMANY = new LatLngBounds(new LatLng(47.27021, 5.86624), new LatLng(55.05814, 15.04205));

    /** Container for the google maps fragment */
    protected FrameLayout mapsContainer;

    /** Instance of the {@link GoogleMap} shown by this activity. */
    protected GoogleMap googleMap;

    /** Fragment that consists the map-view. */
    private SupportMapFragment mapFragment;

    /** True from creating the map fragment (not after a rotation) until the map is first initialized */
    private boolean firstMapStart = false;

    /** Container id of the map container. */
    private int mapContainerId;

    /** Optional target-bounds of the delayed animation (may be null) */
    private LatLngBounds delayedAnimationTargetBounds;

    /**
     * mapContainerId serves both as the view id of the FrameLayout and as the container id for the
     * map fragment.
     */
    public MapSupportingActivity(@LayoutRes int layoutResId, @LayoutRes int decoratorResId, int mapContainerId) {
        super(layoutResId, decoratorResId);
        this.mapContainerId = mapContainerId;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Finds the view for the {@link #mapsContainer} and initializes the
     * required fields.
     */
    @Override
    protected void onContentSet(Bundle savedInstanceState) {
        super.onContentSet(savedInstanceState);

        this.mapsContainer = (FrameLayout)findViewById(mapContainerId);
        // After a rotation the fragment manager restores the fragment. Finding one therefore means
        // this is not a first start, so no new fragment and no initial camera move.
        this.mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(mapContainerId);

        if (mapFragment == null) {
            firstMapStart = true;
            // If maps are unsupported, an error view fills the container and mapFragment stays
            // null, so onStart skips map setup. The return value is ignored.
            checkMapSupport(); // Initialize map support
        }
    }

    /**
     * @return true if google maps is supported on the device.
     */
    private boolean checkMapSupport() {
        boolean support;

        MapsUtil.MapsAvailabilityResult mapsSupported = MapsUtil.isGoogleMapsSupported(this);
        if (mapsSupported.getResultType() == MapsUtil.MapsAvailabilityResultType.SUCCESS) {
            createMapFragment();
            support = true;
        }
        else {
            // Show error-view for error-type
            createMapErrorView(mapsSupported);
            support = false;
        }

        return support;
    }

    /**
     * Creates this activity's map fragment and adds it to the map container.
     */
    private void createMapFragment() {
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        // The reference is kept right away even though commit attaches the fragment later, so that
        // onStart can use it.
        getSupportFragmentManager().beginTransaction().add(mapContainerId, mapFragment).commit();
        this.mapFragment = mapFragment;
    }

    /**
     * Creates the maps error view for the given {@code MapsAvailabilityResult}.
     */
    protected void createMapErrorView(final MapsUtil.MapsAvailabilityResult error) {
        // Inflating with mapsContainer as root attaches the layout and returns the container, so
        // the lookups below search inside it.
        View errorView = getLayoutInflater().inflate(R.layout.google_maps_error, mapsContainer);

        TextView errorText = (TextView)errorView.findViewById(R.id.googleMapsError_errorText);
        errorText.setText(error.getErrorString());

        Button recoverButton = (Button)errorView.findViewById(R.id.googleMapsError_recoverButton);
        if (error.isUserRecoverable()) {
            recoverButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses request code 0 and no cancel listener; this class handles no result
                    // from the dialog.
                    error.getErrorDialog(MapSupportingActivity.this, 0, null).show();
                }
            });
        }
        else {
            recoverButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mapFragment != null) {
            // getMap can return null while the map is not ready. In that case no initialization
            // happens for this start.
            googleMap = mapFragment.getMap();

            if (googleMap != null) {
                initializeMap();
            }
        }
    }

    @Override
    protected void onStop() {
        /*
         * remove all overlays and delete the reference to the google map
         * object
         */
        if (googleMap != null) {
            // Overlays are dropped on every stop. Because onStart calls initializeMapInternal
            // again, subclasses must redraw their overlays on each start.
            googleMap.clear();
        }
        googleMap = null;

        super.onStop();
    }

    /**
     * Initializes the <code>GoogleMap</code> object.
     */
    private void initializeMap() {
        initializeMapInternal(); // Let the subclass do additional initialization tasks

        if (firstMapStart) {
            // Focus on Germany (may be overridden by the delayed animation)
            mapFragment.getView().post(new Runnable() {
                @Override
                public void run() {
                    if (googleMap != null) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(BOUNDS_GERMANY, Application.pxFromDps(BOUNDS_PADDING)));
                    }
                }
            });
        }

        // Schedule delayed animation if first start
        if (firstMapStart) {
            // With a 500 ms delay, the animation starts after the Germany move posted above and
            // zooms from that view.
            postDelayedAnimation();
            firstMapStart = false;
        }
    }

    /**
     * Posts a runnable to the UI thread which will execute a delayed zoom to bounds animation.
     */
    protected void postDelayedAnimation() {
        delayedAnimationTargetBounds = calculateDelayedAnimationBounds();

        if (delayedAnimationTargetBounds != null) {
            // Delayed animation to focus the camera on the calculated bounds
            mapFragment.getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The bounds are read and then cleared, so the animation runs at most once. If
                    // the map is already gone, nothing happens and the bounds stay set.
                    LatLngBounds latLngBounds = delayedAnimationTargetBounds;
                    if (latLngBounds != null && googleMap != null) {
                        delayedAnimationTargetBounds = null;
                        // BOUNDS_PADDING is in dp; for example, 60 dp is 120 px at a density of 2.
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, Application.pxFromDps(BOUNDS_PADDING)));
                    }
                }
            }, 500);
        }
    }

    /**
     * Calculates and returns the bounds for the delayed zoom animation.
     *
     * @return null if no animation should be scheduled.
     */
    public abstract LatLngBounds calculateDelayedAnimationBounds();

    /**
     * Template method for the subclasses to do additional initialization tasks.
     */
    public abstract void initializeMapInternal();
}
