/*
 * Sends a feedback email address and message to the sendAppFeedback service and expects no data
 * back.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.utils.MetadataUtils;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SendAppFeedbackRequest extends MarktWebserviceRequest<Void> {

  private final String email;
  private final String message;

  public SendAppFeedbackRequest(final String email, final String message) {
    super("sendAppFeedback");
    this.email = email;
    this.message = message;
    setRetryPolicy(new NoRetryPolicy(20000));
  }

  /**
   * Adds email and message to the base parameters, then lets MetadataUtils append its own entries
   * to the same list.
   */
  @Override
  protected List<NameValuePair> getRequestParams() {
    List<NameValuePair> params = super.getRequestParams();
    params.add(new BasicNameValuePair("email", email));
    params.add(new BasicNameValuePair("message", message));
    MetadataUtils.addMetadataParams(params);
    return params;
  }

  /**
   * The response body is ignored; success is signalled by a null Void result.
   */
  @Override
  protected Void parseWebserviceResult(final JSONObject jsonResult) throws JSONException {
    return null;
  }

}
