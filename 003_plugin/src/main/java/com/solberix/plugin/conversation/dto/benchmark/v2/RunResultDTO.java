/*
 * Carries one benchmark run result between JSON and the bean layer. fromBean copies each of the
 * thirteen fields by hand, and toBean copies them by matching property name.
 */
package com.solberix.plugin.conversation.dto.benchmark.v2;

import com.solberix.plugin.conversation.bean.benchmark.RunResultBean;
import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fr.third.springframework.beans.BeanUtils;
import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class RunResultDTO {
    private String queryId;
    private String queryText;
    private String status;
    private String resultFileId;
    /**
     * A primitive, so a JSON payload without this key yields 0.0 rather than null.
     */
    private double durationSeconds;
    private String checkMode;
    private Object actualResult;
    private Object expectedResult;
    private String diffMessage;
    private Object evaluation;
    private Object subjectData;
    private Object allFields;
    private String modelId;

    /**
     * The Object-typed fields are assigned by reference, so mutating them through the DTO also
     * changes the bean. A null bean throws NullPointerException.
     */
    public static RunResultDTO fromBean(RunResultBean bean) {
        RunResultDTO dto = new RunResultDTO();
        dto.setQueryId(bean.getQueryId());
        dto.setQueryText(bean.getQueryText());
        dto.setStatus(bean.getStatus());
        dto.setResultFileId(bean.getResultFileId());
        dto.setDurationSeconds(bean.getDurationSeconds());
        dto.setCheckMode(bean.getCheckMode());
        dto.setActualResult(bean.getActualResult());
        dto.setExpectedResult(bean.getExpectedResult());
        dto.setDiffMessage(bean.getDiffMessage());
        dto.setEvaluation(bean.getEvaluation());
        dto.setSubjectData(bean.getSubjectData());
        dto.setAllFields(bean.getAllFields());
        dto.setModelId(bean.getModelId());
        return dto;
    }

    public RunResultBean toBean() {
        RunResultBean bean = new RunResultBean();
        // Copies each readable DTO property onto a same-named writable bean property with a
        // compatible type; any other property is skipped and left at its default.
        BeanUtils.copyProperties(this, bean);
        return bean;
    }
}
