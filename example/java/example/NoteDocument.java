/*
 * Holds a note's name and text and maps them to XML through JAXB field access, keeping the id out
 * of the file. documentCopy and equals cover only the name and text, so a copy equals the live
 * note until either is edited. uniqueCopy is the same copy with the id dropped.
 */
package example;

import com.oe.common.framework.Concerns;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.model.IClientDocument;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The example's document: a named text.
 */
@XmlRootElement(name = "Note")
@XmlAccessorType(XmlAccessType.FIELD)
public class NoteDocument implements IClientDocument {

	/**
	 * Written as the XmlVersion element; the value 1 falls inside the version range that
	 * ExampleConst allows.
	 */
	@XmlElement(name = "XmlVersion")
	private int xmlVersion = 1;

	private String name = "";

	private String text = "";

	/**
	 * Not written to XML; the id is set from outside after the note is loaded.
	 */
	@XmlTransient
	private ClientDocumentId id;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public ClientDocumentId getClientDocumentId() {
		return id;
	}

	@Override
	public void setClientDocumentId(ClientDocumentId id) {
		this.id = id;
	}

	@Override
	public String documentGetName() {
		return name;
	}

	@Override
	public void documentSetName(String name) {
		this.name = name;
	}

	@Override
	public IClientDocument documentCopy() {
		// xmlVersion is not copied; the copy keeps its default of 1, which equals and hashCode
		// ignore anyway.
		NoteDocument copy = new NoteDocument();
		copy.name = name;
		copy.text = text;
		copy.id = id;
		return copy;
	}

	@Override
	public IClientDocument uniqueCopy() {
		NoteDocument copy = (NoteDocument) documentCopy();
		copy.id = null;
		return copy;
	}

	@Override
	public void onAfterLoad() {
	}

	@Override
	public void verify(Concerns concerns) {
		// A text longer than 100000 characters adds a concern instead of failing; a text of
		// exactly 100000 characters passes.
		if (text.length() > 100000) {
			concerns.add("The text is too long.");
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof NoteDocument && Objects.equals(name, ((NoteDocument) o).name)
				&& Objects.equals(text, ((NoteDocument) o).text);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, text);
	}
}
