/*
 * Declares permission checks as a contract only; each check returns a map from the requested keys
 * (permission item IDs or primary keys) to a pass or fail flag.
 */
package kd.bos.permission.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 权限服务：校验权限项与操作规则，按表单由 PermissionServiceImplFactory 选择实现。
 */
public interface PermissionService {

    Map<String, Boolean> checkMultiPermItemInfos(long userId, String entityNumber, Set<String> permItemIds);

    Map<String, Boolean> checkMultiPermItemInfos(long userId, String appId, String entityNumber, Set<String> permItemIds);

    /**
     * sbNotMatchTips is a mutable buffer supplied by the caller rather than a return value.
     */
    Map<Object, Boolean> checkOperationRule(Long userId, String entityNum, String operationKey, List<Object> pkIds,
                                            StringBuilder sbNotMatchTips);
}
