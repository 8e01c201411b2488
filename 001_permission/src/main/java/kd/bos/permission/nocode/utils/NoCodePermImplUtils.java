/*
 * Static helpers used by no-code permission handling. getOperateOption builds operation options
 * that set the permission-skip variables. The convertPermResult overloads map an OperationResult
 * onto per-pk IPermResult objects or into one error string. transHandle runs an IPermHandler
 * inside a transaction and marks it for rollback when the handler throws or reports failure. Other
 * helpers delete rows by filter, by type and pks, or by entry collection, build role "in" filters,
 * clear the entity or permission caches, and load single objects, returning null instead of
 * propagating load exceptions.
 */
package kd.bos.permission.nocode.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.nocode.api.IPermHandler;
import kd.bos.permission.nocode.api.IPermResult;
import kd.bos.permission.nocode.model.Role;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class NoCodePermImplUtils {
    private static final Log log = LogFactory.getLog(NoCodePermImplUtils.class);

    public static final String OPERATION_NOCODE_SAVE = "nocodesave";

    public static final String OPERATION_NOCODE_DELETE = "nocodedelete";
    /**
     * Only static members, so the class is not instantiated.
     */
    private NoCodePermImplUtils() {
    }
    /**
     * All three variables are set to the string "true", not to a Boolean.
     */
    public static OperateOption getOperateOption() {
        String skipCheckPermission = Boolean.toString(true);
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", skipCheckPermission);
        operateOption.setVariableValue("skipCheckDataPermission", skipCheckPermission);
        //跳过特殊数据权限检查
        operateOption.setVariableValue("skipCheckSpecialDataPermission", skipCheckPermission);
        return operateOption;
    }

    /**
     * 服务端结果操作结果vo转换
     */
    public static void convertPermResult( OperationResult operationResult,  Map<Object, IPermResult> permResultMap) {
        // Nothing happens when the result is null or the map is empty. Successes are applied first
        // and errors second, so a pk listed in both ends up with success false and its messages
        // appended.
        if (operationResult != null && !CollectionUtils.isEmpty(permResultMap)) {
            List<Object> ids = operationResult.getSuccessPkIds();
            if (!CollectionUtils.isEmpty(ids)) {
                for (Object pk : ids) {
                    // Lookup relies on the pk object's equals. Pks missing from the map are
                    // skipped.
                    IPermResult permResult = permResultMap.get(pk);
                    if (permResult != null) {
                        permResult.setSuccess(true);
                    }
                }
            }
            List<IOperateInfo> errorInfoList = operationResult.getAllErrorOrValidateInfo();
            if (!CollectionUtils.isEmpty(errorInfoList)) {
                for (IOperateInfo info : errorInfoList) {
                    Object pk = info.getPkValue();
                    IPermResult permResult = permResultMap.get(pk);
                    if (permResult != null) {
                        permResult.setSuccess(false);
                        permResult.getErrors().add(info.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Messages are concatenated with no separator. The result is the empty string when the result
     * is null or has no errors.
     */
    public static String convertPermResult( OperationResult operationResult) {
        if (operationResult == null ) {
            return "";
        }
        StringBuilder errors = new StringBuilder();
        List<IOperateInfo> errorInfoList = operationResult.getAllErrorOrValidateInfo();
        if (!CollectionUtils.isEmpty(errorInfoList)) {
            for (IOperateInfo info : errorInfoList) {
                errors.append(info.getMessage());
            }
        }
        return errors.toString();
    }

    /**
     * A blank error is ignored, so permResult stays unchanged.
     */
    public static void addPermResult(IPermResult permResult, String error) {
        if (StringUtils.isNotBlank(error)) {
            addErrorPermResult(permResult, error);
        }
    }

    /**
     * A null permResult is ignored. Otherwise the result is marked failed and the error is
     * appended to any earlier errors.
     */
    public static void addErrorPermResult(IPermResult permResult, String error) {
        if (permResult != null) {
            permResult.setSuccess(false);
            permResult.getErrors().add(error);
        }
    }

    /**
     * A null or empty collection returns early. Otherwise each row's pk is collected and the
     * handler, if given, runs on the row before deletion. The rows are then deleted through the
     * collection's type, and the in-memory collection is cleared so it no longer holds the deleted
     * rows.
     */
    public static void clearEntryEntity(DynamicObjectCollection entryEntity, IPermHandler rowHandler) {
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        int index = 0;
        Object[] pks = new Object[entryEntity.size()];
        for (DynamicObject entryObj : entryEntity) {
            pks[index++] = entryObj.getPkValue();
            if (rowHandler != null) {
                rowHandler.handle(entryObj);
            }
        }
        if (pks.length > 0) {
            delete(entryEntity.getDynamicObjectType(), pks);
        }
        entryEntity.clear();
    }

    /**
     * A null handler returns null without opening a transaction. The transaction is marked for
     * rollback when the handler throws or leaves permResult unsuccessful.
     */
    public static Object transHandle(IPermResult permResult, IPermHandler handler) {
        if (handler == null) {
            return null;
        }
        Object result = null;
        try (TXHandle t = TX.required("NoCodePermission")) {
            try {
                result = handler.handle();
                if (permResult != null && !permResult.isSuccess()) {
                    t.markRollback();
                }
            } catch (Exception ex) {
                NoCodePermImplUtils.addErrorPermResult(permResult, String.format(ResManager.loadKDString("处理权限数据事务时发生异常：%1$s", "NoCodePermImplUtils_0", "bos-mservice-permission", new Object[0]), ex.getMessage()));
                log.warn("NoCodePermImplUtils.transHandle处理权限数据事务时发生异常：", ex);
                t.markRollback();
            }
        }
        return result;
    }

    /**
     * Clears the whole permission cache only when clearCache is true.
     */
    public static void afterOperation(String entityNumber, String operation, boolean clearCache, List<String> ids) {
        if (clearCache) {
            PermissionServiceHelper.clearAllCache();
        }
    }

    /**
     * 根据查询条件删除数据
     *
     * @param entityNumber 实体编码
     * @param filter       过滤条件
     */
    public static void delete(final String entityNumber, final QFilter filter) {
        log.info("NoCodePermImplUtils.delete删除》根据编码：【单据】{}【过滤条件】{}", entityNumber, filter);
        // A null filter is still logged but deletes nothing.
        if (filter != null) {
            DeleteServiceHelper.delete(entityNumber, new QFilter[]{filter});
        }
    }
    public static void delete(IDataEntityType type, Object[] pks) {

        // Returns without deleting or logging when the type is null or no pks are given.
        if (type == null || pks == null || pks.length == 0 ) {
            return;
        }
        //日志
        log.info("NoCodePermImplUtils.delete删除》根据类型：【单据】{}【过滤条件】{}", type.getName(), pks);
        DeleteServiceHelper.delete(type, pks);
    }


    /**
     * Wraps a single role id in a list for the list-based filter helpers. role must not be null.
     */
    public static List<String> toRoleIds(Role role) {
        List<String> roleIds = new ArrayList<>(1);
        roleIds.add(role.getId());
        return roleIds;
    }
    public static QFilter[] getRoleFilters(List<String> roleIds) {
        return new QFilter[]{getRoleFilter(roleIds)};
    }
    /**
     * Filters on the "role" field, while getRoleIdFilter uses the "roleid" field, so pick the one
     * that matches the entity's field name.
     */
    public static QFilter getRoleFilter(List<String> roleIds) {
        return new QFilter("role", "in", roleIds);
    }
    public static QFilter[] getRoleIdFilters(List<String> roleIds) {
        return new QFilter[]{getRoleIdFilter(roleIds)};
    }
    public static QFilter getRoleIdFilter(List<String> roleIds) {
        return new QFilter("roleid", "in", roleIds);
    }

    public static QFilter getNoPermissionFilter() {
        // 查询不到权限
        return new QFilter("1", "=", 17);
    }

    /**
     * A blank id returns early. Otherwise the cached data of the entity's data type is removed.
     */
    public static void removeCache(String entityId) {
        if (StringUtils.isBlank(entityId)) {
            return;
        }
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityId);
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
        cacheManager.removeByDt();
    }

    /**
     * Any exception thrown during the load is logged at info level and turned into null, so
     * callers must null-check the result.
     */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        try {
            return BusinessDataServiceHelper.loadSingle(pk, entityName);
        } catch (Exception e) {
            log.info(entityName + "：【无代码平台】数据不存在：" + pk);
        }
        return null;
    }

    /**
     * Same handling as the pk overload; the filters are logged via Arrays.toString.
     */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        try {
            return BusinessDataServiceHelper.loadSingle(entityName, filters);
        } catch (Exception e) {
            log.info(entityName + "：【无代码平台】数据不存在：" + Arrays.toString(filters));
        }
        return null;
    }
}
