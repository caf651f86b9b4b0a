/*
 * Persistent record of one missing word found in a query, stored in table fine_ai_mw_record
 * together with the query id, the subject id and a single string of candidate fields. Lookups by
 * query_id or subject_id can use the declared indexes.
 */
package com.solberix.plugin.conversation.entity.monitor;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

@Entity
@Table(indexes = {@Index(name = "query_id_index", columnList = "query_id"),
        @Index(name = "subject_id_index", columnList = "subject_id")},
        name = "fine_ai_mw_record")
public class MonitorMissingWordRecordEntity extends BaseEntity {
    // 语句索引Id
    @Column(name = "query_id")
    private long queryId;

    // 缺失词
    @Column(name = "word")
    private String word;

    // 主题ID
    @Column(name = "subject_id")
    private String subjectId;

    // 潜在的字段
    @Column(name = "potential_fields", length = 10000)
    private String potentialFields;

    // Used by the persistence layer, which creates the entity with no arguments when reading rows,
    // and queryId stays 0 until it is set.
    public MonitorMissingWordRecordEntity() {
    }

    // potentialFields is stored as given, and its column is declared with length 10000, so a
    // longer value does not fit the column.
    public MonitorMissingWordRecordEntity(long queryId, String word, String subjectId, String potentialFields) {
        this.queryId = queryId;
        this.word = word;
        this.subjectId = subjectId;
        this.potentialFields = potentialFields;
    }

    public long getQueryId() {
        return queryId;
    }

    public void setQueryId(long queryId) {
        this.queryId = queryId;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getPotentialFields() {
        return potentialFields;
    }

    public void setPotentialFields(String potentialFields) {
        this.potentialFields = potentialFields;
    }
}
