/*
 * Persistent row of fine_ai_analysis_plan. Each row is one analysis plan tied to a fieldId, with a
 * title, a long triggers text, and a conclusion made of a title and a long content.
 */
package com.solberix.plugin.conversation.entity.config.analysis;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;

@Entity
@Table(name = "fine_ai_analysis_plan")
public class AnalysisPlanConfigEntity extends BaseEntity {

	@Column(name = "field_id")
	private String fieldId;

	@Column(name = "title")
	private String title;

	/**
	 * The field name differs from its column, analysis_triggers. The large declared length lets
	 * the column hold long trigger text.
	 */
	@Column(name = "analysis_triggers", length = 16777216)
	private String triggers;

	@Column(name = "conclusion_title")
	private String conclusionTitle;

	@Column(name = "conclusion_content", length = 16777216)
	private String conclusionContent;

	public AnalysisPlanConfigEntity() {

	}

	/**
	 * The configId parameter becomes this entity's primary id through setId rather than a separate
	 * column. No constructor here generates an id, so the caller must supply one for a new plan.
	 */
	public AnalysisPlanConfigEntity(String configId, String fieldId, String title, String triggers, String conclusionTitle, String conclusionContent) {
		this.setId(configId);
		this.fieldId = fieldId;
		this.title = title;
		this.triggers = triggers;
		this.conclusionTitle = conclusionTitle;
		this.conclusionContent = conclusionContent;
	}

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTriggers() {
		return triggers;
	}

	public void setTriggers(String triggers) {
		this.triggers = triggers;
	}

	public String getConclusionTitle() {
		return conclusionTitle;
	}

	public void setConclusionTitle(String conclusionTitle) {
		this.conclusionTitle = conclusionTitle;
	}

	public String getConclusionContent() {
		return conclusionContent;
	}

	public void setConclusionContent(String conclusionContent) {
		this.conclusionContent = conclusionContent;
	}
}
