package de.calrovan.android.classifieds.ui.fragment;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Category;
import de.calrovan.android.classifieds.model.GenericAttributeDefinition;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.ui.OnSearchAttributeChangedListener;
import de.calrovan.android.classifieds.ui.widget.DateRangePickerDialog;
import de.calrovan.android.classifieds.ui.widget.GenericDateInputEditText;
import de.calrovan.android.classifieds.ui.widget.GenericInputControl;
import de.calrovan.android.classifieds.ui.widget.GenericInputEditText;
import de.calrovan.android.classifieds.ui.widget.GenericInputSpinner;
import de.calrovan.android.classifieds.ui.widget.GenericInputSpinnerCreateAdvert;
import de.calrovan.android.classifieds.ui.widget.LoadingIndicator;
import de.calrovan.android.classifieds.ui.widget.NumberPickerDialogForApi11;
import de.calrovan.android.classifieds.ui.widget.NumberRangeInputDialog;
import de.calrovan.android.classifieds.ui.widget.NumberRangePickerDialogForApi11;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.Retryable;
import de.calrovan.android.classifieds.webservice.GetGenericAttributesRequest;
import de.calrovan.android.classifieds.webservice.RequestResultHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is the base class for the fragments that hold the user interface for entering
 * an advert's generic attributes both in search and in advert creation.
 */
public class GenericAttributesInputFragment extends Fragment
        implements Iterable<GenericInputControl>, OnSearchAttributeChangedListener {

    /**
     * The category that was provided to {@link #updateView(Long, java.util.Map)}
     */
    private Long categoryId = null;

    /**
     * The request that is currently loading generic attributes for {@link #categoryId}.
     */
    private GetGenericAttributesRequest request;

    /**
     * Flag indicating whether this fragment is used in advert creation.
     */
    private final boolean forAdvertCreation;

    /**
     * Flag indicating if labels for the attribute value input controls are set as controls' hint
     * text.
     * <br />
     * If <code>false</code>, separate text views with labels are added to the array where the
     * attribute input controls are placed.
     */
    private final boolean showLabelsAsHint;

    /**
     * The text intended for introducing the attributes or describing why there are no attributes.
     * This view shall usually communicate an error.
     */
    private TextView introText;

    /**
     * The loading indicator that is displayed during fetching the attributes from the server.
     */
    private LoadingIndicator loadingIndicator;

    /**
     * The list where attribute input controls are placed.
     * <br />
     * This member is <code>null</code> prior to creating the inflated view.
     */
    private LinearLayout list;

    /**
     * The view that is inflated when this fragment's view is created.
     */
    private View root;

    /**
     * The callback that will be called when a parameter in this fragment has been changed.
     */
    private OnSearchAttributeChangedListener onSearchAttributeChangedListener;

    public final void setOnSearchAttributeChangedListener(final OnSearchAttributeChangedListener listener) {
        this.onSearchAttributeChangedListener = listener;
    }

    /**
     * Forwards changes from the child controls. This does nothing when no listener is set.
     */
    public void onSearchAttributeChanged(final boolean ongoingChange) {
        if (this.onSearchAttributeChangedListener != null) {
            this.onSearchAttributeChangedListener.onSearchAttributeChanged(ongoingChange);
        }
    }

    /**
     * In advert creation, labels become hints. In search, separate header labels are added above
     * each control.
     */
    protected GenericAttributesInputFragment(final boolean forAdvertCreation) {
        this.forAdvertCreation = forAdvertCreation;
        this.showLabelsAsHint = forAdvertCreation;
    }

    /**
     * The public no-arg constructor lets the framework recreate the fragment, and it always yields
     * the search variant.
     */
    public GenericAttributesInputFragment() {
        this(false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        this.root = inflater.inflate(R.layout.generic_attributes_input, container, false);

        this.introText = (TextView) this.root.findViewById(R.id.genericAttributesInput_introText);
        this.loadingIndicator = (LoadingIndicator) this.root.findViewById(R.id.genericAttributesInput_loadingIndicator);
        this.list = (LinearLayout) this.root.findViewById(R.id.genericAttributesInput_list);

        this.introText.setText(this.forAdvertCreation ?
                R.string.genericAttributesInputCreateAdvert_text_noCategory :
                R.string.genericAttributesInput_text_noCategory);
        this.loadingIndicator.setLabel(this.forAdvertCreation ?
                R.string.genericAttributesInputCreateAdvert_label_loadingIndicator :
                R.string.genericAttributesInput_label_loadingIndicator);

        // Goes through setCategory, so the list is rebuilt only when the restored ID differs from
        // the field. With no saved state this passes null, which clears a previously set category.
        onRestoreSavedInstanceState(savedInstanceState);

        return this.root;
    }


    /*
     * =========================================================================================
     * Saving and restoring instance state
     * =========================================================================================
     */

    private static final String CATEGORY_ID = "CATEGORY_ID";

    private static final String PREFILL_CRITERIA = "PREFILL_CRITERIA";

    /**
     * Restores the GenericAttributesInputFragment's state from the provided savedInstanceState.
     *
     * @param state the savedInstanceState that is passed in
     * {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     */
    private void onRestoreSavedInstanceState(final Bundle state) {

        Long categoryId = null;
        HashMap<String, String> prefillCriteria = null;

        if (state != null) {

            // A Bundle cannot hold a null long, so 0 stands for "no category" in both directions.
            // A real category with ID 0 would therefore be restored as no category.
            categoryId = state.getLong(CATEGORY_ID, 0);
            if (categoryId == 0) {

                categoryId = null;
            }

            // Unchecked cast, which holds because onSaveInstanceState stores a HashMap<String,
            // String> under this key.
            prefillCriteria = (HashMap<String, String>) state.getSerializable(PREFILL_CRITERIA);
        }

        setCategory(categoryId, prefillCriteria);
    }

    @Override
    public void onSaveInstanceState(final Bundle state) {

        super.onSaveInstanceState(state);
        // Writes 0 for a null category, matching the sentinel read back in
        // onRestoreSavedInstanceState.
        state.putLong(CATEGORY_ID, this.categoryId == null ? 0 : this.categoryId.longValue());

        // Keys are the controls' parameter names, so range controls contribute both their gt and
        // lt entries. These keys match the lookups in updateListView when the state is restored.
        final HashMap<String, String> prefillCriteria = new HashMap<String, String>();
        for (final GenericInputControl genericInput : this) {

            for (final GenericInputControl.Parameter parameter : genericInput) {

                prefillCriteria.put(parameter.getName(), parameter.getValue());
            }
        }
        state.putSerializable(PREFILL_CRITERIA, prefillCriteria);
    }

    /**
     * Sets this generic attributes input fragment's category.
     *
     * @param category the category defining the generic attributes to load.
     * @param prefillCriteria the attributes and values to prefill the input.
     */
    public final void setCategory(final Category category, final Map<String, String> prefillCriteria) {

        this.setCategory(category == null ? null : Long.valueOf(category.getCategoryId()), prefillCriteria, false);
    }

    /**
     * Sets this generic attributes input fragment's category.
     *
     * @param category the category defining the generic attributes to load.
     * @param prefillCriteria the attributes and values to prefill the input.
     * @param forceUpdate <code>true</code> if the generic attributes for the category must be reloaded
     * from the server even if the category was already set before.
     */
    public void setCategory(final Category category, final Map<String, String> prefillCriteria, final boolean forceUpdate) {

        this.setCategory(category == null ? null : Long.valueOf(category.getCategoryId()),
                prefillCriteria, forceUpdate);
    }

    /**
     * Sets this generic attributes input fragment's category.
     *
     * @param categoryId the ID of the category defining the generic attributes to load.
     * @param prefillCriteria the attributes and values to prefill the input.
     */
    public final void setCategory(final Long categoryId, final Map<String, String> prefillCriteria) {

        this.setCategory(categoryId, prefillCriteria, false);
    }

    /**
     * Sets this generic attributes input fragment's category.
     *
     * @param categoryId the ID of the category defining the generic attributes to load.
     * @param prefillCriteria the attributes and values to prefill the input. Any previously entered
     * value will be cleared if <code>null</code> is provided.
     * @param forceUpdate <code>true</code> if the generic attributes for the category must be reloaded
     * from the server even if the category was already set before.
     */
    public void setCategory(final Long categoryId, final Map<String, String> prefillCriteria, final boolean forceUpdate) {

        // Reloads only when the ID actually changes (null-safe comparison) or a reload is forced.
        // Setting the same ID again without forceUpdate keeps the current inputs and ignores
        // prefillCriteria.
        if ( (this.categoryId == null ? categoryId != null : !this.categoryId.equals(categoryId)) || forceUpdate) {

            updateView(categoryId, prefillCriteria);
        }
    }

    /**
     * Updates the fragment with the provided data.
     *
     * @param categoryId the ID of the category defining the generic attributes to load.
     * @param prefillCriteria the attributes and values to prefill the input. Any previously entered
     * value will be cleared if <code>null</code> is provided.
     */
    private final void updateView(final Long categoryId, final Map<String, String> prefillCriteria) {

        // Cancels the pending load so a late result for the previous category cannot fill the list
        // after the category has changed.
        if (this.request != null) {

            this.request.cancel();
            this.request = null;
        }

        this.categoryId = categoryId;
        // Old controls are removed before either branch, so a null category leaves an empty list.
        list.removeAllViews();

        if (categoryId == null) {

            introText.setText(forAdvertCreation ?
                    R.string.genericAttributesInputCreateAdvert_text_noCategory :
                    R.string.genericAttributesInput_text_noCategory);
            introText.setVisibility(View.VISIBLE);
        }
        else {

            // The intro text stays hidden while loading. It reappears only on error or when there
            // are no attributes.
            introText.setVisibility(View.GONE);
            GetGenericAttributesRequest request = new GetGenericAttributesRequest(categoryId.longValue(),
                    forAdvertCreation);
            request.submit(new RequestResultHandler<ArrayList<GenericAttributeDefinition>>() {

                @Override
                public void handleResult(final ArrayList<GenericAttributeDefinition> result) {

                    // The captured prefillCriteria is applied only after the result arrives. If it
                    // is null, the rebuilt controls start empty.
                    updateListView(result, prefillCriteria);
                }

                @Override
                public void handleException(final Exception exception, final Retryable retryable) {

                    // Exceptions and webservice faults show the same error text, and no retry is
                    // offered.
                    showErrorText();
                }

                @Override
                public void handleError(final WebserviceFault fault) {

                    showErrorText();
                }

                private void showErrorText() {

                    introText.setText(forAdvertCreation ?
                            R.string.genericAttributesInputCreateAdvert_text_fetchingAttributesError :
                            R.string.genericAttributesInput_text_fetchingAttributesError);
                    introText.setVisibility(View.VISIBLE);
                }
            }, this.loadingIndicator);
            // Kept so that a later category change can cancel this load.
            this.request = request;
        }
    }

    /**
     * Updates the fragment's view according to the results returned from the webservice.
     *
     * @param attributes the generic attributes whose input controls shall be added to the list.
     * @param prefillCriteria the attributes and values to prefill the input.
     */
    private final void updateListView(final ArrayList<GenericAttributeDefinition> attributes,
            final Map<String, String> prefillCriteria) {

        // Clears again so that only controls for this result end up in the list.
        list.removeAllViews();
        // A null or empty result shows the "no attributes" text instead of an empty list.
        if (Assert.isEmpty(attributes)) {

            introText.setText(forAdvertCreation ?
                    R.string.genericAttributesInputCreateAdvert_text_noAttributesForCategory :
                    R.string.genericAttributesInput_text_noAttributesForCategory);
            introText.setVisibility(View.VISIBLE);
        }
        else {

            for (final GenericAttributeDefinition attribute : attributes) {

                GenericInputControl inputControl;
                switch (attribute.getType()) {

                    case STRING:
                        inputControl = GenericInputEditText.createForText(list.getContext(), attribute,
                                showLabelsAsHint, forAdvertCreation);
                        break;

                    case ENUM:
                        if (this.forAdvertCreation) {

                            inputControl = GenericInputSpinnerCreateAdvert.createForEnum(list.getContext(), attribute);
                        }
                        else {

                            inputControl = GenericInputSpinner.createForEnum(list.getContext(), attribute);
                        }
                        break;

                    case BOOLEAN:
                        if (this.forAdvertCreation) {

                            inputControl = GenericInputSpinnerCreateAdvert.createForBoolean(list.getContext(), attribute);
                        }
                        else {

                            inputControl = GenericInputSpinner.createForBoolean(list.getContext(), attribute);
                        }
                        break;

                    case INTEGER:
                        // Constraints mark the attribute as bounded (picker dialogs), and range
                        // params mark it as a range (gt/lt). Together these give four input
                        // variants.
                        boolean isBounded = attribute.getIntegerConstraints() != null;
                        boolean supportsRange = attribute.hasRangeParams();

                        if (isBounded && supportsRange) {

                            inputControl = createBoundedRangeIntegerInputForApi11(attribute);
                        }
                        else if (isBounded) {

                            inputControl = createBoundedIntegerInputForApi11(attribute);
                        }
                        else if (supportsRange) {

                            inputControl = createUnboundedRangeIntegerInput(attribute);
                        }
                        else {

                            inputControl = GenericInputEditText.createForUnboundedNumber(
                                    getActivityOrContext(), attribute, showLabelsAsHint, forAdvertCreation);
                        }
                        break;

                    // Skipped entirely with continue, so no label and no control are added for
                    // this attribute.
                    case FLOAT:
                        // entering float values is not supported
                        continue;

                    case DATE:
                    case DATETIME:

                        // Reuses the variable declared in the INTEGER case, since all switch cases
                        // share one scope. It is always assigned before it is read.
                        supportsRange = attribute.hasRangeParams();
                        if (supportsRange) {

                            inputControl = createRangeDateInput(attribute);
                        }
                        else if (attribute.getType() == GenericAttributeDefinition.Type.DATE) {

                            inputControl = createDateInput(attribute);
                        }
                        else {

                            inputControl = createDateTimeInput(attribute);
                        }
                        break;

                    case TIME:
                        supportsRange = attribute.hasRangeParams();
                        if (! supportsRange) {

                            inputControl = createTimeInput(attribute);
                        }
                        else {

                            // time ranges are not supported
                            continue;
                        }
                        break;

                    default:
                        // One unknown type aborts the loop, and controls already added for earlier
                        // attributes stay in the list.
                        throw new IllegalStateException("Unknown attribute type: " +
                                attribute.getType() + ".");
                }

                // A plain value and a gt/lt pair can both apply to one control. Null or empty
                // entries are skipped. If only one range bound is non-empty, both are still passed
                // on.
                if (prefillCriteria != null) {

                    final String prefillValue = prefillCriteria.get(attribute.getParamName());
                    final String prefillGtValue = prefillCriteria.get(attribute.getGtParamName());
                    final String prefillLtValue = prefillCriteria.get(attribute.getLtParamName());

                    if (Assert.isNotEmpty(prefillValue)) {

                        inputControl.setParameterValue(prefillValue);
                    }

                    if (Assert.isAnyNotEmpty(prefillGtValue, prefillLtValue)) {

                        inputControl.setParameterValue(prefillGtValue, prefillLtValue);
                    }
                }

                // Registered only after prefilling, so the prefilled values are applied before
                // this fragment listens to the control.
                inputControl.setOnSearchAttributeChangedListener(this);
                // The label goes in before the control so it appears above it. The iterator skips
                // labels because they are not GenericInputControls.
                addAttributeLabel(attribute);
                list.addView(inputControl, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Adds the provided attribute's label to the list.
     * <br />
     * This method is a no-op if {@link #showLabelsAsHint} is <code>true</code>
     *
     * @param attribute the attribute whose label to add.
     */
    private final void addAttributeLabel(final GenericAttributeDefinition attribute) {

        if (! this.showLabelsAsHint) {

            // The same style is applied again as text appearance below.
            final TextView label = new TextView(list.getContext(), null, R.style.Markt_ExtendedSearch_Header_Text);

            // pxFromDps converts density-independent units to pixels for the current screen.
            label.setPadding(Application.pxFromDps(4), Application.pxFromDps(5), 0, 0);
            label.setTextAppearance(list.getContext(), R.style.Markt_ExtendedSearch_Header_Text);
            // Uppercased with the locale supplied by PulseFactory, not the platform default.
            label.setText(attribute.getLabel().toUpperCase(PulseFactory.getLocale()));

            final LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            layout.setMargins(0, Application.pxFromDps(10), 0, 0);
            list.addView(label, layout);
        }
    }

    /**
     * Creates an input control for the provided bounded integer generic attribute for Android
     * Honeycomb and above.
     *
     * @param attribute the integer attribute for which to create a control.
     * @return the created input control.
     */
    private final GenericInputControl createBoundedIntegerInputForApi11(
            final GenericAttributeDefinition attribute) {

        final GenericAttributeDefinition.IntegerConstraints integerConstraints = attribute.getIntegerConstraints();
        final GenericInputControl input = GenericInputEditText.createForDialog(
                getActivityOrContext(), attribute, this.showLabelsAsHint, this.forAdvertCreation);
        input.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {

                // The activity is null while the fragment is detached, and the click is then
                // ignored. The same check guards every dialog below.
                final FragmentActivity activity = GenericAttributesInputFragment.this.getActivity();

                if (activity != null) {

                    // An empty, null or unparseable value falls back to 0 and is then clamped. For
                    // example, with limits 10..50, both "" and "70" open the picker at 10.
                    int initialValue = 0;
                    try {

                        initialValue = Integer.parseInt(input.getParameter().getValue());
                    }
                    catch (final Exception e) {

                        // ignore
                    }

                    if (! integerConstraints.isInRange(initialValue)) {

                        initialValue = integerConstraints.minValue();
                    }

                    NumberPickerDialogForApi11 numberPickerDialog = new NumberPickerDialogForApi11(
                            activity, attribute.getLabel(), integerConstraints.minValue(),
                            integerConstraints.maxValue(), initialValue,
                            new NumberPickerDialogForApi11.OnNumberPickedListener() {

                        public void onNumberPicked(final int number) {

                            input.setParameterValue(Integer.toString(number));
                        }
                    });
                    numberPickerDialog.show();
                }
            }
        });
        return input;
    }

    /**
     * Creates an input control for the provided bounded integer range generic attribute
     * for Android Honeycomb and above.
     *
     * @param attribute the integer range attribute for which to create a control.
     * @return the created input control.
     */
    private final GenericInputControl createBoundedRangeIntegerInputForApi11(
            final GenericAttributeDefinition attribute) {

        final GenericAttributeDefinition.IntegerConstraints integerConstraints = attribute.getIntegerConstraints();
        final GenericInputControl input = GenericInputEditText.createForDialog(
                getActivityOrContext(), attribute, this.showLabelsAsHint, this.forAdvertCreation);
        input.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {

                final FragmentActivity activity = GenericAttributesInputFragment.this.getActivity();

                if (activity != null) {

                    final int minValue = integerConstraints.minValue();
                    final int maxValue = integerConstraints.maxValue();

                    // The lower bound falls back to 0 and is clamped to the minimum. The upper
                    // bound falls back to the maximum. With limits 1..100, empty fields open at
                    // 1..100. Each bound is checked only against the limits, not against the other
                    // bound.
                    int initialMinValue = 0;
                    try {

                        initialMinValue = Integer.parseInt(input.getGtParameter().getValue());
                    }
                    catch (final Exception e) {

                        // ignore
                    }

                    if (! integerConstraints.isInRange(initialMinValue)) {

                        initialMinValue = minValue;
                    }

                    int initialMaxValue = maxValue;
                    try {

                        initialMaxValue = Integer.parseInt(input.getLtParameter().getValue());
                    }
                    catch (final Exception e) {

                        // ignore
                    }

                    if (! integerConstraints.isInRange(initialMaxValue)) {

                        initialMaxValue = maxValue;
                    }

                    NumberRangePickerDialogForApi11 numberPickerDialog = new NumberRangePickerDialogForApi11(
                            activity, attribute.getLabel(), minValue, maxValue,
                            initialMinValue, initialMaxValue,
                            new NumberRangePickerDialogForApi11.OnRangePickedListener() {

                        public void onRangePicked(final int minNumber, final int maxNumber) {

                            input.setParameterValue(Integer.toString(minNumber), Integer.toString(maxNumber));
                        }
                    });
                    numberPickerDialog.show();
                }
            }
        });
        return input;
    }

    /**
     * Creates an input control for the provided unbounded integer range generic attribute.
     *
     * @param attribute the integer range attribute for which to create a control.
     * @return the created input control.
     */
    private final GenericInputControl createUnboundedRangeIntegerInput(
            final GenericAttributeDefinition attribute) {

        final GenericInputControl input = GenericInputEditText.createForDialog(
                getActivityOrContext(), attribute, this.showLabelsAsHint, this.forAdvertCreation);
        input.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {

                final FragmentActivity activity = GenericAttributesInputFragment.this.getActivity();

                if (activity != null) {

                    // These strings go to the dialog unparsed and stay null if a parameter cannot
                    // be read.
                    String initialMinValue = null;
                    try {

                        initialMinValue = input.getGtParameter().getValue();
                    }
                    catch (final Exception e) {

                        // ignore
                    }

                    String initialMaxValue = null;
                    try {

                        initialMaxValue = input.getLtParameter().getValue();
                    }
                    catch (final Exception e) {

                        // ignore
                    }

                    final NumberRangeInputDialog dialog = new NumberRangeInputDialog(activity,
                            attribute.getLabel(), initialMinValue, initialMaxValue,
                            new NumberRangeInputDialog.OnRangeEnteredListener() {

                                public void onRangeEntered(final String minNumber,
                                        final String maxNumber) {

                                    input.setParameterValue(minNumber, maxNumber);
                                }
                            });
                    dialog.show();
                }
            }
        });
        return input;
    }

    /**
     * Creates an input control for the provided date generic attribute.
     *
     * @param attribute the date attribute for which to create a control.
     * @return the created input control.
     */
    private final GenericInputControl createDateInput(final GenericAttributeDefinition attribute) {

        final GenericDateInputEditText input = GenericDateInputEditText.createForDialog(
                getActivityOrContext(), attribute, this.showLabelsAsHint, this.forAdvertCreation);
        input.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {

                final FragmentActivity activity = GenericAttributesInputFragment.this.getActivity();

                if (activity != null) {

                    final Calendar c = Calendar.getInstance();
                    try {

                        final Date date = input.getDateValue();
                        if (date != null) {

                            c.setTime(date);
                        }
                    }
                    catch (final Exception e) {

                        // ignore
                    }

                    final int year = c.get(Calendar.YEAR);
                    final int month = c.get(Calendar.MONTH);
                    final int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog datePickerDialog = new DatePickerDialog(activity,
                            new DatePickerDialog.OnDateSetListener() {

                                @Override
                                public void onDateSet(final DatePicker view, final int year,
                                        final int monthOfYear, final int dayOfMonth) {

                                    // A fresh Calendar is used here, so the stored date carries
                                    // the current time of day, not midnight.
                                    Calendar c = Calendar.getInstance();
                                    c.set(Calendar.YEAR, year);
                                    // Calendar and DatePickerDialog both use zero-based months
                                    // (January = 0), so no conversion is needed here or at 693.
                                    c.set(Calendar.MONTH, monthOfYear);
                                    c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                    input.setDateValue(c.getTime());
                                }
                            }, year, month, dayOfMonth);
                    datePickerDialog.setTitle(attribute.getLabel());
                    datePickerDialog.show();
                }
            }});
        return input;
    }

    /**
     * Creates an input control for the provided time generic attribute.
     *
     * @param attribute the time attribute for which to create a control.
     * @return the created input control.
     */
    private final GenericInputControl createTimeInput(final GenericAttributeDefinition attribute) {

        final GenericDateInputEditText input = GenericDateInputEditText.createForDialog(
                getActivityOrContext(), attribute, this.showLabelsAsHint, this.forAdvertCreation);
        input.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {

                final FragmentActivity activity = GenericAttributesInputFragment.this.getActivity();

                if (activity != null) {

                    final Calendar c = Calendar.getInstance();
                    try {

                        final Date date = input.getDateValue();
                        if (date != null) {

                            c.setTime(date);
                        }
                    }
                    catch (final Exception e) {

                        // ignore
                    }

                    final int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
                    final int minute = c.get(Calendar.MINUTE);

                    TimePickerDialog timePickerDialog = new TimePickerDialog(activity,
                            new TimePickerDialog.OnTimeSetListener() {

                                @Override
                                public void onTimeSet(final TimePicker view, final int hourOfDay,
                                        final int minute) {

                                    // Changes only hour and minute on the captured Calendar. Date,
                                    // seconds and milliseconds come from the existing value, or
                                    // from the current moment if there is none.
                                    c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                    c.set(Calendar.MINUTE, minute);
                                    input.setDateValue(c.getTime());
                                }
                            }, hourOfDay, minute, DateFormat.is24HourFormat(activity));
                    timePickerDialog.setTitle(attribute.getLabel());
                    timePickerDialog.show();
                }
            }});
        return input;
    }

    /**
     * Creates an input control for the provided date-time generic attribute. After the date
     * was picked, the time is asked with a {@link TimePickerDialog}.
     *
     * @param attribute the date-time attribute for which to create a control.
     * @return the created input control.
     */
    private final GenericInputControl createDateTimeInput(final GenericAttributeDefinition attribute) {

        final GenericDateInputEditText input = GenericDateInputEditText.createForDialog(
                getActivityOrContext(), attribute, this.showLabelsAsHint, this.forAdvertCreation);
        input.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {

                final FragmentActivity activity = GenericAttributesInputFragment.this.getActivity();

                if (activity != null) {

                    final Calendar c = Calendar.getInstance();
                    try {

                        final Date date = input.getDateValue();
                        if (date != null) {

                            c.setTime(date);
                        }
                    }
                    catch (final Exception e) {

                        // ignore
                    }

                    final int year = c.get(Calendar.YEAR);
                    final int month = c.get(Calendar.MONTH);
                    final int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
                    final int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
                    final int minute = c.get(Calendar.MINUTE);

                    // Built before the date dialog because the date listener must reference it to
                    // show it once a date is picked.
                    final TimePickerDialog timePickerDialog = new TimePickerDialog(activity,
                            new TimePickerDialog.OnTimeSetListener() {

                                @Override
                                public void onTimeSet(final TimePicker view, final int hourOfDay,
                                        final int minute) {

                                    c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                    c.set(Calendar.MINUTE, minute);
                                    input.setDateValue(c.getTime());
                                }
                            }, hourOfDay, minute, DateFormat.is24HourFormat(activity));
                    timePickerDialog.setTitle(attribute.getLabel());

                    final DatePickerDialog datePickerDialog = new DatePickerDialog(activity,
                            new DatePickerDialog.OnDateSetListener() {

                                @Override
                                public void onDateSet(final DatePicker view, final int year,
                                        final int monthOfYear, final int dayOfMonth) {

                                    // Mutates the Calendar shared with the time listener. Nothing
                                    // is written to the input until a time is also picked, so
                                    // dismissing the time dialog leaves the value unchanged.
                                    c.set(Calendar.YEAR, year);
                                    c.set(Calendar.MONTH, monthOfYear);
                                    c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                    timePickerDialog.show();
                                }
                            }, year, month, dayOfMonth);
                    datePickerDialog.setTitle(attribute.getLabel());
                    datePickerDialog.show();
                }
            }
        });
        return input;
    }

    /**
     * Creates an input control for the provided date range generic attribute.
     * The user is presented with a {@link DateRangePickerDialog} to enter both bounds of the range.
     *
     * @param attribute the date-time range attribute for which to create a control.
     * @return the created input control.
     */
    private final GenericInputControl createRangeDateInput(final GenericAttributeDefinition attribute) {

        final GenericDateInputEditText input = GenericDateInputEditText.createForDialog(
                getActivityOrContext(), attribute, this.showLabelsAsHint, this.forAdvertCreation);
        input.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {

                final FragmentActivity activity = GenericAttributesInputFragment.this.getActivity();

                if (activity != null) {

                    // Either bound may be null when it has not been set yet.
                    final Date dateFrom = input.getGtDateValue();
                    final Date dateTo = input.getLtDateValue();

                    DateRangePickerDialog dateRangePickerDialog = new DateRangePickerDialog(
                            activity, attribute.getLabel(), dateFrom, dateTo,
                            new DateRangePickerDialog.OnDateRangePickedListener() {

                        public void onRangePicked(final Date dateFrom, final Date dateTo) {

                            input.setDateValue(dateFrom, dateTo);
                        }
                    });
                    dateRangePickerDialog.show();
                }
            }
        });
        return input;
    }


    /*
     * =========================================================================================
     * GenericAttributesInputFragment as Iterable<GenericInputControl>
     * =========================================================================================
     */

    public Iterator<GenericInputControl> iterator() {

        // Returns a snapshot of the current input controls and omits label views. Valid only after
        // onCreateView, because the list is null before that.
        final List<GenericInputControl> controls = new ArrayList<GenericInputControl>(this.list.getChildCount());
        for (int i = 0; i < this.list.getChildCount(); ++i) {

            final View view = this.list.getChildAt(i);
            if (view instanceof GenericInputControl) {

                controls.add((GenericInputControl) view);
            }
        }
        return controls.iterator();
    }

    /**
     * Gets the instance of the {@link android.app.Activity} that contains this fragment or
     * the {@link Context} of this fragment's {@link View} as a fallback value.
     *
     * @return the activity that contains this fragment or the {@link Context} of this fragment's
     * {@link View} if this fragment is not contained within an activity at the moment.
     */
    private final Context getActivityOrContext() {

        // Falls back to the root view's context while detached, which requires onCreateView to
        // have run.
        final Context activity = GenericAttributesInputFragment.this.getActivity();
        return (activity == null ? this.root.getContext() : activity);
    }
}
