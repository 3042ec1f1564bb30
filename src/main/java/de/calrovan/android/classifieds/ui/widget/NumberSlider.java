/*
 * Keeps a text field and a seek bar showing the same whole number from 0 to 200, mapping between
 * the number and the bar position through a scaling function from PulseFactory. Typing parses and
 * clamps the text and moves the bar; dragging converts the bar position back to a number, writes
 * it into the text and notifies the listener. Each side clears the other's enabled flag while it
 * writes, so one update does not bounce back and forth.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.utils.Assert;

public class NumberSlider extends RelativeLayout implements SeekBar.OnSeekBarChangeListener, TextWatcher {

	/**
	 * Value for "no number": getNumber returns it for empty or unparseable text, and setNumber and
	 * updateSeekPositionText show it as empty text.
	 */
	public static final int NUMBER_NONE = 0;
	
	private SeekBar seekBar;
	private EditText editText;
	
	private SeekBarScalingFunction seekBarScalingFunction;
	
	/**
	 * Upper limit of the number; the seek bar's maximum is set to this limit's seek position, not
	 * to 200 itself.
	 */
	private static final int NUMBER_MAX = 200;
	
	/**
	 * Each flag is cleared while the other control is being written, so its listener ignores the
	 * change that write triggers.
	 */
	private boolean editTextListenerEnabled = true;
	private boolean seekBarListenerEnabled = true;
	
	// callbacks
	private OnNumberChangeListener onNumberChangeListener = null;
	
	public NumberSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public NumberSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public NumberSlider(Context context) {
		super(context);
		init(context, null);
	}
	
	private final void init(final Context context, final AttributeSet attrs) {
		final LayoutInflater inflater = LayoutInflater.from(context);

		inflater.inflate(R.layout.number_slider, this, true);
		
		// Leaves 2 dp below the children and, with clipping off, lets them draw into that space.
		this.setPadding(0, 0, 0, Application.pxFromDps(2));
		this.setClipToPadding(false);
		
		this.editText = (EditText) findViewById(R.id.numberSlider_editText);
		this.seekBar = (SeekBar) findViewById(R.id.numberSlider_seekBar);
		
		this.seekBarScalingFunction = PulseFactory.getRadiusInputScalingFunction(NUMBER_MAX);
		
		this.seekBar.setMax(seekBarScalingFunction.getSeekPosition(NUMBER_MAX));
		
		this.seekBar.setOnSeekBarChangeListener(this);
		this.editText.addTextChangedListener(this);

	}
	
	public final void setOnNumberChangeListener(OnNumberChangeListener onNumberChangeListener) {
		this.onNumberChangeListener = onNumberChangeListener;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Skipped while afterTextChanged_internal sets the progress, so typed text is not
		// rewritten and the listener is not notified of typing.
		if (seekBarListenerEnabled) {
			updateSeekPositionText(progress);

			if (onNumberChangeListener != null) {
				// getNumber reads the text just written, so the listener receives the scaled
				// number rather than the raw bar progress.
				onNumberChangeListener.onNumberChanged(getNumber());
			}
		}
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		afterTextChanged_internal();
	}
	
	private final void afterTextChanged_internal() {
		if (editTextListenerEnabled) {
			String scaledNumberText = editText.getText().toString();

			int scaledNumber;

			try {
				scaledNumber = Integer.parseInt(scaledNumberText);
			} catch (NumberFormatException e) {
				// Empty or non-numeric text counts as 0, moving the bar to the start.
				scaledNumber = 0;
			}

			// Clamps to 0..NUMBER_MAX; the setText calls re-enter this method through the watcher
			// before the outer call finishes. Example: typing 250 rewrites the text to 200 and
			// moves the bar to its maximum.
			if (scaledNumber < 0) {
				scaledNumber = 0;
				editText.setText("");
			} else if (scaledNumber > NUMBER_MAX) {
				scaledNumber = NUMBER_MAX;
				editText.setText(Integer.toString(NUMBER_MAX));
			}

			final int seekPosition = seekBarScalingFunction.getSeekPosition(scaledNumber);

			seekBarListenerEnabled = false;

			try {
				seekBar.setProgress(seekPosition);
			} finally {
				seekBarListenerEnabled = true;
			}
		}
	}
	
	public final void setHint(int resId) {
		editText.setHint(resId);
	}
	
	public final void setSliderEnabled(boolean isEnabled) {

		if (isEnabled) {
			seekBar.setEnabled(true);
			editText.setEnabled(true);
			this.setEnabled(true);
		} else {
			seekBar.setEnabled(false);
			editText.setEnabled(false);
			this.setEnabled(false);
			// setProgress(0) only reaches onProgressChanged when the progress actually changes, so
			// the text is also reset directly.
			seekBar.setProgress(0);
			updateSeekPositionText(0);
		}
	}
	
	/**
	 * Reads the text field, not the bar, falling back to NUMBER_NONE.
	 */
	public final int getNumber() {
		if (Assert.isNotEmpty(editText.getText())) {
			try {
				return Integer.parseInt(editText.getText().toString());
			} catch (NumberFormatException e) {
			}
		}
		return NUMBER_NONE;
	}
	
	public final void setNumber(int number) {
		// Shows NUMBER_NONE as empty text, then moves the bar; the listener is not notified
		// because the bar update runs with its listener disabled.
		if (number == NUMBER_NONE) {
			editText.setText(null);
		} else {
			editText.setText(String.valueOf(number));
		}

		afterTextChanged_internal();
	}
	
	private final void updateSeekPositionText(int seekPosition) {
		final int scaledPosition = seekBarScalingFunction.getScaledSeekPosition(seekPosition);
		
		final String scaledPositionText;
		
		// A scaled 0 leaves the field empty so its hint shows.
		if (scaledPosition == NUMBER_NONE) {
			scaledPositionText = "";
		} else {
			scaledPositionText = String.valueOf(scaledPosition);
		}
		
		// disable event handling to avoid a circular callback
		editTextListenerEnabled = false;

		try {
			editText.setText(scaledPositionText);
		} finally {
			editTextListenerEnabled = true;
		}
		
	}
	
	// callback definitions
	public interface SeekBarScalingFunction {	
		/**
		 * Maps a number to a seek bar position and a seek bar position back to a number.
		 */
		public int getSeekPosition(int number);
		public int getScaledSeekPosition(int seekPosition);
	}
	
	public interface OnNumberChangeListener {
		public void onNumberChanged(int number);
	}

}
