/*
 * Supplies the example's constants to the library: notes use the .note suffix, only document
 * version 1 is accepted, and the short name is Notes.
 */
package example;

import com.oe.common.services.IConstService;

public class ExampleConst implements IConstService {

	@Override
	public String getDocSuffix() {
		return ".note";
	}

	@Override
	public int getDocVersionMin() {
		return 1;
	}

	@Override
	public int getDocVersionMax() {
		return 1;
	}

	@Override
	public String getAppShortName() {
		return "Notes";
	}
}
