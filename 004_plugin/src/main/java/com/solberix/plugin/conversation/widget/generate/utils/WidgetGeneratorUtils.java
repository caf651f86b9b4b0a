/*
 * Converts conversational query intents and table field metadata into dashboard widget beans:
 * integer type codes, dimension beans, group identifiers, table-source names, saved extra info and
 * measure filters. Every method is static and keeps no state except the compiled pattern and the
 * colour array. A field's integer column type code drives most results:
 * buildDefaultWidgetDimensionBean passes it through the two column-code switches to pick the
 * dimension type and grouping, and getDimensionGroupIdBean then reads that grouping and
 * calculation back to form a group id. The filter helpers attach behaviour filters to
 * FieldGroupMeasuresValue objects, AND-combining them when one is already present.
 */
package com.solberix.plugin.conversation.widget.generate.utils;

import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.dimension.calculation.WidgetTargetNoParamCalculationType;
import com.solberix.dashboard.api.bean.widget.dimension.chart.DimensionSettingsBean;
import com.solberix.dashboard.api.bean.widget.dimension.chart.axis.AxisTitleStyleBean;
import com.solberix.dashboard.api.bean.widget.dimension.chart.axis.CategoryAxisStyleBean;
import com.solberix.dashboard.api.bean.widget.dimension.group.AbstractDimensionGroupBean;
import com.solberix.dashboard.api.bean.widget.dimension.group.TypeGroupBean;
import com.solberix.dashboard.api.bean.widget.dimension.group.number.NumberIntervalGroupBean;
import com.solberix.dashboard.api.bean.widget.dimension.group.target.TargetNameAutoGroupBean;
import com.solberix.dashboard.api.bean.widget.dimension.setting.TableDimensionShapeBean;
import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.measure.AbstractMeasureBean;
import com.solberix.dashboard.api.bean.widget.field.measure.MeasureBean;
import com.solberix.dashboard.api.bean.widget.filter.AbstractFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.FilterBean;
import com.solberix.dashboard.api.bean.widget.filter.basic.CombineAndFilterBean;
import com.solberix.dashboard.api.bean.widget.link.DimensionGroupIdBean;
import com.solberix.dashboard.api.bean.widget.query.MeasureSimpleBean;
import com.solberix.dashboard.api.bean.widget.query.WidgetSaveExtraInfoBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.utils.MeasureUtils;
import com.solberix.foundation.utils.ServiceFieldIdUtils;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.mapper.parser.query.utils.IntentionParserUtils;
import com.solberix.plugin.conversation.model.bi.basic.TimeType;
import com.solberix.plugin.conversation.model.bi.widget.base.AggregateType;
import com.solberix.plugin.conversation.model.bi.widget.base.SummationType;
import com.solberix.plugin.conversation.model.bi.widget.base.SwiftComputeType;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AbstractFilter;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.CalculateMetric;
import com.solberix.plugin.conversation.model.intent.Calculation;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.base.CalcType;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.SchemaUtil;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.utils.RandomUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stateless helpers; each switch maps one enum or code to an integer and throws
 * IllegalArgumentException for values it does not list, except the aggregate mapping, which falls
 * back to 3, and the swift-compute mapping, which returns 0 for null.
 */
public class WidgetGeneratorUtils {

    /**
     * Matches a hyphen followed by a UUID in 8-4-4-4-12 hex groups, only at the very end of the
     * string, in either letter case.
     */
    private static final Pattern UUID_PATTERN =
            Pattern.compile("-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$", Pattern.CASE_INSENSITIVE);

    /**
     * Maps a column type code to a dimension type. Codes 16, 32, 48 and 64 give 1 to 4, 80 gives
     * 7, 97 gives 5, 98 gives 6, and 99 to 116 each give the code minus 90, so 105 gives 15. Any
     * other code throws, which also stops buildDefaultWidgetDimensionBean.
     */
    public static int transferBIDesignConstantsDesignDimensionTypeFromBICommonConstantsColumn(int commonConstantsColumnType) {
        switch (commonConstantsColumnType) {
            case 16:
                return 1;
            case 32:
                return 2;
            case 48:
                return 3;
            case 64:
                return 4;
            case 80:
                return 7;
            case 97:
                return 5;
            case 98:
                return 6;
            case 99:
                return 9;
            case 100:
                return 10;
            case 101:
                return 11;
            case 102:
                return 12;
            case 103:
                return 13;
            case 104:
                return 14;
            case 105:
                return 15;
            case 106:
                return 16;
            case 107:
                return 17;
            case 108:
                return 18;
            case 109:
                return 19;
            case 110:
                return 20;
            case 111:
                return 21;
            case 112:
                return 22;
            case 113:
                return 23;
            case 114:
                return 24;
            case 115:
                return 25;
            case 116:
                return 26;
            default:
                throw new IllegalArgumentException("不支持的类型：" + commonConstantsColumnType);
        }
    }

    /**
     * Maps a column type code to a group type, one of 11, 3, 5 or 26; for example 32 and 97 both
     * give 3. Codes not listed throw IllegalArgumentException.
     */
    public static int transferGroupTypeFromBICommonConstantsColumn(int commonConstantsColumnType) {
        switch (commonConstantsColumnType) {
            case 16:
            case 64:
            case 80:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 113:
            case 114:
            case 115:
                return 11;
            case 32:
            case 97:
            case 111:
            case 112:
                return 3;
            case 48:
            case 110:
                return 5;
            case 98:
            case 99:
            case 116:
                return 26;
            default:
                throw new IllegalArgumentException("不支持的类型：" + commonConstantsColumnType);
        }
    }

    /**
     * Any aggregate type not listed, including every other constant, gives 3; a null argument
     * throws NullPointerException from the enum switch, so generateSummaryType guards it.
     */
    public static int transferAggregateTypeToSummaryType(AggregateType aggregateType) {
        switch (aggregateType) {
            case MIN:
                return 5;
            case MAX:
                return 4;
            case AVG:
                return 6;
            case VARIANCE:
                return 9;
            case MEDIUM:
                return 7;
            case STDDEV:
                return 8;
            default:
                return 3;
        }
    }


    /**
     * Date-only types map to 6 to 10, combined year types to 16 to 18, and YEAR_MONTH_DAY to 5;
     * any other time type throws.
     */
    public static int transferGroupTypeFromTimeUnitType(TimeType timeUnitType) {
        switch (timeUnitType) {
            case YEAR:
                return 6;
            case QUARTER:
                return 7;
            case MONTH:
                return 8;
            case WEEK:
                return 9;
            case DAY:
                return 10;
            case YEAR_MONTH:
                return 17;
            case YEAR_QUARTER:
                return 16;
            case YEAR_WEEK:
                return 18;
            case YEAR_MONTH_DAY:
                return 5;
            default:
                throw new IllegalArgumentException("不支持的时间类型：" + timeUnitType);
        }
    }

    /**
     * True only when the bean points at the same field id and its calculation type equals the code
     * derived from the calculation's calc type. A default bean, with calculation type 0, therefore
     * matches when the intention yields no swift-compute type.
     */
    public static boolean isWidgetDimensionBeanEqualsCalculation(Calculation proportionCalculation, WidgetDimensionBean value, TableFieldInfo tableFieldInfo, Intention currentIntention) {
        return StringUtils.equals(value.getFieldId(), tableFieldInfo.getId())
                && value.getCalculation().getType() == transferCalcTypeToCalculationRapidCalculateType(proportionCalculation.getCalc_type(), currentIntention);
    }

    /**
     * Two steps: the intention parser picks a SwiftComputeType for the calc type in the context of
     * the current intention, then that type is mapped to a rapid-calculate code.
     */
    public static int transferCalcTypeToCalculationRapidCalculateType(CalcType calcType, Intention currentIntention) {
        return transferSwiftComputeToRapidCalculateType(IntentionParserUtils.parseSwiftComputeType(calcType, currentIntention));
    }

    /**
     * A null type gives 0, the same code buildDefaultWidgetDimensionBean stores as its "no
     * calculation" value; every enum constant not listed below throws.
     */
    public static int transferSwiftComputeToRapidCalculateType(SwiftComputeType swiftComputeType) {
        if (swiftComputeType == null) {
            return 0;
        }
        switch (swiftComputeType) {
            case SUM:
                return 7;
            case MAX:
                return 15;
            case MIN:
                return 16;
            case AVG:
                return 14;
            case MOM_RATE:
                return 4;
            case MOM_GROWTH:
                return 43;
            case CIRCLE:
                return 2;
            case CUMULATIVE:
                return 9;
            case PROPORTION:
                return 12;
            case ASC_RANK:
                return 21;
            case DESC_RANK:
                return 22;
            case YOY_RATE_YEAR:
                return 30;
            case SYNC_YEAR:
                return 25;
            case YOY_GROWTH_YEAR:
                return 37;
            case SYNC_QUARTER:
                return 26;
            case YOY_RATE_QUARTER:
                return 31;
            case YOY_GROWTH_QUARTER:
                return 38;
            case SYNC_MONTH:
                return 27;
            case YOY_RATE_MONTH:
                return 32;
            case YOY_GROWTH_MONTH:
                return 39;
            case SYNC_WEEK:
                return 28;
            case YOY_RATE_WEEK:
                return 33;
            case YOY_GROWTH_WEEK:
                return 40;
            case SYNC_WEEKDAY:
                return 29;
            case YOY_RATE_WEEKDAY:
                return 34;
            case YOY_GROWTH_WEEKDAY:
                return 41;
            case GROUP_BY_SUM:
                return 8;
            case GROUP_BY_MAX:
                return 19;
            case GROUP_BY_MIN:
                return 20;
            case GROUP_BY_AVG:
                return 18;
            case GROUP_BY_DESC_RANK:
                return 24;
            case GROUP_BY_ASC_RANK:
                return 23;
            case GROUP_BY_PROPORTION:
                return 35;
            default:
                throw new IllegalArgumentException("不支持的快速计算类型：" + swiftComputeType);
        }
    }

    /**
     * Builds a plain dimension for a field: id from the caller, name and field id from the field
     * info, type and grouping from its column code, default settings, calculation type 0, counter
     * dependency TOTAL_ROWS, metric 0 and the used flag set. Throws for column codes the
     * dimension-type switch does not know.
     */
    public static WidgetDimensionBean buildDefaultWidgetDimensionBean(String itemId, TableFieldInfo fieldInfo) {
        WidgetDimensionBean widgetDimensionBean = new WidgetDimensionBean();
        widgetDimensionBean.setId(itemId);
        widgetDimensionBean.setName(fieldInfo.getName());
        widgetDimensionBean.setType(transferBIDesignConstantsDesignDimensionTypeFromBICommonConstantsColumn(fieldInfo.getType()));
        widgetDimensionBean.setFieldId(fieldInfo.getId());
        AbstractDimensionGroupBean groupBean;
        // Code 98 gets a number interval grouping instead of a TypeGroupBean; its group-type code
        // is never computed here.
        if (fieldInfo.getType() == 98) {
            groupBean = new NumberIntervalGroupBean();
        } else {
            groupBean = new TypeGroupBean();
            ((TypeGroupBean) groupBean).setType(transferGroupTypeFromBICommonConstantsColumn(fieldInfo.getType()));
        }
        widgetDimensionBean.setGroup(groupBean);
        DimensionSettingsBean dimensionSettingsBean = getDefaultDimensionSettingsBean();
        widgetDimensionBean.setSettings(dimensionSettingsBean);
        WidgetTargetNoParamCalculationType widgetTargetNoParamCalculationType = new WidgetTargetNoParamCalculationType();
        widgetTargetNoParamCalculationType.setType(0);
        widgetDimensionBean.setCalculation(widgetTargetNoParamCalculationType);
        widgetDimensionBean.setCounterDep("TOTAL_ROWS");
        widgetDimensionBean.setMetric(0);
        widgetDimensionBean.setUsed(true);
        // Code 64 then adjusts the field id and counter dependency, after the defaults so its
        // values win.
        if (fieldInfo.getType() == 64) {
            buildCountMetricDimensionBean(widgetDimensionBean, fieldInfo);
        }
        return widgetDimensionBean;
    }

    /**
     * For a field named with the record-count label, the field id becomes the table's count field
     * id, built from the table name parsed out of the original id, and the counter dependency
     * stays TOTAL_ROWS for new count fields or becomes the original field id otherwise. For any
     * other name, a "counterDep" entry in the extra info, if present, replaces the default and is
     * cast to String.
     */
    private static void buildCountMetricDimensionBean(WidgetDimensionBean defaultDimensionBean, TableFieldInfo fieldInfo) {
        if (StringUtils.equals(fieldInfo.getName(), "记录数")) {
            String tableName = ServiceFieldIdUtils.getFineTableNameFromFineFieldId(fieldInfo.getId());
            defaultDimensionBean.setFieldId(ServiceFieldIdUtils.createFineFieldId(tableName, "count-field-id"));
            defaultDimensionBean.setCounterDep(MeasureUtils.isNewCountField(fieldInfo.getId()) ?
                    "TOTAL_ROWS" : fieldInfo.getId());
        } else {
            if (fieldInfo.getExtraInfo() != null && fieldInfo.getExtraInfo().containsKey("counterDep")) {
                defaultDimensionBean.setCounterDep((String) fieldInfo.getExtraInfo().get("counterDep"));
            }
        }
    }

    /**
     * Builds the synthetic "metric name" dimension. Its field id is the engine type plus a fixed
     * suffix, so "X" gives "X_target-name-field-id", and each call gets a fresh random id. Only
     * id, field id, type, counter dependency, group and name are set here.
     */
    public static WidgetDimensionBean buildTargetNameField(String engineType) {
        WidgetDimensionBean widgetDimensionBean = new WidgetDimensionBean();
        widgetDimensionBean.setFieldId(engineType + "_" + "target-name-field-id");
        widgetDimensionBean.setId(RandomUtils.getUUID());
        widgetDimensionBean.setType(7);
        widgetDimensionBean.setCounterDep("TOTAL_ROWS");
        widgetDimensionBean.setGroup(new TargetNameAutoGroupBean());
        widgetDimensionBean.setName("指标名称");
        return widgetDimensionBean;

    }

    /**
     * Fresh settings for each dimension: empty annotation, cordon and trend-line lists, a category
     * axis whose title is hidden, stacking off, an empty date-format map and a default table
     * shape.
     */
    @NotNull
    private static DimensionSettingsBean getDefaultDimensionSettingsBean() {
        DimensionSettingsBean dimensionSettingsBean = new DimensionSettingsBean();
        dimensionSettingsBean.setAnnotate(new ArrayList<>());
        dimensionSettingsBean.setCordon(new ArrayList<>());
        dimensionSettingsBean.setTrendLine(new ArrayList<>());

        dimensionSettingsBean.setTrendLine(new ArrayList<>());
        CategoryAxisStyleBean categoryAxis = new CategoryAxisStyleBean();
        AxisTitleStyleBean title = new AxisTitleStyleBean();
        title.setDisplayed(false);
        categoryAxis.setTitle(title);
        dimensionSettingsBean.setCategoryAxis(categoryAxis);
        dimensionSettingsBean.setStack(false);
        dimensionSettingsBean.setDateFormat(new HashMap<>());
        dimensionSettingsBean.setTableShape(new TableDimensionShapeBean());
        return dimensionSettingsBean;
    }

    /**
     * Field id and group type joined by underscores, with the calculation type appended only for
     * metrics; for example ("f1", 11, 7, true) gives "f1_11_7" and ("f1", 11, 7, false) gives
     * "f1_11".
     */
    public static String buildGroupId(String fieldId, int groupType, int calculationType, boolean isMetric) {
        String groupId = fieldId + "_" + groupType;
        return isMetric ? groupId + "_" + calculationType : groupId;
    }

    /**
     * The group id is built from the field info's id, not the bean's field id, which may differ
     * for record-count fields. The bean must already have a group and a calculation, as
     * buildDefaultWidgetDimensionBean provides. The result lists only the one dimension id.
     */
    @NotNull
    public static DimensionGroupIdBean getDimensionGroupIdBean(TableFieldInfo tableFieldInfo, WidgetDimensionBean widgetDimensionBean, String dimensionId, boolean isMetric) {
        DimensionGroupIdBean dimensionGroupIdBean = new DimensionGroupIdBean();
        String groupId = buildGroupId(tableFieldInfo.getId(), widgetDimensionBean.getGroup().getType(), widgetDimensionBean.getCalculation().getType(), isMetric);
        dimensionGroupIdBean.setGroup(groupId);
        List<String> dimensionList = new ArrayList<>();
        dimensionList.add(dimensionId);
        dimensionGroupIdBean.setDimensionIds(dimensionList);
        return dimensionGroupIdBean;
    }

    /**
     * Adds to the widget's table source the id of the first table schema containing the field,
     * then the table names of the first report-pool measure whose name equals the field's name.
     * The widget's table-name list must be mutable.
     */
    public static void setTableName(TableWidgetBean currentWidget,
                                    WidgetGenerationContext context,
                                    TableFieldInfo tableFieldInfo) {
        context.getTableSchemaBeans().stream()
                .filter(t -> t.getFields().stream().anyMatch(f -> Objects.equals(f.getFieldData().getField().getId(), tableFieldInfo.getId())))
                .findFirst().ifPresent(tableSchemaBean -> {
                    // The "public_fields" table id is never added; this first step does not check
                    // whether the id is already listed.
                    if (!StringUtils.equals(tableSchemaBean.getTableId(), "public_fields")) {
                        currentWidget.getTableSource().getTableNames().add(tableSchemaBean.getTableId());
                    }
                });
        context.getCurrentReportPool().getDataPool().getMeasures().stream().filter(m -> m.getMeasureIndex().getName().equals(tableFieldInfo.getName())).findFirst()
                .ifPresent(m -> {
                    MeasureBean value = m.getMeasureValue().getValue();
                    if (value instanceof AbstractMeasureBean) {
                        AbstractMeasureBean measureBean = (AbstractMeasureBean) value;
                        if (measureBean.getTargetIds() != null && measureBean.getTargetIds().stream().anyMatch(targetId -> targetId.contains("P@@@"))) {
                            // measures whose targets contain "P@@@" add no table names
                            return;
                        }
                    }
                    List<String> tableNames = currentWidget.getTableSource().getTableNames();
                    // Candidates are checked against the list as it stood before this call, so
                    // names already present and "public_fields" are skipped.
                    tableNames.addAll(m.getMeasureValue().getTableNames().stream().filter(t -> !tableNames.contains(t) && !StringUtils.equals(t, "public_fields")).collect(Collectors.toList()));
                });
    }

    /**
     * Records the field in exactly one bucket, checked in order: business-model fields for DC-type
     * fields, used measures when the context knows a measure by this name, otherwise original
     * fields.
     */
    public static void setWidgetExtraInfo(WidgetGenerationContext context,
                                          WidgetSaveExtraInfoBean saveExtraInfo,
                                          TableFieldInfo tableFieldInfo) {
        if (SchemaUtil.isDCField(tableFieldInfo.getType())) {
            // Only the business-model set is created on demand; the measure and original-field
            // collections must already exist.
            if (saveExtraInfo.getUsedBIBusinessModelFields() == null) {
                saveExtraInfo.setUsedBIBusinessModelFields(new HashSet<>());
            }
            saveExtraInfo.getUsedBIBusinessModelFields().add(tableFieldInfo.getId());
        } else if (context.isMeasureField(tableFieldInfo.getName())) {
            // When the name counts as a measure field but no measure index is found, nothing is
            // recorded at all.
            context.getMeasureIndex(tableFieldInfo.getName()).ifPresent(measureIndexBean -> {
                MeasureSimpleBean measureSimpleBean = new MeasureSimpleBean();
                measureSimpleBean.setId(null);
                measureSimpleBean.setMeasureId(measureIndexBean.getMeasureId());
                measureSimpleBean.setMeasureType(measureIndexBean.getMeasureType());
                saveExtraInfo.getUsedMeasures().add(measureSimpleBean);
            });
        } else {
            saveExtraInfo.getUsedOriginalFields().add(tableFieldInfo.getId());
        }
    }

    /**
     * Prefixes the group type with "group_", so code 32 gives "group_3"; unsupported codes throw.
     */
    public static String getWidgetMeasureGroupMark(int commonConstantsColumnType) {
        return "group_" + transferGroupTypeFromBICommonConstantsColumn(commonConstantsColumnType);
    }

    /**
     * True for exactly five chart types: series line and column, slice line and column, and point.
     */
    public static boolean isAxisBasedChart(ChartType chartType) {
        return chartType == ChartType.SERIES_LINE ||
                chartType == ChartType.SERIES_COLUMN ||
                chartType == ChartType.SLICE_LINE ||
                chartType == ChartType.SLICE_COLUMN ||
                chartType == ChartType.POINT;
    }

    /**
     * Null and empty input come back unchanged, as does input without a trailing hyphen-UUID. For
     * example "Sales-0a1b2c3d-0a1b-0a1b-0a1b-0a1b2c3d4e5f" gives "Sales", and trailing spaces
     * before the hyphen are trimmed.
     */
    public static String removeUUIDSuffix(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        Matcher matcher = UUID_PATTERN.matcher(input);
        if (matcher.find()) {
            // 截取到匹配到 UUID 的起始位置之前的部分
            return input.substring(0, matcher.start()).trim();
        }
        return input;
    }

    /**
     * NONE maps to -1 and the other constants count up from AUTO at 0 to HIDE at 8; any other
     * value throws.
     */
    public static int transferSummationTypeToMetricType(SummationType summationType) {
        switch (summationType) {
            case NONE:
                return -1;
            case AUTO:
                return 0;
            case SUM:
                return 1;
            case AVERAGE:
                return 2;
            case MAX:
                return 3;
            case MIN:
                return 4;
            case MEDIAN:
                return 5;
            case VARIANCE:
                return 6;
            case STANDARD_DEVIATION:
                return 7;
            case HIDE:
                return 8;
            default:
                throw new IllegalArgumentException("summationType not found");
        }
    }

    /**
     * A missing metric gives -1, otherwise its aggregate type is mapped, with 3 for any type not
     * listed there.
     */
    public static int generateSummaryType(CalculateMetric calculateMetric) {
        return calculateMetric == null ? -1 : transferAggregateTypeToSummaryType(calculateMetric.getAggregateType());
    }

    /**
     * Replaces the current filter with an AND of the existing filter followed by the new one.
     * Repeated calls nest, so adding c to AND(a, b) gives AND(AND(a, b), c).
     */
    public static void combineFiltersInMeasuresValue(FilterBean existedFilter, FilterBean newFilterBean, FieldGroupMeasuresValue fieldGroupMeasuresValue) {
        CombineAndFilterBean combineAndFilterBean = new CombineAndFilterBean();
        List<FilterBean> filters = new ArrayList<>();
        filters.add(existedFilter);
        filters.add(newFilterBean);
        combineAndFilterBean.setFilterValue(filters);
        fieldGroupMeasuresValue.setFilter(combineAndFilterBean);
    }

    /**
     * The bean must be an AbstractFilterBean or the cast throws ClassCastException; the target id
     * is written onto the given bean itself, which then replaces any filter already there.
     */
    public static void setFilterInMeasureValue(FilterBean behaviour, String  targetId  ,FieldGroupMeasuresValue fieldGroupMeasuresValue) {
        ((AbstractFilterBean) behaviour).setTargetId(targetId);
        fieldGroupMeasuresValue.setFilter(behaviour);
    }

    /**
     * Nothing happens when the measures value is null. With no filter yet, a clone() of the
     * behaviour's bean is stored. With an existing filter, a clone() of the behaviour's bean gets
     * the target id and is combined.
     */
    public static void setFilterInMeasuresValue(AbstractFilter behaviour, @Nullable FieldGroupMeasuresValue fieldGroupMeasuresValue,  String  targetId  ) {
        if (fieldGroupMeasuresValue != null && fieldGroupMeasuresValue.getFilter() == null){
            setFilterInMeasureValue(behaviour.getFilterBean().clone(),targetId, fieldGroupMeasuresValue);
        } else if (fieldGroupMeasuresValue != null && fieldGroupMeasuresValue.getFilter() != null) {
            // The existing filter is not cloned; it becomes the first operand of the new AND
            // filter.
            FilterBean existedFilter = fieldGroupMeasuresValue.getFilter();
            FilterBean newFilterBean = behaviour.getFilterBean().clone();
            ((AbstractFilterBean) newFilterBean).setTargetId(targetId);
            combineFiltersInMeasuresValue(existedFilter, newFilterBean, fieldGroupMeasuresValue);
        }
    }

    /**
     * Creates a new measures value marked as group-dependent, filtered by the given bean, and
     * stores it under the group name, replacing any earlier entry for that name.
     */
    public static void generateMeasureValueInGroup(FilterBean behaviour, String targetId, Map<String, FieldGroupMeasuresValue> group, String groupName) {
        FieldGroupMeasuresValue measuresValue = new FieldGroupMeasuresValue();
        measuresValue.setDepGroup(true);
        setFilterInMeasureValue(behaviour, targetId, measuresValue);
        group.put(groupName, measuresValue);
    }

    /**
     * True for codes 108, 109, 110 and 116, which the group-type switch maps to 11, 11, 5 and 26.
     */
    public static boolean isDCDimensionField(int fieldType) {
        return fieldType == 108
                || fieldType == 110
                || fieldType == 109
                || fieldType == 116;
    }

    /**
     * True for codes 111 to 115, which the group-type switch maps to 3 for 111 and 112 and to 11
     * for the rest.
     */
    public static boolean isDCMetricField(int fieldType) {
        return fieldType == 111
                || fieldType == 112
                || fieldType == 113
                || fieldType == 115
                || fieldType == 114;
    }

    /**
     * The same group-dependent starting value generateMeasureValueInGroup creates, but with no
     * filter attached.
     */
    public static FieldGroupMeasuresValue buildDefaultFieldGroupMeasuresValue(){
        FieldGroupMeasuresValue groupMeasuresValue = new FieldGroupMeasuresValue();
        groupMeasuresValue.setDepGroup(true);
        return groupMeasuresValue;
    }

    /**
     * Twelve hex colour strings in a fixed order.
     */
    public static final String[] CHART_COLOR = new String[]{"#7093ee","#4b6082","#65bfb8","#2596a1","#f9b44f","#7a73c8","#e898a8","#e67e8d","#c7cc3c","#90ad71","#6e91b5","#72c9e5"};
}
