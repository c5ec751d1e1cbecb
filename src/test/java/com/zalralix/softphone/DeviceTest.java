/*
 * Tests DeviceUtilities and the defaults the SDK takes from the device model, under Robolectric's
 * Build and telephony shadows. The model checks are exercised with exact, prefix and differently
 * cased names. The defaults cover the codec list that start passes to the engine, the echo
 * cancellation settings of OverrideDeviceSettings and the record stream type of
 * PhoneManagerSettings; each is built after setModel, since it reads the model then. The device
 * identifier and the hardware queries are checked against values the test sets or the host
 * supplies.
 */
package com.zalralix.softphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zalralix.softphone.util.DeviceUtilities;
import com.zalralix.softphone.util.StringUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	@Before
	public void setUp() {
		Host.freshProcess();
	}

	@Test
	public void modelChecksMatchPrefixesOrWholeNames() {
		// One model name passes the checks for its own model and for echo cancellation in
		// hardware, but not the check for an earlier model.
		ShadowBuild.setModel("GT-I9505");
		assertTrue(DeviceUtilities.isGalaxyS4());
		assertTrue(DeviceUtilities.hasHardwareEchoCan());
		assertFalse(DeviceUtilities.isGalaxyS3());

		// The lower-case name passes and the longer one fails, so this check compares the whole
		// name without regard to case.
		ShadowBuild.setModel("nexus 7");
		assertTrue(DeviceUtilities.shouldUseOpenSlForPlayback());
		ShadowBuild.setModel("Nexus 7 2013");
		assertFalse(DeviceUtilities.shouldUseOpenSlForPlayback());

		ShadowBuild.setModel("EndeavorU");
		assertTrue(DeviceUtilities.isAnyHtcOne());
		assertTrue(DeviceUtilities.needsHalfDuplexEchoCan());
		// Here the lower-case name fails, so this check is case-sensitive.
		ShadowBuild.setModel("endeavoru");
		assertFalse(DeviceUtilities.isAnyHtcOne());

		ShadowBuild.setModel("SCH-i909");
		assertTrue(DeviceUtilities.isGalaxyS());
		ShadowBuild.setModel("Alcatel Pulse Mini");
		assertTrue(DeviceUtilities.isPulseMini());
	}

	@Test
	public void defaultsFollowTheDeviceModel() {
		PhoneManager phoneManager = PhoneManager.getInstance();
		ShadowBuild.setModel("GT-S5830i");
		// With no overrides, the first argument of start is the codec list chosen for this model.
		phoneManager.start(Host.app(), (OverrideDeviceSettings) null);
		assertArrayEquals(new String[] { "video/x-mx-vp8", "audio/pcma" }, (String[]) Host.engine().last("start")[0]);
		// Read after setModel, so these values follow this model: cancellation on, with a
		// half-duplex threshold and trailer length.
		OverrideDeviceSettings ace = new OverrideDeviceSettings();
		assertTrue(ace.isEchoCan());
		assertEquals(500, ace.getHalfDuplexEchoCanThreshold());
		assertEquals(400000, ace.getHalfDuplexEchoCanTrailerLength());
		assertEquals(7, new PhoneManagerSettings().getRecordStreamType());

		ShadowBuild.setModel("GT-I9505");
		OverrideDeviceSettings s4 = new OverrideDeviceSettings();
		// A model with echo cancellation in hardware gets it off here and the no-half-duplex
		// defaults.
		assertFalse(s4.isEchoCan());
		assertEquals(OverrideDeviceSettings.THRESHOLD_NO_HALF_DUPLEX, s4.getHalfDuplexEchoCanThreshold());
		assertEquals(OverrideDeviceSettings.TRAILER_LENGTH_DEFAULT, s4.getHalfDuplexEchoCanTrailerLength());

		ShadowBuild.setModel("HTC One X");
		// Another model changes the record stream type from 7 to 6.
		assertEquals(6, new PhoneManagerSettings().getRecordStreamType());
	}

	@Test
	public void deviceIdentifierHashesDeviceAndroidIdAndSerial() {
		Context context = Host.app();
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The identifier is "2+" and the MD5 of device id, Android id, serial and a fixed suffix,
		// joined in that order.
		shadowOf(telephony).setDeviceId("358240051111110");
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		assertEquals("2+" + StringUtilities.md5Sum("358240051111110a1b2" + Build.SERIAL + "I am a fish"),
				DeviceUtilities.getDeviceUniqueIdentifier(context));

		shadowOf(telephony).setDeviceId("358240051111111");
		// Changing the last digit of the device id changes the identifier.
		assertNotEquals("2+" + StringUtilities.md5Sum("358240051111110a1b2" + Build.SERIAL + "I am a fish"),
				DeviceUtilities.getDeviceUniqueIdentifier(context));
		// md5Sum returns the digest as 32 lower-case hex digits.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtilities.md5Sum("abc"));
		assertEquals("0cc175b9c0f1b6a831c399e269772661", StringUtilities.md5Sum("a"));
	}

	@Test
	public void cpuInfoAndDisplayMetricsComeFromTheDevice() {
		HashMap<String, String> cpuInfo = DeviceUtilities.getCpuInfo();
		// The map is the failure message, so a missing key shows what was read.
		assertTrue(cpuInfo.toString(), cpuInfo.containsKey("processor"));
		assertTrue(DeviceUtilities.getDisplayMetrics(Host.app()).widthPixels > 0);
	}
}
