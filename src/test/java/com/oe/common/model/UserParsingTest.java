/*
 * Unit tests of how User and Person read their fields from JSON, including missing, null and
 * string-typed values.
 */
package com.oe.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oe.common.TestEnv;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UserParsingTest {

	@BeforeAll
	static void init() {
		TestEnv.init();
	}

	@Test
	void idsAreNumbersOrTheHexTailOfAString() {
		assertEquals(7, new User(new JSONObject("{\"id\":7,\"provider\":\"oe\"}")).getId());
		// A string id is read as hexadecimal: the 24-character value ending in 2a gives 42.
		assertEquals(0x2a, new User(new JSONObject("{\"id\":\"00000000000000000000002a\",\"provider\":\"oe\"}")).getId());
		// A null or absent id gives 0, for User and for Person alike.
		assertEquals(0, new User(new JSONObject("{\"id\":null,\"provider\":\"oe\"}")).getId());
		assertEquals(0x2a, new Person(new JSONObject("{\"id\":\"00000000000000000000002a\"}")).getId());
		assertEquals(0, new Person(new JSONObject()).getId());
	}

	@Test
	void missingFieldsFallBack() {
		// A User with only a provider falls back to empty text, no person and role 0; without a
		// provider it throws.
		User user = new User(new JSONObject("{\"provider\":\"github\"}"));
		assertEquals("", user.getEmail());
		assertEquals(AuthService.GITHUB, user.getProvider());
		assertNull(user.getPerson());
		assertEquals(0, user.getRoleId());
		assertEquals("", user.formatFullName());
		assertThrows(JSONException.class, () -> new User(new JSONObject("{\"email\":\"a@example.com\"}")));

		Person person = new Person(new JSONObject("{\"email\":\"a@example.com\",\"role_id\":2,"
				+ "\"locations\":[{\"name\":\"Oslo\"}],\"organizations\":null}"));
		// A Person without a provider defaults to OE, and with no names its full name is its
		// e-mail.
		assertEquals(AuthService.OE, person.getProvider());
		assertEquals("a@example.com", person.formatFullName());
		assertEquals(2, person.getRoleId());
		// Locations map to their name fields, and a null organizations value becomes an empty
		// list.
		assertEquals(List.of("Oslo"), person.getLocations());
		assertEquals(List.of(), person.getOrganizations());
		assertEquals("Lee", new Person(new JSONObject("{\"last_name\":\"Lee\"}")).formatFullName());
		// An explicit null provider throws, unlike an absent one.
		assertThrows(JSONException.class, () -> new Person(new JSONObject("{\"provider\":null}")));
	}
}
