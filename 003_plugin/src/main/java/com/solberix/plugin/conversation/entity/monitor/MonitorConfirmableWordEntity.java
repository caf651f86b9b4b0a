/*
 * Persistent record of one word found in a query and its confirmation state, mapped to the
 * fine_ai_word_confirm_record table. The full constructor builds the row id from the query id and
 * the word. It fills every column except word_confirm_type and model_id, which stay null until
 * their setters are called. The no-arg constructor sets no fields and no id. Besides single-column
 * lookups, the indexes cover the word_confirm_type/subject_id pair and the subject_id/user_id
 * pair.
 */
package com.solberix.plugin.conversation.entity.monitor;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

/**
 * 可确认词
 *
 */
@Entity
@Table(name = "fine_ai_word_confirm_record",
       indexes = {@Index(name = "ai_confirm_query_id_index", columnList = "query_id"),
                  @Index(name = "ai_confirm_subject_id_index", columnList = "subject_id"),
                  @Index(name = "ai_confirm_user_id_index", columnList = "user_id"),
                  @Index(name = "ai_confirm_word_type_index", columnList = "word_type"),
                  @Index(name = "ai_confirm_model_id_index", columnList = "model_id"),
                  @Index(name = "ai_confirm_idx_type_subject", columnList = "word_confirm_type, subject_id"),
                  @Index(name = "ai_confirm_user_profile_idx", columnList = "subject_id, user_id")})
public class MonitorConfirmableWordEntity extends BaseEntity {
    // Also the first half of the id the full constructor builds. Changing it later with setQueryId
    // does not change that id.
    @Column(name = "query_id")
    private String queryId;
    @Column(name = "subject_id", length = 100)
    private String subjectId;
    @Column(name = "operator_status")
    private String operatorStatus;
    @Column(name = "operate_time")
    private Long operateTime;
    @Column(name = "word")
    private String word;
    @Column(name = "word_type", length = 50)
    private String wordType;
    @Column(name = "word_confirm_type")
    private String wordConfirmType;
    // A primitive, so it reads false on any instance where it was never set.
    @Column(name = "ignored")
    private boolean ignored;
    @Column(name = "user_id", length = 100)
    private String userId;
    @Column(name = "table_id", length = 100)
    private String tableId;
    @Column(name = "field_name")
    private String fieldName;
    @Column(name = "transfer_name")
    private String transferName;
    // Allows up to 4000 characters, far wider than the 100 used for the other ids. Neither
    // constructor fills it; only setModelId does.
    @Column(name = "model_id", length = 4000)
    private String modelId;
    @Column(name = "dimension_enum")
    private String dimensionEnum;

    public MonitorConfirmableWordEntity() {
    }

    // The long operateTime is boxed into the Long field, so a row built here always has a non-null
    // operate_time.
    public MonitorConfirmableWordEntity(String queryId, String subjectId, String operatorStatus, long operateTime,
                                        String word, String wordType, boolean ignored, String userId, String tableId, String fieldName, String transferName, String dimensionEnum) {
        // The id is the query id, an underscore, then the word: query "q7" and word "sales" give
        // "q7_sales". The same word recorded twice for one query therefore yields the same id.
        // String concatenation turns a null part into the text "null".
        setId(queryId + "_" + word);
        this.queryId = queryId;
        this.subjectId = subjectId;
        this.operateTime = operateTime;
        this.operatorStatus = operatorStatus;
        this.word = word;
        this.wordType = wordType;
        this.ignored = ignored;
        this.userId = userId;
        this.tableId = tableId;
        this.fieldName = fieldName;
        this.transferName = transferName;
        this.dimensionEnum = dimensionEnum;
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

    // Returns the boxed value. It is null only on an entity made with the no-arg constructor whose
    // time was never set.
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

    public String getTransferName() {
        return transferName;
    }

    public void setTransferName(String transferName) {
        this.transferName = transferName;
    }

    public String getDimensionEnum() {
        return dimensionEnum;
    }

    public void setDimensionEnum(String dimensionEnum) {
        this.dimensionEnum = dimensionEnum;
    }

}
