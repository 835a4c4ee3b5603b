// Stand-in for the platform's multi-reference value: link rows whose fbasedataid is the target.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
        super(itemType, parent);
    }
}
