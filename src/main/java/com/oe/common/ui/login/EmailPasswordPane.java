/*
 * Password stage of the login dialog. The email comes from the dialog's state, and the password is
 * given back through setCurrentPassword. Pressing Enter in the field does the same as OK. The
 * forgot link and Back switch the dialog to another stage instead of closing it.
 */
package com.oe.common.ui.login;

import com.oe.common.bundles.Res;
import com.oe.common.ui.dialogs.LoginPasswordDialog;

import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.input.KeyCode;

/**
 * The password for the email of the earlier pane. OK hands it to the dialog and closes it, so
 * that the dialog's show() returns the credentials.
 */
public class EmailPasswordPane extends LoginDialogPane {
    private Label lblEmail = new Label();
    /**
     * Left package-private.
     */
    PasswordField txtPassword = new PasswordField();
    Hyperlink lnkForgot = new Hyperlink(Res.get("login.forgot.password"));

    public EmailPasswordPane(LoginPasswordDialog dialog) {
        super(dialog);
        getChildren().add(new Label(Res.get("login.email")));
        getChildren().add(lblEmail);
        getChildren().add(new Label(Res.get("login.password")));
        getChildren().add(txtPassword);
        getChildren().add(lnkForgot);
        txtPassword.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER))
                ok();
        });
        lnkForgot.setOnAction(event -> dialog.setCurrentStage(LoginStage.FORGOT_PASSWORD));
    }

    @Override
    public void onShow() {
        // The email is set by an earlier stage after this pane is built, so the label is refreshed
        // each time the pane is shown rather than in the constructor.
        lblEmail.setText(dialog.getCurrentEmail());
        // Clearing the field on every show means a password typed in an earlier attempt is never
        // sent again by mistake.
        txtPassword.clear();
        txtPassword.requestFocus();
    }

    @Override
    public void back() {
        dialog.setCurrentStage(LoginStage.EMAIL_CHECK);
    }

    @Override
    public void ok() {
        // An empty password is ignored, and the dialog stays open on this pane.
        if (txtPassword.getText().isEmpty()) {
            return;
        }
        // The password is stored before close, because closing is what lets the dialog's caller
        // read the credentials.
        dialog.setCurrentPassword(txtPassword.getText());
        dialog.close();
    }
}
