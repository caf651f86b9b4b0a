/*
 * Supplies two checks for auditing LLM configuration saves: whether an update changed any of six
 * audited fields, and which identifier to log for a configuration.
 */
package com.solberix.plugin.dora.agent.service.audit;

import com.solberix.plugin.dora.agent.bean.LLMConfigBean;
import com.fr.stable.StringUtils;

import java.util.Objects;

/**
 * LLM 配置审计辅助工具类
 */
public class LLMConfigAuditHelper {

    private LLMConfigAuditHelper() {
    }

    /**
     * 判断 LLM 配置更新后是否存在业务字段变化
     */
    public static boolean isModified(LLMConfigBean existing, LLMConfigBean updated) {
        // A missing side is reported as unmodified rather than as a change.
        if (existing == null || updated == null) {
            return false;
        }
        // Fields other than these six are ignored, and each comparison is plain equals, including
        // for the API key.
        return !Objects.equals(existing.getProtocol(), updated.getProtocol())
                || !Objects.equals(existing.getName(), updated.getName())
                || !Objects.equals(existing.getApiKey(), updated.getApiKey())
                || !Objects.equals(existing.getEndPoint(), updated.getEndPoint())
                || !Objects.equals(existing.getApiVersion(), updated.getApiVersion())
                || !Objects.equals(existing.getContextWindowTokens(), updated.getContextWindowTokens());
    }

    /**
     * 生成审计对象 ID
     */
    public static String resolveCheckObjectId(String id, String name) {
        // A null or empty id falls back to the name: (null, "cfgA") gives "cfgA", while ("id1",
        // "cfgA") gives "id1".
        return StringUtils.isEmpty(id) ? name : id;
    }
}
