/*
 * Shared base for the login dialog's stage panes. Each pane holds the owning dialog, through which
 * it reads state and switches stages, and the property service, which it uses to persist settings.
 * Subclasses use onShow to refresh their fields and take focus, and put their OK and Back
 * behaviour in ok and back.
 */
package com.oe.common.ui.login;

import com.oe.common.services.IPropertyService;
import com.oe.common.ui.dialogs.LoginPasswordDialog;
import com.oe.common.util.ServiceUtil;

import javafx.scene.layout.VBox;

/**
 * Base of the login dialog's panes, one pane per stage. OK and Back of the dialog call the shown
 * pane's ok() and back().
 */
public abstract class LoginDialogPane extends VBox {

	public enum LoginStage {
		/**
		 * Each stage has its own pane. NONE is a value of its own and has no pane among those
		 * here.
		 */
		NONE, LICENSE_CHECK, EMAIL_CHECK, EMAIL_PASSWORD_CHECK, FORGOT_PASSWORD, RESET_PASSWORD, NEW_USER, LOGIN_REJECTED
	}

	protected final LoginPasswordDialog dialog;

	/**
	 * This is looked up once, when each pane is built, from ServiceUtil.
	 */
	protected final IPropertyService prop = ServiceUtil.get(IPropertyService.class);

	public LoginDialogPane(LoginPasswordDialog dialog) {
		this.dialog = dialog;
		setSpacing(10);
	}

	public abstract void onShow();

	public abstract void ok();

	public abstract void back();
}
