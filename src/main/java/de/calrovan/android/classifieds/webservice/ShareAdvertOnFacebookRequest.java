/*
 * Asks the shareAdvertOnFacebook service to share the advert with the given id. Only the advert id
 * is sent beyond the base parameters, and the response is not parsed.
 */
package de.calrovan.android.classifieds.webservice;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareAdvertOnFacebookRequest extends MarktWebserviceRequest<Void> {

  private final String advertId;

  public ShareAdvertOnFacebookRequest(final String advertId) {
    super("shareAdvertOnFacebook");
    setRetryPolicy(new NoRetryPolicy(60000));
    this.advertId = advertId;
  }

  public String getAdvertId() {
    return advertId;
  }

  @Override
  protected List<NameValuePair> getRequestParams() {
    List<NameValuePair> params = super.getRequestParams();
    params.add(new BasicNameValuePair("advertId", getAdvertId()));
    return params;
  }

  /**
   * A null Void result is returned for any successful response.
   */
  @Override
  protected Void parseWebserviceResult(final JSONObject jsonResult) throws JSONException {
    return null;
  }

}
