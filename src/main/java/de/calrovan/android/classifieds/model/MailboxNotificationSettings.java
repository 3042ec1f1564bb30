/*
 * An ordered, changeable list of notification type settings.
 */
package de.calrovan.android.classifieds.model;

import java.util.LinkedList;
import java.util.List;

public class MailboxNotificationSettings {

	private final List<MailboxNotificationTypeSetting> notificationTypeSettings;


	public MailboxNotificationSettings() {
		notificationTypeSettings = new LinkedList<MailboxNotificationTypeSetting>();
	}

	public List<MailboxNotificationTypeSetting> getNotificationTypeSettings() {
		// Returns the live list, so changes made by callers affect these settings.
		return notificationTypeSettings;
	}

	public boolean addNotificationTypeSetting(MailboxNotificationTypeSetting notificationTypeSetting) {
		// Returns the result of List.add, which is always true for a LinkedList; duplicates are
		// kept.
		return notificationTypeSettings.add(notificationTypeSetting);
	}
}
