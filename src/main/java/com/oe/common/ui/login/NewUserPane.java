/*
 * Registers a new user. The email and the manager entry are sent as a new-user request for the
 * dialog's product, but only after a user-state query shows the address is unknown. Both outcomes
 * of the request return the dialog to the email stage, and pressing Enter in either field submits.
 */
package com.oe.common.ui.login;

import com.oe.common.bundles.Res;
import com.oe.common.model.LoginContext;
import com.oe.common.model.UserState;
import com.oe.common.tasks.GetUserStateTask;
import com.oe.common.tasks.RequestNewUserTask;
import com.oe.common.ui.dialogs.LoginPasswordDialog;
import com.oe.common.util.Message;
import com.oe.common.util.TaskUtil;
import com.oe.common.util.TextUtil;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

public class NewUserPane extends LoginDialogPane {
    private TextField txtEmail = new TextField();
    private TextField txtManager = new TextField();
    private String forProduct;

    public NewUserPane(LoginPasswordDialog dialog) {
        super(dialog);

        this.forProduct = dialog.forProduct;

        txtEmail.setPromptText(Res.get("login.email.prompt"));
        txtManager.setPromptText(Res.get("login.manager.prompt"));

        getChildren().add(new Label(Res.get("login.email")));
        getChildren().add(txtEmail);

        getChildren().add(new Label(Res.get("login.manager")));
        getChildren().add(txtManager);

        txtEmail.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER))
                ok();
        });
        txtManager.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER))
                ok();
        });

    }

    @Override
    public void onShow() {
        // Takes the address from the email step and puts the cursor in the manager field, the one
        // still to be filled.
        txtEmail.setText(dialog.getCurrentEmail());
        txtManager.requestFocus();
    }

    @Override
    public void back() {
        dialog.setCurrentStage(LoginDialogPane.LoginStage.EMAIL_CHECK);
    }

    @Override
    public void ok() {
        // The same normalisation as the email pane, written back to the field; here the address
        // check is handed to TextUtil.
        txtEmail.setText(txtEmail.getText().trim().toLowerCase());

        if (!TextUtil.isValidEmail(txtEmail.getText())) {
            Message.error(Res.get("message.type.input.error"), Res.get("login.bad.email.header"), Res.get("login.bad.email.message"));
            return;
        }

        GetUserStateTask task = new GetUserStateTask(txtEmail.getText(), forProduct);
        task.setOnRunning(wse -> dialog.setAllEnabled(false));
        task.setOnSucceeded(wse -> {
            LoginContext.inst().setEmail(txtEmail.getText());
            LoginContext.inst().setUserState(task.getValue());


            // Every state except NoUser counts as an existing account, including pending, rejected
            // and reset states, and no request is sent.
            if (task.getValue() != UserState.NoUser) {
                dialog.setAllEnabled(true);
                Message.error(Res.get("message.type.input.error"), Res.get("login.duplicate.username"));
            } else {
                // The manager text is sent as typed, with no trimming or check. The dialog stays
                // disabled until this request finishes, because it has no running handler.
                RequestNewUserTask newUserTask = new RequestNewUserTask(txtEmail.getText(), txtManager.getText(), forProduct);
                newUserTask.setOnSucceeded(wse3 -> {
                    dialog.setAllEnabled(true);
                    String header = String.format(Res.get("login.new.user.message.sent.header"), txtEmail.getText());
                    Message.info(Res.get("message.type.info"), header, Res.get("login.new.user.message.sent.message"));

                    dialog.setCurrentStage(LoginStage.EMAIL_CHECK);
                });
                newUserTask.setOnFailed(wse2 -> {
                    dialog.setAllEnabled(true);

                    Message.error(newUserTask, Res.get("login.bad.send"));
                    dialog.setCurrentStage(LoginStage.EMAIL_CHECK);
                });
                TaskUtil.start(newUserTask);
            }
        });

        task.setOnFailed(wse -> {
            dialog.setAllEnabled(true);

            String msg = String.format(Res.get("login.userstate.failed"), txtEmail.getText());
            Message.error(task, msg);
        });

        TaskUtil.start(task);
    }
}
