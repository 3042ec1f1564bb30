/*
 * Wraps an ImageButton in a FrameLayout and places a progress bar from a layout resource centered
 * over it. While the loading state reports loading, the progress bar shows, the button hides and
 * the frame is disabled; otherwise the reverse. Click and long-click listeners set on the frame go
 * to the inner button.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener;

/**
 * Image button that is replaced by a progress indicator while loading.
 */
public class LoadingImageButton extends FrameLayout implements OnLoadingStateChangeListener {

    private final ImageButton imageButton;
    private ProgressBar progressBar;

    public LoadingImageButton(Context context, AttributeSet attrs, int defStyle) {

        super(context);
        // The inner button gets the XML attributes and style, so it takes the look declared for
        // this view.
        imageButton = new ImageButton(context, attrs, defStyle);
        init(context, attrs);
    }

    public LoadingImageButton(Context context, AttributeSet attrs) {

        super(context);
        imageButton = new ImageButton(context, attrs);
        init(context, attrs);
    }

    private final void init(Context context, AttributeSet attrs) {

        setLayoutParams(new ViewGroup.LayoutParams(context, attrs));
        // The frame takes the same id that the attributes gave the inner button, so a lookup by
        // that id in the parent finds the frame.
        setId(imageButton.getId());

        LayoutParams buttonParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        );
        addView(imageButton, buttonParams);

        // Inflated without attaching, so its own layout params can be copied below and given
        // center gravity before it is added.
        progressBar = (ProgressBar) LayoutInflater.from(context).inflate(
                R.layout.loading_button_loading_indicator, this, false
        );

        LayoutParams params = new LayoutParams(progressBar.getLayoutParams());
        params.gravity = Gravity.CENTER;
        addView(progressBar, params);
    }

    @Override
    public void onLoadingStateChanged(LoadingState loadingState) {

        progressBar.setVisibility(loadingState.isLoading() ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the button's space, so the frame keeps its size while
        // the progress bar shows.
        imageButton.setVisibility(loadingState.isLoading() ? View.INVISIBLE : View.VISIBLE);
        setEnabled(!loadingState.isLoading());
    }

    /**
     * The inner button receives the touches, so click listeners are attached to it rather than to
     * the frame.
     */
    @Override
    public void setOnClickListener(final View.OnClickListener listener) {

        imageButton.setOnClickListener(listener);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {

        imageButton.setOnLongClickListener(listener);
    }
}
