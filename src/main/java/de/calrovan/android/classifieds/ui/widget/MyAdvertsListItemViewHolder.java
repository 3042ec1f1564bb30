/*
 * Binds one MyAdvert into a list row and turns taps into selection changes shared through a
 * MultiSelector. create inflates the row layout and hands the selector and listener to the private
 * constructor, which wires the click handlers, applies the selection backgrounds and caches the
 * child views. The adapter then calls bindMyAdvert for each position to copy the advert's fields
 * into those cached views. Every tap or long-press ends by calling the selection listener so the
 * owning list can react.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SwappingHolder;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.IMarktImage;
import de.calrovan.android.classifieds.model.MyAdvert;
import de.calrovan.android.classifieds.ui.util.SwappingHolderUtils;

/**
 * A basic {@link android.support.v7.widget.RecyclerView.ViewHolder} implementation for an {@link de.calrovan.android.classifieds.model.MyAdvert}
 * item.
 * 
 */
public class MyAdvertsListItemViewHolder extends SwappingHolder {

	/**
	 * Factory method for instantiation of a new {@link MyAdvertsListItemViewHolder} instance.
	 * 
	 * @param parent
	 *            The parent {@link ViewGroup}.
	 * @return A new {@link MyAdvertsListItemViewHolder} object.
	 */
	public static MyAdvertsListItemViewHolder create(ViewGroup parent, MultiSelector multiSelector,
	        MyAdvertsListView.OnSelectionChangedListener onSelectionChangeListener) {
		// attachToRoot is false because RecyclerView attaches item views itself; passing parent
		// still lets the row's layout params be resolved.
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_adverts_list_item, parent, false);
		return new MyAdvertsListItemViewHolder(itemView, multiSelector, onSelectionChangeListener);
	}

	private final TextView title;
	private final MarktImageView imageView;
	private final TextView advertIdTextView;
	private final TextView advertPriceTextView;
	private final TextView statusTextView;
	private final TextView expiresOnTextView;
	private final TextView viewCountTextView;

	private MyAdvertsListItemViewHolder(View itemView, final MultiSelector multiSelector,
	        final MyAdvertsListView.OnSelectionChangedListener onSelectionChangeListener) {
		super(itemView, multiSelector);

		itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// tapSelection returns false when the selector is not in selectable mode, so the
				// first plain tap turns selection mode on and selects this row; once selectable, a
				// tap toggles this row instead.
				if (!multiSelector.tapSelection(MyAdvertsListItemViewHolder.this)) {
					multiSelector.setSelectable(true);
					multiSelector.setSelected(MyAdvertsListItemViewHolder.this, true);
				}

				// Called after every tap, including one that only deselected the row.
				onSelectionChangeListener.onSelectionChanged();
			}
		});

		itemView.setLongClickable(true);
		// A long-press always selects and never deselects, even when the row is already selected.
		itemView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				multiSelector.setSelectable(true);
				multiSelector.setSelected(MyAdvertsListItemViewHolder.this, true);

				onSelectionChangeListener.onSelectionChanged();

				// Returning true consumes the long-press so the click listener does not fire for
				// the same touch.
				return true;
			}
		});
		SwappingHolderUtils.setBackgrounds(this);

		this.title = (TextView) itemView.findViewById(R.id.myAdvertsListItem_title);
		this.imageView = (MarktImageView) itemView.findViewById(R.id.myAdvertsListItem_thumbnail);
		this.advertIdTextView = (TextView) itemView.findViewById(R.id.myAdvertsListItem_advertIdValue);
		this.advertPriceTextView = (TextView) itemView.findViewById(R.id.myAdvertsListItem_priceValue);
		this.statusTextView = (TextView) itemView.findViewById(R.id.myAdvertsListItem_statusValue);
		this.expiresOnTextView = (TextView) itemView.findViewById(R.id.myAdvertsListItem_expiresOnValue);
		this.viewCountTextView = (TextView) itemView.findViewById(R.id.myAdvertsListItem_viewCountValue);
	}

	/**
	 * The adapter calls this on each (re)bind, so every view must be overwritten, or a recycled
	 * row would show an earlier advert's values.
	 */
	final void bindMyAdvert(MyAdvert myAdvert) {
		title.setText(myAdvert.getSubject());
		advertIdTextView.setText(myAdvert.getAdvertId());
		advertPriceTextView.setText(myAdvert.getPriceInfo().toFormattedString());
		// The status yields an int label ID, so TextView resolves it as a string resource.
		statusTextView.setText(myAdvert.getStatus().getLabelId());
		expiresOnTextView.setText(myAdvert.getExpiresOn().getFormattedDate());
		// Converted to a String explicitly; passing the int directly would pick setText(int) and
		// look it up as a resource ID.
		viewCountTextView.setText(Integer.toString(myAdvert.getViewCount()));

		// Without an image the thumbnail is cleared with null, so a recycled row does not keep the
		// previous advert's picture.
		if (myAdvert.getImage() != null) {
			IMarktImage.IMarktImageFormat thumbnail = myAdvert.getImage().getCropped();
			imageView.setImage(thumbnail);
		} else {
			imageView.setImage(null);
		}
	}
}
