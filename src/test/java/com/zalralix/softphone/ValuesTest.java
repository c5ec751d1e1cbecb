/*
 * Tests value behaviour of User and Credentials: how an address of record splits into a username,
 * the short hash, ordering, a Parcel round trip, and how the SDK domain is chosen.
 */
package com.zalralix.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValuesTest {

	@Test
	public void userFromAorSplitsAtTheFirstAt() {
		User user = User.getUserFromAor("sip:bob@example.org", "Bob");
		// Everything before the first '@' becomes the username, and the "sip:" scheme stays in it.
		assertEquals("sip:bob", user.getUsername());
		assertEquals("sip:bob@example.org", user.getEffectiveAor());
		assertEquals("<Generic SIP User: Bob (sip:bob@example.org)>", user.getDescription());

		// With no '@' at all, the whole string is the username.
		assertEquals("bob", User.getUserFromAor("bob", "Bob").getUsername());
	}

	@Test
	public void simpleHashFoldsTheAddressIntoFourBytes() {
		// A five-character address still yields eight hex digits, so the hash is four bytes
		// whatever the address length.
		assertEquals("04626364", new User("u", "U", "abcde").getSimpleHash());
	}

	@Test
	public void usersOrderByAddressAndSurviveAParcel() {
		User bob = new User("bob", "Bob", "sip:bob@b");
		// A negative result means amy sorts ahead of bob.
		assertTrue(new User("amy", "Amy", "sip:amy@a").compareTo(bob) < 0);

		Parcel parcel = Parcel.obtain();
		bob.writeToParcel(parcel, 0);
		// The write leaves the read position at the end, so it must be rewound or createFromParcel
		// would read nothing.
		parcel.setDataPosition(0);
		User copy = User.CREATOR.createFromParcel(parcel);
		assertEquals("<Generic SIP User: Bob (sip:bob@b)>", copy.getDescription());
		assertEquals("bob", copy.getUsername());
	}

	@Test
	public void sdkDomainComesFromTheServerOrTheAccount() {
		User user = new User("alice", "Alice");
		// The two-argument constructor makes an SDK user, and its description shows the username
		// where a SIP user shows the address.
		assertEquals("<SDK User: Alice (alice)>", user.getDescription());
		// With no server given, the domain is built from the API user "acme" and port 443; an
		// explicit server (line below) is used as given.
		assertEquals("acme.sip.voice-service.example:443", new Credentials(user, "acme", "pw").getSdkDomain());
		assertEquals("sip.example.org", new Credentials(user, "acme", "sip.example.org", "pw", null).getSdkDomain());
	}
}
