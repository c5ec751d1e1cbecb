package com.zalralix.softphone;

/*
 * Listener for alternate message receipt. Pass into PhoneManager.setMessageListener.
 */
public interface MessageListener {
	/**
	 * The payload arrives as an unparsed JSON string.
	 */
	public void onIncomingMessage(User from, String json);
}
