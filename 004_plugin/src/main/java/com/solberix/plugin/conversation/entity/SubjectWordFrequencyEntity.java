/*
 * Each row counts how often a word of a given type occurs for a subject, optionally narrowed to a
 * table and field, along with an update timestamp. One constructor derives the id from subject,
 * table, field, word and type; another takes an id from the caller but validates it first; a third
 * sets only the type.
 */
package com.solberix.plugin.conversation.entity;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 词频统计表
 */
@Entity
@Table(name = "fine_ai_subject_word")
public class SubjectWordFrequencyEntity extends BaseEntity {

    @Column(name = "subject_id")
    private String subjectId;
    @Column(name = "table_id")
    private String tableId;

    @Column(name = "field_name")
    private String fieldName;

    @Column(name = "word")
    private String word;

    @Column(name = "type")
    private String type;
    /**
     * The primitive int and long fields default to 0 whenever a constructor leaves them unset.
     * This column is named word_count rather than count.
     */
    @Column(name = "word_count")
    private int count;

    @Column(name = "update_time")
    private long updateTime;

    public SubjectWordFrequencyEntity() {

    }

    /**
     * Leaves the id, subject, table, field and word unset, and the count and time at zero, so the
     * object carries only a type.
     */
    public SubjectWordFrequencyEntity(String type) {
        this.type = type;
    }

    public SubjectWordFrequencyEntity(String id, String subjectId, String tableId, String fieldName, String word, String type, int count, long updateTime) {
        // Validation runs before setId, so a rejected id throws without ever being assigned.
        checkEntityId(id, subjectId, tableId, fieldName, word, type);
        this.setId(id);
        this.subjectId = subjectId;
        this.tableId = tableId;
        this.fieldName = fieldName;
        this.word = word;
        this.type = type;
        this.count = count;
        this.updateTime = updateTime;
    }

    public SubjectWordFrequencyEntity(String subjectId, String tableId, String fieldName, String word, String type, int count, long updateTime) {
        this.setId(concatEntityId(subjectId, tableId, fieldName, word, type));

        this.subjectId = subjectId;
        this.tableId = tableId;
        this.fieldName = fieldName;
        this.word = word;
        this.type = type;
        this.count = count;
        this.updateTime = updateTime;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * The id puts word before fieldName, unlike the parameter order. For example, subject s1,
     * table t1, field region, word east and type dim give s1-t1-east-region-dim, and a null table
     * or field appears as the text null.
     */
    private static String concatEntityId(String subjectId, String tableId, String fieldName, String word, String wordType) {
        return String.format("%s-%s-%s-%s-%s", subjectId, tableId, word, fieldName, wordType);
    }

    private static void checkEntityId(@NotNull String id, @NotNull String subjectId, @Nullable String tableId, @Nullable String fieldName, @NotNull String word, @NotNull String wordType) {
        // Only checks that subjectId, word and wordType appear somewhere in the id, in any order;
        // tableId and fieldName are not tested. A null id, subjectId, word or wordType throws
        // NullPointerException from contains.
        if (id.contains(subjectId) && id.contains(word) && id.contains(wordType)) {
            return;
        }
        throw new RuntimeException("SubjectWordFrequencyEntity id must contain subjectId, tableId, word and wordType");
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
