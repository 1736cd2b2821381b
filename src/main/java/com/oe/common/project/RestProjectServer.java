/*
 * Wraps the server's v1/files REST API for project directories, files and their "-attach" folders.
 * Each public factory checks the login at once and returns a CommonTask whose call() does the
 * network work, mostly by delegating to the matching call* method. Uploads happen in two phases:
 * posting or putting the metadata returns a storage URL, the bytes are PUT to that S3 target, and
 * then the entry is confirmed at /{id}/uploaded. Rename and copy also carry the entry's attach
 * folder along. Many of the methods turn exceptions into a server-error Response with a "reason"
 * header instead of throwing.
 */
package com.oe.common.project;

import com.oe.common.Const;
import com.oe.common.model.LoginContext;
import com.oe.common.services.IConstService;
import com.oe.common.services.NotLoggedInException;
import com.oe.common.services.RestClient;
import com.oe.common.tasks.CommonTask;
import com.oe.common.ui.projects.ProjectEntry;
import com.oe.common.util.FileUtil;
import com.oe.common.util.ServiceUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestProjectServer {

    private static final Logger log = LoggerFactory.getLogger(RestProjectServer.class);
    /**
     * Base resource for every request. An entry ID is appended for single-entry calls, plus
     * "/uploaded" for upload confirmation.
     */
    private static String files_api_url = "v1/files";

    private RestClient client = RestClient.getInstance();
    private IConstService constService;

    public RestProjectServer() {
        this.constService = ServiceUtil.get(IConstService.class);
    }

    /**
     * checkLogin runs when the task is created, so NotLoggedInException reaches the caller at once
     * rather than failing the task later. The same pattern holds for each task factory here.
     */
    public CommonTask<ServerResponse<List<JSONObject>>> retrieveEntries(final String userID, final String project, final String product) throws NotLoggedInException {
        // Check login before invoking client
        client.checkLogin();
        return new CommonTask<ServerResponse<List<JSONObject>>>("RestProjectServer", "retrieveEntries", userID + "." + project) {
            // retrieve JSON structure of file list from server
            // userID - sub directory in 'users' to get list of files from
            // project - project name in parent userID directory
            @Override
            protected ServerResponse<List<JSONObject>> call() throws Exception {
                return callRetrieveEntries(userID, project, product);
            }
        };
    }

    /**
     * Issues a GET on v1/files with path and product as query parameters. A null filter leaves
     * that parameter out. The Response is returned unread, so the caller must read its entity.
     */
    private Response getList(String path, String filter, String product) throws NotLoggedInException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("path", path);
        params.put("product", product);
        if (filter != null) params.put("filter", filter);
        return client.buildRequest(files_api_url, params).get();
    }

    public CommonTask<ServerResponse<String>> sendEntry(final String path, final String entryName, final String hash, final InputStream stream, final String type, final String product) throws NotLoggedInException {
        // Check login before invoking client
        client.checkLogin();
        return new CommonTask<ServerResponse<String>>("RestProjectServer", "sendEntry", entryName) {
            // Send project file to user directory
            // path - path to entity on serverside
            // entryName - name of entry to send to server
            // hash - content hash of entry file
            // stream - stream with input data from entry file
            // type - type of entry ("file" or "directory")
            // product - name of product
            @Override
            protected ServerResponse<String> call() throws Exception {
                return callSendEntry(path, entryName, hash, stream, type, product);
            }
        };
    }

    public CommonTask<ServerResponse<String>> updateEntry(final String id, final String hash, final InputStream stream) throws NotLoggedInException {
        // Check login before invoking client
        client.checkLogin();
        return new CommonTask<ServerResponse<String>>("RestProjectServer", "updateEntry", id) {
            // Update content of an existing entry on server
            // id - server assigned entry identifier
            // hash - content hash
            // stream - stream with input data from entry file
            @Override
            protected ServerResponse<String> call() throws Exception {
                return callUpdateEntry(id, hash, stream);
            }
        };
    }

    /**
     * In order: a GET of the old path if the entry moves, a PUT of the new name and path, a
     * filtered listing for the old attach folder, and then a PUT renaming that folder when one is
     * found.
     */
    public CommonTask<ServerResponse<String>> renameEntry(final String id, final String oldName, final String newName, final String newPath, final String product) throws NotLoggedInException {
        // Ensure login before invoking client
        client.checkLogin();
        return new CommonTask<ServerResponse<String>>("RestProjectServer", "renameEntry", id + "." + oldName + "." + newName) {
            // Rename project file/directory on server
            // id - server assigned entry identifier
            // newName - new name of the entry
            // newPath - new path of the entry, or null to keep the current one
            @Override
            protected ServerResponse<String> call() throws Exception {
                MultivaluedStringMap map = new MultivaluedStringMap();
                map.putSingle("id", id);
                map.putSingle("filename", newName);
                // Moves are normalized to forward slashes with a leading slash. For example,
                // "42\proj" becomes "/42/proj".
                if (newPath != null)
                    map.putSingle("path", "/" + newPath.replaceAll("\\\\", "/"));

                try {
                    // A move needs the entry's old folder, where its attach folder still is.
                    String oldPath = newPath == null ? null : new JSONObject(client.buildRequest(files_api_url + "/" + id).get().readEntity(String.class)).getString("path");
                    Response put = client.buildRequest(files_api_url + "/" + id).put(Entity.form(new Form(map)));
                    JSONObject jsonObject = new JSONObject(put.readEntity(String.class));
                    // The server can reply with an "error" field. That field becomes an exception,
                    // and the catch below turns it into a server-error response.
                    if (jsonObject.has("error")) throw new Exception(jsonObject.getString("error"));

                    // when renaming a file entry, also rename its attach folder (<name>-attach) if it exists

                    String filePath = oldPath == null ? jsonObject.getString("path") : oldPath;
                    // The attach folder is looked up in the entry's folder before the rename. The
                    // filter is FileUtil.extractDocumentName of the old name followed by "-attach".
                    Response response = getList(filePath, FileUtil.extractDocumentName(oldName) + "-attach", product);
                    // The listing must be read as a String before it is parsed. It is parsed
                    // twice, once for the length test and once to fetch the entry.
                    String res = response.readEntity(String.class);
                    if (new JSONArray(res).length() > 0) { // should be only one folder for a file
                        JSONObject attachDir = new JSONArray(res).getJSONObject(0);
                        // Only the first match is used. Any further matches are left as they are.
                        int attachDirID = attachDir.getInt("id");

                        map = new MultivaluedStringMap();
                        map.putSingle("id", String.valueOf(attachDirID));
                        // The folder takes the new name's document name plus "-attach", matching
                        // the name it was found under.
                        map.putSingle("filename", FileUtil.extractDocumentName(newName) + "-attach");
                        // When moving, the folder gets the entry's new path as reported by the
                        // server's PUT reply, so it ends up beside the moved entry.
                        if (newPath != null)
                            map.putSingle("path", jsonObject.getString("path"));

                        Response attachFolderRenameResp = client.buildRequest(files_api_url + "/" + attachDirID).put(Entity.form(new Form(map)));
                        JSONObject resJson = new JSONObject(attachFolderRenameResp.readEntity(String.class));
                        if (resJson.has("error")) throw new Exception(resJson.getString("error"));

                    }
                    // The result carries the entry rename's response and JSON. The attach folder
                    // rename shows up only if it fails.
                    return new ServerResponse<String>(put, jsonObject.toString());


                } catch (Exception ex) {
                    // This also catches failures in the attach step. In that case the entry itself
                    // has already been renamed on the server, and that rename stays.
                    return new ServerResponse<String>(Response.serverError().header("reason", ex).build());
                }
            }
        };
    }

    /**
     * Copies only metadata. No bytes are uploaded, so the copy refers to the original content
     * through its hash.
     */
    public CommonTask<ServerResponse<String>> copyEntry(final ProjectEntry entry, final String newName, final String newPath, final String product) throws NotLoggedInException {
        // Ensure login before invoking client
        client.checkLogin();
        return new CommonTask<ServerResponse<String>>("RestProjectServer", "copyEntry", entry.getFilename() + "." + newPath + "." + newName) {
            @Override
            protected ServerResponse<String> call() throws Exception {
                // create the copied entry on server
                CommonTask<ServerResponse<String>> created;
                // Files are recreated under newPath with a null stream, which makes callSendEntry
                // create only the record. Directories are recreated through sendProject under the
                // entry owner's trajectories folder, and newPath is not used for them.
                if (entry.getEntryType().equals(ProjectEntry.EntryType.FILE)) {
                    created = sendEntry(newPath.replaceAll("\\\\", "/"), newName, entry.getHash(), null, "file", product);
                } else {
                    created = sendProject(entry.getUserID(), newName);
                }
                // The nested task is run here, inside this task's call(), so get() right after it
                // returns that task's result.
                created.run();
                // A refused copy is reported as it is, and no attaches are copied for it.
                if (!created.get().getResponse().getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL))
                    return created.get();

                // getting model/model file attaches
                String entryPath = "/users/" + entry.getPathToEntry(false).toString().replaceAll("\\\\", "/");
                // A file's attachments sit in a sibling folder. The doc suffix is removed,
                // ignoring case, and "-attach" is appended. For example, "42/proj/a" followed by
                // the suffix becomes "/users/42/proj/a-attach".
                if (entry.getEntryType().equals(ProjectEntry.EntryType.FILE)) {
                    entryPath = StringUtils.removeEndIgnoreCase(entryPath, constService.getDocSuffix()) + "-attach";
                }

                // This path has no "/users" prefix because callSendEntry adds one.
                String newEntryPath = newPath + "/" + newName;
                if (entry.getEntryType().equals(ProjectEntry.EntryType.FILE)) {
                    newEntryPath = StringUtils.removeEndIgnoreCase(newEntryPath, constService.getDocSuffix()) + "-attach";
                }

                Response response = getList(entryPath, null, product);
                // If the source listing fails, nothing more is copied, and that failed response
                // becomes the result.
                if (response.getStatus() == Response.Status.OK.getStatusCode()) {
                    JSONArray list = new JSONArray(response.readEntity(String.class));
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject jsonObject = list.getJSONObject(i);
                        // A null content_hash is sent as "0", the same value sendProject uses for
                        // directories.
                        sendEntry(newEntryPath, jsonObject.getString("filename"), jsonObject.get("content_hash")  == JSONObject.NULL ? "0" : (String) jsonObject.get("content_hash"), null, jsonObject.getString("file_type"), product).run();
                        // The copy goes only one level into each attach subfolder. The attaches
                        // found there are created with their own file_type, but their contents are
                        // not listed.
                        if (jsonObject.getString("file_type").equals("directory")) {
                            Response attachesResp = getList(jsonObject.getString("path") + "/" + jsonObject.getString("filename"), null, product);
                            JSONArray attaches = new JSONArray(attachesResp.readEntity(String.class));
                            for (int j = 0; j < attaches.length(); j++) {
                                JSONObject attach = attaches.getJSONObject(j);
                                sendEntry(newEntryPath + "/" + jsonObject.getString("filename"), attach.getString("filename"), attach.get("content_hash")  == JSONObject.NULL ? "0" : (String) attach.get("content_hash"), null, attach.getString("file_type"), product).run();
                            }
                        }
                    }
                }
                // Once the entry is created, the result reflects only the attach listing. The
                // outcomes of the individual attach sendEntry runs are not reported.
                return new ServerResponse<String>(response);

            }

        };
    }


    /**
     * Retrieve file from server
     *
     * @param id - server assigned entry's id
     * @return - task that yields a stream with the entry's data
     * @throws NotLoggedInException - if the client is not logged in
     */
    public CommonTask<ServerResponse<InputStream>> retrieveEntry(final String id) throws NotLoggedInException {
        client.checkLogin();
        return new CommonTask<ServerResponse<InputStream>>("RestProjectServer", "retrieveEntry", id) {

            @Override
            protected ServerResponse<InputStream> call() throws Exception {
                // The first request returns JSON metadata that includes the storage URL. The bytes
                // come from a second GET to that URL.
                Response response = client.buildRequest(files_api_url + "/" + id).get();
                if (response.getStatus() == Response.Status.OK.getStatusCode()) {
                    JSONObject jsonObject = new JSONObject(response.readEntity(String.class));
                    // An "error" field is thrown out of call() without being wrapped, so the task
                    // fails instead of returning a response.
                    if (jsonObject.has("error")) throw new Exception(jsonObject.getString("error"));

                    String s3url = jsonObject.getString("url");

                    log.info("Retrieving " + id + " from S3 storage");
                    Response resp = client.createS3Target(s3url).request().get();

                    if (resp.getStatus() == Response.Status.OK.getStatusCode()) {

                        InputStream stream = resp.readEntity(InputStream.class);
                        if (stream != null) {
                            log.info("Retrieving " + id + " successfull " + resp.toString());
                            // The status comes from the files API response, and the value is the
                            // S3 stream, which the caller must close.
                            return new ServerResponse<InputStream>(response, stream);
                        } else {
                            log.info("Retrieving " + id + " failed " + resp.toString());
                            return new ServerResponse<InputStream>(Response.serverError().header("reason", "Can't receive file from S3 storage").build());
                        }
                    } else {
                        // A non-OK reply from storage is handed back as it is, so its status is
                        // the one the caller sees.
                        return new ServerResponse<InputStream>(resp);
                    }
                } else {
                    return new ServerResponse<InputStream>(response);
                }
            }
        };
    }

    // remove file (folder) on the server
    public CommonTask<ServerResponse> removeEntry(final String id) throws NotLoggedInException {
        // Check login before invoking client
        client.checkLogin();
        // The raw ServerResponse type comes from callRemoveEntry, which declares no type argument.
        return new CommonTask<ServerResponse>("RestProjectServer", "removeEntry", id) {
            @Override
            protected ServerResponse call() throws Exception {
                return callRemoveEntry(id);
            }
        };
    }

    public CommonTask<ServerResponse<List<JSONObject>>> loadProjectsList(final String userID, final String product) throws NotLoggedInException {
        // Ensure login before invoking client
        client.checkLogin();
        return new CommonTask<ServerResponse<List<JSONObject>>>("RestProjectServer", "loadProjectsList", userID) {
            // retrieve array of projects for requesting user
            // userID - id of the user whose project list is to be returned
            @Override
            protected ServerResponse<List<JSONObject>> call() throws Exception {
                return callLoadProjectsList(userID, product);
            }
        };
    }

    /**
     * The form is built when the task is created, not when it runs. User 42 and project "P" give a
     * directory "P" under /users/42/trajectories with content_hash "0".
     */
    public CommonTask<ServerResponse<String>> sendProject(final String userID, final String project) throws NotLoggedInException {
        // Check login before invoking client
        client.checkLogin();
        final MultivaluedStringMap map = new MultivaluedStringMap();
        map.putSingle("path", "/users/" + userID + "/trajectories");
        map.putSingle("filename", project);
        map.putSingle("file_type", "directory");
        map.putSingle("content_hash", "0");
        return new CommonTask<ServerResponse<String>>("RestProjectServer", "sendProject", userID + "." + project) {
            // Create project directory on server
            // userID - id of the user whose project is to be created
            // project - name of the project directory
            @Override
            protected ServerResponse<String> call() throws Exception {
                try {
                    Response post = client.buildRequest(files_api_url).post(Entity.form(new Form(map)));
                    return new ServerResponse<String>(post, post.readEntity(String.class));
                } catch (Exception ex) {
                    // A failed POST becomes a server error whose "reason" header holds the
                    // exception.
                    return new ServerResponse<String>(Response.serverError().header("reason", ex).build());
                }
            }
        };
    }

    public CommonTask<ServerResponse<List<JSONObject>>> getAttachesList(final String path, final String product) throws NotLoggedInException {
        // Check login before invoking client
        client.checkLogin();
        return new CommonTask<ServerResponse<List<JSONObject>>>("RestProjectServer", "getAttachesList", path) {
            @Override
            protected ServerResponse<List<JSONObject>> call() throws Exception {
                return callGetAttaches(path, product);
            }
        };
    }

    /**
     * Return the users list for a given product
     *
     * @param product - product name
     * @return users list
     * @throws NotLoggedInException - if the client is not logged in
     */
    public Properties getUsersList(final String product) throws NotLoggedInException {
        // Check login before invoking client
        client.checkLogin();
        // Runs synchronously on the calling thread, unlike the task-returning methods.
        return client.getUsers(product);
    }

    /**
     * The numeric ID from LoginContext is returned as a decimal string, which is the form the
     * "/users/" paths use.
     */
    public String getCurrentUserID() {
        return Long.toString(LoginContext.inst().getCurrentUserId());
    }


    /**
     * Returns list of files (projects) on server.
     *
     * @param product - The product (sub-folder on server) that the listed entries are associated with.
     * @return list of available projects (JSON object) from server
     */
    public ServerResponse<List<JSONObject>> callLoadProjectsList(String userID, final String product) {
        HashMap<String, String> params = new HashMap<String, String>();
        // A null userID lists "/users" itself. Otherwise the path is "/users/<userID>/<product>",
        // for example "/users/42/prod".
        params.put("path", "/users" + (userID != null ? "/" + userID + "/" + product : ""));
        params.put("product", product);
        try {
            Response response = client.buildRequest(files_api_url, params).get();
            if (response.getStatus() == Response.Status.OK.getStatusCode()) {
                JSONArray list = new JSONArray(response.readEntity(String.class));
                List<JSONObject> users = new ArrayList<JSONObject>();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject jsonObject = list.getJSONObject(i);
                    String filename = jsonObject.getString("filename");
                    // Only directories are kept. With no userID, only numeric names and the
                    // samples project name pass, so "42" stays and "tmp" is dropped. With a
                    // userID, every directory passes.
                    if (jsonObject.getString("file_type").equals("directory") && (userID != null || StringUtils.isNumeric(filename) || filename.equals(Const.SAMPLES_PROJECT_NAME))) {
                        users.add(jsonObject);
                    }
                }
                return new ServerResponse<List<JSONObject>>(response, users);
            } else {
                return new ServerResponse<List<JSONObject>>(response);
            }
        } catch (Exception ex) {
            // The exception travels as the "reason" header of a server-error response instead of
            // being thrown.
            return new ServerResponse<List<JSONObject>>(Response.serverError().header("reason", ex).build());
        }
    }

    /**
     * Retrieve an array of available entries (files)
     *
     * @return list of entry objects available
     */

    public ServerResponse<List<JSONObject>> callRetrieveEntries(String userID, String project, String product) throws NotLoggedInException {
        // Errors are not caught here. Non-OK replies are returned as they are, and exceptions
        // propagate into the calling task.
        Response response = getList("/users/" + userID + "/" + product + "/" + project, null, product);
        if (response.getStatus() == Response.Status.OK.getStatusCode()) {
            JSONArray list = new JSONArray(response.readEntity(String.class));
            List<JSONObject> res = new ArrayList<JSONObject>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject jsonObject = list.getJSONObject(i);
                // Only entries of type "file" are kept, so directories such as attach folders are
                // left out.
                if (jsonObject.getString("file_type").equals("file")) {
                    res.add(jsonObject);
                }
            }
            return new ServerResponse<List<JSONObject>>(response, res);
        } else {
            return new ServerResponse<List<JSONObject>>(response);
        }
    }

    /**
     * Get the attach folder and the attached files for a given path.
     *
     * @return list of available entries (list of JSON objects)
     * @throws NotLoggedInException - if the client is not logged in
     */
    public ServerResponse<List<JSONObject>> callGetAttaches(final String path, final String product) throws NotLoggedInException {

        // Uses two listings. The path's contents come first, then its parent filtered by the last
        // name component to find the folder's own entry. For example, "42/proj/a-attach" lists
        // /users/42/proj/a-attach and /users/42/proj filtered by "a-attach".
        Response response = getList("/users/" + path.replaceAll("\\\\", "/"), null, product);
        if (response.getStatus() == Response.Status.OK.getStatusCode()) {
            List<JSONObject> res = new ArrayList<JSONObject>();
            JSONArray attachFolder = new JSONArray(getList("/users/" + Paths.get(path).getParent().toString().replaceAll("\\\\", "/"), Paths.get(path).getFileName().toString(), product).readEntity(String.class));
            if (attachFolder.length() > 0) {
                // The folder's own entry, when it is found, is placed first, ahead of the files in
                // it.
                res.add(attachFolder.getJSONObject(0));
            }
            if (attachFolder.length() > 1) {
                log.warn("Possible incorrect attach folder structure for file " + path);
            }
            JSONArray list = new JSONArray(response.readEntity(String.class));

            for (int i = 0; i < list.length(); i++) {
                JSONObject jsonObject = list.getJSONObject(i);
                // Only plain files inside the folder are added. Subdirectories are left out.
                if (jsonObject.getString("file_type").equals("file")) {
                    res.add(jsonObject);
                }
            }
            return new ServerResponse<List<JSONObject>>(response, res);
        } else {
            return new ServerResponse<List<JSONObject>>(response);
        }
    }

    public ServerResponse callRemoveEntry(String id) {
        try {
            // The response is passed through without reading its body, so the caller judges the
            // outcome from the status.
            Response delete = client.buildRequest(files_api_url + "/" + id).delete();
            return new ServerResponse<String>(delete);
        } catch (Exception ex) {
            return new ServerResponse<String>(Response.serverError().header("reason", ex).build());
        }
    }

    public ServerResponse<String> callSendEntry(String path, String entryName, String hash, InputStream stream, String type, String product) {
        MultivaluedStringMap map = new MultivaluedStringMap();
        // remove "entry name" from the end of the "path"
        String usePath = StringUtils.removeEnd(path, File.separator + entryName);
        // Adds a slash only when one is missing and turns backslashes into slashes. For example,
        // "42/proj" becomes "/users/42/proj".
        String slash = usePath.startsWith("/") ? "" : "/";
        map.putSingle("path", "/users" + slash + usePath.replaceAll("\\\\", "/"));
        map.putSingle("filename", entryName);
        map.putSingle("file_type", type);
        map.putSingle("content_hash", hash);
        try {
            Response post = client.buildRequest(files_api_url).post(Entity.form(new Form(map)));
            JSONObject jsonObject = new JSONObject(post.readEntity(String.class));
            // The body is read before the status check. A non-2xx reply throws its reason phrase,
            // and the catch reports it as the "reason" header.
            if (!post.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL))
                throw new Exception(post.getStatusInfo().getReasonPhrase());
            if (jsonObject.has("error")) throw new Exception(jsonObject.getString("error"));

            // A null stream means only the record is created. The server's JSON is not passed back
            // in that case, only a plain OK response.
            if (stream != null) {
                String s3Url = jsonObject.getString("url");
                try {
                    Response s3response = client.createS3Target(s3Url).request("application/octet-stream").put(Entity.entity(stream, "application/octet-stream"));
                    log.info("Sent " + entryName + " with response: " + s3response);
                    // A non-200 from storage is returned as it is. The record created above is
                    // then left without the uploaded confirmation.
                    if (s3response.getStatus() != Response.Status.OK.getStatusCode()) {
                        return new ServerResponse<String>(s3response);
                    } else {
                        MultivaluedStringMap m = new MultivaluedStringMap();
                        String id = String.valueOf(jsonObject.getInt("id"));
                        m.putSingle("id", id);
                        m.putSingle("content_hash", hash);

                        // The upload is confirmed by sending the ID the server assigned and the
                        // same hash.
                        Response put1 = client.buildRequest(files_api_url + "/" + id + "/uploaded").put(Entity.form(new Form(m)));
                        JSONObject j = new JSONObject(put1.readEntity(String.class));
                        if (j.has("error")) {
                            throw new Exception(j.getString("error"));
                        }
                        // Pairs the creating POST's response with the JSON from the confirmation.
                        return new ServerResponse<String>(post, j.toString());
                    }
                } finally {
                    // This closes the stream on every exit from the inner try. closeQuietly in the
                    // catch covers failures before the inner try is reached.
                    stream.close();
                }

            } else {
                return new ServerResponse<String>(Response.ok().build());
            }
        } catch (Exception ex) {
            IOUtils.closeQuietly(stream);
            log.error("Error sending entry", ex);
            return new ServerResponse<String>(Response.serverError().header("reason", ex.getMessage()).build());
        }
    }

    /**
     * Follows the same steps as an upload in callSendEntry, except that it starts with a PUT on
     * the existing ID instead of a POST. The stream is required here, because it is always sent to
     * the returned URL.
     */
    public ServerResponse<String> callUpdateEntry(final String id, final String hash, final InputStream stream) {
        MultivaluedStringMap map = new MultivaluedStringMap();
        map.putSingle("id", id);
        map.putSingle("content_hash", hash);
        try {
            Response put = client.buildRequest(files_api_url + "/" + id).put(Entity.form(new Form(map)));
            JSONObject jsonObject = new JSONObject(put.readEntity(String.class));
            if (jsonObject.has("error")) throw new Exception(jsonObject.getString("error"));

            String s3Url = jsonObject.getString("url");

            try {
                Response s3response = client.createS3Target(s3Url).request("application/octet-stream").put(Entity.entity(stream, "application/octet-stream"));

                if (s3response.getStatus() != Response.Status.OK.getStatusCode()) {
                    return new ServerResponse<String>(s3response);
                } else {
                    MultivaluedStringMap m = new MultivaluedStringMap();
                    m.putSingle("id", id);
                    m.putSingle("content_hash", hash);

                    Response put1 = client.buildRequest(files_api_url + "/" + id + "/uploaded").put(Entity.form(new Form(m)));
                    JSONObject j = new JSONObject(put1.readEntity(String.class));
                    if (j.has("error")) {
                        throw new Exception(j.getString("error"));
                    }
                    // Unlike callSendEntry, the response paired with the JSON here is the
                    // confirmation PUT's own response.
                    return new ServerResponse<String>(put1, j.toString());
                }
            } finally {
                stream.close();
            }
        } catch (Exception ex) {
            IOUtils.closeQuietly(stream);
            // The "reason" header holds the exception itself, whereas callSendEntry puts only its
            // message there.
            return new ServerResponse<String>(Response.serverError().header("reason", ex).build());
        }
    }


}
