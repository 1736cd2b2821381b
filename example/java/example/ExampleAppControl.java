/*
 * Plugs the note document into the library's default application control: it creates NoteDocument
 * instances, gives each one a TextArea editor, and builds the about message from the registered
 * constants and the version. The editor copies the note's text in once and writes edits back only
 * between onAfterCreate and onBeforeDestroy.
 */
package example;

import com.oe.common.bundles.Res;
import com.oe.common.model.IClientDocument;
import com.oe.common.services.DefaultAppControlService;
import com.oe.common.services.IConstService;
import com.oe.common.services.VersionService;
import com.oe.common.ui.IClientDocumentEditor;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.TextArea;

/**
 * The example's part of the application control: its document type, its editor and its about box.
 */
public class ExampleAppControl extends DefaultAppControlService {

	public ExampleAppControl(Application app) {
		super(app);
	}

	@Override
	public IClientDocument createClientDocument() {
		return new NoteDocument();
	}

	@Override
	public Class getClientDocumentClass() {
		return NoteDocument.class;
	}

	@Override
	public IClientDocumentEditor createClientDocumentEditor(IClientDocument document) {
		// The cast assumes every document passed here came from createClientDocument; any other
		// type throws ClassCastException.
		return new NoteEditor((NoteDocument) document);
	}

	@Override
	public void showAbout() {
		Message.info(Res.get("message.title.info"), ServiceUtil.get(IConstService.class).getAppShortName(),
				new VersionService().getVersionString());
	}

	/**
	 * A text area that writes its text into the note while the note is open.
	 */
	public static class NoteEditor implements IClientDocumentEditor {

		private final TextArea area = new TextArea();
		private final ChangeListener<String> toNote;

		NoteEditor(NoteDocument note) {
			area.setText(note.getText());
			// The listener is kept in a field so that onBeforeDestroy removes this same instance;
			// a fresh lambda would not match it.
			toNote = (observable, oldText, newText) -> note.setText(newText);
		}

		@Override
		public Node getNode() {
			return area;
		}

		@Override
		public void onAfterCreate() {
			// The constructor's setText ran before this listener was added, so loading the text is
			// never written back to the note.
			area.textProperty().addListener(toNote);
		}

		@Override
		public void onBeforeDestroy() {
			area.textProperty().removeListener(toNote);
		}
	}
}
