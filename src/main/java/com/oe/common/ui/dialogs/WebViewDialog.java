/*
 * A resizable dialog whose only content is a WebView and whose only button is Close. navigate
 * loads a URI into it, and closing the dialog replaces the page with empty content.
 */
package com.oe.common.ui.dialogs;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.web.WebView;

public class WebViewDialog extends Dialog<Boolean> {
    private final WebView webView;

    public WebViewDialog() {
        this.setResizable(true);
        webView = new WebView();
        getDialogPane().setContent(webView);
        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        setOnCloseRequest(event -> webView.getEngine().loadContent(""));
    }

    public void navigate(String uri) {
        webView.getEngine().load(uri);
    }

    public WebView getWebView() {
        return webView;
    }
}
