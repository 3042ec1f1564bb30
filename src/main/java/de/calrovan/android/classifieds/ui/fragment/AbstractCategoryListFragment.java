package de.calrovan.android.classifieds.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import de.calrovan.android.classifieds.model.Category;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener;

import java.io.Serializable;

/**
 * The host activity must implement OnCategorySelectedListener. Subclasses supply the Options,
 * which are applied once the list view exists.
 */
public abstract class AbstractCategoryListFragment extends CategoryListFragment implements OnLoadingStateChangeListener {
    /**
     * Contains the configuration of the fragment
     */
    public static class Options implements Serializable {

        /**
         * Suffix for the bundle key. For the base class the key is
         * "de.calrovan.android.classifieds.ui.fragment.AbstractCategoryListFragment$Options.BUNDLE_KEY".
         */
        protected static final String BUNDLE_KEY = ".BUNDLE_KEY";
        private static final long serialVersionUID = 826498586263464182L;
        boolean showFullName;
        boolean onlyLeafSelectable;

        /**
         * The key is per concrete Options class, so different subclasses can share one bundle
         * without overwriting each other.
         */
        protected static <T extends Options> String getBundleKey(Class<T> optionsClass) {
            return optionsClass.getName() + BUNDLE_KEY;
        }

        @SuppressWarnings("unchecked")
        protected static <T extends Options> T fromBundle(Class<T> optionsClass, Bundle bundle) {
            // Returns null when nothing is stored under the key. The cast is unchecked, so a wrong
            // type fails only where the result is used.
            return (T) bundle.getSerializable(getBundleKey(optionsClass));
        }

        protected Bundle toBundle() {
            Bundle bundle = new Bundle();
            // The key comes from the runtime class, so fromBundle must be called with that same
            // subclass or it finds nothing.
            bundle.putSerializable(getBundleKey(getClass()), this);
            return bundle;
        }

        /**
         * sets whether the full category name (e.g. "Hifi-Geräte, Musik & Filme") should be showed in the list
         * implementations of this fragment.
         */
        public Options setShowFullName(boolean showFullName) {
            this.showFullName = showFullName;
            return this;
        }

        public boolean isShowFullName() {
            return showFullName;
        }

        /**
         * indicates whether only the "lowest" level categories can be selected or also those "in-between".
         *
         * @param onlyLeafSelectable defaults to false. If set to true, only the leaf-categories are selectable.
         */
        public Options setOnlyLeafSelectable(boolean onlyLeafSelectable) {
            this.onlyLeafSelectable = onlyLeafSelectable;

            return this;
        }

        public boolean isOnlyLeafSelectable() {
            return onlyLeafSelectable;
        }
    }

    /**
     * Callback interface that a Activity should implement to receive the selected category.
     */
    public interface OnCategorySelectedListener {
        /**
         * @param isProbablyLeafCategory true only if there are definitely no more sub categories.
         */
        public void onCategorySelected(Fragment fragment, Category category, boolean isProbablyLeafCategory);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time. The cast in onCategorySelected relies on this check.
        if (!(activity instanceof OnCategorySelectedListener)) {
            throw new IllegalStateException(getClass().getSimpleName() + " must be attached to a Activity implementing "
                    + OnCategorySelectedListener.class.getSimpleName() + ".");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getOptions() must not return null at this point.
        Options options = getOptions();
        setShowFullCategoryName(options.isShowFullName());
        setOnlyLeafSelectable(options.isOnlyLeafSelectable());
    }

    @Override
    protected void onCategorySelected(Category category, boolean isTerminal) {
        ((OnCategorySelectedListener) getActivity()).onCategorySelected(this, category, isTerminal);
    }

    @Override
    public void onLoadingStateChanged(LoadingState loadingState) {
        // Only SUCCESS shows the list, with animation. Every other state hides it without
        // animation.
        if (loadingState == LoadingState.SUCCESS) {
            setListShown(true);
        } else {
            setListShownNoAnimation(false);
        }
    }

    protected abstract Options getOptions();
}
