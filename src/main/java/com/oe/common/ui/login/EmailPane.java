/*
 * Takes an email, checks its form, then asks the server what state that user is in and moves the
 * shared LoginPasswordDialog to the matching stage. The check runs as two chained tasks: an
 * unauthenticated login, then the user-state query. The dialog is disabled while either task runs.
 * The results are stored in LoginContext for later panes, and back returns to the license check.
 */
package com.oe.common.ui.login;

import com.oe.common.bundles.Res;
import com.oe.common.model.AuthService;
import com.oe.common.model.LoginContext;
import com.oe.common.model.UserState;
import com.oe.common.services.IPropertyService;
import com.oe.common.tasks.GetUserStateTask;
import com.oe.common.tasks.LoginUnauthenticatedTask;
import com.oe.common.ui.dialogs.LoginPasswordDialog;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

/***
 * Check for the user's email and determine the user state.
 * The email of the last existing user is remembered and offered again.
 */
public class EmailPane extends LoginDialogPane {
    TextField txtEmail = new TextField();
    private String forProduct;

    public EmailPane(LoginPasswordDialog dialog) {
        super(dialog);
        // Read once from the dialog and sent with every user-state query.
        forProduct = dialog.forProduct;
        getChildren().add(new Label(Res.get("login.email")));
        getChildren().add(txtEmail);
        txtEmail.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER))
                ok();
        });
    }

    @Override
    public void onShow() {
        // Prefilled from a property that is saved only after an earlier UserExists answer. Without
        // it, the field keeps whatever it already held.
        String last = prop.get("last.login");
        if (last != null)
            txtEmail.setText(last);
        txtEmail.requestFocus();
    }

    @Override
    public void back() {
        dialog.setCurrentStage(LoginDialogPane.LoginStage.LICENSE_CHECK);
    }

    @Override
    public void ok() {
        // The normalised text is written back to the field, so every later read, including the
        // task callbacks, sees the trimmed lowercase form. An empty entry does nothing and shows
        // no message.
        txtEmail.setText(txtEmail.getText().trim().toLowerCase());
        if (txtEmail.getText().isEmpty()) {
            return;
        }

        int indexAt = txtEmail.getText().indexOf('@');
        int lastIndexAt = txtEmail.getText().lastIndexOf('@');
        int indexDot = txtEmail.getText().lastIndexOf('.');
        if (indexAt >= 1 && indexDot >= indexAt && indexAt == lastIndexAt) {
            dialog.setCurrentEmail(txtEmail.getText());

            // Built and wired here, but started only from the unauthenticated login's success
            // handler below.
            GetUserStateTask task = new GetUserStateTask(txtEmail.getText(), forProduct);
            task.setOnRunning(wse -> {
                // Disable all
                dialog.setAllEnabled(false);
            });
            // Only this success handler copies the email, state and auth service into
            // LoginContext; a failure leaves LoginContext unchanged.
            task.setOnSucceeded(wse -> {
                LoginContext.inst().setEmail(txtEmail.getText());

                LoginContext.inst().setUserState(task.getValue());
                LoginContext.inst().setAuthService(task.getAuthService());


                dialog.setAllEnabled(true);

                if (task.getValue() == UserState.UserExists) {
                    // Only remember the user on an existing user
                    IPropertyService propertyService = ServiceUtil.get(IPropertyService.class);
                    propertyService.put("last.login", txtEmail.getText());
                    propertyService.save();

                    // For a known user, the pane moves to the password stage only when the auth
                    // service is OE; otherwise it stays on this stage.
                    if (task.getAuthService() == AuthService.OE) {
                        dialog.setCurrentStage(LoginDialogPane.LoginStage.EMAIL_PASSWORD_CHECK);
                    }
                } else if (task.getValue() == UserState.PasswordReset) {
                    dialog.setCurrentStage(LoginDialogPane.LoginStage.RESET_PASSWORD);
                } else if (task.getValue() == UserState.AwaitingApprovals) {
                    Message.info(Res.get("message.type.info"), Res.get("login.awaiting.approval.header"), Res.get("login.awaiting.approval.message"));
                } else if (task.getValue() == UserState.Rejected) {
                    dialog.setCurrentStage(LoginDialogPane.LoginStage.LOGIN_REJECTED);
                } else {
                    String header = Res.get("login.bad.username.header");
                    String msg = String.format(Res.get("login.bad.username.message"), txtEmail.getText());
                    if (Message.confirm(Res.get("message.type.more"), header, msg)) {
                        dialog.setCurrentStage(LoginDialogPane.LoginStage.NEW_USER);
                    } else {
                        dialog.setCurrentStage(LoginDialogPane.LoginStage.EMAIL_CHECK);
                    }
                }
            });
            task.setOnFailed(wse -> {
                dialog.setAllEnabled(true);

                String msg = String.format(Res.get("login.userstate.failed"), txtEmail.getText());
                Message.error(task, msg);
            });

            // Log in unauthenticated first; the user state task starts once that succeeded
            String username = LoginContext.inst().calcUnauthenticatedUserEmail();
            String password = LoginContext.inst().calcUnauthenticatedUserPassword();

            LoginUnauthenticatedTask contextTask = new LoginUnauthenticatedTask(username, password);
            contextTask.setOnRunning(wse -> dialog.setAllEnabled(false));
            // The dialog stays disabled from here until the user-state task ends, because that
            // task disables it again and only its handlers re-enable it.
            contextTask.setOnSucceeded(wse -> TaskUtil.start(task));
            contextTask.setOnFailed(wse -> {
                dialog.setAllEnabled(true);
                Message.error(contextTask, Res.get("login.context.failed"));
            });

            TaskUtil.start(contextTask);
        } else {
            String title = Res.get("message.type.input.error");
            String header = Res.get("login.bad.email.header");
            String msg = Res.get("login.bad.email.message");
            Message.error(title, header, msg);
            txtEmail.selectAll();
            txtEmail.requestFocus();
        }

    }
}
