/*
 * Side menu for a search result that shows the current saved-search name, the active criteria with
 * per-criterion and full reset, a sorting spinner and display options. init inflates the layout
 * and wires the controls. initialize then fills them from a result and must follow init, which
 * every constructor calls. Display options are read from and written back to
 * PersistentSearchParams. Every user action is reported to the single OnNewSearchListener set from
 * outside.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.IAdvertSearchResult;
import de.calrovan.android.classifieds.model.SearchCriterion;
import de.calrovan.android.classifieds.model.SortingOption;
import de.calrovan.android.classifieds.persistence.PersistentSearchParams;
import de.calrovan.android.classifieds.persistence.SavedSearch;
import de.calrovan.android.classifieds.persistence.SearchResultDetailLevel;
import de.calrovan.android.classifieds.tracking.TrackerManager;
import de.calrovan.android.classifieds.tracking.TrackingEvent;
import de.calrovan.android.classifieds.ui.AdvertSearchResultsActivity;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.CollectionUtils;
import de.calrovan.android.classifieds.utils.Predicate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows information about the advert search from the controller and allows editing of search
 * parameters.
 */
public class SearchMenu extends RelativeLayout {

  /**
   * Parameter names that are applied without the user choosing them; matching criteria are left
   * out of the criteria box. Filled per instance in init.
   */
  private final Set<String> IMPLICIT_SEARCH_PARAMS = new HashSet<String>();

  private final PersistentSearchParams persistentSearchParams = PulseFactory.getPersistentSearchParams();

  private ScrollView scrollView;

  private LoadingIndicator loadingIndicator;

  private Button extendedSearchButton;

  private TextView savedSearchNameTextView;

  private LinearLayout currentCriteriaBox;

  private TextView currentCriteriaHeader;

  private ImageButton currentCriteriaResetButton;

  private Button saveSearchButton;

  private LinearLayout currentSortingBox;

  private DetailLevelSelector detailLevelSelector;

  private CheckBox oneColumnCheckbox;

  private CheckBox loadImagesCheckbox;

  private AdvertSearchResultsActivity.OnNewSearchListener onSearchListener;

  public SearchMenu(final Context context) {
    super(context);
    init(context, null);
  }

  public SearchMenu(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public SearchMenu(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  /**
   * Each control is given its stored value before its change listener is attached, so restoring
   * the state does not trigger the callback.
   */
  private final void init(final Context context, final AttributeSet attrs) {
    IMPLICIT_SEARCH_PARAMS.add(getResources().getString(R.string.REST_SEARCH_PARAM_WITHIMAGE));

    // Inflating with attachToRoot true makes the layout's views children of this view, so the
    // findViewById calls below can find them.
    LayoutInflater.from(context).inflate(R.layout.search_menu, this, true);

    scrollView = (ScrollView) findViewById(R.id.searchResultsSideMenu_scrollView);

    loadingIndicator = (LoadingIndicator) findViewById(R.id.searchResultsSideMenu_loadingIndicator);

    extendedSearchButton = (Button) findViewById(R.id.searchResultsSideMenu_button_extendedSearch);
    extendedSearchButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View v) {
        if (onSearchListener != null) {
          getTracker().trackEvent(TrackingEvent.UIEvent.SearchMenu, "refineSearch");
          onSearchListener.onRefineSearchRequested();
        }
      }
    });

    savedSearchNameTextView = (TextView) findViewById(R.id.searchResultsSideMenu_textView_savedSearchName);

    currentCriteriaBox = (LinearLayout) SearchMenu.this.findViewById(R.id.searchResultsSideMenu_currentCriteriaBox);

    currentCriteriaHeader = (TextView) findViewById(R.id.searchResultsSideMenu_currentCriteriaHeader);

    currentCriteriaResetButton = (ImageButton) findViewById(R.id.searchResultsSideMenu_currentCriteriaReset);
    currentCriteriaResetButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View v) {
        if (onSearchListener != null) {
          onSearchListener.onResetSearch();
        }
      }
    });

    saveSearchButton = (Button) findViewById(R.id.searchResultsSideMenu_button_saveSearch);
    saveSearchButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View v) {
        getTracker().trackEvent(TrackingEvent.UIEvent.SearchMenu, "saveSearch");
        onSearchListener.onSaveSearchRequested();
      }
    });

    currentSortingBox = (LinearLayout) SearchMenu.this.findViewById(R.id.searchResultsSideMenu_currentSortingBox);

    detailLevelSelector = (DetailLevelSelector) findViewById(R.id.searchResultsSideMenu_detailLevelSelector);
    detailLevelSelector.setDetailLevel(persistentSearchParams.getResultDetailLevel());
    // Detail level, one-column mode and image loading all store the new value first and then send
    // the same onChangeDetailLevel notification.
    detailLevelSelector.setOnDetailLevelChangeListener(new DetailLevelSelector.OnDetailLevelChangeListener() {

      @Override
      public void onDetailLevelChanged(final SearchResultDetailLevel newDetailLevel) {
        persistentSearchParams.setResultDetailLevel(newDetailLevel);
        if (onSearchListener != null) {
          onSearchListener.onChangeDetailLevel();
        }
      }
    });

    oneColumnCheckbox = (CheckBox) findViewById(R.id.searchResultsSideMenu_oneColumnCheckbox);
    oneColumnCheckbox.setChecked(persistentSearchParams.isOneColumnPreferred());
    oneColumnCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        persistentSearchParams.setOneColumnPreferred(isChecked);
        if (onSearchListener != null) {
          onSearchListener.onChangeDetailLevel();
        }
      }
    });

    loadImagesCheckbox = (CheckBox) findViewById(R.id.searchResultsSideMenu_loadImagesCheckbox);
    loadImagesCheckbox.setChecked(persistentSearchParams.isLoadResultImages());
    loadImagesCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        persistentSearchParams.setLoadResultImages(isChecked);
        if (onSearchListener != null) {
          onSearchListener.onChangeDetailLevel();
        }
      }
    });
  }

  public final void setOnNewSearchListener(final AdvertSearchResultsActivity.OnNewSearchListener onSearchListener) {
    this.onSearchListener = onSearchListener;
  }

  /**
   * Switches from the loading state to the filled menu: the indicator is hidden and the buttons
   * are shown before the sections are built from the result.
   */
  public final void initialize(final IAdvertSearchResult advertSearchResult, final SavedSearch savedSearch) {
    loadingIndicator.setVisibility(View.GONE);

    extendedSearchButton.setVisibility(View.VISIBLE);

    saveSearchButton.setVisibility(View.VISIBLE);

    initializeSavedSearchName(savedSearch);

    initializeCurrentCriteria(advertSearchResult.getTotalResultSize(), advertSearchResult.getSearchCriteria());

    initializeCurrentSorting(advertSearchResult.getSortingOptions());
  }

  /**
   * Builds the label text, a space and then the italic search name; the span starts after the
   * space, e.g. a label of 6 characters puts the name at offset 7. Saving is disabled while a
   * saved search is shown and enabled when there is none.
   */
  public final void initializeSavedSearchName(final SavedSearch savedSearch) {
    if (savedSearch != null) {
      final SpannableStringBuilder label = new SpannableStringBuilder(getResources()
          .getText(R.string.searchResultsSideMenu_text_savedSearchName));
      label.append(' ');
      final int labelOffset = label.length();
      label.append(savedSearch.getLabel());
      label.setSpan(new StyleSpan(Typeface.ITALIC), labelOffset, label.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

      savedSearchNameTextView.setText(label);
      savedSearchNameTextView.setVisibility(View.VISIBLE);
      saveSearchButton.setEnabled(false);
    } else {
      savedSearchNameTextView.setVisibility(View.GONE);
      saveSearchButton.setEnabled(true);
    }
  }

  private final void initializeCurrentCriteria(final int totalResultSize, final List<SearchCriterion> searchCriteria) {
    // Drops implicit parameters, such as the with-image flag, so that only user-chosen criteria
    // appear.
    final List<SearchCriterion> criteria = CollectionUtils.filterIntoNewList(searchCriteria, new Predicate<SearchCriterion>() {

      @Override
      public boolean check(final SearchCriterion criterion) {
        return !IMPLICIT_SEARCH_PARAMS.contains(criterion.getParamName());
      }
    });

    if (!Assert.isEmpty(criteria)) {
      // The reset-all button only appears when there is more than one criterion; INVISIBLE keeps
      // its space in the layout.
      currentCriteriaResetButton.setVisibility(criteria.size() > 1 ? View.VISIBLE : View.INVISIBLE);
      currentCriteriaBox.setVisibility(View.VISIBLE);

      // Below 1000 results the header shows the exact count as a format argument; from 1000 upward
      // a fixed text is used.
      if (totalResultSize < 1000) {
        currentCriteriaHeader.setText(Application.getContext().getString(R.string.searchResultsSideMenu_text_currentCriteriaLessThan1000Results, totalResultSize));
      } else {
        currentCriteriaHeader.setText(R.string.searchResultsSideMenu_text_currentCriteriaMoreThan1000Results);
      }

      // Boxes are inserted from index 1 onward, after the box's first child, and keep the order of
      // the criteria.
      int criterionViewIndex = 1;
      for (final SearchCriterion searchCriterion : criteria) {

        final SearchMenuCriterionBox criterionBox = new SearchMenuCriterionBox(getContext());
        criterionBox.setCriterion(searchCriterion);

        final LinearLayout.LayoutParams criterionBoxLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        criterionBoxLp.setMargins(0, Application.pxFromDps(5), 0, 0);
        currentCriteriaBox.addView(criterionBox, criterionViewIndex++, criterionBoxLp);

        // Each listener captures its own criterion, so a reset removes only that criterion.
        criterionBox.setOnCriterionResetListener(new SearchMenuCriterionBox.OnCriterionResetListener() {
          @Override
          public void onCriterionResetted() {
            if (onSearchListener != null) {
              onSearchListener.onRemoveSearchCriterion(searchCriterion);
            }
          }
        });
      }
    }
  }

  /**
   * Adds a spinner listing the sorting labels in option order and preselects the option flagged as
   * current; if none is flagged the first is selected, and if several are, the last one wins.
   */
  final private void initializeCurrentSorting(final List<SortingOption> sortingOptions) {
    if (!Assert.isEmpty(sortingOptions)) {

      final Spinner sortingSpinner = new Spinner(getContext());

      final ArrayList<String> sortingLabels = new ArrayList<String>(sortingOptions.size());

      int selectionIndex = 0;
      for (int i = 0; i < sortingOptions.size(); i++) {
        final SortingOption sortingOption = sortingOptions.get(i);

        sortingLabels.add(sortingOption.getLabel());

        if (sortingOption.isCurrentSorting()) {
          selectionIndex = i;
        }
      }

      sortingSpinner.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.search_menu_sorting_dropdown, sortingLabels));
      sortingSpinner.setSelection(selectionIndex);

      currentSortingBox.addView(sortingSpinner, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      currentSortingBox.setVisibility(View.VISIBLE);

      // Spinner reports the initial selection through onItemSelected, so the first callback is
      // ignored. Choosing the option that is already current does not trigger a new sort either.
      sortingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

        boolean initialEvent = true;

        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
          final boolean wasInitialEvent = initialEvent;
          initialEvent = false;

          final SortingOption selectedSorting = sortingOptions.get(position);
          if (!wasInitialEvent && !selectedSorting.isCurrentSorting()) {
            onSearchListener.onChangeSorting(selectedSorting);
          }
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent) {
        }
      });

    }
  }

  private TrackerManager.Tracker getTracker() {
    return PulseFactory.getTrackerManager().getTracker(getContext());
  }

}
