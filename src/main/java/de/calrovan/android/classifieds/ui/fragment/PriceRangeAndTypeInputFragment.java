package de.calrovan.android.classifieds.ui.fragment;

import android.os.Bundle;
import android.view.View;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.PriceRange;
import de.calrovan.android.classifieds.model.PriceType;
import de.calrovan.android.classifieds.ui.widget.ClearableEditText;
import de.calrovan.android.classifieds.ui.widget.LabelingArrayAdapter;
import de.calrovan.android.classifieds.ui.widget.NumberRangeInputDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment delivering a single(combined) input for setting a (numeric) range.
 * 
 */
public class PriceRangeAndTypeInputFragment extends AbstractPriceInfoInputFragment {

    /**
     * Shared first dropdown entry with a null value meaning "no price type". Its label doubles as
     * the spinner hint.
     */
    private static final LabelingArrayAdapter.LabeledItem<PriceType> ENUM_DROPDOWN_ITEM_ANY = new LabelingArrayAdapter.LabeledItem<PriceType>() {

        private final String label = Application.getContext().getString(R.string.priceRangeInfo_hint_priceTypeInput);

        @Override
        public PriceType getValue() {
            return null;
        }

        @Override
        public String getLabel() {
            return label;
        }
    };

    /**
     * The maximum price to filter for, in euro.
     */
    private Integer mMaxPrice;

    /**
     * The minimum price to filter for, in euro.
     */
    private Integer mMinPrice;
    
    /**
     * Listener waiting for changes of the price ranges.
     */
    private OnPriceRangeInfoChangedListener mChangeListener;
    
    private static final String MIN_PRICE = "minPrice";
    private static final String MAX_PRICE = "maxPrice";

    public PriceRangeAndTypeInputFragment() {
        super(R.layout.price_info_range_input, R.id.priceRangeInfo_priceType, R.id.priceRangeInfo_priceRange);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPriceTypeSpinner.setHint(ENUM_DROPDOWN_ITEM_ANY.getLabel());
        // Tapping the field opens the range dialog. Clearing it resets both bounds to null and
        // notifies the listener.
        mPriceInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                launchRangeSelection();
            }
        });
        ((ClearableEditText)mPriceInput).setOnClearTextListener(new ClearableEditText.OnClearTextListener() {
            
            @Override
            public void onClearText(View v) {
                setPriceRange(null, null);
            }
        });
    }
    
    protected void launchRangeSelection() {
        // The dialog is prefilled with the current bounds; a null bound shows as empty.
        new NumberRangeInputDialog(getActivity(), getString(R.string.priceRangeInfo_label_rangeDialog),
                mMinPrice == null ? null : mMinPrice.toString(), 
                        mMaxPrice == null ? null : mMaxPrice.toString(),
                                new NumberRangeInputDialog.OnRangeEnteredListener() {

            @Override
            public void onRangeEntered(String minValue, String maxValue) {
                // parseInt throws for null, empty, non-numeric or out-of-int-range text, and any
                // of these becomes null, meaning no bound. For example, "" gives null and "250"
                // gives 250.
                Integer minInteger = null;
                try {
                    minInteger = Integer.parseInt(minValue);
                } catch (NumberFormatException e) {
                    
                }
                Integer maxInteger = null;
                try {
                    maxInteger = Integer.parseInt(maxValue);
                } catch (NumberFormatException e) {
                    
                }
                setPriceRange(minInteger, maxInteger);
            }
        }).show();
    }

    /**
     * Registers a listener for changes of the price ranges.
     * @param changeListener listener called with new price range(s).  
     */
    public void setOnPriceRangeInfoChangedListener(OnPriceRangeInfoChangedListener changeListener) {
        mChangeListener = changeListener;
    }
    
    /**
     * Sets the price range values and calls on change listener if available.
     * @param minEuro minimum price of range in euro 
     * @param maxEuro maximum price of range in euro 
     */
    public void setPriceRange (Integer minEuro,
            Integer maxEuro) {
        // Fields are stored in euros. The shown text is built from the cent-based PriceRange.
        mMinPrice = minEuro;
        mMaxPrice = maxEuro;
        mPriceInput.setText(getPriceRange().toFormattedString());
        if (mChangeListener != null) {
            // The listener receives the euro values, not cents.
            mChangeListener.onPriceRangeChanged(minEuro, maxEuro);
        }
    }
    
    @Override
    protected void onPriceTypeSelected(PriceType priceType) {
        super.onPriceTypeSelected(priceType);
        if (mChangeListener != null) {
            mChangeListener.onPriceTypeChanged(priceType);
        }
    }

    public Integer getMinPrice() {
        return mMinPrice;
    }

    public Integer getMaxPrice() {
        return mMaxPrice;
    }

    /**
     * Fields are whole euros and the range works in cents. For example, 25 becomes 2500.
     */
    public Integer getMinPriceCent() {
        return mMinPrice == null ? null : toCent(mMinPrice);
    }

    public Integer getMaxPriceCent() {
        return mMaxPrice == null ? null : toCent(mMaxPrice);
    }

    private static int toCent(int euro) {
        long cent = (long) euro * 100;
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, cent));
    }
    
    public PriceRange getPriceRange(){
        return new PriceRange(getMinPriceCent(), getMaxPriceCent());
    }

    /**
     * The listener waiting for price changes of the filter inputs.
     */
    public interface OnPriceRangeInfoChangedListener{

        /**
         * Called when the price range has changed.
         * @param minEuros minimum price in euros (<code>null</code> for no min)
         * @param maxEuros maximum price in euros (<code>null</code> for no max)
         */
        void onPriceRangeChanged(Integer minEuros, Integer maxEuros);

        /**
         * Called when the price type has changed.
         * @param selectedPriceType the new price type (<code>null</code> for no value)
         */
        void onPriceTypeChanged(PriceType selectedPriceType);
    }

    @Override
    protected List<LabelingArrayAdapter.LabeledItem<PriceType>> getAvailablePriceTypes() {
        List<PriceType> priceTypes = mPriceTypeManager.getPriceTypes();
        List<LabelingArrayAdapter.LabeledItem<PriceType>> result = new ArrayList<LabelingArrayAdapter.LabeledItem<PriceType>>(priceTypes
                .size() + 1);
        // The "any" entry must come first so spinner position 0 means no price type. The capacity
        // is sized for the list plus that entry.
        result.add(ENUM_DROPDOWN_ITEM_ANY);
        result.addAll(priceTypes);
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null bound is not written, so its key is absent from the bundle.
        if (mMinPrice != null) {
            outState.putInt(MIN_PRICE, mMinPrice);
        }
        if (mMaxPrice != null) {
            outState.putInt(MAX_PRICE, mMaxPrice);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        // getInt returns 0 for a missing key, so the key's presence decides whether a bound was
        // saved. A missing key comes back as null.
        int minPrice = savedInstanceState.getInt(MIN_PRICE);
        int maxPrice = savedInstanceState.getInt(MAX_PRICE);
        mMinPrice = savedInstanceState.containsKey(MIN_PRICE) ? minPrice : null;
        mMaxPrice = savedInstanceState.containsKey(MAX_PRICE) ? maxPrice : null;
    }
}
