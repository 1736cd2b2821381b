/*
 * Detects the operating system once from the os.name property and derives platform paths from it.
 * These are a temp directory, a shared application data directory and an app-specific temp folder
 * beneath it. It also opens URLs in the system browser, or in an in-app web view when the desktop
 * cannot browse.
 */
package com.oe.common.util;

import com.oe.common.services.IConstService;
import com.oe.common.ui.dialogs.WebViewDialog;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

public class OsUtil {
    public enum OsEnum {WINDOWS, LINUX, MAC, SOLARIS};

    private static String operatingSystem = System.getProperty("os.name").toLowerCase();
    private static OsEnum os;
    static {
        if (operatingSystem.contains("win")) {
            os = OsEnum.WINDOWS;
        } else if (operatingSystem.contains("mac") || operatingSystem.contains("os x")) {
            os = OsEnum.MAC;
        } else if (operatingSystem.contains("nix") || operatingSystem.contains("nux") || operatingSystem.indexOf("aix") >= 0) {
            os = OsEnum.LINUX;
        } else if (operatingSystem.contains("sunos")) {
            os = OsEnum.SOLARIS;
        }
    }

    public static boolean isWindows() {
        return os == OsEnum.WINDOWS;
    }

    public static boolean isMac() {
        return os == OsEnum.MAC;
    }

    public static boolean isLinux() {
        return os == OsEnum.LINUX;
    }

    public static boolean isSolaris() {
        return os == OsEnum.SOLARIS;
    }

    public static String getTmp() {
        return os == OsEnum.WINDOWS ? "C:\\Temp" : "/tmp";
    }

    public static File getAppTmp() {
        File fileProgramData;
        // On Windows, a missing ProgramData variable gives null here, and the fixed temp directory
        // is used instead.
        String programData = getProgramDataPath();
        if (programData != null && !programData.isEmpty()) {
            fileProgramData = new File(programData);
        } else {
            fileProgramData = new File(getTmp());
        }
        IConstService constService = ServiceUtil.get(IConstService.class);
        String pathUnderTmp;
        // Uses the app short name when the constants service is available, and a fixed default
        // folder name otherwise.
        if (constService == null) {
            pathUnderTmp = "OutcomeEngenuity/Trajectories/tmp";
        } else {
            pathUnderTmp = "OutcomeEngenuity/" + constService.getAppShortName() + "/tmp";
        }

        File appTmp = new File(fileProgramData, pathUnderTmp);

        if (!appTmp.exists()) {
            // If the folder cannot be created, the bare temp directory is returned instead, so
            // callers may not get the app subfolder.
            if (!appTmp.mkdirs()) {
                appTmp = new File(getTmp());
            }
        }

        return appTmp;
    }

    public static String getProgramDataPath() {
        String programData = null;

        if (isWindows()) {
            programData = System.getenv("ProgramData");
        } else if (isMac()) {
            // This is the system-wide folder, not the one under the user's home.
            programData = File.separator + "Library" + File.separator + "Application Support";
        } else {
            programData = System.getProperty("user.home");
        }
        return programData;
    }

    public static void openBrowser(String url) {
        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;

        if (desktop == null || !desktop.isSupported(Desktop.Action.BROWSE)) {
            WebViewDialog webView = new WebViewDialog();
            webView.navigate(url);
            webView.show();
        } else {
            // Browsing runs on a daemon thread, so the caller does not wait for the launch and the
            // thread cannot keep the JVM alive. Failures, including a malformed URL, are only
            // printed.
            Thread thread = new Thread(() -> {
                try {
                    desktop.browse(new URI(url));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            thread.setDaemon(true);
            thread.start();
        }
    }

}
