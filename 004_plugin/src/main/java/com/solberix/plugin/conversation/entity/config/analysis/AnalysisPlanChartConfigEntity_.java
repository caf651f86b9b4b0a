/*
 * Static JPA metamodel for AnalysisPlanChartConfigEntity, populated by the persistence provider.
 * It exposes typed handles for every mapped field, including the Boolean flags and the Integer
 * index, so criteria queries can filter by configId or sort by position without string names.
 */
package com.solberix.plugin.conversation.entity.config.analysis;

import com.fr.stable.db.entity.BaseEntity_;
import com.fr.third.javax.persistence.metamodel.SingularAttribute;
import com.fr.third.javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(AnalysisPlanChartConfigEntity.class)
public abstract class AnalysisPlanChartConfigEntity_ extends BaseEntity_ {
	public static volatile SingularAttribute<AnalysisPlanChartConfigEntity, String> chartDescription;
	public static volatile SingularAttribute<AnalysisPlanChartConfigEntity, String> configId;
	public static volatile SingularAttribute<AnalysisPlanChartConfigEntity, String> conclusionContent;
	public static volatile SingularAttribute<AnalysisPlanChartConfigEntity, String> query;
	/**
	 * The attribute keeps the field name isAutoChart, not the accessor-derived autoChart. Queries
	 * must use this name, because the mapping annotations sit on the fields.
	 */
	public static volatile SingularAttribute<AnalysisPlanChartConfigEntity, Boolean> isAutoChart;
	public static volatile SingularAttribute<AnalysisPlanChartConfigEntity, Boolean> conclusionEnabled;
	public static volatile SingularAttribute<AnalysisPlanChartConfigEntity, String> chartType;
	public static volatile SingularAttribute<AnalysisPlanChartConfigEntity, Integer> index;
}
