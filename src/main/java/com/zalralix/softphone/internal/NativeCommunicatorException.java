/*
 * Checked exception carrying only a message, constructed only within this package.
 */
package com.zalralix.softphone.internal;

public class NativeCommunicatorException
	extends Exception
{
	private static final long serialVersionUID = 1L;
	
	NativeCommunicatorException(String s)
	{
		super(s);
	}
}
