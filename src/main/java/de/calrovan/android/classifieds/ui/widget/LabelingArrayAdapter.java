/*
 * ArrayAdapter whose items supply their own display text: both the closed view and the dropdown
 * view show the item's getLabel, not its toString. Views come from convertOrCreateView, which
 * reuses a TextView or inflates the given layout. LabeledBean is a fixed value and label pair.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class LabelingArrayAdapter<E extends LabelingArrayAdapter.LabeledItem<T>, T> extends ArrayAdapter<E> {

    public static interface LabeledItem<T> {

        T getValue();

        String getLabel();

    }

    /**
     * Value and label are fixed at construction.
     */
    public final static class LabeledBean<T> implements LabeledItem<T> {

        private final T value;
        private final String label;

        public LabeledBean(final T value, final String label) {
            this.value = value;
            this.label = label;
        }

        @Override
        public T getValue() {
            return this.value;
        }

        @Override
        public String getLabel() {
            return this.label;
        }

    }

    private final int mResource;

    private final LayoutInflater mInflater;

    /**
     * The layout resource is kept so that convertOrCreateView can inflate it.
     */
    public LabelingArrayAdapter(final Context context, final int resource, final List<E> objects) {
        super(context, resource, objects);

        mResource = resource;

        // used for inflating entries in the dropdown list
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public TextView getView(final int position, final View convertView, final ViewGroup parent) {
        TextView textView = convertOrCreateView(position, convertView, parent);

        // this is the string we are going to display
        final LabeledItem<?> item = getItem(position);
        textView.setText(item.getLabel());

        return textView;
    }

    @Override
    public TextView getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        // Dropdown rows reuse getView, so overriding getView changes both views.
        return getView(position, convertView, parent);
    }

    protected final TextView convertOrCreateView(final int position, final View convertView, final ViewGroup parent) {
        TextView textView;

        try {
            // A null or non-TextView convertView leads to a fresh inflation, so only a TextView is
            // ever reused by the cast.
            if ((convertView == null) || (!(convertView instanceof TextView))) {
                textView = (TextView) mInflater.inflate(mResource, parent, false);
            } else {
                textView = (TextView) convertView;
            }
        } catch (final ClassCastException e) {
            Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException("ArrayAdapter requires the resource ID to be a TextView", e);
        }

        return textView;
    }

}
