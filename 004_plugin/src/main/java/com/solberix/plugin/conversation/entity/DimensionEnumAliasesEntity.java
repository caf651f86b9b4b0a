/*
 * Maps one row of fine_ai_enum_aliases: aliases for a single enumerated value of a dimension
 * field, located by subject, table and field ids. Only the aliases column is widened to 4000
 * characters; the id columns and dimension_enum keep the provider's default length. The id is
 * taken from the caller, not built from the other columns.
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
    @Column(name = "dimension_enum")
    private String dimensionEnum;
    @Column(name = "aliases", length = 4000)
    private String aliases;

    public DimensionEnumAliasesEntity() {
    }

    /**
     * Arguments run id, subjectId, tableId, fieldId, dimensionEnum, aliases. Since all six are
     * Strings, swapping any two still compiles, so callers must keep this order.
     */
    public DimensionEnumAliasesEntity(String id, String subjectId, String tableId, String fieldId, String dimensionEnum,String aliases) {
        this.subjectId = subjectId;
        setId(id);
        this.tableId = tableId;
        this.fieldId = fieldId;
        this.aliases = aliases;
        this.dimensionEnum = dimensionEnum;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getAliases() {
        return aliases;
    }

    public void setAliases(String aliases) {
        this.aliases = aliases;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getDimensionEnum() {
        return dimensionEnum;
    }

    public void setDimensionEnum(String dimensionEnum) {
        this.dimensionEnum = dimensionEnum;
    }
}
