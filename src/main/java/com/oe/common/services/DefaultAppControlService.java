/*
 * Runs the desktop application's document lifecycle (opening, showing, closing, saving and
 * printing client documents) and app-wide actions such as exit, logout, clipboard and help links.
 * A loaded document is wrapped in a ClientDocumentController, cached and shown in the
 * WorkspaceManager, recorded in mapIdToController, pushed onto idStack and published through
 * currentDocument, whose listener refreshes the window title. idStack starts with the home id at
 * the bottom, and its top is treated as the active document; closing pops it and shows the next id
 * that still has a controller. Recently opened paths with timestamps are stored through the
 * property service under numbered keys and reloaded at construction. setWorkspaceManager and
 * setStage must be called before any method that shows documents, sets the title or reads the
 * scene.
 */
package com.oe.common.services;

import com.oe.common.Const;
import com.oe.common.bundles.Res;
import com.oe.common.framework.Concerns;
import com.oe.common.framework.DocumentManager;
import com.oe.common.framework.IClipboardable;
import com.oe.common.framework.InternalClipboard;
import com.oe.common.framework.InternalSelection;
import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.model.IClientDocument;
import com.oe.common.project.ProjectManager;
import com.oe.common.reports.GenerateReportTask;
import com.oe.common.reports.IReportService;
import com.oe.common.reports.PrintPdfTask;
import com.oe.common.reports.ReportType;
import com.oe.common.ui.ClientDocumentController;
import com.oe.common.ui.dialogs.DocumentCreateDialog;
import com.oe.common.ui.dialogs.DocumentSaveAsDialog;
import com.oe.common.ui.dialogs.FileOpenDialog;
import com.oe.common.ui.dialogs.ProjectCreateDialog;
import com.oe.common.ui.projects.ProjectCollaborationPane;
import com.oe.common.util.FileUtil;
import com.oe.common.util.Message;
import com.oe.common.util.OsUtil;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.Stage;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the document class, new document instances and editors through
 * getClientDocumentClass, createClientDocument and createClientDocumentEditor, which openFile and
 * requestNewDocument call.
 */
public abstract class DefaultAppControlService implements IAppControlService {

    private static final Logger log = LoggerFactory.getLogger(DefaultAppControlService.class);

    /**
     * Used only by showDocument, to reach the platform's host services.
     */
    private Application app;

    /**
     * Null until setStage is called; the title refresh, the clipboard actions, fireEvent and the
     * focus listener all dereference it.
     */
    private Stage stage;

    // the DocumentManager
    protected final DocumentManager docMgr;

    // the WorkspaceManager
    protected WorkspaceManager<String> wsm;

    // map of open ClientDocumentControllers
    protected final HashMap<ClientDocumentId, ClientDocumentController> mapIdToController;

    // stack of shown document ids, the top one is the active document
    protected final Stack<ClientDocumentId> idStack;
    
    /**
     * Looked up once in the constructor; holds the last opened file, the numbered recent-file
     * entries and the confirm and debug flags.
     */
    private final IPropertyService prop;

    /**
     * Empty while home is shown or after closeAll; each change notifies the
     * CurrentDocumentChangeListener added in the constructor.
     */
    protected ObjectProperty<Optional<IClientDocument>> currentDocument = new SimpleObjectProperty(Optional.empty());

    /**
     * Maps a file's absolute path to the time it was last opened; addFileToRecentList keeps it at
     * no more than Const.LAST_OPENED_FILES_LIST_SIZE entries.
     */
    private Map<String, LocalDateTime> recentFiles = new HashMap<>();

    /**
     * Title (project/file) of the last opened document.
     */
    private StringProperty lastOpenedDocumentTitle = new SimpleStringProperty("");



    /**
     * Order matters: prop must be set before loadRecentList reads from it, and the listener is
     * added before any document can be made current.
     */
    public DefaultAppControlService(Application app) {
        this.app = app;
        // An override of this hook runs before the subclass's own fields are initialized, so it
        // must not depend on them.
        this.docMgr = getDocumentManagerInstance();
        this.mapIdToController = new HashMap<>();

        this.prop = ServiceUtil.get(IPropertyService.class);
        idStack = new Stack<>();
        // Home sits at the bottom of the stack, and closeCurrentFile and getNextId never pop it.
        idStack.push(Const.DOC_ID_HOME);
        
        loadRecentList();
        addCurrentDocumentListener(new CurrentDocumentChangeListener());
        String lastFileName = prop.get("last.client.document.opened");
        // Seeds the title property from the stored path, so it has a value before any file is
        // opened in this session.
        if (lastFileName != null && ! lastFileName.isEmpty()) {
            updateLastOpenedDocumentTitle(lastFileName);
        }
    }

    // Subclasses may override this method.
    protected DocumentManager getDocumentManagerInstance() {
        // Default is the shared DocumentManager instance.
        return DocumentManager.inst();
    }

    @Override
    public StringProperty lastOpenedDocumentTitleProperty() {
        return lastOpenedDocumentTitle;
    }

    @Override
    public Optional<ClientDocumentId> getActiveDocumentId() {
        // With only home on the stack this returns the home id, not an empty Optional.
        return idStack.isEmpty() ? Optional.empty() : Optional.of(idStack.peek());
    }

    public void setWorkspaceManager(WorkspaceManager<String> workspaceManager) {
        wsm = workspaceManager;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public Stage getStage() {
        return this.stage;
    }

    public void initFocusOwnerListener(){
        // Must be called after setStage, once the stage has a scene; the listener keeps
        // InternalSelection in step with keyboard focus.
        stage.getScene().focusOwnerProperty().addListener(new MyFocusOwnerListener());
    }

    @Override
    public void shutdown() {
        // saveAll's result is not checked, so shutdown continues even if some documents failed to
        // save; the finally block makes stopApp run even when saving, property storage or report
        // cleanup throws.
        try {
            log.info("shutdown() called.");
            saveAll();
            prop.save();
            
            // The report service is optional here; cleanup runs only if one is registered.
            IReportService reportService = ServiceUtil.get(IReportService.class);
            if (reportService != null) {
                reportService.cleanup();
            }
        } finally {
            
            TaskUtil.stopApp();
        }
    }

    @Override
    public void requestExit() {
        log.info("requestExit() called.");
        // Unless the confirm flag is true, the app shuts down without asking; otherwise a declined
        // confirmation leaves it running.
        if (!prop.isTrue("appcontrol.confirm.exit")) {
            shutdown();
        } else {
            String title = Res.get("message.title.confirm");
            String msg = Res.get("appcontrol.confirm.exit");
            if (Message.confirm(title, msg)) {
                shutdown();
            }
        }
    }

    @Override
    public Concerns validateAll() {
        // The base version reports no concerns; subclasses may override it to validate their
        // documents.
        return new Concerns();
    }

    @Override
    public void requestFileOpen(String product) {
        FileOpenDialog dialog = new FileOpenDialog(product);
        Optional<File> file = dialog.select();
        // A cancelled dialog yields an empty Optional and nothing is opened.
        if (!file.isPresent()) {
            return;
        }
        if (file.get() instanceof File) {
            openFile(file.get());
        }
    }
    
    @Override
    public void openLastFileOpened() {
        // Load failures are reported inside openFile, so only a missing stored path raises an
        // error message here.
        String filename = prop.get("last.client.document.opened");
        if (filename != null && !filename.equals("")) {            
            File file = new File(filename);
            
            openFile(file);
        } else {
            Message.error("appcontrol.no.last.file");
        }
    }

    @Override
    public boolean isLastFileOpened() {
        // True only when a non-empty path is stored and that file still exists on disk.
        String filename = prop.get("last.client.document.opened");
        if (filename != null && !filename.equals("")) {            
            File file = new File(filename);
            return file.exists();
        }
        return false;
    }
    
    @Override
    public Stream<Map.Entry<String, LocalDateTime>> lastFilesOpened(boolean latestFirst){
        // Negating the comparison sorts newest first; for entries opened at 10:00 and 11:00 the
        // 11:00 entry comes first, while the other branch yields 10:00 first.
        if (latestFirst) {
            return recentFiles.entrySet().stream()
                    .sorted( (d1, d2) -> -d1.getValue().compareTo(d2.getValue()));
        }
        
        return recentFiles.entrySet().stream()
                .sorted( (d1, d2) -> d1.getValue().compareTo(d2.getValue()));
    }
    

    @Override
    public void openFile(String fileName) {
        // A path that does not exist is ignored without any message.
        File file = new File(fileName);
        if (file.exists()) {
            openFile(file);
        }
    }

    protected void addFileToRecentList(String filename) {
        // Reopening a listed file only refreshes its timestamp, so the size grows only for new
        // paths.
        recentFiles.put(filename, LocalDateTime.now());
        // When a new path pushes the map one past the limit, the ascending sort puts the oldest
        // entry first and that single entry is removed.
        if (recentFiles.size() > Const.LAST_OPENED_FILES_LIST_SIZE) {
            Stream<Map.Entry<String, LocalDateTime>> sorted = lastFilesOpened(false);
            
            Optional<Map.Entry<String, LocalDateTime>> last = sorted.findFirst();
            
            last.ifPresent( (Map.Entry<String, LocalDateTime> entry) -> {
                recentFiles.remove(entry.getKey());
            });
        }
        saveRecentList();
    }
    
    public void saveRecentList() {
        // A one-element array serves as a counter the lambda can increment; entries get keys
        // numbered 0 to size-1 in the map's iteration order.
        final int[] i = {0};
        recentFiles.entrySet().stream()
                .forEach( entry -> {
                    // Each value is stored as path, a percent sign, then the ISO timestamp.
                    prop.put("last.client.document.opened.list" + i[0]++, entry.getKey()+"%"+entry.getValue().format(DateTimeFormatter.ISO_DATE_TIME));
                });
        
        prop.save();
    }
    
    /**
     * Reads keys 0 up to the size limit and keeps entries that are present and split into exactly
     * two parts; a path that itself contains a percent sign splits into more parts and is skipped.
     */
    private void loadRecentList(){
        for (int i=0; i< Const.LAST_OPENED_FILES_LIST_SIZE; i++) {
            String s = prop.get("last.client.document.opened.list"+i);
            if (s != null) {
                String[] split = s.split("%");
                if (split.length==2) {
                    try {
                        // A timestamp that does not parse drops only that entry; the others still
                        // load.
                        recentFiles.put(split[0], LocalDateTime.parse(split[1], DateTimeFormatter.ISO_LOCAL_DATE_TIME));
                    } catch (Exception e) {
                        // If the date-time format is not correct, an exception will be raised and the current element will be omitted
                    }
                }
            }
        }    
    }
    
    public Map<String, LocalDateTime> getRecentFiles() {
        // Returns the live map, so changes made by callers affect the list that is saved.
        return recentFiles;
    }

    @Override
    public void closeCurrentFile() {
        // special treatment of empty stack and home document
        if (idStack.isEmpty() || idStack.peek().equals(Const.DOC_ID_HOME)) {
            return;
        }

        ClientDocumentId id = idStack.pop();  // the ID we're about to close
        // show pushes an id each time it is displayed, so duplicates deeper in the stack are
        // removed too and cannot resurface as the next document.
        idStack.removeIf(id::equals);
        try {
        // A failed close is reported, but the UI cleanup below still runs.
        docMgr.close(id);
        } catch (Exception ex) { 
            Message.internalError("appcontrol.cannot.close.current");
        }

        // Every entry of the closed id is off the stack, so the next visible document (or home) is
        // shown and made current before the closed one's workspace node is freed and its
        // controller is destroyed.
        ClientDocumentId nextId = getNextId();
        wsm.show(nextId.getValue());
        currentDocument.set(docMgr.get(nextId));

        // Freed only after the next document is visible, so the workspace is never left showing
        // the freed node.
        wsm.free(id.getValue());

        ClientDocumentController controller = mapIdToController.get(id);
        // The controller gets its destroy hook before it is removed from the map.
        controller.onBeforeDestroy();
        mapIdToController.remove(id);
        // Clipboard content may refer to the closed document, so it is cleared.
        InternalClipboard.inst().clear();

        // Requests a collection so the closed document's memory can be reclaimed sooner.
        Runtime.getRuntime().gc();

        log.info("Closed " + id.getValue());
    }


    @Override
    public void closeAll(boolean logoutOnly) throws Exception {
        List<IClientDocument> docs = docMgr.list();
        // With no documents open there is nothing to confirm or close.
        if (docs.size() == 0) {
            return;
        }
        // Builds the message key from the mode and the count; for a logout with two open documents
        // it is "appcontrol.logout.opendocs", and for exit with one it is
        // "appcontrol.exit.opendoc".
        String key = "appcontrol." + (logoutOnly ? "logout." : "exit.") + (docMgr.list().size() > 1 ? "opendocs" : "opendoc");
        // The confirmation text lists each open document's file name, one per line.
        if (Message.confirm(Res.get("message.title.confirm"), "", String.format(Res.get(key), 
                docs.stream()
                    .map( (IClientDocument doc) ->  Paths.get(doc.getClientDocumentId().getValue()).getFileName().toString())
                    .collect(Collectors.joining("\n")) ) ) ) {
        // Documents are closed only when the user confirms; otherwise they all stay open. Their
        // stack entries, workspace nodes and controllers go with them, and home is shown.
        docMgr.closeAll();
        // Every id except home is dropped, so the stack again holds home alone.
        idStack.removeIf(id -> !id.equals(Const.DOC_ID_HOME));
        wsm.show(Const.DOC_ID_HOME.getValue());
        currentDocument.set(Optional.empty());
        // Iterates over a copy of the key set because entries are removed from the map inside the
        // loop.
        for (ClientDocumentId id : new ArrayList<>(mapIdToController.keySet())) {
            wsm.free(id.getValue());
            mapIdToController.remove(id).onBeforeDestroy();
        }
        }
    }

    @Override
    public void show(ClientDocumentId id) {
        // The id is pushed every time it is shown; closeCurrentFile drops all entries of the
        // closed id.
        idStack.push(id);
        // The workspace switches first, then currentDocument is updated, which refreshes the
        // title.
        wsm.show(id.getValue());
        currentDocument.set(docMgr.get(id));

        log.info("Showed " + id.getValue());
    }

    @Override
    public void requestNewDocument() {
        DocumentCreateDialog d = new DocumentCreateDialog();
        Optional<ButtonType> result = d.showAndWait();
        // Closing the dialog without a choice gives an empty result and is treated like Cancel.
        if (!result.isPresent() || result.get() == ButtonType.CANCEL) {
            return;
        }
        
        // The project manager derives the target file from the chosen project and file names.
        File file = ProjectManager.inst().calcFile(d.getProjectName(), d.getFileName());
        
        try {
            // If creation fails the error is shown and nothing is opened; on success the new file
            // is loaded like any other.
            docMgr.createNew(file, createClientDocument());
            log.info("Created " + file.getAbsolutePath());
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            Message.internalError("appcontrol.cannot.create.new.document");
            return;
        }
        openFile(file);
    }
    
    @Override
    public void createNewFromTemplate() {
        // Only shows an informational message.
        Message.info("Info", "Feature not available, yet.");
    }

    @Override
    public void requestNewProject() {
        ProjectCreateDialog d = new ProjectCreateDialog();
        Optional<String> result = d.showAndWait();
        // An empty project name is ignored like a cancel.
        if (!result.isPresent() || result.get().isEmpty()) {
            return;
        }

        try {
            // Creation errors are logged and shown; the method returns normally in either case.
            ProjectManager.inst().create(result.get());
        } catch (IOException iox) {
            log.error(iox.getMessage());
            Message.error(iox.getMessage());
        }
    }

    @Override
    public void addCurrentDocumentListener(ChangeListener listener) {
        currentDocument.addListener(listener);
    }

    @Override
    public void removeCurrentDocumentListener(ChangeListener listener) {
        currentDocument.removeListener(listener);
    }

    @Override
    public void openProjectManager(String selectProject, String product) {
        // Every document is saved first; if any save or extra save fails, the dialog is not
        // opened.
        if(!saveAll()) {
            return;
        }
        
        Dialog dialog = new Dialog();
        // The dialog pane gets the application stylesheet so the pane matches the rest of the UI.
        dialog.getDialogPane().getStylesheets().add("style.css");

        ProjectCollaborationPane content = new ProjectCollaborationPane(false, product);
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.OK);
        dialog.setResizable(true);

        // A null project name opens the pane without a preselected project.
        if (selectProject != null) {
            content.selectProject(selectProject);
        }

        dialog.showAndWait();
    }

    @Override
    public void showScreen(String key) {
        // Switches the workspace screen only; idStack and currentDocument are left unchanged.
        wsm.show(key);
    }

    @Override
    public void save() {
        // With nothing current (for example only home shown) the call only logs.
        if (!currentDocument.get().isPresent()) {
            log.error("Attempted to save when there is no current document.");
            return;
        }
        Concerns concerns = new Concerns();
        // Verification problems are logged, and shown only when the debug flag is on; they do not
        // stop the save.
        currentDocument.get().get().verify(concerns);
        if (concerns.notEmpty()) {
            String msg = formatConcerns(currentDocument.get().get(), concerns);
            log.error(msg);

            // for debugging, show error popup
            IPropertyService prop = ServiceUtil.get(IPropertyService.class);
            if (prop.isTrue("debug.show.extra.popups")) {
                String title = Res.get("message.title.internal.error");
                Message.error(title, msg);
            }
        }

        try {
            // A document outside the projects folder is never written in place; the user is told
            // why and sent to Save As.
            if (!isOwnDocument(currentDocument.get().get())) {
                Message.info("", Res.get("appcontrol.save.not.own"));
                requestSaveAs();
                return;
            }
            // The document manager writes the document under its own id, which is its file path.
            docMgr.write(currentDocument.get().get().getClientDocumentId());
            log.info("Saved " + currentDocument.get().get().getClientDocumentId().getValue());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            String title = Res.get("message.title.internal.error");
            String msg = String.format(Res.get("appcontrol.save.failed.because"), e.getMessage());
            Message.error(title, msg);
        }
    }

    protected boolean isOwnDocument(IClientDocument document) {
        // The document id is read as a file path.
        Path docPath = Paths.get(document.getClientDocumentId().getValue());
        Path projectsDir = ProjectManager.inst().getProjectsDir().toPath();

        // A document counts as the user's own when it sits directly in a project folder under the
        // projects dir, e.g. projects/projA/doc.ext.
        return docPath.getParent().getParent().equals(projectsDir);
    }

    @Override
    public boolean saveAll() {
        // Works in two passes over the same list: the first verifies and only logs problems, the
        // second writes each file and collects failures.
        StringBuilder bigMessage = new StringBuilder();
        List<IClientDocument> datas = docMgr.list();
        for (IClientDocument d : datas) {
            // Documents outside the projects folder are skipped in both passes.
            if (!isOwnDocument(d)) {
                continue;
            }
            Concerns verificationConcerns = new Concerns();
            d.verify(verificationConcerns);
            if (verificationConcerns.notEmpty()) {
                String msg = formatConcerns(d, verificationConcerns);
                log.error(msg);
                bigMessage.append(msg);
                bigMessage.append('\n');
            }
        }
        // for debugging, show error popup
        IPropertyService prop = ServiceUtil.get(IPropertyService.class);
        // The combined verification report is shown only when the debug flag is on and at least
        // one document had concerns.
        if (prop.isTrue("debug.show.extra.popups") && bigMessage.length() > 0) {
            String title = Res.get("message.title.internal.error");
            Message.error(title, bigMessage.toString());
        }

        Concerns concerns = new Concerns();
        for (IClientDocument data : datas) {
            try {
                if (!isOwnDocument(data)) {
                    continue;
                }
                docMgr.write(data.getClientDocumentId());
                log.info("Save All " + data.getClientDocumentId().getValue());
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                // A failed write is recorded with the document's name and the error, and the
                // remaining documents are still written.
                String msg = String.format(Res.get("appcontrol.cannot.save.because"),
                        data.documentGetName(), ex.getMessage());
                concerns.add(msg);
            }
        }

        // Subclasses add their own failures to the same concerns, so those also make the result
        // false.
        saveExtras(concerns);

        // Any concern from writing or from saveExtras shows one combined error and returns false.
        if (concerns.notEmpty()) {
            String title = Res.get("message.title.internal.error");
            String msg = concerns.format();
            Message.error(title, msg);
            return false;
        }

        return true;
    }


    /**
     * Override this method to save additional data along with the documents.
     * @param concerns collects the errors that occur while saving
     */
    @Override
    public void saveExtras(Concerns concerns) {
        // default implementation is empty
    }

    @Override
    public synchronized void requestSaveAs() {
        // The dialog receives the active id so it can offer the current document as the source.
        DocumentSaveAsDialog d = new DocumentSaveAsDialog(getActiveDocumentId());
        Optional<ButtonType> result = d.showAndWait();

        // Anything but OK, including closing the dialog, cancels the save-as.
        if (!result.isPresent() || result.get() != ButtonType.OK) {
            return;
        }

        try {

            // Copies the active document to the destination id chosen in the dialog.
            docMgr.saveAs(getActiveDocumentId().get(), d.getDestId());

            // Opening the copy pushes its id, so the later getActiveDocumentId calls read the
            // destination id.
            openDocument(d.getDestId());

            // With stack [home, A] the steps give: open D gives [home, A, D]; reload gives [home,
            // A, D, D]; pop gives [home, A, D]; show(D) gives [home, A, D, D]; the final pop
            // leaves [home, A, D].
            docMgr.remove(getActiveDocumentId().get());
            reload(getActiveDocumentId().get());

            idStack.pop();

            show(d.getDestId());

            idStack.pop();
            log.info("Saved As: " + d.getDestId().getValue());
        } catch(Exception iox) {
            log.info(iox.getMessage());
            // Any failure in the sequence is shown with its message, and the steps already done
            // are not reverted.
            Message.error(Res.get("message.title.internal.error"), iox.getMessage());
        }
    }

    @Override
    public void showDocument(String docPath) {
        HostServices hostServices = app.getHostServices();
        // Opens the path or address with the platform's default handler.
        hostServices.showDocument(docPath);
    }

    /**
     * Returns null when there are no concerns, so callers use it only after checking notEmpty.
     */
    private String formatConcerns(IClientDocument data, Concerns concerns) {
        if (concerns.isEmpty()) {
            return null;
        }

        File file = new File(data.getClientDocumentId().getValue());
        // Shows the file with its parent folder, e.g. projA/doc.ext for a document in
        // projects/projA.
        String filename = file.getParentFile().getName() + "/" + file.getName();
        String header = String.format(Res.get("appcontrol.save.failed.consistency"), filename);
        return concerns.format(header);
    }

    private void openFile(File file) {
        IClientDocument data;
        try {
            // Only IOException is caught here; a load error is shown and no controller, stack
            // entry or recent-file entry is created.
            data = docMgr.load(file, getClientDocumentClass());
        } catch (IOException iox) {
            Message.error(Res.get("message.title.error"), iox.getMessage());
            return;
        }

        // turn ClientDocument into a ClientDocumentController
        ClientDocumentController controller = new ClientDocumentController(data, createClientDocumentEditor(data));
        // The create hook runs before the controller is registered or shown.
        controller.onAfterCreate();

        // add ClientDocumentController to basket
        mapIdToController.put(data.getClientDocumentId(), controller);

        // cache ClientDocumentController
        wsm.cache(controller.getWorkspaceKey(), controller.getTopNode());
        // Caching comes before showing, so the workspace already holds the node under that key.
        wsm.show(controller.getWorkspaceKey());

        // Records the file for openLastFileOpened and for the title at the next start.
        prop.put("last.client.document.opened", file.getAbsolutePath());
        updateLastOpenedDocumentTitle(file.getPath());
        // Also saves the whole recent list through the property service.
        addFileToRecentList(file.getAbsolutePath());

        // now this file is visible
        idStack.push(controller.getId());
        // Setting the current document triggers the title refresh.
        currentDocument.set(Optional.of(data));

        log.info("Opened " +currentDocument.get().get().getClientDocumentId().getValue());
    }

    private void updateLastOpenedDocumentTitle(String path) {
        // Separators are converted to the local system form before the project and file names are
        // extracted.
        String systempath = FilenameUtils.separatorsToSystem(path);
        String projectName = FileUtil.extractParentDirectoryName(systempath);
        String fileName = FileUtil.extractDocumentName(systempath);
        lastOpenedDocumentTitle.set(projectName + "/" + fileName);
    }
    
    private void openDocument(ClientDocumentId id) {
        // The id value is used directly as the file path.
        File file = new File(id.getValue());

        openFile(file);
    }

    @Override
    public void reload(ClientDocumentId id) {
        // The cached copy is dropped first, so the document is read again from disk and gets a new
        // controller and a new stack entry.
        docMgr.remove(id);
        openDocument(id);
    }

    @Override
    public void showDocumentation() {
        // Falls back to a built-in address when the help.url property is unset.
        OsUtil.openBrowser(ServiceUtil.get(IPropertyService.class).getOrDefault("help.url", "https://www.vendor.example/"));
    }

    @Override
    public void showPrint() {
        // setup property to track page results as they occur
        IntegerProperty pageResults = new SimpleIntegerProperty(0);

        // list to hold file results resulting from generating reports
        List<File> fileResults = new ArrayList<>();

        List<ImageView> imageResults = new ArrayList<>();

        // At most 40 preview pages unless the property overrides it.
        int maxPages = prop.getOrDefault("max.report.preview.pages", 40);

        // build the task to generate the files and hold on to it
        GenerateReportTask task = new GenerateReportTask(pageResults, fileResults, imageResults, ReportType.COMPREHENSIVE, getActiveDocumentId().get(), maxPages);
        task.setOnSucceeded((event) -> {
            // fileResults is filled by the task, so it is read only in the success handler.
            if (task.getValue()) {
                // success, so print the second file
                print(fileResults.get(1));
            } else {
                // failure, so tell the user
                String msg = String.format(Res.get("reporttab.generate.failed"), task.getErrorMessage());
                Message.error(Res.get("message.title.error"), msg);
            }
        });

        // get the task running
        TaskUtil.start(task);
    }

    // prints the given PDF file on a background task
    private void print(File pdfFile) {
        // Printing runs as its own background task after generation has finished.
        PrintPdfTask task = new PrintPdfTask(pdfFile);

        // get the task running
        TaskUtil.start(task);
    }


    /**
     * Called when the top of stack has been closed.
     * @return id which is now visible, or DOC_ID_HOME
     */
    protected ClientDocumentId getNextId() {
        // If the stack is empty or home is on top, there is nothing else to show.
        if (idStack.isEmpty() || idStack.peek().equals(Const.DOC_ID_HOME)) {
            return Const.DOC_ID_HOME;
        }

        // Ids without a controller are dropped from the top; the first open document stays on
        // the stack.
        while (!idStack.isEmpty() && !idStack.peek().equals(Const.DOC_ID_HOME)
                && !mapIdToController.keySet().contains(idStack.peek())) {
            // For example, with [home, A, X] where X has no controller, X is popped and A is
            // returned.
            idStack.pop();
        }

        return idStack.isEmpty() ? Const.DOC_ID_HOME : idStack.peek();
    }


    /**
     * Sets the app title to include the current document name, or a simple app
     * name if no ClientDocument is loaded.
     */
    protected void refreshAppTitle() {
        // Called from the current-document listener, so the stage must be set before any document
        // becomes current.
        if (currentDocument.get().isPresent()) {
            String title = String.format(Res.get("appcontrol.title"),
                                            currentDocument.get().get().documentGetName());
            stage.setTitle(title);
        } else {
            stage.setTitle(Res.get("appcontrol.title.plain"));
        }
    }


    @Override
    public void cut() {
        // Copies the focused text control's whole text, not only the selection, and then clears
        // the field; other kinds of focused node are ignored.
        Clipboard clipboard = Clipboard.getSystemClipboard();
        Node focused = stage.getScene().focusOwnerProperty().get();
        if (focused instanceof TextInputControl) {
            ClipboardContent clipboardContent = new ClipboardContent();
            TextInputControl textField = (TextInputControl) focused;
            clipboardContent.putString(textField.getText());
            clipboard.setContent(clipboardContent);
            textField.setText(null);
        }
    }

    @Override
    public void copy() {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        // Like cut, this copies the full text of the focused control, whatever part of it is
        // selected.
        Node focused = stage.getScene().focusOwnerProperty().get();
        if (focused instanceof TextInputControl) {
            ClipboardContent clipboardContent = new ClipboardContent();
            TextInputControl textField = (TextInputControl) focused;
            clipboardContent.putString(textField.getText());
            clipboard.setContent(clipboardContent);
        }
    }

    @Override
    public void paste() {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        Node focused = stage.getScene().focusOwnerProperty().get();
        if (focused instanceof TextInputControl) {
            TextInputControl textField = (TextInputControl) focused;
            // Replaces the field's whole text, and only when the system clipboard holds a string.
            if (clipboard.hasString()) {
                textField.setText(clipboard.getString());
            }
        }
    }

    @Override
    public void fireEvent(String id) {
        Scene scene = stage.getScene();
        // The id is used as a scene lookup selector, and the node found must be a ToggleButton;
        // fire() toggles it and runs its action.
        ToggleButton button = (ToggleButton) scene.lookup(id);
        button.fire();
    }

    @Override
    public void showOnlineCourse() {
        // Each help link below opens the configured address in the browser, or a built-in default
        // when its property is unset.
        OsUtil.openBrowser(ServiceUtil.get(IPropertyService.class).getOrDefault("onlineCourse.url", "https://www.vendor.example/online-training/"));
    }

    @Override
    public void showAcademy() {
        OsUtil.openBrowser(ServiceUtil.get(IPropertyService.class).getOrDefault("academy.url", "https://www.vendor.example/online-training/"));
    }

    @Override
    public void showVideos() {
        OsUtil.openBrowser(ServiceUtil.get(IPropertyService.class).getOrDefault("videos.url", "https://www.vendor.example/just-culture-resources/"));
    }

    @Override
    public void showContact() {
        OsUtil.openBrowser(ServiceUtil.get(IPropertyService.class).getOrDefault("contact.url", "https://www.vendor.example/contact/advisors/"));
    }

    @Override
    public void showUpdates() {
        OsUtil.openBrowser(ServiceUtil.get(IPropertyService.class).getOrDefault("show.update.url", "https://www.vendor.example/"));
    }

    @Override
    public void showHelp() {
        OsUtil.openBrowser(ServiceUtil.get(IPropertyService.class).getOrDefault("help.url", "https://www.vendor.example/contact"));
    }

    @Override
    public void setBusy(boolean busy) {
        // no-op by default
    }

    @Override
    public void setBusy(boolean busy, String text) {
        // no-op by default
    }

    @Override
    public void requestLogout() {
        try {
            // closeAll closes documents only if the user confirms, so logout happens only when no
            // documents remain open afterwards.
            closeAll(true);
            if (docMgr.list().isEmpty()) {
                logout();
            }
        } catch (Exception e) {
            log.error("Error on logout: " + e.getMessage(), e);
            // Any error from closing or logging out is logged and shown to the user.
            Message.exception("", e);
        }
    }

    @Override
    public void logout() {
        // Delegates the logout to the shared REST client.
        RestClient.getInstance().logout();
    }

    /**
     * Listener is responsible for keeping the InternalSelection object up to date
     * with the node that currently has the focus.
     */
    private class MyFocusOwnerListener implements ChangeListener<Node> {

        public MyFocusOwnerListener() {
        }

        @Override
        public void changed(ObservableValue<? extends Node> observable, Node oldValue, Node newValue) {

            // Focus on nothing, or on a node that cannot supply a value, clears the internal
            // selection.
            if (newValue == null) {
                InternalSelection.inst().clear();
            } else if (newValue instanceof IClipboardable) {
                IClipboardable clipboardable = (IClipboardable) newValue;
                // Stores the value the focused node would provide for a cut, so internal cut and
                // paste work on that node.
                InternalSelection.inst().set(clipboardable.getValueForCut());
            } else {
                InternalSelection.inst().clear();
            }
        }
    }

    private class CurrentDocumentChangeListener implements ChangeListener<Optional<IClientDocument>> {

        @Override
        public void changed(ObservableValue<? extends Optional<IClientDocument>> observable,
                            Optional<IClientDocument> oldValue, Optional<IClientDocument> newValue) {
            // Any change of the current document, including to empty, updates the window title.
            refreshAppTitle();
        }
    }

}
