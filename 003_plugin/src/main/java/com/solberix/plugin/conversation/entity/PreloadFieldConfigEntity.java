/*
 * Persistent record of per-field settings, one row per configuration in
 * fine_ai_preload_field_config, tied to a subject, a table and a field by plain string ids. The
 * full constructor gives each new row a random UUID id and fills every column at once. The empty
 * constructor and the setters serve the persistence layer and later edits. Nothing here validates
 * or links the values; the class only carries them between code and the database.
 */
package com.solberix.plugin.conversation.entity;

import com.solberix.utils.RandomUtils;
import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

/**
 * The field_id index speeds up queries that select configurations by field. It does not make
 * field_id unique, so several rows may share one field.
 */
@Entity
@Table(
        name = "fine_ai_preload_field_config",
        indexes = {@Index(name = "ai_preload_field_id_index", columnList = "field_id")}
)
public class PreloadFieldConfigEntity extends BaseEntity {

    @Column(name = "subject_id")
    private String subjectId;

    @Column(name = "table_id")
    private String tableId;

    @Column(name = "field_id")
    private String fieldId;

    // The Boolean and Integer wrappers let each of these columns hold null, so callers that unbox
    // them, for example in an if test, must handle that case.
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

    @Column(name = "case_sensitive")
    private Boolean caseSensitive;

    @Column(name = "additive_type")
    private String additiveType;

    // This column and windowPartitionFields are the only ones widened to 4000 characters. Every
    // other string column keeps the annotation's default length, so longer values there need a
    // schema change.
    @Column(name = "non_additive_dimensions", length = 4000)
    private String nonAdditiveDimensions;

    @Column(name = "window_partition_fields", length = 4000)
    private String windowPartitionFields;

    @Column(name = "calculate_type")
    private String calculateType;

    // Left empty so the persistence layer can build instances reflectively; an object made this
    // way has no id until one is set.
    public PreloadFieldConfigEntity() {

    }

    // Parameters are positional, and many neighbours share the type String or Boolean, so a
    // swapped argument still compiles and lands in the wrong column.
    public PreloadFieldConfigEntity(String subjectId, String tableId, String fieldId, Boolean loadEnum, String fieldPreloadType, Integer dataLengthLimit, String dataFormat, Boolean fuzzMatch, Boolean caseSensitive, String additiveType, String nonAdditiveDimensions, String windowPartitionFields, String calculateType) {
        // A fresh UUID is drawn on every call, so constructing twice from the same values yields
        // two distinct rows rather than one updated row.
        super.setId(RandomUtils.getUUID());
        this.subjectId = subjectId;
        this.tableId = tableId;
        this.fieldId = fieldId;
        this.loadEnum = loadEnum;
        this.fieldPreloadType = fieldPreloadType;
        this.dataLengthLimit = dataLengthLimit;
        this.dataFormat = dataFormat;
        this.fuzzMatch = fuzzMatch;
        this.caseSensitive = caseSensitive;
        this.additiveType = additiveType;
        this.nonAdditiveDimensions = nonAdditiveDimensions;
        this.windowPartitionFields = windowPartitionFields;
        this.calculateType = calculateType;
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

    public Boolean getCaseSensitive() {
        return caseSensitive;
    }

    public String getAdditiveType() {
        return additiveType;
    }

    public String getNonAdditiveDimensions() {
        return nonAdditiveDimensions;
    }

    public String getWindowPartitionFields() {
        return windowPartitionFields;
    }

    public String getCalculateType() {
        return calculateType;
    }

    // Setters leave the inherited id alone, so changing the subject, table or field id on a loaded
    // entity rewrites that same row.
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

    public void setCaseSensitive(Boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public void setAdditiveType(String additiveType) {
        this.additiveType = additiveType;
    }

    public void setNonAdditiveDimensions(String nonAdditiveDimensions) {
        this.nonAdditiveDimensions = nonAdditiveDimensions;
    }

    public void setWindowPartitionFields(String windowPartitionFields) {
        this.windowPartitionFields = windowPartitionFields;
    }

    public void setCalculateType(String calculateType) {
        this.calculateType = calculateType;
    }
}
