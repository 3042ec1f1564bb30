/*
 * Collects an advert from a form of views and fragments, checks it by sending a create request to
 * the webservice, then hands the upload to a background service and finishes. The constructor
 * decides whether login is promoted. onContentSet looks up the views and either starts a new
 * advert or replays saved layout flags. onResumeFragments promotes login once, or otherwise
 * prefills contact fields from the user. A submit click stores user preferences, builds the Advert
 * and its attribute map, and sends the request. On success the advert is tracked, the upload
 * service is started and a dialog is shown. Closing the dialog finishes the activity through a
 * Facebook login screen or an interstitial. Four flags survive recreation through InstanceState.
 */
package de.calrovan.android.classifieds.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.interstitial.Interstitial;
import de.calrovan.android.classifieds.interstitial.InterstitialManager;
import de.calrovan.android.classifieds.interstitial.Slot;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.AdvertAttribute;
import de.calrovan.android.classifieds.model.AdvertType;
import de.calrovan.android.classifieds.model.Category;
import de.calrovan.android.classifieds.model.GeoObjectOrName;
import de.calrovan.android.classifieds.model.IMarktImage;
import de.calrovan.android.classifieds.model.PriceInfo;
import de.calrovan.android.classifieds.model.SubjectAndBody;
import de.calrovan.android.classifieds.persistence.AdvertTypeManager;
import de.calrovan.android.classifieds.persistence.ConfigurationManager;
import de.calrovan.android.classifieds.persistence.User;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.service.advertupload.CreateAdvertUpload;
import de.calrovan.android.classifieds.service.advertupload.CreateAdvertUploadService;
import de.calrovan.android.classifieds.service.advertupload.ShareAdvertOnFacebookService;
import de.calrovan.android.classifieds.tracking.TrackingEvent;
import de.calrovan.android.classifieds.ui.fragment.CategoryInputFragment;
import de.calrovan.android.classifieds.ui.fragment.CreateAdvertAdvertTypeInputFragment;
import de.calrovan.android.classifieds.ui.fragment.CreateAdvertCategoryInputFragment;
import de.calrovan.android.classifieds.ui.fragment.CreateAdvertGenericAttributesInputFragment;
import de.calrovan.android.classifieds.ui.fragment.CreateAdvertImagesFragment;
import de.calrovan.android.classifieds.ui.fragment.CreateAdvertPriceAndTypeInputFragment;
import de.calrovan.android.classifieds.ui.fragment.GenericAttributesInputFragment;
import de.calrovan.android.classifieds.ui.widget.ExpandablePanel;
import de.calrovan.android.classifieds.ui.widget.GenericInputControl;
import de.calrovan.android.classifieds.ui.widget.GeoInput;
import de.calrovan.android.classifieds.ui.widget.LoadingDialog;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.location.LastLocationStore;
import de.calrovan.android.classifieds.webservice.CreateAdvertRequest;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.GetGeoObjectsRequest;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity for basic advert input.
 * 
 */
public class CreateAdvertActivity extends MarktActivity implements View.OnClickListener {

  /**
   * Preference key handed to the login screen's skip-confirmation dialog.
   */
  private static final String SKIP_LOGIN_PREFERENCE = "CreateAdvertActivity_SkipLogin_Preference";
  /**
   * Bundle key under which onSaveInstanceState stores the InstanceState and initializeAdvert looks
   * it up again.
   */
  private static final String SAVED_INSTANCE_STATE = "CreateAdvertActivity_SavedInstanceState";

  /**
   * Initialized before the constructor body runs, so the constructor can already read the
   * advert-creation configuration.
   */
  private final ConfigurationManager configurationManager = PulseFactory.getConfigurationManager();
  /**
   * Fixed at construction; always false when the configuration forces login.
   */
  private final boolean promoteLogin;
  /**
   * Set before LoginActivity is started, so returning to onResumeFragments does not promote login
   * a second time; kept across recreation by InstanceState.
   */
  private boolean loginPromoted;
  private UserManager userManager;
  private AdvertTypeManager advertTypeManager;
  private LastLocationStore lastLocationStore;
  /**
   * Becomes true only once a field has actually been filled, either from the user or from an
   * advert; after that, user data no longer overwrites the inputs on later resumes.
   */
  private boolean fieldsPrefilled;
  /**
   * Records that the email view was moved into the optional panel, so InstanceState can replay the
   * move after recreation.
   */
  private boolean showEmailAsOptional;
  /**
   * Same as showEmailAsOptional, for the geo input.
   */
  private boolean showGeoAsOptional;
  /**
   * Parent that holds geoInput until showGeoAsOptional moves it.
   */
  private ViewGroup inputFieldsGroup;
  private InterstitialManager interstitialManager;
  private Interstitial advertSubmittedInterstitial;

  // Content
  private Button submitButton;
  /**
   * Supplies the image list for the upload and is prefilled by prefillWithAdvert.
   */
  private CreateAdvertImagesFragment imagesFragment;
  private CheckBox shareOnFacebookCheckbox;

  // Essential inputs
  private EditText subjectInput;
  private EditText bodyInput;
  private CreateAdvertCategoryInputFragment categoryInput;
  private CreateAdvertPriceAndTypeInputFragment priceAndTypeInput;
  private GeoInput geoInput;
  /**
   * Parent that holds emailInput until showEmailAsOptional moves it.
   */
  private ViewGroup contactInformationGroup;
  private EditText emailInput;
  private EditText phoneInput;

  // Optional inputs
  private ExpandablePanel optionalAttributesPanel;
  /**
   * Content of the expandable panel; moved email and geo views are inserted at index 1.
   */
  private ViewGroup optionalAttributesGroup;
  private CreateAdvertAdvertTypeInputFragment advertTypeInput;
  private GenericAttributesInputFragment genericAttributesFragment;

  /**
   * Constructor.
   * 
   * @param promoteLogin Flag, if login should be promoted or not.
   */
  public CreateAdvertActivity(boolean promoteLogin) {
    // Content and decorator layouts for the base activity; the content layout must contain every
    // id looked up in onContentSet.
    super(R.layout.create_advert_content_withimages, R.layout.decorator_main_fixed);

    // A forced login in the configuration overrides the constructor argument: login becomes
    // required and the optional promotion is turned off.
    if (configurationManager.getConfiguration().isAdvertCreationForceLogin()) {
      // Ignore subclass-defined login requirement & always require login
      setLoginRequired(R.string.createAdvert_text_loginIntro);
      this.promoteLogin = false;
    } else {
      this.promoteLogin = promoteLogin;
    }
  }

  /**
   * Constructor.
   */
  public CreateAdvertActivity() {
    // The default constructor promotes login.
    this(true);
  }

  @Override
  public void onContentSet(Bundle savedInstanceState) {
    super.onContentSet(savedInstanceState);

    setActivityTitle(R.string.createAdvert_title);

    userManager = PulseFactory.getUserManager();
    advertTypeManager = PulseFactory.getAdvertTypeManager();
    lastLocationStore = PulseFactory.getLastLocationStore();
    interstitialManager = PulseFactory.getInterstitialManager();

    // Content
    shareOnFacebookCheckbox = (CheckBox) findViewById(R.id.createAdvert_checkbox_shareOnFacebook);
    submitButton = (Button) findViewById(R.id.createAdvert_button_submit);
    imagesFragment = (CreateAdvertImagesFragment) getSupportFragmentManager().findFragmentById(
        R.id.createAdvert_images);

    // Essential inputs
    inputFieldsGroup = (ViewGroup) findViewById(R.id.createAdvert_group_inputFields);
    subjectInput = (EditText) findViewById(R.id.createAdvert_input_subject);
    bodyInput = (EditText) findViewById(R.id.createAdvert_input_body);
    categoryInput = (CreateAdvertCategoryInputFragment) getSupportFragmentManager().findFragmentById(
        R.id.createAdvert_input_category);
    priceAndTypeInput = (CreateAdvertPriceAndTypeInputFragment) getSupportFragmentManager().findFragmentById(
        R.id.createAdvert_input_priceAndType);
    contactInformationGroup = (ViewGroup) findViewById(R.id.createAdvert_group_contactInformation);
    emailInput = (EditText) findViewById(R.id.createAdvert_input_email);
    phoneInput = (EditText) findViewById(R.id.createAdvert_input_phone);

    // Optional inputs
    optionalAttributesPanel = (ExpandablePanel) findViewById(R.id.createAdvert_optional_expandablePanel);
    // The optional group is the panel's content view, so views moved into it appear inside the
    // collapsible panel.
    optionalAttributesGroup = (ViewGroup) optionalAttributesPanel.getContent();
    advertTypeInput = (CreateAdvertAdvertTypeInputFragment) getSupportFragmentManager().findFragmentById(
        R.id.createAdvert_input_advertType);
    geoInput = (GeoInput) findViewById(R.id.createAdvert_input_geo);
    genericAttributesFragment = (CreateAdvertGenericAttributesInputFragment) getSupportFragmentManager()
        .findFragmentById(R.id.createAdvert_fragment_genericAttributes);

    // Manual initialization
    categoryInput.setSubjectAndBodySource(new CreateAdvertCategoryInputFragment.SubjectAndBodySource() {

      @Override
      public SubjectAndBody getSubjectAndBody() {
        return new SubjectAndBody(getSubject(), getBody());
      }
    });
    // Every category change reloads the generic attribute controls with no preset values (null).
    categoryInput.setOnCategoryChangeListener(new CategoryInputFragment.OnCategoryChangeListener() {
      @Override
      public void onCategoryChange(Category category) {
        genericAttributesFragment.setCategory(category, null);
      }
    });
    // Lookups use zipcode precision; the resulting geo name is later stored as the advert's
    // zipcode.
    geoInput.setGeoLookupPrecision(GetGeoObjectsRequest.Precision.ZIPCODE);
    geoInput.setShowRetryToast(true);
    submitButton.setOnClickListener(this);

    // Advert-submitted-interstitial
    advertSubmittedInterstitial = interstitialManager.prepareInterstitial(this, getInterstitialSlot());

    // Initialize advert fields
    initializeAdvert(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Only the four layout and flow flags are captured here, not the text of the inputs.
    final InstanceState instanceState = InstanceState.save(this);
    savedInstanceState.putSerializable(SAVED_INSTANCE_STATE, instanceState);
    // The state is put into the bundle before super, so it is in place when the base class
    // finishes saving.
    super.onSaveInstanceState(savedInstanceState);
  }

  /**
   * Takes the fresh-advert path both for a null bundle and for a bundle without the saved key. The
   * restore path replays only the flags, so the default advert type and the region lookup are not
   * applied again.
   */
  private final void initializeAdvert(Bundle savedInstanceState) {

    if (savedInstanceState == null) {
      initializeNewAdvert();
    } else {
      final InstanceState instanceState = (InstanceState) savedInstanceState.get(SAVED_INSTANCE_STATE);
      if (instanceState == null) {
        initializeNewAdvert();
      } else {
        instanceState.load(this);
      }
    }
  }

  /**
   * Default initialization of a new advert request.
   */
  protected void initializeNewAdvert() {
    // New adverts start as a private offer.
    setAdvertType(advertTypeManager.getKnownTypes().PRIVATE_OFFER);
    final User user = userManager.getUser();
    // Fills email and phone from the user only where the inputs are empty.
    prefillFromUserIfNotPrefilledBefore(user);

    // Show email as optional if it already has a predefined value
    if (Assert.isNotEmpty(getEmail())) {
      // Runs after the prefill, so an email taken from the user also moves the field into the
      // optional panel.
      showEmailAsOptional();
    }

    // Preselect advert creation region, if possible
    final GeoObjectOrName preferredAdvertCreationRegion = getPreferredAdvertCreationRegion();
    // The geo input is set even when the region is empty.
    geoInput.setGeo(preferredAdvertCreationRegion);
    // A known region means the user rarely needs to change it, so the input moves to the optional
    // panel; with no region, a location lookup is started instead.
    if (!preferredAdvertCreationRegion.isEmpty()) {
      showGeoAsOptional();
    } else {
      // If no region has been selected yet, try to determine the current location
      geoInput.requestLocation();
    }
  }

  /**
   * Moves the email view from the contact group to position 1 of the optional panel with full
   * width. addView fails if the view still has a parent, so this expects the email view to still
   * be in contactInformationGroup.
   */
  private void showEmailAsOptional() {
    showEmailAsOptional = true;
    contactInformationGroup.removeView(emailInput);
    optionalAttributesGroup.addView(emailInput, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Moves the geo input to position 1 of the optional panel. No layout params are passed, so its
   * current params are reused.
   */
  private void showGeoAsOptional() {
    showGeoAsOptional = true;
    inputFieldsGroup.removeView(geoInput);
    optionalAttributesGroup.addView(geoInput, 1);
  }

  @Override
  protected void onResumeFragments() {
    super.onResumeFragments();

    final User user = userManager.getUser();

    // Promote login
    if (promoteLogin && !loginPromoted && !user.isLoggedIn()) {
      // The flag is set before the login screen opens, so the resume after coming back takes the
      // prefill branch.
      loginPromoted = true;

      // do not promote for a second time
      final LoginActivity.IntentExtras loginExtras = new LoginActivity.IntentExtras();
      loginExtras.setIntroText(getString(R.string.createAdvert_text_loginIntro));
      loginExtras.setTitle(getString(R.string.createAdvert_title));
      // The skip button asks for confirmation; that dialog uses SKIP_LOGIN_PREFERENCE as its
      // preference key.
      loginExtras.enableSkipButton(getString(R.string.createAdvert_buttonLabel_loginSkip));
      loginExtras.enableSkipConfirmationDialog(getString(R.string.createAdvert_buttonLabel_loginConfirmation),
          SKIP_LOGIN_PREFERENCE);

      LoginActivity.start(this, loginExtras);
    } else {
      // Covers normal resumes and the return from login. There a newly logged-in user's email and
      // phone can fill the still-empty inputs.
      prefillFromUserIfNotPrefilledBefore(user);
    }
  }

  /**
   * The flag is set only when something was filled. A user with neither email nor phone leaves it
   * false, so a later resume, for example after login, can still prefill.
   */
  private final void prefillFromUserIfNotPrefilledBefore(User user) {
    if (!fieldsPrefilled) {
      final String email = user.getEmail();
      final String phoneNumber = user.getPhoneNumber();

      // Fills the email only when the input is empty. Editing stays enabled unless the user is
      // logged in.
      if (Assert.isNotEmpty(email) && Assert.isEmpty(getEmail())) {
        fieldsPrefilled = true;
        // If the user is logged in, do not allow editing e-mail
        setEmail(email, user.isLoggedIn());
      }

      // The phone is likewise filled only into an empty input.
      if (Assert.isNotEmpty(phoneNumber) && Assert.isEmpty(getPhone())) {
        fieldsPrefilled = true;
        phoneInput.setText(phoneNumber);
      }
    }
  }

  /**
   * Precedence is the user's stored preferred region, then the device region from the last
   * location store, then an empty object; it never returns null.
   */
  private GeoObjectOrName getPreferredAdvertCreationRegion() {
    final User user = userManager.getUser();
    final String preferredRegion = user.getPreferredAdvertCreationRegion();

    if (Assert.isNotEmpty(preferredRegion)) {
      // A preferred region by the user itself always takes precedence
      return GeoObjectOrName.fromName(preferredRegion);
    } else {
      final String deviceRegion = lastLocationStore.getDeviceRegion();

      if (Assert.isNotEmpty(deviceRegion)) {
        return GeoObjectOrName.fromName(deviceRegion);
      }
    }

    return GeoObjectOrName.empty();
  }

  private String getSubject() {
    return subjectInput.getText().toString();
  }

  private void setSubject(String subject) {
    subjectInput.setText(subject);
  }

  private String getBody() {
    return bodyInput.getText().toString();
  }

  private void setBody(String body) {
    bodyInput.setText(body);
  }

  private Category getCategory() {
    return categoryInput.getCategory();
  }

  private void setCategory(Category category) {
    categoryInput.setCategory(category);
  }

  private PriceInfo getPriceInfo() {
    return priceAndTypeInput.getPriceInfo();
  }

  private void setPriceInfo(PriceInfo priceInfo) {
    priceAndTypeInput.setPriceInfo(priceInfo);
  }

  private String getEmail() {
    return emailInput.getText().toString();
  }

  /**
   * Passing disableEditing as true greys out the field.
   */
  protected void setEmail(CharSequence email, boolean disableEditing) {
    emailInput.setText(email);
    emailInput.setEnabled(!disableEditing);
  }

  private String getPhone() {
    return phoneInput.getText().toString();
  }

  private void setPhone(String phone) {
    phoneInput.setText(phone);
  }

  private AdvertType getAdvertType() {
    return advertTypeInput.getAdvertType();
  }

  private void setAdvertType(AdvertType advertType) {
    advertTypeInput.setAdvertType(advertType);
  }

  /**
   * This value is used both as the user's preferred region and as the advert's zipcode.
   */
  private String getGeoName() {
    return geoInput.getGeoName();
  }

  private void setGeoName(String geoName) {
    geoInput.setGeoName(geoName);
  }

  @Override
  public void onClick(View v) {
    // Only the submit button is handled; other views fall through to the empty default.
    switch (v.getId()) {
      case R.id.createAdvert_button_submit:

        // Remember various things for user
        final User user = userManager.getUser();
        // Stored before the request is sent, so these values are remembered even if validation
        // fails.
        user.setPreferredAdvertCreationRegion(getGeoName());
        // Email and phone are written only if the user has none yet.
        user.setEmailIfUnset(getEmail());
        user.setPhoneNumberIfUnset(getPhone());

        createAdvert();
        break;

      default:
    }
  }

  /**
   * Copies every input into a new Advert and flattens the generic attribute controls into a
   * name-to-value map.
   */
  private final void createAdvert() {
    final Advert advert = new Advert();
    advert.setAdvertType(getAdvertType());
    advert.setSubject(getSubject());
    advert.setBody(getBody());
    advert.setPriceInfo(getPriceInfo());
    advert.setZipcode(getGeoName());
    advert.setCategory(getCategory());
    advert.setEmail(getEmail());
    advert.setPhone(getPhone());

    // Generic attributes
    final Map<String, String> genericAttributes = new HashMap<String, String>();
    // Walks each control and each parameter of that control; if two parameters share a name, the
    // later one overwrites the earlier.
    for (GenericInputControl genericInput : genericAttributesFragment) {
      for (GenericInputControl.Parameter parameter : genericInput) {
        genericAttributes.put(parameter.getName(), parameter.getValue());
      }
    }

    createAdvert(advert, genericAttributes, imagesFragment.getAdvertImages());
  }

  /**
   * Create an advert on the webservice. On success, the upload will continue in background and activity is
   * finished.
   */
  protected void createAdvert(final Advert advert, final Map<String, String> genericAttributes,
      final List<IMarktImage> images) {

    // The loading dialog is shown while the request runs; it intercepts the search key.
    final LoadingDialog loadingDialog = new LoadingDialog(this, getText(R.string.createAdvert_dialogMessage_validateAdvert));
    loadingDialog.setInterceptSearchKey(true);

    new CreateAdvertRequest(advert, genericAttributes).submit(new DefaultRequestResultHandler<String>(this,
        new DefaultRequestResultHandler.DefaultHandlingOptions().setOnRetryCancelFinishActivity(false)) {

      @Override
      public void handleResult(String advertId) {
        // The server-assigned id is stored on the same advert object before tracking and upload,
        // and later serves as the skip key for Facebook sharing.
        advert.setAdvertId(advertId);
        CreateAdvertActivity.this.getTracker().trackEvent(TrackingEvent.AdvertEvent.Create, advert);
        CreateAdvertActivity.this.uploadAdvert(advert, genericAttributes, images);
      }
    }, loadingDialog);
  }

  private final void uploadAdvert(final Advert advert, Map<String, String> genericAttributes,
      List<IMarktImage> images) {

    // The checkbox is read once, so every dialog path below uses the same choice.
    final boolean shareOnFacebook = isShareOnFacebookEnabled();
    final Intent uploadServiceIntent = new Intent(getApplicationContext(), CreateAdvertUploadService.class);
    // This extra key is what the upload service reads; CreateAdvertUploadAbortedActivity sends the
    // same key.
    uploadServiceIntent.putExtra("CreateAdvertUploadService_IntentExtra_Upload",
        CreateAdvertUpload.newUpload(advert, images, shareOnFacebook));
    // The upload continues in the service even after this activity finishes.
    startService(uploadServiceIntent);

    try {
      // The activity finishes on any of three paths: the OK button, a cancel, or the first press
      // of the search key.
      new AlertDialog.Builder(CreateAdvertActivity.this).setTitle(R.string.createAdvert_dialogMessageTitle_uploadAdvert).setCancelable(true)
          .setMessage(TextUtils.expandTemplate(getResources().getText(R.string.createAdvert_dialogMessage_uploadAdvert), advert.getSubject()))
          .setPositiveButton(R.string.createAdvert_dialogButton_uploadAdvertOk, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              finishActivityAfterAdvertCreated(advert, shareOnFacebook, false);
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
              dialog.dismiss();
              finishActivityAfterAdvertCreated(advert, shareOnFacebook, false);
            }
          }).setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
              // A repeat count of 0 ignores auto-repeated key events from a held key, so the
              // finish runs once per press.
              if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                dialog.dismiss();
                finishActivityAfterAdvertCreated(advert, shareOnFacebook, false);
              }
              // Returning false leaves the key event unconsumed.
              return false;
            }
          }).show();
    } catch (WindowManager.BadTokenException e) {
      // The activity window may already be gone, so the dialog cannot be shown -> ignore it
    }
  }

  /**
   * Prefill the input controls with the values of the given advert.
   */
  protected void prefillWithAdvert(Advert advert) {
    // Set first, so onResumeFragments does not overwrite these values with user data. The advert's
    // email is not copied into the form.
    fieldsPrefilled = true;
    final Category category = advert.getCategory();

    setAdvertType(advert.getAdvertType());
    setSubject(advert.getSubject());
    setBody(advert.getBody());
    setPriceInfo(advert.getPriceInfo());
    setGeoName(advert.getZipcode());
    setCategory(category);
    setPhone(advert.getPhone());

    // Attributes are applied only when present; otherwise the category change listener loads the
    // category with empty controls.
    if (!Assert.isEmpty(advert.getAttributes())) {
      // Transform advert attributes to map
      final Map<String, String> genericAttributes = new HashMap<String, String>();
      for (final AdvertAttribute genericAttribute : advert.getAttributes()) {
        genericAttributes.put(genericAttribute.getParamName(), genericAttribute.getParamValue());
      }
      genericAttributesFragment.setCategory(category, genericAttributes, true);
    }

    // Images
    imagesFragment.prefillImages(advert);
  }

  /**
   * Overridable hook; by default it reads the checkbox.
   */
  protected boolean isShareOnFacebookEnabled() {
    return shareOnFacebookCheckbox.isChecked();
  }

  /**
   * @return Interstitial slot to show when advert was created successfully.
   */
  protected Slot getInterstitialSlot() {
    // Overridable; subclasses can show a different interstitial after creation.
    return Slot.ADVERT_CREATED;
  }

  /**
   * Finish this activity with a result after an advert was created.
   */
  protected void finishActivityWithResult(Advert advert, String advertId) {
    // Unlike the dialog paths, this sets RESULT_OK before finishing.
    finishActivityAfterAdvertCreated(advert, isShareOnFacebookEnabled(), true);
  }

  /**
   * finish is called first; the login screen or the interstitial is then started from the
   * finishing activity.
   */
  private final void finishActivityAfterAdvertCreated(Advert advert, boolean shareOnFacebook, boolean withActivityResult) {
    if (withActivityResult) {
      setResult(Activity.RESULT_OK);
    }
    finish();

    // Sharing was requested but the user cannot share for this advert's email, so a Facebook-only
    // login with publish permission is shown. Skipping it is tied to the advert id.
    if (shareOnFacebook && !userManager.getUser().canShareOnFacebook(advert.getEmail())) {
      final Intent intent = new Intent(CreateAdvertActivity.this, LoginActivity.class);
      final LoginActivity.IntentExtras extras = new LoginActivity.IntentExtras();
      extras.setTitle(getString(R.string.createAdvert_title_loginToShareOnFacebook));
      extras.setFacebookButtonLabel(getString(R.string.createAdvert_title_loginToShareOnFacebook));
      extras.setIntroText(getString(R.string.createAdvert_text_loginToShareOnFacebook, advert.getSubject()));
      extras.enableSkipButton(getString(R.string.createAdvert_text_skipLoginToShareOnFacebook),
          new ShareAdvertOnFacebookService.SkipShareKey(advert.getAdvertId()));
      extras.disablePasswordLogin();
      extras.setRequestFacebookPublishActionPermission(true);
      // The login screen reads its options from this extra key.
      intent.putExtra("LoginActivity_IntentExtras", extras);
      startActivity(intent);
    } else {
      // Shown only when no Facebook login is needed.
      advertSubmittedInterstitial.setTrackedAdvert(advert).show(CreateAdvertActivity.this);
    }
  }

  /**
   * The current instance state of this activity, which is stored by
   * {@link CreateAdvertActivity#onSaveInstanceState(Bundle)}.
   * 
   */
  public static final class InstanceState implements Serializable {

    /**
     * Fixed so that saved bundles still deserialize after later changes to the class.
     */
    private static final long serialVersionUID = 4762621283872697559L;

    private boolean showEmailAsOptional;
    private boolean loginPromoted = false;
    private boolean fieldsPrefilled = false;
    private boolean showGeoAsOptional = false;

    /**
     * Copies the activity's four flags. Text inputs are not included.
     */
    private static final InstanceState save(CreateAdvertActivity activity) {
      final InstanceState instanceState = new InstanceState();

      instanceState.showEmailAsOptional = activity.showEmailAsOptional;
      instanceState.showGeoAsOptional = activity.showGeoAsOptional;
      instanceState.loginPromoted = activity.loginPromoted;
      instanceState.fieldsPrefilled = activity.fieldsPrefilled;

      return instanceState;
    }

    /**
     * Restore this state into the given activity.
     */
    private final void load(CreateAdvertActivity activity) {
      // Replays the view moves rather than just setting the flags, because the recreated layout
      // starts with email and geo in their original groups. It must run after onContentSet has
      // looked up the views.
      if (showEmailAsOptional) {
        activity.showEmailAsOptional();
      }
      if (showGeoAsOptional) {
        activity.showGeoAsOptional();
      }
      // Restoring loginPromoted stops login from being promoted again after recreation.
      activity.loginPromoted = loginPromoted;
      activity.fieldsPrefilled = fieldsPrefilled;
    }
  }

}
