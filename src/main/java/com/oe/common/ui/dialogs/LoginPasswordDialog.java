/*
 * A modal login dialog that walks the user through panes chosen by a LoginStage property. Changing
 * that property swaps the pane shown in the content area, and OK and Back are forwarded to the
 * pane of the current stage. The first stage depends on the stored license key. show() returns the
 * stored autologin credentials without opening the window when both are set. Otherwise it shows
 * the window and returns the credentials if an email was set by the time it closes. Cancel and the
 * window's close button both stop the application. Among the workspace controller hooks, only
 * onBeforeLoad does any work.
 */
package com.oe.common.ui.dialogs;

import com.oe.common.bundles.Res;
import com.oe.common.framework.workspace.CantUnloadPaneException;
import com.oe.common.framework.workspace.IWorkspaceController;
import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.RestClient;
import com.oe.common.ui.login.EmailPane;
import com.oe.common.ui.login.EmailPasswordPane;
import com.oe.common.ui.login.ForgotPasswordPane;
import com.oe.common.ui.login.LicenseKeyPane;
import com.oe.common.ui.login.LoginDialogPane;
import com.oe.common.ui.login.LoginRejectedPane;
import com.oe.common.ui.login.LoginDialogPane.LoginStage;
import com.oe.common.ui.login.NewUserPane;
import com.oe.common.ui.login.PasswordResetPane;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;

import java.util.Optional;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class LoginPasswordDialog extends VBox implements IWorkspaceController {
    private final Button ok;
    private final Button back;
    private final Button cancel;
    private final IPropertyService propertyService;
    /**
     * Starts at NONE, which maps to no pane. The listener fires only on a change, so the first
     * setCurrentStage in checkLicense shows the first pane.
     */
    private ObjectProperty<LoginStage> currentStage = new SimpleObjectProperty<>(LoginStage.NONE);
    private Stage stage;
    private VBox content = new VBox();
    private HBox buttons = new HBox();
    private final LicenseKeyPane licenseKeyPane;
    private final EmailPane emailPane;
    private final EmailPasswordPane emailPasswordPane;
    private final ForgotPasswordPane forgotPasswordPane;
    private final PasswordResetPane passwordResetPane;
    private final NewUserPane newUserPane;
    private final LoginRejectedPane loginRejectedPane;
    private String currentEmail;
    private String currentPassword;
    private String currentLicense;
    /**
     * Set to "trajectories" by the no-argument constructor.
     */
    public String forProduct;

    public LoginPasswordDialog() {
        this("trajectories");
    }

    public LoginPasswordDialog(String forProduct) {
        this.forProduct = forProduct;
        // Each pane is built with a reference to this dialog.
        licenseKeyPane = new LicenseKeyPane(this);
        emailPane = new EmailPane(this);
        emailPasswordPane = new EmailPasswordPane(this);
        forgotPasswordPane = new ForgotPasswordPane(this);
        passwordResetPane = new PasswordResetPane(this);
        newUserPane = new NewUserPane(this);
        loginRejectedPane = new LoginRejectedPane(this);

        setSpacing(10);
        setPadding(new Insets(10));
        buttons.setSpacing(10);

        Scene scene = new Scene(this);
        scene.getStylesheets().add("style.css");

        stage = new Stage(StageStyle.DECORATED);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(true);
        stage.setMinWidth(450);
        stage.setScene(scene);
        // Closing the window through its decoration exits the application, the same as Cancel.
        stage.setOnCloseRequest(event -> TaskUtil.stopApp());

        // Final spacing of the dialog is 20; the buttons row keeps its own spacing of 10.
        setSpacing(20);
        setMaxSize(500, 450);
        getChildren().addAll(getLogo(), content, buttons);
        setAlignment(Pos.CENTER);

        propertyService = ServiceUtil.get(IPropertyService.class);

        // Missing properties give empty strings, and show() checks them to decide whether to skip
        // the window.
        currentEmail = propertyService.getOrDefault("autologin.username", "");
        currentPassword = propertyService.getOrDefault("autologin.password", "");

        ok = new Button(Res.get("common.ok"));
        ok.setDefaultButton(true);
        back = new Button(Res.get("common.back"));
        cancel = new Button(Res.get("common.cancel"));
        buttons.getChildren().addAll(ok, back, cancel);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        cancel.setOnAction(event -> TaskUtil.stopApp());
        // For a stage with no pane, such as NONE, the click does nothing.
        ok.setOnAction(event -> getPane(getCurrentStage()).ifPresent(LoginDialogPane::ok));
        back.setOnAction(event -> getPane(getCurrentStage()).ifPresent(LoginDialogPane::back));

        // A stage without a pane passes null, which empties the content area.
        currentStageProperty().addListener((observable, oldValue, newValue) -> showPane(getPane(newValue).orElse(null)));

        // Must come after the listener is attached, or the first pane would not be shown.
        checkLicense();
    }

    /**
     * Hook for a subclass logo; the default is an empty box.
     */
    protected Node getLogo() {
        return new VBox();
    }

    /**
     * Determine which pane to show.
     */
    private void checkLicense() {
        currentLicense = propertyService.getOrDefault("license.key", "");
        // Keys shorter than 20 characters, empty ones included, go to license entry. E.g. 19
        // characters gives LICENSE_CHECK and 20 gives EMAIL_CHECK.
        if (currentLicense.isEmpty() || currentLicense.length() < 20) {
            setCurrentStage(LoginStage.LICENSE_CHECK);
        } else {
            setCurrentStage(LoginStage.EMAIL_CHECK);
        }
    }

    public LoginStage getCurrentStage() {
        return currentStage.get();
    }

    public ObjectProperty<LoginStage> currentStageProperty() {
        return currentStage;
    }

    public void setCurrentStage(LoginStage currentStage) {
        this.currentStage.set(currentStage);
    }

    public String getCurrentEmail() {
        return currentEmail;
    }

    public void setCurrentEmail(String currentEmail) {
        this.currentEmail = currentEmail;
    }

    public String getCurrentPassword() {
        return currentPassword;
    }

    public void setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
    }

    public String getCurrentLicense() {
        return currentLicense;
    }

    /**
     * NONE and any unlisted stage give an empty Optional.
     */
    private Optional<LoginDialogPane> getPane(LoginStage stage) {
        switch (stage) {
            case LICENSE_CHECK:
                return Optional.of(licenseKeyPane);
            case EMAIL_CHECK:
                return Optional.of(emailPane);
            case EMAIL_PASSWORD_CHECK:
                return Optional.of(emailPasswordPane);
            case FORGOT_PASSWORD:
                return Optional.of(forgotPasswordPane);
            case RESET_PASSWORD:
                return Optional.of(passwordResetPane);
            case NEW_USER:
                return Optional.of(newUserPane);
            case LOGIN_REJECTED:
                return Optional.of(loginRejectedPane);
            default:
                return Optional.empty();
        }
    }

    private void showPane(LoginDialogPane pane) {
        // The old pane is removed and layout is run before the new pane is added.
        content.getChildren().clear();
        content.applyCss();
        content.layout();
        if (pane != null) {
            content.getChildren().add(pane);
            // CSS and layout are applied before reading getHeight, so the height reflects the new
            // pane. The stage height is then set to that height plus 100.
            content.applyCss();
            content.layout();
            pane.onShow();
            stage.setHeight(pane.getHeight() + 100);
        }
        // Back is disabled on the two entry panes, and OK is disabled on the rejection pane.
        back.setDisable(pane == licenseKeyPane || pane == emailPane);
        ok.setDisable(pane == loginRejectedPane);
    }

    public Optional<RestClient.LoginPassword> show() {
        // With both autologin values set, the window is never shown.
        if (!currentEmail.isEmpty() && !currentPassword.isEmpty()) {
            return Optional.of(new RestClient.LoginPassword(currentEmail, currentPassword));
        }
        stage.centerOnScreen();
        stage.showAndWait();
        // A non-empty email is enough to return credentials, even if the password is still empty.
        if (!currentEmail.isEmpty()) {
            return Optional.of(new RestClient.LoginPassword(currentEmail, currentPassword));
        }
        return Optional.empty();
    }

    /**
     * Re-enabling also enables Back on the entry panes, unlike showPane.
     */
    public void setAllEnabled(boolean enabled) {
        ok.setDisable(!enabled);
        back.setDisable(!enabled);
        cancel.setDisable(!enabled);
        getPane(getCurrentStage()).ifPresent(p -> p.setDisable(!enabled));
    }

    public void close() {
        // Calling close() does not fire the close-request handler, so the application keeps
        // running.
        stage.close();
    }

    @Override
    public void setManager(WorkspaceManager mgr) {

    }

    @Override
    public void setRoot(Parent root) {

    }

    @Override
    public void onBeforeLoad() {
        // Re-reads the license key and resets the stage. If the stage value is unchanged, the
        // listener does not fire and the pane is not shown again.
        checkLicense();
    }

    @Override
    public void onAfterLoad(Pane pane) {
        // Not necessary
    }

    @Override
    public void onBeforeUnload() throws CantUnloadPaneException {
        // Not necessary
    }

    @Override
    public void onAfterUnload() {
        // Not necessary
    }
}
