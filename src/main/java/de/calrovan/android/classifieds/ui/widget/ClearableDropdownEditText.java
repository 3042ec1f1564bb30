/*
 * Turns the clearable field into a read-only picker. A click opens a modal list popup anchored
 * under the field. Choosing a row shows that row's label, keeps the row as the selection and tells
 * the registered listener. Clearing through the parent's clear icon resets the selection the same
 * way. Every selection change passes through setSelectedItem. setAdapter must run before clicks,
 * clears or restored state do anything, because it wires the listeners and supplies the rows that
 * values are looked up in.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.ListPopupWindow;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.utils.Assert;

import java.io.Serializable;

public class ClearableDropdownEditText<T extends Serializable> extends ClearableEditText implements View.OnClickListener, ClearableEditText.OnClearTextListener, AdapterView.OnItemClickListener {

	private static final String STATE_SUPER = "stateSuper";
	private static final String STATE_SELECTED_VALUE = "stateSelectedValue";

	private ListPopupWindow popup;
	private LabelingArrayAdapter<LabelingArrayAdapter.LabeledItem<T>, T> adapter;
	private LabelingArrayAdapter.LabeledItem<T> selectedItem;

	private OnItemSelectedListener<T> listener;

	/**
	 * @see ClearableEditText#ClearableEditText(android.content.Context)
	 */
	public ClearableDropdownEditText(Context context) {
		super(context);
		init();
	}

	/**
	 * @see ClearableEditText#ClearableEditText(android.content.Context,
	 * android.util.AttributeSet)
	 */
	public ClearableDropdownEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * @see ClearableEditText#ClearableEditText(android.content.Context,
	 * android.util.AttributeSet, int)
	 */
	public ClearableDropdownEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Runs after the parent's init. A null input type, no focus in touch mode and
	 * INPUT_METHOD_NOT_NEEDED keep the keyboard away, so the field acts like a button that opens
	 * the popup.
	 */
	private final void init() {
		popup = new ListPopupWindow(getContext(), null, R.attr.popupMenuStyle);
		setInputType(InputType.TYPE_NULL);
		setClickable(true);
		setFocusableInTouchMode(false);
		popup.setModal(true);
		popup.setAnchorView(this);
		popup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
	}

	/**
	 * The click, item-click and clear listeners are registered here rather than in init, so the
	 * field reacts to nothing until rows exist.
	 */
	public void setAdapter(LabelingArrayAdapter<LabelingArrayAdapter.LabeledItem<T>, T> adapter) {
		this.adapter = adapter;
		popup.setAdapter(adapter);
		popup.setOnItemClickListener(this);
		setOnClickListener(this);
		setOnClearTextListener(this);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable(STATE_SUPER, super.onSaveInstanceState());
		// Only the value is stored, not the labeled row; on restore the row is found again by
		// value among the adapter's rows.
		bundle.putSerializable(STATE_SELECTED_VALUE, selectedItem == null ? null : selectedItem.getValue());
		return bundle;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onRestoreInstanceState(Parcelable state) {
		if ((state instanceof Bundle)) {
			Bundle bundle = (Bundle) state;
			super.onRestoreInstanceState(bundle.getParcelable(STATE_SUPER));
			// Without an adapter the saved value is dropped. With one, a value no longer among the
			// rows leaves the field empty.
			if (adapter != null) {
				final T selectedValue = (T) bundle.getSerializable(STATE_SELECTED_VALUE);
				setSelectedValue(selectedValue);
			}
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	@Override
	public void onClick(View v) {
		// The width is set on every open so the popup matches the field's current width.
		popup.setContentWidth(getWidth());
		popup.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		setSelectedItem(adapter.getItem(position));
		if (popup.isShowing()) {
			popup.dismiss();
		}
	}

	@Override
	public void onClearText(View v) {
		setSelectedValue(null);
	}

	private final void setSelectedItem(LabelingArrayAdapter.LabeledItem<T> item) {
		// A row whose value is null shows empty text, yet it is still stored and passed to the
		// listener, as is a null item.
		if (item == null || item.getValue() == null) {
			setText(null);
		} else {
			setText(item.getLabel());
		}
		selectedItem = item;

		if (listener != null) {
			listener.onItemSelected(item);
		}
	}

	public T getSelectedValue() {
		return selectedItem == null ? null : selectedItem.getValue();
	}

	/**
	 * Scans the rows in order and the first whose value matches wins; if none matches, the
	 * selection is cleared and the listener receives null.
	 */
	public void setSelectedValue(T value) {
		for (int i = 0; i < adapter.getCount(); i++) {
			final LabelingArrayAdapter.LabeledItem<T> item = adapter.getItem(i);
			if (Assert.equals(value, item.getValue())) {
				setSelectedItem(item);
				return;
			}
		}
		setSelectedItem(null);
	}

	public final void setOnItemSelectedListener(OnItemSelectedListener<T> listener) {
		this.listener = listener;
	}

	public interface OnItemSelectedListener<T> {
		void onItemSelected(LabelingArrayAdapter.LabeledItem<T> item);
	}
}
