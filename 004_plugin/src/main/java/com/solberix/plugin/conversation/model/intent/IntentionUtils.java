/*
 * Converts loose content to intention models and back through the shared JSON mapper, and answers
 * questions about an Intention. The readers round-trip any object through a JSON string, so maps
 * and beans alike become typed models, and Jackson errors are rethrown unchecked. getFieldNames
 * walks every metric and dimension reference, recursing through the two private helpers, to gather
 * table field names. The remaining predicates classify an intention by its visual hint, filters,
 * time units, comparisons and day-average metrics.
 */
package com.solberix.plugin.conversation.model.intent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.solberix.plugin.conversation.model.ModelUtils;
import com.solberix.plugin.conversation.model.intent.base.TimeUnitType;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;

public class IntentionUtils {
    /**
     * Serializes first and then reads the JSON back as an Intention, so anything the mapper can
     * write works, for example a Map from a request body; a mismatch surfaces as a
     * RuntimeException wrapping the Jackson error.
     */
    public static Intention getIntention(Object content) {
        try {
            String s = ModelUtils.mapper.writeValueAsString(content);
            return ModelUtils.mapper.readValue(s, Intention.class);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

	public static <R extends IntentModel> R getIntentModel(Object content, Class<R> clazz) {
		try {
			String s = ModelUtils.mapper.writeValueAsString(content);
			return ModelUtils.mapper.readValue(s, clazz);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}

	public static String writeIntention(Intention intention) {
        try {
            return ModelUtils.mapper.writeValueAsString(intention);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean isDetailIntention(Intention intention) {
        // A missing vis hint gives false, and comparing from the constant side keeps a null vis
        // type false as well.
        return intention.getVis_hint() != null && "detail_table".equals(intention.getVis_hint().getVis_type());
    }

	/**
	 * 是否是口径结果
	 */
	public static boolean isFilterAndSingleTimeUnit(Intention intention) {
		// The non-empty check guards the size test against a null list. Exactly one unit is
		// required, and either a dimension filter or a date range is enough: [MONTH] with no
		// dimensions and one date range gives true, while [YEAR, MONTH] gives false.
		boolean existTimeUnit = CollectionUtils.isNotEmpty(intention.getTime_unit_list()) && intention.getTime_unit_list().size() == 1;
		boolean notExistDimensions = CollectionUtils.isEmpty(intention.getDimension_list());
		boolean existFilter = CollectionUtils.isNotEmpty(intention.getDimension_filter_list()) || CollectionUtils.isNotEmpty(intention.getDate_range_list());
		return  existTimeUnit && notExistDimensions && existFilter;
	}

  /**
   * Field names keep traversal order and duplicates. The five top-level lists are read without
   * null checks, so they must be non-null, though empty is fine; the optional condition filters
   * and comparison lists below are skipped when null.
   */
  public static List<String> getFieldNames(Intention intention) {
    List<String> fieldNames = new ArrayList<>();
    intention.getCalculation_list().forEach(c-> fieldNames.addAll(getMetricFieldName(c.getMetric())));
    intention.getDimension_list().forEach(d-> fieldNames.addAll(getDimensionFieldName(d)));
    intention.getDate_range_list().forEach(d-> fieldNames.addAll(getDimensionFieldName(d.getDimension())));
    intention.getDimension_filter_list().forEach(d-> fieldNames.addAll(getDimensionFieldName(d.getDimension())));
    intention.getCalculation_filter_list().forEach(c-> fieldNames.addAll(getMetricFieldName(c.getCalculation().getMetric())));
    // 指标同环比
    CalculationConditionFilter calculationConditionFilter = intention.getCalculation_condition_filter();
    if (calculationConditionFilter != null) {
      List<Calculation> compareCalculationList = calculationConditionFilter.getCompare_calculation_list();
      if (compareCalculationList != null) {
        compareCalculationList.forEach(c-> fieldNames.addAll(getMetricFieldName(c.getMetric())));
      }
    }
    // 日期同环比
    DateConditionFilter dateConditionFilter = intention.getDate_condition_filter();
    if (dateConditionFilter != null) {
      List<DimensionModel> compareDimensionList = dateConditionFilter.getCompare_dimension_list();
      if (compareDimensionList != null) {
        compareDimensionList.forEach(d-> fieldNames.addAll(getDimensionFieldName(d)));
      }
    }
    // 维度对比
    DimensionEnumVersus dimensionEnumVs = intention.getDimension_enum_vs();
    if (dimensionEnumVs != null) {
        List<DimensionFilter> dimensionFilterList = dimensionEnumVs.getDimension_filter_list();
        if (dimensionFilterList != null) {
            dimensionFilterList.forEach(d -> fieldNames.addAll(getDimensionFieldName(d.getDimension())));
        }
        List<DateRange> dateRangeList = dimensionEnumVs.getDate_range_list();
        if (dateRangeList != null) {
            dateRangeList.forEach(d -> fieldNames.addAll(getDimensionFieldName(d.getDimension())));
        }
    }
    return fieldNames;
  }

  private static List<String> getMetricFieldName(MetricBase metric) {
    List<String> fieldNames = new ArrayList<>();
    if (metric instanceof MetricModel) {
      MetricModel metricModel = (MetricModel) metric;
      fieldNames.add(metricModel.getTable_field());
      // Similar metrics are walked recursively, so their own similar and nested fields are added
      // too; similar_list must be non-null.
      metricModel.getSimilar_list().forEach(s-> fieldNames.addAll(getMetricFieldName(s)));
    }
    else if (metric instanceof Expression) {
      Expression expression = (Expression) metric;
      fieldNames.addAll(getMetricFieldName(expression.getLeft()));
      fieldNames.addAll(getMetricFieldName(expression.getRight()));
    }
    else if (metric instanceof Count) {
      Count count = (Count) metric;
      DimensionModel dimension = count.getDimension();
      fieldNames.addAll(getDimensionFieldName(dimension));
    }
    // Any other metric type, or null, which fails every instanceof test, yields an empty list.
    return fieldNames;
  }

  private static List<String> getDimensionFieldName(DimensionModel dimension){
    List<String> fieldNames = new ArrayList<>();
		if (dimension != null) {
			fieldNames.add(dimension.getTable_field());
			// Unlike metrics, similar dimensions are read only one level deep, and a null similar
			// list counts as empty.
			ListUtils.emptyIfNull(dimension.getSimilar_list())
				  .forEach(d->fieldNames.add(d.getTable_field()));
		}
	   return fieldNames;

  }
  	/**
  	 * True only when a dimension comparison exists and carries at least one date range.
  	 */
  	public static boolean isDateVs(Intention intention){
		return intention.getDimension_enum_vs() != null
			  && com.solberix.utils.CollectionUtils.isNotEmpty(intention.getDimension_enum_vs().getDate_range_list());
	}

	/**
	 * 是否是日均指标
	 * @param calculation 指标
	 * @param intention 意图
	 * @return 是否是日均指标
	 */
	public static boolean isAUM(Calculation calculation,Intention intention){
		String aggFunc = calculation.getMetric().getAgg_func();
		List<TimeUnit> timeUnitList = intention.getTime_unit_list();
		// The time unit list must be non-null, and an empty list gives false. Only the last unit
		// counts: with [MONTH, DAY] and AVG the result is true, while with [DAY, MONTH] it is
		// false.
		if(!timeUnitList.isEmpty()) {
			TimeUnit timeUnit = timeUnitList.get(timeUnitList.size() - 1);
			return timeUnit.getTime_unit() == TimeUnitType.DAY && StringUtils.equals(aggFunc, "AVG");
		}
		return false;
	}

	/**
	 * 是否包含日均指标
	 * @param intention 意图
	 * @return 是否包含日均指标
	 */
	public static boolean isAUM(Intention intention){
		// Stops at the first day-average calculation; an empty calculation list yields false.
		return intention.getCalculation_list().stream().anyMatch(c->isAUM(c,intention));
	}
}
