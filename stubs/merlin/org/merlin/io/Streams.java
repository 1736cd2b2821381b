package org.merlin.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Replacement for the one method of an outside stream helper library that no registry serves:
 * copies a stream, handing on to commons-io.
 */
public class Streams {

	public static void io(InputStream in, OutputStream out) throws IOException {
		IOUtils.copy(in, out);
	}
}
