// Stand-in for the host platform's group of report columns.
package kd.bos.entity.report;

public class ReportColumnGroup extends AbstractReportColumn {
}
