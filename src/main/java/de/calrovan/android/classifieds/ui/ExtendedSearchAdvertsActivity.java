/*
 * Builds an extended advert search form from fragments and text inputs, then hands the collected
 * values to AdvertSearchResultsActivity when the search button is clicked. The form is prefilled
 * from an IntentExtras object, which sorts a collection of SearchCriterion into dedicated fields
 * by parameter name; region and radius fall back to the last persisted search. Input changes
 * funnel into onSearchAttributeChanged. While the activity is resumed, that method cancels the
 * previous count request and sends a lightweight search whose total hit count becomes the search
 * button's label. Keyword typing is debounced by 750 ms through a Runnable posted on the button,
 * and a searchId counter discards answers from superseded requests.
 */
package de.calrovan.android.classifieds.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.AdvertType;
import de.calrovan.android.classifieds.model.Category;
import de.calrovan.android.classifieds.model.GeoObjectOrName;
import de.calrovan.android.classifieds.model.IAdvertSearchResult;
import de.calrovan.android.classifieds.model.PriceType;
import de.calrovan.android.classifieds.model.SearchCriterion;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.ui.fragment.AdvertTypeInputFragment;
import de.calrovan.android.classifieds.ui.fragment.CategoryInputFragment;
import de.calrovan.android.classifieds.ui.fragment.GenericAttributesInputFragment;
import de.calrovan.android.classifieds.ui.fragment.GeoAndRadiusInputFragment;
import de.calrovan.android.classifieds.ui.fragment.PriceRangeAndTypeInputFragment;
import de.calrovan.android.classifieds.ui.widget.ClearableEditText;
import de.calrovan.android.classifieds.ui.widget.GenericInputControl;
import de.calrovan.android.classifieds.ui.widget.LoadingButton;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.Retryable;
import de.calrovan.android.classifieds.webservice.AbstractGetAdvertsRequestParams;
import de.calrovan.android.classifieds.webservice.MarktRequest;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener;
import de.calrovan.android.classifieds.webservice.RequestResultHandler;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ExtendedSearchAdvertsActivity extends MarktActivity implements
		OnSearchAttributeChangedListener, View.OnClickListener {

	/**
	 * Key under which callers store an IntentExtras; getIntentExtras reads it back and falls back
	 * to empty defaults.
	 */
	public static final String INTENT_EXTRAS = "ExtendedSearchAdvertsActivity_IntentExtras";
	
	/**
	 * Bundle keys for the two criteria that live only in fields, so that on recreation they come
	 * from saved state instead of the intent.
	 */
	private static final String STATE_MEMBER_CRITERION = "ExtendedSearchAdvertsActivity_State_MemberCriterion";
	private static final String STATE_MAX_ACTIVE_DAYS_CRITERION = "ExtendedSearchAdvertsActivity_State_MaxActiveDaysCriterion";
	/**
	 * Incremented for each count request; a result is shown only if the id it captured still
	 * equals the current value.
	 */
	private final AtomicInteger searchId = new AtomicInteger();
	
	/**
	 * True only between onResumeFragments and onPause; while false, onSearchAttributeChanged does
	 * nothing, so no count request is sent then.
	 */
	private boolean updateResultCount = false;

	private GenericAttributesInputFragment genericAttributesFragment;
	private LoadingButton searchButton;
	private CategoryInputFragment categoryInputFragment;
	private View memberInputContainer;
	private ClearableEditText memberInput;
	/**
	 * Restricts results to one member; null hides the member row and omits the user id from the
	 * search. It is set only from the intent or saved state and reset to null by the clear button.
	 */
	private SearchCriterion memberCriterion;
	private TextView keywordsInput;
	private GeoAndRadiusInputFragment geoAndRadiusInputFragment;
	private AdvertTypeInputFragment advertTypeInputFragment;
	private PriceRangeAndTypeInputFragment priceRangeAndTypeInputFragment;
	private View maxActiveDaysInputContainer;
	private ClearableEditText maxActiveDaysInput;
	/**
	 * Same lifecycle as memberCriterion, but for the maximum active days restriction.
	 */
	private SearchCriterion maxActiveDaysCriterion;
	/**
	 * The count request in flight, kept so the next change can cancel it; null when none is
	 * pending.
	 */
	private MarktRequest<?> searchRequest;

	public ExtendedSearchAdvertsActivity() {
		super(R.layout.extended_search, R.layout.decorator_main_fixed);
		setUpIconEnabled(false);
	}

	@Override
	public void onContentSet(Bundle savedInstanceState) {
		super.onContentSet(savedInstanceState);

		setActivityTitle(R.string.extendedSearch_title);

		IntentExtras intentExtras = getIntentExtras();
		
		genericAttributesFragment = (GenericAttributesInputFragment) getSupportFragmentManager()
				.findFragmentById(R.id.extendedSearch_fragment_genericAttributes);
		searchButton = (LoadingButton) findViewById(R.id.extendedSearch_button_search);
		categoryInputFragment = (CategoryInputFragment) getSupportFragmentManager()
				.findFragmentById(R.id.extendedSearch_input_category);
		memberInputContainer = findViewById(R.id.extendedSearch_inputContainer_member);
		memberInput = (ClearableEditText) findViewById(R.id.extendedSearch_input_member);
		keywordsInput = (TextView) findViewById(R.id.extendedSearch_input_keywords);
		geoAndRadiusInputFragment = (GeoAndRadiusInputFragment) getSupportFragmentManager()
				.findFragmentById(R.id.extendedSearch_input_geoAndRadius);
		advertTypeInputFragment = (AdvertTypeInputFragment) getSupportFragmentManager()
				.findFragmentById(R.id.extendedSearch_input_advertType);
		priceRangeAndTypeInputFragment = (PriceRangeAndTypeInputFragment) getSupportFragmentManager()
				.findFragmentById(R.id.extendedSearch_input_priceRangeInfo);
		maxActiveDaysInputContainer = findViewById(R.id.extendedSearch_inputContainer_maxActiveDays);
		maxActiveDaysInput = (ClearableEditText) findViewById(R.id.extendedSearch_input_maxActiveDays);

		// pre fill
		if (savedInstanceState == null) {
			// Passes the category id (null if none) together with the leftover criteria that
			// IntentExtras did not map to a dedicated field.
			genericAttributesFragment.setCategory(intentExtras.prefillCategory == null ? null : intentExtras.prefillCategory.getCategoryId(), intentExtras.genericPrefillCriteria);
		}
		genericAttributesFragment.setOnSearchAttributeChangedListener(this);

		if (intentExtras.prefillCategory != null) {
			categoryInputFragment.setCategory(intentExtras.prefillCategory);
		}
		// A new category resets the generic attributes to an empty map, since the old values
		// belong to the previous category's attribute set; the count is then refreshed.
		categoryInputFragment
				.setOnCategoryChangeListener(new CategoryInputFragment.OnCategoryChangeListener() {
					@Override
					public void onCategoryChange(Category category) {
						genericAttributesFragment
								.setCategory(category == null ? null : category.getCategoryId(),
										Collections.<String, String> emptyMap());
						onSearchAttributeChanged();
					}
				});

		// The text is set before the watcher is attached, so the prefill itself raises no change
		// event.
		keywordsInput.setText(intentExtras.prefillKeywords);
		keywordsInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// true marks an edit in progress, so the count refresh is debounced instead of
				// firing on each keystroke.
				onSearchAttributeChanged(true);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		GeoObjectOrName geo;
		// A non-empty geo name from the intent wins; otherwise the last searched region is used,
		// and radius follows the same rule when the intent radius is null.
		if(Assert.isNotEmpty(intentExtras.prefillGeoName)) {
			geo = GeoObjectOrName.fromName(intentExtras.prefillGeoName);
		}
		else {
			geo = GeoObjectOrName.fromName(PulseFactory.getPersistentSearchParams().getLastSearchedRegion()); 
		}
		Integer radius;
		if(intentExtras.prefillRadius != null) {
			radius = intentExtras.prefillRadius;
		}
		else {
			radius = PulseFactory.getPersistentSearchParams().getLastSearchedRadius();
		}
		geoAndRadiusInputFragment.setGeoAndRadius(geo, radius);
		geoAndRadiusInputFragment
				.setOnChangeListener(new GeoAndRadiusInputFragment.OnGeoAndRadiusChangeListener() {
					@Override
					public void onGeoAndRadiusChange(GeoObjectOrName geo,
							Integer radius) {
						onSearchAttributeChanged();
					}
				});

		// On recreation the saved value wins over the intent, so a member criterion cleared by the
		// user is not brought back by the intent prefill.
		if(savedInstanceState != null) {
			memberCriterion = (SearchCriterion) savedInstanceState.getSerializable(STATE_MEMBER_CRITERION);
		}
		else {
			memberCriterion = intentExtras.prefillMember;
		}
		if(memberCriterion != null) {
			memberInput.setText(memberCriterion.getValueLabel());
		}
		memberInputContainer.setVisibility(memberCriterion != null ? View.VISIBLE : View.GONE);
		memberInput.setOnClearTextListener(new ClearableEditText.OnClearTextListener() {
			@Override
			public void onClearText(View clearedInputField) {
				// Dropping the criterion means createSearchIntentExtras no longer sets a user id.
				memberCriterion = null;
				onSearchAttributeChanged();
			}
		});
		
		advertTypeInputFragment.setAdvertType(intentExtras.prefillAdvertType);
		advertTypeInputFragment
				.setOnAdvertTypeChangeListener(new AdvertTypeInputFragment.OnAdvertTypeChangeListener() {
					@Override
					public void onAdvertTypeChanged(AdvertType advertType) {
						onSearchAttributeChanged();
					}
				});

		// The price type is set on every creation, but the range only on first creation.
		priceRangeAndTypeInputFragment.setPriceType(intentExtras.prefillPriceType);
		if (savedInstanceState == null) {
			priceRangeAndTypeInputFragment.setPriceRange(intentExtras.prefillMinPrice, intentExtras.prefillMaxPrice);
		}
		priceRangeAndTypeInputFragment
				.setOnPriceRangeInfoChangedListener(new PriceRangeAndTypeInputFragment.OnPriceRangeInfoChangedListener() {
					@Override
					public void onPriceTypeChanged(PriceType priceType) {
						onSearchAttributeChanged();
					}

					@Override
					public void onPriceRangeChanged(Integer minEuro,
							Integer maxEuro) {
						onSearchAttributeChanged();
					}
				});

		if(savedInstanceState != null) {
			maxActiveDaysCriterion = (SearchCriterion) savedInstanceState.getSerializable(STATE_MAX_ACTIVE_DAYS_CRITERION);
		}
		else {
			maxActiveDaysCriterion = intentExtras.prefillMaxActiveDaysCriterion;
		}
		if(maxActiveDaysCriterion != null) {
			maxActiveDaysInput.setText(maxActiveDaysCriterion.getValueLabel());
		}
		// The row is visible only while a criterion exists.
		maxActiveDaysInputContainer.setVisibility(maxActiveDaysCriterion == null ? View.GONE : View.VISIBLE);
		maxActiveDaysInput.setOnClearTextListener(new ClearableEditText.OnClearTextListener() {
			@Override
			public void onClearText(View clearedInputField) {
				maxActiveDaysCriterion = null;
				onSearchAttributeChanged();
			}
		});
		
		searchButton.setOnClickListener(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both criteria go in as Serializable and are cast back to SearchCriterion in
		// onContentSet; null values are stored as well.
		outState.putSerializable(STATE_MEMBER_CRITERION, memberCriterion);
		outState.putSerializable(STATE_MAX_ACTIVE_DAYS_CRITERION, maxActiveDaysCriterion);
	}

	/**
	 * Returns an IntentExtras with no criteria and null sorting when the extra is missing or of
	 * another type, so callers can read its fields directly.
	 */
	private final IntentExtras getIntentExtras() {
		Intent intent = getIntent();
		Object extra = intent.getSerializableExtra(INTENT_EXTRAS);
		if (extra != null && extra instanceof IntentExtras) {
			return (IntentExtras) extra;
		} else {
			return new IntentExtras();
		}
	}

	@Override
	public void onClick(View anyView) {
		if (anyView.getId() == R.id.extendedSearch_button_search) {
			submitSearch();
		}
	}

	/**
	 * The extras are built from the inputs at click time, so the results screen gets the same
	 * criteria that the count request used.
	 */
	protected void submitSearch() {
		// construct activity to show results
		Intent intent = new Intent(getApplicationContext(),
				AdvertSearchResultsActivity.class);
		AdvertSearchResultsActivity.IntentExtrasSearch searchIntentExtras = createSearchIntentExtras();
		intent.putExtra("AdvertSearchResultsActivity_IntentExtras",
				searchIntentExtras);

		startActivity(intent);
	}

	/**
	 * Non-ongoing change: sends a count request at once (subject to updateResultCount).
	 */
	void onSearchAttributeChanged() {
		onSearchAttributeChanged(false);
	}
	
	/**
	 * Turns count updates on and sends one immediately, so the button label matches the inputs
	 * after returning to the screen.
	 */
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		this.updateResultCount = true;
		onSearchAttributeChanged();
	}
	
	@Override
	protected void onPause() {
		// Cleared before super.onPause so changes while paused send nothing; a delayed dispatch
		// that still fires then returns early.
		this.updateResultCount = false;
		super.onPause();
	}
	
	/**
	 * Posted with a delay by the ongoing-change path; when run, it takes the non-ongoing path,
	 * which sends the actual request.
	 */
	private Runnable mSearchAttributeChangeEventDispatcher = new Runnable() {
		@Override
		public void run() {
			onSearchAttributeChanged(false);
		}
	};
	
	@Override
	public void onSearchAttributeChanged(boolean ongoingChange) {
		if (updateResultCount) {
			// cancel any pending search
			if (this.searchRequest != null) {
				// Cancelling here means at most one count request is tracked; its handler would
				// also be ignored by the searchId check.
				this.searchRequest.cancel();
				this.searchRequest = null;
			}
			
			// Resets to the plain label until a new count arrives, so a stale count is never shown
			// for changed inputs.
			this.searchButton.getButton().setText(R.string.extendedSearch_buttonLabel_search);
			
			if (ongoingChange) {
				// remove a pending attribute change event
				this.searchButton.onLoadingStateChanged(OnLoadingStateChangeListener.LoadingState.LOADING);
				// Removing before posting restarts the 750 ms window on every keystroke: keys at
				// 0, 300 and 600 ms lead to one request at about 1350 ms. The button shows loading
				// meanwhile.
				this.searchButton.removeCallbacks(mSearchAttributeChangeEventDispatcher);
				this.searchButton.postDelayed(mSearchAttributeChangeEventDispatcher, 750);
			}
			else {
				// Captured as a final local so the handler can compare it with the counter when
				// its answer arrives.
				final int searchId = this.searchId.incrementAndGet();
				// Built from the same extras as the real search; only the total result size is
				// read, so navigators, description, search params and sorting options are switched
				// off.
				AbstractGetAdvertsRequestParams requestParams = createSearchIntentExtras().buildRequest(0);
				requestParams.setNavigatorsEnabled(false);
				requestParams.setReturnDescription(false);
				requestParams.setReturnSearchParams(false);
				requestParams.setReturnSortingOptions(false);
				
				MarktRequest<IAdvertSearchResult> searchRequest = requestParams.createSearchRequest();
				this.searchRequest = searchRequest;
				searchRequest.submit(new RequestResultHandler<IAdvertSearchResult>() {
					@Override
					public void handleResult(IAdvertSearchResult result) {
						// Example: change A gets id 5, change B gets id 6; if A's answer arrives
						// after B was sent, 5 != 6 and it is dropped.
						if (searchId == ExtendedSearchAdvertsActivity.this.searchId.get()) {
							int totalResultSize = result.getTotalResultSize();
							// Totals above 1000 use a separate label, so 1500 gets the "more than
							// 1000" string formatted with 1500, while exactly 1000 uses the plain
							// count label.
							if (totalResultSize > 1000) {
								searchButton.getButton().setText(getString(R.string.extendedSearch_buttonLabel_searchMoreThan1000, totalResultSize));
							}
							else {
								searchButton.getButton().setText(getString(R.string.extendedSearch_buttonLabel_searchResultCount, totalResultSize));
							}
						}
					}

					// Failures are ignored; the button keeps the plain search label set before the
					// request.
					@Override
					public void handleException(Exception exception, Retryable retryable) {
					}

					@Override
					public void handleError(WebserviceFault fault) {
					}
				}, this.searchButton);
			}
			// Only the count loads here; the search itself may still be started.
			this.searchButton.getButton().setEnabled(true);
		}
	}

	/**
	 * Reads the current state of every input; sorting cannot be edited on this screen and is
	 * copied from the intent. The generic attributes fragment is iterated as controls, and each
	 * control as name/value parameters, all of which are added to the extras.
	 */
	private final AdvertSearchResultsActivity.IntentExtrasSearch createSearchIntentExtras() {
		// create search intent extras out of current field values
		AdvertSearchResultsActivity.IntentExtrasSearch searchIntentExtras = AdvertSearchResultsActivity.IntentExtras.forSearch();
		searchIntentExtras.setCategory(categoryInputFragment.getCategory());
		searchIntentExtras.setKeywords(keywordsInput.getText() == null ? null
				: keywordsInput.getText().toString());
		searchIntentExtras.setGeoName(geoAndRadiusInputFragment.getGeo().getName());
		searchIntentExtras.setRadius(geoAndRadiusInputFragment.getRadius());
		searchIntentExtras.setAdvertType(advertTypeInputFragment
				.getAdvertType());
		searchIntentExtras.setPriceType(priceRangeAndTypeInputFragment
				.getPriceType());
		searchIntentExtras.setMinPrice(priceRangeAndTypeInputFragment
				.getMinPrice());
		searchIntentExtras.setMaxPrice(priceRangeAndTypeInputFragment
				.getMaxPrice());
		searchIntentExtras.setSorting(getIntentExtras().prefillSorting);
		if(memberCriterion != null) {
			searchIntentExtras.setUserId(memberCriterion.getParamValue());
		}
		if(maxActiveDaysCriterion != null) {
			searchIntentExtras.setMaxActiveDays(maxActiveDaysCriterion.getParamValue());
		}
		
		// append generic attributes
		for (GenericInputControl genericAttribute : genericAttributesFragment) {
			for (GenericInputControl.Parameter param : genericAttribute) {
				searchIntentExtras.addGenericParameter(param.getName(),
						param.getValue());
			}
		}

		return searchIntentExtras;
	}

	/**
	 * Prefill values for the form, derived from SearchCriterion objects keyed by REST parameter
	 * name; it is Serializable so it can travel as an intent extra.
	 */
	public static final class IntentExtras implements Serializable, Cloneable {
		private static final long serialVersionUID = -3591663436840302145L;

		/**
		 * Parameter names are resolved from string resources during class initialisation, so
		 * Application.getContext() must be usable before this class is first touched.
		 */
		private static final String USERID_PARAM = Application.getContext().getString(R.string.REST_SEARCH_PARAM_USERID);
		private static final String GEONAME_PARAM = Application.getContext().getString(R.string.REST_SEARCH_PARAM_GEONAME);
		private static final String RADIUS_PARAM = Application.getContext().getString(R.string.REST_SEARCH_PARAM_RADIUS);
		private static final String KEYWORDS_PARAM = Application.getContext().getString(R.string.REST_SEARCH_PARAM_KEYWORDS);
		private static final String CATEGORY_PARAM = Application.getContext().getString(R.string.REST_SEARCH_PARAM_CATEGORYID);
		private static final String ADVERTTYPE_PARAM = Application.getContext().getString(R.string.REST_SEARCH_PARAM_ADVERTTYPE);
		private static final String PRICETYPE_PARAM = Application.getContext().getString(R.string.REST_SEARCH_PARAM_PRICETYPE);
		private static final String MINPRICE_PARAM = Application.getContext().getString(R.string.REST_SEARCH_PARAM_MINPRICE);
		private static final String MAXPRICE_PARAM = Application.getContext().getString(R.string.REST_SEARCH_PARAM_MAXPRICE);
		private static final String MAXACTIVEDAYS_PARAM = Application.getContext().getString(R.string.REST_SEARCH_PARAM_MAXACTIVEDAYS);
		
		/**
		 * Criteria whose name matches no dedicated parameter, name to value, handed to the generic
		 * attributes fragment.
		 */
		private Map<String, String> genericPrefillCriteria = new HashMap<String, String>();
		private String prefillSorting;
		private SearchCriterion prefillMember;
		private String prefillGeoName;
		private Integer prefillRadius;
		private String prefillKeywords;
		private Category prefillCategory;
		private AdvertType prefillAdvertType;
		private PriceType prefillPriceType;
		private Integer prefillMinPrice;
		private Integer prefillMaxPrice;
		private SearchCriterion prefillMaxActiveDaysCriterion;

		public IntentExtras() {
			this(Collections.<SearchCriterion> emptyList(), null);
		}

		public IntentExtras(Collection<SearchCriterion> prefillCriteria,
				String prefillSorting) {
			this.prefillSorting = prefillSorting;

			// Criteria are matched by exact parameter name; a later criterion with the same name
			// overwrites an earlier one.
			for (SearchCriterion criterion : prefillCriteria) {
				if(criterion.getParamName().equals(USERID_PARAM)) {
					this.prefillMember = criterion;
				}
				else if(criterion.getParamName().equals(GEONAME_PARAM)) {
					this.prefillGeoName = criterion.getParamValue();
				}
				else if(criterion.getParamName().equals(RADIUS_PARAM)) {
					// An unparseable radius leaves prefillRadius null, so the form falls back to
					// the last searched radius.
					try {
						this.prefillRadius = Integer.parseInt(criterion.getParamValue());
					}
					catch(NumberFormatException ex) {}
				}
				else if(criterion.getParamName().equals(KEYWORDS_PARAM)) {
					this.prefillKeywords = criterion.getParamValue();
				}
				else if(criterion.getParamName().equals(CATEGORY_PARAM)) {
					try {
						// The category is built from the criterion alone: the id comes from the
						// value, and the value label serves as both the name and the
						// single-element full name; an unparseable id means no category prefill.
						Category representationForIntentExtras = new Category();
						representationForIntentExtras.setCategoryId(Long.parseLong(criterion.getParamValue()));
						representationForIntentExtras.setName(criterion.getValueLabel());
						representationForIntentExtras.setFullName(Collections.singletonList(criterion.getValueLabel()));
						this.prefillCategory = representationForIntentExtras;
					}
					catch (NumberFormatException ex) {}
				}
				else if(criterion.getParamName().equals(ADVERTTYPE_PARAM)) {
					this.prefillAdvertType = PulseFactory.getAdvertTypeManager().fromCodeValue(criterion.getParamValue());
				}
				else if(criterion.getParamName().equals(PRICETYPE_PARAM)) {
					this.prefillPriceType = PulseFactory.getPriceTypeManager().fromCodeValue(criterion.getParamValue());
				}
				else if(criterion.getParamName().equals(MINPRICE_PARAM)) {
					try {
						// Parsed as a double and then truncated, so "12.99" becomes 12;
						// unparseable text leaves the field null.
						this.prefillMinPrice = Double.valueOf(criterion.getParamValue()).intValue(); 
					}
					catch(NumberFormatException ex) {}
				}
				else if(criterion.getParamName().equals(MAXPRICE_PARAM)) {
					try {
						this.prefillMaxPrice = Double.valueOf(criterion.getParamValue()).intValue();
					}
					catch(NumberFormatException ex) {}
				}
				else if(criterion.getParamName().equals(MAXACTIVEDAYS_PARAM)) {
					// Kept whole so its value label can be shown in the input and its parameter
					// value sent with the search.
					this.prefillMaxActiveDaysCriterion = criterion;
				}
				else {
					// any other parameter is kept as a generic attribute
					// for GenericAttributesInputFragment
					genericPrefillCriteria.put(criterion.getParamName(), criterion.getParamValue());  
				}
			}
		}

	}
}
