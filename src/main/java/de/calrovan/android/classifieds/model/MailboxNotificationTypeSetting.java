/*
 * A notification type with a name and a label, holding channel settings that are looked up by
 * name.
 */
package de.calrovan.android.classifieds.model;

import java.util.LinkedList;
import java.util.List;

public class MailboxNotificationTypeSetting {

	private final List<MailboxNotificationChannelSettings> channelSettings;
	private final String name;
	private final String label;

	public MailboxNotificationTypeSetting(String name, String label) {
		super();
		channelSettings = new LinkedList<MailboxNotificationChannelSettings>();
		this.name = name;
		this.label = label;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public MailboxNotificationChannelSettings getChannelSettings(String type) {
		// A linear search in insertion order. With duplicate names the first match wins, no match
		// gives null, and a null type never matches.
		for (MailboxNotificationChannelSettings channelSetting : channelSettings) {
			if (channelSetting.getName().equals(type)) {
				return channelSetting;
			}
		}
		return null;
	}

	public boolean addChannelSetting(MailboxNotificationChannelSettings channelSetting) {
		// Duplicates are not checked, so a later setting with the same name is never found by
		// getChannelSettings.
		return channelSettings.add(channelSetting);
	}

}
