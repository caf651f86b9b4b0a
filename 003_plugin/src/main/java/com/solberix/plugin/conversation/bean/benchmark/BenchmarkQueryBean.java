/*
 * Converts a benchmark query between its stored entity form and this bean. fromEntity turns the
 * stored source-type name into the enum and tries to parse the expected-data text as JSON, keeping
 * the raw text if that fails. toEntity reverses the mapping: a String expected result is written
 * unchanged and any other object is serialized to JSON.
 */
package com.solberix.plugin.conversation.bean.benchmark;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.conversation.entity.BenchmarkQueryEntity;
import com.solberix.utils.StringUtils;
import lombok.Data;

@Data
public class BenchmarkQueryBean {
    private String id;
    private String benchmarkSetId;
    private String text;
    private BenchmarkSourceType sourceType;
    private String subjectId;
    private String tagId;
    /**
     * This flag is not stored. fromEntity sets it true exactly when the entity's check mode is
     * non-null, and toEntity never writes it.
     */
    private boolean isConfigured;

    // Check configuration
    private String checkMode;
    private Object expectedResult; // Support both structured JSON object and String

    public static BenchmarkQueryBean fromEntity(BenchmarkQueryEntity entity) {
        if (entity == null) {
            return null;
        }
        BenchmarkQueryBean bean = new BenchmarkQueryBean();
        bean.setId(entity.getId());
        bean.setBenchmarkSetId(entity.getBenchmarkSetId());
        bean.setText(entity.getQueryText());
        bean.setSourceType(parseSourceType(entity.getSourceType()));
        bean.setSubjectId(entity.getSubjectId());
        bean.setTagId(entity.getTagId());
        bean.setCheckMode(entity.getCheckMode());

        if (entity.getExpectedData() != null) {
            bean.setExpectedResult(parseExpectedData(entity.getExpectedData()));
        }
        bean.setConfigured(entity.getCheckMode() != null);
        return bean;
    }

    /**
     * Any parse failure keeps the original text, so an expected value that is not valid JSON
     * survives as a String.
     */
    private static Object parseExpectedData(String data) {
        try {
            // Try to parse as JSON object first
            return JSONObject.parse(data);
        } catch (Exception e) {
            // If not valid JSON, return as raw String
            return data;
        }
    }

    /**
     * Null or empty names, and names that match no constant exactly (valueOf is case-sensitive),
     * both become null instead of failing the conversion.
     */
    private static BenchmarkSourceType parseSourceType(String sourceType) {
        if (StringUtils.isEmpty(sourceType)) {
            return null;
        }
        try {
            return BenchmarkSourceType.valueOf(sourceType);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public BenchmarkQueryEntity toEntity() {
        BenchmarkQueryEntity entity = new BenchmarkQueryEntity();
        entity.setId(this.id);
        entity.setBenchmarkSetId(this.benchmarkSetId);
        entity.setQueryText(this.text);
        entity.setSourceType(this.sourceType != null ? this.sourceType.name() : null);
        entity.setSubjectId(this.subjectId);
        entity.setTagId(this.tagId);
        entity.setCheckMode(this.checkMode);
        // A String that itself holds JSON is stored as that text, so the next fromEntity returns
        // it parsed rather than as a String.
        if (this.expectedResult != null) {
            entity.setExpectedData(
                    this.expectedResult instanceof String
                            ? (String) this.expectedResult
                            : JSONObject.toJSONString(this.expectedResult));
        }
        return entity;
    }
}
