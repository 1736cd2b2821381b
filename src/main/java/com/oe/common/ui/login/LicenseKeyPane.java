/*
 * Licence stage of the login dialog. It shows one text field per key segment and joins the fields
 * in order into one key. It stores the key in the property service only after
 * LicenseKeyUtil.verify accepts it, and then moves the dialog to the email check.
 */
package com.oe.common.ui.login;

import com.oe.common.bundles.Res;
import com.oe.common.ui.Forms;
import com.oe.common.ui.dialogs.LoginPasswordDialog;
import com.oe.common.util.LicenseKeyUtil;
import com.oe.common.util.Message;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;

/**
 * The licence key, entered in segments. Only a key that passes the check is stored; the dialog
 * then goes on to the email check.
 */
public class LicenseKeyPane extends LoginDialogPane {
    /**
     * Left package-private.
     */
    final TextField[] txtSegments = new TextField[LicenseKeyUtil.MAX_LENGTH / LicenseKeyUtil.MAX_SEGMENT];

    public LicenseKeyPane(LoginPasswordDialog dialog) {
        super(dialog);
        HBox segments = new HBox(5);
        for (int i = 0; i < txtSegments.length; i++) {
            txtSegments[i] = new TextField();
            txtSegments[i].setPrefColumnCount(LicenseKeyUtil.MAX_SEGMENT);
            Forms.installLicenseKeySegmentFilter(txtSegments[i]);
            // Enter in any segment runs the same check as OK.
            txtSegments[i].setOnKeyPressed(event -> {
                if (event.getCode().equals(KeyCode.ENTER))
                    ok();
            });
            segments.getChildren().add(txtSegments[i]);
        }
        getChildren().add(new Label(Res.get("login.license.key")));
        getChildren().add(segments);
    }

    @Override
    public void onShow() {
        // Focus goes to the first segment so the key can be typed from its start.
        txtSegments[0].requestFocus();
    }

    @Override
    public void back() {
        // Back is disabled on this first pane.
    }

    @Override
    public void ok() {
        StringBuilder key = new StringBuilder();
        for (TextField txt : txtSegments) {
            // Segments are joined with no separator, so the key that is checked is exactly the
            // concatenation of the fields' text.
            key.append(txt.getText());
        }
        if (!LicenseKeyUtil.verify(key.toString())) {
            // On failure, the message is shown, no stage change happens and nothing is stored.
            Message.error(Res.get("message.type.input.error"), Res.get("login.license.invalid"));
            txtSegments[0].requestFocus();
            return;
        }
        // The key is saved to storage at once, so it is kept even if the rest of the login is
        // cancelled.
        prop.put("license.key", key.toString());
        prop.save();
        dialog.setCurrentStage(LoginStage.EMAIL_CHECK);
    }
}
