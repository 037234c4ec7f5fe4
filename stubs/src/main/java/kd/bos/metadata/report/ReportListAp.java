/*
 * Host stand-in: a report list control.
 */
package kd.bos.metadata.report;

import kd.bos.metadata.list.BillListAp;

public class ReportListAp extends BillListAp {
}
