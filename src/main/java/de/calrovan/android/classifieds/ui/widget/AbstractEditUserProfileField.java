/*
 * Base view for a profile field that shows either a read-only text or an editable input, chosen by
 * the metadata given to prepare. Subclasses inflate their layout and assign displayField and
 * inputField in inflateAndFindViews, which init calls before it applies the XML attributes to the
 * input. prepare must run before getInputValueOrNull, because both read metadata. Metadata is kept
 * across state saving through SavedState; on restore, visibility, the touch listener and the hint
 * are set again, but the texts are not.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.ProfileMetadataItem;

import java.util.List;

public abstract class AbstractEditUserProfileField extends LinearLayout implements IEditUserProfileField {

    protected TextView displayField;
    protected ClearableEditText inputField;
    protected ProfileMetadataItem metadata;

    /**
     * Called on ACTION_UP when the metadata has warning ids, so it must be set before such a field
     * can be touched.
     */
    private OnShowWarningMessagesListener listener;

    private static final String INPUT_TYPE_TEXT = "text";
    private static final String INPUT_TYPE_NONE = "none";
    private static final String INPUT_TYPE_NUMBER = "number";
    private static final String INPUT_TYPE_PHONE = "phone";

    @SuppressWarnings("UnusedDeclaration")
    @SuppressLint("NewApi")
    public AbstractEditUserProfileField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @SuppressWarnings("UnusedDeclaration")
    public AbstractEditUserProfileField(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @SuppressWarnings("UnusedDeclaration")
    public AbstractEditUserProfileField(Context context) {
        super(context);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();

        // Must come first: every line below uses inputField or displayField, which only the
        // subclass assigns.
        inflateAndFindViews(context);

        boolean isClearable = false;
        boolean isClickable = true;
        boolean isFocusableInTouchMode = true;
        CharSequence inputType = null;
        // -1 means the attribute was absent, so the view keeps its own id.
        int inputFieldId = -1;
        int displayFieldId = -1;

        if (attrs != null) {
            TypedArray typedArray = theme.obtainStyledAttributes(
                    attrs, R.styleable.EditUserProfileField, 0, 0);
            // Attributes are read by raw index, so these numbers must match the order of the
            // EditUserProfileField styleable; without attrs the defaults above apply.
            isClearable = typedArray.getBoolean(3, isClearable);
            isClickable = typedArray.getBoolean(2, isClickable);
            isFocusableInTouchMode = typedArray.getBoolean(1, isFocusableInTouchMode);
            inputType = typedArray.getText(0);
            inputFieldId = typedArray.getResourceId(4, inputFieldId);
            displayFieldId = typedArray.getResourceId(5, displayFieldId);
            typedArray.recycle();
        }

        inputField.setClearable(isClearable);
        inputField.setClickable(isClickable);
        inputField.setFocusableInTouchMode(isFocusableInTouchMode);
        setInputType(inputType);
        if (inputFieldId != -1) {
            inputField.setId(inputFieldId);
        }
        if (displayFieldId != -1) {
            displayField.setId(displayFieldId);
        }
    }

    protected abstract void inflateAndFindViews(Context context);

    /**
     * Case-sensitive mapping from the XML string; null or an unknown value such as "Phone" leaves
     * the input type unchanged.
     */
    private void setInputType(CharSequence inputType) {
        if (inputType != null) {
            String inputTypeStr = inputType.toString();
            if (inputTypeStr.equals(INPUT_TYPE_TEXT)) {
                inputField.setInputType(InputType.TYPE_CLASS_TEXT);
            } else if (inputTypeStr.equals(INPUT_TYPE_NONE)) {
                inputField.setInputType(InputType.TYPE_NULL);
            } else if (inputTypeStr.equals(INPUT_TYPE_NUMBER)) {
                inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (inputTypeStr.equals(INPUT_TYPE_PHONE)) {
                inputField.setInputType(InputType.TYPE_CLASS_PHONE);
            }
        }
    }

    @Override
    public void prepare(ProfileMetadataItem metadata, String value) {
        // Stored first because toggleVisibility, prepareWarningMessages and setOptionalHint all
        // read the field.
        this.metadata = metadata;
        toggleVisibility();
        // The hidden view's text is cleared, so only the visible view holds the value.
        if (this.metadata.isEditable()) {
            displayField.setText(null);
            inputField.setText(value);
            prepareWarningMessages();
        } else {
            displayField.setText(value);
            inputField.setText(null);
        }
        setOptionalHint(metadata);
    }

    private void toggleVisibility() {
        if (metadata.isEditable()) {
            displayField.setVisibility(GONE);
            inputField.setVisibility(VISIBLE);
        } else {
            displayField.setVisibility(VISIBLE);
            inputField.setVisibility(GONE);
        }
    }

    private void setOptionalHint(ProfileMetadataItem metadata) {
        // apply a hint only for not mandatory items
        if (this.metadata.isMandatory()) {
            inputField.setHint("");
        } else {
            inputField.setHint(R.string.hint_optional);
        }
    }

    private void prepareWarningMessages() {
        // Re-evaluated on each prepare; with no ids the listener is removed so one from an earlier
        // metadata does not linger.
        if (!this.metadata.getWarningMessageIds().isEmpty()) {
            inputField.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only a finger lift asks the listener, and its result decides whether the
                    // touch is consumed; other actions return false so the input handles them.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        return listener.onShowWarningMessages(metadata.getWarningMessageIds());
                    }

                    return false;
                }
            });
        } else {
            inputField.setOnTouchListener(null);
        }
    }

    @Override
    public String getInputValueOrNull() {
        // Read-only fields give null, so callers can tell them from an empty input, which gives
        // "".
        return metadata.isEditable() ? inputField.getText().toString() : null;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.metadata = metadata;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast expects the state produced by onSaveInstanceState above.
        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());
        metadata = ss.metadata;
        // Metadata is null if state was saved before prepare; then nothing is reapplied.
        if (metadata != null) {
            toggleVisibility();
            if (metadata.isEditable()) {
                prepareWarningMessages();
            }
            setOptionalHint(metadata);
        }
    }

    /**
     * Parcels the superclass state followed by the metadata as a Serializable; writeToParcel and
     * the Parcel constructor must keep this same order.
     */
    static class SavedState extends BaseSavedState {
        ProfileMetadataItem metadata;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            metadata = (ProfileMetadataItem)in.readSerializable();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeSerializable(metadata);
        }

        public static final Creator<SavedState> CREATOR
                = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    public void setOnShowWarningMessagesListener(OnShowWarningMessagesListener listener) {
        this.listener = listener;
    }

    /**
     * Returning true consumes the ACTION_UP touch on the input field.
     */
    public interface OnShowWarningMessagesListener {
        boolean onShowWarningMessages(List<Integer> warningMessageIds);
    }

}
