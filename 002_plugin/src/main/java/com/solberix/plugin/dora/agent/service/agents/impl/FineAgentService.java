/*
 * Manages agents through their draft and published states. Draft rows are edited in place.
 * Publishing serializes the fully loaded draft into the row's published-config text, and readers
 * of published agents parse that snapshot instead of the live fields. Saving an agent also writes
 * its skill snapshots, replaces its skill, MCP and tag associations, and removes avatar
 * attachments and skills it no longer references. The system agent with a fixed id is created,
 * topped up with system skills and republished on demand. Agent creation checks the licensed agent
 * count, and skill association writes retry when the database reports a deadlock.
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
import com.solberix.plugin.dora.agent.bean.AgentDatasourceSnapshot;
import com.solberix.plugin.dora.agent.bean.AgentSessionExperienceConfig;
import com.solberix.plugin.dora.agent.bean.AgentTagBean;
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
import com.solberix.plugin.dora.agent.service.avatar.AgentDefaultAvatarService;
import com.solberix.plugin.dora.agent.service.dto.AgentCountLimitDTO;
import com.solberix.plugin.dora.agent.service.dto.AgentDTO;
import com.solberix.plugin.dora.agent.service.dto.AgentNameDTO;
import com.solberix.plugin.dora.agent.service.dto.AgentTagDTO;
import com.solberix.plugin.dora.agent.service.image.ImageReferenceHelper;
import com.solberix.plugin.dora.agent.service.llm.LLMConfigService;
import com.solberix.plugin.dora.agent.service.skill.SkillService;
import com.solberix.plugin.dora.agent.service.tag.AgentTagService;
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
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Agent 服务实现，依赖通过 ConversationContext 获取
 */
@AutoBind
public class FineAgentService implements AgentService {

    /**
     * 默认智能体名称前缀国际化 key
     */
    private static final String AGENT_DEFAULT_NAME_PREFIX_KEY = "Fine-Plugin-ChatBI_Dora_Agent_Default_Name_Prefix";
    /**
     * 智能体创建锁名称
     */
    private static final String CREATE_AGENT_LOCK = "create_agent_lock";

    /**
     * Agent 技能引用同步锁前缀。
     */
    private static final String AGENT_SKILL_SYNC_LOCK_PREFIX = "dora_agent_skill_sync_";

    /**
     * 死锁最大尝试次数。
     */
    private static final int AGENT_SKILL_SYNC_MAX_RETRY = 3;

    /**
     * 死锁重试基础等待时间（毫秒）。
     */
    private static final long AGENT_SKILL_SYNC_RETRY_BASE_INTERVAL = 50L;

    /**
     * MySQL 死锁错误码。
     */
    private static final int MYSQL_DEADLOCK_ERROR_CODE = 1213;

    /**
     * 事务回滚 SQLState。
     */
    private static final String SQL_STATE_TRANSACTION_ROLLBACK = "40001";

    /**
     * Collaborators are resolved once in the constructor and then shared by every call; only the
     * scheduled push task repository is looked up later, at the point of use.
     */
    private final AgentRepo agentRepo;

    private final AgentSkillRepo agentSkillRepo;

    private final AgentMCPRefRepo agentMcpRefRepo;

    private final SkillService skillService;

    private final LLMConfigService llmConfigService;

    private final DoraAuthorizationService authorizationService;

    private final AgentTagService agentTagService;

    private final AgentDefaultAvatarService defaultAvatarService;

    private final FineAgentDatasourceSnapshotService datasourceSnapshotService;

    /**
     * 默认构造函数，通过 ConversationContext 获取依赖实例
     */
    public FineAgentService() {
        // Each lookup runs when the service is built, so these beans must already be registered in
        // ConversationContext before this class is instantiated.
        this.agentRepo = ConversationContext.getBean(AgentRepo.class);
        this.agentSkillRepo = ConversationContext.getBean(AgentSkillRepo.class);
        this.agentMcpRefRepo = ConversationContext.getBean(AgentMCPRefRepo.class);
        this.skillService = ConversationContext.getBean(SkillService.class);
        this.llmConfigService = ConversationContext.getBean(LLMConfigService.class);
        this.authorizationService = ConversationContext.getBean(DoraAuthorizationService.class);
        this.agentTagService = ConversationContext.getBean(AgentTagService.class);
        this.defaultAvatarService = ConversationContext.getBean(AgentDefaultAvatarService.class);
        this.datasourceSnapshotService = ConversationContext.getBean(FineAgentDatasourceSnapshotService.class);
    }

    @Override
    public List<AgentBean> getAllAgents() {
        // Loads every agent with its skills and MCP refs, one row at a time; tag details are not
        // filled in here, unlike getAgentById.
        return agentRepo.findAll()
                .stream()
                .map(entity -> {
                    AgentBean bean = loadAgentWithSkills(entity);
                    restoreAvatarFromFile(bean);
                    return bean;
                })
                .collect(Collectors.toList());
    }

    @Override
    public List<AgentBean> getPublishedWorkspaceDisplayAgents() {
        // Published agents are read from their parsed snapshot, so a row whose snapshot fails to
        // parse is dropped rather than shown with live draft data. The workspace flag is also read
        // from the snapshot, not from the draft.
        return agentRepo.findByStatus(AgentStatus.PUBLISHED.name())
                .stream()
                .filter(Objects::nonNull)
                .map(this::toPublishedBean)
                .filter(Objects::nonNull)
                .filter(AgentBean::isPublishToWorkspace)
                .collect(Collectors.toList());
    }

    @Override
    public List<AgentBean> getEditableAgents(UserAuthority userAuthority) {
        // 超级管理员可查看全部智能体
        if (authorizationService.isSuperAdmin(userAuthority)) {
            // Super admins get full agents from getAllAgents, which also loads skills and MCP refs
            // for every row.
            return getAllAgents();
        }
        String currentUsername = userAuthority == null ? null : userAuthority.getUserName();
        // A missing authority or a blank user name yields an empty list, so no agents are visible
        // instead of all of them.
        if (StringUtils.isBlank(currentUsername)) {
            return new ArrayList<>();
        }
        // Ordinary users see only agents whose creator matches their user name exactly.
        return agentRepo.findByCreatedBy(currentUsername)
                .stream()
                .map(this::loadAgentWithSkills)
                .peek(this::restoreAvatarFromFile)
                .collect(Collectors.toList());
    }

    @Override
    public List<AgentDTO> getEditableAgentSummaries(UserAuthority userAuthority) {
        if (authorizationService.isSuperAdmin(userAuthority)) {
            // Summaries come from fromSummaryEntity, so skills and MCP refs are not loaded; tags
            // are then added for the whole list in one batched call.
            List<AgentDTO> agents = agentRepo.findAll()
                    .stream()
                    .map(this::toAgentSummaryDTO)
                    .collect(Collectors.toList());
            return enrichAgentSummaryTags(agents);
        }
        String currentUsername = userAuthority == null ? null : userAuthority.getUserName();
        if (StringUtils.isBlank(currentUsername)) {
            return new ArrayList<>();
        }
        List<AgentDTO> agents = agentRepo.findByCreatedBy(currentUsername)
                .stream()
                .map(this::toAgentSummaryDTO)
                .collect(Collectors.toList());
        return enrichAgentSummaryTags(agents);
    }

    @Override
    public List<AgentNameDTO> getEditableAgentNames(UserAuthority userAuthority) {
        if (authorizationService.isSuperAdmin(userAuthority)) {
            // Names are decoded from their stored four-byte-character encoding inside
            // toAgentNameDTO.
            return agentRepo.findAll()
                    .stream()
                    .map(this::toAgentNameDTO)
                    .collect(Collectors.toList());
        }
        String currentUsername = userAuthority == null ? null : userAuthority.getUserName();
        if (StringUtils.isBlank(currentUsername)) {
            return new ArrayList<>();
        }
        return agentRepo.findByCreatedBy(currentUsername)
                .stream()
                .map(this::toAgentNameDTO)
                .collect(Collectors.toList());
    }

    @Override
    public AgentBean getAgentById(String id) {
        // An unknown id gives a null entity, and every step below passes null through, so the
        // method returns null.
        AgentEntity entity = agentRepo.findById(id);
        AgentBean bean = loadAgentWithSkills(entity);
        restoreAvatarFromFile(bean);
        enrichAgentTags(bean);
        return bean;
    }

    @Override
    public AgentBean getAgentSummaryById(String id) {
        AgentEntity entity = agentRepo.findById(id);
        // Lighter than getAgentById: no skill, MCP or tag loading, only the avatar is converted to
        // response form.
        AgentBean bean = AgentBean.fromSummaryEntity(entity);
        restoreAvatarFromFile(bean);
        return bean;
    }

    @Override
    public List<SkillBean> getAgentSkills(String id) {
        if (StringUtils.isEmpty(id)) {
            return new ArrayList<>();
        }

        // Reads the association table directly, ignoring any skillConfigs JSON stored on the agent
        // row; a read failure is logged and treated as no skills.
        List<String> skillIds = loadAgentSkills(id);
        if (skillIds.isEmpty()) {
            return new ArrayList<>();
        }

        // Ids whose skill can no longer be found are dropped, so the result can be shorter than
        // the association list.
        return skillIds.stream()
                .map(skillService::getSkillById)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    public void saveAgent(AgentBean bean) {
        // An id is required because every association, lock name and attachment key below is
        // derived from it; otherwise the call does nothing.
        if (bean == null || bean.getId() == null) {
            return;
        }
        AgentEntity existing = agentRepo.findById(bean.getId());
        // The current published snapshot is parsed up front so its avatar can be kept alive when
        // the draft's old avatar is cleaned up.
        AgentBean publishedBean = toPublishedBean(existing);
        // True only when a snapshot exists but cannot be parsed; in that case the published avatar
        // is unknown, so later cleanup is skipped to avoid removing an attachment the snapshot may
        // still use.
        boolean publishedConfigParseFailed = existing != null
                && StringUtils.isNotEmpty(existing.getPublishedConfig())
                && publishedBean == null;
        // Checked before normalization, because normalizeForStorage replaces the inline data
        // image; the flag decides whether the catch block removes the attachment behind the new
        // stored reference.
        boolean avatarAttachmentCreated = ImageReferenceHelper.isDataImage(bean.getAvatar());
        bean.setAvatar(ImageReferenceHelper.normalizeForStorage(bean.getAvatar(), "agent-avatar-" + bean.getId()));
        AgentEntity entity;
        List<String> oldSkillIds;
        try {
            // Old snapshots come from the stored row so refreshSnapshots can reuse them; a new
            // agent starts from an empty map.
            Map<String, AgentDatasourceSnapshot> oldSnapshots = Collections.emptyMap();
            if (existing != null) {
                AgentBean existingBean = AgentBean.fromEntity(existing, null);
                if (existingBean != null && existingBean.getDatasourceSnapshots() != null) {
                    oldSnapshots = existingBean.getDatasourceSnapshots();
                }
            }
            bean.setDatasourceSnapshots(datasourceSnapshotService.refreshSnapshots(bean.getDatasourceIds(), oldSnapshots));
            // Skill datasource ids must be narrowed to the agent's datasources before the skill
            // snapshots are written on the next line.
            reconcileSkillDatasourceScope(bean);
            saveSkillConfigs(bean.getSkillConfigs());
            // Skill snapshots are written before the agent row, so the row never lists skills
            // whose snapshots were not saved.
            entity = bean.toEntity();
            if (entity.getCreatedAt() == null) {
                entity.setCreatedAt(System.currentTimeMillis());
            }
            long updatedAt = System.currentTimeMillis();
            entity.setUpdatedAt(updatedAt);
            bean.setUpdatedAt(updatedAt);
            if (entity.getStatus() == null) {
                entity.setStatus(AgentStatus.DRAFT.name());
            }
            // Publish state always comes from the stored row, so saving a draft never publishes,
            // unpublishes or alters the published snapshot; the DRAFT default above only holds for
            // new agents.
            if (existing != null) {
                entity.setPublishedConfig(existing.getPublishedConfig());
                entity.setStatus(existing.getStatus());
                entity.setPublishedAt(existing.getPublishedAt());
            }
            // Associations are read before the new ones are written, because cleanupOrphanedSkills
            // compares this old list with the new one.
            oldSkillIds = loadAgentSkills(bean.getId());
            agentRepo.save(entity);
        } catch (RuntimeException | Error e) {
            // Any failure up to the row save removes the avatar attachment created from inline
            // data in this call, then rethrows.
            if (avatarAttachmentCreated) {
                cleanupAgentAvatarAttachment(bean.getId(), bean.getAvatar());
            }
            throw e;
        }
        if (!publishedConfigParseFailed) {
            // Removes the previous draft avatar unless the new draft or the published snapshot
            // still refers to it.
            cleanupAgentAvatarAttachment(bean.getId(),
                    existing == null ? null : existing.getAvatar(),
                    entity.getAvatar(),
                    publishedBean == null ? null : publishedBean.getAvatar());
        }
        // 优先使用 skillConfigs 中的 id 同步 agent_skill 关联
        List<String> effectiveSkillIds = resolveEffectiveSkillIds(bean);
        // These association writes run after the row save and outside the try, so their failures
        // propagate without triggering the avatar rollback above.
        syncAgentSkills(bean.getId(), effectiveSkillIds);
        syncAgentMcpRefs(bean.getId(), bean.getMcpConfigIds());
        // A null tag list leaves tag associations untouched; only a non-null list is passed on to
        // be synced.
        if (bean.getTagIds() != null) {
            agentTagService.syncAgentTags(bean.getId(), bean.getTagIds());
        }
        // skill 快照已在前面 saveSkillConfigs 中通过 saveSkill 落地，这里只清理"已从关联中移除"的孤立 skill
        cleanupOrphanedSkills(oldSkillIds, effectiveSkillIds);
    }

    /**
     * Narrows each skill's datasource ids to those the agent itself has, editing the skill beans
     * in place.
     */
    private void reconcileSkillDatasourceScope(AgentBean bean) {
        List<SkillBean> skillConfigs = bean.getSkillConfigs();
        if (CollectionUtils.isEmpty(skillConfigs)) {
            return;
        }
        // With no agent datasources, every skill that lists datasource ids ends up with an empty
        // list.
        Set<String> agentDatasourceIds = bean.getDatasourceIds() == null
                ? Collections.emptySet()
                : new HashSet<>(bean.getDatasourceIds());
        for (SkillBean skill : skillConfigs) {
            // Skills with no datasource ids are left alone, so an empty list stays empty rather
            // than being widened.
            if (skill == null || CollectionUtils.isEmpty(skill.getDatasourceIds())) {
                continue;
            }
            // Example: agent datasources [a, b] and skill datasources [a, c] leave [a], logged as
            // before=2, after=1.
            List<String> retained = skill.getDatasourceIds().stream()
                    .filter(agentDatasourceIds::contains)
                    .collect(Collectors.toList());
            if (retained.size() != skill.getDatasourceIds().size()) {
                FineLoggerFactory.getLogger().info(
                        "[FineAgentService] Reconciled skill datasourceIds, agentId={}, skillId={}, before={}, after={}",
                        bean.getId(),
                        skill.getId(),
                        skill.getDatasourceIds().size(),
                        retained.size());
                skill.setDatasourceIds(retained);
            }
        }
    }

    @Override
    public void ensureDoraAgent() {
        // The same fixed id is used throughout for the system agent; this call creates it if
        // absent and otherwise repairs it.
        AgentBean existing = loadAgentForPersistence("50eedff9-1b61-4073-9a40-2abbc324cb0b");
        if (existing == null) {
            // A new system agent gets the first available LLM config, because null is passed as
            // the existing id.
            saveAgent(DoraSystemAgentDefinition.build(resolveDoraLlmConfigId(null)));
            // saveAgent alone leaves a new agent as a draft, so publishing right after makes the
            // system agent visible as published.
            publishAgent("50eedff9-1b61-4073-9a40-2abbc324cb0b");
            return;
        }
        // Only system skills missing by id are appended; skills already present keep their current
        // configuration.
        boolean changed = mergeMissingDoraSystemSkills(existing);
        if (changed) {
            saveAgent(existing);
        }
        // saveAgent never touches the published snapshot, so the snapshot is rebuilt whenever
        // skills changed or the snapshot is missing or lacks a system skill.
        if (changed || publishedDoraAgentNeedsRefresh()) {
            refreshDoraAgentPublishedConfig();
        }
    }

    @Override
    public void saveDoraAgentLlmConfig(String id, String llmConfigId) {
        // Only the fixed system agent id is accepted here; any other id is rejected before
        // anything is read.
        if (!"50eedff9-1b61-4073-9a40-2abbc324cb0b".equals(id)) {
            throw new IllegalArgumentException("Dora agent id cannot be changed");
        }
        AgentBean existing = loadAgentForPersistence(id);
        if (existing == null || existing.resolveAgentType() != AgentType.DORA) {
            throw new IllegalArgumentException("Dora agent not found: " + id);
        }
        // A blank value clears the LLM setting, while an id that does not resolve to a config
        // throws before anything is saved.
        existing.setLlmConfigId(normalizeDoraLlmConfigId(llmConfigId));
        // Saving this setting always turns workspace publishing back on for the system agent.
        existing.setPublishToWorkspace(true);
        saveAgent(existing);
    }

    /**
     * 清理被从 Agent 技能关联中移除的孤立 skill。
     * <p>skill 的本地快照已在 {@link #saveSkillConfigs} 阶段通过 {@code skillService.saveSkill} 落地。</p>
     */
    private void cleanupOrphanedSkills(List<String> oldSkillIds, List<String> newSkillIds) {
        // With no previous associations there is nothing that could have been removed.
        if (CollectionUtils.isEmpty(oldSkillIds)) {
            return;
        }
        // A null new list counts as empty, so every old skill id is deleted.
        Set<String> newSet = new HashSet<>(newSkillIds != null ? newSkillIds : new ArrayList<>());
        for (String oldId : oldSkillIds) {
            // Skills still associated after the save are kept.
            if (StringUtils.isEmpty(oldId) || newSet.contains(oldId)) {
                continue;
            }
            try {
                // Each deletion is isolated: a failure is logged and the loop moves on to the next
                // skill.
                skillService.deleteSkill(oldId);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Cleanup removed skill failed, skillId={}", oldId, e);
            }
        }
    }

    /**
     * 将 skillConfigs 中带 id 的配置落地为本地 skill 快照
     */
    private void saveSkillConfigs(List<SkillBean> skills) {
        if (skills == null || skills.isEmpty()) {
            return;
        }
        for (SkillBean skill : skills) {
            // Configs without an id are skipped here and are also left out of the effective skill
            // ids, so they are not persisted as skills or associations.
            if (skill != null && StringUtils.isNotEmpty(skill.getId())) {
                skillService.saveSkill(skill);
            }
        }
    }

    /**
     * 解析"应写入 agent_skill 表"的 skillId 列表：
     * <ul>
     *   <li>若 skillConfigs 非空：取所有配置的 id</li>
     *   <li>若 skillConfigs 为空：退化为 bean.skillIds（单纯 id 引用场景）</li>
     * </ul>
     */
    private List<String> resolveEffectiveSkillIds(AgentBean bean) {
        List<SkillBean> configs = bean.getSkillConfigs();
        // If configs are present but all are null or lack ids, the result is empty; it does not
        // fall back to skillIds in that case.
        if (configs != null && !configs.isEmpty()) {
            return configs.stream()
                    .filter(c -> c != null && StringUtils.isNotEmpty(c.getId()))
                    .map(SkillBean::getId)
                    .collect(Collectors.toList());
        }
        // The caller's list is returned as is rather than copied.
        return bean.getSkillIds() != null ? bean.getSkillIds() : new ArrayList<>();
    }

    /**
     * Loads the full draft, including skills and MCP refs, so it can be edited and passed back to
     * saveAgent.
     */
    private AgentBean loadAgentForPersistence(String id) {
        return loadAgentWithSkills(agentRepo.findById(id));
    }

    private boolean mergeMissingDoraSystemSkills(AgentBean agent) {
        if (agent == null) {
            return false;
        }
        // Works on a copy, so the agent is changed only when something is actually added.
        List<SkillBean> currentSkills = agent.getSkillConfigs() == null
                ? new ArrayList<>()
                : new ArrayList<>(agent.getSkillConfigs());
        Set<String> currentSkillIds = currentSkills.stream()
                .filter(Objects::nonNull)
                .map(SkillBean::getId)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toCollection(HashSet::new));

        boolean changed = false;
        // Example: current skills [s1] with system skills [s1, s2] becomes [s1, s2] and returns
        // true; if s2 is already present, nothing changes and the result is false.
        for (SkillBean systemSkill : DoraSystemAgentDefinition.buildSkillConfigs()) {
            if (systemSkill == null || StringUtils.isEmpty(systemSkill.getId()) || currentSkillIds.contains(systemSkill.getId())) {
                continue;
            }
            currentSkills.add(systemSkill);
            currentSkillIds.add(systemSkill.getId());
            changed = true;
        }
        if (changed) {
            agent.setSkillConfigs(currentSkills);
            // skillIds is rebuilt from the merged configs so both views of the skill list agree
            // when saveAgent resolves effective ids.
            agent.setSkillIds(currentSkills.stream()
                    .filter(Objects::nonNull)
                    .map(SkillBean::getId)
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toList()));
        }
        return changed;
    }

    private boolean publishedDoraAgentNeedsRefresh() {
        // A missing or unparseable snapshot also counts as needing a refresh, because
        // toPublishedBean returns null for both.
        AgentBean publishedAgent = getPublishedAgentById("50eedff9-1b61-4073-9a40-2abbc324cb0b");
        return publishedAgent == null || hasMissingDoraSystemSkills(publishedAgent);
    }

    private void refreshDoraAgentPublishedConfig() {
        AgentEntity entity = agentRepo.findById("50eedff9-1b61-4073-9a40-2abbc324cb0b");
        if (entity == null) {
            return;
        }
        // An existing publish time is kept, so a refresh does not look like a new publication; the
        // current time is used only when none is stored.
        long publishedAt = entity.getPublishedAt() == null ? System.currentTimeMillis() : entity.getPublishedAt();
        AgentBean currentBean = loadAgentWithSkills(entity);
        if (currentBean == null) {
            return;
        }
        currentBean.setAgentStatus(AgentStatus.PUBLISHED);
        currentBean.setPublishedAt(publishedAt);
        // Emojis and other four-byte characters are encoded before storage; toPublishedBean
        // decodes them when reading the snapshot back.
        entity.setPublishedConfig(UnicodeUtil.encodeFourByteChars(CopilotUtils.write(currentBean)));
        entity.setStatus(AgentStatus.PUBLISHED.name());
        entity.setPublishedAt(publishedAt);
        entity.setUpdatedAt(System.currentTimeMillis());
        // Unlike publishAgent, no avatar attachment cleanup follows this save.
        agentRepo.save(entity);
    }

    /**
     * An id counts as present if it appears in either skillConfigs or skillIds.
     */
    private boolean hasMissingDoraSystemSkills(AgentBean agent) {
        Set<String> skillIds = new HashSet<>();
        if (agent != null && CollectionUtils.isNotEmpty(agent.getSkillConfigs())) {
            skillIds.addAll(agent.getSkillConfigs().stream()
                    .filter(Objects::nonNull)
                    .map(SkillBean::getId)
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toList()));
        }
        if (agent != null && CollectionUtils.isNotEmpty(agent.getSkillIds())) {
            skillIds.addAll(agent.getSkillIds().stream()
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toList()));
        }
        for (SkillBean systemSkill : DoraSystemAgentDefinition.buildSkillConfigs()) {
            // Returns true on the first system skill whose id is absent; system skills with no id
            // are ignored.
            if (systemSkill != null && StringUtils.isNotEmpty(systemSkill.getId()) && !skillIds.contains(systemSkill.getId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void deleteAgent(String id) {
        AgentEntity existing = agentRepo.findById(id);
        // Only the name and avatar of this summary are used, and the scheduled push name snapshot
        // must be taken before the row is removed.
        AgentBean existingBean = AgentBean.fromSummaryEntity(existing);
        AgentBean publishedBean = toPublishedBean(existing);
        // The same rule as in saveAgent: with an unreadable snapshot, the published avatar cannot
        // be protected.
        boolean publishedConfigParseFailed = existing != null
                && StringUtils.isNotEmpty(existing.getPublishedConfig())
                && publishedBean == null;
        // Tasks keep a readable agent name after the agent is gone.
        snapshotScheduledPushAgentName(id, existingBean == null ? null : existingBean.getName());
        // 先读取绑定的 skill 列表，用于删除后清理排他 skill
        List<String> skillIds = loadAgentSkills(id);
        // 必须在删除 agent_skill 关联前查询排他 skill（删除后关联已被清理，无法判断）
        List<String> exclusiveSkillIds = agentSkillRepo.findExclusiveSkillIds(id, skillIds);
        // 清理 agent_skill 关联
        agentSkillRepo.removeByAgentId(id);
        // 清理 agent_mcp_ref
        try {
            // MCP and tag cleanup failures are logged and do not stop the delete; the skill
            // association and agent row removals are not wrapped, so their failures abort the
            // method.
            agentMcpRefRepo.removeByAgentId(id);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove agent mcp refs on delete failed, agentId={}", id, e);
        }
        try {
            agentTagService.removeAgentTags(id);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove agent tag refs on delete failed, agentId={}", id, e);
        }
        // 删除 agent 本身
        agentRepo.remove(id);
        if (publishedConfigParseFailed) {
            // Without a readable snapshot, only the draft avatar is a candidate, with no
            // references retained by this call.
            cleanupAgentAvatarAttachment(id, existing == null ? null : existing.getAvatar());
        } else {
            String publishedAvatar = publishedBean == null ? null : publishedBean.getAvatar();
            // The draft avatar is removed unless the published snapshot still uses it, and the
            // published avatar is removed on the next line, so both go when they differ.
            cleanupAgentAvatarAttachment(id,
                    existing == null ? null : existing.getAvatar(),
                    publishedAvatar);
            cleanupAgentAvatarAttachment(id, publishedAvatar);
        }
        // 清理排他 skill，异常不阻断主流程
        try {
            // Runs after the associations are gone, using the exclusive list captured before they
            // were removed.
            skillService.deleteExclusiveSkills(exclusiveSkillIds);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Cleanup exclusive skills on agent delete failed, agentId={}", id, e);
        }
    }

    @Override
    public void publishAgent(String id) {
        AgentEntity entity = agentRepo.findById(id);
        // An unknown id makes publish a silent no-op.
        if (entity != null) {
            AgentBean previousPublishedBean = toPublishedBean(entity);
            // With an unreadable previous snapshot, the old published avatar cannot be identified,
            // so the cleanup after the save is skipped.
            boolean publishedConfigParseFailed = StringUtils.isNotEmpty(entity.getPublishedConfig())
                    && previousPublishedBean == null;
            long now = System.currentTimeMillis();
            // 从当前数据库完整状态加载（包括 skill 关联），然后覆盖为发布状态
            AgentBean currentBean = loadAgentWithSkills(entity);
            currentBean.setAgentStatus(AgentStatus.PUBLISHED);
            currentBean.setPublishedAt(now);
            // 保存发布快照
            entity.setPublishedConfig(UnicodeUtil.encodeFourByteChars(CopilotUtils.write(currentBean)));
            entity.setStatus(AgentStatus.PUBLISHED.name());
            entity.setPublishedAt(now);
            entity.setUpdatedAt(now);
            agentRepo.save(entity);
            if (!publishedConfigParseFailed) {
                // The previous published avatar is removed unless the current draft, now also the
                // published avatar, still uses it.
                cleanupAgentAvatarAttachment(id,
                        previousPublishedBean == null ? null : previousPublishedBean.getAvatar(),
                        entity.getAvatar());
            }
        }
    }

    @Override
    public void unpublishAgent(String id) {
        AgentEntity entity = agentRepo.findById(id);
        // An unknown id makes unpublish a silent no-op.
        if (entity != null) {
            AgentBean publishedBean = toPublishedBean(entity);
            boolean publishedConfigParseFailed = StringUtils.isNotEmpty(entity.getPublishedConfig())
                    && publishedBean == null;
            AgentBean existingBean = loadAgentWithSkills(entity);
            // The name is copied onto scheduled push tasks before the published state is cleared.
            snapshotScheduledPushAgentName(id, existingBean == null ? null : existingBean.getName());
            entity.setStatus(AgentStatus.DRAFT.name());
            entity.setPublishedAt(null);
            // Clearing the snapshot is what hides the agent from every published reader in this
            // class.
            entity.setPublishedConfig(null);
            entity.setUpdatedAt(System.currentTimeMillis());
            agentRepo.save(entity);
            if (!publishedConfigParseFailed) {
                // The old published avatar is removed unless the draft still uses it.
                cleanupAgentAvatarAttachment(id,
                        publishedBean == null ? null : publishedBean.getAvatar(),
                        entity.getAvatar());
            }
        }
    }

    @Override
    public List<AgentBean> getPublishedAgents() {
        // Rows marked published whose snapshot is empty or fails to parse are dropped.
        return agentRepo.findByStatus(AgentStatus.PUBLISHED.name())
                .stream()
                .map(this::toPublishedBean)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    public List<AgentBean> getPublishedAgentsByType(AgentType agentType) {
        // A null type gives an immutable empty list rather than all published agents.
        if (agentType == null) {
            return Collections.emptyList();
        }
        return agentRepo.findByStatusAndType(AgentStatus.PUBLISHED.name(), agentType.name())
                .stream()
                .map(this::toPublishedBean)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    public AgentBean getPublishedAgentById(String id) {
        AgentEntity entity = agentRepo.findById(id);
        // Returns null for an unknown id, an unpublished agent or an unreadable snapshot alike.
        return toPublishedBean(entity);
    }

    @Override
    public AgentBean createAgent(AgentType type, UserAuthority userAuthority, Locale locale) {
        // The system agent is managed only through ensureDoraAgent, so it can never be created
        // here.
        if (type == AgentType.DORA) {
            throw new IllegalArgumentException("Dora agent is system-managed");
        }
        // The limit check, name choice and save all happen while holding the creation lock, which
        // is released in finally even when the limit check throws.
        LockUtil.lock(CREATE_AGENT_LOCK);
        try {
            // 检查 agent 数量限制
            checkAgentCountLimit();
            // 查询所有智能体的名称（去重，保证新名称唯一）
            String name = generateUniqueAgentName(locale);
            String id = UUID.randomUUID().toString();
            // userAuthority must not be null here, because its user name is read directly for
            // createdBy.
            AgentBean bean = AgentBean.builder()
                    .id(id)
                    .name(name)
                    .avatar(defaultAvatarService.resolveAvatarForNewAgent(id))
                    .sessionExperienceConfig(buildDefaultSessionExperienceConfig())
                    .agentType(type)
                    .agentStatus(AgentStatus.DRAFT)
                    .createdBy(userAuthority.getUserName())
                    .build();
            // A new id means saveAgent finds no stored row, so the agent is saved as a draft with
            // fresh timestamps.
            saveAgent(bean);
            return bean;
        } finally {
            LockUtil.unlock(CREATE_AGENT_LOCK);
        }
    }

    @Override
    public void createAgent(AgentBean bean) {
        // Takes the same lock and limit check as the other createAgent, then saves the caller's
        // bean with whatever id and fields it carries.
        LockUtil.lock(CREATE_AGENT_LOCK);
        try {
            // 检查 agent 数量限制
            checkAgentCountLimit();
            saveAgent(bean);
        } finally {
            LockUtil.unlock(CREATE_AGENT_LOCK);
        }
    }

    @Override
    public boolean testAgentConnection(String connectMethod, String apiUrl, String apiToken) {
        return true;
    }

    /**
     * Parses the stored published snapshot; an entity with no snapshot returns null, and a parse
     * failure is logged and also returns null.
     */
    private AgentBean toPublishedBean(AgentEntity entity) {
        if (entity == null) {
            return null;
        }
        if (StringUtils.isNotEmpty(entity.getPublishedConfig())) {
            try {
                // The decode reverses the four-byte-character encoding applied when the snapshot
                // was written.
                AgentBean bean = CopilotUtils.parse(UnicodeUtil.decodeFourByteChars(entity.getPublishedConfig()), AgentBean.class);
                restoreAvatarFromFile(bean);
                return bean;
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Parse publishedConfig failed, agentId={}", entity.getId(), e);
                return null;
            }
        }
        return null;
    }

    /**
     * 从数据库加载 agent 的完整信息。
     * <p>
     * 若 entity 中已包含 skillConfigs（JSON），直接解析使用；否则回退为查询 skill 表。
     * </p>
     */
    private AgentBean loadAgentWithSkills(AgentEntity entity) {
        // Both branches below feed fromEntityWithSkills, so skillIds and skillConfigs always come
        // from the same source.
        if (entity == null) {
            return null;
        }
        // 存在聚合字段 skillConfigs 时直接解析使用
        List<SkillBean> skillConfigs = new ArrayList<>();
        List<String> skillIds = new ArrayList<>();

        String skillConfigsJson = entity.getSkillConfigs();
        if (StringUtils.isNotEmpty(skillConfigsJson)) {
            // Stored JSON takes priority, and skill ids are taken from configs that have a
            // non-empty id.
            skillConfigs = CopilotUtils.parse(UnicodeUtil.decodeFourByteChars(skillConfigsJson), new TypeReference<List<SkillBean>>() {});
            if (CollectionUtils.isNotEmpty(skillConfigs)) {
                skillIds = skillConfigs.stream()
                        .filter(s -> s != null && s.getId() != null && !s.getId().isEmpty())
                        .map(SkillBean::getId)
                        .collect(Collectors.toList());
            }
        } else {
            // 缺失聚合字段时回退为查询 skill 表
            skillIds = loadAgentSkills(entity.getId());
            if (CollectionUtils.isNotEmpty(skillIds)) {
                skillConfigs = skillIds.stream()
                        .map(skillService::getSkillById)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
            }
        }
        AgentBean bean = AgentBean.fromEntityWithSkills(entity, skillIds, skillConfigs);
        if (bean != null) {
            // 加载绑定的 MCP 服务引用，供草稿还原与发布快照共用
            bean.setMcpConfigIds(loadAgentMcpRefs(entity.getId()));
        }
        return bean;
    }

    /**
     * 将智能体当前名称快照到关联的定时推送任务的 agentName 字段。
     */
    private void snapshotScheduledPushAgentName(String agentId, String agentName) {
        // Names are trimmed first; a blank name or a blank agent id skips the update.
        String snapshotName = StringUtils.trimToNull(agentName);
        if (StringUtils.isBlank(agentId) || snapshotName == null) {
            return;
        }
        try {
            // The repository is resolved at call time, and a missing bean simply skips the update.
            ScheduledPushTaskRepo taskRepo = ConversationContext.getBean(ScheduledPushTaskRepo.class);
            if (taskRepo == null) {
                return;
            }
            List<ScheduledPushTaskBean> tasks = taskRepo.findByAgentId(agentId);
            for (ScheduledPushTaskBean task : tasks) {
                // Only tasks whose stored name differs are written, so repeated calls cause no
                // extra updates.
                if (task != null && !snapshotName.equals(task.getAgentName())) {
                    task.setAgentName(snapshotName);
                    taskRepo.update(task);
                }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so delete and unpublish continue.
            FineLoggerFactory.getLogger().error("Snapshot scheduled push agent name failed, agentId={}",
                    agentId, e);
        }
    }

    /**
     * 加载 agent 的 skill 列表，异常时返回空列表
     */
    private List<String> loadAgentSkills(String agentId) {
        // Read paths prefer an empty list over an error, so an agent still loads when its
        // association read fails.
        try {
            return loadAgentSkillsWithoutFallback(agentId);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Load agent skills failed, agentId={}", agentId, e);
            return new ArrayList<>();
        }
    }

    /**
     * 加载 Agent 当前持久化的技能关联事实，异常时向上抛出交给调用方决策。
     */
    private List<String> loadAgentSkillsWithoutFallback(String agentId) {
        // Entries with an empty skill id are filtered out below.
        List<AgentSkillEntity> agentSkillEntities = agentSkillRepo.findByAgentId(agentId);
        if (agentSkillEntities == null || agentSkillEntities.isEmpty()) {
            return new ArrayList<>();
        }
        return agentSkillEntities.stream()
                .map(AgentSkillEntity::getSkillId)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
    }

    /**
     * 同步 agent 的 skill 列表到 agent_skill 关联表，使用锁 + 死锁重试 + 线性退避
     */
    private void syncAgentSkills(String agentId, List<String> skillIds) {
        // A blank agent id skips the sync entirely.
        if (StringUtils.isEmpty(agentId)) {
            return;
        }
        // The lock is per agent, so saves of different agents do not wait on each other.
        String lockName = AGENT_SKILL_SYNC_LOCK_PREFIX + agentId;
        boolean locked = false;
        try {
            LockUtil.lock(lockName);
            // Set only after lock returns, so the finally block never unlocks a lock this call did
            // not take.
            locked = true;
            syncAgentSkillsWithRetry(agentId, skillIds);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Sync agent skills failed, agentId={}", agentId, e);
            // Every failure, including a deadlock that persists through all attempts, is rethrown
            // unchecked, so saveAgent fails after the row has already been saved.
            throw new RuntimeException("Failed to sync agent skills", e);
        } finally {
            if (locked) {
                try {
                    LockUtil.unlock(lockName);
                } catch (Exception e) {
                    // An unlock failure is only logged, so it cannot replace the exception thrown
                    // from the try block.
                    FineLoggerFactory.getLogger().error("Unlock agent skill sync failed, agentId={}", agentId, e);
                }
            }
        }
    }

    /**
     * 死锁重试包装，最多尝试 AGENT_SKILL_SYNC_MAX_RETRY 次（线性退避）
     */
    private void syncAgentSkillsWithRetry(String agentId, List<String> skillIds) {
        // Example with a limit of three: a deadlock on attempt 1 waits 50 ms, on attempt 2 waits
        // 100 ms, and on attempt 3 is rethrown.
        for (int attempt = 1; attempt <= AGENT_SKILL_SYNC_MAX_RETRY; attempt++) {
            try {
                syncAgentSkillsOnce(agentId, skillIds);
                return;
            } catch (RuntimeException e) {
                // Errors that are not deadlocks are rethrown at once, with no waiting.
                if (!isDeadlockException(e) || attempt >= AGENT_SKILL_SYNC_MAX_RETRY) {
                    throw e;
                }
                FineLoggerFactory.getLogger().info("Retry agent skill sync after deadlock, agentId={}, attempt={}",
                        agentId, attempt);
                sleepBeforeRetry(attempt);
            }
        }
    }

    /**
     * 执行一次"减集 + 增集"同步操作。
     */
    private void syncAgentSkillsOnce(String agentId, List<String> skillIds) {
        // Uses the throwing loader because an empty list on a read failure would make every
        // requested id look new and insert it again; the re-read on each attempt also bases a
        // retry on current rows.
        List<String> oldSkillIds = normalizeSkillIds(loadAgentSkillsWithoutFallback(agentId));
        List<String> newSkillIds = normalizeSkillIds(skillIds);
        // Example: old [a, b] and new [b, c] delete [a] and insert [c], leaving b untouched.
        List<String> deleteSkillIds = subtractSkillIds(oldSkillIds, newSkillIds);
        List<String> insertSkillIds = subtractSkillIds(newSkillIds, oldSkillIds);
        // An unchanged set causes no writes.
        if (deleteSkillIds.isEmpty() && insertSkillIds.isEmpty()) {
            return;
        }
        if (!deleteSkillIds.isEmpty()) {
            agentSkillRepo.removeByAgentIdAndSkillIds(agentId, deleteSkillIds);
        }
        if (!insertSkillIds.isEmpty()) {
            agentSkillRepo.batchSave(buildAgentSkillEntities(agentId, insertSkillIds));
        }
    }

    /**
     * 规整技能 ID，过滤空值、去重并保持稳定顺序，避免同样的技能集合因为顺序差异产生无意义写入。
     */
    private List<String> normalizeSkillIds(List<String> skillIds) {
        if (skillIds == null || skillIds.isEmpty()) {
            return new ArrayList<>();
        }
        // Example: [b, "", a, b] becomes [a, b].
        return skillIds.stream()
                .filter(StringUtils::isNotEmpty)
                .distinct()
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * 按差集保留源集合中的技能 ID，用于计算需要删除或新增的 Agent-Skill 关联。
     */
    private List<String> subtractSkillIds(List<String> source, List<String> target) {
        if (source == null || source.isEmpty()) {
            return new ArrayList<>();
        }
        // A hash set keeps the lookup constant-time while the source order is preserved.
        Set<String> targetSet = new HashSet<>(target == null ? Collections.emptyList() : target);
        return source.stream()
                .filter(skillId -> !targetSet.contains(skillId))
                .collect(Collectors.toList());
    }

    private List<AgentSkillEntity> buildAgentSkillEntities(String agentId, List<String> skillIds) {
        List<AgentSkillEntity> entities = new ArrayList<>();
        // All rows created in one batch share the same timestamp.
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
        // Walks the whole cause chain, because drivers and ORMs often wrap the SQLException in
        // other exceptions.
        while (current != null) {
            if (current instanceof SQLException) {
                SQLException sqlException = (SQLException) current;
                if (MYSQL_DEADLOCK_ERROR_CODE == sqlException.getErrorCode()
                        || SQL_STATE_TRANSACTION_ROLLBACK.equals(sqlException.getSQLState())) {
                    return true;
                }
            }
            // The class is matched by its name, so no compile-time dependency on the Hibernate
            // exception type is needed.
            if ("com.fr.third.org.hibernate.exception.LockAcquisitionException".equals(current.getClass().getName())) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    private void sleepBeforeRetry(int attempt) {
        try {
            // The wait grows linearly with the attempt number: 50 ms, then 100 ms.
            Thread.sleep(AGENT_SKILL_SYNC_RETRY_BASE_INTERVAL * attempt);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before aborting, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while retrying agent skill sync", e);
        }
    }

    /**
     * 加载 Agent 的 MCP 服务绑定列表
     */
    private List<String> loadAgentMcpRefs(String agentId) {
        try {
            // Ids are returned in the order the repository gives them.
            List<AgentMCPRefEntity> refs = agentMcpRefRepo.findByAgentId(agentId);
            if (refs == null || refs.isEmpty()) {
                return new ArrayList<>();
            }
            return refs.stream()
                    .map(AgentMCPRefEntity::getMcpId)
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // A read failure loads the agent with no MCP refs instead of failing.
            FineLoggerFactory.getLogger().error("Load agent mcp refs failed, agentId={}", agentId, e);
            return new ArrayList<>();
        }
    }

    /**
     * 持久化 Agent 的 MCP 服务绑定关联（覆盖）
     */
    private void syncAgentMcpRefs(String agentId, List<String> mcpIds) {
        try {
            // All existing refs are removed first, so an empty or null list leaves the agent with
            // no MCP refs.
            agentMcpRefRepo.removeByAgentId(agentId);
            if (mcpIds == null || mcpIds.isEmpty()) {
                return;
            }
            List<AgentMCPRefEntity> entities = new ArrayList<>();
            long now = System.currentTimeMillis();
            int order = 0;
            for (String mcpId : mcpIds) {
                if (StringUtils.isEmpty(mcpId)) {
                    continue;
                }
                AgentMCPRefEntity entity = new AgentMCPRefEntity();
                entity.setId(UUID.randomUUID().toString());
                entity.setAgentId(agentId);
                entity.setMcpId(mcpId);
                // The order counts only ids actually kept: ["x", "", "y"] gives x order 0 and y
                // order 1.
                entity.setSortOrder(order++);
                entity.setCreatedAt(now);
                entity.setUpdatedAt(now);
                entities.add(entity);
            }
            agentMcpRefRepo.batchSave(entities);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Sync agent mcp refs failed, agentId={}", agentId, e);
            // Failures are rethrown unchecked, so a failed MCP sync also fails saveAgent after the
            // row was saved.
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
        return method.isEmpty() ? "OpenAI" : method;
    }

    /**
     * 将头像引用规整为响应格式（解析逻辑收敛至 {@link ImageReferenceHelper#normalizeForResponse}）
     */
    private void restoreAvatarFromFile(AgentBean bean) {
        // The bean is changed in place; null beans and null avatars are left as they are.
        if (bean == null || bean.getAvatar() == null) {
            return;
        }
        bean.setAvatar(ImageReferenceHelper.normalizeForResponse(bean.getAvatar()));
    }

    private void cleanupAgentAvatarAttachment(String agentId, String candidate, String... retainedReferences) {
        try {
            // References passed as retained keep the candidate's attachment; failures are only
            // logged, so cleanup can never fail the surrounding save, publish or delete.
            ImageReferenceHelper.removeAttachmentIfUnreferenced(candidate, retainedReferences);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Cleanup agent avatar attachment failed, agentId={}", agentId, e);
        }
    }

    private AgentDTO toAgentSummaryDTO(AgentEntity entity) {
        AgentBean bean = AgentBean.fromSummaryEntity(entity);
        restoreAvatarFromFile(bean);
        return AgentDTO.fromBean(bean);
    }

    private List<AgentDTO> enrichAgentSummaryTags(List<AgentDTO> agents) {
        if (agents == null || agents.isEmpty()) {
            // Null or empty input is returned as is.
            return agents;
        }
        try {
            List<String> agentIds = agents.stream()
                    .map(AgentDTO::getId)
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.toList());
            // One batched lookup serves every agent in the list, rather than one call per agent.
            Map<String, List<AgentTagBean>> tagsByAgentId = agentTagService.getAgentTagBeansByAgentIds(agentIds);
            for (AgentDTO agent : agents) {
                List<AgentTagBean> tags = tagsByAgentId.get(agent.getId());
                // Agents with no entry in the map get an empty tag list rather than null.
                agent.setTags(tags == null
                        ? new ArrayList<>()
                        : tags.stream()
                        .map(AgentTagDTO::fromBean)
                        .collect(Collectors.toList()));
            }
        } catch (Exception e) {
            // On failure the DTOs are returned as they are, so some may have tags and others none.
            FineLoggerFactory.getLogger().error("Enrich agent summary tags failed", e);
        }
        return agents;
    }

    private void enrichAgentTags(AgentBean bean) {
        if (bean == null || StringUtils.isBlank(bean.getId())) {
            return;
        }
        try {
            List<AgentTagBean> tags = agentTagService.getAgentTagBeans(bean.getId());
            bean.setTagDetails(tags);
            // Tag ids are derived from the loaded details, so both fields always describe the same
            // tags.
            bean.setTagIds(tags.stream()
                    .map(AgentTagBean::getId)
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.toList()));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Enrich agent tags failed, agentId={}", bean.getId(), e);
            // On failure both fields become empty lists, so callers never see stale or null tag
            // data here.
            bean.setTagDetails(new ArrayList<>());
            bean.setTagIds(new ArrayList<>());
        }
    }

    private AgentNameDTO toAgentNameDTO(AgentEntity entity) {
        if (entity == null) {
            return null;
        }
        return AgentNameDTO.builder()
                .id(entity.getId())
                .name(UnicodeUtil.decodeFourByteChars(entity.getName()))
                .build();
    }

    /**
     * 获取当前不重复的智能体名称，避免重复
     *
     * @return 新的唯一智能体名称
     */
    private String generateUniqueAgentName(Locale locale) {
        // Stored names are decoded before comparing, so a candidate with four-byte characters
        // matches its encoded stored form.
        Set<String> existingNames = agentRepo.findAllNames()
                .stream()
                .map(UnicodeUtil::decodeFourByteChars)
                .collect(Collectors.toSet());
        int i = 1;
        // 优先用传入的语言；为空兜底中文
        Locale actualLocale = locale == null ? Locale.CHINA : locale;
        String agentNamePrefix = DoraI18nUtils.getText(actualLocale, AGENT_DEFAULT_NAME_PREFIX_KEY);
        while (true) {
            // Numbers are padded to two digits: with prefix+"01" and prefix+"02" taken, the result
            // is prefix+"03"; past 99 the number simply grows to three digits.
            String candidate = agentNamePrefix + String.format("%02d", i);
            if (!existingNames.contains(candidate)) {
                return candidate;
            }
            i++;
        }
    }

    private AgentSessionExperienceConfig buildDefaultSessionExperienceConfig() {
        // New agents start with multi-turn enabled, first-round recommendations off and no
        // categories.
        return AgentSessionExperienceConfig.builder()
                .multiTurnEnabled(true)
                .firstRoundRecommendationEnabled(false)
                .categories(new ArrayList<>())
                .build();
    }

    private String resolveDoraLlmConfigId(String existingLlmConfigId) {
        String normalized = trimToNull(existingLlmConfigId);
        // An existing id is kept only if it still resolves to a config.
        if (normalized != null && llmConfigService.getLLMConfigById(normalized) != null) {
            return normalized;
        }
        List<LLMConfigBean> configs = llmConfigService.getAllLLMConfigs();
        if (configs != null && !configs.isEmpty()) {
            // Otherwise the first config in the service's list is used, and null is returned when
            // there are none.
            return configs.get(0).getId();
        }
        return null;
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
        if (StringUtils.isBlank(value)) {
            return null;
        }
        return value.trim();
    }

    @Override
    public AgentCountLimitDTO getAgentCountLimit() {
        // The repository count is narrowed to int for the DTO.
        int currentCount = (int) agentRepo.count();
        int maxLimit = DoraLicenseContext.getLimit(LimitKeys.AGENT_NUM.getKey());
        return new AgentCountLimitDTO(currentCount, maxLimit);
    }

    private void checkAgentCountLimit() {
        AgentCountLimitDTO limit = getAgentCountLimit();
        // A limit of zero or less means no cap. Example: with a limit of 10, a current count of 10
        // throws while 9 passes.
        if (limit.getMaxLimit() > 0 && limit.getCurrentCount() >= limit.getMaxLimit()) {
            throw new IllegalArgumentException("Agent count has reached the maximum limit: " + limit.getMaxLimit());
        }
    }
}
