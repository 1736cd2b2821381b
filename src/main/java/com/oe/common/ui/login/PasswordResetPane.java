package com.oe.common.ui.login;

import com.oe.common.ui.dialogs.LoginPasswordDialog;

public class PasswordResetPane extends LoginDialogPane {

	public PasswordResetPane(LoginPasswordDialog dialog) {
		super(dialog);
	}

	@Override
	public void onShow() {
	}

	@Override
	public void ok() {
	}

	@Override
	public void back() {
	}
}
