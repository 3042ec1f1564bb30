/*
 * Composite location field made of an autocomplete text input, a GPS button and a loading
 * indicator that takes the button's place while a location lookup runs. Each non-empty typed text
 * starts a webservice request for region completions, and the results refill the adapter and open
 * the dropdown. Choosing an entry, a GPS result and the public setters all go through
 * updateInternal. That method records the confirmed geo object, rewrites the text with
 * autocompletion blocked and notifies the change listener. The blockAutocompletion flag is shared
 * by the text listener, updateInternal and state restore, so text set by code starts no request.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcelable;
import android.text.Selection;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.AutocompleteEntry;
import de.calrovan.android.classifieds.model.Coordinates;
import de.calrovan.android.classifieds.model.GeoObject;
import de.calrovan.android.classifieds.model.GeoObjectOrName;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.utils.Retryable;
import de.calrovan.android.classifieds.utils.location.MarktLocationProvider;
import de.calrovan.android.classifieds.webservice.GetAutocompletedRegionsRequest;
import de.calrovan.android.classifieds.webservice.GetGeoObjectsRequest;
import de.calrovan.android.classifieds.webservice.RequestResultHandler;

import java.util.Collections;
import java.util.List;

public class GeoInput extends LinearLayout implements View.OnClickListener {
    private ImageButton gpsButton;
    private ClearableAutoCompleteTextView geoInput;
    private View loadingIndicator;

    /**
     * Forwarded unchanged to every completion request as its third argument.
     */
    private boolean autocompleteForAdvertCreation;

    /**
     * Precision handed to the location provider on each GPS lookup; CITY until
     * setGeoLookupPrecision changes it.
     */
    private GetGeoObjectsRequest.Precision lookupPrecision = GetGeoObjectsRequest.Precision.CITY;
    /**
     * Chooses between a retry toast (true) and a retry dialog (false) in the location provider's
     * options.
     */
    private boolean showRetryToast;

    private GeoInputAutoCompleteAdapter autocompleteAdapter;

    private OnGeoChangeListener onGeoChangeListener = null;
    private OnClearRegionListener onClearRegionListener = null;

    /**
     * Geo object of the latest update; typing sets it to null, because typed text is passed on
     * with no object.
     */
    private GeoObject confirmedGeoObject;
    /**
     * Last non-null confirmed object; it survives typing and is reset only by the clear-text
     * callback.
     */
    private GeoObject lastConfirmedGeoObject;
    /**
     * True while text is set by code or restored from state; the text listener does nothing while
     * it is set.
     */
    private boolean blockAutocompletion;

    public interface OnClearRegionListener {
        void onClearRegion(View view);
    }

    public interface OnGeoChangeListener {
        void onGeoChange(GeoInput inputField, CharSequence inputText, GeoObject geoObject);
    }

    public GeoInput(final Context context) {
        super(context);
        init(context, null);
    }

    public GeoInput(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @SuppressLint("NewApi")
    public GeoInput(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private final void init(final Context context, final AttributeSet attrs) {
        setOrientation(HORIZONTAL);
        // Inflating with attachToRoot true adds the layout's children to this view, so the
        // findViewById calls below find the three parts.
        LayoutInflater.from(context).inflate(R.layout.geo_input, this, true);

        autocompleteAdapter = new GeoInputAutoCompleteAdapter(context);

        gpsButton = (ImageButton) findViewById(R.id.geoInput_gps);
        geoInput = (ClearableAutoCompleteTextView) findViewById(R.id.geoInput_input);
        loadingIndicator = findViewById(R.id.geoInput_loadingIndicator);

        gpsButton.setOnClickListener(this);

        // Starts non-clearable, so the clear callback resets nothing until setClearable(true) is
        // called.
        geoInput.setClearable(false);
        geoInput.setAdapter(autocompleteAdapter);

        geoInput.setTextChangeListener(new ClearableAutoCompleteTextView.OnTextChangeListener() {

            @Override
            public void onTextChange(final View view, final CharSequence text) {

                // skip while restoring state or while text is set programmatically
                if (view.getId() == R.id.geoInput_input &&
                    !blockAutocompletion &&
                    !geoInput.isPerformingCompletion() &&
                    text != null) {

                    // show autocompletions
                    final String queryStr = text.toString();
                    // Empty text sends no request, but updateInternal below still runs for it,
                    // with a null object and updateGeoInput false, so the user's text is not
                    // rewritten while typing.
                    if (!queryStr.equals("")) {
                        requestAutocompletedRegions(queryStr);
                    }

                    // update this GeoInput
                    updateInternal(queryStr, null, false);
                }
            }

        });

        // Selecting a dropdown row and clicking it both confirm that row's name and geo object and
        // write the name back into the field.
        geoInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
                                       final long id) {
                final AutocompleteEntry item = autocompleteAdapter.getItem(position);
                updateInternal(item.getName(), item.getGeoObject());
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                // Sets the text to null and drops the confirmed object, keeping the last confirmed
                // one.
                updateInternal(null, null);
            }

        });

        geoInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final AutocompleteEntry item = autocompleteAdapter.getItem(position);
                updateInternal(item.getName(), item.getGeoObject());
            }
        });

        geoInput.setOnClearTextListener(new ClearableEditText.OnClearTextListener() {

            @Override
            public void onClearText(final View view) {
                // Both stored objects are reset only when the field is clearable; otherwise they
                // stay as they were.
                if (geoInput.isClearable()) {
                    // reset confirmed geo objects
                    confirmedGeoObject = null;
                    lastConfirmedGeoObject = null;

                    if (onClearRegionListener != null) {
                        onClearRegionListener.onClearRegion(GeoInput.this);
                    }
                }
            }

        });

    }

    @Override
    protected void dispatchRestoreInstanceState(final SparseArray<Parcelable> container) {
        // Restored text goes through the text listener, and the flag around super makes the
        // listener skip it, so restoring starts no request and leaves the stored geo objects
        // untouched.
        blockAutocompletion = true;
        super.dispatchRestoreInstanceState(container);
        blockAutocompletion = false;
    }

    public void setGeoLookupPrecision(final GetGeoObjectsRequest.Precision lookupPrecision) {
        this.lookupPrecision = lookupPrecision;
    }

    public void setShowRetryToast(final boolean showRetryToast) {
        this.showRetryToast = showRetryToast;
    }

    public void setAutocompleteForAdvertCreation(final boolean autocompleteForAdvertCreation) {
        this.autocompleteForAdvertCreation = autocompleteForAdvertCreation;
    }

    // -- callbacks --

    public void setOnGeoChangeListener(final OnGeoChangeListener onGeoChangeListener) {
        this.onGeoChangeListener = onGeoChangeListener;
    }

    // -- request --

    private final void requestAutocompletedRegions(final String geoPrefix) {
        if ((geoPrefix == null) || ("".equals(geoPrefix))) {
            return;
        }

        // Surrounding whitespace is stripped before sending, e.g. " Bonn " is requested as "Bonn".
        final String trimmedGeoPrefix = geoPrefix.trim();
        final int limit = 10;
        GetAutocompletedRegionsRequest geoCompletionsRequest = new GetAutocompletedRegionsRequest(trimmedGeoPrefix,
                limit, autocompleteForAdvertCreation);
        geoCompletionsRequest.submit(new RequestResultHandler<List<AutocompleteEntry>>() {

            @Override
            public void handleResult(final List<AutocompleteEntry> result) {
                // A null result becomes an empty list, so the adapter is emptied instead of
                // failing in addAll.
                final List<AutocompleteEntry> nonNullResult = (result == null) ? Collections.<AutocompleteEntry> emptyList() : result;
                try {
                    autocompleteAdapter.setGeoCompletions(nonNullResult);
                    // Showing the dropdown can throw when the view's window is no longer valid;
                    // both exceptions are swallowed, so a response that arrives then is dropped
                    // quietly.
                    geoInput.showDropDown();
                } catch (WindowManager.BadTokenException e) {
                    // ignore

                } catch (IllegalArgumentException e) {
                    // ignore
                }

            }

            // Failures and faults are dropped with no message, and the dropdown keeps its earlier
            // entries.
            @Override
            public void handleException(final Exception exception, final Retryable retryable) {
                // ignore

            }

            @Override
            public void handleError(final WebserviceFault webserviceFault) {
                // ignore

            }
        });

    }

    public void onClick(final View clickedView) {
        switch (clickedView.getId()) {
        // Only the GPS button registers this view as its click listener; any other ID does
        // nothing.
        case R.id.geoInput_gps:
            requestLocation();
            return;
        default:
            // nothing
        }

    }

    public void requestLocation() {
        // Null coordinates select the provider's no-argument requestLocation.
        requestGeoFromLocation(null);
    }

    public void requestGeoFromLocation(final Coordinates coordinates) {
        // The GPS button is hidden until one of the two provider callbacks restores it, so no
        // second lookup can be started from it meanwhile.
        startLoadingIndicator();

        final MarktLocationProvider.Options options = new MarktLocationProvider.Options()
                                        .setPrecision(lookupPrecision);

        // Exactly one retry style is enabled per lookup.
        if (showRetryToast) {
            options.setShowRetryToast(true);
        } else {
            options.setShowRetryDialog(true);
        }

        final MarktLocationProvider locationProvider = new MarktLocationProvider(getContext(), options) {

            @Override
            public void onLocationUnavailable() {
                stopLoadingIndicator();
            }

            @Override
            public void onLocationProvided(final GeoObject geo) {
                stopLoadingIndicator();
                // Confirms the provided object and writes its full name into the field, notifying
                // the listener just as a dropdown pick does.
                updateInternal(geo.getFullName(), geo);
            }

        };

        if (coordinates == null) {
            locationProvider.requestLocation();
        } else {
            locationProvider.requestLocation(coordinates);
        }

    }

    // -- view model --

    protected void updateInternal(final String name, final GeoObject geoObject) {
        // Always writes the name into the field as well.
        updateInternal(name, geoObject, true);
    }

    /**
     * Order matters: stored objects are updated first, then the text, then the listener, so a
     * listener reading getGeoObject sees the new value.
     */
    protected void updateInternal(final String name, final GeoObject geoObject, final boolean updateGeoInput) {
        this.confirmedGeoObject = geoObject;
        // store this as last confirmed, too
        if (geoObject != null) {
            // Null never overwrites the last confirmed object, e.g. pick A and then type:
            // confirmed becomes null, last confirmed stays A.
            this.lastConfirmedGeoObject = geoObject;
        }

        if (updateGeoInput) {
            // temporarily disable autocompletion
            geoInput.setAdapter((ArrayAdapter<?>) null);
            try {
                // change text without triggering autocompletion
                blockAutocompletion = true;
                geoInput.setText(name);

                // scroll input to the right (at the next message cycle)
                geoInput.post(new Runnable() {

                    @Override
                    public void run() {
                        if (geoInput.getSelectionStart() == 0 && geoInput.getSelectionEnd() == 0) {
                            // keep the cursor at the right
                            if (geoInput.getText() != null && geoInput.getLayout() != null) {
                                Selection.moveToRightEdge(geoInput.getText(), geoInput.getLayout());
                            }
                        }

                    }
                });
            } finally {
                // enable autocompletion again
                geoInput.setAdapter(autocompleteAdapter);
                blockAutocompletion = false;
            }
        }

        // Called for typed text and for code updates alike; inputText may be null, e.g. after
        // setGeo(null).
        if (onGeoChangeListener != null) {
            onGeoChangeListener.onGeoChange(this, name, geoObject);
        }

    }

    private final void startLoadingIndicator() {
        gpsButton.setVisibility(GONE);
        loadingIndicator.setVisibility(VISIBLE);
    }

    private final void stopLoadingIndicator() {
        loadingIndicator.setVisibility(GONE);
        gpsButton.setVisibility(VISIBLE);
    }

    // -- getText --

    public final String getGeoName() {
        // The current text, which after typing may differ from the confirmed object's name.
        return geoInput.getText().toString();
    }

    // -- setText --

    public void setGeo(final GeoObjectOrName geoObjectOrName) {
        if (geoObjectOrName == null) {
            // Null clears both the text and the confirmed object.
            updateInternal(null, null);
        } else {
            updateInternal(geoObjectOrName.getName(), geoObjectOrName.getGeoObject());
        }
    }

    public void setGeoName(final String name) {
        // A bare name confirms no object, so getGeoObject returns null afterwards while the last
        // confirmed object stays.
        updateInternal(name, null);
    }

    public void setGeoObject(final GeoObject geoObject) {
        // The field shows the object's full name; null clears both the text and the confirmed
        // object.
        updateInternal((geoObject == null) ? null : geoObject.getFullName(), geoObject);
    }

    public GeoObject getGeoObject() {
        return confirmedGeoObject;
    }

    public GeoObject getLastConfirmedGeoObject() {
        return lastConfirmedGeoObject;
    }

    // -- clearable --

    public boolean isClearable() {
        return geoInput.isClearable();
    }

    public void setClearable(final boolean clearable) {
        geoInput.setClearable(clearable);
    }

    public void setOnClearRegionListener(final OnClearRegionListener onClearRegionListener) {
        this.onClearRegionListener = onClearRegionListener;
    }

}
