/*
 * Maps one row of fine_ai_benchmark_query, a single query in a benchmark set. Each row holds the
 * text to ask, its source type, the subject and tag it relates to, a check mode and the expected
 * result data. A row is tied to its set only through the benchmark_set_id string, with no mapped
 * relation object. That column is indexed, so all queries of one set can be looked up together.
 * Every column is a String, and no constructor sets the inherited id.
 */
package com.solberix.plugin.conversation.entity;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

/**
 * 评估集中的单条 query 条目。
 * expectedData 存期望结果数据。
 */
@Entity
@Table(name = "fine_ai_benchmark_query", indexes = {
        @Index(name = "ai_benchmark_query_set_id_idx", columnList = "benchmark_set_id")
})
public class BenchmarkQueryEntity extends BaseEntity {
    @Column(name = "benchmark_set_id")
    private String benchmarkSetId;

    // The column is declared with length 4000, so query text longer than that does not fit it.
    @Column(name = "query_text", length = 4000)
    private String queryText;

    @Column(name = "source_type")
    private String sourceType;

    @Column(name = "subject_id")
    private String subjectId;

    @Column(name = "tag_id")
    private String tagId;

    // Kept as free text; nothing here limits it to a fixed set of modes.
    @Column(name = "check_mode")
    private String checkMode;

    // Declared with length 16777216 (2^24) so large expected results fit. The content is kept as
    // an opaque string and is not parsed or checked here.
    @Column(name = "expected_data", length = 16777216)
    private String expectedData;

    public String getBenchmarkSetId() {
        return benchmarkSetId;
    }

    public String getQueryText() {
        return queryText;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public String getTagId() {
        return tagId;
    }

    public String getCheckMode() {
        return checkMode;
    }

    public String getExpectedData() {
        return expectedData;
    }

    public void setBenchmarkSetId(String benchmarkSetId) {
        this.benchmarkSetId = benchmarkSetId;
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public void setCheckMode(String checkMode) {
        this.checkMode = checkMode;
    }

    public void setExpectedData(String expectedData) {
        this.expectedData = expectedData;
    }
}
