/*
 * Maps one row of the fine_ai_word_confirm_record table, recording what a user did with a word
 * that a query asked them to confirm, along with the subject, table, field and model the word
 * belongs to. The all-args constructor derives the primary key from the query id and the word. The
 * word confirm type and the model id can be filled only through their setters. The index list
 * supports lookups by any single key column, and by subject, user, word type, model and table
 * together.
 */
package com.solberix.plugin.conversation.entity.monitor;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

/**
 *  记录是否确认及确认内容词的信息
 */
@Entity
@Table(name = "fine_ai_word_confirm_record", indexes = {
        @Index(name = "ai_confirm_query_id_index", columnList = "query_id"),
        @Index(name = "ai_confirm_subject_id_index", columnList = "subject_id"),
        @Index(name = "ai_confirm_user_id_index", columnList = "user_id"),
        @Index(name = "ai_confirm_word_type_index", columnList = "word_type"),
        @Index(name = "ai_confirm_model_id_index", columnList = "model_id"),
        @Index(name = "ai_confirm_idx_type_subject", columnList = "word_confirm_type, subject_id"),
        @Index(name = "ai_confirm_confirm_user_profile", columnList = "subject_id, user_id, word_type, model_id, table_id")
})
public class MonitorConfirmableWordEntity extends BaseEntity {
    /**
     * 与查询中的queryId对应，可查询出具体的查询语句
     */
    @Column(name = "query_id")
    private String queryId;

    // Capped at 100 characters by the column definition, like userId and tableId; it is also the
    // second column of the word_confirm_type, subject_id index.
    @Column(name = "subject_id", length = 100)
    private String subjectId;

    /**
     * 是否确认，包含确认，取消， 修改
     */
    @Column(name = "operator_status")
    private String operatorStatus;

    /**
     * 操作时间
     */
    @Column(name = "operate_time")
    private Long operateTime;

    @Column(name = "word")
    private String word;

    // Limited to 50 characters; it has an index of its own and is also part of the composite user
    // profile index.
    @Column(name = "word_type", length = 50)
    private String wordType;

    // Not assigned by the all-args constructor, so it stays null until setWordConfirmType is
    // called; filters on it together with subjectId can use the composite index.
    @Column(name = "word_confirm_type")
    private String wordConfirmType;

    @Column(name = "ignored")
    private boolean ignored;

    @Column(name = "user_id", length = 100)
    private String userId;

    @Column(name = "table_id", length = 100)
    private String tableId;

    @Column(name = "field_name")
    private String fieldName;

    // Allowed up to 4000 characters, far longer than the other id columns, and likewise left null
    // by the all-args constructor.
    @Column(name = "model_id", length = 4000)
    private String modelId;

    // No-argument constructor the persistence layer uses to instantiate rows it loads.
    public MonitorConfirmableWordEntity() {
    }

    // The subject parameter is stored as subjectId. The primitive operateTime is boxed into the
    // Long field, so rows built here never carry a null time, while rows loaded with an empty
    // column can.
    public MonitorConfirmableWordEntity(String queryId,
                                        String subject,
                                        String operatorStatus,
                                        long operateTime,
                                        String word,
                                        String wordType,
                                        boolean ignored,
                                        String userId,
                                        String tableId,
                                        String fieldName) {
        // Joins queryId and word with an underscore, so query q1 and word sales give q1_sales; the
        // same pair always yields the same id, and a null part is rendered as the text null.
        this.setId(queryId + "_" + word);
        this.queryId = queryId;
        this.subjectId = subject;
        this.operateTime = operateTime;
        this.operatorStatus = operatorStatus;
        this.word = word;
        this.wordType = wordType;
        this.ignored = ignored;
        this.userId = userId;
        this.tableId = tableId;
        this.fieldName = fieldName;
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

    public void setOperatorStatus(String operatorStatus) {
        this.operatorStatus = operatorStatus;
    }

    // Returns the boxed value and may be null, so unboxing it into a long without a check can
    // throw.
    public Long getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Long operateTime) {
        this.operateTime = operateTime;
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

    public String getWordConfirmType() {
        return wordConfirmType;
    }

    public void setWordConfirmType(String wordConfirmType) {
        this.wordConfirmType = wordConfirmType;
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

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }
}
