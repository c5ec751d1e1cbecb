/*
 * Answers device-specific questions by matching the model string from getDeviceModelName
 * (Build.MODEL) against fixed model names and prefixes, and also offers helpers that read system
 * services, display metrics and /proc/cpuinfo. The model checks call getDeviceModelName on each
 * use and cache nothing. Some checks are built from others: hasHardwareEchoCan uses isGalaxyS4,
 * and needsHalfDuplexEchoCan combines five other checks.
 */
package com.zalralix.softphone.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;

public class DeviceUtilities {
	private static String LOG_TAG = "DeviceUtilities";

	private DeviceUtilities() {}

	/**
	 * Matches whole model names only, ignoring case: "nexus 7" passes, but any longer name that
	 * starts with "Nexus 7" does not.
	 */
	public static boolean shouldUseOpenSlForPlayback() {
		return (getDeviceModelName().equalsIgnoreCase("GT-P7500")
			|| getDeviceModelName().equalsIgnoreCase("GT-P7510")
			|| getDeviceModelName().equalsIgnoreCase("A211")
			|| getDeviceModelName().equalsIgnoreCase("Nexus 7")
			);
	}

	/**
	 * Mixes case-sensitive prefix tests ("GT-I9000", "SGH-T959") with exact matches that ignore
	 * case, so "GT-I9000M" passes while "gt-i9000" does not.
	 */
	public static boolean isGalaxyS() {
		return getDeviceModelName().startsWith("GT-I9000")
			|| getDeviceModelName().equalsIgnoreCase("SPH-D700")
			|| getDeviceModelName().equalsIgnoreCase("SGH-I897")
			|| getDeviceModelName().startsWith("SGH-T959")
			|| getDeviceModelName().equalsIgnoreCase("SCH-I500")
			|| getDeviceModelName().equalsIgnoreCase("SCH-I400")
			|| getDeviceModelName().equalsIgnoreCase("SCH-R910")
			|| getDeviceModelName().equalsIgnoreCase("SCH-i909")
			|| getDeviceModelName().equalsIgnoreCase("SCH-R910")
			|| getDeviceModelName().equalsIgnoreCase("SHW-M110S")
			|| getDeviceModelName().equalsIgnoreCase("SHW-M130K")
			|| getDeviceModelName().equalsIgnoreCase("SHW-M130L")
			|| getDeviceModelName().equalsIgnoreCase("SHW-M190S")
			|| getDeviceModelName().equalsIgnoreCase("SPH-D700");
	}

	public static boolean isGalaxyAce() {
		return getDeviceModelName().startsWith("GT-S5830i");
	}

	public static boolean isLgP880() {
		return getDeviceModelName().startsWith("LG-P880");
	}

	public static boolean isGalaxyS2() {
		return getDeviceModelName().startsWith("GT-I910");
	}

	/**
	 * Any model starting "GT-I94" or "GT-I95" passes, for example "GT-I9505".
	 */
	public static boolean isGalaxyS4() {
		return getDeviceModelName().startsWith("GT-I94")
			|| getDeviceModelName().startsWith("GT-I95");
	}

	public static boolean isGalaxyS3() {
		return getDeviceModelName().startsWith("GT-I9300");
	}

	public static boolean isGalaxyNote() {
		return getDeviceModelName().startsWith("GT-N7000")
			|| getDeviceModelName().startsWith("GT-I9220");

	}

	/**
	 * These prefixes overlap other checks: "GT-I91" covers the "GT-I910" prefix, "GT-I93" covers
	 * "GT-I9300", "GT-N7" covers "GT-N7000", and "GT-P75" is the same test as isGalaxyTab101.
	 * "GT-I9000" does not match, because it starts "GT-I90".
	 */
	public static boolean hasHardwareEchoCan() {
		return getDeviceModelName().startsWith("GT-I91")
			|| getDeviceModelName().startsWith("GT-I92")
			|| getDeviceModelName().startsWith("GT-I93")
			|| isGalaxyS4()
			|| getDeviceModelName().startsWith("GT-N7")
			|| getDeviceModelName().startsWith("GT-P75")
			;
	}

	/**
	 * Constant false, so no device is treated as too slow.
	 */
	public static boolean isTooSlowForEchoCan() {
		return false;
	}


	/**
	 * True when any one of the five checks matches; for example, model "LT22i" passes through
	 * isXperiaP.
	 */
	public static boolean needsHalfDuplexEchoCan() {
		return
				isAnyHtcOne()
			|| isXperiaP()
			|| isGalaxyAce()
			|| isXperiaT()
			|| isGalaxyNexus()
			;
	}

	public static boolean isGalaxyTab() {
		return getDeviceModelName().startsWith("GT-P1000");
	}

	public static boolean isPulseMini() {
		return getDeviceModelName().contains("Pulse Mini");
	}

	public static boolean isHtcGlacier() {
		return getDeviceModelName().startsWith("HTC Glacier");
	}

	public static boolean isHtcDesire() {
		return getDeviceModelName().startsWith("HTC Desire");
	}

	public static boolean isHtcSensation() {
		return getDeviceModelName().startsWith("HTC Sensation");
	}

	public static boolean isHtcOneXL() {
		return getDeviceModelName().startsWith("HTC One XL");
	}
	/**
	 * Exact, case-sensitive equality with three names, so "HTC One X+" fails here but still passes
	 * isAnyHtcOne through its prefix test.
	 */
	public static boolean isHtcOneX() {
		return getDeviceModelName().equals("HTC One X") || getDeviceModelName().equals("One X") || getDeviceModelName().equals("EndeavorU");
	}

	public static boolean isGalaxyNexus() {
		return getDeviceModelName().startsWith("Galaxy Nexus");
	}

	public static boolean isAnyHtcOne() {
		// The "HTC One" prefix already covers "HTC One X" and "HTC One XL"; isHtcOneX adds "One X"
		// and "EndeavorU", which lack that prefix.
		return getDeviceModelName().startsWith("HTC One") || isHtcOneX();
	}

	public static boolean isHtcEvo4G() {
		return getDeviceModelName().startsWith("PC36100");
	}

	public static boolean isGalaxyTab101() {
		return getDeviceModelName().startsWith("GT-P75");
	}

	public static boolean isGalaxyTab101With3G() {
		return getDeviceModelName().startsWith("GT-P7500");
	}

	public static boolean isXperiaP() {
		return getDeviceModelName().startsWith("LT22i");
	}

	public static boolean isXperiaT() {
		return getDeviceModelName().startsWith("LT30p");
	}

	/**
	 * Builds an identifier from the telephony device id, the secure Android id and the build
	 * serial. If tmDevice or androidId is null, string concatenation inserts the text "null", so a
	 * hash is still produced.
	 */
	public static String getDeviceUniqueIdentifier(Context context) {
		final TelephonyManager tm = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE);
		final String tmDevice = tm.getDeviceId();
		final String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// Stays empty if any of the caught reflection exceptions occurs, so the hash input is
		// still well formed.
		String serialNumber = "";
		try {
			// Build.SERIAL is looked up by reflection, it may be missing on the platform
			Field serial = Build.class.getField("SERIAL");
			// SERIAL is a static field, so no receiver object is passed.
			serialNumber = (String) serial.get(null);
		} catch (SecurityException e) {
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}

		// MD5 of device id, Android id and serial with a fixed suffix, prefixed with "2+"
		return "2+" + StringUtilities.md5Sum(tmDevice + androidId + serialNumber + "I am a fish");
	}

	/**
	 * Fills a new DisplayMetrics from the window manager's default display.
	 */
	public static DisplayMetrics getDisplayMetrics(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);
		return metrics;
	}

	public static String getDeviceModelName() {
		return Build.MODEL;
	}

	public static String getDeviceOSRelease() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Turns each "key : value" line into a trimmed map entry; "processor\t: 0" becomes "processor"
	 * -> "0". Lines with no colon, or with more than one colon, are skipped. Repeated keys, such
	 * as one block per core, are overwritten, so the last block's values remain.
	 */
	public static HashMap<String, String> getCpuInfo() {
		HashMap<String, String> map = new HashMap<String, String>();
		FileReader reader = null;
		try {
			reader = new FileReader("/proc/cpuinfo");
			BufferedReader bread = new BufferedReader(reader);
			String line;
			while ((line = bread.readLine()) != null) {
				String[] fields = line.split(":");
				if (fields.length == 2) {
					map.put(fields[0].trim(), fields[1].trim());
				}
			}
		} catch (Exception e) {
			// Any failure is logged, and the method returns whatever was read so far, which may be
			// an empty map.
			Log.e(LOG_TAG, e + "");
		} finally {
			// Closing the FileReader closes the file under the BufferedReader as well.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return map;
	}
}
