/*
 * Maps a table id within a subject to its alias text in fine_ai_table_aliases, with a global flag.
 * The fields carry no @Column, so column names come from the provider's default naming.
 */
package com.solberix.plugin.conversation.entity;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;

@Entity
@Table(name = "fine_ai_table_aliases")
public class TableAliasesEntity extends BaseEntity {
    private String subjectId;
    private String tableId;
    private String aliases;
    private Boolean global;

    public TableAliasesEntity() {
    }

    /**
     * Unlike PreloadFieldConfigEntity, the caller supplies the id here. It comes second, between
     * two String ids, so argument order must be checked by hand.
     */
    public TableAliasesEntity(String subjectId, String id, String tableId, String aliases, Boolean global) {
        super.setId(id);
        this.tableId = tableId;
        this.aliases = aliases;
        this.subjectId = subjectId;
        this.global = global;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public String getTableId() {
        return tableId;
    }

    public String getAliases() {
        return aliases;
    }

    public Boolean getGlobal() {
        return global;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public void setAliases(String aliases) {
        this.aliases = aliases;
    }

    public void setGlobal(Boolean global) {
        this.global = global;
    }
}
