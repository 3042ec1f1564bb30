package de.calrovan.android.classifieds.model;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents a category of the classifieds
 * 
 */
public class Category implements Serializable {

    /**
     * Changing this value makes previously serialized categories unreadable.
     */
    private static final long serialVersionUID = -4264967924440992211L;

    private static final String DEFAULT_SEPARATOR = " » ";

    private long categoryId;
    private Long parentCategoryId;
    private String name;
    private List<String> fullName;
    private int level;
    private boolean isLeaf;
    private boolean isInsertEnabled;
    private Integer advertCount;

    /**
     * Returns the categoryId of this category.
     * 
     * @return the categoryId
     */
    public final long getCategoryId() {
        return categoryId;
    }

    /**
     * Sets the categoryId of this category.
     * 
     * @param categoryId
     *            the categoryId to set
     */
    public final void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * Returns the parentCategoryId of this Category. If this is null, this is
     * the root category of the classifieds
     * 
     * @return the parentCategoryId
     */
    public final Long getParentCategoryId() {
        return parentCategoryId;
    }

    /**
     * Sets the parentCategoryId of this category.
     * 
     * @param parentCategoryId
     *            the parentCategoryId to set
     */
    public final void setParentCategoryId(Long parentCategoryId) {
        this.parentCategoryId = parentCategoryId;
    }

    /**
     * Get the name of this category.
     * 
     * @return the Name of this category
     */
    public final String getName() {
        return name;
    }

    /**
     * Set the name of this category.
     * 
     * @param name
     *            the name to set
     */
    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the fullName as List of Strings.
     * 
     * @return the fullName
     */
    public final List<String> getFullName() {
        return fullName;
    }

    /**
     * Returns the fullName as String. The parameter <code>separator</code> is
     * used to join the levels (path)
     * 
     * @param separator
     *            the String object for the path separator
     * @return the formatted full name
     */
    public String getFullName(String separator) {
        final StringBuilder name = new StringBuilder();
        // fullName must be set before this call, since a null list throws here. An empty list
        // gives an empty string.
        for (final Iterator<String> it = fullName.iterator(); it.hasNext();) {
            final String cat = it.next();
            name.append(cat);
            // The separator goes only between entries, e.g. ["A", "B"] with " » " gives "A » B",
            // with no trailing separator.
            if (it.hasNext()) {
                name.append(separator);
            }
        }
        return name.toString();
    }

    /**
     * Sets the fullName of the category.
     * 
     * @param fullName
     *            the fullName to set
     */
    public final void setFullName(List<String> fullName) {
        this.fullName = fullName;
    }

    /**
     * Get the level of this category in the category tree.
     * 
     * @return the level
     */
    public final int getLevel() {
        return level;
    }

    /**
     * Set the level of this category in the category tree.
     * 
     * @param level
     *            the level to set
     */
    public final void setLevel(int level) {
        this.level = level;
    }

    /**
     * Checks whether this category is the leaf of a category tree.
     * 
     * @return whether this category is a leaf
     */
    public final boolean isLeaf() {
        return isLeaf;
    }

    /**
     * Sets the leaf status of this category.
     * 
     * @param isLeaf
     *            the isLeaf to set
     */
    public final void setLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    /**
     * Checks whether this category is insert enabled. Means an advert could be
     * inserted.
     * 
     * @return whether this category is insert enabled
     */
    public final boolean isInsertEnabled() {
        return isInsertEnabled;
    }

    /**
     * Sets the insert status of this category.
     * 
     * @param isInsertEnabled
     *            the isInsertEnabled to set
     */
    public final void setInsertEnabled(boolean isInsertEnabled) {
        this.isInsertEnabled = isInsertEnabled;
    }

    /**
     * Gets the number of adverts in this category.
     * 
     * @return the advertCount
     */
    public final Integer getAdvertCount() {
        return advertCount;
    }

    /**
     * Sets the number of adverts of this category.
     * 
     * @param advertCount
     *            the advertCount to set
     */
    public final void setAdvertCount(Integer advertCount) {
        this.advertCount = advertCount;
    }

    /**
     * Gets an Icon for this category. This only works for the top level category
     * roots.
     * 
     * @return the icon for this category. null if no icon was found
     */
    public final Drawable getIcon() {
        Drawable drawable = null;
        // Only categories at level 0 or 1 get an icon. Deeper levels return null without reading
        // resources.
        if (level <= 1) {
            Resources resources = Application.getContext().getResources();
            // Integer division keeps the leading digits, e.g. 1234567890 / 100000000 gives 12 and
            // so icon_category_12. Results outside 10 to 19 fall to the default and return null.
            int catId = (int) (categoryId / 100000000);
            switch (catId) {
                case 10:
                    drawable = resources.getDrawable(R.drawable.icon_category_10);
                    break;
                case 11:
                    drawable = resources.getDrawable(R.drawable.icon_category_11);
                    break;
                case 12:
                    drawable = resources.getDrawable(R.drawable.icon_category_12);
                    break;
                case 13:
                    drawable = resources.getDrawable(R.drawable.icon_category_13);
                    break;
                case 14:
                    drawable = resources.getDrawable(R.drawable.icon_category_14);
                    break;
                case 15:
                    drawable = resources.getDrawable(R.drawable.icon_category_15);
                    break;
                case 16:
                    drawable = resources.getDrawable(R.drawable.icon_category_16);
                    break;
                case 17:
                    drawable = resources.getDrawable(R.drawable.icon_category_17);
                    break;
                case 18:
                    drawable = resources.getDrawable(R.drawable.icon_category_18);
                    break;
                case 19:
                    drawable = resources.getDrawable(R.drawable.icon_category_19);
                    break;

                default:
                    break;
            }
        }
        return drawable;
    }

    /**
     * Checks whether this category is the root category.
     * 
     * @return whether this category is the root category
     */
    public final boolean isRoot() {
        // A category is root exactly when it has no parent id, whatever its level says.
        return parentCategoryId == null;
    }

    /**
     * Returns the formatted fullName as string. The separator string used
     * between the single levels is " » "
     * 
     * @return the formatted full name
     */
    public String getFormattedFullName() {
        return getFullName(DEFAULT_SEPARATOR);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Folds the 64-bit id into an int as Long.hashCode does. Only categoryId takes part,
        // matching equals.
        int result = (int) (categoryId ^ (categoryId >>> 32));
        // Equals 31 * 1 + the folded id, the usual form for a single field.
        return result + prime;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so a subclass instance never equals a plain Category with the same
        // id.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Category other = (Category) obj;
        // Equality rests on categoryId alone, so two copies with different names or levels are
        // still equal.
        if (categoryId != other.categoryId) {
            return false;
        }
        return true;
    }

}
