package de.calrovan.android.classifieds.model;

import java.io.Serializable;

/**
 * Immutable geographic position in degrees.
 */
public class Coordinates implements Serializable {

	private static final long serialVersionUID = 4326093154208761734L;

	private final double latitude;
	private final double longitude;

	public Coordinates(final double latitude, final double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * @return the approximate distance in meters between these coordinates and the given location
	 */
	public float distanceTo(final android.location.Location location) {
		final float[] results = new float[1];
		android.location.Location.distanceBetween(latitude, longitude, location.getLatitude(),
				location.getLongitude(), results);
		return results[0];
	}

}
