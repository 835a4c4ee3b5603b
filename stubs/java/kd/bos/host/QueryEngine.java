// Stand-in platform internals: evaluates field paths, filters, selectors and sorting on the store.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

public final class QueryEngine {
    private static final Map<String, Object> EMPTY_ROW = Collections.emptyMap();

    private QueryEngine() {
    }

    /** One selected column: a field path or a constant, and its name. */
    public static final class Column {
        public final String name;
        public final String path;
        public final Object constant;

        Column(String name, String path, Object constant) {
            this.name = name;
            this.path = path;
            this.constant = constant;
        }
    }

    /** A header record with the entry rows it is flattened over. */
    public static final class Context implements QFilter.Resolver {
        final DynamicObjectType type;
        final Map<String, Object> record;
        final Map<String, Map<String, Object>> bound;

        Context(DynamicObjectType type, Map<String, Object> record, Map<String, Map<String, Object>> bound) {
            this.type = type;
            this.record = record;
            this.bound = bound;
        }

        @Override
        public List<Object> values(String path) {
            List<Object> out = new ArrayList<>();
            walk(type, record, path.toLowerCase(Locale.ROOT).split("\\."), 0, "", bound, out);
            return out;
        }

        public Object value(String path) {
            List<Object> values = values(path);
            return values.isEmpty() ? null : values.get(0);
        }

        private Context bind(String path, Map<String, Object> row) {
            Map<String, Map<String, Object>> extended = new LinkedHashMap<>(bound);
            extended.put(path, row);
            return new Context(type, record, extended);
        }
    }

    public static Map<String, Object> record(Context context) {
        return context.record;
    }

    public static List<Column> parseColumns(String selector) {
        List<Column> columns = new ArrayList<>();
        for (String item : selector.split(",")) {
            String text = item.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] words = text.split("\\s+");
            String expr = words[0];
            String name = expr;
            if (words.length == 3 && "as".equalsIgnoreCase(words[1])) {
                name = words[2];
            } else if (words.length == 2) {
                name = words[1];
            } else if (words.length != 1) {
                throw new KDException("bad selector " + text);
            }
            if (expr.startsWith("'")) {
                columns.add(new Column(name, null, expr.substring(1, expr.length() - 1)));
            } else if (expr.matches("-?\\d+")) {
                columns.add(new Column(name, null, Integer.valueOf(expr)));
            } else if (expr.matches("-?\\d*\\.\\d+")) {
                columns.add(new Column(name, null, new BigDecimal(expr)));
            } else {
                columns.add(new Column(name, expr, null));
            }
        }
        return columns;
    }

    /** A stored record as filters and field paths see it. */
    public static Context context(String entity, Map<String, Object> record) {
        return new Context(Metadata.entity(entity), record, Collections.emptyMap());
    }

    /** One context per row of an entry of the record, each bound to its row. */
    public static List<Context> entryRows(Context context, String entry) {
        String path = entry.toLowerCase(Locale.ROOT);
        List<Context> out = new ArrayList<>();
        for (Map<String, Object> row : rows(context.type, context.record, path, context.bound)) {
            out.add(context.bind(path, row));
        }
        return out;
    }

    /** Header records matching every filter (an entry path matches when some row matches). */
    public static List<Context> match(String entity, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = Metadata.entity(entity);
        List<Context> out = new ArrayList<>();
        for (Map<String, Object> record : DataStore.get().records(entity)) {
            Context context = new Context(type, record, Collections.emptyMap());
            if (accepts(context, filters)) {
                out.add(context);
            }
        }
        return sortAndCut(out, orderBy, top);
    }

    /** Flat rows: one per header, or one per entry row when entry fields are selected. */
    public static List<Object[]> query(String entity, List<Column> columns, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = Metadata.entity(entity);
        List<String> collections = new ArrayList<>();
        for (Column column : columns) {
            if (column.path != null) {
                collectionPaths(type, column.path.toLowerCase(Locale.ROOT).split("\\."), collections);
            }
        }
        List<Context> contexts = new ArrayList<>();
        for (Map<String, Object> record : DataStore.get().records(entity)) {
            List<Context> flat = Collections.singletonList(new Context(type, record, Collections.emptyMap()));
            for (String collection : collections) {
                List<Context> next = new ArrayList<>();
                for (Context context : flat) {
                    // An entry without rows still gives one row, its fields empty (a left join).
                    List<Context> rows = entryRows(context, collection);
                    next.addAll(rows.isEmpty() ? Collections.singletonList(context.bind(collection, EMPTY_ROW)) : rows);
                }
                flat = next;
            }
            for (Context context : flat) {
                if (accepts(context, filters)) {
                    contexts.add(context);
                }
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Context context : sortAndCut(contexts, orderBy, top)) {
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) {
                Column column = columns.get(i);
                values[i] = column.path == null ? column.constant : context.value(column.path);
            }
            out.add(values);
        }
        return out;
    }

    private static boolean accepts(Context context, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(context)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static List<Context> sortAndCut(List<Context> contexts, String orderBy, int top) {
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Context> order = null;
            for (String item : orderBy.split(",")) {
                String[] words = item.trim().split("\\s+");
                boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
                Comparator<Context> one = (a, b) -> compareSorted(a.value(words[0]), b.value(words[0]));
                one = desc ? one.reversed() : one;
                order = order == null ? one : order.thenComparing(one);
            }
            contexts.sort(order);
        }
        return top > 0 && contexts.size() > top ? new ArrayList<>(contexts.subList(0, top)) : contexts;
    }

    /** An empty number field sorts as the 0 it reads as. */
    private static int compareSorted(Object a, Object b) {
        return Values.compare(a == null && b instanceof Number ? BigDecimal.ZERO : a, b == null && a instanceof Number ? BigDecimal.ZERO : b);
    }

    /** The entry and multi-reference paths a field path runs through at header and entry level. */
    private static void collectionPaths(DynamicObjectType type, String[] segments, List<String> out) {
        String prefix = "";
        for (int i = 0; i < segments.length - 1; i++) {
            DynamicProperty property = type.getProperties().get(segments[i]);
            if (property == null || !property.isCollection()) {
                return;
            }
            prefix = prefix.isEmpty() ? segments[i] : prefix + "." + segments[i];
            if (!out.contains(prefix)) {
                out.add(prefix);
            }
            if (property.getKind() == Kind.MULREF) {
                return;
            }
            type = property.getItemType();
        }
    }

    private static List<Map<String, Object>> rows(DynamicObjectType type, Map<String, Object> record, String path,
                                                  Map<String, Map<String, Object>> binding) {
        int dot = path.lastIndexOf('.');
        Map<String, Object> parent = record;
        DynamicObjectType parentType = type;
        if (dot > 0) {
            parent = binding.get(path.substring(0, dot));
            for (String segment : path.substring(0, dot).split("\\.")) {
                parentType = parentType.getProperties().get(segment).getItemType();
            }
        }
        return collectionRows(parentType.getProperties().get(path.substring(dot + 1)), parent);
    }

    /** The rows of an entry, or of a multi-reference as rows holding its target id in fbasedataid. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> collectionRows(DynamicProperty property, Map<String, Object> record) {
        if (property.getKind() == Kind.ENTRY) {
            return DataStore.get().entryRows(property, record);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        Object ids = record.get(property.getName().toLowerCase(Locale.ROOT));
        for (Object id : ids == null ? Collections.emptyList() : (List<Object>) ids) {
            rows.add(Collections.singletonMap("fbasedataid", id));
        }
        return rows;
    }

    private static void walk(DynamicObjectType type, Map<String, Object> record, String[] segments, int i,
                             String prefix, Map<String, Map<String, Object>> bound, List<Object> out) {
        if (record == null) {
            out.add(null);
            return;
        }
        String segment = segments[i];
        boolean last = i == segments.length - 1;
        if ("fbasedataid_id".equals(segment) && type.getProperties().get("fbasedataid") != null) {
            segment = "fbasedataid";
        }
        DynamicProperty property = type.getProperties().get(segment);
        if (property == null) {
            throw new KDException(type.getName() + " has no field " + segment);
        }
        String path = prefix.isEmpty() ? segment : prefix + "." + segment;
        Object value = record.get(segment);
        switch (property.getKind()) {
            case ENTRY:
            case MULREF:
                List<Map<String, Object>> rows = bound.containsKey(path) ? Collections.singletonList(bound.get(path))
                        : collectionRows(property, record);
                if (rows.isEmpty()) {
                    out.add(null);
                    return;
                }
                for (Map<String, Object> row : rows) {
                    if (row == EMPTY_ROW) {
                        out.add(null);
                    } else if (last) {
                        out.add(property.getKind() == Kind.MULREF ? row.get("fbasedataid") : row.get("id"));
                    } else if (property.getKind() == Kind.MULREF
                            && property.getItemType().getProperties().get(segments[i + 1]) == null
                            && !"fbasedataid_id".equals(segments[i + 1])) {
                        Map<String, Object> target = DataStore.get().record(property.getRefEntity(), row.get("fbasedataid"));
                        walk(Metadata.entity(property.getRefEntity()), target, segments, i + 1, path, bound, out);
                    } else {
                        walk(property.getItemType(), row, segments, i + 1, path, bound, out);
                    }
                }
                return;
            case REF:
                if (last || "id".equals(segments[i + 1]) && i + 2 == segments.length) {
                    out.add(value);
                    return;
                }
                String entity = property.getRefEntity() != null ? property.getRefEntity()
                        : Values.toText(record.get(property.getRefEntityField().toLowerCase(Locale.ROOT)));
                if (value == null || entity == null || !Metadata.exists(entity)) {
                    out.add(null);
                    return;
                }
                walk(Metadata.entity(entity), DataStore.get().record(entity, value), segments, i + 1, path, bound, out);
                return;
            default:
                if (!last) {
                    throw new KDException(type.getName() + "." + segment + " is not a reference");
                }
                out.add(value);
        }
    }
}
