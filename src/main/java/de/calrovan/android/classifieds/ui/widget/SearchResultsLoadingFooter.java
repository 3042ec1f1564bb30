/*
 * Footer below the search results that switches between a loading indicator and a message with a
 * refine-search button, depending on the result loading state. The button's clicks go through a
 * replaceable listener field, so the owner can set or change the listener at any time after
 * construction.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.ui.recyclerview.AdvertRecyclerViewAdapter;

/**
 * Footer for loading other search results
 */
public class SearchResultsLoadingFooter extends LinearLayout {

  private LoadingIndicator loadingIndicator;
  private TextView noAdvertsLabel;
  private Button noAdvertsButton;
  private View.OnClickListener refineSearchButtonClickListener;

  public SearchResultsLoadingFooter(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  public SearchResultsLoadingFooter(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public SearchResultsLoadingFooter(final Context context) {
    super(context);
    init(context, null);
  }

  private final void init(final Context context, final AttributeSet attrs) {
    final View view = LayoutInflater.from(context).inflate(R.layout.search_results_loading_footer, this, true);
    setOrientation(LinearLayout.VERTICAL);

    // Uses 8 dp of padding on all sides, converted to pixels.
    final int padding = Application.pxFromDps(8);
    setPadding(padding, padding, padding, padding);

    loadingIndicator = (LoadingIndicator) view.findViewById(R.id.searchResultsLoadingFooter_loadingIndicator);
    noAdvertsLabel = (TextView) view.findViewById(R.id.searchResultsLoadingFooter_label_noAdverts);
    noAdvertsButton = (Button) view.findViewById(R.id.searchResultsLoadingFooter_button_noAdverts);
    noAdvertsButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        if (refineSearchButtonClickListener != null) {
          refineSearchButtonClickListener.onClick(v);
        }
      }
    });
  }

  /**
   * While loading, only the indicator is visible; otherwise the label and button are shown
   * instead. The label text changes only for NO_MORE_RESULTS and NO_RESULTS, so any other
   * non-loading state keeps the text set last.
   */
  public void onResultLoadingStateChanged(final AdvertRecyclerViewAdapter.ResultLoadingState resultLoadingState) {
    loadingIndicator.setVisibility(resultLoadingState.isLoading() ? View.VISIBLE : View.GONE);

    noAdvertsLabel.setVisibility(resultLoadingState.isLoading() ? View.GONE : View.VISIBLE);
    noAdvertsButton.setVisibility(!resultLoadingState.isLoading() ? View.VISIBLE : View.GONE);

    if (resultLoadingState == AdvertRecyclerViewAdapter.ResultLoadingState.NO_MORE_RESULTS) {
      noAdvertsLabel.setText(R.string.advertSearchResults_label_noMoreAdverts);
    } else if (resultLoadingState == AdvertRecyclerViewAdapter.ResultLoadingState.NO_RESULTS) {
      noAdvertsLabel.setText(R.string.advertSearchResults_label_noAdverts);
    }
  }

  /**
   * A null listener makes button clicks do nothing.
   */
  public void setRefineSearchButtonClickListener(final OnClickListener refineSearchButtonClickListener) {
    this.refineSearchButtonClickListener = refineSearchButtonClickListener;
  }

}
