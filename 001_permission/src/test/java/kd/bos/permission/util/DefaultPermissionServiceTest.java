/*
 * Loads the shared function-permission fixture before each test and checks two paths for form FORM
 * in app bapp1. One is the view filter from PermFilterUtil, applied to a real load of positions
 * 2601-2604. The other is the PermissionService chosen by the factory, used for item and
 * operation-rule checks. Expected sets differ per user, so each user id stands for one grant set
 * in the fixture.
 */
package kd.bos.permission.util;

import static kd.bos.permission.FuncPermTestData.EDIT;
import static kd.bos.permission.FuncPermTestData.FORM;
import static kd.bos.permission.FuncPermTestData.VIEW;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.FuncPermTestData;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.service.PermissionServiceDefaultImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The view filter and the default permission service of a normal form (bos_position, org field dpt). */
class DefaultPermissionServiceTest {

    @BeforeEach
    void load() throws IOException {
        FuncPermTestData.load();
    }

    /** Test positions 2601-2604 that the view filter of the user lets through. */
    private static Set<Long> visible(long userId) {
        QFilter filter = PermFilterUtil.getViewPermFilter(userId, "bapp1", FORM);
        // The id filter limits the load to the four test positions, so other rows of the form
        // cannot affect the result; both filters apply together.
        return Arrays.stream(BusinessDataServiceHelper.load(FORM, "id",
                        new QFilter[]{filter, new QFilter("id", "in", List.of(2601L, 2602L, 2603L, 2604L))}))
                .map(o -> o.getLong("id")).collect(Collectors.toSet());
    }

    @Test
    void viewFilterJoinsObjectsDataRuleAndOperationRule() {
        assertEquals(Set.of(2604L), visible(2104), "orgs 2001 and 2004 only");
        assertEquals(Set.of(2601L), visible(2102), "enabled (data rule) and numbered B-P1/B-P2 (view rule)");
        assertEquals(Set.of(2601L, 2602L, 2603L, 2604L), visible(2105));
        assertEquals(Set.of(), visible(2106));
        RequestContext.get().setCurrUserId(2104);
        try {
            // User id 0 falls back to the request context's current user, so the result matches
            // user 2104; the finally resets the context for other tests.
            assertEquals(Set.of(2604L), visible(0));
        } finally {
            RequestContext.get().setCurrUserId(0);
        }
    }

    @Test
    void defaultServiceChecksItemsAndOperationRule() {
        PermissionService service = PermissionServiceImplFactory.getImpl(FORM);
        assertInstanceOf(PermissionServiceDefaultImpl.class, service);
        assertEquals(Map.of(VIEW, true, EDIT, false), service.checkMultiPermItemInfos(2102, FORM, Set.of(VIEW, EDIT)));
        // The overload that takes the app id gives user 2103 the same answer that the one without
        // it gives user 2102.
        assertEquals(Map.of(VIEW, true, EDIT, false), service.checkMultiPermItemInfos(2103, "bapp1", FORM, Set.of(VIEW, EDIT)));
        StringBuilder tips = new StringBuilder();
        assertEquals(Map.of(2601L, true, 2602L, true, 2603L, false),
                service.checkOperationRule(2102L, FORM, "view", List.of(2601L, 2602L, 2603L), tips));
        assertTrue(tips.toString().contains("2603"));
        // 2603 passes the view operation rule for user 2104 although the view filter hides it from
        // that user, so this check does not apply the org limit.
        assertEquals(Map.of(2603L, true), service.checkOperationRule(2104L, FORM, "view", List.of(2603L), new StringBuilder()));
    }
}
