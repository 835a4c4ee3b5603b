// Stand-in platform internals: value conversions and comparisons shared by objects, store and filters.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDException;

public final class Values {
    private Values() {
    }

    /** Converts a value to the storage form of a scalar or reference property. */
    public static Object convert(DynamicProperty property, Object value) {
        if (value instanceof DynamicObject && property.getKind() != DynamicProperty.Kind.REF
                && property.getKind() != DynamicProperty.Kind.ANY) {
            value = ((DynamicObject) value).getPkValue();
        }
        switch (property.getKind()) {
            case TEXT:
                return toText(value);
            case LOCALE:
                return value == null ? null : new OrmLocaleValue(toText(value));
            case INT:
                Long i = toLong(value);
                return i == null ? null : i.intValue();
            case LONG:
                return toLong(value);
            case DECIMAL:
                BigDecimal decimal = toBigDecimal(value);
                return decimal == null || property.getScale() == null ? decimal
                        : decimal.setScale(property.getScale(), java.math.RoundingMode.HALF_UP);
            case DATE:
                return toDate(value);
            case BOOLEAN:
                return value == null ? null : toBoolean(value);
            case REF:
                if (value instanceof DynamicObject) {
                    return value;
                }
                return isEmptyId(value) ? null : (value instanceof Number ? (Object) toLong(value) : toText(value));
            default:
                return value;
        }
    }

    public static boolean isEmptyId(Object id) {
        return id == null || (id instanceof Number && ((Number) id).longValue() == 0L)
                || (!(id instanceof Number) && toText(id).trim().isEmpty());
    }

    public static String toText(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof Date) {
            return formatDate((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    public static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = toText(value).trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(text).longValue();
        } catch (NumberFormatException e) {
            throw new KDException("not a number: " + text);
        }
    }

    public static BigDecimal toBigDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        String text = toText(value).trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value == null ? "" : value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new KDException("not a date: " + text);
        }
    }

    public static String formatDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        boolean midnight = calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0
                && calendar.get(Calendar.SECOND) == 0;
        return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(date);
    }

    /** Compares two values by kind: numbers by value, dates by time, booleans as 0/1, else as text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean || a instanceof Character || b instanceof Character) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return toText(a).compareTo(toText(b));
    }

    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value;
    }

    private static BigDecimal number(Object value) {
        try {
            return toBigDecimal(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
