/*
 * Turns an AgentBean into a FineHarnessWorkerAgent. Skills are resolved through SkillRegistry,
 * from inline skill configs when present and otherwise from skill ids, then passed with the
 * monitor log collector, bridge connector, run registry and protocol adaptor to the builder. Those
 * collaborators are fixed when the factory is constructed and shared by every agent it creates. A
 * skill that is blank, missing or throws is logged and skipped, so an agent can be built with
 * fewer skills than configured, or none.
 */
package com.solberix.plugin.dora.agent.service.chat;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.core.Agent;
import com.solberix.plugin.dora.agent.core.monitor.MonitorLogCollector;
import com.solberix.plugin.dora.agent.core.monitor.MonitorRecorder;
import com.solberix.plugin.dora.agent.core.skill.Skill;
import com.solberix.plugin.dora.agent.core.skill.SkillRegistry;
import com.solberix.plugin.dora.agent.service.bridge.AgentCoreBridgeConnector;
import com.solberix.plugin.dora.agent.service.bridge.AgentCoreBridgeProtocolAdaptor;
import com.solberix.plugin.dora.agent.service.chat.run.DoraAgentRunRegistry;
import com.solberix.plugin.dora.agent.service.runtime.FineHarnessWorkerAgent;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Agent工厂实现
 * 创建 FineHarnessWorkerAgent 实例
 */
@AutoBind
public class FineAgentFactory implements AgentFactory {

    private final SkillRegistry skillRegistry;
    private final MonitorLogCollector monitorLogCollector;
    private final AgentCoreBridgeConnector bridgeConnector;
    private final DoraAgentRunRegistry runRegistry;
    private final AgentCoreBridgeProtocolAdaptor protocolAdaptor;

    /**
     * The default constructor wraps the MonitorRecorder bean in a new MonitorLogCollector held by
     * this factory; the package-private constructor lets callers in the same package pass all five
     * collaborators directly.
     */
    public FineAgentFactory() {
        this(
                ConversationContext.getBean(SkillRegistry.class),
                new MonitorLogCollector(ConversationContext.getBean(MonitorRecorder.class)),
                ConversationContext.getBean(AgentCoreBridgeConnector.class),
                ConversationContext.getBean(DoraAgentRunRegistry.class),
                ConversationContext.getBean(AgentCoreBridgeProtocolAdaptor.class)
        );
    }

    FineAgentFactory(SkillRegistry skillRegistry, MonitorLogCollector monitorLogCollector,
                     AgentCoreBridgeConnector bridgeConnector, DoraAgentRunRegistry runRegistry,
                     AgentCoreBridgeProtocolAdaptor protocolAdaptor) {
        this.skillRegistry = skillRegistry;
        this.monitorLogCollector = monitorLogCollector;
        this.bridgeConnector = bridgeConnector;
        this.runRegistry = runRegistry;
        this.protocolAdaptor = protocolAdaptor;
    }

    @Override
    public Agent createAgent(AgentBean agentBean) {
        // Enforces the null contract of AgentFactory before any skill lookup happens.
        if (agentBean == null) {
            throw new IllegalArgumentException("agentBean cannot be null");
        }

        // 优先从skillConfigs创建skill实例
        List<Skill> skills;
        // Inline configs take precedence: a non-empty skillConfigs list means skillIds is ignored
        // entirely. With skillConfigs empty or null and skillIds ["a"], skill "a" is loaded by id.
        if (agentBean.getSkillConfigs() != null && !agentBean.getSkillConfigs().isEmpty()) {
            skills = resolveSkillsFromConfigs(agentBean.getSkillConfigs());
        } else {
            // 否则从skillIds加载
            skills = resolveSkills(agentBean.getSkillIds());
        }

        // 构建 FineHarnessWorkerAgent 实例
        return builder()
                .agentBean(agentBean)
                .skills(skills)
                .monitorLogCollector(monitorLogCollector)
                .bridgeConnector(bridgeConnector)
                .runRegistry(runRegistry)
                .protocolAdaptor(protocolAdaptor)
                .build();
    }

    private List<Skill> resolveSkills(List<String> skillIds) {
        // Null or empty ids yield an immutable empty list, so callers must not add to the returned
        // list in this case.
        if (skillIds == null || skillIds.isEmpty()) {
            return Collections.emptyList();
        }

        List<Skill> skills = new ArrayList<>();
        for (String skillId : skillIds) {
            // Null and whitespace-only ids are skipped with a warning instead of being sent to the
            // registry.
            if (skillId == null || skillId.trim().isEmpty()) {
                FineLoggerFactory.getLogger().warn("Skill id is empty, skipping");
                continue;
            }

            // Each id is resolved independently; a registry exception is logged and the loop
            // continues, so one broken skill does not stop the agent from being created.
            try {
                Skill skill = skillRegistry.getSkill(skillId);
                if (skill != null) {
                    skills.add(skill);
                    FineLoggerFactory.getLogger().info("Successfully loaded skill: {} ({})",
                            skill.getName(), skillId);
                } else {
                    FineLoggerFactory.getLogger().warn("Skill not found in registry: {}", skillId);
                }
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Failed to resolve skill: {}", skillId, e);
            }
        }

        // Flags a configured agent that ends up with no skills; for ids ["", "x"] where "x" is not
        // registered, this logs "from 2 configured skills" and returns an empty list.
        if (skills.isEmpty() && !skillIds.isEmpty()) {
            FineLoggerFactory.getLogger()
                    .warn("No valid skills resolved from {} configured skills", skillIds.size());
        }

        return skills;
    }

    /**
     * 从skillConfigs创建skill实例
     */
    private List<Skill> resolveSkillsFromConfigs(List<SkillBean> skillConfigs) {
        // Entries that are null or have a null id are skipped without logging; the registry
        // receives the whole SkillBean rather than just its id. A null result is logged at info
        // level only, and an all-failed list is returned without the summary warning resolveSkills
        // emits.
        List<Skill> skills = new ArrayList<>();
        for (SkillBean config : skillConfigs) {
            if (config == null || config.getId() == null) {
                continue;
            }
            try {
                Skill skill = skillRegistry.getSkill(config);
                if (skill != null) {
                    skills.add(skill);
                    FineLoggerFactory.getLogger()
                            .info("Successfully loaded skill from config: {} ({})",
                                    skill.getName(), config.getId());
                } else {
                    FineLoggerFactory.getLogger()
                            .info("Skill creation returned null for config: {}", config.getId());
                }
            } catch (Exception e) {
                FineLoggerFactory.getLogger()
                        .error("Failed to resolve skill from config: {}", config.getId(), e);
            }
        }
        return skills;
    }

    /**
     * The builder does not pick up this factory's collaborators; each must be set explicitly, and
     * any left unset is passed to the agent as null.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private AgentBean agentBean;
        private List<Skill> skills;
        private MonitorLogCollector monitorLogCollector;
        private AgentCoreBridgeConnector bridgeConnector;
        private DoraAgentRunRegistry runRegistry;
        private AgentCoreBridgeProtocolAdaptor protocolAdaptor;

        public Builder agentBean(AgentBean agentBean) {
            this.agentBean = agentBean;
            return this;
        }

        public Builder skills(List<Skill> skills) {
            this.skills = skills;
            return this;
        }

        public Builder monitorLogCollector(MonitorLogCollector monitorLogCollector) {
            this.monitorLogCollector = monitorLogCollector;
            return this;
        }

        public Builder bridgeConnector(AgentCoreBridgeConnector bridgeConnector) {
            this.bridgeConnector = bridgeConnector;
            return this;
        }

        public Builder runRegistry(DoraAgentRunRegistry runRegistry) {
            this.runRegistry = runRegistry;
            return this;
        }

        public Builder protocolAdaptor(AgentCoreBridgeProtocolAdaptor protocolAdaptor) {
            this.protocolAdaptor = protocolAdaptor;
            return this;
        }

        /**
         * Each call constructs a new agent from the fields as currently held, handing over the
         * skills list reference as given.
         */
        public FineHarnessWorkerAgent build() {
            return new FineHarnessWorkerAgent(
                    agentBean,
                    skills,
                    monitorLogCollector,
                    bridgeConnector,
                    runRegistry,
                    protocolAdaptor
            );
        }
    }
}
