/*
 * Host stand-in: marks a field that holds attachments.
 */
package kd.bos.mservice.svc.attach;

public interface IAttachmentField {
}
