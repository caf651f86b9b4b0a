/*
 * Maps a business rule row in fine_ai_business_rule: a description and keywords tied to a subject,
 * with type, range, effect and owner fields. Indexes on subject_id and user_id let rules be looked
 * up per subject and per user. Callers either use the no-argument constructor, which JPA needs to
 * create instances, and then the setters, or use the full constructor, which also sets the
 * inherited id from ruleId.
 */
package com.solberix.plugin.conversation.entity;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

@Entity
@Table(name = "fine_ai_business_rule", indexes = {
	@Index(name = "ai_biz_rule_subject_id_idx", columnList = "subject_id"),
	@Index(name = "ai_business_rule_user_id_index", columnList = "user_id")
})
public class BusinessRuleEntity extends BaseEntity {

	@Column(name = "subject_id")
	private String subjectId;

	@Column(name = "description", length = 4000)
	private String description;

	@Column(name = "business_type")
	private String businessType;

	@Column(name = "range_type")
	private String rangeType;

	// keyWord and description share the 4000-character length; the other string columns use the
	// JPA default length of 255.
	@Column(name = "key_word", length = 4000)
	private String keyWord;

	// A boxed Boolean, so a row can hold null as well as true or false; code that unboxes
	// getGlobal must allow for null.
	@Column(name = "global")
	private Boolean global;

	@Column(name = "user_id")
	private String userId;

	@Column(name = "effect_rule")
	private String effectRule;

	public BusinessRuleEntity() {}

	// Passes the rule id to setId first, then copies the other eight values as given. No argument
	// is checked, so nulls are stored as null, and the many adjacent String parameters mean the
	// types do not enforce argument order.
	public BusinessRuleEntity(String ruleId, String subjectId, String description, String businessType, String rangeType, String keyWord, Boolean global, String userId, String effectRule) {
		setId(ruleId);
		this.subjectId = subjectId;
		this.description = description;
		this.businessType = businessType;
		this.rangeType = rangeType;
		this.keyWord = keyWord;
		this.global = global;
		this.userId = userId;
		this.effectRule = effectRule;
	}

	public String getSubjectId() {
		return subjectId;
	}

	public String getDescription() {
		return description;
	}

	public String getBusinessType() {
		return businessType;
	}

	public String getRangeType() {
		return rangeType;
	}

	public String getKeyWord() {
		return keyWord;
	}

	public Boolean getGlobal() {
		return global;
	}

	public String getUserId() {
		return userId;
	}

	public String getEffectRule() {
		return effectRule;
	}

	public void setSubjectId(String subjectId) {
		this.subjectId = subjectId;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setBusinessType(String businessType) {
		this.businessType = businessType;
	}

	public void setRangeType(String rangeType) {
		this.rangeType = rangeType;
	}

	public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}

	public void setGlobal(Boolean global) {
		this.global = global;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setEffectRule(String effectRule) {
		this.effectRule = effectRule;
	}
}
