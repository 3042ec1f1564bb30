/*
 * Category input for advert creation. It opens the browser at the root, lets only leaf categories
 * be chosen, and passes the advert's subject and body so the browser can suggest categories.
 */
package de.calrovan.android.classifieds.ui.fragment;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.SubjectAndBody;
import de.calrovan.android.classifieds.ui.BrowseCategoriesActivity;

public class CreateAdvertCategoryInputFragment extends CategoryInputFragment {

    private SubjectAndBodySource mSubjectAndBodySource;

    @Override
    protected BrowseCategoriesActivity.IntentExtras createBrowseCategoryExtras(){
        BrowseCategoriesActivity.IntentExtras extras = new BrowseCategoriesActivity.IntentExtras();
        extras.setIcon(R.drawable.icon_createadvert_color);
        // A null category starts browsing at the root level.
        extras.setCategory(null);
        extras.setForResult(true);
        extras.setHideAdvertCount(true);
        extras.setOnlyLeafCategoriesSelectable(true);
        extras.setForAdvertCreation(true);
        // This is null when no SubjectAndBodySource has been set.
        extras.setSuggestCategoriesFor(getSubjectAndBody());

        return extras;
    }

    private SubjectAndBody getSubjectAndBody() {
        return mSubjectAndBodySource == null ? null : mSubjectAndBodySource.getSubjectAndBody();
    }

    public void setSubjectAndBodySource(SubjectAndBodySource subjectAndBodySource) {
        mSubjectAndBodySource = subjectAndBodySource;
    }

    public interface SubjectAndBodySource {
        SubjectAndBody getSubjectAndBody();
    }

}
