/*
 * Names, flags and id for report submission; ActivationThread passes these same values to
 * ReportApi.submitReport as literals.
 */
package com.elvora.control.core;

class ReportConstants
{
	public static final String SYSTEM_INFO_TYPE = "SystemInfo";

	public static final String SYSTEM_REPORT_TYPE = "SystemReport";

	public static final int DEFAULT_FLAGS = 0;

	public static final String TEST_BLASTER_ID = "TestBlasterId";
	
	final QSApp app;

	private ReportConstants(QSApp app) {
		this.app = app;
	}
}
