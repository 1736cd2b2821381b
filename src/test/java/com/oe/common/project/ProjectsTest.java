package com.oe.common.project;

import static com.oe.common.SeedLogin.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.common.SeedLogin;
import com.oe.common.TestEnv;
import com.oe.common.bundles.Res;
import com.oe.common.model.IClientDocument;
import com.oe.common.model.LoginContext;
import com.oe.common.model.LoginData;
import com.oe.common.model.ServerFileProperty;
import com.oe.common.services.DefaultAppControlService;
import com.oe.common.services.RestClient;
import com.oe.common.tasks.SyncAllTask;
import com.oe.common.ui.IClientDocumentEditor;
import com.oe.common.ui.dialogs.FileOpenDialog;
import com.oe.common.ui.projects.ProjectCollaborationPane;
import com.oe.common.ui.projects.ProjectEntry;
import com.oe.common.ui.projects.ProjectEntry.EntryType;
import com.oe.common.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Window;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Local and server projects, sync, file properties, the file-open dialog and the project manager,
 * against the stand-in server, in a projects home of their own.
 */
class ProjectsTest {

	static final String PRODUCT = "trajectories";
	/**
	 * Restored in tearDown, since the home path is static and other test classes use it.
	 */
	static Path originalHome;
	static Path home;
	/**
	 * Kept so that tests which clear LoginContext can sign the same user back in.
	 */
	static LoginData alice;

	@BeforeAll
	static void setUp() throws Exception {
		TestEnv.init();
		ProjectManager.inst();
		originalHome = ProjectPresenter.getHomePath();
		home = TestEnv.home.resolve("projects-test");
		// The folder survives between runs under TestEnv.home, so leftovers are removed to keep
		// local listings predictable.
		if (Files.exists(home)) {
			FileUtil.removeDirectory(home);
		}
		Files.createDirectories(home);
		ProjectPresenter.setHomePath(home);
		// Behind the licence: the seed user's LoginData comes from LoginUnauthenticatedTask, which
		// checks no licence, and this test sets it as the authenticated user by its own call.
		alice = SeedLogin.login(SeedLogin.ALICE);
		LoginContext.inst().setAuthUser(alice);
		// Makes 101 the presenter's current user for PRODUCT, which the entry paths below depend
		// on.
		ProjectPresenter.inst().loginUser(PRODUCT);
	}

	@AfterAll
	static void tearDown() {
		// Sign-out and home reset, so other test classes do not see this class's state.
		LoginContext.inst().clear();
		ProjectPresenter.setHomePath(originalHome);
	}

	static Path write(String relative, String text) throws Exception {
		Path file = home.resolve(relative);
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
		return file;
	}

	static String read(InputStream in) throws Exception {
		// try (in) closes the given stream once it has been read.
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Polls through the FX thread until the value is set; a ServerResponse with status 100 counts
	 * as still pending.
	 */
	static <T> T done(ObservableValue<T> value) throws Exception {
		await(() -> TestEnv.onFx(() -> value.getValue() != null
				&& !(value.getValue() instanceof ServerResponse && ((ServerResponse<?>) value.getValue()).getResponse().getStatus() == 100)));
		return value.getValue();
	}

	static ProjectEntry project(String name) {
		// The presenter gives the project entry its absolute place under home, as entryPaths
		// shows.
		return ProjectEntry.createProject(name, ProjectEntry.createUser("101", null, ProjectPresenter.inst()), ProjectPresenter.inst());
	}

	/** The server's file names of a project (synchronous presenter). */
	static List<String> serverFiles(String project, String folder) throws Exception {
		List<JSONObject> records = folder == null ? new ProjectPresenter(false).retrieveEntries("101", project, PRODUCT).get().getValue()
				: new ProjectPresenter(false).retrieveAttaches(new ProjectEntry(home.resolve("101/trajectories/" + project + "/" + folder + ".note"),
						EntryType.FILE, null), PRODUCT).get().getValue();
		// Only records of file_type file count, so folder records are left out; names are sorted
		// for stable comparison.
		return records.stream().filter(r -> r.getString("file_type").equals("file")).map(r -> r.getString("filename")).sorted()
				.collect(Collectors.toList());
	}

	static JSONObject serverRecord(String project, String name) throws Exception {
		// Null when the project has no record of that name.
		return new ProjectPresenter(false).retrieveEntries("101", project, PRODUCT).get().getValue().stream()
				.filter(r -> r.getString("filename").equals(name)).findFirst().orElse(null);
	}

	/** Job 12: local projects, entries and their attach folders. */
	@Test
	void localProjects() throws Exception {
		ProjectPresenter presenter = ProjectPresenter.inst();
		assertTrue(presenter.createLocalProject("101", "alpha", PRODUCT));
		// Creating a project that already exists reports false.
		assertFalse(presenter.createLocalProject("101", "alpha", PRODUCT));
		Path doc = write("101/trajectories/alpha/doc.note", "one");
		// An attachment lives in a folder named after the file without its suffix, so doc.note has
		// doc-attach.
		write("101/trajectories/alpha/doc-attach/pic.png", "img");
		assertTrue(presenter.loadLocalProjects(PRODUCT).get("101").contains("alpha"));
		// The listing holds files, attachments included, but not their folders.
		assertEquals(List.of("doc.note", "pic.png"), presenter.loadLocalProject("101", "alpha", PRODUCT).stream()
				.map(File::getName).sorted().collect(Collectors.toList()));

		ProjectEntry alpha = project("alpha");
		ProjectEntry entry = new ProjectEntry(doc, EntryType.FILE, alpha);
		// Renaming moves the attach folder too: memo.note gets memo-attach, and doc-attach is
		// gone.
		presenter.renameLocalEntry(entry, doc, "memo.note", null);
		Path memo = doc.resolveSibling("memo.note");
		assertTrue(Files.exists(memo) && Files.exists(doc.resolveSibling("memo-attach/pic.png")));
		assertFalse(Files.exists(doc) || Files.exists(doc.resolveSibling("doc-attach")));

		ProjectEntry memoEntry = new ProjectEntry(memo, EntryType.FILE, alpha);
		// Copying gives the copy its own attach folder and leaves the original's in place.
		presenter.copyLocalFileEntry(memoEntry, memo, "copy.note", null);
		assertTrue(Files.exists(memo.resolveSibling("copy-attach/pic.png")) && Files.exists(memo.resolveSibling("memo-attach/pic.png")));
		// The project is copied next to itself as beta, carrying the copy made above.
		presenter.copyLocalProjectEntry(alpha, "beta", alpha.getPathToEntry(true).getParent());
		assertTrue(Files.exists(home.resolve("101/trajectories/beta/copy-attach/pic.png")));

		presenter.saveEntry(new ByteArrayInputStream("two".getBytes()), memoEntry);
		assertEquals("two", Files.readString(memo));
		ObservableValue<String> hash = presenter.calculateEntryHash(memoEntry);
		// The hash reads "0" until the background calculation has finished.
		await(() -> TestEnv.onFx(() -> !hash.getValue().equals("0")));
		assertEquals(FileUtil.calcHash(memo.toFile()), hash.getValue());

		// Removing a file removes its attach folder as well.
		presenter.removeProjectEntry(new ProjectEntry(memo.resolveSibling("copy.note"), EntryType.FILE, alpha));
		assertFalse(Files.exists(memo.resolveSibling("copy.note")) || Files.exists(memo.resolveSibling("copy-attach")));
		presenter.removeLocalProject("101", "beta", PRODUCT);
		assertFalse(Files.exists(home.resolve("101/trajectories/beta")));
	}

	/** Job 13: server projects through the asynchronous presenter, then the synchronous one. */
	@Test
	void serverProjects() throws Exception {
		ProjectPresenter presenter = ProjectPresenter.inst();
		Path plan = write("101/trajectories/gamma/plan.note", "v1");
		Path attachFile = write("101/trajectories/gamma/plan-attach/a.txt", "A1");
		ProjectEntry gamma = project("gamma");
		ProjectEntry entry = new ProjectEntry(plan, EntryType.FILE, gamma);
		ProjectEntry attach = new ProjectEntry(attachFile, EntryType.ATTACH, entry);
		// The attachment is linked to its file, so sending the file sends it too.
		entry.getAttaches().add(attach);

		// The project and the file are each created with status 201.
		assertEquals(201, done(presenter.sendProject("101", "gamma")).getResponse().getStatus());
		assertEquals(201, done(presenter.sendEntry(entry, PRODUCT)).getResponse().getStatus());
		// sendEntry stores the server id on the entry, and later calls address the entry by it.
		assertEquals(serverRecord("gamma", "plan.note").get("id").toString(), entry.getId());
		// The attachment reaches the server after the file's response, so it is polled for.
		await(() -> serverFiles("gamma", "plan").equals(List.of("a.txt")));
		assertEquals("v1", read(done(presenter.retrieveEntry(entry.getId(), "plan.note")).getValue()));

		// The attach is matched with its server record, as the sync does, and updated with the file.
		attach.setOtherEntry(new ProjectEntry(done(presenter.retrieveAttaches(entry, PRODUCT)).getValue().get(1), EntryType.ATTACH, entry));
		Files.writeString(plan, "v2");
		Files.writeString(attachFile, "A2");
		// The update returns 200 and replaces the file and, through the matched record, the
		// attachment; the attachment is compared by content hash once it lands.
		assertEquals(200, done(presenter.updateEntry(entry.getId(), entry, PRODUCT)).getResponse().getStatus());
		assertEquals("v2", read(done(presenter.retrieveEntry(entry.getId(), "plan.note")).getValue()));
		await(() -> FileUtil.calcHash(attachFile.toFile()).equals(
				new ProjectPresenter(false).retrieveAttaches(entry, PRODUCT).get().getValue().get(1).getString("content_hash")));

		// The project listing holds only files, not the attachments under them.
		assertEquals(List.of("plan.note"), done(presenter.retrieveEntries("101", "gamma", PRODUCT)).getValue().stream()
				.map(r -> r.getString("filename")).collect(Collectors.toList()));
		// A rename on the server carries the attachments to the new folder name.
		assertEquals(200, done(presenter.renameServerEntry(entry, "plan.note", "scheme.note", null, PRODUCT)).getResponse().getStatus());
		assertEquals(List.of("a.txt"), serverFiles("gamma", "scheme"));
		ProjectEntry scheme = new ProjectEntry(serverRecord("gamma", "scheme.note"), EntryType.FILE, gamma);
		// A server copy duplicates the content and the attachments under a new name.
		done(presenter.copyServerEntry(scheme, "twin.note", "101/trajectories/gamma", PRODUCT));
		assertEquals(List.of("scheme.note", "twin.note"), serverFiles("gamma", null));
		assertEquals(List.of("a.txt"), serverFiles("gamma", "twin"));
		ProjectEntry twin = new ProjectEntry(serverRecord("gamma", "twin.note"), EntryType.FILE, gamma);
		assertEquals("v2", read(done(presenter.retrieveEntry(twin.getId(), "twin.note")).getValue()));
		JSONObject twinAttach = done(presenter.retrieveAttaches(twin, PRODUCT)).getValue().stream()
				.filter(r -> r.getString("filename").equals("a.txt")).findFirst().get();
		assertEquals("A2", read(done(presenter.retrieveEntry(twinAttach.get("id").toString(), "a.txt")).getValue()));
		// Copying onto a name that already exists fails with 500.
		assertEquals(500, done(presenter.copyServerEntry(scheme, "twin.note", "101/trajectories/gamma", PRODUCT)).getResponse().getStatus());
		assertEquals(200, done(presenter.removeServerEntry(scheme.getId(), "scheme.note")).getResponse().getStatus());
		assertEquals(List.of("twin.note"), serverFiles("gamma", null));

		// The same calls through a presenter whose futures are awaited with get().
		ProjectPresenter sync = new ProjectPresenter(false);
		assertTrue(sync.loadServerProjects("101", PRODUCT).stream().anyMatch(p -> p.getString("filename").equals("gamma")));
		ProjectEntry memo = new ProjectEntry(write("101/trajectories/gamma/memo.note", "m"), EntryType.FILE, gamma);
		assertEquals(201, sync.sendEntry(memo, PRODUCT).get().getResponse().getStatus());
		assertEquals("m", read(done(sync.retrieveEntry(serverRecord("gamma", "memo.note").get("id").toString(), "memo.note")).getValue()));
		assertEquals(200, sync.removeServerEntry(serverRecord("gamma", "memo.note").get("id").toString(), "memo.note").get()
				.getResponse().getStatus());
		assertEquals(List.of("twin.note"), serverFiles("gamma", null));
		// A rename with a target path moves the file to another project, and its attachments
		// follow.
		assertEquals(200, done(presenter.renameServerEntry(twin, "twin.note", "moved.note", "users/101/trajectories/eta", PRODUCT))
				.getResponse().getStatus());
		assertEquals(List.of("a.txt"), serverFiles("eta", "moved"));
	}

	/** Job 14: sync sends new files, updates changed ones with their attachments, removes server-only ones. */
	@Test
	void syncAll() throws Exception {
		Path changed = write("101/trajectories/delta/changed.note", "c1");
		Path changedAttach = write("101/trajectories/delta/changed-attach/c.txt", "x1");
		Path gone = write("101/trajectories/delta/gone.note", "g");
		write("101/trajectories/delta/gone-attach/g.txt", "g");
		// The first sync uploads both files and their attachments.
		new SyncAllTask(PRODUCT).run();
		assertEquals(List.of("changed.note", "gone.note"), serverFiles("delta", null));
		assertEquals(List.of("g.txt"), serverFiles("delta", "gone"));

		Files.writeString(changed, "c2");
		Files.writeString(changedAttach, "x2");
		write("101/trajectories/delta/changed-attach/extra.txt", "e");
		Files.delete(gone);
		FileUtil.removeDirectory(gone.resolveSibling("gone-attach"));
		write("101/trajectories/delta/new.note", "n");
		// The second sync updates changed.note's content and attachments and adds extra.txt and
		// new.note. It also removes gone.note and its attachments from the server.
		new SyncAllTask(PRODUCT).run();
		assertEquals(List.of("changed.note", "new.note"), serverFiles("delta", null));
		assertEquals(List.of(), serverFiles("delta", "gone"));
		assertEquals(List.of("c.txt", "extra.txt"), serverFiles("delta", "changed"));
		ProjectPresenter sync = new ProjectPresenter(false);
		// An empty filename is accepted when retrieving by id.
		assertEquals("c2", read(done(sync.retrieveEntry(serverRecord("delta", "changed.note").get("id").toString(), "")).getValue()));
		ProjectEntry changedEntry = new ProjectEntry(changed, EntryType.FILE, null);
		JSONObject c = sync.retrieveAttaches(changedEntry, PRODUCT).get().getValue().stream()
				.filter(r -> r.getString("filename").equals("c.txt")).findFirst().get();
		assertEquals("x2", read(done(sync.retrieveEntry(c.get("id").toString(), "")).getValue()));

		// Without a signed-in user the sync sends nothing, so late.note never reaches the server.
		LoginContext.inst().clear();
		try {
			write("101/trajectories/delta/late.note", "l");
			new SyncAllTask(PRODUCT).run();
		} finally {
			// Restored in finally, so a failure here does not leave later tests signed out.
			LoginContext.inst().setAuthUser(alice);
		}
		assertEquals(List.of("changed.note", "new.note"), serverFiles("delta", null));
	}

	/** A server entry matches a local one by filename and parent (project) name. */
	@Test
	void findEntryMatchesNameAndParent() throws Exception {
		// findEntry is private, so it is reached by reflection; its map is keyed by project name.
		Method find = SyncAllTask.class.getDeclaredMethod("findEntry", Map.class, String.class, ProjectEntry.class);
		find.setAccessible(true);
		SyncAllTask task = new SyncAllTask(PRODUCT);
		ProjectEntry p = project("p");
		ProjectEntry local = new ProjectEntry(home.resolve("101/trajectories/p/f.note"), EntryType.FILE, p);
		ProjectEntry otherParent = new ProjectEntry(home.resolve("101/trajectories/q/f.note"), EntryType.FILE, project("q"));
		ProjectEntry otherName = new ProjectEntry(home.resolve("101/trajectories/p/g.note"), EntryType.FILE, p);
		ProjectEntry match = new ProjectEntry(new JSONObject().put("id", 5).put("path", "/users/101/trajectories/p")
				.put("filename", "f.note").put("content_hash", "h"), EntryType.FILE, p);
		// Only the candidate with the same filename and the same project matches; the others are
		// passed over.
		assertSame(match, find.invoke(task, Map.of("p", List.of(otherParent, otherName, match)), "p", local));
		assertNull(find.invoke(task, Map.of("p", List.of(otherParent, otherName)), "p", local));
		// The lookup uses the given key, so a key with no list gives null even though the entry
		// would match.
		assertNull(find.invoke(task, Map.of("p", List.of(match)), "q", local));
	}

	/** Paths of each entry type: absolute under the home, relative as on the server, attach folder beside. */
	@Test
	void entryPaths() {
		ProjectEntry user = ProjectEntry.createUser("101", null, ProjectPresenter.inst());
		// With the presenter, a user entry's absolute path is home/<user id>.
		assertEquals(home.resolve("101"), user.getPathToEntry(true));
		ProjectEntry other = ProjectEntry.createProject("q", ProjectEntry.createUser("102", "maps", null), null);
		// Without a presenter, the product comes from createUser's second argument, which gives
		// 102/maps/q here.
		assertEquals(Paths.get("102", "maps", "q"), other.getPathToEntry(false));
		ProjectEntry p = ProjectEntry.createProject("p", user, ProjectPresenter.inst());
		assertEquals(home.resolve("101/trajectories/p"), p.getPathToEntry(true));
		ProjectEntry file = new ProjectEntry(new JSONObject().put("id", 7).put("path", "/users/101/trajectories/p")
				.put("filename", "f.note").put("content_hash", JSONObject.NULL), EntryType.FILE, p);
		// A JSON-null content hash reads as empty text.
		assertEquals("", file.getHash());
		// The relative path is the record's path without its /users/ prefix, followed by the
		// filename.
		assertEquals(Paths.get("101/trajectories/p/f.note"), file.getPathToEntry(false));
		// The attach folder is the filename without .note plus -attach, in both absolute and
		// relative form.
		assertEquals(home.resolve("101/trajectories/p/f-attach").toString(), file.getAttachesPath(true));
		assertEquals(Paths.get("101/trajectories/p/f-attach").toString(), file.getAttachesPath(false));
		ProjectEntry attach = new ProjectEntry(home.resolve("101/trajectories/p/f-attach/a.png"), EntryType.ATTACH, file);
		assertEquals(Paths.get("101/trajectories/p/f-attach/a.png"), attach.getPathToEntry(false));
		// The copy constructor yields an independent entry: renaming the copy changes its attach
		// path but not the original's.
		ProjectEntry renamed = new ProjectEntry(file);
		renamed.setFilename("g.note");
		assertEquals(home.resolve("101/trajectories/p/g-attach").toString(), renamed.getAttachesPath(true));
		assertEquals(home.resolve("101/trajectories/p/f.note"), file.getPathToEntry(true));
	}

	/** Job 27: a file property created, updated, created by an update of an absent key, and read back. */
	@Test
	void fileProperties() throws Exception {
		// The record is created directly through RestProjectServer with a fixed hash, bypassing
		// the presenter.
		new RestProjectServer().callSendEntry("101/trajectories/props/p.note", "p.note", "h", null, "file", PRODUCT);
		Long id = serverRecord("props", "p.note").getLong("id");
		// An absent property reads as null.
		assertNull(RestClient.loadFileProperty(id, new ServerFileProperty("colour", "string")));
		ServerFileProperty colour = new ServerFileProperty("colour", "string");
		colour.setValue("red");
		assertEquals("red", RestClient.setFileProperty(id, colour, true).getValue());
		// Creating a key that already exists fails with the server's "key has already been taken"
		// message.
		assertTrue(assertThrows(Exception.class, () -> RestClient.setFileProperty(id, colour, true)).getMessage()
				.contains("key has already been taken"));
		colour.setValue("blue");
		assertEquals("blue", RestClient.setFileProperty(id, colour, false).getValue());
		assertEquals("blue", RestClient.loadFileProperty(id, new ServerFileProperty("colour", "string")).getValue());
		ServerFileProperty shape = new ServerFileProperty("shape", "string");
		shape.setValue("round");
		// An update of an absent key creates it.
		assertEquals("round", RestClient.setFileProperty(id, shape, false).getValue());
		assertEquals("round", RestClient.loadFileProperty(id, new ServerFileProperty("shape", "string")).getValue());
	}

	/**
	 * Queues the call on the FX thread without waiting, unlike TestEnv.onFx, for calls that show a
	 * modal window and return only once the test closes it; failures complete the future
	 * exceptionally.
	 */
	static <T> CompletableFuture<T> onFxLater(Callable<T> call) {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result;
	}

	/**
	 * Depth-first search for the first node of the given type whose Labeled text matches when text
	 * is given, so types searched with text must be Labeled; TreeView contents are skipped, and
	 * null means no match.
	 */
	static <T extends Node> T find(Parent parent, Class<T> type, String text) {
		for (Node node : parent.getChildrenUnmodifiable()) {
			if (type.isInstance(node) && (text == null || Objects.equals(((Labeled) node).getText(), text))) {
				return type.cast(node);
			}
			if (node instanceof Parent && !(node instanceof TreeView)) {
				T found = find((Parent) node, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static Window window(Predicate<Window> match) throws Exception {
		// Waits until a showing window matches, then returns the first such window.
		await(() -> TestEnv.onFx(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && match.test(w))));
		return TestEnv.onFx(() -> Window.getWindows().stream().filter(w -> w.isShowing() && match.test(w)).findFirst().get());
	}

	static TreeItem<ProjectEntry> item(TreeView<ProjectEntry> tree, String... names) {
		// Starts at the root's child for user 101 and descends one level per name by filename; the
		// result is null as soon as a level has no match.
		TreeItem<ProjectEntry> item = tree.getRoot().getChildren().stream()
				.filter(u -> u.getValue().getUserID().equals("101")).findFirst().orElse(null);
		for (String name : names) {
			item = item == null ? null : item.getChildren().stream().filter(i -> i.getValue().getFilename().equals(name))
					.findFirst().orElse(null);
		}
		return item;
	}

	/** Job 3, file-open part: a local file as it is (asking no login), a server file copied into the local project. */
	@Test
	void fileOpenDialog() throws Exception {
		Path local = write("101/trajectories/epsilon/open.note", "o");
		ProjectEntry remote = new ProjectEntry(write("101/trajectories/epsilon/remote.note", "r"), EntryType.FILE, project("epsilon"));
		remote.getAttaches().add(new ProjectEntry(write("101/trajectories/epsilon/remote-attach/r.txt", "ra"), EntryType.ATTACH, remote));
		// The file and its attachment are uploaded, then deleted locally, so they exist only on
		// the server.
		new ProjectPresenter(false).sendEntry(remote, PRODUCT);
		FileUtil.removeDirectory(local.resolveSibling("remote-attach"));
		Files.delete(local.resolveSibling("remote.note"));

		// While signed out, the dialog opens local files without asking for a login.
		LoginContext.inst().clear();
		CompletableFuture<Optional<File>> opened;
		try {
			opened = onFxLater(() -> new FileOpenDialog(PRODUCT).select());
			Window dialog = window(FileOpenDialog.class::isInstance);
			Button ok = TestEnv.onFx(() -> find(dialog.getScene().getRoot(), Button.class, Res.get("dialog.button.ok")));
			ProjectCollaborationPane pane = TestEnv.onFx(() -> find(dialog.getScene().getRoot(), ProjectCollaborationPane.class, null));
			assertTrue(TestEnv.onFx(() -> {
				// Selecting a project leaves OK disabled; only a file enables it.
				pane.getLocalTree().getSelectionModel().select(item(pane.getLocalTree(), "epsilon"));
				return ok.isDisabled();
			}));
			TestEnv.onFx(() -> {
				pane.getLocalTree().getSelectionModel().select(item(pane.getLocalTree(), "epsilon", "open.note"));
				assertFalse(ok.isDisabled());
				ok.fire();
				return null;
			});
			// A local file is returned as it is, without copying.
			assertEquals(Optional.of(local.toFile()), opened.get(10, TimeUnit.SECONDS));
		} finally {
			LoginContext.inst().setAuthUser(alice);
		}

		opened = onFxLater(() -> new FileOpenDialog(PRODUCT).select());
		Window dialog = window(FileOpenDialog.class::isInstance);
		ProjectCollaborationPane pane = TestEnv.onFx(() -> find(dialog.getScene().getRoot(), ProjectCollaborationPane.class, null));
		TestEnv.onFx(() -> {
			// Switching to remote mode loads the server tree in the background.
			find(dialog.getScene().getRoot(), RadioButton.class, Res.get("collaboration.mode.remote")).fire();
			return null;
		});
		// The attachment appearing under remote.note shows the tree has loaded to that depth.
		await(() -> TestEnv.onFx(() -> item(pane.getServerTree(), "epsilon", "remote.note", "r.txt") != null));
		TestEnv.onFx(() -> {
			pane.getServerTree().getSelectionModel().select(item(pane.getServerTree(), "epsilon", "remote.note"));
			find(dialog.getScene().getRoot(), Button.class, Res.get("dialog.button.ok")).fire();
			return null;
		});
		Path copy = local.resolveSibling("remote.note");
		// Choosing the server file copies it and its attachment into the local project and returns
		// the local copy.
		assertEquals(Optional.of(copy.toFile()), opened.get(10, TimeUnit.SECONDS));
		assertEquals("r", Files.readString(copy));
		assertEquals("ra", Files.readString(local.resolveSibling("remote-attach/r.txt")));
	}

	/** Job 11: the project manager shows both trees with the project selected. */
	@Test
	void projectManager() throws Exception {
		ProjectEntry entry = new ProjectEntry(write("101/trajectories/zeta/z.note", "z"), EntryType.FILE, project("zeta"));
		// Uploaded so that the server tree has a zeta project to show.
		new ProjectPresenter(false).sendEntry(entry, PRODUCT);
		// A subclass with empty answers for the members the manager does not use here, created on
		// the FX thread.
		DefaultAppControlService control = TestEnv.onFx(() -> new DefaultAppControlService(null) {
			public void showAbout() {
			}

			public IClientDocument createClientDocument() {
				return null;
			}

			public Class getClientDocumentClass() {
				return null;
			}

			public IClientDocumentEditor createClientDocumentEditor(IClientDocument document) {
				return null;
			}
		});
		CompletableFuture<Object> shown = onFxLater(() -> {
			// Run through onFxLater because the test waits on the result only after pressing OK.
			control.openProjectManager("zeta", PRODUCT);
			return null;
		});
		DialogPane dialog = (DialogPane) window(w -> w.getScene().getRoot() instanceof DialogPane).getScene().getRoot();
		ProjectCollaborationPane pane = (ProjectCollaborationPane) dialog.getContent();
		// The server tree fills in the background, and z.note appearing marks it as loaded.
		await(() -> TestEnv.onFx(() -> item(pane.getServerTree(), "zeta", "z.note") != null));
		TestEnv.onFx(() -> {
			assertTrue(pane.getLocalTree().getScene() != null && pane.getServerTree().getScene() != null);
			// Both trees have the zeta project selected.
			assertEquals(item(pane.getLocalTree(), "zeta"), pane.getLocalTree().getSelectionModel().getSelectedItem());
			assertEquals(item(pane.getServerTree(), "zeta"), pane.getServerTree().getSelectionModel().getSelectedItem());
			((Button) dialog.lookupButton(ButtonType.OK)).fire();
			return null;
		});
		// Completes once OK has closed the dialog.
		shown.get(10, TimeUnit.SECONDS);
	}
}
