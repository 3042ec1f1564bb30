/*
 * Extends the advert type picker with a leading entry whose value is null, so the user can choose
 * no type. That entry's label is also shown as the hint of the empty field.
 */
package de.calrovan.android.classifieds.ui.fragment;

import android.os.Bundle;
import android.view.View;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.AdvertType;
import de.calrovan.android.classifieds.ui.widget.LabelingArrayAdapter.LabeledItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A extension of {@link AdvertTypeInputFragment}, which allows the selection of no type, making the selected value to be nullable.
 */
public class AdvertTypeOrNullInputFragment extends AdvertTypeInputFragment {

    /**
     * Static, so the label is read from the application context only once, when the class is first
     * loaded.
     */
    private static final LabeledItem<AdvertType> ENUM_DROPDOWN_ITEM_ANY = new LabeledItem<AdvertType>() {

        private final String label = Application.getContext().getString(R.string.advertTypeInput_hint);

        @Override
        public AdvertType getValue() {
            return null;
        }

        @Override
        public String getLabel() {
            return label;
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAdvertTypeSpinner.setHint(ENUM_DROPDOWN_ITEM_ANY.getLabel());
    }

    @Override
    protected List<LabeledItem<AdvertType>> getAvailableAdvertTypes() {
        List<AdvertType> advertTypes = mAdvertTypeManager.getVisibleAdvertTypes();

        ArrayList<LabeledItem<AdvertType>> result = new ArrayList<LabeledItem<AdvertType>>(advertTypes.size() + 1);
        // Added first so it appears at the top of the list. Picking it sends null through
        // onAdvertTypeChanged.
        result.add(ENUM_DROPDOWN_ITEM_ANY);
        // This compiles only because AdvertType is itself a LabeledItem<AdvertType>, so the types
        // can be listed directly.
        result.addAll(advertTypes);

        return result;
    }
}
