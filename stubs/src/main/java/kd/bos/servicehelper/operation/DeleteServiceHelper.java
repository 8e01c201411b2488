package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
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

    public static int delete(IDataEntityType type, Object[] pks) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(type.getName());
        return EntityStore.delete(mainType, pks);
    }
}
