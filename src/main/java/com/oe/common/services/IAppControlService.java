/*
 * Declares the application-wide control operations a client program offers: opening, creating,
 * saving, reloading and closing documents, tracking recently opened files, showing screens and
 * help pages, clipboard actions, a busy indicator, and exit and logout requests.
 */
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

public interface IAppControlService {

    Optional<ClientDocumentId> getActiveDocumentId();

    void shutdown();

    void requestExit();

    Concerns validateAll();

    void requestFileOpen(String product);

    void openLastFileOpened();

    boolean isLastFileOpened();

    /**
     * Returns the recent-file history as entries pairing a string with a timestamp; latestFirst
     * selects whether the newest timestamp comes first.
     */
    Stream<Map.Entry<String, LocalDateTime>> lastFilesOpened(boolean latestFirst);

    void openFile(String path);

    void closeCurrentFile();

    /**
     * Declares a checked Exception, so every caller must catch or propagate it; logoutOnly is
     * passed through to the implementation.
     */
    void closeAll(boolean logoutOnly) throws Exception;

    void show(ClientDocumentId id);

    void requestNewDocument();

    void createNewFromTemplate();

    void requestNewProject();

    void save();

    boolean saveAll();

    void saveExtras(Concerns concerns);

    void requestSaveAs();

    /**
     * Uses the raw ChangeListener type, so listeners get no compile-time check on the value type.
     */
    void addCurrentDocumentListener(ChangeListener listener);

    void removeCurrentDocumentListener(ChangeListener listener);

    void openProjectManager(String selectProject, String product);

    void showScreen(String key);

    void showDocument(String docPath);

    void reload(ClientDocumentId id);

    void showDocumentation();

    void showAbout();

    void showPrint();

    StringProperty lastOpenedDocumentTitleProperty();

    IClientDocument createClientDocument();

    Class getClientDocumentClass();

    IClientDocumentEditor createClientDocumentEditor(IClientDocument document);

    void copy();

    void cut();

    void paste();

    void fireEvent(String id);

    void showOnlineCourse();

    void showAcademy();

    void showVideos();

    void showContact();

    void showUpdates();

    void showHelp();

    void setBusy(boolean busy);

    /**
     * The overload adds a text argument to go with the busy flag.
     */
    void setBusy(boolean busy, String text);
    
    void requestLogout();
    
    void logout();
}
