/*
 * Decides whether a model configuration update is a real change, and picks the object id to record
 * for a connection test.
 */
package com.solberix.plugin.dora.agent.service.audit;

import com.solberix.plugin.dora.agent.bean.LLMConfigBean;
import com.fr.stable.StringUtils;

import java.util.Objects;

/**
 * 模型配置审计判断。
 */
public class LLMConfigAuditHelper {
    private LLMConfigAuditHelper() {
    }

    /**
     * True when protocol, name, API key, endpoint, API version or context window tokens differ by
     * Objects.equals. If either bean is null it reports no change, and fields not listed never
     * count.
     */
    public static boolean isModified(LLMConfigBean existing, LLMConfigBean updated) {
        if (existing == null || updated == null) {
            return false;
        }
        return !Objects.equals(existing.getProtocol(), updated.getProtocol())
                || !Objects.equals(existing.getName(), updated.getName())
                || !Objects.equals(existing.getApiKey(), updated.getApiKey())
                || !Objects.equals(existing.getEndPoint(), updated.getEndPoint())
                || !Objects.equals(existing.getApiVersion(), updated.getApiVersion())
                || !Objects.equals(existing.getContextWindowTokens(), updated.getContextWindowTokens());
    }

    /**
     * Falls back to the name when the id is empty; for example, id "" with name "m1" gives "m1".
     */
    public static String resolveTestObjectId(String id, String name) {
        return StringUtils.isEmpty(id) ? name : id;
    }
}
