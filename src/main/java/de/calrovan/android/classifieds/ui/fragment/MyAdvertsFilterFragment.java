/*
 * Shows a keyword field and a status spinner for filtering the "My-Adverts" list, and stores the
 * chosen values when the user applies them. Applying happens through the submit button or the
 * keyboard's search action, and both go to onFilterAction. onFilterAction copies the inputs into
 * keywordsFilter and statusFilter and then calls the registered OnFilterListener. The listener
 * then reads those fields through the getters. Keywords may be set with prefillKeywordsFilter
 * before the view exists, and onCreateView copies them into the field.
 */
package de.calrovan.android.classifieds.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.MyAdvert;
import de.calrovan.android.classifieds.ui.widget.LabelingArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment delivering UI elements to change the filter of the "My-Adverts" list.
 *
 */
public class MyAdvertsFilterFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Built once when the class loads, so the labels come from the application context's resources
     * at that time. The first entry carries a null value for "all states", and one entry follows
     * for each status in enum order, with each status acting as its own labeled item.
     */
    private static final List<LabelingArrayAdapter.LabeledItem<MyAdvert.Status>> statesItems = new ArrayList<LabelingArrayAdapter.LabeledItem<MyAdvert.Status>>(MyAdvert.Status.values().length);
    static {
        statesItems.add(new LabelingArrayAdapter.LabeledBean<MyAdvert.Status>(null, Application.getContext().getString(R.string.myAdverts_filter_statesAll)));
        for (MyAdvert.Status status : MyAdvert.Status.values()) {
            statesItems.add(status);
        }        
    }
    
    private EditText keywordsInput;

    private Spinner statesInput;

    private ImageButton submitButton;

    /**
     * Holds the last applied keywords or a prefilled value. It is not a live copy of the text
     * field.
     */
    private String keywordsFilter;

    /**
     * Changes only in onFilterAction. It stays null until the first apply, and it is also null
     * when "all" is chosen.
     */
    private MyAdvert.Status statusFilter;

    private OnFilterListener listener;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.my_adverts_filter, container, false);
        keywordsInput = (EditText) root.findViewById(R.id.myAdvertsFilter_keywordInput);
        // Restores keywords set through prefillKeywordsFilter before the view existed, or applied
        // before the view was recreated.
        if (keywordsFilter != null) {
            keywordsInput.setText(keywordsFilter);
        }
        statesInput = (Spinner) root.findViewById(R.id.myAdvertsFilter_statesInput);
        submitButton = (ImageButton) root.findViewById(R.id.myAdvertsFilter_submitButton);
        statesInput.setAdapter(new LabelingArrayAdapter<LabelingArrayAdapter.LabeledItem<MyAdvert.Status>, MyAdvert.Status>(getActivity(), R.layout.my_adverts_filter_states_dropdown, statesItems));
        submitButton.setOnClickListener(this);
        keywordsInput.setOnEditorActionListener(this);
        return root;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.myAdvertsFilter_submitButton:
            onFilterAction();
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result;
        switch(actionId) {
        // Only the search action applies the filter. Any other action returns false so the system
        // handles it as usual.
        case EditorInfo.IME_ACTION_SEARCH:
            onFilterAction();
            result = true;
            break;
        default:
            result = false;
        }
        return result;
    }
    
    /**
     * Status has changed, read view and notify listener.
     */
    private final void onFilterAction() {
        Editable keywordsEditable = keywordsInput.getText();
        this.keywordsFilter = (keywordsEditable == null)
                ? null
                        : keywordsEditable.toString();
        // The spinner holds LabeledItems. Picking the first "all" entry gives a null value, which
        // is how "all states" is expressed.
        this.statusFilter = (MyAdvert.Status) ((LabelingArrayAdapter.LabeledItem<?>) statesInput.getSelectedItem()).getValue();
        // Without a listener, the filter fields are still updated, but the keyboard stays open and
        // no one is notified.
        if (listener != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(keywordsInput.getWindowToken(), 0);
            keywordsInput.clearFocus();
            listener.onFilterChanged();
        }

    }

    /**
     * @return string from keyword input.
     */
    public String getKeywordsFilter() {
        return keywordsFilter;
    }

    /**
     * Initializes the input of the keyword filter. Invoked typically before the fragment view was created.
     *
     * @param keywords
     *            string to write in keyword input.
     */
    public void prefillKeywordsFilter(String keywords) {
        // Works both before and after view creation. Without a view, onCreateView applies the
        // stored value later.
        this.keywordsFilter = keywords;
        if (keywordsInput != null) {
            keywordsInput.setText(keywords);
        }
    }

    /**
     * @return selected status, <code>null</code> for all states.
     */
    public MyAdvert.Status getStatusFilter() {
        return statusFilter;
    }
    
    /**
     * Sets the listener for filter changes.
     * @param listener a listener.
     */
    public final void setOnFilterListener(OnFilterListener listener) {
        this.listener = listener;
    }

    public interface OnFilterListener {
        /**
         * Called when filter (keywords/state) has changed.
         */
        void onFilterChanged();
    }
}
