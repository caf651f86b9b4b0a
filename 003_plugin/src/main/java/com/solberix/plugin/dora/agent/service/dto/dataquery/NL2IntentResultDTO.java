/*
 * Holds the result of turning a natural-language question into intentions: its type, a DSL query
 * string, the completed question, intention beans and quoted info. Nested DTOs describe quoted
 * sentences, intentions and filters.
 */
package com.solberix.plugin.dora.agent.service.dto.dataquery;

import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NL2IntentResultDTO {

    /**
     * 意图类型
     */
    private String intentionType;

    /**
     * 结构化查询 DSL
     */
    private String dsl;

    /**
     * 补全后的完整问句
     */
    private String completedQuery;

    /**
     * 意图对象数组
     */
    private List<AIIntentionBean> intentions;

    /**
     * 引用信息
     */
    private QuotedInfoDTO quotedInfo;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class QuotedInfoDTO {
        private String quotedSentence;
        /**
         * Untyped maps, so readers must look up keys by name.
         */
        private List<Map<String, Object>> quotedIntentions;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class IntentionDTO {

        private String id;
        private String type;
        private List<String> dimensions;
        private List<String> metrics;
        private List<FilterDTO> filters;
        private String aggregation;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class FilterDTO {

        private String field;
        private String op;
        /**
         * Typed as Object, so callers must check its runtime type before use.
         */
        private Object value;
    }
}
