/*
 * Sends a text message to a user identified by a numeric id through the sendProfileMessage
 * service, ignoring the response body.
 */
package de.calrovan.android.classifieds.webservice;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SendProfileMessageRequest extends MarktWebserviceRequest<Void> {

  private final Long contactedUserId;
  private final String message;

  public SendProfileMessageRequest(final Long contactedUserId, final String message) {
    super("sendProfileMessage");
    setRetryPolicy(new NoRetryPolicy(15000));
    this.contactedUserId = contactedUserId;
    this.message = message;
  }

  public Long getContactedUserId() {
    return contactedUserId;
  }

  public String getMessage() {
    return message;
  }

  @Override
  protected List<NameValuePair> getRequestParams() {
    List<NameValuePair> params = super.getRequestParams();
    // String.valueOf(Object) is chosen for the Long, so a null id is sent as the text "null"
    // rather than throwing.
    params.add(new BasicNameValuePair("contactedUserId", String.valueOf(getContactedUserId())));
    params.add(new BasicNameValuePair("message", getMessage()));
    return params;
  }

  /**
   * No data comes back; a null Void result marks success.
   */
  @Override
  protected Void parseWebserviceResult(final JSONObject jsonResult) throws JSONException {
    return null;
  }

}
