package com.zalralix.softphone;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zalralix.softphone.internal.Communicator;
import com.zalralix.softphone.internal.InternalPhoneManager;
import com.zalralix.softphone.internal.NativeCommunicator;
import com.zalralix.softphone.internal.NativeCommunicatorCall;
import com.zalralix.softphone.util.DeviceUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The downcall from your application into the SDK. This is the primary class
 * for the SDK and the first object you will use. Gettable as a singleton from
 * PhoneManager.getInstance().
 */
public class PhoneManager {
	/**
	 * Singleton, entry point of the SDK. Static log settings are read only in the constructor.
	 */
	private static PhoneManager sInstance;

	private static File sLogLocation = null;
	private static String[] rebrandings = new String[] {};
	private static NativeCommunicator.LogLevel logLevel = NativeCommunicator.LogLevel.INFO;

	private String mSdkDomain;

	protected Communicator mCommunicator;

	/**
	 * Enum for the level of logging to store to file
	 */
	public enum LogLevel {
		FATAL, CRITICAL, ERROR, WARN, INFO, DEBUG
	}

	/**
	 * Get a singleton for this class
	 * 
	 * @return instance of PhoneManager
	 */
	public static PhoneManager getInstance() {
		// Creates the InternalPhoneManager subclass on first use. Every later call returns that
		// same object.
		if (sInstance == null) {
			sInstance = new InternalPhoneManager();
		}

		return sInstance;
	}

	/**
	 * Set the logging location for the sdk to write logs to. No location is
	 * set by default and the default level of logs produced is INFO
	 * 
	 * @param fileLocation
	 *            Location of the file to write the logs to
	 */
	public static void setLogLocation(File fileLocation) {
		// Takes effect only if set before the first getInstance call.
		sLogLocation = fileLocation;
	}

	/**
	 * Set the namespace prefixes to be rebranded in logs.
	 * 
	 * @param rebrandings
	 *            The original prefix to be rebranded in logs
	 */
	public static void setLogRebrandings(String[] rebrandings) {
		// Takes effect only if set before the first getInstance call.
		PhoneManager.rebrandings = rebrandings;
	}

	/**
	 * Set the level of logging that you want. Default is INFO, though if you
	 * need in depth logging for debugging purposes feel free to adjust as you
	 * see fit
	 * 
	 * @param logLevel
	 *            The level of logging to use
	 */
	public static void setLogLevel(LogLevel logLevel) {
		// Maps by position. NativeCommunicator.LogLevel must list the same levels in the same
		// order, so DEBUG, at ordinal 5, selects native entry 5.
		PhoneManager.logLevel = NativeCommunicator.LogLevel.values()[logLevel
				.ordinal()];
	}

	/**
	 * The state that the sdk is in. Were we logged in? Are we communicating
	 * with the server? Doing whatever else
	 * 
	 */
	public enum LoginState {
		LOGGED_OUT, LOGGING_IN, LOGGED_IN
	}

	/**
	 * Setup PhoneManager settings
	 * 
	 * @param settings
	 *            Object containing settings used by the PhoneManager class.
	 */
	public void setSettings(PhoneManagerSettings settings) {
		mCommunicator.setSettings(settings);
	}

	/**
	 * @return Credentials for the currently logged in user
	 */
	public Credentials getCurrentCredentials() {
		return mCommunicator.getCurrentCredentials();
	}

	/**
	 * Set the listener for incoming messages
	 * 
	 * @param listener
	 *            Listener to inform of incoming messages
	 */
	public void setMessageListener(MessageListener listener) {
		mCommunicator.setMessageListener(listener);
	}

	/**
	 * Prepare the sdk to receive and send calls, using default codecs chosen
	 * by checks of the device model.
	 * 
	 * @param context
	 *            Context to create the manager in
	 */
	public void start(Context context) {
		String[] codecs;

		// Galaxy Ace is limited to VP8 and PCMA. This list is duplicated in the next overload, and
		// the two must match.
		if (DeviceUtilities.isGalaxyAce()) {
			codecs = new String[] { "video/x-mx-vp8", "audio/pcma" };
		} else {
			codecs = new String[] { "video/x-mx-vp8", "audio/silk",
					"audio/speex", "audio/pcma" };
		}

		start(context, codecs);
	}

	/**
	 * Prepare the sdk to receive and send calls, using default codecs chosen
	 * by checks of the device model.
	 * 
	 * @param context
	 *            Context to create the manager in
	 * @param settings
	 *            Optional settings object to override default settings
	 */
	public void start(Context context, OverrideDeviceSettings settings) {
		String[] codecs;

		if (DeviceUtilities.isGalaxyAce()) {
			codecs = new String[] { "video/x-mx-vp8", "audio/pcma" };
		} else {
			codecs = new String[] { "video/x-mx-vp8", "audio/silk",
					"audio/speex", "audio/pcma" };
		}

		start(context, codecs, settings);
	}

	/**
	 * Prepare the sdk to receive and send calls.
	 * 
	 * @param context
	 *            Context to create the manager in
	 * @param codecs
	 *            List of codecs to use for the phone call. Codec to be used is
	 *            chosen from the list of those supported.
	 */
	public void start(Context context, List<String> codecs) {
		// An empty list yields an empty array. A null list throws NullPointerException.
		start(context, codecs.toArray(new String[] {}), null);
	}

	/**
	 * Prepare the sdk to receive and send calls.
	 * 
	 * @param context
	 *            Context to create the manager in
	 * @param codecs
	 *            Array of codecs to use for the phone call. Codec to be used is
	 *            chosen from the list of those supported.
	 */
	public void start(Context context, String[] codecs) {
		start(context, codecs, null);
	}

	/**
	 * Prepare the sdk to receive and send calls.
	 * 
	 * @param context
	 *            Context to create the manager in
	 * @param codecs
	 *            List of codecs to use for the phone call. Codec to be used is
	 *            chosen from the list of those supported.
	 * @param settings
	 *            Optional settings object to override default settings
	 */
	public void start(Context context, List<String> codecs,
			OverrideDeviceSettings settings) {
		start(context, codecs.toArray(new String[] {}), settings);
	}

	/**
	 * Prepare the sdk to receive and send calls.
	 * 
	 * @param context
	 *            Context to create the manager in
	 * @param codecs
	 *            List of codecs to use for the phone call. Codec to be used is
	 *            chosen from the list of those supported.
	 * @param deviceSettings
	 *            Optional settings object to override default settings
	 */
	public void start(Context context, String[] codecs,
			OverrideDeviceSettings deviceSettings) {
		// Without overrides, the device-derived defaults apply.
		if (deviceSettings == null) {
			deviceSettings = new OverrideDeviceSettings();
		}

		mCommunicator.start(context, codecs,
				deviceSettings.isEchoCan(),
				deviceSettings.getHalfDuplexEchoCanThreshold(),
				deviceSettings.getHalfDuplexEchoCanTrailerLength(),
				!deviceSettings.isUdpSipEnabled(),
				deviceSettings.getConnectionTimeout(),
				deviceSettings.getPlaybackPixelFormat());
	}

	/**
	 * Stop the sdk
	 */
	public void stop() {
		mCommunicator.stop();
	}

	protected PhoneManager() {
		// Log location, rebrandings and level are captured once here. Later setter calls do not
		// reach this communicator.
		mCommunicator = Communicator.getInstance(
				(PhoneManager.sLogLocation != null) ? PhoneManager.sLogLocation
						.getAbsolutePath() : null,
				PhoneManager.rebrandings, PhoneManager.logLevel);
	}

	/**
	 * Will perform a login in the background on the sdk. Will inform the caller
	 * on success / failure of the login operation
	 * 
	 * @param credentials
	 *            Credentials to log in to the phone system with
	 * @param context
	 *            Context to log in with
	 * @param pendingIntent
	 *            Pending intent to launch when an incoming call comes in. Put
	 *            information that you want passed back to the calling
	 *            application in the intent itself
	 * @param loginListener
	 *            Login listener, informs on login / out
	 */
	public void login(Credentials credentials, Context context,
			PendingIntent pendingIntent, PhoneLoginListener loginListener) {
		this.login(credentials, context, pendingIntent, loginListener, null);
	}

	/**
	 * Will perform a login in the background on the sdk. Will inform the caller
	 * on success / failure of the login operation
	 * 
	 * @param credentials
	 *            Credentials to log in to the phone system with
	 * @param context
	 *            Context to log in with
	 * @param pendingIntent
	 *            Pending intent to launch when an incoming call comes in. Put
	 *            information that you want passed back to the calling
	 *            application in the intent itself
	 * @param loginListener
	 *            Login listener, informs on login / out
	 * @param settings
	 *            Settings object for additional login configuration
	 */
	public void login(Credentials credentials, Context context,
			PendingIntent pendingIntent, PhoneLoginListener loginListener,
			PhoneManagerSettings settings) {
		// Recorded before the login runs, so getSdkDomain reflects the latest attempt even if it
		// fails.
		mSdkDomain = credentials.getSdkDomain();
		mCommunicator.login(credentials, context, pendingIntent, loginListener, settings);
	}

	public void logout() {
		mCommunicator.logout();
	}

	/**
	 * @return Gets the current login state
	 */
	public LoginState getLoginState() {
		return mCommunicator.getLoginState();
	}

	/**
	 * Check if there is a call currently waiting to be reconnected to
	 * 
	 * @return True if there is an incoming call
	 */
	public boolean isCallIncoming() {
		// Any current call counts, whatever its direction or state.
		return mCommunicator.getCall() != null;
	}

	/**
	 * Sends a message to the user specified
	 */
	public void sendMessage(User to, String message) {
		this.mCommunicator.sendMessage(to, message);
	}

	/**
	 * Places a call to the specified user as a voice or video call
	 * 
	 * 
	 * @param to
	 *            - user to call
	 */
	public PhoneCall placeCall(User to, PhoneCall.Type callType,
			PhoneCallListener phoneCallListener) throws PhoneException {
		List<User> users = new ArrayList<User>();
		// Wrapped in a new single-element list.
		users.add(to);

		return placeCall(users, callType, phoneCallListener);
	}

	/**
	 * Places a call to others as a voice or video call
	 * 
	 * 
	 * @param users
	 *            - users to call
	 */
	public PhoneCall placeCall(List<User> users, PhoneCall.Type callType,
			PhoneCallListener phoneCallListener) throws PhoneException {
		return placeCall(users, callType, phoneCallListener, null);
	}

	/**
	 * Places a call to others as a voice or video call
	 * 
	 * 
	 * @param users
	 *            - users to call
	 * @param userData
	 *            - metadata about call
	 */
	public PhoneCall placeCall(List<User> users, PhoneCall.Type callType,
			PhoneCallListener phoneCallListener, byte[] userData)
			throws PhoneException {
		// Calls are refused unless fully logged in. LOGGING_IN also throws.
		if (getLoginState() != LoginState.LOGGED_IN) {
			throw new PhoneException("Cannot place calls whilst not logged in");
		}

		PhoneCall outgoingCall = null;

		// A null callType throws NullPointerException here, not PhoneException.
		switch (callType) {
		case VOICE:
			outgoingCall = this.mCommunicator.placeCall(users,
					NativeCommunicatorCall.CallType.VOICE, phoneCallListener, userData);
			break;
		case VIDEO:
			outgoingCall = this.mCommunicator.placeCall(users,
					NativeCommunicatorCall.CallType.VIDEO, phoneCallListener, userData);
			break;
		default:
			throw new PhoneException("Unknown call type");
		}

		// A null result from the communicator is reported as a call already in progress.
		if (outgoingCall == null) {
			throw new PhoneException(
					"Cannot place a call whilst another call is in progress");
		}

		return outgoingCall;
	}

	/**
	 * Receives an incoming call from the Softphone
	 */
	public PhoneCall takeCall(Intent intent, PhoneCallListener phoneCallListener) {
		return mCommunicator.takeCall(intent, phoneCallListener);
	}

	protected String getSdkDomain() {
		// Null until login has been called.
		return mSdkDomain;
	}
}
