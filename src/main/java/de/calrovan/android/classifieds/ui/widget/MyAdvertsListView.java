/*
 * Shows the user's adverts as a vertical, divided list with multi-selection. init runs from every
 * constructor and creates the MultiSelector this view owns; the inner adapter hands it, with the
 * current selection listener, to each row holder it creates. setAdverts installs a new adapter
 * over the given list, and getSelectedAdverts maps the selector's positions back to adverts
 * through that adapter, so setAdverts must come first. clearSelections deselects everything and
 * leaves selection mode.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.bignerdranch.android.multiselector.MultiSelector;

import de.calrovan.android.classifieds.model.MyAdvert;
import de.calrovan.android.classifieds.ui.recyclerview.DividerItemDecoration;
import de.calrovan.android.classifieds.utils.Assert;

import java.util.ArrayList;
import java.util.List;

public class MyAdvertsListView extends RecyclerView {

	public interface OnSelectionChangedListener {

		public void onSelectionChanged();
	}

	/**
	 * A simple adapter for the {@link MyAdvertsListItemViewHolder}.
	 *
	 */
	public class MyAdvertsListAdapter extends RecyclerView.Adapter {
		/**
		 * Kept as passed; the selector's positions index straight into this list.
		 */
		private final List<MyAdvert> myAdverts;

		public MyAdvertsListAdapter(List<MyAdvert> myAdverts) {
			this.myAdverts = myAdverts;
		}

		/**
		 * Results keep the order of positions, e.g. positions [2, 0] give [advert 2, advert 0]; a
		 * position outside the list makes List.get throw.
		 */
		public List<MyAdvert> getAdverts(List<Integer> positions) {
			List<MyAdvert> result = new ArrayList<>(positions.size());
			for (Integer position : positions) {
				result.add(myAdverts.get(position));
			}

			return result;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The listener is read when the holder is created, so holders built before
			// setOnSelectionChangedListener keep the earlier listener.
			return MyAdvertsListItemViewHolder.create(parent, multiSelector, onSelectionChangedListener);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			MyAdvert myAdvert = myAdverts.get(position);
			((MyAdvertsListItemViewHolder) holder).bindMyAdvert(myAdvert);
		}

		@Override
		public int getItemCount() {
			return myAdverts.size();
		}
	}

	/**
	 * No-op default so holders can call the listener without a null check.
	 */
	private OnSelectionChangedListener onSelectionChangedListener = new OnSelectionChangedListener() {

		@Override
		public void onSelectionChanged() {
			// no action by default
		}
	};

	private MultiSelector multiSelector;

	public MyAdvertsListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MyAdvertsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyAdvertsListView(Context context) {
		super(context);
		init();
	}

	private void init() {
		this.setLayoutManager(new LinearLayoutManager(getContext()));
		this.addItemDecoration(new DividerItemDecoration(getContext(), 1));

		this.multiSelector = new MultiSelector();
	}

	public void setOnSelectionChangedListener(OnSelectionChangedListener onSelectionChangedListener) {
		// Null is rejected to keep the holders' unconditional call valid.
		Assert.assertNotNull(onSelectionChangedListener);
		this.onSelectionChangedListener = onSelectionChangedListener;
	}

	/**
	 * 
	 * @param myAdverts
	 *            The adverts to display.
	 */
	public void setAdverts(List<MyAdvert> myAdverts) {
		// Passing true makes RecyclerView recycle all existing row views instead of reusing them
		// for the new adapter.
		swapAdapter(new MyAdvertsListAdapter(myAdverts), true);
	}

	public List<MyAdvert> getSelectedAdverts() {
		// getAdapter is null until setAdverts has run, so calling this earlier fails.
		MyAdvertsListAdapter adapter = (MyAdvertsListAdapter) this.getAdapter();

		List<Integer> selectedPositions = multiSelector.getSelectedPositions();
		return adapter.getAdverts(selectedPositions);
	}

	public void clearSelections() {
		multiSelector.clearSelections();
		// Turning selectable off sends the next tap through the holder's branch that re-enters
		// selection mode.
		multiSelector.setSelectable(false);
	}
}
