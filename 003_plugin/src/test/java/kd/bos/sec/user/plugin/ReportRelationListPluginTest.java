/*
 * Exercises ReportRelationListPlugin on a TreeListView. The cmbstandardlst combo picks a report
 * type, the tree shows that type as the top node with its positions nested by superior, and the
 * bill list shows the relation rows chosen by the focused node. Tests open the view with open or
 * openOnType and act through clicks, node focus, confirm answers and the forms the plugin opens.
 * They then check the tree through getShownParents and focus, the list through rows, and the
 * stored relations through relations or EntityStore. The data assumed is type 5201 with relations
 * 5301 to 5304, placing 5101 at the root, 5102 and 5103 under it, and 5104 under 5102.
 */
package kd.bos.sec.user.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

class ReportRelationListPluginTest {
    /**
     * The type the combo selects on open and whose delete is refused as preset data. It is held as
     * text because combo values are strings.
     */
    private static final String PRESET = "1690596074244322304";

    @BeforeEach
    void setUp() {
        PluginTestData.reset(5021L);
    }

    private static TreeListView open() {
        // The cast holds because this form id opens as a tree list.
        return (TreeListView) FormView.open("bos_reportrelation", ReportRelationListPlugin.class, Map.of());
    }

    private static TreeListView openOnType() {
        TreeListView view = open();
        view.setValue("cmbstandardlst", "5201");
        return view;
    }

    private static List<Object> rows(TreeListView view) {
        List<Object> pks = new ArrayList<>();
        view.getBillList().getRows().forEach(row -> pks.add(row.getPkValue()));
        return pks;
    }

    private static Object focus(TreeListView view) {
        // The focus id is text, either a position id such as "5102" or the type id for the top
        // node.
        return view.getTreeView().getTreeState().getFocusNode().get("id");
    }

    /** The positions of the type's relations: position -> superior (0 for none). */
    private static Map<Long, Long> relations() {
        // A TreeMap keeps the positions sorted, so the map compares the same way in every run.
        Map<Long, Long> map = new TreeMap<>();
        for (DynamicObject obj : EntityStore.load("bos_reportrelation", new QFilter[]{new QFilter("reporttype", "=", 5201L)})) {
            map.put(obj.getLong("position_id"), obj.getLong("superiorposition_id"));
        }
        return map;
    }

    private static List<String> comboValues(TreeListView view) {
        List<String> values = new ArrayList<>();
        for (ComboItem item : ((ComboEdit) view.getControl("cmbstandardlst")).getComboItems()) {
            values.add(item.getValue());
        }
        return values;
    }

    @Test
    void opensOnThePresetTypeAndSwitchingTypeBuildsItsPositionTree() {
        TreeListView view = open();
        // The preset type hides new and delete, shows only its own top node and lists no rows.
        assertEquals(PRESET, view.getModel().getValue("cmbstandardlst"));
        assertTrue(comboValues(view).containsAll(List.of("5201", PRESET)));
        assertFalse(view.isVisible("tblnew"));
        assertFalse(view.isVisible("tbldel"));
        // getShownParents maps each node id to its parent id, with an empty text for the type node
        // at the top.
        assertEquals(Map.of(PRESET, ""), view.getTreeView().getShownParents());
        assertEquals(PRESET, focus(view));
        assertTrue(rows(view).isEmpty());

        view.setValue("cmbstandardlst", "5201");
        assertTrue(view.isVisible("tblnew"));
        // For example, "5104" maps to "5102", which matches relation 5304 placing 5104 under 5102.
        assertEquals(Map.of("5201", "", "5101", "5201", "5102", "5101", "5103", "5101", "5104", "5102"),
                view.getTreeView().getShownParents());
        assertEquals("5201", focus(view));
        // With the type node focused, all four relations of the type are listed.
        assertEquals(List.of(5301L, 5302L, 5303L, 5304L), rows(view));

        view.expandNode("5102");
        // Expanding 5102 loads its children, whose first is 5104.
        assertEquals("5104", view.getTreeModel().getRoot().getTreeNode("5102").getChildren().get(0).getId());
    }

    @Test
    void aTypeWithoutRootPositionShowsNoPositionTree() {
        DB.runScript("delete from t_org_reportrelation where fid = 5301;");
        TreeListView view = openOnType();
        view.expandNode("5102");
        // Without root relation 5301, no position appears even after expanding 5102, because the
        // tree needs a root position.
        assertEquals(Map.of("5201", ""), view.getTreeView().getShownParents());
        // The list still shows the other three relations, so it does not depend on the tree having
        // a root.
        assertEquals(List.of(5302L, 5303L, 5304L), rows(view));
    }

    @Test
    void theListFollowsTheNodeAndTheIncludeChildrenBox() {
        // Adds relation 5305, putting 5106 under 5104, so a grandchild of 5102 exists and the
        // include-children box makes a visible difference.
        DB.runScript("insert into t_org_reportrelation values (5305, 5201, 5106, 5104);");
        TreeListView view = openOnType();
        view.clickNode("5101");
        // Without the box, 5101 lists its own relation 5301 and its direct children's, 5302 and
        // 5303, but not 5304 one level deeper.
        assertEquals(List.of(5301L, 5302L, 5303L), rows(view));
        view.clickNode("5102");
        assertEquals(List.of(5302L, 5304L), rows(view));

        view.setValue("chkincludechild", true);
        // Ticking the box reloads the list without another click, adding 5305 under 5104.
        assertEquals(List.of(5302L, 5304L, 5305L), rows(view));
        view.clickNode("5101");
        // With the box, 5101 reaches all five relations of the type.
        assertEquals(5, rows(view).size());
        view.clickNode("5103");
        // 5103 has no children, so only its own relation shows.
        assertEquals(List.of(5303L), rows(view));

        // the filter container's search drops the node filter for that request only
        view.search();
        assertEquals(5, rows(view).size());
        view.clickNode("5103");
        // A later node click restores the node filter.
        assertEquals(List.of(5303L), rows(view));
    }

    @Test
    void addsTheChosenPositionsUnderTheFocusedNode() {
        TreeListView view = openOnType();
        view.clickNode("5103");
        view.clickItem("tblnew");

        ListShowParameter list = (ListShowParameter) view.getOpenedForms().get(0);
        assertEquals("bos_position", list.getFormId());
        assertTrue(list.isMultiSelect());
        assertEquals("5201", list.getCustomParam("cmbstandardlst"));
        // The picker excludes only the focused position itself.
        assertEquals("[id not in 5103]", list.getListFilterParameter().getAllFilters().toString());

        view.closeForm("bos_position", List.of(5106L, 5107L));
        assertEquals(List.of("success: 新增成功。"), view.getMessages());
        // Each chosen position is saved under the focused position 5103.
        assertEquals(5103L, relations().get(5106L));
        assertEquals(5103L, relations().get(5107L));
        assertEquals("5103", view.getTreeView().getShownParents().get("5107"));
        // After the add, the focus stays on the node the positions were added under.
        assertEquals("5103", focus(view));
    }

    @Test
    void aSecondRootIsRefusedButAnEmptyTypeTakesItsRoot() {
        TreeListView view = openOnType();
        view.clickItem("tblnew");
        // The focus is still on the type node, so new would add a root; it is refused because 5301
        // already holds 5101 as the root.
        assertEquals(List.of("tip: 该汇报类型下已存在根岗位，不允许新增根岗位。"), view.getMessages());
        assertTrue(view.getOpenedForms().isEmpty());

        DB.runScript("insert into t_org_reporttype (fid, fnumber, fname) values (5202, 'NEW', '新类型');");
        view.setValue("cmbstandardlst", "5202");
        view.clickItem("tblnew");
        // The root picker is single-select, since a type holds one root.
        assertFalse(((ListShowParameter) view.getOpenedForms().get(0)).isMultiSelect());
        view.closeForm("bos_position", List.of(5101L));
        DynamicObject root = EntityStore.load("bos_reportrelation", new QFilter[]{new QFilter("reporttype", "=", 5202L)}).get(0);
        assertEquals(5101L, root.getLong("position_id"));
        // The root is saved with no superior, which relations() would read as 0 through getLong.
        assertNull(root.get("superiorposition"));
        assertEquals("5202", view.getTreeView().getShownParents().get("5101"));
    }

    @Test
    void editingARelationMovesItsNode() {
        TreeListView view = openOnType();
        view.clickHyperLink(5304L);
        BaseShowParameter bill = (BaseShowParameter) view.getOpenedForms().get(0);
        assertEquals("bos_reportrelation", bill.getFormId());
        assertEquals(5304L, bill.getPkId());
        // The "modify" action id on the close callback is what makes closing the bill update the
        // tree.
        assertEquals("modify", bill.getCloseCallBack().getActionId());

        view.saveForm("bos_reportrelation", Map.of("superiorposition", 5103L));
        // The returned map names the moved position and its new superior, and both the shown tree
        // and the tree model reparent 5104 under 5103.
        view.closeForm("bos_reportrelation", Map.of("positionId", 5104L, "superiorPositionId", 5103L));
        assertEquals("5103", view.getTreeView().getShownParents().get("5104"));
        assertEquals("5103", view.getTreeModel().getRoot().getTreeNode("5104").getParentid());
    }

    @Test
    void theRootRelationAndPositionsOutsideTheAdminsOrgsCannotBeEdited() {
        TreeListView view = openOnType();
        view.clickHyperLink(5301L);
        // Clicking the root relation's hyperlink is refused before any form opens.
        assertEquals(List.of("tip: 根岗位不允许修改。"), view.getMessages());
        assertTrue(view.getOpenedForms().isEmpty());

        // 5023 administers the sales department only
        RequestContext.get().setCurrUserId(5023L);
        view.clickHyperLink(5304L);
        // 5304's position lies outside user 5023's orgs, so it is refused with an error.
        assertEquals(List.of("error: 该岗位不在管理员的行政组织管辖范围内。"), view.getMessages());
        assertTrue(view.getOpenedForms().isEmpty());
        view.clickHyperLink(5303L);
        // 5303's position is within that user's orgs, so its bill opens.
        assertEquals(1, view.getOpenedForms().size());
    }

    @Test
    void afterADeleteTheFocusMovesToTheParent() {
        TreeListView view = openOnType();
        view.clickNode("5104");
        view.doOperation("delete", 5304L);
        // Deleting the focused node's relation moves the focus to its parent and removes the node.
        assertEquals("5102", focus(view));
        assertFalse(view.getTreeView().getShownParents().containsKey("5104"));
        // The list then shows what 5102 still covers: its own relation only.
        assertEquals(List.of(5302L), rows(view));

        // the root position's parent is the tree root
        view.clickNode("5101");
        view.doOperation("delete", 5303L);
        // The focus goes to the parent of the focused node 5101, not of the deleted row's position
        // 5103.
        assertEquals("5201", focus(view));
        // The list shows 5301 and 5302, since 5304 was deleted before.
        assertEquals(List.of(5301L, 5302L), rows(view));
    }

    @Test
    void theChartOpensWithTheTypeAndTheFocusedPosition() {
        TreeListView view = openOnType();
        view.clickNode("5102");
        view.clickItem("tblchart");
        FormShowParameter chart = view.getOpenedForms().get(0);
        assertEquals("bos_postrelationschart", chart.getFormId());
        assertEquals(ShowType.MainNewTabPage, chart.getOpenStyle().getShowType());
        // The chart receives the type and the focused position as text, the parameters
        // PostRelationChartPluginTest opens with.
        assertEquals(Map.of("reporttype", "5201", "position", "5102"), chart.getCustomParams());

        view.clickNode("5201");
        view.clickItem("tblchart");
        // With the type node focused, no position is passed. The form is index 1 because the first
        // chart form is still in getOpenedForms.
        assertEquals(Map.of("reporttype", "5201"), view.getOpenedForms().get(1).getCustomParams());
    }

    @Test
    void theChartNeedsTheQueryPermission() {
        // Resets for user 5024 instead, for whom the test expects the chart's query permission to
        // be missing.
        PluginTestData.reset(5024L);
        TreeListView view = openOnType();
        view.clickItem("tblchart");
        assertEquals(List.of("error: 无“岗位关系图”的“查询”权限，请联系管理员。"), view.getMessages());
        assertTrue(view.getOpenedForms().isEmpty());
    }

    @Test
    void reportTypesAreAddedEditedAndDeleted() {
        TreeListView view = open();
        view.clickItem("btnnew");
        BaseShowParameter add = (BaseShowParameter) view.getOpenedForms().get(0);
        assertEquals(OperationStatus.ADDNEW, add.getStatus());
        view.saveForm("bos_reporttype", Map.of("id", 5202L, "number", "TMP", "name", "临时汇报"));
        // Closing with no returned data still reloads the combo, which gains 5202 while the
        // selection stays on the preset.
        view.closeForm("bos_reporttype", null);
        assertTrue(comboValues(view).contains("5202"));
        assertEquals(PRESET, view.getModel().getValue("cmbstandardlst"));

        view.setValue("cmbstandardlst", "5202");
        view.clickItem("btnedit");
        BaseShowParameter edit = (BaseShowParameter) view.getOpenedForms().get(0);
        assertEquals(OperationStatus.EDIT, edit.getStatus());
        // The edit form gets the combo's text value as its primary key.
        assertEquals("5202", edit.getPkId());
        view.saveForm("bos_reporttype", Map.of("name", "临时汇报2"));
        view.closeForm("bos_reporttype", null);
        assertEquals("5202", view.getModel().getValue("cmbstandardlst"));
        // The renamed caption shows in the combo, and the selection is kept.
        assertEquals("临时汇报2", ((ComboEdit) view.getControl("cmbstandardlst")).getComboItems().stream()
                .filter(i -> "5202".equals(i.getValue())).findFirst().get().getCaption().toString());

        view.clickItem("btndel");
        assertNotNull(view.getConfirmMessage());
        // The delete happens only after the confirm is answered Yes.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of("success: 删除成功。"), view.getMessages());
        assertNull(EntityStore.loadByPk("bos_reporttype", 5202L));
        assertFalse(comboValues(view).contains("5202"));
        assertEquals(PRESET, view.getModel().getValue("cmbstandardlst"));
        // After a delete the combo falls back to the preset, and the tree resets to its top node.
        assertEquals(Map.of(PRESET, ""), view.getTreeView().getShownParents());
    }

    @Test
    void typesInUseThePresetAndUsersWithoutPermissionCannotDelete() {
        TreeListView view = openOnType();
        view.clickItem("btndel");
        view.answerConfirm(MessageBoxResult.Yes);
        // A type that still has relations is refused after the confirm, and the row stays.
        assertEquals(List.of("tip: 该汇报类型下还存在岗位，不能删除。"), view.getMessages());
        assertNotNull(EntityStore.loadByPk("bos_reporttype", 5201L));

        view.setValue("cmbstandardlst", PRESET);
        view.clickItem("btndel");
        view.answerConfirm(MessageBoxResult.Yes);
        // The preset type is refused with an error rather than a tip.
        assertEquals(List.of("error: 预置数据不允许删除。"), view.getMessages());

        RequestContext.get().setCurrUserId(5024L);
        view.clickItem("btnnew");
        // Without the function permission, new is refused before any form opens.
        assertEquals(List.of("error: 您没有汇报类型”新增“操作的功能权限，请联系管理员。"), view.getMessages());
        view.clickItem("btndel");
        // For delete, the same user gets no confirm box at all.
        assertNull(view.getConfirmMessage());
    }

    @Test
    void aRowClickFocusesThePositionsNode() {
        TreeListView view = openOnType();
        view.clickRow(5304L);
        assertEquals("5104", focus(view));
        // A row click sets both the tree state's focus and the tree model's current node to the
        // row's position.
        assertEquals("5104", view.getTreeModel().getCurrentNodeId());
    }
}
