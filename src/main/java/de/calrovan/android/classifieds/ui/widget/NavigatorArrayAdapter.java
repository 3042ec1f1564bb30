package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.SearchModifier;
import de.calrovan.android.classifieds.model.SearchNavigator;

import java.util.List;

/**
 * Spinner adapter whose position 0 is a hint row showing the navigator's label. Position p > 0
 * shows modifier p - 1.
 */
public class NavigatorArrayAdapter extends ArrayAdapter<SearchModifier> {

	/**
	 * An array adapter of {@code navigator.getModifiers()} including an additional hint item at position 0.
	 * 
	 * @param context
	 * @param navigator
	 */
	public NavigatorArrayAdapter(Context context, SearchNavigator navigator) {
		// Resource ID 0 because both views are inflated by hand in newModifierView.
		super(context, 0, extendModifierArrayForHint(navigator.getModifiers()));
		this.navigator = navigator;
	}

	/**
	 * The array slot at this position holds null, so getItem(0) must never be dereferenced.
	 */
	private static final int DUMMY_HINT_POSITION = 0;

	private SearchNavigator navigator;

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = newModifierView();
		}

		TextView labelView = (TextView) convertView.findViewById(R.id.label);

		// the hint item shows the navigator's label
		if (position == DUMMY_HINT_POSITION) {
			labelView.setText(navigator.getLabel());
		} else {
			// Positions are shifted by one. With modifiers [a, b], position 2 shows b.
			final SearchModifier modifier = super.getItem(position);
			labelView.setText(modifier.getLabel());
		}

		return convertView;
	}

	@Override
	public final View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = newModifierView();
		}

		TextView labelView = (TextView) convertView.findViewById(R.id.label);
		TextView countView = ((TextView) convertView.findViewById(R.id.count));

		// the hint item is collapsed; reused views must be restored to full size for the other items
		if (position == DUMMY_HINT_POSITION) {
			// The hint row collapses to zero height in the dropdown, so it takes no space in the
			// open list.
			labelView.setText("");
			countView.setText("");
			labelView.setMaxHeight(0);
			countView.setMaxHeight(0);
			final int padding = Application.pxFromDps(0);
			convertView.setPadding(padding, padding, padding, padding);
		} else {
			final SearchModifier modifier = super.getItem(position);
			labelView.setText(modifier.getLabel());
			// Counts of 1000 or more show as "> 1000". For example, 999 shows "999" and 1000 shows
			// "> 1000".
			if (modifier.getResultCount() >= 1000) {
				countView.setText("> 1000");
			} else {
				countView.setText(String.valueOf(modifier.getResultCount()));
			}

			labelView.setMaxHeight(Integer.MAX_VALUE);
			countView.setMaxHeight(Integer.MAX_VALUE);
			final int padding = Application.pxFromDps(15);
			convertView.setPadding(padding, padding, padding, padding);
		}

		return convertView;
	}

	private final View newModifierView() {
		return ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
		        .inflate(R.layout.search_menu_modifier_dropdown, null);
	}

	/**
	 * Inserts a dummy item at {@link #DUMMY_HINT_POSITION}.
	 * 
	 * @param modifiers
	 * @return An array containing all items from {@code modifiers} shifted by 1 position and one additional hint item
	 *         at position 0.
	 */
	private final static SearchModifier[] extendModifierArrayForHint(List<SearchModifier> modifiers) {
		// One extra slot for the hint. For example, 2 modifiers give length 3, namely [null, m0,
		// m1].
		final SearchModifier[] extendedModifierArray = new SearchModifier[modifiers.size() + 1];
		int index = 1;

		for (SearchModifier modifier : modifiers) {
			extendedModifierArray[index++] = modifier;
		}

		return extendedModifierArray;
	}
}
