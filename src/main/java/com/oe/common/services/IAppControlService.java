package com.oe.common.services;

import com.oe.common.framework.Concerns;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.model.IClientDocument;
import com.oe.common.ui.IClientDocumentEditor;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;

/**
 * Single entry point for document lifecycle, navigation and UI actions; implementations decide the
 * threading and dialog behaviour.
 */
public interface IAppControlService {

    /**
     * Empty when no document is active.
     */
    Optional<ClientDocumentId> getActiveDocumentId();

    void shutdown();

    void requestExit();

    Concerns validateAll();

    void requestFileOpen(String path);

    void openLastFileOpened();

    boolean isLastFileOpened();

    Stream<Map.Entry<String, LocalDateTime>> lastFilesOpened(boolean clear);

    void openFile(String path);

    void closeCurrentFile();

    /**
     * The only operation here declaring a checked exception, so every caller must handle or
     * propagate it.
     */
    void closeAll(boolean shutdown) throws Exception;

    void show(ClientDocumentId id);

    void requestNewDocument();

    void createNewFromTemplate();

    void requestNewProject();

    void save();

    boolean saveAll();

    void saveExtras(Concerns concerns);

    void requestSaveAs();

    /**
     * The listener is raw-typed, so observed values arrive untyped and must be cast by the
     * listener.
     */
    void addCurrentDocumentListener(ChangeListener listener);

    void removeCurrentDocumentListener(ChangeListener listener);

    void openProjectManager(String baseDir, String projectName);

    void showScreen(String key);

    void showDocument(String linkType);

    void reload(ClientDocumentId id);

    void showDocumentation();

    void showAbout();

    void showPrint();

    StringProperty lastOpenedDocumentTitleProperty();

    IClientDocument createClientDocument();

    /**
     * Raw Class return; callers cast instances themselves.
     */
    Class getClientDocumentClass();

    IClientDocumentEditor createClientDocumentEditor(IClientDocument document);

    void copy();

    void cut();

    void paste();

    void fireEvent(String content);

    void showOnlineCourse();

    void showAcademy();

    void showVideos();

    void showContact();

    void showUpdates();

    void showHelp();

    void setBusy(boolean showMonitor);

    /**
     * The overload taking a string pairs the busy flag with an accompanying text.
     */
    void setBusy(boolean busy, String string);
    
    void requestLogout();
    
    void logout();
}
