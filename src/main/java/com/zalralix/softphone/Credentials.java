package com.zalralix.softphone;

/**
 * Represents the phone/sdk credentials to log in with. You can map this to your
 * code however you wish, just pass in the username, SDK account name, and
 * password that is mapped to the user to the constructor here and pass that to
 * PhoneManager.login
 */
public class Credentials {
	private final User mUser;
	private final String mSdkAccountName;
	private final String mPassword;
	private final String mUserAgent;
	/**
	 * Stored unchanged; getSipDomain returns this field, which stays null when the server is to be
	 * derived.
	 */
	private final String mSipDomain;

	/**
	 * Create a credential to log in with. This will attempt to derive the SIP
	 * Server address from the SDK account name.
	 * 
	 * @param user
	 *            User to log in as
	 * @param sdkAccountName
	 *            The SDK Account that the user is going to be logged in under
	 * @param password
	 *            The password for the user to log in with
	 */
	public Credentials(User user, String sdkAccountName, String password) {
		// Null server means getSdkDomain derives the host from the account name; null user agent
		// takes the default below.
		this(user, sdkAccountName, null, password, null);
	}

	/**
	 * Create a credential to log in with.
	 * 
	 * @param user
	 *            User to log in as
	 * @param sdkAccountName
	 *            The SDK Account that the user is going to be logged in under
	 * @param sipServer
	 *            The address of the SIP Server that the user is going to be
	 *            logged into
	 * @param password
	 *            The password for the user to log in with
	 * @param userAgent
	 *            The User Agent to broadcast when making calls
	 */
	public Credentials(User user, String sdkAccountName, String sipServer,
			String password, String userAgent) {
		// Only null is replaced; an empty string is kept as given.
		if (userAgent == null) {
			userAgent = "OMSoftphoneSDK";
		}

		mUser = user;
		mSdkAccountName = sdkAccountName;
		mSipDomain = sipServer;
		mPassword = password;
		mUserAgent = userAgent;
	}

	/**
	 * @return The user that we are logged in as
	 */
	public User getUser() {
		return mUser;
	}

	/**
	 * @return The explicitly declared SIP Server address
	 */
	public String getSipDomain() {
		return mSipDomain;
	}

	/**
	 * @return The SDK account that we are logged in under
	 */
	public String getSdkAccountName() {
		return mSdkAccountName;
	}

	/**
	 * @return The password used to log in
	 */
	public String getPassword() {
		return mPassword;
	}

	/**
	 * @return The user agent broadcast when making calls
	 */
	public String getUserAgent() {
		return mUserAgent;
	}

	/**
	 * @return The domain to use for the SDK account
	 */
	public String getSdkDomain() {
		// An explicit server always wins over the derived host.
		if (mSipDomain != null) {
			return mSipDomain;
		}

		// Built from the account name, a fixed host suffix and port 443. A null account name gives
		// the literal text "null" as the prefix.
		return this.mSdkAccountName + ".sip.voice-service.example:443";
	}
}
