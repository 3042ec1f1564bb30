/*
 * Holds one selected category, shows its full path in a clearable input, and chooses it by
 * starting BrowseCategoriesActivity for a result. The result comes back in onActivityResult as the
 * IntentExtras object under the same extra key used at launch. Picking, clearing and restoring all
 * pass through setCategory, which updates the text and notifies the listener only when the value
 * really changes. Subclasses change the browse settings by overriding createBrowseCategoryExtras.
 */
package de.calrovan.android.classifieds.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.calrovan.android.classifieds.model.Category;
import de.calrovan.android.classifieds.ui.BrowseCategoriesActivity;
import de.calrovan.android.classifieds.ui.widget.ClearableEditText;
import de.calrovan.android.classifieds.utils.Assert;

/**
 * Ein Fragment zum Auswählen einer Kategorie
 */
public class CategoryInputFragment extends AbstractActivityLaunchingInputFragment {

    /**
     * The key is prefixed with the class name so it does not collide with other entries in the
     * shared state bundle.
     */
    private static final String INSTANCE_STATE_CATEGORY = CategoryInputFragment.class.getName() + ".STATE_CATEGORY";

    private static final int REQUEST_CODE_CATEGORY = 1;

    private Category category;

    private OnCategoryChangeListener mOnCategoryChangeListener;

    /**
     * Legt die Kategorie fest. Die Kategorie wird im EditText angezeigt
     */
    public void setCategory(Category category) {
        // Ausschließen von doppelten Callbacks zu demselben Wert
        if (!Assert.isEqual(this.category, category)) {
            this.category = category;

            // The text is updated before the listener runs, so the listener sees the input already
            // showing the new value.
            updateText(category);

            // Callback triggern
            if (mOnCategoryChangeListener != null) {
                mOnCategoryChangeListener.onCategoryChange(category);
            }
        }
    }

    private void updateText(Category category) {
        final ClearableEditText input = getInput();
        // Before the input view exists, only the field is changed and no text is set.
        if (input != null) {
            if (category == null) {
                input.setText(null);
            } else {
                String text = category.getFullName(" » ");
                input.setText(text);
                // The cursor is placed at the end of the path so the deepest category name stays
                // in view.
                input.setSelection(text.length());
            }
        }
    }

    public Category getCategory() {
        return category;
    }

    @Override
    protected final void launchSelectionActivity() {
        final Intent intent = new Intent(getActivity(), BrowseCategoriesActivity.class);
        // This key must match the one read back in onActivityResult.
        intent.putExtra("BrowseCategoriesActivity_IntentExtras", createBrowseCategoryExtras());
        startActivityForResult(intent, REQUEST_CODE_CATEGORY);
    }

    protected BrowseCategoriesActivity.IntentExtras createBrowseCategoryExtras(){
        // By default the browser returns a result and hides advert counts.
        return new BrowseCategoriesActivity.IntentExtras().setForResult(true).setHideAdvertCount(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ergebnis der Kategorieauswahl
        if ((requestCode == REQUEST_CODE_CATEGORY) && (resultCode == Activity.RESULT_OK)) {

            // The activity returns the same IntentExtras type, now carrying the chosen category.
            BrowseCategoriesActivity.IntentExtras intentExtras = (BrowseCategoriesActivity.IntentExtras) data
                    .getSerializableExtra("BrowseCategoriesActivity_IntentExtras");
            if (intentExtras != null) {
                Category category = intentExtras.getCategoryResult();
                setCategory(category);
            }

        } else {
            // Other request codes, and cancelled category picks, go to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onClearText() {
        // Clearing the text resets the category to null and notifies the listener.
        setCategory(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The category is stored as a Serializable under the class-specific key.
        outState.putSerializable(INSTANCE_STATE_CATEGORY, category);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        final Category category = (Category) savedInstanceState.getSerializable(INSTANCE_STATE_CATEGORY);
        // Restoring goes through setCategory, so the text is redrawn and the listener fires if the
        // value differs.
        setCategory(category);
    }

    public void setOnCategoryChangeListener(OnCategoryChangeListener onCategoryChangeListener) {
        mOnCategoryChangeListener = onCategoryChangeListener;
    }

    /**
     * Receives the new category, which is null after clearing.
     */
    public interface OnCategoryChangeListener {
        void onCategoryChange(Category category);
    }
}
