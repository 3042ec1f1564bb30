/*
 * LabelingArrayAdapter for items that label themselves: the item type and the label type are both
 * T.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;

import java.util.List;

public class SelfLabelingArrayAdapter<T extends LabelingArrayAdapter.LabeledItem<T>> extends LabelingArrayAdapter<T, T> {

  public SelfLabelingArrayAdapter(final Context context, final int resId, final List<T> objects) {
    super(context, resId, objects);
  }

}
