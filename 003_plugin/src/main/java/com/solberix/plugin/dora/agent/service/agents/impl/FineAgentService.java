/*
 * Stores, loads, publishes and deletes agent definitions, keeping the agent row, its skill link
 * rows, its MCP link rows and the inline skill JSON in step. Writes go through saveAgent in this
 * order: inline skills, then the agent row, then a diff of the skill links under a per-agent lock
 * with deadlock retry, then a full replacement of the MCP links, and last the deletion of skills
 * that are no longer linked. Reads rebuild a bean from the stored skill JSON, or from the link
 * table when that JSON is empty, and convert the avatar reference into its response form.
 * Publishing freezes the current bean as encoded JSON inside the row, and published reads parse
 * that snapshot instead of the live fields. A system agent with a fixed id is created, or given
 * any system skills it lacks, by ensureDoraAgent.
 */
package com.solberix.plugin.dora.agent.service.agents.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.entity.agent.AgentEntity;
import com.solberix.plugin.conversation.entity.agent.AgentSkillEntity;
import com.solberix.plugin.conversation.repository.AgentRepo;
import com.solberix.plugin.conversation.repository.AgentSkillRepo;
import com.solberix.plugin.conversation.util.LockUtil;
import com.solberix.plugin.conversation.util.UnicodeUtil;
import com.solberix.plugin.copilot.CopilotUtils;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.AgentSessionExperienceConfig;
import com.solberix.plugin.dora.agent.bean.LLMConfigBean;
import com.solberix.plugin.dora.agent.bean.ScheduledPushTaskBean;
import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.enums.AgentStatus;
import com.solberix.plugin.dora.agent.bean.enums.AgentType;
import com.solberix.plugin.dora.agent.entity.mcp.AgentMCPRefEntity;
import com.solberix.plugin.dora.agent.repository.AgentMCPRefRepo;
import com.solberix.plugin.dora.agent.repository.ScheduledPushTaskRepo;
import com.solberix.plugin.dora.agent.service.agents.AgentService;
import com.solberix.plugin.dora.agent.service.agents.DoraSystemAgentDefinition;
import com.solberix.plugin.dora.agent.service.dto.AgentCountLimitDTO;
import com.solberix.plugin.dora.agent.service.dto.AgentDTO;
import com.solberix.plugin.dora.agent.service.dto.AgentNameDTO;
import com.solberix.plugin.dora.agent.service.image.ImageReferenceHelper;
import com.solberix.plugin.dora.agent.service.llm.LLMConfigService;
import com.solberix.plugin.dora.agent.service.skill.SkillService;
import com.solberix.plugin.dora.auth.service.DoraAuthorizationService;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.solberix.plugin.dora.lic.context.DoraLicenseContext;
import com.solberix.plugin.dora.lic.enums.LimitKeys;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.fasterxml.jackson.core.type.TypeReference;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Fine Agent服务实现
 */
@AutoBind
public class FineAgentService implements AgentService {
    /**
     * i18n key whose localized text prefixes generated default names, which then receive a
     * two-digit counter such as 01.
     */
    private static final String AGENT_DEFAULT_NAME_PREFIX_KEY = "Fine-Plugin-ChatBI_Dora_Agent_Default_Name_Prefix";
    /**
     * Global lock held across the count-limit check and the save in both createAgent overloads, so
     * two concurrent creations cannot both pass the limit or pick the same generated name.
     */
    private static final String CREATE_AGENT_LOCK = "create_agent_lock";
    /**
     * Joined with the agent id to form a per-agent lock, so skill-link syncs for different agents
     * run in parallel while syncs for the same agent run one after another.
     */
    private static final String AGENT_SKILL_SYNC_LOCK_PREFIX = "dora_agent_skill_sync_";
    /**
     * Counts total attempts, including the first: with 3, a deadlock on the third attempt is
     * rethrown.
     */
    private static final int AGENT_SKILL_SYNC_MAX_RETRY = 3;
    /**
     * Milliseconds multiplied by the attempt number, giving a 50 ms wait after the first failure
     * and 100 ms after the second.
     */
    private static final long AGENT_SKILL_SYNC_RETRY_BASE_INTERVAL = 50L;
    /**
     * MySQL vendor error code for a deadlock, as reported through SQLException.getErrorCode.
     */
    private static final int MYSQL_DEADLOCK_ERROR_CODE = 1213;
    /**
     * SQLSTATE for a transaction rolled back by the database, which covers drivers that report a
     * deadlock only through the state.
     */
    private static final String SQL_STATE_TRANSACTION_ROLLBACK = "40001";

    /**
     * Collaborators are looked up from the conversation context when this service is constructed,
     * so they must already be registered there by then.
     */
    private final AgentRepo agentRepo = ConversationContext.getBean(AgentRepo.class);
    private final AgentSkillRepo agentSkillRepo = ConversationContext.getBean(AgentSkillRepo.class);
    private final AgentMCPRefRepo agentMcpRefRepo = ConversationContext.getBean(AgentMCPRefRepo.class);
    private final SkillService skillService = ConversationContext.getBean(SkillService.class);
    private final LLMConfigService llmConfigService = ConversationContext.getBean(LLMConfigService.class);
    private final DoraAuthorizationService authorizationService = ConversationContext.getBean(DoraAuthorizationService.class);

    @Override
    public List<AgentBean> getAllAgents() {
        // Loads the skills and MCP refs for each row separately, so every agent costs extra
        // repository queries.
        return agentRepo.findAll().stream()
                .map(entity -> {
                    AgentBean bean = loadAgentWithSkills(entity);
                    restoreAvatarFromFile(bean);
                    return bean;
                })
                .collect(Collectors.toList());
    }

    @Override
    public List<AgentBean> getPublishedWorkspaceDisplayAgents() {
        // Null rows are skipped, and only rows whose publishToWorkspace is TRUE are kept, so null
        // counts as false. Beans are built from the live row fields without skills, not from the
        // published snapshot.
        return agentRepo.findByStatus(AgentStatus.PUBLISHED.name()).stream()
                .filter(Objects::nonNull)
                .filter(entity -> Boolean.TRUE.equals(entity.getPublishToWorkspace()))
                .map(entity -> {
                    AgentBean bean = AgentBean.fromEntity(entity, null);
                    restoreAvatarFromFile(bean);
                    return bean;
                })
                .collect(Collectors.toList());
    }

    @Override
    public List<AgentBean> getEditableAgents(UserAuthority userAuthority) {
        // Super admins get every agent fully loaded, and everyone else gets only the agents they
        // created.
        if (authorizationService.isSuperAdmin(userAuthority)) {
            return getAllAgents();
        }

        // A null authority or a blank user name yields an empty list rather than all agents.
        String currentUsername = userAuthority == null ? null : userAuthority.getUserName();
        if (StringUtils.isBlank(currentUsername)) {
            return new ArrayList<>();
        }

        return agentRepo.findByCreatedBy(currentUsername).stream()
                .map(this::loadAgentWithSkills)
                .peek(this::restoreAvatarFromFile)
                .collect(Collectors.toList());
    }

    @Override
    public List<AgentDTO> getEditableAgentSummaries(UserAuthority userAuthority) {
        // Follows the same visibility rule as getEditableAgents but builds light summary DTOs
        // without skill or MCP lookups.
        if (authorizationService.isSuperAdmin(userAuthority)) {
            return agentRepo.findAll().stream()
                    .map(this::toAgentSummaryDTO)
                    .collect(Collectors.toList());
        }

        String currentUsername = userAuthority == null ? null : userAuthority.getUserName();
        if (StringUtils.isBlank(currentUsername)) {
            return new ArrayList<>();
        }

        return agentRepo.findByCreatedBy(currentUsername).stream()
                .map(this::toAgentSummaryDTO)
                .collect(Collectors.toList());
    }

    @Override
    public List<AgentNameDTO> getEditableAgentNames(UserAuthority userAuthority) {
        // Returns names only, and toAgentNameDTO decodes the stored four-byte-character encoding.
        if (authorizationService.isSuperAdmin(userAuthority)) {
            return agentRepo.findAll().stream()
                    .map(this::toAgentNameDTO)
                    .collect(Collectors.toList());
        }

        String currentUsername = userAuthority == null ? null : userAuthority.getUserName();
        if (StringUtils.isBlank(currentUsername)) {
            return new ArrayList<>();
        }

        return agentRepo.findByCreatedBy(currentUsername).stream()
                .map(this::toAgentNameDTO)
                .collect(Collectors.toList());
    }

    @Override
    public AgentBean getAgentById(String id) {
        // An unknown id gives a null entity, and both helpers pass null through, so the method
        // returns null.
        AgentEntity entity = agentRepo.findById(id);
        AgentBean bean = loadAgentWithSkills(entity);
        restoreAvatarFromFile(bean);
        return bean;
    }

    @Override
    public AgentBean getAgentSummaryById(String id) {
        // Builds from the row fields alone, skipping the skill and MCP loading that getAgentById
        // performs.
        AgentEntity entity = agentRepo.findById(id);
        AgentBean bean = AgentBean.fromSummaryEntity(entity);
        restoreAvatarFromFile(bean);
        return bean;
    }

    @Override
    public List<SkillBean> getAgentSkills(String id) {
        // Reads skill ids from the link table rather than the inline JSON and resolves each one
        // through SkillService.
        if (StringUtils.isEmpty(id)) {
            return new ArrayList<>();
        }

        // loadAgentSkills swallows repository errors, so a failed lookup also ends up as an empty
        // list here.
        List<String> skillIds = loadAgentSkills(id);
        if (skillIds.isEmpty()) {
            return new ArrayList<>();
        }

        // Skills that no longer resolve are dropped, so the result can be shorter than the list of
        // linked ids.
        return skillIds.stream()
                .map(skillService::getSkillById)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    public void saveAgent(AgentBean bean) {
        // Beans without an id are silently ignored, so the id must be assigned before this call;
        // createAgent assigns a random UUID.
        if (bean == null || bean.getId() == null) {
            return;
        }

        // Read before anything is written, so the old avatar can be compared and the old publish
        // fields can be carried over.
        AgentEntity existing = agentRepo.findById(bean.getId());
        // Puts the avatar into storage form, keyed by agent id, before toEntity copies it into the
        // row.
        bean.setAvatar(ImageReferenceHelper.normalizeForStorage(bean.getAvatar(), "agent-avatar-" + bean.getId()));

        // 若携带 skillConfigs，先逐个保存 skill
        saveSkillConfigs(bean.getSkillConfigs());

        AgentEntity entity = bean.toEntity();
        // Removes the previous avatar attachment when the new reference replaces it; on a first
        // save there is no previous one.
        ImageReferenceHelper.removeStaleAttachment(existing == null ? null : existing.getAvatar(), entity.getAvatar());

        // 设置时间戳
        if (entity.getCreatedAt() == null) {
            entity.setCreatedAt(System.currentTimeMillis());
        }
        // updatedAt is refreshed on every save, while a createdAt the bean already carries is
        // kept.
        entity.setUpdatedAt(System.currentTimeMillis());

        // 设置默认状态
        if (entity.getStatus() == null) {
            entity.setStatus(AgentStatus.DRAFT.name());
        }

        // 如果是更新操作，保留发布相关字段
        if (existing != null) {
            // Publish state belongs to publishAgent and unpublishAgent. A save replaces the status
            // set above with the stored one, so editing a published agent never changes its live
            // snapshot.
            entity.setPublishedConfig(existing.getPublishedConfig());
            entity.setStatus(existing.getStatus());
            entity.setPublishedAt(existing.getPublishedAt());
        }

        // 捕获覆盖前的旧 skillIds，用于清理被移除的 skill
        List<String> oldSkillIds = loadAgentSkills(bean.getId());

        // 保存 Agent 主表信息
        agentRepo.save(entity);

        // 处理 skillIds：有 skillConfigs 时以其为准，再写关联表
        List<String> effectiveSkillIds = resolveEffectiveSkillIds(bean);
        // Throws after the agent row is already saved, so a failure leaves the new row with the
        // old links and skips the MCP sync and the orphan cleanup.
        syncAgentSkills(bean.getId(), effectiveSkillIds);

        // 处理 MCP 配置引用
        syncAgentMcpRefs(bean.getId(), bean.getMcpConfigIds());

        // 清理之前关联但现在被移除的 skill
        cleanupOrphanedSkills(oldSkillIds, effectiveSkillIds);
    }

    @Override
    public void ensureDoraAgent() {
        // Null means no row exists yet under the fixed system id.
        AgentBean existing = loadAgentForPersistence("50eedff9-1b61-4073-9a40-2abbc324cb0b");
        if (existing == null) {
            // First run: builds the definition with the first available LLM config, or null if
            // there is none, and publishes it at once so it appears in published lists.
            saveAgent(DoraSystemAgentDefinition.build(resolveDoraLlmConfigId(null)));
            publishAgent("50eedff9-1b61-4073-9a40-2abbc324cb0b");
        } else {
            // The existing agent keeps its current skills, and only the system skills it lacks are
            // appended.
            boolean changed = mergeMissingDoraSystemSkills(existing);
            if (changed) {
                saveAgent(existing);
            }
            // Republishes when the draft changed, or when the stored snapshot is missing,
            // unparseable or lacks a system skill id.
            if (changed || publishedDoraAgentNeedsRefresh()) {
                refreshDoraAgentPublishedConfig();
            }
        }
    }

    @Override
    public void saveDoraAgentLlmConfig(String id, String llmConfigId) {
        // Only the fixed system agent id is accepted here.
        if (!"50eedff9-1b61-4073-9a40-2abbc324cb0b".equals(id)) {
            throw new IllegalArgumentException("Dora agent id cannot be changed");
        }

        AgentBean existing = loadAgentForPersistence(id);
        // The row must exist and resolve to the DORA type; otherwise nothing is saved.
        if (existing == null || existing.resolveAgentType() != AgentType.DORA) {
            throw new IllegalArgumentException("Dora agent not found: " + id);
        }
        // A blank id clears the LLM selection, while a non-blank id must exist or an exception is
        // thrown before anything is saved.
        existing.setLlmConfigId(normalizeDoraLlmConfigId(llmConfigId));
        // saveAgent keeps the stored publish fields, so this change does not reach the published
        // snapshot.
        existing.setPublishToWorkspace(true);
        saveAgent(existing);
    }

    /**
     * 覆盖写入 agent.skillIds 后，找出"被移除"的 skill，
     * 逐个交给 SkillService 删除。
     */
    private void cleanupOrphanedSkills(List<String> oldSkillIds, List<String> newSkillIds) {
        // With no previous links there is nothing to clean up.
        if (CollectionUtils.isEmpty(oldSkillIds)) {
            return;
        }
        // A null new list counts as empty, so every old id becomes a deletion candidate.
        Set<String> newSet = new java.util.HashSet<>(newSkillIds != null ? newSkillIds : new ArrayList<>());
        for (String oldId : oldSkillIds) {
            // Example: old [a, b, c] and new [b] delete a and c; blank ids are skipped.
            if (StringUtils.isEmpty(oldId) || newSet.contains(oldId)) {
                continue;
            }
            // Each deletion is isolated, so a failure is logged, the loop continues and the agent
            // save is already done.
            try {
                skillService.deleteSkill(oldId);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Cleanup removed skill failed, skillId={}", oldId, e);
            }
        }
    }

    /**
     * 若携带内联 skillConfigs 列表，逐个保存 id 非空的 skill。
     */
    private void saveSkillConfigs(List<SkillBean> skills) {
        if (skills == null || skills.isEmpty()) {
            return;
        }
        for (SkillBean skill : skills) {
            // Skills without an id are not saved, and resolveEffectiveSkillIds drops them too, so
            // they never get linked.
            if (skill == null || StringUtils.isEmpty(skill.getId())) {
                continue;
            }
            skillService.saveSkill(skill);
        }
    }

    /**
     * 解析保存后的有效 skillIds：有内联 skillConfigs 时取其 id，否则使用 bean.skillIds。
     */
    private List<String> resolveEffectiveSkillIds(AgentBean bean) {
        List<SkillBean> configs = bean.getSkillConfigs();
        // Inline configs win even when skillIds is also set: configs [s1, s2] with skillIds [s3]
        // give [s1, s2]. An empty configs list falls back to skillIds.
        if (configs != null && !configs.isEmpty()) {
            return configs.stream()
                    .filter(c -> c != null && StringUtils.isNotEmpty(c.getId()))
                    .map(SkillBean::getId)
                    .collect(Collectors.toList());
        }
        // Returns the bean's own list when it is present, not a copy.
        return bean.getSkillIds() != null ? bean.getSkillIds() : new ArrayList<>();
    }

    private AgentBean loadAgentForPersistence(String id) {
        // Same full load as getAgentById but without converting the avatar, so the bean keeps its
        // stored reference when it is passed back to saveAgent.
        return loadAgentWithSkills(agentRepo.findById(id));
    }

    private boolean mergeMissingDoraSystemSkills(AgentBean agent) {
        if (agent == null) {
            return false;
        }

        // Works on a copy, so the bean's list changes only if the merge finds something to add.
        List<SkillBean> currentSkills = agent.getSkillConfigs() == null
                ? new ArrayList<>()
                : new ArrayList<>(agent.getSkillConfigs());
        Set<String> currentSkillIds = currentSkills.stream()
                .filter(Objects::nonNull)
                .map(SkillBean::getId)
                .filter(StringUtils::isNotEmpty)
                .collect(java.util.stream.Collectors.toCollection(java.util.HashSet::new));
        boolean changed = false;

        // Missing system skills are appended in definition order after the agent's existing
        // skills.
        for (SkillBean systemSkill : DoraSystemAgentDefinition.buildSkillConfigs()) {
            // Example: current ids {a, b} and system skills [b, c] append c and set changed to
            // true.
            if (systemSkill == null || StringUtils.isEmpty(systemSkill.getId()) || currentSkillIds.contains(systemSkill.getId())) {
                continue;
            }
            currentSkills.add(systemSkill);
            currentSkillIds.add(systemSkill.getId());
            changed = true;
        }

        if (changed) {
            // skillIds is rebuilt from the merged configs so both fields list the same ids.
            agent.setSkillConfigs(currentSkills);
            agent.setSkillIds(currentSkills.stream()
                    .filter(Objects::nonNull)
                    .map(SkillBean::getId)
                    .filter(StringUtils::isNotEmpty)
                    .collect(java.util.stream.Collectors.toList()));
        }
        return changed;
    }

    private boolean publishedDoraAgentNeedsRefresh() {
        // A missing or unparseable snapshot makes getPublishedAgentById return null, which counts
        // as needing a refresh.
        AgentBean publishedAgent = getPublishedAgentById("50eedff9-1b61-4073-9a40-2abbc324cb0b");
        return publishedAgent == null || hasMissingDoraSystemSkills(publishedAgent);
    }

    private void refreshDoraAgentPublishedConfig() {
        AgentEntity entity = agentRepo.findById("50eedff9-1b61-4073-9a40-2abbc324cb0b");
        if (entity == null) {
            return;
        }
        // Keeps the original publish time if one exists, whereas publishAgent stamps the current
        // time.
        long publishedAt = entity.getPublishedAt() == null ? System.currentTimeMillis() : entity.getPublishedAt();
        AgentBean currentBean = loadAgentWithSkills(entity);
        if (currentBean == null) {
            return;
        }
        currentBean.setAgentStatus(AgentStatus.PUBLISHED);
        currentBean.setPublishedAt(publishedAt);
        // The whole bean, with status and publish time already set, is serialized to JSON with
        // four-byte characters encoded; toPublishedBean reverses both steps.
        entity.setPublishedConfig(UnicodeUtil.encodeFourByteChars(CopilotUtils.write(currentBean)));
        entity.setStatus(AgentStatus.PUBLISHED.name());
        entity.setPublishedAt(publishedAt);
        entity.setUpdatedAt(System.currentTimeMillis());
        agentRepo.save(entity);
    }

    private boolean hasMissingDoraSystemSkills(AgentBean agent) {
        // Collects the union of ids from skillConfigs and skillIds and returns true as soon as any
        // system skill id is missing from both.
        Set<String> skillIds = new java.util.HashSet<>();
        if (agent != null && CollectionUtils.isNotEmpty(agent.getSkillConfigs())) {
            skillIds.addAll(agent.getSkillConfigs().stream()
                    .filter(Objects::nonNull)
                    .map(SkillBean::getId)
                    .filter(StringUtils::isNotEmpty)
                    .collect(java.util.stream.Collectors.toList()));
        }
        if (agent != null && CollectionUtils.isNotEmpty(agent.getSkillIds())) {
            skillIds.addAll(agent.getSkillIds().stream()
                    .filter(StringUtils::isNotEmpty)
                    .collect(java.util.stream.Collectors.toList()));
        }
        for (SkillBean systemSkill : DoraSystemAgentDefinition.buildSkillConfigs()) {
            if (systemSkill != null
                    && StringUtils.isNotEmpty(systemSkill.getId())
                    && !skillIds.contains(systemSkill.getId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void deleteAgent(String id) {
        // Everything needed is read before removal: the name for scheduled tasks, the avatar for
        // attachment cleanup and the skill ids for the exclusivity check.
        AgentEntity existing = agentRepo.findById(id);
        AgentBean existingBean = AgentBean.fromSummaryEntity(existing);
        // Copies the current name into scheduled push tasks, so they still carry a name once the
        // agent is gone.
        snapshotScheduledPushAgentName(id, existingBean == null ? null : existingBean.getName());
        // A null new reference makes the old avatar attachment count as stale, so it is removed.
        ImageReferenceHelper.removeStaleAttachment(existing == null ? null : existing.getAvatar(), null);

        // 删除 Agent 前先取其关联的 skillIds，用于清理独占的 skill
        List<String> skillIds = loadAgentSkills(id);
        // Computed before the link rows of this agent are removed below.
        List<String> exclusiveSkillIds = agentSkillRepo.findExclusiveSkillIds(id, skillIds);

        // 删除关联的 skill 信息
        agentSkillRepo.removeByAgentId(id);
        // 删除关联的 MCP 配置引用
        try {
            // A failure to remove MCP links is logged and does not stop the delete, but a failure
            // in the unguarded skill-link removal above aborts it.
            agentMcpRefRepo.removeByAgentId(id);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove agent mcp refs on delete failed, agentId={}", id, e);
        }
        // 删除 Agent 主表信息
        agentRepo.remove(id);
        // 清理被删 agent 独占的 skill 定义
        try {
            // Runs after the row is gone, and a failure is only logged, so the agent stays
            // deleted.
            skillService.deleteExclusiveSkills(exclusiveSkillIds);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Cleanup exclusive skills on agent delete failed, agentId={}", id, e);
        }
    }

    @Override
    public void publishAgent(String id) {
        // An unknown id does nothing.
        AgentEntity entity = agentRepo.findById(id);
        if (entity != null) {
            long now = System.currentTimeMillis();
            // The snapshot combines the live row with the current skills and MCP refs, so later
            // saves reach published readers only after another publish.
            AgentBean currentBean = loadAgentWithSkills(entity);
            currentBean.setAgentStatus(AgentStatus.PUBLISHED);
            currentBean.setPublishedAt(now);
            entity.setPublishedConfig(UnicodeUtil.encodeFourByteChars(CopilotUtils.write(currentBean)));
            entity.setStatus(AgentStatus.PUBLISHED.name());
            entity.setPublishedAt(now);
            entity.setUpdatedAt(now);
            agentRepo.save(entity);
        }
    }

    @Override
    public void unpublishAgent(String id) {
        AgentEntity entity = agentRepo.findById(id);
        if (entity != null) {
            AgentBean existingBean = loadAgentWithSkills(entity);
            // Copies the name into scheduled tasks before the agent stops being published.
            snapshotScheduledPushAgentName(id, existingBean == null ? null : existingBean.getName());
            entity.setStatus(AgentStatus.DRAFT.name());
            entity.setPublishedAt(null);
            // Without a snapshot toPublishedBean returns null, so the agent drops out of the
            // published lists.
            entity.setPublishedConfig(null);
            entity.setUpdatedAt(System.currentTimeMillis());
            agentRepo.save(entity);
        }
    }

    @Override
    public List<AgentBean> getPublishedAgents() {
        // Rows marked PUBLISHED whose snapshot is missing or cannot be parsed are filtered out.
        return agentRepo.findByStatus(AgentStatus.PUBLISHED.name()).stream()
                .map(this::toPublishedBean)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    public AgentBean getPublishedAgentById(String id) {
        // Returns the snapshot, not the live fields, and null for an unknown, unpublished or
        // unparseable agent.
        AgentEntity entity = agentRepo.findById(id);
        return toPublishedBean(entity);
    }

    @Override
    public AgentBean createAgent(AgentType type, UserAuthority userAuthority, Locale locale) {
        // The system agent is created only through ensureDoraAgent.
        if (type == AgentType.DORA) {
            throw new IllegalArgumentException("Dora agent is system-managed");
        }
        // The lock covers the limit check, the name generation and the save, and is released in
        // finally even when the limit check throws.
        LockUtil.lock(CREATE_AGENT_LOCK);
        try {
            checkAgentCountLimit();
            String name = generateUniqueAgentName(locale);
            // A new agent starts as DRAFT with a random UUID and default session settings;
            // userAuthority must be non-null because its user name is read.
            AgentBean bean = AgentBean.builder()
                    .id(UUID.randomUUID().toString())
                    .name(name)
                    .sessionExperienceConfig(buildDefaultSessionExperienceConfig())
                    .agentType(type)
                    .agentStatus(AgentStatus.DRAFT)
                    .createdBy(userAuthority.getUserName())
                    .build();
            saveAgent(bean);
            return bean;
        } finally {
            LockUtil.unlock(CREATE_AGENT_LOCK);
        }
    }

    @Override
    public void createAgent(AgentBean bean) {
        // Applies the same limit check under the lock to a bean the caller built, without the DORA
        // type guard or id assignment, so a bean without an id passes the check and is then
        // ignored by saveAgent.
        LockUtil.lock(CREATE_AGENT_LOCK);
        try {
            checkAgentCountLimit();
            saveAgent(bean);
        } finally {
            LockUtil.unlock(CREATE_AGENT_LOCK);
        }
    }

    /**
     * 测试Agent连接
     * @param connectMethod 连接方式
     * @param apiUrl 请求地址
     * @param apiToken 令牌
     * @return 连接测试结果
     */
    @Override
    public boolean testAgentConnection(String connectMethod, String apiUrl, String apiToken) {
        // 暂未实现真实的连接测试，固定返回 true
        return true;
    }

    private AgentBean toPublishedBean(AgentEntity entity) {
        if (entity == null) {
            return null;
        }
        // An empty snapshot returns null silently, while a parse failure is logged and then
        // returns null.
        if (StringUtils.isNotEmpty(entity.getPublishedConfig())) {
            try {
                // Decodes first and then parses, reversing the write in publishAgent.
                AgentBean bean = CopilotUtils.parse(UnicodeUtil.decodeFourByteChars(entity.getPublishedConfig()), AgentBean.class);
                restoreAvatarFromFile(bean);
                return bean;
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Parse publishedConfig failed, agentId={}", entity.getId(), e);
            }
        }
        return null;
    }

    private AgentBean loadAgentWithSkills(AgentEntity entity) {
        if (entity == null) {
            return null;
        }

        List<SkillBean> skillConfigs = new ArrayList<>();
        List<String> skillIds = new ArrayList<>();

        // 优先解析 skillConfigs JSON（包含完整技能信息）
        String skillConfigsJson = entity.getSkillConfigs();
        // Non-empty inline JSON takes priority over the link table even when the two disagree.
        if (StringUtils.isNotEmpty(skillConfigsJson)) {
            skillConfigs = CopilotUtils.parse(UnicodeUtil.decodeFourByteChars(skillConfigsJson),
                    new TypeReference<List<SkillBean>>() {
                    });
            // 从 skillConfigs 提取 skillIds，保证字段一致性
            if (CollectionUtils.isNotEmpty(skillConfigs)) {
                // Example: configs [{id: a}, {id: ""}, null] give skillIds [a].
                skillIds = skillConfigs.stream()
                        .filter(s -> s != null && s.getId() != null && !s.getId().isEmpty())
                        .map(SkillBean::getId)
                        .collect(Collectors.toList());
            }
        } else {
            // 降级：从关联表获取 skillIds
            skillIds = loadAgentSkills(entity.getId());
            // Each linked id is resolved through SkillService, and missing skills leave only
            // configs shorter: ids [a, b] with b missing give skillIds [a, b] and configs [a].
            if (CollectionUtils.isNotEmpty(skillIds)) {
                skillConfigs = skillIds.stream()
                        .map(skillService::getSkillById)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
            }
        }

        AgentBean bean = AgentBean.fromEntityWithSkills(entity, skillIds, skillConfigs);
        if (bean != null) {
            // MCP refs always come from their link table, whichever source the skills came from.
            bean.setMcpConfigIds(loadAgentMcpRefs(entity.getId()));
        }
        return bean;
    }

    private void snapshotScheduledPushAgentName(String agentId, String agentName) {
        // The name is trimmed, and a blank name or agent id does nothing.
        String snapshotName = StringUtils.trimToNull(agentName);
        if (StringUtils.isBlank(agentId) || snapshotName == null) {
            return;
        }
        try {
            // Looked up on each call rather than held in a field, and a null result skips the
            // update.
            ScheduledPushTaskRepo taskRepo = ConversationContext.getBean(ScheduledPushTaskRepo.class);
            if (taskRepo == null) {
                return;
            }
            List<ScheduledPushTaskBean> tasks = taskRepo.findByAgentId(agentId);
            for (ScheduledPushTaskBean task : tasks) {
                // Only tasks whose stored name differs are rewritten.
                if (task == null || snapshotName.equals(task.getAgentName())) {
                    continue;
                }
                task.setAgentName(snapshotName);
                taskRepo.update(task);
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so a delete or unpublish still goes on.
            FineLoggerFactory.getLogger().error("Snapshot scheduled push agent name failed, agentId={}", agentId, e);
        }
    }

    private List<String> loadAgentSkills(String agentId) {
        try {
            // Errors become an empty list, so callers such as saveAgent then treat the agent as
            // having no previous links.
            return loadAgentSkillsWithoutFallback(agentId);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Load agent skills failed, agentId={}", agentId, e);
            return new ArrayList<>();
        }
    }

    private List<String> loadAgentSkillsWithoutFallback(String agentId) {
        // Lets errors propagate, so a read failure inside the sync aborts it instead of diffing
        // against an empty list.
        List<AgentSkillEntity> agentSkillEntities = agentSkillRepo.findByAgentId(agentId);
        if (agentSkillEntities == null || agentSkillEntities.isEmpty()) {
            return new ArrayList<>();
        }
        return agentSkillEntities.stream()
                .map(AgentSkillEntity::getSkillId)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
    }

    private void syncAgentSkills(String agentId, List<String> skillIds) {
        if (StringUtils.isEmpty(agentId)) {
            return;
        }
        String lockName = AGENT_SKILL_SYNC_LOCK_PREFIX + agentId;
        boolean locked = false;
        try {
            // locked is set only after the lock is held, so finally never unlocks a lock that was
            // not acquired.
            LockUtil.lock(lockName);
            locked = true;
            syncAgentSkillsWithRetry(agentId, skillIds);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Sync agent skills failed, agentId={}", agentId, e);
            // Any failure, including exhausted retries, is wrapped and rethrown to the caller of
            // saveAgent.
            throw new RuntimeException("Failed to sync agent skills", e);
        } finally {
            if (locked) {
                try {
                    // A failure to unlock is only logged, so it does not replace the sync result.
                    LockUtil.unlock(lockName);
                } catch (Exception e) {
                    FineLoggerFactory.getLogger().error("Unlock agent skill sync failed, agentId={}", agentId, e);
                }
            }
        }
    }

    private void syncAgentSkillsWithRetry(String agentId, List<String> skillIds) {
        // Attempts run from 1 to 3, and only deadlock-type failures lead to another attempt.
        for (int attempt = 1; attempt <= AGENT_SKILL_SYNC_MAX_RETRY; attempt++) {
            try {
                syncAgentSkillsOnce(agentId, skillIds);
                return;
            } catch (RuntimeException e) {
                // Non-deadlock errors, and a deadlock on the last attempt, propagate at once.
                if (!isDeadlockException(e) || attempt >= AGENT_SKILL_SYNC_MAX_RETRY) {
                    throw e;
                }
                FineLoggerFactory.getLogger().info("Retry agent skill sync after deadlock, agentId={}, attempt={}", agentId, attempt);
                sleepBeforeRetry(attempt);
            }
        }
    }

    private void syncAgentSkillsOnce(String agentId, List<String> skillIds) {
        // Re-reads the current links on each attempt, so a retry diffs against the state left
        // after the failed attempt.
        List<String> oldSkillIds = normalizeSkillIds(loadAgentSkillsWithoutFallback(agentId));
        List<String> newSkillIds = normalizeSkillIds(skillIds);
        // Example: old [a, b] and new [b, c] give deletions [a] and insertions [c], leaving b
        // untouched.
        List<String> deleteSkillIds = subtractSkillIds(oldSkillIds, newSkillIds);
        List<String> insertSkillIds = subtractSkillIds(newSkillIds, oldSkillIds);

        // When both sets match, nothing is written.
        if (deleteSkillIds.isEmpty() && insertSkillIds.isEmpty()) {
            return;
        }
        if (!deleteSkillIds.isEmpty()) {
            // Deletions run before insertions.
            agentSkillRepo.removeByAgentIdAndSkillIds(agentId, deleteSkillIds);
        }
        if (!insertSkillIds.isEmpty()) {
            agentSkillRepo.batchSave(buildAgentSkillEntities(agentId, insertSkillIds));
        }
    }

    private List<String> normalizeSkillIds(List<String> skillIds) {
        if (skillIds == null || skillIds.isEmpty()) {
            return new ArrayList<>();
        }
        // Drops blanks and duplicates and sorts, so [c, "", a, c] becomes [a, c] and the diff
        // lists come out in a stable order.
        return skillIds.stream()
                .filter(StringUtils::isNotEmpty)
                .distinct()
                .sorted()
                .collect(Collectors.toList());
    }

    private List<String> subtractSkillIds(List<String> source, List<String> target) {
        if (source == null || source.isEmpty()) {
            return new ArrayList<>();
        }
        // A null target counts as empty, and the result keeps the order of the source.
        Set<String> targetSet = new java.util.HashSet<>(target == null ? Collections.emptyList() : target);
        return source.stream()
                .filter(skillId -> !targetSet.contains(skillId))
                .collect(Collectors.toList());
    }

    /**
     * Builds one row per id, each with a random UUID and one shared timestamp.
     */
    private List<AgentSkillEntity> buildAgentSkillEntities(String agentId, List<String> skillIds) {
        List<AgentSkillEntity> entities = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (String skillId : skillIds) {
            AgentSkillEntity entity = new AgentSkillEntity();
            entity.setId(UUID.randomUUID().toString());
            entity.setAgentId(agentId);
            entity.setSkillId(skillId);
            entity.setCreatedAt(now);
            entity.setUpdatedAt(now);
            entities.add(entity);
        }
        return entities;
    }

    private boolean isDeadlockException(Throwable throwable) {
        Throwable current = throwable;
        // Walks the whole cause chain, since drivers and ORM layers usually wrap the SQLException.
        while (current != null) {
            if (current instanceof SQLException) {
                SQLException sqlException = (SQLException) current;
                // Either the MySQL deadlock code or the rollback SQLSTATE is enough to match.
                if (MYSQL_DEADLOCK_ERROR_CODE == sqlException.getErrorCode()
                        || SQL_STATE_TRANSACTION_ROLLBACK.equals(sqlException.getSQLState())) {
                    return true;
                }
            }
            // Matches the Hibernate lock acquisition exception by exact class name, so subclasses
            // of it do not match.
            if ("com.fr.third.org.hibernate.exception.LockAcquisitionException".equals(current.getClass().getName())) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    private void sleepBeforeRetry(int attempt) {
        try {
            // Waits 50 ms after attempt 1 and 100 ms after attempt 2.
            Thread.sleep(AGENT_SKILL_SYNC_RETRY_BASE_INTERVAL * attempt);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, and the wrapped exception leaves the
            // retry loop at once.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while retrying agent skill sync", e);
        }
    }

    /**
     * 加载 Agent 关联的 MCP 配置 ID 列表
     */
    private List<String> loadAgentMcpRefs(String agentId) {
        try {
            // Errors and empty results both give an empty list, so reads still succeed without MCP
            // data.
            List<com.solberix.plugin.dora.agent.entity.mcp.AgentMCPRefEntity> refs = agentMcpRefRepo.findByAgentId(agentId);
            if (refs == null || refs.isEmpty()) {
                return new ArrayList<>();
            }
            // Keeps the order in which the repository returns the refs and drops blank ids.
            return refs.stream()
                    .map(com.solberix.plugin.dora.agent.entity.mcp.AgentMCPRefEntity::getMcpId)
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Load agent mcp refs failed, agentId={}", agentId, e);
            return new ArrayList<>();
        }
    }

    /**
     * 同步 Agent 的 MCP 配置引用（先 remove 全部旧关联，再 batchSave）
     */
    private void syncAgentMcpRefs(String agentId, List<String> mcpIds) {
        try {
            // Replaces everything: old links are removed even when the new list is null or empty,
            // so saving a bean with null mcpConfigIds clears all its MCP links.
            agentMcpRefRepo.removeByAgentId(agentId);
            if (mcpIds == null || mcpIds.isEmpty()) {
                return;
            }
            List<com.solberix.plugin.dora.agent.entity.mcp.AgentMCPRefEntity> entities = new ArrayList<>();
            long now = System.currentTimeMillis();
            // sortOrder counts only the ids that are kept: [m1, "", m2] give m1 = 0 and m2 = 1.
            int order = 0;
            for (String mcpId : mcpIds) {
                if (StringUtils.isEmpty(mcpId)) {
                    continue;
                }
                com.solberix.plugin.dora.agent.entity.mcp.AgentMCPRefEntity entity = new com.solberix.plugin.dora.agent.entity.mcp.AgentMCPRefEntity();
                entity.setId(UUID.randomUUID().toString());
                entity.setAgentId(agentId);
                entity.setMcpId(mcpId);
                entity.setSortOrder(order++);
                entity.setCreatedAt(now);
                entity.setUpdatedAt(now);
                entities.add(entity);
            }
            agentMcpRefRepo.batchSave(entities);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Sync agent mcp refs failed, agentId={}", agentId, e);
            // A write failure propagates, unlike a load failure, and so aborts saveAgent before
            // the orphan skill cleanup.
            throw new RuntimeException("Failed to sync agent mcp refs", e);
        }
    }

    private String normalizeApiUrl(String apiUrl) {
        String trimmed = apiUrl.trim();
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return trimmed;
        }
        return "https://" + trimmed;
    }

    private String normalizeConnectMethod(String connectMethod) {
        String method = connectMethod == null ? "" : connectMethod.trim();
        if (method.isEmpty()) {
            return "OpenAI";
        }
        return method;
    }

    private void restoreAvatarFromFile(AgentBean bean) {
        // Null beans and null avatars are left as they are, and anything else is converted to the
        // response form.
        if (bean == null || bean.getAvatar() == null) {
            return;
        }
        bean.setAvatar(ImageReferenceHelper.normalizeForResponse(bean.getAvatar()));
    }

    private AgentDTO toAgentSummaryDTO(AgentEntity entity) {
        AgentBean bean = AgentBean.fromSummaryEntity(entity);
        restoreAvatarFromFile(bean);
        return AgentDTO.fromBean(bean);
    }

    private AgentNameDTO toAgentNameDTO(AgentEntity entity) {
        if (entity == null) {
            // A null entity becomes a null entry in the returned list.
            return null;
        }
        return AgentNameDTO.builder()
                .id(entity.getId())
                .name(UnicodeUtil.decodeFourByteChars(entity.getName()))
                .build();
    }

    private String generateUniqueAgentName(Locale locale) {
        // Stored names are decoded, so they compare equal to the plain-text candidates.
        Set<String> existingNames = agentRepo.findAllNames().stream()
                .map(UnicodeUtil::decodeFourByteChars)
                .collect(Collectors.toSet());
        // A null locale falls back to Locale.CHINA for the prefix text.
        Locale actualLocale = locale == null ? Locale.CHINA : locale;
        String agentNamePrefix = DoraI18nUtils.getText(actualLocale, AGENT_DEFAULT_NAME_PREFIX_KEY);
        int i = 1;
        while (true) {
            // Picks the lowest unused number padded to two digits: with P01 and P02 taken the
            // result is P03, and past 99 it grows to P100.
            String candidate = agentNamePrefix + String.format("%02d", i);
            if (!existingNames.contains(candidate)) {
                return candidate;
            }
            i++;
        }
    }

    private AgentSessionExperienceConfig buildDefaultSessionExperienceConfig() {
        // New agents get multi-turn on, first-round recommendation off and an empty category list.
        return AgentSessionExperienceConfig.builder()
                .multiTurnEnabled(true)
                .firstRoundRecommendationEnabled(false)
                .categories(new ArrayList<>())
                .build();
    }

    private String resolveDoraLlmConfigId(String existingLlmConfigId) {
        String normalized = trimToNull(existingLlmConfigId);
        // Keeps an existing id only if it still resolves. ensureDoraAgent passes null, so it
        // always takes the first config from getAllLLMConfigs, or null if there are none.
        if (normalized != null && llmConfigService.getLLMConfigById(normalized) != null) {
            return normalized;
        }
        List<LLMConfigBean> configs = llmConfigService.getAllLLMConfigs();
        if (configs == null || configs.isEmpty()) {
            return null;
        }
        return configs.get(0).getId();
    }

    private String normalizeDoraLlmConfigId(String llmConfigId) {
        String normalized = trimToNull(llmConfigId);
        if (normalized == null) {
            return null;
        }
        // Unlike resolveDoraLlmConfigId, an unknown id throws instead of falling back to another
        // config.
        if (llmConfigService.getLLMConfigById(normalized) == null) {
            throw new IllegalArgumentException("Selected LLM not found: " + normalized);
        }
        return normalized;
    }

    private String trimToNull(String value) {
        // Blank input becomes null, and anything else is trimmed.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        return value.trim();
    }

    /**
     * 获取Agent数量限制信息
     */
    @Override
    public AgentCountLimitDTO getAgentCountLimit() {
        // Counts every agent row, including the system agent, narrowed to int.
        int currentCount = (int) agentRepo.count();
        int maxLimit = DoraLicenseContext.getLimit(LimitKeys.AGENT_NUM.getKey());
        return new AgentCountLimitDTO(currentCount, maxLimit);
    }

    /**
     * 检查是否可以创建Agent
     */
    private void checkAgentCountLimit() {
        AgentCountLimitDTO limit = getAgentCountLimit();
        // A limit of 0 or less means no limit; with a limit of 5 and 5 agents, creation is
        // refused.
        if (limit.getMaxLimit() > 0 && limit.getCurrentCount() >= limit.getMaxLimit()) {
            throw new IllegalArgumentException("Agent count has reached the maximum limit: " + limit.getMaxLimit());
        }
    }
}
