/*
 * Host stand-in: a date range field stored in a start and an end column.
 */
package kd.bos.metadata.entity.commonfield;

public class DateRangeField extends Field<DateRangeField> {
	private String startDateFieldName;
	private String endDateFieldName;
	private String startDateFieldKey;
	private String endDateFieldKey;

	public String getStartDateFieldName() { return startDateFieldName; }
	public void setStartDateFieldName(String startDateFieldName) { this.startDateFieldName = startDateFieldName; }
	public String getEndDateFieldName() { return endDateFieldName; }
	public void setEndDateFieldName(String endDateFieldName) { this.endDateFieldName = endDateFieldName; }
	public String getStartDateFieldKey() { return startDateFieldKey; }
	public void setStartDateFieldKey(String startDateFieldKey) { this.startDateFieldKey = startDateFieldKey; }
	public String getEndDateFieldKey() { return endDateFieldKey; }
	public void setEndDateFieldKey(String endDateFieldKey) { this.endDateFieldKey = endDateFieldKey; }
}
