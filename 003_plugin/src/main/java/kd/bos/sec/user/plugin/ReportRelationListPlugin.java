/*
 * Drives a tree-and-list view of reporting relations between positions, one tree per report type
 * chosen in the cmbstandardlst combo box. The combo value, read through getReportType, is the
 * state everything shares: it filters the list, is the id of the tree root, and scopes every
 * position lookup. Each tree refresh reloads all relation nodes of the type and rebuilds the whole
 * tree. Clicking a node filters the list to that position and its direct reports, or to all its
 * descendants when chkincludechild is ticked. Picking positions in the position F7 saves new
 * bos_reportrelation records under the focused node, and the tree toolbar adds, edits or deletes
 * report types through forms whose close callbacks reload the combo.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.base.utils.msg.BaseMessageUtils;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.sec.user.utils.PositionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 *  汇报关系视图
 *
 */
public class ReportRelationListPlugin extends StandardTreeListPlugin {

    private static final Log log = LogFactory.getLog(ReportRelationListPlugin.class);
    /**
     * Custom parameter sent to the position F7 with the value true.
     */
    private static final String PARAM_IS_ORG_BASE_ADMIN = "isOrgBaseAdmin";
    /**
     * 是否点击【过滤容器】中【查询】按钮
     */
    private boolean isFilterContainerSearchClick;

    /** 汇报类型 */
    private static final String REPORT_TYPE = "reporttype";
    /**
     * Report type entity: target of the toolbar permission checks, source of the combo items, and
     * the form opened to add or edit a type.
     */
    private static final String BOS_REPORT_TYPE = "bos_reporttype";

    /** 新增 权限HervisId */
    private static final String NEW_PERM = "47156aff000000ac";
    /** 修改 权限HervisId */
    private static final String EDIT_PERM = "4715a0df000000ac";
    /** 删除 权限HervisId */
    private static final String DELETE_PERM = "4715e1f1000000ac";

    /** 按钮-新增 */
    private static final String BTN_NEW = "btnnew";
    /** 按钮-修改 */
    private static final String BTN_EDIT = "btnedit";
    /** 按钮-删除 */
    private static final String BTN_DEL = "btndel";

    /**
     * Report type selected when the page opens and after a type is deleted. While it is selected,
     * tblnew and tbldel stay hidden, and confirmCallBack refuses to delete it.
     */
    private static final long PRESET_TYPE_ID = 1690596074244322304L;

    /** 汇报关系 */
    private static final String BOS_REPORT_RELATION = "bos_reportrelation";

    /** 岗位关系图 */
    private static final String BOS_POST_RELATIONS_CHART = "bos_postrelationschart";

    /** 岗位关系图 操作标识 */
    private static final String REPORT_RELATION_CHART = "reportrelationchart";

    /** 查询 权限HervisId */
    private static final String QUERY_PERM = "47150e89000000ac";

    /** 上级岗位 */
    private static final String SUPERIOR_POSITION = "superiorposition";
    /**
     * Combo box whose value is the selected report type id as a string; getReportType reads it and
     * propertyChanged rebuilds the tree when it changes.
     */
    private static final String CMBSTANDARDLST = "cmbstandardlst";
    /** 岗位 */
    private static final String POSITION_ID = "position.id";

    /** 岗位 */
    private static final String BOS_POSITION = "bos_position";
    /**
     * The cast assumes the tree model is a TreeListModel; the go-back-to-root flag is turned off
     * before any tree is built.
     */
    @Override
    public void initialize() {
        super.initialize();
        ((TreeListModel) this.getTreeModel()).setGobackToRoot(false);
    }

    /**
     * Besides the base listeners, btnok gets an item-click listener so its clicks reach this
     * plugin's item-click handlers.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        //给“岗位”F7界面的【确定】按钮注册listener
        this.addItemClickListeners("btnok");
    }

    /**
     * The root node carries the report type id as its own id, with an empty parent id.
     * refreshNode, buildTreeListFilter, beforeItemClick, addPosition and afterDoOperation all
     * compare node ids with getReportType() to tell this root apart from a position node.
     */
    @Override
    public void initializeTree(EventObject e) {
        TreeNode root = new TreeNode(
                "",
                String.valueOf(PRESET_TYPE_ID),
                ResManager.loadKDString("全部", "ReportRelationListPlugin_0", "bos-sec-user", new Object[0])
        );
        root.setChildren(new ArrayList<>(128));
        root.setIsOpened(true);
        this.getTreeModel().setRoot(root);
        this.treeListView.getTreeModel().setCurrentNodeId(root.getId());
    }

    /**
     * 获取根节点下的指定节点id的子节点，或由节点id得到由该节点id的子节点组成的树
     * 注意，返回的是由指定根节点的有多个由多个子节点组成的子树列表
     * @param e 刷新节点事件
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        //获取当前汇报类型
        long typeId = Long.parseLong(getReportType());
        // Node ids must parse as longs, because the comparison at the root check uses
        // Long.parseLong on them.
        String currentNodeId = e.getNodeId().toString();
        // Every expand reloads all nodes of the type and rebuilds the full tree, so the children
        // returned always reflect the current data, not a cached tree.
        Map<String, TreeNode> allNodes = PositionUtils.getAllNodes(typeId);
        List<TreeNode> rootList = this.buildEntireTree(allNodes);
        if (CollectionUtils.isEmpty(rootList)) {
            return;
        }

        // Example: type 10 has top position 55 with child 70. Refreshing node "10" returns [55].
        // Refreshing "70" searches the rebuilt tree from 55 and returns 70's children.
        if (typeId == Long.parseLong(currentNodeId)) {
            e.setChildNodes(rootList);
            return;
        }
        // buildEntireTree returns at most one root, so the first element is the top position.
        TreeNode root = rootList.get(0);
        TreeNode currentNode = root.getTreeNode(currentNodeId);
        if (currentNode == null) {
            return;
        }
        e.setChildNodes(currentNode.getChildren());
    }

    /**
     * @param allNodes 根节点下所有子节点的列表
     * @return 完整的树的列表（由多个树组成）
     */
    private List<TreeNode> buildEntireTree(Map<String, TreeNode> allNodes) {
        if (CollectionUtils.isEmpty(allNodes)) {
            //没有子节点
            return new ArrayList<>(0);
        }
        List<TreeNode> resultList = new ArrayList<>(8);
        // The root is the node whose parent id is "0". Nodes whose parent is not in the map are
        // left out of the tree; without such a root the list is empty.
        String rootId = "0";
        for (Map.Entry<String, TreeNode> entry : allNodes.entrySet()) {
            TreeNode treeNode = entry.getValue();
            // 设置根节点
            if ("0".equals(treeNode.getParentid())) {
                rootId = treeNode.getId();
                treeNode.setIsOpened(true);
                continue;
            }
            TreeNode parentNode = allNodes.get(treeNode.getParentid());
            if (parentNode == null) {
                // 父节点获取不到则跳过该节点。
                continue;
            }
            parentNode.addChild(treeNode);
            parentNode.setLeaf(false);
        }
        TreeNode root = allNodes.get(rootId);
        if (root != null) {
            resultList.add(root);
        }
        return resultList;
    }

    /**
     * The list only ever shows rows of the selected type. With an empty combo, getReportType gives
     * "0", so the filter becomes reporttype = 0.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        //只显示当前汇报类型的记录
        String typeId = this.getReportType();
        QFilter reportTypeListFilter = new QFilter(REPORT_TYPE, "=", Long.parseLong(typeId));
        e.getQFilters().add(reportTypeListFilter);
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent evt) {
        // Cancels the framework's own node filter, so the list is narrowed only by what is added
        // below plus the type filter from setFilter.
        evt.setCancel(true);
        if (this.isFilterContainerSearchClick) {
            // 当过滤容器中查询按钮被点击时不需要修改过滤器
            return;
        }
        String typeId = this.getReportType();
        String nodeId = evt.getNodeId().toString();
        long positionId = Long.parseLong(nodeId);

        // The tree root's id equals the type id, so selecting it leaves the list unfiltered within
        // the type.
        if (nodeId.equals(typeId)) {
            // 树根节点，列表不需要筛选，显示所有数据
            return;
        }
        boolean isChkBoxSelect = Boolean.TRUE.equals(this.getModel().getValue("chkincludechild"));
        if (isChkBoxSelect) {
            // 选中包含下级复选框时，需要为全部下级岗位都生成过滤条件
            QFilter positionTreeListFilter = this.getIncludeChildFilter(positionId, Long.parseLong(typeId));
            if (positionTreeListFilter == null) {
                return;
            }
            evt.addQFilter(positionTreeListFilter);
            return;
        }
        // Without the checkbox, node 55 shows the row where 55 is the position plus every row
        // whose superior is 55, that is its own relation and its direct reports.
        QFilter positionTreeListFilter = new QFilter(POSITION_ID, "=", positionId);
        QFilter superiorPositionTreeListFilter = new QFilter(SUPERIOR_POSITION, "=", positionId);
        evt.addQFilter(positionTreeListFilter.or(superiorPositionTreeListFilter));
    }

    /**
     * Returns null, meaning no position filter, when the tree is empty or the node is the top
     * position. The top position is the first child of the model root, as built by refreshNode.
     * Otherwise it returns an "in" filter over the ids PositionUtils gives for the node's
     * descendants.
     */
    private QFilter getIncludeChildFilter(long positionId, long typeId) {
        TreeNode treeNode = getTreeModel().getRoot();
        if (treeNode == null) {
            log.debug("ReportRelationListPlugin: buildTreeListFilter: root is null");
            return null;
        }
        List<TreeNode> treeNodeList = treeNode.getChildren();
        if (CollectionUtils.isEmpty(treeNodeList)) {
            // 当前汇报类型下没有子节点
            return null;
        }
        TreeNode root = treeNodeList.get(0);
        if (String.valueOf(positionId).equals(root != null ? root.getId() : null)) {
            // 根岗位一定拥有全部下级岗位，所以此时选中包含下级复选框不做任何操作
            return null;
        }
        // 选中包含下级复选框时，需要为全部下级岗位都生成过滤条件
        List<Long> subPositionIds = PositionUtils.getSubPositionIdIncludeGrand(typeId,positionId);
        return new QFilter(POSITION_ID, "in", subPositionIds);
    }

    /**
     * Once this flag is set, buildTreeListFilter returns right after cancelling the default
     * filter. Tree clicks then add no position filter, and the filter container's conditions apply
     * instead.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        this.isFilterContainerSearchClick = true;
    }

    /**
     * A type change replaces the tree with a fresh root whose id is the new type id, and shows
     * tblnew and tbldel only for types other than PRESET_TYPE_ID. It then returns without the
     * loading wrapper. Other property changes run inside a loading mask.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (CMBSTANDARDLST.equals(propertyName)) {
            // 汇报类型变化时，需要刷新树
            this.treeListView.getTreeView().deleteAllNodes();
            long typeId = Long.parseLong(this.getReportType());
            this.getView().setVisible(typeId != PRESET_TYPE_ID, "tblnew", "tbldel");
            TreeNode root = new TreeNode(
                    "",
                    String.valueOf(typeId),
                    ResManager.loadKDString("全部", "ReportRelationListPlugin_0", "bos-sec-user", new Object[0])
            );
            root.setIsOpened(true);
            this.treeListView.getTreeModel().setRoot(root);
            this.treeListView.getTreeModel().setCurrentNodeId(root.getId());
            this.treeListView.getTreeView().addNode(root);
            this.treeListView.refreshTreeView();
            return;
        }
        BaseMessageUtils.showLoading(this.getView(), () -> {
            if ("chkincludechild".equals(propertyName)) {
                // 包含下级复选框变化，需要刷新列表
                this.treeListView.refreshTreeView();
            }
        });
    }

    /**
     * Only tblnew is checked. Adding is refused when the focus is on the tree root, or missing,
     * and the type already has a root position. Example: a type with root 55 and focus on the root
     * is cancelled; focus on 55 is allowed; a type with no root yet is allowed from the root.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if ("tblnew".equals(evt.getItemKey())) {
            String typeId = this.getReportType();
            boolean isExistRootPosition = PositionUtils.getRootId(Long.parseLong(typeId)) != null;
            boolean isNotSelectedPosition = false;
            Map<String, Object> focusNode = getFocusNode();
            if (focusNode == null) {
                isNotSelectedPosition = true;
            } else {
                Object nodeId = focusNode.get("id");
                if (typeId.equals(nodeId)) {
                    isNotSelectedPosition = true;
                }
            }
            if (isNotSelectedPosition && isExistRootPosition) {
                // 当前汇报类型下，已经存在根岗位，不允许新增根岗位
                this.getView().showTipNotification(ResManager.loadKDString("该汇报类型下已存在根岗位，不允许新增根岗位。",
                        "ReportRelationListPlugin_1", "bos-sec-user", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * 处理打开岗位F7和岗位关系图的操作
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("openpositionlist".equals(operateKey)) {
            this.showPositionF7();
            return;
        }

        if (REPORT_RELATION_CHART.equals(operateKey)) {
            if (!hasPermission(QUERY_PERM, BOS_POST_RELATIONS_CHART)) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“岗位关系图”的“查询”权限，请联系管理员。",
                        "ReportRelationListPlugin_2", "bos-sec-user", new Object[0]));
                args.setCancel(true);
                return;
            }
            this.showPositionRelChart();
        }
    }

    /**
     * Runs only after a successful delete of a relation row.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        OperationResult operationResult = eventArgs.getOperationResult();
        if ("delete".equals(eventArgs.getOperateKey()) && operationResult.isSuccess()) {
            Map<String, Object> focusNode = this.getFocusNode();
            String parentId = focusNode.get("parentid").toString();
            // After a delete, focus moves to the parent of the deleted node. An empty parent id
            // (the tree root) or "0" (the root position) means the tree root, whose id is the
            // report type id.
            if (parentId.isEmpty() || "0".equals(parentId)) {
                parentId = this.getReportType();
            }
            // Clicking the parent node moves focus off the deleted position, and the refresh then
            // rebuilds the tree without it.
            this.treeListView.getTreeView().treeNodeClick("", parentId);
            this.treeListView.refreshTreeView();
        }
    }

    /**
     * 显示岗位【关系图】界面
     */
    private void showPositionRelChart() {
        // The chart opens with the selected type, and with the focused position (not the tree
        // root) as its position condition.
        Object typeId = this.getModel().getValue(CMBSTANDARDLST);
        // The chart opens as a new main tab with no close callback, so nothing here reacts when it
        // closes.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(BOS_POST_RELATIONS_CHART);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam(REPORT_TYPE, typeId);

        Map<String, Object> focusNode = this.getFocusNode();
        if(focusNode != null && !this.getReportType().equals(focusNode.get("id"))){
            String positionId = focusNode.get("id").toString();
            //选中岗位显示，类似用户输入的查询条件
            formShowParameter.setCustomParam("position",positionId);
        }

        this.getView().showForm(formShowParameter);
    }

    /**
     * 显示岗位F7界面， 并且传递查询条件，用于控制【选择岗位】界面的显示记录
     */
    private void showPositionF7(){
        //控制界面是否可以多选
        String typeId = this.getReportType();
        boolean isMultiSelect = PositionUtils.getRootId(Long.parseLong(typeId)) != null;
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(BOS_POSITION,isMultiSelect);
        listShowParameter.setCustomParam(PARAM_IS_ORG_BASE_ADMIN,true);
        //界面关闭，回调
        listShowParameter.setCloseCallBack(new CloseCallBack(this, BOS_POSITION));
        listShowParameter.setCustomParam(CMBSTANDARDLST, this.getModel().getValue(CMBSTANDARDLST));

        //当前树焦点id，用于排除自身
        Map<String, Object> focusNode = this.getFocusNode();
        // Without a focus node, "0" is kept, and no exclusion filter is added.
        Object nodeId = "0";
        if(focusNode != null){
            nodeId = focusNode.get("id");
        }

        //排除指定树焦点id的记录，不能作为上级岗位
        if(StringUtils.isNotBlank(nodeId) && !"0".equals(nodeId) ){
            QFilter qFilter = new QFilter("id", "not in", Long.valueOf(nodeId.toString()) );
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
        this.getView().showForm(listShowParameter);
    }

    /**
     * 树工具条的处理事件。
     *
     * @param e 事件
     */
    @Override
    public void treeToolbarClick(EventObject e) {
        Control ctl = (Control) e.getSource();
        String reportTypeId = this.getReportType();
        switch (ctl.getKey()) {
            case BTN_NEW:
                if (!this.hasPermission(NEW_PERM, BOS_REPORT_TYPE)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有汇报类型”新增“操作的功能权限，请联系管理员。",
                            "ReportRelationListPlugin_3", "bos-sec-user", new Object[0]));
                    return;
                }
                this.treeToolBarAddClick();
                break;
            case BTN_EDIT:
                if (!this.hasPermission(EDIT_PERM, BOS_REPORT_TYPE)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有汇报类型”修改“操作的功能权限，请联系管理员。",
                            "ReportRelationListPlugin_4", "bos-sec-user", new Object[0]));
                    return;
                }
                this.treeToolBarEditClick(reportTypeId);
                break;
            case BTN_DEL:
                if (!this.hasPermission(DELETE_PERM, BOS_REPORT_TYPE)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有汇报类型”删除“操作的功能权限，请联系管理员。",
                            "ReportRelationListPlugin_5", "bos-sec-user", new Object[0]));
                    return;
                }
                this.treeToolBarDeleteClick();
                break;
            default:
        }
    }

    /**
     * 点击树工具条的新增，打开汇报类型新增界面
     */
    private void treeToolBarAddClick() {
        // The "addnew" callback id makes closedCallBack reload the combo items while keeping the
        // current selection.
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(BOS_REPORT_TYPE);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCloseCallBack(new CloseCallBack(this, "addnew"));
        this.getView().showForm(parameter);
    }

    /**
     * 点击树工具条的修改，打开汇报类型修改界面
     */
    private void treeToolBarEditClick(String reportTypeId) {
        // Opens the selected type for editing. The "edit" callback reloads the combo so a renamed
        // or disabled type shows up.
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(BOS_REPORT_TYPE);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setPkId(reportTypeId);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCloseCallBack(new CloseCallBack(this, "edit"));
        this.getView().showForm(parameter);
    }

    /**
     * 删除当前汇报类型前弹出确认框
     */
    private void treeToolBarDeleteClick() {
        // Only asks for confirmation; the checks and the delete itself happen in confirmCallBack
        // under the id "delete".
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("delete", this);
        String confirmMessage = ResManager.loadKDString("您确认删除该汇报类型？",
                "ReportRelationListPlugin_6", "bos-sec-user", new Object[0]);
        this.getView().showConfirm(confirmMessage, MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks);
    }

    /**
     * 单据界面显示时回调
     * @param e 单据界面显示事件
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        e.getParameter().setCloseCallBack(new CloseCallBack(this, "modify"));
    }

    /**
     * 回调方法。
     *
     * @param closedCallBackEvent 回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // After adding a type, the combo is rebuilt but keeps the current type selected rather
        // than switching to the new one.
        if ("addnew".equals(closedCallBackEvent.getActionId())) {
            this.initializeCmbStandardList(this.getReportType());
            return;
        } else if ("edit".equals(closedCallBackEvent.getActionId())) {
            this.initializeCmbStandardList(this.getReportType());
            return;
        }else if (BOS_POSITION.equals(closedCallBackEvent.getActionId())) {
            // The returned rows may be null when the F7 is closed without a choice; addPosition
            // ignores null or empty selections.
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            this.addPosition(selectedRows);
            return;
        } else if ("modify".equals(closedCallBackEvent.getActionId())) {
            // Moves the edited position under its new superior in the tree without reloading it.
            // Example: 70 under 55 returns superior 60. Node 70 gets parent id "60", is removed
            // from 55 in both the view and the model, and is added under 60. Nothing happens when
            // the superior is unchanged, or when either node is missing from the tree.
            Object returnData = closedCallBackEvent.getReturnData();
            if (!(returnData instanceof Map)) {
                return;
            }
            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            Object positionId = returnDataMap.get("positionId");
            Object newSuperiorPositionId = returnDataMap.get("superiorPositionId");
            if (positionId == null || newSuperiorPositionId == null) {
                return;
            }
            String pId = positionId.toString();
            String newParentId = newSuperiorPositionId.toString();

            TreeNode rootNode = this.getTreeModel().getRoot();
            if (rootNode == null) {
                return;
            }
            TreeNode currentNode = rootNode.getTreeNode(pId);
            if (currentNode == null || newParentId.equals(currentNode.getParentid())) {
                return;
            }
            TreeNode newParentNode = rootNode.getTreeNode(newParentId);
            if (newParentNode == null) {
                return;
            }

            // 修改当前节点的父节点id
            currentNode.setParentid(newParentId);
            TreeView treeView = this.getTreeListView().getTreeView();
            // 树形控件删除当前节点
            treeView.deleteNode(pId);
            // tree数据模型删除当前节点
            rootNode.deleteChildNode(pId);
            // tree数据模型指定新的父节点
            newParentNode.addChild(currentNode);
            // 更新树形控件节点
            treeView.addNode(currentNode);
            this.getTreeListView().refreshTreeView();
        }

    }

    /**
     * 弹窗确认回调
     * @param event 弹窗确认事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Deletion stops for PRESET_TYPE_ID, and while the list still has rows. setFilter limits
        // those rows to this type. The type is deleted through the delete operation on the report
        // type entity.
        if (MessageBoxResult.Yes == event.getResult() && "delete".equals(event.getCallBackId())) {
            BillList billList = this.getControl("billlistap");
            long reportTypeId = Long.parseLong(this.getReportType());
            if(PRESET_TYPE_ID == reportTypeId){
                super.getView().showErrorNotification(ResManager.loadKDString("预置数据不允许删除。",
                        "ReportRelationListPlugin_7", "bos-sec-user", new Object[0]));
                return;
            }
            if (billList.queryBillDataCount() > 0){
                super.getView().showTipNotification(ResManager.loadKDString("该汇报类型下还存在岗位，不能删除。",
                        "ReportRelationListPlugin_8", "bos-sec-user", new Object[0]));
                return;
            }
            List<Long> ids =new ArrayList<Long>(1);
            ids.add(reportTypeId);
            OperationResult operationResult = OperationServiceHelper.executeOperate("delete", BOS_REPORT_TYPE,
                    ids.toArray(new Long[0]), OperateOption.create());
            if (operationResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                        "ReportRelationListPlugin_9", "bos-sec-user", new Object[0]));
                // After a successful delete, the selection falls back to PRESET_TYPE_ID, and the
                // combo is rebuilt without the deleted type.
                this.getModel().setValue(CMBSTANDARDLST, String.valueOf(PRESET_TYPE_ID));
                this.initializeCmbStandardList(String.valueOf(PRESET_TYPE_ID));
            } else {
                this.getView().showOperationResult(operationResult);
            }
        }
    }

    /**
     * Builds the id list of picked positions and adds the focused position as their superior when
     * the focus is not the tree root. The extra capacity of one is for that superior. Example:
     * focus 55 with picks 70 and 71 loads [70, 71, 55] and saves two relations with superior 55.
     * Focus on the root gives superior 0.
     */
    private void addPosition(ListSelectedRowCollection selectedRows) {
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }
        Map<String, Object> focusNode = this.getFocusNode();
        if (CollectionUtils.isEmpty(focusNode)) {
            return;
        }
        List<Long> positionIdList = new ArrayList<>(selectedRows.size() + 1);
        for (ListSelectedRow row : selectedRows) {
            long positionId = Long.parseLong(row.getPrimaryKeyValue().toString());
            positionIdList.add(positionId);
        }
        // 上级岗位ID，默认为0，即无上级岗位
        long superiorPositionId = 0;
        String typeId = this.getReportType();
        String focusNodeId = focusNode.get("id").toString();
        if (focusNodeId.equals(typeId)) {
            // 树焦点是根节点时，此时不设置上级岗位。
            this.addReportRelation(selectedRows, positionIdList, typeId, superiorPositionId);
            return;
        }
        // 树焦点是岗位时，以该岗位作为上级岗位。
        superiorPositionId = Long.parseLong(focusNodeId);
        positionIdList.add(superiorPositionId);
        this.addReportRelation(selectedRows, positionIdList, typeId, superiorPositionId);
    }

    /**
     * Loads all needed positions in one cache call, keyed by primary key. With superior 0, no map
     * entry matches, so superiorPositionObj is null and the relations are saved without a
     * superior. Nothing is saved if no positions or no report type load. The tree view is
     * refreshed whether the save succeeds or fails.
     */
    private void addReportRelation(ListSelectedRowCollection selectedRows, List<Long> positionIdList, String typeId, long superiorPositionId) {
        Map<Object, DynamicObject> positionObjMap = BusinessDataServiceHelper.loadFromCache(
                positionIdList.toArray(), BOS_POSITION);
        if (CollectionUtils.isEmpty(positionObjMap)) {
            return;
        }
        DynamicObject reportTypeObj = BusinessDataServiceHelper.loadSingleFromCache(BOS_REPORT_TYPE,
                new QFilter[]{new QFilter("id", "=", Long.parseLong(typeId))});
        if (reportTypeObj == null) {
            return;
        }
        DynamicObject superiorPositionObj = positionObjMap.get(superiorPositionId);
        List<DynamicObject> reportRelationObjList = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            DynamicObject positionObj = positionObjMap.get(row.getPrimaryKeyValue());

            DynamicObject reportRelationObj = BusinessDataServiceHelper.newDynamicObject(BOS_REPORT_RELATION);
            reportRelationObj.set(REPORT_TYPE, reportTypeObj);
            // The split turns "position.id" into "position", the property that holds the position
            // object.
            reportRelationObj.set(POSITION_ID.split("\\.")[0], positionObj);
            reportRelationObj.set(SUPERIOR_POSITION, superiorPositionObj);
            reportRelationObjList.add(reportRelationObj);
        }
        // All new relations go into one save operation; a failure shows that operation's result
        // instead of the success tip.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", BOS_REPORT_RELATION,
                reportRelationObjList.toArray(new DynamicObject[0]), OperateOption.create());

        if(operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("新增成功。",
                    "ReportRelationListPlugin_10", "bos-sec-user", new Object[0]));
        } else {
            this.getView().showOperationResult(operationResult);
        }
        this.treeListView.refreshTreeView();
    }

    /**
     * Checks the permission item for the current user, within the app of this form's show
     * parameter and on the given entity.
     */
    private boolean hasPermission(String perm, String entityName) {
        return PermissionServiceHelper.checkPermission(
                RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getAppId(), entityName, perm);
    }

    /**
     * The focus node is a map from the view's tree state. This class reads its "id" and "parentid"
     * keys, and callers handle a null result where they check for one.
     */
    private Map<String, Object> getFocusNode() {
        return this.treeListView.getTreeView().getTreeState().getFocusNode();
    }

    /**
     * Guards editing a relation from its hyperlink. A row whose superior is missing, or whose
     * superior has no department, counts as a root and is refused. Non-admin users and admins with
     * all-org permission pass. Other admins are refused when the position's department is not
     * among their permitted orgs.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Long focusRowPkId = (Long)billList.getFocusRowPkId();
        QFilter idFilter = new QFilter("id", "=", focusRowPkId);
        String selectProperties = "position,superiorposition";
        DynamicObject relationObj = BusinessDataServiceHelper.loadSingleFromCache(
                BOS_REPORT_RELATION, selectProperties, new QFilter[]{idFilter});
        if (relationObj == null) {
            return;
        }
        DynamicObject positionObj = relationObj.getDynamicObject("position");
        DynamicObject dptObj = positionObj.getDynamicObject("dpt");
        DynamicObject supPositionObj = relationObj.getDynamicObject(SUPERIOR_POSITION);
        long supDptId = 0L;
        if (supPositionObj != null) {
            DynamicObject supDptObj = supPositionObj.getDynamicObject("dpt");
            if (supDptObj != null) {
                supDptId = supDptObj.getLong("id");
            }
        }
        if (supDptId == 0L) {
            // 不允许修改根岗位
            this.getView().showTipNotification(ResManager.loadKDString("根岗位不允许修改。",
                    "ReportRelationListPlugin_11", "bos-sec-user", new Object[0]));
            args.setCancel(true);
            return;
        }
        long dptId = dptObj.getLong("id");
        boolean isAdmin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        if (!isAdmin) {
            return;
        }

        HasPermOrgResult permOrgResult = PermissionServiceHelper.getAdminChargeOrgWithParaMap(RequestContext.get().getCurrUserId(),
                "01", false,null);
        if (permOrgResult.hasAllOrgPerm()) {
            return;
        }
        if (!permOrgResult.getHasPermOrgs().contains(dptId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("该岗位不在管理员的行政组织管辖范围内。",
                    "ReportRelationListPlugin_12", "bos-sec-user", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * On a new page, the combo is filled with PRESET_TYPE_ID selected, and tblnew and tbldel start
     * hidden, matching propertyChanged's rule for that type.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.initializeCmbStandardList(String.valueOf(PRESET_TYPE_ID));
        this.getView().setVisible(false, "tblnew","tbldel");
    }

    /**
     * The default row click is cancelled. Instead, the tree focus moves to the node of the row's
     * position, and the current node id is set to match. Nothing changes if the relation, its
     * position or that tree node cannot be found.
     */
    public void listRowClick(ListRowClickEvent evt) {
        evt.setCancel(true);
        ListSelectedRow row = evt.getCurrentListSelectedRow();
        if (row == null) {
            return;
        }
        Object id = row.getPrimaryKeyValue();
        DynamicObject reportRelationObj = BusinessDataServiceHelper.loadSingleFromCache(id, BOS_REPORT_RELATION);
        if (reportRelationObj == null) {
            return;
        }
        DynamicObject positionObj = reportRelationObj.getDynamicObject("position");
        if (positionObj == null) {
            return;
        }
        String focusNodeId = positionObj.getString("id");
        TreeNode root = getTreeModel().getRoot();
        if (root == null) {
            return;
        }
        TreeNode focusNode = root.getTreeNode(focusNodeId);
        if (focusNode == null) {
            return;
        }
        // 切换树焦点节点
        this.treeListView.getTreeView().focusNode(focusNode);
        this.treeListView.getTreeModel().setCurrentNodeId(focusNodeId);
    }

    /**
     * 初始化汇报类型下拉框。
     */
    private void initializeCmbStandardList(String reportTypeId) {
        ComboEdit combo = this.getControl(CMBSTANDARDLST);
        String selectProperties = "number,name";
        QFilter enableFilter = new QFilter("enable", "=", "1");
        Map<Object, DynamicObject> reportTypeMap = BusinessDataServiceHelper.loadFromCache(
                BOS_REPORT_TYPE, selectProperties, new QFilter[]{enableFilter});

        this.getModel().beginInit();
        List<ComboItem> items = new ArrayList<>(reportTypeMap.size());
        for (DynamicObject reportTypeObj : reportTypeMap.values()) {
            ComboItem item = new ComboItem();
            String id = reportTypeObj.get("id").toString();
            String name = reportTypeObj.get("name").toString();
            item.setValue(id);
            item.setCaption(new LocaleString(name));
            items.add(item);
        }
        combo.setComboItems(items);
        this.getModel().setValue(CMBSTANDARDLST, reportTypeId);
        this.getModel().endInit();
        // 调用下拉框更新方法
        this.getView().updateView(CMBSTANDARDLST);
    }

    /**
     * Returns the selected type id, or "0" when the combo is empty. Callers parse it with
     * Long.parseLong, so any value stored here must be numeric.
     */
    private String getReportType() {
        Object reportType = this.getModel().getValue(CMBSTANDARDLST);
        if (ObjectUtils.isEmpty(reportType)) {
            return "0";
        }
        return reportType.toString();
    }

}
