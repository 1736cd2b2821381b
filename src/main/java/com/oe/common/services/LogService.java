/*
 * Loads log4j.properties from the classpath with Apache Commons Configuration and reads the file
 * appender's path from it. getLogFile resolves that path and getLogsFolder derives its directory,
 * so both rely on the configuration the constructor loaded.
 */
package com.oe.common.services;

import java.net.URL;
import java.nio.file.Paths;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogService {

    private static final Logger log = LoggerFactory.getLogger(LogService.class);
    private Configuration config;
    private FileBasedConfigurationBuilder<FileBasedConfiguration> builder;

    public LogService() {

        // A load failure is only logged, so config stays null and later calls get no
        // configuration.
        try {
            URL log4jProps = LogService.class.getClassLoader().getResource("log4j.properties");
            Parameters params = new Parameters();
            builder = new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class)
                    .configure(params.properties().setURL(log4jProps));

            config = builder.getConfiguration();
        } catch (ConfigurationException e) {
            log.error("Can't load log4j.properties", e);
        }

    }

    public String getLogsFolder() {

        // Takes the parent of the resolved log file as an absolute path, e.g. /home/u/logs/app.log
        // gives /home/u/logs.
        return Paths.get(getLogFile()).getParent().toAbsolutePath().toString();
    }

    public String getLogFile() {

        // Only the literal ${user.home} token is substituted with the system property, e.g.
        // ${user.home}/logs/app.log becomes /home/u/logs/app.log; other placeholders are returned
        // as written.
        return config.getString("log4j.appender.FILE.File").replace("${user.home}", System.getProperty("user.home"));

    }
}
