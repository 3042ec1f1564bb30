/*
 * Sends a message about an advert to the sendMessage service, carrying the sender's email, an
 * optional name, the advert id and the text. Nothing in the response is parsed.
 */
package de.calrovan.android.classifieds.webservice;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class SendMessageRequest extends MarktWebserviceRequest<Void> {

  private final String senderEmail;
  /**
   * Not final because it can be set after construction, either by the four-argument constructor or
   * by setSenderName.
   */
  private String senderName;

  private final String advertId;
  private final String message;

  public SendMessageRequest(final String advertId, final String senderEmail,
                            final String senderName, final String message) {
    // Reuses the three-argument constructor for the shared setup and only adds the sender name.
    this(advertId, senderEmail, message);
    this.senderName = senderName;
  }

  public SendMessageRequest(final String advertId, final String senderEmail, final String message) {
    super("sendMessage");
    setRetryPolicy(new NoRetryPolicy(15000));
    this.advertId = advertId;
    this.senderEmail = senderEmail;
    this.message = message;
  }

  public String getSenderName() {
    return senderName;
  }

  public void setSenderName(String senderName) {
    this.senderName = senderName;
  }

  public String getSenderEmail() {
    return senderEmail;
  }

  public String getAdvertId() {
    return advertId;
  }

  public String getMessage() {
    return message;
  }

  @Override
  protected List<NameValuePair> getRequestParams() {
    List<NameValuePair> params = super.getRequestParams();
    params.add(new BasicNameValuePair("senderEmail", getSenderEmail()));
    // The sender name parameter is left out entirely when null, so the name may stay unset.
    if (getSenderName() != null) {
      params.add(new BasicNameValuePair("senderName", getSenderName()));
    }
    params.add(new BasicNameValuePair("advertId", getAdvertId()));
    params.add(new BasicNameValuePair("message", getMessage()));
    return params;
  }

  @Override
  protected Void parseWebserviceResult(final JSONObject jsonResult) throws JSONException {
    return null;
  }

}
