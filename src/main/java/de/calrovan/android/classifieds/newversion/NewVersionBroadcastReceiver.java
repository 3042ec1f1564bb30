/*
 * Receives the three actions of the new-version notification. The static helpers build
 * PendingIntents aimed at this receiver, each scoped to the app's package and tagged with a byte
 * action extra. onReceive dispatches on that byte: it opens the store page, opens the changelog
 * activity with its parent stack, or reports a dismissal to NewVersionInfoManager. setEnabled
 * switches the receiver component on or off in the PackageManager.
 */
package de.calrovan.android.classifieds.newversion;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.TaskStackBuilder;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.ui.ChangeLogDialogActivity;

public class NewVersionBroadcastReceiver extends BroadcastReceiver {
    
    // Actions for intents received by this broadcastReceiver
    private static final byte EXTRA_OPEN_MARKETPLACE = 1;
    private static final byte EXTRA_OPEN_CHANGELOG = 2;
    private static final byte EXTRA_IGNORE_VERSIONUPDATE = 3;

    /**
     * The extra key is derived from this package's name.
     */
    private static final String EXTRA_ACTION = NewVersionBroadcastReceiver.class.getPackage().getName() + ".Action";
    
    private final NewVersionInfoManager newVersionInfoManager;
    
    public NewVersionBroadcastReceiver() {
        newVersionInfoManager = PulseFactory.getNewVersionInfoManager();
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Only intents whose package is this app's are handled, and createIntent always sets it.
        // Other intents are ignored.
        if (context.getPackageName().equals(intent.getPackage())) {
            
            // A missing extra reads as -1, which matches no case and falls to default.
            byte action = intent.getByteExtra(EXTRA_ACTION, (byte) -1);
            switch (action) {
            
                case EXTRA_OPEN_MARKETPLACE: 
                    Application.startMarketPage(context);
                    // Closing system dialogs collapses the notification shade, so the opened
                    // screen is not hidden behind it.
                    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                break;
                
                case EXTRA_OPEN_CHANGELOG:
                    // Building the parent stack gives the changelog a back path into the app
                    // instead of leaving the task.
                    TaskStackBuilder.create(context)
                    .addNextIntentWithParentStack(new Intent(context, ChangeLogDialogActivity.class)).startActivities();
                    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                break;
                
                case EXTRA_IGNORE_VERSIONUPDATE:
                    // Reached through the notification's delete intent, when the user swipes it
                    // away.
                    newVersionInfoManager.onNotificationDismissed();
                break;
                
                default:
                    // do nothing
            }
        }
    }

    static PendingIntent getIgnoreVersionUpdateIntent(final Context context) {
        return createPendingIntent(context, EXTRA_IGNORE_VERSIONUPDATE);
    }
    
    static PendingIntent getOpenMarketPlaceIntent(final Context context) {
        return createPendingIntent(context, EXTRA_OPEN_MARKETPLACE);
    }
    
    static PendingIntent getOpenChangeLogIntent(final Context context) {
        return createPendingIntent(context, EXTRA_OPEN_CHANGELOG);
    }
    
    private static PendingIntent createPendingIntent(final Context context, final byte actionExtra) {
        // The action byte doubles as the request code. Otherwise the three intents, which differ
        // only in extras, would match each other, and with flags 0 they would share one
        // PendingIntent.
        return PendingIntent.getBroadcast(context, actionExtra, createIntent(context, actionExtra), 0);
    }
    
    private static Intent createIntent(final Context context, final byte actionExtra) {
        Intent intent = new Intent(context, NewVersionBroadcastReceiver.class);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_ACTION, actionExtra);
        return intent;
    }
    
    static final void setEnabled(final boolean enabled) {
        Context context = Application.getContext();
        PackageManager pm  = context.getPackageManager();
        ComponentName compName = new ComponentName(context, NewVersionBroadcastReceiver.class);
        // DONT_KILL_APP keeps the running app process alive while the component state changes.
        pm.setComponentEnabledSetting(compName, enabled 
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED  
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
