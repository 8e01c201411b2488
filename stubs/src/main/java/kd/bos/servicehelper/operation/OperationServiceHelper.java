/*
 * The option argument is ignored in this stub, so any variables set on it never reach the
 * operation, unlike the platform, which passes it to the operation it runs.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;

/**
 * Stand-in for the platform's operation runner. An entity's metadata maps each operation key to
 * "save" or "delete"; the stand-in runs that on the objects. An operation the entity does not
 * declare fails with an error on each object.
 */
public class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objs,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        String kind = kindOf(operationKey, entityNumber);
        for (DynamicObject obj : objs) {
            try {
                if ("save".equals(kind)) {
                    EntityStore.save(new DynamicObject[]{obj});
                } else if ("delete".equals(kind)) {
                    EntityStore.delete((MainEntityType) obj.getDynamicObjectType(), new Object[]{obj.getPkValue()});
                } else {
                    throw new IllegalArgumentException(entityNumber + " has no operation " + operationKey);
                }
                result.getSuccessPkIds().add(obj.getPkValue());
            } catch (RuntimeException e) {
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(obj.getPkValue(), e.getMessage()));
            }
        }
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
                                                 OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        OperationResult missing = new OperationResult();
        for (Object pk : pks) {
            DynamicObject obj = EntityStore.loadByPk(entityNumber, pk);
            if (obj == null) {
                missing.getAllErrorOrValidateInfo().add(new OperateErrorInfo(pk, "数据不存在: " + pk));
            } else {
                objs.add(obj);
            }
        }
        OperationResult result = executeOperate(operationKey, entityNumber, objs.toArray(new DynamicObject[0]), option);
        result.getAllErrorOrValidateInfo().addAll(missing.getAllErrorOrValidateInfo());
        return result;
    }

    private static String kindOf(String operationKey, String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        return type.getOperations().get(operationKey);
    }
}
