/*
 * Base class for tests that sign in a seed user. It runs TestEnv.init once per class and clears
 * LoginContext after each test, so no login carries over between tests. login and await are
 * static, so other test classes call them too.
 */
package com.oe.common;

import com.oe.common.model.LoginContext;
import com.oe.common.model.LoginData;
import com.oe.common.tasks.LoginUnauthenticatedTask;

import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * Base of the tests that sign in: login data of the stand-in's seed users, for tests that work
 * behind the licence check. LoginContext is cleared after each test.
 */
public abstract class SeedLogin {

	public static final String ALICE = "alice@example.com";
	public static final String BOB = "bob@example.com";

	@BeforeAll
	static void initEnv() {
		TestEnv.init();
	}

	@AfterEach
	void clearLogin() {
		LoginContext.inst().clear();
	}

	/**
	 * Signs the seed user in through LoginUnauthenticatedTask, which checks no licence, and returns
	 * the login data it left on LoginContext as the unauthenticated user.
	 */
	public static LoginData login(String email) throws Exception {
		// The password is built from the address's local part plus a fixed suffix; the task leaves
		// its result on LoginContext as the unauthenticated user.
		new LoginUnauthenticatedTask(email, email.substring(0, email.indexOf('@')) + "-pass").call();
		return LoginContext.inst().getUnAuthUser();
	}

	/** Waits up to 10 s until the condition holds. */
	public static void await(Callable<Boolean> condition) throws Exception {
		// Up to 200 polls 50 ms apart, about 10 s; the loop stops as soon as the condition holds.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		// One more check after the last sleep, so a condition that turns true at the very end
		// still passes.
		if (!condition.call()) {
			throw new AssertionError("condition not reached");
		}
	}
}
