/*
 * Shows category suggestions fetched by a web request built from an advert subject and body.
 * Options travel through the fragment arguments. onAttach reads them back and refuses to attach
 * when the subject or body is missing or empty. Every onStart submits a new request, whose result
 * replaces the list through setCategories.
 */
package de.calrovan.android.classifieds.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.Category;
import de.calrovan.android.classifieds.model.SubjectAndBody;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.GetSuggestedCategoriesRequest;
import de.calrovan.android.classifieds.webservice.MarktWebserviceRequest;

import java.util.List;

public class SuggestedCategoryListFragment extends AbstractCategoryListFragment {

	private Options options;

	public SuggestedCategoryListFragment(Options options) {
		this();
		this.options = options;
		// Options are stored as arguments, so a fragment recreated through the no-argument
		// constructor gets them back in onAttach.
		setArguments(options.toBundle());
	}

	public SuggestedCategoryListFragment() {
		super();
	}

	@Override
	public Options getOptions() {
		return options;
	}

	@Override
	public void onAttach(Activity activity) {
		// Options are read before super.onAttach. A missing or empty subject or body throws
		// IllegalStateException, so the attach never completes.
		options = Options.fromBundle(Options.class, getArguments());

		if (options.suggestCategoriesFor == null
				|| Assert.isEmpty(options.suggestCategoriesFor.getSubject())
				|| Assert.isEmpty(options.suggestCategoriesFor.getBody())) {
			throw new IllegalStateException(getClass().getSimpleName()
					+ " was attached without having non-empty subject and body set.");
		}

		super.onAttach(activity);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setEmptyText(R.string.browseCategories_emptySuggestions);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The request is sent on each start, so returning to the fragment fetches the suggestions
		// again.
		loadCategories();
	}

	private void loadCategories() {
		SubjectAndBody subjectAndBody = options.suggestCategoriesFor;
		MarktWebserviceRequest<List<Category>> request = new GetSuggestedCategoriesRequest(subjectAndBody.getSubject(), subjectAndBody.getBody(), 10, options.forAdvertCreation, options.onlyLeafSelectable);
		// The handler is bound to the current activity; only the result callback is overridden,
		// and it hands the list to setCategories.
		request.submit(new DefaultRequestResultHandler<List<Category>>(
						getActivity()) {
					@Override
					public void handleResult(List<Category> categories) {
						SuggestedCategoryListFragment.this.setCategories(categories);
					}
				}, this);
	}

	public static class Options extends AbstractCategoryListFragment.Options {
		private static final long serialVersionUID = 1429617418624212711L;

		SubjectAndBody suggestCategoriesFor;
		boolean forAdvertCreation;

		public SubjectAndBody getSuggestFor() {
			return suggestCategoriesFor;
		}

		public Options setSuggestFor(SubjectAndBody suggestFor) {
			this.suggestCategoriesFor = suggestFor;
			return this;
		}

		public Options setForAdvertCreation(boolean forAdvertCreation) {
			this.forAdvertCreation = forAdvertCreation;
			return this;
		}

		public boolean isForAdvertCreation() {
			return forAdvertCreation;
		}
	}
}
