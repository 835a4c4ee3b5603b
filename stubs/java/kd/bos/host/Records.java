// Stand-in platform internals: turns objects into stored records and back, and JSON into both.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.exception.KDException;

public final class Records {
    private Records() {
    }

    /** A new, unsaved object: id 0 (or empty for a text id), entries empty. */
    public static DynamicObject newObject(DynamicObjectType type) {
        DynamicObject object = new DynamicObject(type);
        if (!type.isTextId() && type.getProperties().get("id") != null) {
            object.set("id", 0L);
        }
        return object;
    }

    /** Builds a full object from a stored record; references stay ids until read. */
    @SuppressWarnings("unchecked")
    public static DynamicObject toObject(DynamicObjectType type, Map<String, Object> record) {
        DynamicObject object = new DynamicObject(type);
        for (DynamicProperty property : type.getProperties().values()) {
            Object value = record.get(property.getName().toLowerCase(Locale.ROOT));
            if (property.getKind() == Kind.ENTRY) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
                for (Map<String, Object> row : DataStore.get().entryRows(property, record)) {
                    rows.add(toObject(property.getItemType(), row));
                }
            } else if (property.getKind() == Kind.MULREF) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
                if (value != null) {
                    for (Object id : (List<Object>) value) {
                        rows.addNew().set("fbasedataid", id);
                    }
                }
            } else {
                object.set(property.getName(), value);
            }
        }
        return object;
    }

    /** A copy with its entries, without the ids of the object and its rows. */
    public static DynamicObject copy(DynamicObject source) {
        DynamicObjectType type = source.getDataEntityType();
        DynamicObject copy = newObject(type);
        for (DynamicProperty property : type.getProperties().values()) {
            String name = property.getName();
            if (property.getKind() == Kind.ENTRY) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                source.getDynamicObjectCollection(name).forEach(row -> rows.add(copy(row)));
            } else if (property.getKind() == Kind.MULREF) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                source.getDynamicObjectCollection(name).forEach(row -> rows.addNew().set("fbasedataid", row.getRaw("fbasedataid")));
            } else if (!"id".equals(name)) {
                copy.set(name, source.getRaw(name));
            }
        }
        return copy;
    }

    /** Reads every reference of an object and its rows once, so they are objects from then on. */
    public static void resolveReferences(DynamicObject object) {
        for (DynamicProperty property : object.getDataEntityType().getProperties().values()) {
            if (property.getKind() == Kind.REF) {
                object.getDynamicObject(property.getName());
            } else if (property.getKind() == Kind.ENTRY) {
                object.getDynamicObjectCollection(property.getName()).forEach(Records::resolveReferences);
            }
        }
    }

    /** The stored form of an object; missing ids (header and rows) are assigned and written back. */
    public static Map<String, Object> toRecord(DynamicObject object) {
        DynamicObjectType type = object.getDataEntityType();
        assignId(object);
        Map<String, Object> record = new LinkedHashMap<>();
        for (DynamicProperty property : type.getProperties().values()) {
            String key = property.getName().toLowerCase(Locale.ROOT);
            switch (property.getKind()) {
                case ENTRY:
                    if (property.getLinkTable() != null) {
                        // Linked rows are stored in their own table, pointing at this record.
                        for (DynamicObject row : object.getDynamicObjectCollection(key)) {
                            row.set(property.getLinkParent(), object.getPkValue());
                            DataStore.get().put(property.getLinkTable(), toRecord(row));
                        }
                        break;
                    }
                    List<Map<String, Object>> rows = new ArrayList<>();
                    int seq = 1;
                    for (DynamicObject row : object.getDynamicObjectCollection(key)) {
                        row.set("seq", seq++);
                        rows.add(toRecord(row));
                    }
                    record.put(key, rows);
                    break;
                case MULREF:
                    List<Object> ids = new ArrayList<>();
                    for (DynamicObject row : object.getDynamicObjectCollection(key)) {
                        Object id = id(row.getRaw("fbasedataid"));
                        if (id != null) {
                            ids.add(id);
                        }
                    }
                    record.put(key, ids);
                    break;
                case REF:
                    record.put(key, id(object.getRaw(key)));
                    break;
                case LOCALE:
                    record.put(key, Values.toText(object.getRaw(key)));
                    break;
                default:
                    record.put(key, object.getRaw(key));
            }
        }
        return record;
    }

    /** Gives an unsaved object its id (the rows keep theirs until stored). */
    public static void assignId(DynamicObject object) {
        DynamicObjectType type = object.getDataEntityType();
        if (Values.isEmptyId(object.getPkValue()) && type.getProperties().get("id") != null) {
            object.set("id", type.isTextId() ? String.valueOf(DataStore.get().newId()) : DataStore.get().newId());
        }
    }

    private static Object id(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return Values.isEmptyId(value) ? null : value;
    }

    /** A stored record from a store-file record; unknown fields are refused. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> fromJson(DynamicObjectType type, Map<String, Object> json) {
        Map<String, Object> record = new LinkedHashMap<>();
        for (Map.Entry<String, Object> field : json.entrySet()) {
            DynamicProperty property = property(type, field.getKey());
            Object value = field.getValue();
            String key = property.getName().toLowerCase(Locale.ROOT);
            if (property.getKind() == Kind.ENTRY) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, Object> row : (List<Map<String, Object>>) value) {
                    rows.add(fromJson(property.getItemType(), row));
                }
                record.put(key, rows);
            } else if (property.getKind() == Kind.MULREF) {
                record.put(key, new ArrayList<>((List<Object>) value));
            } else if (property.getKind() == Kind.LOCALE) {
                record.put(key, Values.toText(value));
            } else {
                record.put(key, Values.convert(property, value));
            }
        }
        return record;
    }

    /** Applies a form's JSON record onto an object: given fields replace, entries are rebuilt. */
    @SuppressWarnings("unchecked")
    public static void applyJson(DynamicObject object, Map<String, Object> json) {
        DynamicObjectType type = object.getDataEntityType();
        for (Map.Entry<String, Object> field : json.entrySet()) {
            DynamicProperty property = property(type, field.getKey());
            if (property.getKind() == Kind.ENTRY) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
                rows.clear();
                for (Map<String, Object> row : (List<Map<String, Object>>) field.getValue()) {
                    DynamicObject rowObject = newObject(property.getItemType());
                    applyJson(rowObject, row);
                    rows.add(rowObject);
                }
            } else if (property.getKind() == Kind.MULREF) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
                rows.clear();
                for (Object id : (List<Object>) field.getValue()) {
                    rows.addNew().set("fbasedataid", id);
                }
            } else {
                object.set(property.getName(), field.getValue());
            }
        }
    }

    /** A store-file record from a stored record. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> toJson(DynamicObjectType type, Map<String, Object> record) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (DynamicProperty property : type.getProperties().values()) {
            Object value = record.get(property.getName().toLowerCase(Locale.ROOT));
            if (value == null) {
                continue;
            }
            if (property.getKind() == Kind.ENTRY) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, Object> row : (List<Map<String, Object>>) value) {
                    rows.add(toJson(property.getItemType(), row));
                }
                value = rows;
            } else if (value instanceof java.util.Date) {
                value = Values.formatDate((java.util.Date) value);
            } else if (value instanceof BigDecimal) {
                value = ((BigDecimal) value).stripTrailingZeros();
            }
            json.put(property.getName(), value);
        }
        return json;
    }

    private static DynamicProperty property(DynamicObjectType type, String name) {
        DynamicProperty property = type.getProperties().get(name);
        if (property == null) {
            throw new KDException(type.getName() + " has no field " + name);
        }
        return property;
    }
}
