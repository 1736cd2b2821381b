/*
 * Keeps settings in two property-file layers: a user layer that is written back and a project
 * layer read as defaults. Reads go to the user layer first and fall back to the project layer, and
 * the typed getters fall back to the caller's default. A separate Java Preferences node under the
 * user root holds values stored through savePrefs and loadPrefs.
 */
package com.oe.common.services;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyService implements IPropertyService {
    private static final Logger log = LoggerFactory.getLogger(PropertyService.class);
    /**
     * Node path under Preferences.userRoot() shared by savePrefs, loadPrefs and
     * clearLoginDataPrefs.
     */
    private final String defaultPrefsName = "/.outcomeengenuity/jca";
    private Configuration clientProps;
    private Configuration appProps;
    private FileBasedConfigurationBuilder<FileBasedConfiguration> clientBuilder;
    private FileBasedConfigurationBuilder<FileBasedConfiguration> appBuilder;

    public PropertyService(String userFile, String projectFile) {

        Parameters params = new Parameters();

        // allowFailOnInit: a missing user file gives an empty user layer, written on the first put
        clientBuilder = new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class, null, true)
                .configure(params.properties()
                        .setFileName(userFile)
                        .setThrowExceptionOnMissing(false));

        // With auto-save, each change to the user layer, including the clearing done in get, is
        // written to the user file; save() forces a write.
        clientBuilder.setAutoSave(true);

        // A missing project file likewise gives an empty default layer
        appBuilder = new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class, null, true)
                .configure(params.properties()
                        .setFileName(projectFile));

        // Must run before any get or put, since both configuration fields are only assigned here.
        this.quietLoad();
    }

    @Override
    public void save() {
        try {
            clientBuilder.save();
        } catch (ConfigurationException e) {
            log.error(e.getMessage(), e);
        }
    }

    private void quietLoad() {
        try {

            clientProps = clientBuilder.getConfiguration();
            appProps = appBuilder.getConfiguration();

        } catch (ConfigurationException e) {
            // The error is logged and not rethrown, so a field whose load failed stays unassigned.
            log.error(e.getMessage(), e);
        }

    }

    @Override
    public void put(String key, String value) {
        clientProps.setProperty(key, value);
    }

    @Override
    public String get(String key) {
        // The user value wins: with user theme=dark and project theme=light, get returns dark;
        // when neither layer has the key the result is null.
        Object prop = clientProps.containsKey(key) ? clientProps.getProperty(key) : appProps.getProperty(key);
        // A client value equal to the application default is redundant and gets dropped
        if (clientProps.containsKey(key) && appProps.containsKey(key) && clientProps.getProperty(key).equals(appProps.getProperty(key))) {
            // Because of this, a read can change the user file: user theme=light over project
            // theme=light returns light and removes the user entry.
            clientProps.clearProperty(key);
        }

        return (String) prop;
    }

    @Override
    public boolean isTrue(String key) {
        // Boolean.parseBoolean is true only for "true" in any letter case, so a missing key or any
        // other text gives false.
        return Boolean.parseBoolean(get(key));
    }

    @Override
    public String getOrDefault(String key, String def) {
        // get runs twice, and each call can prune the user layer.
        return get(key) == null ? def : get(key);
    }

    @Override
    public int getOrDefault(String key, int def) {
        int value;
        try {
            // Integer.parseInt throws NumberFormatException for a missing key or text such as
            // "12a", which yields def; "42" yields 42.
            value = Integer.parseInt(get(key));
        } catch (Exception ex) {
            value = def;
        }
        return value;
    }

    @Override
    public double getOrDefault(String key, double def) {

        double value;
        try {
            // Double.parseDouble throws NullPointerException on a missing key, which the broad
            // catch also turns into def.
            value = Double.parseDouble(get(key));
        } catch (Exception ex) {
            value = def;
        }
        return value;
    }

    @Override
    public void savePrefs(String key, String data) {

        Preferences root = Preferences.userRoot();
        // node creates the path if it is absent; flush then writes the change to the backing
        // store, and a failure is only logged.
        root.node(defaultPrefsName).put(key, data);
        try {
            root.flush();
        } catch (BackingStoreException e) {
            log.error("Error saving references", e);
        }
    }

    @Override
    public String loadPrefs(String key) {
        Preferences root = Preferences.userRoot();
        // Returns an empty string, not null, when the key is absent.
        return root.node(defaultPrefsName).get(key, "");
    }

    @Override
    public void clearLoginDataPrefs() {

        Preferences root = Preferences.userRoot();
        // Removes these four keys from the shared node; an absent key is ignored.
        root.node(defaultPrefsName).remove("loginData");
        root.node(defaultPrefsName).remove("n");
        root.node(defaultPrefsName).remove("f");
        root.node(defaultPrefsName).remove("certification");
    }

}
