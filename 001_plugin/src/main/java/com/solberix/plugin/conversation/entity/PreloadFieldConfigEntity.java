/*
 * Maps one row of fine_ai_preload_field_config, which holds per-field preload settings keyed by
 * subject, table and field ids. The full constructor builds a new row with a fresh id. The
 * no-argument constructor is what the persistence layer uses to load existing rows, and it leaves
 * every column to be filled in by setters. Plain getters and setters expose each column, and no
 * value is validated or defaulted here.
 */
package com.solberix.plugin.conversation.entity;

import com.solberix.utils.RandomUtils;
import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

/**
 * The index on field_id speeds up lookups of configuration by field id; subject_id and table_id
 * have no index of their own.
 */
@Entity
@Table(name = "fine_ai_preload_field_config", indexes = {
        @Index(name = "ai_preload_field_id_index", columnList = "field_id")
})
public class PreloadFieldConfigEntity extends BaseEntity {

    @Column(name = "subject_id")
    private String subjectId;
    @Column(name = "table_id")
    private String tableId;
    @Column(name = "field_id")
    private String fieldId;

    // The Boolean and Integer columns use wrapper types, so a column left unset stays null rather
    // than becoming false or zero.
    @Column(name = "load_enum")
    private Boolean loadEnum;
    @Column(name = "field_preload_type")
    private String fieldPreloadType;
    @Column(name = "data_length_limit")
    private Integer dataLengthLimit;
    @Column(name = "data_format")
    private String dataFormat;
    @Column(name = "fuzz_match")
    private Boolean fuzzMatch;

    public PreloadFieldConfigEntity() {
    }
    
    public PreloadFieldConfigEntity(String subjectId, String tableId, String fieldId, Boolean loadEnum, String fieldPreloadType, Integer dataLengthLimit, String dataFormat, Boolean fuzzMatch) {
        // Each row built this way gets a new id from RandomUtils.getUUID(), so calling this
        // constructor twice with the same arguments produces two separate rows.
        this.setId(RandomUtils.getUUID());
        this.subjectId = subjectId;
        this.tableId = tableId;
        this.fieldId = fieldId;
        this.loadEnum = loadEnum;
        this.fieldPreloadType = fieldPreloadType;
        this.dataLengthLimit = dataLengthLimit;
        this.dataFormat = dataFormat;
        this.fuzzMatch = fuzzMatch;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public String getTableId() {
        return tableId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public Boolean getLoadEnum() {
        return loadEnum;
    }

    public String getFieldPreloadType() {
        return fieldPreloadType;
    }

    public Integer getDataLengthLimit() {
        return dataLengthLimit;
    }

    public String getDataFormat() {
        return dataFormat;
    }

    public Boolean getFuzzMatch() {
        return fuzzMatch;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public void setLoadEnum(Boolean loadEnum) {
        this.loadEnum = loadEnum;
    }

    public void setFieldPreloadType(String fieldPreloadType) {
        this.fieldPreloadType = fieldPreloadType;
    }

    public void setDataLengthLimit(Integer dataLengthLimit) {
        this.dataLengthLimit = dataLengthLimit;
    }

    public void setDataFormat(String dataFormat) {
        this.dataFormat = dataFormat;
    }

    public void setFuzzMatch(Boolean fuzzMatch) {
        this.fuzzMatch = fuzzMatch;
    }
}
