/*
 * Builds the query filter that limits which rows of an entity a user may view. Three parts are
 * joined with AND: a dimension-object filter, an org-based data rule and a rule for the "view"
 * operation. Any part that comes back null is replaced by an always-true "1 = 1" filter.
 * getHasPermDimFilter returns null when the entity has no dimension control or the user holds
 * every dimension object.
 */
package kd.bos.permission.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.nocode.model.PermItemEnum;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class PermFilterUtil {
	
	/**
	 * 获取查看权限的数据权限过滤条件。
	 * @param userId
	 * @param pAppId
	 * @param entityNum
	 * @return
	 */
	public static QFilter getViewPermFilter(Long userId, String pAppId, String entityNum) {
		
		// A null or zero user id falls back to the user of the current request.
		if (userId == null || userId == 0) {
			userId = RequestContext.get().getCurrUserId();
			
		}
		// The incoming value may be an app number, so it is turned into the app id that the later
		// service calls use.
		String appId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);

		PermissionServiceImpl permServ = new PermissionServiceImpl();
		
		//根据用户信息、单据信息来获取查看权限的数据范围过滤条件。
		QFilter funcPermDimFilter=new QFilter("1", "=", 1);
		QFilter dataRuleFilter=new QFilter("1", "=", 1);
		QFilter opRuleFilter=new QFilter("1", "=", 1);
		
		//1.查询是否有可以查询的基础对象数据信息，从而获得数据权限过滤条件。
		QFilter tempDimFilter= getHasPermDimFilter(userId, appId, entityNum);
        if (tempDimFilter!=null) funcPermDimFilter=tempDimFilter;

        //2.获取基于业务单元的原始的数据权限规则过滤信息。
        QFilter tempDataRuleFilter = permServ.getDataPermWithOrg(userId, appId, entityNum);
        if (tempDataRuleFilter!=null) dataRuleFilter=tempDataRuleFilter;
        
        //3.获取基于操作的高级数据权限规则过滤信息。
        String viewOpKey="view";//固定操作。
		QFilter tempOpRuleFilter= permServ.getOperationRuleFilter(userId, appId, entityNum, viewOpKey, null);
        if (tempOpRuleFilter!=null) opRuleFilter=tempOpRuleFilter;
        
        //4.数据权限融合过滤（功能权限、数据权限、高级数据权限的过滤合集）。
		// Never null: at worst it is the three always-true filters joined by AND.
        return funcPermDimFilter.and(dataRuleFilter).and(opRuleFilter);
	}
	
	/**
	 * 检查是否有维度对象的功能过滤权限，这里主要针对是不是有一些指定的维度权限。
	 * @param userId
	 * @param appId
	 * @param entityNum
	 * @return
	 */
private static QFilter getHasPermDimFilter(Long userId, String appId, String entityNum) {
	QFilter resultFilter=null;
	
	boolean needDimCtrl = PermCommonUtil.needDimControl(entityNum);

	if (!needDimCtrl) return null;//不需要维度控制的单据不做多维度对象权限控制。
    PermissionServiceImpl permServ = new PermissionServiceImpl();
		String viewPermId=PermItemEnum.VIEW.getId();//这里功能id是固定处理的，意味着查看权限控制。
      
		HasPermDimObjResult hasPermDimObjs = permServ.getHasPermDimObjs(userId, appId, entityNum, viewPermId);
		// A user with every dimension object needs no restriction; returning null keeps the
		// caller's always-true default.
		if (hasPermDimObjs.hasAllDimObjPerm()) {
	       return null;//这里如果有全部的维度对象的权限，那么就无需对基础的对象进行查看维度权限的控制处理了。
		}
		MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
		
		
		// The dimension fields are looked up in the entity metadata by the indexes "1" and "2".
		String firstDimFieldKey =PermCommonUtil.getCheckPermDimObjFieldKey(met, "1");//第一维度对象字段。
		String secDimFieldKey =PermCommonUtil.getCheckPermDimObjFieldKey(met, "2");//第二维度对象字段。

		// With no first dimension field the result stays null, so no dimension limit applies. The
		// second field is only considered when a first field exists.
		if (StringUtils.isNotEmpty(firstDimFieldKey)) {
			List<Long> hasPermDimObjIds= hasPermDimObjs.getHasPermDimObjs();
			resultFilter=new QFilter(firstDimFieldKey, "in", hasPermDimObjIds);
			if (StringUtils.isNotEmpty(secDimFieldKey)) {
				// A row passes when either dimension field holds a permitted id, and both fields
				// are matched against the same id list.
				resultFilter=resultFilter.or(new QFilter(secDimFieldKey, "in", hasPermDimObjIds));
			}
		}
		
   return resultFilter;

	}

}
