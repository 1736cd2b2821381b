package com.oe.common.ui.login;

import com.oe.common.ui.dialogs.LoginPasswordDialog;

public class LicenseKeyPane extends LoginDialogPane {

	public LicenseKeyPane(LoginPasswordDialog dialog) {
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
