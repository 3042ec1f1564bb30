/*
 * Asks the unblockMailboxes service to unblock the listed mailboxes and parses nothing from the
 * response.
 */
package de.calrovan.android.classifieds.webservice;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UnblockMailboxesRequest extends MarktWebserviceRequest<Void> {

  private final List<Long> boxesToUnblock;

  public UnblockMailboxesRequest(final List<Long> boxesToUnblock) {
    super("unblockMailboxes");
    setRetryPolicy(new NoRetryPolicy(20000));
    this.boxesToUnblock = boxesToUnblock;
  }

  @Override
  protected List<NameValuePair> getRequestParams() {
    List<NameValuePair> params = super.getRequestParams();
    // Each id becomes its own repeated mailboxId parameter. Unboxing to long means a null element
    // throws NullPointerException, and an empty list sends only the base parameters.
    for (long mailboxId : boxesToUnblock) {
      params.add(new BasicNameValuePair("mailboxId", String.valueOf(mailboxId)));
    }
    return params;
  }

  @Override
  protected Void parseWebserviceResult(final JSONObject jsonResult) throws JSONException {
    // no results
    return null;
  }

}
