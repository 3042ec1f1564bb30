/*
 * Shows one string resource, centred with 16 dp padding, in a TextView. The resource id travels
 * through the arguments, so a fragment recreated through the no-argument constructor shows the
 * same text.
 */
package de.calrovan.android.classifieds.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.calrovan.android.classifieds.Application;

public class TextFragment extends Fragment {
	private static final String ARG_TEXT_ID = "textId";

	public TextFragment(int textId) {
		Bundle args = new Bundle();
		args.putInt(ARG_TEXT_ID, textId);
		setArguments(args);
	}

	public TextFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Takes its context from container, so the fragment must be added to a parent view.
		TextView text = new TextView(container.getContext());
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		text.setLayoutParams(layoutParams);
		
		int padding = Application.pxFromDps(16);
		text.setPadding(padding, padding, padding, padding);
		text.setGravity(Gravity.CENTER);
		
		// The int is used as a resource id. This needs arguments to be present, which only the
		// textId constructor sets.
		text.setText(getArguments().getInt(ARG_TEXT_ID));
		
		return text;
	}
	
}
