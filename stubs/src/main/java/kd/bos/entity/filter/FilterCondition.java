package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform's filter condition of a data rule: its filter rows; a new one has none. */
public class FilterCondition {
    private final List<Object> filterRow = new ArrayList<>();

    public List<Object> getFilterRow() {
        return filterRow;
    }
}
