package com.oe.common.ui.login;

import com.oe.common.ui.dialogs.LoginPasswordDialog;

public class EmailPasswordPane extends LoginDialogPane {

	public EmailPasswordPane(LoginPasswordDialog dialog) {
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
