/*
 * Fragment for entering an advert's price and price type, built on a base class that supplies the
 * price field, the type selector and the price type manager. Typed text is parsed under the
 * device's default locale language, and the listener hears of every edit and type selection.
 * Entering a price while no type is chosen selects the first available type, and clearing the type
 * clears the price.
 */
package de.calrovan.android.classifieds.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.PriceInfo;
import de.calrovan.android.classifieds.model.PriceType;
import de.calrovan.android.classifieds.ui.widget.LabelingArrayAdapter;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.MainThreadHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class CreateAdvertPriceAndTypeInputFragment extends AbstractPriceInfoInputFragment {

	private final static MainThreadHelper<NumberFormat> GERMAN_PRICE_FORMATTER = MainThreadHelper
			.create(DecimalFormat.getNumberInstance(Locale.GERMAN));

	private final static MainThreadHelper<NumberFormat> ENGLISH_PRICE_FORMATTER = MainThreadHelper
			.create(DecimalFormat.getNumberInstance(Locale.ENGLISH));

	/**
	 * Matches text with exactly one dot followed by one or two digits, e.g. "12.50", which is
	 * rewritten to "12,50" and parsed as 12.5; "1.000" does not match, so its dot stays a grouping
	 * separator and it parses as 1000.
	 */
	private final static Pattern STANDARDIZED_GERMAN_DECIMAL_PATTERN = Pattern.compile("[^.]+(\\.)(\\d{1,2})");

	/**
	 * English counterpart: "12,5" becomes "12.5", while "1,000" keeps its comma as grouping and
	 * parses as 1000.
	 */
	private final static Pattern STANDARDIZED_ENGLISH_DECIMAL_PATTERN = Pattern.compile("[^,]+(\\,)(\\d{1,2})");

	private OnPriceInfoChangedListener mChangeListener;
	private View mLabel;

	public interface OnPriceInfoChangedListener {
		void onPriceChanged(Double euros);

		void onPriceTypeChanged(PriceType priceType);
	}

	public CreateAdvertPriceAndTypeInputFragment() {
		super(R.layout.create_advert_price_info_input, R.id.createAdvert_priceInput_input_priceType,
				R.id.createAdvert_priceInput_input_price);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		mLabel = view.findViewById(R.id.createAdvert_priceInput_label_currencySuffix);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Re-parses on every keystroke, so the listener sees intermediate values and null for
		// partial or unparseable text.
		mPriceInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				onPriceChanged(getPrice());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected List<LabelingArrayAdapter.LabeledItem<PriceType>> getAvailablePriceTypes() {
		return new ArrayList<LabelingArrayAdapter.LabeledItem<PriceType>>(mPriceTypeManager.getPriceTypes());
	}

	public void setOnPriceRangeInfoChangedListener(OnPriceInfoChangedListener changeListener) {
		mChangeListener = changeListener;
	}

	public void setPrice(Double euro) {
		// Uses the default locale without grouping and with at least one fraction digit, e.g. 12
		// gives "12,0" under German, so getPrice can read the text back.
		NumberFormat format = DecimalFormat.getNumberInstance();
		format.setGroupingUsed(false);
		format.setMinimumFractionDigits(1);
		mPriceInput.setText(euro == null ? "" : format.format(euro.doubleValue()));
		onPriceChanged(euro);
	}

	private void onPriceChanged(Double euro) {
		if (mChangeListener != null)
			mChangeListener.onPriceChanged(euro);
		// Requires the manager to offer at least one price type, since get(0) fails on an empty
		// list.
		if (euro != null && getPriceType() == null) {
			setPriceType(mPriceTypeManager.getPriceTypes().get(0));
		}
	}

	@Override
	protected void onPriceTypeSelected(PriceType priceType) {
		super.onPriceTypeSelected(priceType);
		// Read after the base class has handled the selection, so the currency label follows the
		// field's new enabled state.
		mLabel.setEnabled(mPriceInput.isEnabled());
		if (mChangeListener != null)
			mChangeListener.onPriceTypeChanged(priceType);
		if (priceType == null)
			setPrice(null);
	}

	public Double getPrice() {
		String text = mPriceInput.getText().toString();
		// Empty text yields null, and so does text that fails to parse, because both exceptions
		// below are swallowed.
		if (Assert.isEmpty(text))
			return null;

		text = text.trim();
		Double result = null;
		try {
			if (Locale.GERMAN.getLanguage().equals(Locale.getDefault().getLanguage())) {
				if (STANDARDIZED_GERMAN_DECIMAL_PATTERN.matcher(text).matches())
					text = text.replace(".", ",");
				// NumberFormat.parse reads only a leading number, so "12abc" still gives 12.
				result = GERMAN_PRICE_FORMATTER.get().parse(text).doubleValue();
			} else if (Locale.ENGLISH.getLanguage().equals(Locale.getDefault().getLanguage())) {
				if (STANDARDIZED_ENGLISH_DECIMAL_PATTERN.matcher(text).matches())
					text = text.replace(",", ".");
				result = ENGLISH_PRICE_FORMATTER.get().parse(text).doubleValue();
			} else {
				// Other languages get no separator normalization.
				result = DecimalFormat.getNumberInstance().parse(text).doubleValue();
			}
		} catch (ParseException e) {
			// ignore parse exception
		} catch (NumberFormatException e) {
			// ignore parse exception
		}
		return result;
	}

	public Integer getPriceCent() {
		Double price = getPrice();
		// Rounds to whole cents, e.g. 0.999 gives 99.9, which rounds to 100.
		return price == null ? null : ((int) Math.round(price.doubleValue() * 100));
	}

	public void setPriceCent(Integer priceCent) {
		setPrice(priceCent == null ? null : Double.valueOf(priceCent.intValue() / 100.0));
	}

	public PriceInfo getPriceInfo() {
		PriceInfo priceInfo = new PriceInfo();
		priceInfo.setPrice(getPriceCent());
		priceInfo.setPriceType(getPriceType());
		return priceInfo;
	}

	/**
	 * A null info clears both fields; the price is set first, so it may auto-select the first type
	 * before the given type replaces it.
	 */
	public void setPriceInfo(PriceInfo priceInfo) {
		setPriceCent(priceInfo == null ? null : priceInfo.getPrice());
		setPriceType(priceInfo == null ? null : priceInfo.getPriceType());
	}
}
