package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for an entry (child rows) property: its rows are objects of the item type, stored in
 * the item type's table with a column holding the header's key.
 */
public class EntryProp extends DynamicProperty {
    private final DynamicObjectType itemType;
    private final String parentKeyColumn;

    public EntryProp(String name, DynamicObjectType itemType, String parentKeyColumn) {
        super(name, null, "entry", null);
        this.itemType = itemType;
        this.parentKeyColumn = parentKeyColumn;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public String getParentKeyColumn() {
        return parentKeyColumn;
    }
}
