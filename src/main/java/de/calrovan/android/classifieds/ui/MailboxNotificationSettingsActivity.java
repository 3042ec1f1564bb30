/*
 * Lets the signed-in user switch mailbox notifications by push and by email on or off for each
 * notification type. On resume it checks Play Services and then the GCM registration; only a
 * successful registration result leads to fetching the settings, while a failed registration
 * finishes the activity after a dialog. The fetched settings become views built in code: a
 * coloured label per type followed by a vertical list of switches for the push and email channels
 * that type offers. Each switch change is sent at once as its own request, and no state is kept
 * besides the views themselves.
 */
package de.calrovan.android.classifieds.ui;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.gcm.GcmManager;
import de.calrovan.android.classifieds.model.MailboxNotificationChannelSettings;
import de.calrovan.android.classifieds.model.MailboxNotificationSettings;
import de.calrovan.android.classifieds.model.MailboxNotificationTypeSetting;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.ui.widget.LoadingIndicator;
import de.calrovan.android.classifieds.utils.DialogUtils;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.GetMailboxNotificationSettingsRequest;
import de.calrovan.android.classifieds.webservice.SetMailboxNotificationSettingRequest;

import java.util.LinkedList;
import java.util.List;

public class MailboxNotificationSettingsActivity extends MarktActivity implements GcmManager.GcmRegistrationListener {

	/**
	 * Channel names looked up on each notification type; push is listed before email.
	 */
	private static final String MOBILE_PUSH_NOTIFICATION = "MOBILE_PUSH_NOTIFICATION";
	private static final String EMAIL = "EMAIL";

	private final UserManager userManager = PulseFactory.getUserManager();
	private final GcmManager gcmManager = PulseFactory.getGcmManager();

	private FrameLayout mainView;
	private LoadingIndicator loadingIndicator;
	private LinearLayout settingsList;
	private TextView settingsText;

	/**
	 * The theme's list divider, read once in onContentSet and drawn between the switches of each
	 * type.
	 */
	private Drawable divider;


	public MailboxNotificationSettingsActivity() {
		super(R.layout.mailbox_notification_settings, R.layout.decorator_main_fixed);
		setUpIconEnabled(true);
		setLoginRequired(R.string.mailbox_loginRequired);
	}


	@Override
	public void onContentSet(Bundle savedInstanceState) {
		super.onContentSet(savedInstanceState);
		setActivityTitle(R.string.mailboxNotificationSettings_title);

		mainView = (FrameLayout) findViewById(R.id.mailboxNotificationSettings_mainView);
		loadingIndicator = (LoadingIndicator) findViewById(R.id.mailboxNotificationSettings_loadingIndicator);

		settingsList = (LinearLayout) findViewById(R.id.mailboxPushNotificationSettings_list);
		settingsText = (TextView) findViewById(R.id.mailboxPushNotificationSettings_text);

		int[] attrs = {android.R.attr.listDivider};

		// Reads the theme's android listDivider attribute; the TypedArray is recycled straight
		// after reading, as the framework requires.
		TypedArray ta = obtainStyledAttributes(attrs);
		divider = ta.getDrawable(0);
		ta.recycle();

	}


	@Override
	public void onResumeInternal() {
		super.onResumeInternal();
		// The registration check runs only when the Play Services check returns true.
		if(checkAndPromptPlayServicesInstallation()) {
			gcmManager.checkRegistration(this, this);
		}
	}

	@Override
	protected final void onPlayServicesInstallationPromptFailed() {
		super.onPlayServicesInstallationPromptFailed();
		finish();
	}

	@Override
	public final void onGcmRegistrationResult(boolean success) {
		// On failure an info dialog is shown, and dismissing it finishes the activity.
		if(!success) {
			DialogUtils.showInfoDialog(this, null, getString(R.string.mailboxNotificationSettings_gcmRegistrationFailed), new DialogUtils.DismissListener() {
				@Override
				public void onDialogDismissed() {
					finish();
				}
			});
		} else {
			updateUi();
		}
	}

	private void updateUi() {
		// The label is set before the request, and the indicator is passed to submit so it
		// reflects the load; on success updateUi(result) builds the list.
		loadingIndicator.setLabel(R.string.mailboxNotificationSettings_loadingIndicator_loadingSettings);
		new GetMailboxNotificationSettingsRequest().submit(new DefaultRequestResultHandler<MailboxNotificationSettings>(this) {
			@Override
			public void handleResult(MailboxNotificationSettings result) {
				MailboxNotificationSettingsActivity.this.updateUi(result);
			}
		}, loadingIndicator);
	}


	private void updateUi(MailboxNotificationSettings notificationSettings) {
		List<MailboxNotificationTypeSetting> notificationTypeSettings = notificationSettings.getNotificationTypeSettings();

		// The loading indicator is removed from the main view rather than hidden.
		mainView.removeView(loadingIndicator);
		// Each resume fetches and rebuilds, so dropping every child after the first keeps groups
		// from being added twice.
		settingsList.setVisibility(View.VISIBLE);
		// remove all except the first view
		settingsList.removeViews(1, settingsList.getChildCount() - 1);

		// An empty result shows settingsText instead of any groups.
		if (notificationTypeSettings.isEmpty()) {
			settingsText.setVisibility(View.VISIBLE);
		} else {
			for (final MailboxNotificationTypeSetting notificationType : notificationTypeSettings) {
				TextView notificationTypeLabel = new TextView(this);
				notificationTypeLabel.setText(notificationType.getLabel());
				notificationTypeLabel.setTextColor(getResources().getColor(R.color.colorAccent));
				LinearLayout.LayoutParams notificationTypeLabelLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				notificationTypeLabelLayoutParams.setMargins(0, Application.pxFromDps(25), 0, 0);
				settingsList.addView(notificationTypeLabel, notificationTypeLabelLayoutParams);

				LinearLayout channelList = new LinearLayout(this);
				channelList.setOrientation(LinearLayout.VERTICAL);
				// A type that has neither channel still gets its label and an empty channel list.
				for(final MailboxNotificationChannelSettings channelSetting : getPushAndEmailChannelSettings(notificationType)) {
					channelList.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
					channelList.setDividerDrawable(divider);

					Switch checkbox = new Switch(this);
					checkbox.setText(channelSetting.getLabel());
					checkbox.setChecked(channelSetting.isEnabled());
					// The listener is attached after setChecked, so setting the initial state does
					// not send a request.
					checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// The captured channel name and type tie each switch to its own
							// setting.
							submitNotificationTypeEnabled(channelSetting.getName(), notificationType, isChecked);
						}
					});
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					layoutParams.setMargins(0, Application.pxFromDps(15), 0, Application.pxFromDps(15));
					channelList.addView(checkbox, layoutParams);
				}
				// add an empty view (only as divider)
				channelList.addView(new View(this));
				// The empty child added above lets SHOW_DIVIDER_MIDDLE draw a divider after the
				// last switch as well.
				LinearLayout.LayoutParams channelListLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				channelListLayoutParams.setMargins(0, 0, 0, Application.pxFromDps(15));
				settingsList.addView(channelList, channelListLayoutParams);
			}
		}
	}

	/**
	 * Returns the push settings and then the email settings of the type, skipping any the type
	 * lacks and leaving out other channels. Example: a type with only EMAIL gives a one-element
	 * list.
	 */
	private List<MailboxNotificationChannelSettings> getPushAndEmailChannelSettings(MailboxNotificationTypeSetting notificationType) {
		List<MailboxNotificationChannelSettings> channelSettings = new LinkedList<>();
		MailboxNotificationChannelSettings pushSettings = notificationType.getChannelSettings(MOBILE_PUSH_NOTIFICATION);
		if(pushSettings != null) {
			channelSettings.add(pushSettings);
		}
		MailboxNotificationChannelSettings mailSettings = notificationType.getChannelSettings(EMAIL);
		if(mailSettings != null) {
			channelSettings.add(mailSettings);
		}

		return channelSettings;
	}

	private void submitNotificationTypeEnabled(String channel, MailboxNotificationTypeSetting setting, boolean isChecked) {
		// These options stop a cancelled retry from finishing the activity; the handler does
		// nothing on success, and nothing here sets the switch back.
		new SetMailboxNotificationSettingRequest(channel,
				setting.getName(), isChecked).submit(new DefaultRequestResultHandler<Void>(
						this, new DefaultRequestResultHandler.DefaultHandlingOptions().setOnRetryCancelFinishActivity(false)) {

			@Override
			public void handleResult(Void result) {
				// nothing to do
			}
		});
	}
}
