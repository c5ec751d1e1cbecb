/*
 * Stand-in for the C2DM push client's receiver service, written from what C2DMReceiver overrides.
 * The app brings the real library; this one compiles with the SDK and is left out of its jar. The
 * push service that sends the intents is played by the test.
 */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class C2DMBaseReceiver extends IntentService {

	public C2DMBaseReceiver(String senderId) {
		super("C2DMReceiver-" + senderId);
	}

	public abstract void onRegistered(Context context, String registrationId);

	public abstract void onUnregistered(Context context);

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	/**
	 * A registration intent carries the new id, an unregistration or an error; anything else is a
	 * message.
	 */
	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (!"com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			onMessage(context, intent);
		} else if (intent.getStringExtra("error") != null) {
			onError(context, intent.getStringExtra("error"));
		} else if (intent.getStringExtra("unregistered") != null) {
			onUnregistered(context);
		} else {
			onRegistered(context, intent.getStringExtra("registration_id"));
		}
	}
}
