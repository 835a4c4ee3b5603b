// Stand-in for the platform's query condition: a mutable builder, read left to right, evaluated
// by the host store on dotted field paths.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kd.bos.exception.KDException;
import kd.bos.host.Values;

public class QFilter {
    /** Gives the values a field path takes on one record; several when the path runs through an entry. */
    public interface Resolver {
        List<Object> values(String path);
    }

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    private QFilter(QFilter other) {
        this(other.property, other.cp, other.value);
        nests.addAll(other.nests);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{Boolean.TRUE, new QFilter(other)});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{Boolean.FALSE, new QFilter(other)});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(Resolver resolver) {
        boolean result = testSelf(resolver);
        for (Object[] nest : nests) {
            boolean and = (Boolean) nest[0];
            if (and && result) {
                result = ((QFilter) nest[1]).test(resolver);
            } else if (!and && !result) {
                result = ((QFilter) nest[1]).test(resolver);
            }
        }
        return result;
    }

    private boolean testSelf(Resolver resolver) {
        for (Object actual : resolver.values(property)) {
            if (matches(actual)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object actual) {
        boolean empty = actual == null || "".equals(actual);
        switch (cp) {
            case "is null":
                return empty;
            case "is not null":
                return !empty;
            case "in":
                return !empty && listed(actual);
            case "not in":
                return !empty && !listed(actual);
            default:
                break;
        }
        if (empty || value == null) {
            return false;
        }
        int c = Values.compare(actual, value);
        switch (cp) {
            case "=":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new KDException("unsupported operator " + cp);
        }
    }

    private boolean listed(Object actual) {
        for (Object item : items(value)) {
            if (Values.same(actual, item)) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) value) {
                list.add(l);
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(" + property + " " + cp + " " + value + ")");
        for (Object[] nest : nests) {
            text.append((Boolean) nest[0] ? " and " : " or ").append(nest[1]);
        }
        return text.toString();
    }
}
