/*
 * Holds the outcome of checking a query: a pass flag, a reason, details and an optional
 * suggestion. It is built through the Lombok builder and flattened by toMap into a string-keyed
 * map.
 */
package com.solberix.plugin.dora.agent.service.conversation.tool;

import lombok.Builder;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/**
 * 查询验证结果
 * 表示查询语句验证的结果，包含是否有效、原因和详细信息
 */
@Data
@Builder
public class QueryValidationResult {

    /**
     * 是否验证通过
     */
    private boolean ok;

    /**
     * 失败原因
     */
    private String reason;

    /**
     * 详细信息
     */
    private String details;

    /**
     * 修复建议（可选）
     */
    private String suggestion;

    /**
     * 转换为 Map，建议为空时不写入
     *
     * @return Map 表示
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("ok", ok);
        map.put("reason", reason);
        map.put("details", details);
        // A null or empty suggestion leaves its key out, so the map holds three keys instead of
        // four. The ok, reason and details keys are always written, even when their values are
        // null.
        if (suggestion != null && !suggestion.isEmpty()) {
            map.put("suggestion", suggestion);
        }
        return map;
    }
}
