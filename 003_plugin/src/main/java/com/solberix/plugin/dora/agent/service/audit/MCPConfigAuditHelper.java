/*
 * Decides whether an MCP configuration update changes any audited field.
 */
package com.solberix.plugin.dora.agent.service.audit;

import com.solberix.plugin.dora.agent.bean.MCPConfigBean;

import java.util.Objects;

/**
 * MCP 配置审计判断。
 */
public class MCPConfigAuditHelper {
    private MCPConfigAuditHelper() {
    }

    /**
     * Compares name, transport, enabled, description, URL, headers, command, args, envs and OAuth
     * config with Objects.equals, so collection and config fields rely on their own equals. If
     * either bean is null the result is false.
     */
    public static boolean isModified(MCPConfigBean existing, MCPConfigBean updated) {
        if (existing == null || updated == null) {
            return false;
        }
        return !Objects.equals(existing.getName(), updated.getName())
                || !Objects.equals(existing.getTransport(), updated.getTransport())
                || !Objects.equals(resolveEnabled(existing), resolveEnabled(updated))
                || !Objects.equals(existing.getDescription(), updated.getDescription())
                || !Objects.equals(existing.getUrl(), updated.getUrl())
                || !Objects.equals(existing.getHeaders(), updated.getHeaders())
                || !Objects.equals(existing.getCommand(), updated.getCommand())
                || !Objects.equals(existing.getArgs(), updated.getArgs())
                || !Objects.equals(existing.getEnvs(), updated.getEnvs())
                || !Objects.equals(existing.getOauthConfig(), updated.getOauthConfig());
    }

    /**
     * Treats a missing enabled flag as true, so null and TRUE compare equal and only an explicit
     * FALSE differs from an unset flag.
     */
    private static Boolean resolveEnabled(MCPConfigBean bean) {
        return bean.getEnabled() == null ? Boolean.TRUE : bean.getEnabled();
    }
}
