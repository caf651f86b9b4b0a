/*
 * Lombok holder for the options list returned by a range lookup.
 */
package com.solberix.plugin.dora.agent.service.skill.fr.dto;

import lombok.Data;

import java.util.List;

/**
 * 参数范围查询结果：参数的可选值。
 */
@Data
public class ParamsRangeResponse {
    private List<Option> options;

    /**
     * 一个可选值：显示文本与实际值。
     */
    @Data
    public static class Option {
        private String text;
        /**
         * Kept as Object, so numbers, strings or other JSON values pass through unchanged.
         */
        private Object value;
    }
}
