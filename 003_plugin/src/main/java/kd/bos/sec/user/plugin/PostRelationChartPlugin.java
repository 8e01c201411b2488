/*
 * Shows a position reporting chart in a custom control and lists the people assigned to a chosen
 * position in an entry grid. On bind, report type and position custom parameters are loaded and
 * sent to the control as a tree payload and a focus payload. The toolbar query and refresh buttons
 * rebuild the same payloads from the form's current fields. The tree comes from nodes returned by
 * PositionUtils, linked to their parents by id and marked with a count of assigned users and a
 * count of subordinate positions. The position lookup is limited to positions in the chosen report
 * type's relations, and clicking a chart node fills the grid with that position's assignees.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.sec.user.utils.PositionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 岗位汇报关系
 */
public class PostRelationChartPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {

    private static final String TBL_QUERY = "tblquery";
    private static final String TOOL_BARAP1 = "toolbarap1";
    private static final String TOOL_BARAP = "toolbarap";
    private static final String TBL_REFRESH = "tblrefresh";
    private static final String REPORT_TYPE = "reporttype";
    private static final String BOS_REPORT_RELATION = "bos_reportrelation";
    private static final String POSITION_ID = "position.id";
    private static final String SUPERIOR_POSITION_ID = "superiorposition.id";
    private static final String BOS_REPORT_TYPE = "bos_reporttype";
    private static final String BOS_POSITION = "bos_position";
    /**
     * Key under which each payload map names the control-side method to call, while the "value"
     * key carries that method's argument.
     */
    private static final String METHOD_NAME = "methodName";
    /**
     * 岗位负责人
     */
    private static final String ON_DUTY_PERSONNEL = "u";
    /**
     * 下级岗位数
     */
    private static final String SUBORDINATE_POSITIONS = "p";

    @Override
    public void beforeBindData(EventObject e) {
        CustomControl control = this.getView().getControl("customcontrolap");
        // param[0] carries the tree and param[1] the position focus. Either entry is an empty map
        // when its custom parameter is absent or names no record.
        Object[] param = new Object[2];
        param[0] = getParams(REPORT_TYPE, BOS_REPORT_TYPE, "setData");
        param[1] = getParams("position", BOS_POSITION, "setPositionFocus");
        control.setData(param);
    }

    /**
     * Reads an id custom parameter, loads that record from cache and writes it into the model
     * field of the same key. It returns the method name and a value: for the report type the value
     * is the built chart tree, otherwise it is the id as text. A non-numeric parameter makes
     * Long.parseLong throw NumberFormatException.
     */
    private Map<String, Object> getParams(String customParamKey, String entityName, String methodName) {
        Map<String, Object> params = new HashMap<>(2);
        Object paramId = this.getView().getFormShowParameter().getCustomParam(customParamKey);
        if (paramId != null) {
            long id = Long.parseLong(paramId.toString());
            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(entityName, new QFilter[]{new QFilter("id", "=", id)});
            if (obj == null) {
                return params;
            }
            getModel().setValue(customParamKey, obj);
            params.put(METHOD_NAME, methodName);
            if (customParamKey.equals(REPORT_TYPE)) {
                params.put("value", showChart(obj));
            } else {
                params.put("value", String.valueOf(id));
            }
        }

        return params;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here lets beforeF7Select narrow the position lookup, and items from both
        // toolbars reach itemClick.
        BasedataEdit position = this.getControl("position");
        position.addBeforeF7SelectListener(this);
        this.addItemClickListeners(TOOL_BARAP1, TOOL_BARAP);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        DynamicObject reportTypeObj = (DynamicObject) getModel().getValue(REPORT_TYPE);
        DynamicObject postObj = (DynamicObject) getModel().getValue("position");
        // Query warns when no report type is chosen, while refresh silently does nothing in that
        // case. Otherwise both rebuild the chart, with the chosen position as focus if there is
        // one.
        if (TBL_QUERY.equals(itemKey)) {
            if (reportTypeObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择汇报类型。"
                		,"PostRelationChartPlugin_0","bos-sec-user",new Object[0]));
                return;
            }
            postData(reportTypeObj, postObj);
        }

        if (TBL_REFRESH.equals(itemKey)) {
            if (reportTypeObj == null) {
                return;
            }
            postData(reportTypeObj, postObj);
        }
    }

    /**
     * Unlike beforeBindData, param[1] stays null when no position is chosen. When one is chosen,
     * its assignees are reloaded into the grid before the chart is sent.
     */
    private void postData(DynamicObject reportTypeObj, DynamicObject postObj) {
        CustomControl control = this.getView().getControl("customcontrolap");
        Object[] param = new Object[2];
        Map<String, Object> treeParams = new HashMap<>(3);
        if (postObj != null) {
            Map<String, Object> focusParams = new HashMap<>(2);
            long positionId = postObj.getLong("id");
            getPeopleUnderPosition(positionId);
            focusParams.put(METHOD_NAME, "setPositionFocus");
            focusParams.put("value", String.valueOf(positionId));
            param[1] = focusParams;
        }

        treeParams.put(METHOD_NAME, "setData");
        treeParams.put("value", showChart(reportTypeObj));
        // randomKey carries the current time, so two sends of the same tree still produce
        // different payloads.
        treeParams.put("randomKey", new Date());
        param[0] = treeParams;
        control.setData(param);
    }

    /**
     * Clears entryentity and writes one row per bos_userposition record whose post is this
     * position, copying the user's name and number, the org name and the structure's full name.
     * The row index i counts only rows actually created, so skipped records leave no gaps.
     */
    private void getPeopleUnderPosition(long positionId) {
        QFilter positionIdFilter = new QFilter("post", "=", positionId);
        Map<Object, DynamicObject> userPositionMap = BusinessDataServiceHelper.loadFromCache("bos_userposition", new QFilter[]{positionIdFilter});
        int i = 0;
        getModel().deleteEntryData("entryentity");
        for (Map.Entry<Object, DynamicObject> entry : userPositionMap.entrySet()) {
            DynamicObject userObj = entry.getValue().getDynamicObject("user");
            DynamicObject orgObj = entry.getValue().getDynamicObject("org");
            DynamicObject structureObj = entry.getValue().getDynamicObject("orgstructure");
            // Skips an assignment missing a user, org or structure.
            if (userObj == null || orgObj == null || structureObj == null) {
                continue;
            }
            String name = userObj.getString("name");
            String number = userObj.getString("number");
            String dptName = orgObj.getString("name");
            String dptFullName = structureObj.getString("fullname");
            getModel().createNewEntryRow("entryentity");
            getModel().setValue("name", name, i);
            getModel().setValue("number", number, i);
            getModel().setValue("dpt", dptName, i);
            getModel().setValue("dptfullname", dptFullName, i);
            i++;
        }

    }



    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // For the position field, the lookup list is limited to ids from queryF7Select, and the
        // lookup is cancelled when no report type is chosen. For any other property positionIds
        // stays empty and the same "in" filter is still applied.
        String propName = evt.getProperty().getName();
        List<Long> positionIds = new ArrayList<>(8);
        if ("position".equals(propName)) {
            QFilter[] qFilter = new QFilter[1];
            DynamicObject reportTypeObj = (DynamicObject) getModel().getValue(REPORT_TYPE);
            if (reportTypeObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择汇报类型。"
                        ,"PostRelationChartPlugin_0","bos-sec-user",new Object[0]));
                evt.setCancel(true);
                return;
            }

            qFilter[0] = new QFilter(REPORT_TYPE, "=", reportTypeObj.getLong("id"));
            positionIds = queryF7Select(qFilter);
        }

        QFilter idFilter = new QFilter("id", "in", positionIds);
        ListShowParameter listShowPara = (ListShowParameter) evt.getFormShowParameter();
        listShowPara.getListFilterParameter().setFilter(idFilter);
    }

    private List<Long> queryF7Select(QFilter[] qFilter) {

        // Collects each relation's position id and, where set, its superior position id.
        // Duplicates are kept: a position that is a child in one relation and a superior in
        // another appears twice, which the "in" filter tolerates.
        Map<Object, DynamicObject> idToRelationObj = BusinessDataServiceHelper.loadFromCache(BOS_REPORT_RELATION, "position,superiorposition", qFilter);
        if (idToRelationObj.isEmpty()) {
            return new ArrayList<>(0);
        }

        List<Long> positionIds = new ArrayList<>(idToRelationObj.size());
        for (DynamicObject relationObj : idToRelationObj.values()) {
            long positionId = relationObj.getLong(POSITION_ID);
            positionIds.add(positionId);
            if (relationObj.get(SUPERIOR_POSITION_ID) != null) {
                positionIds.add(relationObj.getLong(SUPERIOR_POSITION_ID));
            }
        }
        return positionIds;
    }

    /**
     * Returns a list with at most one root. The list is empty when PositionUtils yields no nodes
     * or when the chosen root id matches no node.
     */
    private List<TreeNode> showChart(DynamicObject reportTypeObj) {
        List<TreeNode> rootList = new ArrayList<>(8);
        //所有的节点
        Map<String, TreeNode> allNodes =  PositionUtils.getAllNodes(reportTypeObj.getLong("id"));
        buildChildrenNodes(allNodes, rootList);
        return rootList;
    }

    private void buildChildrenNodes(Map<String, TreeNode> allNodes, List<TreeNode> rootList) {
        if (CollectionUtils.isEmpty(allNodes)) {
            return;
        }
        // Node map keys are parsed as longs, so every key must be a numeric string or parseLong
        // throws.
        Set<Long> positionIds = allNodes.keySet().stream().map(Long::parseLong).collect(Collectors.toSet());
        //岗位负责人
        Map<String, Set<Long>> userIds = getPeopleUnderPositionCount(positionIds);
        String rootId =  getIntegrityNode(allNodes, userIds);


        TreeNode root = allNodes.get(rootId);
        // Subordinate counts are computed only from the root down, so nodes outside the root's
        // subtree keep p = 0.
        if (root != null && !root.isLeaf()) {
            List<TreeNode> child = root.getChildren();
            if (!CollectionUtils.isEmpty(child)) {
                setChildNumber(root, child, child.size());
            }
        }

        if (root != null) {
            rootList.add(root);
        }

    }

    /**
     * 构造完整的树结构
     * @param allNodes 所有结节点
     * @param userIds 岗位负责人
     * @return 根节点
     */
    private String getIntegrityNode(Map<String, TreeNode> allNodes, Map<String, Set<Long>> userIds) {
        // Gives each node data {u: number of assigned users, p: 0} and attaches it under its
        // parent. A node whose parentid is "0" becomes the root; if several do, the last one met
        // in the iteration order of allNodes wins. A node whose parent is missing from the map is
        // left detached. If no node has parent "0", the returned "0" usually matches no node.
        String rootId = "0";
        for (Map.Entry<String, TreeNode> entry :   allNodes.entrySet()) {
            TreeNode treeNode = entry.getValue();
            // Positions with no assignment records count as zero users.
            Set<Long> dutyUserIds =  userIds.getOrDefault(treeNode.getId(), new HashSet<>(0));
            Map<String, Integer> positionAttribute = new HashMap<>(2);
            positionAttribute.put(ON_DUTY_PERSONNEL, dutyUserIds.size());
            positionAttribute.put(SUBORDINATE_POSITIONS, 0);
            treeNode.setData(positionAttribute);
            if ("0".equals(treeNode.getParentid())) {
                rootId = treeNode.getId();
            } else {
                TreeNode parentNode = allNodes.get(treeNode.getParentid());
                if (parentNode == null) {
                    continue;
                }
                parentNode.addChild(treeNode);
                parentNode.setLeaf(false);
            }
        }
        return rootId;
    }

    /**
     * 递归获取下级岗位数
     * @param node  节点
     * @param child 子节点
     * @param childNumber 下级岗位数
     */
    private void setChildNumber(TreeNode node,List<TreeNode> child, int childNumber){
        // p ends as the total number of descendants. childNumber starts at the direct child count,
        // and each non-leaf child's own p is added after recursing into it. Example: a root with
        // children A and B, where A has children C and D, gives A p = 2 and the root p = 2 + 2 =
        // 4.
        for (TreeNode treeNode : child) {
            if (treeNode.isLeaf()) {
                continue;
            }
            List<TreeNode> children = treeNode.getChildren();
            setChildNumber(treeNode, children, children.size());
            Map<String, Integer> positionAttribute = (Map<String,  Integer>) treeNode.getData();
            childNumber += positionAttribute.getOrDefault(SUBORDINATE_POSITIONS, 0);
        }
        Map<String, Integer> positionAttribute = (Map<String, Integer>) node.getData();
        positionAttribute.put(SUBORDINATE_POSITIONS, childNumber);
    }

    /**
     *  根据岗位查询岗位负责人
     * @param positionIds 岗位ID
     * @return 负责人Map
     */
    private Map<String, Set<Long>> getPeopleUnderPositionCount(Set<Long> positionIds) {
        // Groups bos_userposition records by post id string and collects distinct user ids. A user
        // with two records for one post therefore counts once. String keys match the TreeNode ids
        // looked up in getIntegrityNode.
        QFilter positionIdFilter = new QFilter("post", "in", positionIds);
        //key 岗位ID  value 负责人
        Map<String, Set<Long>> userIdsMap = new HashMap<>(positionIds.size());
        Map<Object, DynamicObject> userPositionMap = BusinessDataServiceHelper.loadFromCache("bos_userposition", "user,post", new QFilter[]{positionIdFilter});
        for (Map.Entry<Object, DynamicObject> entry : userPositionMap.entrySet()) {
            DynamicObject dynamicObject = entry.getValue();
            long userId = dynamicObject.getLong("user.id");
            String positionId = dynamicObject.getString("post.id");
            Set<Long> userIds =  userIdsMap.computeIfAbsent(positionId,k->new HashSet<>(userPositionMap.size()));
            userIds.add(userId);
        }
        return userIdsMap;
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Handles the control's clickPosition event, whose argument is the position id as text.
        // Empty arguments are ignored, and non-numeric ones make parseLong throw.
        if (!e.getEventName().equals("clickPosition")) {
            return;
        }
        if (e.getEventArgs().isEmpty()) {
            return;
        }
        long positionId = Long.parseLong(e.getEventArgs());
        getPeopleUnderPosition(positionId);
    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        if (REPORT_TYPE.equals(propName)) {
            // Clears the position whenever the report type changes, so a position chosen under the
            // old type's lookup filter does not stay selected.
            this.getModel().setValue("position", "");
        }
    }


}
