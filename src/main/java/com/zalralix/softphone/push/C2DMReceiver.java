package com.zalralix.softphone.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.google.android.c2dm.C2DMessaging;
import com.zalralix.softphone.PhoneManager;
import com.zalralix.softphone.User;

/**
 * This subclass of Google C2DMReceiver takes care of receiving push
 * notifications from Google's push servers.
 * 
 * Google c2dm only propagates push notifications from the API servers to the devices directly. It does not
 * perform any other registration activities with any other back-end servers.
 * This SIP SDK implements this super class with additional functionality: 
 * 
 * In order to use this class, one must follow the following steps:
 * 
 * -Add its value to manifest:
 * 
 * <service android:name=".C2DMReceiver" />
 * 
 * -Additionally, it also needs com.google.android.c2dm.permission.SEND,
 * com.google.android.c2dm.permission.RECEIVE and packagename.permission.C2D_MESSAGE
 * permissions to manifest:
 * 
 * <permission android:name="packagename.permission.C2D_MESSAGE"
 * android:protectionLevel="signature" /> 
 * <uses-permission android:name="packagename.permission.C2D_MESSAGE" />
 * 
 * <uses-permission android:name="com.google.android.c2dm.permission.RECEIVE" />
 * 
 * <uses-permission android:name="com.google.android.c2dm.permission.SEND" /> 
 * 
 * All of these steps are common for all types of c2dm operations, not just in OM 
 * SIP SDK. 
 * 
 * C2DMReceiver has two abstract methods that need to be implemented. If one of
 * the methods are not implemented, that type of notifications will not be
 * handled. These methods are: onIncomingCallNotification, onMissedCallNotification.
 * 
 * Both of these methods are called on the same thread that Android system calls
 * C2DM receiver's "onMessage" method. So it is advised to make onMissedCallNotification,
 * onIncomingCallNotification methods short. A notification carries the extras
 * "type" ("incoming" or "missed"), "fname" (caller name), "faor" (caller AOR)
 * and "taor" (callee AOR).
 * 
 * Another thing that needs to be done in the application. If the application is
 * made to handle incoming call notifications, the phone should register that
 * type of notifications. This can be done as follows: sipPhone =
 * PhoneManager.getInstance().getPhone(); HashSet<PhoneNotification>
 * notifications = new HashSet<PhoneNotification>();
 * notifications.add(PhoneNotification.NOTIFY_CALL); notifications.add(PhoneNotification.NOTIFY_MISSED_CALL); 
 * sipPhone.registerForNotifications(notifications, null, null, null);
 *
 * <b>Always</b> unregister the notifications when the application pauses,
 * or otherwise the notifications will not get unregistered with the backend server,
 * and you will get duplicate call notifications. 
 * <br>
 * It is recommended that you register or unregister notifications in your Activity's onResume() and onPause() functions,
 * respectively.
 * sipPhone.unregisterForNotifications();
 * 
 */

public abstract class C2DMReceiver extends C2DMBaseReceiver {
	
	// Constants
	private static final String LOG_TAG = "com.zalralix.softphone.push.C2DMReceiver";
	
	/**
	 * This can be initiated by default by SDK user.
	 * 
	 * @param senderID
	 *            Google server API for SENDER_ID
	 */
	public C2DMReceiver(String senderID) {
		super(senderID);
	}

	/* (non-Javadoc)
	 * @see com.google.android.c2dm.C2DMBaseReceiver#onRegistered(android.content.Context, java.lang.String)
	 */
	@Override
	public void onRegistered(Context context, String registrationId) {
		Log.i(LOG_TAG, "C2DM onRegistered");
		
		// Call the static set push request function with this registration ID.
		SetPushRequest.registerC2DM(context, PhoneManager.getInstance().getCurrentCredentials(), true, registrationId);
	}
	
	@Override
	public void onUnregistered(Context context) {
		Log.i(LOG_TAG, "C2DM onUnregistered");
		
		// Unregistering with the backend server is left to the caller.
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(LOG_TAG, "C2DM onMessage");
		
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String msgType = extras.getString("type");
			String callerName = extras.getString("fname");
			String callerAOR = extras.getString("faor");
			String calleeAOR = extras.getString("taor");
			if (msgType != null && msgType.equalsIgnoreCase("incoming"))
				this.onIncomingCallNotification(context, User.getUserFromAor(callerAOR, callerName), 
						User.getUserFromAor(calleeAOR, "Example user"));
			else if (msgType != null && msgType.equalsIgnoreCase("missed"))
				this.onMissedCallNotification(context, callerAOR);
			else
				Log.w(LOG_TAG, "Unrecognised C2DM notification type: " + msgType);
		}
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(LOG_TAG, "C2DM onError errorId = " + errorId);
	}
	
	public abstract void onMissedCallNotification(Context context,
			String callerAor);

	public abstract void onIncomingCallNotification(Context context,
			User caller, User callee);
	
	/*******************************************************************/
	/*					        Convenience Functions 					   */
	/*******************************************************************/
	
	/* Clears the registration ID if the manifest lacks a permission or the service. */
	public static void checkC2DMPermissions(Context context) {
		// When a manifest is misconfigured, receiving C2DM messages can lead to
		// problems.
		// Make sure we catch these early on.
		PackageManager pm = context.getPackageManager();
		if (pm.checkPermission("com.google.android.c2dm.permission.RECEIVE",
				context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
			Log.e(LOG_TAG, "CANNOT RECEIVE PUSH: com.google.android.c2dm.permission.RECEIVE permission was not granted.");
		    C2DMessaging.setRegistrationId(context, "");
		}
		if (pm.checkPermission(context.getPackageName()+".permission.C2D_MESSAGE",
				context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
			Log.e(LOG_TAG, "CANNOT RECEIVE PUSH: " + context.getPackageName()+".permission.C2D_MESSAGE" + " permission was not granted.");
		    C2DMessaging.setRegistrationId(context, "");
		}
		
		// Check manifest.
		ComponentName componentName = new ComponentName(context, 
				context.getPackageName()+".C2DMReceiver");
		try {  
		    pm.getServiceInfo(componentName, PackageManager.GET_META_DATA);  
		}  
		  
		catch (PackageManager.NameNotFoundException e)  {  
			Log.e(LOG_TAG, "CANNOT RECEIVE PUSH: " + context.getPackageName()+".C2DMReceiver Service not found.");
		    C2DMessaging.setRegistrationId(context, "");
		}
	}
}
