/*
 * Information pane shown after a password reset has been requested.
 */
package com.oe.common.ui.login;

import com.oe.common.ui.dialogs.LoginPasswordDialog;

/**
 * Tells the user that a password reset is pending: the new password is set through the emailed
 * link, after which the user logs in again from the email check.
 */
public class PasswordResetPane extends InfoPane {

    public PasswordResetPane(LoginPasswordDialog dialog) {
        super(dialog, "login.password.reset.info");
    }

    @Override
    public void ok() {
        dialog.setCurrentStage(LoginStage.EMAIL_CHECK);
    }
}
