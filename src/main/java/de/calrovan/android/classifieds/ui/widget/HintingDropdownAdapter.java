/*
 * Spinner adapter that puts a hint item in front of the caller's items, so position 0 is the hint
 * and every real item sits one position later. The closed view shows the hint's label through the
 * base getView, while the open dropdown collapses the hint row to zero height and empty text. The
 * hint's value is null, so selecting position 0 yields no value.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.calrovan.android.classifieds.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link LabelingArrayAdapter} that prepends the given <tt>dropdownHint</tt> as first item. The hint is collapsed
 * (empty text, height 0) in the dropdown view.
 *
 * @param <T>
 *            the type of the values of the labeled items contained in this adapter
 */
public class HintingDropdownAdapter<T> extends LabelingArrayAdapter<LabelingArrayAdapter.LabeledItem<T>, T> {

    @SuppressWarnings("rawtypes")
    private static class HintItem<T> implements LabelingArrayAdapter.LabeledItem<T> {

        private final String hint;

        private HintItem(final String hint) {
            this.hint = hint;
        }

        @Override
        public T getValue() {
            return null;
        }

        @Override
        public String getLabel() {
            return hint;
        }

    }

    public HintingDropdownAdapter(final Context context, final int resource,
            final List<? extends LabelingArrayAdapter.LabeledItem<T>> objects, final String dropdownHint) {
        super(context, resource, extendListForHint(objects, dropdownHint));
    }

    private static final <T> List<LabelingArrayAdapter.LabeledItem<T>> extendListForHint(final List<? extends LabelingArrayAdapter.LabeledItem<T>> objects,
            final String hint) {
        // Copies into a new list sized for the hint plus the items; the caller's list is left
        // unchanged.
        final List<LabelingArrayAdapter.LabeledItem<T>> extendedObjects = new ArrayList<LabelingArrayAdapter.LabeledItem<T>>(objects.size() + 1);
        extendedObjects.add(new HintItem<T>(hint));
        extendedObjects.addAll(objects);

        return extendedObjects;
    }

    @Override
    public final TextView getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        final TextView parentView = super.getDropDownView(position, convertView, parent);

        // treat hint differently
        if (getItem(position) instanceof HintItem) {
            // collapse the hint in the dropdown view
            parentView.setText("");
            parentView.setMaxHeight(0);

            final int padding = Application.pxFromDps(0);
            parentView.setPadding(padding, padding, padding, padding);
        } else {
            // Row views are recycled between positions, so a real row has to undo a hint row's
            // zero height and padding every time.
            parentView.setMaxHeight(Integer.MAX_VALUE);

            // Real rows get 15dp of padding on each side, converted to pixels.
            final int padding = Application.pxFromDps(15);
            parentView.setPadding(padding, padding, padding, padding);
        }

        return parentView;
    }

}
