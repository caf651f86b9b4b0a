/*
 * Exposes the HTTP endpoints under /dora/config that manage agents through their lifecycle:
 * create, read, save, sync datasource files, delete, publish, unpublish, control who can reach
 * them, and list the published agents a user can open. Each endpoint builds the caller's
 * UserAuthority from the request, runs the authorization checks in AgentAuthService, and then
 * calls the domain services obtained from ConversationContext. Endpoints that change data wrap the
 * change in DoraAuditLogService.record and set the command's object id, name and modified flag
 * inside that callback. Saving merges the client's partial config onto the stored bean, and
 * publishing validates the agent, checks that no other published agent already holds a requested
 * BI entry id, and persists the reachability rule first.
 */
package com.solberix.plugin.dora.controller;

import com.alibaba.fastjson2.JSON;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.audit.AuditCommand;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.AgentDatasourceSnapshot;
import com.solberix.plugin.dora.agent.bean.AgentSessionExperienceConfig;
import com.solberix.plugin.dora.agent.bean.LLMConfigBean;
import com.solberix.plugin.dora.agent.bean.enums.AgentStatus;
import com.solberix.plugin.dora.agent.bean.enums.AgentType;
import com.solberix.plugin.dora.agent.core.skill.Skill;
import com.solberix.plugin.dora.agent.core.skill.SkillRegistry;
import com.solberix.plugin.dora.agent.service.agents.AgentAuthService;
import com.solberix.plugin.dora.agent.service.agents.AgentDatasourceDetailService;
import com.solberix.plugin.dora.agent.service.agents.AgentDatasourceFileSyncService;
import com.solberix.plugin.dora.agent.service.agents.AgentService;
import com.solberix.plugin.dora.agent.service.audit.AgentAuditConfigComparator;
import com.solberix.plugin.dora.agent.service.audit.DoraAuditCommandFactory;
import com.solberix.plugin.dora.agent.service.audit.DoraAuditLogService;
import com.solberix.plugin.dora.agent.service.bridge.AgentCoreBridgeConnector;
import com.solberix.plugin.dora.agent.service.dto.AgentConfigDTO;
import com.solberix.plugin.dora.agent.service.dto.AgentDTO;
import com.solberix.plugin.dora.agent.service.dto.AgentDisplayInfoDTO;
import com.solberix.plugin.dora.agent.service.dto.AgentNameDTO;
import com.solberix.plugin.dora.agent.service.dto.KnowledgeBaseDTO;
import com.solberix.plugin.dora.agent.service.dto.KnowledgeHubSpaceDTO;
import com.solberix.plugin.dora.agent.service.dto.SkillDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.DataCenterNodeDTO;
import com.solberix.plugin.dora.agent.service.knowledge.hub.KnowledgeHubService;
import com.solberix.plugin.dora.agent.service.language.UserLanguageConfigService;
import com.solberix.plugin.dora.agent.service.llm.LLMConfigService;
import com.solberix.plugin.dora.agent.service.scheduled.ScheduledPushTaskService;
import com.solberix.plugin.dora.agent.service.scheduled.dto.ScheduledPushTaskDTO;
import com.solberix.plugin.dora.agent.service.session.DoraSessionService;
import com.solberix.plugin.dora.agent.service.skill.SkillService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.enums.DoraAgentReachabilityBaseMode;
import com.solberix.plugin.dora.auth.enums.DoraAuthEffect;
import com.solberix.plugin.dora.auth.enums.DoraLicensedUserType;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.auth.enums.DoraPrincipalType;
import com.solberix.plugin.dora.auth.service.DoraAuthConfigService;
import com.solberix.plugin.dora.auth.service.DoraAuthQueryService;
import com.solberix.plugin.dora.auth.service.DoraUserService;
import com.solberix.plugin.dora.auth.service.dto.DoraAgentReachabilityEntryDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraAgentReachabilityRuleDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraUserDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraUserPageDTO;
import com.solberix.plugin.dora.controller.request.AgentConnectionTestRequest;
import com.solberix.plugin.dora.controller.request.AgentPublishRequest;
import com.solberix.plugin.dora.controller.request.AgentReachabilitySaveRequest;
import com.solberix.plugin.dora.controller.request.AgentSyncDatasourceFileRequest;
import com.solberix.plugin.dora.controller.request.CreateAgentRequest;
import com.solberix.plugin.dora.controller.support.HttpEntityTagSupport;
import com.fr.cache.Attachment;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.decision.webservice.exception.user.UserNotExistException;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;
import com.fr.web.AttachmentHelper;
import lombok.Data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The class-level DoraPermission carries no code, and individual endpoints add a specific
 * permission code or, for image download, relax it with required = false. Every endpoint body runs
 * as a lambda passed to aiExceptionHandler.handleException together with a message label, so
 * validation failures are thrown as exceptions rather than built into error responses by hand.
 */
@RestController
@RequestMapping("/dora/config")
@DoraPermission
public class AgentConfigController {
    /**
     * Stored description that an empty legacy description is aligned to during save; see
     * alignLegacyDefaultDescription.
     */
    private static final String AGENT_DEFAULT_DESCRIPTION = "Data Agent";
    /**
     * All service fields are looked up from ConversationContext once, when the controller instance
     * is constructed, and are shared by every request the instance serves.
     */
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final AgentService agentService = ConversationContext.getBean(AgentService.class);
    private final AgentDatasourceFileSyncService agentDatasourceFileSyncService = ConversationContext.getBean(AgentDatasourceFileSyncService.class);
    private final LLMConfigService llmService = ConversationContext.getBean(LLMConfigService.class);
    private final SkillService skillService = ConversationContext.getBean(SkillService.class);
    private final KnowledgeHubService knowledgeHubService = ConversationContext.getBean(KnowledgeHubService.class);
    private final AgentDatasourceDetailService agentDatasourceDetailService = ConversationContext.getBean(AgentDatasourceDetailService.class);
    private final DoraSessionService doraSessionService = ConversationContext.getBean(DoraSessionService.class);
    private final SkillRegistry skillRegistry = ConversationContext.getBean(SkillRegistry.class);
    private final UserLanguageConfigService languageService = ConversationContext.getBean(UserLanguageConfigService.class);
    private final DoraAuditLogService auditLogService = ConversationContext.getBean(DoraAuditLogService.class);
    private final AgentCoreBridgeConnector bridgeConnector = ConversationContext.getBean(AgentCoreBridgeConnector.class);
    private final AgentAuthService agentAuthService = ConversationContext.getBean(AgentAuthService.class);
    private final DoraAuthConfigService authConfigService = ConversationContext.getBean(DoraAuthConfigService.class);
    private final DoraAuthQueryService authQueryService = ConversationContext.getBean(DoraAuthQueryService.class);
    private final DoraUserService userService = ConversationContext.getBean(DoraUserService.class);

    /**
     * Returns summaries of the agents the caller may edit; which agents qualify is decided by
     * AgentService from the UserAuthority.
     */
    @GetMapping("/agents")
    public Response queryAgents(HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            List<AgentDTO> result = this.agentService.getEditableAgentSummaries(userAuthority);
            return Response.ok(result);
        }, "query agents error");
    }

    /**
     * Same filtering as queryAgents, but returns name DTOs only.
     */
    @GetMapping("/agents/names")
    public Response queryAgentNames(HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            List<AgentNameDTO> result = this.agentService.getEditableAgentNames(userAuthority);
            return Response.ok(result);
        }, "query agent names error");
    }

    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_CREATE)
    @PostMapping("/agents/create")
    public Response createAgent(@RequestBody CreateAgentRequest request, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            // A missing body or a missing type falls back to WRAPPED, so an empty POST creates a
            // wrapped agent.
            AgentType type = (request != null && request.getAgentType() != null)
                    ? request.getAgentType()
                    : AgentType.WRAPPED;
            // DORA agents cannot be created here; this check runs before the user is resolved or
            // anything is audited.
            if (type == AgentType.DORA) {
                throw new IllegalArgumentException("Dora agent is system-managed");
            }
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            // The audit command starts with a null object id and name because the agent does not
            // exist yet; both are filled in inside the callback once createAgent returns the new
            // bean.
            AuditCommand command = DoraAuditCommandFactory.of(
                    userAuthority, "AGENT", "AGENT", null, null, "CREATE", httpReq);
            return auditLogService.record(command, () -> {
                // The request locale is passed to creation, presumably so locale-dependent
                // defaults such as the initial name can be chosen.
                AgentBean bean = agentService.createAgent(type, userAuthority, resolveRequestLocale(httpReq));
                command.setObjectId(bean.getId());
                command.setObjectName(bean.getName());
                command.setModified(true);
                // LinkedHashMap keeps "id" before "name" in the serialized response.
                Map<String, String> result = new LinkedHashMap<String, String>();
                result.put("id", bean.getId());
                result.put("name", bean.getName());
                return Response.ok(result);
            });
        }, "create agent error");
    }

    /**
     * Loads the full draft (not the summary), enforces edit rights, and then enriches it through
     * toFullConfigResponse; a missing agent or a missing creator user surfaces as an exception
     * from the helpers.
     */
    @GetMapping("/agents/{id}")
    public Response getAgent(@PathVariable String id, HttpServletRequest request) {
        return aiExceptionHandler.handleException(
                () -> {
                    UserAuthority authority = UserAuthorityUtil.constructUser(request);
                    AgentBean bean = this.getExistingAgent(id);
                    this.agentAuthService.checkAgentEditable(authority, bean);
                    return Response.ok(this.toFullConfigResponse(bean, authority));
                }, "get agent error");
    }

    @GetMapping("/agents/{id}/skills")
    public Response getAgentSkills(@PathVariable String id, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority authority = UserAuthorityUtil.constructUser(request);
            // Called only for its checks: it throws if the agent is not published or not
            // accessible to the caller, and its return value is discarded.
            this.agentAuthService.getAccessiblePublishedAgent(authority, id);
            // SkillDTO.fromBean may yield null for some beans; those entries are dropped rather
            // than serialized as nulls.
            List<SkillDTO> skills = this.agentService.getAgentSkills(id).stream()
                    .map(SkillDTO::fromBean)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            return Response.ok(skills);
        }, "get agent skills error");
    }

    @PostMapping("/agents/save")
    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_EDIT)
    public Response saveAgent(@RequestBody AgentConfigDTO dto, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            // Both checks run before any lookup so a bad body never reaches the services.
            if (dto == null) {
                throw new IllegalArgumentException("Agent config cannot be null");
            }
            if (StringUtils.isEmpty(dto.getId())) {
                throw new IllegalArgumentException("Agent id cannot be empty");
            }
            final String id = dto.getId();
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            AgentBean existing = this.getExistingAgent(id);
            this.agentAuthService.checkAgentEditable(userAuthority, existing);
            // For a DORA agent only the LLM config id from the body is applied; every other field
            // is ignored, and this path writes no audit record.
            if (existing.resolveAgentType() == AgentType.DORA) {
                this.agentService.saveDoraAgentLlmConfig(id, dto.getLlmConfigId());
                return Response.success();
            }
            // Order matters here: fillImmutableFields copies the stored agent type onto the new
            // bean, and normalizeAndValidateLlmId needs that type to decide whether the LLM id
            // must be checked.
            AgentBean updated = dto.toBean();
            fillImmutableFields(existing, updated);
            normalizeAndValidateLlmId(updated);
            // Any non-blank knowledge space id that the caller cannot see makes this throw
            // SecurityException before the audit record is opened.
            validateKnowledgeSpaceBindings(updated, userAuthority);
            AuditCommand command = DoraAuditCommandFactory.of(
                    userAuthority, "AGENT", "AGENT", id, updated.getName(), "UPDATE", httpReq);
            return auditLogService.record(command, () -> {
                // A null task list in the body means "unchanged", so the stored tasks are used on
                // both sides of the comparison and tasks alone never mark the save as modified.
                List<ScheduledPushTaskDTO> existingScheduledPushTasks = this.resolveScheduledPushTasks(id);
                List<ScheduledPushTaskDTO> updatedScheduledPushTasks = dto.getScheduledPushTasks() == null
                        ? existingScheduledPushTasks
                        : dto.getScheduledPushTasks();
                // The modified flag is computed before anything is written, comparing the stored
                // bean with the merged update plus both task lists.
                boolean modified = !AgentAuditConfigComparator.isSameConfig(existing, updated, existingScheduledPushTasks, updatedScheduledPushTasks);
                command.setModified(modified);
                // Uploaded datasource files are synced against the new datasource id list before
                // the bean is saved, and the locale is forwarded for any localized text the sync
                // produces.
                this.agentDatasourceFileSyncService.syncAgentUploadFilesWithConfig(id, updated.getDatasourceIds(), this.resolveRequestLocale(httpReq));
                this.agentService.saveAgent(updated);
                return Response.success();
            });
        }, "save agent error");
    }

    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_EDIT)
    @PostMapping("/agents/syncFiles")
    public Response syncDatasourceFiles(@RequestBody AgentSyncDatasourceFileRequest request,
                                        HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            // Unlike saveAgent, an empty datasource id list is rejected here rather than treated
            // as "clear all".
            if (request == null) {
                throw new IllegalArgumentException("Request body cannot be null");
            }
            if (StringUtils.isEmpty(request.getAgentId())) {
                throw new IllegalArgumentException("agentId cannot be empty");
            }
            if (CollectionUtils.isEmpty(request.getDatasourceIds())) {
                throw new IllegalArgumentException("datasourceIds cannot be empty");
            }
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            AgentBean existing = this.getExistingAgent(request.getAgentId());
            this.agentAuthService.checkAgentEditable(userAuthority, existing);
            Locale locale = resolveRequestLocale(httpReq);
            // Synchronizes only the listed datasources for the agent; the stored agent bean is not
            // saved by this endpoint.
            this.agentDatasourceFileSyncService.syncDatasources(request.getAgentId(), request.getDatasourceIds(), locale);
            return Response.success();
        }, "sync excel datasources error");
    }

    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_DELETE)
    @PostMapping("/agents/{id}/delete")
    public Response deleteAgent(@PathVariable String id, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            // Only the summary is loaded because deletion needs just the type, published flag and
            // name.
            AgentBean existing = this.getExistingAgentSummary(id);
            this.agentAuthService.checkAgentEditable(userAuthority, existing);
            // DORA agents and published agents are both refused; a published agent has to be
            // unpublished first.
            if (existing.resolveAgentType() == AgentType.DORA) {
                throw new IllegalStateException("Dora agent cannot be deleted");
            }
            if (existing.isPublished()) {
                throw new IllegalStateException("Published agent cannot be deleted");
            }
            AuditCommand command = DoraAuditCommandFactory.of(
                    userAuthority, "AGENT", "AGENT", id, existing.getName(), "DELETE", httpReq);
            return auditLogService.record(command, () -> {
                // modified is set only after deleteAgent returns, so a failing delete leaves the
                // audit entry unmodified.
                agentService.deleteAgent(id);
                command.setModified(true);
                return Response.success();
            });
        }, "delete agent error");
    }

    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_PUBLISH)
    @PostMapping("/agents/{id}/publish")
    public Response publishAgent(@PathVariable String id,
                                 @RequestBody(required = false) AgentPublishRequest request,
                                 HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            // Publish rights are checked globally first, then edit rights on this specific agent.
            this.agentAuthService.checkAgentPublishAuth(userAuthority);
            AgentBean bean = this.getExistingAgent(id);
            this.agentAuthService.checkAgentEditable(userAuthority, bean);
            // resolveCreator falls back to the current user when the stored creator is missing,
            // and throws UserNotExistException if neither can be found.
            DoraUserDTO creator = resolveCreator(bean.getCreatedBy(), userAuthority);
            // For a SELECTED rule with no entries, the returned rule contains one ALLOW entry for
            // the creator, so the creator can always reach a freshly published agent.
            DoraAgentReachabilityRuleDTO currentRule = getOrDefaultReachRule(bean.getId(), creator);
            this.agentAuthService.checkAgentReachedUserEditAuth(userAuthority, currentRule, creator.getId());
            AuditCommand reachRulesSaveCommand = DoraAuditCommandFactory.of(
                    userAuthority, "AGENT", "AGENT", id, bean.getName(), "UPDATE", httpReq);
            // The possibly defaulted rule is saved under its own UPDATE audit entry before the
            // publish steps below, and this save is not undone if a later validation or conflict
            // check stops the publish.
            this.auditLogService.record(reachRulesSaveCommand, new Supplier<Object>() {
                @Override
                public Object get() {
                    authConfigService.saveAgentReachability(currentRule);
                    reachRulesSaveCommand.setModified(true);
                    return null;
                }
            });
            // Captured before any save so the audit can tell a first publish from a republish.
            boolean wasPublished = bean.isPublished();
            AgentPublishRequest publishRequest = this.normalizePublishRequest(request);
            // The request object is mutated in place: entry ids are trimmed and de-duplicated, and
            // DORA agents always get the workspace channel.
            forceDoraWorkspacePublish(bean, publishRequest);
            this.validateBeforePublish(bean, publishRequest, this.resolveRequestLocale(httpReq));
            AuditCommand publisCommand = DoraAuditCommandFactory.of(
                    userAuthority, "AGENT", "AGENT", id, bean.getName(), "PUBLISH", httpReq);
            return auditLogService.record(publisCommand, () -> {
                // Conflicts are looked up among other published agents only, because the current
                // agent id is excluded from the binding map.
                List<Map<String, String>> conflicts = this.getPublishBIEntryConflicts(id, publishRequest.getPublishBIEntryIds());
                if (CollectionUtils.isNotEmpty(conflicts)) {
                    // Returns an error response instead of throwing; the JSON list of conflicts
                    // becomes the message, and modified stays unset for this audit entry.
                    return Response.error("DORA_PUBLISH_BI_ENTRY_BOUND", this.buildPublishBIConflictMessage(conflicts));
                }

                bean.setPublishToWorkspace(publishRequest.isPublishToWorkspace());
                bean.setPublishToStandaloneUrl(publishRequest.isPublishToStandaloneUrl());
                bean.setPublishBIEntryIds(publishRequest.getPublishBIEntryIds());

                // The chosen channels are written onto the draft and saved before publishAgent, so
                // the published snapshot carries the new channels.
                this.agentService.saveAgent(bean);
                this.agentService.publishAgent(id);

                // The agent is reloaded because publishedAt and the published flag are only set by
                // publishAgent.
                AgentBean publishedBean = this.getExistingAgent(id);
                publisCommand.setObjectName(publishedBean.getName());
                // Example: first publish, wasPublished false and now true, gives modified true;
                // republishing an already published agent gives false.
                publisCommand.setModified(!wasPublished && publishedBean.isPublished());
                Map<String, Long> result = new LinkedHashMap<String, Long>();
                result.put("publishedAt", publishedBean.getPublishedAt());
                return Response.ok(result);
            });
        }, "publish agent error");
    }

    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_PUBLISH)
    @PostMapping("/agents/{id}/unpublish")
    public Response unpublishAgent(@PathVariable String id, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            this.agentAuthService.checkAgentPublishAuth(userAuthority);
            AgentBean existing = this.getExistingAgent(id);
            this.agentAuthService.checkAgentEditable(userAuthority, existing);
            // Unlike publishAgent, the raw stored rule is used here with no creator default added.
            DoraAgentReachabilityRuleDTO currentRule = this.agentAuthService.getAgentReachabilityRule(id);
            DoraUserDTO creator = resolveCreator(existing.getCreatedBy(), userAuthority);
            this.agentAuthService.checkAgentReachedUserEditAuth(userAuthority, currentRule, creator.getId());
            // The DORA check runs after the authorization checks, so an unauthorized caller gets
            // the auth error even for a DORA agent.
            if (existing.resolveAgentType() == AgentType.DORA) {
                throw new IllegalStateException("Dora agent cannot be unpublished");
            }
            boolean wasPublished = existing.isPublished();
            AuditCommand command = DoraAuditCommandFactory.of(
                    userAuthority, "AGENT", "AGENT", id, existing.getName(), "UNPUBLISH", httpReq);
            return auditLogService.record(command, () -> {
                this.agentService.unpublishAgent(id);
                AgentBean current = this.agentService.getAgentById(id);
                // A reload that returns null counts as unpublished, so removal of the record also
                // marks the entry modified when the agent was published.
                command.setModified(wasPublished && (current == null || !current.isPublished()));
                return Response.success();
            });
        }, "unpublish agent error");
    }

    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_PUBLISH)
    @PostMapping("/agents/{id}/reachability")
    public Response saveAgentReachability(@PathVariable String id,
                                          @RequestBody AgentReachabilitySaveRequest request,
                                          HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            this.agentAuthService.checkAgentPublishAuth(userAuthority);
            AgentBean bean = this.getExistingAgent(id);
            this.agentAuthService.checkAgentEditable(userAuthority, bean);
            DoraUserDTO creator = resolveCreator(bean.getCreatedBy(), userAuthority);
            // The rule from the body, possibly null, is what gets authorized, rather than the
            // stored rule.
            agentAuthService.checkAgentReachedUserEditAuth(
                    userAuthority,
                    request == null ? null : request.toDTO(),
                    creator.getId()
            );
            AuditCommand command = DoraAuditCommandFactory.of(
                    userAuthority, "AGENT", "AGENT", id, bean.getName(), "UPDATE", httpReq);
            return auditLogService.record(command, () -> {
                this.saveAgentReachability(id, request);
                DoraAgentReachabilityRuleDTO savedRule = request == null ? null : request.toDTO();
                // Mirrors the private saveAgentReachability: a null body or a null base mode saves
                // nothing and the entry is recorded as unmodified.
                command.setModified(savedRule != null && savedRule.getBaseMode() != null);
                return Response.success();
            });
        }, "save agent reachability error");
    }

    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_PUBLISH)
    @GetMapping("/agents/{id}/reachability/users")
    public Response listReachabilityUsers(@PathVariable String id, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            this.agentAuthService.checkAgentPublishAuth(userAuthority);
            AgentBean bean = this.getExistingAgent(id);
            this.agentAuthService.checkAgentEditable(userAuthority, bean);
            // listAllReachabilityUsers declares a checked exception, which the lambda cannot
            // rethrow, so it is wrapped in RuntimeException for the exception handler.
            try {
                return Response.ok(listAllReachabilityUsers(userAuthority));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, "list agent reachability users error");
    }

    /**
     * Collects every agent developer and agent user visible to the caller by reading 50-per-page
     * pages until the reported total is covered, de-duplicating by user id while keeping
     * first-seen order. The result is returned as a single page numbered 1 whose total is the
     * de-duplicated count, not the server's total.
     */
    private DoraUserPageDTO listAllReachabilityUsers(UserAuthority userAuthority) throws Exception {
        int page = 1;
        int count = 50;
        long total = 0L;
        LinkedHashSet<String> seenUserIds = new LinkedHashSet<String>();
        List<DoraUserDTO> allItems = new java.util.ArrayList<DoraUserDTO>();
        // Example with total 120: page 1 (1*50 < 120) continues, page 2 (100 < 120) continues,
        // page 3 (150 >= 120) ends the loop with all items gathered.
        while (true) {
            // An empty keyword string is passed, so no name filtering is applied beyond the two
            // licensed user types.
            DoraUserPageDTO currentPage = userService.listUsers(
                    userAuthority.getUserName(),
                    userAuthority.getUserId(),
                    "",
                    new LinkedHashSet<String>(Arrays.asList(
                            DoraLicensedUserType.AGENT_DEVELOPER.getUserType(),
                            DoraLicensedUserType.AGENT_USER.getUserType()
                    )),
                    page,
                    count
            );
            // A null page ends the loop immediately and returns whatever was gathered from earlier
            // pages.
            if (currentPage != null) {
                total = currentPage.getTotal();
                List<DoraUserDTO> items = currentPage.getItems();
                if (items != null) {
                    for (DoraUserDTO item : items) {
                        // Items with a null or empty id are skipped, and seenUserIds.add returns
                        // false for a repeated id, so a user repeated across pages is added once.
                        if (item != null && !StringUtils.isEmpty(item.getId()) && seenUserIds.add(item.getId())) {
                            allItems.add(item);
                        }
                    }
                }
                // The long casts keep page * count from overflowing int on very large user counts.
                if ((long) page * (long) count < total) {
                    page++;
                    continue;
                }
            }
            return DoraUserPageDTO.builder().page(1).total(allItems.size()).items(allItems).build();
        }
    }

    @GetMapping("/agents/{id}/publish/state")
    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_PUBLISH)
    public Response getPublishState(@PathVariable String id, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            AgentBean draft = this.getExistingAgent(id);
            this.agentAuthService.checkAgentEditable(userAuthority, draft);
            AgentBean published = this.agentService.getPublishedAgentById(id);
            boolean isPublished = draft.isPublished();
            Locale locale = this.resolveRequestLocale(request);
            // canPublish combines the name and LLM rule with the skill completeness rule; DORA
            // agents always pass the skill rule.
            boolean canPublish = canPublish(draft) && canPublishCurrentSkills(draft, locale);
            // Unpublished changes are reported only for an agent that is published and whose
            // published snapshot loads; a never-published agent always reports false.
            boolean hasUnpublishedChanges = isPublished
                    && published != null
                    && !AgentAuditConfigComparator.isSameConfig(draft, published);
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("published", isPublished);
            result.put("canPublish", canPublish);
            result.put("hasUnpublishedChanges", hasUnpublishedChanges);
            return Response.ok(result);
        }, "get publish state error");
    }

    @GetMapping("/agents/{id}/publish/bi/used/entryIds")
    public Response getUsedPublishBIEntryIds(@PathVariable String id) {
        return aiExceptionHandler.handleException(() -> {
            Map<String, AgentBean> bindingMap = this.getPublishedBIEntryBindingMap(id);
            return Response.ok(new ArrayList<String>(bindingMap.keySet()));
        }, "get used publish bi entry ids error");
    }

    @GetMapping("/dashboard/qa/agent")
    public Response getDashboardQaAgent(@RequestParam("entryId") String entryId, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // Surrounding whitespace is trimmed and null becomes empty, so a blank entryId is
            // rejected with an exception.
            String normalizedEntryId = this.normalizeBIEntryId(entryId);
            if (StringUtils.isEmpty(normalizedEntryId)) {
                throw new IllegalArgumentException("entryId cannot be empty");
            }
            // Passing null as the excluded id means every published agent is considered; when
            // several bind the same entry, the first one returned by getPublishedAgents wins.
            AgentBean agent = this.getPublishedBIEntryBindingMap(null).get(normalizedEntryId);
            if (agent != null) {
                UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                // An agent the caller cannot access is reported the same way as no bound agent, as
                // an ok response with null data.
                if (!agentAuthService.userAgentAccessible(userAuthority, agent.getId())) {
                    agent = null;
                }
            }
            return Response.ok(agent == null ? null : AgentDisplayInfoDTO.fromBean(agent));
        }, "get dashboard qa agent error");
    }

    private AgentConfigDTO toFullConfigResponse(AgentBean bean, UserAuthority currentUser) {
        // 转成全量配置 DTO，并补齐展示所需的创建者与外部关联信息。
        AgentConfigDTO dto = AgentConfigDTO.fromBean(bean);
        if (dto == null) {
            return null;
        }
        // Each enrichment step is independent; the LLM name is null when the id is empty or
        // unknown, and the task list is never null.
        dto.setLlmConfigName(resolveLlmName(dto.getLlmConfigId()));
        dto.setKnowledgeSpaceDetails(resolveKnowledgeSpaceDetails(dto.getKnowledgeSpaceIds(), currentUser));
        dto.setDatasourceDetails(resolveDatasourceDetails(
                dto.getDatasourceIds(),
                bean.getDatasourceSnapshots(),
                currentUser
        ));
        dto.setScheduledPushTasks(resolveScheduledPushTasks(bean.getId()));
        DoraUserDTO creator = resolveCreator(bean.getCreatedBy(), currentUser);
        dto.setCreator(creator);
        DoraAgentReachabilityRuleDTO rule = getOrDefaultReachRule(bean.getId(), creator);
        // The rule's base mode must be non-null here, since name() is called on it directly.
        dto.setReachabilityBaseMode(rule.getBaseMode().name());
        dto.setReachabilityEntries(rule.getEntries());

        return dto;
    }

    /**
     * Returns a new rule built from the stored one, and the stored entry list is copied first so
     * adding the default entry never changes the rule object returned by the service. Example:
     * base mode SELECTED with no entries yields one USER ALLOW entry whose principal id is the
     * creator's id; any other mode, or a non-empty list, is passed through unchanged.
     */
    private DoraAgentReachabilityRuleDTO getOrDefaultReachRule(String agentId, DoraUserDTO creator) {
        DoraAgentReachabilityRuleDTO rule = this.agentAuthService.getAgentReachabilityRule(agentId);
        List<DoraAgentReachabilityEntryDTO> entries = new ArrayList<DoraAgentReachabilityEntryDTO>(rule.getEntries());
        if (entries.isEmpty() && rule.getBaseMode() == DoraAgentReachabilityBaseMode.SELECTED) {
            entries.add(DoraAgentReachabilityEntryDTO.builder()
                    .principalType(DoraPrincipalType.USER)
                    .principalId(creator.getId())
                    .effect(DoraAuthEffect.ALLOW)
                    .build());
        }

        return DoraAgentReachabilityRuleDTO.builder()
                .agentId(agentId)
                .baseMode(rule.getBaseMode())
                .entries(entries)
                .build();
    }

    /**
     * Looks up the creator by stored user name, then by the current user's name, and throws
     * UserNotExistException when both lookups fail. Callers such as getAgent therefore fail
     * entirely when neither user exists, rather than returning a config without a creator.
     */
    private DoraUserDTO resolveCreator(String createdBy, UserAuthority currentUser) {
        DoraUserDTO creator = null;
        if (StringUtils.isNotEmpty(createdBy)) {
            creator = userService.getUserByUserName(createdBy);
        }

        // The fallback is logged at info level with both names so missing creators can be traced.
        if (creator == null && currentUser != null && StringUtils.isNotEmpty(currentUser.getUserName())) {
            FineLoggerFactory.getLogger().info("creator={} not found, fallback to current user={}",
                    createdBy, currentUser.getUserName());
            creator = userService.getUserByUserName(currentUser.getUserName());
        }

        if (creator == null) {
            FineLoggerFactory.getLogger().error("creator={} not found, fallback to current user={} not found",
                    createdBy, currentUser == null ? null : currentUser.getUserName());
            throw new UserNotExistException();
        }

        return creator;
    }

    /**
     * Always returns a non-null, possibly empty list: an empty agent id, a missing service bean, a
     * null result, or any exception all give an empty list. The service is looked up per call, not
     * held in a field like the others.
     */
    private List<ScheduledPushTaskDTO> resolveScheduledPushTasks(String agentId) {
        if (StringUtils.isEmpty(agentId)) {
            return new ArrayList<ScheduledPushTaskDTO>();
        }
        try {
            ScheduledPushTaskService scheduledPushTaskService = ConversationContext.getBean(ScheduledPushTaskService.class);
            if (scheduledPushTaskService == null) {
                return new ArrayList<ScheduledPushTaskDTO>();
            }
            List<ScheduledPushTaskDTO> tasks = scheduledPushTaskService.findAgentPushTasksByAgentId(agentId);
            return tasks == null ? new ArrayList<ScheduledPushTaskDTO>() : tasks;
        } catch (Exception ex) {
            return new ArrayList<ScheduledPushTaskDTO>();
        }
    }

    private String resolveLlmName(String llmConfigId) {
        if (StringUtils.isEmpty(llmConfigId)) {
            return null;
        }
        LLMConfigBean llm = llmService.getLLMConfigById(llmConfigId);
        return llm == null ? null : llm.getName();
    }

    /**
     * Thin delegate; snapshots may be null, as in getAgentDatasourceDetails, and the detail
     * service resolves names for the given user.
     */
    private List<DataCenterNodeDTO> resolveDatasourceDetails(List<String> datasourceIds,
                                                              Map<String, AgentDatasourceSnapshot> datasourceSnapshots,
                                                              UserAuthority userAuthority) {
        return this.agentDatasourceDetailService.resolveDetails(datasourceIds, datasourceSnapshots, userAuthority);
    }

    private List<KnowledgeBaseDTO> resolveKnowledgeSpaceDetails(List<String> knowledgeSpaceIds,
                                                                UserAuthority userAuthority) {
        // 按当前用户可用的知识空间，把 spaceId 转换为展示所需的名称与图标等详情。
        List<KnowledgeBaseDTO> knowledgeDetails = new ArrayList<KnowledgeBaseDTO>();
        if (knowledgeSpaceIds == null || knowledgeSpaceIds.isEmpty()) {
            return knowledgeDetails;
        }
        // Builds an id-to-space map of spaces available to the user; blank ids are dropped and a
        // repeated id keeps the first space seen.
        Map<String, KnowledgeHubSpaceDTO> spaceMap = this.knowledgeHubService.getAvailableSpaceDTOs(userAuthority).stream()
                .filter(space -> space != null && StringUtils.isNotBlank(space.getId()))
                .collect(Collectors.toMap(KnowledgeHubSpaceDTO::getId, space -> space, (a, b) -> a));
        // Output follows the agent's id order, and ids the user cannot see are silently left out
        // rather than reported.
        for (String knowledgeSpaceId : knowledgeSpaceIds) {
            if (StringUtils.isEmpty(knowledgeSpaceId)) {
                continue;
            }
            KnowledgeHubSpaceDTO knowledgeSpace = spaceMap.get(knowledgeSpaceId);
            if (knowledgeSpace != null) {
                knowledgeDetails.add(KnowledgeBaseDTO.builder()
                        .id(knowledgeSpace.getId())
                        .name(knowledgeSpace.getName())
                        .description(knowledgeSpace.getDescription())
                        .icon(knowledgeSpace.getIcon())
                        .rulesCount(knowledgeSpace.getRulesCount())
                        .documentsCount(knowledgeSpace.getDocumentsCount())
                        .build());
            }
        }
        return knowledgeDetails;
    }

    @GetMapping("/agents/published/standalone/used")
    public Response getUsedStandaloneUrlAgents(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // Starts from agents the user has sessions with, keeps only those that are still
            // published, have the standalone URL channel on, and remain accessible to the user.
            List<AgentDisplayInfoDTO> result = this.doraSessionService.findUsedAgentIdsByUserId(userAuthority).stream()
                    .map(this.agentService::getPublishedAgentById)
                    .filter(bean -> bean != null && bean.isPublishToStandaloneUrl())
                    .filter(bean -> agentAuthService.userAgentAccessible(userAuthority, bean.getId()))
                    .map(AgentDisplayInfoDTO::fromBean)
                    .collect(Collectors.toList());
            return Response.ok(result);
        }, "get used standalone url agents error");
    }

    @GetMapping("/agents/standalone/published")
    public Response getPublishedStandaloneUrlAgents(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // Unlike the "used" list, an agent published only to BI entries also counts here,
            // because isStandaloneAccessible accepts either channel; the status filter then keeps
            // only agents whose status is PUBLISHED.
            List<AgentDisplayInfoDTO> result = this.agentService.getPublishedAgents().stream()
                    .filter(Objects::nonNull)
                    .filter(this::isStandaloneAccessible)
                    .filter(agent -> AgentStatus.PUBLISHED.equals(agent.getAgentStatus()))
                    .filter(agent -> agentAuthService.userAgentAccessible(userAuthority, agent.getId()))
                    .map(AgentDisplayInfoDTO::fromBean)
                    .collect(Collectors.toList());
            return Response.ok(result);
        }, "get published standalone url agents error");
    }

    @GetMapping("/agent/{agentId}")
    public Response getAgentInfoByAgentId(@PathVariable String agentId, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // Throws when the agent is not published or not accessible, so the display info is
            // returned only for reachable agents.
            AgentBean bean = this.agentAuthService.getAccessiblePublishedAgent(userAuthority, agentId);
            return Response.ok(AgentDisplayInfoDTO.fromBean(bean));
        }, "get agent display info error");
    }

    @GetMapping("/agent/{agentId}/datasources")
    public Response getAgentDatasourceDetails(@PathVariable String agentId, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            AgentBean bean = this.agentAuthService.getAccessiblePublishedAgent(userAuthority, agentId);
            // Snapshots are passed as null here, so details come only from the datasource ids and
            // the current user's permissions.
            return Response.ok(this.resolveDatasourceDetails(bean.getDatasourceIds(), null, userAuthority));
        }, "get agent datasource details error");
    }

    @PostMapping("/agents/connection/test")
    public Response testConnection(@RequestBody AgentConnectionTestRequest request) {
        return aiExceptionHandler.handleException(() -> {
            if (request == null) {
                throw new IllegalArgumentException("Agent connection config cannot be empty");
            }
            // Returns whatever result the service reports for the connect method, URL and token; a
            // null body is the only case rejected here.
            return Response.ok(this.agentService.testAgentConnection(
                    request.getConnectMethod(),
                    request.getApiUrl(),
                    request.getApiToken()
            ));
        }, "test agent connection error");
    }

    @PostMapping("/solberix/address/test")
    public Response testSolbeRixAddress(@RequestBody SolbeRixAddressTestRequest request,
                                      HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            // A null body gives a null address, which is passed on for the connector to handle.
            String address = request == null ? null : request.getAddress();
            // The caller's user id is forwarded as a header when present; see
            // buildSolbeRixAddressTestMcpHeaders.
            Map<String, String> mcpHeaders = buildSolbeRixAddressTestMcpHeaders(httpRequest);
            return Response.ok(this.bridgeConnector.testSolbeRixAddress(address, mcpHeaders));
        }, "test solberix address error");
    }

    /**
     * Login and Dora permission checks are both relaxed for this endpoint, so the image URL works
     * without a signed-in session.
     */
    @GetMapping("/image/file/{attachmentId}")
    @LoginStatusChecker(required = false)
    @DoraPermission(required = false)
    public Response downloadImage(@PathVariable String attachmentId,
                                  HttpServletRequest request,
                                  HttpServletResponse response) {
        return aiExceptionHandler.handleException(() -> {
            if (StringUtils.isEmpty(attachmentId)) {
                throw new IllegalArgumentException("attachmentId is empty");
            }
            Attachment attachment = AttachmentHelper.getAttachment(attachmentId);
            byte[] imageBytes = attachment == null ? null : attachment.getBytes();
            // A missing attachment and an attachment without bytes both produce the same "404"
            // error response.
            if (imageBytes == null) {
                return Response.error("404", "Image attachment not found");
            }

            // The ETag is the attachment id in double quotes, so it only stays valid if attachment
            // contents never change under the same id.
            String eTag = "\"" + attachmentId + "\"";
            // When the client's If-None-Match matches, the cache headers are re-sent with a 304
            // status and no body is written.
            if (HttpEntityTagSupport.matchesIfNoneMatch(request.getHeader("If-None-Match"), eTag)) {
                applyImmutableImageCacheHeaders(response, eTag);
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return Response.success();
            }

            String contentType = attachment.getType();
            // Empty or "other" types fall back to application/octet-stream so the response always
            // carries a content type.
            if (StringUtils.isEmpty(contentType) || "other".equalsIgnoreCase(contentType)) {
                contentType = "application/octet-stream";
            }
            applyImmutableImageCacheHeaders(response, eTag);
            response.setContentType(contentType);
            try {
                // The bytes are written straight to the servlet stream, and null is returned
                // because the body has already been produced.
                response.getOutputStream().write(imageBytes);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return null;
        }, "download image error");
    }

    /**
     * 604800 seconds is seven days; "immutable" tells browsers not to revalidate within that time,
     * which relies on the id-based ETag above.
     */
    private void applyImmutableImageCacheHeaders(HttpServletResponse response, String eTag) {
        response.setHeader("ETag", eTag);
        response.setHeader("Cache-Control", "public, max-age=604800, immutable");
    }

    /**
     * Lightweight lookup used where only summary fields are read; an empty id or a missing agent
     * both throw IllegalArgumentException.
     */
    private AgentBean getExistingAgentSummary(String id) {
        if (StringUtils.isEmpty(id)) {
            throw new IllegalArgumentException("Agent id cannot be empty");
        }
        AgentBean bean = this.agentService.getAgentSummaryById(id);
        if (bean == null) {
            throw new IllegalArgumentException("Agent not found: " + id);
        }
        return bean;
    }

    /**
     * Loads the full agent bean; same failure rules as getExistingAgentSummary.
     */
    private AgentBean getExistingAgent(String id) {
        if (StringUtils.isEmpty(id)) {
            throw new IllegalArgumentException("Agent id cannot be empty");
        }
        AgentBean bean = this.agentService.getAgentById(id);
        if (bean == null) {
            throw new IllegalArgumentException("Agent not found: " + id);
        }
        return bean;
    }

    /**
     * Overwrites the fields a save request may not change with the stored values: identity,
     * creation data, type, status, publish channels and time, safety constraints and the built-in
     * MCP flag. The remaining helpers merge optional parts that the client may leave null, so a
     * partial body does not wipe stored config.
     */
    private void fillImmutableFields(AgentBean existing, AgentBean updated) {
        updated.setId(existing.getId());
        updated.setCreatedAt(existing.getCreatedAt());
        updated.setCreatedBy(existing.getCreatedBy());
        updated.setAgentType(existing.resolveAgentType());
        updated.setAgentStatus(existing.getAgentStatus());
        updated.setPublishedAt(existing.getPublishedAt());
        updated.setPublishToWorkspace(existing.isPublishToWorkspace());
        updated.setPublishToStandaloneUrl(existing.isPublishToStandaloneUrl());
        updated.setPublishBIEntryIds(existing.getPublishBIEntryIds());
        updated.setSafetyConstraints(existing.getSafetyConstraints());
        updated.setEnableBuiltinMcp(existing.isEnableBuiltinMcp());
        // Runs after the identity copy; it changes the in-memory existing bean, not the update,
        // and that bean is what the later audit comparison reads.
        alignLegacyDefaultDescription(existing, updated);
        fillMissingSessionExperienceConfig(existing, updated);
        fillMissingSkillConfigs(existing, updated);
        fillMissingTagIds(existing, updated);
    }

    private void alignLegacyDefaultDescription(AgentBean existing, AgentBean updated) {
        if (StringUtils.isNotEmpty(existing.getDescription())) {
            return;
        }
        // Example: stored description empty and incoming "Data Agent" makes the existing copy read
        // "Data Agent" too, so the default does not count as a change.
        if (AGENT_DEFAULT_DESCRIPTION.equals(updated.getDescription())) {
            existing.setDescription(updated.getDescription());
        }
    }

    /**
     * A null incoming config keeps the stored one wholesale; otherwise each null sub-field is
     * filled from the stored config, so explicit values, including false or an empty list, always
     * win.
     */
    private void fillMissingSessionExperienceConfig(AgentBean existing, AgentBean updated) {
        AgentSessionExperienceConfig existingConfig = existing.getSessionExperienceConfig();
        AgentSessionExperienceConfig updatedConfig = updated.getSessionExperienceConfig();
        if (updatedConfig == null) {
            updated.setSessionExperienceConfig(existingConfig);
            return;
        }
        if (existingConfig == null) {
            return;
        }
        if (updatedConfig.getMultiTurnEnabled() == null) {
            updatedConfig.setMultiTurnEnabled(existingConfig.getMultiTurnEnabled());
        }
        if (updatedConfig.getFirstRoundRecommendationEnabled() == null) {
            updatedConfig.setFirstRoundRecommendationEnabled(existingConfig.getFirstRoundRecommendationEnabled());
        }
        if (updatedConfig.getCategories() == null) {
            updatedConfig.setCategories(existingConfig.getCategories());
        }
    }

    /**
     * Three cases: explicit skill configs are kept and their blank fields filled from stored ones;
     * no configs and no skill ids keep both stored lists; no configs but ids identical to the
     * stored ids reuse the stored configs. New ids without configs leave configs null.
     */
    private void fillMissingSkillConfigs(AgentBean existing, AgentBean updated) {
        if (updated.getSkillConfigs() != null) {
            this.fillMissingSkillConfigFields(existing.getSkillConfigs(), updated.getSkillConfigs());
            return;
        }
        if (updated.getSkillIds() == null) {
            updated.setSkillIds(existing.getSkillIds());
            updated.setSkillConfigs(existing.getSkillConfigs());
            return;
        }
        if (AgentAuditConfigComparator.isSameStringList(existing.getSkillIds(), updated.getSkillIds())) {
            updated.setSkillConfigs(existing.getSkillConfigs());
        }
    }

    private void fillMissingTagIds(AgentBean existing, AgentBean updated) {
        // Null means "not sent" and keeps stored tags; an empty list is kept and clears them.
        if (updated.getTagIds() == null) {
            updated.setTagIds(existing.getTagIds());
        }
    }

    /**
     * Matches incoming skills to stored ones by id and fills empty names, descriptions and icons
     * and null enum, config, status and datasource fields from the stored skill. Incoming skills
     * with no id or no stored match are left untouched, and when several stored skills share an id
     * the last one wins the map entry.
     */
    private void fillMissingSkillConfigFields(List<com.solberix.plugin.dora.agent.bean.SkillBean> existingSkills,
                                              List<com.solberix.plugin.dora.agent.bean.SkillBean> updatedSkills) {
        if (CollectionUtils.isEmpty(existingSkills) || CollectionUtils.isEmpty(updatedSkills)) {
            return;
        }

        Map<String, com.solberix.plugin.dora.agent.bean.SkillBean> existingSkillMap =
                new LinkedHashMap<String, com.solberix.plugin.dora.agent.bean.SkillBean>();
        for (com.solberix.plugin.dora.agent.bean.SkillBean skill : existingSkills) {
            if (skill != null && StringUtils.isNotEmpty(skill.getId())) {
                existingSkillMap.put(skill.getId(), skill);
            }
        }

        for (com.solberix.plugin.dora.agent.bean.SkillBean skill : updatedSkills) {
            if (skill == null || StringUtils.isEmpty(skill.getId())) {
                continue;
            }

            com.solberix.plugin.dora.agent.bean.SkillBean existingSkill = existingSkillMap.get(skill.getId());
            if (existingSkill == null) {
                continue;
            }

            if (StringUtils.isEmpty(skill.getName())) {
                skill.setName(existingSkill.getName());
            }
            if (StringUtils.isEmpty(skill.getDescription())) {
                skill.setDescription(existingSkill.getDescription());
            }
            if (StringUtils.isEmpty(skill.getIcon())) {
                skill.setIcon(existingSkill.getIcon());
            }
            if (skill.getSkillType() == null) {
                skill.setSkillType(existingSkill.getSkillType());
            }
            if (skill.getCategory() == null) {
                skill.setCategory(existingSkill.getCategory());
            }
            if (skill.getSkillCategory() == null) {
                skill.setSkillCategory(existingSkill.getSkillCategory());
            }
            if (skill.getSkillCustomConfig() == null) {
                skill.setSkillCustomConfig(existingSkill.getSkillCustomConfig());
            }
            if (skill.getSkillStatus() == null) {
                skill.setSkillStatus(existingSkill.getSkillStatus());
            }
            if (skill.getDatasourceIds() == null) {
                skill.setDatasourceIds(existingSkill.getDatasourceIds());
            }
        }
    }

    private AgentPublishRequest normalizePublishRequest(AgentPublishRequest request) {
        // A missing body becomes an empty request, so all channels are off and the later channel
        // check rejects it unless the agent is DORA.
        AgentPublishRequest normalized = request == null ? new AgentPublishRequest() : request;
        normalized.setPublishBIEntryIds(normalizeBIEntryIds(normalized.getPublishBIEntryIds()));
        return normalized;
    }

    /**
     * Does nothing when the body or its base mode is null; otherwise the path id overrides any
     * agent id inside the body before saving.
     */
    private void saveAgentReachability(String agentId, AgentReachabilitySaveRequest request) {
        DoraAgentReachabilityRuleDTO dto = request == null ? null : request.toDTO();
        if (dto == null || dto.getBaseMode() == null) {
            return;
        }
        dto.setAgentId(agentId);
        this.authConfigService.saveAgentReachability(dto);
    }

    /**
     * DORA agents always publish to the workspace regardless of the request.
     */
    private void forceDoraWorkspacePublish(AgentBean bean, AgentPublishRequest request) {
        if (bean.resolveAgentType() == AgentType.DORA) {
            request.setPublishToWorkspace(true);
        }
    }

    /**
     * Checks run in order: name and LLM, then skill completeness with the pending names listed,
     * then at least one channel. Example: a WRAPPED agent with a valid LLM, all skills COMPLETED,
     * both flags false and entry ids [" "] fails on channels, because normalization leaves no
     * entry ids.
     */
    private void validateBeforePublish(AgentBean bean, AgentPublishRequest request, Locale locale) {
        String reason = getCannotPublishReason(bean);
        if (reason != null) {
            throw new IllegalStateException(reason);
        }
        if (!canPublishCurrentSkills(bean, locale)) {
            throw new IllegalStateException("Skills are not fully configured: "
                    + String.join(", ", getPendingSkillNames(bean, locale)));
        }
        boolean hasBIEntryBinding = CollectionUtils.isNotEmpty(request.getPublishBIEntryIds());
        if (!request.isPublishToWorkspace() && !request.isPublishToStandaloneUrl() && !hasBIEntryBinding) {
            throw new IllegalArgumentException("At least one publish channel should be selected");
        }
    }

    /**
     * Returns one map per requested entry id already bound by another published agent, carrying
     * entryId, agentId and agentName, in the order of the normalized request list.
     */
    private List<Map<String, String>> getPublishBIEntryConflicts(String agentId, List<String> entryIds) {
        Map<String, AgentBean> bindingMap = this.getPublishedBIEntryBindingMap(agentId);
        List<Map<String, String>> conflicts = new ArrayList<Map<String, String>>();
        for (String entryId : this.normalizeBIEntryIds(entryIds)) {
            AgentBean boundAgent = bindingMap.get(entryId);
            if (boundAgent == null) {
                continue;
            }
            Map<String, String> conflict = new LinkedHashMap<String, String>();
            conflict.put("entryId", entryId);
            conflict.put("agentId", boundAgent.getId());
            conflict.put("agentName", boundAgent.getName());
            conflicts.add(conflict);
        }
        return conflicts;
    }

    private String buildPublishBIConflictMessage(List<Map<String, String>> conflicts) {
        // Serialized with fastjson2 into a JSON array string that becomes the error message text.
        return JSON.toJSONString(conflicts);
    }

    /**
     * Maps each normalized BI entry id to a published agent that binds it, skipping the excluded
     * agent; putIfAbsent means the first agent in getPublishedAgents order keeps a shared entry.
     */
    private Map<String, AgentBean> getPublishedBIEntryBindingMap(String excludedAgentId) {
        Map<String, AgentBean> bindingMap = new LinkedHashMap<String, AgentBean>();
        for (AgentBean agent : this.agentService.getPublishedAgents()) {
            // && binds tighter than ||, so null agents are always skipped and the exclusion
            // applies only when excludedAgentId is non-empty.
            if (agent == null || StringUtils.isNotEmpty(excludedAgentId) && Objects.equals(excludedAgentId, agent.getId())) {
                continue;
            }
            List<String> entryIds = normalizeBIEntryIds(agent.getPublishBIEntryIds());
            if (entryIds.isEmpty()) {
                continue;
            }
            for (String entryId : entryIds) {
                bindingMap.putIfAbsent(entryId, agent);
            }
        }
        return bindingMap;
    }

    /**
     * Trims each id, drops empty results and keeps the first occurrence of each. Example: [" a ",
     * "a", null, "", "b"] becomes ["a", "b"]. Never returns null.
     */
    private List<String> normalizeBIEntryIds(List<String> entryIds) {
        List<String> normalizedEntryIds = new ArrayList<String>();
        if (entryIds == null || entryIds.isEmpty()) {
            return normalizedEntryIds;
        }
        Set<String> entryIdSet = new HashSet<String>();
        for (String entryId : entryIds) {
            String normalizedEntryId = normalizeBIEntryId(entryId);
            if (StringUtils.isEmpty(normalizedEntryId) || entryIdSet.contains(normalizedEntryId)) {
                continue;
            }
            entryIdSet.add(normalizedEntryId);
            normalizedEntryIds.add(normalizedEntryId);
        }
        return normalizedEntryIds;
    }

    /**
     * Null maps to empty so callers only need an emptiness check.
     */
    private String normalizeBIEntryId(String entryId) {
        return entryId == null ? "" : entryId.trim();
    }

    /**
     * Null when no user authority can be built from the request.
     */
    private String resolveCurrentUserName(HttpServletRequest request) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        return userAuthority == null ? null : userAuthority.getUserName();
    }

    private String resolveCurrentUserId(HttpServletRequest request) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        return userAuthority == null ? null : userAuthority.getUserId();
    }

    /**
     * True when the standalone URL channel is on or at least one non-blank BI entry id is bound.
     */
    private boolean isStandaloneAccessible(AgentBean agent) {
        return agent.isPublishToStandaloneUrl()
                || CollectionUtils.isNotEmpty(this.normalizeBIEntryIds(agent.getPublishBIEntryIds()));
    }

    /**
     * Returns the first failing rule as a message, or null when the agent may be published; only
     * WRAPPED agents need a resolvable LLM config.
     */
    private String getCannotPublishReason(AgentBean bean) {
        if (StringUtils.isEmpty(bean.getName())) {
            return "Agent name is required";
        }
        if (bean.resolveAgentType() == AgentType.WRAPPED && !isWrappedLlmIdValid(bean.getLlmConfigId())) {
            return "LLM config is required for WRAPPED agent";
        }
        return null;
    }

    private boolean canPublish(AgentBean bean) {
        return getCannotPublishReason(bean) == null;
    }

    /**
     * DORA agents skip the skill check; every other type needs an empty pending-skill list.
     */
    private boolean canPublishCurrentSkills(AgentBean bean, Locale locale) {
        if (bean.resolveAgentType() == AgentType.DORA) {
            return true;
        }
        return CollectionUtils.isEmpty(getPendingSkillNames(bean, locale));
    }

    /**
     * Stored skill configs take priority; only when there are none are the bare skill ids looked
     * up in SkillService. Any config whose status is not COMPLETED, including a null status,
     * counts as pending.
     */
    private List<String> getPendingSkillNames(AgentBean bean, Locale locale) {
        List<com.solberix.plugin.dora.agent.bean.SkillBean> configs = bean.getSkillConfigs();
        if (configs == null || configs.isEmpty()) {
            return getPendingSkillNamesByIds(bean.getSkillIds(), locale);
        }
        List<String> pendingNames = new ArrayList<String>();
        for (com.solberix.plugin.dora.agent.bean.SkillBean skill : configs) {
            if (skill == null) {
                continue;
            }
            if (skill.getSkillStatus() == com.solberix.plugin.dora.agent.bean.enums.SkillConfigStatusType.COMPLETED) {
                continue;
            }
            pendingNames.add(this.resolveSkillName(skill, locale));
        }
        return pendingNames;
    }

    /**
     * An id with no stored skill is reported as pending by its raw id, since no name can be
     * resolved.
     */
    private List<String> getPendingSkillNamesByIds(List<String> skillIds, Locale locale) {
        List<String> pendingSkillNames = new ArrayList<String>();
        if (skillIds == null) {
            return pendingSkillNames;
        }
        for (String skillId : skillIds) {
            if (StringUtils.isEmpty(skillId)) {
                continue;
            }
            com.solberix.plugin.dora.agent.bean.SkillBean skill =
                    this.skillService.getSkillById(skillId);
            if (skill != null && skill.getSkillStatus() == com.solberix.plugin.dora.agent.bean.enums.SkillConfigStatusType.COMPLETED) {
                continue;
            }
            pendingSkillNames.add(skill == null ? skillId : resolveSkillName(skill, locale));
        }
        return pendingSkillNames;
    }

    /**
     * Name fallback chain: the stored name, then the runtime skill's localized name from the
     * registry, then the skill id; null only when the skill itself is null.
     */
    private String resolveSkillName(com.solberix.plugin.dora.agent.bean.SkillBean skill, Locale locale) {
        if (skill != null && StringUtils.isNotEmpty(skill.getName())) {
            return skill.getName();
        }
        Skill runtimeSkill = resolveRuntimeSkill(skill == null ? null : skill.getId());
        if (runtimeSkill != null) {
            return runtimeSkill.getName(locale);
        }
        return skill == null ? null : skill.getId();
    }

    /**
     * Registry errors are treated as "not found" so naming a pending skill never fails the publish
     * check itself.
     */
    private Skill resolveRuntimeSkill(String skillId) {
        if (StringUtils.isEmpty(skillId)) {
            return null;
        }
        try {
            return this.skillRegistry.getSkill(skillId);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Builds the user again from the request and lets the language service choose between user
     * settings and the request.
     */
    private Locale resolveRequestLocale(HttpServletRequest request) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        return this.languageService.resolveLocale(userAuthority, request);
    }

    /**
     * Only WRAPPED agents are checked, and an empty id passes because saving a draft without an
     * LLM is allowed; publishing requires one. Example: "  " is not empty to StringUtils.isEmpty
     * but trims to empty and throws, while " m1 " is trimmed to "m1" and stored only if that
     * config exists.
     */
    private void normalizeAndValidateLlmId(AgentBean bean) {
        if (bean.resolveAgentType() != AgentType.WRAPPED) {
            return;
        }
        if (StringUtils.isEmpty(bean.getLlmConfigId())) {
            return;
        }
        String llmId = bean.getLlmConfigId().trim();
        if (StringUtils.isEmpty(llmId)) {
            throw new IllegalArgumentException("LLM id cannot be empty");
        }
        LLMConfigBean llm = this.llmService.getLLMConfigById(llmId);
        if (llm == null) {
            throw new IllegalArgumentException("Selected LLM not found: " + llmId);
        }
        bean.setLlmConfigId(llmId);
    }

    /**
     * Same trimming rule as normalizeAndValidateLlmId, but returns false instead of throwing, and
     * also fails on an empty id.
     */
    private boolean isWrappedLlmIdValid(String llmIdValue) {
        if (StringUtils.isEmpty(llmIdValue)) {
            return false;
        }
        String llmId = llmIdValue.trim();
        if (StringUtils.isEmpty(llmId)) {
            return false;
        }
        return this.llmService.getLLMConfigById(llmId) != null;
    }

    /**
     * Compares two beans by serializing publish-neutral copies to JSON and comparing the strings,
     * so field order in the serializer output must be stable for equal beans.
     */
    private boolean isSameConfig(AgentBean draft, AgentBean published) {
        AgentBean normalizedDraft = cloneWithoutPublishMeta(draft);
        AgentBean normalizedPublished = cloneWithoutPublishMeta(published);
        return Objects.equals(JSON.toJSONString(normalizedDraft), JSON.toJSONString(normalizedPublished));
    }

    /**
     * The JSON round trip gives a copy whose changes do not reach the original bean; status,
     * publish time, update time, BI entry ids and skill timestamps are then cleared so they never
     * count as differences. Returns null when the input serializes to null.
     */
    private AgentBean cloneWithoutPublishMeta(AgentBean bean) {
        AgentBean clone = JSON.parseObject(JSON.toJSONString(bean), AgentBean.class);
        if (clone != null) {
            clone.setAgentStatus(null);
            clone.setPublishedAt(null);
            clone.setUpdatedAt(null);
            clone.setPublishBIEntryIds(null);
            if (clone.getSkillConfigs() != null) {
                for (com.solberix.plugin.dora.agent.bean.SkillBean skill : clone.getSkillConfigs()) {
                    if (skill != null) {
                        skill.setUpdatedAt(null);
                        skill.setCreatedAt(null);
                    }
                }
            }
        }
        return clone;
    }

    @Data
    private static class SolbeRixAddressTestRequest {
        private String address;
    }

    /**
     * Returns null when there is no user or the user id is blank, so no header map is sent;
     * otherwise one X-User-Id header holds the trimmed id.
     */
    private Map<String, String> buildSolbeRixAddressTestMcpHeaders(HttpServletRequest httpRequest) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        if (userAuthority == null || StringUtils.isBlank(userAuthority.getUserId())) {
            return null;
        }
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("X-User-Id", userAuthority.getUserId().trim());
        return headers;
    }

    /**
     * Collects the non-blank ids of knowledge spaces the caller can see and requires every bound
     * id to be among them.
     */
    private void validateKnowledgeSpaceBindings(AgentBean agent, UserAuthority userAuthority) {
        Set<String> allowedIds = knowledgeHubService.getAvailableSpaceDTOs(userAuthority).stream()
                .map(KnowledgeHubSpaceDTO::getId)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        validateKnowledgeSpaceIdList(agent.getKnowledgeSpaceIds(), allowedIds);
    }

    private void validateKnowledgeSpaceIdList(List<String> ids, Set<String> allowedIds) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        for (String id : ids) {
            // Blank ids are skipped rather than rejected; the first id the caller cannot see
            // aborts the whole save with SecurityException.
            if (StringUtils.isBlank(id) || allowedIds.contains(id)) {
                continue;
            }
            throw new SecurityException("No permission to bind knowledge space: " + id);
        }
    }
}
