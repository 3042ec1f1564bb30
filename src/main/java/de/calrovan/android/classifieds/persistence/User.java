/*
 * Holds the app user's account and login state in memory and has each change written through its
 * UserManager. Every setter ends with manager.storeUser(), which writes the whole record unless
 * storage is disabled. The login, updateLoggedInUserData and invalidateLogin methods group many
 * setter calls inside update(), so the record is written once at the end instead of after each
 * field. Whether a user counts as logged in is computed from a raw flag together with complete
 * password or Facebook credentials, not from the flag alone.
 */
package de.calrovan.android.classifieds.persistence;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.model.LoggedInUser;
import de.calrovan.android.classifieds.model.MailboxParticipant;
import de.calrovan.android.classifieds.model.RemoteMarktImage;
import de.calrovan.android.classifieds.model.ValidatedLogin;
import de.calrovan.android.classifieds.utils.Assert;

import java.util.Date;

public final class User
{
	/**
	 * Receives a storeUser call after every setter and decides whether the change is actually
	 * written.
	 */
	private final UserManager manager;

	private String email;

	private String password;

	private String gcmRegistrationId;

	private String facebookEmail;

	private String facebookAccessToken;

	private Date facebookTokenExpiration;

	private boolean facebookPublishPermission;

	private String phoneNumber;

	private String name;

	private String preferredAdvertCreationRegion;

	private long loginUserId;

	private boolean isLoginCommercial;

	private String loginName;

	private String loginImage;

	/**
	 * Raw flag only; isLoggedIn() also requires a complete password or Facebook credential set
	 * before reporting true.
	 */
	private boolean isLoggedIn;

	public User(final UserManager manager)
	{
		this.manager = manager;
	}

	/**
	 * True when either login path is complete. For example, with the flag true, email and password
	 * set and all Facebook fields empty, the password path alone gives true.
	 */
	public boolean isLoggedIn()
	{
		return isLoggedInViaPassword() || isLoggedInViaFacebook();
	}

	public boolean isLoggedInViaPassword()
	{
		return isLoggedIn && Assert.isNotEmpty(email) && Assert.isNotEmpty(password);
	}

	public boolean isLoggedInViaFacebook()
	{
		return isLoggedIn && Assert.isNotEmpty(facebookEmail) && Assert.isNotEmpty(facebookAccessToken) && facebookTokenExpiration != null;
	}

	/**
	 * Also requires a computed login. A logged-out user whose stored id was reset to 0 still
	 * returns false for userId 0.
	 */
	public boolean isLoggedIn(long userId)
	{
		return isLoggedIn() && getLoginUserId() == userId;
	}

	/**
	 * A participant without a user id is never the logged-in user. The null check runs first so a
	 * null Long is not unboxed.
	 */
	public boolean isLoggedIn(final MailboxParticipant mailboxThreadParticipant)
	{
		Assert.assertNotNull(mailboxThreadParticipant);
		return mailboxThreadParticipant.getUserId() != null && isLoggedIn(mailboxThreadParticipant.getUserId());
	}

	/**
	 * Package-private, so the login flag cannot be set from outside the persistence package.
	 */
	void setLoggedIn(final boolean isLoggedIn)
	{
		this.isLoggedIn = isLoggedIn;
		manager.storeUser();
	}

	/**
	 * Requires a complete Facebook login plus the stored publish permission.
	 */
	public final boolean canShareOnFacebook(String emailAddress)
	{
		return isLoggedInViaFacebook() && hasFacebookPublishPermission();
	}

	public String getEmail()
	{
		return email;
	}

	/**
	 * Blank or null input clears the address to null. Otherwise the value is stored trimmed and
	 * lower-cased.
	 */
	public void setEmail(String email)
	{
		this.email = Assert.isTrimmedEmpty(email) ? null : email.trim().toLowerCase();
		manager.storeUser();
	}

	/**
	 * Only fills an empty slot. An existing address, even one that came from another login method,
	 * is kept.
	 */
	public void setEmailIfUnset(String email)
	{
		if (this.email == null)
		{
			this.setEmail(email);
		}
	}

	public String getPassword()
	{
		return password;
	}

	/**
	 * Trimmed but case preserved. Blank becomes null, which makes isLoggedInViaPassword false.
	 */
	public void setPassword(final String password)
	{
		this.password = Assert.isTrimmedEmpty(password) ? null : password.trim();
		manager.storeUser();
	}

	public final String getGcmRegistrationId()
	{
		return gcmRegistrationId;
	}

	public void setGcmRegistrationId(String registrationId)
	{
		this.gcmRegistrationId = registrationId;
		manager.storeUser();
	}

	public final String getFacebookEmail()
	{
		return facebookEmail;
	}

	/**
	 * Also seeds the main email when none is set. That copy goes through setEmail, so it is
	 * trimmed and lower-cased, while facebookEmail itself is kept exactly as given.
	 */
	public final void setFacebookEmail(final String facebookEmail)
	{
		this.facebookEmail = facebookEmail;
		this.setEmailIfUnset(facebookEmail);
		manager.storeUser();
	}

	public final String getFacebookAccessToken()
	{
		return facebookAccessToken;
	}

	public final void setFacebookAccessToken(final String facebookAccessToken)
	{
		this.facebookAccessToken = facebookAccessToken;
		manager.storeUser();
	}

	public final Date getFacebookTokenExpiration()
	{
		return facebookTokenExpiration;
	}

	public final void setFacebookTokenExpiration(final Date facebookTokenExpiration)
	{
		this.facebookTokenExpiration = facebookTokenExpiration;
		manager.storeUser();
	}

	public final boolean hasFacebookPublishPermission()
	{
		return facebookPublishPermission;
	}

	public final void setFacebookPublishPermission(final boolean hasPermission)
	{
		this.facebookPublishPermission = hasPermission;
		manager.storeUser();
	}

	public String getPhoneNumber()
	{
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber)
	{
		this.phoneNumber = Assert.isTrimmedEmpty(phoneNumber) ? null : phoneNumber.trim();
		manager.storeUser();
	}

	/**
	 * Keeps a phone number the user already has. Only a null value is replaced.
	 */
	public void setPhoneNumberIfUnset(String phoneNumber)
	{
		if (this.phoneNumber == null)
		{
			this.setPhoneNumber(phoneNumber);
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = Assert.isTrimmedEmpty(name) ? null : name.trim();
		manager.storeUser();
	}

	public final String getPreferredAdvertCreationRegion()
	{
		return preferredAdvertCreationRegion;
	}

	/**
	 * Blank or null input is ignored and nothing is stored, so once set the region can be replaced
	 * but never cleared through this setter.
	 */
	public void setPreferredAdvertCreationRegion(String region)
	{
		if (!Assert.isTrimmedEmpty(region))
		{
			this.preferredAdvertCreationRegion = region.trim();
			manager.storeUser();
		}
	}

	public final long getLoginUserId()
	{
		return loginUserId;
	}

	/**
	 * Package-private like the other login* setters, so these values are only set from within the
	 * persistence package.
	 */
	final void setLoginUserId(long loginUserId)
	{
		this.loginUserId = loginUserId;
		manager.storeUser();
	}

	public final boolean isLoginCommercial()
	{
		return isLoginCommercial;
	}

	final void setLoginCommercial(final boolean isLoginCommercial)
	{
		this.isLoginCommercial = isLoginCommercial;
		manager.storeUser();
	}

	public final String getLoginName()
	{
		return loginName;
	}

	final void setLoginName(final String loginName)
	{
		this.loginName = loginName;
		manager.storeUser();
	}

	public final String getLoginImage()
	{
		return loginImage;
	}

	final void setLoginImage(final String loginImage)
	{
		this.loginImage = loginImage;
		manager.storeUser();
	}

	/**
	 * Copies a validated login into this object inside a single update, so storage happens once.
	 * Email, password and Facebook fields are overwritten, and blank values clear them. Phone is
	 * only filled if unset.
	 */
	public void login(final ValidatedLogin validatedLogin)
	{
		update(new UpdateCallback()
		{
			@Override
			public void doUpdate(User user)
			{
				user.setEmail(validatedLogin.getEmail());
				user.setPassword(validatedLogin.getPassword());

				user.setFacebookEmail(validatedLogin.getFacebookEmail());
				user.setFacebookAccessToken(validatedLogin.getFacebookAccessToken());
				user.setFacebookTokenExpiration(validatedLogin.getFacebookTokenExpiration());

				user.setPhoneNumberIfUnset(validatedLogin.getPhone());

				// The name is built from whichever parts are present. First "A" and last "B" give
				// "A B", only "A" gives "A". When both are empty, the previous name stays.
				if (Assert.isAllNotEmpty(validatedLogin.getFirstName(), validatedLogin.getLastName()))
				{
					user.setName(validatedLogin.getFirstName() + " " + validatedLogin.getLastName());
				}
				else if (Assert.isNotEmpty(validatedLogin.getFirstName()))
				{
					user.setName(validatedLogin.getFirstName());
				}
				else if (Assert.isNotEmpty(validatedLogin.getLastName()))
				{
					user.setName(validatedLogin.getLastName());
				}

				user.setLoginUserId(validatedLogin.getUserId());
				user.setLoginCommercial(validatedLogin.isCommercial());
				user.setLoginName(validatedLogin.getLoginName());
				user.setLoginImage(validatedLogin.getLoginImage());
				
				// Sets the raw flag. isLoggedIn() still returns false if neither credential set
				// above ended up complete.
				user.setLoggedIn(true);
			}
		});
	}

	/**
	 * Applies server profile data only when it belongs to the current login id, and returns
	 * whether it did. UserManager uses the result to decide on notifying listeners. Unlike login,
	 * credentials are left untouched.
	 */
	public boolean updateLoggedInUserData(final LoggedInUser loggedInUserData)
	{
		if (getLoginUserId() == loggedInUserData.getUserId())
		{
			update(new UpdateCallback()
			{
				@Override
				public void doUpdate(User user)
				{
					user.setPhoneNumberIfUnset(loggedInUserData.getPhone());

					if (Assert.isAllNotEmpty(loggedInUserData.getFirstName(), loggedInUserData.getLastName()))
					{
						user.setName(loggedInUserData.getFirstName() + " " + loggedInUserData.getLastName());
					}
					else if (Assert.isNotEmpty(loggedInUserData.getFirstName()))
					{
						user.setName(loggedInUserData.getFirstName());
					}
					else if (Assert.isNotEmpty(loggedInUserData.getLastName()))
					{
						user.setName(loggedInUserData.getLastName());
					}

					user.setLoginUserId(loggedInUserData.getUserId());
					user.setLoginCommercial(loggedInUserData.isCommercial());
					user.setLoginName(loggedInUserData.getLoginName());
					RemoteMarktImage loginImage = loggedInUserData.getLoginImage();
					if (loginImage == null)
					{
						user.setLoginImage(null);
					}
					else
					{
						// Picks the cropped variant sized for a 45dp square, converted to pixels
						// for the current device. Only its URL string is stored.
						final String loginImageUrl = ((RemoteMarktImage.RemoteMarktImageInstance) loginImage.getCropped()
								.getForDimensions(Application.pxFromDps(45), Application.pxFromDps(45))).getUrl();
						user.setLoginImage(loginImageUrl);
					}

					user.setLoggedIn(true);
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * Logs out by clearing credentials, Facebook data and login profile fields in one write.
	 * Email, phone, name, GCM id and preferred region are kept.
	 */
	public void invalidateLogin()
	{
		update(new UpdateCallback()
		{
			@Override
			public void doUpdate(User user)
			{
				user.setLoggedIn(false);

				user.setPassword(null);

				user.setFacebookEmail(null);
				user.setFacebookAccessToken(null);
				user.setFacebookTokenExpiration(null);
				user.setFacebookPublishPermission(false);

				user.setLoginUserId(0);
				user.setLoginCommercial(false);
				user.setLoginName(null);
				user.setLoginImage(null);
			}
		});
	}

	/**
	 * Runs a batch of setter calls with storage disabled, so each setter's storeUser is a no-op,
	 * then re-enables storage and writes the whole record once. The finally block performs the
	 * re-enable and write even if the callback throws, persisting whatever changes were made
	 * before the exception.
	 */
	public void update(final UpdateCallback updateCallback)
	{
		try
		{
			manager.setDisableStorage(true);
			updateCallback.doUpdate(this);
		}
		finally
		{
			manager.setDisableStorage(false);
			manager.storeUser();
		}
	}

	/**
	 * Callback for update. It receives this same User instance, not a copy.
	 */
	public interface UpdateCallback
	{
		void doUpdate(User user);
	}
}
