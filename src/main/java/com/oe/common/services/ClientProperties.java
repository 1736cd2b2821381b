/*
 * Holds only string constants: a directory name, three .properties file names, and many KEY_
 * constants whose values are dotted key strings for application settings. It declares no methods,
 * so it serves only as a shared place for these names.
 */
package com.oe.common.services;

/**
 * Fields in an interface are implicitly public, static and final, so the written modifiers change
 * nothing. Each value is a String compile-time constant and is inlined into every class that
 * references it, so changing one means recompiling those classes too.
 */
public interface ClientProperties {

	/**
	 * DIRNAME is a bare name with no path separator, and the next three values are bare file
	 * names. Any full path has to be built by combining them somewhere else.
	 */
	public static final String DIRNAME = "conf";

	public static final String CLIENT_PROPERTIES = "client.properties";

	public static final String APPLICATION_PROPERTIES = "application.properties";

	public static final String DEMO_FILENAME = "demo.properties";

	/**
	 * From here on, each constant holds the text of a key, not a setting's value. Editing a key
	 * string means entries still written under the old text no longer match it.
	 */
	public static final String KEY_LICENSE_KEY = "license.key";

	public static final String KEY_DEBUG_SHOW_EXTRA_POPUPS = "debug.show.extra.popups";

	public static final String KEY_PROJECT_TREE_DEBUG = "debug.project.tree";

	public static final String KEY_DEBUG_SHOW_CERTIFICATES = "debug.show.certs";

	public static final String KEY_APPCONTROL_CONFIRM_EXIT = "appcontrol.confirm.exit";

	public static final String KEY_EULA_ACCEPTED = "eula.accepted";

	public static final String KEY_LAST_CLIENT_DOCUMENT_OPENED = "last.client.document.opened";
	
	public static final String KEY_LAST_CLIENT_DOCUMENT_OPENED_LIST = "last.client.document.opened.list";

	public static final String KEY_LAST_LOGIN = "last.login";

	public static final String KEY_API_URL = "api.url";
	
	public static final String KEY_AUTH_URL = "auth.url";
	
	public static final String KEY_SUPPORT_EMAIL = "support.email"; 
	
	public static final String KEY_SUPPORT_PHONE = "support.phone";
	
	public static final String KEY_AUTOLOGIN_PASSWORD = "autologin.password";
	
	public static final String KEY_AUTOLOGIN_USERNAME = "autologin.username";

	public static final String KEY_PROJECT_HOME_PATH = "project.home.path";

	public static final String KEY_DB_MANAGER_HOME_PATH = "dbmanager.home.path";

	public static final String KEY_REPORT_SERVICE_CACHE_SIZE = "report.service.cache.size";

	public static final String KEY_SCALING_ENABLED = "scaling.enabled";

	public static final String KEY_PDF_SAVE_FOLDER = "pdf.save.folder";
	
	public static final String KEY_AUTO_CHECK_UPDATES = "auto.check.update";
	
	public static final String KEY_LDAP_AUTHORIZATION = "ldap.authorization";
	
	/**
	 * After the "ldap." prefix these keys switch to camelCase, so the text has to be copied
	 * exactly, letter case included.
	 */
	public static final String KEY_LDAP_DEF_NAMING_CONTEXT = "ldap.defaultNamingContext";
	
	public static final String KEY_LDAP_SERVER_ADDRESS = "ldap.defaultServerAddress";
	
	public static final String KEY_LDAP_QUIZ_RESULTS_ATTRIBUTE = "ldap.quizResultsAttribute";
	
	public static final String KEY_LDAP_DEBUG = "ldap.debug";
	
	public static final String KEY_TRAJECTORY_TABLE_CONFIG = "trajectory.table.config";
	
	public static final String KEY_MAX_REPORT_PREVIEW_PAGES = "max.report.preview.pages"; 
	
	public static final String KEY_REST_CLIENT_TIMEOUT = "client.timeout.ms";
	
	public static final String KEY_USE_SSL = "use.ssl";
	
	public static final String KEY_TRUST_STORE_PATH = "trustStore.path";
	
	public static final String KEY_LOCALE_LANGUAGE = "app.locale.language";
	
	public static final String KEY_WHATSNEW_URL = "whatsnew.url";
	
	/**
	 * This key is close to KEY_WHATSNEW_URL above, but the two strings differ in full, so they
	 * name separate entries.
	 */
	public static final String KEY_LAST_WHATSNEW_INFO = "last.whatsnew";

	public static final String KEY_PRINT_PROHIBITED = "print.prohibited";
	
	public static final String KEY_HELP_URL = "help.url";

	public static final String KEY_QUICKSTART_URL = "quickstart.url";

	public static final String KEY_TRAINING_URL = "training.url";

	public static final String KEY_TUTORIAL_VIDEO = "tutorial.video";
	
	public static final String KEY_HELP_SHOW_UPDATE = "show.update.url";

	public static final String KEY_HELP_ONLINE_COURSE = "onlineCourse.url";

	public static final String KEY_HELP_ACADEMY = "academy.url";

	public static final String KEY_HELP_VIDEOS = "videos.url";

	public static final String KEY_HELP_CONTACT = "contact.url";
}
