package de.calrovan.android.classifieds.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.AdvertType;
import de.calrovan.android.classifieds.persistence.AdvertTypeManager;
import de.calrovan.android.classifieds.ui.widget.ClearableDropdownEditText;
import de.calrovan.android.classifieds.ui.widget.ClearableDropdownEditText.OnItemSelectedListener;
import de.calrovan.android.classifieds.ui.widget.LabelingArrayAdapter;
import de.calrovan.android.classifieds.ui.widget.LabelingArrayAdapter.LabeledItem;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to provide the user with a GUI component to select the advert's type.
 */
public class AdvertTypeInputFragment extends Fragment {

    protected final AdvertTypeManager mAdvertTypeManager = PulseFactory.getAdvertTypeManager();

    protected ClearableDropdownEditText<AdvertType> mAdvertTypeSpinner;
    private OnAdvertTypeChangeListener mChangeListener;

    /**
     * Set by onInflate when the fragment comes from XML; read and cleared in onCreateView.
     */
    private AttributeSet mAttributeSet;

    private static final String SPINNER_STATE = "spinnerState";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Built in code so the fragment tag's XML attributes apply to the spinner itself.
        mAdvertTypeSpinner = new ClearableDropdownEditText<AdvertType>(inflater.getContext(), mAttributeSet);

        LabelingArrayAdapter<LabeledItem<AdvertType>, AdvertType> mAdapter = new LabelingArrayAdapter<>(
                inflater.getContext(),
                R.layout.generic_attributes_dropdown,
                getAvailableAdvertTypes());

        mAdvertTypeSpinner.setAdapter(mAdapter);

        mAdvertTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener<AdvertType>() {
            @Override
            public void onItemSelected(LabeledItem<AdvertType> selectedItem) {
                // A cleared selection arrives as a null item and is reported as a null advert
                // type.
                onAdvertTypeChanged(selectedItem == null ? null : selectedItem.getValue());
            }
        });

        // The XML attributes are applied only to the first view; a view created later without a
        // new onInflate gets defaults.
        mAttributeSet = null;

        // Runs after the adapter is set, so the saved spinner state can map onto its items.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }

        return mAdvertTypeSpinner;
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        mAttributeSet = attrs;
    }

    public AdvertType getAdvertType() {
        // Works only after onCreateView; before that mAdvertTypeSpinner is null.
        return mAdvertTypeSpinner.getSelectedValue();
    }

    /**
     * Sets the given type as value of this field.
     *
     * @param advertType the new type of this advert.
     */
    public void setAdvertType(AdvertType advertType) {
        mAdvertTypeSpinner.setSelectedValue(advertType);
    }

    /**
     * Attaches a listener to this component to be notified about changes of selection.
     *
     * @param changeListener the new change listener.
     */
    public void setOnAdvertTypeChangeListener(OnAdvertTypeChangeListener changeListener) {
        mChangeListener = changeListener;
    }

    /**
     * This method is invoked whenever the type of the advert changes.
     */
    protected void onAdvertTypeChanged(AdvertType advertType) {
        if (mChangeListener != null) {
            mChangeListener.onAdvertTypeChanged(advertType);
        }
    }

    /**
     * @return the advert types that the user can select from the input view.
     */
    protected List<LabeledItem<AdvertType>> getAvailableAdvertTypes() {
        // A fresh list is returned, so subclasses can add entries without touching the manager's
        // list.
        return new ArrayList<LabeledItem<AdvertType>>(mAdvertTypeManager.getVisibleAdvertTypes());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the spinner's state is saved; onCreateView restores it.
        outState.putParcelable(SPINNER_STATE, mAdvertTypeSpinner.onSaveInstanceState());
    }

    private void onRestoreInstanceState(Bundle savedInstanceState) {
        Parcelable spinnerState = savedInstanceState.getParcelable(SPINNER_STATE);
        // If there is no saved entry, the spinner keeps its fresh state.
        if (spinnerState != null) {
            mAdvertTypeSpinner.onRestoreInstanceState(spinnerState);
        }
    }

    /**
     * Listener to be notified about changes of the selected advert type of this component.
     */
    public interface OnAdvertTypeChangeListener {
        /**
         * Receives null when the selection is cleared or the "any" entry is chosen.
         */
        void onAdvertTypeChanged(AdvertType advertType);
    }
}
