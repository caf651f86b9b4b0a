/*
 * Maps fine_ai_table_aliases rows holding aliases for a table within a subject. The fields carry
 * no column annotations, so the provider derives column names and default lengths, and aliases
 * lacks the 4000-character width used by the other alias entities.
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

    public TableAliasesEntity() {
    }

    /**
     * Takes subjectId before id, the reverse of CustomWordsAliasesEntity and
     * DimensionEnumAliasesEntity, so positional calls must follow this order.
     */
    public TableAliasesEntity(String subjectId, String id, String tableId, String aliases) {
        this.setId(id);
        this.tableId = tableId;
        this.aliases = aliases;
        this.subjectId = subjectId;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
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
}
