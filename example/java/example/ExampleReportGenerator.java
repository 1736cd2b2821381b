package example;

import com.oe.common.model.IClientDocument;
import com.oe.common.reports.IReportGenerator;
import com.oe.common.reports.ReportType;

/**
 * Writes the report of a note with the library's ReportBuilder.
 */
public class ExampleReportGenerator implements IReportGenerator {

	@Override
	public IReportGenerator createGenerator(String wordFilePath, String pdfFilePath, IClientDocument document, ReportType type) {
		return this;
	}

	@Override
	public void generate() throws Exception {
	}
}
