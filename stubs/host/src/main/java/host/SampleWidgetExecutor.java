package host;

import com.fr.third.v2.org.apache.poi.ss.usermodel.Row;
import com.fr.third.v2.org.apache.poi.ss.usermodel.Sheet;
import com.fr.third.v2.org.apache.poi.ss.usermodel.Workbook;
import com.fr.third.v2.org.apache.poi.ss.util.WorkbookUtil;
import com.solberix.burger.api.bean.configuration.formula.FormulaValidationBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.impl.service.conf.FineMeasureServiceImpl;
import com.solberix.common.impl.service.conf.FineSubjectServiceImpl;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.chart.VanChartWidgetBean;
import com.solberix.dashboard.api.bean.widget.explain.setting.WidgetExplainSettingItemBean;
import com.solberix.dashboard.api.bean.widget.link.ClickValue;
import com.solberix.dashboard.api.bean.widget.link.ClickValueItem;
import com.solberix.dashboard.api.bean.widget.link.DimensionGroupIdBean;
import com.solberix.dashboard.api.chart.data.DefaultDataModel;
import com.solberix.dashboard.api.chart.data.VanDataModelProvider;
import com.solberix.dashboard.api.chart.grammar.geom.Geom;
import com.solberix.dashboard.api.chart.grammar.geom.Interval;
import com.solberix.dashboard.api.chart.grammar.geom.Line;
import com.solberix.dashboard.api.chart.grammar.geom.Pie;
import com.solberix.dashboard.api.chart.grammar.geom.Point;
import com.solberix.dashboard.api.chart.grammar.geom.aes.aes.Aes;
import com.solberix.dashboard.api.chart.grammar.geom.aes.aes.color.ColorAes;
import com.solberix.dashboard.api.chart.style.Field;
import com.solberix.dashboard.api.chart.style.FieldType;
import com.solberix.dashboard.api.chart.style.GeomOption;
import com.solberix.dashboard.api.chart.style.LabelConfig;
import com.solberix.dashboard.api.chart.style.RichText;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.filter.value.date.DateRangeValueBean;
import com.solberix.dashboard.api.bean.widget.filter.value.date.DateStaticValueBean;
import com.solberix.dashboard.api.bean.widget.filter.value.date.DateValueWrapperBean;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.field.value.DesignFormulaExpressionBean;
import com.solberix.dashboard.api.bean.widget.filter.AbstractFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.FilterBean;
import com.solberix.dashboard.api.bean.widget.filter.basic.CombineAndFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.basic.CombineOrFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.number.NumberBelongFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.number.NumberEqualFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.number.NumberLargeFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.number.NumberLargeOrEqualFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.number.NumberNoEqualFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.number.NumberSmallFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.number.NumberSmallOrEqualFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.string.StringBeginWithFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.string.StringBelongFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.string.StringContainFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.string.StringEndWithFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.string.StringNoBelongFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.string.StringNoContainFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.value.number.NumberSelectedFilterValueBean;
import com.solberix.dashboard.api.bean.widget.filter.value.number.NumberValue;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.service.FineWidgetExecutorService;
import com.solberix.dashboard.api.structure.result.preview.BIPreviewResult;
import com.solberix.dashboard.api.structure.result.preview.table.TableDataItem;
import com.solberix.dashboard.api.structure.result.preview.table.TableDataSumItem;
import com.solberix.dashboard.api.structure.result.preview.table.TableHeader;
import com.solberix.dashboard.api.structure.result.preview.table.TablePreviewResult;
import com.solberix.dashboard.api.structure.result.preview.table.VanChartPreviewResult;
import com.solberix.dashboard.impl.widget.parser.explain.result.WidgetExplainResult;
import com.solberix.dashboard.impl.widget.parser.explain.result.WidgetTopExplainResult;
import com.solberix.dashboard.impl.widget.parser.explain.result.WidgetTopExplainResultItem;
import com.solberix.dashboard.impl.widget.parser.explain.result.WidgetTopExplainResultItemRow;
import com.solberix.dashboard.impl.widget.parameter.Parameters;
import com.solberix.dashboard.api.bean.widget.explain.WidgetExplainRequestBean;
import com.solberix.dashboard.impl.widget.parser.explain.result.WidgetExplainFullResult;
import com.solberix.common.impl.service.export.ExportParameter;
import com.solberix.dashboard.api.bean.widget.export.GlobalExportWidgetBean;
import com.solberix.dashboard.api.bean.widget.filter.value.string.StringBelongFilterValueBean;
import com.solberix.dashboard.export.model.api.BIWorkBook;
import com.solberix.foundation.utils.ServiceFieldIdUtils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Host stand-in: the BI platform's widget executor over the sample data set (host.SampleData).
 * A table widget's dimensions (by their field ids: the sample table's, the data center items' or an
 * added copy measure's), measures (summed, or by the summary type of
 * their group: 3 sum, 4 max, 5 min, 6 average; counters count rows), the filters in its widget
 * measures (text, number and date range), the sort set in them (see sort) and its page are computed
 * from the sample rows; a chart widget's result is the platform's chart of the same rows, and a
 * value clicked in it is explained by the groups of its rows. Widgets over other tables, and users
 * without rights to the sample
 * subject, get an empty result.
 */
public class SampleWidgetExecutor implements FineWidgetExecutorService {

    /** A column of the result: a widget dimension over a sample field, aggregated or grouped. */
    private static final class Column {
        private final String dimensionId;
        private final WidgetDimensionBean dimension;
        private final SampleData.Field field;
        private final String aggregation;

        Column(String dimensionId, WidgetDimensionBean dimension, SampleData.Field field, String aggregation) {
            this.dimensionId = dimensionId;
            this.dimension = dimension;
            this.field = field;
            this.aggregation = aggregation;
        }
    }

    /**
     * The exported widget's computed rows, written into the workbook as a sheet (see addSheet).
     */
    @Override
    public BIWorkBook getExcelWidgetDataAdapter(ExportParameter exportParameter, BIWorkBook workBook) {
        addSheet(workBook, exportParameter.getExportWidgetBean().getWidget(), exportParameter.getUserAuthority());
        return workBook;
    }

    /**
     * Each widget's computed rows, written into the workbook as a sheet of its own (see addSheet).
     */
    @Override
    public BIWorkBook exportGlobalExcel(GlobalExportWidgetBean widgetBean, ExportParameter exportParameter, BIWorkBook workBook) {
        for (WidgetBean widget : widgetBean.getWidgets().values()) {
            addSheet(workBook, widget, exportParameter.getUserAuthority());
        }
        return workBook;
    }

    /**
     * A sheet named after the widget: a row of its column names, then its result rows, every page
     * of them, as the preview computes them (group values, then measures as numbers).
     */
    private void addSheet(BIWorkBook workBook, WidgetBean widgetBean, UserAuthority userAuthority) {
        Workbook workbook = workBook.getWorkbook();
        String name = WorkbookUtil.createSafeSheetName(
                (workbook.getNumberOfSheets() + 1) + " " + (widgetBean.getName() == null ? "" : widgetBean.getName()));
        Sheet sheet = workbook.createSheet(name);
        List<TableHeader> header = new ArrayList<>();
        List<List<String>> rows = allRows(widgetBean, userAuthority, header);
        List<String> names = new ArrayList<>();
        header.forEach(column -> names.add(column.getText()));
        rows.add(0, names);
        for (int r = 0; r < rows.size(); r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < rows.get(r).size(); c++) {
                String text = rows.get(r).get(c);
                double number = r == 0 ? Double.NaN : parse(text);
                if (Double.isNaN(number)) {
                    row.createCell(c).setCellValue(text);
                } else {
                    row.createCell(c).setCellValue(number);
                }
            }
        }
    }

    /**
     * Every page of the widget's table rows, as the table preview computes them (group values,
     * then measures, as text); the columns' headers are added to header.
     */
    private List<List<String>> allRows(WidgetBean widgetBean, UserAuthority userAuthority, List<TableHeader> header) {
        WidgetBean pages = widgetBean.clone();
        List<List<String>> rows = new ArrayList<>();
        TablePreviewResult result;
        int page = 1;
        do {
            if (pages instanceof TableWidgetBean) {
                ((TableWidgetBean) pages).setPage(page);
            }
            result = table(pages, userAuthority);
            if (page++ == 1) {
                header.addAll(result.getHeader());
            }
            flatten(result.getItems(), new ArrayList<>(), rows);
        } while (result.isHasNext());
        return rows;
    }

    /** A result row per item holding values: the group values above it, then its values. */
    private static void flatten(List<TableDataItem> items, List<String> groupValues, List<List<String>> rows) {
        for (TableDataItem item : items) {
            List<String> path = groupValues;
            if (item.getdId() != null) {
                path = new ArrayList<>(groupValues);
                path.add(item.getText());
            }
            if (item.getValues() != null) {
                List<String> row = new ArrayList<>(path);
                item.getValues().forEach(value -> row.add(value.getText()));
                rows.add(row);
            }
            if (item.getChildren() != null) {
                flatten(item.getChildren(), path, rows);
            }
        }
    }

    private static double parse(String text) {
        try {
            return Double.parseDouble(text);
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    /**
     * The formula is not evaluated by this host: it is reported as not aggregating.
     */
    @Override
    public FormulaValidationBean validateExpression(DesignFormulaExpressionBean expressionBean) {
        return new FormulaValidationBean();
    }

    /**
     * The explanation of a clicked chart value: the sample rows under it (those that pass the
     * widget's filters and hold the clicked values of its dimensions) are grouped by each field
     * combination of each setting, the clicked measure is aggregated per group as the widget
     * aggregates it, and the top groups (type 2, the top count) or the bottom ones (type 5, the
     * bottom count) by that value are listed: one top explanation a setting, one item a combination.
     */
    @Override
    public WidgetExplainFullResult getWidgetExplainResult(WidgetExplainRequestBean requestBean, UserAuthority userAuthority) {
        SampleData data = SampleData.get();
        TableWidgetBean widget = requestBean.getLinkedWidget();
        ClickValue click = requestBean.getClickValue();
        WidgetDimensionBean metric = widget.getDimensions().get(click.getdId());
        SampleData.Field metricField = metric == null ? null : field(data, metric.getFieldId());
        List<WidgetExplainResult> explanations = new ArrayList<>();
        WidgetExplainFullResult full = new WidgetExplainFullResult();
        full.setList(explanations);
        if (metricField == null || !FineSubjectServiceImpl.mayRead(userAuthority)) {
            return full;
        }
        List<Predicate<Object[]>> rowFilters = rowFilters(data, widget);
        for (ClickValueItem clicked : click.getValue() == null ? new ArrayList<ClickValueItem>() : click.getValue()) {
            WidgetDimensionBean dimension = widget.getDimensions().get(clicked.getdId());
            SampleData.Field field = dimension == null ? null : field(data, dimension.getFieldId());
            if (field != null) {
                String unit = dateUnit(new Column(clicked.getdId(), dimension, field, null));
                Function<Object[], Object> value = row -> unit == null ? row[field.getIndex()] : SampleData.truncateDate((String) row[field.getIndex()], unit);
                // a chart's date value is the epoch milliseconds of its group's first day
                rowFilters.add(row -> Objects.equals(clicked.getText(), SampleData.text(value.apply(row)))
                        || unit != null && Objects.equals(clicked.getText(), millis(SampleData.text(value.apply(row)))));
            }
        }
        String aggregation = aggregation(metric);
        for (WidgetExplainSettingItemBean setting : requestBean.getSetting().getItems()) {
            boolean bottom = setting.getType() == 5;
            WidgetTopExplainResult explanation = new WidgetTopExplainResult();
            explanation.setList(new ArrayList<>());
            for (List<String> combination : setting.getFieldCombinationList()) {
                List<Function<Object[], Object>> groupKeys = new ArrayList<>();
                for (String fieldId : combination) {
                    SampleData.Field field = field(data, fieldId);
                    groupKeys.add(field == null ? row -> null : row -> row[field.getIndex()]);
                }
                List<Object[]> groups = data.query(groupKeys, List.of(metricField), List.of(aggregation == null ? "sum" : aggregation),
                        rowFilters, combination.size(), bottom);
                List<WidgetTopExplainResultItemRow> rows = new ArrayList<>();
                for (Object[] group : groups.subList(0, Math.max(0, Math.min(groups.size(), bottom ? setting.getBottom() : setting.getTop())))) {
                    WidgetTopExplainResultItemRow row = new WidgetTopExplainResultItemRow();
                    row.setValues(new ArrayList<>(Arrays.asList(group).subList(0, combination.size())));
                    row.setTargetValue((Double) group[combination.size()]);
                    rows.add(row);
                }
                WidgetTopExplainResultItem item = new WidgetTopExplainResultItem();
                item.setFields(combination);
                item.setRows(rows);
                explanation.getList().add(item);
            }
            explanations.add(explanation);
        }
        return full;
    }

    /**
     * A chart widget's result is the platform's chart (see chart); any other widget's is a table
     * (see table).
     */
    @Override
    public BIPreviewResult getPreviewResult(WidgetBean widgetBean, UserAuthority userAuthority, Parameters parameters) {
        return widgetBean instanceof VanChartWidgetBean ? chart((VanChartWidgetBean) widgetBean, userAuthority) : table(widgetBean, userAuthority);
    }

    /**
     * A chart widget's result as the platform gives it: one data model over all the widget's rows
     * (computed as its table: a column a group, then a measure; each field with its dimension's
     * id and name, and a group id of the dimension's field id and group type, a measure's followed
     * by "_0", no calculation over it; a date group's values are the epoch milliseconds of their
     * first days, as text), shared by the chart and by one geom a measure (a line, interval, pie or
     * point as the chart type names it, its first aesthetic the colour); and the domain of its
     * measure-name dimension: the names of its measures.
     */
    private VanChartPreviewResult chart(VanChartWidgetBean widget, UserAuthority userAuthority) {
        List<TableHeader> header = new ArrayList<>();
        List<List<String>> rows = allRows(widget, userAuthority, header);
        List<Field> fields = new ArrayList<>();
        List<List<Object>> colData = new ArrayList<>();
        Set<Object> measureNames = new LinkedHashSet<>();
        for (int c = 0; c < header.size(); c++) {
            WidgetDimensionBean dimension = widget.getDimensions().get(header.get(c).getdId());
            SampleData.Field sampleField = field(SampleData.get(), dimension.getFieldId());
            boolean measure = sampleField.getKind() == SampleData.Kind.MEASURE || "count".equals(aggregation(dimension));
            String unit = dateUnit(new Column(header.get(c).getdId(), dimension, sampleField, null));
            Field field = new Field();
            field.setId(header.get(c).getdId());
            field.setName(header.get(c).getText());
            field.setGroupId(dimension.getFieldId() + "_" + (dimension.getGroup() == null ? 0 : dimension.getGroup().getType()) + (measure ? "_0" : ""));
            field.setFieldType(measure ? FieldType.MEASURE : FieldType.DIMENSION);
            fields.add(field);
            List<Object> column = new ArrayList<>();
            for (List<String> row : rows) {
                double number = parse(row.get(c));
                column.add(unit != null ? millis(row.get(c)) : !measure ? row.get(c) : Double.isNaN(number) ? null : (Object) number);
            }
            colData.add(column);
            if (measure) {
                measureNames.add(field.getName());
            }
        }
        VanDataModelProvider dataModel = new DefaultDataModel(fields, colData);
        List<Geom> geoms = new ArrayList<>();
        String chartType = widget.getChartType() == null ? "" : widget.getChartType().toLowerCase(Locale.ROOT);
        for (Field field : fields) {
            if (field.getFieldType() == FieldType.MEASURE) {
                Geom geom = chartType.contains("line") ? new Line() : chartType.contains("column") ? new Interval()
                        : chartType.contains("pie") ? new Pie() : chartType.contains("point") ? new Point() : new Geom();
                geom.setAesthetics(new Aes[]{new ColorAes()});
                geom.setDataModel(dataModel);
                geom.setMeasure(field);
                GeomOption options = new GeomOption();
                options.setLabel(new LabelConfig());
                options.getLabel().setRich(new RichText());
                geom.setOptions(options);
                geoms.add(geom);
            }
        }
        VanChartPreviewResult result = new VanChartPreviewResult();
        result.getShared().setData(dataModel);
        result.setGeoms(geoms.toArray(new Geom[0]));
        result.setDomains(new LinkedHashMap<>());
        new TreeMap<>(widget.getDimensions()).entrySet().stream()
                .filter(entry -> entry.getValue().getFieldId() != null && entry.getValue().getFieldId().endsWith("target-name-field-id"))
                .findFirst().ifPresent(entry -> result.getDomains().put(entry.getKey(), measureNames.toArray()));
        return result;
    }

    /** The widget's filters on the sample rows: the detail filters of its widget measures. */
    private static List<Predicate<Object[]>> rowFilters(SampleData data, TableWidgetBean widget) {
        List<Predicate<Object[]>> rowFilters = new ArrayList<>();
        for (WidgetMeasureBean measure : widget.getWidgetMeasures()) {
            if (measure.getDetailFilter() != null) {
                rowFilters.add(filter(measure.getDetailFilter(), widget, fieldId -> column(data, widget, fieldId)));
            }
        }
        return rowFilters;
    }

    /** A table widget's result (see the class comment), one page of it. */
    private TablePreviewResult table(WidgetBean widgetBean, UserAuthority userAuthority) {
        TablePreviewResult result = new TablePreviewResult();
        result.setHeader(new ArrayList<>());
        result.setItems(new ArrayList<>());
        if (!(widgetBean instanceof TableWidgetBean) || !FineSubjectServiceImpl.mayRead(userAuthority)) {
            return result;
        }
        TableWidgetBean widget = (TableWidgetBean) widgetBean;
        SampleData data = SampleData.get();
        List<Column> groups = new ArrayList<>();
        List<Column> measures = new ArrayList<>();
        boolean aggregated = false;
        for (String dimensionId : orderedDimensionIds(widget)) {
            WidgetDimensionBean dimension = widget.getDimensions().get(dimensionId);
            SampleData.Field field = dimension == null ? null : field(data, dimension.getFieldId());
            if (field == null) {
                continue;
            }
            String aggregation = aggregation(dimension);
            if (field.getKind() == SampleData.Kind.MEASURE || "count".equals(aggregation)) {
                measures.add(new Column(dimensionId, dimension, field, aggregation == null ? "sum" : aggregation));
                aggregated |= aggregation != null;
            } else {
                groups.add(new Column(dimensionId, dimension, field, null));
            }
        }
        if (groups.isEmpty() && measures.isEmpty()) {
            return result;
        }
        List<Predicate<Object[]>> rowFilters = rowFilters(data, widget);
        List<Object[]> rows;
        List<Column> columns = new ArrayList<>(groups);
        columns.addAll(measures);
        if (aggregated || groups.isEmpty()) {
            List<Function<Object[], Object>> groupKeys = new ArrayList<>();
            for (Column group : groups) {
                String unit = dateUnit(group);
                groupKeys.add(row -> unit == null ? row[group.field.getIndex()] : SampleData.truncateDate((String) row[group.field.getIndex()], unit));
            }
            List<SampleData.Field> measureFields = new ArrayList<>();
            List<String> aggregations = new ArrayList<>();
            for (Column measure : measures) {
                measureFields.add(measure.field);
                aggregations.add(measure.aggregation);
            }
            rows = data.query(groupKeys, measureFields, aggregations, rowFilters, -1, true);
        } else {
            // a detail table: the filtered rows, projected onto the widget's fields
            rows = new ArrayList<>();
            for (Object[] row : data.query(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), rowFilters, -1, true)) {
                Object[] projected = new Object[columns.size()];
                for (int i = 0; i < columns.size(); i++) {
                    projected[i] = row[columns.get(i).field.getIndex()];
                }
                rows.add(projected);
            }
        }
        rows = applyResultFilters(rows, widget, columns);
        sort(rows, widget, columns);
        int limit = widget.getSettings() != null && widget.getSettings().getTableStyle() != null
                ? widget.getSettings().getTableStyle().getRowCounts() : 0;
        int page = Math.max(widget.getPage(), 1);
        List<Object[]> pageRows = SampleData.page(rows, page, limit);
        for (Column column : columns) {
            TableHeader header = new TableHeader();
            header.setText(column.dimension.getName() != null ? column.dimension.getName() : column.field.getName());
            header.setdId(column.dimensionId);
            result.getHeader().add(header);
        }
        result.setItems(items(pageRows, groups, measures));
        result.setRowSize(pageRows.size());
        result.setHasPrev(page > 1 && limit > 0);
        result.setHasNext(limit > 0 && (long) page * limit < rows.size());
        return result;
    }

    /**
     * The view's dimensions, then its measures, then one dimension of each other field of the widget
     * (a filter's; a pie's colour, angle and label, which it keeps out of the view): none of a field
     * already taken.
     */
    private static Set<String> orderedDimensionIds(TableWidgetBean widget) {
        Set<String> ids = new LinkedHashSet<>();
        if (widget.getView() != null) {
            ids.addAll(widget.getView().getDimension());
            ids.addAll(widget.getView().getViews());
        }
        Set<String> shownFields = new HashSet<>();
        for (String id : ids) {
            if (widget.getDimensions().get(id) != null) {
                shownFields.add(widget.getDimensions().get(id).getFieldId());
            }
        }
        for (String id : new TreeSet<>(widget.getDimensions().keySet())) {
            if (shownFields.add(widget.getDimensions().get(id).getFieldId())) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The aggregation that the dimension's summary group asks for; null for none. */
    private static String aggregation(WidgetDimensionBean dimension) {
        if (dimension.getType() == 10 || dimension.getType() == 11) {
            return "count";
        }
        if (dimension.getGroup() == null) {
            return null;
        }
        switch (dimension.getGroup().getType()) {
            case 3:
                return "sum";
            case 4:
                return "max";
            case 5:
                return "min";
            case 6:
                return "avg";
            default:
                return null;
        }
    }

    /** The date unit of a date group (group types 6 year, 7 and 16 quarter, 8 and 17 month); null for others. */
    private static String dateUnit(Column group) {
        if (group.field.getKind() != SampleData.Kind.DATE || group.dimension.getGroup() == null) {
            return null;
        }
        switch (group.dimension.getGroup().getType()) {
            case 6:
                return "year";
            case 7:
            case 16:
                return "quarter";
            case 8:
            case 17:
                return "month";
            default:
                return "day";
        }
    }

    /** The sample row's value for a field id or a widget dimension id; null when unknown. */
    private static Function<Object[], Object> column(SampleData data, TableWidgetBean widget, String fieldOrDimensionId) {
        SampleData.Field field = field(data, fieldOrDimensionId);
        WidgetDimensionBean dimension = widget.getDimensions().get(fieldOrDimensionId);
        if (field == null && dimension != null) {
            field = field(data, dimension.getFieldId());
        }
        SampleData.Field found = field;
        return found == null ? row -> null : row -> row[found.getIndex()];
    }

    /** Filters on aggregated values, set in a widget measure's group values, for the columns shown. */
    private static List<Object[]> applyResultFilters(List<Object[]> rows, TableWidgetBean widget, List<Column> columns) {
        List<Predicate<Object[]>> filters = new ArrayList<>();
        for (WidgetMeasureBean measure : widget.getWidgetMeasures()) {
            for (FieldGroupMeasuresValue value : measure.getGroup().values()) {
                if (value != null && value.getFilter() != null) {
                    filters.add(filter(value.getFilter(), widget, id -> resultColumn(columns, id, measure.getId())));
                }
            }
        }
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : rows) {
            if (filters.stream().allMatch(filter -> filter.test(row))) {
                kept.add(row);
            }
        }
        return kept;
    }

    private static Function<Object[], Object> resultColumn(List<Column> columns, String id, String measureFieldId) {
        for (int i = 0; i < columns.size(); i++) {
            Column column = columns.get(i);
            if (Objects.equals(column.dimensionId, id) || Objects.equals(column.field.getId(), id)
                    || (id == null && Objects.equals(column.field.getId(), measureFieldId))) {
                int index = i;
                return row -> row[index];
            }
        }
        return row -> null;
    }

    /**
     * Sorts by the first sort (0 ascending, 1 descending) set in a widget measure's group values or
     * their calculations, on the column of its target: a dimension id, a field id or a dimension
     * group id (of the widget's dimension groups).
     */
    private static void sort(List<Object[]> rows, TableWidgetBean widget, List<Column> columns) {
        for (WidgetMeasureBean measure : widget.getWidgetMeasures()) {
            List<FieldGroupMeasuresValue> values = new ArrayList<>(measure.getGroup().values());
            for (int v = 0; v < values.size(); v++) {
                FieldGroupMeasuresValue value = values.get(v);
                if (value != null && value.getCal() != null) {
                    values.addAll(value.getCal().values());
                }
                if (value == null || value.getSort() == null || value.getSort().getType() > 1) {
                    continue;
                }
                String target = value.getSort().getSortTarget() != null ? value.getSort().getSortTarget() : measure.getId();
                DimensionGroupIdBean group = widget.getDimensionGroups() == null ? null : widget.getDimensionGroups().get(target);
                for (int i = 0; i < columns.size(); i++) {
                    if (Objects.equals(columns.get(i).dimensionId, target) || Objects.equals(columns.get(i).field.getId(), target)
                            || group != null && group.getDimensionIds().contains(columns.get(i).dimensionId)) {
                        int index = i;
                        boolean ascending = value.getSort().getType() == 0;
                        rows.sort((a, b) -> {
                            int order = compare(a[index], b[index]);
                            return ascending ? order : -order;
                        });
                        return;
                    }
                }
            }
        }
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Double && b instanceof Double) {
            return Double.compare((Double) a, (Double) b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /**
     * A filter bean as a test of a row: the combined, text and number filters are evaluated on
     * the value that the column function reads for the filter's field; any other kind of filter
     * keeps every row.
     */
    private static Predicate<Object[]> filter(FilterBean filter, TableWidgetBean widget, Function<String, Function<Object[], Object>> columns) {
        if (filter instanceof CombineAndFilterBean || filter instanceof CombineOrFilterBean) {
            List<Predicate<Object[]>> parts = new ArrayList<>();
            List<FilterBean> children = ((AbstractFilterBean<List<FilterBean>>) filter).getFilterValue();
            for (FilterBean child : children == null ? new ArrayList<FilterBean>() : children) {
                parts.add(filter(child, widget, columns));
            }
            return filter instanceof CombineAndFilterBean ? row -> parts.stream().allMatch(p -> p.test(row))
                    : row -> parts.isEmpty() || parts.stream().anyMatch(p -> p.test(row));
        }
        if (!(filter instanceof AbstractFilterBean)) {
            return row -> true;
        }
        AbstractFilterBean<?> single = (AbstractFilterBean<?>) filter;
        Function<Object[], Object> column = columns.apply(single.getFieldId());
        Object value = single.getFilterValue();
        if (value instanceof DateRangeValueBean) {
            // a date range: the row's date (or the first day of its year, quarter or month) within its bounds
            String from = day(((DateRangeValueBean) value).getStart(), "0000-01-01");
            String to = day(((DateRangeValueBean) value).getEnd(), "9999-12-31");
            return row -> {
                String first = firstDay(SampleData.text(column.apply(row)));
                return first.compareTo(from) >= 0 && first.compareTo(to) <= 0;
            };
        }
        if (filter instanceof StringBelongFilterBean || filter instanceof StringNoBelongFilterBean) {
            List<String> values = value == null ? new ArrayList<>()
                    : ((StringBelongFilterValueBean) value).getValue();
            boolean belong = filter instanceof StringBelongFilterBean;
            return row -> values != null && values.contains(SampleData.text(column.apply(row))) == belong;
        }
        String text = value == null ? "" : String.valueOf(value);
        if (filter instanceof StringContainFilterBean) {
            return row -> SampleData.text(column.apply(row)).contains(text);
        }
        if (filter instanceof StringNoContainFilterBean) {
            return row -> !SampleData.text(column.apply(row)).contains(text);
        }
        if (filter instanceof StringBeginWithFilterBean) {
            return row -> SampleData.text(column.apply(row)).startsWith(text);
        }
        if (filter instanceof StringEndWithFilterBean) {
            return row -> SampleData.text(column.apply(row)).endsWith(text);
        }
        if (filter instanceof NumberBelongFilterBean && value instanceof NumberValue) {
            NumberValue range = (NumberValue) value;
            return row -> {
                double number = number(column.apply(row));
                return (range.getMin() == null || (range.isClosemin() ? number >= range.getMin() : number > range.getMin()))
                        && (range.getMax() == null || (range.isClosemax() ? number <= range.getMax() : number < range.getMax()));
            };
        }
        String bound = value instanceof NumberSelectedFilterValueBean ? ((NumberSelectedFilterValueBean) value).getValue() : text;
        if (bound == null || bound.isEmpty()) {
            return row -> true;
        }
        double limit = Double.parseDouble(bound);
        if (filter instanceof NumberEqualFilterBean) {
            return row -> number(column.apply(row)) == limit;
        }
        if (filter instanceof NumberNoEqualFilterBean) {
            return row -> number(column.apply(row)) != limit;
        }
        if (filter instanceof NumberLargeFilterBean) {
            return row -> number(column.apply(row)) > limit;
        }
        if (filter instanceof NumberLargeOrEqualFilterBean) {
            return row -> number(column.apply(row)) >= limit;
        }
        if (filter instanceof NumberSmallFilterBean) {
            return row -> number(column.apply(row)) < limit;
        }
        if (filter instanceof NumberSmallOrEqualFilterBean) {
            return row -> number(column.apply(row)) <= limit;
        }
        return row -> true;
    }

    /** The first day (yyyy-MM-dd) of a date or date group's value: a year, quarter (yyyy-Qn), month or day. */
    private static String firstDay(String date) {
        date = date.matches("\\d{4}-Q\\d") ? date.substring(0, 5) + String.format("%02d", 3 * (date.charAt(6) - '0') - 2) : date;
        return date.length() == 4 ? date + "-01-01" : date.length() == 7 ? date + "-01" : date;
    }

    /** A date group's value as a chart holds it: the epoch milliseconds of its first day (system time zone), as text. */
    private static String millis(String date) {
        return String.valueOf(LocalDate.parse(firstDay(date)).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    /**
     * The sample field of a widget's field id: the field itself, the field of a data center item
     * (SampleDataCenter), the field of the metric set's model in a temporary subject
     * (SampleSubjectCell), or the field that a measure added to the subject copies
     * (FineMeasureServiceImpl); null when there is none.
     */
    private static SampleData.Field field(SampleData data, String fieldId) {
        if (fieldId == null) {
            return null;
        }
        SampleData.Field field = data.field(fieldId) != null ? data.field(fieldId) : SampleDataCenter.INSTANCE.field(fieldId);
        if (field == null && SampleSubjectCell.INSTANCE.metricSet(ServiceFieldIdUtils.getFineTableNameFromFineFieldId(fieldId)) != null) {
            field = data.field(ServiceFieldIdUtils.getDecodeFieldNameFromFineFieldId(fieldId));
        }
        return field != null ? field : data.field(FineMeasureServiceImpl.copiedFieldId(fieldId));
    }

    /** A static date bound as yyyy-MM-dd; the default when there is none. */
    private static String day(DateValueWrapperBean<?> bound, String absent) {
        if (bound == null || !(bound.getValue() instanceof DateStaticValueBean)) {
            return absent;
        }
        DateStaticValueBean date = (DateStaticValueBean) bound.getValue();
        return String.format("%s-%02d-%02d", date.getYear(), Integer.parseInt(date.getMonth()), Integer.parseInt(date.getDay()));
    }

    private static double number(Object cell) {
        return cell instanceof Double ? (Double) cell : Double.NaN;
    }

    /**
     * The table items as the platform gives them: one top item whose children are the values of
     * the first group, their children the values of the next group under each, and the measures'
     * values, each under its dimension id, on the last level (on the one top item without groups).
     */
    private static List<TableDataItem> items(List<Object[]> rows, List<Column> groups, List<Column> measures) {
        List<TableDataItem> top = new ArrayList<>();
        if (!groups.isEmpty()) {
            TableDataItem root = new TableDataItem();
            root.setChildren(new ArrayList<>());
            top.add(root);
        }
        List<TableDataItem> firstLevel = groups.isEmpty() ? top : top.get(0).getChildren();
        for (Object[] row : rows) {
            List<TableDataItem> level = firstLevel;
            TableDataItem item = null;
            for (int g = 0; g < groups.size(); g++) {
                String text = SampleData.text(row[g]);
                item = null;
                for (TableDataItem existing : level) {
                    if (text.equals(existing.getText())) {
                        item = existing;
                    }
                }
                if (item == null || g == groups.size() - 1) {
                    item = new TableDataItem();
                    item.setText(text);
                    item.setFormatText(text);
                    item.setdId(groups.get(g).dimensionId);
                    item.setChildren(new ArrayList<>());
                    level.add(item);
                }
                level = item.getChildren();
            }
            if (item == null) {
                item = new TableDataItem();
                item.setChildren(new ArrayList<>());
                top.add(item);
            }
            List<TableDataSumItem> values = new ArrayList<>();
            for (int m = 0; m < measures.size(); m++) {
                TableDataSumItem value = new TableDataSumItem();
                value.setText(SampleData.text(row[groups.size() + m]));
                value.setFormatText(value.getText());
                value.setdId(measures.get(m).dimensionId);
                values.add(value);
            }
            item.setValues(values);
        }
        return top;
    }
}
