/*
 * Hosts the login screen. A Facebook-login fragment is shown first, and a password-login fragment
 * can be swapped in through the fragment back stack. An optional skip button sends a local
 * broadcast and closes the screen. Callers configure it with a serializable IntentExtras placed in
 * the launching intent. getIntentExtras reads that object again on each use, and onNewIntent
 * replaces the intent, so the resume, click and skip handlers see the newest settings. A skip
 * confirmation dialog can be shown, and after it has been seen once it can be switched off for
 * good through two boolean preferences.
 */
package de.calrovan.android.classifieds.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.persistence.LocalPreferences;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.ui.fragment.LoginViaFacebookFragment;
import de.calrovan.android.classifieds.ui.fragment.LoginViaPasswordFragment;
import de.calrovan.android.classifieds.utils.Assert;

import java.io.Serializable;

public class LoginActivity extends MarktActivity implements View.OnClickListener {

    /**
     * Action of the local broadcast sent when the user skips login; it carries the caller's
     * skipKey under LOGIN_SKIPPED_BROADCAST_KEY when one was set.
     */
    public static final String LOGIN_SKIPPED_BROADCAST =
            "de.calrovan.android.classifieds.ui.fragment.LoginActivity#LoginSkippedBroadcast";

    public static final String LOGIN_SKIPPED_BROADCAST_KEY = "LoginSkippedBroadcast_Key";

    public static final String LOGIN_BROADCAST =
            "de.calrovan.android.classifieds.ui.fragment.LoginActivity#LoginBroadcast";

    /**
     * Intent extra key under which an IntentExtras object is passed; start and startForResult put
     * it there and getIntentExtras reads it back.
     */
    public static final String INTENT_EXTRAS = "LoginActivity_IntentExtras";

    private static final String FRAGMENT_NAME_PASSWORD_LOGIN = "passwordLogin";
    private static final String FRAGMENT_NAME_FACEBOOK_LOGIN = "facebookLogin";

    private final UserManager userManager = PulseFactory.getUserManager();
    private final LocalPreferences preferences = PulseFactory.getLocalPreferences();

    private Button switchToFacebookLoginButton;
    private Button switchToPasswordLoginButton;
    private Button skipLoginButton;
    private View skipLoginContainer;

    @Override
    protected void onContentSet(final Bundle savedInstanceState) {
        super.onContentSet(savedInstanceState);
        setActivityTitle(R.string.login_activityTitle);

        switchToFacebookLoginButton = (Button) findViewById(R.id.login_switchToFacebookLoginButton);
        switchToFacebookLoginButton.setOnClickListener(this);

        switchToPasswordLoginButton = (Button) findViewById(R.id.login_switchToPasswordLoginButton);
        switchToPasswordLoginButton.setOnClickListener(this);

        skipLoginContainer = findViewById(R.id.login_skipLoginContainer);

        skipLoginButton = (Button) findViewById(R.id.login_skipLoginButton);
        skipLoginButton.setPaintFlags(skipLoginButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        skipLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkipLoginClicked();
            }
        });

        // The Facebook fragment is added only when the manager holds no fragments. After the
        // activity is recreated, the restored fragments are kept instead of being added a second
        // time.
        if (Assert.isEmpty(getSupportFragmentManager().getFragments())) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.login_loginFragment, new LoginViaFacebookFragment(), FRAGMENT_NAME_FACEBOOK_LOGIN)
                    .commit();
        }

        // Each push or pop of the password fragment changes the back stack, and updateSwitchButton
        // then swaps which switch button is visible.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateSwitchButton();
            }
        });
    }

    public LoginActivity() {
        super(R.layout.login, R.layout.decorator_main_fixed);

        setUpIconEnabled(true);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onResumeInternal and the handlers read the extras from
        // the latest launch rather than the first one.
        setIntent(intent);
    }

    @Override
    protected void onResumeInternal() {
        super.onResumeInternal();

        IntentExtras intentExtras = getIntentExtras();

        // An empty or missing title in the extras falls back to the default login title.
        if (Assert.isNotEmpty(intentExtras.title)) {
            setActivityTitle(intentExtras.title);
        } else {
            setActivityTitle(R.string.login_activityTitle);
        }

        switchToPasswordLoginButton.setVisibility(
                intentExtras.isPasswordLoginEnabled() ? View.VISIBLE : View.GONE);

        // The skip button is shown only when a non-empty label was given, and the label becomes
        // its text.
        if (intentExtras.isSkipButtonEnabled()) {
            skipLoginButton.setText(intentExtras.getSkipButtonLabel());
            skipLoginContainer.setVisibility(View.VISIBLE);
        } else {
            skipLoginContainer.setVisibility(View.GONE);
        }

        updateSwitchButton();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.login_switchToPasswordLoginButton:
            case R.id.login_switchToFacebookLoginButton:
                // An empty back stack means the Facebook fragment is showing, so the password
                // fragment is pushed with slide animations. Otherwise the screen goes back through
                // onBackPressed, so one click handler serves both switch buttons.
                boolean switchToPassword = getSupportFragmentManager().getBackStackEntryCount() == 0;
                if (switchToPassword) {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .addToBackStack("transitionToPasswordLogin")
                            .setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top,
                                    R.anim.slide_in_top, R.anim.slide_out_bottom)
                            .replace(R.id.login_loginFragment, new LoginViaPasswordFragment(), FRAGMENT_NAME_PASSWORD_LOGIN)
                            .commit();
                } else {
                    onBackPressed();
                }

                break;
        }
    }

    /**
     * With one or more back-stack entries, the password form is showing and only the Facebook
     * switch is visible. With none, only the password switch may show, and only if password login
     * is enabled.
     */
    private final void updateSwitchButton() {
        IntentExtras intentExtras = getIntentExtras();

        boolean showSwitchToFacebook = getSupportFragmentManager().getBackStackEntryCount() > 0;
        if (showSwitchToFacebook) {
            switchToPasswordLoginButton.setVisibility(View.GONE);
            switchToFacebookLoginButton.setVisibility(View.VISIBLE);
        } else {
            switchToFacebookLoginButton.setVisibility(View.GONE);
            switchToPasswordLoginButton.setVisibility(
                    intentExtras.isPasswordLoginEnabled() ? View.VISIBLE : View.GONE);
        }
    }

    private final void onSkipLoginClicked() {
        IntentExtras intentExtras = getIntentExtras();

        // Without a confirmation message the skip is broadcast and the activity closes right away.
        if (!intentExtras.isSkipConfirmationDialogEnabled()) {
            broadcastSkipLogin();
            finish();
        } else {
            CharSequence skipConfirmationMessage = intentExtras.getSkipConfirmationMessage();
            // The key comes back non-null only from the second dialog onward, and that controls
            // whether the "don't show again" checkbox is offered.
            final String skipConfirmationPreferenceKey = getSkipConfirmationPreferenceKey(intentExtras);

            View rememberSkipConfirmationContainer = null;
            final CheckBox rememberSkipConfirmationCheckbox;

            // If the user ticked "don't show again" in an earlier dialog, the stored flag under
            // the key is true and the skip goes ahead without a dialog.
            if (Assert.isNotEmpty(skipConfirmationPreferenceKey)) {
                boolean dontShowDialogAnymore =
                        preferences.getBoolean(skipConfirmationPreferenceKey, false);
                if (dontShowDialogAnymore) {
                    // dialog was displayed once already and the user elected not to be
                    // bothered anymore. just broadcast skip login and close
                    // activity...

                    broadcastSkipLogin();
                    finish();
                    return;
                }

                rememberSkipConfirmationContainer = getLayoutInflater()
                        .inflate(R.layout.login_remember_skip_confirmation_container, null);

                rememberSkipConfirmationCheckbox = (CheckBox) rememberSkipConfirmationContainer
                        .findViewById(R.id.login_checkbox_rememberSkipConfirmation);

            } else {
                rememberSkipConfirmationCheckbox = null;
            }

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

            dialogBuilder.setMessage(skipConfirmationMessage);
            dialogBuilder.setPositiveButton(R.string.login_button_skip_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // The preference is written only when the checkbox existed and was ticked, so
                    // on the first showing nothing can be remembered.
                    boolean dontShowAgainActivated = rememberSkipConfirmationCheckbox != null
                            && rememberSkipConfirmationCheckbox.isChecked();

                    if (dontShowAgainActivated) {
                        preferences.setBoolean(skipConfirmationPreferenceKey, true);
                    }

                    broadcastSkipLogin();
                    finish();
                }
            });
            dialogBuilder.setNegativeButton(R.string.login_button_skip_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            });

            // The checkbox view is attached only when a usable key exists; otherwise the dialog
            // shows just the message and two buttons.
            if (rememberSkipConfirmationContainer != null) {
                dialogBuilder.setView(rememberSkipConfirmationContainer);
            }

            dialogBuilder.show();
        }
    }

    /**
     * Returns the caller's key only if the dialog was shown before, and marks it as shown as a
     * side effect. For example, with key "k" the first call finds "k_shown_once" false, stores
     * true and returns null; the second call finds true and returns "k". An empty key always gives
     * null and writes nothing.
     */
    private final String getSkipConfirmationPreferenceKey(IntentExtras intentExtras) {
        String skipConfirmationPreferenceKey = intentExtras.getSkipConfirmationPreferenceKey();

        if (Assert.isEmpty(skipConfirmationPreferenceKey)) {
            skipConfirmationPreferenceKey = null;
        } else {
            // the user may only elect to permanently skip a confirmation
            // dialog if he has seen it once already.

            boolean dialogShownOnce =
                    preferences.getBoolean(skipConfirmationPreferenceKey + "_shown_once", false);

            preferences.setBoolean(skipConfirmationPreferenceKey + "_shown_once", true);

            if (!dialogShownOnce) {
                skipConfirmationPreferenceKey = null;
            }
        }

        return skipConfirmationPreferenceKey;
    }

    /**
     * Sent through the application context's LocalBroadcastManager, so only receivers registered
     * in this process get it, and it is sent before the activity finishes.
     */
    private final void broadcastSkipLogin() {
        LocalBroadcastManager broadcastManager =
                LocalBroadcastManager.getInstance(Application.getContext());

        IntentExtras intentExtras = getIntentExtras();

        Intent broadcastIntent = new Intent(LOGIN_SKIPPED_BROADCAST);
        if (intentExtras.skipKey != null) {
            broadcastIntent.putExtra(LOGIN_SKIPPED_BROADCAST_KEY, intentExtras.skipKey);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Never returns null. With no intent, or with a missing or mistyped extra, the shared EMPTY
     * instance is returned, which has password login enabled, no skip button, no confirmation
     * dialog and no title.
     */
    public final IntentExtras getIntentExtras() {
        final Intent intent = getIntent();
        final IntentExtras loginExtras;

        if (intent == null) {
            loginExtras = IntentExtras.EMPTY;
        } else {
            Serializable serializableExtra = intent.getSerializableExtra(INTENT_EXTRAS);

            if (serializableExtra != null && serializableExtra instanceof IntentExtras) {
                loginExtras = (IntentExtras) serializableExtra;
            } else {
                loginExtras = IntentExtras.EMPTY;
            }
        }

        return loginExtras;
    }

    /**
     * Puts the extras into the intent as a Serializable. The other launch helpers all pass through
     * startForResult, which attaches the extras the same way.
     */
    public static final void start(final Activity activity, final IntentExtras loginExtras) {
        final Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra(INTENT_EXTRAS, loginExtras);

        activity.startActivity(intent);
    }

    public static final void startForResult(final Activity activity, final IntentExtras loginExtras) {
        final Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra(INTENT_EXTRAS, loginExtras);

        // The result comes back to the caller with REQUEST_CODE_LOGIN.
        activity.startActivityForResult(intent, REQUEST_CODE_LOGIN);
    }

    /**
     * Starts the login activity and displays intro text.
     *
     * @param activity activity to call result on.
     * @param introTextRes intro text.
     */
    public static void startForResultWithIntroText(final Activity activity,
            @StringRes final int introTextRes) {
        // Passes 0 as the title resource, which the next overload turns into a null title.
        startForResultWithIntroText(activity, introTextRes, 0);
    }

    /**
     * Starts the login activity and displays intro text.
     *
     * @param activity activity to call result on.
     * @param introTextRes intro text.
     * @param titleTextRes {@link String} resource id of the intros title text.
     */
    public static void startForResultWithIntroText(final Activity activity,
            @StringRes final int introTextRes, @StringRes final int titleTextRes) {
        // A title resource of 0 becomes a null title, so onResumeInternal shows the default login
        // title.
        startForResultWithIntroText(
                activity,
                activity.getText(introTextRes),
                titleTextRes == 0 ? null : activity.getText(titleTextRes));
    }

    /**
     * Starts the login activity and displays intro text.
     *
     * @param activity activity to call result on.
     * @param introText intro text.
     * @param title {@link CharSequence} title text.
     */
    public static void startForResultWithIntroText(final Activity activity,
            final CharSequence introText, final CharSequence title) {
        // Builds fresh extras with the password login left enabled and no skip button.
        final IntentExtras loginExtras = new IntentExtras();
        loginExtras.setIntroText(introText);
        loginExtras.setTitle(title);
        startForResult(activity, loginExtras);
    }

    /**
     * Extra bundle to configure the login activity. Allows to enable/disable certain features and change their display.
     */
    public static final class IntentExtras implements Serializable {

        private static final long serialVersionUID = -312649409949374980L;

        /**
         * Shared default returned by getIntentExtras when the intent carries no usable extras.
         */
        private static final IntentExtras EMPTY = new IntentExtras();

        /**
         * Password login is on by default; disablePasswordLogin is the only way to turn it off.
         */
        private boolean passwordLoginEnabled = true;
        private CharSequence introText;
        private CharSequence skipButtonLabel;

        private CharSequence skipConfirmationMessage;
        private String skipConfirmationPreferenceKey;

        private CharSequence title;
        private CharSequence facebookButtonLabel;
        private boolean requestFacebookPublishActionPermission;

        /**
         * Optional value copied into the skip broadcast so that receivers can tell which flow was
         * skipped; it is set only through enableSkipButton.
         */
        private Serializable skipKey;

        public void setTitle(final CharSequence title) {
            this.title = title;
        }

        public final CharSequence getFacebookButtonLabel() {
            return facebookButtonLabel;
        }

        public void setFacebookButtonLabel(final CharSequence facebookButtonLabel) {
            this.facebookButtonLabel = facebookButtonLabel;
        }

        public final boolean isPasswordLoginEnabled() {
            return passwordLoginEnabled;
        }

        public final void disablePasswordLogin() {
            passwordLoginEnabled = false;
        }

        public final CharSequence getIntroText() {
            return introText;
        }

        public final IntentExtras setIntroText(final CharSequence introText) {
            this.introText = introText;
            return this;
        }

        public final CharSequence getSkipButtonLabel() {
            return skipButtonLabel;
        }

        /**
         * The skip button counts as enabled only when its label is non-empty, so passing an empty
         * label keeps it hidden.
         */
        public final boolean isSkipButtonEnabled() {
            return Assert.isNotEmpty(skipButtonLabel);
        }

        public final IntentExtras enableSkipButton(final CharSequence skipButtonText) {
            return enableSkipButton(skipButtonText, null);
        }

        public final IntentExtras enableSkipButton(final CharSequence skipButtonText, final Serializable skipKey) {
            this.skipButtonLabel = skipButtonText;
            this.skipKey = skipKey;
            return this;
        }

        public final CharSequence getSkipConfirmationMessage() {
            return skipConfirmationMessage;
        }

        /**
         * The confirmation dialog is shown only when the message is non-empty; the preference key
         * only affects the "don't show again" choice.
         */
        public final boolean isSkipConfirmationDialogEnabled() {
            return Assert.isNotEmpty(skipConfirmationMessage);
        }

        public final String getSkipConfirmationPreferenceKey() {
            return skipConfirmationPreferenceKey;
        }

        public final IntentExtras enableSkipConfirmationDialog(final CharSequence skipConfirmationMessage) {
            return enableSkipConfirmationDialog(skipConfirmationMessage, null);
        }

        /**
         * A null or empty preference key means the dialog is shown on every skip and the user is
         * never offered the option to hide it.
         */
        public final IntentExtras enableSkipConfirmationDialog(
                final CharSequence skipConfirmationMessage, final String skipConfirmationPreferenceKey) {
            this.skipConfirmationMessage = skipConfirmationMessage;
            this.skipConfirmationPreferenceKey = skipConfirmationPreferenceKey;
            return this;
        }

        public final IntentExtras setRequestFacebookPublishActionPermission(final boolean publishActionPermission) {
            this.requestFacebookPublishActionPermission = publishActionPermission;
            return this;
        }

        public boolean isRequestFacebookPublishActionPermission() {
            return requestFacebookPublishActionPermission;
        }
    }
}
