package com.oe.common.ui.dialogs;

import javafx.scene.control.TextInputDialog;

public class ProjectCreateDialog extends TextInputDialog {
}
