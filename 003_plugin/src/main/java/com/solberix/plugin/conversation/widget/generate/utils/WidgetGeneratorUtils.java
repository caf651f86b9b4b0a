/*
 * Translates parsed conversation intents and schema field metadata into dashboard widget beans. It
 * does this through static helpers that map enum values and column-type codes to the integer codes
 * the dashboard beans carry, build default dimension beans and group ids, and collect the table
 * names and used fields a widget depends on. It also attaches or AND-combines filters on measure
 * values. The class holds no mutable state, only two static constants, so calls may come in any
 * order. The exceptions are that the dimension-building helpers must run before
 * getDimensionGroupIdBean, which reads the group and calculation they set. The overloads at the
 * end accept the conversation model's types, convert them by enum name or by copying fields, and
 * delegate to the schema-typed versions.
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
import com.solberix.plugin.ai.base.model.bi.basic.TimeType;
import com.solberix.plugin.ai.base.model.bi.widget.base.AggregateType;
import com.solberix.plugin.ai.base.model.bi.widget.base.SummationType;
import com.solberix.plugin.ai.base.model.bi.widget.base.SwiftComputeType;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AbstractFilter;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.CalculateMetric;
import com.solberix.plugin.ai.base.model.intent.Calculation;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.base.CalcType;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.mapper.parser.query.utils.IntentionParserUtils;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.SchemaUtil;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.bean.AddCalculatedColumnOriginInfoBean;
import com.solberix.utils.RandomUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Only static members, so it is never instantiated and no call depends on an earlier one except
 * through the beans passed in.
 */
public class WidgetGeneratorUtils {

    /**
     * Matches a hyphen followed by a canonical 8-4-4-4-12 hexadecimal UUID, anchored to the end of
     * the input and case-insensitive, for example "-1b4e28ba-2fa1-11d2-883f-0016d3cca427" at the
     * tail of a name.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile("-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$", Pattern.CASE_INSENSITIVE);
    /**
     * Twelve colour strings in #rrggbb form, in a fixed order; the array is public, so callers
     * index into it directly.
     */
    public static final String[] CHART_COLOR = new String[]{"#7093ee", "#4b6082", "#65bfb8", "#2596a1", "#f9b44f", "#7a73c8",
            "#e898a8", "#e67e8d", "#c7cc3c", "#90ad71", "#6e91b5", "#72c9e5"};

    /**
     * Maps a column-type code to a dimension type code: 16, 32, 48 and 64 become 1 to 4, 80
     * becomes 7, 97 becomes 5 and 98 becomes 6. Codes 99 through 116 map to the code minus 90, so
     * 105 gives 15. Any other code throws, which makes buildDefaultWidgetDimensionBean fail for
     * that field before any group is chosen.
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
                // The message carries the rejected code, so the failing field type can be read
                // from the exception.
                throw new IllegalArgumentException("不支持的类型：" + commonConstantsColumnType);
        }
    }

    /**
     * Collapses the same column-type codes into four group types, 11, 3, 5 or 26; for example 48
     * and 110 give 5, and 98, 99 and 116 give 26. The set of accepted codes matches the
     * dimension-type mapping above, and unlisted codes throw in the same way.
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
     * Null and every constant without its own case yield 3, so a missing aggregate type is treated
     * like the default aggregation. MIN and MAX give 5 and 4, not in enum order.
     */
    public static int transferAggregateTypeToSummaryType(AggregateType aggregateType) {
        if (aggregateType == null) {
            return 3;
        }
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
     * A null unit throws NullPointerException from the switch itself. YEAR_MONTH_DAY maps to 5,
     * the same group type that column codes 48 and 110 get from
     * transferGroupTypeFromBICommonConstantsColumn.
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
            case HOUR:
                return 13;
            case MINUTE:
                return 14;
            case SECOND:
                return 15;
            case YEAR_QUARTER:
                return 16;
            case YEAR_MONTH:
                return 17;
            case YEAR_WEEK:
                return 18;
            case YEAR_MONTH_DAY:
                return 5;
            case YEAR_MONTH_DAY_HOUR:
                return 19;
            case YEAR_MONTH_DAY_HOUR_MINUTE:
                return 20;
            case YEAR_MONTH_DAY_HOUR_MINUTE_SECOND:
                return 21;
            default:
                throw new IllegalArgumentException("不支持的时间类型：" + timeUnitType);
        }
    }

    /**
     * Has two exclusive modes. With origin info, the field must be among its used field ids and
     * its stored swift compute type must equal the parsed one; dimensionBean is not read in that
     * branch. Without it, the dimension's field id and calculation code must both match, and the
     * calculation code is compared after mapping through
     * transferCalcTypeToCalculationRapidCalculateType.
     */
    public static boolean isWidgetDimensionBeanEqualsCalculation(Calculation proportionCalculation, WidgetDimensionBean dimensionBean, TableFieldInfo tableFieldInfo, Intention currentIntention, AddCalculatedColumnOriginInfoBean addCalculatedColumnOriginInfoBean) {
        if (addCalculatedColumnOriginInfoBean != null) {
            return addCalculatedColumnOriginInfoBean.getUsedFields().contains(tableFieldInfo.getId()) && addCalculatedColumnOriginInfoBean.getSwiftComputeType() == IntentionParserUtils.parseSwiftComputeType(proportionCalculation.getCalc_type(), currentIntention);
        } else {
            return StringUtils.equals(dimensionBean.getFieldId(), tableFieldInfo.getId()) && dimensionBean.getCalculation().getType() == transferCalcTypeToCalculationRapidCalculateType(proportionCalculation.getCalc_type(), currentIntention);
        }
    }

    /**
     * Parses the calc type against the current intention, then maps the result. A parse that
     * yields null becomes 0, the calculation type that buildDefaultWidgetDimensionBean assigns, so
     * an unmodified default dimension matches such a calculation.
     */
    public static int transferCalcTypeToCalculationRapidCalculateType(CalcType calcType, Intention currentIntention) {
        SwiftComputeType swiftComputeType = IntentionParserUtils.parseSwiftComputeType(calcType, currentIntention);
        return transferSwiftComputeToRapidCalculateType(swiftComputeType);
    }

    /**
     * Null yields 0 and every listed constant has its own code, for example GROUP_BY_PROPORTION
     * gives 35 and CIRCLE gives 2. Any constant without a case throws IllegalArgumentException
     * instead of falling back.
     */
    public static int transferSwiftComputeToRapidCalculateType(SwiftComputeType swiftComputeType) {
        if (swiftComputeType == null) {
            return 0;
        }
        switch (swiftComputeType) {
            case SUM:
                return 7;
            case MIN:
                return 16;
            case MAX:
                return 15;
            case AVG:
                return 14;
            case GROUP_BY_SUM:
                return 8;
            case GROUP_BY_MIN:
                return 20;
            case GROUP_BY_MAX:
                return 19;
            case GROUP_BY_AVG:
                return 18;
            case ASC_RANK:
                return 21;
            case DESC_RANK:
                return 22;
            case GROUP_BY_DESC_RANK:
                return 24;
            case GROUP_BY_ASC_RANK:
                return 23;
            case PROPORTION:
                return 12;
            case GROUP_BY_PROPORTION:
                return 35;
            case YOY_GROWTH_YEAR:
                return 37;
            case YOY_GROWTH_MONTH:
                return 39;
            case YOY_GROWTH_QUARTER:
                return 38;
            case YOY_GROWTH_WEEK:
                return 40;
            case YOY_GROWTH_WEEKDAY:
                return 41;
            case YOY_RATE_YEAR:
                return 30;
            case YOY_RATE_MONTH:
                return 32;
            case YOY_RATE_QUARTER:
                return 31;
            case YOY_RATE_WEEK:
                return 33;
            case YOY_RATE_WEEKDAY:
                return 34;
            case MOM_GROWTH:
                return 43;
            case SYNC_YEAR:
                return 25;
            case SYNC_MONTH:
                return 27;
            case SYNC_QUARTER:
                return 26;
            case SYNC_WEEK:
                return 28;
            case SYNC_WEEKDAY:
                return 29;
            case MOM_RATE:
                return 4;
            case CUMULATIVE:
                return 9;
            case CIRCLE:
                return 2;
            default:
                throw new IllegalArgumentException("不支持的快速计算类型：" + swiftComputeType);
        }
    }

    /**
     * The dimension type at 310 is computed first, so an unsupported column type throws before any
     * group or settings are built.
     */
    public static WidgetDimensionBean buildDefaultWidgetDimensionBean(String itemId, TableFieldInfo fieldInfo) {
        WidgetDimensionBean widgetDimensionBean = new WidgetDimensionBean();
        widgetDimensionBean.setId(itemId);
        widgetDimensionBean.setName(fieldInfo.getTransferName());
        widgetDimensionBean.setType(transferBIDesignConstantsDesignDimensionTypeFromBICommonConstantsColumn(fieldInfo.getType()));
        widgetDimensionBean.setFieldId(fieldInfo.getId());
        AbstractDimensionGroupBean groupBean;
        // Codes 98 and 99 get a number-interval group, so the group type 26 that
        // transferGroupTypeFromBICommonConstantsColumn returns for them is never stored on these
        // dimensions; code 116 still gets a type group with 26.
        if (fieldInfo.getType() == 98 || fieldInfo.getType() == 99) {
            groupBean = new NumberIntervalGroupBean();
        } else {
            TypeGroupBean typeGroupBean = new TypeGroupBean();
            typeGroupBean.setType(transferGroupTypeFromBICommonConstantsColumn(fieldInfo.getType()));
            groupBean = typeGroupBean;
        }
        widgetDimensionBean.setGroup(groupBean);

        DimensionSettingsBean dimensionSettingsBean = getDefaultDimensionSettingsBean();
        widgetDimensionBean.setSettings(dimensionSettingsBean);

        WidgetTargetNoParamCalculationType widgetTargetNoParamCalculationType = new WidgetTargetNoParamCalculationType();
        // Calculation type 0 is the value transferSwiftComputeToRapidCalculateType returns for
        // null, meaning no quick calculation is applied.
        widgetTargetNoParamCalculationType.setType(0);
        widgetDimensionBean.setCalculation(widgetTargetNoParamCalculationType);

        // This default may be replaced at 335 for count-type fields, so it has to be set first.
        widgetDimensionBean.setCounterDep("TOTAL_ROWS");
        widgetDimensionBean.setMetric(0);
        widgetDimensionBean.setUsed(true);

        // 判断是否是记录数字段
        if (fieldInfo.getType() == 64) {
            // Only column type 64 takes this path, and it must run after setFieldId and
            // setCounterDep because it overwrites both.
            buildCountMetricDimensionBean(widgetDimensionBean, fieldInfo);
        }

        return widgetDimensionBean;
    }

    /**
     * There are three outcomes. A field whose name equals the literal gets a synthetic field id
     * built from the table name parsed out of its own id, plus a counter dependency of either
     * TOTAL_ROWS or its original id. Otherwise a counterDep entry in extraInfo replaces the
     * default. If neither applies, the defaults from buildDefaultWidgetDimensionBean stay.
     */
    private static void buildCountMetricDimensionBean(WidgetDimensionBean defaultDimensionBean, TableFieldInfo fieldInfo) {
        if (StringUtils.equals(fieldInfo.getName(), "记录数")) {
            // 是记录数字段
            String tableName = ServiceFieldIdUtils.getFineTableNameFromFineFieldId(fieldInfo.getId());
            String id = ServiceFieldIdUtils.createFineFieldId(tableName, "count-field-id");
            defaultDimensionBean.setFieldId(id);
            // 系统生成的记录数使用“TOTAL_ROWS”，其余使用字段ID
            defaultDimensionBean.setCounterDep(MeasureUtils.isNewCountField(fieldInfo.getId()) ? "TOTAL_ROWS" : fieldInfo.getId());
        } else if (fieldInfo.getExtraInfo() != null && fieldInfo.getExtraInfo().containsKey("counterDep")) {
            // 设置 counterDep
            defaultDimensionBean.setCounterDep((String) fieldInfo.getExtraInfo().get("counterDep"));
        }
    }

    /**
     * The field id is the engine type joined to a fixed suffix, for example "X" gives
     * "X_target-name-field-id", and each call draws a fresh random id. Type 7 is the same
     * dimension type that column code 80 maps to. Settings, calculation, metric and used are not
     * set here, unlike buildDefaultWidgetDimensionBean.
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

    @NotNull
    private static DimensionSettingsBean getDefaultDimensionSettingsBean() {
        DimensionSettingsBean dimensionSettingsBean = new DimensionSettingsBean();
        dimensionSettingsBean.setAnnotate(new ArrayList<>());
        dimensionSettingsBean.setCordon(new ArrayList<>());
        dimensionSettingsBean.setTrendLine(new ArrayList<>());
        dimensionSettingsBean.setTrendLine(new ArrayList<>());
        // 默认是不展示的
        AxisTitleStyleBean axisTitleStyleBean = new AxisTitleStyleBean();
        // The category axis title starts hidden, as the comment above states, and stacking is off.
        axisTitleStyleBean.setDisplayed(false);
        CategoryAxisStyleBean categoryAxisStyleBean = new CategoryAxisStyleBean();
        categoryAxisStyleBean.setTitle(axisTitleStyleBean);
        dimensionSettingsBean.setCategoryAxis(categoryAxisStyleBean);
        dimensionSettingsBean.setStack(false);
        dimensionSettingsBean.setDateFormat(new HashMap<>());
        dimensionSettingsBean.setTableShape(new TableDimensionShapeBean());
        return dimensionSettingsBean;
    }

    /**
     * Joins the field id and group type with underscores and appends the calculation code only for
     * metrics. For example, "t.f", 11 and 7 give "t.f_11_7" when isMetric is true and "t.f_11"
     * when it is false. A null field id yields the text "null" as the prefix.
     */
    public static String buildGroupId(String fieldId, int groupType, int calculationType, boolean isMetric) {
        String groupId = fieldId + "_" + groupType;
        if (isMetric) {
            groupId += "_" + calculationType;
        }
        return groupId;
    }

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
     * 添加tableName
     */
    public static void setTableName(TableWidgetBean currentWidget, WidgetGenerationContext context, TableFieldInfo tableFieldInfo) {
        // 根据指标ID找到所在的表名
        context.getTableSchemaBeans().stream()
                .filter(t -> SchemaUtil.isCounter(tableFieldInfo.getType())
                        ? StringUtils.equals(ServiceFieldIdUtils.getFineTableNameFromFineFieldId(tableFieldInfo.getId()), t.getTableId())
                        : t.getFields().stream().anyMatch(f -> Objects.equals(f.getFieldData().getField().getId(), tableFieldInfo.getId())))
                .findFirst()
                .ifPresent(tableSchemaBean -> {
                    // The first pass takes only the first schema table that holds the field:
                    // counter-type fields match by the table name parsed from the field id, and
                    // other fields match by scanning each table's field ids. The public_fields
                    // table is never added.
                    if (!StringUtils.equals(tableSchemaBean.getTableId(), "public_fields")) {
                        currentWidget.getTableSource().getTableNames().add(tableSchemaBean.getTableId());
                    }
                });

        // The second pass uses only the first measure in the report pool's data pool whose value
        // id equals the field id; later measures with the same id are ignored.
        context.getCurrentReportPool().getDataPool().getMeasures().stream().filter(m -> m.getMeasureValue().getValue().getId().equals(tableFieldInfo.getId()))
                .findFirst()
                .ifPresent(m -> {

                    MeasureBean value = m.getMeasureValue().getValue();
                    if (value instanceof AbstractMeasureBean) {
                        AbstractMeasureBean measureBean = (AbstractMeasureBean) value;
                        // The return leaves only this lambda. A measure with any target id
                        // containing the marker therefore contributes none of its own or its
                        // nested tables, while a table added by the first pass stays.
                        if (measureBean.getTargetIds() != null && measureBean.getTargetIds().stream().anyMatch(targetId -> targetId.contains("P@@@"))) {
                            return;
                        }

                    }

                    // The measure's own table names are appended unless the widget already lists
                    // them or they are public_fields, so the order is widget tables first, then
                    // the measure's tables.
                    List<String> tableNames = currentWidget.getTableSource().getTableNames();
                    tableNames.addAll(m.getMeasureValue().getTableNames().stream()
                            .filter(t -> !tableNames.contains(t) && !StringUtils.equals(t, "public_fields"))
                            .collect(Collectors.toList()));


                    // 依赖的指标有表名
                    if (value instanceof AbstractMeasureBean) {
                        // Nested target measures are gathered into a set first, which removes
                        // repeats across branches of the nesting, and only names still missing
                        // from the widget are appended.
                        Set<String> innerTableNames = new HashSet<>();
                        // 存在嵌套指标，因此需要循环
                        ListUtils.emptyIfNull(((AbstractMeasureBean) value).getTargetIds())
                                .forEach(i -> {
                                    // Each direct target id starts its own recursive walk, and all
                                    // walks share the one set.
                                    getTableNamesRecursively(i, context, innerTableNames);
                                });
                        // 防止有重复数据，拿一份新的做对比操作
                        innerTableNames.stream().filter(n -> !tableNames.contains(n)).forEach(tableNames::add);
                    }
                });
    }

    /**
     * 递归查找
     */
    private static void getTableNamesRecursively(String fieldId, WidgetGenerationContext context, Set<String> tableNames) {
        // Unlike setTableName, this scans every measure in the pool, so all measures with a
        // matching id contribute. The marker check is not applied at nested levels, and recursion
        // goes one level deeper per target id.
        context.getCurrentReportPool().getDataPool().getMeasures().forEach(m -> {

            MeasureBean value = m.getMeasureValue().getValue();
            if (StringUtils.equals(value.getId(), fieldId)) {
                m.getMeasureValue().getTableNames().stream()
                        .filter(n -> !StringUtils.equals(n, "public_fields"))
                        .forEach(tableNames::add);

                // 依赖的指标有表名
                if (value instanceof AbstractMeasureBean) {
                    for (String targetId : ListUtils.emptyIfNull(((AbstractMeasureBean) value).getTargetIds())) {
                        getTableNamesRecursively(targetId, context, tableNames);
                    }
                }
            }
        });

    }

    /**
     * 设置图表的额外信息
     */
    public static void setWidgetExtraInfo(WidgetGenerationContext context, WidgetSaveExtraInfoBean saveExtraInfo, TableFieldInfo tableFieldInfo) {
        // The three branches are exclusive. Once the context contains DC fields, every field goes
        // to the business-model set whatever its own type; otherwise a field whose name has a
        // measure index goes to usedMeasures, and any remaining field goes to usedOriginalFields.
        if (context.containsDCFields()) {
            // 1. 记录使用到的业务模型字段
            if (saveExtraInfo.getUsedBIBusinessModelFields() == null) {
                // Only this set is created on demand; usedMeasures and usedOriginalFields are not
                // created here, so saveExtraInfo must already hold them.
                saveExtraInfo.setUsedBIBusinessModelFields(new HashSet<>());
            }
            saveExtraInfo.getUsedBIBusinessModelFields().add(tableFieldInfo.getId());

            // 2. 额外信息中的targetId也需要增加
            Map<String, Object> extraInfo = tableFieldInfo.getExtraInfo();
            if (extraInfo != null && extraInfo.containsKey("targetId")) {
                // The targetId entry must be a List, or the cast throws ClassCastException; its
                // ids are added alongside the field's own id, and the set drops duplicates.
                saveExtraInfo.getUsedBIBusinessModelFields().addAll(((List<String>) extraInfo.get("targetId")));
            }
        } else if (context.isMeasureField(tableFieldInfo.getName())) {
            // When no measure index is found for the name, nothing is recorded for this field at
            // all.
            context.getMeasureIndex(tableFieldInfo.getName()).ifPresent(measureIndexBean -> {
                MeasureSimpleBean measureSimpleBean = new MeasureSimpleBean();
                // The id stays null; only the measure id and measure type identify the used
                // measure.
                measureSimpleBean.setId(null);
                measureSimpleBean.setMeasureId(measureIndexBean.getMeasureId());
                measureSimpleBean.setMeasureType(measureIndexBean.getMeasureType());
                saveExtraInfo.getUsedMeasures().add(measureSimpleBean);
            });
        } else {
            // 原始表字段
            saveExtraInfo.getUsedOriginalFields().add(tableFieldInfo.getId());
        }
    }

    /**
     * 计算图表中指标的分组标记
     */
    public static String getWidgetMeasureGroupMark(int commonConstantsColumnType) {
        // Prefixes the mapped group type, so column code 32 gives "group_3" and 116 gives
        // "group_26"; unsupported codes throw from the mapping.
        int type = transferGroupTypeFromBICommonConstantsColumn(commonConstantsColumnType);
        return "group_" + type;
    }

    /**
     * 是不是坐标轴类型图表
     */
    public static boolean isAxisBasedChart(ChartType chartType) {
        // Exactly five chart types count as axis-based; every other value, including null, yields
        // false.
        return chartType == ChartType.SERIES_LINE || chartType == ChartType.SERIES_COLUMN
                || chartType == ChartType.SLICE_LINE || chartType == ChartType.SLICE_COLUMN
                || chartType == ChartType.POINT;
    }

    public static String removeUUIDSuffix(String input) {
        // Null and empty input come back unchanged, so callers can pass either without a check.
        if (input == null || input.isEmpty()) {
            return input;
        }
        Matcher matcher = UUID_PATTERN.matcher(input);
        if (matcher.find()) {
            // The cut starts at the hyphen, and trim removes any spaces before it, so "Sales
            // -<uuid>" becomes "Sales". A UUID that is not at the very end, or has no leading
            // hyphen, is left in place.
            return input.substring(0, matcher.start()).trim();
        } else {
            // No UUID found, return the original input
            return input;
        }
    }

    /**
     * 转换为指标的汇总方式
     */
    public static int transferSummationTypeToMetricType(SummationType summationType) {
        // NONE gives -1, AUTO gives 0, and SUM through HIDE give 1 to 8 in declaration order. A
        // null argument throws NullPointerException from the switch, not the
        // IllegalArgumentException at 562.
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
     * A null metric yields -1, while a metric whose aggregate type is null yields 3 through
     * transferAggregateTypeToSummaryType, so the two cases stay distinguishable.
     */
    public static int generateSummaryType(CalculateMetric calculateMetric) {
        if (calculateMetric == null) {
            return -1;
        } else {
            return WidgetGeneratorUtils.transferAggregateTypeToSummaryType(calculateMetric.getAggregateType());
        }
    }

    /**
     * The existing filter becomes the first child of a new AND filter that replaces it, so
     * repeated merges nest. A, then B, then C gives AND(AND(A,B),C).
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
     * The passed bean itself gets the target id and is stored without a copy, so the caller's
     * instance is changed and now belongs to the measure value. It must be an AbstractFilterBean,
     * or the cast throws ClassCastException.
     */
    public static void setFilterInMeasureValue(FilterBean behaviour, String targetId, FieldGroupMeasuresValue fieldGroupMeasuresValue) {
        ((AbstractFilterBean) behaviour).setTargetId(targetId);
        fieldGroupMeasuresValue.setFilter(behaviour);
    }


    /**
     * A null measure value does nothing. An empty one receives a clone of the behaviour's filter,
     * and one that already has a filter gets the clone AND-combined after it, so the behaviour's
     * own bean is never changed.
     */
    public static void setFilterInMeasuresValue(AbstractFilter behaviour, @Nullable FieldGroupMeasuresValue fieldGroupMeasuresValue, String targetId) {
        if (fieldGroupMeasuresValue != null && fieldGroupMeasuresValue.getFilter() == null) {
            setFilterInMeasureValue(behaviour.getFilterBean().clone(), targetId, fieldGroupMeasuresValue);

        } else if (fieldGroupMeasuresValue != null && fieldGroupMeasuresValue.getFilter() != null) {
            // 合并过滤器条件
            FilterBean existedFilter = fieldGroupMeasuresValue.getFilter();
            // The merge path clones the behaviour's filter bean before setting its target id, as
            // the first-filter path above does, and the clone becomes part of the combined filter.
            FilterBean newFilterBean = behaviour.getFilterBean().clone();
            ((AbstractFilterBean) newFilterBean).setTargetId(targetId);
            combineFiltersInMeasuresValue(existedFilter, newFilterBean, fieldGroupMeasuresValue);
        }
    }

    /**
     * Unlike setFilterInMeasuresValue, the behaviour bean is stored without cloning and gets the
     * target id set on it. An existing entry under the same key is replaced, not merged.
     */
    public static void generateMeasureValueInGroup(FilterBean behaviour, String targetId, Map<String, FieldGroupMeasuresValue> group, String groupKey) {
        FieldGroupMeasuresValue groupMeasuresValue = new FieldGroupMeasuresValue();
        groupMeasuresValue.setDepGroup(true);
        setFilterInMeasureValue(behaviour, targetId, groupMeasuresValue);
        group.put(groupKey, groupMeasuresValue);
    }

    /**
     * 判断是否是设计分析维度的字段
     */
    public static boolean isDCDimensionField(int fieldType) {
        // Four codes count as DC dimensions; in the group mapping, 108 and 109 give 11, 110 gives
        // 5 and 116 gives 26.
        return fieldType == 108 || fieldType == 110 || fieldType == 109 || fieldType == 116;
    }

    /**
     * 判断是否是设计分析指标的字段
     */
    public static boolean isDCMetricField(int fieldType) {
        // Codes 111 to 115 count as DC metrics; none of them overlaps the dimension codes above.
        return fieldType == 111 ||
                fieldType == 112 || fieldType == 113 || fieldType == 115 || fieldType == 114;
    }

    /**
     * The value starts with depGroup true and no filter, so the first setFilterInMeasuresValue
     * call on it takes the clone path, not the merge path.
     */
    public static FieldGroupMeasuresValue buildDefaultFieldGroupMeasuresValue() {
        FieldGroupMeasuresValue fieldGroupMeasuresValue = new FieldGroupMeasuresValue();
        fieldGroupMeasuresValue.setDepGroup(true);
        return fieldGroupMeasuresValue;
    }

    /*
     * The overloads below take the conversation model's types, which the assemblies under
     * conversation.widget.generate.assembly still pass. Every constant of those enums has a
     * same-named constant here, so they hand over by name.
     */
    public static int transferAggregateTypeToSummaryType(com.solberix.plugin.conversation.model.bi.widget.base.AggregateType aggregateType) {
        // Null passes through as null and so yields 3. A constant with no same-named counterpart
        // makes valueOf throw IllegalArgumentException.
        return transferAggregateTypeToSummaryType(aggregateType == null ? null : AggregateType.valueOf(aggregateType.name()));
    }

    public static int transferGroupTypeFromTimeUnitType(com.solberix.plugin.conversation.model.bi.basic.TimeType timeUnitType) {
        // A null argument throws NullPointerException at name() before delegation, matching the
        // null behaviour of the delegate.
        return transferGroupTypeFromTimeUnitType(TimeType.valueOf(timeUnitType.name()));
    }

    public static int transferSwiftComputeToRapidCalculateType(com.solberix.plugin.conversation.model.bi.widget.base.SwiftComputeType swiftComputeType) {
        // Null is passed on as null, so it yields 0 as in the delegate.
        return transferSwiftComputeToRapidCalculateType(swiftComputeType == null ? null : SwiftComputeType.valueOf(swiftComputeType.name()));
    }

    public static int transferSummationTypeToMetricType(com.solberix.plugin.conversation.model.bi.widget.base.SummationType summationType) {
        // A null argument throws NullPointerException at name(), which matches the delegate's
        // switch on null.
        return transferSummationTypeToMetricType(SummationType.valueOf(summationType.name()));
    }

    public static int generateSummaryType(com.solberix.plugin.conversation.model.bi.widget.behaviour.CalculateMetric calculateMetric) {
        // Keeps the same convention as the other overload: a null metric gives -1, otherwise the
        // aggregate type decides.
        return calculateMetric == null ? -1 : transferAggregateTypeToSummaryType(calculateMetric.getAggregateType());
    }

    /**
     * Follows the same three cases as the schema-typed version: a null value is ignored, an empty
     * one receives a clone, and an existing filter is AND-combined with a clone.
     */
    public static void setFilterInMeasuresValue(com.solberix.plugin.conversation.model.bi.widget.behaviour.AbstractFilter behaviour, @Nullable FieldGroupMeasuresValue fieldGroupMeasuresValue, String targetId) {
        if (fieldGroupMeasuresValue != null && fieldGroupMeasuresValue.getFilter() == null) {
            setFilterInMeasureValue(behaviour.getFilterBean().clone(), targetId, fieldGroupMeasuresValue);
        } else if (fieldGroupMeasuresValue != null && fieldGroupMeasuresValue.getFilter() != null) {
            FilterBean existedFilter = fieldGroupMeasuresValue.getFilter();
            FilterBean newFilterBean = behaviour.getFilterBean().clone();
            ((AbstractFilterBean) newFilterBean).setTargetId(targetId);
            combineFiltersInMeasuresValue(existedFilter, newFilterBean, fieldGroupMeasuresValue);
        }
    }

    public static WidgetDimensionBean buildDefaultWidgetDimensionBean(String itemId, com.solberix.plugin.conversation.bean.subject.TableFieldInfo fieldInfo) {
        // Converts the conversation field into the schema type first, so the count-field and
        // counterDep handling sees the same five values.
        return buildDefaultWidgetDimensionBean(itemId, toSchemaFieldInfo(fieldInfo));
    }

    public static void setTableName(TableWidgetBean currentWidget, WidgetGenerationContext context, com.solberix.plugin.conversation.bean.subject.TableFieldInfo tableFieldInfo) {
        setTableName(currentWidget, context, toSchemaFieldInfo(tableFieldInfo));
    }

    public static void setWidgetExtraInfo(WidgetGenerationContext context, WidgetSaveExtraInfoBean saveExtraInfo, com.solberix.plugin.conversation.bean.subject.TableFieldInfo tableFieldInfo) {
        setWidgetExtraInfo(context, saveExtraInfo, toSchemaFieldInfo(tableFieldInfo));
    }

    private static TableFieldInfo toSchemaFieldInfo(com.solberix.plugin.conversation.bean.subject.TableFieldInfo fieldInfo) {
        // Only id, name, type, transfer name and extraInfo are passed on. The extraInfo map is
        // handed to the constructor as the same reference the conversation bean returns.
        return new TableFieldInfo(fieldInfo.getId(), fieldInfo.getName(), fieldInfo.getType(), fieldInfo.getTransferName(), fieldInfo.getExtraInfo());
    }
}
