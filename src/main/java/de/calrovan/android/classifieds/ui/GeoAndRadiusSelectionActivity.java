/*
 * Lets the user pick a place and a search radius on a map and hands both back to the caller in
 * IntentExtras. onContentSet seeds the GeoInput and NumberSlider from the incoming extras. Once
 * the map is ready, initializeMapInternal adds a hidden marker and circle and rebinds the input
 * and slider listeners, so each change moves the marker, resizes the circle and schedules a camera
 * animation. Dragging the marker or long-pressing the map asks GeoInput to resolve a place from
 * those coordinates. Back packs the last confirmed geo object and the radius, each null when
 * unset, into the result intent and finishes.
 */
package de.calrovan.android.classifieds.ui;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.AutocompleteEntry;
import de.calrovan.android.classifieds.model.Coordinates;
import de.calrovan.android.classifieds.model.GeoObject;
import de.calrovan.android.classifieds.model.GeoObjectOrName;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.ui.widget.GeoInput;
import de.calrovan.android.classifieds.ui.widget.NumberSlider;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.ColorUtils;
import de.calrovan.android.classifieds.utils.MapsUtil;
import de.calrovan.android.classifieds.utils.Retryable;
import de.calrovan.android.classifieds.webservice.GetAutocompletedRegionsRequest;
import de.calrovan.android.classifieds.webservice.GetGeoObjectsRequest;
import de.calrovan.android.classifieds.webservice.RequestResultHandler;

import java.io.Serializable;
import java.util.List;

public class GeoAndRadiusSelectionActivity extends MapSupportingActivity {

	/**
	 * Circle radius in meters used when no radius is chosen. Slider values are kilometers and
	 * updateCircle multiplies them by 1000.
	 */
	private static final int DEFAULT_DISPLAY_RADIUS = 20000;

	/**
	 * This sets which Extras will be used in an intent starting this Activity.
	 */
	public static final String INTENT_EXTRAS = "GeoAndRadiusSelectionActivity_IntentExtras";

	public static final int REQUEST_CODE_GEO_SELECTION = 1003;

	private static final String TAG = "GeoAndRadiusSelectionActivity";

	private GeoInput geoInput;
	private NumberSlider radiusSlider;
	/**
	 * Null before initializeMapInternal runs and again after onStop, which is why updateMarker,
	 * updateCircle and calculateDelayedAnimationBounds check for null first.
	 */
	private Marker marker;
	private Circle circle;

	public GeoAndRadiusSelectionActivity() {
		super(R.layout.geo_and_radius_selection, R.layout.decorator_main_fixed, R.id.geoAndRadius_mapContainer);
		setUpIconEnabled(true);
	}

	@Override
	protected void onContentSet(Bundle savedInstanceState) {
		super.onContentSet(savedInstanceState);

		setActivityTitle(R.string.geoAndRadiusInput_title);

		// Replaces the toolbar's navigation icon with the theme's done drawable. The TypedArray is
		// recycled as soon as the drawable has been read.
		final Toolbar actionBar = getToolbar();
		final int[] attributeIds = {R.attr.actionModeItem_done};
		TypedArray doneAttr = obtainStyledAttributes(attributeIds);
		actionBar.setNavigationIcon(doneAttr.getDrawable(0));
		doneAttr.recycle();

		geoInput = (GeoInput) findViewById(R.id.geoAndRadius_input_geo);
		radiusSlider = (NumberSlider) findViewById(R.id.geoAndRadius_slider_radius);

		IntentExtras intentExtras = getIntentExtras();
		GeoObjectOrName geoObjectOrName = intentExtras.getGeoObjectOrName();

		// The clear control is offered only when the caller allowed an empty place.
		geoInput.setClearable(getIntentExtras().allowEmptyGeo);
		// This listener only enables or disables the slider. initializeMapInternal later replaces
		// it with a wrapper that still calls it.
		geoInput.setOnGeoChangeListener(onGeoChangeListener);
		geoInput.setGeo(geoObjectOrName);
		// Lookup precision follows the incoming radius: 0, which also stands for a null radius,
		// gives CITY, and anything else gives ZIPCODE. For example, radius 10 gives ZIPCODE.
		geoInput.setGeoLookupPrecision(intentExtras.getRadiusForNumberSlider() == 0 ? GetGeoObjectsRequest.Precision.CITY : GetGeoObjectsRequest.Precision.ZIPCODE);
		// Clearing hides the marker and sets the slider back to 0, the slider's "no radius" value.
		geoInput.setOnClearRegionListener(new GeoInput.OnClearRegionListener() {
			@Override
			public void onClearRegion(View v) {
				if (marker != null) {
					marker.setVisible(false);
				}
				radiusSlider.setNumber(0);
			}
		});

		// The slider cannot hold null, so getRadiusForNumberSlider turns a missing radius into 0.
		radiusSlider.setNumber(intentExtras.getRadiusForNumberSlider());

		// re-load geo object from name
		if (GeoObjectOrName.hasOnlyName(geoObjectOrName)) {
			loadGeoObject(geoObjectOrName.getName());
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Re-derives the precision from the slider's current value, using the same rule: 0 gives
		// CITY, otherwise ZIPCODE.
		geoInput.setGeoLookupPrecision(radiusSlider.getNumber() == 0 ? GetGeoObjectsRequest.Precision.CITY : GetGeoObjectsRequest.Precision.ZIPCODE);
	}

	@Override
	protected void onStop() {
		// Dropping the map objects makes later callbacks skip map updates through their null
		// checks. The objects are created only in initializeMapInternal.
		marker = null;
		circle = null;
		super.onStop();
	}

	@Override
	public void initializeMapInternal() {
		// Shows the user's location on the map but hides the built-in button for jumping to it.
		googleMap.setMyLocationEnabled(true);
		googleMap.getUiSettings().setMyLocationButtonEnabled(false);
		googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
			@Override
			public void onMarkerDragStart(Marker marker) {
				// The circle does not follow the drag, so it is hidden until the drag ends.
				// updateCircle then shows it again only if a radius applies.
				circle.setVisible(false);
			}
			@Override
			public void onMarkerDragEnd(Marker marker) {
				loadLocation(marker.getPosition());
				updateCircle();
			}
			@Override
			public void onMarkerDrag(Marker marker) {
			}
		});
		googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng point) {
				// Only asks GeoInput to resolve a place. The marker is moved from the geo change
				// listener, not here.
				loadLocation(point);
			}
		});

		// initialize radius and location
		LatLng center = BOUNDS_GERMANY.northeast;
		// The marker and circle start hidden at a placeholder corner of BOUNDS_GERMANY. The
		// updateMarker and updateCircle calls right below position them and show them if a geo
		// object is already confirmed.
		marker = googleMap.addMarker(new MarkerOptions()
				.visible(false)//hidden as we probably dont have a position yet
				.position(center)
				.draggable(true)
				.icon(BitmapDescriptorFactory.defaultMarker(ColorUtils.colorToHue(this, R.color.map_marker))));

		circle = googleMap.addCircle(new CircleOptions()
				.visible(false)
				.center(center)
				.strokeWidth(Application.pxFromDps(2))
				.strokeColor(getResources().getColor(R.color.mapCircle_stroke))
				.fillColor(getResources().getColor(R.color.mapCircle_fill)));
		updateMarker(getGeoObject());
		updateCircle();

		// bind the radius/location to the corresponding view listeners
		geoInput.setOnGeoChangeListener(new GeoInput.OnGeoChangeListener() {
			@Override
			public void onGeoChange(GeoInput geoInput, CharSequence changedText, GeoObject geoObject) {
				onGeoChangeListener.onGeoChange(geoInput, changedText, geoObject);
				if (geoObject != null) {
					updateMarker(geoObject);
					updateCircle();
					postDelayedAnimation();
				}
			}
		});
		// A value of 0 means no radius: the precision becomes CITY and the circle is hidden. A
		// value of 15 gives ZIPCODE and a 15000 m circle.
		radiusSlider.setOnNumberChangeListener(new NumberSlider.OnNumberChangeListener() {
			@Override
			public void onNumberChanged(int number) {
				final boolean isNoNumber = number == 0;
				geoInput.setGeoLookupPrecision(isNoNumber ? GetGeoObjectsRequest.Precision.CITY : GetGeoObjectsRequest.Precision.ZIPCODE);
				updateCircle(isNoNumber ? null : number);
				postDelayedAnimation();
			}
		});
	}

	@Override
	public LatLngBounds calculateDelayedAnimationBounds() {
		// Reads the field once, so the null check and the bounds calculation use the same circle.
		// Returns null when no geo object is confirmed or the map objects are gone.
		final Circle circle = this.circle;
		return (getGeoObject() != null && circle != null) ? MapsUtil.getCircleBounds(circle) : null;
	}

	private void loadGeoObject(String name) {
		// Asks for a single autocomplete entry for the name. Errors and exceptions are ignored, so
		// the input keeps the bare name.
		new GetAutocompletedRegionsRequest(name, 1, true).submit(new RequestResultHandler<List<AutocompleteEntry>>() {
			@Override
			public void handleError(WebserviceFault error) {
			}
			@Override
			public void handleException(Exception exception, Retryable retryable) {
			}
			@Override
			public void handleResult(List<AutocompleteEntry> result) {
				if (!Assert.isEmpty(result)) {
					// in case the name has changed, don't overwrite recently selected geo input
					if (name.equals(geoInput.getGeoName())) {
						GeoObject geo = result.get(0).getGeoObject();
						GeoObjectOrName geoNameResult = GeoObjectOrName.fromGeoObject(geo);
						GeoAndRadiusSelectionActivity.this.geoInput.setGeo(geoNameResult);
						// A null circle means the map is not set up. In that case only the input
						// is updated, and the circle is not sized or animated.
						if (GeoAndRadiusSelectionActivity.this.circle != null) {
							updateCircle();
							postDelayedAnimation();
						}
					}
				}
			}
		});
	}

	private void loadLocation(LatLng point) {
		Coordinates position = new Coordinates(point.latitude, point.longitude);
		geoInput.requestGeoFromLocation(position);
	}

	private void updateMarker(GeoObject geoObject) {
		// Needs both map objects. A geo object without a position hides both of them.
		if (marker != null && circle != null) {
			if (geoObject != null && geoObject.getPosition() != null) {
				LatLng pos = new LatLng(geoObject.getPosition().getLatitude(), geoObject.getPosition().getLongitude());
				marker.setVisible(true);
				marker.setPosition(pos);
				circle.setCenter(pos);
			} else {
				marker.setVisible(false);
				circle.setVisible(false);
			}
		}
	}

	private void updateCircle() {
		updateCircle(getRadius());
	}

	/**
	 * radiusK is in kilometers. Null hides the circle and resets it to DEFAULT_DISPLAY_RADIUS; for
	 * example, 5 shows a 5000 m circle.
	 */
	private void updateCircle(Integer radiusK) {
		final Circle circle = this.circle;
		if (circle != null) {
			if (radiusK == null) {
				circle.setVisible(false);
				circle.setRadius(DEFAULT_DISPLAY_RADIUS);
			} else {
				circle.setRadius(radiusK * 1000);
				circle.setVisible(true);
			}
		}
	}

	/**
	 * Enables the radius slider only while a geo object is selected.
	 */
	private final GeoInput.OnGeoChangeListener onGeoChangeListener = new GeoInput.OnGeoChangeListener() {
		@Override
		public void onGeoChange(GeoInput geoInput, CharSequence changedText, GeoObject geoObject) {
			// radius only has effect if there is a geo object to apply it to
			radiusSlider.setSliderEnabled(geoObject != null);
		}
	};

	/** When going back, return an intent including the radius/position selected. */
	private void finishWithResult() {
		Intent intent = getIntent();
		// The extras are rebuilt from the current state onto the launching intent. The clearable
		// flag is echoed back as allowEmptyGeo.
		intent.putExtra(INTENT_EXTRAS, new IntentExtras()
				.setGeoObjectOrName(getGeo())
				.setRadius(getRadius())
				.setAllowEmptyGeo(geoInput.isClearable()));
		setResult(RESULT_OK, intent);
		finish();
	}

	private GeoObject getGeoObject() {
		return geoInput.getLastConfirmedGeoObject();
	}

	private GeoObjectOrName getGeo() {
		return GeoObjectOrName.fromGeoObject(getGeoObject());
	}

	/**
	 * Examples of the result: a confirmed place with slider 25 gives 25; a confirmed place with
	 * slider 0 gives null; no confirmed place gives null whatever the slider shows.
	 */
	private Integer getRadius() {
		final Integer radius;
		if (getGeoObject() == null) {
			// if no geo object has been selected - leave null
			radius = null;
		} else {
			// if a zero radius was selected set null, too
			final int selectedNumber = radiusSlider.getNumber();
			if (selectedNumber == 0) {
				radius = null;
			} else {
				radius = selectedNumber;
			}
		}
		return radius;
	}

	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	private final IntentExtras getIntentExtras() {
		return getIntentExtras(getIntent());
	}

	/**
	 * A missing extras bundle or a missing key both fall back to the shared EMPTY instance, which
	 * has no place, a null radius and allowEmptyGeo false.
	 */
	private final IntentExtras getIntentExtras(Intent intent) {
		IntentExtras result;
		Bundle extras = intent.getExtras();
		if (extras == null) {
			result = IntentExtras.EMPTY;
		} else {
			result = (IntentExtras) extras.getSerializable(INTENT_EXTRAS);
			if (result == null) {
				result = IntentExtras.EMPTY;
			}
		}
		return result;
	}

	/**
	 * Serializable so it can travel in the intent Bundle through putExtra and getSerializable.
	 * Each setter returns this so calls can be chained.
	 */
	public static final class IntentExtras implements Serializable, Cloneable {

		private static final long serialVersionUID = 4849173553705384912L;

		/**
		 * Can be used as a default value, if no IntentExtras are available.
		 */
		private static final IntentExtras EMPTY = new IntentExtras();

		private GeoObjectOrName geoObjectOrName;
		private Integer radius;
		private boolean allowEmptyGeo;

		public IntentExtras() {
			super();
		}

		public GeoObjectOrName getGeoObjectOrName() {
			return geoObjectOrName;
		}

		public IntentExtras setGeoObjectOrName(GeoObjectOrName geoObjectOrName) {
			this.geoObjectOrName = geoObjectOrName;
			return this;
		}

		public Integer getRadius() {
			return radius;
		}

		/**
		 * A number slider input behaves like an Integer field, EXCEPT that it cannot be null. Thus this accessor returns
		 * 0 instead of null for non-selected value.
		 *
		 * @return selected radius or zero
		 */
		int getRadiusForNumberSlider() {
			return radius == null ? 0 : radius;
		}

		public IntentExtras setRadius(Integer radius) {
			this.radius = radius;
			return this;
		}

		public boolean isAllowEmptyGeo() {
			return allowEmptyGeo;
		}

		public IntentExtras setAllowEmptyGeo(boolean allowEmptyGeo) {
			this.allowEmptyGeo = allowEmptyGeo;
			return this;
		}

		/**
		 * super.clone gives a shallow copy, so the clone shares the geoObjectOrName object. The
		 * AssertionError cannot occur because the class implements Cloneable.
		 */
		@Override
		protected IntentExtras clone() {
			try {
				return (IntentExtras) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError();
			}
		}

	}

}
