/*
 * Checks a BaseDataValidator subclass through getErrorMsg. A thrown KDBizException's message
 * becomes the error. A blank value either yields the blank message built from the field name 编码,
 * or, when blanks are allowed, skips prepare and check entirely.
 */
package kd.bos.permission.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/** A base-data validator subclass (J12): blank rule, prepare/check errors. */
class BaseDataValidatorTest {

    /** The number must be one known in prepare. */
    static class NumberValidator extends BaseDataValidator {
        String known;

        NumberValidator(String number, boolean blankAble) {
            super(number, "编码", blankAble);
        }

        @Override
        public void prepare() {
            known = "A001";
        }

        @Override
        public void check() {
            // known is only set in prepare, so check depends on prepare running first.
            if (!known.equals(checkObj)) {
                addErrorMsg("first");
                throw new KDBizException(new ErrorCode("0", checkObjName + " " + checkObj + " 不存在。"));
            }
        }
    }

    @Test
    void knownValuePassesAndUnknownOneGivesTheCheckError() {
        assertNull(new NumberValidator("A001", false).getErrorMsg());
        // The result is the exception's message, not the "first" added just before the throw.
        assertEquals("编码 A002 不存在。", new NumberValidator("A002", false).getErrorMsg());
    }

    @Test
    void blankValueIsAnErrorUnlessAllowed() {
        assertEquals("编码不能为空。", new NumberValidator(" ", false).getErrorMsg());
        NumberValidator allowed = new NumberValidator("", true);
        assertNull(allowed.getErrorMsg());
        // known stays null, so prepare never ran for an allowed blank value.
        assertNull(allowed.known);
    }
}
