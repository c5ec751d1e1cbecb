/*
 * Stand-in for the GCM push client's intent service, written from what GCMService calls and
 * overrides. The app brings the real library; this one compiles with the SDK and is left out of
 * its jar. The push service that sends the intents is played by the test.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String senderId) {
		super("GCMIntentService-" + senderId);
	}

	protected abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	/**
	 * A registration intent carries the new id, an unregistration or an error; anything else is a
	 * message.
	 */
	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (!GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
			onMessage(context, intent);
		} else if (intent.getStringExtra(GCMRegistrar.EXTRA_ERROR) != null) {
			onError(context, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
		} else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
			String oldId = GCMRegistrar.getRegistrationId(context);
			GCMRegistrar.setRegistrationId(context, "");
			onUnregistered(context, oldId);
		} else {
			String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			GCMRegistrar.setRegistrationId(context, registrationId);
			onRegistered(context, registrationId);
		}
	}
}
