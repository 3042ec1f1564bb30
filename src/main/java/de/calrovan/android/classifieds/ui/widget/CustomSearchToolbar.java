/*
 * A toolbar whose content comes from a layout inflated into it, keeping a reference to the search
 * view found there.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import de.calrovan.android.classifieds.R;

public class CustomSearchToolbar extends Toolbar {
    private SearchView searchView;

    public CustomSearchToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFields(context, attrs);
    }

    public CustomSearchToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFields(context, attrs);
    }

    public CustomSearchToolbar(Context context) {
        super(context);
        initFields(context, null);
    }

    private final void initFields(Context context, AttributeSet attrs) {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // Attaching to root adds the layout's views as direct children of this toolbar. The search
        // view must carry this id in that layout, or the field is left null.
        inflater.inflate(R.layout.custom_toolbar_for_search, this, true);
        searchView = (SearchView) findViewById(R.id.customSearchToolbar_searchView);
    }
}
