package kd.bos.entity.filter;

/** Stand-in for the platform's filter condition of a data rule. TODO skeleton. */
public class FilterCondition {
}
