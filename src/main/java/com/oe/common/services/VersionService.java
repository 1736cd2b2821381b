/*
 * Reads version numbers from a classpath version.properties file through Commons Configuration and
 * formats them for display and for update checks. checkVersion uses the install4j update API to
 * fetch the descriptor at the configured URL and compare its version with the running one. If they
 * differ, it launches an install4j application. The configuration is loaded once in the
 * constructor, and each getter reads from it.
 */
package com.oe.common.services;

import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.api.update.ApplicationDisplayMode;
import com.install4j.api.update.UpdateChecker;
import com.install4j.api.update.UpdateDescriptor;
import com.install4j.api.update.UpdateDescriptorEntry;
import com.oe.common.bundles.Res;
import com.oe.common.util.Message;

import java.net.URL;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionService
{
	private static final Logger							log		= LoggerFactory.getLogger(VersionService.class);

	private Configuration config;
	private FileBasedConfigurationBuilder<FileBasedConfiguration>	builder;

	public VersionService()
	{
	    try
		{
			// The file is looked up on the classpath, not the file system.
			URL resource = VersionService.class.getClassLoader().getResource("version.properties");
			// First, create an object of type Parameters
			Parameters params = new Parameters();

			// Now we can set up the builder
			builder = new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class)
				.configure(params.properties().setURL(resource));

			// After the configuration object has been created you can obtain it from the builder
			config = builder.getConfiguration();
		}
		catch (ConfigurationException e)
		{
			// On failure config stays null.
			log.error("Can't load version.properties", e);
		}
	}
	public String getVersionString()
	{
		// Use a method to get the version
		Integer major = getMajor();
		Integer minor = getMinor();
		Integer build = getBuild();
		// The three numbers fill the localized "home.version.full" format.
		return String.format(Res.get("home.version.full"), major, minor, build);
	}

	/**
	 * Version string used for the update check
	 */
	public String getVersionForUpdateCheck()
	{
		// For example, major 2, minor 5, build 31 and tag "b" give "2.5.31.b", which must match
		// the descriptor's version text ignoring case.
		return String.format("%d.%d.%d.%s", getMajor(), getMinor(), getBuild(), getTag());
	}

	public Integer getBuild()
	{
		return config.getInt("build");
	}

	public Integer getMinor()
	{
		return config.getInt("minor.release");
	}

	public Integer getMajor()
	{
		return config.getInt("major.release");
	}

	public String getTag()
	{
		return config.getString("tag");
	}

	public String getUpdateURL()
	{
		return config.getString("url");
	}

	public void checkVersion()
	{
		try
		{
			// Throws ClassNotFoundException when the install4j API is not on the classpath, which
			// lands in the catch below.
			Class.forName("com.install4j.api.update.ApplicationDisplayMode");
			UpdateDescriptor updateDescriptor = UpdateChecker.getUpdateDescriptor(getUpdateURL(), ApplicationDisplayMode.GUI);
			UpdateDescriptorEntry updateEntry = updateDescriptor.getPossibleUpdateEntry();
			if (updateEntry == null)
			{
				// With no entry offered as an update, the first entry's version is used for the
				// comparison.
				updateEntry = updateDescriptor.getEntries()[0];
			}
			String newVersion = updateEntry.getNewVersion();
			if (newVersion.equalsIgnoreCase(getVersionForUpdateCheck()))
			{
				Message.info(Res.get("message.title.info"), Res.get("update.not.needed"));
			}
			else
			{
				Message.info(Res.get("message.title.info"), Res.get("update.available"));
				log.info("Starting update to version "+ newVersion);
				// The false argument starts the launch without waiting for it.
				ApplicationLauncher.launchApplication("750", null, false, null);
			}
		}
		catch (Exception | UnsatisfiedLinkError e)
		{
			log.info("Error while version check", e);
			Message.exception("Version check is not supported", e);
		}
	}
}
