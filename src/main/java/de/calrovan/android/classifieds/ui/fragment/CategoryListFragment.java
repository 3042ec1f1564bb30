/*
 * Shows a list of categories in a RecyclerView, with a progress indicator until the first list
 * arrives and an empty text when the list is empty. setCategories touches the views, so it must
 * run while the view exists; a list kept from an earlier view is redrawn in onViewCreated. In
 * leaf-only mode each row has one clickable label. Otherwise rows are split: the label reports a
 * subtree selection and the arrow reports a descend. Every click ends in onCategorySelected, which
 * subclasses override. The inner adapter and holders read mCategories, showFullNames and
 * onlyLeafSelectable directly, so the setters for these notify the adapter.
 */
package de.calrovan.android.classifieds.ui.fragment;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.helpcards.HelpCardAdapter;
import de.calrovan.android.classifieds.helpcards.HelpCardManager;
import de.calrovan.android.classifieds.model.Category;
import de.calrovan.android.classifieds.ui.recyclerview.DividerItemDecoration;
import de.calrovan.android.classifieds.utils.Assert;

import java.util.List;

public class CategoryListFragment extends Fragment {

    /**
     * Selects the row layout and suppresses the help card when true.
     */
    private boolean onlyLeafSelectable;

    /**
     * When true, labels show the full path instead of the plain name.
     */
    private boolean showFullNames;

    private RecyclerView mCategoryListView;

    private TextView mEmptyView;
    private List<Category> mCategories;

    /**
     * The Handler binds to the looper of the thread that constructs the fragment.
     */
    private final Handler mHandler = new Handler();

    /**
     * Posted after view creation and removed in onDestroyView, so it never touches a destroyed
     * list view.
     */
    private final Runnable mRequestFocus = new Runnable() {
        public void run() {
            mCategoryListView.focusableViewAvailable(mCategoryListView);
        }
    };

    private final CategoriesListAdapter adapter = new CategoriesListAdapter();

    private View mProgressContainer;
    private View mListContainer;

    /**
     * true means the list container is visible and false means the progress indicator is.
     * onViewCreated starts it at true so that switching to progress is not skipped as a no-op.
     */
    boolean mListShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain the four ids looked up in onViewCreated.
        return inflater.inflate(R.layout.category_list_content, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCategoryListView = (RecyclerView) view.findViewById(R.id.frag_categoryList_list);
        mEmptyView = (TextView) view.findViewById(R.id.frag_categoryList_empty);
        mProgressContainer = view.findViewById(R.id.frag_categoryList_progress_container);
        mListContainer = view.findViewById(R.id.frag_categoryList_list_container);

        mCategoryListView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        mCategoryListView.addItemDecoration(new DividerItemDecoration(view.getContext(),
                LinearLayoutManager.VERTICAL));
        mCategoryListView.setAdapter(adapter);

        mListShown = true;

        if (mCategories != null) {
            // Merken und auf null setzen, um zu erzwingen, dass setCategories neu zeichnet.
            final List<Category> categories = mCategories;
            // Clearing the field first makes setCategories treat the list as new and rebind it to
            // the fresh views.
            mCategories = null;
            setCategories(categories);

        } else {
            // Keine explizite categories Liste, also gehen wir von einem Warten aus
            // und zeigen den Warte-Indicator.
            if (mProgressContainer != null) {
                // With no list yet, the progress indicator is shown at once without animation.
                setListShown(false, false);
            }
        }

        // Posted instead of called directly, so the focus request runs after the current layout
        // pass.
        mHandler.post(mRequestFocus);
    }


    @Override
    public void onDestroyView() {
        // Drops a pending focus request before the view goes away.
        mHandler.removeCallbacks(mRequestFocus);
        super.onDestroyView();
    }

    /**
     * Hook for subclasses; the default does nothing. The flag is true when a whole subtree is
     * chosen.
     */
    protected void onCategorySelected(Category category, boolean cascade) {
        // Overwrite
    }

    /**
     * Provide the categories for the list view.
     */
    public void setCategories(List<Category> categories) {
        boolean hadCategories = mCategories != null;
        mCategories = categories;
        // Both a null and an empty list count as no categories and show the empty text.
        boolean haveCategories = Assert.isNotEmpty(mCategories);

        mEmptyView.setVisibility(haveCategories ? View.GONE : View.VISIBLE);
        mCategoryListView.setVisibility(haveCategories ? View.VISIBLE : View.GONE);

        adapter.notifyDataSetChanged();

        // Only the first list after the progress indicator swaps it for the list. The swap fades
        // in only when the view is attached to a window. For example, progress shown and no
        // earlier list gives hadCategories false and mListShown false, so the list fades in.
        if (!mListShown && ! hadCategories) {
            setListShown(true, getView().getWindowToken() != null);
        }
    }

    /** Legt fest, ob der der Kategoriename immer in seiner vollen Tiefe - also als Pfad-String -
     *  dargestellt werden soll*/
    public void setShowFullCategoryName(boolean showFullNames) {
        // Rebinds only on a real change, and only when there are rows to redraw.
        if (showFullNames != this.showFullNames) {
            this.showFullNames = showFullNames;
            if (mCategories != null) {
                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
            }
        }
    }

    /** Legt fest, ob wirklich nur blätter ausgewählt werden dürfen - oder auch Teilbäume*/
    public void setOnlyLeafSelectable(boolean onlyLeafSelectable) {
        // Changing the mode alters the row view type and help card visibility, so existing rows
        // are rebound.
        if (onlyLeafSelectable != this.onlyLeafSelectable) {
            this.onlyLeafSelectable = onlyLeafSelectable;
            if (mCategories != null) {
                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
            }
        }
    }

    /**
     * Provide text to show when the list is empty.
     */
    public void setEmptyText(CharSequence text) {
        // This needs the view, because mEmptyView is set in onViewCreated.
        mEmptyView.setText(text);
    }

    public void setEmptyText(int resId) {
        mEmptyView.setText(resId);
    }

    /**
     * Control whether the list is being displayed. You can make it not displayed if you are waiting for the initial
     * data to show in it. During this time an indeterminant progress indicator will be shown instead.
     */
    protected void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    protected void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    /**
     * Returns early when the state is unchanged. Animation needs an attached activity; otherwise
     * any running animation is cleared so the switch is immediate.
     */
    private void setListShown(boolean shown, boolean animate) {
        if (mListShown != shown) {
            mListShown = shown;

            FragmentActivity activity = getActivity();

            if (shown) {
                if (animate && activity != null) {
                    mListContainer
                            .startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
                } else {
                    mListContainer.clearAnimation();
                }
                mProgressContainer.setVisibility(View.GONE);
                mListContainer.setVisibility(View.VISIBLE);
            } else {
                if (animate && activity != null) {
                    mListContainer
                            .startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
                } else {
                    mListContainer.clearAnimation();
                }
                mProgressContainer.setVisibility(View.VISIBLE);
                mListContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Supplies rows through the *Internal methods and is built with the split-item help card.
     */
    class CategoriesListAdapter extends HelpCardAdapter<AbstractCategoryViewHolder> {

        CategoriesListAdapter() {
            super(HelpCardManager.HelpCard.CATEGORY_LIST_SPLIT_ITEM);
        }

        @Override
        protected boolean shouldShowHelpCard() {
            // The help card about split rows appears only when rows are split.
            return !onlyLeafSelectable && super.shouldShowHelpCard() ;
        }

        @Override
        public AbstractCategoryViewHolder onCreateViewHolderInternal(ViewGroup parent, int viewType) {
            // View types are layout ids, so one value both names the row kind and selects the
            // layout to inflate. Any other value throws.
            switch (viewType) {
                case R.layout.category_list_item:
                    View leaf = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_list_item, parent, false);
                    return new CategoryViewHolder(leaf);
                case R.layout.category_list_item_split:
                    View split = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_list_item_split, parent, false);
                    return new SplitCategoryViewHolder(split);
            }
            throw new IllegalStateException("Unknown view type");
        }

        @Override
        public void onBindViewHolderInternal(AbstractCategoryViewHolder holder, int position) {

            // position indexes mCategories directly.
            final Category c = mCategories.get(position);
            holder.setCategory(c);

        }

        @Override
        public int getItemViewTypeInternal(int position) {
            // Every row gets the same type, decided only by the mode.
            return onlyLeafSelectable ? R.layout.category_list_item : R.layout.category_list_item_split;
        }

        @Override
        public int getItemCountInternal() {
            // With no list yet, the count is zero.
            return mCategories == null ? 0 : mCategories.size();
        }

    }

    /**
     * A row with two targets: the label reports true (whole subtree) and the arrow reports false.
     */
    class SplitCategoryViewHolder extends AbstractCategoryViewHolder {

        private final TextView label;
        private final View arrow;

        protected SplitCategoryViewHolder(View itemView) {
            super(itemView);

            label = (TextView) itemView
                    .findViewById(R.id.categoryListItem_label);
            arrow = itemView.findViewById(R.id.categoryListItem_arrow);

            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchCategorySelected(true);
                }
            });
            arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchCategorySelected(false);
                }
            });
        }

        @Override
        protected final void setCategory(Category category) {
            super.setCategory(category);
            // A null icon leaves no left drawable.
            label.setCompoundDrawablesWithIntrinsicBounds(category.getIcon(), null, null, null);
            // Leaves have no children to open, so their arrow is hidden.
            arrow.setVisibility(category.isLeaf() ? View.GONE : View.VISIBLE);
            label.setText(getCategoryLabel(category));
        }

    }

    /**
     * A single-label row. The arrow is the right compound drawable from the layout, taken once at
     * index 2 (left, top, right, bottom) and left out for leaves.
     */
    class CategoryViewHolder extends AbstractCategoryViewHolder {

        private final TextView label;
        private final Drawable arrowIcon;

        protected CategoryViewHolder(View itemView) {
            super(itemView);

            label = (TextView) itemView
                    .findViewById(R.id.categoryListItem_label);
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchCategorySelected();
                }
            });
            arrowIcon = label.getCompoundDrawables()[2];
        }

        @Override
        protected final void setCategory(Category category) {
            super.setCategory(category);
            Drawable arrow = category.isLeaf() ? null : arrowIcon;
            Drawable icon = category.getIcon();
            if (icon != null) {
                // setCompoundDrawables draws nothing unless bounds are set, unlike the
                // intrinsic-bounds variant used in the split holder.
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            }
            label.setCompoundDrawables(icon, null, arrow, null);
            label.setText(getCategoryLabel(category));
        }

    }

    /**
     * Keeps the bound category so click listeners created once per holder report the current row.
     */
    abstract class AbstractCategoryViewHolder extends RecyclerView.ViewHolder {

        private Category category;

        protected AbstractCategoryViewHolder(View itemView) {
            super(itemView);
        }

        protected final void dispatchCategorySelected(boolean treeSelected) {
            onCategorySelected(category, treeSelected);
        }

        protected final void dispatchCategorySelected() {
            // The flag is the category's leaf state, so a leaf reports true and an inner node
            // reports false.
            onCategorySelected(category, category.isLeaf());
        }

        protected void setCategory(Category category) {
            this.category = category;
        }

        /**
         * Root categories are bolded across the whole label text.
         */
        protected final CharSequence getCategoryLabel(Category category) {
            String label = showFullNames ? category.getFullName(" » ")
                    : category.getName();
            CharSequence s;
            if (category.isRoot()) {
                SpannableStringBuilder ssb = new SpannableStringBuilder(label);
                ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, ssb.length(), Spanned.SPAN_MARK_MARK);
                s = ssb;
            } else {
                s = label;
            }
            return s;
        }

    }

}
