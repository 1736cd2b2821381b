/*
 * Feeds HttpUtil.getResult made-up responses and checks the text it returns or the message of the
 * exception it throws. Each response comes from a JAX-RS client whose request filter aborts with a
 * fixed status and body, so nothing goes over the network.
 */
package com.oe.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oe.common.TestEnv;
import com.oe.common.bundles.Res;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpUtilTest {

	@BeforeAll
	static void init() {
		TestEnv.init();
	}

	/** A received answer with this status and body; the request is answered before it leaves. */
	private static Response answer(int status, String body) {
		return ClientBuilder.newClient()
				.register((ClientRequestFilter) ctx -> ctx.abortWith(Response.status(status).entity(body).build()))
				.target("http://127.0.0.1/").request().get();
	}

	private static String error(int status, String body) {
		return assertThrows(Exception.class, () -> HttpUtil.getResult(answer(status, body))).getMessage();
	}

	@Test
	void errorItemsBecomeText() {
		// Each error item gives its params and messages as JSON array text on separate lines, and
		// the status reason phrase ends the text.
		assertEquals("[\"name\"]\n[\"is too long\"]\nBad Request", error(400,
				"{\"response_type\":\"error\",\"response\":[{\"params\":[\"name\"],\"messages\":[\"is too long\"]}]}"));
		// When messages is an object, each list under a key is joined after the key. A value that
		// is not a list gives the unexpected error format text, with no newline before the reason
		// phrase.
		assertEquals("[\"name\"]\nname is blank\n[\"size\"]\nsize unexpected error format.Bad Request", error(400,
				"{\"response_type\":\"error\",\"response\":[{\"params\":[\"name\"],\"messages\":{\"name\":[\"is blank\"]}},"
						+ "{\"params\":[\"size\"],\"messages\":{\"size\":3}}]}"));
		// A plain string message appears as it is.
		assertEquals("[]\ngone\nBad Request",
				error(400, "{\"response_type\":\"error\",\"response\":[{\"params\":[],\"messages\":\"gone\"}]}"));
		// A 422 for an email already taken becomes the localized email-taken text on its own.
		assertEquals(Res.get("httputil.error.email.taken"), error(422, "{\"response_type\":\"error\",\"response\":"
				+ "[{\"params\":[\"email\"],\"messages\":{\"email\":[\"has already been taken\"]}}]}"));
	}

	@Test
	void unauthorizedAndPlainErrors() {
		// A 401 puts the response text before the localized unauthorized message.
		assertEquals("token expired\n" + Res.get("httputil.error.unauthorized"), error(401, "{\"response\":\"token expired\"}"));
		// A body that is not JSON gives only the reason phrase.
		assertEquals("Internal Server Error", error(500, "<html>down</html>"));
	}

	@Test
	void successBodies() throws Exception {
		assertEquals("[1]", HttpUtil.getResult(answer(200, "[1]")));
		// With the second argument true, a body of null gives a null result.
		assertNull(HttpUtil.getResult(answer(200, "null"), true));
		// Even with status 200, a body holding an error key is thrown with that error's text.
		assertEquals("boom", error(200, "{\"error\":\"boom\"}"));
	}
}
