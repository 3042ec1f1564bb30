package de.calrovan.android.classifieds.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.PriceType;
import de.calrovan.android.classifieds.model.PriceType.ValueRequirement;
import de.calrovan.android.classifieds.persistence.PriceTypeManager;
import de.calrovan.android.classifieds.ui.widget.ClearableDropdownEditText;
import de.calrovan.android.classifieds.ui.widget.ClearableDropdownEditText.OnItemSelectedListener;
import de.calrovan.android.classifieds.ui.widget.LabelingArrayAdapter;
import de.calrovan.android.classifieds.ui.widget.LabelingArrayAdapter.LabeledItem;

import java.util.List;

/**
 * Holds a price type dropdown and a price input, found by the ids a subclass passes in. The input
 * is disabled for price types whose value is INAPPLICABLE.
 */
public abstract class AbstractPriceInfoInputFragment extends Fragment {

    protected final PriceTypeManager mPriceTypeManager = PulseFactory.getPriceTypeManager();

    private final int mLayoutResourceId;
    private final int mPriceTypeResourceId;
    private final int mPriceInputResourceId;

    protected ClearableDropdownEditText<PriceType> mPriceTypeSpinner;
    protected EditText mPriceInput;

    private PriceType mPriceType;

    /**
     * @param layoutResourceId    The layout resourceId of the view that holds two views: a spinner to select the price type and an input to enter the price.
     * @param priceTypeResourceId The resourceId that refers to the view used to enter the price type.
     * @param priceInputResourceId The resourceId that refers to the view used to enter the actual price e.g. "25,00 $".
     */
    protected AbstractPriceInfoInputFragment(int layoutResourceId, int priceTypeResourceId, int priceInputResourceId) {
        // Android recreates fragments through a public no-argument constructor, so each subclass
        // needs one that passes these ids here.
        mLayoutResourceId = layoutResourceId;
        mPriceTypeResourceId = priceTypeResourceId;
        mPriceInputResourceId = priceInputResourceId;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(mLayoutResourceId, container, false);

        // The generic type is not checked at runtime. The view at this id only has to be a
        // ClearableDropdownEditText.
        mPriceTypeSpinner = (ClearableDropdownEditText<PriceType>) view.findViewById(mPriceTypeResourceId);
        mPriceInput = (EditText) view.findViewById(mPriceInputResourceId);

        LabelingArrayAdapter<LabeledItem<PriceType>, PriceType> mPriceTypeSpinnerAdapter = new LabelingArrayAdapter<>(
                inflater.getContext(), R.layout.generic_attributes_dropdown, getAvailablePriceTypes());
        mPriceTypeSpinner.setAdapter(mPriceTypeSpinnerAdapter);
        mPriceTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener<PriceType>() {
            @Override
            public void onItemSelected(LabeledItem<PriceType> selectedItem) {
                // A cleared selection arrives as a null item and is passed on as a null type,
                // which enables the input again.
                onPriceTypeSelected(selectedItem == null ? null : selectedItem.getValue());
            }
        });

        // Runs after the adapter and listener are set, so restore code can use both fields.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }

        return view;
    }

    /**
     * This method can be overridden to change the state of the other fields of the view when a new price type has been
     * selected.
     *
     * The default implementation simply disables the input, if the new price type is not null and has
     * ValueRequirement.INAPPLICABLE and re-enables it otherwise.
     *
     * @param newPriceType the price type that has been selected by the user or is used to initializeWith the
     *                     component. null if there is no price type selected.
     */
    protected void onPriceTypeSelected(PriceType newPriceType) {
        // mPriceType is assigned only here. Overrides must call super, or getPriceType() goes
        // stale.
        mPriceType = newPriceType;
        if (newPriceType != null && newPriceType.getValueRequirement() == ValueRequirement.INAPPLICABLE) {
            mPriceInput.setEnabled(false);
        } else {
            mPriceInput.setEnabled(true);
        }
    }

    /**
     * @return the selected price type. null, if no price type is selected
     */
    public PriceType getPriceType() {
        return mPriceType;
    }

    /**
     * Sets the displayed price type to the given one.
     */
    public void setPriceType(PriceType priceType) {
        // getPriceType() changes only if the spinner reports this selection through
        // onPriceTypeSelected.
        mPriceTypeSpinner.setSelectedValue(priceType);
    }

    /**
     * Initializes this fragment with the values contained in the given bundle.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    /**
     * @return all available price types for the user to select.
     */
    protected abstract List<LabeledItem<PriceType>> getAvailablePriceTypes();
}
