/*
 * Chooses the chart type used to display a parsed query intention. The schema-aware overloads
 * first check the metrics of both the calculations and the calculation filters against field
 * metadata, and any non-additive field forces a detail table. Otherwise an explicit chart type
 * name is tried, then the intention status, the visualization hint, the special-intent rules and
 * finally rules based on counting metrics, dimensions and time units.
 * recommendChartTypeForSpecificIntent returns null when none of its rules apply, which hands the
 * decision to recommendChartTypeForRegularIntent. The class keeps no state, so each call depends
 * only on its arguments.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.plugin.ai.base.model.intent.Calculation;
import com.solberix.plugin.ai.base.model.intent.DateRange;
import com.solberix.plugin.ai.base.model.intent.DimensionFilter;
import com.solberix.plugin.ai.base.model.intent.DimensionModel;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.IntentionUtils;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.ai.base.model.intent.MetricModel;
import com.solberix.plugin.ai.base.model.intent.TimeUnit;
import com.solberix.plugin.ai.base.model.intent.VisHint;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.utils.DateRangeUtil;
import com.solberix.plugin.conversation.bean.common.AdditiveType;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.mapper.parser.query.utils.IntentionClassifierHelper;
import com.solberix.plugin.conversation.service.ChartTypeService;
import com.solberix.plugin.conversation.type.ChartType;
import com.fr.log.FineLoggerFactory;
import com.fr.third.apache.logging.log4j.util.Strings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

@AutoBind
public class FineChartTypeService implements ChartTypeService {
	@Override
	public ChartType getChartType(@Nullable SubjectSchemaBean subjectSchemaBean, @Nullable String chartTypeStr,
								  IntentionStatus status, Intention intention) {
		// A non-additive metric overrides any requested chart type, because the check runs before
		// chartTypeStr is looked at.
		if (containsNonAdditiveCalculation(subjectSchemaBean, intention)) {
			return ChartType.DETAIL_TABLE;
		}
		return getChartType(chartTypeStr, status, intention);
	}

	@Override
	public ChartType getChartType(@Nullable SubjectModelSchemaBean modelSchemaBean, @Nullable String chartTypeStr,
								  IntentionStatus status, Intention intention) {
		if (containsNonAdditiveCalculation(modelSchemaBean, intention)) {
			return ChartType.DETAIL_TABLE;
		}
		return getChartType(chartTypeStr, status, intention);
	}

	@Override
	public ChartType getChartType(@Nullable SubjectSchemaBean subjectSchemaBean, IntentionStatus status, Intention intention) {
		if (containsNonAdditiveCalculation(subjectSchemaBean, intention)) {
			return ChartType.DETAIL_TABLE;
		}
		return getChartType(status, intention);
	}

	/**
	 * The string must match an enum constant name exactly. An unknown name makes valueOf throw,
	 * and the error is logged before falling back to inferring the type from the status and
	 * intention, so the caller always gets a chart type.
	 */
	@Override
	public ChartType getChartType(@Nullable String chartTypeStr, IntentionStatus status, Intention intention) {
		ChartType chartType;
		if (chartTypeStr != null) {
			try {
				chartType = ChartType.valueOf(chartTypeStr);
			} catch (Exception e) {
				FineLoggerFactory.getLogger().error("不支持的图表类型：" + chartTypeStr);
				chartType = getChartType(status, intention);
			}
		} else {
			chartType = getChartType(status, intention);
		}
		return chartType;
	}

	@Override
	public ChartType getChartType(IntentionStatus status, Intention intention) {
		// Attribution analysis wins over everything else, even a null intention.
		if (status == IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS) {
			return ChartType.SERIES_LINE;
		}
		if (intention == null) {
			return ChartType.GROUP_TABLE;
		}
		VisHint visHint = intention.getVis_hint();

		// Only the listed hint strings are honoured. An unknown or empty vis_type falls through to
		// the rule-based recommendation rather than failing.
		if (visHint != null && !Strings.isEmpty(visHint.getVis_type())) {
			String visType = visHint.getVis_type();
			switch (visType) {
				case "barchart":
					return ChartType.SLICE_COLUMN;
				case "linechart":
					return ChartType.SERIES_LINE;
				case "piechart":
					return ChartType.PIE;
				case "kpicard":
					return ChartType.KPI;
				case "group_table":
					return ChartType.GROUP_TABLE;
				case "scatterplot":
					return ChartType.POINT;
				case "detail_table":
					return ChartType.DETAIL_TABLE;
				default:
					break;
			}

		}
		// 处理具体意图类型优先判定
		ChartType specificIntent = recommendChartTypeForSpecificIntent(intention);
		if (specificIntent != null) return specificIntent;

		// 处理普通意图返回柱状图、折线图等简单类型
		return recommendChartTypeForRegularIntent(intention);
	}

	// 推荐常规意图图表类型
	public static ChartType recommendChartTypeForRegularIntent(Intention intention) {
		// The HashSet removes repeated dimensions, so the same dimension listed twice counts once.
		int metricSize = intention.getCalculation_list().size();
		Set<DimensionModel> dimensionModels = new HashSet<>(intention.getDimension_list());
		int dimensionSize = dimensionModels.size();
		int size = intention.getTime_unit_list().size();
		// For an AUM intention one time unit is not counted. For example, AUM with a single time
		// unit gives timeUnitSize 0, so that query is treated as having no time axis.
		int timeUnitSize = IntentionUtils.isAUM(intention) ? size - 1 : size;

		// Only when there is no other grouping does each filter that requires a dimension to be
		// selected and is not an equality filter count as an extra dimension.
		if (dimensionSize == 0 && timeUnitSize == 0) {
			List<DimensionFilter> dimensionFilterList = intention.getDimension_filter_list();
			for (DimensionFilter dimensionFilter : dimensionFilterList) {
				if (IntentionUtils.needSelectDimensionFromDimensionFilter(intention, dimensionFilter)
						&& !IntentionUtils.isEqualsDimensionFilter(dimensionFilter)) {
					dimensionSize++;
				}
			}
		}

		if (metricSize == 0) {
			// 无指标时返回分组表
			return ChartType.GROUP_TABLE;
		}

		// 如果维度数量超过1，或者时间单位和维度同时存在（两者不能同时存在），则推荐为分组表
		if (dimensionSize + timeUnitSize > 1) {
			return ChartType.GROUP_TABLE;
		}

		// 存在时间单位时：日期范围按该时间单位可容纳则按柱状图规则判定，否则推荐折线图
		if (timeUnitSize > 0) {
			List<DateRange> dateRangeList = intention.getDate_range_list();

			if (!dateRangeList.isEmpty()) {
				DateRange intentModel = dateRangeList.get(0);
				long days = DateRangeUtil.calculateDateRangeDays(intentModel);
				List<TimeUnit> timeUnitList = intention.getTime_unit_list();
				TimeUnit timeUnit = timeUnitList.get(timeUnitList.size() - 1);

				if (DateRangeUtil.isDateUnitWithinRange(timeUnit, days)) {
					return getColumnType(metricSize, dimensionSize);
				}
			}
			return (metricSize > 3) ? ChartType.SLICE_LINE : ChartType.SERIES_LINE;
		}

		// 根据度量和维度数量推荐常规图表类型： 柱状图、切片柱状图、卡片、表格
		ChartType columnType = getColumnType(metricSize, dimensionSize);
		if (columnType != null) return columnType;

		return ChartType.GROUP_TABLE;
	}

	// 处理具体意图类型特殊情况
	@Nullable
	public static ChartType recommendChartTypeForSpecificIntent(Intention intention) {

		// 包含总计的计算，存在时间单位、维度或多值维度过滤时返回分组表
		if(intention.getCalculation_list().stream().anyMatch(Calculation::getTotal_flag)) {
			if (!intention.getTime_unit_list().isEmpty() || !intention.getDimension_list().isEmpty()
					|| intention.getDimension_filter_list().stream().anyMatch(f->  f.getValues().size() > 1 )) {
				return ChartType.GROUP_TABLE;
			}
		}

		// Limit 判定为卡片
		if (IntentionClassifierHelper.isLimit(intention) || IntentionClassifierHelper.isFilterAndProportion(intention)) {
			return ChartType.KPI;
		}

		if (IntentionClassifierHelper.isProportion(intention)) {
			return ChartType.PIE;
		}

		// 单维度多指标默认为多系列折线图，单个具体时间点、存在limit或维度AUM时不展示为折线图
		if (IntentionClassifierHelper.isSingleDimensionTimeUnitMultiMetrics(intention)
				&& !IntentionClassifierHelper.isSingleDatePoint(intention,
				intention.getTime_unit_list())
				&& !IntentionClassifierHelper.existLimit(intention) && !isDimensionAndAUM(intention)) {
			return ChartType.SERIES_LINE;
		}


		// 存在排名类型应返回 表格
		if (IntentionClassifierHelper.existRank(intention)) {
			return ChartType.GROUP_TABLE;
		}

		// Null means no special rule matched, and the caller then falls back to the regular
		// count-based rules.
		return null;
	}

	/**
	 * Thresholds traced: 6 metrics with 1 dimension gives a grouped table, 4 with 1 gives a sliced
	 * column, 2 with 1 gives a series column, 2 with 0 gives a KPI card, and 0 with 0 reaches the
	 * final grouped table.
	 */
	private static ChartType getColumnType(int metricSize, int dimensionSize) {
		if (metricSize > 5 && dimensionSize > 0) {
			return ChartType.GROUP_TABLE;
		} else if (metricSize > 3 && dimensionSize > 0) {
			return ChartType.SLICE_COLUMN;
		} else if (metricSize <= 3 && dimensionSize > 0) {
			return ChartType.SERIES_COLUMN;
		} else if (dimensionSize == 0 && metricSize >= 1) {
			return ChartType.KPI;
		}
		return ChartType.GROUP_TABLE;
	}

	// 判断是否为 AUM 意图且仅有一个时间单位
	public static boolean isDimensionAndAUM(Intention intention) {
		return IntentionUtils.isAUM(intention) &&
				intention.getTime_unit_list().size() == 1;
	}

	/**
	 * Without a schema nothing can be checked, so the answer is false and normal chart selection
	 * continues.
	 */
	private boolean containsNonAdditiveCalculation(SubjectSchemaBean subjectSchemaBean, Intention intention) {
		if (subjectSchemaBean == null) {
			return false;
		}
		// A new list is built so that adding the filter calculations does not change the
		// intention's own calculation list.
		List<Calculation> calculationList = new ArrayList<>(intention.getCalculation_list());
		intention.getCalculation_filter_list().forEach(c -> calculationList.add(c.getCalculation()));
		return calculationList.stream().anyMatch(calculation -> {
			MetricBase metricBase = calculation.getMetric();
			// Only metrics of type MetricModel are looked up by table and field name. Other metric
			// types, and fields that are not found, count as additive.
			if (metricBase instanceof MetricModel) {
				MetricModel metricModel = (MetricModel) metricBase;
				return subjectSchemaBean.findFieldDataBeanByTableNameAndFieldName(
						metricModel.getDefault_table(), metricModel.getTable_field())
						.map(f -> f.getFieldSymbols().getAdditiveType() == AdditiveType.NonAdditive)
						.orElse(false);
			}
			return false;
		});
	}


	private boolean containsNonAdditiveCalculation(SubjectModelSchemaBean modelSchemaBean, Intention intention) {
		if (modelSchemaBean == null) {
			return false;
		}
		List<Calculation> calculationList = new ArrayList<>(intention.getCalculation_list());
		intention.getCalculation_filter_list().forEach(c -> calculationList.add(c.getCalculation()));
		return calculationList.stream().anyMatch(calculation -> {
			MetricBase metricBase = calculation.getMetric();
			if (metricBase instanceof MetricModel) {
				MetricModel metricModel = (MetricModel) metricBase;
				// This lookup can yield several fields, and a single non-additive match among them
				// is enough to return true.
				return modelSchemaBean.findFieldByTableNameAndFieldName(
								metricModel.getDefault_table(),
								metricModel.getTable_field())
						.stream().anyMatch(f -> f.getFieldSymbols().getAdditiveType() == AdditiveType.NonAdditive);
			}
			return false;
		});
	}
}
