/*
 * Final information pane for a rejected account request.
 */
package com.oe.common.ui.login;

import com.oe.common.ui.dialogs.LoginPasswordDialog;

/**
 * Tells the user that the account request was rejected. The dialog disables OK here.
 */
public class LoginRejectedPane extends InfoPane {

    public LoginRejectedPane(LoginPasswordDialog dialog) {
        super(dialog, "login.rejected.info");
    }

    @Override
    public void ok() {
    }
}
