/*
 * Advert type input for advert creation: the spinner cannot be cleared, and only the manager's
 * insertion advert types are offered, copied into a new list.
 */
package de.calrovan.android.classifieds.ui.fragment;

import android.os.Bundle;
import android.view.View;

import de.calrovan.android.classifieds.model.AdvertType;
import de.calrovan.android.classifieds.ui.widget.LabelingArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class CreateAdvertAdvertTypeInputFragment extends AdvertTypeInputFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This must run after super.onViewCreated, which is where the spinner is available.
        mAdvertTypeSpinner.setClearable(false);
    }

    @Override
    protected List<LabelingArrayAdapter.LabeledItem<AdvertType>> getAvailableAdvertTypes() {
        return new ArrayList<LabelingArrayAdapter.LabeledItem<AdvertType>>(mAdvertTypeManager.getInsertionAdvertTypes());
    }
}
