/*
 * Makes the server copy of the user's projects match the local "trajectories" files, with the
 * local side winning. run() calls doSyncAll, which checks login, takes a static guard so only one
 * sync runs at a time, then loads local and server entries into maps keyed by project name. Each
 * local file missing on the server is sent; a file whose hash differs is updated under the
 * server's id after its attaches are paired with server attaches by filename. Matched server
 * entries are removed from the server map, so whatever remains afterwards exists only on the
 * server and is deleted, attaches before their file.
 */
package com.oe.common.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.project.ProjectPresenter;
import com.oe.common.project.RestProjectServer;
import com.oe.common.project.ServerResponse;
import com.oe.common.services.NotLoggedInException;
import com.oe.common.ui.projects.ProjectEntry;
import com.oe.common.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;

import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncAllTask implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(SyncAllTask.class);
    /**
     * Passed to every presenter call that loads, sends, updates or retrieves server data.
     */
    private String product;

    @Override
    public void run() {
        doSyncAll(product);
    }

    /**
     * Static, so it is shared by all instances. A run that starts while another is active returns
     * at once; the guard checks and sets it in one step. The finally block clears it, even after
     * an exception in the sync.
     */
    private static final AtomicBoolean inSync = new AtomicBoolean(false);

    public SyncAllTask(String product) {
        this.product = product;
    }

    private void doSyncAll(String product) {
        log.info("synchronizeAll");
        // Checked before the guard, so a logged-out call never sets inSync.
        if (!LoginContext.inst().isLoggedIn()) {
            log.info("Not logged in, exiting...");
            return;
        }

        if (!inSync.compareAndSet(false, true)) {
            log.info("Already in sync mode, exiting...");
            return;
        }
        ProjectPresenter presenter = new ProjectPresenter(false);
        presenter.setServer(new RestProjectServer());
        String userID = presenter.getCurrentUserID();

        try {
            // Load local entries
            Map<String, List<ProjectEntry>> localEntries = loadLocalEntries(presenter, userID);

            // Now get incoming collection
            Map<String, List<ProjectEntry>> serverEntries = loadServerEntries(presenter, userID, product);

            // Now compare them. First go through local entries.
            for (String project : localEntries.keySet()) {
                List<ProjectEntry> entries = localEntries.get(project);
                // Iterates over a copy because the loop removes each entry from the list it came
                // from.
                for (ProjectEntry localEntry : new ArrayList<>(entries)) {
                    //find if in serverEntries
                    ProjectEntry serverEntry = findEntry(serverEntries, project, localEntry);
                    //if not found - sendEntry
                    if (serverEntry == null) {
                        presenter.sendEntry(localEntry, product);
                    } else if (!serverEntry.getHash().equals(localEntry.getHash())) {
                        //if found compare hashes and update on server if different
                        //we need to find attaches and merge them but we need id from server collection
                        localEntry.getAttaches().forEach(attach -> serverEntry.getAttaches().stream()
                                .filter(entry -> entry.getFilename().equals(attach.getFilename())).findFirst()
                                .ifPresent(f -> {
                                    attach.setOtherEntry(f);
                                    f.setOtherEntry(attach);
                                }));
                        // Uses the server entry's id so the existing server record is updated, not
                        // duplicated.
                        presenter.updateEntry(serverEntry.getId(), localEntry, product);
                    }
                    entries.remove(localEntry);
                    // Removing the matched server entry is what keeps it out of the deletion pass
                    // below; only server entries with no local counterpart survive to that pass.
                    if (serverEntry != null && serverEntries.get(project) != null) {
                        serverEntries.get(project).remove(serverEntry);
                    }
                }
            }
            //open server collection and remove entries which are not in local
            for (String project : serverEntries.keySet()) {
                // These entries have no local file, so they are deleted from the server.
                for (ProjectEntry serverEntry : serverEntries.get(project)) {
                    //remove attaches first
                    for (ProjectEntry attach : serverEntry.getAttaches()) {
                        presenter.removeServerEntry(attach.getId(), attach.getFilename());
                    }
                    presenter.removeServerEntry(serverEntry.getId(), serverEntry.getFilename());
                }
            }

            log.info("Sync finished");
        } catch (Exception e) {
            log.error("Synchronization failed: " + e.getMessage(), e);
            // The finally block still runs after this return, so the guard is cleared.
            return;
        } finally {
            inSync.set(false);
        }
    }

    /**
     * Builds a map from server project filename to its file entries, each carrying its attaches. A
     * project whose file retrieval is not successful keeps an empty list, so none of its server
     * files reach the deletion pass.
     */
    private Map<String, List<ProjectEntry>> loadServerEntries(ProjectPresenter presenter, String userID, String product)
            throws NotLoggedInException {
        ProjectEntry serverUserEntry = ProjectEntry.createUser(userID, null, presenter);
        List<ProjectEntry> serverProjects = presenter.loadServerProjects(userID, product)
                .stream()
                .map(p -> new ProjectEntry(p, ProjectEntry.EntryType.PROJECT, serverUserEntry))
                .collect(Collectors.toList());
        Map<String, List<ProjectEntry>> serverEntries = new HashMap<>();

        for (ProjectEntry serverProject : serverProjects) {
            // Added before retrieval so every server project has a list, even when retrieving its
            // files fails.
            serverEntries.put(serverProject.getFilename(), new ArrayList<>());

            // Now get entries (files)
            ObjectProperty<ServerResponse<List<JSONObject>>> newEntries = presenter
                    .retrieveEntries(userID, serverProject.getFilename(), product);

            if (newEntries.get().getResponse().getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
                for (JSONObject jsonObject : newEntries.get().getValue()) {
                    ProjectEntry entry = new ProjectEntry(
                            jsonObject, ProjectEntry.EntryType.FILE, serverProject);
                    serverEntries.get(serverProject.getFilename()).add(entry);
                    // And now get attaches
                    ObjectProperty<ServerResponse<List<JSONObject>>> attaches = presenter
                            .retrieveAttaches(entry, product);
                    for (JSONObject object : attaches.get().getValue()) {
                        // A "directory" item is not an attach itself; its numeric id, for example
                        // 17, is stored as the string "17" as the entry's attach folder id.
                        if (object.getString("file_type").equals("directory")) {
                            entry.setAttachFolderId(String.valueOf(object.getInt("id")));
                            continue;
                        }
                        entry.getAttaches().add(new ProjectEntry(
                                object, ProjectEntry.EntryType.ATTACH, entry));
                    }
                }
            }
        }
        return serverEntries;
    }

    /**
     * Builds a map from local project name to its file entries, scanning each project under
     * "trajectories". A file whose parent folder name ends in "-attach" is an attach; it is
     * attached to the file whose attaches path equals its parent folder's absolute path. Each
     * file's hash is computed here so the sync can compare it with the server hash.
     */
    private Map<String, List<ProjectEntry>> loadLocalEntries(ProjectPresenter presenter, String userID) throws Exception {
        ProjectEntry localUserEntry = ProjectEntry.createUser(userID, null, presenter);
        Map<String, List<ProjectEntry>> localEntries = new HashMap<>();
        for (String project : presenter.loadLocalProjects("trajectories").get(userID)) {
            ProjectEntry projectEntry = ProjectEntry.createProject(project, localUserEntry, presenter);
            localEntries.put(project, new ArrayList<>());
            List<File> fileList = presenter.loadLocalProject(userID, project, "trajectories");
            // Walks a copy because fileList shrinks inside the loop; attach files are still
            // visited here but skipped by the type check.
            for (File file : new ArrayList<>(fileList)) {
                // For example, a file inside "route1-attach" is typed ATTACH, while one directly
                // inside the project folder is typed FILE.
                ProjectEntry.EntryType entryType = file.getParentFile().getName().endsWith("-attach") ?
                        ProjectEntry.EntryType.ATTACH : ProjectEntry.EntryType.FILE;
                if (entryType.equals(ProjectEntry.EntryType.FILE)) {
                    ProjectEntry fileEntry = new ProjectEntry(file.toPath(), entryType, projectEntry);
                    fileEntry.setHash(FileUtil.calcHash(file));
                    localEntries.get(project).add(fileEntry);
                    //remove from list
                    fileList.remove(file);
                    // and add all attaches, if any
                    fileList.removeIf(f -> {
                        if (f.getParentFile().getAbsolutePath()
                                .equals(fileEntry.getAttachesPath(true))) {
                            ProjectEntry attachEntry = new ProjectEntry(f.toPath(), ProjectEntry.EntryType.ATTACH, fileEntry);
                            attachEntry.setHash(FileUtil.calcHash(f));
                            fileEntry.getAttaches().add(attachEntry);
                            return true;
                        }
                        return false;
                    });
                }
            }
        }
        return localEntries;
    }

    /**
     * Returns the first entry in the project's list whose filename and parent filename both equal
     * those of the given entry, or null if the project is absent or nothing matches.
     */
    private ProjectEntry findEntry(Map<String, List<ProjectEntry>> entries, String project, ProjectEntry entry) {
        if (!entries.containsKey(project)) {
            return null;
        }
        List<ProjectEntry> list = entries.get(project);
        for (ProjectEntry projectEntry : list) {
            if (projectEntry.getFilename().equals(entry.getFilename()) &&
                    projectEntry.getParentEntry().getFilename().equals(entry.getParentEntry().getFilename())) {
                return projectEntry;
            }
        }
        return null;
    }

}
