package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.mvc.list.TreeListView;

/**
 * Stand-in for the base of tree list plugins: the tree list view and its tree model, and the
 * events of the tree and the list (empty here; a plugin overrides the ones it handles).
 */
public class StandardTreeListPlugin extends AbstractFormPlugin {
    protected TreeListView treeListView;

    @Override
    public void setView(FormView view) {
        super.setView(view);
        this.treeListView = (TreeListView) view;
    }

    public TreeListView getTreeListView() {
        return treeListView;
    }

    public TreeListModel getTreeModel() {
        return treeListView.getTreeModel();
    }

    public void initializeTree(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    /** A click on the tree's toolbar; the source is the clicked item. */
    public void treeToolbarClick(EventObject e) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void listRowClick(ListRowClickEvent evt) {
    }
}
