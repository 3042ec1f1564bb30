/*
 * Looks up geo objects near a coordinate and parses the "geoObjects" array of the reply. It sends
 * longitude, latitude, a result limit (default 5) and a precision level. Every constructor chains
 * from the no-argument form, which sets the service name. A coordinate that is null is left out of
 * the parameters.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.GeoObject;

import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGeoObjectsRequest extends MarktWebserviceRequest<List<GeoObject>> {

	private Double longitude;
	private Double latitude;
	private Precision precision;
	private int limit = 5;

	public GetGeoObjectsRequest() {
		super("getGeoObjects");
	}

	public GetGeoObjectsRequest(final double longitude, final double latitude) {
		this();
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public GetGeoObjectsRequest(final Double longitude, final Double latitude, final Precision precision) {
		// The Double arguments are unboxed here, so null coordinates cannot be passed to this
		// constructor or to the four-argument one that calls it.
		this(longitude.doubleValue(), latitude.doubleValue());
		this.precision = precision;
	}

	public GetGeoObjectsRequest(final Double longitude, final Double latitude, final int limit,
		final Precision precision) {
		this(longitude, latitude, precision);
		this.limit = limit;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(final Double longitude) {
		this.longitude = longitude;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(final Double latitude) {
		this.latitude = latitude;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(final int limit) {
		this.limit = limit;
	}

	public Precision getPrecision() {
		return precision;
	}

	public void setPrecision(final Precision precision) {
		this.precision = precision;
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		final List<NameValuePair> params = super.getRequestParams();

		if (getLongitude() != null) {
			params.add(new BasicNameValuePair("longitude", getLongitude().toString()));
		}
		if (getLatitude() != null) {
			params.add(new BasicNameValuePair("latitude", getLatitude().toString()));
		}
		params.add(new BasicNameValuePair("limit", String.valueOf(getLimit())));
		// Precision is dereferenced here, so it must be set through a constructor or setPrecision
		// before the parameters are built.
		params.add(new BasicNameValuePair("precision", getPrecision().toCodeValue()));
		return params;
	}

	@Override
	protected List<GeoObject> parseWebserviceResult(final JSONObject jsonObject) throws JSONException {
		return parser.parseGeoObjectsList(jsonObject.getJSONArray("geoObjects"));
	}

	public static enum Precision {
		ZIPCODE,
		CITY;

		public String toCodeValue() {
			return name().toLowerCase(Locale.US);
		}
	}
}
