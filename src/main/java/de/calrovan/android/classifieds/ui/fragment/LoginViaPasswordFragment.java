/*
 * Shows an email and password form whose login button disables both inputs, puts the login button
 * into its loading state and starts the inherited server validation, and onValidationResult
 * re-enables the inputs and shows success or error on the button. On the first resume the inputs
 * are filled from the user held by the user manager, and a flag kept in the saved instance state
 * stops later resumes or recreations from overwriting what was typed. The reminder button copies
 * the inputs into that user, checks the address and requests a password change mail. The register
 * button opens the registration screen.
 */
package de.calrovan.android.classifieds.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.ValidatedLogin;
import de.calrovan.android.classifieds.persistence.User;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.ui.RegistrationActivity;
import de.calrovan.android.classifieds.ui.widget.LoadingButton;
import de.calrovan.android.classifieds.utils.ValidationUtils;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener;
import de.calrovan.android.classifieds.webservice.RequestPasswordChangeMailRequest;

/**
 * Implements a fragment which presents inputs and buttons to register and/or
 * login via a email address and password combination. The fragment does
 * persist its state.
 * 
 */
public class LoginViaPasswordFragment extends AbstractLoginFragment implements View.OnClickListener {

	private final UserManager userManager;
	/**
	 * Becomes true after onResume has copied the stored credentials into the inputs; it is saved
	 * and restored so a recreated fragment does not overwrite edits with the stored values again.
	 */
	private boolean fieldsPrefilled;

	private EditText email;
	private EditText password;
	private LoadingButton loginButton;
	private LoadingButton reminderButton;

	/**
	 * Bundle key storing whether the inputs have already been prefilled.
	 */
	private static final String FIELDS_PREFILLED_STATE = "LoginViaPasswordFragment_SavedFieldsPrefilledState";

	/**
	 * Sole constructor.
	 */
	public LoginViaPasswordFragment() {
		userManager = PulseFactory.getUserManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.login_via_password, container, false);

		email = (EditText)v.findViewById(R.id.login_emailAddress);
		password = (EditText)v.findViewById(R.id.login_password);

		loginButton = (LoadingButton)v.findViewById(R.id.login_buttonLogin);
		loginButton.setOnClickListener(this);
		reminderButton = (LoadingButton)v.findViewById(R.id.login_buttonReminder);
		reminderButton.setOnClickListener(this);
		Button registerButton = (Button)v.findViewById(R.id.login_buttonRegister);
		registerButton.setOnClickListener(this);

		// On a first creation there is no saved state, so the flag stays false and onResume
		// prefills the inputs.
		if (savedInstanceState != null) {
			this.fieldsPrefilled = savedInstanceState.getBoolean(FIELDS_PREFILLED_STATE);
		}

		return v;
	}

	@Override
	public void onResume() {
		// fill the inputs
		super.onResume();
		User u = userManager.getUser();
		// Only the first resume fills the inputs, so coming back from the registration screen
		// keeps whatever the user typed.
		if (!fieldsPrefilled) {
			email.setText(u.getEmail());
			password.setText(u.getPassword());
			fieldsPrefilled = true;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.login_buttonLogin:
				// The inputs stay disabled until onValidationResult re-enables them, so the values
				// being checked cannot be edited while the request runs.
				email.setEnabled(false);
				password.setEnabled(false);
				loginButton.onLoadingStateChanged(OnLoadingStateChangeListener.LoadingState.LOADING);
				loginWithPassword();
				break;

			case R.id.login_buttonReminder:
				// The typed email and password are written into the stored user before the address
				// is checked, so this happens even when validation then fails.
				User u = populateUser();
				String uEmail = u.getEmail();
				if (ValidationUtils.validateEmailAddress(getActivity(), uEmail)) {
					// Validation receives the raw input, while the request is built from the
					// trimmed address.
					RequestPasswordChangeMailRequest request = new RequestPasswordChangeMailRequest(uEmail.trim());
					request.submit(new DefaultRequestResultHandler<Void>(getActivity()) {

						@Override
						public void handleResult(Void nil) {
							FragmentActivity activity = LoginViaPasswordFragment.this.getActivity();
							// The fragment may have been detached by the time the reply arrives,
							// in which case getActivity returns null and no toast is shown.
							if (activity != null) {
								Toast t = Toast.makeText(activity, R.string.login_toast_passwordReminderSent, Toast.LENGTH_LONG);
								if (t != null) {
									t.show();
								}
							}
						};

					}, reminderButton);
				}
				break;

			case R.id.login_buttonRegister:
				Intent i = new Intent(getActivity().getApplicationContext(), RegistrationActivity.class);
				startActivity(i);
				break;

			default:
				break;
		}
	}

	/**
	 * Called when the login button was clicked.
	 * 
	 */
	private final void loginWithPassword() {
		// The inputs must be copied into the user before the server check so that it validates the
		// values now on screen.
		populateUser();
		validateLoginOnServer();
	}

	/**
	 * Method extracts the email and password from the view and sets them on the
	 * current user.
	 * 
	 * @return The current user
	 */
	private final User populateUser() {
		// The user object from the manager is changed in place and returned, so callers and the
		// manager see the same instance.
		User u = userManager.getUser();

		u.setEmail(email.getText().toString());
		u.setPassword(password.getText().toString());

		return u;
	}

	@Override
	protected void onValidationResult(ValidatedLogin validatedLogin) {
		super.onValidationResult(validatedLogin);

		// The inputs are re-enabled whatever the outcome, undoing the disable done when the login
		// button was pressed.
		email.setEnabled(true);
		password.setEnabled(true);

		// Validated login or null represents an error.
		loginButton.onLoadingStateChanged(validatedLogin != null ? OnLoadingStateChangeListener.LoadingState.SUCCESS : OnLoadingStateChangeListener.LoadingState.ERROR);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The flag is persisted so the restore in onCreateView can skip the prefill after
		// recreation.
		outState.putBoolean(FIELDS_PREFILLED_STATE, fieldsPrefilled);
	}

}
