/*
 * Drives the example application's control and window on the JavaFX thread, one fresh project per
 * test, acting as a user would. Dialogs are answered by handlers registered through
 * TestEnv.whenShown before the call that opens them. Those handlers fill the pane, record its text
 * and press a button. DocumentManager, ProjectManager and the property service are shared
 * singletons, so close() undoes each test's documents, licence state, recent list and project
 * directory before the next test starts.
 */
package com.oe.common.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.common.Const;
import com.oe.common.TestEnv;
import com.oe.common.bundles.Res;
import com.oe.common.framework.DocumentManager;
import com.oe.common.framework.workspace.CantUnloadPaneException;
import com.oe.common.framework.workspace.IWorkspaceController;
import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.model.LoginContext;
import com.oe.common.project.ProjectManager;
import com.oe.common.project.ProjectManager.LicenseState;
import com.oe.common.util.OsUtil;
import com.oe.common.util.ServiceUtil;

import example.ExampleApp;
import example.ExampleAppControl;
import example.NoteDocument;

import java.awt.Desktop;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 2 to 10 through the example's own control and window, with the dialogs answered as a user
 * would. Tests that need a document written pass the licence check by their own call.
 */
public class AppControlTest {

	/**
	 * Prefix of the property keys that hold the recent-files list; an entry is stored under the
	 * prefix plus its index, and close() blanks indices 0 through 50.
	 */
	private static final String RECENT = "last.client.document.opened.list";

	private final DocumentManager docs = DocumentManager.inst();
	private final IPropertyService prop = ServiceUtil.get(IPropertyService.class);
	private ExampleAppControl control;
	private Stage stage;
	private String project;

	@BeforeAll
	static void init() {
		TestEnv.init();
	}

	@BeforeEach
	void window() throws Exception {
		// The nanoTime suffix gives each test its own project directory, so notes written by one
		// test are never found by another.
		project = "P" + System.nanoTime();
		ProjectManager.inst().create(project);
		// The control is assigned inside the lambda because it and its window are built on the FX
		// thread; onFx returns the stage, so both fields are set before any test body runs.
		stage = TestEnv.onFx(() -> ExampleApp.window(new Stage(), control = new ExampleAppControl(null)));
		fx(stage::show);
	}

	@AfterEach
	void close() throws Exception {
		// Every document still held by the shared manager is removed, so the next test starts with
		// an empty list.
		docs.list().forEach(doc -> docs.remove(doc.getClientDocumentId()));
		// The licence goes back to invalid after each test, so any test that writes a document
		// must call licensed() itself.
		ProjectManager.inst().licenseStateProperty().set(LicenseState.INVALID);
		// Blanks indices 0 to 50 inclusive; the recent-list test writes index 50 too, and a newly
		// built control reads these keys back.
		for (int i = 0; i <= 50; i++) {
			prop.put(RECENT + i, "");
		}
		fx(stage::hide);
		// Drafts and other projects made outside this directory are removed by the tests that
		// create them.
		FileUtils.deleteDirectory(new File(ProjectManager.inst().getProjectsDir(), project));
	}

	/** Passes the licence check by the test's own call: the stand-in licence server refuses. */
	private static void licensed() {
		ProjectManager.inst().licenseStateProperty().set(LicenseState.VALID);
	}

	/**
	 * Writes a minimal note under the projects directory. The dir argument may contain a slash, as
	 * project + "/deeper" does, to put the file a level lower. Name and text go into the XML as
	 * they are, so callers pass plain words.
	 */
	private Path note(String dir, String name, String text) throws Exception {
		Path path = ProjectManager.inst().getProjectsDir().toPath().resolve(dir).resolve(name + ".note");
		Files.createDirectories(path.getParent());
		Files.writeString(path, "<Note><XmlVersion>1</XmlVersion><name>" + name + "</name><text>" + text
				+ "</text></Note>");
		return path;
	}

	private Pane workArea() {
		// The window root is a BorderPane whose centre is the workspace pane; the node on display
		// is its first child.
		return (Pane) ((BorderPane) stage.getScene().getRoot()).getCenter();
	}

	private Node shown() {
		return workArea().getChildren().get(0);
	}

	private TextArea editor() {
		return (TextArea) shown();
	}

	private ClientDocumentId active() {
		return control.getActiveDocumentId().get();
	}

	/**
	 * Wraps the Runnable as a Callable returning null, so onFx can run it on the FX thread and
	 * wait for it.
	 */
	private static void fx(Runnable run) throws Exception {
		TestEnv.onFx(() -> {
			run.run();
			return null;
		});
	}

	/**
	 * Answers the next dialog whose title is the text of the key: fills it, presses the button and
	 * returns its content text.
	 */
	private static AtomicReference<String> answer(String titleKey, ButtonType button, Consumer<DialogPane> fill) {
		// The reference is filled only when the dialog appears, so it is read after the call that
		// opened the dialog has returned.
		AtomicReference<String> text = new AtomicReference<>();
		String title = titleKey.isEmpty() ? "" : Res.get(titleKey);
		// Matches a window whose scene root is a DialogPane and whose stage title equals the
		// resolved title. The cast assumes dialog windows are Stages.
		TestEnv.whenShown(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane && title.equals(((Stage) w).getTitle()),
				w -> {
					DialogPane pane = (DialogPane) w.getScene().getRoot();
					fill.accept(pane);
					// The content text is taken before the button fires, because pressing it
					// closes the dialog.
					text.set(pane.getContentText());
					((Button) pane.lookupButton(button)).fire();
				});
		return text;
	}

	/**
	 * Overload for message boxes that need only a button press.
	 */
	private static AtomicReference<String> answer(String titleKey, ButtonType button) {
		return answer(titleKey, button, pane -> {
		});
	}

	/** Fills the document dialog: the project (when given) and the name. */
	@SuppressWarnings("unchecked")
	private static Consumer<DialogPane> named(String project, String name) {
		return pane -> {
			// OK must be disabled before filling and enabled after, which checks that the dialog
			// validates its fields before it allows OK.
			assertTrue(pane.lookupButton(ButtonType.OK).isDisabled());
			// A null project leaves the combo box at its preselected value, which the save-as test
			// relies on.
			if (project != null) {
				((ComboBox<String>) pane.lookup(".combo-box")).setValue(project);
			}
			((TextField) pane.lookup(".text-field")).setText(name);
			assertFalse(pane.lookupButton(ButtonType.OK).isDisabled());
		};
	}

	@Test
	void newDocumentIsWrittenAndOpened() throws Exception {
		licensed();
		// Registered before requestNewDocument, since the dialog opens during that call.
		answer("document.create.title", ButtonType.OK, named(project, "first"));
		fx(control::requestNewDocument);

		// The new note lands at projects/<project>/first.note, and the active document id is that
		// path string.
		Path file = ProjectManager.inst().getProjectsDir().toPath().resolve(project).resolve("first.note");
		assertTrue(Files.readString(file).contains("<XmlVersion>1</XmlVersion>"));
		assertEquals(file.toString(), active().getValue());
		// The window title is appcontrol.title formatted with the name without its extension.
		assertEquals(String.format(Res.get("appcontrol.title"), "first"), stage.getTitle());
		assertTrue(shown() instanceof TextArea);
	}

	@Test
	void openByPathLastFileAndRecentList() throws Exception {
		Path a = note(project, "a", "alpha");
		Path b = note(project, "b", "beta");
		fx(() -> control.openFile(a.toString()));
		assertEquals("alpha", editor().getText());
		fx(() -> control.openFile(b.toString()));
		assertEquals("beta", editor().getText());
		// The last-opened title is project and name joined by a slash, without ".note".
		assertEquals(project + "/b", control.lastOpenedDocumentTitleProperty().get());

		// With b gone from the manager, openLastFileOpened reads it from disk again, so the editor
		// shows "beta" anew.
		docs.remove(active());
		fx(control::openLastFileOpened);
		assertEquals("beta", editor().getText());
		// The first entry of lastFilesOpened(true) is b, the file opened most recently.
		assertEquals(b.toString(), control.lastFilesOpened(true).findFirst().get().getKey());
		// a new window reads the recent list back from the settings
		ExampleAppControl next = TestEnv.onFx(() -> new ExampleAppControl(null));
		assertTrue(next.getRecentFiles().keySet().containsAll(List.of(a.toString(), b.toString())));
	}

	@Test
	void saveSaveAllAndSaveAs() throws Exception {
		licensed();
		Path a = note(project, "a", "alpha");
		fx(() -> control.openFile(a.toString()));
		fx(() -> editor().setText("saved"));
		// Editing the TextArea marks the document dirty in the manager; save writes the file and
		// clears the flag.
		assertTrue(docs.isDirty(active()));
		fx(control::save);
		assertTrue(Files.readString(a).contains("<text>saved</text>"));
		assertFalse(docs.isDirty(active()));

		fx(() -> editor().setText("all"));
		// saveAll runs on the FX thread and reports true here after writing the edited note.
		assertTrue(TestEnv.onFx(control::saveAll));
		assertTrue(Files.readString(a).contains("<text>all</text>"));

		// the project of the source is preselected
		answer("document.saveas.title", ButtonType.OK, named(null, "copy"));
		fx(control::requestSaveAs);
		// The copy sits beside the source because the source's project was preselected.
		Path copy = a.resolveSibling("copy.note");
		assertTrue(Files.readString(copy).contains("<text>all</text>"));
		// Save-as switches the active document and the title to the copy.
		assertEquals(copy.toString(), active().getValue());
		assertEquals(String.format(Res.get("appcontrol.title"), "copy"), stage.getTitle());

		// an existing name is refused
		answer("document.saveas.title", ButtonType.OK, named(null, "a"));
		// The error box is matched by its own title, independently of the save-as dialog
		// registered just before.
		AtomicReference<String> error = answer("message.title.internal.error", ButtonType.OK);
		fx(control::requestSaveAs);
		assertEquals(Res.get("docmgr.error.dest.exists"), error.get());
	}

	@Test
	void notOwnDocumentGoesToSaveAs() throws Exception {
		licensed();
		// project + "/deeper" puts the note three levels below the projects directory, which
		// isOwnDocument rejects.
		Path other = note(project + "/deeper", "other", "theirs");
		fx(() -> control.openFile(other.toString()));
		// The information box is matched with an empty title key.
		AtomicReference<String> info = answer("", ButtonType.OK);
		answer("document.saveas.title", ButtonType.OK, named(project, "mine"));
		fx(control::save);

		assertEquals(Res.get("appcontrol.save.not.own"), info.get());
		// getParent() is the deeper directory, so resolveSibling puts mine.note directly in the
		// project.
		assertTrue(Files.readString(other.getParent().resolveSibling("mine.note")).contains("theirs"));
	}

	@Test
	void saveRefusedWithLicenceMessageWhenNotLicensed() throws Exception {
		// No licensed() call: the save must fail with the licence message and leave the file
		// unchanged.
		Path a = note(project, "a", "alpha");
		fx(() -> control.openFile(a.toString()));
		fx(() -> editor().setText("lost"));
		AtomicReference<String> error = answer("message.title.internal.error", ButtonType.OK);
		fx(control::save);

		assertEquals(String.format(Res.get("appcontrol.save.failed.because"), Res.get("home.license.invalid.desc")),
				error.get());
		assertTrue(Files.readString(a).contains("alpha"));
	}

	@Test
	void closeShowsNextDocumentAndCloseAllListsFiles() throws Exception {
		licensed();
		Node home = shown();
		Path a = note(project, "a", "alpha");
		Path b = note(project, "b", "beta");
		fx(() -> control.openFile(a.toString()));
		Node nodeA = shown();
		fx(() -> control.openFile(b.toString()));
		fx(() -> editor().setText("closed"));
		// Closing b saves its edit first, since the licence is valid, then brings a's node back.
		fx(control::closeCurrentFile);

		assertTrue(Files.readString(b).contains("closed"));
		assertSame(nodeA, shown());
		assertEquals(a.toString(), active().getValue());
		// an id without a controller on top gives way to the open document below it
		control.idStack.push(new ClientDocumentId("stale"));
		// getNextId returns a rather than the stale id, and the active document stays a.
		assertEquals(a.toString(), control.getNextId().getValue());
		assertEquals(a.toString(), active().getValue());
		// b's node was freed: nothing to show under its key
		fx(() -> control.wsm.show(b.toString()));
		// Showing a freed key leaves the display unchanged.
		assertSame(nodeA, shown());

		fx(() -> control.openFile(b.toString()));
		AtomicReference<String> confirm = answer("message.title.confirm", ButtonType.OK);
		TestEnv.onFx(() -> {
			// closeAll(false) asks once, listing every open file one per line; the order of the
			// two names is not fixed, hence both checks below.
			control.closeAll(false);
			return null;
		});
		assertTrue(confirm.get().contains("a.note\nb.note") || confirm.get().contains("b.note\na.note"));
		// After closeAll the manager, the controller map and the current document are all empty,
		// and home is shown.
		assertTrue(docs.list().isEmpty());
		assertSame(home, shown());
		assertEquals(Const.DOC_ID_HOME, active());
		assertTrue(control.mapIdToController.isEmpty());
		assertFalse(control.currentDocument.get().isPresent());
	}

	@Test
	void closeOfADocumentShownTwiceEndsOnHome() throws Exception {
		licensed();
		Node home = shown();
		Path a = note(project, "a", "alpha");
		fx(() -> control.openFile(a.toString()));
		fx(() -> control.openFile(a.toString()));
		fx(() -> control.reload(active()));
		// One close after a double open and a reload is enough to return to home with the plain
		// title.
		fx(control::closeCurrentFile);

		assertSame(home, shown());
		assertFalse(control.currentDocument.get().isPresent());
		assertEquals(Res.get("appcontrol.title.plain"), stage.getTitle());
	}

	@Test
	void reloadDropsChangesAndTracksDirty() throws Exception {
		Path a = note(project, "a", "alpha");
		fx(() -> control.openFile(a.toString()));
		assertFalse(docs.isDirty(active()));
		fx(() -> editor().setText("changed"));
		assertTrue(docs.isDirty(active()));
		assertEquals(1, docs.countDirty());

		fx(() -> control.reload(active()));
		assertFalse(docs.isDirty(active()));
		// Reload restores both the document model and the editor to the text on disk.
		assertEquals("alpha", ((NoteDocument) docs.get(active()).get()).getText());
		assertEquals("alpha", editor().getText());
	}

	/** A screen that records the hooks the workspace calls, and may refuse to be unloaded. */
	static class Screen extends StackPane implements IWorkspaceController {
		final List<String> calls = new ArrayList<>();
		boolean refuse;

		@Override
		public void setManager(WorkspaceManager mgr) {
			calls.add("setManager");
		}

		@Override
		public void setRoot(Parent root) {
			calls.add("setRoot");
		}

		@Override
		public void onBeforeLoad() {
			calls.add("onBeforeLoad");
		}

		@Override
		public void onAfterLoad(Pane pane) {
			calls.add("onAfterLoad");
		}

		@Override
		public void onBeforeUnload() throws CantUnloadPaneException {
			calls.add("onBeforeUnload");
			if (refuse) {
				throw new CantUnloadPaneException("busy");
			}
		}

		@Override
		public void onAfterUnload() {
			calls.add("onAfterUnload");
		}
	}

	@Test
	void workspaceScreensCallTheControllerHooks() throws Exception {
		Screen one = new Screen();
		Screen two = new Screen();
		ToggleButton toggle = new ToggleButton();
		toggle.setId("toggle");
		two.getChildren().add(toggle);
		fx(() -> {
			control.wsm.cache("one", one);
			control.wsm.cache("two", two);
			control.showScreen("one");
		});
		assertSame(one, shown());
		// setManager and setRoot come twice before the load hooks, because the screen is cached
		// and then shown.
		assertEquals(List.of("setManager", "setRoot", "setManager", "setRoot", "onBeforeLoad", "onAfterLoad"), one.calls);

		fx(() -> control.showScreen("two"));
		assertSame(two, shown());
		// Entries 6 and 7 are the unload hooks that switching to two ran on one.
		assertEquals(List.of("onBeforeUnload", "onAfterUnload"), one.calls.subList(6, 8));
		// fireEvent looks the CSS id up in the shown screen and fires the toggle, selecting it.
		fx(() -> control.fireEvent("#toggle"));
		assertTrue(toggle.isSelected());

		two.refuse = true;
		// Because two refuses to unload, the switch is dropped and two stays on display.
		fx(() -> control.showScreen("one"));
		assertSame(two, shown());
		// free removes even the refusing screen from the work area and ends with onAfterUnload.
		fx(() -> control.wsm.free("two"));
		assertTrue(workArea().getChildren().isEmpty());
		assertEquals("onAfterUnload", two.calls.get(two.calls.size() - 1));
		fx(() -> control.wsm.free("one"));
		// one was already unloaded, so freeing it does not run onAfterUnload a second time.
		assertEquals(1, one.calls.stream().filter("onAfterUnload"::equals).count());
	}

	@Test
	void clipboardOnFocusedTextField() throws Exception {
		Path a = note(project, "a", "alpha");
		fx(() -> control.openFile(a.toString()));
		// copy, cut and paste act on the focused node, so the editor takes focus first.
		fx(() -> editor().requestFocus());
		fx(control::copy);
		assertEquals("alpha", TestEnv.onFx(() -> Clipboard.getSystemClipboard().getString()));
		fx(() -> editor().setText("cut me"));
		fx(control::cut);
		assertEquals("cut me", TestEnv.onFx(() -> Clipboard.getSystemClipboard().getString()));
		// After cut the editor's text is null, not an empty string.
		assertNull(editor().getText());
		fx(() -> {
			ClipboardContent content = new ClipboardContent();
			content.putString("pasted");
			Clipboard.getSystemClipboard().setContent(content);
			// The clipboard is set and paste is called in the same FX task, so nothing can change
			// the clipboard between them.
			control.paste();
		});
		assertEquals("pasted", editor().getText());
	}

	/** Runs the call with System.exit refused; true when it tried to end the JVM. */
	@SuppressWarnings("removal")
	private static boolean exits(Callable<?> call) throws Exception {
		SecurityManager previous = System.getSecurityManager();
		// System.exit now throws SecurityException instead of ending the JVM. The empty
		// checkPermission allows every other action, including restoring the previous manager.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			TestEnv.onFx(call);
			return false;
		} catch (ExecutionException ex) {
			if (ex.getCause() instanceof SecurityException) {
				return true;
			}
			throw ex;
		} finally {
			System.setSecurityManager(previous);
		}
	}

	@Test
	void exitConfirmedSavesAndCleansReportCache() throws Exception {
		// Cancelling the confirmation makes requestExit return without trying to exit.
		answer("message.title.confirm", ButtonType.CANCEL);
		assertFalse(exits(() -> {
			control.requestExit();
			return null;
		}));

		licensed();
		Path a = note(project, "a", "alpha");
		fx(() -> control.openFile(a.toString()));
		fx(() -> editor().setText("at exit"));
		File reports = new File(OsUtil.getAppTmp(), "reports");
		File oldest = new File(reports, "oldest.pdf");
		// Writes 21 reports plus one with a modification time of 0; after the exit only that
		// oldest file is checked to be gone.
		for (int i = 0; i <= 20; i++) {
			Files.writeString(new File(reports, "r" + i + ".pdf").toPath(), "");
		}
		Files.writeString(oldest.toPath(), "");
		oldest.setLastModified(0);
		answer("message.title.confirm", ButtonType.OK);
		assertTrue(exits(() -> {
			control.requestExit();
			return null;
		}));
		// Exit saved the dirty note before it tried to end the JVM.
		assertTrue(Files.readString(a).contains("at exit"));
		assertFalse(oldest.exists());

		// without confirmation
		prop.put("appcontrol.confirm.exit", "false");
		try {
			assertTrue(exits(() -> {
				control.requestExit();
				return null;
			}));
		} finally {
			prop.put("appcontrol.confirm.exit", "true");
		}
	}

	@Test
	void logoutClosesDocumentsAndClearsLogin() throws Exception {
		licensed();
		Path a = note(project, "a", "alpha");
		fx(() -> control.openFile(a.toString()));
		LoginContext.inst().setEmail("someone@vendor.example");
		AtomicReference<String> confirm = answer("message.title.confirm", ButtonType.OK);
		fx(control::requestLogout);

		// The logout confirmation names the open document by its file name.
		assertEquals(String.format(Res.get("appcontrol.logout.opendoc"), "a.note"), confirm.get());
		assertTrue(docs.list().isEmpty());
		assertNull(LoginContext.inst().getEmail());
	}

	@Test
	void helpLinkOpensWebViewWithoutDesktopBrowser() throws Exception {
		// Runs only where no desktop browser can open links; showHelp then shows the page in a
		// WebView dialog.
		Assumptions.assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
		fx(control::showHelp);
		DialogPane pane = TestEnv.onFx(() -> Window.getWindows().stream()
				.filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane
						&& ((DialogPane) w.getScene().getRoot()).getContent() instanceof WebView)
				.map(w -> (DialogPane) w.getScene().getRoot()).findFirst().get());
		WebView view = (WebView) pane.getContent();
		String url = prop.get("help.url");
		// Polls up to 50 times at 100 ms for the engine to reach help.url, since the page loads
		// asynchronously.
		for (int i = 0; i < 50 && !url.equals(TestEnv.onFx(() -> view.getEngine().getLocation())); i++) {
			Thread.sleep(100);
		}
		assertEquals(url, TestEnv.onFx(() -> view.getEngine().getLocation()));
		fx(() -> ((Button) pane.lookupButton(ButtonType.CLOSE)).fire());
	}

	@Test
	void newProjectDuplicateRefusedAndDrafts() throws Exception {
		String name = project + "x";
		// The new project's directory exists at once, and its name is listed.
		answer("project.create.title", ButtonType.OK, pane -> ((TextField) pane.lookup(".text-field")).setText(name));
		fx(control::requestNewProject);
		assertTrue(new File(ProjectManager.inst().getProjectsDir(), name).isDirectory());
		assertTrue(ProjectManager.inst().listProjectNames().contains(name));

		answer("project.create.title", ButtonType.OK, pane -> ((TextField) pane.lookup(".text-field")).setText(name));
		AtomicReference<String> error = answer("message.title.error", ButtonType.OK);
		fx(control::requestNewProject);
		// A second project with the same name is refused with the directory-exists message; the
		// directory is then removed by hand.
		assertEquals(Res.get("project.error.directory.exists"), error.get());
		FileUtils.deleteDirectory(new File(ProjectManager.inst().getProjectsDir(), name));

		// Each call creates a new file in the drafts directory named untitled-n.note, and the next
		// call uses n + 1.
		File first = ProjectManager.inst().getNextDraftFile();
		File second = ProjectManager.inst().getNextDraftFile();
		assertTrue(first.exists() && second.exists());
		assertEquals(new File(ProjectManager.inst().getProjectsDir(), ProjectManager.DRAFTS_DIRNAME), second.getParentFile());
		String prefix = Res.get("model.untitled") + "-";
		// n is read from the first name by stripping the prefix and the extension.
		int n = Integer.parseInt(first.getName().substring(prefix.length()).replace(".note", ""));
		assertEquals(prefix + (n + 1) + ".note", second.getName());
		first.delete();
		second.delete();
	}

	@Test
	void ownDocumentsSitTwoLevelsBelowProjects() {
		NoteDocument doc = new NoteDocument();
		File projects = ProjectManager.inst().getProjectsDir();
		// Own means exactly two levels under the projects directory: projects/p/a.note qualifies,
		// a deeper file and a file outside do not.
		doc.setClientDocumentId(new ClientDocumentId(new File(projects, "p/a.note").getPath()));
		assertTrue(control.isOwnDocument(doc));
		doc.setClientDocumentId(new ClientDocumentId(new File(projects, "p/sub/a.note").getPath()));
		assertFalse(control.isOwnDocument(doc));
		doc.setClientDocumentId(new ClientDocumentId(new File(projects.getParentFile(), "p/a.note").getPath()));
		assertFalse(control.isOwnDocument(doc));
	}

	@Test
	void recentListTrimsOldestAndSkipsBadEntries() throws Exception {
		control.getRecentFiles().clear();
		LocalDateTime start = LocalDateTime.now().minusDays(1);
		for (int i = 0; i < 50; i++) {
			control.getRecentFiles().put("f" + i, start.plusMinutes(i));
		}
		// Re-adding f7 only refreshes its time, so the size stays 50.
		control.addFileToRecentList("f7");
		assertEquals(50, control.getRecentFiles().size());
		// A new entry past 50 drops the one with the earliest time, f0.
		control.addFileToRecentList("new");
		assertEquals(50, control.getRecentFiles().size());
		assertFalse(control.getRecentFiles().containsKey("f0"));
		assertTrue(control.getRecentFiles().containsKey("new"));

		for (int i = 0; i <= 50; i++) {
			prop.put(RECENT + i, "");
		}
		// Entries are path%timestamp. A bad date, an extra %, a missing date and index 50 are all
		// skipped, leaving only "good".
		prop.put(RECENT + 0, "good%2024-01-02T10:00:00");
		prop.put(RECENT + 1, "bad-date%yesterday");
		prop.put(RECENT + 2, "a%b%2024-01-02T10:00:00");
		prop.put(RECENT + 3, "no-date");
		prop.put(RECENT + 50, "beyond%2024-01-02T10:00:00");
		ExampleAppControl next = TestEnv.onFx(() -> new ExampleAppControl(null));
		assertEquals(Set.of("good"), next.getRecentFiles().keySet());
	}
}
