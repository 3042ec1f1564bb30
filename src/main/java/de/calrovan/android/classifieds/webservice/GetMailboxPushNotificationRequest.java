/*
 * Fetches mailbox push notifications with no extra parameters, using Volley's DefaultRetryPolicy.
 * It has a 20000 ms first timeout, up to 2 retries and a backoff multiplier of 1, so the timeout
 * doubles per retry: 20000, 40000, 80000 ms.
 */
package de.calrovan.android.classifieds.webservice;

import com.android.volley.DefaultRetryPolicy;

import de.calrovan.android.classifieds.model.MailboxPushNotification;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMailboxPushNotificationRequest extends MarktWebserviceRequest<MailboxPushNotification> {

	public GetMailboxPushNotificationRequest() {
		super("getMailboxMobilePushNotifications");
		setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1f));
	}

	@Override
	protected MailboxPushNotification parseWebserviceResult(final JSONObject jsonObject) throws JSONException {
		return parser.parseMailboxPushNotification(jsonObject);
	}
}
