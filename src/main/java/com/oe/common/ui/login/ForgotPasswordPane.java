/*
 * Lets a user request a new password. The address is checked with a user-state query and, unless
 * no such user exists, a reset request is sent and the dialog moves to the reset-password stage.
 * The field is prefilled from the dialog's current email, and back returns to the
 * email-and-password stage.
 */
package com.oe.common.ui.login;

import com.oe.common.bundles.Res;
import com.oe.common.model.LoginContext;
import com.oe.common.model.UserState;
import com.oe.common.tasks.GetUserStateTask;
import com.oe.common.tasks.RequestNewPasswordTask;
import com.oe.common.ui.dialogs.LoginPasswordDialog;
import com.oe.common.util.Message;
import com.oe.common.util.TaskUtil;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class ForgotPasswordPane extends LoginDialogPane {
    private TextField txtEmail = new TextField();
    private String forProduct;

    public ForgotPasswordPane(LoginPasswordDialog dialog) {
        super(dialog);

        forProduct = dialog.forProduct;

        Label hint = new Label(Res.get("login.forgot.hint"));
        hint.setWrapText(true);
        getChildren().add(hint);

        getChildren().add(new Label(Res.get("login.email")));
        getChildren().add(txtEmail);

        setMinHeight(300);
    }

    @Override
    public void onShow() {
        // Overwrites whatever was typed before, each time the pane is shown.
        txtEmail.setText(dialog.getCurrentEmail());
    }

    @Override
    public void back() {
        dialog.setCurrentStage(LoginDialogPane.LoginStage.EMAIL_PASSWORD_CHECK);
    }

    @Override
    public void ok() {
        // The text is used as entered, with no trimming or format check, unlike in the email pane.
        GetUserStateTask task = new GetUserStateTask(txtEmail.getText(), forProduct);
        task.setOnRunning(wse -> dialog.setAllEnabled(false));
        task.setOnSucceeded(wse -> {
            LoginContext.inst().setEmail(txtEmail.getText());
            LoginContext.inst().setUserState(task.getValue());

            if (task.getValue() == UserState.NoUser) {
                Message.error(Res.get("message.type.input.error"), Res.get("login.bad.email.header"));
                dialog.setAllEnabled(true);
            } else {
                RequestNewPasswordTask requestTask = new RequestNewPasswordTask(txtEmail.getText());
                requestTask.setOnSucceeded(wse3 -> {
                    dialog.setAllEnabled(true);
                    Message.info(Res.get("message.type.info"), Res.get("login.password.reset.sent.header"), Res.get("login.password.reset.sent.message"));

                    dialog.setCurrentStage(LoginStage.RESET_PASSWORD);
                });
                requestTask.setOnFailed(wse3 -> {
                    dialog.setAllEnabled(true);
                    Message.error(requestTask, Res.get("login.password.reset.fail"));
                    // A failed request drops back to the email stage instead of staying on this
                    // pane.
                    dialog.setCurrentStage(LoginStage.EMAIL_CHECK);
                });

                TaskUtil.start(requestTask);
            }
        });

        task.setOnFailed(wse -> {
            dialog.setAllEnabled(true);

            String msg = String.format(Res.get("task.userstate.failed"), txtEmail.getText());
            Message.error(task, msg);
        });

        TaskUtil.start(task);
    }
}
