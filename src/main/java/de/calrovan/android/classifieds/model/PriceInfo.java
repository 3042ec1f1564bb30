package de.calrovan.android.classifieds.model;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.utils.MainThreadHelper;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * POJO class <code>for</code> generic price construction
 */
public final class PriceInfo implements Serializable {

	/**
	 * The suffix is a space plus the euro sign, for example "12,34 €".
	 */
	private static final String CURRENCY_SYMBOL = "\u20ac";

	public static final String CURRENCY_SUFFIX = " " + CURRENCY_SYMBOL;

	/**
	 * The serial version UID <code>for</code> {@link Serializable} interface
	 */
	private static final long serialVersionUID = 1811633546636464458L;

	/**
	 * Thread save static formatter <code>for</code> exact prices.
	 */
	private static final MainThreadHelper<NumberFormat> GERMAN_PRICE_EURO_WITH_CENTS_FORMATTER =
		MainThreadHelper.create(createPriceEuroWithCentsFormatter(Locale.GERMAN));

	/**
	 * Thread save static formatter <code>for</code> integer prices.
	 */
	private static final MainThreadHelper<NumberFormat> GERMAN_PRICE_EURO_FORMATTER = MainThreadHelper.create(createPriceEuroFormatter(Locale.GERMAN));

	private static final NumberFormat createPriceEuroWithCentsFormatter(final Locale locale) {
		final NumberFormat priceEuroWithCentsFormatter = DecimalFormat.getNumberInstance(locale);
		// Exactly two decimals, so 12.5 prints as "12,50" in German.
		priceEuroWithCentsFormatter.setMinimumFractionDigits(2);
		priceEuroWithCentsFormatter.setMaximumFractionDigits(2);
		return priceEuroWithCentsFormatter;
	}

	private static final NumberFormat createPriceEuroFormatter(final Locale locale) {
		final NumberFormat priceEuroWithCentsFormatter = DecimalFormat.getNumberInstance(locale);
		// No decimals. Only used when the cent amount is a whole number of euros.
		priceEuroWithCentsFormatter.setMinimumFractionDigits(0);
		priceEuroWithCentsFormatter.setMaximumFractionDigits(0);
		return priceEuroWithCentsFormatter;
	}

	/**
	 * the price type or <code>null</code>
	 */
	private PriceType priceType;

	/**
	 * the price <code>in</code> cents or <code>null</code>
	 */
	private Integer centPrice;

	/**
	 * False by default, so a zero price formats as absent.
	 */
	private boolean formatZero;

	/**
	 * Returns the price type or <code>null</code>.
	 */
	public final PriceType getPriceType() {
		return priceType;
	}

	/**
	 * Sets the {@link PriceType}.
	 *
	 * @param pPriceType the new price type
	 */
	public final void setPriceType(final PriceType pPriceType) {
		priceType = pPriceType;
	}

	/**
	 * Returns the price (cent based) or <code>null</code> for a priceless item
	 *
	 * @return the price. E.g. 4 for 4 cents or 299900 for 2999 Euro
	 */
	public final Integer getPrice() {
		return centPrice;
	}

	/**
	 * Sets the price (cent based). This represents the amount in cents, so be careful not to call
	 * this method with Euros!
	 *
	 * @param pPrice the price in cents. E.g. 4 for 4 cents or 299900 for 2999 Euro
	 */
	public final void setPrice(final Integer pPrice) {
		centPrice = pPrice;
	}

	/**
	 * Returns the "formatZero" indicator. If <code>true</code>, calling {@link #getFormattedEuroPrice()}
	 * or {@link #toFormattedString()} with a price of zero cent will still result in a format string of
	 * <code>0 ${CURRENCY_SUFFIX}</code>. If <code>false</code>, <code>null</code> or the empty string
	 * is returned.
	 *
	 * @return the "formatZero" indicator
	 */
	public boolean isFormatZero() {
		return formatZero;
	}

	/**
	 * Decides the outcome of a price format with value zero. The default is <code>false</code> which will
	 * result in {@link #getFormattedEuroPrice()} and {@link #toFormattedString()} returning <code>null
	 * </code> or the empty string.
	 *
	 * @param pFormatZero set to <code>true</code> to let calls to {@link #getFormattedEuroPrice()} and
	 * {@link #toFormattedString()} return a formatted price of <code>0 EUR</code> if the price value
	 * is zero
	 */
	public void setFormatZero(final boolean pFormatZero) {
		formatZero = pFormatZero;
	}

	/**
	 * Delivers a human-readable version of a price including its currency symbol, combined with the
	 * label of the price type if one is set.<br>
	 * The empty string (or the plain price type label) if there is no formatted price.
	 *
	 * @return the human-readable version of a price including its currency symbol
	 */
	public final String toFormattedString() {
		// With no price, the type label is combined with the empty string. For example, template
		// "%price% VB" becomes "VB" after trimming.
		String priceString = getFormattedEuroPrice();
		if (priceString == null) {
			priceString = "";
		}
		if (priceType != null) {
			priceString = priceType.getCombinedLabel(priceString);
		}
		return priceString;
	}

	/**
	 * Return the price formatted as euro price without the label. This string will only contain the price
	 * and the currency symbol (e.g. "1.245,50 EUR"). If you want a price without the euro symbol,
	 * use {@link #getFormattedEuroValue()}.
	 *
	 * @see #getFormattedEuroValue()
	 *
	 * @return The price or <code>null</code> if no real price (on request or for free)
	 */
	public final String getFormattedEuroPrice() {
		// Null always gives null. With formatZero set, any other value is formatted, negative ones
		// included; otherwise only positive prices are.
		if ((centPrice != null) && (formatZero || (centPrice.intValue() > 0))) {
			return getFormattedEuroValue() + CURRENCY_SUFFIX;
		} else {
			return null;
		}
	}

	/**
	 * Formats the price value (without currency symbol), as returned by {@link #getPrice()}, as String
	 * and the current user's locale.
	 *
	 * @see #getFormattedEuroValue(Locale)
	 *
	 * @return a formatted price value without currency symbol, using the decimal separators of the
	 *         factory locale; may be <code>null</code> if {@link #centPrice centPrice} <code>is</code>
	 *         <code>null</code>
	 */
	public String getFormattedEuroValue() {
		return getFormattedEuroValue(PulseFactory.getLocale());
	}

	/**
	 * Formats the price value (without currency symbol), as returned by {@link #getPrice()}, as String
	 * and the given <code>locale</code>.
	 *
	 * @param aLocale a user's locale which defines proper formatting of the price value
	 * @return a formatted price value without currency symbol, using the given <code>locale</code>'s
	 *         decimal separators; may be <code>null</code> if {@link #centPrice centPrice} is
	 *         <code>null</code>
	 */
	public String getFormattedEuroValue(final Locale aLocale) {
		// Example: 1234 % 100 = 34 selects the cents formatter and gives "12,34". 1400 % 100 = 0
		// selects the integer formatter, where 1400 / 100 = 14 is exact and gives "14". -150 % 100
		// = -50, so negative amounts with cents take the cents branch.
		return (centPrice == null) ? null
			: centPrice % 100 // e.g. 1234 %100 = 34 (with cents)
				// or 1400 %100 = 0 (without cents)
				== 0 ? getPriceEuroFormatter(aLocale).format(centPrice / 100)
				// whole euros, e.g. 1400 / 100
				// => 14, e.g. "14"
				: getPriceEuroWithCentsFormatter(aLocale).format(centPrice / 100.0); // e.g. 1234 / 100.0 => 12.34, e.g. "12,34"
	}

	/**
	 * Helper <code>to</code> choose thread save static.
	 *
	 * @param pLocale locale <code>of</code> skin
	 * @return the thread save or uncached formatter <code>for</code> integer prices
	 */
	private final NumberFormat getPriceEuroFormatter(final Locale pLocale) {
		// Only the bare language locale matches. Locale.GERMANY (de_DE) is not equal to it and
		// gets an uncached formatter.
		return Locale.GERMAN.equals(pLocale) ? GERMAN_PRICE_EURO_FORMATTER.get() : createPriceEuroFormatter(pLocale);
	}

	/**
	 * Helper <code>to</code> choose thread save static.
	 *
	 * @param pLocale locale <code>of</code> skin
	 * @return the thread save or uncached formatter <code>for</code> exact prices
	 */
	private final NumberFormat getPriceEuroWithCentsFormatter(final Locale pLocale) {
		return Locale.GERMAN.equals(pLocale) ? GERMAN_PRICE_EURO_WITH_CENTS_FORMATTER.get()
			: createPriceEuroWithCentsFormatter(pLocale);
	}

}
