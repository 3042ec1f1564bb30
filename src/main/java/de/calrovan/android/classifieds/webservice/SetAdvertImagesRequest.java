/*
 * Assigns a collection of image UUIDs to an advert through the setAdvertImages service, parsing
 * nothing from the response.
 */
package de.calrovan.android.classifieds.webservice;

import java.util.Collection;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class SetAdvertImagesRequest extends MarktWebserviceRequest<Void> {

  private final String advertId;
  private final Collection<String> uuids;

  public SetAdvertImagesRequest(final String advertId, final Collection<String> uuids) {
    super("setAdvertImages");
    this.advertId = advertId;
    // The collection reference is stored as given, so changes made to it before the parameters are
    // built show up in them.
    this.uuids = uuids;
    setRetryPolicy(new NoRetryPolicy(10000));
  }

  public final String getAdvertId() {
    return advertId;
  }

  public final Collection<String> getUuids() {
    return uuids;
  }

  @Override
  protected List<NameValuePair> getRequestParams() {
    List<NameValuePair> params = super.getRequestParams();

    params.add(new BasicNameValuePair("advertId", getAdvertId()));

    // Each UUID becomes its own repeated imageUUID parameter in iteration order. An empty
    // collection sends only advertId, and uuids must not be null.
    for (String uuid : getUuids()) {
      params.add(new BasicNameValuePair("imageUUID", uuid));
    }

    return params;
  }

  @Override
  protected Void parseWebserviceResult(final JSONObject jsonResult) throws JSONException {
    return null;
  }

}
