/*
 * Reuses the create dialog for Save As. It only changes the title, preselects the source
 * document's project and builds the destination id from the chosen project and name.
 */
package com.oe.common.ui.dialogs;

import com.oe.common.bundles.Res;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.project.ProjectManager;

import java.io.File;
import java.util.Optional;

/**
 * Asks for the project and the new name of a copy of the source document; the project of the
 * source is preselected when it is one of the user's projects.
 */
public class DocumentSaveAsDialog extends DocumentCreateDialog {

	public DocumentSaveAsDialog(Optional<ClientDocumentId> source) {
		setTitle(Res.get("document.saveas.title"));
		// The id value is a file path, and its parent folder's name is taken as the project. For
		// example, a path ending in alpha/plan gives alpha. The project is selected only if alpha
		// is in the combo's list, and an empty source leaves the combo empty.
		source.map(id -> new File(id.getValue()).getParentFile())
				.map(File::getName)
				.filter(cbProject.getItems()::contains)
				.ifPresent(cbProject::setValue);
	}

	/**
	 * The absolute path of the new file; Save As refuses it when it exists.
	 */
	public ClientDocumentId getDestId() {
		return new ClientDocumentId(ProjectManager.inst().calcFile(getProjectName(), getFileName()).getAbsolutePath());
	}
}
