/*
 * Shows one advert's location on a Google map and lets the user hand that location on to an
 * external maps app. initializeMapInternal reads the IntentExtras that the launching intent
 * carries, adds a titled marker with the address as its snippet, and, while
 * infoWindowClickListenerEnabled is true, routes info-window clicks to startMapsIntent. The nested
 * adapter renders the info window and uses the same geo intent to find which installed app would
 * handle it, showing that app's icon or clearing the click flag when none resolves.
 * calculateDelayedAnimationBounds frames a circle around the advert, and the map error view's
 * button falls back to the same external intent.
 */
package de.calrovan.android.classifieds.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.Coordinates;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.ColorUtils;
import de.calrovan.android.classifieds.utils.DialogUtils;
import de.calrovan.android.classifieds.utils.MapsUtil;

import java.io.Serializable;
import java.util.List;

public class ShowExposeOnMapActivity extends MapSupportingActivity {

	/**
	 * Key under which the launcher stores a Serializable IntentExtras in the intent's extras
	 * bundle; getIntentExtras reads it back.
	 */
	public static final String INTENT_EXTRAS = "ShowExposeOnMapActivity_IntentExtras";

	/**
	 * Radius handed to MapsUtil.getCircleBounds to size the area framed around the advert.
	 */
	private static final int DEFAULT_DISPLAY_RADIUS = 5000;

	/**
	 * Set when the advert marker is added and dropped in onStop.
	 */
	private Marker marker;

	/**
	 * Starts true; the info window adapter sets it false when no app can take the maps intent, and
	 * initializeMapInternal reads it only when deciding whether to register the click listener.
	 */
	private boolean infoWindowClickListenerEnabled = true;

	public ShowExposeOnMapActivity() {
		super(R.layout.show_expose_on_map, R.layout.decorator_main_fixed, R.id.showExposeOnMap_mapContainer);
		setUpIconEnabled(true);
	}

	@Override
	public void initializeMapInternal() {
		googleMap.setMyLocationEnabled(true);
		googleMap.setInfoWindowAdapter(new ExposeOnMapInfoWindowAdapter());
		final IntentExtras intentExtras = getIntentExtras();
		final Coordinates advertCoordinates = intentExtras.getCoordinates();
		// With EMPTY extras or no coordinates, no title, marker or click listener is set up.
		if (advertCoordinates != null) {
			final String subject = intentExtras.getSubject();
			setActivityTitle(subject);
			final String snippet = intentExtras.getAddress();
			marker = googleMap.addMarker(new MarkerOptions().visible(true)
					.position(MapsUtil.getFromCoordinates(advertCoordinates))
					.icon(BitmapDescriptorFactory.defaultMarker(ColorUtils.colorToHue(this, R.color.map_marker)))
					.title(subject).snippet(snippet));
			marker.showInfoWindow();
			if (infoWindowClickListenerEnabled) {
				googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

					@Override
					public void onInfoWindowClick(final Marker marker) {
						startMapsIntent();
					}
				});
			}
		}
	}

	/**
	 * Falls back to an error dialog when no installed activity accepts the geo intent, instead of
	 * letting ActivityNotFoundException escape.
	 */
	private void startMapsIntent() {
		final Intent intent = getMapsIntent();
		try {
			startActivity(intent);
		} catch (final ActivityNotFoundException e) {
			DialogUtils.showErrorDialog(this, R.string.showExposeOnMap_text_noMapsApplication);
		}
	}

	/**
	 * Relies on the extras carrying coordinates; for example 52.5, 13.4 with street "Main St",
	 * zipcode "10115" and city "Berlin" gives "geo:52.5,13.4?q=Main%20St%2C%2010115%20Berlin",
	 * since Uri.encode escapes spaces and commas.
	 */
	private Intent getMapsIntent() {
		final IntentExtras intentExtras = getIntentExtras();
		final Coordinates coordinates = intentExtras.getCoordinates();
		String uriBegin = "geo:" + coordinates.getLatitude() + "," + coordinates.getLongitude();
		final String query = intentExtras.getAddress();
		uriBegin += "?q=" + Uri.encode(query);
		final Uri uri = Uri.parse(uriBegin);
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		return intent;
	}

	/**
	 * Serializable payload filled through its setters by whoever starts this activity and put into
	 * the intent under INTENT_EXTRAS.
	 */
	public static final class IntentExtras implements Serializable {

		private static final long serialVersionUID = -5018830537833232046L;

		/**
		 * Shared instance with every field null, returned when the intent has no extras or no
		 * entry under the key.
		 */
		private static final IntentExtras EMPTY = new IntentExtras();

		private Coordinates coordinates;
		private String subject;
		private String zipcode;
		private String city;
		private String street;

		public Coordinates getCoordinates() {
			return coordinates;
		}

		public void setCoordinates(final Coordinates coordinates) {
			this.coordinates = coordinates;
		}

		public String getSubject() {
			return subject;
		}

		public void setSubject(final String subject) {
			this.subject = subject;
		}

		public String getZipcode() {
			return zipcode;
		}

		public void setZipcode(final String zipcode) {
			this.zipcode = zipcode;
		}

		public String getCity() {
			return city;
		}

		public void setCity(final String city) {
			this.city = city;
		}

		public String getStreet() {
			return street;
		}

		public void setStreet(final String street) {
			this.street = street;
		}

		/**
		 * Joins the parts into the marker snippet and maps query: "Main St", "10115", "Berlin"
		 * gives "Main St, 10115 Berlin"; an empty street drops the leading part, giving "10115
		 * Berlin".
		 */
		public String getAddress() {
			final StringBuilder snippetBuilder = new StringBuilder();
			if (Assert.isNotEmpty(street)) {
				snippetBuilder.append(street).append(", ");
			}
			snippetBuilder.append(zipcode).append(' ').append(city);
			return snippetBuilder.toString();
		}
	}

	@Override
	public LatLngBounds calculateDelayedAnimationBounds() {
		final LatLngBounds delayedAnimationBounds;
		final Coordinates advertCoordinates = getIntentExtras().getCoordinates();
		// No coordinates means no bounds to animate to, so null is returned.
		if (advertCoordinates == null) {
			delayedAnimationBounds = null;
		} else {
			delayedAnimationBounds = MapsUtil.getCircleBounds(MapsUtil.getFromCoordinates(advertCoordinates),
					DEFAULT_DISPLAY_RADIUS);
		}
		return delayedAnimationBounds;
	}

	/**
	 * Releases the marker reference once the activity is no longer visible.
	 */
	@Override
	protected void onStop() {
		marker = null;
		super.onStop();
	}

	/**
	 * Immutable pair telling the info window which app icon to show and whether to hide the arrow
	 * background behind it.
	 */
	public static final class IconDisplayConfiguration {

		private final Drawable icon;
		private final boolean disableArrowIndicator;

		public IconDisplayConfiguration(final Drawable icon, final boolean disableArrowIndicator) {
			this.icon = icon;
			this.disableArrowIndicator = disableArrowIndicator;
		}

		public Drawable getIcon() {
			return icon;
		}

		public boolean isDisableArrowIndicator() {
			return disableArrowIndicator;
		}

	}

	/**
	 * Supplies custom contents inside the default info window frame, because getInfoWindow returns
	 * null.
	 */
	public final class ExposeOnMapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		@Override
		public View getInfoContents(final Marker marker) {
			final LayoutInflater layoutInflater = getLayoutInflater();
			final View contents = layoutInflater.inflate(R.layout.expose_on_map_info_window, null);

			((TextView) contents.findViewById(R.id.exposeOnMapInfoWindow_title)).setText(marker.getTitle());
			((TextView) contents.findViewById(R.id.exposeOnMapInfoWindow_snippet)).setText(marker.getSnippet());
			final View iconContainer = contents.findViewById(R.id.exposeOnMapInfoWindow_iconContainer);
			final ImageView iconView = (ImageView) contents.findViewById(R.id.exposeOnMapInfoWindow_icon);
			// Resolved on each render, so installing or removing a maps app is reflected the next
			// time the window is drawn.
			final IconDisplayConfiguration iconDisplayConfiguration = getIconDisplayConfiguration();
			if (iconDisplayConfiguration.getIcon() != null) {
				iconView.setImageDrawable(iconDisplayConfiguration.getIcon());
				// The icon's presence decides whether a click can lead anywhere, so the flag
				// follows it.
				infoWindowClickListenerEnabled = true;
				iconContainer.setVisibility(View.VISIBLE);
			} else {
				infoWindowClickListenerEnabled = false;
				iconContainer.setVisibility(View.GONE);
			}
			// Clearing the ImageView background removes the arrow indicator when there is no
			// choice of app to hint at.
			if (iconDisplayConfiguration.isDisableArrowIndicator()) {
				iconView.setBackgroundDrawable(null);
			}
			return contents;
		}

		@Override
		public View getInfoWindow(final Marker marker) {
			return null;
		}

		/**
		 * Picks the app whose icon to show. A default handler that is among the listed activities
		 * wins with the arrow hidden. Otherwise a Google Maps package is preferred, then the first
		 * match. For example, with no default and two matches, the first match's icon is shown and
		 * the arrow is kept. With no default and no matches, the icon is null.
		 */
		private IconDisplayConfiguration getIconDisplayConfiguration() {
			final boolean disableArrowIndicator = true;
			final Intent mapsIntent = getMapsIntent();
			final ResolveInfo bestAction = getPackageManager().resolveActivity(mapsIntent, PackageManager.MATCH_DEFAULT_ONLY);
			final List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(mapsIntent, PackageManager.MATCH_DEFAULT_ONLY);
			// More than one handler keeps the arrow visible (disable false), hinting that a
			// chooser may appear.
			final boolean moreThanOneResolveInfo = resolveInfos.size() > 1;
			if (bestAction == null) {
				if (Assert.isEmpty(resolveInfos)) {
					return createConfig(null, disableArrowIndicator);
				} else {
					return createConfig(resolveInfos.get(0), moreThanOneResolveInfo ? false : disableArrowIndicator);
				}
			} else {
				if (!Assert.isEmpty(resolveInfos)) {
					for (final ResolveInfo mapsResolveInfo : resolveInfos) {
						// Matched by activity name so that a resolved activity that is not itself
						// a listed maps handler falls through to the preference rules below.
						if (mapsResolveInfo.activityInfo.name.equals(bestAction.activityInfo.name)) {
							return createConfig(bestAction, disableArrowIndicator);
						}
					}
					// Prefer the Google Maps app if the default action is not among the results
					for (final ResolveInfo mapsResolveInfo : resolveInfos) {
						if ("com.google.android.apps.maps".equals(mapsResolveInfo.activityInfo.packageName)
								|| "com.google.android.maps".equals(mapsResolveInfo.activityInfo.packageName)) {
							return createConfig(mapsResolveInfo, moreThanOneResolveInfo ? false : disableArrowIndicator);
						}
					}
					return createConfig(resolveInfos.get(0), moreThanOneResolveInfo ? false : disableArrowIndicator);
				} else {
					return createConfig(bestAction, disableArrowIndicator);
				}
			}
		}

	}

	@Override
	protected void createMapErrorView(final MapsUtil.MapsAvailabilityResult error) {
		final LayoutInflater layoutInflater = getLayoutInflater();
		// Inflated directly into mapsContainer, which serves as the attached parent.
		final View errorView = layoutInflater.inflate(R.layout.google_maps_error, mapsContainer);
		final TextView errorText = (TextView) errorView.findViewById(R.id.googleMapsError_errorText);
		errorText.setText(error.getErrorString());
		final Button recoverButton = (Button) errorView.findViewById(R.id.googleMapsError_recoverButton);
		recoverButton.setText(R.string.exposeOnMap_error_buttonLabel);
		recoverButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				startMapsIntent();
			}
		});
	}

	/**
	 * A null ResolveInfo yields a null icon, which the adapter treats as no app available.
	 */
	private final IconDisplayConfiguration createConfig(final ResolveInfo resolveInfo, final boolean disableArrowIndicator) {
		if (resolveInfo == null) {
			return new IconDisplayConfiguration(null, disableArrowIndicator);
		} else {
			return new IconDisplayConfiguration(resolveInfo.loadIcon(getPackageManager()), disableArrowIndicator);
		}
	}

	private final IntentExtras getIntentExtras() {
		return getIntentExtras(getIntent());
	}

	/**
	 * Never returns null: missing extras or a missing key both give EMPTY; the cast expects the
	 * value stored under INTENT_EXTRAS to be an IntentExtras.
	 */
	private final IntentExtras getIntentExtras(final Intent intent) {
		final IntentExtras result;
		final Bundle extrasBundle = intent.getExtras();
		if (extrasBundle == null) {
			result = IntentExtras.EMPTY;
		} else {
			final Serializable serializableExtras = extrasBundle.getSerializable(INTENT_EXTRAS);
			if (serializableExtras == null) {
				result = IntentExtras.EMPTY;
			} else {
				result = (IntentExtras) serializableExtras;
			}
		}
		return result;
	}

}
