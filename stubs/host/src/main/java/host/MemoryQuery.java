/*
 * Rows are plain objects, read and written by reflection. field resolves a column name through a
 * map built once per class and cached; its keys are the @Column name and the field name, each
 * exact and lower-cased. Earlier keys win, so a subclass field shadows a superclass field of the
 * same name. select filters rows with test, then sorts them with chained comparators: a TRUE sort
 * value reverses one, and nulls sort first. It pages only when asked. project selects without
 * paging, groups the rows, takes each group's column values from its first row, and pages last.
 * compare and convert both go through normalize, which turns numbers, dates and instants into
 * BigDecimal, and enums and characters into text.
 */
package host;

import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.data.DataColumn;
import com.fr.stable.query.restriction.Restriction;
import com.fr.stable.query.restriction.RestrictionType;
import com.fr.third.javax.persistence.Column;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * The query engine of the in-memory DB layer that stands in for the host's database: evaluates a
 * QueryCondition (restrictions, sort, group by, paging) and projections against entity objects.
 * A column name in a restriction names the entity field whose JPA @Column has that name, else the
 * field of that name (inherited fields count). Restrictions follow SQL's three-valued logic: a
 * comparison with a null column is unknown, and a row is returned only when the whole condition is
 * true. Numbers compare by value, dates by instant, enums by name, strings as text; LIKE matches
 * when the column contains the value, with % and _ in the value as wildcards, ignoring case.
 */
public final class MemoryQuery {

    private static final Map<Class<?>, Map<String, Field>> COLUMNS = new ConcurrentHashMap<>();

    private MemoryQuery() {
    }

    /**
     * The rows that meet the condition's restrictions, sorted; paged too when page is true.
     */
    public static <T> List<T> select(List<T> rows, QueryCondition condition, boolean page) {
        List<T> result = new ArrayList<>();
        Restriction restriction = condition == null ? null : condition.getRestriction();
        for (T row : rows) {
            if (restriction == null || Boolean.TRUE.equals(test(row, restriction))) {
                result.add(row);
            }
        }
        if (condition != null && !condition.getSorts().isEmpty()) {
            Comparator<Object> order = null;
            for (Map.Entry<String, Boolean> sort : condition.getSorts()) {
                String column = sort.getKey();
                Comparator<Object> one = (left, right) -> compareNullsFirst(read(left, column), read(right, column));
                if (Boolean.TRUE.equals(sort.getValue())) {
                    one = one.reversed();
                }
                order = order == null ? one : order.thenComparing(one);
            }
            result.sort(order);
        }
        return page ? page(result, condition) : result;
    }

    public static <T> List<T> page(List<T> rows, QueryCondition condition) {
        if (condition == null) {
            return rows;
        }
        long skip = Math.max(0L, condition.getSkip());
        long count = condition.getCount();
        if (skip == 0L && count <= 0L) {
            return rows;
        }
        int from = (int) Math.min(rows.size(), skip);
        int to = count <= 0L ? rows.size() : (int) Math.min(rows.size(), from + count);
        return new ArrayList<>(rows.subList(from, to));
    }

    /**
     * Projects the selected rows on the columns: one value a row for a single column, else an
     * Object[] a row. With group by, one row a group (in the order groups first appear), where a
     * rows-count column gives the group's row count. Paging, when page is true, applies to the
     * projected rows.
     */
    public static List<Object> project(List<?> rows, QueryCondition condition, List<DataColumn> columns, boolean page) {
        List<?> selected = select(rows, condition, false);
        List<List<?>> groups = new ArrayList<>();
        List<String> groupBy = condition == null ? new ArrayList<>() : condition.getGroupBy();
        if (groupBy.isEmpty()) {
            for (Object row : selected) {
                groups.add(Collections.singletonList(row));
            }
        } else {
            Map<List<Object>, List<Object>> byKey = new LinkedHashMap<>();
            for (Object row : selected) {
                List<Object> key = new ArrayList<>();
                for (String column : groupBy) {
                    key.add(normalize(read(row, column)));
                }
                byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
            groups.addAll(byKey.values());
        }
        List<Object> result = new ArrayList<>();
        for (List<?> group : groups) {
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) {
                DataColumn column = columns.get(i);
                values[i] = column.isRowsCount() ? (Object) (long) group.size() : read(group.get(0), column.getName());
            }
            result.add(values.length == 1 ? values[0] : values);
        }
        return page ? page(result, condition) : result;
    }

    /**
     * TRUE, FALSE, or null when unknown (a null column compared).
     */
    public static Boolean test(Object row, Restriction restriction) {
        switch (restriction.getType()) {
            case AND: {
                Boolean result = Boolean.TRUE;
                for (Restriction child : restriction.getChildRestrictions()) {
                    Boolean one = test(row, child);
                    if (Boolean.FALSE.equals(one)) {
                        return Boolean.FALSE;
                    }
                    if (one == null) {
                        result = null;
                    }
                }
                return result;
            }
            case OR: {
                Boolean result = Boolean.FALSE;
                for (Restriction child : restriction.getChildRestrictions()) {
                    Boolean one = test(row, child);
                    if (Boolean.TRUE.equals(one)) {
                        return Boolean.TRUE;
                    }
                    if (one == null) {
                        result = null;
                    }
                }
                return result;
            }
            case NOT: {
                Boolean child = test(row, restriction.getChildRestrictions().get(0));
                return child == null ? null : !child;
            }
            default:
                return testColumn(read(row, restriction.getColumnName()), restriction);
        }
    }

    private static Boolean testColumn(Object actual, Restriction restriction) {
        Object expected = restriction.getColumnValue();
        switch (restriction.getType()) {
            case EQ:
                if (expected == null) {
                    return actual == null;
                }
                return actual == null ? null : compare(actual, expected) == 0;
            case NEQ:
                if (expected == null) {
                    return actual != null;
                }
                return actual == null ? null : compare(actual, expected) != 0;
            case GTE:
                return actual == null || expected == null ? null : compare(actual, expected) >= 0;
            case LTE:
                return actual == null || expected == null ? null : compare(actual, expected) <= 0;
            case LIKE:
                return actual == null || expected == null ? null : like(text(actual), "%" + text(expected) + "%");
            case IN:
            case NOT_IN: {
                boolean in = restriction.getType() == RestrictionType.IN;
                if (actual == null) {
                    return null;
                }
                boolean unknown = false;
                for (Object value : restriction.getColumnValues()) {
                    if (value == null) {
                        unknown = true;
                    } else if (compare(actual, value) == 0) {
                        return in;
                    }
                }
                return unknown ? null : !in;
            }
            default:
                throw new IllegalArgumentException("unsupported restriction " + restriction.getType());
        }
    }

    private static boolean like(String actual, String pattern) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%' || c == '_') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '%' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL)
                .matcher(actual).matches();
    }

    private static int compareNullsFirst(Object left, Object right) {
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        return compare(left, right);
    }

    /**
     * Compares two non-null values after normalizing them: numbers and dates as numbers, enums and
     * characters as text; a number and a text compare as numbers when the text is numeric.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object left, Object right) {
        Object a = normalize(left);
        Object b = normalize(right);
        if (a instanceof BigDecimal && b instanceof String) {
            BigDecimal number = number((String) b);
            if (number != null) {
                b = number;
            }
        } else if (a instanceof String && b instanceof BigDecimal) {
            BigDecimal number = number((String) a);
            if (number != null) {
                a = number;
            }
        } else if (a instanceof Boolean && b instanceof String) {
            b = Boolean.valueOf((String) b);
        } else if (a instanceof String && b instanceof Boolean) {
            a = Boolean.valueOf((String) a);
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return text(a).compareTo(text(b));
    }

    private static Object normalize(Object value) {
        if (value instanceof BigDecimal || value == null) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        if (value instanceof Instant) {
            return BigDecimal.valueOf(((Instant) value).toEpochMilli());
        }
        if (value instanceof LocalDateTime) {
            return BigDecimal.valueOf(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        }
        if (value instanceof LocalDate) {
            return BigDecimal.valueOf(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    private static BigDecimal number(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String text(Object value) {
        return value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
    }

    /**
     * The value of a column of an entity.
     */
    public static Object read(Object row, String column) {
        try {
            return field(row.getClass(), column).get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets a column of an entity, converting the value to the field's type where it differs
     * (numbers between widths, epoch millis and dates, names and enums).
     */
    public static void write(Object row, String column, Object value) {
        Field field = field(row.getClass(), column);
        try {
            field.set(row, convert(value, field.getType()));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return type.isPrimitive() ? (type == boolean.class ? Boolean.FALSE : convert(0, type)) : null;
        }
        Class<?> boxed = box(type);
        if (boxed.isInstance(value)) {
            return value;
        }
        Object normal = normalize(value);
        if (Number.class.isAssignableFrom(boxed) && normal instanceof BigDecimal) {
            BigDecimal number = (BigDecimal) normal;
            if (boxed == Long.class) {
                return number.longValue();
            } else if (boxed == Integer.class) {
                return number.intValue();
            } else if (boxed == Double.class) {
                return number.doubleValue();
            } else if (boxed == Float.class) {
                return number.floatValue();
            } else if (boxed == Short.class) {
                return number.shortValue();
            } else if (boxed == Byte.class) {
                return number.byteValue();
            } else if (boxed == BigDecimal.class) {
                return number;
            }
        }
        if (Date.class.isAssignableFrom(type) && normal instanceof BigDecimal) {
            return new Date(((BigDecimal) normal).longValue());
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, text(value));
        }
        if (type == String.class) {
            return text(value);
        }
        if (boxed == Boolean.class) {
            return Boolean.valueOf(text(value));
        }
        return value;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        } else if (type == long.class) {
            return Long.class;
        } else if (type == boolean.class) {
            return Boolean.class;
        } else if (type == double.class) {
            return Double.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == short.class) {
            return Short.class;
        } else if (type == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }

    /**
     * The field a column name names in an entity class: by its @Column name first, else by its own
     * name, exact before ignoring case.
     */
    public static Field field(Class<?> type, String column) {
        Map<String, Field> columns = COLUMNS.computeIfAbsent(type, MemoryQuery::columns);
        Field field = columns.get("column:" + column);
        if (field == null) {
            field = columns.get("column-ci:" + column.toLowerCase(Locale.ROOT));
        }
        if (field == null) {
            field = columns.get("field:" + column);
        }
        if (field == null) {
            field = columns.get("field-ci:" + column.toLowerCase(Locale.ROOT));
        }
        if (field == null) {
            throw new IllegalArgumentException("no column " + column + " in entity " + type.getName());
        }
        return field;
    }

    private static Map<String, Field> columns(Class<?> type) {
        Map<String, Field> columns = new LinkedHashMap<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                Column annotation = field.getAnnotation(Column.class);
                if (annotation != null && !annotation.name().isEmpty()) {
                    columns.putIfAbsent("column:" + annotation.name(), field);
                    columns.putIfAbsent("column-ci:" + annotation.name().toLowerCase(Locale.ROOT), field);
                }
                columns.putIfAbsent("field:" + field.getName(), field);
                columns.putIfAbsent("field-ci:" + field.getName().toLowerCase(Locale.ROOT), field);
            }
        }
        return columns;
    }

    /**
     * Projection columns for plain column names.
     */
    public static List<DataColumn> columnsOf(String... names) {
        List<DataColumn> columns = new ArrayList<>();
        for (String name : names) {
            columns.add(new DataColumn(name));
        }
        return columns;
    }
}
