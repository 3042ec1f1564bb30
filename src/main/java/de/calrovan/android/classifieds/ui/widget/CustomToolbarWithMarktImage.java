/*
 * A toolbar holding an image, a title and a subtitle inflated from a layout. Callers fill a
 * CustomToolbarData and pass it to update, which writes all three at once. A missing subtitle or
 * image hides that view rather than leaving old content, while the title is always overwritten,
 * even with null.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.IMarktImage;
import de.calrovan.android.classifieds.utils.Assert;

public class CustomToolbarWithMarktImage extends Toolbar {

    private MarktImageView icon;
    private TextView title;
    private TextView subTitle;

    public CustomToolbarWithMarktImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFields(context, attrs);
    }

    public CustomToolbarWithMarktImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFields(context, attrs);
    }

    public CustomToolbarWithMarktImage(Context context) {
        super(context);
        initFields(context, null);
    }

    private final void initFields(Context context, AttributeSet attrs) {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // The inflated views become children of this toolbar; the three lookups depend on these
        // ids existing in that layout.
        inflater.inflate(R.layout.custom_toolbar_with_image, this, true);
        icon = (MarktImageView) findViewById(R.id.customToolbar_icon);
        title = (TextView) findViewById(R.id.customToolbar_title);
        subTitle = (TextView) findViewById(R.id.customToolbar_subTitle);
    }

    public final void setDefaultIcon(int resId) {
        // The resource is shown right away and also set as the view's default image resource.
        icon.setImageResource(resId);
        icon.setDefaultImageResId(resId);
    }

    public final void update(CustomToolbarData data) {
        final String subTitle = data.getSubTitle();
        final String title = data.getTitle();
        final IMarktImage image = data.getIcon();

        // set title
        this.title.setText(title);

        // set subtitle
        if (Assert.isNotEmpty(subTitle)) {
            this.subTitle.setText(subTitle);
            this.subTitle.setVisibility(View.VISIBLE);
        } else {
            this.subTitle.setVisibility(View.GONE);
        }

        // set icon
        if (image != null) {
            // Only the cropped form of the image is shown.
            icon.setImage(image.getCropped());
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
    }

    /**
     * Holder with chainable setters, e.g. new CustomToolbarData().setTitle(t).setIcon(i); unset
     * fields stay null and update treats them as missing.
     */
    public static final class CustomToolbarData {
        private String title;
        private String subTitle;
        private IMarktImage icon;

        public final IMarktImage getIcon() {
            return icon;
        }

        public final CustomToolbarData setIcon(IMarktImage icon) {
            this.icon = icon;
            return this;
        }

        public final String getTitle() {
            return title;
        }

        public final CustomToolbarData setTitle(String title) {
            this.title = title;
            return this;
        }

        public final String getSubTitle() {
            return subTitle;
        }

        public final CustomToolbarData setSubTitle(String subTitle) {
            this.subTitle = subTitle;
            return this;
        }
    }

}
