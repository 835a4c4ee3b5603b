// Stand-in for the platform's kd.bos.algo DataSet API: an in-memory, list-backed implementation.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.host.Values;

/**
 * The only DataSet implementation: a list of Object[] rows consumed front to back.
 * Unknown column names throw IllegalArgumentException.
 */
public class ListDataSet implements DataSet {
    private static final Pattern FILTER =
            Pattern.compile("^\\s*([\\w.]+)\\s*(!=|>=|<=|=|>|<)\\s*(.+?)\\s*$");
    private static final Pattern ALIAS =
            Pattern.compile("^\\s*(\\S+)(?:\\s+(?:[aA][sS]\\s+)?(\\S+))?\\s*$");

    private final String[] names;
    private final Map<String, Integer> index;
    private List<Object[]> rows;
    private int pos;

    public ListDataSet(String[] fieldNames, List<Object[]> rows) {
        this.names = fieldNames.clone();
        this.index = new HashMap<>();
        for (int i = 0; i < names.length; i++) {
            index.putIfAbsent(key(names[i]), i);
        }
        this.rows = rows == null ? new ArrayList<Object[]>() : rows;
    }

    // ---- stream ----

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new RowImpl(rows.get(pos++));
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        rows = Collections.emptyList();
        pos = 0;
    }

    /** Takes the remaining rows and marks them consumed. */
    private List<Object[]> drain() {
        List<Object[]> rest = new ArrayList<>(rows.subList(pos, rows.size()));
        pos = rows.size();
        return rest;
    }

    private static ListDataSet of(DataSet ds) {
        if (ds instanceof ListDataSet) {
            return (ListDataSet) ds;
        }
        String[] n = ds.getRowMeta().getFieldNames();
        List<Object[]> list = new ArrayList<>();
        while (ds.hasNext()) {
            Row r = ds.next();
            Object[] v = new Object[n.length];
            for (int i = 0; i < n.length; i++) {
                v[i] = r.get(n[i]);
            }
            list.add(v);
        }
        return new ListDataSet(n, list);
    }

    // ---- operations ----

    @Override
    public DataSet copy() {
        return new ListDataSet(names, new ArrayList<>(rows.subList(pos, rows.size())));
    }

    @Override
    public RowMeta getRowMeta() {
        return new Meta(names);
    }

    /**
     * Each expression here must be a quoted string, a string ending in +'' or a number. Anything
     * else, including arithmetic or a reference to another column, throws. The platform's DataSet
     * instead evaluates addFields expressions against each row's columns.
     */
    @Override
    public DataSet addFields(String[] exprs, String[] newNames) {
        if (exprs.length != newNames.length) {
            throw new IllegalArgumentException("addFields: exprs and names differ in length");
        }
        Object[] values = new Object[exprs.length];
        for (int i = 0; i < exprs.length; i++) {
            values[i] = literal(exprs[i]);
        }
        String[] n = Arrays.copyOf(names, names.length + newNames.length);
        System.arraycopy(newNames, 0, n, names.length, newNames.length);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : drain()) {
            Object[] v = Arrays.copyOf(r, n.length);
            System.arraycopy(values, 0, v, names.length, values.length);
            out.add(v);
        }
        return new ListDataSet(n, out);
    }

    private static Object literal(String expr) {
        String e = expr.trim();
        if (e.endsWith("+''")) {
            return unquote(e.substring(0, e.length() - 3).trim());
        }
        if (e.length() >= 2 && e.startsWith("'") && e.endsWith("'")) {
            return unquote(e);
        }
        if (e.matches("-?\\d+")) {
            long l = Long.parseLong(e);
            return l == (int) l ? (Object) (int) l : (Object) l;
        }
        if (e.matches("-?\\d*\\.\\d+|-?\\d+\\.\\d*")) {
            return new BigDecimal(e);
        }
        throw new IllegalArgumentException("addFields: unsupported expression " + expr);
    }

    private static String unquote(String s) {
        return s.length() >= 2 && s.startsWith("'") && s.endsWith("'") ? s.substring(1, s.length() - 1) : s;
    }

    /**
     * Only a single comparison of one column with one quoted string or numeric literal is parsed.
     * A condition joined by and/or, a function, or a column-to-column test throws
     * IllegalArgumentException here. The platform's DataSet evaluates such full filter
     * expressions.
     */
    @Override
    public DataSet filter(String expr) {
        Matcher m = FILTER.matcher(expr);
        if (!m.matches()) {
            throw new IllegalArgumentException("filter: unsupported expression " + expr);
        }
        int col = col(m.group(1));
        String op = m.group(2);
        String lit = m.group(3);
        Object literal;
        if (lit.length() >= 2 && lit.startsWith("'") && lit.endsWith("'")) {
            literal = unquote(lit);
        } else {
            try {
                literal = new BigDecimal(lit);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("filter: unsupported literal in " + expr);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : drain()) {
            if (test(r[col], op, literal)) {
                out.add(r);
            }
        }
        return new ListDataSet(names, out);
    }

    /** null column values satisfy only "!=" (the literal is never null). */
    private static boolean test(Object value, String op, Object literal) {
        if (value == null) {
            return "!=".equals(op);
        }
        int c;
        BigDecimal num = literal instanceof BigDecimal ? toDecimalOrNull(value) : null;
        if (num != null) {
            c = num.compareTo((BigDecimal) literal);
        } else {
            String lit = literal instanceof BigDecimal ? literal.toString() : (String) literal;
            c = String.valueOf(value).compareTo(lit);
        }
        switch (op) {
            case "=": return c == 0;
            case "!=": return c != 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            case "<": return c < 0;
            default: return c <= 0;
        }
    }

    @Override
    public DataSet where(String expr) {
        return filter(expr);
    }

    @Override
    public DataSet distinct() {
        Set<List<Object>> seen = new LinkedHashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : drain()) {
            if (seen.add(normKey(r, null))) {
                out.add(r);
            }
        }
        return new ListDataSet(names, out);
    }

    @Override
    public DataSet select(String field) {
        int c = col(field);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : drain()) {
            out.add(new Object[]{r[c]});
        }
        return new ListDataSet(new String[]{names[c]}, out);
    }

    @Override
    public DataSet union(DataSet other) {
        ListDataSet o = of(other);
        if (o.names.length != names.length) {
            throw new IllegalArgumentException("union: column lists differ");
        }
        for (int i = 0; i < names.length; i++) {
            if (!key(names[i]).equals(key(o.names[i]))) {
                throw new IllegalArgumentException("union: column lists differ at " + names[i]);
            }
        }
        List<Object[]> out = drain();
        out.addAll(o.drain());
        return new ListDataSet(names, out);
    }

    @Override
    public DataSet map(MapFunction fn) {
        String[] n = fn.getResultRowMeta().getFieldNames();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : drain()) {
            Object[] v = fn.map(new RowImpl(r));
            // Short results are padded with null, extra values dropped.
            out.add(Arrays.copyOf(v, n.length));
        }
        return new ListDataSet(n, out);
    }

    @Override
    public GroupbyDataSet groupBy() {
        return groupBy(new String[0]);
    }

    @Override
    public GroupbyDataSet groupBy(String[] keys) {
        int[] kc = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            kc[i] = col(keys[i]);
        }
        return new Grouping(this, kc, drain());
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return new Join(this, of(right), false);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new Join(this, of(right), true);
    }

    // ---- helpers ----

    private static String key(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    private Integer colOrNull(String name) {
        return index.get(key(name));
    }

    private int col(String name) {
        Integer c = colOrNull(name);
        if (c == null) {
            throw new IllegalArgumentException("Unknown column '" + name + "' in " + Arrays.toString(names));
        }
        return c;
    }

    /** Comparable form of a value: numbers by value, dates by time. */
    private static Object norm(Object v) {
        if (v instanceof Number) {
            BigDecimal d = toDecimalOrNull(v);
            if (d != null) {
                return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
            }
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    private static List<Object> normKey(Object[] r, int[] cols) {
        int n = cols == null ? r.length : cols.length;
        List<Object> k = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            k.add(norm(r[cols == null ? i : cols[i]]));
        }
        return k;
    }

    private static BigDecimal toDecimalOrNull(Object v) {
        try {
            return Values.toBigDecimal(v);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- nested implementations ----

    private final class RowImpl implements Row {
        private final Object[] values;

        RowImpl(Object[] values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            int c = col(field);
            return c < values.length ? values[c] : null;
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : v instanceof String ? (String) v : String.valueOf(v);
        }

        @Override
        public Long getLong(String field) {
            return Values.toLong(get(field));
        }

        @Override
        public Integer getInteger(String field) {
            Long v = Values.toLong(get(field));
            return v == null ? null : v.intValue();
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return Values.toBigDecimal(get(field));
        }

        @Override
        public Date getDate(String field) {
            Object v = get(field);
            if (v == null || v instanceof Date) {
                return (Date) v;
            }
            if (v instanceof Number) {
                return new Date(((Number) v).longValue());
            }
            throw new IllegalArgumentException("Not a date: " + field + "=" + v);
        }

        @Override
        public String toString() {
            return getRowMeta().toMap(this).toString();
        }
    }

    private static final class Meta implements RowMeta {
        private final String[] names;

        Meta(String[] names) {
            this.names = names;
        }

        @Override
        public String[] getFieldNames() {
            return names.clone();
        }

        @Override
        public Map<String, Object> toMap(Row row) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String n : names) {
                m.put(n, row.get(n));
            }
            return m;
        }
    }

    private static final class Grouping implements GroupbyDataSet {
        private final ListDataSet src;
        private final int[] keyCols;
        private final List<Object[]> rows;
        private final List<String> aggTypes = new ArrayList<>();
        private final List<Integer> aggCols = new ArrayList<>();

        Grouping(ListDataSet src, int[] keyCols, List<Object[]> rows) {
            this.src = src;
            this.keyCols = keyCols;
            this.rows = rows;
        }

        private GroupbyDataSet add(String type, String field) {
            aggTypes.add(type);
            aggCols.add(field == null ? -1 : src.col(field));
            return this;
        }

        @Override
        public GroupbyDataSet count() {
            return add("count", null);
        }

        @Override
        public GroupbyDataSet groupConcat(String field) {
            return add("concat", field);
        }

        @Override
        public GroupbyDataSet max(String field) {
            return add("max", field);
        }

        @Override
        public GroupbyDataSet sum(String field) {
            return add("sum", field);
        }

        @Override
        public DataSet finish() {
            int nk = keyCols.length;
            int na = aggTypes.size();
            String[] n = new String[nk + na];
            for (int i = 0; i < nk; i++) {
                n[i] = src.names[keyCols[i]];
            }
            for (int a = 0; a < na; a++) {
                n[nk + a] = aggCols.get(a) < 0 ? "count" : src.names[aggCols.get(a)];
            }
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            if (nk == 0) {
                groups.put(Collections.emptyList(), init(n.length, 0, null));
            }
            for (Object[] r : rows) {
                Object[] g = groups.computeIfAbsent(normKey(r, keyCols), k -> init(n.length, nk, r));
                for (int a = 0; a < na; a++) {
                    int c = aggCols.get(a);
                    Object v = c < 0 ? null : r[c];
                    Object cur = g[nk + a];
                    switch (aggTypes.get(a)) {
                        case "count":
                            g[nk + a] = (Long) cur + 1;
                            break;
                        case "sum":
                            g[nk + a] = v == null ? cur : ((BigDecimal) cur).add(Values.toBigDecimal(v));
                            break;
                        case "max":
                            if (v != null && (cur == null || Values.compare(v, cur) > 0)) {
                                g[nk + a] = v;
                            }
                            break;
                        default:
                            if (v != null) {
                                g[nk + a] = cur == null ? String.valueOf(v) : cur + "," + v;
                            }
                    }
                }
            }
            return new ListDataSet(n, new ArrayList<>(groups.values()));
        }

        private Object[] init(int width, int nk, Object[] r) {
            Object[] g = new Object[width];
            for (int i = 0; i < nk; i++) {
                g[i] = r[keyCols[i]];
            }
            for (int a = 0; a < aggTypes.size(); a++) {
                String t = aggTypes.get(a);
                g[nk + a] = "count".equals(t) ? (Object) 0L : "sum".equals(t) ? BigDecimal.ZERO : null;
            }
            return g;
        }
    }

    private static final class Join implements JoinDataSet {
        private final ListDataSet left;
        private final ListDataSet right;
        private final boolean outer;
        private final List<int[]> keys = new ArrayList<>();
        /** Output columns: {side (0 left, 1 right), column index}. */
        private final List<int[]> outCols = new ArrayList<>();
        private final List<String> outNames = new ArrayList<>();

        Join(ListDataSet left, ListDataSet right, boolean outer) {
            this.left = left;
            this.right = right;
            this.outer = outer;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            keys.add(new int[]{left.col(leftField), right.col(rightField)});
            return this;
        }

        @Override
        public JoinDataSet select(String[] fields) {
            for (String f : fields) {
                String[] na = parseAlias(f);
                Integer c = left.colOrNull(na[0]);
                if (c != null) {
                    addOut(0, c, na[1]);
                } else {
                    addOut(1, right.col(na[0]), na[1]);
                }
            }
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            for (String f : leftFields) {
                String[] na = parseAlias(f);
                addOut(0, left.col(na[0]), na[1]);
            }
            for (String f : rightFields) {
                String[] na = parseAlias(f);
                addOut(1, right.col(na[0]), na[1]);
            }
            return this;
        }

        private void addOut(int side, int c, String name) {
            outCols.add(new int[]{side, c});
            outNames.add(name);
        }

        private static String[] parseAlias(String f) {
            Matcher m = ALIAS.matcher(f);
            if (!m.matches()) {
                throw new IllegalArgumentException("join select: bad column " + f);
            }
            return new String[]{m.group(1), m.group(2) != null ? m.group(2) : m.group(1)};
        }

        @Override
        public DataSet finish() {
            if (outCols.isEmpty()) {
                for (int i = 0; i < left.names.length; i++) {
                    addOut(0, i, left.names[i]);
                }
                for (int i = 0; i < right.names.length; i++) {
                    addOut(1, i, right.names[i]);
                }
            }
            int[] lk = new int[keys.size()];
            int[] rk = new int[keys.size()];
            for (int i = 0; i < lk.length; i++) {
                lk[i] = keys.get(i)[0];
                rk[i] = keys.get(i)[1];
            }
            Map<List<Object>, List<Object[]>> byKey = new HashMap<>();
            for (Object[] r : right.drain()) {
                List<Object> k = normKey(r, rk);
                if (!k.contains(null)) {
                    byKey.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
                }
            }
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : left.drain()) {
                List<Object> k = normKey(l, lk);
                List<Object[]> matches = k.contains(null) ? null : byKey.get(k);
                if (matches != null) {
                    for (Object[] r : matches) {
                        out.add(build(l, r));
                    }
                } else if (outer) {
                    out.add(build(l, null));
                }
            }
            return new ListDataSet(outNames.toArray(new String[0]), out);
        }

        private Object[] build(Object[] l, Object[] r) {
            Object[] v = new Object[outCols.size()];
            for (int i = 0; i < v.length; i++) {
                int[] sc = outCols.get(i);
                Object[] src = sc[0] == 0 ? l : r;
                v[i] = src == null ? null : src[sc[1]];
            }
            return v;
        }
    }
}
