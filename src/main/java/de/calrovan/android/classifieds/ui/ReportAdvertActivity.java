/*
 * Lets the user report an advert. It shows the advert's subject and id from the launching intent,
 * loads the report reasons offered for that advert as radio buttons, and sends the chosen reason
 * with the typed comment. The reasons list supplies both the button labels and the value that is
 * sent, linked by using each reason's list index as its button id. Sending is ignored until the
 * reasons have arrived and one is checked; success shows a non-cancellable dialog whose OK closes
 * the screen.
 */
package de.calrovan.android.classifieds.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.ReportReason;
import de.calrovan.android.classifieds.ui.widget.LoadingButton;
import de.calrovan.android.classifieds.ui.widget.LoadingIndicator;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.GetReportReasonsRequest;
import de.calrovan.android.classifieds.webservice.ReportAdvertRequest;

import java.io.Serializable;
import java.util.List;

public class ReportAdvertActivity extends MarktActivity implements View.OnClickListener {

	public static final String INTENT_EXTRAS = "ReportAdvertActivity_IntentExtras";

	private ScrollView scrollView;

	private LoadingIndicator loadingIndicator;

	private EditText messageText;

	private TextView advertIdText;

	private TextView advertSubjectText;

	private LoadingButton sendButton;

	private RadioGroup reportReasons;

	/**
	 * Stays null until the reasons request succeeds; index i holds the reason for the radio button
	 * whose id is i.
	 */
	private List<ReportReason> idToReasonValueMapping;

	public ReportAdvertActivity() {
		super(R.layout.report_advert, R.layout.decorator_main_fixed);
	}

	@Override
	protected void onContentSet(final Bundle savedInstanceState) {
		super.onContentSet(savedInstanceState);

		setActivityTitle(R.string.reportAdvert_title);

		scrollView = (ScrollView) findViewById(R.id.reportAdvert_scrollView);

		final IntentExtras intentExtras = getIntentExtras();

		advertSubjectText = (TextView) findViewById(R.id.reportAdvert_advertSubject);
		advertSubjectText.setText(intentExtras.subject);

		advertIdText = (TextView) findViewById(R.id.reportAdvert_advertId);
		advertIdText.setText(intentExtras.advertId);

		final LoadingButton sendButton = (LoadingButton) findViewById(R.id.reportAdvert_button_send);
		sendButton.setOnClickListener(this);
		this.sendButton = sendButton;

		messageText = (EditText) findViewById(R.id.reportAdvert_input_comment);
		reportReasons = (RadioGroup) findViewById(R.id.reportAdvert_reasons);

		final LoadingIndicator loadingIndicator = (LoadingIndicator) findViewById(R.id.reportAdvert_loadingIndicator);
		this.loadingIndicator = loadingIndicator;

		// Must come after loadingIndicator is assigned, because the indicator is handed to the
		// request.
		getReportReasonsMapping();
	}

	private final IntentExtras getIntentExtras() {
		return getIntentExtras(getIntent());
	}

	private final IntentExtras getIntentExtras(final Intent intent) {
		IntentExtras intentExtras;

		final Bundle extrasBundle = intent.getExtras();

		// A missing bundle and a missing entry both yield EMPTY, so callers never get null here,
		// but EMPTY's advert id and subject are both null.
		if (extrasBundle == null) {
			intentExtras = IntentExtras.EMPTY;
		} else {
			intentExtras = (IntentExtras) extrasBundle.getSerializable(INTENT_EXTRAS);
			if (intentExtras == null) {
				intentExtras = IntentExtras.EMPTY;
			}
		}

		return intentExtras;
	}

	private void getReportReasonsMapping() {
		// The advert id is read again from the intent rather than kept in a field.
		new GetReportReasonsRequest(getIntentExtras().advertId)
				.submit(new DefaultRequestResultHandler<List<ReportReason>>(ReportAdvertActivity.this) {
					@Override
					public void handleResult(List<ReportReason> result) {
						idToReasonValueMapping = result;
						createRadioButtons();
					}
				}, loadingIndicator);
	}

	private void createRadioButtons() {
		// Buttons are numbered from 0 in list order, so three reasons give ids 0, 1 and 2, and the
		// first starts checked; an empty list adds no buttons and leaves none checked.
		for (int i = 0; i < idToReasonValueMapping.size(); i++) {
			final RadioButton radioButton = new RadioButton(this);
			radioButton.setId(i);
			radioButton.setText(idToReasonValueMapping.get(i).getLabel());
			radioButton.setChecked(i == 0);
			reportReasons.addView(radioButton);
		}
		// The form is revealed only once the buttons exist.
		scrollView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(final View v) {

		if (v.getId() == R.id.reportAdvert_button_send) {
			// getCheckedRadioButtonId returns -1 when nothing is checked, as happens when the
			// reasons list came back empty.
			if (idToReasonValueMapping == null || reportReasons.getCheckedRadioButtonId() < 0) {
				return;
			}
			final String reason = getSelectedReasonValue();
			new ReportAdvertRequest(getIntentExtras().advertId, reason, messageText.getText().toString())
					.submit(new DefaultRequestResultHandler<Void>(this) {

						@Override
						public void handleResult(final Void result) {
							showSuccesDialog();
						}
					}, sendButton);
		}
	}

	public void onRadioButtonClicked(View view) {
	}

	private String getSelectedReasonValue() {
		// The checked id doubles as the list index, so checking the second button gives id 1 and
		// sends the parameter value of reason 1.
		return idToReasonValueMapping.get(reportReasons.getCheckedRadioButtonId()).getParameterValue();
	}

	private void showSuccesDialog() {
		try {
			new AlertDialog.Builder(this).setMessage(getText(R.string.reportAdvert_dialog_message))
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.dismiss();
							finish();
						}
					}).create().show();
		} catch (WindowManager.BadTokenException e) {
			// that's ok, then just do nothing.
		}
	}

	/**
	 * Serializable payload that the launching code stores under INTENT_EXTRAS; the private
	 * constructor only builds EMPTY.
	 */
	public static final class IntentExtras implements Serializable {

		private static final long serialVersionUID = 7492264716890625157L;
		private static final IntentExtras EMPTY = new IntentExtras();

		private String advertId;
		private String subject;

		private IntentExtras() {
		}

		/**
		 * Takes only the advert's id and subject, so the advert object itself is not placed in the
		 * intent.
		 */
		public IntentExtras(final Advert advert) {
			this(advert.getAdvertId(), advert.getSubject());
		}

		public IntentExtras(final String advertId, final String subject) {
			this.advertId = advertId;
			this.subject = subject;
		}
	}
}
