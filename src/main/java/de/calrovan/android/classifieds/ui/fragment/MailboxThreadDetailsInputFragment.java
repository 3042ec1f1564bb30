/*
 * Composes a message for a mailbox thread from typed text, an optional picked image and an
 * optional picked place, and submits them through the thread details manager under the thread id
 * taken from the hosting activity's intent extras. A child ImagePickerFragment, looked up or added
 * under a fixed tag, reports images back through onImagePicked. It also gets an extra dialog entry
 * that checks Google Play services and opens the place picker. Each change to the text, image or
 * location calls updateActionButton, which slides the picker buttons and the submit button
 * vertically so that only one of them is in place. The picked image's file path survives
 * recreation through the instance state. A place picker result is turned into a location and
 * submitted at once, while every other activity result is forwarded to the child picker.
 */
package de.calrovan.android.classifieds.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.mailbox.MailboxThreadDetailsManager;
import de.calrovan.android.classifieds.model.LocalMarktImage;
import de.calrovan.android.classifieds.model.Location;
import de.calrovan.android.classifieds.ui.MailboxThreadDetailsActivity;
import de.calrovan.android.classifieds.ui.widget.MarktImageView;

public class MailboxThreadDetailsInputFragment extends Fragment implements ImagePickerFragment.OnImagePickedListener, ImagePickerFragment.OnCustomDialogItemClickedListener, View.OnClickListener {

    private static final String TAG = "ThreadInputFragment";

    /**
     * Fragment tag of {@link #imagePickerFragment}, used for initialization / restoring.
     */
    private static final String TAG_SUBFRAGMENT_IMAGEPICKER = "MailboxThreadDetailsInputFragment_SubFragment_ImagePicker";

    /**
     * Key used for restoring state in {@link #onViewStateRestored(Bundle)} and saving state in
     * {@link #onSaveInstanceState(Bundle)}, containing the file path of a picked image.
     */
    private static final String STATE_KEY_IMAGE_FILE_PATH = "pickedImagePath";

    /**
     * Obtained from the factory at construction; it is used only to submit the composed message.
     */
    private final MailboxThreadDetailsManager mailboxThreadDetailsManager;

    /**
     * Request code for the activity call to {@link #openPlacePicker()}
     */
    private static final int ACTIVITY_REQUEST_CODE_PLACE_PICKER = 3;


    /**
     * Request code to display the play services error dialog. The dialog is displayed when the user
     * clicks on the custom dialog item {@link R.string#selectImage_choice_sendLocation} but play services
     * are outdated or not available.
     */
    private static final int ACTIVITY_REQUEST_CODE_PLAY_SERVICES_DIALOG = 4;

    private EditText messageInput;
    private View pickedImageContainer;
    private MarktImageView pickedImageView;
    private View imagePickerButtonContainer;
    private View submitButton;

    /**
     * The location that the user has choosen to be sent
     */
    private Location pickedLocation;
    /**
     * Set by onImagePicked and cleared by removal or submission; its path is the only composed
     * content written to the instance state.
     */
    private LocalMarktImage pickedImage;

    /**
     * Acceleration interpolator used for {@link #updateActionButton()} animations which move away {@link
     * #imagePickerButtonContainer}.
     */
    private static final Interpolator ACCELERATOR = AnimationUtils.loadInterpolator(Application.getContext(), android
            .R.interpolator.accelerate_decelerate);
    /**
     * Deceleration interpolator used for {@link #updateActionButton()} animations which move in {@link
     * #imagePickerButtonContainer}.
     */
    private static final Interpolator DECELERATOR = AnimationUtils.loadInterpolator(Application.getContext(), android
            .R.interpolator.decelerate_cubic);

    /**
     * Looked up by tag before being created, so a restored child fragment is reused rather than a
     * second one being added.
     */
    private ImagePickerFragment imagePickerFragment;

    public MailboxThreadDetailsInputFragment() {
        mailboxThreadDetailsManager = PulseFactory.getMailboxThreadDetailsManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.mailbox_thread_details_input_fragment, container, false);

        messageInput = (EditText)fragmentView.findViewById(R.id.mailboxThreadDetailsInput_message);
        pickedImageContainer = fragmentView.findViewById(R.id.mailboxThreadDetailsInput_pickedImageContainer);
        pickedImageView = (MarktImageView)fragmentView.findViewById(R.id.mailboxThreadDetailsInput_pickedImageView);
        imagePickerButtonContainer = fragmentView.findViewById(R.id.mailboxThreadDetailsInput_imagePickerButtonContainer);
        submitButton = fragmentView.findViewById(R.id.mailboxThreadDetailsInput_submitButton);
        View removePickedImageButton = fragmentView.findViewById(R.id.mailboxThreadDetailsInput_removePickedImageButton);
        // The remove button is wired here, while the submit button and text watcher are wired in
        // onViewCreated.
        removePickedImageButton.setOnClickListener(this);

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        messageInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-evaluates which action button should be shown, including the
                // clearing done after a submit.
                updateActionButton();
            }
        });

        submitButton.setOnClickListener(this);

        FragmentManager fragmentManager = getChildFragmentManager();
        imagePickerFragment = (ImagePickerFragment)fragmentManager.findFragmentByTag(TAG_SUBFRAGMENT_IMAGEPICKER);
        if (imagePickerFragment == null) {
            imagePickerFragment = new ImagePickerFragment();
            // commitAllowingStateLoss does not throw if the host's state has already been saved.
            fragmentManager.beginTransaction().add(R.id.mailboxThreadDetailsInput_imagePickerButtonContainer,
                    imagePickerFragment, TAG_SUBFRAGMENT_IMAGEPICKER).commitAllowingStateLoss();
        }
        // The listener is set on both a new and a restored child, since it is held only in memory
        // and a restored child has none.
        imagePickerFragment.setOnImagePickedListener(this);

        // The extra dialog entry uses this fragment as its click listener, which leads to
        // onCustomDialogItemClicked.
        ImagePickerFragment.CustomDialogAction customDialogAction = new ImagePickerFragment.CustomDialogAction(R.string.selectImage_choice_sendLocation,
                R.drawable.icon_gps_black54, this);
        imagePickerFragment.addDialogItem(customDialogAction);

        // Places the action buttons for the initial, usually empty, input.
        updateActionButton();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pickedImage != null) {
            outState.putString(STATE_KEY_IMAGE_FILE_PATH, pickedImage.getImagePath());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // On a first creation, or when no image was saved, removePickedImage runs and hides the
        // preview container. A saved path goes back through onImagePicked, which rebuilds the
        // image and shows the preview.
        String imageFilePath = null;
        if (savedInstanceState != null) {
            imageFilePath = savedInstanceState.getString(STATE_KEY_IMAGE_FILE_PATH);
        }

        if (imageFilePath != null) {
            onImagePicked(imageFilePath);
        } else {
            removePickedImage();
        }
    }

    @Override
    public void onImagePicked(String filePath) {
        pickedImage = new LocalMarktImage(filePath);
        pickedImageView.setImageOriginalFormat(pickedImage);
        pickedImageContainer.setVisibility(View.VISIBLE);
        updateActionButton();
    }

    @Override
    public void onCustomDialogItemClicked() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int playServicesAvailability = googleApiAvailability.isGooglePlayServicesAvailable(getActivity());
        // When Play services are missing or outdated, only the error dialog is shown and the place
        // picker is not opened; the user has to choose the entry again.
        if (playServicesAvailability != ConnectionResult.SUCCESS) {
            googleApiAvailability.showErrorDialogFragment(getActivity(), playServicesAvailability,
                    ACTIVITY_REQUEST_CODE_PLAY_SERVICES_DIALOG);
        } else {
            openPlacePicker();
        }
    }

    /**
     * Opens the PlacePicker with the PlacePicker.IntentBuilder.
     * <p>
     * If PlacePicker can't be used due to an inappropiate playServices state, the builder throws an
     * exception, which is logged. This is already checked before calling this method by
     * {@link #onCustomDialogItemClicked()}
     * </p>
     */
    private final void openPlacePicker() {
        // builder.build throws if Play services are unusable; both exceptions are only logged, so
        // no picker appears and nothing else changes.
        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
        try {
            startActivityForResultInternal(builder.build(getActivity()), ACTIVITY_REQUEST_CODE_PLACE_PICKER);
        } catch (GooglePlayServicesRepairableException e) {
            Log.e(TAG, "Google play services not up to date, not enabled or not installed, shouldn't happen " + e
                    .getMessage(), e);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e(TAG, "Google play services not available, shouldn't happen " + e.getMessage(), e);
        }
    }

    /**
     * Starts the activity for a result from the parent fragment, or from this fragment if there is none.
     */
    private final void startActivityForResultInternal(Intent intent, int activityRequestCode) {
        // When nested, the request is issued by the parent fragment, so it is the parent that
        // receives the result.
        Fragment targetFragment = getParentFragment();
        if (targetFragment == null) {
            targetFragment = this;
        }
        targetFragment.startActivityForResult(intent, activityRequestCode);
    }

    /**
     * Removes the picked image and hides its preview.
     */
    private void removePickedImage() {
        pickedImage = null;
        // Clearing the image view and hiding the container keeps the preview in line with
        // pickedImage being null.
        pickedImageView.setImage(null);
        pickedImageContainer.setVisibility(View.GONE);
        updateActionButton();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.mailboxThreadDetailsInput_removePickedImageButton) {
            removePickedImage();
        } else if (v.getId() == R.id.mailboxThreadDetailsInput_submitButton) {
            String message = messageInput.getText().toString();
            // The empty check trims the text, while updateActionButton uses the raw length. For
            // example, a message of two spaces with no image or location shows the submit button,
            // but tapping it only shows the toast.
            if (message.trim().isEmpty() && pickedImage == null && pickedLocation == null) {
                Toast.makeText(getActivity(), R.string.mailboxThreadDetails_newMessage_empty_errorToast,
                        Toast.LENGTH_SHORT).show();
            } else {
                // The untrimmed text is sent. The thread id comes from getIntentExtras, which
                // requires the host to be a MailboxThreadDetailsActivity.
                mailboxThreadDetailsManager.submitMessage(getIntentExtras().getThreadId(), message, pickedImage, pickedLocation);
                pickedImage = null;
                pickedImageView.setImageOriginalFormat(null);
                pickedImageContainer.setVisibility(View.GONE);
                pickedLocation = null;
                // Clearing the text also fires the text watcher; the explicit updateActionButton
                // afterwards covers the image and location having been cleared as well.
                messageInput.setText("");
                updateActionButton();
            }
        }
    }

    /**
     * Toggle between the imagePicker button and button to send a message.
     */
    private void updateActionButton() {
        // Any text, image or location counts as content. For example, text of length 0 with a
        // picked image still yields true.
        boolean haveContentToSubmit = messageInput.getText().length() > 0 || pickedImage != null || pickedLocation != null;
        // One input height is the distance each button slides out of view.
        float currentInputHeight = getActivity().getResources().getDimension(R.dimen.mailboxThreadDetails_inputHeight);

        if (haveContentToSubmit) {
            // With content, the picker buttons slide up by one input height and the submit button
            // returns to its resting position.
            imagePickerButtonContainer.animate().setInterpolator(ACCELERATOR).translationY(-currentInputHeight);
            submitButton.animate().setInterpolator(DECELERATOR).translationY(0);
        } else {
            // Without content, the picker buttons return and the submit button is pushed down by
            // one input height.
            imagePickerButtonContainer.animate().setInterpolator(DECELERATOR).translationY(0);
            submitButton.animate().setInterpolator(ACCELERATOR).translationY(currentInputHeight);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACTIVITY_REQUEST_CODE_PLACE_PICKER) {
            if (resultCode == Activity.RESULT_OK) {
                // A null place leaves the location unset and nothing is sent.
                Place place = PlacePicker.getPlace(data, getActivity());
                if (place != null) {
                    pickedLocation = new Location(place);
                    updateActionButton();
                    // Picking a place submits immediately, together with any text and image
                    // already entered, after which the location is cleared again by onClick.
                    onClick(submitButton);
                }
            }

        } else {
            // Every other request code, including the Play services dialog code, is passed to the
            // image picker so it can handle its own results.
            imagePickerFragment.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Returns the IntentExtras from the attached Activity
     */
    private MailboxThreadDetailsActivity.IntentExtras getIntentExtras() {
        // The cast fails if the fragment is hosted by any other activity type.
        MailboxThreadDetailsActivity mailboxActivity = (MailboxThreadDetailsActivity)getActivity();
        return mailboxActivity.getIntentExtras();
    }

}
