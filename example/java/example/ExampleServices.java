/*
 * Registers the property, constant and report services that the library looks up through
 * ServiceUtil.
 */
package example;

import com.oe.common.reports.DefaultReportService;
import com.oe.common.reports.IReportGenerator;
import com.oe.common.reports.IReportService;
import com.oe.common.services.IConstService;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.PropertyService;
import com.oe.common.services.references.RoleReferenceService;
import com.oe.common.util.ServiceUtil;

/**
 * Registers the example's services. Runs before any library class that reads them loads.
 */
public class ExampleServices {

	public static void register(String userFile, String appFile) {
		// Registered before the others; code such as the error reporter reads its settings through
		// this service.
		ServiceUtil.register(IPropertyService.class, new PropertyService(userFile, appFile));
		ServiceUtil.register(IConstService.class, new ExampleConst());
		ServiceUtil.register(IReportGenerator.class, new ExampleReportGenerator());
		DefaultReportService reportService = new DefaultReportService();
		// The report service is initialised before it is registered, so any lookup gets a ready
		// instance.
		reportService.init();
		ServiceUtil.register(IReportService.class, reportService);
		ServiceUtil.register(RoleReferenceService.class, new RoleReferenceService());
	}
}
