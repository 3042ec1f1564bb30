/*
 * Turns one mailbox notification type on or off for a channel through the
 * setMailboxNotificationSetting service, sending the current user's GCM registration id with it.
 * The response carries no data.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.persistence.UserManager;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SetMailboxNotificationSettingRequest extends MarktWebserviceRequest<Void> {

  private final String channel;
  private final String notificationType;
  private final boolean enabled;

  private final UserManager userManager;

  public SetMailboxNotificationSettingRequest(final String channel,
                                              final String notificationType,
                                              final boolean enabled) {
    super("setMailboxNotificationSetting");
    // Only the manager is captured here; the user and its registration id are read later, when the
    // parameters are built.
    userManager = PulseFactory.getUserManager();
    setRetryPolicy(new NoRetryPolicy(5000));
    this.channel = channel;
    this.notificationType = notificationType;
    this.enabled = enabled;
  }

  @Override
  protected List<NameValuePair> getRequestParams() {
    List<NameValuePair> params = super.getRequestParams();
    params.add(new BasicNameValuePair("channel", channel));
    params.add(new BasicNameValuePair("notificationType", notificationType));
    // Sent as the text true or false.
    params.add(new BasicNameValuePair("enabled", Boolean.toString(enabled)));
    // getUser must return a user when the parameters are built, or this throws
    // NullPointerException.
    params.add(new BasicNameValuePair("gcmRegistrationId", userManager.getUser()
        .getGcmRegistrationId()));
    return params;
  }

  @Override
  protected Void parseWebserviceResult(final JSONObject jsonResult) throws JSONException {
    // no results
    return null;
  }

}
