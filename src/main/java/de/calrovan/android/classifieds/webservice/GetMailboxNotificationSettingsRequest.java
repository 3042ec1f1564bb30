/*
 * Reads the mailbox notification settings for the device identified by the user's GCM registration
 * id from the UserManager, and parses the whole JSON reply. The retry policy is set to
 * NoRetryPolicy with 20000.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.MailboxNotificationSettings;
import de.calrovan.android.classifieds.persistence.UserManager;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMailboxNotificationSettingsRequest extends MarktWebserviceRequest<MailboxNotificationSettings> {

	/**
	 * Resolved once when the request is created; the user and the registration id are read only
	 * later, when the parameters are built.
	 */
	private final UserManager userManager = PulseFactory.getUserManager();

	public GetMailboxNotificationSettingsRequest() {
		super("getMailboxNotificationSettings");
		setRetryPolicy(new NoRetryPolicy(20000));
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		final List<NameValuePair> params = super.getRequestParams();
		params.add(new BasicNameValuePair("gcmRegistrationId", userManager.getUser().getGcmRegistrationId()));
		return params;
	}

	@Override
	protected MailboxNotificationSettings parseWebserviceResult(final JSONObject jsonObject) throws JSONException {
		return parser.parseMailboxNotificationSettings(jsonObject);
	}
}
