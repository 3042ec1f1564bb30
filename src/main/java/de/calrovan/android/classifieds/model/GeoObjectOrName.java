/*
 * Holds a place either as a geo object together with its full name, or as free text alone, and
 * offers null-tolerant static checks on which part is present. The geo object field is transient.
 * After Java serialization only the name survives, so a deserialized instance behaves as
 * name-only.
 */
package de.calrovan.android.classifieds.model;

import de.calrovan.android.classifieds.utils.Assert;

import java.io.Serializable;

public class GeoObjectOrName implements Serializable {

    private static final long serialVersionUID = 4467765231361716513L;

    /**
     * Shared instance with neither part. Both empty() and nullToEmpty hand out this same object.
     */
    private static final GeoObjectOrName EMPTY = new GeoObjectOrName(null, null);

    private final transient GeoObject geoObject;

    private final String name;

    /**
     * Takes the name from GeoObject.getFullName, which falls back to the simple name. A null geo
     * object yields a new instance with both parts null, not EMPTY itself.
     */
    public static final GeoObjectOrName fromGeoObject(GeoObject geoObject) {
        return new GeoObjectOrName(geoObject, geoObject == null ? null : geoObject.getFullName());
    }

    public static final GeoObjectOrName fromName(String name) {
        return new GeoObjectOrName(null, name);
    }

    public static final GeoObjectOrName empty() {
        return EMPTY;
    }

    private GeoObjectOrName(GeoObject geoObject, String name) {
        this.geoObject = geoObject;
        this.name = name;
    }

    /**
     * Gets the full name of this geo object or of this name.
     * 
     * @return the name
     * @see {@link GeoObjectOrName#getGeoObject()}
     */
    public final String getName() {
        return name;
    }

    /**
     * Gets the geo object if set. Otherwise there is only the name.
     * 
     * @return the geoObject
     * @see {@link GeoObjectOrName#getName()}
     */
    public GeoObject getGeoObject() {
        return geoObject;
    }

    /**
     * The identity check catches the shared instance. Any other instance counts as empty when
     * Assert.isEmpty accepts its name, even if a geo object is set.
     */
    public boolean isEmpty() {
        return this == EMPTY || Assert.isEmpty(this.name);
    }

    public static boolean hasName(GeoObjectOrName geoObjectOrName) {
        return geoObjectOrName != null && geoObjectOrName.getName() != null;
    }

    public static boolean hasGeoObject(GeoObjectOrName geoObjectOrName) {
        return geoObjectOrName != null && geoObjectOrName.getGeoObject() != null;
    }

    /**
     * True for fromName results with a non-null name, and also for deserialized instances, whose
     * transient geo object is null.
     */
    public static boolean hasOnlyName(GeoObjectOrName geoObjectOrName) {
        return geoObjectOrName != null && geoObjectOrName.getGeoObject() == null && geoObjectOrName.getName() != null;
    }

    public static GeoObjectOrName nullToEmpty(GeoObjectOrName geoObjectOrName) {
        return geoObjectOrName == null ? EMPTY : geoObjectOrName;
    }
}
