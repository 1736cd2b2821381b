/*
 * Base class for login panes that only show a text resource as a hint. Each subclass chooses the
 * text key and what OK does. Back always returns to the email check.
 */
package com.oe.common.ui.login;

import com.oe.common.bundles.Res;
import com.oe.common.ui.Forms;
import com.oe.common.ui.dialogs.LoginPasswordDialog;

/**
 * A pane that only tells the user something. Back returns to the email check.
 */
abstract class InfoPane extends LoginDialogPane {

    InfoPane(LoginPasswordDialog dialog, String textKey) {
        super(dialog);
        getChildren().add(Forms.createHint(Res.get(textKey)));
    }

    @Override
    public void onShow() {
    }

    @Override
    public void back() {
        dialog.setCurrentStage(LoginStage.EMAIL_CHECK);
    }
}
