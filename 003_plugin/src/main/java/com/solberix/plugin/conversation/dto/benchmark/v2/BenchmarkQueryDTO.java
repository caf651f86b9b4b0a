/*
 * Carries a benchmark query between JSON and the bean layer, converting in both directions. Lombok
 * generates the accessors, fromBean copies each field by hand, and toBean copies by property name;
 * the source type is the only field stored differently, as a String here and an enum on the bean.
 */
package com.solberix.plugin.conversation.dto.benchmark.v2;

import com.solberix.plugin.conversation.bean.benchmark.BenchmarkQueryBean;
import com.solberix.plugin.conversation.bean.benchmark.BenchmarkSourceType;
import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fr.third.springframework.beans.BeanUtils;
import lombok.Data;

/**
 * JSON keys with no matching property are dropped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class BenchmarkQueryDTO {
    private String id;
    private String benchmarkSetId;
    private String text;
    private String sourceType;
    private String subjectId;
    private String tagId;
    /**
     * Lombok strips the "is" prefix from boolean fields, so the accessors are
     * isConfigured()/setConfigured() and the property name is "configured".
     */
    private boolean isConfigured;
    private String checkMode;
    /**
     * fromBean assigns the bean's object directly, so the DTO and the bean share one instance.
     */
    private Object expectedResult;

    /**
     * A null bean throws NullPointerException at the first getter.
     */
    public static BenchmarkQueryDTO fromBean(BenchmarkQueryBean bean) {
        BenchmarkQueryDTO dto = new BenchmarkQueryDTO();
        dto.setId(bean.getId());
        dto.setBenchmarkSetId(bean.getBenchmarkSetId());
        dto.setText(bean.getText());
        dto.setSourceType(bean.getSourceType() != null ? bean.getSourceType().name() : null);
        dto.setSubjectId(bean.getSubjectId());
        dto.setTagId(bean.getTagId());
        dto.setConfigured(bean.isConfigured());
        dto.setCheckMode(bean.getCheckMode());
        dto.setExpectedResult(bean.getExpectedResult());
        return dto;
    }

    public BenchmarkQueryBean toBean() {
        BenchmarkQueryBean bean = new BenchmarkQueryBean();
        BeanUtils.copyProperties(this, bean);
        // sourceType is a String here and an enum on the bean, so it is converted separately
        bean.setSourceType(sourceType != null ? BenchmarkSourceType.valueOf(sourceType) : null);
        return bean;
    }
}
