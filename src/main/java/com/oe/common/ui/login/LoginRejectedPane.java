package com.oe.common.ui.login;

import com.oe.common.ui.dialogs.LoginPasswordDialog;

public class LoginRejectedPane extends LoginDialogPane {

	public LoginRejectedPane(LoginPasswordDialog dialog) {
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
