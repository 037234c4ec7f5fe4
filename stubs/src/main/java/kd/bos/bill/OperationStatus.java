/*
 * Host stand-in: the status a bill view is opened in.
 */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, VIEW, EDIT
}
