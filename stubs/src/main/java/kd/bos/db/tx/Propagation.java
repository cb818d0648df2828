// Stand-in for the host platform (not the real kd.bos API): how a transaction handle relates to the one already open.
package kd.bos.db.tx;

public enum Propagation {
    REQUIRED,
    REQUIRES_NEW,
    NESTED,
    NOT_SUPPORTED
}
