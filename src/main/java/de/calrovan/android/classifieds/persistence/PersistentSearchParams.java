/*
 * Remembers search settings across sessions in a dedicated preference store: last region and
 * radius, preferred sorting, detail level, column layout, and whether result images load.
 * Construction fills in sorting by date if none is stored. The column preference is worked out on
 * first read, either from the local configuration or from the screen width and the medium image
 * size in the remote configuration. It is then stored, so later reads return the same answer.
 */
package de.calrovan.android.classifieds.persistence;

import android.util.DisplayMetrics;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Configuration;
import de.calrovan.android.classifieds.model.LocalConfiguration;
import de.calrovan.android.classifieds.ui.widget.MarktImageView;

public class PersistentSearchParams {

    private static final String SHARED_PREFERENCES_NAME = "marktSearchParamsPreferences";
    private static final String FIELD_LAST_SEARCHED_REGION = "lastSearchedRegion";
    private static final String FIELD_LAST_SEARCHED_RADIUS = "lastSearchedRadius";
    private static final String FIELD_PREFERRED_SORTING = "preferredSorting";
    private static final String FIELD_RESULT_DETAIL_LEVEL = "resultDetailLevel";
    private static final String FIELD_ONE_COLUMN_PREFERRED = "oneResultColumnPreffered";
    private static final String FIELD_LOAD_RESULT_IMAGES = "loadResultImages";
    @Deprecated
    private static final String FIELD_PREFERRED_SEARCH_RESULTS_VIEW = "preferredSearchResultsView";

    /**
     * Both are fetched once when the object is built; calculateColumnCount reads the
     * configuration, which may load it from its stored copy on first use.
     */
    private final ConfigurationManager configurationManager = PulseFactory.getConfigurationManager();
    private final LocalConfiguration localConfiguration = PulseFactory.getLocalConfiguration();
    private final PreferencesManager preferencesManager = new PreferencesManager(SHARED_PREFERENCES_NAME);

    public PersistentSearchParams() {
        ensureSortingInitialized();
    }

    /**
     * Ensures that a preferred sorting is set.
     */
    private void ensureSortingInitialized() {
        // Runs on every construction but writes only while no sorting is stored, so a sorting set
        // earlier is kept.
        if (getPreferredSorting() == null) {
            setPreferredSorting(Application.getContext()
                    .getString(R.string.REST_SEARCH_PARAMVALUE_SORTING_BY_DATE));
        }
    }

    public String getLastSearchedRegion() {
        return preferencesManager.getString(FIELD_LAST_SEARCHED_REGION);
    }

    public final Integer getLastSearchedRadius() {
        return preferencesManager.getInteger(FIELD_LAST_SEARCHED_RADIUS);
    }

    public String getPreferredSorting() {
        return preferencesManager.getString(FIELD_PREFERRED_SORTING);
    }

    /**
     * The stored value is the enum name written by setResultDetailLevel; a missing value is passed
     * on as null to fromNameOrDefault.
     */
    public SearchResultDetailLevel getResultDetailLevel() {
        String detailLevelName = preferencesManager.getString(FIELD_RESULT_DETAIL_LEVEL);
        return SearchResultDetailLevel.fromNameOrDefault(detailLevelName);
    }

    /**
     * A stored value wins. Otherwise the local default or the computed column count decides, and
     * that result is stored, so later screen changes do not alter it until it is set again.
     */
    public boolean isOneColumnPreferred() {
        Boolean oneColumn = preferencesManager.getBoolean(FIELD_ONE_COLUMN_PREFERRED);
        if (oneColumn != null) {
            return oneColumn;
        } else if (localConfiguration.isResultViewOneColumnDefault()) {
            setOneColumnPreferred(true);
            return true;
        } else {
            int calculatedColumnCount = calculateColumnCount();
            oneColumn = calculatedColumnCount == 1;
            setOneColumnPreferred(oneColumn);
            return oneColumn;
        }
    }

    public int calculateColumnCount() {
        DisplayMetrics displayMetrics = Application.getContext().getResources().getDisplayMetrics();
        Configuration configuration = this.configurationManager.getConfiguration();
        int columnCount;
        if (configuration != null
                && configuration.getKnownImageConfigurations() != null
                && configuration.getKnownImageConfigurations().MEDIUM != null) {
            // 90% of the scaled width of a medium image
            double targetColumnWidth =
                    configuration.getKnownImageConfigurations().MEDIUM
                            .getScaledMaxDimension(MarktImageView.getScaleFactor(displayMetrics)).width
                    * 0.9;
            // Example: a 1080-pixel-wide screen and a scaled medium width of 500 give a target of
            // 450 and ceil(2.4) = 3 columns. The count comes out as 1 only when the screen is no
            // wider than the target.
            columnCount = (int) Math.ceil(displayMetrics.widthPixels / targetColumnWidth);
        } else {
            // Without a configuration or a medium image size, two columns are assumed, so
            // isOneColumnPreferred then stores false.
            columnCount = 2;
        }
        return columnCount;
    }

    /**
     * Defaults to true, so images load until false is stored.
     */
    public boolean isLoadResultImages() {
        return preferencesManager.getBoolean(FIELD_LOAD_RESULT_IMAGES, true);
    }

    public void setLastSearchedRegion(String region) {
        preferencesManager.setString(FIELD_LAST_SEARCHED_REGION, region);
    }

    public void setLastSearchedRadius(Integer radius) {
        preferencesManager.setInteger(FIELD_LAST_SEARCHED_RADIUS, radius);
    }

    public void setLastSearchedRegionAndRadius(String region, Integer radius) {
        setLastSearchedRegion(region);
        setLastSearchedRadius(radius);
    }

    public void setPreferredSorting(String sorting) {
        preferencesManager.setString(FIELD_PREFERRED_SORTING, sorting);
    }

    public void setResultDetailLevel(SearchResultDetailLevel searchResultDetailLevel) {
        preferencesManager.setString(FIELD_RESULT_DETAIL_LEVEL, searchResultDetailLevel.name());
    }

    public void setOneColumnPreferred(boolean oneColumnPreffered) {
        preferencesManager.setBoolean(FIELD_ONE_COLUMN_PREFERRED, oneColumnPreffered);
    }

    public void setLoadResultImages(boolean loadResultImages) {
        preferencesManager.setBoolean(FIELD_LOAD_RESULT_IMAGES, loadResultImages);
    }
}
