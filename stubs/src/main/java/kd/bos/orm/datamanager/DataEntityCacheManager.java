package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform's entity cache manager. The stand-in keeps no entity cache (every
 * "FromCache" read goes to the database), so removing an entity's cache has nothing to drop.
 */
public class DataEntityCacheManager {
    public DataEntityCacheManager(DynamicObjectType type) {
    }

    public void removeByDt() {
        // no cache is kept
    }
}
