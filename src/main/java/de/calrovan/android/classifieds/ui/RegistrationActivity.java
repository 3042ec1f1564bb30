/*
 * Collects registration details, validates them locally and sends a registration request. On
 * success it stores the entered email and password on the current user, and also a name built from
 * the first and last name when the user has none. It then tracks a registration event and shows a
 * non-cancellable dialog whose OK button finishes with RESULT_OK. The activity is both the
 * button's click listener and the dialog's button listener, and the two onClick signatures tell
 * them apart.
 */
package de.calrovan.android.classifieds.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.persistence.User;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.tracking.TrackingEvent;
import de.calrovan.android.classifieds.ui.widget.LoadingButton;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.ValidationUtils;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.RegisterUserRequest;

public class RegistrationActivity extends MarktActivity implements View.OnClickListener, DialogInterface.OnClickListener {

	private final UserManager userManager;

	private TextView email;

	private TextView password;

	private TextView passwordConfirm;

	private TextView firstName;

	private TextView lastName;

	private TextView profileName;

	private LoadingButton registerButton;

	public RegistrationActivity() {
		super(R.layout.registration, R.layout.decorator_main_scroll);
		setUpIconEnabled(true);
		userManager = PulseFactory.getUserManager();
	}

	@Override
	protected void onContentSet(final Bundle savedInstanceState) {
		super.onContentSet(savedInstanceState);
		setActivityTitle(R.string.register_activityTitle);

		email = (TextView) findViewById(R.id.register_input_emailAddress);
		password = (TextView) findViewById(R.id.register_input_password);
		passwordConfirm = (TextView) findViewById(R.id.register_input_passwordConfirm);
		firstName = (TextView) findViewById(R.id.register_input_firstName);
		lastName = (TextView) findViewById(R.id.register_input_lastName);
		profileName = (TextView) findViewById(R.id.register_input_profileName);
		registerButton = (LoadingButton) findViewById(R.id.register_button_register);
		registerButton.setOnClickListener(this);
	}

	/**
	 * Maps anything Assert.isEmpty treats as empty to an empty string; other values pass through
	 * unchanged.
	 */
	private String nullToEmpty(String string) {
		return Assert.isEmpty(string) ? "" : string;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.register_button_register) {
			final String email = this.email.getText().toString();
			final String password = this.password.getText().toString();
			final String passwordConfirm = this.passwordConfirm.getText().toString();
			final String profileName = this.profileName.getText().toString();
			final String firstName = this.firstName.getText().toString();
			final String lastName = this.lastName.getText().toString();

			// The checks run left to right and stop at the first failure, so an invalid email
			// means the password and names are not checked and no request is sent.
			if (ValidationUtils.validateEmailAddress(this, email)
					&& ValidationUtils.validatePassword(this, password, passwordConfirm)
					&& ValidationUtils.validateProfileName(this, profileName)
					&& ValidationUtils.validateFirstName(this, firstName)
					&& ValidationUtils.validateLastName(this, lastName)) {
				new RegisterUserRequest(email, password, profileName, firstName, lastName).submit(
						new DefaultRequestResultHandler<Void>(this) {

							@Override
							public void handleResult(final Void result) {
								final User user = userManager.getUser();
								user.setEmail(email);
								user.setPassword(password);

								// An existing name is kept; a name is built only if the first or
								// last name has non-blank text after trimming.
								if (user.getName() == null) {
									if (Assert.isTrimmedNotEmpty(firstName)
											|| Assert.isTrimmedNotEmpty(lastName)) {
										// Both parts are joined with one space even if one is
										// empty, so first name "Ana" with an empty last name gives
										// "Ana ".
										final String name = nullToEmpty(firstName)
												+ " "
												+ nullToEmpty(lastName);
										user.setName(name);
									}
								}

								getTracker().trackEvent(TrackingEvent.UserEvent.Register);

								try {
									// Non-cancellable, so the only way out is the OK button, which
									// calls onClick(DialogInterface, int).
									final AlertDialog alertDialog = new AlertDialog.Builder(RegistrationActivity.this)
											.setMessage(R.string.register_registration_successful)
											.setCancelable(false)
											.setPositiveButton(R.string.register_successful_label_button_ok,
													RegistrationActivity.this)
											.create();
									alertDialog.show();
								} catch (WindowManager.BadTokenException e) {
									// that's ok, then just do nothing.
								}
							}

						}, registerButton);
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Success is reported to the caller only through this dialog button, so leaving before
		// registration completes leaves the result at its default.
		setResult(RESULT_OK);
		finish();
	}

}
