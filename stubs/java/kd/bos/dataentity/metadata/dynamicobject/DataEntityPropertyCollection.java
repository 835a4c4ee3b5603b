// Stand-in for the platform's property collection: properties by case-insensitive name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class DataEntityPropertyCollection {
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicProperty get(String name) {
        return name == null ? null : properties.get(name.toLowerCase(Locale.ROOT));
    }

    public void add(DynamicProperty property) {
        properties.put(property.getName().toLowerCase(Locale.ROOT), property);
    }

    public Collection<DynamicProperty> values() {
        return new ArrayList<>(properties.values());
    }
}
