// Stand-in platform internals: loads entity metadata (metadata/<entity>.json) into object types.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;

public final class Metadata {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    private Metadata() {
    }

    public static MainEntityType entity(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        MainEntityType type = CACHE.get(key);
        if (type == null) {
            type = read(key);
            CACHE.put(key, type);
        }
        return type;
    }

    public static boolean exists(String name) {
        return name != null && !name.isEmpty()
                && Metadata.class.getClassLoader().getResource("metadata/" + name.toLowerCase(Locale.ROOT) + ".json") != null;
    }

    @SuppressWarnings("unchecked")
    private static MainEntityType read(String name) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
            if (in == null) {
                throw new KDException("no metadata for entity " + name);
            }
            Map<String, Object> json = new ObjectMapper().readValue(in, Map.class);
            MainEntityType type = new MainEntityType(name, (String) json.get("displayName"));
            Map<String, Object> fields = (Map<String, Object>) json.get("fields");
            fillFields(type, fields, false);
            Map<String, Object> operations = (Map<String, Object>) json.get("operations");
            if (operations != null) {
                operations.forEach((k, v) -> type.getOperations().put(k.toLowerCase(Locale.ROOT), (Map<String, Object>) v));
            }
            return type;
        } catch (IOException e) {
            throw new KDException("bad metadata for entity " + name, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void fillFields(DynamicObjectType type, Map<String, Object> fields, boolean entry) {
        boolean textId = fields != null && "text".equals(fields.get("id"));
        type.setTextId(textId);
        type.getProperties().add(new DynamicProperty("id", textId ? Kind.TEXT : Kind.LONG, null, null, null));
        if (entry) {
            type.getProperties().add(new DynamicProperty("seq", Kind.INT, null, null, null));
        }
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            if ("id".equals(field.getKey())) {
                continue;
            }
            Map<String, Object> spec = field.getValue() instanceof Map ? (Map<String, Object>) field.getValue() : null;
            String kind = spec == null ? (String) field.getValue() : (String) spec.get("type");
            DynamicProperty property = new DynamicProperty(field.getKey(), Kind.valueOf(kind.toUpperCase(Locale.ROOT)),
                    spec == null ? null : (String) spec.get("displayName"),
                    spec == null ? null : (String) spec.get("entity"),
                    spec == null ? null : (String) spec.get("entityField"));
            if (spec != null && spec.get("scale") != null) {
                property.setScale((Integer) spec.get("scale"));
            }
            if (property.getKind() == Kind.ENTRY && spec.get("table") != null) {
                property.setLink((String) spec.get("table"), (String) spec.get("parent"));
                property.setItemType(entity((String) spec.get("table")));
            } else if (property.getKind() == Kind.ENTRY) {
                DynamicObjectType rowType = new DynamicObjectType(field.getKey(), property.getDisplayName() == null ? null
                        : property.getDisplayName().getLocaleValue());
                fillFields(rowType, (Map<String, Object>) spec.get("fields"), true);
                property.setItemType(rowType);
            } else if (property.getKind() == Kind.MULREF) {
                DynamicObjectType linkType = new DynamicObjectType(field.getKey(), null);
                linkType.getProperties().add(new DynamicProperty("fbasedataid", Kind.REF, null, property.getRefEntity(), null));
                property.setItemType(linkType);
            }
            type.getProperties().add(property);
        }
    }
}
