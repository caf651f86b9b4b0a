/*
 * Manages stored MCP server configurations. Reads go through MCPConfigRepo, and each entity is
 * converted to an MCPConfigBean. saveMCPConfig validates the bean, assigns an id when it has none,
 * keeps the original creation time on edits, and normalises the transport and enabled fields
 * before persisting. Agent-to-MCP references are held separately in AgentMCPRefRepo and are
 * queried and cleared by trimmed id. deleteMCPConfig touches only the config repo, not those
 * references.
 */
package com.solberix.plugin.dora.agent.service.mcp.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.MCPConfigBean;
import com.solberix.plugin.dora.agent.bean.enums.MCPTransportTypeEnum;
import com.solberix.plugin.dora.agent.entity.mcp.MCPConfigEntity;
import com.solberix.plugin.dora.agent.repository.AgentMCPRefRepo;
import com.solberix.plugin.dora.agent.repository.MCPConfigRepo;
import com.solberix.plugin.dora.agent.service.mcp.MCPConfigService;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

@AutoBind
public class FineMCPConfigService implements MCPConfigService {

    /**
     * Both repositories are resolved once from ConversationContext when the service instance is
     * built, not on each call.
     */
    private final MCPConfigRepo mcpConfigRepo = ConversationContext.getBean(MCPConfigRepo.class);
    private final AgentMCPRefRepo agentMcpRefRepo = ConversationContext.getBean(AgentMCPRefRepo.class);

    @Override
    public List<MCPConfigBean> getAllMCPConfigs() {
        List<MCPConfigEntity> entities = this.mcpConfigRepo.findAll();
        return entities.stream()
                .map(MCPConfigBean::fromEntity)
                .collect(Collectors.toList());
    }

    @Override
    public MCPConfigBean getMCPConfigById(String mcpId) {
        // A blank id returns null without a repo call. Otherwise the repo result goes straight to
        // fromEntity, so how a missing row is handled depends on fromEntity.
        if (StringUtils.isBlank(mcpId)) {
            return null;
        }
        return MCPConfigBean.fromEntity(this.mcpConfigRepo.findById(mcpId));
    }

    @Override
    public List<MCPConfigBean> getMCPConfigsByIds(List<String> mcpIds) {
        // A null or empty id list short-circuits to an empty list, so no repo query is made.
        if (mcpIds == null || mcpIds.isEmpty()) {
            return Collections.emptyList();
        }
        List<MCPConfigEntity> entities = this.mcpConfigRepo.findByIds(mcpIds);
        return entities.stream()
                .map(MCPConfigBean::fromEntity)
                .collect(Collectors.toList());
    }

    @Override
    public List<MCPConfigBean> getEnabledMCPConfigsByIds(List<String> mcpIds) {
        // A config is dropped only when it is null or its enabled flag is explicitly FALSE; a null
        // flag counts as enabled. For example, enabled values [TRUE, null, FALSE] keep the first
        // two.
        return getMCPConfigsByIds(mcpIds).stream()
                .filter(bean -> bean != null && !Boolean.FALSE.equals(bean.getEnabled()))
                .collect(Collectors.toList());
    }

    @Override
    public void saveMCPConfig(MCPConfigBean bean) {
        // Checks run in order: bean, name, transport text, a recognised transport, then the
        // transport-specific field. The first failure throws IllegalArgumentException and nothing
        // is written.
        if (bean == null) {
            throw new IllegalArgumentException("MCP config cannot be null");
        } else if (StringUtils.isBlank(bean.getName())) {
            throw new IllegalArgumentException("MCP name cannot be empty");
        } else if (StringUtils.isBlank(bean.getTransport())) {
            throw new IllegalArgumentException("MCP transport cannot be empty");
        } else {
            MCPTransportTypeEnum transportType = MCPTransportTypeEnum.fromString(bean.getTransport());
            if (transportType == null) {
                throw new IllegalArgumentException("Unsupported MCP transport: " + bean.getTransport());
            } else if ((transportType == MCPTransportTypeEnum.SSE || transportType == MCPTransportTypeEnum.HTTP) && StringUtils.isBlank(bean.getUrl())) {
                throw new IllegalArgumentException("MCP url cannot be empty for transport=" + transportType.name());
            } else if (transportType == MCPTransportTypeEnum.STDIO && StringUtils.isBlank(bean.getCommand())) {
                throw new IllegalArgumentException("MCP command cannot be empty for stdio transport");
            } else {
                long now = System.currentTimeMillis();
                MCPConfigEntity entity;
                // A new config gets a random UUID written back onto the caller's bean before
                // conversion, so the caller can read the generated id after the call.
                if (StringUtils.isBlank(bean.getId())) {
                    bean.setId(UUID.randomUUID().toString());
                    entity = bean.toEntity();
                    entity.setCreatedAt(now);
                } else {
                    // For an existing id, the stored createdAt is carried over so that edits don't
                    // reset it. If the row is missing or has no createdAt, the current time is
                    // used, so an unknown id behaves like an insert.
                    MCPConfigEntity existing = this.mcpConfigRepo.findById(bean.getId());
                    entity = bean.toEntity();
                    entity.setCreatedAt(existing != null && existing.getCreatedAt() != null ? existing.getCreatedAt().longValue() : now);
                }
                // The same timestamp feeds createdAt on inserts and updatedAt, so a new row gets
                // equal values for both.
                entity.setUpdatedAt(now);
                // A missing enabled flag is stored as TRUE, which matches how
                // getEnabledMCPConfigsByIds treats null.
                if (entity.getEnabled() == null) {
                    entity.setEnabled(Boolean.TRUE);
                }
                // The enum name is stored rather than the caller's text, so every spelling that
                // fromString accepts is saved in one form.
                entity.setTransport(transportType.name());
                this.mcpConfigRepo.save(entity);
            }
        }
    }

    @Override
    public void deleteMCPConfig(String mcpId) {
        // Unlike the lookup methods, which return null, false or empty on a blank id, deletion
        // rejects a blank id with an exception.
        if (StringUtils.isBlank(mcpId)) {
            throw new IllegalArgumentException("MCP config id cannot be empty");
        } else {
            this.mcpConfigRepo.remove(mcpId);
        }
    }

    @Override
    public boolean isMCPConfigReferenced(String mcpId) {
        if (StringUtils.isBlank(mcpId)) {
            return false;
        }
        // The id is trimmed before lookup. The config counts as referenced only when the repo
        // returns a non-null, non-empty result.
        return this.agentMcpRefRepo.findByMcpId(mcpId.trim()) != null && !this.agentMcpRefRepo.findByMcpId(mcpId.trim()).isEmpty();
    }

    @Override
    public void clearMCPConfigReference(String mcpId) {
        // A blank id is a silent no-op here rather than an error.
        if (StringUtils.isBlank(mcpId)) {
            return;
        }
        try {
            this.agentMcpRefRepo.removeByMcpId(mcpId.trim());
        } catch (Exception e) {
            // The failure is logged with the untrimmed id, then rethrown wrapped in a
            // RuntimeException so the caller still sees it.
            FineLoggerFactory.getLogger().error("Clear mcp config reference failed, id={}", new Object[]{mcpId, e});
            throw new RuntimeException(e);
        }
    }
}
