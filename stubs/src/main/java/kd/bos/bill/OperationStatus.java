package kd.bos.bill;

/** Stand-in for the status a bill form opens in. */
public enum OperationStatus {
    ADDNEW, EDIT
}
