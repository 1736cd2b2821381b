/*
 * Logs in without a license check and stores the result as the unauthenticated user in
 * LoginContext. The request and user-state tasks read that user's token after calling
 * freshenUnauthenticated.
 */
package com.oe.common.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.model.LoginData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginUnauthenticatedTask extends LoginAbstractTask {
    private static final Logger log = LoggerFactory.getLogger(LoginUnauthenticatedTask.class);

    public LoginUnauthenticatedTask(String username, String password,String productName) {
        super("LoginUnauthenticatedTask", username, password, false,productName);
    }

    public LoginUnauthenticatedTask(String username, String password) {
        super("LoginUnauthenticatedTask", username, password, false);
    }

    @Override
    public Void call() throws Exception {
        // No preferences are saved, unlike in the authenticated login.
        LoginData loginData = login();
        LoginContext.inst().setUnAuthUser(loginData);
        return null;
    }

}
