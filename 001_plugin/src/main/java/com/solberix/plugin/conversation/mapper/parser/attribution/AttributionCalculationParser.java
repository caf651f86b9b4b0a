/*
 * Turns a Calculation intent into the select items that an attribution query needs, each returned
 * as a GlobalBehaviour. parse accepts only a plain metric; handleMetric checks the field type and
 * calc_type, then branches on how many entries date_list holds. With no date it emits one SUM
 * item; with one date it emits current, year-on-year and month-on-month items; with two dates it
 * emits one item per date plus their difference, each built on a calculated column. The nested
 * ExpressionParser writes those formulas as text with ${fieldId} references and records every
 * field id it touches in a list the caller passes in, which becomes the column's field ids.
 */
package com.solberix.plugin.conversation.mapper.parser.attribution;

import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.exception.AIAttributionExpressionNotSupportException;
import com.solberix.plugin.conversation.exception.AIAttributionNotSupportException;
import com.solberix.plugin.conversation.mapper.FieldParseInfo;
import com.solberix.plugin.conversation.mapper.Parser;
import com.solberix.plugin.conversation.mapper.ParserContext;
import com.solberix.plugin.conversation.mapper.parser.query.utils.FormulaUtils;
import com.solberix.plugin.conversation.model.bi.Behaviour;
import com.solberix.plugin.conversation.model.bi.widget.CountMetric;
import com.solberix.plugin.conversation.model.bi.widget.Metric;
import com.solberix.plugin.conversation.model.bi.widget.base.AggregateType;
import com.solberix.plugin.conversation.model.bi.widget.base.SwiftComputeType;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AddCalculatedColumn;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.CalculateMetric;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SetAlias;
import com.solberix.plugin.conversation.model.intent.Calculation;
import com.solberix.plugin.conversation.model.intent.Count;
import com.solberix.plugin.conversation.model.intent.DatePoint;
import com.solberix.plugin.conversation.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.Expression;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.conversation.model.intent.MetricModel;
import com.solberix.plugin.conversation.model.intent.TimeUnit;
import com.solberix.plugin.conversation.model.intent.base.CalcType;
import com.solberix.plugin.conversation.model.intent.base.OperatorType;
import com.solberix.plugin.conversation.model.intent.base.TimeUnitType;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registered through the Parser annotation under the key "Calculation". The class keeps no state
 * and every helper is static, so the result depends only on the Calculation and the ParserContext
 * passed in.
 */
@Parser("Calculation")
public class AttributionCalculationParser implements AttributionIntentModelParser<Calculation> {

    /**
     * 将一个Calculation转换为归因分析所需的查询项，表达式类型的指标不支持归因
     */
    @Override
    public List<GlobalBehaviour> parse(Calculation calculation, ParserContext context) {
        // A new list is built on each call and returned to the caller. Only a MetricModel metric
        // fills it; a null metric, or a MetricBase that is neither a MetricModel nor an
        // Expression, passes both instanceof checks and yields an empty list.
        List<GlobalBehaviour> behaviours = new ArrayList<>();
        MetricBase metricBase = calculation.getMetric();
        if (metricBase instanceof MetricModel) {
            handleMetric(calculation, context, (MetricModel) metricBase, behaviours);
        } else if (metricBase instanceof Expression) {
            // An Expression metric is rejected before anything is built, so callers get the
            // dedicated exception rather than a partial list.
            throw new AIAttributionExpressionNotSupportException();
        }
        return behaviours;
    }

    private static void handleExpression(Calculation calculation, ParserContext context, Expression expression, List<Behaviour> behaviours) {
    }

    /**
     * Checks first, so nothing is added to behaviours when the field type or calc_type is
     * rejected. It then sends the metric to one of three builders chosen by the size of the
     * intention's date_list; each builder appends its own items to the shared list.
     */
    private static void handleMetric(Calculation calculation, ParserContext context, MetricModel metricBase, List<GlobalBehaviour> behaviours) {
        String field = metricBase.getTable_field();
        SelectItem selectItem = new SelectItem();//查询项
        Metric originMetric = new Metric();
        // The field info, looked up by the metric's default table and field, supplies both the
        // type code that is checked and the transfer name used as the metric's name.
        TableFieldInfo fieldInfo = context.getFieldInfo(metricBase.getDefault_table(), field);
        int type = fieldInfo.getType();
        // Any calc_type, even one parseSwiftCompute could map, is rejected here. Because of this,
        // the calc_type check inside handleMetricWithoutDate is never reached with a non-null
        // value on this path.
        if (notBasicColumnType(type) || calculation.getCalc_type() != null) {//不支持派生指标
            throw new AIAttributionNotSupportException();
        }
        String transferName = fieldInfo.getTransferName();
        // The transfer name is also the text that the one-date branch builds its aliases from.
        originMetric.setName(transferName);//未归因前该查询项/度量及其计算方式
        originMetric.setTableName(metricBase.getDefault_table());
        // This select item and its metric are used only by the one-date branch; the no-date and
        // two-date branches build their own items and ignore them.
        selectItem.setItem(originMetric);
        // A null date list is an error, while an empty list is valid and means the query has no
        // date.
        if (context.intention().getDate_list() == null) {
            throw new IllegalArgumentException("date list is null");
        }
        int datePointsSize;
        // Size 0 goes to the else branch, 1 to handleMetricWithDate and 2 to
        // handleFluctuationMetric. Any larger size throws, so a list of three date points fails
        // with "unexpected date list size 3".
        if (!Objects.requireNonNull(context.intention().getDate_list()).isEmpty() && (datePointsSize = Objects.requireNonNull(context.intention().getDate_list()).size()) > 0) {
            switch (datePointsSize) {
                case 1:
                    handleMetricWithDate(context, metricBase, behaviours, originMetric, selectItem);
                    break;
                case 2:
                    handleFluctuationMetric(calculation, context, metricBase, behaviours);
                    break;
                default:
                    throw new RuntimeException("unexpected date list size " + datePointsSize);
            }
        } else {
            handleMetricWithoutDate(calculation, context, metricBase, behaviours);
        }
    }

    /**
     * Only the type codes 32, 16 and 48 pass. Every other value, including 0, makes handleMetric
     * throw AIAttributionNotSupportException.
     */
    private static boolean notBasicColumnType(int type) {
        switch (type) {
            case 32:
            case 16:
            case 48:
                return false;
            default:
                return true;
        }
    }

    /**
     * date_list只有一个日期时，生成当期值、同比值、同比增长率、环比值、环比增长率五个查询项
     */
    private static void handleMetricWithDate(ParserContext context, MetricModel metricBase, List<GlobalBehaviour> behaviours, Metric originMetric, SelectItem selectItem) {
        // parseAggregateType turns a null or unrecognized agg_func into SUM, so such metrics pass
        // this check; "AVG", "MAX" and the other named functions are rejected.
        String aggFunc = metricBase.getAgg_func();
        AggregateType aggregateType = parseAggregateType(aggFunc);
        if (aggregateType != AggregateType.SUM) {//暂时不支持其他聚合类型的归因分析
            throw new AIAttributionNotSupportException();
        }
        List<DatePoint> dateList = context.intention().getDate_list();
        // The assert runs only when assertions are enabled; handleMetric already ensures the list
        // holds exactly one point when it calls this method.
        assert dateList != null && dateList.size() == 1;
        DatePoint datePoint = dateList.get(0);
        // The time unit of the single date point decides which rate compute the year-on-year rate
        // item uses.
        TimeUnitType timeUnitType = datePoint.getTimeUnitType();
        //先执行SUM
        Metric yoyValueMetric = originMetric.clone();
        Metric yoyRateMetric = originMetric.clone();
        Metric momValueMetric = originMetric.clone();
        Metric momRateMetric = originMetric.clone();
        CalculateMetric calculateMetric = new CalculateMetric();
        calculateMetric.setAggregateType(aggregateType);
        String aggregateName = getAggregateName(metricBase.getAgg_func());
        // Value aliases are the localized label, then the metric name, then the aggregate label,
        // then "-" and a random UUID. For a label L, name Sales and aggregate label S this gives
        // "LSalesS-" followed by the UUID.
        String alias = concatUUID(getAlias(getLocalText("Fine-Plugin-ChatBI_Calculate_Current"), originMetric, aggregateName));
        SetAlias calculateMetricAlias = new SetAlias();
        calculateMetricAlias.setAlias(alias);
        //同比值
        CalculateMetric calculateYoyValueMetric = new CalculateMetric();
        calculateYoyValueMetric.setAggregateType(aggregateType);
        // The year-on-year value always uses SYNC_YEAR, whatever the date point's time unit.
        SwiftComputeType yoyValue = SwiftComputeType.SYNC_YEAR;
        calculateYoyValueMetric.setSwiftCompute(yoyValue);
        SetAlias calculateYoyValueMetricAlias = new SetAlias();
        calculateYoyValueMetricAlias.setAlias(concatUUID(getAlias(getLocalText("Fine-Plugin-ChatBI_Calculate_Yoy_Value"), originMetric, aggregateName)));
        //同比增长率
        CalculateMetric calculateYoyRateMetric = new CalculateMetric();
        calculateYoyRateMetric.setAggregateType(aggregateType);
        // Mirrors the YOY_RATE case in parseSwiftCompute: a YEAR date point maps to MOM_RATE, and
        // every other unit maps to YOY_RATE_YEAR.
        SwiftComputeType yoyRate = timeUnitType == TimeUnitType.YEAR ? SwiftComputeType.MOM_RATE : SwiftComputeType.YOY_RATE_YEAR;
        calculateYoyRateMetric.setSwiftCompute(yoyRate);
        SetAlias calculateYoyRateMetricAlias = new SetAlias();
        // Rate aliases put the localized label after the name and aggregate label, while value
        // aliases put it first; both still end with a UUID so they stay distinct.
        calculateYoyRateMetricAlias.setAlias(concatUUID(originMetric.getName() + aggregateName + getLocalText("Fine-Plugin-ChatBI_Calculate_Yoy_Rate")));
        //环比值
        CalculateMetric calculateMomValueMetric = new CalculateMetric();
        // The month-on-month value uses CIRCLE, the same compute parseSwiftCompute gives
        // MOM_VALUE.
        calculateMomValueMetric.setSwiftCompute(SwiftComputeType.CIRCLE);
        calculateMomValueMetric.setAggregateType(aggregateType);
        SetAlias calculateMomValueMetricAlias = new SetAlias();
        calculateMomValueMetricAlias.setAlias(concatUUID(getAlias(getLocalText("Fine-Plugin-ChatBI_Calculate_Mom_Value"), originMetric, aggregateName)));
        //环比增长率
        CalculateMetric calculateMomRateMetric = new CalculateMetric();
        calculateMomRateMetric.setAggregateType(aggregateType);
        calculateMomRateMetric.setSwiftCompute(SwiftComputeType.MOM_RATE);
        SetAlias calculateMomRateMetricAlias = new SetAlias();
        calculateMomRateMetricAlias.setAlias(concatUUID(originMetric.getName() + aggregateName + getLocalText("Fine-Plugin-ChatBI_Calculate_Mom_Rate")));
        //设计查询项目
        SelectItem selectItem1 = new SelectItem();
        selectItem1.setItem(yoyValueMetric);
        SelectItem selectItem2 = new SelectItem();
        selectItem2.setItem(yoyRateMetric);
        SelectItem selectItem3 = new SelectItem();
        selectItem3.setItem(momValueMetric);
        SelectItem selectItem4 = new SelectItem();
        selectItem4.setItem(momRateMetric);
        //assemble behaviours
        selectItem.addAnalysisBehaviour(calculateMetric);
        selectItem.addAnalysisBehaviour(calculateMetricAlias);

        selectItem1.addAnalysisBehaviour(calculateYoyValueMetric);
        selectItem1.addAnalysisBehaviour(calculateYoyValueMetricAlias);

        selectItem2.addAnalysisBehaviour(calculateYoyRateMetric);
        selectItem2.addAnalysisBehaviour(calculateYoyRateMetricAlias);

        selectItem3.addAnalysisBehaviour(calculateMomValueMetric);
        selectItem3.addAnalysisBehaviour(calculateMomValueMetricAlias);

        selectItem4.addAnalysisBehaviour(calculateMomRateMetric);
        selectItem4.addAnalysisBehaviour(calculateMomRateMetricAlias);


        // The output order is fixed: current value, year-on-year value, year-on-year rate,
        // month-on-month value, month-on-month rate.
        behaviours.add(selectItem);
        behaviours.add(selectItem1);
        behaviours.add(selectItem2);
        behaviours.add(selectItem3);
        behaviours.add(selectItem4);
    }

    /**
     * A new random UUID is drawn on each call, so two calls with the same name give different
     * strings, and parsing the same intent twice produces different aliases.
     */
    private static String concatUUID(String name) {
        return name + "-" + UUID.randomUUID();
    }

    @NotNull
    private static String getAlias(String calculateAlias, Metric originMetric, String aggregateType) {
        // Plain concatenation with no separator: label "L", name "Sales" and aggregate "S" give
        // "LSalesS".
        return calculateAlias + originMetric.getName() + aggregateType;
    }

    private static String getAggregateName(String aggFunction) {
        // A null function is treated as SUM. Only "SUM" and "AVG" have labels; any other value
        // throws. The one-date branch calls this only after its SUM check, so on that path only
        // "SUM" or null reaches it.
        switch (aggFunction == null ? "SUM" : aggFunction) {
            case "SUM":
                return getLocalText("Fine-Plugin-ChatBI_Aggregate_Sum");
            case "AVG":
                return getLocalText("Fine-Plugin-ChatBI_Aggregate_Avg");
            default:
                throw new RuntimeException("attribution not support aggFunction: " + aggFunction);
        }
    }

    private static String getLocalText(String key) {
        // Looks up the localized text for the key through the international provider from
        // ProviderFactory.
        return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(key);
    }

    /**
     * date_list存在两个值时，使用第一个日期维度，分别计算两个日期的指标值及两者的波动值
     */
    private static void handleFluctuationMetric(Calculation calculation, ParserContext context, MetricModel metricBase, List<GlobalBehaviour> behaviours) {
        // The same SUM-only rule as the one-date branch; a null or unrecognized agg_func passes.
        if (parseAggregateType(metricBase.getAgg_func()) != AggregateType.SUM) {
            throw new AIAttributionNotSupportException();
        }
        List<DatePoint> dateList = context.intention().getDate_list();
        // handleMetric calls this only when date_list has exactly two entries, so both indexes
        // exist.
        DatePoint firstDatePoint = dateList.get(0);
        DatePoint secondDatePoint = dateList.get(1);
        DimensionModel dateDimensionModel = null;
        // The date dimension comes from the first date range if there is one, otherwise from the
        // first time unit. If neither gives one, the method throws and adds nothing.
        if (!context.intention().getDate_range_list().isEmpty()) {
            dateDimensionModel = context.intention().getDate_range_list().get(0).getDimension();
        } else if (!context.intention().getTime_unit_list().isEmpty()) {
            dateDimensionModel = context.intention().getTime_unit_list().get(0).getDimension();
        }
        if (dateDimensionModel == null) {
            throw new RuntimeException("dateDimension not exist");
        }
        // On the handleMetric path this is the same MetricModel that was passed in as metricBase,
        // so the instanceof check holds.
        MetricBase originMetricModel = calculation.getMetric();
        if (originMetricModel instanceof MetricModel) {
            MetricModel metricModel = (MetricModel) originMetricModel;
            // The field's aggregate flag is passed on to parseMetric: when set, the field is
            // referenced directly; otherwise it is wrapped in SUM_AGG.
            FieldParseInfo fieldParseInfo = context.getFieldParseInfo(metricModel.getDefault_table(), metricModel.getTable_field());
            String transferName = fieldParseInfo.getTableFieldInfo().getTransferName();
            /**
             * 第一步构建第一个时间段和第二个时间段的预处理列，需要定义两个字段使用该字段的公式
             */
            List<String> usedFirstFields = new ArrayList<>();
            // For metric field m, date field d, and a date point with year y and month n, this
            // gives NVL(DEF_ADD(SUM_AGG(${m}), [], [YEAR(${d}) = y, MONTH(${d}) = n]), 0); the NVL
            // wrapper turns an empty period into 0.
            String firstDateExpression = ExpressionParser.buildNotNullFormula(ExpressionParser.parseDatePointFilter(metricModel, firstDatePoint, dateDimensionModel, usedFirstFields, context, fieldParseInfo.getFieldSymbols().isAggregate()));
            List<String> usedSecondFields = new ArrayList<>();
            String secondDateExpression = ExpressionParser.buildNotNullFormula(ExpressionParser.parseDatePointFilter(metricModel, secondDatePoint, dateDimensionModel, usedSecondFields, context, fieldParseInfo.getFieldSymbols().isAggregate()));

            // 计算每个时间段的指标
            AddCalculatedColumn addFirstCalculatedColumn = new AddCalculatedColumn();
            // The column name is the date point's toString, the character 的, the transfer name,
            // then "-" and a UUID. The UUID keeps the two columns apart even if both date points
            // print the same.
            String firstCalculatedColumnName = concatUUID(String.format("%s的%s", firstDatePoint.toString(), transferName));
            addFirstCalculatedColumn.setName(firstCalculatedColumnName);
            addFirstCalculatedColumn.setFormula(firstDateExpression);
            addFirstCalculatedColumn.setFieldIds(usedFirstFields);

            AddCalculatedColumn addSecondCalculatedColumn = new AddCalculatedColumn();
            String secondCalculatedColumnName = concatUUID(String.format("%s的%s", secondDatePoint.toString(), transferName));
            addSecondCalculatedColumn.setName(secondCalculatedColumnName);
            addSecondCalculatedColumn.setFormula(secondDateExpression);
            addSecondCalculatedColumn.setFieldIds(usedSecondFields);

            String fluctuationExpression;
            // The minuend is the first point when compares returns a positive value, otherwise the
            // second; a tie gives second minus first. The formula repeats both full NVL
            // expressions rather than referring to the two new columns.
            if (firstDatePoint.compares(secondDatePoint) > 0) {
                fluctuationExpression = String.format("%s - %s", firstDateExpression, secondDateExpression);
            } else {
                fluctuationExpression = String.format("%s - %s", secondDateExpression, firstDateExpression);
            }
            AddCalculatedColumn fluctuationCalculatedColumn = new AddCalculatedColumn();
            String fluctuationName = concatUUID("波动值");
            fluctuationCalculatedColumn.setName(fluctuationName);
            fluctuationCalculatedColumn.setFormula(fluctuationExpression);
            // The fluctuation column reads the fields of both dates. distinct removes ids the two
            // lists share and keeps first-seen order, first list first.
            List<String> fieldIds = Stream.concat(usedFirstFields.stream(), usedSecondFields.stream()).distinct().collect(Collectors.toList());
            fluctuationCalculatedColumn.setFieldIds(fieldIds);

            SelectItem selectItem1 = new SelectItem();
            SelectItem selectItem2 = new SelectItem();
            SelectItem selectItem3 = new SelectItem();
            // Each metric is named after the calculated column added to its own select item in
            // preprocessing, so the item reads that new column.
            Metric firstMetric = new Metric();
            firstMetric.setName(addFirstCalculatedColumn.getName());
            firstMetric.setTableName(metricBase.getDefault_table());
            Metric secondMetric = new Metric();
            secondMetric.setTableName(metricBase.getDefault_table());
            secondMetric.setName(addSecondCalculatedColumn.getName());
            Metric fluctuationMetric = new Metric();
            fluctuationMetric.setName(fluctuationName);
            fluctuationMetric.setTableName(metricBase.getDefault_table());

            selectItem1.setItem(firstMetric);
            selectItem2.setItem(secondMetric);
            selectItem3.setItem(fluctuationMetric);


            // All three items use SUM with no swift compute. Their aliases reuse the column names,
            // which already carry a UUID, so no new UUID is drawn here.
            CalculateMetric calculateYoyValueMetric = new CalculateMetric();
            calculateYoyValueMetric.setSwiftCompute(null);
            // TODO：需要考虑用户选定的聚合方式
            calculateYoyValueMetric.setAggregateType(AggregateType.SUM);
            SetAlias calculateYoyValueMetricAlias = new SetAlias();
            calculateYoyValueMetricAlias.setAlias(firstMetric.getName());

            CalculateMetric calculateYoyRateMetric = new CalculateMetric();
            calculateYoyRateMetric.setSwiftCompute(null);
            // TODO：需要考虑用户选定的聚合方式
            calculateYoyRateMetric.setAggregateType(AggregateType.SUM);
            SetAlias calculateYoyRateMetricAlias = new SetAlias();
            calculateYoyRateMetricAlias.setAlias(secondMetric.getName());


            CalculateMetric calculateMomValueMetric = new CalculateMetric();
            calculateMomValueMetric.setSwiftCompute(null);
            // TODO：需要考虑用户选定的聚合方式
            calculateMomValueMetric.setAggregateType(AggregateType.SUM);
            SetAlias calculateMomValueMetricAlias = new SetAlias();
            calculateMomValueMetricAlias.setAlias(fluctuationMetric.getName());

            // Preprocessing adds each item's calculated column and analysis then aggregates it;
            // every item carries only its own column.
            selectItem1.addPreprocessingBehaviour(addFirstCalculatedColumn);
            selectItem2.addPreprocessingBehaviour(addSecondCalculatedColumn);
            selectItem3.addPreprocessingBehaviour(fluctuationCalculatedColumn);

            selectItem1.addAnalysisBehaviour(calculateYoyValueMetric);
            selectItem1.addAnalysisBehaviour(calculateYoyValueMetricAlias);

            selectItem2.addAnalysisBehaviour(calculateYoyRateMetric);
            selectItem2.addAnalysisBehaviour(calculateYoyRateMetricAlias);


            selectItem3.addAnalysisBehaviour(calculateMomValueMetric);
            selectItem3.addAnalysisBehaviour(calculateMomValueMetricAlias);

            // Appended in the order first date, second date, difference.
            List<GlobalBehaviour> fluctuationBehaviours = Arrays.asList(selectItem1, selectItem2, selectItem3);
            behaviours.addAll(fluctuationBehaviours);
        }
    }

    /**
     * Builds a single SUM item for a metric with no date filter. The field info is looked up again
     * by table and field, and its transfer name becomes the metric's name.
     */
    private static void handleMetricWithoutDate(Calculation calculation, ParserContext context, MetricModel metricBase, List<GlobalBehaviour> behaviours) {
        String field = metricBase.getTable_field();
        SelectItem selectItem = new SelectItem();//查询项
        Metric metric = new Metric();
        String transferName = context.getFieldInfo(metricBase.getDefault_table(), field).getTransferName();
        metric.setName(transferName);
        metric.setTableName(metricBase.getDefault_table());
        selectItem.setItem(metric);
        CalculateMetric calculateMetric = new CalculateMetric();
        CalcType calcType = calculation.getCalc_type();
        // handleMetric has already rejected any non-null calc_type, so on that path the else
        // branch always runs.
        if (calcType != null) {
            throw new RuntimeException("attribution not support SwiftCompute Metric");
        } else {
            String aggFunc = metricBase.getAgg_func();
            AggregateType aggregateType = parseAggregateType(aggFunc);
            if (aggregateType != AggregateType.SUM) {//暂时不支持其他聚合类型的归因分析
                throw new AIAttributionNotSupportException();
            }
            calculateMetric.setAggregateType(aggregateType);
        }
        selectItem.addAnalysisBehaviour(calculateMetric);
        SetAlias setAlias = new SetAlias();
        // The alias is the calculation's display_mention plus "-" and a UUID.
        setAlias.setAlias(concatUUID(calculation.getDisplay_mention()));
        selectItem.addAnalysisBehaviour(setAlias);
        behaviours.add(selectItem);
    }

    /**
     * Builds a count item: a CountMetric on the count's default table, with an optional dimension
     * set from the transfer name of that dimension's field. A calc_type, if present, becomes a
     * swift compute through parseSwiftCompute. The alias is the display_mention with no UUID. The
     * item is stored in the list by reference, so the CalculateMetric added after the list add
     * still belongs to the stored item, behind the SetAlias.
     */
    @NotNull
    private static Metric handleCount(Calculation calculation, ParserContext context, Count count, List<GlobalBehaviour> behaviours) {
        SelectItem selectItem = new SelectItem();//查询项
        CountMetric countMetric = new CountMetric();

        countMetric.setTableName(count.getDefault_table());

        DimensionModel dimensionModel = count.getDimension();
        if (dimensionModel != null) {
            countMetric.setDimension(context.getFieldInfo(dimensionModel.getDefault_table(), dimensionModel.getTable_field()).getTransferName());
        }

        selectItem.setItem(countMetric);
        CalculateMetric calculateMetric = new CalculateMetric();
        CalcType calcType = calculation.getCalc_type();
        if (calcType != null) {
            SwiftComputeType swiftComputeType = parseSwiftCompute(calcType, context, calculation);
            calculateMetric.setSwiftCompute(swiftComputeType);
        }
        String aggFunc = count.getAgg_func();
        AggregateType aggregateType = parseAggregateType(aggFunc);
        calculateMetric.setAggregateType(aggregateType);
        SetAlias setAlias = new SetAlias();
        setAlias.setAlias(calculation.getDisplay_mention());
        selectItem.addAnalysisBehaviour(setAlias);
        behaviours.add(selectItem);
        selectItem.addAnalysisBehaviour(calculateMetric);
        return countMetric;
    }

    /**
     * Adds one select item whose preprocessing creates a calculated column from the formula and
     * field ids given, and whose metric reads that column under the same display name. The
     * aggregate comes from the calculation's own agg_func, and a calc_type, if present, is mapped
     * by parseSwiftCompute. The SetAlias is added before the CalculateMetric, and the returned
     * metric is the one stored in the item.
     */
    @NotNull
    private static Metric handleCalculatedColumn(Calculation calculation, ParserContext context, String displayName, List<GlobalBehaviour> behaviours, String exp, List<String> usedIdList, String tableName) {
        AddCalculatedColumn addCalculatedColumn = new AddCalculatedColumn();
        addCalculatedColumn.setName(displayName);
        addCalculatedColumn.setFormula(exp);
        addCalculatedColumn.setFieldIds(usedIdList);
        SelectItem selectItem = new SelectItem();//查询项
        Metric metric = new Metric();
        metric.setName(displayName);
        metric.setTableName(tableName);
        selectItem.setItem(metric);
        CalculateMetric calculateMetric = new CalculateMetric();
        CalcType calcType = calculation.getCalc_type();
        if (calcType != null) {
            SwiftComputeType swiftComputeType = parseSwiftCompute(calcType, context, calculation);
            calculateMetric.setSwiftCompute(swiftComputeType);
        }
        String aggFunc = calculation.getMetric().getAgg_func();
        AggregateType aggregateType = parseAggregateType(aggFunc);
        calculateMetric.setAggregateType(aggregateType);
        SetAlias setAlias = new SetAlias();
        setAlias.setAlias(calculation.getDisplay_mention());
        selectItem.addAnalysisBehaviour(setAlias);
        selectItem.addAnalysisBehaviour(calculateMetric);
        selectItem.addPreprocessingBehaviour(addCalculatedColumn);
        behaviours.add(selectItem);
        return metric;
    }

    /**
     * The last time unit is taken as the daily unit. When there are two or more units, the one
     * before it is the grain that days are counted within, for example MONTH in a QUARTER, MONTH,
     * DAY list; with exactly one unit the grain is null. An empty list fails on get(-1) with an
     * IndexOutOfBoundsException.
     */
    private static Metric handleAUM(Calculation calculation, ParserContext context, MetricModel metricModel, List<GlobalBehaviour> behaviours) {
        String defaultTable = metricModel.getDefault_table();

        List<TimeUnit> timeUnitList = context.intention().getTime_unit_list();
        TimeUnit countTimeUnit = null;
        if (timeUnitList.size() >= 2) {
            //最后一个日期粒度为按日，倒数第二个可能是按周/月等，或不存在
            //考虑多重日期粒度的情况：按季-按月-按日
            countTimeUnit = timeUnitList.get(timeUnitList.size() - 2);
        }
        TimeUnit dailyTimeUnit = timeUnitList.get(timeUnitList.size() - 1);
        DimensionModel dimensionModel = dailyTimeUnit.getDimension();
        // Only the table field and default table are taken from the daily unit's dimension; the
        // other constructor arguments are fixed values.
        DimensionModel dateDimensionModel = new DimensionModel(dimensionModel.getTable_field(), dimensionModel.getTable_field(), dimensionModel.getDefault_table(), false, Collections.emptyList(), Collections.emptyMap(), Integer.MAX_VALUE);

        List<String> usedFieldIds = new ArrayList<>();
        List<DimensionModel> dimensionList = context.intention().getDimension_list();
        String AUMExpression = ExpressionParser.parseAUM(metricModel, countTimeUnit, dateDimensionModel, usedFieldIds, context, dimensionList);

        //日期维度与指标来自不同表时使用公共字段
        boolean sameTable = defaultTable.equals(dateDimensionModel.getDefault_table());
        String tableName = sameTable ? defaultTable : "public_fields";

        // The column's display name is the daily unit's mention followed directly by the metric's
        // mention, with no separator or UUID.
        String displayName = dailyTimeUnit.getDisplay_mention() + metricModel.getDisplay_mention();

        return handleCalculatedColumn(calculation, context, displayName, behaviours, AUMExpression, usedFieldIds, tableName);
    }

    /**
     * True only when the last time unit is DAY and the metric's agg_func is exactly "AVG"; an
     * empty time unit list gives false.
     */
    private static boolean isAUM(Calculation calculation, ParserContext context) {
        String aggFunc = calculation.getMetric().getAgg_func();
        List<TimeUnit> timeUnitList = context.intention().getTime_unit_list();
        if (!timeUnitList.isEmpty()) {
            TimeUnit timeUnit = timeUnitList.get(timeUnitList.size() - 1);
            return timeUnit.getTime_unit() == TimeUnitType.DAY && StringUtils.equals(aggFunc, "AVG");
        }
        return false;
    }

    /**
     * Follows the left side of nested expressions down to the first MetricModel and returns its
     * default table; for ((a + b) - c) that is a's table. Any other MetricBase type throws.
     */
    private static String getMetricBaseName(MetricBase metricBase) {
        if (metricBase instanceof Expression) {
            return getMetricBaseName(((Expression) metricBase).getLeft());
        }
        if (metricBase instanceof MetricModel) {
            return ((MetricModel) metricBase).getDefault_table();
        }
        throw new RuntimeException("unexpected metric base type:" + metricBase.getClass().getName());
    }

    private static boolean isPublicField(Expression expression) {
        MetricBase left = expression.getLeft();
        MetricBase right = expression.getRight();
        return isPublicField(left, right);
    }

    /**
     * Two direct MetricModel operands give true when their default tables differ. Otherwise a left
     * Expression is checked first, and only if it gives false is a right Expression checked. For
     * example, a MetricModel on the left and an Expression on the right skip the first two
     * branches and recurse into the right side.
     */
    private static boolean isPublicField(MetricBase left, MetricBase right) {
        if (left instanceof MetricModel && right instanceof MetricModel) {
            MetricModel leftModel = (MetricModel) left;
            MetricModel rightModel = (MetricModel) right;
            return !leftModel.getDefault_table().equals(rightModel.getDefault_table());
        } else if (left instanceof Expression && isPublicField((Expression) left)) {
            return true;
        } else if (right instanceof Expression) {
            return isPublicField((Expression) right);
        }
        return false;
    }

    /**
     * The time unit is taken from the last entry of the intention's time unit list, and is null
     * when that list is empty. Only a YEAR unit changes the result, turning YOY_RATE into MOM_RATE
     * and YOY_GROWTH into MOM_GROWTH; a CalcType not listed throws.
     */
    private static SwiftComputeType parseSwiftCompute(CalcType calcType, ParserContext context, Calculation calculation) {
        List<TimeUnit> timeUnitList = context.intention().getTime_unit_list();
        TimeUnitType timeUnitType = null;
        if (!timeUnitList.isEmpty()) {
            timeUnitType = timeUnitList.get(timeUnitList.size() - 1).getTime_unit();
        }
        switch (calcType) {
            case PROPORTION:
                return SwiftComputeType.PROPORTION;
            case GROUP_BY_PROPORTION:
                return SwiftComputeType.GROUP_BY_PROPORTION;
            case YOY_RATE:
                if (timeUnitType == TimeUnitType.YEAR) {
                    return SwiftComputeType.MOM_RATE;
                }
                return SwiftComputeType.YOY_RATE_YEAR;
            case YOY_VALUE:
                return SwiftComputeType.SYNC_YEAR;
            case YOY_GROWTH:
                if (timeUnitType == TimeUnitType.YEAR) {
                    return SwiftComputeType.MOM_GROWTH;
                }
                return SwiftComputeType.YOY_GROWTH_YEAR;
            case MOM_RATE:
                return SwiftComputeType.MOM_RATE;
            case MOM_GROWTH:
                return SwiftComputeType.MOM_GROWTH;
            case MOM_VALUE:
                return SwiftComputeType.CIRCLE;
            case ACCUMULATE:
                return SwiftComputeType.CUMULATIVE;
            case RANK:
                return SwiftComputeType.DESC_RANK;
            case RANK_ASC:
                return SwiftComputeType.ASC_RANK;
            default:
                throw new RuntimeException("Not support calType :" + calcType);
        }
    }

    /**
     * Null and any unlisted string both give SUM, so a misspelled function is treated as a sum
     * rather than an error. "MEDIAN" maps to the MEDIUM constant.
     */
    private static AggregateType parseAggregateType(String aggregateFunction) {

        if (aggregateFunction == null) {
            return AggregateType.SUM;
        }
        switch (aggregateFunction) {
            case "SUM":
                return AggregateType.SUM;
            case "AVG":
                return AggregateType.AVG;
            case "STDDEV":
                return AggregateType.STDDEV;
            case "MEDIAN":
                return AggregateType.MEDIUM;
            case "VARIANCE": {
                return AggregateType.VARIANCE;
            }
            case "MAX": {
                return AggregateType.MAX;
            }
            case "MIN": {
                return AggregateType.MIN;
            }
            default:
                return AggregateType.SUM;
        }
    }

    /**
     * Static builders that write formula text. Each field reference is written as ${fieldId}, and
     * its id is appended to the caller's usedFieldIds with no de-duplication, so a field
     * referenced twice is listed twice.
     */
    private static class ExpressionParser {

        /**
         * Both sides are parsed with isAggregate set to false, whatever value was passed in, so
         * every leaf is wrapped in SUM_AGG. With a null operator only the left text is returned,
         * but the right side has already been parsed and its ids recorded. Because the operator
         * strings carry their own spaces, a subtraction comes out as "(SUM_AGG(${a})  -
         * SUM_AGG(${b}))".
         */
        public static String parseExpression(Expression expression, ParserContext context, List<String> usedFieldIds, boolean isAggregate) {
            MetricBase left = expression.getLeft();
            String leftExpression = parseMetricBase(left, context, usedFieldIds, false);
            String rightExpression = parseMetricBase(expression.getRight(), context, usedFieldIds, false);
            if (expression.getOperator_type() != null) {
                return String.format(
                        "(%s %s %s)",
                        leftExpression,
                        parseOperatorType(expression.getOperator_type()),
                        rightExpression
                );
            }
            return leftExpression;
        }

        /**
         * 生成按指定日期点过滤的指标公式
         */
        public static String parseDatePointFilter(MetricModel metricModel, DatePoint datePoint, DimensionModel dateDimension, List<String> usedFieldIds, ParserContext context, boolean isAggregate) {
            // Wraps the metric in DEF_ADD with an empty group list and the date conditions as the
            // filter list; a null date point leaves the filter brackets empty.
            return String.format("DEF_ADD(%s, [], [%s])", parseMetric(metricModel, context, usedFieldIds, isAggregate), parseDateDimension(datePoint, dateDimension, usedFieldIds, context));
        }

        @NotNull
        public static String buildNotNullFormula(String firstDateFilterExpression) {
            // NVL with 0 turns a null result for the filtered period into zero.
            return String.format("NVL(%s, 0)", firstDateFilterExpression);
        }

        /**
         * 整体流程：先拿出一天的全部值，然后除以上一个日期粒度内的天数
         */
        public static String parseAUM(MetricModel metricModel, @Nullable TimeUnit countTimeUnit, DimensionModel dateDimension, List<String> usedFieldIds, ParserContext context, List<DimensionModel> dimensionList) {
            // The metric's total within each grain is divided by the count of distinct dates
            // within that same grain, which gives a daily average.
            String metricSUM = parseMetricSUM(metricModel, countTimeUnit, dateDimension, context, usedFieldIds, dimensionList);
            String countDistinctDays = parseCountDistinctDays(countTimeUnit, dateDimension, context, usedFieldIds);
            return String.format("%s / %s", metricSUM, countDistinctDays);
        }

        public static String parseBasicOperation(String tableName, String firstMetricName, String op, String secondMetricName){
            // For table t, names a and b and op "+", this gives "${t_a} + ${t_b}".
            return String.format("${%s_%s} %s ${%s_%s}", tableName, firstMetricName, op, tableName, secondMetricName);
        }

        /**
         * Without a grain, the distinct dates are counted over the whole data set; with one, they
         * are grouped by the grain's date parts, for example [YEAR(${d}), MONTH(${d})] for MONTH.
         */
        private static String parseCountDistinctDays(@Nullable TimeUnit countTimeUnit, DimensionModel dateDimension, ParserContext context, List<String> usedFieldIds) {
            if (countTimeUnit == null) {
                //没有粒度
                return String.format("DEF(COUNTD_AGG(%s), [])", parseDimension(dateDimension, context, usedFieldIds));
            }
            return String.format("DEF(COUNTD_AGG(%s), [%s])", parseDimension(dateDimension, context, usedFieldIds), parseDateDimension(countTimeUnit, dateDimension, usedFieldIds, context));
        }

        /**
         * The group list is chosen from four cases: none; the grain only; the grain then every
         * query dimension; or the dimensions only. The metric is referenced directly when the
         * field is an aggregate and wrapped in SUM_AGG otherwise.
         */
        private static String parseMetricSUM(MetricModel metricModel, @Nullable TimeUnit countTimeUnit, DimensionModel dateDimension, ParserContext context, List<String> usedFieldIds, List<DimensionModel> dimensionList) {
            FieldParseInfo fieldParseInfo = context.getFieldParseInfo(metricModel.getDefault_table(), metricModel.getTable_field());
            boolean isAggregate = fieldParseInfo.getFieldSymbols().isAggregate();
            if (countTimeUnit == null && dimensionList.isEmpty()) {
                //没有粒度没有维度
                return String.format("DEF(%s, [])", parseMetric(metricModel, context, usedFieldIds, isAggregate));
            } else if (countTimeUnit != null && dimensionList.isEmpty()) {
                //有粒度无维度
                return String.format("DEF(%s, [%s])", parseMetric(metricModel, context, usedFieldIds, isAggregate), parseDateDimension(countTimeUnit, dateDimension, usedFieldIds, context));
            } else if (countTimeUnit != null) {
                //有粒度有维度
                return String.format("DEF(%s, [%s, %s])", parseMetric(metricModel, context, usedFieldIds, isAggregate), parseDateDimension(countTimeUnit, dateDimension, usedFieldIds, context), parseDimension(usedFieldIds, context, dimensionList));
            }
            //无粒度有维度
            return String.format("DEF(%s, [%s])", parseMetric(metricModel, context, usedFieldIds, isAggregate), parseDimension(usedFieldIds, context, dimensionList));
        }

        /**
         * Joins the dimension references with ", "; an empty list gives an empty string. Each
         * dimension's field id is recorded as it is parsed.
         */
        private static String parseDimension(List<String> usedFieldIds, ParserContext context, List<DimensionModel> dimensionList) {
            StringBuilder dimensionIds = new StringBuilder();
            for (int i = 0; i < dimensionList.size(); i++) {
                if (i != dimensionList.size() - 1) {
                    dimensionIds.append(parseDimension(dimensionList.get(i), context, usedFieldIds)).append(", ");
                } else {
                    dimensionIds.append(parseDimension(dimensionList.get(i), context, usedFieldIds));
                }
            }
            return dimensionIds.toString();
        }

        /**
         * 根据提供的日期点和日期维度生成日期维度过滤条件。
         *
         * @param datePoint     提供的日期点。
         * @param dateDimension 用于日期过滤的维度。
         * @param usedFieldIds  记录已使用字段ID的列表。
         * @return 日期维度过滤条件的字符串表示。
         */
        private static String parseDateDimension(DatePoint datePoint, DimensionModel dateDimension, List<String> usedFieldIds, ParserContext context) {
            // A null date point gives an empty condition, and no field id is recorded.
            if (datePoint == null) {
                return "";
            }

            // The dimension id is recorded before the date point is checked, so it stays in
            // usedFieldIds even when the method then throws.
            String dimensionId = parseDimension(dateDimension, context, usedFieldIds); // 获取维度ID

            // 按照不同的时间粒度处理日期
            if (datePoint.getYear() == -1) {
                throw new RuntimeException("unexpected date point : " + datePoint);
            }

            // The tests run in order: month and day, month only, quarter, week, year alone. A day
            // with no month, and no quarter or week, fails every branch and throws. A year y with
            // quarter 2 gives "YEAR(${d}) = y, QUARTER(${d}) = 2".
            if (datePoint.getMonth() != -1 && datePoint.getDay() != -1) {
                // 按年、月、日处理
                return String.format("YEAR(%s) = %s, MONTH(%s) = %s, DAY(%s) = %s",
                        dimensionId, datePoint.getYear(),
                        dimensionId, datePoint.getMonth(),
                        dimensionId, datePoint.getDay());
            } else if (datePoint.getMonth() != -1 && datePoint.getDay() == -1) {
                // 按年、月处理
                return String.format("YEAR(%s) = %s, MONTH(%s) = %s",
                        dimensionId, datePoint.getYear(),
                        dimensionId, datePoint.getMonth());
            } else if (datePoint.getQuarter() != -1) {
                // 按年、季度处理
                return String.format("YEAR(%s) = %s, QUARTER(%s) = %s",
                        dimensionId, datePoint.getYear(),
                        dimensionId, datePoint.getQuarter());
            } else if (datePoint.getWeek() != -1) {
                // 按年、周处理
                return String.format("YEAR(%s) = %s, WEEK(%s) = %s",
                        dimensionId, datePoint.getYear(),
                        dimensionId, datePoint.getWeek());
            } else if (datePoint.getYear() != -1 && datePoint.getWeek() == -1
                    && datePoint.getQuarter() == -1 && datePoint.getMonth() == -1 && datePoint.getDay() == -1) {
                // 只有年
                return String.format("YEAR(%s) = %s", dimensionId, datePoint.getYear());
            } else {
                throw new RuntimeException("unexpected date point : " + datePoint);
            }
        }

        /**
         * 根据提供的日期粒度生成日期分组维度。
         *
         * @param countTimeUnit 提供的日期粒度。
         * @param dateDimension 日期所在的维度。
         * @param usedFieldIds  已使用的字段ID列表。
         * @return 生成的日期分组维度。
         * @throws RuntimeException 如果遇到意外的日期粒度。
         */
        private static String parseDateDimension(TimeUnit countTimeUnit, DimensionModel dateDimension, List<String> usedFieldIds, ParserContext context) {
            // A null grain gives an empty group, and no field id is recorded.
            if (countTimeUnit == null) {
                // 无时间单位的情况
                return "";
            }

            // Each grain is paired with YEAR so that, for example, month 3 of different years
            // stays in separate groups. DAY and any other unit throw, after the dimension id has
            // already been recorded.
            String dimensionId = parseDimension(dateDimension, context, usedFieldIds); // 获取维度ID

            switch (countTimeUnit.getTime_unit()) {
                case YEAR:
                    // 只有年的情况
                    return String.format("YEAR(%s)", dimensionId);
                case WEEK:
                    // 按周的情况
                    return String.format("YEAR(%s), WEEK(%s)", dimensionId, dimensionId);
                case MONTH:
                    // 按月的情况
                    return String.format("YEAR(%s), MONTH(%s)", dimensionId, dimensionId);
                case QUARTER:
                    // 按季度的情况
                    return String.format("YEAR(%s), QUARTER(%s)", dimensionId, dimensionId);
                default:
                    throw new RuntimeException("unexpected count time unit :" + countTimeUnit);
            }
        }

        /**
         * 根据给定的运算符类型生成相应的运算符字符串。
         *
         * @param operator 运算符类型。
         * @return 生成的运算符字符串。
         * @throws RuntimeException 如果遇到不支持的运算符类型。
         */
        private static String parseOperatorType(OperatorType operator) {
            // The operator strings carry their own surrounding spaces, which parseExpression
            // places between spaces of its own.
            switch (operator) {
                case ADD:
                    return " + ";
                case SUB:
                    return " - ";
                case DIV:
                    return " / ";
                case MUL:
                    return " * ";
                default:
                    throw new RuntimeException("Not support operator: " + operator);
            }
        }

        /**
         * 根据给定的MetricBase实例生成相应的公式表达式。
         *
         * @param metricBase   指标基础实例。
         * @param context 用于检索字段ID的解析上下文。
         * @return 生成的公式表达式。
         * @throws RuntimeException 如果遇到不支持的MetricBase类型。
         */
        private static String parseMetricBase(MetricBase metricBase, ParserContext context, List<String> usedFieldIds, boolean isAggregate) {
            // Dispatches on the runtime type; any other type, including a null one, ends in an
            // exception.
            if (metricBase instanceof MetricModel) {
                return parseMetric((MetricModel) metricBase, context, usedFieldIds, isAggregate);
            } else if (metricBase instanceof Expression) {
                return parseExpression((Expression) metricBase, context, usedFieldIds, isAggregate);
            }
            throw new RuntimeException("Not support metric base :" + metricBase.getClass().getName());
        }

        /**
         * 根据给定的指标模型生成相应的公式表达式。
         *
         * @param metricModel 指标模型。
         * @param context     解析上下文。
         * @return 生成的公式表达式。
         */
        private static String parseMetric(MetricModel metricModel, ParserContext context, List<String> usedFieldIds, boolean isAggregate) {
            String field = metricModel.getTable_field();

            // The field id comes from FormulaUtils for the metric's default table and field, and
            // it is recorded on every call, including repeated ones.
            String fieldId = FormulaUtils.getFieldId(metricModel.getDefault_table(), field, context);
            usedFieldIds.add(fieldId);
            // Aggregate fields are referenced as they are; other fields are summed with SUM_AGG,
            // which gives the metric its SUM aggregation inside the formula.
            if (isAggregate) {
                return String.format("${%s}", fieldId);
            }
            return String.format("SUM_AGG(${%s})", fieldId);
        }

        /**
         * Dimensions are always referenced plainly as ${fieldId}, never wrapped in an aggregate,
         * and their ids are recorded just as metric ids are.
         */
        private static String parseDimension(DimensionModel dimensionModel, ParserContext context, List<String> usedFieldIds) {
            String field = dimensionModel.getTable_field();
            String fieldId = FormulaUtils.getFieldId(dimensionModel.getDefault_table(), field, context);
            usedFieldIds.add(fieldId);
            return String.format("${%s}", fieldId);
        }
    }
}
