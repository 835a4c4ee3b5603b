// Stand-in for the treasury base layer's data-object helper: copies property values between objects.
package kd.tmc.fbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class DynamicObjectUtil {
    private DynamicObjectUtil() {
    }

    /** Copies every property value of src into dst, entry and link rows as new rows; the pk stays dst's own. */
    public static void copy(DynamicObject src, DynamicObject dst) {
        for (DynamicProperty property : src.getDataEntityType().getProperties().values()) {
            String name = property.getName();
            if ("id".equalsIgnoreCase(name) || !dst.containsProperty(name)) {
                continue;
            }
            if (property.isCollection()) {
                dst.getDynamicObjectCollection(name).clear();
                for (DynamicObject row : src.getDynamicObjectCollection(name)) {
                    copy(row, dst.getDynamicObjectCollection(name).addNew());
                }
            } else {
                dst.set(name, src.getRaw(name));
            }
        }
    }
}
