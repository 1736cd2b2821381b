/*
 * Tests RoleReferenceService in server mode as a logged-in seed user and in local mode from its
 * reference file. getList answers through a callback, so CompletableFuture turns it into a value
 * the test can wait on. The combo-box test checks that an id set before the list loads is selected
 * once items arrive. Local mode is reset after each test so other tests use the server.
 */
package com.oe.common.services.references;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.oe.common.Const;
import com.oe.common.SeedLogin;
import com.oe.common.TestEnv;
import com.oe.common.model.LoginContext;
import com.oe.common.model.Role;
import com.oe.common.model.references.RoleReference;
import com.oe.common.ui.components.JFXReferenceComboBox;
import com.oe.common.util.ServiceUtil;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RoleReferenceServiceTest extends SeedLogin {

	private final RoleReferenceService service = ServiceUtil.get(RoleReferenceService.class);

	@AfterEach
	void serverMode() {
		Const.setLocalMode(false);
	}

	private static List<String> names(List<RoleReference> list) {
		return list.stream().map(RoleReference::getName).collect(Collectors.toList());
	}

	@Test
	void serverListItemAndRole() throws Exception {
		// behind the licence: a seed user's login data set on LoginContext by this test
		LoginContext.inst().setAuthUser(login(ALICE));

		CompletableFuture<List<RoleReference>> list = new CompletableFuture<>();
		// getList delivers its result through the callback; the future lets the test wait up to 10
		// seconds.
		service.getList(list::complete);
		assertEquals(List.of("Investigator", "Manager"), names(list.get(10, TimeUnit.SECONDS)));
		assertEquals("Manager", service.getByID(2).getName());
		// An unknown id gives null rather than an exception.
		assertNull(service.getByID(9));

		Role role = LoginContext.inst().getAuthUser().getRole();
		assertEquals(1, role.getId());
		assertEquals("Investigator", role.getName());
	}

	@Test
	void comboBoxSelectsAnIdSetBeforeTheListLoads() throws Exception {
		LoginContext.inst().setAuthUser(login(ALICE));
		JFXReferenceComboBox<RoleReference> box = TestEnv.onFx(() -> {
			JFXReferenceComboBox<RoleReference> created = new JFXReferenceComboBox<>(service);
			// The id is set before the list has loaded; the box must select the matching item once
			// items arrive.
			created.setValueById(2);
			return created;
		});
		// Polls on the FX thread until the asynchronously loaded items are present.
		await(() -> TestEnv.onFx(() -> !box.getItems().isEmpty()));
		assertEquals("Manager", TestEnv.onFx(() -> box.getConverter().toString(box.getValue())));
	}

	@Test
	void localModeKeepsTheListInTheReferenceFile() throws Exception {
		Const.setLocalMode(true);
		// The reference file is deleted first so the list read back holds only what saveList
		// wrote.
		Files.deleteIfExists(service.refFile().toPath());
		// "Lead " differs from "Lead" only by a trailing space and is dropped from the saved list.
		service.saveList(List.of(new RoleReference("Lead"), new RoleReference("Lead "), new RoleReference("Clerk")));

		CompletableFuture<List<RoleReference>> list = new CompletableFuture<>();
		service.getList(list::complete);
		// getNow works here because in local mode the callback has already run when getList
		// returns.
		assertEquals(List.of("Lead", "Clerk"), names(list.getNow(null)));
	}
}
