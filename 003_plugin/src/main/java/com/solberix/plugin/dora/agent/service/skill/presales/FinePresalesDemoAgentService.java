/*
 * Builds a customer-specific presales demo in separate steps: a generated CSV sample dataset
 * registered in the data center, a knowledge space filled with rules, a draft agent whose skills
 * and recommended questions are bound to those resources, and finally a published agent with a
 * reachability rule. Each step takes a PresalesDemoRequest, and later steps read ids that earlier
 * steps produced from the request (datasourceIds, knowledgeSpaceIds, agentId). The require*
 * methods check the caller's permission codes before a step runs, and the build*Result methods
 * turn each step's output into an ordered map for the caller. Sample rows come from a
 * seeded-by-time Random, so two runs with the same request produce different data. The publish
 * path writes resolved values back into the request (visibility, visibleUserIds), so
 * buildPublishResult must be called with the same request object after publishAgent.
 */
package com.solberix.plugin.dora.agent.service.skill.presales;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.config.SolbeRixAddressConfig;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.AgentQuestionCategoryConfig;
import com.solberix.plugin.dora.agent.bean.AgentSessionExperienceConfig;
import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.KnowledegeBaseRuleBean;
import com.solberix.plugin.dora.agent.bean.KnowledgeBaseBean;
import com.solberix.plugin.dora.agent.bean.LLMConfigBean;
import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.config.UploadFileConfig;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.AgentStatus;
import com.solberix.plugin.dora.agent.bean.enums.AgentType;
import com.solberix.plugin.dora.agent.bean.enums.BusinessRuleStatus;
import com.solberix.plugin.dora.agent.bean.enums.BusinessRuleType;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceStatus;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.bean.enums.SkillCategoryType;
import com.solberix.plugin.dora.agent.bean.enums.SkillConfigStatusType;
import com.solberix.plugin.dora.agent.bean.enums.SkillScenarioType;
import com.solberix.plugin.dora.agent.bean.enums.SkillType;
import com.solberix.plugin.dora.agent.service.agents.AgentDatasourceFileSyncService;
import com.solberix.plugin.dora.agent.service.agents.AgentService;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterService;
import com.solberix.plugin.dora.agent.service.datacenter.command.AddNodeItem;
import com.solberix.plugin.dora.agent.service.datacenter.command.AddNodesCommand;
import com.solberix.plugin.dora.agent.service.datasource.DatasourceService;
import com.solberix.plugin.dora.agent.service.knowledge.hub.KnowledgeHubService;
import com.solberix.plugin.dora.agent.service.llm.LLMConfigService;
import com.solberix.plugin.dora.agent.service.skill.FineAIAvailableSkillCatalog;
import com.solberix.plugin.dora.auth.enums.DoraAgentReachabilityBaseMode;
import com.solberix.plugin.dora.auth.enums.DoraAuthEffect;
import com.solberix.plugin.dora.auth.enums.DoraLicensedUserType;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.auth.enums.DoraPrincipalType;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
import com.solberix.plugin.dora.auth.service.DoraAuthConfigService;
import com.solberix.plugin.dora.auth.service.DoraAuthorizationService;
import com.solberix.plugin.dora.auth.service.DoraUserService;
import com.solberix.plugin.dora.auth.service.dto.DoraAgentReachabilityEntryDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraAgentReachabilityRuleDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraCurrentUserCapabilitiesDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraDeveloperPermissionConfigDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraScopeEntryDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraUserDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraUserPageDTO;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.fr.cache.Attachment;
import com.fr.cache.type.AttachmentScope;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.web.AttachmentHelper;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Collaborators are taken from ConversationContext when the instance is built; the class keeps no
 * other per-call state, so all request-specific data flows through method arguments and the
 * request object.
 */
@AutoBind
public class FinePresalesDemoAgentService implements PresalesDemoAgentService {

    /**
     * Attachment module name under which every generated sample CSV is stored.
     */
    private static final String ATTACHMENT_MODULE = "presales-demo-agent";
    /**
     * Upper bound, in characters, for knowledge space names, agent names and CSV file names
     * (suffix included).
     */
    private static final int MAX_NAME_LENGTH = 80;
    /**
     * Ceiling for the generated row target; normalizeRowCount clamps any positive requested count
     * into 300..500.
     */
    private static final int MAX_SAMPLE_ROW_COUNT = 500;
    private static final String BUILTIN_SKILL_I18N_PREFIX = "Fine-Plugin-ChatBI_Dora_Builtin_Skill_";
    /**
     * Safe to build here even though it reads BUILTIN_SKILL_I18N_PREFIX: that field is a
     * compile-time String constant, so its value is inlined and available during static
     * initialisation.
     */
    private static final Map<String, String> BUILTIN_SKILL_I18N_KEYS = buildBuiltinSkillI18nKeys();
    /**
     * Skill ids that a request may never add to the demo agent, checked in requestedSkillPlan
     * before the skill catalog is consulted.
     */
    private static final Set<String> BLOCKED_REQUESTED_SKILL_IDS = buildBlockedRequestedSkillIds();

    /**
     * Field initialisers run during construction, so ConversationContext must already hold these
     * beans when this class is instantiated.
     */
    private final AgentService agentService = ConversationContext.getBean(AgentService.class);
    private final AgentDatasourceFileSyncService datasourceFileSyncService =
            ConversationContext.getBean(AgentDatasourceFileSyncService.class);
    private final DatasourceService datasourceService = ConversationContext.getBean(DatasourceService.class);
    private final DataCenterService dataCenterService = ConversationContext.getBean(DataCenterService.class);
    private final KnowledgeHubService knowledgeHubService = ConversationContext.getBean(KnowledgeHubService.class);
    private final LLMConfigService llmConfigService = ConversationContext.getBean(LLMConfigService.class);
    private final DoraAuthorizationService authorizationService =
            ConversationContext.getBean(DoraAuthorizationService.class);
    private final DoraAuthConfigService authConfigService =
            ConversationContext.getBean(DoraAuthConfigService.class);
    private final DoraUserService userService = ConversationContext.getBean(DoraUserService.class);

    /**
     * Creates the sample dataset: columns and rows are resolved, written as a UTF-8 CSV
     * attachment, saved as an active CSV datasource, then registered as a data center node whose
     * id is looked up afterwards. Any failure in attachment, datasource save or node lookup
     * surfaces as an exception, with no rollback of earlier steps.
     */
    @Override
    public PresalesCreatedDatasource createDataset(PresalesDemoRequest request,
                                                   UserAuthority userAuthority,
                                                   Locale locale) {
        // Columns come first because resolveRows and the CSV writer both emit values strictly in
        // this column order.
        List<String> columns = resolveColumns(request, locale);
        // Rows supplied in the request are kept verbatim and only topped up with generated rows,
        // so the row count can exceed the 500 cap if the request itself supplies more.
        List<Map<String, Object>> rows = resolveRows(request, locale, columns);
        // A blank request file name becomes a localized name built from the customer name;
        // ensureCsvFileName then sanitises it and forces a .csv suffix within 80 characters.
        String fileName = ensureCsvFileName(locale,
                StringUtils.isBlank(request.fileName)
                        ? PresalesDemoAgentService.text(locale, "Sample_File_Name", request.customerName)
                        : request.fileName);
        // leading BOM lets spreadsheet tools detect UTF-8
        String csv = "\ufeff" + toCsv(columns, rows);
        // The holder-scoped attachment stores the bytes; its id doubles as the upload file id and
        // as part of the attachment/<id> file path given to the datasource config.
        Attachment attachment = AttachmentHelper.addAttachment(ATTACHMENT_MODULE,
                fileName,
                csv.getBytes(StandardCharsets.UTF_8),
                AttachmentScope.HOLDER);
        // A blank attachment id means nothing usable was stored, so the method stops before
        // creating a datasource that would point at no file.
        if (StringUtils.isBlank(attachment.getID())) {
            throw new IllegalStateException(PresalesDemoAgentService.text(locale, "Error_Create_Csv_Attachment_Failed"));
        }

        // The datasource id is generated locally and reused as the data center node's sourceId,
        // which is how resolveCreatedNodeId finds the node again.
        String datasourceId = UUID.randomUUID().toString();
        UploadFileConfig uploadFileConfig = UploadFileConfig.builder()
                .fileId(attachment.getID())
                .fileName(fileName)
                .filePath("attachment/" + attachment.getID())
                .fileFormat("csv")
                .build();
        // The datasource is named after the file without its .csv suffix, while the data center
        // node below keeps the full file name.
        DatasourceBean datasource = DatasourceBean.builder()
                .id(datasourceId)
                .name(stripCsvSuffix(locale, fileName))
                .description(PresalesDemoAgentService.text(locale, "Datasource_Description", request.customerName))
                .type(DatasourceType.CSV)
                .status(DatasourceStatus.ACTIVE)
                .config(uploadFileConfig)
                .createdBy(userAuthority.getUserId())
                .build();
        datasourceService.saveDatasource(datasource);

        // Registers exactly one CSV node with no parent; whatever addNodes returns is not read, so
        // the created node id is recovered by resolveCreatedNodeId.
        dataCenterService.addNodes(AddNodesCommand.builder()
                .nodeType(NodeType.CSV)
                .parentId(null)
                .items(java.util.Collections.singletonList(AddNodeItem.builder()
                        .sourceId(datasourceId)
                        .nodeName(fileName)
                        .build()))
                .build(), userAuthority);
        // The returned record carries both ids: nodeId is what buildDatasetResult reports as
        // datasourceIds, and sourceId is the datasource id generated above.
        String nodeId = resolveCreatedNodeId(datasourceId, userAuthority, locale);
        return new PresalesCreatedDatasource(nodeId, datasourceId, attachment.getID(), fileName, columns, rows);
    }

    /**
     * Creates one knowledge space and one active KNOWLEDGE rule per non-blank rule text, all
     * stamped with the same timestamp; request rules win, otherwise five localized fallback rules
     * are used.
     */
    @Override
    public PresalesCreatedKnowledge createKnowledge(PresalesDemoRequest request, Locale locale) {
        long now = System.currentTimeMillis();
        String spaceId = UUID.randomUUID().toString();
        KnowledgeBaseBean space = KnowledgeBaseBean.builder()
                .id(spaceId)
                .name(limit(PresalesDemoAgentService.text(locale, "Knowledge_Name", request.customerName), MAX_NAME_LENGTH))
                .description(PresalesDemoAgentService.text(locale, "Knowledge_Description", request.industry,
                        request.businessScenario))
                .createdAt(now)
                .updatedAt(now)
                .build();
        knowledgeHubService.saveSpace(space);

        // An empty rule list falls back to generated rules; a list containing only blank strings
        // is not empty, so it yields a space with no rules.
        List<String> rules = request.knowledgeRules.isEmpty()
                ? fallbackRules(request, locale)
                : request.knowledgeRules;
        List<String> ruleIds = new ArrayList<>();
        for (String ruleText : rules) {
            // Blank entries are skipped without producing an id, so ruleIds can be shorter than
            // the rule list and keeps the saved order.
            if (StringUtils.isBlank(ruleText)) {
                continue;
            }
            String ruleId = UUID.randomUUID().toString();
            KnowledegeBaseRuleBean rule = KnowledegeBaseRuleBean.builder()
                    .id(ruleId)
                    .knowledgeBaseId(spaceId)
                    .type(BusinessRuleType.KNOWLEDGE)
                    .instruction(ruleText.trim())
                    .scope("presales-demo")
                    .status(BusinessRuleStatus.ACTIVE)
                    .createdAt(now)
                    .updatedAt(now)
                    .build();
            knowledgeHubService.saveRule(rule);
            ruleIds.add(ruleId);
        }
        return new PresalesCreatedKnowledge(spaceId, ruleIds);
    }

    /**
     * Creates a draft agent: resolves a public LLM config, builds skill configs, picks a unique
     * name, saves, syncs the requested datasources, then reloads the agent, verifies every
     * datasource id landed, rebinds skills to the resources and saves once more. The reloaded
     * agent is the one returned.
     */
    @Override
    public AgentBean createAgent(PresalesDemoRequest request, UserAuthority userAuthority, Locale locale) {
        // Resolved before anything is saved, so a missing or unusable public model aborts the call
        // without creating an agent.
        String llmConfigId = resolveLlmConfigId(request.llmConfigId, userAuthority, locale);
        List<SkillBean> skills = buildSkillConfigs(request, userAuthority, locale);
        // Name collisions with any existing agent get a numeric suffix; see
        // generateUniqueAgentName.
        String agentName = generateUniqueAgentName(locale, StringUtils.isBlank(request.agentName)
                ? PresalesDemoAgentService.text(locale, "Agent_Name", request.customerName)
                : request.agentName);
        // The agent is built with no datasources; after syncDatasources the reloaded agent must
        // list every requested id or the call throws below.
        AgentBean agent = AgentBean.builder()
                .id(UUID.randomUUID().toString())
                .name(agentName)
                .description(PresalesDemoAgentService.text(locale, "Agent_Description", request.industry,
                        request.businessScenario))
                .welcomeMessage(resolveWelcomeMessage(request, locale))
                .sessionExperienceConfig(buildSessionExperienceConfig(request, locale))
                .systemPrompt(resolveSystemPrompt(request, locale))
                .skillIds(extractSkillIds(skills))
                .skillConfigs(skills)
                .datasourceIds(new ArrayList<>())
                .knowledgeSpaceIds(request.knowledgeSpaceIds)
                .llmConfigId(llmConfigId)
                .enableBuiltinMcp(true)
                .agentType(AgentType.WRAPPED)
                .agentStatus(AgentStatus.DRAFT)
                .publishToWorkspace(false)
                .publishToStandaloneUrl(false)
                .publishBIEntryIds(new ArrayList<>())
                .createdBy(userAuthority.getUserName())
                .createdAt(System.currentTimeMillis())
                .build();
        // Order matters: the agent must exist before syncDatasources can attach files to its id,
        // and it is reloaded only after the sync has run.
        agentService.createAgent(agent);
        datasourceFileSyncService.syncDatasources(agent.getId(), request.datasourceIds, locale);

        // A null reload means the agent just created cannot be read back, reported with its id.
        AgentBean savedAgent = agentService.getAgentById(agent.getId());
        if (savedAgent == null) {
            throw new IllegalStateException(PresalesDemoAgentService.text(locale, "Error_Created_Agent_Not_Loaded",
                    agent.getId()));
        }
        // Each requested id must appear in the reloaded datasource list; containsId also rejects a
        // blank requested id, so blank entries fail this check.
        for (String datasourceId : request.datasourceIds) {
            if (!containsId(savedAgent.getDatasourceIds(), datasourceId)) {
                throw new IllegalStateException(PresalesDemoAgentService.text(locale, "Error_Demo_Csv_Not_Synced"));
            }
        }
        // Knowledge spaces and skill bindings are set again on the reloaded copy, because that
        // copy is what saveAgent persists; skill ids are re-derived from the same configs so both
        // lists stay aligned.
        savedAgent.setKnowledgeSpaceIds(request.knowledgeSpaceIds);
        savedAgent.setSkillConfigs(bindResourcesToSkills(savedAgent.getSkillConfigs(),
                request.datasourceIds,
                request.knowledgeSpaceIds));
        savedAgent.setSkillIds(extractSkillIds(savedAgent.getSkillConfigs()));
        agentService.saveAgent(savedAgent);
        return savedAgent;
    }

    /**
     * Publishes an existing agent: stores the two publish flags, writes the reachability rule,
     * publishes, then reloads. The request's visibility fields are rewritten along the way for
     * buildPublishResult.
     */
    @Override
    public AgentBean publishAgent(PresalesDemoRequest request, UserAuthority userAuthority, Locale locale) {
        AgentBean agent = agentService.getAgentById(request.agentId);
        if (agent == null) {
            throw new IllegalStateException(PresalesDemoAgentService.text(locale, "Error_Created_Agent_Not_Loaded",
                    request.agentId));
        }
        // Flags are saved before publishAgent runs, so the publish call sees the requested
        // workspace and standalone URL settings.
        agent.setPublishToWorkspace(request.publishToWorkspace);
        agent.setPublishToStandaloneUrl(request.publishToStandaloneUrl);
        agentService.saveAgent(agent);
        // Reachability is stored before publishing, and any failure resolving visible users throws
        // here, before the agent is published.
        saveReachability(agent.getId(), request, userAuthority, locale);
        agentService.publishAgent(agent.getId());
        AgentBean publishedAgent = agentService.getAgentById(agent.getId());
        // If the reload returns null, the in-memory agent with the new flags is returned instead
        // of failing.
        return publishedAgent == null ? agent : publishedAgent;
    }

    /**
     * A null authority or one with a blank user id is refused with a SecurityException before any
     * service call.
     */
    @Override
    public void requireUser(UserAuthority userAuthority, Locale locale) {
        if (userAuthority == null || StringUtils.isBlank(userAuthority.getUserId())) {
            throw new SecurityException(PresalesDemoAgentService.text(locale, "Error_Mcp_User_Required"));
        }
    }

    @Override
    public void requireDatasetPermission(UserAuthority userAuthority) {
        authorizationService.checkPermission(userAuthority, DoraPermissionCode.DATA_MANAGE_CREATE);
    }

    @Override
    public void requireKnowledgePermission(UserAuthority userAuthority) {
        authorizationService.checkPermission(userAuthority, DoraPermissionCode.KNOWLEDGE_MANAGE_CREATE);
    }

    /**
     * Creating the demo agent needs both create and edit rights; either missing permission makes
     * checkPermission fail.
     */
    @Override
    public void requireAgentCreatePermission(UserAuthority userAuthority) {
        authorizationService.checkPermission(userAuthority, DoraPermissionCode.AGENT_MANAGE_CREATE);
        authorizationService.checkPermission(userAuthority, DoraPermissionCode.AGENT_MANAGE_EDIT);
    }

    /**
     * Publishing needs edit and publish rights plus an allowed PUBLIC agent scope, checked in that
     * order.
     */
    @Override
    public void requirePublishPermission(UserAuthority userAuthority, Locale locale) {
        authorizationService.checkPermission(userAuthority, DoraPermissionCode.AGENT_MANAGE_EDIT);
        authorizationService.checkPermission(userAuthority, DoraPermissionCode.AGENT_MANAGE_PUBLISH);
        requirePublicAgentScope(userAuthority, locale);
    }

    /**
     * Reports the data center node id under datasourceIds and the underlying datasource id under
     * datasourceSourceIds, each as a one-item list, plus sample file details and the final row
     * count.
     */
    @Override
    public Map<String, Object> buildDatasetResult(PresalesCreatedDatasource datasource, PresalesDemoRequest request) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("customerName", request.customerName);
        result.put("industry", request.industry);
        result.put("businessScenario", request.businessScenario);
        result.put("datasourceIds", java.util.Collections.singletonList(datasource.nodeId));
        result.put("datasourceSourceIds", java.util.Collections.singletonList(datasource.sourceId));
        result.put("sampleFileName", datasource.fileName);
        result.put("sampleColumns", datasource.columns);
        result.put("sampleRowCount", datasource.rows.size());
        return result;
    }

    /**
     * Ordered result map for the knowledge step; the space id is wrapped in a one-item list,
     * matching the list shape that createAgent reads from the request.
     */
    @Override
    public Map<String, Object> buildKnowledgeResult(PresalesCreatedKnowledge knowledge, PresalesDemoRequest request) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("customerName", request.customerName);
        result.put("industry", request.industry);
        result.put("businessScenario", request.businessScenario);
        result.put("knowledgeSpaceIds", java.util.Collections.singletonList(knowledge.spaceId));
        result.put("knowledgeRuleIds", knowledge.ruleIds);
        return result;
    }

    /**
     * Skill scenarios are derived from the saved skill configs' categories, in the same order as
     * skillIds.
     */
    @Override
    public Map<String, Object> buildAgentResult(AgentBean agent, PresalesDemoRequest request) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("agentId", agent.getId());
        result.put("agentName", agent.getName());
        result.put("customerName", request.customerName);
        result.put("industry", request.industry);
        result.put("businessScenario", request.businessScenario);
        result.put("datasourceIds", request.datasourceIds);
        result.put("knowledgeSpaceIds", request.knowledgeSpaceIds);
        result.put("skillIds", agent.getSkillIds());
        result.put("skillScenarios", resolveScenarioNames(agent.getSkillConfigs()));
        return result;
    }

    /**
     * standalonePath is always relative; standaloneUrl prefixes the configured server address when
     * one is available.
     */
    @Override
    public Map<String, Object> buildPublishResult(AgentBean agent, PresalesDemoRequest request) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("agentId", agent.getId());
        result.put("agentName", agent.getName());
        result.put("publishToWorkspace", agent.isPublishToWorkspace());
        result.put("publishToStandaloneUrl", agent.isPublishToStandaloneUrl());
        result.put("standalonePath", "/dora/chat/independent/" + agent.getId());
        result.put("standaloneUrl", buildStandaloneUrl(agent.getId()));
        // Reports SELF separately even though SELF is stored as a SELECTED rule; visibleUserIds
        // reflects what saveReachability wrote into the request.
        result.put("visibility", resolveVisibilityResult(request));
        result.put("visibleUserIds", request.visibleUserIds);
        return result;
    }

    /**
     * Precedence is explicit columns, then the keys of the first supplied row (in that map's
     * iteration order), then the localized fallback column list.
     */
    private List<String> resolveColumns(PresalesDemoRequest request, Locale locale) {
        if (!request.columns.isEmpty()) {
            return request.columns;
        }
        if (!request.rows.isEmpty()) {
            return new ArrayList<>(request.rows.get(0).keySet());
        }
        return fallbackColumns(locale);
    }

    /**
     * Supplied rows are copied first, then generated rows fill the gap. Example: 120 supplied rows
     * and a blueprint rowCount of 0 give a target of 300, so 180 rows are generated; 350 supplied
     * rows with a target of 300 are returned unchanged.
     */
    private List<Map<String, Object>> resolveRows(PresalesDemoRequest request,
                                                  Locale locale,
                                                  List<String> columns) {
        // The blueprint's rowCount is only a hint; the effective target always lies in 300..500.
        int rowCount = normalizeRowCount(request.dataBlueprint.rowCount);
        List<Map<String, Object>> rows = new ArrayList<>();
        if (!request.rows.isEmpty()) {
            rows.addAll(request.rows);
        }
        if (rows.size() >= rowCount) {
            return rows;
        }
        rows.addAll(generateRows(request, locale, columns, rowCount - rows.size()));
        return rows;
    }

    /**
     * Generates rowCount rows over the given columns: dimension value pools come from the
     * blueprint or from localized defaults, then generateRow draws each row from the shared Random
     * with its index.
     */
    private List<Map<String, Object>> generateRows(PresalesDemoRequest request,
                                                   Locale locale,
                                                   List<String> columns,
                                                   int rowCount) {
        List<Map<String, Object>> rows = new ArrayList<>();
        PresalesDataBlueprint blueprint = request.dataBlueprint;
        // The seed mixes nanoTime with the customer and scenario hash codes, so output is not
        // reproducible between calls even for identical requests.
        Random random = new Random(System.nanoTime()
                ^ request.customerName.hashCode()
                ^ request.businessScenario.hashCode());
        // Each dimension pool takes the first blueprint dimension found under any of the listed
        // keys (English or Chinese); otherwise the three defaults shown are used.
        List<String> regions = dimensionValues(blueprint, locale,
                java.util.Arrays.asList("区域", "地区", "region"),
                java.util.Arrays.asList(
                        PresalesDemoAgentService.text(locale, "Sample_Row_Region_East"),
                        PresalesDemoAgentService.text(locale, "Sample_Row_Region_South"),
                        PresalesDemoAgentService.text(locale, "Sample_Row_Region_North")));
        List<String> objects = dimensionValues(blueprint, locale,
                java.util.Arrays.asList("门店", "业务对象", "客户", "设备", "产线", "object"),
                java.util.Arrays.asList(request.customerName, request.industry, request.businessScenario));
        List<String> owners = dimensionValues(blueprint, locale,
                java.util.Arrays.asList("负责人", "部门", "owner"),
                java.util.Arrays.asList(
                        PresalesDemoAgentService.text(locale, "Sample_Row_Owner_Sales"),
                        PresalesDemoAgentService.text(locale, "Sample_Row_Owner_Service"),
                        PresalesDemoAgentService.text(locale, "Sample_Row_Owner_Operations")));
        List<String> categories = dimensionValues(blueprint, locale,
                java.util.Arrays.asList("品类", "产品类别", "产品", "category"),
                java.util.Arrays.asList(
                        PresalesDemoAgentService.text(locale, "Sample_Row_Category_Core_Product"),
                        PresalesDemoAgentService.text(locale, "Sample_Row_Category_Value_Service"),
                        PresalesDemoAgentService.text(locale, "Sample_Row_Category_Solution_Package")));
        List<String> channels = dimensionValues(blueprint, locale,
                java.util.Arrays.asList("渠道", "触点", "channel"),
                java.util.Arrays.asList(
                        PresalesDemoAgentService.text(locale, "Sample_Row_Channel_Online"),
                        PresalesDemoAgentService.text(locale, "Sample_Row_Channel_Offline"),
                        PresalesDemoAgentService.text(locale, "Sample_Row_Channel_Partner")));
        List<String> customerGroups = dimensionValues(blueprint, locale,
                java.util.Arrays.asList("客群", "客户分层", "customer-group", "segment"),
                java.util.Arrays.asList(
                        PresalesDemoAgentService.text(locale, "Sample_Row_Customer_Group_Key"),
                        PresalesDemoAgentService.text(locale, "Sample_Row_Customer_Group_Growth"),
                        PresalesDemoAgentService.text(locale, "Sample_Row_Customer_Group_Trial")));
        List<String> promotions = dimensionValues(blueprint, locale,
                java.util.Arrays.asList("活动", "促销活动", "promotion"),
                java.util.Arrays.asList(
                        PresalesDemoAgentService.text(locale, "Sample_Row_Promotion_Normal"),
                        PresalesDemoAgentService.text(locale, "Sample_Row_Promotion_Campaign"),
                        PresalesDemoAgentService.text(locale, "Sample_Row_Promotion_Member_Day")));
        List<String> cityTiers = dimensionValues(blueprint, locale,
                java.util.Arrays.asList("城市等级", "城市层级", "city-tier"),
                java.util.Arrays.asList(
                        PresalesDemoAgentService.text(locale, "Sample_Row_City_Tier_First"),
                        PresalesDemoAgentService.text(locale, "Sample_Row_City_Tier_New_First"),
                        PresalesDemoAgentService.text(locale, "Sample_Row_City_Tier_Second")));
        // Explicit metric names replace the defaults entirely; the defaults are three localized
        // metric labels.
        List<String> metricNames = blueprint.metricNames.isEmpty()
                ? java.util.Arrays.asList(
                PresalesDemoAgentService.text(locale, "Sample_Row_Metric_Demo_Leads"),
                PresalesDemoAgentService.text(locale, "Sample_Row_Metric_Resolved_Cases"),
                PresalesDemoAgentService.text(locale, "Sample_Row_Metric_Risk_Alerts"))
                : blueprint.metricNames;
        LocalDate startDate = resolveStartDate(blueprint);
        // At least 30 days are spread over, matching the window resolveStartDate uses when no
        // start date is given.
        int days = Math.max(30, blueprint.days);

        for (int i = 0; i < rowCount; i++) {
            rows.add(generateRow(columns, locale, random, startDate, days, regions, objects, owners,
                    categories, channels, customerGroups, promotions, cityTiers, metricNames, i));
        }
        return rows;
    }

    /**
     * Produces one row: draws a date and dimension values, derives a coherent set of business
     * figures with anomaly rows pushed toward worse values, classifies status and risk reason,
     * then fills every column through valueForColumn in column order.
     */
    private Map<String, Object> generateRow(List<String> columns,
                                            Locale locale,
                                            Random random,
                                            LocalDate startDate,
                                            int days,
                                            List<String> regions,
                                            List<String> objects,
                                            List<String> owners,
                                            List<String> categories,
                                            List<String> channels,
                                            List<String> customerGroups,
                                            List<String> promotions,
                                            List<String> cityTiers,
                                            List<String> metricNames,
                                            int index) {
        // nextInt(days) yields offsets 0..days-1, so dates stay inside the window that starts at
        // startDate.
        int dayOffset = random.nextInt(days);
        LocalDate date = startDate.plusDays(dayOffset);
        String region = pick(regions, random);
        String object = pick(objects, random);
        String owner = pick(owners, random);
        String category = pick(categories, random);
        String channel = pick(channels, random);
        String customerGroup = pick(customerGroups, random);
        String promotion = pick(promotions, random);
        String cityTier = pick(cityTiers, random);
        String metricName = pick(metricNames, random);
        // ISO day-of-week values run Monday=1 to Sunday=7, so 6 and 7 mark Saturday and Sunday.
        boolean weekend = date.getDayOfWeek().getValue() >= 6;
        // Index 0, 41, 82 and so on are always anomalies, plus about 6% of other rows; the first
        // generated row of every call is therefore an anomaly.
        boolean anomaly = index % 41 == 0 || random.nextInt(100) < 6;
        // Traffic is 1500 plus 0..2399, plus 480 on weekends and minus 280 for anomalies, giving
        // 1220..4379; the floor of 80 is never reached by these ranges.
        int traffic = Math.max(80, 1500
                + random.nextInt(2400)
                + (weekend ? 480 : 0)
                - (anomaly ? 280 : 0));
        // Orders are 18%–34% of traffic. Example: traffic 2000 with a factor of 0.25 gives 500
        // orders.
        int orderCount = Math.max(20, (int) Math.round(traffic * (0.18 + random.nextDouble() * 0.16)));
        double unitPrice = 36 + random.nextInt(42) + random.nextDouble();
        // Unit price is 36..77.99; anomalies scale sales by 0.72–0.90, normal rows by 0.95–1.27.
        double sales = orderCount * unitPrice * (anomaly
                ? 0.72 + random.nextDouble() * 0.18
                : 0.95 + random.nextDouble() * 0.32);
        double grossProfit = sales * (0.18 + random.nextDouble() * 0.18);
        // Target is set relative to actual sales: anomalies get targets of 1.12–1.30× sales
        // (achievement about 76.9%–89.3%), normal rows 0.88–1.06× (achievement about
        // 94.3%–113.6%).
        double targetSales = sales * (anomaly
                ? 1.12 + random.nextDouble() * 0.18
                : 0.88 + random.nextDouble() * 0.18);
        // The max with 1 keeps the division defined if sales, and therefore the target, is zero.
        double achievementRate = sales / Math.max(targetSales, 1D) * 100D;
        double conversionRate = orderCount * 100D / Math.max(traffic, 1);
        // Inventory days are 13..30 for normal rows and 24..41 for anomalies, which is what lets
        // the 34-day thresholds below single out anomalies.
        int inventoryDays = Math.max(5, 13 + random.nextInt(18) + (anomaly ? 11 : 0));
        // Complaints are 0..6 normally and 8..14 for anomalies.
        int complaints = Math.max(0, random.nextInt(7) + (anomaly ? 8 : 0));
        // Each complaint costs 1.8 points plus up to 6 points of noise. Example: 14 complaints
        // give 94 − 25.2 = 68.8, minus noise, so 62.8..68.8; the 58 floor is a safety bound.
        double satisfaction = Math.max(58D, 94D - complaints * 1.8D - random.nextDouble() * 6D);
        // Return rate is 1.5..6.0% normally and 4.5..9.0% for anomalies.
        double returnRate = Math.max(0.2D, 1.5D + random.nextDouble() * 4.5D + (anomaly ? 3.0D : 0D));
        // Metric value is 70..159, with anomalies adding up to 34 more; it also fills every
        // unrecognised column.
        int metricValue = Math.max(1, 70 + random.nextInt(90) + (anomaly ? random.nextInt(35) : 0));
        // Status and risk reason are computed once per row so every column that asks for them gets
        // the same text.
        String status = resolveStatus(locale, anomaly, inventoryDays, complaints);
        String riskReason = resolveRiskReason(locale, anomaly, inventoryDays, complaints, achievementRate);

        // LinkedHashMap keeps the column order, which the CSV writer relies on only through the
        // columns list but result consumers see directly.
        Map<String, Object> row = new LinkedHashMap<>();
        for (String column : columns) {
            row.put(column, valueForColumn(column, date, region, object, owner, metricName, metricValue,
                    traffic, sales, inventoryDays, complaints, status,
                    category, channel, customerGroup, promotion, cityTier,
                    orderCount, grossProfit, conversionRate, satisfaction, returnRate,
                    targetSales, achievementRate, riskReason));
        }
        return row;
    }

    /**
     * Maps a column name to one of the row's precomputed values by keyword. Checks run in a fixed
     * order and the first hit wins, so more specific keywords must stay above broader ones.
     */
    private Object valueForColumn(String column,
                                  LocalDate date,
                                  String region,
                                  String object,
                                  String owner,
                                  String metricName,
                                  int metricValue,
                                  int traffic,
                                  double sales,
                                  int inventoryDays,
                                  int complaints,
                                  String status,
                                  String category,
                                  String channel,
                                  String customerGroup,
                                  String promotion,
                                  String cityTier,
                                  int orderCount,
                                  double grossProfit,
                                  double conversionRate,
                                  double satisfaction,
                                  double returnRate,
                                  double targetSales,
                                  double achievementRate,
                                  String riskReason) {
        // Normalisation lowercases, turns underscores into hyphens and drops spaces, so
        // "Return_Rate" becomes "return-rate" and "Return Rate" becomes "returnrate"; both
        // spellings are listed where they matter.
        String normalized = normalizeKey(column);
        if (containsAny(normalized, "date", "日期", "时间")) {
            return date.toString();
        }
        if (containsAny(normalized, "region", "区域", "地区", "大区")) {
            return region;
        }
        if (containsAny(normalized, "city-tier", "citytier", "城市等级", "城市层级")) {
            return cityTier;
        }
        if (containsAny(normalized, "category", "品类", "产品类别")) {
            return category;
        }
        if (containsAny(normalized, "channel", "渠道", "触点")) {
            return channel;
        }
        // Must stay above the object check: "客户分层" also contains "客户", which would otherwise
        // return the object value.
        if (containsAny(normalized, "segment", "customer-group", "customergroup", "客群", "客户分层")) {
            return customerGroup;
        }
        if (containsAny(normalized, "promotion", "活动", "促销")) {
            return promotion;
        }
        if (containsAny(normalized, "store", "object", "门店", "网点", "业务对象", "客户", "设备", "产线", "产品")) {
            return object;
        }
        // Must stay above the sales check. Example: "Target Sales" normalises to "targetsales" and
        // returns the rounded target, not actual sales.
        if (containsAny(normalized, "target", "目标")) {
            return Math.round(targetSales);
        }
        if (containsAny(normalized, "achievement", "完成率", "达成率")) {
            return roundTwo(achievementRate);
        }
        // Gross profit and order checks precede the sales check, so a column such as "Gross Profit
        // Amount" still returns profit rather than sales.
        if (containsAny(normalized, "gross", "profit", "毛利", "利润")) {
            return Math.round(grossProfit);
        }
        if (containsAny(normalized, "order", "订单")) {
            return orderCount;
        }
        if (containsAny(normalized, "sales", "revenue", "amount", "销售额", "收入", "金额")) {
            return Math.round(sales);
        }
        if (containsAny(normalized, "traffic", "客流")) {
            return traffic;
        }
        if (containsAny(normalized, "conversion", "转化率")) {
            return roundTwo(conversionRate);
        }
        if (containsAny(normalized, "客单价", "unitprice", "unit-price")) {
            return roundTwo(sales / Math.max(orderCount, 1));
        }
        if (containsAny(normalized, "库存周转", "turnover")) {
            return inventoryDays;
        }
        if (containsAny(normalized, "complaint", "投诉")) {
            return complaints;
        }
        if (containsAny(normalized, "satisfaction", "满意度")) {
            return roundTwo(satisfaction);
        }
        if (containsAny(normalized, "return-rate", "returnrate", "退货率")) {
            return roundTwo(returnRate);
        }
        if (containsAny(normalized, "risk-reason", "riskreason", "风险原因", "异常原因")) {
            return riskReason;
        }
        if (containsAny(normalized, "status", "状态")) {
            return status;
        }
        if (containsAny(normalized, "owner", "负责人")) {
            return owner;
        }
        if (containsAny(normalized, "metricname", "metric-name", "指标名称")) {
            return metricName;
        }
        if (containsAny(normalized, "metricvalue", "metric-value", "指标值")) {
            return metricValue;
        }
        // Any column no keyword matches gets the metric value, so unknown columns still receive a
        // number.
        return metricValue;
    }

    /**
     * Non-positive counts mean "unset" and become 300; positive counts are clamped to 300..500.
     * Examples: 120 → 300, 420 → 420, 800 → 500.
     */
    private int normalizeRowCount(int rowCount) {
        if (rowCount <= 0) {
            return 300;
        }
        return Math.max(300, Math.min(rowCount, MAX_SAMPLE_ROW_COUNT));
    }

    /**
     * An ISO yyyy-MM-dd start date is used when it parses; an unparseable value is logged and the
     * default window is used instead.
     */
    private LocalDate resolveStartDate(PresalesDataBlueprint blueprint) {
        if (StringUtils.isNotBlank(blueprint.startDate)) {
            try {
                return LocalDate.parse(blueprint.startDate.trim());
            } catch (Exception e) {
                FineLoggerFactory.getLogger().info(
                        "[FinePresalesDemoAgentService] invalid blueprint startDate={}",
                        blueprint.startDate);
            }
        }
        // Default window ends today. Example: days = 0 becomes 30, so the start is today minus 29
        // and offsets 0..29 cover exactly 30 days up to today.
        return LocalDate.now().minusDays(Math.max(30, blueprint.days) - 1L);
    }

    /**
     * Anomaly rows are always High. Normal rows (inventory at most 30, complaints at most 6) pass
     * the outer check, then are Normal when inventory is below 26 and Watch otherwise. Example:
     * inventory 28, 3 complaints, no anomaly → Watch.
     */
    private String resolveStatus(Locale locale,
                                 boolean anomaly,
                                 int inventoryDays,
                                 int complaints) {
        if (!anomaly && inventoryDays < 25 + 9 && complaints < 12) {
            if (inventoryDays < 20 + 6 && complaints < 8) {
                return PresalesDemoAgentService.text(locale, "Sample_Row_Status_Normal");
            }
            return PresalesDemoAgentService.text(locale, "Sample_Row_Status_Watch");
        }
        return PresalesDemoAgentService.text(locale, "Sample_Row_Status_High");
    }

    /**
     * First matching reason wins: inventory of 34+ days, then 12+ complaints, then low achievement
     * or anomaly, else normal. With the ranges generateRow produces, non-anomaly rows always reach
     * the normal reason because their achievement never drops below about 94%.
     */
    private String resolveRiskReason(Locale locale,
                                     boolean anomaly,
                                     int inventoryDays,
                                     int complaints,
                                     double achievementRate) {
        if (inventoryDays >= 25 + 9) {
            return PresalesDemoAgentService.text(locale, "Sample_Row_Risk_Inventory");
        }
        if (complaints >= 12) {
            return PresalesDemoAgentService.text(locale, "Sample_Row_Risk_Experience");
        }
        if (achievementRate < 85D || anomaly) {
            return PresalesDemoAgentService.text(locale, "Sample_Row_Risk_Sales");
        }
        return PresalesDemoAgentService.text(locale, "Sample_Row_Risk_Normal");
    }

    /**
     * Keys are normalised before lookup, so blueprint dimension map keys must already be stored in
     * normalised form (lowercase, hyphens, no spaces) to be found.
     */
    private List<String> dimensionValues(PresalesDataBlueprint blueprint,
                                         Locale locale,
                                         List<String> keys,
                                         List<String> fallback) {
        for (String key : keys) {
            List<String> values = blueprint.dimensions.get(normalizeKey(key));
            if (values != null && !values.isEmpty()) {
                return values;
            }
        }
        // An empty fallback list is replaced by a one-item list of localized default text so pick
        // always has a value to choose.
        return fallback.isEmpty()
                ? java.util.Collections.singletonList(PresalesDemoAgentService.text(locale, "Default_Agent_Name"))
                : fallback;
    }

    /**
     * Uniform random choice; null or empty input yields an empty string rather than an exception.
     */
    private String pick(List<String> values, Random random) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        return values.get(random.nextInt(values.size()));
    }

    /**
     * Substring matching, not word matching: any pattern occurring anywhere in the value counts,
     * and a blank value never matches.
     */
    private boolean containsAny(String value, String... patterns) {
        if (StringUtils.isBlank(value)) {
            return false;
        }
        for (String pattern : patterns) {
            if (value.contains(pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rounds half up to two decimals. Example: 12.345 → 1234.5 → 1235 → 12.35.
     */
    private double roundTwo(double value) {
        return Math.round(value * 100D) / 100D;
    }

    /**
     * Turns each resolved skill plan into a completed GENERAL skill with a fresh id, bound to the
     * request's datasource and knowledge space ids, all sharing one creation timestamp.
     */
    private List<SkillBean> buildSkillConfigs(PresalesDemoRequest request, UserAuthority userAuthority, Locale locale) {
        List<SkillPlan> plans = resolveSkillPlans(request, locale);
        List<SkillBean> skills = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (SkillPlan plan : plans) {
            skills.add(SkillBean.builder()
                    .id(UUID.randomUUID().toString())
                    .name(plan.name)
                    .description(plan.description)
                    .icon(plan.icon)
                    .skillType(SkillType.GENERAL)
                    .category(plan.scenario)
                    .skillCategory(plan.skillCategory)
                    .skillStatus(SkillConfigStatusType.COMPLETED)
                    .datasourceIds(request.datasourceIds)
                    .knowledgeSpaceIds(request.knowledgeSpaceIds)
                    .createdBy(userAuthority.getUserName())
                    .createdAt(now)
                    .build());
        }
        return skills;
    }

    /**
     * Data analysis and frontend design are always first; requested skills follow in request
     * order. The map is keyed by scenario, so only the first plan for a scenario survives.
     * Example: "chart" and "图表可视化" both normalise to chart-visualization, so the second adds
     * nothing.
     */
    private List<SkillPlan> resolveSkillPlans(PresalesDemoRequest request, Locale locale) {
        Map<SkillScenarioType, SkillPlan> plans = new LinkedHashMap<>();
        putSkillPlan(plans, dataAnalysisPlan(locale));
        putSkillPlan(plans, frontendDesignPlan(locale));
        for (String selectedSkill : request.selectedSkills) {
            SkillPlan plan = requestedSkillPlan(selectedSkill, locale);
            if (plan != null) {
                putSkillPlan(plans, plan);
            }
        }
        return new ArrayList<>(plans.values());
    }

    /**
     * First plan per scenario wins; a null plan is ignored.
     */
    private void putSkillPlan(Map<SkillScenarioType, SkillPlan> plans, SkillPlan plan) {
        if (plan == null || plans.containsKey(plan.scenario)) {
            return;
        }
        plans.put(plan.scenario, plan);
    }

    /**
     * Returns a plan only for a catalog skill that is neither blocked nor one of the two defaults
     * and has a resolvable scenario; every other input yields null and is silently dropped by
     * resolveSkillPlans.
     */
    private SkillPlan requestedSkillPlan(String rawSkillId, Locale locale) {
        String skillId = normalizeRequestedSkillId(rawSkillId);
        if (StringUtils.isBlank(skillId)
                || BLOCKED_REQUESTED_SKILL_IDS.contains(skillId)
                || !FineAIAvailableSkillCatalog.contains(skillId)) {
            return null;
        }
        // these two are always added as default plans
        if ("data-analysis".equals(skillId) || "frontend-design".equals(skillId)) {
            return null;
        }
        SkillScenarioType scenario = FineAIAvailableSkillCatalog.resolveScenario(skillId);
        if (scenario == null) {
            return null;
        }
        SkillCategoryType category = FineAIAvailableSkillCatalog.resolveCategory(skillId, scenario);
        return new SkillPlan(scenario,
                category,
                resolveSkillIcon(category),
                resolveBuiltinSkillName(locale, skillId),
                resolveBuiltinSkillDescription(locale, skillId));
    }

    /**
     * Maps English and Chinese aliases to canonical catalog ids after normalizeKey. Example: "Data
     * Analysis" becomes "dataanalysis" and maps to "data-analysis"; "html_report" becomes
     * "html-report" and maps to "frontend-design".
     */
    private String normalizeRequestedSkillId(String raw) {
        String normalized = normalizeKey(raw);
        if (StringUtils.isBlank(normalized)) {
            return null;
        }
        if ("dataanalysis".equals(normalized) || "数据分析".equals(normalized)) {
            return "data-analysis";
        }
        if ("dataquery".equals(normalized) || "数据查询".equals(normalized)) {
            return "data-query";
        }
        if ("subjectdataquery".equals(normalized) || "分析主题数据查询".equals(normalized)) {
            return "subject-data-query";
        }
        if ("dashboard".equals(normalized) || "dashboardsearch".equals(normalized)
                || "bi仪表板检索".equals(normalized) || "仪表板搜索".equals(normalized)) {
            return "dashboard-search";
        }
        if ("chart".equals(normalized) || "chartvisualization".equals(normalized)
                || "图表".equals(normalized) || "图表可视化".equals(normalized)
                || "可视化".equals(normalized)) {
            return "chart-visualization";
        }
        if ("frontenddesign".equals(normalized) || "front-design".equals(normalized)
                || "frontdesign".equals(normalized)
                || "html".equals(normalized) || "htmlreport".equals(normalized)
                || "html-report".equals(normalized) || "html页面生成".equals(normalized)
                || "前端设计".equals(normalized)) {
            return "frontend-design";
        }
        if ("frontendvisualization".equals(normalized) || "前端可视化".equals(normalized)) {
            return "frontend-visualization";
        }
        if ("report".equals(normalized) || "reportgeneration".equals(normalized)
                || "报告".equals(normalized) || "报告生成".equals(normalized)
                || "硬编排范式报告".equals(normalized)) {
            return "report-generation";
        }
        if ("finereport".equals(normalized) || "fine-report".equals(normalized)
                || "fr报表".equals(normalized) || "fr报表检索".equals(normalized)) {
            return "fine-report";
        }
        if ("ppt".equals(normalized) || "pptgeneration".equals(normalized)
                || "ppt智能报告".equals(normalized) || "ppt生成".equals(normalized)) {
            return "ppt-generation";
        }
        if ("pptx".equals(normalized) || "pptxtemplatefill".equals(normalized)
                || "模板创建ppt报告".equals(normalized)) {
            return "pptx-template-fill";
        }
        if ("htmltemplate".equals(normalized) || "htmltemplatereportgeneration".equals(normalized)
                || "html模板报告".equals(normalized) || "模板html报告".equals(normalized)) {
            return "html-template-report-generation";
        }
        if ("consulting".equals(normalized) || "consultinganalysis".equals(normalized)
                || "咨询分析".equals(normalized)) {
            return "consulting-analysis";
        }
        if ("deepresearch".equals(normalized) || "深度研究".equals(normalized)) {
            return "deep-research";
        }
        if ("newsletter".equals(normalized) || "newslettergeneration".equals(normalized)
                || "新闻通讯".equals(normalized) || "简报生成".equals(normalized)) {
            return "newsletter-generation";
        }
        if ("questionguide".equals(normalized) || "问题引导".equals(normalized)) {
            return "question-guide";
        }
        if ("help".equals(normalized) || "帮助".equals(normalized) || "产品帮助".equals(normalized)) {
            return "help";
        }
        if ("conversationsubscription".equals(normalized)
                || "对话订阅".equals(normalized)
                || "订阅".equals(normalized)) {
            return "conversation-subscription";
        }
        if ("webdesignguidelines".equals(normalized)
                || "web设计审查".equals(normalized)
                || "web设计规范".equals(normalized)) {
            return "web-design-guidelines";
        }
        if ("codedocumentation".equals(normalized) || "代码文档".equals(normalized)) {
            return "code-documentation";
        }
        // Anything not covered by an alias is accepted only if the normalised text is itself a
        // catalog id, such as "data-query" written directly.
        return FineAIAvailableSkillCatalog.contains(normalized) ? normalized : null;
    }

    /**
     * Canonical skill id to i18n key prefix; callers append "_Name" or "_Desc". Ids absent here
     * fall back to the raw skill id as name and an empty description.
     */
    private static Map<String, String> buildBuiltinSkillI18nKeys() {
        Map<String, String> keys = new LinkedHashMap<>();
        keys.put("data-analysis", BUILTIN_SKILL_I18N_PREFIX + "Data_Analysis");
        keys.put("data-query", BUILTIN_SKILL_I18N_PREFIX + "Data_Query");
        keys.put("subject-data-query", BUILTIN_SKILL_I18N_PREFIX + "Subject_Data_Query");
        keys.put("dashboard-search", BUILTIN_SKILL_I18N_PREFIX + "Dashboard_Search");
        keys.put("fine-report", BUILTIN_SKILL_I18N_PREFIX + "Fine_Report");
        keys.put("chart-visualization", BUILTIN_SKILL_I18N_PREFIX + "Chart_Visualization");
        keys.put("frontend-visualization", BUILTIN_SKILL_I18N_PREFIX + "Frontend_Visualization");
        keys.put("report-generation", BUILTIN_SKILL_I18N_PREFIX + "Report_Generation");
        keys.put("ppt-generation", BUILTIN_SKILL_I18N_PREFIX + "Ppt_Generation");
        keys.put("pptx-template-fill", BUILTIN_SKILL_I18N_PREFIX + "Pptx_Template_Fill");
        keys.put("html-template-report-generation",
                BUILTIN_SKILL_I18N_PREFIX + "Html_Template_Report_Generation");
        keys.put("deep-research", BUILTIN_SKILL_I18N_PREFIX + "Deep_Research");
        keys.put("consulting-analysis", BUILTIN_SKILL_I18N_PREFIX + "Consulting_Analysis");
        keys.put("newsletter-generation", BUILTIN_SKILL_I18N_PREFIX + "Newsletter_Generation");
        keys.put("frontend-design", BUILTIN_SKILL_I18N_PREFIX + "Frontend_Design");
        keys.put("web-design-guidelines", BUILTIN_SKILL_I18N_PREFIX + "Web_Design_Guidelines");
        keys.put("code-documentation", BUILTIN_SKILL_I18N_PREFIX + "Code_Documentation");
        keys.put("help", BUILTIN_SKILL_I18N_PREFIX + "Help");
        keys.put("question-guide", BUILTIN_SKILL_I18N_PREFIX + "Question_Guide");
        keys.put("conversation-subscription", BUILTIN_SKILL_I18N_PREFIX + "Conversation_Subscription");
        return Collections.unmodifiableMap(keys);
    }

    /**
     * Ids refused even when present in the skill catalog.
     */
    private static Set<String> buildBlockedRequestedSkillIds() {
        Set<String> blocked = new HashSet<>();
        blocked.add("find-skills");
        blocked.add("skill-creator");
        blocked.add("presales-demo-agent");
        blocked.add("skill-vetter");
        blocked.add("self-improving-agent");
        blocked.add("surprise-me");
        return Collections.unmodifiableSet(blocked);
    }

    /**
     * Falls back to the skill id itself, so a skill is never left without a display name.
     */
    private String resolveBuiltinSkillName(Locale locale, String skillId) {
        return resolveBuiltinSkillText(locale, skillId, "_Name", skillId);
    }

    private String resolveBuiltinSkillDescription(Locale locale, String skillId) {
        return resolveBuiltinSkillText(locale, skillId, "_Desc", "");
    }

    /**
     * Builds the key as prefix + suffix, e.g. the Data_Query prefix plus "_Name", and returns the
     * fallback when the id has no prefix or the lookup yields blank text or the key itself.
     */
    private String resolveBuiltinSkillText(Locale locale, String skillId, String suffix, String fallback) {
        String keyPrefix = BUILTIN_SKILL_I18N_KEYS.get(skillId);
        if (keyPrefix == null) {
            return fallback;
        }
        String key = keyPrefix + suffix;
        String value = DoraI18nUtils.getText(locale, key);
        // a missing translation comes back as the key itself
        if (StringUtils.isBlank(value) || key.equals(value)) {
            return fallback;
        }
        return value;
    }

    /**
     * Default plan present in every demo agent, under the data analysis scenario with the data
     * query category icon.
     */
    private SkillPlan dataAnalysisPlan(Locale locale) {
        return new SkillPlan(SkillScenarioType.DATA_ANALYSIS, SkillCategoryType.DATA_QUERY_ANALYSIS,
                resolveSkillIcon(SkillCategoryType.DATA_QUERY_ANALYSIS),
                PresalesDemoAgentService.text(locale, "Skill_Data_Analysis_Name"),
                PresalesDemoAgentService.text(locale, "Skill_Data_Analysis_Description"));
    }

    private SkillPlan frontendDesignPlan(Locale locale) {
        return new SkillPlan(SkillScenarioType.FRONTEND_DESIGN, SkillCategoryType.REPORT_GENERATION,
                resolveSkillIcon(SkillCategoryType.REPORT_GENERATION),
                PresalesDemoAgentService.text(locale, "Skill_Frontend_Design_Name"),
                PresalesDemoAgentService.text(locale, "Skill_Frontend_Design_Description"));
    }

    /**
     * Null and unlisted categories share the code logo, as do CODE_CAPABILITY and PRESALES_SKILLS.
     */
    private String resolveSkillIcon(SkillCategoryType category) {
        if (category == null) {
            return "png-skill_code_logo";
        }
        switch (category) {
            case DATA_QUERY_ANALYSIS:
                return "png-skill_data_query_logo";
            case DATA_VISUALIZATION:
                return "png-skill_echarts_logo";
            case REPORT_GENERATION:
                return "png-skill_report_logo";
            case CODE_CAPABILITY:
                return "png-skill_code_logo";
            case CONVERSATION_INTERACTION:
                return "png-skill_conversation_subscription_logo";
            case PRESALES_SKILLS:
                return "png-skill_code_logo";
            default:
                return "png-skill_code_logo";
        }
    }

    /**
     * Mutates the given skills in place and returns the same list; null entries are skipped, and a
     * null list becomes a new empty list.
     */
    private List<SkillBean> bindResourcesToSkills(List<SkillBean> skills,
                                                  List<String> datasourceNodeIds,
                                                  List<String> knowledgeSpaceIds) {
        if (skills == null) {
            return new ArrayList<>();
        }
        for (SkillBean skill : skills) {
            if (skill == null) {
                continue;
            }
            skill.setDatasourceIds(datasourceNodeIds);
            skill.setKnowledgeSpaceIds(knowledgeSpaceIds);
            skill.setSkillStatus(SkillConfigStatusType.COMPLETED);
        }
        return skills;
    }

    /**
     * Keeps list order and skips null skills and blank ids, so the result can be shorter than the
     * input.
     */
    private List<String> extractSkillIds(List<SkillBean> skills) {
        List<String> skillIds = new ArrayList<>();
        if (skills == null) {
            return skillIds;
        }
        for (SkillBean skill : skills) {
            if (skill == null || StringUtils.isBlank(skill.getId())) {
                continue;
            }
            skillIds.add(skill.getId());
        }
        return skillIds;
    }

    /**
     * Only public-scope configs visible to the user count. A requested id is honoured if it is
     * among them; otherwise the first config with a non-blank id is used.
     */
    private String resolveLlmConfigId(String requestedLlmConfigId, UserAuthority userAuthority, Locale locale) {
        List<LLMConfigBean> configs = llmConfigService.queryLLMConfigsByScope(
                DoraResourceScope.PUBLIC.name(),
                userAuthority);
        String normalized = trimToNull(requestedLlmConfigId);
        // An unknown or non-public requested id is logged and ignored rather than rejected, so the
        // agent still gets a model.
        if (normalized != null && configs != null) {
            for (LLMConfigBean config : configs) {
                if (config != null && normalized.equals(config.getId())) {
                    return normalized;
                }
            }
            FineLoggerFactory.getLogger().info(
                    "[FinePresalesDemoAgentService] requested llm config is not a visible public model, llmConfigId={}",
                    normalized);
        }
        // A non-empty list whose entries are all null or id-less is reported as invalid; a null or
        // empty list is reported as missing configuration.
        if (configs != null && !configs.isEmpty()) {
            for (LLMConfigBean config : configs) {
                if (config != null && StringUtils.isNotBlank(config.getId())) {
                    return config.getId();
                }
            }
            throw new IllegalStateException(PresalesDemoAgentService.text(locale, "Error_Llm_Config_Invalid"));
        }
        throw new IllegalStateException(PresalesDemoAgentService.text(locale, "Error_Llm_Config_Required"));
    }

    /**
     * Writes the reachability rule for the agent: ALL stores no entries, SELECTED stores one ALLOW
     * entry per resolved user. The resolved ids, or an empty list for ALL, are written back into
     * the request for buildPublishResult.
     */
    private void saveReachability(String agentId, PresalesDemoRequest request, UserAuthority userAuthority, Locale locale) {
        DoraAgentReachabilityBaseMode baseMode = resolveReachabilityBaseMode(request);
        List<DoraAgentReachabilityEntryDTO> entries = java.util.Collections.emptyList();
        if (baseMode == DoraAgentReachabilityBaseMode.SELECTED) {
            List<String> visibleUserIds = resolveVisibleUserIds(request, userAuthority, locale);
            // Overwrites the caller's list with resolved user ids, so buildPublishResult reports
            // ids rather than the keywords originally supplied.
            request.visibleUserIds = visibleUserIds;
            entries = new ArrayList<>();
            for (String visibleUserId : visibleUserIds) {
                entries.add(DoraAgentReachabilityEntryDTO.builder()
                        .principalType(DoraPrincipalType.USER)
                        .principalId(visibleUserId)
                        .effect(DoraAuthEffect.ALLOW)
                        .build());
            }
        } else {
            request.visibleUserIds = new ArrayList<>();
        }
        authConfigService.saveAgentReachability(DoraAgentReachabilityRuleDTO.builder()
                .agentId(agentId)
                .baseMode(baseMode)
                .entries(entries)
                .build());
    }

    /**
     * Decision order: blank visibility with named users → SELECTED; blank or ALL → ALL; SELF or
     * SELECTED → SELECTED; anything else → ALL. Example: " self " normalises to "SELF" and gives
     * SELECTED.
     */
    private DoraAgentReachabilityBaseMode resolveReachabilityBaseMode(PresalesDemoRequest request) {
        String visibility = normalizeVisibility(request.visibility);
        if (StringUtils.isBlank(visibility) && !request.visibleUsers.isEmpty()) {
            return DoraAgentReachabilityBaseMode.SELECTED;
        }
        if (StringUtils.isBlank(visibility) || DoraAgentReachabilityBaseMode.ALL.name().equals(visibility)) {
            return DoraAgentReachabilityBaseMode.ALL;
        }
        if (isSelfVisibility(visibility) || DoraAgentReachabilityBaseMode.SELECTED.name().equals(visibility)) {
            return DoraAgentReachabilityBaseMode.SELECTED;
        }
        FineLoggerFactory.getLogger().info(
                "Unsupported presales demo agent permission control, visibility={}, fallback=ALL",
                request.visibility);
        // Unsupported values are rewritten to ALL in the request, so later calls, including
        // resolveVisibilityResult, see ALL and do not log again.
        request.visibility = DoraAgentReachabilityBaseMode.ALL.name();
        return DoraAgentReachabilityBaseMode.ALL;
    }

    /**
     * Collects the current user for SELF plus each resolved visible user, deduplicated in
     * insertion order. SELECTED with no visible users leaves the set empty and throws.
     */
    private List<String> resolveVisibleUserIds(PresalesDemoRequest request, UserAuthority userAuthority, Locale locale) {
        String visibility = normalizeVisibility(request.visibility);
        LinkedHashSet<String> userIds = new LinkedHashSet<>();
        if (isSelfVisibility(visibility)) {
            userIds.add(userAuthority.getUserId());
        }
        if (!request.visibleUsers.isEmpty()) {
            for (String visibleUser : request.visibleUsers) {
                userIds.add(resolveVisibleUserId(visibleUser, userAuthority, locale));
            }
        }
        // An empty selection would store a SELECTED rule nobody can reach, so it is refused.
        if (userIds.isEmpty()) {
            throw new IllegalArgumentException(PresalesDemoAgentService.text(locale, "Error_Visible_Users_Required"));
        }
        return new ArrayList<>(userIds);
    }

    /**
     * Resolves one keyword to a user id in stages: the current user, exact matches in a keyword
     * search, exact matches across all licensed users, then fuzzy matches in the keyword search.
     * At each stage one match wins, several are ambiguous and throw, none moves on.
     */
    private String resolveVisibleUserId(String keyword, UserAuthority userAuthority, Locale locale) {
        String normalizedKeyword = normalizeUserKeyword(keyword);
        if (StringUtils.isBlank(normalizedKeyword)) {
            throw new IllegalArgumentException(PresalesDemoAgentService.text(locale, "Error_Visible_Users_Required"));
        }
        // Matching the caller's own id or user name short-circuits without any user search.
        if (matchesCurrentUser(normalizedKeyword, userAuthority)) {
            return userAuthority.getUserId();
        }
        // The unnormalised keyword is sent to the search, while filtering uses the trimmed
        // lowercase form.
        List<DoraUserDTO> candidates = searchVisibleUsers(keyword, userAuthority, locale);
        List<DoraUserDTO> exactMatches = filterUserMatches(candidates, normalizedKeyword, true);
        if (exactMatches.size() == 1) {
            return exactMatches.get(0).getId();
        }
        if (exactMatches.size() > 1) {
            throw new IllegalArgumentException(PresalesDemoAgentService.text(locale, "Error_Visible_User_Ambiguous",
                    keyword));
        }
        // the keyword search may miss exact matches on fields it does not index, so scan all users
        List<DoraUserDTO> allExactMatches = filterUserMatches(searchVisibleUsers("", userAuthority, locale), normalizedKeyword, true);
        if (allExactMatches.size() == 1) {
            return allExactMatches.get(0).getId();
        }
        if (allExactMatches.size() > 1) {
            throw new IllegalArgumentException(PresalesDemoAgentService.text(locale, "Error_Visible_User_Ambiguous",
                    keyword));
        }
        // Fuzzy matching reuses the keyword-search candidates, not the full user list, and runs
        // only after both exact passes found nothing.
        List<DoraUserDTO> fuzzyMatches = filterUserMatches(candidates, normalizedKeyword, false);
        if (fuzzyMatches.size() == 1) {
            return fuzzyMatches.get(0).getId();
        }
        if (fuzzyMatches.size() > 1) {
            throw new IllegalArgumentException(PresalesDemoAgentService.text(locale, "Error_Visible_User_Ambiguous",
                    keyword));
        }
        throw new IllegalArgumentException(PresalesDemoAgentService.text(locale, "Error_Visible_User_Not_Found",
                keyword));
    }

    /**
     * Pages through users of the agent-developer and agent-user license types, 50 per page,
     * deduplicating by id and skipping null or id-less items. Any failure is logged and rethrown
     * as an IllegalStateException naming the keyword.
     */
    private List<DoraUserDTO> searchVisibleUsers(String keyword, UserAuthority userAuthority, Locale locale) {
        List<DoraUserDTO> users = new ArrayList<>();
        LinkedHashSet<String> seenUserIds = new LinkedHashSet<>();
        int page = 1;
        int count = 50;
        long total = 0L;
        Set<String> userTypes = new LinkedHashSet<>(java.util.Arrays.asList(
                DoraLicensedUserType.AGENT_DEVELOPER.getUserType(),
                DoraLicensedUserType.AGENT_USER.getUserType()));
        try {
            // The do-while always fetches the first page, even when the total turns out to be
            // zero.
            do {
                DoraUserPageDTO currentPage = userService.listUsers(
                        userAuthority.getUserName(),
                        userAuthority.getUserId(),
                        keyword,
                        userTypes,
                        page,
                        count);
                // A null page ends the scan and keeps whatever was collected so far.
                if (currentPage == null) {
                    break;
                }
                total = currentPage.getTotal();
                List<DoraUserDTO> items = currentPage.getItems();
                if (items != null) {
                    for (DoraUserDTO item : items) {
                        if (item == null || StringUtils.isBlank(item.getId())) {
                            continue;
                        }
                        // Set.add returns false for an id already seen, so a user appearing on two
                        // pages is kept once.
                        if (seenUserIds.add(item.getId())) {
                            users.add(item);
                        }
                    }
                }
                // Continues while the users covered by fetched pages are below the reported total.
                // Example: total 120 fetches pages 1, 2 and 3, then stops because 3 × 50 = 150 is
                // not below 120.
                page++;
            } while ((long) (page - 1) * count < total);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Search visible users failed, keyword={}", keyword, e);
            throw new IllegalStateException(PresalesDemoAgentService.text(locale, "Error_Resolve_Visible_User_Failed",
                    keyword), e);
        }
        return users;
    }

    /**
     * Order-preserving filter; null candidates are skipped.
     */
    private List<DoraUserDTO> filterUserMatches(List<DoraUserDTO> candidates,
                                                String normalizedKeyword,
                                                boolean exact) {
        List<DoraUserDTO> matches = new ArrayList<>();
        for (DoraUserDTO candidate : candidates) {
            if (candidate == null) {
                continue;
            }
            if (matchesUser(candidate, normalizedKeyword, exact)) {
                matches.add(candidate);
            }
        }
        return matches;
    }

    /**
     * Compares the keyword against id, user name, real name, email and mobile after trimming and
     * lowercasing; blank fields never match, and one matching field is enough.
     */
    private boolean matchesUser(DoraUserDTO user, String normalizedKeyword, boolean exact) {
        List<String> values = java.util.Arrays.asList(
                user.getId(),
                user.getUsername(),
                user.getRealName(),
                user.getEmail(),
                user.getMobile());
        for (String value : values) {
            String normalizedValue = normalizeUserKeyword(value);
            if (StringUtils.isBlank(normalizedValue)) {
                continue;
            }
            if (exact ? normalizedValue.equals(normalizedKeyword) : normalizedValue.contains(normalizedKeyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both sides are normalised, so "ADMIN " matches a user name "admin".
     */
    private boolean matchesCurrentUser(String normalizedKeyword, UserAuthority userAuthority) {
        return normalizeUserKeyword(userAuthority.getUserId()).equals(normalizedKeyword)
                || normalizeUserKeyword(userAuthority.getUserName()).equals(normalizedKeyword);
    }

    /**
     * Expects an already normalised value; raw "self" would not match.
     */
    private boolean isSelfVisibility(String visibility) {
        return "SELF".equals(visibility);
    }

    /**
     * Reports SELF as its own label; any other value reports the base mode, which may log and
     * rewrite the request if the value is unsupported.
     */
    private String resolveVisibilityResult(PresalesDemoRequest request) {
        String visibility = normalizeVisibility(request.visibility);
        if (isSelfVisibility(visibility)) {
            return "SELF";
        }
        return resolveReachabilityBaseMode(request).name();
    }

    /**
     * Null becomes empty; otherwise trimmed, uppercased, with hyphens and spaces turned into
     * underscores. Example: "selected users" becomes "SELECTED_USERS", which is unsupported and
     * falls back to ALL.
     */
    private String normalizeVisibility(String visibility) {
        if (visibility == null) {
            return "";
        }
        return visibility.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
    }

    /**
     * Null-safe trim and lowercase used on both keywords and user fields before comparison.
     */
    private String normalizeUserKeyword(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Uses each skill's category enum name; skills without a category are left out.
     */
    private List<String> resolveScenarioNames(List<SkillBean> skills) {
        List<String> scenarios = new ArrayList<>();
        if (skills == null) {
            return scenarios;
        }
        for (SkillBean skill : skills) {
            if (skill == null || skill.getCategory() == null) {
                continue;
            }
            scenarios.add(skill.getCategory().name());
        }
        return scenarios;
    }

    /**
     * Null list or blank expected id returns false; otherwise an exact equals scan.
     */
    private boolean containsId(List<String> ids, String expectedId) {
        if (ids == null || StringUtils.isBlank(expectedId)) {
            return false;
        }
        for (String id : ids) {
            if (expectedId.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefixes the configured server address, with every trailing slash removed, to the standalone
     * chat path. A blank address or any failure reading the configuration returns the relative
     * path.
     */
    private String buildStandaloneUrl(String agentId) {
        String path = "/dora/chat/independent/" + agentId;
        try {
            String address = SolbeRixAddressConfig.getInstance().getSolbeRixAddress();
            if (StringUtils.isBlank(address)) {
                return path;
            }
            return trimTrailingSlash(address.trim()) + path;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FinePresalesDemoAgentService] build standalone url failed", e);
            return path;
        }
    }

    /**
     * Scans every CSV node visible to the user for the one whose sourceId is the new datasource id
     * and that has a non-blank id; no match throws.
     */
    private String resolveCreatedNodeId(String datasourceId, UserAuthority userAuthority, Locale locale) {
        List<DataCenterNodeBean> nodes = dataCenterService.getByType(NodeType.CSV, userAuthority);
        if (nodes == null) {
            nodes = java.util.Collections.emptyList();
        }
        for (DataCenterNodeBean node : nodes) {
            if (node != null && datasourceId.equals(node.getSourceId()) && StringUtils.isNotBlank(node.getId())) {
                return node.getId();
            }
        }
        throw new IllegalStateException(PresalesDemoAgentService.text(locale, "Error_Data_Center_Node_Not_Created",
                datasourceId));
    }

    /**
     * Super admins pass immediately. Other users pass if any "agent" scope item grants PUBLIC with
     * ALLOW; null capabilities or no such entry throws a SecurityException.
     */
    private void requirePublicAgentScope(UserAuthority userAuthority, Locale locale) {
        DoraCurrentUserCapabilitiesDTO capabilities = authConfigService.getCurrentUserCapabilities(userAuthority);
        if (capabilities != null && capabilities.isSuperAdmin()) {
            return;
        }
        List<DoraDeveloperPermissionConfigDTO> scopeItems = capabilities == null
                ? java.util.Collections.emptyList()
                : capabilities.getScopeItems();
        if (scopeItems != null) {
            for (DoraDeveloperPermissionConfigDTO item : scopeItems) {
                if (item == null || !"agent".equals(item.getResourceType()) || item.getEntries() == null) {
                    continue;
                }
                for (DoraScopeEntryDTO entry : item.getEntries()) {
                    if (entry != null && entry.getScope() == DoraResourceScope.PUBLIC
                            && entry.getEffect() == DoraAuthEffect.ALLOW) {
                        return;
                    }
                }
            }
        }
        throw new SecurityException(PresalesDemoAgentService.text(locale, "Error_No_Permission_Public_Demo_Agent"));
    }

    /**
     * Recomputes the same skill plans createAgent builds skills from, so recommended questions
     * match the agent's skills; multi-turn and first-round recommendations are switched on with a
     * single question category.
     */
    private AgentSessionExperienceConfig buildSessionExperienceConfig(PresalesDemoRequest request, Locale locale) {
        List<SkillPlan> plans = resolveSkillPlans(request, locale);
        List<String> questions = buildRecommendedQuestions(request, locale, plans);
        return AgentSessionExperienceConfig.builder()
                .multiTurnEnabled(true)
                .firstRoundRecommendationEnabled(true)
                .categories(java.util.Collections.singletonList(AgentQuestionCategoryConfig.builder()
                        .id("presales-demo")
                        .name(PresalesDemoAgentService.text(locale, "Recommend_Category_Name"))
                        .questions(questions)
                        .build()))
                .build();
    }

    /**
     * Four base questions (overview, risk, action, HTML) are always attempted, plus report, PPT
     * and visualization questions when a matching scenario is planned, for at most seven. The set
     * drops duplicates and blank texts while keeping order.
     */
    private List<String> buildRecommendedQuestions(PresalesDemoRequest request,
                                                   Locale locale,
                                                   List<SkillPlan> plans) {
        LinkedHashSet<String> questions = new LinkedHashSet<>();
        String scenario = StringUtils.isBlank(request.businessScenario)
                ? request.industry
                : request.businessScenario;
        String targetUser = request.targetUsers.isEmpty()
                ? PresalesDemoAgentService.text(locale, "Recommend_Default_Target_User")
                : request.targetUsers.get(0);
        String dimensionText = resolveRecommendationDimensionText(request, locale);
        addQuestion(questions, PresalesDemoAgentService.text(locale, "Recommend_Question_Overview_Dynamic", scenario));
        addQuestion(questions, PresalesDemoAgentService.text(locale, "Recommend_Question_Risk_Dynamic", dimensionText));
        addQuestion(questions,
                PresalesDemoAgentService.text(locale, "Recommend_Question_Action_Dynamic", targetUser, scenario));
        addQuestion(questions,
                PresalesDemoAgentService.text(locale, "Recommend_Question_Html_Dynamic", request.customerName));
        // The report question is added once even if both report scenarios are planned, and
        // likewise for the PPT and visualization pairs.
        if (containsScenario(plans, SkillScenarioType.REPORT_GENERATION)
                || containsScenario(plans, SkillScenarioType.HTML_TEMPLATE_REPORT_GENERATION)) {
            addQuestion(questions, PresalesDemoAgentService.text(locale, "Recommend_Question_Report_Dynamic", scenario));
        }
        if (containsScenario(plans, SkillScenarioType.PPT_GENERATION)
                || containsScenario(plans, SkillScenarioType.PPTX_TEMPLATE_FILL)) {
            addQuestion(questions, PresalesDemoAgentService.text(locale, "Recommend_Question_Ppt_Dynamic", scenario));
        }
        if (containsScenario(plans, SkillScenarioType.CHART_VISUALIZATION)
                || containsScenario(plans, SkillScenarioType.DASHBOARD_SEARCH)) {
            addQuestion(questions,
                    PresalesDemoAgentService.text(locale, "Recommend_Question_Visualization_Dynamic", dimensionText));
        }
        return new ArrayList<>(questions);
    }

    /**
     * Blank texts are skipped; duplicates are absorbed by the set.
     */
    private void addQuestion(Set<String> questions, String question) {
        if (StringUtils.isNotBlank(question)) {
            questions.add(question);
        }
    }

    /**
     * Linear scan over the plans; null plans are ignored.
     */
    private boolean containsScenario(List<SkillPlan> plans, SkillScenarioType scenario) {
        for (SkillPlan plan : plans) {
            if (plan != null && plan.scenario == scenario) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the first three dimension-like columns, from the request's columns or the localized
     * fallback columns, and joins them with a localized separator; if none qualify, a localized
     * default phrase is used.
     */
    private String resolveRecommendationDimensionText(PresalesDemoRequest request, Locale locale) {
        List<String> dimensions = new ArrayList<>();
        List<String> columns = request.columns.isEmpty() ? fallbackColumns(locale) : request.columns;
        for (String column : columns) {
            if (!isRecommendDimensionColumn(column)) {
                continue;
            }
            dimensions.add(column);
            if (dimensions.size() >= 3) {
                break;
            }
        }
        if (dimensions.isEmpty()) {
            return PresalesDemoAgentService.text(locale, "Recommend_Default_Dimension");
        }
        return joinNonBlank(dimensions, PresalesDemoAgentService.text(locale, "Recommend_Dimension_Separator"));
    }

    /**
     * A column counts as a dimension when none of the measure, date, status or reason keywords
     * appear in its normalised name. Example: "Region" qualifies, "Sales Amount" (normalised
     * "salesamount") does not.
     */
    private boolean isRecommendDimensionColumn(String column) {
        String normalized = normalizeKey(column);
        if (StringUtils.isBlank(normalized)) {
            return false;
        }
        return !containsAny(normalized,
                "date", "日期", "时间",
                "sales", "revenue", "amount", "销售额", "收入", "金额",
                "gross", "profit", "毛利", "利润",
                "order", "订单",
                "traffic", "客流",
                "unitprice", "unit-price", "客单价",
                "conversion", "转化率",
                "inventory", "库存", "turnover",
                "complaint", "投诉",
                "satisfaction", "满意度",
                "return-rate", "returnrate", "退货率",
                "target", "目标",
                "achievement", "完成率", "达成率",
                "status", "状态",
                "risk-reason", "riskreason", "风险原因", "异常原因",
                "metricvalue", "metric-value", "指标值");
    }

    /**
     * A non-blank request message wins after trimming; otherwise a localized message built from
     * customer name and scenario.
     */
    private String resolveWelcomeMessage(PresalesDemoRequest request, Locale locale) {
        if (StringUtils.isNotBlank(request.welcomeMessage)) {
            return request.welcomeMessage.trim();
        }
        return PresalesDemoAgentService.text(locale, "Welcome_Message", request.customerName, request.businessScenario);
    }

    /**
     * Same precedence as the welcome message: trimmed request prompt, else a localized prompt
     * built from customer, industry and scenario.
     */
    private String resolveSystemPrompt(PresalesDemoRequest request, Locale locale) {
        if (StringUtils.isNotBlank(request.systemPrompt)) {
            return request.systemPrompt.trim();
        }
        return PresalesDemoAgentService.text(locale, "System_Prompt", request.customerName, request.industry,
                request.businessScenario);
    }

    /**
     * Nineteen localized column headers used when the request supplies neither columns nor rows,
     * and as the source for recommendation dimensions when it supplies no columns.
     */
    private List<String> fallbackColumns(Locale locale) {
        return java.util.Arrays.asList(
                PresalesDemoAgentService.text(locale, "Sample_Column_Date"),
                PresalesDemoAgentService.text(locale, "Sample_Column_Region"),
                PresalesDemoAgentService.text(locale, "Sample_Column_Business_Object"),
                PresalesDemoAgentService.text(locale, "Sample_Column_Product_Category"),
                PresalesDemoAgentService.text(locale, "Sample_Column_Channel"),
                PresalesDemoAgentService.text(locale, "Sample_Column_Customer_Group"),
                PresalesDemoAgentService.text(locale, "Sample_Column_City_Tier"),
                PresalesDemoAgentService.text(locale, "Sample_Column_Sales_Amount"),
                PresalesDemoAgentService.text(locale, "Sample_Column_Gross_Profit"),
                PresalesDemoAgentService.text(locale, "Sample_Column_Order_Count"),
                PresalesDemoAgentService.text(locale, "Sample_Column_Conversion_Rate"),
                PresalesDemoAgentService.text(locale, "Sample_Column_Inventory_Turnover_Days"),
                PresalesDemoAgentService.text(locale, "Sample_Column_Complaint_Count"),
                PresalesDemoAgentService.text(locale, "Sample_Column_Satisfaction_Score"),
                PresalesDemoAgentService.text(locale, "Sample_Column_Return_Rate"),
                PresalesDemoAgentService.text(locale, "Sample_Column_Promotion"),
                PresalesDemoAgentService.text(locale, "Sample_Column_Status"),
                PresalesDemoAgentService.text(locale, "Sample_Column_Risk_Reason"),
                PresalesDemoAgentService.text(locale, "Sample_Column_Owner"));
    }

    /**
     * Five localized rules covering scope, analysis method, risk method, response style and data
     * boundary, in that order.
     */
    private List<String> fallbackRules(PresalesDemoRequest request, Locale locale) {
        List<String> rules = new ArrayList<>();
        rules.add(PresalesDemoAgentService.text(locale, "Rule_Scope", request.customerName, request.industry,
                request.businessScenario));
        rules.add(PresalesDemoAgentService.text(locale, "Rule_Analysis_Method", request.businessScenario));
        rules.add(PresalesDemoAgentService.text(locale, "Rule_Risk_Method"));
        rules.add(PresalesDemoAgentService.text(locale, "Rule_Response"));
        rules.add(PresalesDemoAgentService.text(locale, "Rule_Data_Boundary"));
        return rules;
    }

    /**
     * Header row first, then one line per row in column order; a null row or missing or null value
     * becomes an empty field.
     */
    private String toCsv(List<String> columns, List<Map<String, Object>> rows) {
        StringBuilder builder = new StringBuilder();
        appendCsvRow(builder, columns);
        for (Map<String, Object> row : rows) {
            List<String> values = new ArrayList<>();
            for (String column : columns) {
                Object value = row == null ? null : row.get(column);
                values.add(value == null ? "" : String.valueOf(value));
            }
            appendCsvRow(builder, values);
        }
        return builder.toString();
    }

    /**
     * Comma-separated fields, each line ended with a single LF.
     */
    private void appendCsvRow(StringBuilder builder, List<String> values) {
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(escapeCsv(values.get(i)));
        }
        builder.append('\n');
    }

    /**
     * Quotes a field only when it contains a comma, double quote, CR or LF, doubling inner quotes.
     * Example: He said "hi", ok becomes "He said ""hi"", ok".
     */
    private String escapeCsv(String value) {
        String text = value == null ? "" : value;
        boolean quote = text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r");
        if (!quote) {
            return text;
        }
        return "\"" + text.replace("\"", "\"\"") + "\"";
    }

    /**
     * Blank names become a localized default; the result always ends in a four-character csv
     * suffix and is at most 80 characters.
     */
    private String ensureCsvFileName(Locale locale, String fileName) {
        String normalized = StringUtils.isBlank(fileName)
                ? PresalesDemoAgentService.text(locale, "Default_Csv_File_Name")
                : fileName.trim();
        // Characters that are invalid in common file systems become underscores. Example: "Demo
        // Q3: sales" becomes "Demo Q3_ sales".
        normalized = normalized.replaceAll("[\\\\/:*?\"<>|]", "_");
        if (!normalized.toLowerCase(Locale.ROOT).endsWith(".csv")) {
            normalized = normalized + ".csv";
        }
        // Only the base name is truncated, to 76 characters, and the original suffix is
        // reattached, so an existing ".CSV" keeps its case.
        return limit(normalized.substring(0, normalized.length() - 4), MAX_NAME_LENGTH - 4)
                + normalized.substring(normalized.length() - 4);
    }

    /**
     * Case-insensitive suffix removal; names without the suffix pass through unchanged.
     */
    private String stripCsvSuffix(Locale locale, String fileName) {
        if (fileName == null) {
            return PresalesDemoAgentService.text(locale, "Default_Csv_File_Name");
        }
        return fileName.toLowerCase(Locale.ROOT).endsWith(".csv")
                ? fileName.substring(0, fileName.length() - 4)
                : fileName;
    }

    /**
     * Trims the base name (or uses a localized default) to 80 characters, then compares it
     * exactly, case included, against every existing agent name and appends " 2", " 3" and so on
     * until a free name is found.
     */
    private String generateUniqueAgentName(Locale locale, String baseName) {
        String normalizedBase = limit(StringUtils.isBlank(baseName)
                ? PresalesDemoAgentService.text(locale, "Default_Agent_Name")
                : baseName.trim(), MAX_NAME_LENGTH);
        Set<String> existingNames = new HashSet<>();
        for (AgentBean agent : agentService.getAllAgents()) {
            if (agent != null && StringUtils.isNotBlank(agent.getName())) {
                existingNames.add(agent.getName());
            }
        }
        if (!existingNames.contains(normalizedBase)) {
            return normalizedBase;
        }
        // Example: if "Demo" and "Demo 2" exist, the loop tries "Demo 2" then returns "Demo 3".
        int index = 2;
        while (true) {
            String suffix = " " + index;
            // The base is shortened so base plus suffix never exceeds 80 characters; an
            // 80-character base becomes 78 characters plus " 2".
            String candidate = limit(normalizedBase, MAX_NAME_LENGTH - suffix.length()) + suffix;
            if (!existingNames.contains(candidate)) {
                return candidate;
            }
            index++;
        }
    }

    /**
     * Blank, including null, becomes null; anything else is trimmed.
     */
    private String trimToNull(String value) {
        return StringUtils.isBlank(value) ? null : value.trim();
    }

    /**
     * Removes every trailing slash, not just one, so "host//" becomes "host".
     */
    private String trimTrailingSlash(String value) {
        String result = value;
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Skips blank entries and trims the rest, placing the separator only between kept values; a
     * null list gives an empty string.
     */
    private String joinNonBlank(List<String> values, String separator) {
        StringBuilder builder = new StringBuilder();
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (StringUtils.isBlank(value)) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(value.trim());
        }
        return builder.toString();
    }

    /**
     * Truncates to maxLength characters; null passes through as null.
     */
    private String limit(String value, int maxLength) {
        return value != null && value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    /**
     * Shared normaliser for column names, dimension keys and skill aliases: trim, lowercase,
     * underscores to hyphens, spaces removed. Null becomes an empty string.
     */
    private String normalizeKey(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('_', '-').replace(" ", "");
    }

    /**
     * Immutable description of one skill to create; its scenario is the deduplication key in
     * resolveSkillPlans and drives the recommended questions.
     */
    private static class SkillPlan {
        private final SkillScenarioType scenario;
        private final SkillCategoryType skillCategory;
        private final String icon;
        private final String name;
        private final String description;

        private SkillPlan(SkillScenarioType scenario,
                          SkillCategoryType skillCategory,
                          String icon,
                          String name,
                          String description) {
            this.scenario = scenario;
            this.skillCategory = skillCategory;
            this.icon = icon;
            this.name = name;
            this.description = description;
        }
    }
}
