/*
 * Submits an offer for an advert through the submitAdvertOffer service, sending the advert id, the
 * offer as text, a contact email and an optional message. Nothing is parsed from the reply.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.utils.Assert;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitAdvertOfferRequest extends MarktWebserviceRequest<Void> {

  private final String advertId;
  /**
   * Kept as a String and sent unchanged, so any formatting of the amount is up to the caller.
   */
  private final String offer;
  private final String email;
  private final String message;

  public SubmitAdvertOfferRequest(final String advertId, final String offer, final String email,
                                  final String message) {
    super("submitAdvertOffer");
    setRetryPolicy(new NoRetryPolicy(20000));
    this.advertId = advertId;
    this.offer = offer;
    this.email = email;
    this.message = message;
  }

  public String getAdvertId() {
    return advertId;
  }

  public String getOffer() {
    return offer;
  }

  public String getEmail() {
    return email;
  }

  public String getMessage() {
    return message;
  }

  @Override
  protected List<NameValuePair> getRequestParams() {
    List<NameValuePair> params = super.getRequestParams();
    params.add(new BasicNameValuePair("advertId", getAdvertId()));
    params.add(new BasicNameValuePair("offer", getOffer()));
    params.add(new BasicNameValuePair("email", getEmail()));
    // The message parameter is added only when Assert.isNotEmpty accepts it, and is left out
    // otherwise.
    if (Assert.isNotEmpty(getMessage())) {
      params.add(new BasicNameValuePair("message", getMessage()));
    }
    return params;
  }

  @Override
  protected Void parseWebserviceResult(final JSONObject jsonResult) throws JSONException {
    return null;
  }

}
