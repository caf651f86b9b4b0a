/*
 * Carries one benchmark run result between storage and callers. fromEntity copies stored fields,
 * converts milliseconds to seconds and parses the evaluation text as JSON when it can. The
 * two-argument form then overlays the query text, check mode and expected result from the query
 * bean. toEntity goes the other way and builds the row id from the run id and query id. It does
 * not write queryText, checkMode, expectedResult, diffMessage, subjectData, allFields or modelId.
 */
package com.solberix.plugin.conversation.bean.benchmark;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.conversation.entity.QueryResultEntity;
import com.solberix.utils.StringUtils;
import lombok.Data;

import java.util.UUID;

@Data
public class RunResultBean {
    private String queryId;
    private String queryText;
    private String status;
    private String resultFileId;
    private double durationSeconds;

    // Check details
    private String checkMode;
    private Object actualResult; // Support both structured JSON object and String
    private Object expectedResult; // Support both structured JSON object and String
    private String diffMessage;
    /** 评估结果，读取时尽量解析为结构化 JSON；持久化时序列化为 JSON 字符串 */
    private Object evaluation;

    // Additional debug info
    private Object subjectData;
    private Object allFields;
    private String modelId;

    /**
     * 从 QueryResultEntity 与 BenchmarkQueryBean 组装 RunResultBean（含 query 侧字段）。
     */
    public static RunResultBean fromEntity(QueryResultEntity entity, BenchmarkQueryBean query) {
        if (entity == null) {
            return null;
        }
        RunResultBean bean = fromEntity(entity);
        if (query != null) {
            bean.setQueryText(query.getText());
            bean.setCheckMode(query.getCheckMode());
            bean.setExpectedResult(query.getExpectedResult());
        }
        return bean;
    }

    public static RunResultBean fromEntity(QueryResultEntity entity) {
        if (entity == null) {
            return null;
        }
        RunResultBean bean = new RunResultBean();
        bean.setQueryId(entity.getQueryId());
        bean.setStatus(entity.getStatus());
        bean.setResultFileId(entity.getResultFileId());
        // Floating-point division keeps the fraction, so 1500 ms becomes 1.5 seconds.
        bean.setDurationSeconds(entity.getDurationMs() / 1000.0);
        // The actual result is copied as is, unlike evaluation, which is parsed.
        bean.setActualResult(entity.getActualResult());
        setEvaluation(entity, bean);
        return bean;
    }

    private static void setEvaluation(QueryResultEntity entity, RunResultBean bean) {
        // Null or empty evaluation text leaves the field null; text that fails to parse is kept as
        // the raw String.
        if (StringUtils.isNotEmpty(entity.getEvaluation())) {
            try {
                bean.setEvaluation(JSONObject.parse(entity.getEvaluation()));
            } catch (Exception e) {
                bean.setEvaluation(entity.getEvaluation());
            }
        }
    }

    public QueryResultEntity toEntity(String runId) {
        QueryResultEntity entity = new QueryResultEntity();
        // For example, run "r1" and query "q7" give "r1_q7". Without a query id a random UUID is
        // used, so each call yields a different id.
        entity.setId(runId + "_" + (this.queryId != null ? this.queryId : UUID.randomUUID().toString()));
        entity.setRunId(runId);
        entity.setQueryId(this.queryId);
        entity.setStatus(this.status);
        entity.setResultFileId(this.resultFileId);
        // The cast truncates toward zero, so 0.0019 seconds is stored as 1 ms.
        entity.setDurationMs((int) (this.durationSeconds * 1000));

        if (actualResult != null) {
            entity.setActualResult(actualResult instanceof String ? (String) actualResult : JSONObject.toJSONString(actualResult));
        }
        if (evaluation != null) {
            entity.setEvaluation(
                    this.evaluation instanceof String ? (String) this.evaluation : JSONObject.toJSONString(this.evaluation));
        }

        return entity;
    }

}
