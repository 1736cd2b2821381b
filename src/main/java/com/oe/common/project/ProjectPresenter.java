/*
 * Keeps a user's collaboration projects in step between a local directory tree and a REST project
 * server. Local data lives under homePath as <userID>/<product>/<project>, next to a properties
 * file that maps user ids to names and remembers the last user. In async mode most server
 * operations take a CommonTask from RestProjectServer, put a progress message into runningTasks,
 * and attach success and failure handlers. Those handlers copy the task's value into a returned
 * JavaFX property and remove the message. The task then runs in the background, or inline when
 * async is off, and callers observe the returned property. A shared instance built at class load
 * is reached through inst() and rebuilt by setHomePath.
 */
package com.oe.common.project;

import com.oe.common.bundles.Res;
import com.oe.common.services.IConstService;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.NotLoggedInException;
import com.oe.common.tasks.CommonTask;
import com.oe.common.ui.projects.EntryModifiedStatus;
import com.oe.common.ui.projects.ProjectEntry;
import com.oe.common.util.FileUtil;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectPresenter{
    private final static Logger log = LoggerFactory.getLogger(ProjectPresenter.class);

    /**
     * Key in the users properties that holds the id of the user who logged in last; it sits beside
     * the id-to-name entries.
     */
    final String LAST = "last";
    /**
     * These static fields initialise in source order, and the presenter below must come after
     * them. Its constructor reads usersFilePath, which depends on homePath, which in turn depends
     * on this property.
     */
    private static String projectPath = ServiceUtil.get(IPropertyService.class).get("project.home.path");
    private static Path homePath = Paths.get(System.getProperty("user.home"), projectPath);
    private static Path usersFilePath = Paths.get(homePath.toString(), "users.lst");
    /**
     * Created during class initialisation with async on. Loading the class therefore already reads
     * the users file under the configured home path.
     */
    private static ProjectPresenter presenter = new ProjectPresenter(true);
    /**
     * Chooses how tasks run: started in the background through TaskUtil when true, run inline when
     * false. When it is false, several methods skip tasks and call the server's call* methods
     * directly.
     */
    private boolean async;
    private RestProjectServer server;
    private Properties users = new Properties();
    private String currentUserID;
    /**
     * Maps each in-flight operation's random UUID to a localised progress message. Handlers and
     * the hash task's own thread remove entries, so the map is synchronized.
     */
    private IConstService constService = ServiceUtil.get(IConstService.class);
    public ObservableMap<UUID, String> runningTasks = FXCollections
            .synchronizedObservableMap(
                    FXCollections.observableHashMap());

    public static ProjectPresenter inst() {
        return presenter;
    }

    /**
     * Loads the saved users list, then restores the last user. The id "0" is used when none was
     * recorded, and getUserName renders "0" as the local user.
     */
    public ProjectPresenter(boolean async) {
        this.async = async;
        setServer(new RestProjectServer());
        loadUsersList();
        currentUserID = users.getProperty(LAST);
        if (currentUserID == null)
            currentUserID = "0";
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    /**
     * Sets the directory where user projects and users information lies
     * and recreates the shared presenter.
     * @param homePath home path
     */
    public static void setHomePath(Path homePath) {
        ProjectPresenter.homePath = homePath;
        usersFilePath = Paths.get(homePath.toString(), "users.lst");
        presenter = new ProjectPresenter(true);
    }

    public Path getUserHomePath(String userID) {
        return Paths.get(homePath.toString(), userID);
    }

    /**
     * The server's users list replaces the local one only when it is non-empty, so an empty reply
     * keeps the cached names. The list is written to disk each time it changes. Throws
     * NotLoggedInException from the server calls.
     */
    public void loginUser(String product) throws NotLoggedInException {
        Properties usersList = server.getUsersList(product);
        assert usersList != null;
        if (!usersList.isEmpty()) {
            this.users = usersList;
            saveUsersList();
        }
        // When the server reports a current user, that id becomes current and is stored under
        // LAST, so the next startup restores it.
        if (server.getCurrentUserID() != null) {
            currentUserID = server.getCurrentUserID();
            users.put(LAST, currentUserID);
            saveUsersList();
        }
    }

    /**
     * A missing or unreadable users file is ignored and leaves the list empty. The constructor
     * then falls back to user "0".
     */
    private void loadUsersList() {
        try (InputStream in = Files.newInputStream(usersFilePath)) {
            users.load(in);
        } catch (IOException ignored) {
        }
    }

    synchronized private void saveUsersList() {
        try {
            // Makes sure the current user's directories exist before the users file is opened for
            // writing. Write failures are logged, not thrown.
            ProjectManager.inst().checkCurrentUserDirs();
            try (OutputStream out = Files.newOutputStream(usersFilePath, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                users.store(out, "last updated on");
            }
        } catch (IOException e) {
            log.error("Error saving local users list", e);
        }
    }

    public String getCurrentUserID() {
        return currentUserID;
    }

    public String getUserName(String id) {
        // Looks the id up in the users list. An unknown "0" yields "Local user"; any other unknown
        // id, say "7", is inserted into the unknown-user format string.
        return users.getProperty(id, Objects.equals(id, "0") ? "Local user" : String.format(Res.get("collaboration.node.unknown_user"), id));
    }

    public void setServer(RestProjectServer server) {
        this.server = server;
    }

    public static Path getHomePath() {
        return homePath;
    }

    public static Path getUsersFilePath() {
        return usersFilePath;
    }

    /**
     * Takes ownership of the stream and closes it in the finally block whether or not the copy
     * succeeds. An existing file at the target is replaced.
     */
    public void saveEntry(InputStream stream, ProjectEntry entry) throws IOException {
        try {
            new File(entry.getPathToEntry(true).toString()).mkdirs();
            Files.copy(stream, entry.getPathToEntry(true), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Returns a map from user id to that user's project folder names for one product. Each child
     * of homePath is treated as a user id. A child with no <product> subfolder, including the
     * users file itself, fails to list and is skipped.
     */
    public Map<String, List<String>> loadLocalProjects(String product) {
        try {
            LinkedHashMap<String, List<String>> map = new LinkedHashMap<>();
            try (Stream<Path> list = Files.list(Paths.get(homePath.toString()))) {
                list
                        .map(Path::getFileName)
                        .map(Path::toString)
                        .forEach(
                                u -> {
                                    // Only directories count as projects; plain files inside the
                                    // product folder are left out of the list.
                                    try (Stream<Path> projectDirs = Files.list(Paths.get(getUserHomePath(u).toString(), product))) {
                                        map.put(u, projectDirs.filter(f -> Files.isDirectory(f))
                                                .map(Path::getFileName)
                                                .map(Path::toString)
                                                .collect(Collectors.toList()));
                                    } catch (IOException ignored) {
                                    }
                                }
                        );
            }
            return map;
        } catch (IOException e) {
            // If homePath itself can't be listed, the result is an empty observable map rather
            // than an exception.
            return FXCollections.emptyObservableMap();
        }
    }

    /**
     * Returns true when home/<userID>/<product>/<name> was newly created and false when it already
     * existed. It throws IOException when the directories can't be made.
     */
    public boolean createLocalProject(String userID, String name, String product) throws Exception {
        String path = Paths.get(getUserHomePath(userID).toString(), product, name).toString();
        File file = new File(path);
        if (!file.exists()) {
            if (!file.mkdirs())
                throw new IOException("Can't create project folder " + file.getAbsolutePath());
            return true;
        }
        return false;
    }

    /**
     * Flattens a project into one list. Top-level files are added as they are, and the files
     * inside each directory whose name ends in "-attach" are added too; other subdirectories are
     * skipped. For a.doc plus a-attach/img.png the list holds both files. Any error is logged and
     * yields an empty list.
     */
    public List<File> loadLocalProject(String userID, String folderName, String product) throws Exception {
        Path path = Paths.get(getUserHomePath(userID).toString(), product, folderName);
        try (Stream<Path> list = Files.list(path)) {
            List<File> files = list.map(Path::toFile).collect(Collectors.toList());
            List<File> res = new ArrayList<>();
            files.forEach(p -> {
                if (!p.isDirectory())
                    res.add(p);
                else {
                    if (p.getName().endsWith("-attach")) {
                        // A failure reading one attach folder is logged and only drops that
                        // folder's files; the rest of the project is still returned.
                        try (Stream<Path> attaches = Files.list(Paths.get(p.getPath()))) {
                            res.addAll(attaches.map(Path::toFile).collect(Collectors.toList()));
                        } catch (IOException e) {
                            log.error("Error loading attaches", e);
                        }
                    }
                }
            });
            return res;
        } catch (Exception e) {
            log.error("Couldn't load project " + path.toAbsolutePath().toString(), e);
        }
        return Collections.emptyList();
    }

    public void removeLocalProject(String userID, String name, String product) throws IOException {
        Path path = Paths.get(getUserHomePath(userID).toString(), product, name);
        FileUtil.removeDirectory(path);
    }

    /**
     * Deleting a file that is already gone is not an error. Only FILE entries carry an attaches
     * folder, so only for those is the folder removed as well.
     */
    public void removeProjectEntry(ProjectEntry entry) throws IOException {
        Files.deleteIfExists(entry.getPathToEntry(true));
        if (entry.getEntryType().equals(ProjectEntry.EntryType.FILE) &&
                Files.exists(Paths.get(entry.getAttachesPath(true)))) {
            FileUtil.removeDirectory(Paths.get(entry.getAttachesPath(true)));
        }
    }

    /**
     * The login happens on the caller's thread before the task starts. If it throws
     * NotLoggedInException, the progress entry is removed and the exception is passed on.
     */
    public ListProperty<JSONObject> loadServerProjects(String userID, String product) throws NotLoggedInException {
        if (!async) return loadServerProjectsSync(userID, product);
        UUID currentTask = UUID.randomUUID();
        runningTasks.put(currentTask, Res.get("collaboration.running.loading_server_data"));
        try {
            loginUser(product);
            // The list property has no list until the task ends. Success fills it with the
            // server's list and failure with an empty one, so listeners should wait for the
            // change.
            ListProperty<JSONObject> result = new SimpleListProperty<>();
            CommonTask<ServerResponse<List<JSONObject>>> task = server.loadProjectsList(userID, product);
            task.setOnFailed(event -> {
                runningTasks.remove(currentTask);
                result.set(FXCollections.emptyObservableList());
            });
            task.setOnSucceeded(event -> {
                runningTasks.remove(currentTask);
                ServerResponse<List<JSONObject>> value = task.getValue();
                List<JSONObject> list = value.getValue();
                result.setValue(FXCollections.observableList(list));

            });
            if (async) {
                TaskUtil.start(task);
            } else task.run();
            return result;
        } catch (NotLoggedInException ex) {
            runningTasks.remove(currentTask);
            throw ex;
        }
    }

    /**
     * Not registered in runningTasks. The property starts at a status-100 response and takes the
     * task's value on either outcome.
     */
    public ObjectProperty<ServerResponse<String>> sendProject(String userID, String name) throws NotLoggedInException {
        CommonTask<ServerResponse<String>> responseTask = server.sendProject(userID, name);
        ObjectProperty<ServerResponse<String>> result
                = new SimpleObjectProperty(new ServerResponse(Response.status(100).build()));
        responseTask.setOnSucceeded(event -> result.setValue(responseTask.getValue()));
        responseTask.setOnFailed(event -> result.setValue(responseTask.getValue()));
        if (async) {
            TaskUtil.start(responseTask);
        } else responseTask.run();
        return result;
    }

    /**
     * With async off the server is called directly and the finished response is wrapped. Otherwise
     * the returned property moves from a status-100 response to the task's value.
     */
    public ObjectProperty<ServerResponse<List<JSONObject>>> retrieveEntries(String userID, String projectName, String product)
            throws NotLoggedInException {
        if (!async) {
            return new SimpleObjectProperty<>(server.callRetrieveEntries(userID, projectName, product));
        }
        CommonTask<ServerResponse<List<JSONObject>>> responseTask = server.retrieveEntries(userID, projectName, product);
        ObjectProperty<ServerResponse<List<JSONObject>>> result
                = new SimpleObjectProperty(new ServerResponse(Response.status(100).build()));
        responseTask.setOnSucceeded(event -> result.setValue(responseTask.getValue()));
        responseTask.setOnFailed(event -> result.setValue(responseTask.getValue()));
        if (async) {
            TaskUtil.start(responseTask);
        } else responseTask.run();
        return result;
    }

    /**
     * Sends a non-project entry and then its attaches, each through a recursive sendEntry. The MD5
     * is computed from the local file only when the entry has no stored hash. The path sent to the
     * server is the entry's relative path, getPathToEntry(false), while the data is read from the
     * absolute path.
     */
    public ObjectProperty<ServerResponse<String>> sendEntry(ProjectEntry entry, String product)
            throws IOException, NotLoggedInException {
        assert !entry.getEntryType().equals(ProjectEntry.EntryType.PROJECT);
        String md5Hex;
        if (entry.getHash().isEmpty())
            try (InputStream data = Files.newInputStream(entry.getPathToEntry(true))) {
                md5Hex = FileUtil.calcHash(data);
            }
        else md5Hex = entry.getHash();
        InputStream stream = Files.newInputStream(entry.getPathToEntry(true));
        if (!async) {
            SimpleObjectProperty<ServerResponse<String>> res = new SimpleObjectProperty<>(
                    server.callSendEntry(entry.getPathToEntry(false).toString(),
                            entry.getFilename(), md5Hex, stream, "file", product));
            // In direct mode the attaches are sent after the main call returns, whatever status it
            // had. Their results are not observed here; the listeners are empty and errors are
            // only logged.
            entry.getAttaches().forEach(attach -> {
                try {
                    sendEntry(attach, product).addListener((observable, oldValue, newValue) -> {

                    });
                } catch (IOException | NotLoggedInException e) {
                    log.error("Error sending attach " + attach.getFilename(), e);
                }
            });

            return res;
        }

        UUID taskID = UUID.randomUUID();
        // The progress message shows the absolute local path of the entry being sent.
        runningTasks.put(taskID, String.format(Res.get("collaboration.running.sending_entry"), entry.getPathToEntry(true)));
        CommonTask<ServerResponse<String>> responseTask = server.sendEntry(entry.getPathToEntry(false).toString(),
                entry.getFilename(), md5Hex, stream, "file", product);
        ObjectProperty<ServerResponse<String>> result = new SimpleObjectProperty<>(
                new ServerResponse<String>(Response.status(100).build()), "");
        responseTask.setOnSucceeded(event -> {
            // Only a 2xx reply is parsed. Its body must be JSON with an integer "id", which
            // becomes the entry's id before any attach is sent. On any other status the task is
            // still unregistered and the result stays null: the ServerResponse given above is the
            // property's bean, not its value.
            if (responseTask.getValue().getResponse().getStatusInfo().getFamily() ==
                    Response.Status.Family.SUCCESSFUL) {
                JSONObject jsonObject = new JSONObject(responseTask.getValue().getValue());
                entry.setId(Integer.toString(jsonObject.getInt("id")));
                entry.getAttaches().forEach(attach -> {
                    try {
                        sendEntry(attach, product).addListener((observable, oldValue, newValue) -> {

                        });
                    } catch (IOException | NotLoggedInException e) {
                        log.error("Error sending attach " + attach.getFilename(), e);
                    }
                });
                result.setValue(responseTask.getValue());
            }
            // Runs after the 2xx branch, so the progress entry is removed on both outcomes. It is
            // removed only after the attach uploads have been started.
            runningTasks.remove(taskID);
        });
        responseTask.setOnFailed(event -> {
            runningTasks.remove(taskID);
            result.setValue(responseTask.getValue());
        });
        if (async) {
            TaskUtil.start(responseTask);
        } else responseTask.run();
        return result;
    }

    /**
     * The hash is always recomputed from the file, unlike sendEntry. Attaches marked NEW are sent
     * as new entries. Other attaches are updated using their own id, or their linked other entry's
     * id when theirs is null.
     */
    public ObjectProperty<ServerResponse<String>> updateEntry(String id, ProjectEntry entry, String product) throws IOException, NotLoggedInException {
        String md5Hex = FileUtil.calcHash(new File(entry.getPathToEntry(true).toString()));
        InputStream inputStream = Files.newInputStream(entry.getPathToEntry(true));
        if (!async) {
            SimpleObjectProperty<ServerResponse<String>> res = new SimpleObjectProperty<>(
                    server.callUpdateEntry(id, md5Hex, inputStream));
            entry.getAttaches().forEach(attach -> {
                try {
                    if (attach.getModifiedStatus().equals(EntryModifiedStatus.NEW)) {
                        sendEntry(attach, product).addListener((observable, oldValue, newValue) -> {});
                    } else {
                        String aid = attach.getId() == null ? attach.getOtherEntry().getId() : attach.getId();
                        updateEntry(aid, attach, product)
                                .addListener((observable, oldValue, newValue) -> {});
                    }
                } catch (IOException | NotLoggedInException e) {
                    log.error("Error sending attach " + attach.getFilename(), e);
                }
            });
            return res;
        }
        UUID taskID = UUID.randomUUID();
        runningTasks.put(taskID, String.format(Res.get("collaboration.running.updating_entry"), entry.getPathToEntry(true)));
        CommonTask<ServerResponse<String>> responseTask = server.updateEntry(id, md5Hex, inputStream);
        ObjectProperty<ServerResponse<String>> result = new SimpleObjectProperty<>(
                new ServerResponse<String>(Response.status(100).build()));
        // Unlike sendEntry, attaches are processed on any completed task, without checking the
        // HTTP status of the main update.
        responseTask.setOnSucceeded(event -> {
            runningTasks.remove(taskID);
            entry.getAttaches().forEach(attach -> {
                try {
                    if (attach.getModifiedStatus().equals(EntryModifiedStatus.NEW)) {
                        sendEntry(attach, product).addListener((observable, oldValue, newValue) -> {});
                    } else {
                        String aid = attach.getId() == null ? attach.getOtherEntry().getId() : attach.getId();
                        updateEntry(aid, attach, product)
                                .addListener((observable, oldValue, newValue) -> {});
                    }
                } catch (IOException | NotLoggedInException e) {
                    log.error("Error sending attach " + attach.getFilename(), e);
                }
            });
            result.setValue(responseTask.getValue());
        });
        responseTask.setOnFailed(event -> {
            runningTasks.remove(taskID);
            result.setValue(responseTask.getValue());
        });
        if (async) {
            TaskUtil.start(responseTask);
        } else responseTask.run();
        return result;
    }

    /**
     * Sends the entry's current id with the old name, new name and new path. No progress entry is
     * registered, and the property ends with the task's value on either outcome.
     */
    public ObjectProperty<ServerResponse<String>> renameServerEntry(ProjectEntry entry, String oldName, String newName,
                                                                     String newPath, String product)  throws IOException, NotLoggedInException {
        CommonTask<ServerResponse<String>> responseTask = server.renameEntry(entry.getId(), oldName, newName, newPath, product);
        ObjectProperty<ServerResponse<String>> result = new SimpleObjectProperty<>(
                new ServerResponse<String>(Response.status(100).build()));
        responseTask.setOnSucceeded(event -> result.setValue(responseTask.getValue()));
        responseTask.setOnFailed(event -> result.setValue(responseTask.getValue()));
        if (async) {
            TaskUtil.start(responseTask);
        } else responseTask.run();
        return result;
    }

    /**
     * There is no direct branch; the task is always used. The property has no value until
     * completion. Success wraps the returned stream in a fresh 200 response, whatever status the
     * server gave.
     */
    public ObjectProperty<ServerResponse<InputStream>> retrieveEntry(String id, String name) throws NotLoggedInException {
        UUID taskID = UUID.randomUUID();
        runningTasks.put(taskID, String.format(Res.get("collaboration.running.retrieving_entry"), name));
        CommonTask<ServerResponse<InputStream>> responseTask = server.retrieveEntry(id);
        ObjectProperty<ServerResponse<InputStream>> result = new SimpleObjectProperty<>();
        responseTask.setOnSucceeded(event -> {
            try {
                runningTasks.remove(taskID);
                InputStream inputStream = responseTask.getValue().getValue();
                result.setValue(new ServerResponse<>(Response.ok().build(), inputStream));
            } catch (Exception e) {
                log.error("Error receiving entry " + id, e);
                result.setValue(new ServerResponse<>(Response.serverError().header("reason", e).build()));
            }
        });
        responseTask.setOnFailed(event -> {
            runningTasks.remove(taskID);
            // A failed task produces a plain 500 response instead of exposing the task's value.
            result.setValue(new ServerResponse<>(Response.serverError().build()));
        });
        if (async) {
            TaskUtil.start(responseTask);
        } else responseTask.run();
        return result;
    }

    /**
     * Asks for the attaches by the entry's relative attaches path. In async mode no progress entry
     * is added, and the property stays empty until the task finishes.
     */
    public ObjectProperty<ServerResponse<List<JSONObject>>> retrieveAttaches(ProjectEntry entry, String product) throws NotLoggedInException {
        if (!async) {
            return new SimpleObjectProperty<>(
                    server.callGetAttaches(entry.getAttachesPath(false), product));
        }
        CommonTask<ServerResponse<List<JSONObject>>> responseTask = server.getAttachesList(entry.getAttachesPath(false), product);
        ObjectProperty<ServerResponse<List<JSONObject>>> result = new SimpleObjectProperty<>();
        responseTask.setOnSucceeded(event -> {
            try {
                result.setValue(new ServerResponse<>(Response.ok().build(),
                        responseTask.getValue().getValue()));
            } catch (Exception e) {
                log.error("Error receiving attaches list for entry " + entry.getFilename(), e);
                result.setValue(new ServerResponse<>(Response.serverError().header("reason", e).build()));
            }
        });
        responseTask.setOnFailed(event -> result.setValue(new ServerResponse<>(Response.serverError().build())));
        if (async) {
            TaskUtil.start(responseTask);
        } else responseTask.run();
        return result;
    }

    /**
     * The response type is raw, since removal returns no typed body. In direct mode the finished
     * response is wrapped at once.
     */
    public ObjectProperty<ServerResponse> removeServerEntry(String id, String name) throws NotLoggedInException {
        if (!async) {
            return new SimpleObjectProperty<>(
                    server.callRemoveEntry(id));
        }
        UUID taskID = UUID.randomUUID();
        runningTasks.put(taskID, String.format(Res.get("collaboration.running.removing_entry"), name));
        CommonTask<ServerResponse> responseTask = server.removeEntry(id);
        ObjectProperty<ServerResponse> result = new SimpleObjectProperty<>();
        responseTask.setOnSucceeded(event -> {
            runningTasks.remove(taskID);
            result.setValue(responseTask.getValue());
        });
        responseTask.setOnFailed(event -> {
            runningTasks.remove(taskID);
            result.setValue(responseTask.getValue());
        });
        if (async) {
            TaskUtil.start(responseTask);
        } else responseTask.run();
        return result;
    }

    /**
     * The property starts at "0" and receives the MD5 string when the background hash finishes.
     * Its task is labelled with the entry id.
     */
    public ObjectProperty<String> calculateEntryHash(ProjectEntry entry) {
        ObjectProperty<String> res = new SimpleObjectProperty<>("0");
        UUID taskID = UUID.randomUUID();
        runningTasks.put(taskID, String.format(Res.get("collaboration.running.call_hash"), entry.getPathToEntry(true).toString()));
        CommonTask<String> task = new CommonTask<String>("calculateEntryHash", entry.getId()) {
            @Override
            protected String call() throws Exception {
                String s = FileUtil.calcHash(new File(entry.getPathToEntry(true).toString()));
                log.info("Calculated hash for " + entry.getPathToEntry(true).toString() + ": " + s);
                // This removal runs inside call(), on the task's thread, after the hash is
                // computed. The failure handler repeats it for a calculation that throws.
                runningTasks.remove(taskID);
                return s;
            }
        };
        // By the time this handler runs, call() has already removed the progress entry, so only
        // the failure path removes it here.
        task.setOnSucceeded(event -> res.setValue(task.getValue()));
        task.setOnFailed(event -> {
            runningTasks.remove(taskID);
            res.setValue(task.getValue());
        });
        if (async) {
            TaskUtil.start(task);
        } else task.run();
        return res;
    }

    /**
     * Moves the file or folder into newPath, or into the entry's current parent folder when
     * newPath is null. Files.move with no options throws if the target already exists. For FILE
     * entries the "-attach" folder, when present, is moved along with it. Errors are logged and
     * rethrown.
     */
    public void renameLocalEntry(ProjectEntry entry, Path oldPath, String newName, Path newPath) throws IOException {
        try {
            // Built before the move so that the attaches path is derived from the old location and
            // name.
            ProjectEntry temp = new ProjectEntry(oldPath, ProjectEntry.EntryType.FILE, entry.getParentEntry());
            Files.move(oldPath,
                    Paths.get(newPath == null ? entry.getPathToEntry(true).getParent().toString() : newPath.toString(),
                            newName));
            if (entry.getEntryType().equals(ProjectEntry.EntryType.FILE)) {
                String oldAttaches = temp.getAttachesPath(true);
                // A copy of the entry with the new filename yields the new attaches path, used
                // when the entry stays in the same folder.
                ProjectEntry newEntry = new ProjectEntry(entry);
                newEntry.setFilename(newName);
                if (new File(oldAttaches).exists()) {
                    if (newPath == null)
                        Files.move(Paths.get(oldAttaches), Paths.get(newEntry.getAttachesPath(true)));
                    else
                        Files.move(Paths.get(oldAttaches),
                                Paths.get(newPath.toString(),
                                        StringUtils.removeEnd(newName, constService.getDocSuffix()) + "-attach"));
                }
            }
        } catch (IOException e) {
            log.error("Error renaming project " + oldPath + " to " + newName, e);
            throw e;
        }
    }

    /**
     * Same path rules as renameLocalEntry, but the file and its "-attach" folder are copied and
     * the originals stay. Files.copy with no options fails if the target file already exists.
     */
    public void copyLocalFileEntry(ProjectEntry entry, Path oldPath, String newName, Path newPath) throws IOException {
        try {
            assert entry.getEntryType().equals(ProjectEntry.EntryType.FILE);
            ProjectEntry temp = new ProjectEntry(oldPath, ProjectEntry.EntryType.FILE, entry.getParentEntry());
            Files.copy(oldPath,
                    Paths.get(newPath == null ? entry.getPathToEntry(true).getParent().toString() : newPath.toString(),
                            newName));
            if (entry.getEntryType().equals(ProjectEntry.EntryType.FILE)) {
                String oldAttaches = temp.getAttachesPath(true);
                ProjectEntry newEntry = new ProjectEntry(entry);
                newEntry.setFilename(newName);
                if (new File(oldAttaches).exists()) {
                    if (newPath == null)
                        FileUtil.copyDirectory(Paths.get(oldAttaches), Paths.get(newEntry.getAttachesPath(true)));
                    else
                        FileUtil.copyDirectory(Paths.get(oldAttaches),
                                Paths.get(newPath.toString(),
                                        StringUtils.removeEnd(newName, constService.getDocSuffix()) + "-attach"));
                }
            }
        } catch (IOException e) {
            log.error("Error renaming project " + oldPath + " to " + newName, e);
            throw e;
        }
    }

    /**
     * Copies the whole project folder to newPath/newName; newPath must not be null.
     */
    public void copyLocalProjectEntry(ProjectEntry project, String newName, Path newPath) throws IOException {
        FileUtil.copyDirectory(project.getPathToEntry(true), Paths.get(newPath.toString(), newName));
    }

    /**
     * Registers a progress message that names both the source filename and the new name. The
     * property ends with the task's value on success or failure.
     */
    public ObjectProperty<ServerResponse<String>> copyServerEntry(ProjectEntry itemToCopy, String newName,
                                                                  String newPath, String product) throws NotLoggedInException {
        UUID taskID = UUID.randomUUID();
        runningTasks.put(taskID, String.format(Res.get("collaboration.running.copying_entry"),
                itemToCopy.getFilename(), newName));
        CommonTask<ServerResponse<String>> responseTask = server.copyEntry(itemToCopy, newName, newPath, product);
        ObjectProperty<ServerResponse<String>> result = new SimpleObjectProperty<>(
                new ServerResponse<>(Response.status(100).build()));
        responseTask.setOnSucceeded(event -> {
            runningTasks.remove(taskID);
            result.setValue(responseTask.getValue());
        });
        responseTask.setOnFailed(event -> {
            runningTasks.remove(taskID);
            result.setValue(responseTask.getValue());
        });
        if (async) {
            TaskUtil.start(responseTask);
        } else responseTask.run();
        return result;
    }

    /**
     * Logs in first, so a NotLoggedInException arrives before any list request. Any non-2xx reply
     * becomes an empty list instead of an error.
     */
    private ListProperty<JSONObject> loadServerProjectsSync(String userID, String product) throws NotLoggedInException {
        loginUser(product);
        ServerResponse<List<JSONObject>> response = server.callLoadProjectsList(userID, product);
        if (response.getResponse().getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL))
            return new SimpleListProperty<>(FXCollections.observableList(response.getValue()));
        else return new SimpleListProperty<>(FXCollections.<JSONObject>emptyObservableList());
    }
}
