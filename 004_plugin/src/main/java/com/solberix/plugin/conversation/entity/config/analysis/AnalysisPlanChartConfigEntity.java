/*
 * Persistent row of fine_ai_analysis_chart. Each row holds one chart entry grouped under a
 * configId string, with its query, description, chart type, an auto-chart flag, a position and an
 * optional conclusion. The index and conclusionEnabled columns are boxed and may be null, while
 * isAutoChart is a primitive.
 */
package com.solberix.plugin.conversation.entity.config.analysis;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;

@Entity
@Table(name = "fine_ai_analysis_chart")
public class AnalysisPlanChartConfigEntity extends BaseEntity {

	@Column(name = "config_id")
	private String configId;

	/**
	 * Query, chart description and conclusion content all declare a length of 16777216, so the
	 * schema can hold long text in each of them.
	 */
	@Column(name = "query", length = 16777216)
	private String query;

	@Column(name = "chart_description", length = 16777216)
	private String chartDescription;

	@Column(name = "chart_type")
	private String chartType;

	/**
	 * As a primitive, this flag reads false on a new instance until it is set. Its accessors are
	 * named isAutoChart and setAutoChart, so the is prefix is not repeated.
	 */
	@Column(name = "is_auto_chart")
	private boolean isAutoChart;

	@Column(name = "config_index")
	private Integer index;

	@Column(name = "conclusion_enabled")
	private Boolean conclusionEnabled;

	@Column(name = "conclusion_content", length = 16777216)
	private String conclusionContent;

	public AnalysisPlanChartConfigEntity() {

	}

	/**
	 * This constructor sets every mapped column except the id, which it leaves unassigned.
	 */
	public AnalysisPlanChartConfigEntity(String configId, String query, String chartDescription, String chartType, boolean isAutoChart, Integer index, Boolean conclusionEnabled, String conclusionContent) {
		this.configId = configId;
		this.query = query;
		this.chartDescription = chartDescription;
		this.chartType = chartType;
		this.isAutoChart = isAutoChart;
		this.index = index;
		this.conclusionEnabled = conclusionEnabled;
		this.conclusionContent = conclusionContent;
	}

	public String getConfigId() {
		return configId;
	}

	public void setConfigId(String configId) {
		this.configId = configId;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getChartDescription() {
		return chartDescription;
	}

	public void setChartDescription(String chartDescription) {
		this.chartDescription = chartDescription;
	}

	public String getChartType() {
		return chartType;
	}

	public void setChartType(String chartType) {
		this.chartType = chartType;
	}

	public boolean isAutoChart() {
		return isAutoChart;
	}

	public void setAutoChart(boolean autoChart) {
		isAutoChart = autoChart;
	}

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public boolean isConclusionEnabled() {
		// A null flag reads as false, so a row saved without conclusion_enabled behaves as
		// disabled. For example, null gives false, Boolean.TRUE gives true and Boolean.FALSE gives
		// false.
		return conclusionEnabled != null && conclusionEnabled;
	}

	public void setConclusionEnabled(Boolean conclusionEnabled) {
		// This setter accepts and stores null, and isConclusionEnabled still reports false for it.
		this.conclusionEnabled = conclusionEnabled;
	}

	public String getConclusionContent() {
		return conclusionContent;
	}

	public void setConclusionContent(String conclusionContent) {
		this.conclusionContent = conclusionContent;
	}
}
