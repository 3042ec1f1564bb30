/*
 * Logs the user in through the Facebook SDK and then on the server. A button click shows the
 * progress bar and starts a login asking for the email read permission. The SDK's activity result
 * is passed to the CallbackManager, which calls FacebookLoginCallback. On success the email is
 * fetched with a Graph request. The token, its expiry, the email and whether publish_actions was
 * granted are then stored on the user, optionally one publish login follows, and finally
 * validateLoginOnServer runs. Cancellation, SDK errors and a missing email each call
 * onValidationResult(null), whose override hides the progress bar and re-enables the button.
 */
package de.calrovan.android.classifieds.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.ValidatedLogin;
import de.calrovan.android.classifieds.persistence.User;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.ui.LoginActivity;
import de.calrovan.android.classifieds.utils.Assert;

import java.util.Collections;
import java.util.Set;

import org.json.JSONObject;

/**
 * Performs first a Facebook login and then a plain login on the server.
 *
 */
public class LoginViaFacebookFragment extends AbstractLoginFragment implements View.OnClickListener {

    private static final String PERMISSION_PUBLISH_ACTIONS = "publish_actions";

    /**
     * Created in onCreate. It receives results in onActivityResult and routes them to the
     * registered FacebookLoginCallback.
     */
    private CallbackManager facebookCallbackManager;
    private final LoginManager loginManager;
    private final UserManager userManager = PulseFactory.getUserManager();
    private TextView introText;
    private Button facebookLoginButton;
    private ProgressBar facebookLoadingIndicator;
    /**
     * Reset in loginWithFacebook and set just before the publish login starts. This lets the
     * second pass through onFacebookLoginCompleted go on to the server login.
     */
    private boolean publishPermissionRequested;

    public LoginViaFacebookFragment() {
        this.loginManager = LoginManager.getInstance();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        facebookCallbackManager = CallbackManager.Factory.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.login_via_facebook, container, false);

        introText = (TextView) root.findViewById(R.id.login_facebookLoginIntroText);

        facebookLoginButton = (Button) root.findViewById(R.id.login_facebookLoginButton);
        facebookLoginButton.setOnClickListener(this);

        facebookLoadingIndicator = (ProgressBar) root.findViewById(R.id.login_facebookLoadingIndicator);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a LoginActivity host this is a new IntentExtras, so both texts fall back to the
        // default strings unless it carries labels.
        LoginActivity.IntentExtras intentExtras = getIntentExtras();

        if (Assert.isNotEmpty(intentExtras.getFacebookButtonLabel())) {
            facebookLoginButton.setText(intentExtras.getFacebookButtonLabel());
        }
        else {
            facebookLoginButton.setText(R.string.login_label_facebookLoginButton);
        }

        if (Assert.isNotEmpty(intentExtras.getIntroText())) {
            introText.setText(intentExtras.getIntroText());
        }
        else {
            introText.setText(R.string.login_text_introFacebookLogin);
        }
    }

    @Override
    public void onClick(View v) {
        // The button stays disabled until onValidationResult runs, so further taps cannot start a
        // second login in the meantime.
        updateLoading(true);

        loginWithFacebook();
    }

    private void updateLoading(boolean loading) {
        if (loading) {
            facebookLoadingIndicator.setVisibility(View.VISIBLE);
            facebookLoginButton.setEnabled(false);
        }
        else {
            facebookLoadingIndicator.setVisibility(View.GONE);
            facebookLoginButton.setEnabled(true);
        }
    }

    @Override
    protected void onValidationResult(ValidatedLogin validatedLogin) {
        super.onValidationResult(validatedLogin);
        updateLoading(false);
    }

    private void loginWithFacebook() {
        publishPermissionRequested = false;
        // The callback is registered before each login starts, so the SDK's result reaches it
        // through facebookCallbackManager.
        loginManager.registerCallback(facebookCallbackManager, new FacebookLoginCallback());
        loginManager.logInWithReadPermissions(this, Collections.singletonList("email"));
    }

    private void retrieveFacebookEmail(final AccessToken accessToken) {
        // Email muss separat im Graph abgefragt werden.
        Bundle parameters = new Bundle();
        // Restricts the me request to the email field.
        parameters.putString("fields", "email");

        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {

            @Override
            public void onCompleted(JSONObject fbUser, GraphResponse response) {
                // A null user object and a missing email field both become an empty string, which
                // is handled as a failed login.
                String fbEmail = fbUser == null ? "" : fbUser.optString("email");

                if (Assert.isEmpty(fbEmail)) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.login_via_facebook_failed_missing_email, Toast.LENGTH_LONG)
                                .show();
                    }
                    onValidationResult(null);

                }
                else {
                    onFacebookLoginCompleted(fbEmail, accessToken);
                }
            }
        });

        request.setParameters(parameters);
        request.executeAsync();
    }

    private void onFacebookLoginCompleted(final String fbEmail, final AccessToken accessToken) {
        // Read from the token. After a publish login, this includes any publish permission granted
        // there.
        final Set<String> permissions = accessToken.getPermissions();

        // The Facebook data is stored on the user before either branch below runs.
        userManager.updateUser(new User.UpdateCallback() {

            @Override
            public void doUpdate(User user) {
                user.setFacebookEmail(fbEmail);
                user.setFacebookAccessToken(accessToken.getToken());
                user.setFacebookTokenExpiration(accessToken.getExpires());
                user.setFacebookPublishPermission(
                        Assert.isNotEmpty(permissions) && permissions.contains(PERMISSION_PUBLISH_ACTIONS));
            }
        });

        // The publish login goes through the same FacebookLoginCallback. onSuccess fetches the
        // email again and returns here; publish is asked once per login, so the server login then
        // runs whether or not the permission was granted.
        LoginActivity.IntentExtras intentExtras = getIntentExtras();
        boolean publishActionPermissionRequired = intentExtras.isRequestFacebookPublishActionPermission();
        // Read back from the user updated just above, so it reflects the current token's
        // permissions.
        boolean publishActionPermissionGranted = userManager.getUser().hasFacebookPublishPermission();

        // für das Einloggen wird nur das Lesen der Email erwartet
        // für Liken und Posten auf Facebook werden die Publisher-Rechte gebraucht

        if (!publishActionPermissionGranted && publishActionPermissionRequired && !publishPermissionRequested) {
            // Request publish_actions permission
            publishPermissionRequested = true;
            // Example: the extras require publish, the user lacks it, and the flag is false. This
            // login starts, and its callback comes back here with the flag true, so the else
            // branch runs next.
            loginManager.logInWithPublishPermissions(this, Collections.singletonList(PERMISSION_PUBLISH_ACTIONS));

        }
        else {
            validateLoginOnServer();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // onActivityResult nach stattgefundenem Login

        Activity activity = getActivity();
        // Results that arrive while the fragment is detached are not passed to the SDK.
        if (activity != null) {
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private final LoginActivity.IntentExtras getIntentExtras() {
        FragmentActivity activity = getActivity();
        return activity != null && activity instanceof LoginActivity ? ((LoginActivity) activity).getIntentExtras()
                : new LoginActivity.IntentExtras();
    }

    private class FacebookLoginCallback implements FacebookCallback<LoginResult> {

        @Override
        public void onSuccess(LoginResult loginResult) {
            // Handle success
            if (getActivity() != null) {
                AccessToken accessToken = loginResult.getAccessToken();
                // A token without email, for example after the user declined it, leads to a new
                // read login for email instead of a failure.
                if (accessToken.getPermissions().contains("email")) {
                    // Get the user email

                    retrieveFacebookEmail(accessToken);

                }
                else {
                    loginManager.logInWithReadPermissions(LoginViaFacebookFragment.this,
                            Collections.singletonList("email"));
                }
            }
        }

        @Override
        public void onCancel() {
            Toast.makeText(getActivity(), R.string.login_via_facebook_cancelled_by_user, Toast.LENGTH_LONG).show();

            // Ends the attempt the same way as onError: onValidationResult(null) hides the
            // progress bar and re-enables the button.
            onValidationResult(null);
        }

        @Override
        public void onError(FacebookException error) {

            Toast.makeText(getActivity(), R.string.login_via_facebook_failed, Toast.LENGTH_LONG).show();

            onValidationResult(null);
        }
    }
}
