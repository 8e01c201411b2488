package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's tree list view: a form whose tree picks the node that filters its
 * list. The form metadata's "list" names the listed entity, the list control, the tree control,
 * the tree toolbar and the columns shown.
 * <p>
 * On open the plugin builds the tree root (initializeTree), then the tree is refreshed.
 * refreshTreeView asks the plugin for the root's children (refreshNode), keeps them under the
 * model's root and shows that tree; the current node keeps the focus unless the model goes back
 * to the root; then the list is reloaded with the plugin's filters (setFilter, and
 * buildTreeListFilter for the current node). Clicking a node focuses it and reloads the list;
 * clicking a hyperlink opens the row's bill (beforeShowBill first) unless the plugin cancels it.
 */
public class TreeListView extends FormView {
    private final TreeListModel treeModel = new TreeListModel();

    public TreeListView(String formId, JSONObject meta, Class<? extends AbstractFormPlugin> pluginClass,
                        FormShowParameter formShowParameter) {
        super(formId, meta, pluginClass, formShowParameter);
    }

    private JSONObject list() {
        return getMeta().getJSONObject("list");
    }

    private StandardTreeListPlugin listPlugin() {
        return (StandardTreeListPlugin) getPlugin();
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    public TreeView getTreeView() {
        return getControl(list().getString("tree"));
    }

    public BillList getBillList() {
        return getControl(list().getString("control"));
    }

    @Override
    protected Control createControl(String key, String kind) {
        if ("billlist".equals(kind)) {
            return new BillList(key, this, list().getString("entity"));
        }
        if ("treeview".equals(kind)) {
            return new TreeView(key, this);
        }
        return super.createControl(key, kind);
    }

    @Override
    protected void bindData(AbstractFormPlugin p) {
        listPlugin().initializeTree(new EventObject(this));
        super.bindData(p);
        refreshTreeView();
    }

    public void refreshTreeView() {
        TreeNode root = treeModel.getRoot();
        RefreshNodeEvent evt = new RefreshNodeEvent(getTreeView(), root.getId());
        listPlugin().refreshNode(evt);
        root.setChildren(evt.getChildNodes() == null ? new ArrayList<>() : new ArrayList<>(evt.getChildNodes()));
        TreeView treeView = getTreeView();
        treeView.show(root);
        if (treeModel.isGobackToRoot() || treeModel.getCurrentNodeId() == null) {
            treeModel.setCurrentNodeId(root.getId());
        }
        treeView.focus("", treeModel.getCurrentNodeId());
        loadList();
    }

    /** A click on a node: it gets the focus, becomes the current node and the list is reloaded. */
    public void treeNodeClick(String parentId, String nodeId) {
        getTreeView().focus(parentId, nodeId);
        treeModel.setCurrentNodeId(nodeId);
        loadList();
    }

    private void loadList() {
        SetFilterEvent setFilter = new SetFilterEvent(getBillList());
        listPlugin().setFilter(setFilter);
        BuildTreeListFilterEvent nodeFilter = new BuildTreeListFilterEvent(getTreeView(), treeModel.getCurrentNodeId());
        listPlugin().buildTreeListFilter(nodeFilter);
        List<QFilter> filters = new ArrayList<>(setFilter.getQFilters());
        filters.addAll(nodeFilter.getQFilters());
        getBillList().load(filters);
    }

    @Override
    protected String operationEntity() {
        return list().getString("entity");
    }

    @Override
    protected void afterOperation() {
        loadList();
    }

    @Override
    protected boolean clickTreeToolbar(AbstractFormPlugin p, String toolbar, Control item) {
        if (!list().getString("treeToolbar").equals(toolbar)) {
            return false;
        }
        listPlugin().treeToolbarClick(new EventObject(item));
        return true;
    }

    // ---- a person's actions

    /** The person expands a node: the plugin gives its children. */
    public void expandNode(String nodeId) {
        request(p -> {
            TreeNode node = treeModel.getRoot().getTreeNode(nodeId);
            RefreshNodeEvent evt = new RefreshNodeEvent(getTreeView(), nodeId);
            listPlugin().refreshNode(evt);
            if (node != null && evt.getChildNodes() != null) {
                node.setChildren(new ArrayList<>(evt.getChildNodes()));
                node.setIsOpened(true);
                getTreeView().show(treeModel.getRoot());
            }
        });
    }

    /** The person clicks a node of the tree. */
    public void clickNode(String nodeId) {
        request(p -> {
            TreeNode node = treeModel.getRoot().getTreeNode(nodeId);
            getTreeView().treeNodeClick(node == null ? "" : node.getParentid(), nodeId);
        });
    }

    /** The person clicks the search button of the filter container. */
    public void search() {
        request(p -> {
            listPlugin().filterContainerSearchClick(new FilterContainerSearchClickArgs(this));
            loadList();
        });
    }

    /** The person clicks the hyperlink of a list row: the row's bill opens unless the plugin cancels. */
    public void clickHyperLink(long pk) {
        request(p -> {
            BillList billList = getBillList();
            billList.setFocusRowPkId(pk);
            HyperLinkClickArgs args = new HyperLinkClickArgs(new EventObject(billList));
            listPlugin().billListHyperLinkClick(args);
            if (args.isCancel()) {
                return;
            }
            BaseShowParameter bill = new BaseShowParameter();
            bill.setFormId(billList.getEntityNumber());
            bill.setPkId(pk);
            bill.setStatus(OperationStatus.EDIT);
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listPlugin().beforeShowBill(new BeforeShowBillFormEvent(billList, bill));
            showForm(bill);
        });
    }

    /** The person clicks a list row. */
    public void clickRow(long pk) {
        request(p -> {
            ListRowClickEvent evt = new ListRowClickEvent(getBillList(), new ListSelectedRow(pk));
            listPlugin().listRowClick(evt);
            if (!evt.isCancel()) {
                getBillList().setFocusRowPkId(pk);
            }
        });
    }

    @Override
    protected void describeMore(StringBuilder out) {
        out.append("  tree:\n");
        getTreeView().render(out, "  ");
        BillList billList = getBillList();
        out.append("  list ").append(billList.getEntityNumber()).append(" filters ").append(billList.getFilters())
                .append(": ").append(billList.getRows().size()).append(" rows\n");
        for (DynamicObject row : billList.getRows()) {
            out.append("    ").append(row.getPkValue());
            for (Object column : list().getJSONArray("columns")) {
                out.append(" | ").append(FormView.show(row.get(column.toString())));
            }
            out.append('\n');
        }
    }
}
