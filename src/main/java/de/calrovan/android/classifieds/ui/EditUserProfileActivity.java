/*
 * An activity that loads the user's profile from a web service, fills editable field widgets and
 * two image-picker fragments with each value and its metadata, and sends the user's edits back.
 * onContentSet looks up the views, connects their warning callbacks to this activity and restores
 * InstanceState. It then either requests the profile or, if the fields were already loaded, only
 * shows the form. Saving gathers every field into one parameter object and runs a request chain
 * that ends by fetching the profile again, and that result repopulates the form. Warning texts
 * come from the profile metadata, and confirmed message ids are remembered so they are not shown
 * again.
 */
package de.calrovan.android.classifieds.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Configuration;
import de.calrovan.android.classifieds.model.Gender;
import de.calrovan.android.classifieds.model.ProfileData;
import de.calrovan.android.classifieds.model.ProfileMetadataItem;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.ui.fragment.SelectProfileImageFragment;
import de.calrovan.android.classifieds.ui.widget.AbstractEditUserProfileField;
import de.calrovan.android.classifieds.ui.widget.EditUserProfileDateField;
import de.calrovan.android.classifieds.ui.widget.EditUserProfileGenderField;
import de.calrovan.android.classifieds.ui.widget.IEditUserProfileField;
import de.calrovan.android.classifieds.ui.widget.LoadingDialog;
import de.calrovan.android.classifieds.ui.widget.LoadingIndicator;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.DialogUtils;
import de.calrovan.android.classifieds.utils.RequestChain;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.EditProfileDataParams;
import de.calrovan.android.classifieds.webservice.GetProfileDataRequest;
import de.calrovan.android.classifieds.webservice.UploadCompanyImageRequest;
import de.calrovan.android.classifieds.webservice.UploadProfileImageRequest;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EditUserProfileActivity extends MarktActivity implements View.OnClickListener, AbstractEditUserProfileField.OnShowWarningMessagesListener {

  /**
   * HTML separator placed between two warning texts; the message is rendered through
   * Html.fromHtml, so two breaks produce one blank line.
   */
  private static final String EMPTY_LINE = "<br/><br/>";

  /**
   * Key under which a launching intent carries a serialized IntentExtras; getIntentExtras reads
   * it.
   */
  public static final String INTENT_EXTRAS = "EditUserProfileActivity_IntentExtras";

  private final Configuration configuration = PulseFactory.getConfigurationManager().getConfiguration();

  /**
   * Bundle key for the serialized InstanceState written in onSaveInstanceState and read in
   * onContentSet.
   */
  private static final String SAVED_INSTANCE_STATE = "EditUserProfileActivity_SavedInstanceState";

  private ScrollView scrollView;

  private LoadingIndicator loadingIndicator;

  private Button saveButton;

  private IEditUserProfileField profileName;

  private IEditUserProfileField companyName;

  private IEditUserProfileField firstName;

  private IEditUserProfileField lastName;

  private IEditUserProfileField addressStreet;

  private IEditUserProfileField addressZip;

  private IEditUserProfileField addressCity;

  private IEditUserProfileField phone;

  private SelectProfileImageFragment profileImageFragment;

  private SelectProfileImageFragment companyImageFragment;

  private EditUserProfileGenderField gender;

  private EditUserProfileDateField birthDay;

  /**
   * Set to true at the end of populateView; it survives recreation through InstanceState and lets
   * onContentSet skip the network reload.
   */
  private boolean fieldsAlreadyLoaded;

  /**
   * Maps a message id to its HTML text; replaced by handleNewData on every profile load and read
   * by prepareMessage.
   */
  protected Map<Integer, String> warningMessages;

  /**
   * Ids the user has confirmed with OK; prepareMessage skips them, so each text is shown at most
   * once until the activity's state is lost.
   */
  private Set<Integer> alreadyDisplayedWarningMessages = new HashSet<Integer>();

  private final UserManager userManager;

  public EditUserProfileActivity() {
    // The base class receives the content layout and the decorator layout; the user manager is
    // fetched once here for the login check in onResumeInternal.
    super(R.layout.edit_user_profile, R.layout.decorator_main_fixed);
    userManager = PulseFactory.getUserManager();
    setUpIconEnabled(true);
  }

  @Override
  protected void onContentSet(Bundle savedInstanceState) {
    super.onContentSet(savedInstanceState);

    setActivityTitle(R.string.editUserProfile_title);
    scrollView = (ScrollView) findViewById(R.id.editUserProfile_scrollView);
    loadingIndicator = (LoadingIndicator) findViewById(R.id.editUserProfile_loadingIndicator);
    saveButton = (Button) findViewById(R.id.editUserProfile_button_save);
    saveButton.setOnClickListener(this);

    // The field references must be set before loadProfileData, because its result handler writes
    // into them.
    initializeDataContainers();

    // On a fresh start there is no bundle and no saved entry, so the defaults stay: nothing loaded
    // and no confirmed warnings.
    if (savedInstanceState != null) {
      InstanceState instanceState = (InstanceState) savedInstanceState.get(SAVED_INSTANCE_STATE);
      if (instanceState != null) {
        instanceState.load(this);
      }
    }

    // After recreation with data already loaded, no request is sent; the loading indicator is
    // hidden and the form is shown.
    if (!fieldsAlreadyLoaded) {
      loadProfileData();
    } else {
      toggleVisibility();
    }
  }

  private void initializeDataContainers() {
    // Each cast needs the layout to declare a widget of the matching type under that id, or a
    // ClassCastException is thrown here.
    profileName = (IEditUserProfileField) findViewById(R.id.editUserProfile_profileName);
    companyName = (IEditUserProfileField) findViewById(R.id.editUserProfile_companyName);
    gender = (EditUserProfileGenderField) findViewById(R.id.editUserProfile_gender);
    firstName = (IEditUserProfileField) findViewById(R.id.editUserProfile_firstName);
    lastName = (IEditUserProfileField) findViewById(R.id.editUserProfile_lastName);
    birthDay = (EditUserProfileDateField) findViewById(R.id.editUserProfile_birthDay);
    addressStreet = (IEditUserProfileField) findViewById(R.id.editUserProfile_street);
    addressZip = (IEditUserProfileField) findViewById(R.id.editUserProfile_zip);
    addressCity = (IEditUserProfileField) findViewById(R.id.editUserProfile_city);
    phone = (IEditUserProfileField) findViewById(R.id.editUserProfile_phone);

    FragmentManager fragmentManager = getSupportFragmentManager();
    profileImageFragment = (SelectProfileImageFragment) fragmentManager.findFragmentById(R.id.editUserProfile_profileImageFragment);
    // pass the max size of an uploadable image to the fragment
    profileImageFragment.setMaxImageUploadSize(configuration.getImageConfigurations().PROFILE_IMAGE.getMaxUploadDimension());
    companyImageFragment = (SelectProfileImageFragment) fragmentManager.findFragmentById(R.id.editUserProfile_companyImageFragment);
    // pass the max size of an uploadable image to the fragment
    companyImageFragment.setMaxImageUploadSize(configuration.getImageConfigurations().COMPANY_IMAGE.getMaxUploadDimension());

    // Every field and both image fragments report warnings to onShowWarningMessages, so one shared
    // set prevents the same id from appearing twice across fields.
    profileName.setOnShowWarningMessagesListener(this);
    profileImageFragment.setOnShowWarningMessagesListener(this);
    companyName.setOnShowWarningMessagesListener(this);
    companyImageFragment.setOnShowWarningMessagesListener(this);
    gender.setOnShowWarningMessagesListener(this);
    firstName.setOnShowWarningMessagesListener(this);
    lastName.setOnShowWarningMessagesListener(this);
    birthDay.setOnShowWarningMessagesListener(this);
    addressStreet.setOnShowWarningMessagesListener(this);
    addressCity.setOnShowWarningMessagesListener(this);
    addressZip.setOnShowWarningMessagesListener(this);
    phone.setOnShowWarningMessagesListener(this);
  }

  private void loadProfileData() {
    // The loading indicator is handed to the request, and the anonymous handler only receives the
    // successful ProfileData.
    new GetProfileDataRequest().submit(new DefaultRequestResultHandler<ProfileData>(this) {
      @Override
      public void handleResult(ProfileData result) {
        handleNewData(result);
      }
    }, loadingIndicator);
  }

  /**
   * Shared by the first load and the save chain: it fills the widgets, swaps in the new warning
   * texts and makes the form visible.
   */
  private void handleNewData(ProfileData result) {
    populateView(result);
    // Only the texts are replaced; alreadyDisplayedWarningMessages is kept, so ids confirmed
    // earlier stay suppressed after a reload.
    warningMessages = result.getMetadata().getWarningMessages();
    scrollView.setVisibility(View.VISIBLE);
  }

  private void populateView(ProfileData result) {
    String profileNameValue = result.getProfileName();
    ProfileMetadataItem profileNameMetadata = result.getProfileNameMetadata();
    // The server value is replaced only when the intent asks for a Facebook prefill and the field
    // is editable. For example, extras (true, "jdoe") with editable metadata show "jdoe"; with
    // non-editable metadata the server value is kept.
    if (prefillFromFacebook(profileNameMetadata)) {
      profileNameValue = getIntentExtras().prefillProfileName;
    }
    profileName.prepare(profileNameMetadata, profileNameValue);
    profileImageFragment.initializeImage(result.getProfileImage(), result.getProfileImageMetadata());

    companyName.prepare(result.getCompanyNameMetadata(), result.getCompanyName());
    companyImageFragment.initializeImage(result.getCompanyImage(), result.getCompanyImageMetadata());

    gender.prepare(result.getGenderMetadata(), result.getGender());
    firstName.prepare(result.getFirstNameMetadata(), result.getFirstName());
    lastName.prepare(result.getLastNameMetadata(), result.getLastName());
    birthDay.prepare(result.getBirthDateMetadata(), result.getBirthDate());

    addressStreet.prepare(result.getAddressStreetMetadata(), result.getAddressStreet());
    addressZip.prepare(result.getAddressZipMetadata(), result.getAddressZip());
    addressCity.prepare(result.getAddressCityMetadata(), result.getAddressCity());

    phone.prepare(result.getPhoneNumberMetadata(), result.getPhoneNumber());
    // Set only after every widget was prepared; onSaveInstanceState stores this flag.
    fieldsAlreadyLoaded = true;
  }

  private boolean prefillFromFacebook(ProfileMetadataItem profileNameMetadata) {
    // Without matching extras getIntentExtras returns EMPTY, whose flag is false, so the server
    // value is used.
    return getIntentExtras().prefillFromFacebook && profileNameMetadata.isEditable();
  }

  /**
   * Used only on the restore path, where no request runs to end the loading state.
   */
  private void toggleVisibility() {
    loadingIndicator.setVisibility(View.GONE);
    scrollView.setVisibility(View.VISIBLE);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // The snapshot holds the activity's own map and set, which the bundle serializes together with
    // the flag.
    InstanceState instanceState = InstanceState.save(this);
    savedInstanceState.putSerializable(SAVED_INSTANCE_STATE, instanceState);
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public void onClick(View v) {
    // Each widget supplies its value or null, and the parameter object collects them all in one
    // request.
    if (v.getId() == R.id.editUserProfile_button_save) {
      EditProfileDataParams editProfileParams = new EditProfileDataParams();
      editProfileParams.setProfileName(profileName.getInputValueOrNull());
      // An empty fragment means the user removed the picture, so the server is asked to delete it.
      editProfileParams.setDeleteProfileImage(profileImageFragment.isImageEmpty());

      editProfileParams.setCompanyName(companyName.getInputValueOrNull());
      editProfileParams.setDeleteCompanyImage(companyImageFragment.isImageEmpty());

      String profileGender = gender.getInputValueOrNull();
      // The gender widget yields a salutation label, which is converted to the enum; a label that
      // does not match gives null.
      editProfileParams.setGender(Gender.fromSalutationLabelOrNull(profileGender));
      editProfileParams.setFirstName(firstName.getInputValueOrNull());
      editProfileParams.setLastName(lastName.getInputValueOrNull());
      editProfileParams.setBirthDate(birthDay.getInputValueOrNull());

      editProfileParams.setAddressStreet(addressStreet.getInputValueOrNull());
      editProfileParams.setAddressCity(addressCity.getInputValueOrNull());
      editProfileParams.setAddressZip(addressZip.getInputValueOrNull());

      editProfileParams.setPhoneNumber(phone.getInputValueOrNull());

      LoadingDialog submitDataloadingDialog = new LoadingDialog(this, getString(R.string.editUserProfile_label_submitting));
      // The edit parameters come first, then the image uploads, and thenIfNotNull drops an upload
      // whose fragment has no uploadable image. GetProfileDataRequest is last, so its ProfileData
      // (the type the handler receives) is fetched after the edits and uploads, while the loading
      // dialog is shown.
      RequestChain
          .create(this)
          .then(editProfileParams)
          .thenIfNotNull(profileImageFragment.hasUploadableImage() ? new UploadProfileImageRequest(profileImageFragment.getImageFile()) : null)
          .thenIfNotNull(companyImageFragment.hasUploadableImage() ? new UploadCompanyImageRequest(companyImageFragment.getImageFile()) : null)
          .then(new GetProfileDataRequest())
          .submit(new RequestChain.ResultHandler<ProfileData>() {
                    @Override
                    public void handleResult(ProfileData result) {
                      handleNewData(result);
                      // The success dialog appears only after the form has been refilled with the
                      // fetched data.
                      DialogUtils.showInfoDialog(EditUserProfileActivity.this, R.string.editUserProfile_successDialog_message);
                    }
                  },
                  submitDataloadingDialog);
    }
  }

  @Override
  protected void onResumeInternal() {
    super.onResumeInternal();

    // Checked on every resume, so the screen closes if the session ended while it was in the
    // background.
    if (!userManager.getUser().isLoggedIn()) {
      // user logged out, since activity is in background --> finish this activity
      finish();
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Activity flow: intent extras
  // ---------------------------------------------------------------------------------------------

  private final IntentExtras getIntentExtras() {
    return getIntentExtras(getIntent());
  }

  /**
   * Returns EMPTY when the intent has no extras or nothing is stored under INTENT_EXTRAS, so
   * callers never receive null.
   */
  private final IntentExtras getIntentExtras(Intent intent) {
    IntentExtras intentExtras;
    Bundle extrasBundle = intent.getExtras();
    if (extrasBundle == null) {
      intentExtras = IntentExtras.EMPTY;
    } else {
      intentExtras = (IntentExtras) extrasBundle.getSerializable(INTENT_EXTRAS);
      if (intentExtras == null) {
        intentExtras = IntentExtras.EMPTY;
      }
    }
    return intentExtras;
  }

  /**
   * Immutable launch options: whether to prefill the profile name and which name to use; the outer
   * activity reads the private fields directly.
   */
  public static final class IntentExtras implements Serializable {

    private static final long serialVersionUID = 4518356183017166861L;

    /**
     * Fallback meaning no prefill, with an empty name that is never used because the flag is
     * false.
     */
    private static final IntentExtras EMPTY = new IntentExtras(false, "");

    private final boolean prefillFromFacebook;

    private final String prefillProfileName;

    public IntentExtras(boolean prefillFromFacebook, String prefillProfileName) {
      this.prefillFromFacebook = prefillFromFacebook;
      this.prefillProfileName = prefillProfileName;
    }

  }

  // ---------------------------------------------------------------------------------------------
  // Top right menu
  // ---------------------------------------------------------------------------------------------

  @Override
  protected boolean onCreateOptionsMenuInternal(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.edit_user_profile, menu);
    return true;
  }

  @Override
  protected boolean onPrepareOptionsMenuInternal(Menu menu) {
    // Always true, so the inflated menu is shown unchanged.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    // The settings item opens SettingsActivity; any other item, such as the up icon, goes to the
    // base class.
    if (item.getItemId() == R.id.editUserProfile_menu_settings) {
      Intent intent = new Intent(this, SettingsActivity.class);
      startActivity(intent);
      result = true;
    } else {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  /**
   * Serializable snapshot of the state that the views do not keep: the load flag, the warning
   * texts and the confirmed ids.
   */
  public static final class InstanceState implements Serializable {

    private static final long serialVersionUID = -6489342036445307840L;

    private boolean fieldsAlreadyLoaded;
    private Map<Integer, String> warningMessages;
    private Set<Integer> alreadyDisplayedWarningMessages;

    /**
     * Copies the references, not the contents, of the map and the set into the snapshot.
     */
    private static final InstanceState save(EditUserProfileActivity activity) {
      InstanceState instanceState = new InstanceState();
      instanceState.fieldsAlreadyLoaded = activity.fieldsAlreadyLoaded;
      instanceState.warningMessages = activity.warningMessages;
      instanceState.alreadyDisplayedWarningMessages = activity.alreadyDisplayedWarningMessages;
      return instanceState;
    }

    /**
     * Restores the same three fields that save wrote, replacing the activity's defaults.
     */
    private final void load(EditUserProfileActivity activity) {
      activity.fieldsAlreadyLoaded = fieldsAlreadyLoaded;
      activity.warningMessages = warningMessages;
      activity.alreadyDisplayedWarningMessages = alreadyDisplayedWarningMessages;
    }

  }

  @Override
  public boolean onShowWarningMessages(final List<Integer> messageIds) {
    boolean messagesDisplayed = false;
    String message = prepareMessage(messageIds);

    if (!Assert.isEmpty(message)) {
      // The dialog is not cancelable, so the ids are marked only when OK is pressed; dismissing it
      // any other way is prevented.
      new AlertDialog.Builder(this)
          .setMessage(Html.fromHtml(message))
          .setCancelable(false)
          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
              dialog.dismiss();
              // All requested ids are added, including ones that were already confirmed; the set
              // ignores duplicates.
              markDisplayed(messageIds);
            }
          })
          .create().show();
      messagesDisplayed = true;
    }
    return messagesDisplayed;
  }

  /**
   * Joins the texts of unconfirmed ids in list order. For example, with [1, 2] and neither
   * confirmed, the result is text1 + EMPTY_LINE + text2. It returns "" for an empty list or when
   * every id is confirmed.
   */
  private String prepareMessage(final List<Integer> messageIds) {
    StringBuilder message = new StringBuilder();
    for (int i = 0; i < messageIds.size(); i++) {
      Integer messageId = messageIds.get(i);

      if (!alreadyDisplayedWarningMessages.contains(messageId)) {
        // separate only from a message that was actually appended before
        if (message.length() != 0) {
          message.append(EMPTY_LINE);
        }
        message.append(warningMessages.get(messageId));
      }
    }
    return message.toString();
  }

  private void markDisplayed(final List<Integer> messageIds) {
    // HashSet.addAll ignores ids that are already present, so calling this again has no effect.
    alreadyDisplayedWarningMessages.addAll(messageIds);
  }

}
