/*
 * Shows one level of the category tree: the root categories when no category is set in the
 * options, otherwise the children of that category. The categories are fetched from the web
 * service in onStart and handed to the inherited list through setCategories. setOptions keeps the
 * options on the instance and also writes them into the fragment arguments, and onCreate rebuilds
 * them from those arguments, so a fragment recreated through the no-argument constructor gets the
 * same settings. onCreateView wraps the inherited list in a layout with an optional breadcrumb
 * line and, when subtrees may be chosen, a button that reports the current category to the hosting
 * activity.
 */
package de.calrovan.android.classifieds.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.Category;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.GetRootCategoriesRequest;
import de.calrovan.android.classifieds.webservice.GetSubCategoriesRequest;
import de.calrovan.android.classifieds.webservice.MarktWebserviceRequest;

import java.util.ArrayList;

/**
 * Ein Fragment zum Lesen der Kategorien
 */
public final class BrowseCategoryListFragment extends AbstractCategoryListFragment {

    private BrowseCategoryListFragment.Options options;

    /**
     * Goes through setOptions so the options also land in the arguments and survive recreation.
     */
    public BrowseCategoryListFragment(BrowseCategoryListFragment.Options options) {
        setOptions(options);
    }

    // Default-Konstruktor für Android-Framework-Recreation
    public BrowseCategoryListFragment() {
        // The options stay null here until onCreate restores them from the arguments, so
        // getOptions must not be used earlier on an instance built this way.
        super();
        // Keine Optionen hier direkt setzen! Das macht onCreate()
    }

    protected void setOptions(BrowseCategoryListFragment.Options options) {
        // Die Optionen müssen in die Arguments (zum Serialisieren) und direkt auf der Instanz (zur Verwendung) gespeichert werden
        this.options = options;
        // options must not be null, because toBundle is called on it directly.
        super.setArguments(options.toBundle());
    }

    @Override
    public BrowseCategoryListFragment.Options getOptions() {
        return options;
    }

    /**
     * This runs on every creation, including after the options constructor, and then replaces the
     * instance options with the copy rebuilt from the arguments, so a live fragment and a
     * recreated one read the same values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialisiere die Optionen, ggf. aus dem Bundle (für Android-Framework-Recreation)
        this.options = Options.fromBundle(Options.class, getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching, because root is returned and the framework
        // attaches it.
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.browse_categories, container, false);

        // Kategorie-Liste hinzufügen
        final View listContent = super.onCreateView(inflater, root, savedInstanceState);
        // The inherited list view is created with root as its parent for layout params, then
        // appended as the last child of root.
        root.addView(listContent);

        final BrowseCategoryListFragment.Options options = getOptions();

        final TextView breadcrumbs = (TextView) root.findViewById(R.id.browseCategories_breadcrumbs);
        // The breadcrumb line appears only when it is enabled and a named category is set, and it
        // ends in a trailing separator. For example, a full name "Autos » Teile" is shown as
        // "Autos » Teile » ".
        if (options.showBreadcrumbs && options.category != null && !Assert.isEmpty(options.category.getName())) {
            breadcrumbs.setText(options.category.getFullName(" » ") + " » ");
        } else {
            breadcrumbs.setVisibility(View.GONE);
        }

        // The label depends on the category. A null category (root level) gives "search in all
        // categories". A category with an empty name gives "all subcategories". Otherwise the
        // category name is filled into the template.
        if (!options.onlyLeafSelectable) {
            final Button allButton = (Button) root.findViewById(R.id.browseCategories_button_generalPurpose);
            allButton.setVisibility(View.VISIBLE);
            if (options.category == null) {
                allButton.setText(R.string.browseCategories_buttonLabel_searchInAllCategories);
            } else {
                if (Assert.isEmpty(options.category.getName())) {
                    allButton.setText(R.string.browseCategories_buttonLabel_searchInAllSubCategories);
                } else {
                    // expandTemplate replaces the ^1 placeholder in the resource text with the
                    // category name.
                    allButton.setText(TextUtils.expandTemplate(getResources().getText(R.string.browseCategories_buttonLabel_searchInThisCategory), options.category.getName()));
                }
            }
            // The hosting activity must implement OnCategorySelectedListener, or the cast throws.
            // The flag passed is true, and the category is null at root level.
            allButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((OnCategorySelectedListener) getActivity()).onCategorySelected(BrowseCategoryListFragment.this, options.category, true);
                }
            });
        }

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Loading is started on every onStart, so returning to the fragment requests the list
        // again.
        loadCategories();
    }

    private void loadCategories() {
        final BrowseCategoryListFragment.Options options = getOptions();

        final boolean showAdvertCount = !options.isHideAdvertCount();
        final boolean forAdvertCreation = options.forAdvertCreation;
        final MarktWebserviceRequest<ArrayList<Category>> getCategoriesRequest;
        // The request is chosen by the category: no category asks for the roots, otherwise the
        // children of its id.
        if (options.category == null) {
            getCategoriesRequest = new GetRootCategoriesRequest(forAdvertCreation, showAdvertCount);
        } else {
            getCategoriesRequest = new GetSubCategoriesRequest(options.category.getCategoryId(), forAdvertCreation, showAdvertCount);
        }
        // The result handler is bound to the activity, and on success it passes the list to
        // setCategories, which needs the view to exist.
        getCategoriesRequest.submit(new DefaultRequestResultHandler<ArrayList<Category>>(getActivity()) {
            @Override
            public void handleResult(ArrayList<Category> categories) {
                BrowseCategoryListFragment.this.setCategories(categories);
            }
        }, this);
    }

    /**
     * The setters return this so calls can be chained. The fields are package-private and read
     * directly by the enclosing fragment.
     */
    public static class Options extends AbstractCategoryListFragment.Options {
        private static final long serialVersionUID = 9074935512907048094L;

        /**
         * A null category means the root level. A category with an empty name changes only the
         * button wording.
         */
        Category category;
        boolean showBreadcrumbs;
        boolean isHideAdvertCount;
        boolean forAdvertCreation;

        /** @see Options#category */
        public BrowseCategoryListFragment.Options setCategory(Category category) {
            this.category = category;
            return this;
        }

        /** @see Options#category */
        protected Category getCategory() {
            return category;
        }

        /** Ob die Kategorie-Pfad-Leiste angezeigt werden soll*/
        public Options setShowBreadcrumbs(boolean showBreadcrumbs) {
            this.showBreadcrumbs = showBreadcrumbs;
            return this;
        }

        /** Ob die Kategorie-Pfad-Leiste angezeigt wird */
        public boolean isShowBreadcrumbs() {
            return showBreadcrumbs;
        }

        /** Ob die Kategorien für Anzeigenerstellung ausgewählt werden sollen */
        public Options setForAdvertCreation(boolean forAdvertCreation) {
            this.forAdvertCreation = forAdvertCreation;
            return this;
        }

        /** Ob die Kategorien für Anzeigenerstellung ausgewählt werden sollen */
        public boolean isForAdvertCreation() {
            return forAdvertCreation;
        }

        /** Ob die Anzahl der Anzeigen pro Kategorie ausgeblendet werden soll */
        public Options setHideAdvertCount(boolean isHideAdvertCount) {
            this.isHideAdvertCount = isHideAdvertCount;
            return this;
        }

        /** Ob die Anzahl der Anzeigen pro Kategorie ausgeblendet werden soll */
        public boolean isHideAdvertCount() {
            return isHideAdvertCount;
        }
    }
}
