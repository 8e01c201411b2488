/*
 * Stamps the creator, the modifier and their times onto a DynamicObject, taking the user from the
 * current request and writing each property only if the object's type declares it.
 * setDynamicObjectCommonProperty calls setDynamicObjectMaintenance, which in turn calls
 * setDynamicObjectModify, so each entry point also performs every step below it.
 */
package kd.bos.permission.nocode.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 无代码权限数据的公共属性：创建人、修改人及时间，均取当前用户；实体没有的属性不设置。
 */
public class NoCodePermUtils {
    private NoCodePermUtils() {
    }

    /**
     * 新建数据：创建、修改信息，有启用属性的设为启用。
     */
    public static void setDynamicObjectCommonProperty(DynamicObject obj) {
        setDynamicObjectMaintenance(obj);
        setIfExists(obj, "enable", Boolean.TRUE);
    }

    public static void setDynamicObjectModify(DynamicObject obj) {
        long userId = RequestContext.get().getCurrUserId();
        setIfExists(obj, "modifier", userId);
        setIfExists(obj, "modifytime", new Date());
    }

    /**
     * 创建信息只在未设置时写入，修改信息每次写入。
     */
    public static void setDynamicObjectMaintenance(DynamicObject obj) {
        // A creator_id of 0 means no creator has been set yet, so an existing creator and creation
        // time survive later saves.
        if (obj.getDynamicObjectType().getProperty("creator") != null && obj.getLong("creator_id") == 0L) {
            setIfExists(obj, "creator", RequestContext.get().getCurrUserId());
            setIfExists(obj, "createtime", new Date());
        }
        setDynamicObjectModify(obj);
    }

    private static void setIfExists(DynamicObject obj, String property, Object value) {
        // Checking the type first lets the same helpers serve entities that lack some of these
        // fields.
        if (obj.getDynamicObjectType().getProperty(property) != null) {
            obj.set(property, value);
        }
    }
}
