/*
 * Holds a call participant's username, display name and optional SIP address of record, plus a
 * conference state mapped from the native call layer. When no address is stored, getEffectiveAor
 * builds one from the username and the SDK domain held by PhoneManager. Ordering, description and
 * the short hash all derive from that effective address. Only the three strings go through a
 * Parcel, written and read in the same order.
 */
package com.zalralix.softphone;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalralix.softphone.internal.NativeCommunicatorCall;

public class User implements Comparable<User>, Parcelable {
	
	public enum UserConfState {
		USER_CONFSTATE_UNDEFINED,
		USER_CONFSTATE_CONNECTED,
		USER_CONFSTATE_DIALLING_OUT,
		USER_CONFSTATE_DISCONNECTED
	};
	
	private final String mUsername;
	private final String mName;
	private final String mAor;
	/**
	 * Null until setState is first called.
	 */
	private UserConfState state;
	
	public User(String username, String name) {
		this(username, name, null);
	}

	public User(String username, String name, String aor) {
		mUsername = username;
		mName = name;
		mAor = aor;
	}
	
	/**
	 * The username is the text before the first '@', so "bob@host" gives "bob"; an address without
	 * '@' is used whole as both username and address.
	 */
	public static User getUserFromAor(String aor, String name) {
		if (aor.indexOf('@') != -1) {
			return new User(aor.substring(0, aor.indexOf('@')), name, aor);
		} else {
			return new User(aor, name, aor);
		}
	}

	public String getUsername() {
		return mUsername;
	}

	public String getName() {
		return mName;
	}
	public String getAor() {
		return mAor;
	}
	public String getEffectiveAor() {
		if (mAor != null) {
			return mAor;
		}
		return "sip:" + mUsername + "@" + PhoneManager.getInstance().getSdkDomain().toString();
	}
	

	// Maps the native conference state onto the public enum; unknown values leave the state unchanged
	public void setState(NativeCommunicatorCall.UserConfState state) {
		switch (state) {
		case USER_CONFSTATE_CONNECTED:
			this.state = UserConfState.USER_CONFSTATE_CONNECTED;
			break;
		case USER_CONFSTATE_DIALLING_OUT:
			this.state = UserConfState.USER_CONFSTATE_DIALLING_OUT;
			break;
		case USER_CONFSTATE_DISCONNECTED:
			this.state = UserConfState.USER_CONFSTATE_DISCONNECTED;
			break;
		case USER_CONFSTATE_UNDEFINED:
			this.state = UserConfState.USER_CONFSTATE_UNDEFINED;
			break;
		default:
			break;
		}
	}
	
	public UserConfState getState() {
		return state;
	}
	
	private User(Parcel in) {
		// Read order must match the write order in writeToParcel.
		mUsername = in.readString();
		mName = in.readString();
		mAor = in.readString();
	}

	@Override
	public int compareTo(User another) {
		// When a user stores no address, its side is built through PhoneManager, so ordering needs
		// the SDK domain to be available.
		return getEffectiveAor().compareTo(another.getEffectiveAor());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getDescription() {
		if (mAor == null) {
			return "<SDK User: " + getName() + " (" + getUsername() + ")>";
		} else {
			return "<Generic SIP User: " + getName() + " (" + getEffectiveAor() + ")>";
		}
	}

	public String getSimpleHash() {
		String aor = getEffectiveAor();
		
		// Each character is XORed into slot i mod 4, and each slot is then printed as two or more
		// uppercase hex digits. For "abcde", 'e' folds into slot 0 (0x61^0x65=0x04), giving
		// "04626364".
		char[] hash = new char[4];
		for (int i = 0; i < aor.length(); i++)
		{
			hash[i % hash.length] ^= aor.charAt(i);
		}
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hash.length; i++)
		{
			sb.append(String.format("%02X", (int) hash[i]));
		}
		return sb.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getUsername());
		dest.writeString(getName());
		dest.writeString(getAor());
	}
	
	public static final Parcelable.Creator<User> CREATOR = new Creator<User>() {
		
		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
		
		@Override
		public User createFromParcel(Parcel source) {
			return new User(source);
		}
	};

}
