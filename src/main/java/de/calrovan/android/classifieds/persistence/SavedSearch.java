/*
 * Represents one search as a trimmed label, a set of criteria sorted by parameter name and then
 * value, and an optional sorting option. forCriteria drops criteria whose parameter name is in
 * IGNORED_PARAM_NAMES and collapses duplicates, buildSearchParams turns the search back into
 * request parameters, and isSameSearch compares two searches while ignoring their labels.
 */
package de.calrovan.android.classifieds.persistence;

import android.content.res.Resources;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.IAdvertSearchResult;
import de.calrovan.android.classifieds.model.SearchCriterion;
import de.calrovan.android.classifieds.model.SortingOption;
import de.calrovan.android.classifieds.utils.CollectionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class SavedSearch {

	/**
	 * Resolved from the app resources when the class loads, so the Application context must be
	 * available by then.
	 */
	private static final Set<String> IGNORED_PARAM_NAMES = getResources(R.string.REST_SEARCH_PARAM_WITHIMAGE);

	/** Orders search criteria by parameter name, then by parameter value. */
	private static final Comparator<SearchCriterion> PARAM_NAME_VALUE_COMPARATOR = new Comparator<SearchCriterion>() {

		@Override
		public int compare(SearchCriterion lhs, SearchCriterion rhs) {
			// TreeSet uses this comparator for membership, so two criteria with equal name and
			// value count as one; ("a", "9") sorts before ("b", "1") because names are compared
			// first.
			int comparison = lhs.getParamName().compareTo(rhs.getParamName());
			if (comparison == 0) {
				comparison = lhs.getParamValue().compareTo(rhs.getParamValue());
			}
			return comparison;
		}
	};

	private static Set<String> getResources(int... resIds) {
		Set<String> result = new HashSet<String>();

		Resources resources = Application.getContext().getResources();
		for (int resId : resIds) {
			result.add(resources.getString(resId));
		}

		return result;
	}

	public static SavedSearch forAdvertSearchResult(IAdvertSearchResult result) {
		return SavedSearch.forCriteria(result.getDescription(), result.getSearchCriteria(), result.getCurrentSortingOption());
	}

	public static SavedSearch forCriteria(String label, Collection<SearchCriterion> criteria, SortingOption sorting) {
		SortedSet<SearchCriterion> newCriteria;
		// A null collection gives the set from CollectionUtils.emptySortedSet; an empty collection
		// gives an empty TreeSet.
		if (criteria == null) {
			newCriteria = CollectionUtils.emptySortedSet();
		} else {
			newCriteria = new TreeSet<SearchCriterion>(PARAM_NAME_VALUE_COMPARATOR);
			for (SearchCriterion criterion : criteria) {
				if (!IGNORED_PARAM_NAMES.contains(criterion.getParamName())) {
					// TreeSet.add keeps the first of two criteria with equal name and value and
					// ignores the second.
					newCriteria.add(criterion);
				}
			}
		}
		return new SavedSearch(label, newCriteria, sorting);
	}

	private final String label;
	private final SortedSet<SearchCriterion> criteria;
	private final SortingOption sorting;

	public SavedSearch createRenamed(String newLabel) {
		// The new search shares this search's criteria set rather than copying it.
		return new SavedSearch(newLabel, criteria, sorting);
	}

	/** Initializes a new object with the given criteria and sorting as they are; only the label is trimmed. */
	SavedSearch(String label, SortedSet<SearchCriterion> criteria, SortingOption sorting) {
		// A null label throws a NullPointerException here.
		this.label = label.trim();
		this.criteria = criteria;
		this.sorting = sorting;
	}

	public String getLabel() {
		return label;
	}

	public SortedSet<SearchCriterion> getCriteria() {
		return Collections.unmodifiableSortedSet(criteria);
	}

	public SortingOption getSorting() {
		return sorting;
	}

	public Map<String, String> buildSearchParams() {
		Map<String, String> newSearchParams = new HashMap<String, String>();

		for (SearchCriterion searchCriterion : criteria) {
			String paramName = searchCriterion.getParamName();
			String paramValue = searchCriterion.getParamValue();
			// Criteria sharing a parameter name collapse to one entry; iteration follows sorted
			// order, so the greatest value wins, e.g. values "1" and "2" leave "2".
			newSearchParams.put(paramName, paramValue);
		}

		// Added after the criteria, so the sorting parameter overrides any criterion with the same
		// name.
		if (sorting != null) {
			String sortingParamName = Application.getContext().getResources().getString(R.string.REST_SEARCH_PARAM_SORTING);
			newSearchParams.put(sortingParamName, sorting.getParamValue());
		}

		return newSearchParams;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("SavedSearch [label=").append(label);
		result.append(", criteria=[");
		boolean first = true;
		for (SearchCriterion searchCriterion : criteria) {
			if (first) {
				first = false;
			} else {
				result.append(", ");
			}
			// Prints display labels rather than the parameter names and values used in requests.
			result.append(searchCriterion.getNameLabel());
			result.append(": ");
			result.append(searchCriterion.getValueLabel());
		}
		result.append("], sorting=").append(sorting);
		result.append("]");
		return result.toString();
	}

	/** Determines equality to another SavedSearch object. <em>NOTE</em> this only checks the criteria and sorting, not the label. */
	public boolean isSameSearch(SavedSearch other) {
		boolean same = false;
		// On the TreeSet built by forCriteria, containsAll goes through the comparator, so
		// criteria match by name and value rather than by equals.
		if (criteria.containsAll(other.criteria) && other.criteria.containsAll(criteria)) {
			String thisSorting = null;
			String otherSorting = null;
			if (sorting != null) {
				thisSorting = sorting.getParamValue();
			}
			if (other.sorting != null) {
				otherSorting = other.sorting.getParamValue();
			}
			// Sortings are compared by parameter value; two absent sortings match, while one
			// absent and one present do not.
			if (thisSorting != null && otherSorting != null) {
				same = thisSorting.equals(otherSorting);
			} else {
				same = thisSorting == null && otherSorting == null;
			}
		}

		return same;
	}

	private String findCriterion(String categoryIdParam) {
		String result = null;
		for (SearchCriterion criterion : criteria) {
			// Returns the value of the first match in sorted order, which is the smallest value
			// for that name, or null when no criterion matches.
			if (categoryIdParam.equals(criterion.getParamName())) {
				result = criterion.getParamValue();
				break;
			}
		}
		return result;
	}

	public String getCategoryId() {
		String categoryIdParam = Application.getContext().getString(R.string.REST_SEARCH_PARAM_CATEGORYID);
		return findCriterion(categoryIdParam);
	}

	public String getKeyword() {
		String keywordParam = Application.getContext().getString(R.string.REST_SEARCH_PARAM_KEYWORDS);
		return findCriterion(keywordParam);
	}
}
