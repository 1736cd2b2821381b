/*
 * Asks the server, using the unauthenticated session's token, to create a user for an email, a
 * manager name and a product, sent as a form PUT.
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

public class RequestNewUserTask extends CommonTask<Void> {
	private static final Logger log = LoggerFactory.getLogger(RequestNewUserTask.class);

	private String email;
	private String manager_name;
	private String for_product;

	public RequestNewUserTask(String email, String manager_name, String for_product) {
		// The object ID joins the email and the manager name, so for e and m the task name is
		// RequestNewUserTask-request-e-m.
		super("RequestNewUserTask", "request", email + "-" + manager_name);
		this.email = email;
		this.manager_name = manager_name;
		this.for_product = for_product;
	}

	@Override
	protected Void call() throws Exception {
		String URL = api_url + "users/new_user_request";
		MultivaluedStringMap map = new MultivaluedStringMap();
		map.putSingle("email", email);
		map.putSingle("manager_name", manager_name);
		// The field for_product is sent under the form key product.
		map.putSingle("product", for_product);
		LoginTaskUtil.freshenUnauthenticated();
		String authToken = LoginContext.inst().getUnAuthUser().getAuthToken();
		Response response = HttpUtil.buildRequest(URL, authToken).put(Entity.form(new Form(map)));
		// The result is discarded, and the task completes with null once HttpUtil.getResult
		// returns.
		HttpUtil.getResult(response, true);
		return null;
	}

}
