// Stand-in platform internals: the in-memory database of a run, read from and written to the
// store file (entity name -> array of records).
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;

public final class DataStore {
    public static final ObjectMapper JSON = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .enable(SerializationFeature.INDENT_OUTPUT)
            .enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN);

    private static volatile DataStore current = new DataStore();

    private final Map<String, Map<Object, Map<String, Object>>> tables = new TreeMap<>();
    private long nextId = 100000L;

    public static DataStore get() {
        return current;
    }

    /** Makes a new store current: the file's records, or an empty store when there is no file. */
    @SuppressWarnings("unchecked")
    public static DataStore open(File file) throws IOException {
        DataStore store = new DataStore();
        current = store;
        if (file != null && file.exists()) {
            Map<String, List<Map<String, Object>>> json = JSON.readValue(file, Map.class);
            List<Map<String, Object>> pending = new ArrayList<>();
            for (Map.Entry<String, List<Map<String, Object>>> table : json.entrySet()) {
                DynamicObjectType type = Metadata.entity(table.getKey());
                for (Map<String, Object> record : table.getValue()) {
                    Map<String, Object> stored = Records.fromJson(type, record);
                    stored.put("#entity", table.getKey().toLowerCase(Locale.ROOT));
                    pending.add(stored);
                    store.raiseNextId(stored);
                }
            }
            for (Map<String, Object> stored : pending) {
                String entity = (String) stored.remove("#entity");
                store.assignIds(stored);
                store.tables.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(stored.get("id"), stored);
            }
        }
        return store;
    }

    public void write(File file) throws IOException {
        Map<String, List<Map<String, Object>>> json = new TreeMap<>();
        for (Map.Entry<String, Map<Object, Map<String, Object>>> table : tables.entrySet()) {
            DynamicObjectType type = Metadata.entity(table.getKey());
            List<Map<String, Object>> records = new ArrayList<>();
            for (Map<String, Object> record : table.getValue().values()) {
                records.add(Records.toJson(type, record));
            }
            json.put(table.getKey(), records);
        }
        JSON.writeValue(file, json);
    }

    @SuppressWarnings("unchecked")
    private void raiseNextId(Map<String, Object> record) {
        Object id = record.get("id");
        if (id instanceof Long && (Long) id >= nextId) {
            nextId = (Long) id + 1;
        }
        for (Object value : record.values()) {
            if (value instanceof List) {
                for (Object row : (List<Object>) value) {
                    if (row instanceof Map) {
                        raiseNextId((Map<String, Object>) row);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void assignIds(Map<String, Object> record) {
        if (Values.isEmptyId(record.get("id"))) {
            record.put("id", newId());
        }
        for (Object value : record.values()) {
            if (value instanceof List) {
                int seq = 1;
                for (Object row : (List<Object>) value) {
                    if (row instanceof Map) {
                        assignIds((Map<String, Object>) row);
                        // Entry rows keep their position as seq, as a save numbers them.
                        ((Map<String, Object>) row).putIfAbsent("seq", seq);
                    }
                    seq++;
                }
            }
        }
    }

    public synchronized long newId() {
        return nextId++;
    }

    private Map<Object, Map<String, Object>> table(String entity) {
        return tables.computeIfAbsent(entity.toLowerCase(Locale.ROOT), k -> new LinkedHashMap<>());
    }

    /** The key under which a pk is stored: a text for text ids, else a long. */
    public static Object key(DynamicObjectType type, Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (Values.isEmptyId(pk)) {
            return null;
        }
        if (type.isTextId()) {
            return Values.toText(pk);
        }
        try {
            return Values.toLong(pk);
        } catch (KDException e) {
            return null;
        }
    }

    public synchronized List<String> entities() {
        return new ArrayList<>(tables.keySet());
    }

    public synchronized List<Map<String, Object>> records(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public synchronized Map<String, Object> record(String entity, Object pk) {
        if (!Metadata.exists(entity)) {
            return null;
        }
        Object key = key(Metadata.entity(entity), pk);
        return key == null ? null : table(entity).get(key);
    }

    /** Inserts or replaces a record by its id. */
    public synchronized void put(String entity, Map<String, Object> record) {
        Map<Object, Map<String, Object>> table = table(entity);
        Object key = record.get("id");
        Map<String, Object> before = table.put(key, record);
        TX.journal(() -> restore(table, key, before));
    }

    public synchronized boolean remove(String entity, Object pk) {
        Map<Object, Map<String, Object>> table = table(entity);
        Object key = key(Metadata.entity(entity), pk);
        Map<String, Object> before = key == null ? null : table.remove(key);
        if (before != null) {
            TX.journal(() -> restore(table, key, before));
            for (DynamicProperty property : Metadata.entity(entity).getProperties().values()) {
                if (property.getLinkTable() != null) {
                    entryRows(property, before).forEach(row -> remove(property.getLinkTable(), row.get("id")));
                }
            }
        }
        return before != null;
    }

    /** An entry's rows: kept in the record, or the linked table's records whose parent field holds its id. */
    @SuppressWarnings("unchecked")
    public synchronized List<Map<String, Object>> entryRows(DynamicProperty property, Map<String, Object> record) {
        if (property.getLinkTable() == null) {
            Object rows = record.get(property.getName().toLowerCase(Locale.ROOT));
            return rows == null ? new ArrayList<>() : (List<Map<String, Object>>) rows;
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : record.get("id") == null ? rows : table(property.getLinkTable()).values()) {
            if (Values.same(row.get(property.getLinkParent().toLowerCase(Locale.ROOT)), record.get("id"))) {
                rows.add(row);
            }
        }
        return rows;
    }

    private synchronized void restore(Map<Object, Map<String, Object>> table, Object key, Map<String, Object> before) {
        if (before == null) {
            table.remove(key);
        } else {
            table.put(key, before);
        }
    }

    /** The referenced object, or null when no such record is stored. */
    public DynamicObject loadReference(String entity, Object pk) {
        Map<String, Object> record = record(entity, pk);
        return record == null ? null : Records.toObject(Metadata.entity(entity), record);
    }

    /** A copy of the table index, to see afterwards what a command added, changed or deleted. */
    public synchronized Map<String, Map<Object, Map<String, Object>>> snapshot() {
        Map<String, Map<Object, Map<String, Object>>> copy = new TreeMap<>();
        tables.forEach((k, v) -> copy.put(k, new LinkedHashMap<>(v)));
        return copy;
    }
}
