/*
 * Checked error that PhoneManager.placeCall throws when a call cannot be placed.
 */
package com.zalralix.softphone;

public class PhoneException extends Exception {
	private static final long serialVersionUID = 1L;

	PhoneException(String message) {
		super(message);
	}
}
