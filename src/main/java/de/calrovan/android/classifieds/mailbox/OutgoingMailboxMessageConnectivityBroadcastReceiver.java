/*
 * Broadcast receiver that resumes sending of queued mailbox messages once the network is
 * available: when connected, it switches itself off and starts the outgoing message service.
 * setEnabled switches the receiver component on or off through the package manager.
 */
package de.calrovan.android.classifieds.mailbox;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import de.calrovan.android.classifieds.Application;

/**
 * Launches the {@link OutgoingMailboxMessageService} when the network is
 * connected, and disables itself when doing so.
 */
public class OutgoingMailboxMessageConnectivityBroadcastReceiver extends
		BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent's action is not checked; Application.isNetworkConnected alone decides.
		if (Application.isNetworkConnected()) {
			setEnabled(false);

			Intent serviceIntent = new Intent(context,
					OutgoingMailboxMessageService.class);
			context.startService(serviceIntent);
		}
	}

	static final void setEnabled(boolean enabled) {
		Context context = Application.getContext();
		PackageManager packageManager = context.getPackageManager();

		ComponentName receiverName = new ComponentName(context,
				OutgoingMailboxMessageConnectivityBroadcastReceiver.class);

		// DONT_KILL_APP keeps the running process alive while the component state changes. A
		// disabled receiver gets no broadcasts until setEnabled(true) is called.
		packageManager.setComponentEnabledSetting(receiverName,
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
						: PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

}
