// Stand-in for the platform's entity metadata, read from metadata/<entity>.json on the class path.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final Map<String, Map<String, Object>> operations = new LinkedHashMap<>();

    public MainEntityType(String name, String displayName) {
        super(name, displayName);
    }

    /** Operation bindings by key: type, validators and services (class names). */
    public Map<String, Map<String, Object>> getOperations() {
        return operations;
    }
}
