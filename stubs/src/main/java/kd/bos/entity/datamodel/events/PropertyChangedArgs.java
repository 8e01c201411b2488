package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in for the platform's property-changed event of a form model: the changed field. */
public class PropertyChangedArgs {
    private final DynamicProperty property;

    public PropertyChangedArgs(DynamicProperty property) {
        this.property = property;
    }

    public DynamicProperty getProperty() {
        return property;
    }
}
