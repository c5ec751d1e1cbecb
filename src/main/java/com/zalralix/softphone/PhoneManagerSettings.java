/*
 * Holds options that are passed to PhoneManager.setSettings or login, each kept in a plain field
 * with its own getter and setter. The constructor fills in defaults: no STUN server, port 0, FECC
 * off, call-log submission on, resolution negotiation off, and a record stream type picked from
 * the device model and platform version. The float fields start at 0.0f and the two URIs at null
 * until a caller sets them.
 */
package com.zalralix.softphone;

import android.media.MediaRecorder;
import android.os.Build;

import com.zalralix.softphone.util.DeviceUtilities;

public class PhoneManagerSettings {
	private String mStunServer;
	private int mStunPort;
	private boolean mFeccEnabled;
	private Resolution minResolution;
	private Resolution maxResolution;
	/**
	 * Bandwidth, compression, CPU and maintain-resolution values are stored exactly as given, with
	 * no range check.
	 */
	private float maxBandwidth;
	private float minVideoBandwidth;
	private float maxCompression;
	private float maxCpu;
	private float maintainResolution;
	private boolean mShouldSubmitCallLogs;
	private boolean mShouldNegotiateResolution;
	private String mConferenceFactoryUri = null;
	private String mOutboundSipProxyUri = null;

	/**
	 * Holds a MediaRecorder.AudioSource constant; the constructor picks MIC, VOICE_RECOGNITION or
	 * VOICE_COMMUNICATION.
	 */
	private int mRecordStreamType;

	/**
	 * Constructor for the class, sets up default values for class members.
	 */
	public PhoneManagerSettings() {
		// The null server and port 0 stay until the caller sets them; nothing here checks that the
		// two are set together.
		this.setStunServer(null);
		this.setStunPort(0);
		this.setFeccEnabled(false);
		this.setShouldSubmitCallLogs(true);
		this.setShouldNegotiateResolution(false);

		// Record stream type (the microphone's audio source) chosen by device model and platform
		// version
		int recordStreamType = MediaRecorder.AudioSource.MIC;

		// The first branch wins, so these models get VOICE_RECOGNITION even on Honeycomb or later.
		if (DeviceUtilities.isGalaxyS() || DeviceUtilities.isHtcOneX()
				|| DeviceUtilities.isHtcOneXL() || DeviceUtilities.isHtcDesire()) {
			recordStreamType = MediaRecorder.AudioSource.VOICE_RECOGNITION;
		} else if (DeviceUtilities.isGalaxyS3() || DeviceUtilities.isGalaxyS4()
				|| Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Reached by the listed models or by any device on Honeycomb or later. All other
			// devices keep MIC.
			recordStreamType = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
		}

		// Stored through the public setter, so a caller can still replace the chosen source
		// afterwards, for example setting MIC again on a Galaxy S.
		this.setRecordStreamType(recordStreamType);
	}

	public void setStunServer(String stunServer) {
		mStunServer = stunServer;
	}

	public String getStunServer() {
		return mStunServer;
	}

	public void setStunPort(int stunPort) {
		mStunPort = stunPort;
	}

	public int getStunPort() {
		return mStunPort;
	}

	public void setFeccEnabled(boolean isFeccEnabled) {
		mFeccEnabled = isFeccEnabled;
	}

	public boolean isFeccEnabled() {
		return mFeccEnabled;
	}

	public Resolution getMaxResolution() {
		return maxResolution;
	}

	public void setMaxResolution(Resolution max) {
		// The value is ignored
	}

	public Resolution getMinResolution() {
		return minResolution;
	}

	public void setMinResolution(Resolution min) {
		// The value is ignored
	}

	public float getMaxBandwidth() {
		return maxBandwidth;
	}

	public void setMaxBandwidth(float maxBandwidth) {
		this.maxBandwidth = maxBandwidth;
	}

	public float getMinVideoBandwidth() {
		return minVideoBandwidth;
	}

	public void setMinVideoBandwidth(float minVideoBandwidth) {
		this.minVideoBandwidth = minVideoBandwidth;
	}

	public void setMaxCompression(float compression) {
		maxCompression = compression;
	}

	public float getMaxCompression() {
		return maxCompression;
	}

	public void setMaintainResolution(float maintainRes) {
		maintainResolution = maintainRes;
	}

	public float getMaintainResolution() {
		return maintainResolution;
	}

	public void setMaxCpu(float maxCpu) {
		this.maxCpu = maxCpu;
	}

	public float getMaxCpu() {
		return maxCpu;
	}

	public void setShouldSubmitCallLogs(boolean submitLogs) {
		mShouldSubmitCallLogs = submitLogs;
	}

	/**
	 * True unless a caller turns it off, because the constructor sets it.
	 */
	public boolean shouldSubmitCallLogs() {
		return mShouldSubmitCallLogs;
	}

	public void setShouldNegotiateResolution(boolean negotiateResolution) {
		mShouldNegotiateResolution = negotiateResolution;
	}

	public boolean shouldNegotiateResolution() {
		return mShouldNegotiateResolution;
	}

	public void setRecordStreamType(int recordStreamType) {
		mRecordStreamType = recordStreamType;
	}

	/**
	 * For example, a Honeycomb-or-later device that is not one of the first four listed models
	 * returns VOICE_COMMUNICATION, while an older unlisted device returns MIC.
	 */
	public int getRecordStreamType() {
		return mRecordStreamType;
	}

	public void setConferenceFactoryUri(String factoryUri) {
		mConferenceFactoryUri = factoryUri;
	}

	/**
	 * Null unless set, since no default is assigned.
	 */
	public String getConferenceFactoryUri() {
		return mConferenceFactoryUri;
	}

	public void setOutboundSipProxyUri(String outboundSipProxyUri) {
		mOutboundSipProxyUri = outboundSipProxyUri;
	}

	public String getOutboundSipProxyUri() {
		return mOutboundSipProxyUri;
	}
}
