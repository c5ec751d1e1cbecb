package com.zalralix.softphone;

/**
 * A video resolution for PhoneManagerSettings' minimum and maximum. Those settings do not read it.
 */
public class Resolution {
}
