/*
 * Indexes the price types of each new configuration by code value and picks out the type named
 * EXACT, replacing all three fields on every configuration change. Until the first change the
 * getters return null and fromCodeValue throws a NullPointerException on the null map.
 */
package de.calrovan.android.classifieds.persistence;

import de.calrovan.android.classifieds.model.Configuration;
import de.calrovan.android.classifieds.model.PriceType;
import de.calrovan.android.classifieds.utils.Assert;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages the price types.
 * 
 */
public class PriceTypeManager implements ConfigurationChangeAware {

	private Map<String, PriceType> priceTypeByCodeValue;
	private List<PriceType> priceTypes;
	private KnownPriceTypes knownTypes;

	@Override
	public void onConfigurationChange(Configuration configuration) {
		List<PriceType> priceTypes = configuration.getPriceTypes();
		HashMap<String, PriceType> priceTypesByCodeValue = new HashMap<String, PriceType>();
		PriceType exact = null;

		for (PriceType priceType : priceTypes) {
			// With duplicate code values the later type wins; with several types named EXACT the
			// last one is kept.
			priceTypesByCodeValue.put(priceType.getCodeValue(), priceType);
			if ("EXACT".equals(priceType.getName())) {
				exact = priceType;
			}
		}

		this.knownTypes = new KnownPriceTypes(exact);
		// The view wraps the configuration's list without copying it.
		this.priceTypes = Collections.unmodifiableList(priceTypes);
		this.priceTypeByCodeValue = priceTypesByCodeValue;
	}

	public final PriceType fromCodeValue(String codeValue) {
		return priceTypeByCodeValue.get(codeValue);
	}

	public List<PriceType> getPriceTypes() {
		return priceTypes;
	}

	public KnownPriceTypes getKnownTypes() {
		return knownTypes;
	}

	public static final class KnownPriceTypes {

		public final PriceType EXACT;

		private KnownPriceTypes(PriceType exact) {
			Assert.assertAllNotNull(exact);
			this.EXACT = exact;
		}
	}
}
