/*
 * A JFoenix combo box that lists reference entries loaded from an IReferenceService and shows each
 * entry by its name. Text typed into the editor is matched against the current items ignoring
 * case. Text with no match becomes a new instance from the service, placed first and followed by
 * the last loaded service list. setService fills the items through a callback, and each load also
 * retries a pending id stored by setValueById. flushReference hands the current items, including
 * ones made from typed text, back to the service.
 */
package com.oe.common.ui.components;

import com.jfoenix.controls.JFXComboBox;
import com.oe.common.model.references.CommonReference;
import com.oe.common.services.references.IReferenceService;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.input.KeyCode;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JFXReferenceComboBox<T extends CommonReference> extends JFXComboBox<T> {
    private static final Logger log = LoggerFactory.getLogger(JFXReferenceComboBox.class);

    /**
     * Null until setService runs; fromString and flushReference both use it.
     */
    private IReferenceService<T> service;
    /**
     * Id asked for by setValueById that has not yet matched an item; it stays set until a later
     * list load contains it.
     */
    private Long storedId;
    /**
     * Last list delivered by the service, without entries created from typed text; fromString
     * rebuilds the items from it.
     */
    private List<T> serviceItems = new ArrayList<>();

    public JFXReferenceComboBox() {
        init();
    }

    public JFXReferenceComboBox(IReferenceService<T> service) {
        init();
        setService(service, null);
    }

    private void init() {
        setConverter(new StringConverter<T>() {
            @Override
            public String toString(T object) {
                // A null value shows as empty text.
                return object != null ? object.getName() : "";
            }

            @Override
            public T fromString(String string) {
                try {
                    // Blank or whitespace-only text clears the value rather than creating an
                    // entry.
                    if (string.trim().isEmpty()) return null;
                    // Matching ignores case, so typing "steel" selects an existing "Steel" instead
                    // of creating a duplicate.
                    Optional<T> first = getItems().stream().filter((t) -> t.getName().equalsIgnoreCase(string)).findFirst();
                    if (first.isPresent()) return first.get();

                    T instance = service.createReferenceInstance(string);
                    // Rebuilding from serviceItems drops any entry created earlier from typed
                    // text, so at most one typed entry is ever in the list.
                    getItems().clear(); //remove items in case type string was edited, but it is selected from a popup
                    getItems().add(instance);
                    getItems().addAll(serviceItems);
                    return instance;
                } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                    // Reflection failures are logged and the converter returns null.
                    log.error("Error in ReferenceCombobox", e);
                }
                return null;
            }
        });

        setOnKeyPressed(event -> {
            // Only a non-editable box clears on Delete or Backspace; in editable mode those keys
            // edit the text.
            if (!isEditable() && (event.getCode() == KeyCode.DELETE || event.getCode() == KeyCode.BACK_SPACE)) {
                setValue(null);
            }
        });
    }

    public void flushReference() {
        service.saveList(getItems());
    }

    public void clear() {
        // The handler is removed first and not restored, so clearing does not trigger it, and
        // later changes do not either until a new handler is set.
        setOnAction(null);
        setValue(null);
    }

    public void setService(IReferenceService<T> service, T selection) {
        this.service = service;

        try {
            service.getList(res -> {
                // The selection is added when absent so that setValue below can show it.
                if (selection != null && !res.contains(selection)) {
                    res.add(selection);
                }

                getItems().clear();
                getItems().addAll(res);
                serviceItems.clear();
                serviceItems.addAll(res); //save separate list for later use in selection matching
                setValue(selection);
                // Runs after setValue, so a pending storedId takes precedence over the passed
                // selection.
                updateStoredValue();
            });
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    private void updateStoredValue() {
        if (storedId != null) {
            //search all items for storedId and select if found
            Optional<T> first = getItems().stream().filter(t -> t.getId() == storedId.longValue()).findFirst();
            if (first.isPresent()) {
                setValue(first.get());
                storedId = null;
            }
        } else {
            // With no pending id, the current value is selected again so the selection model
            // matches the reloaded items.
            getSelectionModel().select(getValue());
        }
    }

    public void setValueById(long id) {
        // E.g. setValueById(7) before the list arrives: no item matches and storedId stays 7. When
        // the getList callback delivers an item with id 7, it is selected and storedId is cleared.
        storedId = id;
        updateStoredValue();
    }

    public void updateReferenceId(T newValue) {
        List<T> items = getItems();
        for (int i = 0; i < items.size(); i++) {
            // Names are compared exactly, case included; only the first match gets the new id, and
            // with no match the items are unchanged.
            if (items.get(i).getName().equals(newValue.getName())) {
                items.get(i).setId(newValue.getId());
                break;
            }
        }
    }
}
