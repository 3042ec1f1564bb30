package de.calrovan.android.classifieds.model;

/**
 * Whether one notification channel (for example push or e-mail) is enabled for a mailbox
 * notification type.
 */
public class MailboxNotificationChannelSettings {

	private final String name;
	private final String label;
	private final boolean enabled;

	public MailboxNotificationChannelSettings(final String name, final String label, final boolean enabled) {
		this.name = name;
		this.label = label;
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public boolean isEnabled() {
		return enabled;
	}

}
