/*
 * Reads the reporting relations of one report type from bos_reportrelation through the cache and
 * derives position tree nodes, the root position and the subtree under a position. Each public
 * method loads the relations again through getRelations, and a superior id of 0 marks a position
 * with no superior throughout.
 */
package kd.bos.sec.user.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 岗位汇报关系工具：按汇报类型读取汇报关系（bos_reportrelation），得到岗位节点、根岗位和下级岗位。
 */
public class PositionUtils {

    private static final String BOS_REPORT_RELATION = "bos_reportrelation";
    /** 上级岗位ID（无上级岗位时为0） */
    private static final String SUPERIOR_POSITION_ID = "superiorposition_id";
    private static final String POSITION_ID = "position_id";

    private PositionUtils() {
    }

    /**
     * 汇报类型下的所有岗位节点，每次返回新的叶子节点，尚未挂接到上级节点。
     * @param typeId 汇报类型ID
     * @return key 与节点id为岗位ID；parentid 为上级岗位ID，根岗位为 "0"；text 为岗位名称
     */
    public static Map<String, TreeNode> getAllNodes(long typeId) {
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject relationObj : getRelations(typeId)) {
            String positionId = String.valueOf(relationObj.getLong(POSITION_ID));
            long superiorPositionId = relationObj.getLong(SUPERIOR_POSITION_ID);
            String parentId = superiorPositionId == 0L ? "0" : String.valueOf(superiorPositionId);
            TreeNode node = new TreeNode(parentId, positionId, relationObj.getString("position.name"));
            node.setLeaf(true);
            // A position listed twice keeps the later relation's node, while LinkedHashMap keeps
            // the first insertion's place in the order.
            nodes.put(positionId, node);
        }
        return nodes;
    }

    /**
     * 汇报类型的根岗位（没有上级岗位的岗位）
     * @param typeId 汇报类型ID
     * @return 根岗位ID，没有根岗位时为 null
     */
    public static Long getRootId(long typeId) {
        for (DynamicObject relationObj : getRelations(typeId)) {
            // With several positions lacking a superior, the first one in the loaded collection's
            // order is returned.
            if (relationObj.getLong(SUPERIOR_POSITION_ID) == 0L) {
                return relationObj.getLong(POSITION_ID);
            }
        }
        return null;
    }

    /**
     * 岗位及其全部下级岗位（含下级的下级）
     * @param typeId 汇报类型ID
     * @param posId 岗位ID
     * @return 岗位ID列表，第一个为 posId 本身
     */
    public static List<Long> getSubPositionIdIncludeGrand(long typeId, long posId) {
        Collection<DynamicObject> relations = getRelations(typeId);
        List<Long> positionIds = new ArrayList<>(relations.size() + 1);
        // The list doubles as the work queue: index i walks over it while children are appended,
        // so each position found is later scanned for its own children. Example: with 20 under 10
        // and 30 under 20, posId 10 gives [10], then i=0 adds 20, i=1 adds 30, and i=2 finds
        // nothing, ending at [10, 20, 30].
        positionIds.add(posId);
        for (int i = 0; i < positionIds.size(); i++) {
            long superiorPositionId = positionIds.get(i);
            for (DynamicObject relationObj : relations) {
                long positionId = relationObj.getLong(POSITION_ID);
                // The contains check drops positions already collected, which keeps each id once
                // and stops a cycle in the relations from looping forever.
                if (relationObj.getLong(SUPERIOR_POSITION_ID) == superiorPositionId && !positionIds.contains(positionId)) {
                    positionIds.add(positionId);
                }
            }
        }
        return positionIds;
    }

    private static Collection<DynamicObject> getRelations(long typeId) {
        // The filter matches the report type id exactly; loadFromCache returns a map and only its
        // values are used.
        QFilter typeFilter = new QFilter("reporttype", "=", typeId);
        return BusinessDataServiceHelper.loadFromCache(BOS_REPORT_RELATION, "position,superiorposition",
                new QFilter[]{typeFilter}).values();
    }
}
