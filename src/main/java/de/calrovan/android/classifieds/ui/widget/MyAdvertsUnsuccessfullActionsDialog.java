/*
 * Shows, as an alert dialog, the messages of advert changes that did not succeed for one action.
 * The constructor picks a singular or plural title containing the action's passive label, then
 * fills a vertical container with one text row per result, spaced apart after the first. The OK
 * button has no action of its own.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.ChangeMyAdvertResult;
import de.calrovan.android.classifieds.model.MyAdvert;

import java.util.List;

public class MyAdvertsUnsuccessfullActionsDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public MyAdvertsUnsuccessfullActionsDialog(Context context, MyAdvert.Action action,
	        List<ChangeMyAdvertResult> unsuccessfullResults) {
		super(context);
		// Icon resource 0 means no icon is shown.
		this.setIcon(0);
		final Context themeContext = getContext();
		// This dialog's onClick does nothing; AlertDialog itself dismisses after a button click.
		setButton(BUTTON_POSITIVE, "OK", this);

		LayoutInflater inflater = (LayoutInflater) themeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A null root is fine here because setView supplies the parent.
		View view = inflater.inflate(R.layout.my_adverts_unsuccessfull_actions, null);
		setView(view);

		LinearLayout list = (LinearLayout) view.findViewById(R.id.myAdverts_unsuccessfullActions_list);

		final int unsuccessfullCount = unsuccessfullResults.size();
		// Any count other than 1, including 0, uses the plural text; e.g. 3 results give a title
		// with 3 and the label.
		if (unsuccessfullCount == 1) {
			setTitle(getContext().getString(R.string.myAdverts_unsuccessfullActionsDialog_message_for1Advert,
			        action.getPassiveFormLabel()));
		} else {
			setTitle(getContext().getString(R.string.myAdverts_unsuccessfullActionsDialog_message_forXAdverts,
			        unsuccessfullCount, action.getPassiveFormLabel()));
		}

		for (int i = 0; i < unsuccessfullResults.size(); i++) {
			ChangeMyAdvertResult result = unsuccessfullResults.get(i);
			TextView resultView = new TextView(getContext());
			resultView.setText(result.getMessage());

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// With 3 results the top margins are 0, 20 and 20 dp, converted to pixels by
			// Application.pxFromDps.
			if (i > 0) {
				// margin top on all rows but the first
				layoutParams.setMargins(0, Application.pxFromDps(20), 0, 0);
			}
			list.addView(resultView, layoutParams);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// nothing to do here
	}
}
