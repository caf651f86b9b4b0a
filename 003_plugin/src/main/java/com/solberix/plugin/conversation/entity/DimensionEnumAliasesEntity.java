/*
 * Maps a row of fine_ai_enum_aliases: aliases for one enumerated value of a dimension field. The
 * field is located by its subject, table and field ids, and the row also carries a global flag.
 * Unlike the rule, tag and robot config entities, this mapping declares no index. Rows are built
 * either through the no-argument constructor and setters, or through the full constructor, which
 * also sets the inherited id.
 */
package com.solberix.plugin.conversation.entity;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;

@Entity
@Table(name = "fine_ai_enum_aliases")
public class DimensionEnumAliasesEntity extends BaseEntity {

    @Column(name = "subject_id")
    private String subjectId;

    @Column(name = "table_id")
    private String tableId;

    @Column(name = "field_id")
    private String fieldId;

    /**
     * The enum value uses the default column length of 255, while aliases get 4000, so a long enum
     * value can exceed its column even when its aliases fit.
     */
    @Column(name = "dimension_enum")
    private String dimensionEnum;

    @Column(name = "aliases", length = 4000)
    private String aliases;

    @Column(name = "global")
    private Boolean global;

    public DimensionEnumAliasesEntity() {
    }

    /**
     * Arguments run id, then the location ids, then the enum value before the aliases.
     * dimensionEnum and aliases are adjacent String parameters, so swapping them still compiles.
     * The primitive global is boxed, so this path never stores a null flag.
     */
    public DimensionEnumAliasesEntity(String id, String subjectId, String tableId, String fieldId, String dimensionEnum, String aliases, boolean global) {
        this.subjectId = subjectId;
        setId(id);
        this.tableId = tableId;
        this.fieldId = fieldId;
        this.aliases = aliases;
        this.dimensionEnum = dimensionEnum;
        this.global = global;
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

    public void setDimensionEnum(String dimensionEnum) {
        this.dimensionEnum = dimensionEnum;
    }

    public void setAliases(String aliases) {
        this.aliases = aliases;
    }

    public void setGlobal(Boolean global) {
        this.global = global;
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

    public String getDimensionEnum() {
        return dimensionEnum;
    }

    public String getAliases() {
        return aliases;
    }

    public Boolean getGlobal() {
        return global;
    }
}
