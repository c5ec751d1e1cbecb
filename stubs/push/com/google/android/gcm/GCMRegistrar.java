/*
 * Stand-in for the GCM push client's registrar, written from what GCMService and SetPushRequest
 * call. It keeps its state in the app's SharedPreferences and asks the push service by intent;
 * the app brings the real library, and this one is left out of the SDK's jar.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";
	private static final String KEY_REGISTRATION_ID = "regId";
	private static final String KEY_ON_SERVER = "onServer";

	private GCMRegistrar() {}

	/** The device needs the push service's package. */
	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo(PUSH_SERVICE_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + PUSH_SERVICE_PACKAGE);
		}
	}

	/** The app's manifest must ask for its own C2D_MESSAGE permission to receive messages. */
	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		if (context.getPackageManager().checkPermission(permission, context.getPackageName())
				!= PackageManager.PERMISSION_GRANTED) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
	}

	/** The push service answers later with a registration intent. */
	public static void register(Context context, String senderId) {
		context.startService(new Intent("com.google.android.c2dm.intent.REGISTER")
				.setPackage(PUSH_SERVICE_PACKAGE).putExtra("sender", senderId));
	}

	public static void unregister(Context context) {
		context.startService(new Intent("com.google.android.c2dm.intent.UNREGISTER")
				.setPackage(PUSH_SERVICE_PACKAGE));
	}

	public static String getRegistrationId(Context context) {
		return preferences(context).getString(KEY_REGISTRATION_ID, "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		preferences(context).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return preferences(context).getBoolean(KEY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		preferences(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
