package de.calrovan.android.classifieds.model;

import java.io.Serializable;

/**
 * Every field must be serializable for an instance to serialize, so position's class must be too
 * unless it is null.
 */
public class GeoObject implements Serializable {

	private static final long serialVersionUID = -8120651391286417787L;

	private String geoId;
	private String name;
	private String shortName;
	private String fullName;

	private Coordinates position;

	public final String getGeoId() {
		return geoId;
	}

	public final void setGeoId(String geoId) {
		this.geoId = geoId;
	}

	/**
	 * get simple name of this geolocation
	 * 
	 * @return
	 */
	public final String getName() {
		return name;
	}

	/**
	 * sets the simple name of this geolocation
	 * 
	 * @param name
	 *            the name to set
	 */
	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * get short name of this geolocation
	 * 
	 * @return
	 */
	public final String getShortName() {
		// Falls back to name only when shortName is null. An empty string is returned as it is.
		return shortName == null ? name : shortName;
	}

	/**
	 * sets the short name of this geolocation
	 * 
	 * @param shortName
	 *            the shortName to set
	 */
	public final void setShortName(String shortName) {
		this.shortName = shortName;
	}

	/**
	 * Gets the full name of this geolocation
	 * 
	 * @return
	 */
	public final String getFullName() {
		// Same fallback as getShortName: only a null fullName yields name.
		return fullName == null ? name : fullName;
	}

	/**
	 * sets the full name of this geolocation. This name also includes the name
	 * of the parent geolocation e.g. Minden belongs to Nordrhein Westfalen ->
	 * fullName: Nordrhein Westfalen -> Minden
	 * 
	 * @param fullName
	 *            the fullName to set
	 */
	public final void setFullName(String fullName) {
		this.fullName = fullName;
	}

	/**
	 * Gets the coordinates of the center of this geolocation.
	 * 
	 * @return the position
	 */
	public Coordinates getPosition() {
		return position;
	}

	/**
	 * Sets the coordinates of the center of this geolocation.
	 * 
	 * @param position
	 *            the position to set
	 */
	public void setPosition(Coordinates position) {
		this.position = position;
	}

}
