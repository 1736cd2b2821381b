package com.oe.common;

import com.oe.common.bundles.Res;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.ServiceUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Two fields are set when the class loads: showDebugInfo asks ServiceUtil for the
 * IPropertyService, and SAMPLES_PROJECT_NAME is read with Res.get. Both must be available before
 * Const is first touched. A missing bundle key makes the class fail to initialise.
 */
public class Const {

	/**
	 * This is a process-wide flag that starts as false. It keeps whatever value the last
	 * setLocalMode call gave it.
	 */
	private static boolean localMode = false;

	public static boolean isLocalMode() {
		return localMode;
	}

	public static void setLocalMode(boolean localMode) {
		Const.localMode = localMode;
	}

	/**
	 * show debugging info in the UI
	 */
	public static boolean showDebugInfo = Boolean.parseBoolean(ServiceUtil.get(IPropertyService.class)
			.getOrDefault("debug.project.tree", "false"));

	public static final String SCREEN_HOME = "home";
	/**
	 * This id is built from the screen name "home", not from a file path.
	 */
	public static final ClientDocumentId DOC_ID_HOME = new ClientDocumentId(SCREEN_HOME);

	// library folders shared by observations, trajectories and datasets
	// e.g. if the dataset identifier is data.txt the attachments will be stored in
	// data.txt-attach
	public static final String ATTACH_FOLDER_SUFFIX = "-attach";
	
	// Reserved name for samples project
	public static final String SAMPLES_PROJECT_NAME = Res.get("collaboration.samplesProjectName");
	
	// Digest sha-1
	public static String SHA_SUFFIX = ".sha1";
	
	/**
	 * Increment when a new version of the software is released and is not compatible
	 * with older projects. Increment by 1 only. The 1st version is version 1.
	 */
	public static final int SOFTWARE_VERSION_CURRENT = 1;

	/**
	 * Increment when a new version of the software is released. Increment by 1
	 * only. The 1st version is build 1.
	 */
	public static final int SOFTWARE_BUILD = 1;

	/*
	 * The below directories are relative within a maven module.
	 */
	public static final String DIR_DOC4J_TMP = "src/test/doc4jTemplates";
	public static final String DIR_TEST_TMP = "src/test/testtmp";
	public static final String DIR_TEST_SAMPLES = "src/test/samples";

	public static final double TAB_PAD = 5; // padding for contents of a tab
	public static final double PANEL_PAD = 20; // padding for contents of a panel (large)
	public static final double WIDGET_PAD = 10; // padding for widget (small)
	public static final double WIDGET_MAX = 5000;
	public static final double WIDGET_ROW_HEIGHT = 40; // used for tables to calculate min and max height

	public static final int TOOLTIP_WIDE_WIDTH = 60;
	public static final int TOOLTIP_NARROW_WIDTH = 40;

	public static final String STYLE_CSS = "style.css";
	public static final String CSS_BORDER_PANE_FORM = "border-pane-form";
	public static final String CSS_BUTTON_BIG_TEXT_FIELD = "button-big-text-field";
	public static final String CSS_BUTTON_BIG_TEXT_PAD = "button-big-text-pad";
	public static final String CSS_BUTTON_FORM = "button-form";
	public static final String CSS_BUTTON_LIBRARY = "button-library";
	public static final String CSS_BUTTON_LIBRARY_ADD = "button-library-add";
	public static final String CSS_BUTTON_LIBRARY_DELETE = "button-library-delete";
	public static final String CSS_BUTTON_LIBRARY_EDIT = "button-library-edit";
	public static final String CSS_BUTTON_LIBRARY_LEFT = "button-library-left";
	public static final String CSS_BUTTON_LIBRARY_RIGHT = "button-library-right";
	public static final String CSS_BUTTON_LIBRARY_VIEW = "button-library-view";
	public static final String CSS_DIALOG_PANE_UNDECORATED = "dialog-pane-undecorated";
	public static final String CSS_FORMS_HINT = "forms-hint";
	public static final String CSS_FORMS_HINT_OBJECTIVES = "forms-hint-objectives";
	public static final String CSS_FORMS_SUBTITLE = "subtitle-form";
	public static final String CSS_FORMS_TITLE = "title-form";
	public static final String CSS_HBOX_CONTROLS = "hbox-controls";
	public static final String CSS_HBOX_FORM = "hbox-form";
	public static final String CSS_IMAGE_HELP = "image-help";
	public static final String CSS_LABEL_DRAG_OVER = "label-drag-over";
	public static final String CSS_LABEL_FORM = "label-form";
	public static final String CSS_LABEL_OVERFLOW = "label-overflow";
	public static final String CSS_LABEL_PAGENO = "label-pageno";
	public static final String CSS_MENU_BUTTON_ANNO = "menu-button-anno";
	public static final String CSS_MENU_ITEM_ANNO = "menu-item-anno";
	public static final String CSS_TABLE_VIEW_ANNO = "table-view-anno";
	public static final String CSS_TABLE_VIEW_ANNO_DRAG_OVER = "table-view-anno-drag-over";
	public static final String CSS_VBOX_FORM = "vbox-form";

	// validation constants
	public static final int MAX_BASEOBJECT = 10000;
	public static final int MAX_FILENAME_LENGTH = 200;
	public static final int MAX_PROJNAME_LENGTH = 200;
	public static final int MAX_TRAJNAME_LENGTH = 200;
	public static final int MAX_GROUPNAME_LENGTH = 64;
	/**
	 * Allowed characters are ASCII letters, digits, underscore, hyphen and space. Trajectory and
	 * group names also allow '#'.
	 */
	public static final String ALLOWED_FILENAME = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_- ";
	public static final String ALLOWED_PROJNAME = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_- ";
	public static final String ALLOWED_TRAJNAME = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_- #";
	public static final String ALLOWED_GROUPNAME = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_- #";

	//Dates
	 public static final String DATE_TIME_FMT = "dd-MMM-yyyy HH:mm";
	 /**
	  * MMM prints the month's short name in the default locale, so the same date renders
	  * differently across locales.
	  */
	 public static final String DATE_ONLY_FMT = "dd-MMM-yyyy";
	 public static final String TIME_ONLY_FMT = "HH:mm";
	 /**
	  * kk is the 1-24 hour field, unlike HH in the constants above, so midnight prints as 24:00
	  * rather than 00:00.
	  */
	 public static DateFormat UNIV_DATE_FORMATTER = new SimpleDateFormat("dd-MMM-yyyy kk:mm");
	 
	/**
	 * This is a single instance shared by everyone who uses the constant. Its value has to stay
	 * the empty string for it to keep meaning "empty".
	 */
	public static final StringProperty EMPTY = new SimpleStringProperty("");

	public static final Integer LAST_OPENED_FILES_LIST_SIZE = 50;
	
	/**
	 * The value is 5 * 60 = 300. DocumentManager passes it to TaskUtil.schedule for the sync task,
	 * so its unit is whatever that method expects.
	 */
	public static final long AUTO_SYNC_INTERVAL = 5 * 60;
}
