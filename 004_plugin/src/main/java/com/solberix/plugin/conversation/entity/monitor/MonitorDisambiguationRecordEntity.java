/*
 * JPA entity for table fine_ai_disambiguation_record, holding one word from a query that needs
 * disambiguation, along with its handling status and the table and field it concerns. The two
 * indexes on query_id and subject_id let the records of one query or one subject be looked up
 * without scanning the table. The class has no logic: each column is a private field with a plain
 * getter and setter.
 */
package com.solberix.plugin.conversation.entity.monitor;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

/**
 * 消歧记录 记录一次查询中需要消歧的词及其处理状态
 */
@Entity
@Table(name = "fine_ai_disambiguation_record", indexes = {
        @Index(name = "ai_disambiguation_query_id_index", columnList = "query_id"),
        @Index(name = "ai_disambiguation_subject_id_index", columnList = "subject_id")
})
public class MonitorDisambiguationRecordEntity extends BaseEntity {
    /**
     * 与查询中的queryId对应
     */
    @Column(name = "query_id")
    private String queryId;

    // Capped at 100 characters and indexed, like query_id, for lookups by subject.
    @Column(name = "subject_id", length = 100)
    private String subjectId;

    /**
     * 处理状态 OperatorStatus的名称
     */
    @Column(name = "operator_status")
    private String operatorStatus;

    @Column(name = "word")
    private String word;

    // The word type is stored as text of at most 50 characters.
    @Column(name = "word_type", length = 50)
    private String wordType;

    // A primitive boolean, so a new record starts as not ignored, and this class never writes null
    // to the column.
    @Column(name = "ignored")
    private boolean ignored;

    // At most 100 characters, as for subject_id and table_id.
    @Column(name = "user_id", length = 100)
    private String userId;

    @Column(name = "table_id", length = 100)
    private String tableId;

    // No length is given here, so the persistence provider's default column length applies.
    @Column(name = "field_name")
    private String fieldName;

    // The persistence layer creates instances through this no-argument constructor before it fills
    // the fields.
    public MonitorDisambiguationRecordEntity() {
    }

    public String getQueryId() {
        return queryId;
    }

    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getOperatorStatus() {
        return operatorStatus;
    }

    // The status is stored as the given string; this setter does not check that it is an
    // OperatorStatus name.
    public void setOperatorStatus(String operatorStatus) {
        this.operatorStatus = operatorStatus;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getWordType() {
        return wordType;
    }

    public void setWordType(String wordType) {
        this.wordType = wordType;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
