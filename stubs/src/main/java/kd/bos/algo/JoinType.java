package kd.bos.algo;

/** Stand-in for the platform's join type of {@link DataSet#join(DataSet, JoinType)}. */
public enum JoinType {
    INNER, LEFT
}
