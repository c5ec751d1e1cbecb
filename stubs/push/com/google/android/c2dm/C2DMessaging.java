/*
 * Stand-in for the C2DM push client's registration store, written from what C2DMReceiver and
 * SetPushRequest call. It keeps the id in the app's SharedPreferences; the app brings the real
 * library, and this one is left out of the SDK's jar.
 */
package com.google.android.c2dm;

import android.content.Context;

public final class C2DMessaging {
	private C2DMessaging() {}

	public static void setRegistrationId(Context context, String registrationId) {
		context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE).edit()
				.putString("dm_registration", registrationId).commit();
	}
}
