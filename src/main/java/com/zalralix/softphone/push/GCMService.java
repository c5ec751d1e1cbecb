package com.zalralix.softphone.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.zalralix.softphone.PhoneManager;
import com.zalralix.softphone.User;

public abstract class GCMService extends GCMBaseIntentService {

  // Constants
  private static final String LOG_TAG = "com.zalralix.softphone.push.GCMService";

  /**
   * This can be initiated by default by SDK user.
   * 
   * Your Google project number is used as the sender id for GCM Service.
   * 
   * @param senderId
   *            Google api for Project Id used to send messages.
   */
  public GCMService(String senderId) {
    super(senderId);
  }

  /**
   * This entry point is needed, to have a possibility to unregister from the
   * application
   * 
   * @param c
   *            Context of the application
   */
  static public void unregisterDevice(final Context c) {
    Log.v(LOG_TAG, "Unregistering device...");

    // This does not unregister with the backend server, so calling it when
    // not signed in is harmless.
    GCMRegistrar.unregister(c);
  }

  /**
   * Gets any registration id. This may be useful in development or debugging
   * situations. Otherwise, it is best to call checkRegistration() instead and
   * let Google take care of managing registration id's.
   * 
   * @param c
   *            Context of the application
   * @return Returns the saved registration Id.
   */
  static public String getRegistrationId(final Context c) {
    return GCMRegistrar.getRegistrationId(c);
  }

  /**
   * Reviews the registration of the device for GCM notifications.
   * 
   * Ideally, this should be called every time your main application Activity's
   * onCreate() is called. Then it will forward any new registration to the
   * backend for the given user. This assumes the app registers the GCM service
   * in the onCreate method of the activity, if this is registered elsewhere
   * then it will not work properly.
   * 
   * @param c
   *            Context of the application
   * @param projectNumber
   *            Google project number used as the sender id
   */
  static public void checkRegistration(Context c, String projectNumber) {
    try {
      GCMRegistrar.checkDevice(c);
    } catch (UnsupportedOperationException e) {
      Log.e(LOG_TAG, "This device does not support GCM. " + e);
      return;
    }

    try {
      GCMRegistrar.checkManifest(c);
    } catch (IllegalStateException e) {
      Log.e(LOG_TAG,
          "The application manifest file is incorrect. See GCMRegistrar.checkManifest documentation.");
      GCMRegistrar.setRegisteredOnServer(c, false);
      return;
    }

    String regid = GCMRegistrar.getRegistrationId(c);
    if (regid.equals("") || !GCMRegistrar.isRegisteredOnServer(c)) {
      GCMRegistrar.register(c, projectNumber);
      Log.d(LOG_TAG, "Registering...");
      if (!GCMRegistrar.isRegisteredOnServer(c)) {
        Log.d(LOG_TAG, "ID not registered on servers");
      }
    } else {
      Log.d(LOG_TAG, "Already registered " + regid);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.google.android.gcm.GCMBaseIntentService#onError(android.content.Context
   * , java.lang.String)
   */
  @Override
  protected void onError(Context context, String errorId) {
    Log.e(LOG_TAG, "Error GCM: " + errorId);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.google.android.gcm.GCMBaseIntentService#onMessage(android.content.Context
   * , android.content.Intent)
   */
  @Override
  protected void onMessage(Context context, Intent intent) {
    Log.d(LOG_TAG, "Rec Message: " + intent.getAction());

    Bundle extras = intent.getExtras();
    if (extras != null) {
      String msgType = extras.getString("type");
      String callerName = extras.getString("fname");
      String callerAOR = extras.getString("faor");
      String calleeAOR = extras.getString("taor");
      if (msgType != null && msgType.equalsIgnoreCase("incoming"))
        onIncomingCallNotification(context, User.getUserFromAor(callerAOR, callerName),
            User.getUserFromAor(calleeAOR, "Example user"));
      else if (msgType != null && msgType.equalsIgnoreCase("missed"))
        onMissedCallNotification(context, callerAOR);
      else
        Log.w(LOG_TAG, "Unrecognised GCM notification type: " + msgType);
    }
  }

  abstract public void onIncomingCallNotification(Context context, User caller,
      User callee);

  abstract public void onMissedCallNotification(Context context, String callerAor);

  /*
   * Indicates that the device was registered successfully the application
   * developer will be notified here. (non-Javadoc)
   * 
   * @see
   * com.google.android.gcm.GCMBaseIntentService#onRegistered(android.content
   * .Context, java.lang.String)
   */
  @Override
  protected void onRegistered(Context context, String registrationId) {
    Log.d(LOG_TAG, "Registered successfully.");

    // Call the static set push request function with this registration ID.
    SetPushRequest.register(context, PhoneManager.getInstance().getCurrentCredentials(), true, registrationId);
  }

  /*
   * Indicates that the device was unregistered successfully the application
   * developer will be notified here. (non-Javadoc)
   * 
   * @see
   * com.google.android.gcm.GCMBaseIntentService#onUnregistered(android.content
   * .Context, java.lang.String)
   */
  @Override
  protected void onUnregistered(Context context, String registrationId) {
    Log.d(LOG_TAG, "Unregistered successfully.");

    // Tell the backend to disable push for this registration ID.
    SetPushRequest.register(context, PhoneManager.getInstance().getCurrentCredentials(), false, registrationId);
    GCMRegistrar.setRegisteredOnServer(context, false);
  }
}
