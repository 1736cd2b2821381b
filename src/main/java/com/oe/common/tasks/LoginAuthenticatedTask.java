/*
 * Logs in with a license check and fills in certification details if the profile lacked a
 * quizStatus. It then stores the result as the authenticated user and saves it to preferences.
 */
package com.oe.common.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.model.LoginData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginAuthenticatedTask extends LoginAbstractTask {
    private static final Logger log = LoggerFactory.getLogger(LoginAuthenticatedTask.class);

    public LoginAuthenticatedTask(String username, String password,String productName) {
        super("LoginAuthenticatedTask", username, password, true,productName);
    }

    public LoginAuthenticatedTask(String username, String password) {
        super("LoginAuthenticatedTask", username, password, true);
    }

    @Override
    public Void call() throws Exception {
        LoginData loginData = login();
        // Additionally for authenticated user:
        if (!loginData.getCertification().has("quizStatus")) {
            loginData.loadCertification();
        }

        // The context is set before savePrefs, so the in-memory login is in place even if saving
        // fails.
        LoginContext.inst().setAuthUser(loginData);
        loginData.savePrefs();

        return null;
    }
}
