/*
 * Builds a read-only ClearableEditText. Taps on it call launchSelectionActivity and its clear icon
 * calls onClearText, so subclasses pick a value in another activity and only display it here.
 * Attributes captured in onInflate are applied to the widget once in onCreateView and then
 * dropped. Saved state goes to onRestoreInstanceState after the input exists, and onViewCreated is
 * rerouted to an overload that receives the typed input.
 */
package de.calrovan.android.classifieds.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.calrovan.android.classifieds.ui.widget.ClearableEditText;

public abstract class AbstractActivityLaunchingInputFragment extends Fragment {
    private ClearableEditText input;
    /**
     * Set by onInflate before onCreateView when the fragment comes from a layout; otherwise null,
     * and the input is built without XML attributes.
     */
    private AttributeSet mAttributeSet;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ClearableEditText input = new ClearableEditText(inflater.getContext(), mAttributeSet);
        // TYPE_NULL keeps the soft keyboard closed. Together with disabling focus in touch mode,
        // the first tap fires the click listener instead of just focusing the field.
        input.setInputType(InputType.TYPE_NULL);
        input.setClickable(true);
        // Make sure the input is not editable but only 'clickable'.
        input.setFocusableInTouchMode(false);

        // Handle 'clear text' click
        input.setOnClearTextListener(new ClearableEditText.OnClearTextListener() {
            @Override
            public void onClearText(View v) {
                AbstractActivityLaunchingInputFragment.this.onClearText();
            }
        });

        // Handle normal clicks on the input
        input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSelectionActivity();
            }
        });

        // Assigned before state is restored, so subclasses can reach it through getInput() in
        // onRestoreInstanceState.
        this.input = input;
        mAttributeSet = null;

        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }

        return input;
    }

    protected ClearableEditText getInput() {
        return input;
    }

    protected abstract void onClearText();

    protected abstract void launchSelectionActivity();

    protected void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        mAttributeSet = attrs;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // super.onViewCreated is not called. The stored input is the same view that onCreateView
        // returned.
        onViewCreated(input, savedInstanceState);
    }

    /**
     * Called instead of super.onViewCreated() to notify subclasses about the created view, handing them the custom
     * input field.
     */
    public void onViewCreated(ClearableEditText input, Bundle savedInstanceState) {

    }
}
