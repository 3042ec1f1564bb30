package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.AutocompleteEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter used for the auto-completion of geo-entities.
 * <p>
 * {@link #getItemId(int)} returns the position, so every entry has a distinct ID.
 * </p>
 */
public class GeoInputAutoCompleteAdapter extends BaseAdapter implements Filterable {

    // special geo resource ID (for displaying matched string in bold)
    private static final int RESOURCE_GEO_INPUT_AC_TEXTVIEW = R.layout.geo_input_ac_textview;

    // @p entries that are sent from the server.
    private final ArrayList<AutocompleteEntry> completionEntries = new ArrayList<AutocompleteEntry>();

    // used for inflating entries in the dropdown list
    private final LayoutInflater mInflater;

    public GeoInputAutoCompleteAdapter(final Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the completion entries with @p completions and calls {@link #notifyDataSetChanged()}.
     */
    public void setGeoCompletions(final List<AutocompleteEntry> completions) {
        completionEntries.clear();
        // Throws on a null list. GeoInput passes an empty list instead.
        completionEntries.addAll(completions);
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // No narrowing happens here. Every filter pass returns the current server entries
        // unchanged.
        return new Filter() {

            @Override
            protected FilterResults performFiltering(final CharSequence constraint) {
                final FilterResults filterResults = new FilterResults();
                // The live list is handed out, not a copy, so later setGeoCompletions calls change
                // these results too.
                filterResults.values = completionEntries;
                return filterResults;
            }

            @Override
            protected void publishResults(final CharSequence constraint, final FilterResults results) {

                // notify a change only if the adapter holds any entry, otherwise invalidate
                if (getCount() > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(final Object resultValue) {
                // Picking an entry writes its name into the text field.
                return (resultValue instanceof AutocompleteEntry) ? ((AutocompleteEntry) resultValue).getName() : super
                        .convertResultToString(resultValue);
            }

        };

    }

    @Override
    public int getCount() {
        return completionEntries.size();
    }

    @Override
    public AutocompleteEntry getItem(final int position) {
        return completionEntries.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // IDs are positions, so they do not stay with an entry when the list is replaced.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        TextView view;
        try {
            if (convertView == null) {
                view = (TextView) mInflater.inflate(RESOURCE_GEO_INPUT_AC_TEXTVIEW, parent, false);
            } else {
                view = (TextView) convertView;
            }
        } catch (final ClassCastException e) {
            // Thrown when the inflated layout root or a recycled view is not a TextView.
            final String className = GeoInputAutoCompleteAdapter.class.getSimpleName();
            throw new IllegalStateException( //
                                            className + " requires the resource ID to be a TextView. Instead: " + e.getMessage(),
                                            e);
        }

        // Characters 0 up to the match index are bolded; e.g. "Berlin" with match index 3 bolds
        // "Ber". The index must lie within the name or setSpan throws.
        AutocompleteEntry completionEntry = getItem(position);

        // this is the string we are going to display
        final SpannableStringBuilder sb = new SpannableStringBuilder();
        // append whole match candidate
        sb.append(completionEntry.getName());
        // apply style to the matched part
        sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, completionEntry.getMatchIndex(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        view.setText(sb);
        return view;
    }

}
