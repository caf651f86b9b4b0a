/*
 * Maps one row of fine_ai_params: a parameter key within a subject, with its related fields and
 * aliases stored as text of up to 4000 characters each.
 */
package com.solberix.plugin.conversation.entity;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;

@Entity
@Table(name = "fine_ai_params")
public class ParameterEntity extends BaseEntity {

    @Column(name = "subject_id")
    private String subjectId;
    @Column(name = "param_key")
    private String paramKey;
    @Column(name = "fields", length = 4000)
    private String fields;
    @Column(name = "aliases", length = 4000)
    private String aliases;

    public ParameterEntity() {
    }

    /**
     * The id is subjectId and key joined by a hyphen, e.g. s1 and region give s1-region. Each
     * subject therefore has at most one row per key, and re-creating a pair addresses the same
     * row; a null part becomes the text null.
     */
    public ParameterEntity(String subjectId, String key, String fields, String aliases) {
        super();
        this.setId(subjectId + "-" + key);
        this.subjectId = subjectId;
        this.paramKey = key;
        this.fields = fields;
        this.aliases = aliases;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getParamKey() {
        return paramKey;
    }

    public void setParamKey(String paramKey) {
        this.paramKey = paramKey;
    }

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getAliases() {
        return aliases;
    }

    public void setAliases(String aliases) {
        this.aliases = aliases;
    }
}
