/*
 * Confirms the stored user's login with the server and applies the outcome. A null result
 * invalidates the login. A valid result logs the user in, records tracking events, sends a local
 * login broadcast and shows a confirmation dialog. Closing the dialog finishes the hosting
 * activity with RESULT_OK and, for a first Facebook login in a LoginViaFacebookFragment, opens the
 * profile editor. Subclasses call validateLoginOnServer, and every outcome funnels into
 * onValidationResult.
 */
package de.calrovan.android.classifieds.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.ValidatedLogin;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.persistence.User;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.tracking.TrackerManager;
import de.calrovan.android.classifieds.tracking.TrackingEvent;
import de.calrovan.android.classifieds.ui.EditUserProfileActivity;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.ValidateLoginRequest;

public class AbstractLoginFragment extends Fragment {

    private final UserManager userManager = PulseFactory.getUserManager();
    private final TrackerManager trackerManager = PulseFactory.getTrackerManager();

    protected void validateLoginOnServer() {
        Activity activity = getActivity();
        // Without an attached activity no request handler can be built, so the login is treated as
        // not validated.
        if (activity == null) {
            onValidationResult(null);
        } else {
            User user = userManager.getUser();
            ValidateLoginRequest request = new ValidateLoginRequest(user);
            request.submit(new DefaultRequestResultHandler<ValidatedLogin>(activity) {
                @Override
                public void handleResult(ValidatedLogin result) {
                    onValidationResult(result);
                }

                @Override
                public boolean handleErrorInternal(WebserviceFault fault) {
                    // Invalidates first, so a failed request does not leave the previous login in
                    // place, then lets the default handling run.
                    onValidationResult(null);
                    return super.handleErrorInternal(fault);
                }

                @Override
                protected boolean handleAuthenticationErrorInternal(WebserviceFault fault) {
                    // Authentication failures likewise invalidate the login before the default
                    // error handling runs.
                    onValidationResult(null);
                    return super.handleErrorInternal(fault);
                }
            });
        }
    }

    /**
     * Gets called when the login was validated or server returned an error.
     *
     * @param validatedLogin the new validation result. If this is null the user couldn't be validated at all.
     */
    protected void onValidationResult(ValidatedLogin validatedLogin) {
        // The User is fetched again here, so this callback acts on the manager's current user.
        User user = userManager.getUser();
        if (validatedLogin == null) {
            user.invalidateLogin();
        } else {
            user.login(validatedLogin);
            TrackerManager.Tracker tracker = trackerManager.createTracker(getActivity());
            // The two checks are independent: a user flagged for both password and Facebook
            // produces two Login events.
            if (user.isLoggedInViaPassword()) {
                tracker.trackEvent(TrackingEvent.UserEvent.Login, "Password");
            }
            if (user.isLoggedInViaFacebook()) {
                tracker.trackEvent(TrackingEvent.UserEvent.Login, "Facebook");
            }

            // Broadcast login to the rest of the application
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(Application.getContext());
            // Receivers elsewhere must register for exactly this action string to learn about the
            // login.
            Intent loginBroadcast = new Intent("de.calrovan.android.classifieds.ui.fragment.LoginActivity#LoginBroadcast");
            broadcastManager.sendBroadcast(loginBroadcast);

            // Inform user (close activity afterwards)
            Activity activity = getActivity();
            // The response arrives asynchronously. If the fragment has been detached by then, the
            // user is still logged in and the broadcast still sent, but no dialog appears and no
            // activity is finished.
            if (activity != null) {
                CharSequence message;
                // With a login name, the template gets two values, name and email. Otherwise only
                // the email fills the single-value template, through TextUtils.expandTemplate's
                // ^1/^2 placeholders.
                if (Assert.isNotEmpty(validatedLogin.getLoginName())) {
                    message = TextUtils.expandTemplate(getResources().getText(R.string.login_logged_in_as_name_email),
                            validatedLogin.getLoginName(), validatedLogin.getEmail());
                } else {
                    message = TextUtils.expandTemplate(getResources().getText(R.string.login_logged_in_as_email),
                            validatedLogin.getEmail());
                }

                // The dialog is not cancelable, so the back key does not dismiss it. Both the OK
                // and the cancel path run the same finish-then-forward sequence.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Finishing first still lets the editor start, because
                                // forwardToEditUserProfileActivity only needs getActivity() to be
                                // non-null.
                                finishActivity();
                                if (firstTimeFacebookLogin(validatedLogin, user)) {
                                    forwardToEditUserProfileActivity(validatedLogin);
                                }
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finishActivity();
                                if (firstTimeFacebookLogin(validatedLogin, user)) {
                                    forwardToEditUserProfileActivity(validatedLogin);
                                }

                            }
                        });

                builder.create().show();
            }
        }
    }

    private void finishActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            // The result is set before finish so that the caller receives RESULT_OK.
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }

    private boolean firstTimeFacebookLogin(ValidatedLogin validatedLogin, User user) {
        // All three conditions must hold: this fragment is the Facebook login variant, the user is
        // marked as logged in via Facebook, and the server flags this as the first Facebook login.
        return (this instanceof LoginViaFacebookFragment && user.isLoggedInViaFacebook()
                && validatedLogin.isFirstTimeFacebookLogin());
    }

    private void forwardToEditUserProfileActivity(ValidatedLogin validatedLogin) {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, EditUserProfileActivity.class);
            EditUserProfileActivity.IntentExtras intentExtras = new EditUserProfileActivity.IntentExtras(true,
                    validatedLogin.getPrefillProfileName());
            // The extras travel under this literal key, which the reading side must use as well.
            intent.putExtra("EditUserProfileActivity_IntentExtras", intentExtras);
            startActivity(intent);

        }
    }

}
