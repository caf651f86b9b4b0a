package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Host stand-in: the sample data set that the stand-in BI services answer from, read once from
 * sample/subject.properties and the table's CSV rows. One subject in one package over one table;
 * a query groups, aggregates, filters, sorts and pages those rows for real.
 */
public final class SampleData {

    /** Kind of a field: a dimension, a date, or a measure. */
    public enum Kind { DIMENSION, DATE, MEASURE }

    /**
     * A field of the sample table; its id is "table.column". A computed measure is a formula of
     * two measures (its left and right operand and its operator, one of + - * /).
     */
    public static final class Field {
        private final String id;
        private final String column;
        private final String name;
        private final Kind kind;
        private final int index;
        private Field left;
        private char operator;
        private Field right;

        Field(String id, String column, String name, Kind kind, int index) {
            this.id = id;
            this.column = column;
            this.name = name;
            this.kind = kind;
            this.index = index;
        }

        public String getId() {
            return id;
        }

        public String getColumn() {
            return column;
        }

        public String getName() {
            return name;
        }

        public Kind getKind() {
            return kind;
        }

        public int getIndex() {
            return index;
        }

        /** The left operand of a computed measure; null for a column of the rows. */
        public Field getLeft() {
            return left;
        }

        public char getOperator() {
            return operator;
        }

        public Field getRight() {
            return right;
        }

        private Double compute(Double a, Double b) {
            switch (operator) {
                case '+':
                    return a + b;
                case '-':
                    return a - b;
                case '*':
                    return a * b;
                default:
                    return a / b;
            }
        }
    }

    private static final Pattern FORMULA = Pattern.compile("(\\w+)\\s*([-+*/])\\s*(\\w+)");

    private static volatile SampleData instance;

    private final Properties properties = new Properties();
    private final List<Field> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    private SampleData() {
        try (InputStream in = resource("subject.properties")) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource(properties.getProperty("table.file")), StandardCharsets.UTF_8))) {
            String[] header = reader.readLine().split(",");
            for (int i = 0; i < header.length; i++) {
                String[] kindAndName = properties.getProperty("field." + header[i], "dimension," + header[i]).split(",", 2);
                fields.add(new Field(getTableName() + "." + header[i], header[i], kindAndName[1], Kind.valueOf(kindAndName[0].trim().toUpperCase()), i));
            }
            for (String key : new TreeSet<>(properties.stringPropertyNames())) {
                if (key.startsWith("formula.")) {
                    String[] nameAndFormula = properties.getProperty(key).split(",", 2);
                    Matcher formula = FORMULA.matcher(nameAndFormula[1].trim());
                    if (!formula.matches()) {
                        throw new IllegalArgumentException(key + " is not a formula of two measures: " + nameAndFormula[1]);
                    }
                    String column = key.substring("formula.".length());
                    Field field = new Field(getTableName() + "." + column, column, nameAndFormula[0], Kind.MEASURE, fields.size());
                    field.left = Objects.requireNonNull(field(formula.group(1)), formula.group(1));
                    field.operator = formula.group(2).charAt(0);
                    field.right = Objects.requireNonNull(field(formula.group(3)), formula.group(3));
                    fields.add(field);
                }
            }
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                String[] cells = line.split(",", -1);
                Object[] row = new Object[fields.size()];
                for (Field field : fields) {
                    if (field.left != null) {
                        row[field.index] = field.compute((Double) row[field.left.index], (Double) row[field.right.index]);
                    } else {
                        String cell = cells[field.index];
                        row[field.index] = field.kind == Kind.MEASURE ? (Object) Double.valueOf(cell) : cell;
                    }
                }
                rows.add(row);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static InputStream resource(String name) {
        return Objects.requireNonNull(SampleData.class.getClassLoader().getResourceAsStream("sample/" + name), "sample/" + name);
    }

    public static SampleData get() {
        if (instance == null) {
            synchronized (SampleData.class) {
                if (instance == null) {
                    instance = new SampleData();
                }
            }
        }
        return instance;
    }

    public String getSubjectId() {
        return properties.getProperty("subject.id");
    }

    public String getSubjectName() {
        return properties.getProperty("subject.name");
    }

    public String getPackageId() {
        return properties.getProperty("package.id");
    }

    public String getPackageName() {
        return properties.getProperty("package.name");
    }

    public String getTableName() {
        return properties.getProperty("table.name");
    }

    public String getTableTransferName() {
        return properties.getProperty("table.transferName");
    }

    /** A setting of the sample data set (sample/subject.properties); null when it has none. */
    public String property(String key) {
        return properties.getProperty(key);
    }

    public List<Field> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    /** Whether the user (by id or name) has rights to the sample subject. */
    public boolean mayRead(String user) {
        return Objects.equals(properties.getProperty("user"), user);
    }

    public boolean isSubject(String subjectId) {
        return Objects.equals(getSubjectId(), subjectId);
    }

    public boolean isTable(String tableName) {
        return Objects.equals(getTableName(), tableName) || Objects.equals(getTableTransferName(), tableName);
    }

    /** The field with that id, column or display name; null if the sample table has none. */
    public Field field(String idOrName) {
        for (Field field : fields) {
            if (field.id.equals(idOrName) || field.column.equals(idOrName) || field.name.equals(idOrName)) {
                return field;
            }
        }
        return null;
    }

    /** The rows whose text in any column contains the keyword (all rows for an empty keyword). */
    public List<Object[]> search(String keyword) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] row : rows) {
            if (keyword == null || keyword.isEmpty() || containsKeyword(row, keyword)) {
                found.add(row);
            }
        }
        return found;
    }

    private static boolean containsKeyword(Object[] row, String keyword) {
        for (Object cell : row) {
            if (String.valueOf(cell).contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /** Page pageIndex (from 1; 0 counts as 1) of limit rows (all rows for a limit below 1). */
    public static <T> List<T> page(List<T> rows, int pageIndex, int limit) {
        if (limit < 1) {
            return new ArrayList<>(rows);
        }
        int from = Math.min(rows.size(), (Math.max(pageIndex, 1) - 1) * limit);
        return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + limit)));
    }

    /**
     * A grouped query: the rows that pass every filter are grouped by the group keys, each
     * measure is aggregated per group ("sum", "avg", "max", "min", "count"; a computed measure is
     * the formula of its operands' sums unless counted), the result rows
     * (group values then measures) are sorted and the whole result is returned; page it with
     * {@link #page}. Without group fields and measures the filtered rows are the result.
     */
    public List<Object[]> query(List<Function<Object[], Object>> groupBy, List<Field> measures, List<String> aggregations,
                                List<Predicate<Object[]>> filters, int sortColumn, boolean ascending) {
        List<Object[]> passed = new ArrayList<>();
        for (Object[] row : rows) {
            if (filters.stream().allMatch(filter -> filter.test(row))) {
                passed.add(row);
            }
        }
        List<Object[]> result = new ArrayList<>();
        if (groupBy.isEmpty() && measures.isEmpty()) {
            result.addAll(passed);
        } else {
            Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
            for (Object[] row : passed) {
                List<Object> key = new ArrayList<>();
                for (Function<Object[], Object> groupKey : groupBy) {
                    key.add(groupKey.apply(row));
                }
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
            for (Map.Entry<List<Object>, List<Object[]>> group : groups.entrySet()) {
                Object[] out = new Object[groupBy.size() + measures.size()];
                for (int i = 0; i < groupBy.size(); i++) {
                    out[i] = group.getKey().get(i);
                }
                for (int i = 0; i < measures.size(); i++) {
                    out[groupBy.size() + i] = aggregate(group.getValue(), measures.get(i), i < aggregations.size() ? aggregations.get(i) : "sum");
                }
                result.add(out);
            }
        }
        if (sortColumn >= 0 && !result.isEmpty() && sortColumn < result.get(0).length) {
            Comparator<Object[]> order = (a, b) -> compare(a[sortColumn], b[sortColumn]);
            result.sort(ascending ? order : order.reversed());
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        return a.getClass() == b.getClass() && a instanceof Comparable ? ((Comparable) a).compareTo(b) : String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Object aggregate(List<Object[]> rows, Field measure, String aggregation) {
        if ("count".equalsIgnoreCase(aggregation) || measure.kind != Kind.MEASURE) {
            return (double) rows.size();
        }
        if (measure.left != null) {
            // a computed measure: the formula of its operands' sums, whatever the summary
            return measure.compute((Double) aggregate(rows, measure.left, "sum"), (Double) aggregate(rows, measure.right, "sum"));
        }
        double sum = 0;
        double max = Double.NEGATIVE_INFINITY;
        double min = Double.POSITIVE_INFINITY;
        for (Object[] row : rows) {
            double value = (Double) row[measure.index];
            sum += value;
            max = Math.max(max, value);
            min = Math.min(min, value);
        }
        switch (aggregation == null ? "sum" : aggregation.toLowerCase()) {
            case "avg":
                return rows.isEmpty() ? 0D : sum / rows.size();
            case "max":
                return rows.isEmpty() ? 0D : max;
            case "min":
                return rows.isEmpty() ? 0D : min;
            default:
                return sum;
        }
    }

    /**
     * The date ("yyyy-MM-dd") cut to the unit: "year" (yyyy), "quarter" (yyyy-Qn), "month"
     * (yyyy-MM); any other unit keeps the day.
     */
    public static String truncateDate(String date, String unit) {
        if (date == null || date.length() < 10) {
            return date;
        }
        switch (unit) {
            case "year":
                return date.substring(0, 4);
            case "quarter":
                return date.substring(0, 4) + "-Q" + ((Integer.parseInt(date.substring(5, 7)) + 2) / 3);
            case "month":
                return date.substring(0, 7);
            default:
                return date.substring(0, 10);
        }
    }

    /** The cell as text, measures without a trailing ".0". */
    public static String text(Object cell) {
        if (cell instanceof Double && ((Double) cell) == Math.rint((Double) cell) && !((Double) cell).isInfinite()) {
            return String.valueOf(((Double) cell).longValue());
        }
        return cell == null ? "" : String.valueOf(cell);
    }
}
