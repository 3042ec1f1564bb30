/*
 * Wraps a Button built from this view's XML attributes and places a progress spinner over its
 * right edge, vertically centered and 10dp in from the edge. As a loading state listener it shows
 * the spinner and disables the button while loading. Click listeners go to the inner button, so
 * callers set them on the wrapper as they would on a plain button.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener;

public class LoadingButton extends RelativeLayout implements OnLoadingStateChangeListener {

    private final Button button;
    private ProgressBar progressBar;

    public LoadingButton(final Context context, final AttributeSet attrs, final int defStyle) {
        // The wrapper is built without attrs; the attributes, style included, go to the inner
        // button.
        super(context);
        this.button = new Button(context, attrs, defStyle);
        init(context, attrs);
    }

    public LoadingButton(final Context context, final AttributeSet attrs) {
        super(context);
        this.button = new Button(context, attrs);
        init(context, attrs);
    }

    private void init(final Context context, final AttributeSet attrs) {
        // Width and height come from the same attributes, so the wrapper takes the size written
        // for the button in XML.
        setLayoutParams(new ViewGroup.LayoutParams(context, attrs));
        // The wrapper carries the same ID as the inner button, the one from the XML attributes.
        setId(button.getId());

        final RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        addView(button, buttonParams);

        // Inflating with this as parent but not attached gives the spinner layout params from its
        // own layout file, which are copied before the RelativeLayout rules are added.
        this.progressBar = (ProgressBar) LayoutInflater.from(context).inflate(R.layout.loading_button_loading_indicator,
                this,
                false);
        final RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(
                progressBar.getLayoutParams());
        progressBarLayoutParams.alignWithParent = true;
        progressBarLayoutParams.rightMargin = Application.pxFromDps(10);
        progressBarLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        progressBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(progressBar, progressBarLayoutParams);
    }

    @Override
    public void onLoadingStateChanged(final LoadingState loadingState) {
        progressBar.setVisibility(loadingState.isLoading() ? VISIBLE : GONE);
        // The spinner shows, and the wrapper and its inner button are disabled, for as long as loading lasts.
        setEnabled(!loadingState.isLoading());
        button.setEnabled(!loadingState.isLoading());
    }

    public Button getButton() {
        return button;
    }

    @Override
    public void setOnClickListener(final View.OnClickListener l) {
        button.setOnClickListener(l);
    }

    @Override
    public void setOnLongClickListener(final View.OnLongClickListener l) {
        button.setOnLongClickListener(l);
    }

}
