/*
 * Starts the notes example as a JavaFX application. init prepares a settings folder in the user's
 * home and registers the services; start installs the error handler, builds the main window around
 * an ExampleAppControl and starts the licence task. window wires a WorkspaceManager into the
 * control and shows the cached home screen, and menuBar turns every menu entry into a call on the
 * control. The control also gets the stage, so close requests go through its exit logic.
 */
package example;

import com.oe.common.Const;
import com.oe.common.bundles.Res;
import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.project.ProjectManager;
import com.oe.common.services.IAppControlService;
import com.oe.common.util.TaskUtil;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * The example's main window: a menu bar over the work area, where the home screen and the open
 * notes are shown.
 */
public class ExampleApp extends Application {

	public static final String PRODUCT = "trajectories";

	/**
	 * Registers the services, before any library class that reads them loads, and after the FX
	 * toolkit started (the report service starts a task).
	 */
	@Override
	public void init() throws Exception {
		// createDirectories leaves an existing folder as it is, so this works on the first start
		// and on every later one.
		Path dir = Paths.get(System.getProperty("user.home"), ".notes-example");
		Files.createDirectories(dir);
		Path appFile = dir.resolve("application.properties");
		try (InputStream in = ExampleApp.class.getResourceAsStream("/application.properties")) {
			// The bundled application settings overwrite the copy on each start, so edits to that
			// copy are lost at the next start; client.properties is only named here and is never
			// copied.
			Files.copy(in, appFile, StandardCopyOption.REPLACE_EXISTING);
		}
		ExampleServices.register(dir.resolve("client.properties").toString(), appFile.toString());
	}

	@Override
	public void start(Stage stage) {
		// Installed before the window is built, so errors raised while building it already reach
		// the dialog.
		ErrorHandler.install();
		window(stage, new ExampleAppControl(this)).show();
		TaskUtil.start(ProjectManager.inst().checkLicense());
	}

	/**
	 * Builds the main window around the control: the home screen cached and shown in the work area.
	 */
	public static Stage window(Stage stage, ExampleAppControl control) {
		StackPane workArea = new StackPane();
		WorkspaceManager<String> wsm = new WorkspaceManager<>(workArea);
		Label last = new Label();
		last.textProperty().bind(control.lastOpenedDocumentTitleProperty());
		// The label under the title is bound to the control's last opened title, so it updates
		// without the home screen being rebuilt.
		wsm.cache(Const.SCREEN_HOME, new VBox(10, new Label("Notes"), last));
		wsm.show(Const.SCREEN_HOME);
		// The control gets the manager only after the home screen is cached and shown.
		control.setWorkspaceManager(wsm);

		BorderPane root = new BorderPane(workArea);
		root.setTop(menuBar(control));
		stage.setScene(new Scene(root, 800, 600));
		control.setStage(stage);
		// Runs only once the scene is set and the stage has been handed to the control.
		control.initFocusOwnerListener();
		stage.setTitle(Res.get("appcontrol.title.plain"));
		// The close request is consumed, so the window never closes by itself; requestExit decides
		// whether the program ends.
		stage.setOnCloseRequest(event -> {
			event.consume();
			control.requestExit();
		});
		return stage;
	}

	private static MenuBar menuBar(IAppControlService c) {
		Menu recent = new Menu("Recent files");
		Menu file = new Menu("File", null,
				item("New project...", c::requestNewProject), item("New note...", c::requestNewDocument),
				item("Open...", () -> c.requestFileOpen(PRODUCT)), item("Open last", c::openLastFileOpened), recent,
				new SeparatorMenuItem(),
				item("Save", c::save), item("Save all", c::saveAll), item("Save as...", c::requestSaveAs),
				item("Close", c::closeCurrentFile), item("Print...", c::showPrint),
				new SeparatorMenuItem(),
				item("Project manager...", () -> c.openProjectManager(null, PRODUCT)),
				item("Log out", c::requestLogout), item("Exit", c::requestExit));
		// The Recent files submenu is rebuilt from lastFilesOpened(true) each time File opens, so
		// it always reflects the current list; each entry opens the file named by its key.
		file.setOnShowing(event -> recent.getItems().setAll(c.lastFilesOpened(true)
				.map(entry -> item(entry.getKey(), () -> c.openFile(entry.getKey())))
				.collect(Collectors.toList())));
		Menu edit = new Menu("Edit", null, item("Copy", c::copy), item("Cut", c::cut), item("Paste", c::paste));
		Menu help = new Menu("Help", null, item("Documentation", c::showDocumentation), item("Help", c::showHelp),
				item("Online course", c::showOnlineCourse), item("Academy", c::showAcademy),
				item("Videos", c::showVideos), item("Contact", c::showContact), item("Updates", c::showUpdates),
				new SeparatorMenuItem(), item("About", c::showAbout));
		return new MenuBar(file, edit, help);
	}

	/**
	 * Wraps a Runnable as a menu item and drops the ActionEvent, which no caller needs.
	 */
	private static MenuItem item(String text, Runnable action) {
		MenuItem item = new MenuItem(text);
		item.setOnAction(event -> action.run());
		return item;
	}
}
