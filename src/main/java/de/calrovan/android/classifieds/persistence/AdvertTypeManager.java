package de.calrovan.android.classifieds.persistence;

import de.calrovan.android.classifieds.model.AdvertType;
import de.calrovan.android.classifieds.model.Configuration;
import de.calrovan.android.classifieds.utils.Assert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class manages the most up to date advert type information the application currently has.<br>
 * The information is updated on every configuration change.
 */
public class AdvertTypeManager implements ConfigurationChangeAware {
    /**
     * All fields stay null until the first configuration change. Until then the getters return
     * null and fromCodeValue throws NullPointerException.
     */
    private List<AdvertType> advertTypes;
    private List<AdvertType> insertionAdvertTypes;
    private List<AdvertType> visibleAdvertTypes;
    private KnownAdvertTypes knownTypes;
    private Map<String, AdvertType> advertTypeByCodeValue;

    @Override
    public void onConfigurationChange(Configuration configuration) {
        // do all processing on separate lists and only apply the result to the fields at the end
        List<AdvertType> advertTypes = configuration.getAdvertTypes();
        List<AdvertType> insertionAdvertTypes = new ArrayList<AdvertType>(advertTypes.size());
        List<AdvertType> visibleAdvertTypes = new ArrayList<AdvertType>(advertTypes.size());
        Map<String, AdvertType> advertTypesByCodeValue = new HashMap<String, AdvertType>();
        AdvertType offer = null;
        AdvertType privateOffer = null;
        AdvertType commercialOffer = null;

        // A type can appear in both filtered lists. Types are not sorted, so configuration order
        // is kept.
        for (AdvertType advertType : advertTypes) {
            if (!advertType.isHidden()) {
                visibleAdvertTypes.add(advertType);
            }

            if (advertType.isInsertionAllowed()) {
                insertionAdvertTypes.add(advertType);
            }

            // If two types share a code value, the later one replaces the earlier one in the map.
            advertTypesByCodeValue.put(advertType.getCodeValue(), advertType);

            // Names are compared exactly and are case-sensitive. The continue statements make sure
            // only one name branch applies to each type. A null name throws NullPointerException.
            if (advertType.getName().equals("OFFER")) {
                offer = advertType;
                continue;
            }
            if (advertType.getName().equals("PRIVATE_OFFER")) {
                privateOffer = advertType;
                continue;
            }
            if (advertType.getName().equals("COMMERCIAL_OFFER")) {
                commercialOffer = advertType;
            }
        }

        // set new lists as unmodifiable values
        knownTypes = new KnownAdvertTypes(offer, privateOffer, commercialOffer);
        // This is a read-only view over the configuration's own list, not a copy.
        this.advertTypes = Collections.unmodifiableList(advertTypes);
        this.insertionAdvertTypes = Collections.unmodifiableList(insertionAdvertTypes);
        this.visibleAdvertTypes = Collections.unmodifiableList(visibleAdvertTypes);
        this.advertTypeByCodeValue = advertTypesByCodeValue;
    }

    /**
     * Returns a instance of {@link de.calrovan.android.classifieds.model.AdvertType} based on it's codeValue.
     * @param codeValue Additional information about the advert type.
     * @return Instance of AdvertType or <code>null</code>
     */
    public final AdvertType fromCodeValue(String codeValue) {
        return advertTypeByCodeValue.get(codeValue);
    }

    /**
     * Returns a list of all advert types known to the application.
     */
    public List<AdvertType> getAdvertTypes() {
        return advertTypes;
    }

    /**
     * Returns a list of all advert types that allow insertion.
     */
    public List<AdvertType> getInsertionAdvertTypes() {
        return insertionAdvertTypes;
    }

    /**
     * Returns a list of all advert types that are not hidden.
     */
    public List<AdvertType> getVisibleAdvertTypes() {
        return visibleAdvertTypes;
    }

    /**
     * Convenience method for fast access to advert types that we need to check against too often.
     */
    public KnownAdvertTypes getKnownTypes() {
        return knownTypes;
    }

    /**
     * Contains references to advert types known to the application.
     * Only the {@link de.calrovan.android.classifieds.persistence.AdvertTypeManager}
     * can create instances of this type.
     */
    public static final class KnownAdvertTypes {
        public final AdvertType OFFER;
        public final AdvertType PRIVATE_OFFER;
        public final AdvertType COMMERCIAL_OFFER;

        private KnownAdvertTypes(AdvertType offer, AdvertType privateOffer, AdvertType commercialOffer) {
            Assert.assertAllNotNull(offer, privateOffer, commercialOffer);

            OFFER = offer;
            PRIVATE_OFFER = privateOffer;
            COMMERCIAL_OFFER = commercialOffer;
        }
    }
}
