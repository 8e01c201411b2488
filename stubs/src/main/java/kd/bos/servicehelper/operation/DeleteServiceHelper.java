package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's delete helper: deletes objects with their entries. */
public class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        List<DynamicObject> list = EntityStore.load(entityName, filters);
        Object[] pks = list.stream().map(DynamicObject::getPkValue).toArray();
        return EntityStore.delete(EntityMetadataCache.getDataEntityType(entityName), pks);
    }

    /** The type may also be an entry's row type: its rows are deleted by their keys. */
    public static int delete(IDataEntityType type, Object[] pks) {
        DynamicObjectType dataType = type instanceof DynamicObjectType ? (DynamicObjectType) type
                : EntityMetadataCache.getDataEntityType(type.getName());
        return EntityStore.delete(dataType, pks);
    }
}
