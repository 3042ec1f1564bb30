/*
 * A serializable place with a name, an address and coordinates, which are required. It is built
 * either directly or from a Google Places Place.
 */
package de.calrovan.android.classifieds.model;

import com.google.android.gms.location.places.Place;

import de.calrovan.android.classifieds.utils.Assert;

import java.io.Serializable;

public class Location implements Serializable{

	private static final long serialVersionUID = 8435202627912343670L;

	private String name;
	private String address;
	private Coordinates coordinates;

	public Location(String name, String address, Coordinates coordinates) {
		// Only the coordinates are checked; the name and address may be null here.
		Assert.assertNotNull(coordinates, "Coordinates for a Location can't be null");
		this.name = name;
		this.address = address;
		this.coordinates = coordinates;
	}

	public Location(Place place){
		// A Place needs a LatLng. A missing address becomes an empty string, while a null name
		// would throw a NullPointerException on toString.
		Assert.assertNotNull(place.getLatLng(), "Coordinates for a Location can't be null");
        this.name = place.getName().toString();
        this.address = place.getAddress() == null ? "" : place.getAddress().toString();
        this.coordinates = new Coordinates(place.getLatLng().latitude, place.getLatLng().longitude);
    }

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public Coordinates getCoordinates() {
		return coordinates;
	}


}
