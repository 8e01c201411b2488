package kd.bos.nocode;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's no-code runtime: whether a form is a no-code bill, and the filter
 * that a no-code condition text describes.
 */
public interface NoCodeRuntimeService {
    boolean isNoCodeBill(String formId);

    QFilter getQFilter(String entityNumber, String rule);
}
