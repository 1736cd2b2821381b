/*
 * Checks that ProjectPresenter.loginUser loads the product's users for the signed-in user and
 * writes them to its users file. ALICE becomes id 101, other known ids resolve to full names, and
 * an unknown id gets the formatted unknown_user text.
 */
package com.oe.common.project;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.oe.common.SeedLogin;
import com.oe.common.bundles.Res;
import com.oe.common.model.LoginContext;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ProductUsersTest extends SeedLogin {

	@Test
	void usersOfTheProductAreKeptWithTheCurrentUser() throws Exception {
		// behind the licence: a seed user's login data set on LoginContext by this test
		LoginContext.inst().setAuthUser(login(ALICE));

		ProjectPresenter presenter = ProjectPresenter.inst();
		presenter.loginUser("notes");

		assertEquals("101", presenter.getCurrentUserID());
		assertEquals("Bob Baker", presenter.getUserName("102"));
		assertEquals(String.format(Res.get("collaboration.node.unknown_user"), "103"), presenter.getUserName("103"));
		Properties saved = new Properties();
		try (InputStream in = Files.newInputStream(ProjectPresenter.getUsersFilePath())) {
			saved.load(in);
		}
		// The file keeps the current user under last and each known user's full name under that
		// user's id.
		assertEquals("101", saved.getProperty("last"));
		assertEquals("Alice Archer", saved.getProperty("101"));
	}
}
