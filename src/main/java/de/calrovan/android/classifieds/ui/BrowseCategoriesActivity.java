package de.calrovan.android.classifieds.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.Category;
import de.calrovan.android.classifieds.model.SubjectAndBody;
import de.calrovan.android.classifieds.ui.fragment.AbstractCategoryListFragment;
import de.calrovan.android.classifieds.ui.fragment.BrowseCategoryListFragment;
import de.calrovan.android.classifieds.ui.fragment.SuggestedCategoryListFragment;
import de.calrovan.android.classifieds.ui.fragment.TextFragment;

import java.io.Serializable;

/**
 * Present an activity where the user can select a category to browse to either to its sub categories or to the results list.
 * 
 * @see IntentExtras
 * 
 */
public class BrowseCategoriesActivity extends TabMarktActivity implements AbstractCategoryListFragment.OnCategorySelectedListener
  {
    /**
     * Key for the serialized IntentExtras, both in the start intent and in the result intent
     * returned to the caller.
     */
    public static final String INTENT_EXTRAS = "BrowseCategoriesActivity_IntentExtras";

    /**
     * Create a new activity with the up icon enabled.
     * 
     */
    public BrowseCategoriesActivity()
      {
        // Set in the constructor so the up icon is enabled before any lifecycle callback runs.
        setUpIconEnabled(true);
      }

    /**
     * If an icon was {@link IntentExtras#setIcon(int) passed} in the intents extras set that as the action bar icon.
     * 
     */
    @Override
    public void onContentSet(Bundle savedInstanceState)
      {
        super.onContentSet(savedInstanceState);
        // Null unless setIcon was called; the shared EMPTY extras never carry an icon.
        Integer iconId = getIntentExtras().iconResId;
        if(iconId != null)
          {
            getSupportActionBar().setIcon(iconId);
          }
      }

    /**
     * Add up to two tabs: 1) if an {@link IntentExtras#suggestCategoriesFor subject / body} is supplied, a "suggest categories" tab with suggestions to
     * select from, or with a warning if subject or body are empty, 2) a "select manually" tab with a list of categories to browse.
     * 
     */
    @Override
    protected void prepareTabs(Tabs tabs, Bundle savedInstanceState)
      {
        setActivityTitle(R.string.browseCategories_title);
        final IntentExtras intentExtras = getIntentExtras();
        final SubjectAndBody subjectAndBody = intentExtras.suggestCategoriesFor;
        // The suggestions tab starts selected only when subject and body are both filled and no
        // category is given; nested browse activities always carry a category, so they open on the
        // manual tab.
        final boolean startWithSuggested = subjectAndBody != null && !subjectAndBody.isAnyEmpty() && intentExtras.category == null;
        // The third argument is the negation of the suggested tab's flag, so exactly one of the
        // two tabs gets true.
        final Tab tabManual = new Tab(getString(R.string.browseCategories_tabLabel_selectManually), -1, !startWithSuggested) {
          @Override
          public Fragment createFragment()
            {
              final BrowseCategoryListFragment.Options options = new BrowseCategoryListFragment.Options()
                     .setCategory(intentExtras.category)
                     .setForAdvertCreation(intentExtras.forAdvertCreation)
                     .setHideAdvertCount(intentExtras.isHideAdvertCount)
                     .setShowBreadcrumbs(intentExtras.showBreadcrumbs);
              options.setOnlyLeafSelectable(intentExtras.onlyLeafSelectable)
                      .setShowFullName(false);
              return new BrowseCategoryListFragment(options);
            };
        };
        // When suggestions apply, the suggestions tab is added before the manual tab.
        if(subjectAndBody != null)
          {
            Tab tabSuggested = new Tab(getString(R.string.browseCategories_tabLabel_suggestCategories), -1, startWithSuggested) {
              @Override
              public Fragment createFragment()
                {
                  Fragment fragment;
                  // Empty subject or body shows a warning text in place of a suggestion list,
                  // although the tab is still shown.
                  if(subjectAndBody.isAnyEmpty())
                    {
                      fragment = new TextFragment(R.string.suggestCategories_warningMessage_missingSubjectBody);
                    }
                  else
                    {
                      final SuggestedCategoryListFragment.Options options = new SuggestedCategoryListFragment.Options()
                              .setSuggestFor(subjectAndBody)
                              .setForAdvertCreation(intentExtras.forAdvertCreation);
                      options.setOnlyLeafSelectable(intentExtras.onlyLeafSelectable).setShowFullName(true);
                      fragment = new SuggestedCategoryListFragment(options);
                    }
                  return fragment;
                };
            };
            tabs.addTab(tabSuggested);
            tabs.addTab(tabManual);
          }
        else
          {
            tabs.addTab(tabManual);
          }
      };

    /**
     * Called from categories lists.
     * 
     */
    @Override
    public void onCategorySelected(Fragment source, Category category, boolean terminal)
      {
        onCategoryAction(category, terminal);
      }

    /**
     * Behaviour:
     * <ul>
     * <li>
     * <b>browse categories</b>: if the selection is not terminal and the category is not a leaf, browse to its sub categories.</li>
     * <li>
     * <b>forResult</b>: otherwise finish with result, if the activity was started for a result.</li>
     * <li>
     * <b>start advert search</b>: otherwise start an {@link AdvertSearchResultsActivity} for the selected category.</li>
     * </ul>
     * 
     * @param category
     *          The selected category.
     * @param terminal
     *          True if the selection should not browse further into sub categories.
     * @see IntentExtras#isForResult
     */
    private final void onCategoryAction(Category category, boolean terminal)
      {
        onCategoryAction(category, terminal, getIntentExtras());
      }

    private final void onCategoryAction(Category category, boolean terminal, IntentExtras intentExtras)
      {
        // A terminal selection or a leaf category ends browsing; anything else opens a nested
        // activity for its sub categories.
        if(terminal || category.isLeaf())
          {
            if(intentExtras.isForResult)
              {
                finishWithResult(category, intentExtras);
              }
            else
              {
                activateResultsList(category, intentExtras);
              }
          }
        else
          {
            browseToCategory(category, intentExtras);
          }
      }

    private final void browseToCategory(Category category, IntentExtras intentExtras)
      {
        Intent intent = new Intent(getApplicationContext(), BrowseCategoriesActivity.class);
        // Paired with overridePendingTransition(0, 0) in onBackPressed, so browsing down and back
        // up looks like one screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Cloned so this activity's own extras keep their category. The copy keeps isForResult, so
        // every nested level also reports back to its parent.
        intentExtras = intentExtras.clone().setCategory(category);
        intent.putExtra(INTENT_EXTRAS, intentExtras);
        if(intentExtras.isForResult)
          {
            // The request code is not checked in onActivityResultInternal; any result with a
            // category result is forwarded.
            startActivityForResult(intent, 1);
          }
        else
          {
            startActivity(intent);
          }
      }

    private final void activateResultsList(Category category, IntentExtras intentExtras)
      {
        Intent intent = new Intent(getApplicationContext(), AdvertSearchResultsActivity.class);
        final AdvertSearchResultsActivity.IntentExtras batchExtras = AdvertSearchResultsActivity.IntentExtras.forSearchWithPersistentParams()
                                                                                                             .setCategory(category);
        intent.putExtra("AdvertSearchResultsActivity_IntentExtras", batchExtras);
        startActivity(intent);
      }

    private final void finishWithResult(Category category, IntentExtras intentExtras)
      {
        // The launching intent is reused, so the caller gets its original extras back with
        // categoryResult added.
        Intent intent = getIntent();
        intent.putExtra(INTENT_EXTRAS, intentExtras.setCategoryResult(category));
        setResult(RESULT_OK, intent);
        finish();
      }

    @Override
    protected final boolean onActivityResultInternal(final int requestCode, final int resultCode, Intent data)
      {
        // Returns true only when a nested browse level finished with a category. This level then
        // forwards the same data and result code and finishes, so the whole chain of browse
        // activities closes back to the original caller.
        boolean handled = false;
        if(data != null)
          {
            final IntentExtras myIntentExtras = getIntentExtras();
            if(myIntentExtras.isForResult)
              {
                final IntentExtras incomingIntentExtras = getIntentExtras(data);
                // A nested level left with back sets no result, so data is null or has no category
                // result; this level then stays open.
                if(incomingIntentExtras.categoryResult != null)
                  {
                    setResult(resultCode, data);
                    finish();
                    handled = true;
                  }
              }
          }
        return handled;
      }

    /**
     * On back press the transition animation is suppressed.
     * 
     */
    @Override
    public void onBackPressed()
      {
        super.onBackPressed();
        // Must follow super.onBackPressed, which finishes the activity, so that the exit animation
        // is suppressed.
        overridePendingTransition(0, 0);
      }

    private final IntentExtras getIntentExtras()
      {
        return getIntentExtras(getIntent());
      }

    /**
     * Never returns null; a missing bundle or a missing entry both yield the shared EMPTY
     * instance.
     */
    private final IntentExtras getIntentExtras(Intent intent)
      {
        IntentExtras intentExtras;
        final Bundle extras = intent.getExtras();
        if(extras == null)
          {
            intentExtras = IntentExtras.EMPTY;
          }
        else
          {
            // Throws ClassCastException if the key holds a Serializable of another type.
            intentExtras = (IntentExtras) extras.getSerializable(INTENT_EXTRAS);
            if(intentExtras == null)
              {
                intentExtras = IntentExtras.EMPTY;
              }
          }
        return intentExtras;
      }

    @SuppressWarnings("boxing")
    public static final class IntentExtras implements Serializable, Cloneable
      {
        /*
         * CAUTION: do NOT add non serializable fields to this object. Fields must either be a primitive type, instance
         * of Serializable.
         */

        /**
         * SUID
         */
        private static final long serialVersionUID = 7472576843105412540L;

        /**
         * Shared default with every field at its initial value; showBreadcrumbs is true, all other
         * flags are false.
         */
        private static final IntentExtras EMPTY = new IntentExtras();

        /**
         * A category to browse to.
         * 
         */
        private Category category;

        /**
         * The category result if {@link #isForResult set}.
         * 
         */
        private Category categoryResult;

        /**
         * If set, the activity selects categories for advert creation.
         * 
         */
        private boolean forAdvertCreation;

        /**
         * Resources id for the icon to be presented.
         * 
         */
        private Integer iconResId;

        /**
         * If set, the activity will finish with the selected category set as
         * {@link #setCategoryResult(Category) category result}.
         * 
         */
        private boolean isForResult;

        /**
         * If set, hides the advert count.
         * 
         */
        private boolean isHideAdvertCount;

        /**
         * Suggest categories for this subject and body.
         * 
         */
        private SubjectAndBody suggestCategoriesFor;

        /**
         * Defaults to true, unlike every other flag here.
         */
        private boolean showBreadcrumbs = true;

        private boolean onlyLeafSelectable;

        /**
         * @return this
         * @see #iconResId
         */
        public final IntentExtras setIcon(int resId)
          {
            // Autoboxed into the nullable Integer, which is why boxing warnings are suppressed for
            // the class.
            iconResId = resId;
            return this;
          }

        /**
         * @return this
         * @see #category
         */
        public final IntentExtras setCategory(Category category)
          {
            this.category = category;
            return this;
          }

        /**
         * @return this
         * @see #categoryResult
         */
        private final IntentExtras setCategoryResult(Category category)
          {
            // Private: only finishWithResult sets the result.
            categoryResult = category;
            return this;
          }

        /**
         * @return this
         * @see #isForResult
         */
        public final IntentExtras setForResult(boolean forResult)
          {
            isForResult = forResult;
            return this;
          }

        /**
         * Retrieve the category result.
         * 
         * @return The category result.
         */
        public final Category getCategoryResult()
          {
            return categoryResult;
          }

        /**
         * @param value
         *          hideAdvertCount Whether to hide the advert count.
         * @return this
         */
        public final IntentExtras setHideAdvertCount(boolean value)
          {
            isHideAdvertCount = value;
            return this;
          }

        /**
         * @param value
         *          onlyLeafCategoriesSelectable
         * @return this
         */
        public final IntentExtras setOnlyLeafCategoriesSelectable(boolean value)
          {
            onlyLeafSelectable = value;
            return this;
          }

        /**
         * @return this
         * @see #forAdvertCreation
         */
        public final IntentExtras setForAdvertCreation(boolean forAdvertCreation)
          {
            this.forAdvertCreation = forAdvertCreation;
            return this;
          }

        /**
         * @param suggestCategoriesFor
         *          subjectAndBody
         * @return this
         */
        public final IntentExtras setSuggestCategoriesFor(SubjectAndBody suggestCategoriesFor)
          {
            this.suggestCategoriesFor = suggestCategoriesFor;
            return this;
          }

        /**
         * @param showBreadcrumbs
         *          showBreadcrumbs
         * @return this
         */
        public final IntentExtras setShowBreadcrumbs(boolean showBreadcrumbs)
          {
            this.showBreadcrumbs = showBreadcrumbs;
            return this;
          }

        @Override
        protected IntentExtras clone()
          {
            try
              {
                // Shallow copy: Category and SubjectAndBody references are shared between the
                // original and the clone.
                return (IntentExtras) super.clone();
              }
            catch (CloneNotSupportedException e)
              {
                // Unreachable, because the class implements Cloneable.
                throw new AssertionError();
              }
          }
      }
  }
