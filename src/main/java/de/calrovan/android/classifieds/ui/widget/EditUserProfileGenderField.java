package de.calrovan.android.classifieds.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.Gender;
import de.calrovan.android.classifieds.model.ProfileMetadataItem;

import java.util.ArrayList;
import java.util.List;

public class EditUserProfileGenderField extends EditUserProfileDropdownField<Gender> {

    @SuppressLint("NewApi")
    public EditUserProfileGenderField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Each constructor attaches the gender adapter, so the dropdown is filled before prepare is
     * called. Unlike its parent, there is no Context-only constructor.
     */
    public EditUserProfileGenderField(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private final void init(Context context) {
        setGenderAdapter(context);
    }

    private void setGenderAdapter(Context context) {
        LabelingArrayAdapter<LabelingArrayAdapter.LabeledItem<Gender>, Gender> genderEditAdapter = new LabelingArrayAdapter<LabelingArrayAdapter.LabeledItem<Gender>, Gender>(context, R.layout.generic_attributes_dropdown, getGenderValues());
        setAdapter(genderEditAdapter);
    }

    /**
     * Convenience method to set the display field with the value and populate the
     * input field dropdown with the appropriate values and selected value.
     *
     * @param metadata
     *            The profile field metadata.
     * @param rawValue
     *            The gender representing the field value.
     */
    public void prepare(ProfileMetadataItem metadata, Gender rawValue) {
        // The display text is the salutation label. A null gender shows nothing and is passed on
        // to the dropdown selection as null.
        prepare(metadata, rawValue == null ? null : rawValue.getSalutationLabel());
        setSelectedValue(rawValue);
    }

    /**
     * @return The possible values of gender.
     */
    private List<LabelingArrayAdapter.LabeledItem<Gender>> getGenderValues() {
        // Only MALE and FEMALE are offered, in that order, each labeled with its salutation.
        List<LabelingArrayAdapter.LabeledItem<Gender>> genders = new ArrayList<LabelingArrayAdapter.LabeledItem<Gender>>(2);
        genders.add(new LabelingArrayAdapter.LabeledBean(Gender.MALE, Gender.MALE.getSalutationLabel()));
        genders.add(new LabelingArrayAdapter.LabeledBean(Gender.FEMALE, Gender.FEMALE.getSalutationLabel()));
        return genders;
    }

}
