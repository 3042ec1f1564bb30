package de.calrovan.android.classifieds.model;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.utils.MainThreadHelper;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * POJO class <code>for</code> price span construction (also without specified min or max value)
 */
public final class PriceRange implements Serializable {

	private static final String CURRENCY_SYMBOL = "\u20ac";

	/**
	 * The euro price value suffix.
	 */
	private static final String CURRENCY_SUFFIX = " " + CURRENCY_SYMBOL;

	/**
	 * The serial version UID <code>for</code> {@link Serializable} interface
	 */
	private static final long serialVersionUID = -411734471619771395L;

	/**
	 * Thread save static formatter <code>for</code> exact prices.
	 */
	private static final MainThreadHelper<NumberFormat> PRICE_FORMATTER = MainThreadHelper.create(createPriceFormatter());

	/**
	 * @return the price formatter which uses the locale set by the factory and limits the fraction
	 *         digits to two
	 */
	private static final NumberFormat createPriceFormatter() {
		final NumberFormat priceFormatter = DecimalFormat.getNumberInstance(PulseFactory.getLocale());
		// Only the maximum is set, so whole amounts show no decimals. In German, 122000 gives
		// "1.220" and 122050 gives "1.220,5".
		priceFormatter.setMaximumFractionDigits(2);
		return priceFormatter;
	}

	/**
	 * minimum price <code>in</code> cents or <code>null</code>
	 */
	private Integer centMinPrice;

	/**
	 * maximum price <code>in</code> cents or <code>null</code>
	 */
	private Integer centMaxPrice;

	/**
	 * Constructs an empty price range.
	 */
	public PriceRange() {
		super();
	}

	/**
	 * Construct from initial values.
	 *
	 * @param pMinPrice
	 *            UNSIGNED
	 * @param pMaxPrice
	 *            UNSIGNED
	 */
	public PriceRange(final Integer pMinPrice, final Integer pMaxPrice) {
		// Stored as given; the order of min and max is not checked.
		centMinPrice = pMinPrice;
		centMaxPrice = pMaxPrice;
	}

	/**
	 * Returns the price <code>in</code> cents or <code>null</code>
	 *
	 * @return <code>{@link #centMinPrice}</code> (minimum price)
	 */
	public final Integer getMinPrice() {
		return centMinPrice;
	}

	/**
	 * Sets <code>{@link #centMinPrice}</code> (minimum price)
	 *
	 * @param pMinPrice price in cents
	 */
	public final void setMinPrice(final Integer pMinPrice) {
		centMinPrice = pMinPrice;
	}

	/**
	 * Returns the price <code>in</code> cents or <code>null</code>
	 *
	 * @return <code>{@link #centMaxPrice}</code> (maximum price)
	 */
	public final Integer getMaxPrice() {
		return centMaxPrice;
	}

	/**
	 * Sets <code>{@link #centMaxPrice}</code> (maximum price)
	 *
	 * @param pMaxPrice price in cents
	 */
	public final void setMaxPrice(final Integer pMaxPrice) {
		centMaxPrice = pMaxPrice;
	}

	/**
	 * Delivers a human-readable version of a price range including its currency symbol.<br>
	 * g.e. 1.220 EUR &ndash; 1.230 EUR with <code>{@link #centMinPrice centMinPrice}</code> (minimum price) being
	 * 122000 <code>and</code> <code>{@link #centMaxPrice centMaxPrice}</code> (maximum price) being
	 * 123000
	 *
	 * @return the locale sensitive version of a price range including its currency symbol
	 */
	public final String toFormattedString() {
		return formatPriceRange(centMinPrice, centMaxPrice);
	}

	/**
	 * Formats the given price range using the factory locale.
	 *
	 * @param pCentMinPrice
	 *            minimum price in cents or <code>null</code>
	 * @param pCentMaxPrice
	 *            maximum price in cents or <code>null</code>
	 * @return the formatted price range or the empty string if neither bound is a price
	 */
	public static final String formatPriceRange(final Integer pCentMinPrice, final Integer pCentMaxPrice) {
		String priceRange;

		// Zero and negative bounds count as absent, so (0, 5000) formats as "≤ 50 €".
		final boolean isMinPrice = isPrice(pCentMinPrice);
		final boolean isMaxPrice = isPrice(pCentMaxPrice);

		if (isMinPrice && isMaxPrice) {
			// Bounds are printed in the order given, joined by an en dash.
			priceRange = getFormattedEuroPriceAndSuffix(pCentMinPrice) + " \u2013 " + getFormattedEuroPriceAndSuffix(pCentMaxPrice);
		} else if (isMinPrice) {
			priceRange = "\u2265 " + getFormattedEuroPriceAndSuffix(pCentMinPrice);
		} else if (isMaxPrice) {
			priceRange = "\u2264 " + getFormattedEuroPriceAndSuffix(pCentMaxPrice);
		} else {
			priceRange = "";
		}

		return priceRange;
	}

	/**
	 * Returns a price indicator.
	 *
	 * @param pCentPrice price in cents
	 * @return <code>true</code> if <code>centPrice</code> is a non-<code>null</code> price greater than
	 *         zero
	 */
	private static final boolean isPrice(final Integer pCentPrice) {
		// Unboxing is guarded by the null check first.
		return (pCentPrice != null) && (pCentPrice > 0);
	}

	/**
	 * Return the price formatted as euro price. This string will only contain the price
	 * and the currency symbol (e.g. "1.245,5 EUR").
	 *
	 * @return The price or <code>null</code> if the given price is <code>null</code>
	 */
	private static String getFormattedEuroPriceAndSuffix(final Integer pCentPrice) {
		return (pCentPrice == null) ? null : PRICE_FORMATTER.get().format(pCentPrice / 100.0) + CURRENCY_SUFFIX;
	}

}
