/*
 * Provides a filter bar with two spinners for choosing a thread state and a message state for the
 * mailbox thread list. Their entries are built once per class load from the values of each enum,
 * paired with their labels. The current choices start at the MailboxManager defaults and can be
 * seeded through setArguments and written back with saveArguments under the same keys. They change
 * only when the submit button is tapped: the spinner selections are then copied over and the
 * listener is told, which can then read getFilterParams. onCreateView preselects each spinner at
 * the current choice.
 */
package de.calrovan.android.classifieds.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Spinner;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.mailbox.MailboxFilterParams;
import de.calrovan.android.classifieds.mailbox.MailboxManager;
import de.calrovan.android.classifieds.model.MailboxMessageState;
import de.calrovan.android.classifieds.model.MailboxThreadState;
import de.calrovan.android.classifieds.ui.widget.LabelingArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class MailboxThreadsFilterFragment extends Fragment implements View.OnClickListener {

	/**
	 * Both keys are shared by setArguments and saveArguments, so a bundle written by one is read
	 * back by the other.
	 */
	private static final String INSTANCE_STATE_FIELD_THREAD_STATE = "threadState";
	private static final String INSTANCE_STATE_FIELD_MESSAGE_STATE = "messageState";

	/**
	 * Shared by every instance; entries follow the enum declaration order, so spinner position i
	 * holds values()[i].
	 */
	private static final List<LabelingArrayAdapter.LabeledItem<MailboxThreadState>> threadStateItems;
	private static final List<LabelingArrayAdapter.LabeledItem<MailboxMessageState>> messageStateItems;
	static {
		MailboxThreadState[] allThreadStates = MailboxThreadState.values();
		threadStateItems = new ArrayList<>(allThreadStates.length);
		for (MailboxThreadState item : allThreadStates) {
			threadStateItems.add(new LabelingArrayAdapter.LabeledBean<>(item, item.getLabel()));
		}

		MailboxMessageState[] allMessageStates = MailboxMessageState.values();
		messageStateItems = new ArrayList<>(allMessageStates.length);
		for (MailboxMessageState item : allMessageStates) {
			messageStateItems.add(new LabelingArrayAdapter.LabeledBean<>(item, item.getLabel()));
		}
	}

	/*
	 * Callback interface.
	 */
	private MyAdvertsFilterFragment.OnFilterListener listener;

	/**
	 * Holds the last submitted or seeded choice, not the spinner's current selection.
	 */
	private MailboxThreadState threadStateChoice = MailboxManager.DEFAULT_THREAD_STATE;
	private MailboxMessageState messageStateChoice = MailboxManager.DEFAULT_MESSAGE_STATE;

	private Spinner threadStateInput;
	private Spinner messageStateInput;
	private ImageButton submitButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View filterView = inflater.inflate(R.layout.mailbox_thread_filter, container, false);

		// inputs
		LabelingArrayAdapter<LabelingArrayAdapter.LabeledItem<MailboxThreadState>, MailboxThreadState> threadStateAdapter =
				new LabelingArrayAdapter<>(this.getActivity(), R.layout.mailbox_thread_filter_dropdown, threadStateItems);
		// Apply the adapter to the spinner
		this.threadStateInput = (Spinner)filterView.findViewById(R.id.mailbox_threads_filter_threadState_input);
		this.threadStateInput.setAdapter(threadStateAdapter);
		// Finds the position of the current choice by identity, which holds for enum constants. If
		// nothing matches, the spinner keeps its default position.
		for (int i = 0; i < threadStateItems.size(); i++) {
			LabelingArrayAdapter.LabeledItem<MailboxThreadState> item = threadStateItems.get(i);
			if (item.getValue() == this.threadStateChoice)
			{
				this.threadStateInput.setSelection(i);
				break;
			}
		}

		LabelingArrayAdapter<LabelingArrayAdapter.LabeledItem<MailboxMessageState>, MailboxMessageState> messageStateAdapter =
				new LabelingArrayAdapter<>(this.getActivity(), R.layout.mailbox_thread_filter_dropdown, messageStateItems);
		this.messageStateInput = (Spinner)filterView.findViewById(R.id.mailbox_threads_filter_messageState_input);
		this.messageStateInput.setAdapter(messageStateAdapter);
		for (int i = 0; i < messageStateItems.size(); i++) {
			LabelingArrayAdapter.LabeledItem<MailboxMessageState> item = messageStateItems.get(i);
			if (item.getValue() == this.messageStateChoice)
			{
				this.messageStateInput.setSelection(i);
				break;
			}
		}

		this.submitButton = (ImageButton)filterView.findViewById(R.id.mailbox_threads_filter_submitButton);
		this.submitButton.setOnClickListener(this);

		return filterView;
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);

		// A null bundle or a missing key falls back to the default, so the choices are never left
		// null.
		this.threadStateChoice = args == null ? null : (MailboxThreadState) args.getSerializable(MailboxThreadsFilterFragment.INSTANCE_STATE_FIELD_THREAD_STATE);
		if (this.threadStateChoice == null) {
			this.threadStateChoice = MailboxManager.DEFAULT_THREAD_STATE;
		}

		this.messageStateChoice = args == null ? null : (MailboxMessageState)args.getSerializable(MailboxThreadsFilterFragment.INSTANCE_STATE_FIELD_MESSAGE_STATE);
		if (this.messageStateChoice == null) {
			this.messageStateChoice = MailboxManager.DEFAULT_MESSAGE_STATE;
		}
	}

	/**
	 * Writes the current choices rather than any unsubmitted spinner selection, in the format
	 * setArguments reads back.
	 */
	public void saveArguments(Bundle args) {
		args.putSerializable(MailboxThreadsFilterFragment.INSTANCE_STATE_FIELD_THREAD_STATE, this.threadStateChoice);
		args.putSerializable(MailboxThreadsFilterFragment.INSTANCE_STATE_FIELD_MESSAGE_STATE, this.messageStateChoice);
	}

	public final void setOnFilterListener(MyAdvertsFilterFragment.OnFilterListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View sourceView) {
		if (sourceView.getId() == R.id.mailbox_threads_filter_submitButton) {
			// The unchecked casts rely on each spinner's adapter holding only labeled items of the
			// matching enum.
			this.threadStateChoice = ((LabelingArrayAdapter.LabeledItem<MailboxThreadState>)this.threadStateInput.getSelectedItem()).getValue();
			this.messageStateChoice = ((LabelingArrayAdapter.LabeledItem<MailboxMessageState>)this.messageStateInput.getSelectedItem()).getValue();
			// Without a listener the choices still change silently, and a later getFilterParams
			// call reflects them.
			if (this.listener != null) {
				this.listener.onFilterChanged();
			}
		}
	}

	public MailboxFilterParams getFilterParams() {
		// Builds a new params object on each call from the choices held at that moment.
		return new MailboxFilterParams(this.threadStateChoice, this.messageStateChoice);
	}

}
