/*
 * Collects an email address and a message and sends them as app feedback; on success it tracks an
 * event, shows a toast, sets RESULT_OK and finishes. The email field is prefilled once from the
 * stored user when it is empty. Both inputs are disabled while the request is loading.
 */
package de.calrovan.android.classifieds.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.persistence.User;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.tracking.TrackingEvent;
import de.calrovan.android.classifieds.ui.widget.LoadingButton;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.ValidationUtils;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener;
import de.calrovan.android.classifieds.webservice.SendAppFeedbackRequest;

public class FeedbackActivity extends MarktActivity implements View.OnClickListener, OnLoadingStateChangeListener {

	public static final int REQUEST_CODE_FEEDBACK = 1;

	private final UserManager userManager;

	private EditText emailInput;
	private EditText messageInput;
	private LoadingButton sendButton;
	private boolean fieldsPrefilled;

	public FeedbackActivity() {
		super(R.layout.send_feedback, R.layout.decorator_main_scroll);

		setUpIconEnabled(true);
		userManager = PulseFactory.getUserManager();
	}

	@Override
	protected void onContentSet(Bundle savedInstanceState) {
		super.onContentSet(savedInstanceState);

		setActivityTitle(R.string.sendFeedback_title);

		emailInput = (EditText) findViewById(R.id.sendFeedback_text_email);
		messageInput = (EditText) findViewById(R.id.sendFeedback_text_body);
		sendButton = (LoadingButton) findViewById(R.id.sendFeedback_button_send);
		sendButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View clickedView) {
		switch (clickedView.getId()) {
			case R.id.sendFeedback_button_send: {
				submitFeedback();
				break;
			}
		}
	}
	
	private void submitFeedback() {
		final String email = getEmail();
		final String message = getMessage();

		// The && short-circuits, so the message is only validated once the email is valid.
		if (ValidationUtils.validateEmailAddress(this, email)
				&& ValidationUtils.validateMessageBody(this, message)) {
			User user = userManager.getUser();
			// Runs before the request is sent, so the email reaches the user record even if
			// sending later fails.
			user.setEmailIfUnset(email);
			
			SendAppFeedbackRequest request = new SendAppFeedbackRequest(email, message);
			// The activity is passed as a loading listener alongside the button, so
			// onLoadingStateChanged locks the inputs during the request.
			request.submit(new DefaultRequestResultHandler<Void>(this) {
				@Override
				public void handleResult(Void result) {
					getTracker().trackEvent(TrackingEvent.FeedbackEvent.FeedbackSent);

					Toast.makeText(FeedbackActivity.this, R.string.sendFeedback_messageSent, Toast.LENGTH_SHORT).show();
					// Lets a caller that started this screen for a result tell that the feedback
					// was sent.
					setResult(RESULT_OK);
					finish();
				}
			}, this, sendButton);
		}
	}

	@Override
	public void onLoadingStateChanged(LoadingState newState) {
		// Inputs are locked while loading, so the text cannot change after it was read for the
		// request.
		emailInput.setEnabled(!newState.isLoading());
		messageInput.setEnabled(!newState.isLoading());
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		
		User user = userManager.getUser();
		// Called on every resume; the fieldsPrefilled flag limits the prefill to a single time.
		prefillFromUserIfNotPrefilledBefore(user);
	}

	private final void prefillFromUserIfNotPrefilledBefore(User user) {
		if(!fieldsPrefilled) {
			String email = user.getEmail();
			// The flag is set only when a prefill actually happens, so if the user had no email
			// yet, later resumes try again; text the user already typed is never overwritten.
			if(Assert.isNotEmpty(email) && Assert.isEmpty(getEmail())) {
				// only once prefill any fields 
				this.fieldsPrefilled = true;

				emailInput.setText(email);
			}
		}
	}

	private String getEmail() {
		return emailInput.getText().toString();
	}

	private String getMessage() {
		return messageInput.getText().toString();
	}

}
