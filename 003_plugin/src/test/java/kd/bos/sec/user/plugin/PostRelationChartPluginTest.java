/*
 * Drives the position relation chart form with PostRelationChartPlugin through FormView, and
 * checks both what the custom control receives and what the holder entry lists. Each test starts
 * from the state set up by PluginTestData.reset. It opens the form through open with custom
 * parameters and acts on it with setValue, clickItem, customEvent, openF7 or closeForm. It then
 * reads the result back through chartData, chartRoot, counts and holders. The assertions assume
 * report type 5201 with root position 5101, positions 5102 and 5103 below it, and 5104 below 5102.
 */
package kd.bos.sec.user.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

class PostRelationChartPluginTest {
    private static final String FORM = "bos_postrelationschart";

    @BeforeEach
    void setUp() {
        // Runs before every test, so each test starts from what this call sets up for 5021, even
        // after a test has deleted rows with DB.runScript.
        PluginTestData.reset(5021L);
    }

    private static FormView open(Map<String, ?> params) {
        return FormView.open(FORM, PostRelationChartPlugin.class, params);
    }

    /**
     * The control's data is a two-element array: index 0 holds the tree payload map, and index 1
     * holds the focus call map, or null, or an empty map.
     */
    private static Object[] chartData(FormView view) {
        return (Object[]) ((CustomControl) view.getControl("customcontrolap")).getData();
    }

    @SuppressWarnings("unchecked")
    private static TreeNode chartRoot(Object[] data) {
        List<TreeNode> roots = (List<TreeNode>) ((Map<String, Object>) data[0]).get("value");
        // Fails unless the payload's "value" list holds exactly one node, so a chart always hangs
        // off a single root position.
        assertEquals(1, roots.size());
        return roots.get(0);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Integer> counts(TreeNode node) {
        // Each node carries a map with key u (holders) and key p (positions below).
        return (Map<String, Integer>) node.getData();
    }

    private static List<Object> holders(FormView view) {
        List<Object> names = new ArrayList<>();
        // Collects the "name" of every entryentity row in row order, which is the order the plugin
        // filled the entry.
        view.getModel().getEntryRows("entryentity").forEach(row -> names.add(row.get("name")));
        return names;
    }

    @Test
    void openShowsTheChartOfTheTypeFocusedOnThePosition() {
        FormView view = open(Map.of("reporttype", "5201", "position", "5102"));

        assertEquals(5201L, ((DynamicObject) view.getModel().getValue("reporttype")).getPkValue());
        assertEquals(5102L, ((DynamicObject) view.getModel().getValue("position")).getPkValue());
        Object[] data = chartData(view);
        TreeNode root = chartRoot(data);
        assertEquals("5101", root.getId());
        // u: distinct holders, p: all positions below
        assertEquals(Map.of("u", 1, "p", 3), counts(root));
        // Root 5101 has p 3, which counts 5102, 5103 and the grandchild 5104. That is every
        // position below it, not only the direct children, while 5102 has p 1, for 5104 alone.
        TreeNode rd = root.getTreeNode("5102");
        assertEquals(Map.of("u", 2, "p", 1), counts(rd));
        assertEquals(Map.of("u", 2, "p", 0), counts(root.getTreeNode("5104")));
        assertEquals(Map.of("u", 0, "p", 0), counts(root.getTreeNode("5103")));
        // The second element asks the chart to focus the position, passing its id as text.
        assertEquals(Map.of("methodName", "setPositionFocus", "value", "5102"), data[1]);
    }

    @Test
    void queryRedrawsTheChartAndListsTheHoldersOfThePosition() {
        FormView view = open(Map.of("reporttype", "5201"));
        view.setValue("position", 5102L);
        view.clickItem("tblquery");

        Object[] data = chartData(view);
        assertEquals("5101", chartRoot(data).getId());
        // Only checks that a randomKey is sent with the redrawn tree, not its value.
        assertNotNull(((Map<?, ?>) data[0]).get("randomKey"));
        assertEquals(Map.of("methodName", "setPositionFocus", "value", "5102"), data[1]);
        assertEquals(List.of("李四", "王五"), holders(view));
        // A holder row carries exactly these four fields: name, number, department and the
        // department's full name.
        assertEquals(Map.of("name", "李四", "number", "lisi", "dpt", "研发部", "dptfullname", "总公司_研发部"),
                view.getModel().getEntryRows("entryentity").get(0));

        // without a position only the tree is sent
        view.setValue("position", "");
        // With the position cleared, refresh still sends the tree, but slot 1 becomes null, unlike
        // the empty map sent when the form opens without parameters.
        view.clickItem("tblrefresh");
        assertNull(chartData(view)[1]);
    }

    @Test
    void queryWithoutReportTypeWarnsAndRefreshStaysSilent() {
        FormView view = open(Map.of());
        view.clickItem("tblrefresh");
        assertTrue(view.getMessages().isEmpty());
        // opened without parameters, both parts of the chart are empty
        assertEquals(Map.of(), chartData(view)[0]);
        assertEquals(Map.of(), chartData(view)[1]);

        view.clickItem("tblquery");
        assertEquals(List.of("tip: 请选择汇报类型。"), view.getMessages());
        assertEquals(Map.of(), chartData(view)[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    void aTypeThatIsGoneOrHasNoRootPositionShowsNoChart() {
        FormView view = open(Map.of("reporttype", "5209"));
        // Type 5209 does not load, so the field stays null and the chart payload stays an empty
        // map.
        assertNull(view.getModel().getValue("reporttype"));
        assertEquals(Map.of(), chartData(view)[0]);

        DB.runScript("delete from t_org_reportrelation where fid = 5301;");
        view = open(Map.of("reporttype", "5201"));
        // With the type's root relation deleted, the type loads but its root list is empty. An
        // empty list here tells this case apart from the empty map for a missing type.
        assertEquals(List.of(), ((Map<String, Object>) chartData(view)[0]).get("value"));
    }

    @Test
    void clickingAPositionListsItsHoldersAndSkipsIncompleteAssignments() {
        FormView view = open(Map.of("reporttype", "5201", "position", "5102"));
        view.customEvent("customcontrolap", "clickPosition", "5101");
        assertEquals(List.of("张三"), holders(view));

        // 5104: the first assignment has no org structure, the second is complete
        view.customEvent("customcontrolap", "clickPosition", "5104");
        assertEquals(List.of("李四"), holders(view));

        // Events other than clickPosition leave the entry as it was.
        view.customEvent("customcontrolap", "otherEvent", "5102");
        assertEquals(List.of("李四"), holders(view));
    }

    @Test
    void positionPickerOffersOnlyThePositionsOfTheType() {
        FormView view = open(Map.of("reporttype", "5201"));
        view.openF7("position");

        ListShowParameter list = (ListShowParameter) view.getOpenedForms().get(0);
        assertEquals("bos_position", list.getFormId());
        List<Object> offered = new ArrayList<>();
        // Loading bos_position with the picker's own filters shows which positions it offers: here
        // exactly the four positions of 5201's relations.
        for (DynamicObject row : EntityStore.load("bos_position",
                list.getListFilterParameter().getAllFilters().toArray(new QFilter[0]))) {
            offered.add(row.getPkValue());
        }
        assertEquals(List.of(5101L, 5102L, 5103L, 5104L), offered);

        view.closeForm("bos_position", List.of(5103L));
        assertEquals(5103L, ((DynamicObject) view.getModel().getValue("position")).getPkValue());
    }

    @Test
    void changingTheTypeClearsThePositionAndWithoutTypeThePickerIsCancelled() {
        FormView view = open(Map.of("reporttype", "5201", "position", "5102"));
        // Switching to another type clears the position, because the old position may not belong
        // to the new type.
        view.setValue("reporttype", 1690596074244322304L);
        assertNull(view.getModel().getValue("position"));

        view.setValue("reporttype", "");
        view.openF7("position");
        assertEquals(List.of("tip: 请选择汇报类型。"), view.getMessages());
        // With no type, the picker is refused with a tip and no list form opens.
        assertTrue(view.getOpenedForms().isEmpty());
    }
}
