package kd.bos.db;

import java.sql.ResultSet;

/** Stand-in for the platform's result-set callback of {@link DB#query}. */
@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
