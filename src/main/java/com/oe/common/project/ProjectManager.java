/*
 * Keeps one eagerly created instance that works out where the current user's local project folders
 * are and creates them on disk, then lists, creates and names projects and drafts inside them. At
 * construction it connects the shared ProjectPresenter to a RestProjectServer and computes the
 * folders from the project.home.path property and the presenter's current user ID. Logging in goes
 * through the presenter and then recomputes the folders, so projectsDir and draftsDir follow the
 * user who is logged in. License checking is handed to a LoginUnauthenticatedTask, whose state
 * changes drive the observable licenseState.
 */
package com.oe.common.project;

import com.oe.common.bundles.Res;
import com.oe.common.model.LoginContext;
import com.oe.common.services.IConstService;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.NotLoggedInException;
import com.oe.common.tasks.LoginUnauthenticatedTask;
import com.oe.common.util.ServiceUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectManager {
    private static final Logger log = LoggerFactory.getLogger(ProjectManager.class);

    public static final String DRAFTS_DIRNAME = "Drafts";

    public enum LicenseState {CHECKING, VALID, INVALID}

    /**
     * Built while the class loads, after the static logger and before any caller can reach inst().
     * The constructor therefore runs once, and it already needs the presenter and the property
     * service at that point.
     */
    private static ProjectManager instance = new ProjectManager();

    private File projectsDir;
    private File draftsDir;

    /**
     * Instance field initializers run before the constructor body, so constService and presenter
     * are already set when the constructor calls checkCurrentUserDirs.
     */
    private IConstService constService = ServiceUtil.get(IConstService.class);
    /**
     * Starts as INVALID and changes only through the listener that checkLicense attaches.
     */
    private ObjectProperty<LicenseState> licenseState =
            new SimpleObjectProperty<>(LicenseState.INVALID);

    ProjectPresenter presenter = ProjectPresenter.inst();

    public LicenseState getLicenseState() {
        return licenseState.get();
    }

    public ObjectProperty<LicenseState> licenseStateProperty() {
        return licenseState;
    }

    public static ProjectManager inst() {
        return instance;
    }

    /**
     * Builds the path without touching the disk. For example, project "Alpha" and prefix "main"
     * give projectsDir/Alpha/main followed by the doc suffix.
     */
    public File calcFile(String projectName, String prefix) {
        String fileName = projectName + File.separator + prefix + constService.getDocSuffix();
        return new File(projectsDir, fileName);
    }

    private ProjectManager() {
        presenter.setServer(new RestProjectServer());
        checkCurrentUserDirs();
    }

    /**
     * Resolves the path under the JVM's user.home. For example, home path "p" and user "42" give
     * ~/p/42/trajectories, with Drafts inside it. mkdirs also creates the missing parents, and it
     * is re-run after every login.
     */
    public void checkCurrentUserDirs() {
        IPropertyService prop = ServiceUtil.get(IPropertyService.class);
        String projectPath = Paths.get(prop.get("project.home.path"), presenter.getCurrentUserID()).toString();
        projectsDir = new File(
                System.getProperty("user.home"),
                Paths.get(
                        projectPath,
                        "trajectories"
                ).toString()
        );
        draftsDir = new File(projectsDir, DRAFTS_DIRNAME);
        draftsDir.mkdirs();
    }


    /**
     * The user ID can change with the login, so the folders are recomputed only after the
     * presenter's login returns without throwing.
     */
    public void loginUser(String product) throws NotLoggedInException {
        presenter.loginUser(product);
        checkCurrentUserDirs();
    }

    /**
     * Returns the task without starting it, and the caller must run it. Only RUNNING, SUCCEEDED
     * and FAILED change licenseState. Other states, such as CANCELLED, leave the last value in
     * place.
     */
    public LoginUnauthenticatedTask checkLicense() {
        String username = LoginContext.inst().calcUnauthenticatedUserEmail();
        String password = LoginContext.inst().calcUnauthenticatedUserPassword();

        LoginUnauthenticatedTask task = new LoginUnauthenticatedTask(username, password);
        task.stateProperty().addListener(

                new ChangeListener<Worker.State>() {
                    @Override
                    public void changed(ObservableValue<? extends Worker.State> observable,
                        Worker.State oldValue, Worker.State newValue) {
                    if (newValue.equals(Worker.State.RUNNING)) {
                        licenseStateProperty().set(LicenseState.CHECKING);
                    }
                    if (newValue.equals(Worker.State.SUCCEEDED)) {
                        licenseStateProperty().set(LicenseState.VALID);
                    }
                    if (newValue.equals(Worker.State.FAILED)) {
                        licenseStateProperty().set(LicenseState.INVALID);
                    }
                }
                }
        );
        return task;
    }

    /**
     * Creates and returns the next untitled draft file.
     *
     * @return the created draft file, or null if it could not be created
     */
    public synchronized File getNextDraftFile() {
        // Tries prefix-1, prefix-2 and so on in order, and takes the first name that is not yet in
        // draftsDir. The method is synchronized, so two callers on this instance do not pick the
        // same number.
        String prefix = Res.get("model.untitled");
        for (int i = 1; i < Integer.MAX_VALUE; i++) {
            String fn = prefix + "-" + i + constService.getDocSuffix();
            File file = new File(draftsDir, fn);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (Exception ex) {
                    log.error(ex.getMessage(), ex);
                    return null;
                }
                return file;
            }
        }
        return null;
    }

    /**
     * Only subdirectories are returned. Plain files are ignored, and so is any directory whose
     * name contains a dot.
     */
    public List<String> listProjectNames() {
        List<String> list = new ArrayList<>();
        for (File f : projectsDir.listFiles()) {
            if (f.isDirectory()) {
                if (f.getName().contains(".")) {
                    // skip .metadata dir and other hidden entries
                    continue;
                }
                list.add(f.getName());
            }
        }
        return list;
    }

    /**
     * An existing project is refused with a localized message. mkdirs also creates projectsDir if
     * it is missing.
     */
    public void create(String projectName) throws IOException {
        File project = new File(projectsDir, projectName);
        if (project.exists()) {
            throw new IOException(Res.get("project.error.directory.exists"));
        }
        if (!project.mkdirs()) {
            throw new IOException(Res.get("project.error.cannot.create"));
        }
    }

    public File getProjectsDir() {
        return projectsDir;
    }


}
