package kd.bos.permission.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.PermissionService;

/**
 * TODO skeleton.
 */
public class PermissionServiceImpl implements PermissionService {
    public Object queryViewSchemeCfg(String appId, String entityNum) {
        throw new UnsupportedOperationException("TODO");
    }

    public QFilter getDataPermWithOrg(Long userId, String appId, String entityNum) {
        throw new UnsupportedOperationException("TODO");
    }

    public QFilter getOperationRuleFilter(Long userId, String appId, String entityNum, String opKey, Map<String, Object> paramMap) {
        throw new UnsupportedOperationException("TODO");
    }

    public HasPermDimObjResult getHasPermDimObjs(Long userId, String appId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public Map<String, Boolean> checkMultiPermItemInfos(long userId, String entityNumber, Set<String> permItemIds) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public Map<String, Boolean> checkMultiPermItemInfos(long userId, String appId, String entityNumber, Set<String> permItemIds) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public Map<Object, Boolean> checkOperationRule(Long userId, String entityNum, String operationKey, List<Object> pkIds, StringBuilder sbNotMatchTips) {
        throw new UnsupportedOperationException("TODO");
    }

}
