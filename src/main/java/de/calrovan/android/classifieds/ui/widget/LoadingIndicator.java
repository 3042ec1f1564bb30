/*
 * Inflates a loading layout into itself and shows a label when one is set. The label can come from
 * the android:text attribute, a string or a resource id. The whole view is visible only while the
 * loading state reports loading.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener;

public class LoadingIndicator extends FrameLayout implements OnLoadingStateChangeListener {

    public LoadingIndicator(final Context context, final AttributeSet attrs,
                            final int defStyle) {

        super(context, attrs, defStyle);
        initLayout(context, attrs);
    }

    public LoadingIndicator(final Context context, final AttributeSet attrs) {

        super(context, attrs);
        initLayout(context, attrs);
    }

    public LoadingIndicator(final Context context) {

        super(context);
        initLayout(context, null);
    }

    private final void initLayout(final Context context, final AttributeSet attrs) {

        final LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this frame puts the inflated children inside it, so setLabel can find the
        // label view by id.
        inflater.inflate(R.layout.loading_indicator, this, true);

        if (attrs != null) {
            final int[] attrsArray = new int[] {
                    android.R.attr.text
            };

            // Only android:text is requested, so index 0 of the returned array is that attribute;
            // the array is recycled once read.
            final TypedArray array = context.obtainStyledAttributes(attrs, attrsArray, 0, 0);
            final String label = array.getString(0);
            // A missing text attribute yields null, which hides the label.
            setLabel(label);
            array.recycle();
        }
    }

    public void setLabel(final CharSequence label) {

        final TextView tw = (TextView) findViewById(R.id.loadingIndicator_label);
        if (label == null) {
            tw.setVisibility(View.GONE);
        }
        else {
            tw.setVisibility(View.VISIBLE);
            tw.setText(label);
        }
    }

    /**
     * Unlike the CharSequence overload, this one has no hidden case and always shows the label.
     */
    public void setLabel(final int resId) {

        final TextView tw = (TextView) findViewById(R.id.loadingIndicator_label);
        tw.setVisibility(View.VISIBLE);
        tw.setText(resId);

    }

    @Override
    public void onLoadingStateChanged(final LoadingState loadingState) {

        // GONE also frees the layout space while nothing is loading.
        setVisibility(loadingState.isLoading() ? View.VISIBLE : View.GONE);
    }
}
