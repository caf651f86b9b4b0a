/*
 * Persists preload settings for one field of a table within a subject in
 * fine_ai_preload_field_config. The settings are whether to load the field's enum values, a
 * preload type, a data length limit, a data format and a fuzzy-match flag, and the field_id index
 * supports lookups by field. The full constructor draws the id from RandomUtils.getUUID(), so the
 * id carries nothing about the subject, table or field.
 */
package com.solberix.plugin.conversation.entity;

import com.solberix.utils.RandomUtils;
import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

/**
 * The index covers only field_id, so filters on subject id or table id alone are not served by it.
 */
@Entity
@Table(name = "fine_ai_preload_field_config", indexes = {
        @Index(name = "field_id_index", columnList = "field_id")
})
public class PreloadFieldConfigEntity extends BaseEntity {

    @Column(name = "subject_id")
    private String subjectId;
    @Column(name = "table_id")
    private String tableId;

    @Column(name = "field_id")
    private String fieldId;

    // Settings use boxed types, so a row may store null for any unset option. Code that unboxes
    // loadEnum, dataLengthLimit or fuzzMatch must check for null first.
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

    // This no-argument constructor lets the persistence provider create instances when loading
    // rows; every field declared here starts null.
    public PreloadFieldConfigEntity() {

    }

    public PreloadFieldConfigEntity(String subjectId, String tableId, String fieldId, Boolean loadEnum, String fieldPreloadType, Integer dataLengthLimit, String dataFormat, Boolean fuzzMatch) {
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
