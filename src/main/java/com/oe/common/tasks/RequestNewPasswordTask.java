/*
 * Sends a new-password request for an email and product as a form PUT, authorized by the
 * unauthenticated session's token.
 */
package com.oe.common.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestNewPasswordTask extends CommonTask<Void> {
	private static final Logger log = LoggerFactory.getLogger(RequestNewPasswordTask.class);

	private String email;
	private String productName;

	public RequestNewPasswordTask(String email) {
		// Falls back to a fixed default product name.
		this(email, "jcat");
	}

	public RequestNewPasswordTask(String email, String productName) {
		// The email becomes the object ID, so the task name is
		// RequestNewPasswordTask-request-<email>.
		super("RequestNewPasswordTask", "request", email);
		this.email = email;
		this.productName = productName;
	}

	@Override
	protected Void call() throws Exception {
		String URL = api_url + "users/new_password_request";
		MultivaluedStringMap map = new MultivaluedStringMap();
		map.putSingle("email", email);
		map.putSingle("product", productName);
		LoginTaskUtil.freshenUnauthenticated();
		String authToken = LoginContext.inst().getUnAuthUser().getAuthToken();
		Response response = HttpUtil.buildRequest(URL, authToken).put(Entity.form(new Form(map)));
		// The result is discarded, and the task completes with null once HttpUtil.getResult
		// returns.
		HttpUtil.getResult(response, true);
		return null;
	}

}
