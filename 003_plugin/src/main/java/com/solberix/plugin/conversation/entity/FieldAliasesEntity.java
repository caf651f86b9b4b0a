/*
 * Maps a row of fine_ai_field_aliases, which holds aliases for one field addressed by subject,
 * table and field ids, plus a global flag. It has the same shape as the enum alias entity without
 * the enum value, and like it declares no index. Rows are built either through the no-argument
 * constructor and setters, or through the full constructor, which also sets the inherited id.
 */
package com.solberix.plugin.conversation.entity;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;

@Entity
@Table(name = "fine_ai_field_aliases")
public class FieldAliasesEntity extends BaseEntity {

    @Column(name = "subject_id")
    private String subjectId;

    @Column(name = "table_id")
    private String tableId;

    @Column(name = "field_id")
    private String fieldId;

    /**
     * Only aliases gets the 4000-character length; the id columns use the default length.
     */
    @Column(name = "aliases", length = 4000)
    private String aliases;

    @Column(name = "global")
    private Boolean global;

    public FieldAliasesEntity() {
    }

    /**
     * Copies the arguments without checks. subjectId, tableId, fieldId and aliases are four
     * Strings in a row, so the argument order must match exactly. The primitive global means this
     * constructor cannot store a null flag.
     */
    public FieldAliasesEntity(String id, String subjectId, String tableId, String fieldId, String aliases, boolean global) {
        this.subjectId = subjectId;
        setId(id);
        this.tableId = tableId;
        this.fieldId = fieldId;
        this.aliases = aliases;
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

    public String getAliases() {
        return aliases;
    }

    public Boolean getGlobal() {
        return global;
    }
}
