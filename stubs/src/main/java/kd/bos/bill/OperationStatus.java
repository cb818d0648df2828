// Stand-in for the host platform (not the real kd.bos API): the state a bill page is opened in.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
