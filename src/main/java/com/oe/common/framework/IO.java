/*
 * Converts documents to and from XML with JAXB, building a fresh context for the document's
 * runtime class on every call. write targets a file, writeToText a string, and readFromText parses
 * a string back into the given class.
 */
package com.oe.common.framework;

import com.oe.common.model.IClientDocument;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

/**
 * Reads and writes documents as XML through JAXB. The document class carries the XmlVersion
 * element that DocumentManager.load checks.
 */
public class IO {

	private static Marshaller marshaller(Class<?> clazz) throws Exception {
		Marshaller marshaller = JAXBContext.newInstance(clazz).createMarshaller();
		// These two properties give indented XML encoded as UTF-8.
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		return marshaller;
	}

	public static void write(IClientDocument doc, String filePath) throws Exception {
		marshaller(doc.getClass()).marshal(doc, new File(filePath));
	}

	public static String writeToText(IClientDocument doc) throws Exception {
		StringWriter writer = new StringWriter();
		marshaller(doc.getClass()).marshal(doc, writer);
		return writer.toString();
	}

	public static Object readFromText(Class<? extends IClientDocument> clazz, String text) throws Exception {
		// Returns Object, so callers must cast; the text's root element must match what the class
		// maps to.
		return JAXBContext.newInstance(clazz).createUnmarshaller().unmarshal(new StringReader(text));
	}
}
