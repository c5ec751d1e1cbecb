package com.zalralix.softphone;

import com.zalralix.softphone.util.DeviceUtilities;
import com.zalralix.softphone.view.RemoteVideoView;

/**
 * Per-device audio and connection defaults passed to PhoneManager.start. A null settings object
 * there is replaced by a fresh instance of this class.
 */
public class OverrideDeviceSettings {
	private boolean mUdpSipEnabled = false;
	/**
	 * 30000 ms, that is 30 seconds.
	 */
	private long mConnectionTimeoutMs = 30000L;
	private boolean mUseEchocan;
	private long halfDuplexEchoCanThreshold;
	private long halfDuplexEchoCanTrailerLength;
	/**
	 * Only a getter exists, so this is always RGB565.
	 */
	private RemoteVideoView.PlaybackPixelFormat mPlaybackPixelFormat = RemoteVideoView.PlaybackPixelFormat.RGB565;

	/**
	 * Turn on half duplex echo cancellation when the remote device volume gets
	 * louder than this value. This will prevent the local device from capturing
	 * its own audio, thereby forcing a half duplex state and killing echos.
	 * Setting the value to THRESHOLD_NO_HALF_DUPLEX will disable half duplex
	 * behaviour
	 */
	public static final long THRESHOLD_NO_HALF_DUPLEX = 0;

	/**
	 * Turn on half duplex echo cancellation when the remote device volume gets
	 * louder than this value. This will prevent the local device from capturing
	 * its own audio, thereby forcing a half duplex state and killing echos.
	 * This is the threshold used for devices that need half duplex echo
	 * cancellation (needsHalfDuplexEchoCan()).
	 */
	public static final long THRESHOLD_DEFAULT = 500;

	/**
	 * Setting for the duration of the time to remain in half duplex echo
	 * cancellation after losing the half duplex condition.
	 */
	public static final long TRAILER_LENGTH_DEFAULT = 250000L;

	public OverrideDeviceSettings() {
		// Software echo cancellation is on only when the device has no hardware echo cancellation
		// and is not too slow for software cancellation.
		mUseEchocan = !(DeviceUtilities.hasHardwareEchoCan()
				|| DeviceUtilities.isTooSlowForEchoCan());

		// Half duplex starts disabled and is enabled only for devices that need it.
		halfDuplexEchoCanThreshold = THRESHOLD_NO_HALF_DUPLEX;
		halfDuplexEchoCanTrailerLength = TRAILER_LENGTH_DEFAULT;

		if (DeviceUtilities.isGalaxyAce()) {
			// Galaxy Ace stays in half duplex longer: 400000 instead of 250000.
			halfDuplexEchoCanTrailerLength = 400000L;
		}

		// Independent of the Galaxy Ace check, so both adjustments can apply together.
		if (DeviceUtilities.needsHalfDuplexEchoCan()) {
			halfDuplexEchoCanThreshold = THRESHOLD_DEFAULT;
		}
	}

	/**
	 * Enable software echo cancellation
	 * 
	 * @param enable
	 *            Whether to use software echo cancellation
	 */
	public void setEchoCan(boolean enable) {
		mUseEchocan = enable;
	}

	/**
	 * @return True if software echo cancellation is enabled
	 */
	public boolean isEchoCan() {
		return mUseEchocan;
	}

	/**
	 * Set the length of time before the application assumes the connection to
	 * the server dropped
	 * 
	 * @param timeoutMs
	 *            The maximum length of time to await the server connection
	 */
	public void setConnectionTimeout(long timeoutMs) {
		mConnectionTimeoutMs = timeoutMs;
	}

	/**
	 * @return The length of time before the application assumes the connection
	 *         to the server dropped
	 */
	public long getConnectionTimeout() {
		return mConnectionTimeoutMs;
	}

	/**
	 * Turn on half duplex echo cancellation when the remote device volume gets
	 * louder than this value. This will prevent the local device from capturing
	 * its own audio, thereby forcing a half duplex state and killing echos.
	 */
	public void setHalfDuplexEchoCanThreshold(long halfDuplexEchoCanThreshold) {
		this.halfDuplexEchoCanThreshold = halfDuplexEchoCanThreshold;
	}

	public long getHalfDuplexEchoCanThreshold() {
		return halfDuplexEchoCanThreshold;
	}

	/**
	 * Setting for the duration of the time to remain in half duplex echo
	 * cancellation after losing the half duplex condition.
	 */
	public void setHalfDuplexEchoCanTrailerLength(
			long halfDuplexEchoCanTrailerLength) {
		this.halfDuplexEchoCanTrailerLength = halfDuplexEchoCanTrailerLength;
	}

	public long getHalfDuplexEchoCanTrailerLength() {
		return halfDuplexEchoCanTrailerLength;
	}

	/**
	 * Set whether or not to use UDP for sip signalling
	 * 
	 * @param enable
	 *            Whether to use UDP for sip signalling
	 */
	public void setUdpSipEnabled(boolean enable) {
		mUdpSipEnabled = enable;
	}

	/**
	 * @return True if the signalling is set to use UDP
	 */
	public boolean isUdpSipEnabled() {
		return mUdpSipEnabled;
	}

	public RemoteVideoView.PlaybackPixelFormat getPlaybackPixelFormat() {
		return mPlaybackPixelFormat;
	}
}
