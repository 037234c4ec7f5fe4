/*
 * Host stand-in: a field that stores the attachment count of a form in its own column.
 */
package kd.bos.mservice.svc.attach;

public interface IAttachmentCountField {
	String getFieldName();
}
