package de.calrovan.android.classifieds.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.GeoObjectOrName;
import de.calrovan.android.classifieds.ui.GeoAndRadiusSelectionActivity;
import de.calrovan.android.classifieds.ui.widget.ClearableEditText;

/**
 * An input field for the location of the user, with a tap on the field launching the
 * {@link GeoAndRadiusSelectionActivity}, which allows the selection of a geo-object and a radius from
 * that geo-object.
 * 
 * The current geo-object and radius are displayed in the input field.
 * 
 * Optionally an listener can be registered to get notified when the user changes the selection in the
 * activity.
 * 
 */
public class GeoAndRadiusInputFragment extends AbstractActivityLaunchingInputFragment {

	/**
	 * Keys are prefixed with the class name so they don't collide with other entries in the same
	 * bundle.
	 */
	private static final String INSTANCE_STATE_GEO = GeoAndRadiusInputFragment.class.getName() + ".STATE_GEO";
	private static final String INSTANCE_STATE_RADIUS = GeoAndRadiusInputFragment.class.getName() + ".STATE_RADIUS";

	/**
	 * Zero stands for "no radius". setGeoAndRadius turns it into null, and onSaveInstanceState
	 * writes it in place of null because a Bundle int cannot hold null.
	 */
	private static final int NUMBER_NONE = 0;

	private GeoObjectOrName geo = GeoObjectOrName.empty();

	private Integer radius;

	private OnGeoAndRadiusChangeListener onChangeListener;

	public GeoAndRadiusInputFragment() {

	}

	public final GeoObjectOrName getGeo() {
		return geo;
	}

	public final Integer getRadius() {
		return radius;
	}

	/**
	 * This also runs on restore and on clear, so the listener fires in those cases too, not only
	 * after a selection in the activity.
	 */
	public final void setGeoAndRadius(GeoObjectOrName geo, Integer radius) {
		this.geo = GeoObjectOrName.nullToEmpty(geo);

		// Store no / 0 radius as null
		if (radius != null && radius == NUMBER_NONE) {
			radius = null;
		}
		this.radius = radius;

		updateText();

		if (onChangeListener != null) {
			// The listener gets the geo argument as passed, so it may be null rather than the
			// empty object held in the field. The radius it gets has already had 0 turned into
			// null.
			onChangeListener.onGeoAndRadiusChange(geo, radius);
		}
	}

	public void setOnChangeListener(OnGeoAndRadiusChangeListener onChangeListener) {
		this.onChangeListener = onChangeListener;
	}

	private void updateText() {

		ClearableEditText input = getInput();

		if (input != null) {
			// The input view may not have been created yet.

			if (geo.isEmpty()) {
				input.setText("");
			}
			else {
				CharSequence displayName = geo.getName();

				if (getRadius() != null) {
					SpannableStringBuilder sb = new SpannableStringBuilder();
					sb.append(getResources().getString(R.string.geoAndRadiusInput_textWithRadius, displayName,
							getRadius()));
					// The styled range assumes the formatted string begins with the display name.
					// For example, with the name "Berlin" (6 chars) the radius is styled from
					// index 6 to the end. A format that puts the radius first would style the
					// wrong text.
					int radiusStart = displayName.length();
					int radiusEnd = sb.length();

					// Display radius small and lighter
					sb.setSpan(new RelativeSizeSpan(0.8f), radiusStart, radiusEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_light)), radiusStart,
							radiusEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					displayName = sb;
				}

				input.setText(displayName);
			}
		}
	}

	/**
	 * Launched from the {@link AbstractActivityLaunchingInputFragment#onClick(android.view.View)} method.
	 */
	@Override
	protected void launchSelectionActivity() {
		Activity activity = getActivity();
		Intent intent = new Intent(activity, GeoAndRadiusSelectionActivity.class);

		GeoAndRadiusSelectionActivity.IntentExtras intentExtras = new GeoAndRadiusSelectionActivity.IntentExtras();
		intentExtras.setGeoObjectOrName(geo).setRadius(radius);
		intent.putExtra("GeoAndRadiusSelectionActivity_IntentExtras", intentExtras);

		// The request code must match the check in onActivityResult, because other request codes
		// are passed on to the superclass.
		startActivityForResult(intent, GeoAndRadiusSelectionActivity.REQUEST_CODE_GEO_SELECTION);
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Receives the result from the {@link GeoAndRadiusSelectionActivity}.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == GeoAndRadiusSelectionActivity.REQUEST_CODE_GEO_SELECTION
				&& resultCode == Activity.RESULT_OK) {
			GeoAndRadiusSelectionActivity.IntentExtras intentExtras = (GeoAndRadiusSelectionActivity.IntentExtras) data
					.getSerializableExtra("GeoAndRadiusSelectionActivity_IntentExtras");

			if (intentExtras != null) {
				setGeoAndRadius(intentExtras.getGeoObjectOrName(), intentExtras.getRadius());
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing is written when both are unset. Restore then reads a null geo and the default 0,
		// which setGeoAndRadius maps back to the empty geo and a null radius.
		if (!geo.isEmpty() || radius != null) {
			outState.putSerializable(INSTANCE_STATE_GEO, geo);
			// Save null values with the default value 0
			outState.putInt(INSTANCE_STATE_RADIUS, radius == null ? NUMBER_NONE : radius);
		}
	};

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		GeoObjectOrName geo = (GeoObjectOrName) savedInstanceState.getSerializable(INSTANCE_STATE_GEO);
		int radius = savedInstanceState.getInt(INSTANCE_STATE_RADIUS, NUMBER_NONE);

		// Restore null value
		setGeoAndRadius(geo, radius);
	};

	@Override
	protected void onClearText() {
		setGeoAndRadius(null, null);
	}

	/**
	 * Listener for changes of the geo-object and radius in the {@link GeoAndRadiusSelectionActivity}.
	 */
	public interface OnGeoAndRadiusChangeListener {

		/**
		 * @param geo
		 *            the selected geo-object, or <code>null</code> if the no geo-object is selected
		 * @param radius
		 *            the radius, or <code>null</code> if no radius is selected
		 */
		void onGeoAndRadiusChange(GeoObjectOrName geo, Integer radius);
	}
}
