// Stand-in for the platform's data object: field values by case-insensitive name, references
// resolved from the host store on first read, live entry collections.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDException;
import kd.bos.host.DataStore;
import kd.bos.host.Values;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().get(name) != null;
    }

    private DynamicProperty property(String name) {
        DynamicProperty property = type.getProperties().get(name);
        if (property == null) {
            throw new KDException(type.getName() + " has no property " + name);
        }
        return property;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public Object get(String name) {
        DynamicProperty property = property(name);
        switch (property.getKind()) {
            case REF:
                return getDynamicObject(name);
            case ENTRY:
            case MULREF:
                return getDynamicObjectCollection(name);
            default:
                return values.get(key(name));
        }
    }

    /** The stored value as it is: a reference may be an id or an object. */
    public Object getRaw(String name) {
        property(name);
        return values.get(key(name));
    }

    public void set(String name, Object value) {
        DynamicProperty property = property(name);
        if (property.isCollection()) {
            DynamicObjectCollection rows = getDynamicObjectCollection(name);
            if (value != rows) {
                rows.clear();
                if (value instanceof Iterable) {
                    for (Object row : (Iterable<?>) value) {
                        rows.add((DynamicObject) row);
                    }
                }
            }
            return;
        }
        values.put(key(name), Values.convert(property, value));
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return Values.toText(value);
    }

    public long getLong(String name) {
        Long value = Values.toLong(refOrValue(name));
        return value == null ? 0L : value;
    }

    public int getInt(String name) {
        Long value = Values.toLong(refOrValue(name));
        return value == null ? 0 : value.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal value = Values.toBigDecimal(get(name));
        return value == null ? BigDecimal.ZERO : value;
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new LocaleString(String.valueOf(value));
    }

    public DynamicObject getDynamicObject(String name) {
        DynamicProperty property = property(name);
        Object value = values.get(key(name));
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        String entity = property.getRefEntity() != null ? property.getRefEntity()
                : Values.toText(get(property.getRefEntityField()));
        if (entity == null || entity.isEmpty()) {
            return null;
        }
        DynamicObject ref = DataStore.get().loadReference(entity, value);
        if (ref != null) {
            values.put(key(name), ref);
        }
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        DynamicProperty property = property(name);
        Object value = values.get(key(name));
        if (value == null) {
            value = property.getKind() == DynamicProperty.Kind.MULREF
                    ? new MulBasedataDynamicObjectCollection(property.getItemType(), this)
                    : new DynamicObjectCollection(property.getItemType(), this);
            values.put(key(name), value);
        }
        return (DynamicObjectCollection) value;
    }

    private Object refOrValue(String name) {
        DynamicProperty property = property(name);
        Object value = property.getKind() == DynamicProperty.Kind.REF ? values.get(key(name)) : get(name);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    @Override
    public Object getPkValue() {
        // This stub reads the key only from the value stored under "id". The platform's
        // DynamicObject instead reads the value of its type's primary-key property, whatever that
        // property is named.
        return values.get("id");
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
