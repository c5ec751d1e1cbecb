package com.zalralix.softphone;

public interface PhoneLoginListener {

	public static enum PhoneLoginError {
		UNKNOWN, INVALID_PASSWORD_PROVIDED;
	}

	/**
	 * Called when the sdk has logged in.
	 */
	public void onLoginSuccess();

	/**
	 * Called when the sdk fails to log into the softphone
	 */
	public void onLoginError(PhoneLoginError phoneLoginError, String response);

	public void onLoginRetry();
	
	/**
	 * Reports each move between LOGGED_OUT, LOGGING_IN and LOGGED_IN.
	 */
	public void onLoginStateChanged(PhoneManager.LoginState state);

}
