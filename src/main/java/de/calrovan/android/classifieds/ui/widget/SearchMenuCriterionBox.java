/*
 * Row in the search menu that shows one criterion's name and value labels with a reset button. It
 * inflates its own layout, sets horizontal orientation, padding and background, and passes reset
 * clicks to an optional listener. The owner attaches the listener and the criterion after
 * construction.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.SearchCriterion;

/**
 * Constraint of a current search.
 * Displays name and value of search constraint and provide a way to delete this constraint.
 */
public class SearchMenuCriterionBox extends LinearLayout {

  private TextView criterionName;

  private TextView criterionValue;

  private OnCriterionResetListener onResetListener = null;

  public SearchMenuCriterionBox(final Context context) {
    super(context);
    init(context, null);
  }

  public SearchMenuCriterionBox(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  @SuppressLint("NewApi")
  public SearchMenuCriterionBox(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  /**
   * Padding is 10 dp left and right and 5 dp top and bottom, converted to pixels through
   * Application.pxFromDps.
   */
  private final void init(final Context context, final AttributeSet attrs) {
    LayoutInflater.from(context).inflate(R.layout.search_menu_criterion_box, this, true);
    setOrientation(HORIZONTAL);

    final int paddingLeftRight = Application.pxFromDps(10);
    final int paddingTopBottom = Application.pxFromDps(5);
    setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);

    setBackgroundResource(R.drawable.bck_search_menu_criterion_box);

    criterionName = (TextView) findViewById(R.id.criterionName);
    criterionValue = (TextView) findViewById(R.id.criterionValue);

    final View resetButton = findViewById(R.id.resetButton);
    // Clicks are ignored until a listener has been set; the field is read on each click, so a
    // later setOnCriterionResetListener takes effect.
    resetButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        if (onResetListener != null) {
          onResetListener.onCriterionResetted();
        }
      }
    });
  }

  public static interface OnCriterionResetListener {
    /**
     * This method will be called when the reset button has been clicked.
     */
    void onCriterionResetted();
  }

  public final void setOnCriterionResetListener(final OnCriterionResetListener listener) {
    onResetListener = listener;
  }

  /**
   * Requires the views from init, which every constructor calls before this can be reached.
   */
  public final void setCriterion(final SearchCriterion criterion) {
    criterionName.setText(criterion.getNameLabel());
    criterionValue.setText(criterion.getValueLabel());
  }

}
