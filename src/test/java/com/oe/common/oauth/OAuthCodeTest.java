/*
 * Runs the GitHub and Google OAuth code flows of RestClient end to end against StandInServer.
 * getGithubCode and getGoogleCode are called on the FX thread through TestEnv.onFx. Each returns a
 * LoginPassword pair whose fields are fed to LoginUnauthenticatedTask as if they had been typed.
 * cleanUp clears the login and closes any sign-in web view left open, so each test starts with no
 * such window.
 */
package com.oe.common.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.common.TestEnv;
import com.oe.common.bundles.Res;
import com.oe.common.model.LoginContext;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.RestClient;
import com.oe.common.tasks.LoginUnauthenticatedTask;
import com.oe.common.util.ServiceUtil;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.web.WebView;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The OAuth code flow: the sign-in page opens (here in the program's own web view, as no desktop
 * browser exists), the stand-in's authorize page redirects to the loopback listener, and the code
 * goes to the sign-in stand-in.
 */
class OAuthCodeTest {

	@BeforeAll
	static void init() {
		TestEnv.init();
	}

	@AfterEach
	void cleanUp() throws Exception {
		LoginContext.inst().clear();
		TestEnv.onFx(() -> {
			for (Window window : Window.getWindows().toArray(new Window[0])) {
				// Sign-in windows are found as dialog panes whose content is a WebView, and are
				// closed through their CLOSE button.
				if (window.getScene().getRoot() instanceof DialogPane
						&& ((DialogPane) window.getScene().getRoot()).getContent() instanceof WebView) {
					((Button) ((DialogPane) window.getScene().getRoot()).lookupButton(ButtonType.CLOSE)).fire();
				}
			}
			return null;
		});
	}

	@Test
	void codeFromTheRedirectIsAcceptedBySignIn() throws Exception {
		RestClient.LoginPassword github = TestEnv.onFx(() -> RestClient.getInstance().getGithubCode());
		assertEquals("provider: github", github.login);
		// The password field carries the code and the loopback redirect URI, including the
		// listener's port.
		assertTrue(github.password.matches("code: \\S+; redirect_uri: http://127\\.0\\.0\\.1:\\d+/callback"), github.password);
		new LoginUnauthenticatedTask(github.login, github.password).call();
		assertEquals("octo@example.com", LoginContext.inst().getUnAuthUser().getUser().getEmail());

		RestClient.LoginPassword google = TestEnv.onFx(() -> RestClient.getInstance().getGoogleCode());
		assertEquals("provider: google_oauth2", google.login);
		new LoginUnauthenticatedTask(google.login, google.password).call();
		// Both providers sign in as the same server user.
		assertEquals("octo@example.com", LoginContext.inst().getUnAuthUser().getUser().getEmail());
	}

	@Test
	void cancellingTheWaitReturnsNull() throws Exception {
		// A page that never redirects stands for a sign-in the user has not finished.
		IPropertyService prop = ServiceUtil.get(IPropertyService.class);
		String authorize = prop.get("oauth.github.authorize.url");
		// The authorize URL lives in the shared IPropertyService, so it is restored in finally for
		// the tests that follow.
		prop.put("oauth.github.authorize.url", TestEnv.server.baseUrl() + "/oauth/unfinished");
		try {
			// Started before the call, whose result arrives only after the wait box has been
			// cancelled.
			TestEnv.whenShown(w -> w.getScene().getRoot() instanceof DialogPane
					&& Res.get("login.wait").equals(((DialogPane) w.getScene().getRoot()).getContentText()),
					w -> ((Button) ((DialogPane) w.getScene().getRoot()).lookupButton(ButtonType.CANCEL)).fire());
			// A cancelled wait yields null instead of a LoginPassword.
			assertNull(TestEnv.onFx(() -> RestClient.getInstance().getGithubCode()));
		} finally {
			prop.put("oauth.github.authorize.url", authorize);
		}
	}
}
