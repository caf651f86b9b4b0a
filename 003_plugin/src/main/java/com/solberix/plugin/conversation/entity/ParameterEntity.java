/*
 * Maps a row of fine_ai_params: a parameter key within a subject, the fields it applies to, its
 * aliases and a global flag. Unlike the alias entities, its full constructor builds the id from
 * the subject and key instead of taking one, so saving the same pair again targets the same row.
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
    @Column(name = "global")
    private Boolean global;

    public ParameterEntity() {

    }

    /**
     * Builds the id as subjectId + "-" + key, so subject "s1" and key "date" give "s1-date".
     * String concatenation turns a null part into "null". A hyphen inside either part can make two
     * pairs share an id: "a-b" with "c" and "a" with "b-c" both give "a-b-c".
     */
    public ParameterEntity(String subjectId, String key, String fields, String aliases, boolean global) {
        setId(subjectId + "-" + key);
        this.subjectId = subjectId;
        this.paramKey = key;
        this.fields = fields;
        this.aliases = aliases;
        this.global = global;

    }

    public String getSubjectId() {
        return subjectId;
    }

    public String getParamKey() {
        return paramKey;
    }

    public String getFields() {
        return fields;
    }

    public String getAliases() {
        return aliases;
    }

    public Boolean getGlobal() {
        return global;
    }

    /**
     * Changing the subject or key through these setters leaves the id built by the constructor
     * unchanged.
     */
    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public void setParamKey(String paramKey) {
        this.paramKey = paramKey;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public void setAliases(String aliases) {
        this.aliases = aliases;
    }

    public void setGlobal(Boolean global) {
        this.global = global;
    }

}
