/*
 * Backs the conversation plugin's configuration API. Its main job is managing aliases for subject
 * tables, fields, dimension enum values, custom words and parameters; beside that it handles
 * business rules, trending questions, domain questions, report templates, IM robots, and settings
 * for the LLM, host, language, knowledge, voice, pre-chat and agents. Alias data is read and
 * written through DAO query and DML actions. Saves replace rows per subject and table: saveAliases
 * calls refreshAliasEntitiesInTable for tables and addOrUpdateCustomWordAliases for custom words.
 * Excel uploads are merged into the existing aliases through a shared set of used aliases, so an
 * alias is kept only where it first appears, and the result is saved through the same path. Lists
 * of subjects are filtered by the caller's authority in getConfigSubjectDTOS, which keeps subject
 * ids and names aligned by index.
 */
package com.solberix.plugin.conversation.service.impl;

import com.fanruan.third.v2.org.springframework.util.DigestUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.solberix.burger.api.bean.configuration.table.SimplifiedBusinessTableBean;
import com.solberix.burger.api.bean.configuration.table.field.BusinessFieldBean;
import com.solberix.burger.api.request.configuration.ResourceIdsRequestBean;
import com.solberix.burger.api.response.configuration.subject.SimpleSubjectBean;
import com.solberix.burger.api.response.configuration.subject.SubjectItemResponseBean;
import com.solberix.burger.api.response.configuration.table.ResourcePositionBean;
import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.common.api.service.conf.FinePositionService;
import com.solberix.common.api.vo.subject.FineSubjectVO;
import com.solberix.common.exception.FineEngineException;
import com.solberix.plugin.ai.base.im.IMRobotManager;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.chat.dashboard.bean.DashboardScenarioBean;
import com.solberix.plugin.chat.dashboard.config.ReportTemplateConfig;
import com.solberix.plugin.chat.dashboard.config.SystemReportTemplate;
import com.solberix.plugin.chat.dashboard.config.UserReportTemplate;
import com.solberix.plugin.chat.dashboard.dto.config.DefaultReportTemplate;
import com.solberix.plugin.chat.dashboard.dto.config.ReportTemplateDTO;
import com.solberix.plugin.chat.dashboard.dto.config.ReportTemplateInfoDTO;
import com.solberix.plugin.chat.dashboard.dto.config.TemplateType;
import com.solberix.plugin.chat.dashboard.dto.preload.PreloadDashboardNodeDTO;
import com.solberix.plugin.chat.dashboard.dto.scenario.DashboardScenarioDTO;
import com.solberix.plugin.chat.dashboard.repository.DashboardScenarioRepo;
import com.solberix.plugin.chat.dashboard.service.DashboardPreloadService;
import com.solberix.plugin.conversation.bean.agent.AgentConfigData;
import com.solberix.plugin.conversation.bean.agent.AgentConfigItem;
import com.solberix.plugin.conversation.bean.business.BusinessRuleBean;
import com.solberix.plugin.conversation.bean.config.im.IMRobotConfigBean;
import com.solberix.plugin.conversation.bean.copilot.AliasConfigProgressBean;
import com.solberix.plugin.conversation.bean.copilot.FieldAliasesBean;
import com.solberix.plugin.conversation.bean.copilot.TableFieldAliasesBean;
import com.solberix.plugin.conversation.bean.knowledge.KnowledgeConfigBean;
import com.solberix.plugin.conversation.bean.prechat.PreChatConfigBean;
import com.solberix.plugin.conversation.bean.voice.VoiceConfigBean;
import com.solberix.plugin.conversation.config.AgentConfig;
import com.solberix.plugin.conversation.config.BusinessRuleConfig;
import com.solberix.plugin.conversation.config.SolbeRixAddressConfig;
import com.solberix.plugin.conversation.config.KnowledgeConfig;
import com.solberix.plugin.conversation.config.NavigationConversationConfig;
import com.solberix.plugin.conversation.config.PreChatConfig;
import com.solberix.plugin.conversation.config.PredictConfig;
import com.solberix.plugin.conversation.config.TableCleanJobConfig;
import com.solberix.plugin.conversation.config.VoiceConfig;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.connector.config.AliasConfigProgressCache;
import com.solberix.plugin.conversation.connector.config.ConnectorConfig;
import com.solberix.plugin.conversation.constants.ConversationConstants;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.convertor.word.WordToMarkdownConvertor;
import com.solberix.plugin.conversation.dao.BusinessRuleDAO;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.CustomWordsAliasesDAO;
import com.solberix.plugin.conversation.dao.DimensionEnumAliasesDAO;
import com.solberix.plugin.conversation.dao.DomainQuestionDAO;
import com.solberix.plugin.conversation.dao.FieldAliasesDAO;
import com.solberix.plugin.conversation.dao.ParameterDAO;
import com.solberix.plugin.conversation.dao.TableAliasesDAO;
import com.solberix.plugin.conversation.dao.TrendingDAO;
import com.solberix.plugin.conversation.dto.ConfigSubjectDTO;
import com.solberix.plugin.conversation.dto.ConversationParamDTO;
import com.solberix.plugin.conversation.dto.CustomWordsAliasesDTO;
import com.solberix.plugin.conversation.dto.DimensionEnumAliasesDTO;
import com.solberix.plugin.conversation.dto.FieldAliasesDTO;
import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import com.solberix.plugin.conversation.dto.business.BusinessRulesDTO;
import com.solberix.plugin.conversation.dto.business.SubjectBusinessRuleDTO;
import com.solberix.plugin.conversation.dto.datatag.TagNameDTO;
import com.solberix.plugin.conversation.entity.BusinessRuleEntity;
import com.solberix.plugin.conversation.entity.CustomWordsAliasesEntity;
import com.solberix.plugin.conversation.entity.DimensionEnumAliasesEntity;
import com.solberix.plugin.conversation.entity.DomainQuestionEntity;
import com.solberix.plugin.conversation.entity.FieldAliasesEntity;
import com.solberix.plugin.conversation.entity.ParameterEntity;
import com.solberix.plugin.conversation.entity.TableAliasesEntity;
import com.solberix.plugin.conversation.entity.TrendingEntity;
import com.solberix.plugin.conversation.exception.AIServerError;
import com.solberix.plugin.conversation.exception.ForceBusinessRuleLimitException;
import com.solberix.plugin.conversation.exception.IllegalHostException;
import com.solberix.plugin.conversation.exception.IllegalPortException;
import com.solberix.plugin.conversation.exception.SLMServiceConnectException;
import com.solberix.plugin.conversation.exception.copilot.CopilotPrivateLLMUnableToConnectException;
import com.solberix.plugin.conversation.exception.fieldsAlias.FieldsDuplicateAliasError;
import com.solberix.plugin.conversation.i18n.bean.SystemLanguageConfigBean;
import com.solberix.plugin.conversation.i18n.bean.UserLanguageConfigBean;
import com.solberix.plugin.conversation.i18n.config.ConversationLanguageConfig;
import com.solberix.plugin.conversation.i18n.config.UserLanguage;
import com.solberix.plugin.conversation.persist.AgentAvatarPersistence;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.repository.BusinessRuleRepo;
import com.solberix.plugin.conversation.repository.IMRobotConfigRepo;
import com.solberix.plugin.conversation.repository.PreloadSubjectRepo;
import com.solberix.plugin.conversation.repository.TagRepo;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.service.helper.MarkdownTitleExtractor;
import com.solberix.plugin.conversation.type.BusinessType;
import com.solberix.plugin.conversation.type.EffectRule;
import com.solberix.plugin.conversation.type.RangeType;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.HttpRequestUtil;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.conversation.util.excel.data.AliasesData;
import com.solberix.plugin.conversation.util.excel.data.BusinessTerm;
import com.solberix.plugin.conversation.util.excel.reader.AliasesExcelReader;
import com.solberix.plugin.conversation.util.excel.reader.BusinessTermsExcelReader;
import com.solberix.plugin.conversation.util.excel.reader.DCAliasesExcelReader;
import com.solberix.plugin.conversation.util.excel.reader.GlobalAliasesExcelReader;
import com.solberix.plugin.copilot.CopilotConfig;
import com.solberix.plugin.copilot.CopilotLLMEnableCheckUtil;
import com.solberix.plugin.copilot.bean.AICloudUrlBean;
import com.solberix.plugin.copilot.bean.ConversationLLMEnableBean;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.solberix.service.StableManager;
import com.fr.cache.Attachment;
import com.fr.decision.webservice.v10.user.UserService;
import com.fr.log.FineLoggerFactory;
import com.fr.platform.scaffold.configuration.PlatformScaffoldConfiguration;
import com.fr.plugin.context.PluginContexts;
import com.fr.stable.StringUtils;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.third.v2.com.alibaba.excel.EasyExcel;
import com.fr.third.v2.com.alibaba.excel.ExcelWriter;
import com.fr.third.v2.com.alibaba.excel.write.metadata.WriteSheet;
import com.fr.third.v2.org.apache.commons.io.IOUtils;
import com.fr.web.AttachmentHelper;
import lombok.Data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The service is used through the eager static INSTANCE at the bottom. Every field initializer
 * looks up a bean or a config singleton, so creating the instance, which happens when the class is
 * first loaded, needs ConversationContext to be ready by then.
 */
@AutoBind
public class FineConversationConfigService implements ConversationConfigService {

    /**
     * Classpath prefix for the Excel alias templates served by downloadAliasesTemplate. The
     * localized file name is appended directly, with no separator added, so the trailing slash
     * here is needed.
     */
    public static final String ALIASES_TEMPLATE_BASE = "com/solberix/plugin/conversation/alias/";

    /**
     * Source of subject ids for getHasAuthorityPreloadSubjects.
     */
    private final PreloadSubjectRepo preloadSubjectRepo = ConversationContext.getBean(PreloadSubjectRepo.class);

    /**
     * Holds the AI service host and port. setHost and setPort write here only after their
     * validation passes.
     */
    private final ConnectorConfig connectorConfig = ConnectorConfig.getInstance();
    /**
     * Holds the main and alternative LLM settings, the AI cloud address, the LLM enable flags and
     * the maximum turn rounds.
     */
    private final CopilotConfig copilotConfig = CopilotConfig.getInstance();
    private final SolbeRixAddressConfig solbeRixAddressConfig = SolbeRixAddressConfig.getInstance();

    private final KnowledgeConfig knowledgeConfig = KnowledgeConfig.getInstance();
    private final VoiceConfig voiceConfig = VoiceConfig.getInstance();

    private final AgentConfig agentConfig = AgentConfig.getInstance();

    /**
     * The persistence registered under AGENT_AVATAR is cast when the instance is created, so if
     * another type is registered the cast fails during construction. It stores avatars keyed by
     * agent id for getAgentConfig and setAgentConfig.
     */
    private final AgentAvatarPersistence agentAvatarPersistence =
            ((AgentAvatarPersistence) ConversationPersistenceManager.AGENT_AVATAR.getPersistence());
    private final PreChatConfig preChatConfig = PreChatConfig.getInstance();
    private final NavigationConversationConfig navigationConversationConfig = NavigationConversationConfig.getInstance();
    private final ConversationLanguageConfig conversationLanguageConfig = ConversationLanguageConfig.getInstance();


    /**
     * Checked by isServiceAvailable before the model check in isEnServiceAvailable.
     */
    private final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);
    private final CopilotConnector copilotConnector = ConversationContext.getBean(CopilotConnector.class);
    /**
     * Looked up by the same type as conversationSubjectService below. This field serves schema and
     * subject-item loading in the alias and trending code.
     */
    private final ConversationSubjectService aiSubjectService = ConversationContext.getBean(ConversationSubjectService.class);

    /**
     * Only read here, through getAutoConfigAliasesProgress.
     */
    private final AliasConfigProgressCache aliasConfigProgressCache = ConversationContext.getBean(AliasConfigProgressCache.class);
    private final PredictConfig predictConfig = PredictConfig.getInstance();
    private final TableCleanJobConfig tableCleanJobConfig = TableCleanJobConfig.getInstance();

    /**
     * The repository that stores dashboard scenarios. getDashboardAliases filters its results
     * against the preloaded dashboard nodes from the next field.
     */
    private final DashboardScenarioRepo dashboardScenarioRepo = ConversationContext.getBean(DashboardScenarioRepo.class);
    private final DashboardPreloadService dashboardPreloadService = ConversationContext.getBean(DashboardPreloadService.class);

    private final ReportTemplateConfig reportTemplateConfig = ReportTemplateConfig.getInstance();

    private final WordToMarkdownConvertor wordToMarkdownConvertor = ConversationContext.getBean(WordToMarkdownConvertor.class);

    private final BusinessRuleRepo businessRuleRepo = ConversationContext.getBean(BusinessRuleRepo.class);

    /**
     * Serves the business-rule name lookup and the schema load for parameter field info in
     * saveAliases.
     */
    private final ConversationSubjectService conversationSubjectService = ConversationContext.getBean(ConversationSubjectService.class);

    private final TagRepo tagRepo = ConversationContext.getBean(TagRepo.class);

    private final IMRobotConfigRepo imRobotConfigRepo = ConversationContext.getBean(IMRobotConfigRepo.class);

    /**
     * hasIMRobotModule reports whether this lookup returned null. The IM robot methods further
     * down call it directly.
     */
    private final IMRobotManager imRobotManager = ConversationContext.getBean(IMRobotManager.class);

    /**
     * Supplies the FORCE-rule limit that configBusinessRules checks.
     */
    private final BusinessRuleConfig businessRuleConfig = BusinessRuleConfig.getInstance();

    /**
     * Reads the table-alias rows of all subjects (the condition has no restriction) and keeps each
     * subject id once. getConfigSubjectDTOS then drops subjects the user may not see or whose name
     * cannot be resolved. Any failure is rethrown as a RuntimeException.
     */
    @Override
    public List<ConfigSubjectDTO> getAliasSubjects(UserAuthority userAuthority) {
        try {
            List<TableAliasesEntity> aliasesEntities = ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(context -> {
                        QueryConditionImpl queryCondition = new QueryConditionImpl();
                        return context.getDAO(TableAliasesDAO.class)
                                .find(queryCondition);
                    });
            List<String> subjectIds = aliasesEntities.stream()
                    .map(TableAliasesEntity::getSubjectId)
                    .distinct()
                    .collect(Collectors.toList());
            return getConfigSubjectDTOS(userAuthority, subjectIds);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Turns subject ids into DTOs holding id, display name and position, in four steps: remove
     * duplicates, filter by authority, resolve names, look up positions. Example: input [A, B, A,
     * D] where D is a DC subject and the user may see A and D. Deduping gives [A, B, D]; the
     * authority filter gives [A, D]; names come back as [nameA, null] because DC ids get no name;
     * the filter then leaves ids [A] and names [nameA]; and A's position is looked up.
     */
    @Override
    @NotNull
    public List<ConfigSubjectDTO> getConfigSubjectDTOS(UserAuthority userAuthority, List<String> subjectIds) {
        try {
            // Removes duplicates first because several callers pass one id per database row, for
            // example getDomainQuestionSubjects, and a repeated id would otherwise produce
            // repeated DTOs.
            subjectIds = subjectIds.stream().distinct().collect(Collectors.toList());
            List<String> authSubjectIds = getAuthSubjectIds(userAuthority, subjectIds);
            List<String> transferNames = getSubjectNames(authSubjectIds, userAuthority);
            // The lambda below needs an effectively final variable, and transferNames is
            // reassigned further down.
            List<String> finalTransferNames = transferNames;
            // getSubjectNames returns one entry per input id, so position i in the names list
            // belongs to authSubjectIds[i]. The id list is filtered by the same null test as the
            // names so that the two lists stay aligned.
            authSubjectIds = IntStream.range(0, transferNames.size())
                    .filter(i -> finalTransferNames.get(i) != null)
                    .mapToObj(authSubjectIds::get)
                    .collect(Collectors.toList());
            transferNames = transferNames.stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            // Positions are requested only for ids that survived both filters.
            ResourceIdsRequestBean resourceIdsRequestBean = new ResourceIdsRequestBean();
            resourceIdsRequestBean.setIds(authSubjectIds);
            ResourcePositionBean tablePositions = ((FinePositionService) StableManager.getContext()
                    .getServiceBean(FinePositionService.class))
                    .getSubjectPositions(resourceIdsRequestBean, userAuthority);
            return transferTableDTO(authSubjectIds, transferNames, tablePositions);
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pass-through setters and getters on shared config singletons. No validation is done here.
     */
    @Override
    public void setPredictionEnable(boolean predictionEnable) {
        predictConfig.setEnable(predictionEnable);
    }

    @Override
    public boolean getPredictionEnable() {
        return predictConfig.isEnable();
    }

    @Override
    public void setNavigationEntranceEnable(boolean navigationEntranceEnable) {
        navigationConversationConfig.setEnable(navigationEntranceEnable);
    }

    @Override
    public boolean getNavigationEntranceEnable() {
        return navigationConversationConfig.isEnable();
    }

    @Override
    public void setTableCleanJobConfig(boolean enable) {
        tableCleanJobConfig.setJobEnabled(enable);
    }

    @Override
    public boolean getTableCleanJobConfig() {
        return tableCleanJobConfig.isJobEnabled();
    }


    /**
     * Decides which subject ids the user may see. The super administrator, the first id in the
     * admin list, gets the input unchanged. Anyone else gets only the ids for which the subject
     * cell returns a present Optional. An empty or null admin list means nobody is treated as
     * super administrator.
     */
    private static List<String> getAuthSubjectIds(UserAuthority userAuthority, List<String> subjectIds) throws FineEngineException {
        List<String> adminUserIdList;
        try {
            // A failure while reading the admin list is wrapped as unchecked, so it does not
            // surface as the declared FineEngineException.
            adminUserIdList = UserService.getInstance().getAdminUserIdList();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // the first admin user is treated as super administrator and gets all subjectIds
        if (adminUserIdList == null || adminUserIdList.isEmpty() || !userAuthority.getUserId().equals(adminUserIdList.get(0))) {
            Map<String, Optional<FineSubjectVO>> subjectVOs = CellManager.getCell().subjectCell().getSubject(subjectIds, userAuthority);
            // Ids missing from the returned map, or mapped to an empty Optional, are dropped. The
            // output order follows the iteration order of the map the subject cell returns.
            return subjectVOs.entrySet().stream().filter(entry -> entry.getValue().isPresent()).map(Map.Entry::getKey).collect(Collectors.toList());
        } else {
            // The list is returned as given. Ids that do not resolve to a subject drop out later
            // when getSubjectNames yields null for them.
            return subjectIds;
        }
    }

    /**
     * Public save entry. A null parameter list becomes empty, and configParams is true, so the
     * subject's parameter rows are also deleted and rewritten from the given list.
     */
    @Override
    public void configAliases(String subjectId, List<TableAliasesDTO> tableAliasesDTOs, List<CustomWordsAliasesDTO> customerWordsAliasesList, List<ConversationParamDTO> params) {
        saveAliases(subjectId, tableAliasesDTOs, customerWordsAliasesList, ListUtils.emptyIfNull(params), true);

    }

    /**
     * Overload used by auto-config and by the Excel upload paths. It passes configParams false, so
     * stored parameter rows are left as they are.
     */
    public void configAliases(String subjectId, List<TableAliasesDTO> tableAliasesDTOs, List<CustomWordsAliasesDTO> customerWordsAliasesList) {
        saveAliases(subjectId, tableAliasesDTOs, customerWordsAliasesList, Collections.emptyList(), false);

    }



    @Override
    public AliasConfigProgressBean getAutoConfigAliasesProgress(String subjectId) {
        return aliasConfigProgressCache.getAliasConfigProgressCache(subjectId);
    }

    /**
     * Asks the Copilot connector for alias suggestions for the given tables, merges them into the
     * caller's DTOs without creating duplicates, saves the result without touching parameters, and
     * returns the same, now mutated, DTO list. Example: the subject already uses "revenue", and
     * the connector suggests ["revenue", "sales"] for table T. Only "sales" is appended to T's
     * aliases.
     */
    @Override
    public List<TableAliasesDTO> autoConfigAliases(String subjectId, List<TableAliasesDTO> tableAliasesDTOs, UserAuthority userAuthority, List<CustomWordsAliasesDTO> customerWordsAliasesList) {
        // Stops before any connector call when the auto-config switch reports disabled.
        if (!CopilotLLMEnableCheckUtil.checkAutoConfigEnabled()) {
            throw new RuntimeException("「大模型设置-一键配置」开关未开启");
        }
        CopilotLLMConfigBean copilotLLMConfigBean = getCopilotLLMConfigBean();
        List<TableFieldAliasesBean> tableFieldAliasesBeans = getTableFieldAliasesBeans(tableAliasesDTOs);
        List<TableFieldAliasesBean> tableFieldAliases = copilotConnector.getTableFieldAliasesSegmentLoop(subjectId, tableFieldAliasesBeans, userAuthority, copilotLLMConfigBean, getAICloud());
        //已存在的别名，包括表、字段和自定义词条
        Set<String> allAliasSet = getAllAliasSet(subjectId);
        for (TableAliasesDTO tableAliasesDTO : tableAliasesDTOs) {
            // Tables are matched by name; fields are paired with the connector's by position.
            TableFieldAliasesBean tableFieldAliasesBean = tableFieldAliases.stream().filter(t -> t.getName().equals(tableAliasesDTO.getTableName())).findFirst().orElseThrow(() -> new RuntimeException("table not found"));
            tableFieldAliasesBean.getTableAliases().forEach(newAlias -> addTableAliasDistinct(newAlias, tableAliasesDTO, tableAliasesDTOs, allAliasSet));
            List<FieldAliasesDTO> fieldAliases = tableAliasesDTO.getFieldAliases();
            List<FieldAliasesBean> tableFields = tableFieldAliasesBean.getTableFields();
            // The connector must return at least as many fields for the table as the DTO holds, or
            // tableFields.get(j) throws an index error.
            for (int j = 0; j < fieldAliases.size(); j++) {
                FieldAliasesDTO fieldAliasesDTO = fieldAliases.get(j);
                tableFields.get(j).getFieldAliases().forEach(newFieldAlias -> addFieldAliasDistinct(newFieldAlias, tableAliasesDTO, fieldAliasesDTO, allAliasSet));
            }
        }
        // Saves through the three-argument overload, so parameter rows stay untouched.
        configAliases(subjectId, tableAliasesDTOs, customerWordsAliasesList);
        return tableAliasesDTOs;
    }

    @NotNull
    private Set<String> getAllAliasSet(String subjectId) {
        List<String> aliasesInTables = getTableAliasesWithoutName(subjectId).stream().flatMap(t -> getAllAliasListInTable(t).stream()).collect(Collectors.toList());
        getCustomerWordsAliases(subjectId).forEach(c -> aliasesInTables.addAll(c.getAliases()));
        return new HashSet<>(aliasesInTables);
    }

    @NotNull
    private static List<TableFieldAliasesBean> getTableFieldAliasesBeans(List<TableAliasesDTO> tableAliasesDTOs) {
        return tableAliasesDTOs.stream().map(t -> {
            TableFieldAliasesBean tableFieldAliasesBean = new TableFieldAliasesBean();
            tableFieldAliasesBean.setTableAliases(t.getAliases());
            tableFieldAliasesBean.setName(t.getTableName());
            tableFieldAliasesBean.setTableFields(t.getFieldAliases().stream().map(f -> {
                FieldAliasesBean tableFieldBean = new FieldAliasesBean();
                tableFieldBean.setFieldName(f.getTransferName());
                tableFieldBean.setFieldAliases(f.getAliases());
                return tableFieldBean;
            }).collect(Collectors.toList()));
            return tableFieldAliasesBean;
        }).collect(Collectors.toList());
    }

    /**
     * A suggested alias is dropped if it already exists anywhere in the subject or on another
     * field of the same table.
     */
    private static void addFieldAliasDistinct(String newAlias, TableAliasesDTO currentTable, FieldAliasesDTO currentField, Set<String> allAliasSet) {
        // Other fields of the same table are compared by transfer name, so the field being
        // extended is not checked against its own aliases.
        if (allAliasSet.contains(newAlias) || currentTable.getFieldAliases().stream().filter(f -> !f.getTransferName().equals(currentField.getTransferName())).anyMatch(f -> f.getAliases().contains(newAlias))) {
            return;
        }
        // Appends in place, so the DTO's alias list must be mutable. The alias is also recorded as
        // used for the rest of the run.
        currentField.getAliases().add(newAlias);
        allAliasSet.add(newAlias);
    }

    /**
     * Table-level counterpart of addFieldAliasDistinct. A suggestion is dropped if the subject
     * already uses it, or if another table in the request (matched by table name) already has it.
     * Otherwise it is appended to the current table and recorded in the set. Example: tables T1
     * ["orders"] and T2 [] and a suggestion "orders" for T2; the suggestion is skipped.
     */
    private static void addTableAliasDistinct(String newAlias, TableAliasesDTO currentTable, List<TableAliasesDTO> aliasesDTOList, Set<String> allAliasSet) {
        if (allAliasSet.contains(newAlias) || aliasesDTOList.stream().filter(t -> !t.getTableName().equals(currentTable.getTableName())).anyMatch(t -> t.getAliases().contains(newAlias))) {
            return;
        }
        currentTable.getAliases().add(newAlias);
        allAliasSet.add(newAlias);
    }


    /**
     * Removes a subject's stored aliases in five separate DML actions, in this order: field
     * aliases, table aliases, custom words, parameters (only when deleteParams is true) and
     * dimension-enum aliases. Any failure is rethrown as a RuntimeException.
     */
    @Override
    public void deleteAliasConfig(String subjectId, boolean deleteParams) {
        FineLoggerFactory.getLogger().info("delete alias config for subjectId: {}", subjectId);
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                context.getDAO(FieldAliasesDAO.class).remove(queryCondition);
                return null;
            });
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                context.getDAO(TableAliasesDAO.class).remove(queryCondition);
                return null;
            });
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                context.getDAO(CustomWordsAliasesDAO.class).remove(queryCondition);
                return null;
            });
            if (deleteParams) {
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                    QueryConditionImpl queryCondition = new QueryConditionImpl();
                    queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                    context.getDAO(ParameterDAO.class).remove(queryCondition);
                    return null;
                });
            }
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                context.getDAO(DimensionEnumAliasesDAO.class).remove(queryCondition);
                return null;
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * DC subjects get no schema load, because the DC branch of the overload does not use the
     * schema. Other subjects load the schema with admin authority, so the result does not depend
     * on the caller's rights.
     */
    @Override
    public List<TableAliasesDTO> getTableAliasesWithoutName(String subjectId) {
        return getTableAliasesWithoutName(subjectId, ConversationSubjectUtil.isDCSubjectId(subjectId) ? null : this.aiSubjectService.loadPlainSubjectSchemaBean(subjectId, UserAuthorityUtil.constructAdminAuthority()));
    }

    @Override
    public List<TableAliasesDTO> getTableAliasesWithoutName(String subjectId, SubjectSchemaBean subjectSchemaBean) {
        if (ConversationSubjectUtil.isDCSubjectId(subjectId)) {
            return getDCTableAliases();
        } else {
            try {
                List<FieldAliasesEntity> aliasesEntities = ConversationDBAccessorManager.getDbAccessor()
                        .runQueryAction(context -> {
                            QueryConditionImpl queryCondition = new QueryConditionImpl();
                            queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                            return context.getDAO(FieldAliasesDAO.class)
                                    .find(queryCondition);
                        });
                List<TableAliasesEntity> tableAliasesEntities = ConversationDBAccessorManager.getDbAccessor()
                        .runQueryAction(context -> {
                            QueryConditionImpl queryCondition = new QueryConditionImpl();
                            queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                            return context.getDAO(TableAliasesDAO.class)
                                    .find(queryCondition);
                        });
                List<DimensionEnumAliasesEntity> dimensionEnumAliasesEntities = ConversationDBAccessorManager.getDbAccessor()
                        .runQueryAction(context -> {
                            QueryConditionImpl queryCondition = new QueryConditionImpl();
                            queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                            return context.getDAO(DimensionEnumAliasesDAO.class)
                                    .find(queryCondition);
                        });
                List<TableAliasesDTO> tableAliasesDTOS = new ArrayList<>();
                // Table ids are collected into a set, so the order of the returned DTOs is not the
                // schema order.
                Set<String> tableIds = subjectSchemaBean.findAllTables().stream().map(TableSchemaBean::getTableId).collect(Collectors.toSet());
                for (String tableId : tableIds) {
                    List<FieldAliasesDTO> fieldAliasesDTOS = aliasesEntities.stream()
                            .filter(fieldAliasesEntity -> fieldAliasesEntity.getTableId().equals(tableId))
                            .map(f -> new FieldAliasesDTO(f.getFieldId(), "", spiltAliases(f.getAliases()), Boolean.TRUE.equals(f.getGlobal())))
                            .collect(Collectors.toList());
                    List<DimensionEnumAliasesDTO> dimensionEnumAliasesDTOS = dimensionEnumAliasesEntities.stream()
                            .filter(d -> d.getTableId().equals(tableId))
                            .map(d -> new DimensionEnumAliasesDTO(d.getFieldId(), "", d.getDimensionEnum(), spiltAliases(d.getAliases()), Boolean.TRUE.equals(d.getGlobal())))
                            .collect(Collectors.toList());

                    // If several table-alias rows share a table id, only the first found is used.
                    Optional<TableAliasesEntity> tableAliasesEntity = tableAliasesEntities.stream().filter(entity -> entity.getTableId().equals(tableId)).findFirst();

                    // Defaults for tables without a stored row. spiltAliases("") returns an empty
                    // list, so such a table gets no table aliases.
                    String aliases = "";
                    boolean isGlobal = false;
                    if (tableAliasesEntity.isPresent()) {
                        aliases = tableAliasesEntity.get().getAliases();
                        isGlobal = Boolean.TRUE.equals(tableAliasesEntity.get().getGlobal());
                    }
                    tableAliasesDTOS.add(new TableAliasesDTO(tableId, "", isGlobal, spiltAliases(aliases), fieldAliasesDTOS, dimensionEnumAliasesDTOS));
                }
                return tableAliasesDTOS;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Builds one synthetic table DTO from the field and enum rows stored under the DC subject
     * constant. For a field, a row on the DC table id wins. Without one, the aliases from all of
     * that field's rows are merged and the field is marked non-global. Example: field f1 has rows
     * on the DC table ["a"] and on T2 ["b"], giving ["a"]; field f2 has rows on T2 ["x"] and T3
     * ["x","y"], giving "x" and "y" once each, in set order.
     */
    private List<TableAliasesDTO> getDCTableAliases() {
        try {
            TableAliasesDTO dcTableAlias = new TableAliasesDTO();
            List<FieldAliasesEntity> aliasesEntities = ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(context -> {
                        QueryConditionImpl queryCondition = new QueryConditionImpl();
                        queryCondition.addRestriction(new EqRestriction("subjectId", "QA_DATA_CENTER_SUBJECT_ID"));
                        return context.getDAO(FieldAliasesDAO.class)
                                .find(queryCondition);
                    });
            List<DimensionEnumAliasesEntity> dimensionEnumAliasesEntities = ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(context -> {
                        QueryConditionImpl queryCondition = new QueryConditionImpl();
                        queryCondition.addRestriction(new EqRestriction("subjectId", "QA_DATA_CENTER_SUBJECT_ID"));
                        return context.getDAO(DimensionEnumAliasesDAO.class)
                                .find(queryCondition);
                    });
            List<FieldAliasesDTO> fieldAliasesDTOS;
            List<DimensionEnumAliasesDTO> dimensionEnumAliasList;
            // The empty case still yields a mutable list, because the DC upload merge appends new
            // field entries to it.
            if (CollectionUtils.isEmpty(aliasesEntities)) {
                fieldAliasesDTOS = new ArrayList<>();
            } else {
                fieldAliasesDTOS = aliasesEntities.stream()
                        .collect(Collectors.groupingBy(FieldAliasesEntity::getFieldId))
                        .entrySet()
                        .stream()
                        .map(entry -> entry.getValue()
                                .stream()
                                .filter(e -> "DC_SUBJECT_TABLE_ID".equals(e.getTableId()))
                                .findFirst()
                                .map(f -> new FieldAliasesDTO(f.getFieldId(), "", spiltAliases(f.getAliases()), Boolean.TRUE.equals(f.getGlobal())))
                                .orElseGet(() -> {
                                    Set<String> aliases = entry.getValue()
                                            .stream()
                                            .flatMap(e -> spiltAliases(e.getAliases()).stream())
                                            .collect(Collectors.toSet());
                                    return new FieldAliasesDTO(entry.getKey(), "", new ArrayList<>(aliases), false);
                                    }))
                        .collect(Collectors.toList());
            }
            if (CollectionUtils.isEmpty(dimensionEnumAliasesEntities)) {
                dimensionEnumAliasList = new ArrayList<>();
            } else {
                // Unlike field aliases, dimension-enum aliases are taken only from rows on the DC
                // table id; no merging across tables happens.
                dimensionEnumAliasList = dimensionEnumAliasesEntities
                        .stream()
                        .filter(e -> "DC_SUBJECT_TABLE_ID".equals(e.getTableId()))
                        .map(d -> new DimensionEnumAliasesDTO(d.getFieldId(), "", d.getDimensionEnum(), spiltAliases(d.getAliases()), Boolean.TRUE.equals(d.getGlobal())))
                        .collect(Collectors.toList());
            }
            // The synthetic table carries no table-level aliases and is never global. The list
            // returned is a singleton list, but the DTO inside it can still be changed by the
            // upload merge.
            dcTableAlias.setTableId("DC_SUBJECT_TABLE_ID");
            dcTableAlias.setTableName("DC_SUBJECT_TABLE");
            dcTableAlias.setAliases(new ArrayList<>());
            dcTableAlias.setGlobal(false);
            dcTableAlias.setFieldAliases(fieldAliasesDTOS);
            dcTableAlias.setDimensionEnumAliases(dimensionEnumAliasList);
            return Collections.singletonList(dcTableAlias);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get DC table aliases failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<CustomWordsAliasesDTO> getCustomerWordsAliases(String subjectId) {
        try {
            List<CustomWordsAliasesEntity> customWordsAliasesEntities = ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(context -> {
                        QueryConditionImpl queryCondition = new QueryConditionImpl();
                        queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                        return context.getDAO(CustomWordsAliasesDAO.class)
                                .find(queryCondition);
                    });
            return customWordsAliasesEntities.stream()
                    .map(c -> new CustomWordsAliasesDTO(ConversationMapper.read(c.getSentence(), QuerySentence.class), spiltAliases(c.getAliases()), Boolean.TRUE.equals(c.getGlobal())))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<CustomWordsAliasesDTO> getGlobalCustomerWordsAliases() {
        return getCustomerWordsAliases("GLOBAL_ALIASE_SUBJECT_ID");
    }

    @Override
    public List<ConversationParamDTO> getParams(String subjectId) {
        try {
            List<ParameterEntity> paramEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                return context.getDAO(ParameterDAO.class)
                        .find(queryCondition);
            });
            return paramEntities.stream()
                    .map(e -> new ConversationParamDTO(e.getParamKey(), Arrays.asList(ConversationMapper.read(e.getFields(), ConversationParamDTO.FieldDTO[].class)), spiltAliases(e.getAliases()), Boolean.TRUE.equals(e.getGlobal())))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void exportAliases(ServletOutputStream outputStream, SubjectSchemaBean subjectSchemaBean) {
        exportAliases((OutputStream) outputStream, subjectSchemaBean);
    }

    @Override
    public void exportAliases(OutputStream outputStream, SubjectSchemaBean subjectSchemaBean) {
        try {
            String subjectId = subjectSchemaBean.getSubjectId();
            if ("GLOBAL_ALIASE_SUBJECT_ID".equals(subjectId)) {
                writeSubjectAndTableAliases(subjectId, outputStream, Collections.emptyList(), new SubjectSchemaBean());
            } else {
                List<TableAliasesDTO> tableAliases = getTableAliasesWithoutName(subjectId, subjectSchemaBean);
                if (ConversationSubjectUtil.isDCSubjectId(subjectId)) {
                    writeDCSubjectAliases(subjectId, outputStream, tableAliases, subjectSchemaBean);
                } else {
                    writeSubjectAndTableAliases(subjectId, outputStream, tableAliases, subjectSchemaBean);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void exportAliases(String subjectId, ServletOutputStream outputStream) {
        exportAliases(outputStream, aiSubjectService.loadPlainSubjectSchemaBean(subjectId, UserAuthorityUtil.constructAdminAuthority()));
    }

    /**
     * Writes one sheet with AliasesData headers: field rows and dimension-enum rows for each table
     * DTO and each model, resolved against the model's first table, followed by custom-word rows.
     * Field rows whose id is not found in that table are dropped. Each model must have at least
     * one table, or get(0) throws.
     */
    private void writeDCSubjectAliases(String subjectId, OutputStream outputStream, List<TableAliasesDTO> tableAliases, SubjectSchemaBean subjectSchemaBean) {
        ExcelWriter excelWriter = EasyExcel.write(outputStream).head(AliasesData.HEADERS).build();
        WriteSheet writeSheet = EasyExcel.writerSheet("\u6307\u6807\u7ef4\u5ea6").build();
        for (TableAliasesDTO tableAliasesDTO : tableAliases) {
            for (SubjectModelSchemaBean model : subjectSchemaBean.getModels()) {
                TableSchemaBean tableSchemaBean = model.getTables().get(0);
                List<AliasesData> fieldAliasDataList = tableAliasesDTO.getFieldAliases().stream().map(f -> {
                    Optional<TableFieldDataBean> fieldById = tableSchemaBean.findFieldById(f.getFieldId());
                    return fieldById.map(tableFieldDataBean -> new AliasesData(ConversationConstants.Excel.FIELD, tableFieldDataBean.getFieldData().getField().getTransferName(), getAliasesStringToExport(f.getAliases()), "")).orElse(null);
                }).filter(Objects::nonNull).collect(Collectors.toList());
                List<AliasesData> dimensionEnumAliasDataList = tableAliasesDTO.getDimensionEnumAliases().stream().map(d -> {
                    Optional<TableFieldDataBean> fieldById = tableSchemaBean.findFieldById(d.getFieldId());
                    return fieldById.map(tableFieldDataBean -> new AliasesData(ConversationConstants.Excel.DIMENSION_ENUM, d.getDimensionEnum(), getAliasesStringToExport(d.getEnumAliases()), tableFieldDataBean.getFieldData().getField().getTransferName())).orElse(null);
                }).collect(Collectors.toList());
                excelWriter.write(fieldAliasDataList, writeSheet);
                excelWriter.write(dimensionEnumAliasDataList, writeSheet);
            }
        }
        List<CustomWordsAliasesDTO> customerWordsAliases = getCustomerWordsAliases(subjectId);
        List<AliasesData> aliasesData = customerWordsAliases.stream().map(c -> new AliasesData(ConversationConstants.Excel.CUSTOM_WORDS, c.getSentence().getQuery(), getAliasesStringToExport(c.getAliases()), "")).collect(Collectors.toList());
        excelWriter.write(aliasesData, writeSheet);
        // finish() completes the workbook and closes the writer. Without it the output stream does
        // not receive a complete file.
        excelWriter.finish();
    }

    /**
     * Writes the business-terms sheet, named from a localized text. For each alias DTO whose table
     * is still in the schema it writes the table row, the field rows and the enum rows;
     * custom-word rows follow at the end. The enum rows carry the owning field's transfer name in
     * the last column.
     */
    private void writeSubjectAndTableAliases(String subjectId, OutputStream outputStream, List<TableAliasesDTO> tableAliases, SubjectSchemaBean subjectSchemaBean) {
        ExcelWriter excelWriter = EasyExcel.write(outputStream).head(BusinessTerm.HEADERS).build();
        WriteSheet writeSheet = EasyExcel.writerSheet(ProviderFactory.INSTANCE
                        .getInternationalProvider()
                        .getLocalText("Fine-Plugin-ChatBI_AliasesData_Slang_Business_Terms"))
                .build();
        for (TableAliasesDTO tableAliasesDTO : tableAliases) {
            String tableId = tableAliasesDTO.getTableId();
            Optional<TableSchemaBean> tableByTableId = subjectSchemaBean.findTableByTableId(tableId);
            // Alias DTOs for tables that are no longer in the schema are skipped silently.
            if (!tableByTableId.isPresent()) {
                continue;
            }
            TableSchemaBean tableSchemaBean = tableByTableId.get();
            // The public_fields table is exported under the CROSS_TABLE_FIELD label instead of its
            // raw name.
            String tableName = "public_fields".equals(tableSchemaBean.getTableName()) ? ConversationConstants.Excel.CROSS_TABLE_FIELD : tableSchemaBean.getTableName();

            BusinessTerm tableBusinessTerm = new BusinessTerm(ConversationConstants.Excel.TABLE, tableName, tableName, getAliasesStringToExport(tableAliasesDTO.getAliases()), "");
            List<BusinessTerm> fieldBusinessTermList = tableAliasesDTO.getFieldAliases().stream().map(f -> {
                Optional<TableFieldDataBean> fieldById = tableSchemaBean.findFieldById(f.getFieldId());
                return fieldById.map(tableFieldDataBean -> new BusinessTerm(ConversationConstants.Excel.FIELD, tableName, tableFieldDataBean.getFieldData().getField().getTransferName(), getAliasesStringToExport(f.getAliases()), "")).orElse(null);
            }).collect(Collectors.toList());
            List<BusinessTerm> dimensionEnumBusinessTermList = tableAliasesDTO.getDimensionEnumAliases().stream().map(d -> {
                Optional<TableFieldDataBean> fieldById = tableSchemaBean.findFieldById(d.getFieldId());
                return fieldById.map(tableFieldDataBean -> new BusinessTerm(ConversationConstants.Excel.DIMENSION_ENUM, tableName, d.getDimensionEnum(), getAliasesStringToExport(d.getEnumAliases()), tableFieldDataBean.getFieldData().getField().getTransferName())).orElse(null);
            }).collect(Collectors.toList());
            // public_fields gets no table-level row. Only its field and enum rows are written.
            if (!"public_fields".equals(tableSchemaBean.getTableName())) {
                excelWriter.write(Collections.singletonList(tableBusinessTerm), writeSheet);
            }
            excelWriter.write(fieldBusinessTermList, writeSheet);
            excelWriter.write(dimensionEnumBusinessTermList, writeSheet);
        }
        List<CustomWordsAliasesDTO> customerWordsAliases = getCustomerWordsAliases(subjectId);
        // Custom-word rows use CUSTOM_WORDS as both the type and the table column, and the query
        // text as the term.
        List<BusinessTerm> customerBusinessTerm = customerWordsAliases.stream().map(c -> new BusinessTerm(ConversationConstants.Excel.CUSTOM_WORDS, ConversationConstants.Excel.CUSTOM_WORDS, c.getSentence().getQuery(), getAliasesStringToExport(c.getAliases()), "")).collect(Collectors.toList());
        excelWriter.write(customerBusinessTerm, writeSheet);
        excelWriter.finish();
    }

    @Override
    public void uploadAliases(String subjectId, String attachmentId) {
        uploadAliases(subjectId, attachmentId, ConversationSubjectUtil.isGlobalSubjectId(subjectId) ? null : this.aiSubjectService.loadPlainSubjectSchemaBean(subjectId, UserAuthorityUtil.constructAdminAuthority()));
    }

    @Override
    public void uploadAliases(String subjectId, String attachmentId, SubjectSchemaBean subjectSchemaBean) {
        if (ConversationSubjectUtil.isDCSubjectId(subjectId)) {
            processDCAliases(subjectSchemaBean, attachmentId);
        } else if (ConversationSubjectUtil.isGlobalSubjectId(subjectId)) {
            processGlobalAliases(attachmentId, subjectId);
        } else {
            processSubjectAliases(subjectSchemaBean, attachmentId);
        }
    }

    /**
     * Reads the uploaded DC workbook and loads the stored aliases. It remaps the synthetic table
     * id to the real table where possible and fills table names, because the reader is queried by
     * table name. It then merges the new aliases against the set of used aliases and saves without
     * touching parameters. Unlike the non-DC path, it does not mark the empty string as used.
     */
    private void processDCAliases(SubjectSchemaBean subjectSchemaBean, String attachmentId) {
        Attachment attachment = AttachmentHelper.getAttachment(attachmentId);
        AliasesExcelReader subjectAliasesExcelReader = new DCAliasesExcelReader(attachment.getInputStream(), subjectSchemaBean);
        subjectAliasesExcelReader.doRead();

        List<TableAliasesDTO> tableAliasesWithoutTableName = getTableAliasesWithoutName(subjectSchemaBean.getSubjectId(), subjectSchemaBean);
        // Changes the table id in the DTOs, so the merged aliases are saved under the real table
        // that holds the first field, not under the synthetic DC table id.
        processTableId(tableAliasesWithoutTableName, subjectSchemaBean);

        List<String> aliasesInTables = tableAliasesWithoutTableName.stream().flatMap(t -> getAllAliasListInTable(t).stream()).collect(Collectors.toList());
        List<CustomWordsAliasesDTO> customerWordsAliases = getCustomerWordsAliases(subjectSchemaBean.getSubjectId());
        List<String> allAliasListInCustomerWords = customerWordsAliases.stream().flatMap(c -> c.getAliases().stream()).collect(Collectors.toList());
        aliasesInTables.addAll(allAliasListInCustomerWords);
        Set<String> allAliasSet = new HashSet<>(aliasesInTables);
        // Tables not found in the schema keep their current name. For the DC table that is the
        // synthetic name set in getDCTableAliases.
        tableAliasesWithoutTableName.forEach(t -> {
            subjectSchemaBean.findTableByTableId(t.getTableId()).ifPresent(tableSchemaBean -> t.setTableName(tableSchemaBean.getTableName()));
        });
        addDCTableAliasesDistinct(tableAliasesWithoutTableName, subjectAliasesExcelReader, allAliasSet);
        addCustomAliasedDistinct(subjectAliasesExcelReader, customerWordsAliases, allAliasSet);
        configAliases(subjectSchemaBean.getSubjectId(), tableAliasesWithoutTableName, customerWordsAliases);
    }

    /**
     * Handles global uploads, which carry custom words only. The used set comes from the existing
     * global custom words alone, and only custom words are written back; no table rows are
     * touched.
     */
    private void processGlobalAliases(String attachmentId, String subjectId) {
        Attachment attachment = AttachmentHelper.getAttachment(attachmentId);
        AliasesExcelReader subjectAliasesExcelReader = new GlobalAliasesExcelReader(attachment.getInputStream(), new SubjectSchemaBean());
        subjectAliasesExcelReader.doRead();

        List<CustomWordsAliasesDTO> customerWordsAliases = getCustomerWordsAliases(subjectId);
        List<String> allAliasListInCustomerWords = customerWordsAliases.stream().flatMap(c -> c.getAliases().stream()).collect(Collectors.toList());
        List<String> aliasesInTables = new ArrayList<>(allAliasListInCustomerWords);
        Set<String> allAliasSet = new HashSet<>(aliasesInTables);
        addCustomAliasedDistinct(subjectAliasesExcelReader, customerWordsAliases, allAliasSet);
        try {
            addOrUpdateCustomWordAliases(subjectId, customerWordsAliases);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("process global aliases failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * DC version of the upload merge, covering fields and dimension enums only. For an existing
     * field, or an existing field plus enum value, only aliases not yet in the set are appended.
     * An entry that does not exist yet is added with all its uploaded aliases, which are then
     * recorded as used. Example: field f1 stored ["a"], set {"a","b"}, upload f1 ["b","c"]: f1
     * becomes ["a","c"].
     */
    private static void addDCTableAliasesDistinct(List<TableAliasesDTO> tableAliasesWithoutTableName, AliasesExcelReader subjectAliasesExcelReader, Set<String> allAliasSet) {
        for (TableAliasesDTO tableAlias : tableAliasesWithoutTableName) {

            List<FieldAliasesDTO> fieldAliases = ListUtils.emptyIfNull(tableAlias.getFieldAliases());
            List<FieldAliasesDTO> newFieldAliases = ListUtils.emptyIfNull(subjectAliasesExcelReader.getFieldAliases(tableAlias.getTableName()));
            for (FieldAliasesDTO newFieldAlias : newFieldAliases) {
                Optional<FieldAliasesDTO> aliasesDTO = fieldAliases.stream()
                        .filter(f -> StringUtils.equals(f.getFieldId(), newFieldAlias.getFieldId()))
                        .findAny();
                if (aliasesDTO.isPresent()) {
                    List<String> newAliases = newFieldAlias.getAliases().stream()
                            .filter(a -> !allAliasSet.contains(a)).collect(Collectors.toList());
                    if (!newAliases.isEmpty()) {
                        aliasesDTO.get().getAliases().addAll(newAliases);
                        allAliasSet.addAll(newAliases);
                    }
                } else {
                    fieldAliases.add(newFieldAlias);
                    allAliasSet.addAll(newFieldAlias.getAliases());
                }
            }
            List<DimensionEnumAliasesDTO> dimensionEnumAliases = ListUtils.emptyIfNull(tableAlias.getDimensionEnumAliases());
            List<DimensionEnumAliasesDTO> newDimensionEnumAliases = ListUtils.emptyIfNull(subjectAliasesExcelReader.getDimensionEnumAliases(tableAlias.getTableName()));
            for (DimensionEnumAliasesDTO newDimensionEnumAlias : newDimensionEnumAliases) {
                Optional<DimensionEnumAliasesDTO> aliasesDTO = dimensionEnumAliases.stream()
                        .filter(d -> StringUtils.equals(d.getFieldId(), newDimensionEnumAlias.getFieldId())
                                && StringUtils.equals(d.getDimensionEnum(), newDimensionEnumAlias.getDimensionEnum()))
                        .findAny();
                if (aliasesDTO.isPresent()) {
                    List<String> newAliases = newDimensionEnumAlias.getEnumAliases().stream()
                            .filter(a -> !allAliasSet.contains(a))
                            .collect(Collectors.toList());
                    if (!newAliases.isEmpty()) {
                        aliasesDTO.get().getEnumAliases().addAll(newAliases);
                        allAliasSet.addAll(newAliases);
                    }
                } else {
                    dimensionEnumAliases.add(newDimensionEnumAlias);
                    allAliasSet.addAll(newDimensionEnumAlias.getEnumAliases());
                }
            }
        }
    }

    /**
     * Non-DC upload merge and save. It builds the used set from the stored table aliases and
     * custom words, fills table names from the schema for the reader lookups, merges table, field,
     * enum and custom-word aliases, and saves without touching parameters.
     */
    private void configAliases(SubjectSchemaBean subjectSchemaBean, AliasesExcelReader subjectAliasesExcelReader, List<TableAliasesDTO> tableAliasesWithoutTableName) {
        List<String> aliasesInTables = tableAliasesWithoutTableName.stream().flatMap(t -> getAllAliasListInTable(t).stream()).collect(Collectors.toList());
        List<CustomWordsAliasesDTO> customerWordsAliases = getCustomerWordsAliases(subjectSchemaBean.getSubjectId());
        List<String> allAliasListInCustomerWords = customerWordsAliases.stream().flatMap(c -> c.getAliases().stream()).collect(Collectors.toList());
        aliasesInTables.addAll(allAliasListInCustomerWords);
        Set<String> allAliasSet = new HashSet<>(aliasesInTables);
        // Treating the empty string as already used means every set-checked append below drops
        // blank aliases, including those of a new custom-word row, where allAliasSet.add("")
        // returns false.
        allAliasSet.add("");
        tableAliasesWithoutTableName.forEach(t -> {
            subjectSchemaBean.findTableByTableId(t.getTableId()).ifPresent(tableSchemaBean -> t.setTableName(tableSchemaBean.getTableName()));
        });
        addTableAliasesDistinct(tableAliasesWithoutTableName, subjectAliasesExcelReader, allAliasSet);
        addCustomAliasedDistinct(subjectAliasesExcelReader, customerWordsAliases, allAliasSet);
        configAliases(subjectSchemaBean.getSubjectId(), tableAliasesWithoutTableName, customerWordsAliases);
    }

    /**
     * Points each alias DTO at the schema table of its first field alias, or of its first enum
     * alias when it has no field aliases. When the field is not in the schema, the id stays
     * unchanged.
     */
    private static void processTableId(List<TableAliasesDTO> tableAliasesWithoutTableName, SubjectSchemaBean subjectSchemaBean) {
        for (TableAliasesDTO tableAliasesDTO : tableAliasesWithoutTableName) {
            if (CollectionUtils.isNotEmpty(tableAliasesDTO.getFieldAliases())) {
                FieldAliasesDTO fieldAliasesDTO = tableAliasesDTO.getFieldAliases().get(0);
                Optional<TableSchemaBean> tableByFieldId = subjectSchemaBean.findTableByFieldId(fieldAliasesDTO.getFieldId());
                tableByFieldId.ifPresent(table -> tableAliasesDTO.setTableId(table.getTableId()));
            } else if (CollectionUtils.isNotEmpty(tableAliasesDTO.getDimensionEnumAliases())) {
                DimensionEnumAliasesDTO dimensionEnumAliasesDTO = tableAliasesDTO .getDimensionEnumAliases().get(0);
                Optional<TableSchemaBean> tableByFieldId = subjectSchemaBean.findTableByFieldId(dimensionEnumAliasesDTO.getFieldId());
                tableByFieldId.ifPresent(table -> tableAliasesDTO.setTableId(table.getTableId()));
            }
        }
    }

    /**
     * Non-DC upload: parses the business-terms sheet against the schema, then merges it with the
     * stored aliases and saves through the private configAliases overload.
     */
    private void processSubjectAliases(SubjectSchemaBean subjectSchemaBean, String attachmentId) {
        Attachment attachment = AttachmentHelper.getAttachment(attachmentId);
        AliasesExcelReader subjectAliasesExcelReader = new BusinessTermsExcelReader(attachment.getInputStream(), subjectSchemaBean);
        subjectAliasesExcelReader.doRead();

        List<TableAliasesDTO> tableAliasesWithoutTableName = getTableAliasesWithoutName(subjectSchemaBean.getSubjectId(), subjectSchemaBean);
        configAliases(subjectSchemaBean, subjectAliasesExcelReader, tableAliasesWithoutTableName);
    }

    @Override
    public void downloadAliasesTemplate(HttpServletResponse response, @Nullable String subjectId) {
        String templatePath;
        if (subjectId != null && ConversationSubjectUtil.isDCSubjectId(subjectId)) {
            templatePath = ALIASES_TEMPLATE_BASE + ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_DC_Aliases_Template_Name");
        } else {
            templatePath = ALIASES_TEMPLATE_BASE + ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Aliases_Template_Name");
        }
        try (InputStream resourceAsStream = PluginContexts.currentContext().getResourceAsStream(templatePath)) {
            response.setContentLength(resourceAsStream.available());
            IOUtils.copy(resourceAsStream, response.getOutputStream());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public void saveDashboardAliases(List<DashboardScenarioDTO> dashboardScenarioDTOS) {
        List<DashboardScenarioBean> dashboardScenarioBeans = dashboardScenarioDTOS.stream()
                .map(DashboardScenarioDTO::toBean)
                .collect(Collectors.toList());
        dashboardScenarioRepo.replaceAll(dashboardScenarioBeans);
    }

    @Override
    public List<DashboardScenarioDTO> getDashboardAliases() {
        List<DashboardScenarioDTO> scenarioConfigList = dashboardScenarioRepo.getAllDashboardScenarios()
                .stream()
                .map(DashboardScenarioDTO::fromBean)
                .collect(Collectors.toList());
        Set<String> preloadNodeIds = dashboardPreloadService.getAllPreloadDashboardNodes()
                .stream()
                .map(PreloadDashboardNodeDTO::getId)
                .collect(Collectors.toSet());
        for (DashboardScenarioDTO dashboardScenarioDTO : scenarioConfigList) {
            List<String> entryIds = dashboardScenarioDTO.getEntryIds();
            // A null entry list is treated as empty, so the DTO ends up with an empty list.
            List<String> preloadedAndExistEntryIds = ListUtils.emptyIfNull(entryIds).stream()
                    .filter(preloadNodeIds::contains)
                    .filter(id -> {
                        // A lookup failure aborts the whole call as a RuntimeException instead of
                        // just dropping that id.
                        try {
                            return PlatformScaffoldConfiguration.getPlatformScaffoldDBProvider()
                                    .getAuthorityContextProvider()
                                    .getAuthorityController()
                                    .getById(id) != null;
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    })
                    .collect(Collectors.toList());
            dashboardScenarioDTO.setEntryIds(preloadedAndExistEntryIds);
        }
        return scenarioConfigList;
    }

    @Override
    public BusinessRulesDTO getBusinessRulesBySubjectIdAndRangeType(String subjectId, RangeType rangeType) {
        List<SubjectBusinessRuleDTO> subjectBusinessRuleDTOList = businessRuleRepo.getBusinessRulesBySubjectId(subjectId)
                .stream()
                .filter(b -> b.getRangeType().equals(rangeType))
                .map(SubjectBusinessRuleDTO::fromBean)
                .collect(Collectors.toList());
        return BusinessRulesDTO.getSimpleBusinessRulesDTO(subjectBusinessRuleDTOList, subjectId);
    }

    @Override
    public List<BusinessRuleBean> getBusinessRulesBySubjectIdAndBusinessTypes(String subjectId, List<BusinessType> businessTypes) {
        return businessRuleRepo.getBusinessRulesBySubjectIdAndBusinessTypes(subjectId, businessTypes);
    }

    @Override
    public List<BusinessRuleBean> getEffectiveBusinessForUser(String subjectId, List<BusinessType> businessTypes, String userId) {
        return Stream.of(
                        businessRuleRepo.getRangeTypeAllBusinessRules(subjectId, businessTypes),
                        businessRuleRepo.getRangeTypeSingleBusinessRules(subjectId, businessTypes, userId)
                )
                .filter(CollectionUtils::isNotEmpty)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    @Override
    public BusinessRuleBean getBusinessRuleById(String ruleId) {
        try {
            BusinessRuleEntity entity = ConversationDBAccessorManager.getDbAccessor().runQueryAction(
                    context -> context.getDAO(BusinessRuleDAO.class).getById(ruleId)
            );
            return entity == null ? null : BusinessRuleBean.fromEntity(entity);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FineBusinessRuleRepo]get business rule by id error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<BusinessRulesDTO> getDisplayedBusinessRulesForUser(UserAuthority userAuthority) {
        List<BusinessRuleBean> businessRuleBeanList = getBusinessRuleBeans(userAuthority);
        List<BusinessRuleBean> authbusinessRuleBenList = getAuthSubjectBusinessRulesBean(userAuthority, businessRuleBeanList);
        Map<String, String> subjectIdNameMap = getSubjectIdNameMap(userAuthority, authbusinessRuleBenList);
        Map<String, List<BusinessRuleBean>> groupBySubject = authbusinessRuleBenList
                .stream()
                .collect(Collectors.groupingBy(BusinessRuleBean::getSubjectId));
        return groupBySubject.entrySet()
                .stream()
                .map(entry -> {
                    String subjectId = entry.getKey();
                    List<BusinessRuleBean> beans = entry.getValue();
                    List<SubjectBusinessRuleDTO> subjectBusinessRuleDTOList = beans.stream().map(SubjectBusinessRuleDTO::fromBean).collect(Collectors.toList());
                    if (("GLOBAL_ALIASE_SUBJECT_ID".equals(subjectId))) {
                        return new BusinessRulesDTO(
                                subjectBusinessRuleDTOList,
                                Collections.emptyList(),
                                subjectId,
                                ProviderFactory.INSTANCE
                                        .getInternationalProvider()
                                        .getLocalText("Fine-Plugin-ChatBI_AliasesData_Slang_Global"));
                    }
                    List<TagNameDTO> tags = tagRepo.getBySubjectId(subjectId)
                            .stream()
                            .map(bean -> new TagNameDTO(bean.getTagName(), bean.getTagId()))
                            .collect(Collectors.toList());
                    return new BusinessRulesDTO(subjectBusinessRuleDTOList, tags, subjectId, subjectIdNameMap.getOrDefault(subjectId, ""));
                })
                .collect(Collectors.toList());
    }

    private static List<BusinessRuleBean> getAuthSubjectBusinessRulesBean(UserAuthority userAuthority, List<BusinessRuleBean> businessRuleBeanList) {
        try {
            List<String> allSubjectIds = businessRuleBeanList.stream().map(BusinessRuleBean::getSubjectId).distinct().collect(Collectors.toList());
            List<String> authSubjectIds = getAuthSubjectIds(userAuthority, allSubjectIds);
            // Rules on the global and DC subject ids are kept whatever the authority result is.
            return businessRuleBeanList.stream()
                    .filter(bean -> authSubjectIds.contains(bean.getSubjectId()) || bean.getSubjectId().equals("GLOBAL_ALIASE_SUBJECT_ID") || bean.getSubjectId().equals("QA_DATA_CENTER_SUBJECT_ID"))
                    .collect(Collectors.toList());
        } catch (FineEngineException e) {
            FineLoggerFactory.getLogger().error("get auth business rules subject ids error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<ConfigSubjectDTO> getBusinessRuleSubjects(UserAuthority userAuthority) {
        // Subjects that have at least one range-ALL rule, filtered and named through
        // getConfigSubjectDTOS.
        List<String> subjectIds = new ArrayList<>(businessRuleRepo.getAllSubjectIdsByRangeType(RangeType.ALL));
        return getConfigSubjectDTOS(userAuthority, subjectIds);
    }

    @Override
    public void addBusinessRuleSubject(String subjectId, String userId) {
        // Registers a subject by adding one range-ALL rule with a random id, empty content, no
        // types, the SMART effect rule and the user as creator.
        businessRuleRepo.addBusinessRules(Collections.singletonList(new BusinessRuleBean(UUID.randomUUID().toString(), subjectId, null, "", RangeType.ALL, Collections.emptyList(), false, userId, EffectRule.SMART)));
    }

    @Override
    public List<ConfigSubjectDTO> getHasAuthorityPreloadSubjects(UserAuthority userAuthority) {
        List<String> preLoadSubjectIds = preloadSubjectRepo.getSubjectIds();
        return getConfigSubjectDTOS(userAuthority, preLoadSubjectIds);
    }

    @Override
    public void deleteBusinessRuleSubject(String subjectId) {
        // Removes only the subject's range-ALL rules; single-range rules stay.
        businessRuleRepo.deleteBusinessRulesBySubjectIdAndRangeType(subjectId, RangeType.ALL);
    }

    private List<BusinessRuleBean> getBusinessRuleBeans(UserAuthority userAuthority) {
        // Merges the range-ALL rules with the rules created by the user, keyed by rule id. On a
        // collision the first rule wins, which is the one from the range-ALL list. Example: ALL
        // [r1, r2] and the user's [r2, r3] give r1, r2 and r3, in the map's iteration order.
        List<BusinessRuleBean> businessRulesDTOListByRangeType = businessRuleRepo.getBusinessRulesByRangeType(RangeType.ALL);
        List<BusinessRuleBean> businessRuleBeanListByCreatorId = businessRuleRepo.getBusinessRulesByUserId(userAuthority.getUserId());
        return Stream.concat(businessRulesDTOListByRangeType.stream(), businessRuleBeanListByCreatorId.stream())
                .collect(Collectors.collectingAndThen(Collectors.toMap(
                        BusinessRuleBean::getRuleId,
                        r -> r,
                        (r1, r2) -> r1
                ), m -> new ArrayList<>(m.values())));
    }

    private Map<String, String> getSubjectIdNameMap(UserAuthority userAuthority, List<BusinessRuleBean> businessRuleBeanList) {
        // The global id is excluded because it has no subject to look up. The service must return
        // each id at most once, since toMap rejects duplicate keys.
        List<String> subjectIds = businessRuleBeanList
                .stream()
                .map(BusinessRuleBean::getSubjectId)
                .filter(id -> !"GLOBAL_ALIASE_SUBJECT_ID".equals(id))
                .distinct()
                .collect(Collectors.toList());
        return this.conversationSubjectService.getSubjectInfoByIds(subjectIds, userAuthority)
                .stream()
                .collect(Collectors.toMap(SimpleSubjectBean::getId, SimpleSubjectBean::getName));
    }

    @Override
    public void configBusinessRules(BusinessRulesDTO businessRulesDTO) {
        String subjectId = businessRulesDTO.getSubjectId();
        List<BusinessRuleBean> beanList = getBusinessRuleBeans(businessRulesDTO, subjectId);
        checkForceBusinessRuleNumber(beanList, businessRuleConfig.getForceRuleLimit());
        businessRuleRepo.configBusinessRule(subjectId, beanList);
    }

    private void checkForceBusinessRuleNumber(List<BusinessRuleBean> beanList, long forceRuleLimit) {
        long forceCount = beanList.stream()
                .filter(bean -> EffectRule.FORCE.equals(bean.getEffectRule()))
                .count();
        // The comparison is strict, so a count equal to the limit passes.
        if (forceCount > forceRuleLimit) {
            throw new ForceBusinessRuleLimitException(String.format("FORCE business rule count exceeds limit: %d > %d", forceCount, forceRuleLimit));
        }
    }

    @Override
    public void updateBusinessRules(BusinessRulesDTO businessRulesDTO) {
        String subjectId = businessRulesDTO.getSubjectId();
        List<BusinessRuleBean> beanList = getBusinessRuleBeans(businessRulesDTO, subjectId);
        businessRuleRepo.updateBusinessRuleAccordingRuleIdAndUserId(beanList);
    }

    @NotNull
    private static List<BusinessRuleBean> getBusinessRuleBeans(BusinessRulesDTO businessRulesDTO, String subjectId) {
        return businessRulesDTO.getBusinessRules()
                .stream()
                .map(dto -> dto.toBean(subjectId))
                .collect(Collectors.toList());
    }

    @Override
    public void addBusinessRules(List<BusinessRulesDTO> businessRulesDTOList) {
        businessRulesDTOList.forEach(businessRulesDTO -> {
            String subjectId = businessRulesDTO.getSubjectId();
            List<BusinessRuleBean> beanList = getBusinessRuleBeans(businessRulesDTO, subjectId);
            checkForceBusinessRuleNumber(beanList, 0);
            businessRuleRepo.addBusinessRules(beanList);
        });
    }

    @Override
    public void deleteBusinessRules(List<String> businessRulesIdList) {
        businessRuleRepo.deleteSingleRangeTypeBusinessRules(businessRulesIdList);
    }

    /**
     * Custom words match on query text. For a known query only unused aliases are appended. An
     * unknown query is appended with its unused aliases.
     */
    private static void addCustomAliasedDistinct(AliasesExcelReader subjectAliasesExcelReader, List<CustomWordsAliasesDTO> customerWordsAliases, Set<String> allAliasSet) {
        // The reader's rows are matched to the stored rows by query text.
        List<CustomWordsAliasesDTO> newCustomWordsAliasesDTOs = subjectAliasesExcelReader.getCustomerWordsAliases();
        for (CustomWordsAliasesDTO newCustomWordsAliasesDTO : newCustomWordsAliasesDTOs) {
            Optional<CustomWordsAliasesDTO> aliasesDTO = customerWordsAliases.stream()
                    .filter(c -> c.getSentence().getQuery().equals(newCustomWordsAliasesDTO.getSentence().getQuery()))
                    .findAny();
            if (aliasesDTO.isPresent()) {
                List<String> newAliases = newCustomWordsAliasesDTO.getAliases().stream()
                        .filter(a -> !allAliasSet.contains(a))
                        .collect(Collectors.toList());
                if (!newAliases.isEmpty()) {
                    // Appends to the stored row's list in place, so that list must be mutable.
                    aliasesDTO.get().getAliases().addAll(newAliases);
                    allAliasSet.addAll(newAliases);
                }
            } else {
                List<String> newAliases = new ArrayList<>();
                for (String alias : newCustomWordsAliasesDTO.getAliases()) {
                    // add() returns false for an alias already used, including one repeated within
                    // the same uploaded row. Example: the set holds {"x"} and the row gives
                    // ["x","y","y"]; the row keeps ["y"].
                    if (allAliasSet.add(alias)) {
                        newAliases.add(alias);
                    }
                }
                newCustomWordsAliasesDTO.setAliases(newAliases);
                // The uploaded row is appended to the caller's list, so that list must be mutable.
                customerWordsAliases.add(newCustomWordsAliasesDTO);
            }
        }
    }

    /**
     * Applies the same first-use-wins filtering as the DC variant, and also covers table-level
     * aliases. Uploaded field and enum rows without an entry are added whole.
     */
    private static void addTableAliasesDistinct(List<TableAliasesDTO> tableAliases, AliasesExcelReader subjectAliasesExcelReader, Set<String> allAliasSet) {
        for (TableAliasesDTO tableAlias : tableAliases) {
            // Table aliases are appended to the DTO's own list in place, when it is not null.
            List<String> aliases = ListUtils.emptyIfNull(tableAlias.getAliases());
            List<String> newTableAliases = ListUtils.emptyIfNull(subjectAliasesExcelReader.getTableAliases(tableAlias.getTableName()));
            if (!newTableAliases.isEmpty()) {
                List<String> newAliases = newTableAliases.stream()
                        .filter(a -> !allAliasSet.contains(a))
                        .collect(Collectors.toList());
                if (!newAliases.isEmpty()) {
                    aliases.addAll(newAliases);
                    allAliasSet.addAll(newAliases);
                }
            }

            List<FieldAliasesDTO> fieldAliases = ListUtils.emptyIfNull(tableAlias.getFieldAliases());
            List<FieldAliasesDTO> newFieldAliases = ListUtils.emptyIfNull(subjectAliasesExcelReader.getFieldAliases(tableAlias.getTableName()));
            for (FieldAliasesDTO newFieldAlias : newFieldAliases) {
                Optional<FieldAliasesDTO> aliasesDTO = fieldAliases.stream()
                        .filter(f -> StringUtils.equals(f.getFieldId(), newFieldAlias.getFieldId()))
                        .findAny();
                if (aliasesDTO.isPresent()) {
                    List<String> newAliases = newFieldAlias.getAliases().stream()
                            .filter(a -> !allAliasSet.contains(a))
                            .collect(Collectors.toList());
                    if (!newAliases.isEmpty()) {
                        aliasesDTO.get().getAliases().addAll(newAliases);
                        allAliasSet.addAll(newAliases);
                    }
                } else {
                    fieldAliases.add(newFieldAlias);
                    allAliasSet.addAll(newFieldAlias.getAliases());
                }
            }
            List<DimensionEnumAliasesDTO> dimensionEnumAliases = ListUtils.emptyIfNull(tableAlias.getDimensionEnumAliases());
            List<DimensionEnumAliasesDTO> newDimensionEnumAliases = ListUtils.emptyIfNull(subjectAliasesExcelReader.getDimensionEnumAliases(tableAlias.getTableName()));
            for (DimensionEnumAliasesDTO newDimensionEnumAlias : newDimensionEnumAliases) {
                Optional<DimensionEnumAliasesDTO> aliasesDTO = dimensionEnumAliases.stream()
                        .filter(d -> StringUtils.equals(d.getFieldId(), newDimensionEnumAlias.getFieldId())
                                && StringUtils.equals(d.getDimensionEnum(), newDimensionEnumAlias.getDimensionEnum()))
                        .findAny();
                if (aliasesDTO.isPresent()) {
                    List<String> newAliases = newDimensionEnumAlias.getEnumAliases().stream()
                            .filter(a -> !allAliasSet.contains(a))
                            .collect(Collectors.toList());
                    if (!newAliases.isEmpty()) {
                        aliasesDTO.get().getEnumAliases().addAll(newAliases);
                        allAliasSet.addAll(newAliases);
                    }
                } else {
                    dimensionEnumAliases.add(newDimensionEnumAlias);
                    allAliasSet.addAll(newDimensionEnumAlias.getEnumAliases());
                }
            }
        }
    }

    @NotNull
    private static List<String> getAllAliasListInTable(TableAliasesDTO tableAliasesDTO) {
        List<String> tableAliasesList = tableAliasesDTO.getAliases();
        List<String> fieldAliasList = tableAliasesDTO.getFieldAliases().stream()
                .flatMap(f -> f.getAliases().stream())
                .collect(Collectors.toList());
        List<String> dimensionEnumAliasList = tableAliasesDTO.getDimensionEnumAliases().stream()
                .flatMap(d -> d.getEnumAliases().stream())
                .collect(Collectors.toList());
        List<String> allAliasListInTable = new ArrayList<>();
        allAliasListInTable.addAll(tableAliasesList);
        allAliasListInTable.addAll(fieldAliasList);
        allAliasListInTable.addAll(dimensionEnumAliasList);
        return allAliasListInTable;
    }

    @NotNull
    private static String getAliasesStringToExport(List<String> aliases) {
        return String.join(",", aliases);
    }

    @NotNull
    private static String getAliasesStringToSave(List<String> aliases) {
        if (CollectionUtils.isEmpty(aliases)) {
            return "";
        }
        return ConversationMapper.write(aliases);
    }

    @Override
    public void configTrending(String subjectId, List<String> wordsList) {
        deleteTrendingConfig(subjectId);
        try {
            if (!wordsList.isEmpty()) {
                for (int i = 0; i < wordsList.size(); i++) {
                    TrendingEntity trendingEntity = new TrendingEntity(subjectId, wordsList.get(i), i);
                    try {
                        ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                            context.getDAO(TrendingDAO.class).addOrUpdate(trendingEntity);
                            return null;
                        });
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            } else {
                try {
                    ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                        TrendingEntity trendingEntity = new TrendingEntity(subjectId, "", 0);
                        context.getDAO(TrendingDAO.class).addOrUpdate(trendingEntity);
                        return null;
                    });
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void autoConfigTrending(String subjectId, UserAuthority userAuthority) {
        List<TableAliasesDTO> tableAliasesDTOS = getTableAliasesWithoutName(subjectId);
        SubjectItemResponseBean subjectItems = this.aiSubjectService.getSubjectItem(subjectId, userAuthority);
        List<TableFieldAliasesBean> tableFieldAliasesBeans = new ArrayList<>();
        List<SimplifiedBusinessTableBean> availableTables = subjectItems.getTables().getAvailableTables();
        for (SimplifiedBusinessTableBean availableTable : availableTables) {
            TableFieldAliasesBean tableFieldAliasesBean = new TableFieldAliasesBean();
            tableFieldAliasesBean.setName(availableTable.getTransferName());
            // The bean's name is used as the table id, both to match stored alias DTOs and to
            // fetch the table's AI fields.
            String tableId = availableTable.getName();
            List<BusinessFieldBean> aiTableFields = this.aiSubjectService.getAITableFields(tableId, subjectId, userAuthority);
            Optional<TableAliasesDTO> aliasesDTO = tableAliasesDTOS.stream().filter(tableAliasesDTO1 -> tableAliasesDTO1.getTableId().equals(tableId)).findFirst();
            if (aliasesDTO.isPresent()) {
                TableAliasesDTO tableAliasesDTO = aliasesDTO.get();
                tableFieldAliasesBean.setTableAliases(tableAliasesDTO.getAliases());
                List<FieldAliasesDTO> fieldAliases = tableAliasesDTO.getFieldAliases();
                List<FieldAliasesBean> fieldAliasesBeans = fieldAliases.stream()
                        .map(fieldAliasesDTO -> {
                            FieldAliasesBean fieldAliasesBean = new FieldAliasesBean();
                            Optional<BusinessFieldBean> businessFieldBean = aiTableFields
                                    .stream()
                                    .filter(af -> af.getId().equals(fieldAliasesDTO.getFieldId()))
                                    .findFirst();
                            // Throws when a stored alias refers to a field the AI field list no
                            // longer contains.
                            fieldAliasesBean.setFieldName(businessFieldBean
                                    .orElseThrow(() -> new RuntimeException("field not found"))
                                    .getTransferName());
                            fieldAliasesBean.setFieldAliases(fieldAliasesDTO.getAliases());
                            return fieldAliasesBean;
                        })
                        .collect(Collectors.toList());
                tableFieldAliasesBean.setTableFields(fieldAliasesBeans);
            } else {
                // A table without stored aliases is described with all its AI fields and empty
                // alias lists.
                List<FieldAliasesBean> fieldAliasesBeans = aiTableFields
                        .stream()
                        .map(af -> {
                            FieldAliasesBean fieldAliasesBean = new FieldAliasesBean();
                            fieldAliasesBean.setFieldName(af.getTransferName());
                            fieldAliasesBean.setFieldAliases(Collections.emptyList());
                            return fieldAliasesBean;
                        })
                        .collect(Collectors.toList());
                tableFieldAliasesBean.setTableFields(fieldAliasesBeans);
                tableFieldAliasesBean.setTableAliases(Collections.emptyList());
            }
            tableFieldAliasesBeans.add(tableFieldAliasesBean);
        }
        CopilotLLMConfigBean copilotLLMConfigBean = getCopilotLLMConfigBean();
        List<String> recommendList = this.copilotConnector.getRecommendList(tableFieldAliasesBeans, userAuthority, copilotLLMConfigBean);
        List<String> trending = getTrending(subjectId);
        Set<String> trendingList = new HashSet<>(trending);
        trendingList.addAll(recommendList);
        configTrending(subjectId, new ArrayList<>(trendingList));
    }

    @Override
    public List<String> getTrending(String subjectId) {
        try {
            List<TrendingEntity> trendingEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", ConversationSubjectUtil.getStandardSubjectId(subjectId)))
                        .addSort("queryOrder", false);
                return context.getDAO(TrendingDAO.class)
                        .find(queryCondition);
            });
            return trendingEntities.stream()
                    .map(TrendingEntity::getQuery)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<ConfigSubjectDTO> getTrendingSubjects(UserAuthority authorityUser) {
        try {
            List<TrendingEntity> trendingEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                return context.getDAO(TrendingDAO.class)
                        .find(queryCondition);
            });
            List<String> subjectIds = trendingEntities.stream()
                    .map(TrendingEntity::getSubjectId)
                    .distinct()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            return getConfigSubjectDTOS(authorityUser, subjectIds);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setHost(String host) {
        if (validHost(host)) {
            connectorConfig.setHost(host);
        } else {
            throw new IllegalHostException("Invalid host: " + host);
        }
    }

    private boolean validHost(String url) {
        if (url == null || !url.trim().startsWith("http://")) {
            return false;
        }

        String host = url.trim().substring("http://".length()).trim();
        return host.matches("^(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)){3}$") ||
                host.matches("^([a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,}$") ||
                "localhost".equalsIgnoreCase(host) ||
                validIPv6(host);
    }

    private static boolean validIPv6(String ip) {
        // InetAddress.getByName parses IP literals directly but resolves other names through DNS,
        // so this check can wait on the network. Only an Inet6Address result passes.
        try {
            InetAddress address = InetAddress.getByName(ip);
            return address instanceof Inet6Address;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    @Override
    public void setPort(String port) {
        if (validPort(port)) {
            connectorConfig.setPort(port);
        } else {
            throw new IllegalPortException("Invalid port: " + port);
        }
    }

    private boolean validPort(String portStr) {
        // Accepts integers from 1 to 65535. Example: "8080" passes; "0", "65536", "abc" and null
        // fail, the last two through NumberFormatException.
        try {
            int port = Integer.parseInt(portStr);
            return port >= 1 && port <= 65535;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public String getHost() {
        return connectorConfig.getHost();
    }

    @Override
    public String getPort() {
        return connectorConfig.getPort();
    }

    @Override
    public boolean isServiceAvailable(String host, String port) {
        try {
            return this.aiConnector.alive(host, port);
        } catch (AIServerError exception){
            FineLoggerFactory.getLogger().error("ai service not available", exception);
            return false;
        }
    }

    @Override
    public boolean isEnServiceAvailable(String host, String port, CopilotLLMConfigBean configBean) {
        boolean serviceAvailable = isServiceAvailable(host, port);
        if (serviceAvailable) {
            String llmTestUrl = String.format("%s:%s/api/v1/check/model", host, port);
            LLMAliveRequestBean requestBean = new LLMAliveRequestBean();
            requestBean.setApi_key(configBean.getApiKey());
            // endPoint and deploymentName are read from the params map.
            requestBean.setBase_url(configBean.getParams().get("endPoint"));
            requestBean.setService_name(configBean.getModelName());
            requestBean.setModel_name(configBean.getParams().get("deploymentName"));
            String post = HttpRequestUtil.post(llmTestUrl, ConversationMapper.write(requestBean));
            LLMAliveResponseBean response = ConversationMapper.read(post, LLMAliveResponseBean.class);
            // The reply is parsed into LLMAliveResponseBean, and only its successful flag is read.
            if (response.isSuccessful()) {
                return true;
            } else {
                throw new CopilotPrivateLLMUnableToConnectException();
            }
        } else {
            throw new SLMServiceConnectException();
        }
    }

    @Override
    public CopilotLLMConfigBean getCopilotLLMConfigBean() {
        return copilotConfig.getCopilotLLMConfigBean();
    }

    @Override
    public CopilotLLMConfigBean getAlternativeCopilotLLMConfigBean() {
        return copilotConfig.getAlternativeCopilotLLMConfigBean();
    }

    @Override
    public String getCopilotLLMModelName() {
        return copilotConfig.getLLMModelName();
    }

    @Override
    public String getAlternativeCopilotLLMModelName() {
        return copilotConfig.getAlternativeLLMModelName();
    }


    @Override
    public void setCopilotLLMConfigBean(CopilotLLMConfigBean copilotLLMConfigBean) {
        if ("\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7".equals(copilotLLMConfigBean.getApiKey())) {
            copilotLLMConfigBean.setApiKey(copilotConfig.getLLMApiKey());
        }
        copilotConfig.setCopilotLLMConfigBean(copilotLLMConfigBean);
    }

    @Override
    public void setAlternativeCopilotLLMConfigBean(CopilotLLMConfigBean copilotLLMConfigBean) {
        if ("\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7".equals(copilotLLMConfigBean.getApiKey())) {
            copilotLLMConfigBean.setApiKey(copilotConfig.getAlternativeLLMApiKey());
        }
        copilotConfig.setAlternativeCopilotLLMConfigBean(copilotLLMConfigBean);
    }

    @Override
    public ConversationLLMEnableBean getCopilotLLMEnableBean() {
        return copilotConfig.getLlmEnableBean();
    }

    @Override
    public void setCopilotLLMEnableBean(ConversationLLMEnableBean conversationLLMEnableBean) {
        copilotConfig.setLlmEnableBean(conversationLLMEnableBean);
    }

    @Override
    public void setAICloud(AICloudUrlBean aiCloud) {
        if (aiCloud != null) {
            copilotConfig.setAICloudHost(aiCloud.getHost());
            copilotConfig.setAICloudPort(aiCloud.getPort());
        }
    }

    @Override
    public AICloudUrlBean getAICloud() {
        return copilotConfig.getAICloudUrlBean();
    }

    @Override
    public void setMaxTurnRounds(int maxTurnRounds) {
        copilotConfig.setMaxTurnRounds(maxTurnRounds);
    }

    @Override
    public int getMaxTurnRounds() {
        return copilotConfig.getMaxTurnRounds();
    }

    @Override
    public boolean isLLMAlive(CopilotLLMConfigBean llmConfig, AICloudUrlBean aiCloud, UserAuthority userAuthority) {
        if ("\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7".equals(llmConfig.getApiKey())) {
            llmConfig.setApiKey(copilotConfig.getCopilotLLMConfigBean().getApiKey());
        }
        return this.copilotConnector.testAlive(userAuthority, llmConfig, aiCloud);
    }

    @Override
    public boolean isAlternativeLLMAlive(CopilotLLMConfigBean alternativeLLMConfig, AICloudUrlBean aiCloud, UserAuthority userAuthority) {
        if ("\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7".equals(alternativeLLMConfig.getApiKey())) {
            alternativeLLMConfig.setApiKey(copilotConfig.getAlternativeLLMApiKey());
        }
        return this.copilotConnector.testReasoningLLMAlive(userAuthority, alternativeLLMConfig, aiCloud);
    }

    @Override
    public void setKnowledgeConfig(KnowledgeConfigBean configBean) {
        knowledgeConfig.setEnable(configBean.isEnable());
        knowledgeConfig.setName(configBean.getName());
        knowledgeConfig.setDescription(configBean.getDescription());
        knowledgeConfig.setUrl(configBean.getUrl());
        knowledgeConfig.setStream(configBean.isStreamAPI());
    }

    @Override
    public SystemLanguageConfigBean getSystemLanguageConfig() {
        return new SystemLanguageConfigBean(
                conversationLanguageConfig.getDefaultLanguage(),
                conversationLanguageConfig.getEnableUserCustom()
        );
    }

    @Override
    public void setSystemLanguageConfig(SystemLanguageConfigBean systemLanguageConfigBean) {
        conversationLanguageConfig.setDefaultLanguage(systemLanguageConfigBean.getDefaultLanguage());
        conversationLanguageConfig.setEnableUserCustom(systemLanguageConfigBean.isEnableUserCustom());
    }

    @Override
    public UserLanguageConfigBean getUserLanguage(String userId) {
        boolean enableUserCustom = conversationLanguageConfig.getEnableUserCustom();
        String userLanguage;
        if (enableUserCustom) {
            UserLanguage language = conversationLanguageConfig.getUserLanguage(userId);
            if (language == null) {
                userLanguage = conversationLanguageConfig.getDefaultLanguage();
            } else {
                userLanguage = language.getLanguage();
            }
        } else {
            userLanguage = conversationLanguageConfig.getDefaultLanguage();
        }
        return new UserLanguageConfigBean(
                userLanguage,
                enableUserCustom
        );
    }

    @Override
    public void setUserLanguage(String userId, String language) {
        if (!conversationLanguageConfig.getEnableUserCustom()) {
            throw new UnsupportedOperationException("not support custom language, please contact administrator.");
        }
        UserLanguage userLanguage = new UserLanguage();
        userLanguage.setLanguage(language);
        conversationLanguageConfig.setUserLanguage(userId, userLanguage);
    }

    @Override
    public KnowledgeConfigBean getKnowledgeConfig() {
        KnowledgeConfigBean knowledgeConfigBean = new KnowledgeConfigBean();
        knowledgeConfigBean.setEnable(knowledgeConfig.getEnable());
        knowledgeConfigBean.setName(knowledgeConfig.getName());
        knowledgeConfigBean.setDescription(knowledgeConfig.getDescription());
        knowledgeConfigBean.setUrl(knowledgeConfig.getUrl());
        knowledgeConfigBean.setStreamAPI(knowledgeConfig.getStream());
        return knowledgeConfigBean;
    }

    @Override
    public void setPreChatConfig(PreChatConfigBean preChatConfigBean) {
        preChatConfig.setEnable(preChatConfigBean.isEnable());
        preChatConfig.setUrl(preChatConfigBean.getUrl());
    }

    @Override
    public PreChatConfigBean getPreChatConfig() {
        return new PreChatConfigBean(
                preChatConfig.isEnable(),
                preChatConfig.getUrl()
        );
    }

    @Override
    public void setVoiceConfig(VoiceConfigBean voiceConfigBean) {
        voiceConfig.setEnable(voiceConfigBean.isEnable());
        voiceConfig.setUrl(voiceConfigBean.getUrl());
    }

    @Override
    public VoiceConfigBean getVoiceConfig() {
        VoiceConfigBean voiceConfigBean = new VoiceConfigBean();
        voiceConfigBean.setEnable(voiceConfig.getEnable());
        voiceConfigBean.setUrl(voiceConfig.getUrl());
        return voiceConfigBean;
    }

    @Override
    public AgentConfigData getAgentConfig() {
        boolean enabled = agentConfig.getEnable();
        String agentsJson = agentConfig.getAgents();
        List<AgentConfigItem> agents = new ArrayList<>();

        if (!StringUtils.isEmpty(agentsJson) && !"[]".equals(agentsJson.trim())) {
            agents = ConversationMapper.readList(agentsJson,
                    new com.fasterxml.jackson.core.type.TypeReference<List<AgentConfigItem>>() {
                    });
            if (agents == null) {
                agents = new ArrayList<>();
            }

            // Resolve "file:" avatar references to the stored avatars
            for (AgentConfigItem item : agents) {
                if (StringUtils.isNotEmpty(item.getAvatar()) && item.getAvatar().startsWith("file:")) {
                    String fileId = item.getAvatar().substring("file:".length());
                    agentAvatarPersistence.get(fileId).ifPresent(item::setAvatar);
                }
            }
        }

        return new AgentConfigData(enabled, agents);
    }

    @Override
    public void setAgentConfig(AgentConfigData agentConfigData) {
        if (agentConfigData.getAgents() != null) {
            for (AgentConfigItem item : agentConfigData.getAgents()) {
                // Ensure provider is set
                if (StringUtils.isEmpty(item.getProvider())) {
                    item.setProvider("coze");
                }
                // Ensure ID is set
                if (StringUtils.isEmpty(item.getId())) {
                    // The id has to exist before the avatar step, because the avatar is stored
                    // under it.
                    item.setId(UUID.randomUUID().toString());
                }

                // Ensure name is set (default to provider-based name if empty)
                if (StringUtils.isEmpty(item.getName())) {
                    // Capitalizes the first letter of the provider and appends " Agent".
                    String defaultName = StringUtils.isEmpty(item.getProvider()) ? "Agent"
                            : item.getProvider().substring(0, 1).toUpperCase() + item.getProvider().substring(1)
                            + " Agent";
                    item.setName(defaultName);
                }

                // Persist avatar and keep only a "file:" reference in the config
                if (StringUtils.isNotEmpty(item.getAvatar())) {
                    agentAvatarPersistence.persist(item.getAvatar(), item.getId());
                    item.setAvatar("file:" + item.getId());
                }
            }
        }

        agentConfig.setEnable(agentConfigData.isEnabled());

        // A null agent list is stored as "[]", which getAgentConfig reads as empty without
        // parsing.
        String agentsJson = agentConfigData.getAgents() != null
                ? ConversationMapper.write(agentConfigData.getAgents())
                : "[]";
        agentConfig.setAgents(agentsJson);
    }

    @Override
    public String getSolbeRixAddress() {
        return solbeRixAddressConfig.getSolbeRixAddress();
    }

    @Override
    public void setSolbeRixAddress(String address) {
        solbeRixAddressConfig.setSolbeRixAddress(address);
    }

    @NotNull
    private List<String> getSubjectNames(List<String> subjectIds, UserAuthority authorityUser) {
        return subjectIds.stream()
                .map(id -> {
                    try {
                        if (ConversationSubjectUtil.isDCSubjectId(id)) {
                            return null;
                        }
                        return this.aiSubjectService.getSubjectItem(id, authorityUser).getName();
                    } catch (Exception e) {
                        return null;
                    }
                }).collect(Collectors.toList());
    }

    @Override
    public void deleteTrendingConfig(String subjectId) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                context.getDAO(TrendingDAO.class).remove(queryCondition);
                return null;
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void configDomainQuestion(Map<String, Map<String, List<String>>> domainQuestions, String subjectId) {
        // A single subject with no domains is stored as one placeholder row, so that
        // getDomainQuestionSubjects still lists it; getDomainQuestions skips that row.
        Map<String, List<String>> domainQuestionMap = domainQuestions.size() == 1 ? domainQuestions.values().iterator().next() : null;
        List<DomainQuestionEntity> domainQuestionEntities = domainQuestionMap != null && domainQuestionMap.isEmpty()
                ? Collections.singletonList(new DomainQuestionEntity(domainQuestions.keySet().iterator().next(), null, null))
                : domainQuestions.entrySet().stream().flatMap(subjectEntry -> subjectEntry.getValue().entrySet().stream()
                        .flatMap(domainEntry -> domainEntry.getValue().stream().map(childQuery -> new DomainQuestionEntity(subjectEntry.getKey(), domainEntry.getKey(), childQuery))))
                .collect(Collectors.toList());
        // The rows are built before anything is deleted, so a failure while building them leaves
        // the stored rows untouched. The delete uses the subjectId parameter, while the new rows
        // take the subject from the map keys.
        try {
            deleteDomainQuestions(subjectId);
            // All inserts run inside one DML action.
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                for (DomainQuestionEntity domainQuestionEntity : domainQuestionEntities) {
                    context.getDAO(DomainQuestionDAO.class).addOrUpdate(domainQuestionEntity);
                }
                return null;
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Map<String, List<String>> getDomainQuestions(String subjectId) {
        try {
            List<DomainQuestionEntity> domainQuestionEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                return context.getDAO(DomainQuestionDAO.class).find(queryCondition);
            });
            Map<String, List<String>> domainQuestionsMap = new LinkedHashMap<>();
            for (DomainQuestionEntity domainQuestionEntity : domainQuestionEntities) {
                if (!StringUtils.isEmpty(domainQuestionEntity.getDomainQuestion())) {
                    domainQuestionsMap.computeIfAbsent(domainQuestionEntity.getDomainQuestion(), v -> new ArrayList<>()).add(domainQuestionEntity.getChildQuestion());
                }
            }
            return domainQuestionsMap;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deleteDomainQuestions(String subjectId) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                context.getDAO(DomainQuestionDAO.class).remove(queryCondition);
                return null;
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<ConfigSubjectDTO> getDomainQuestionSubjects(UserAuthority authorityUser) {
        try {
            List<DomainQuestionEntity> domainQuestionEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context ->
                    context.getDAO(DomainQuestionDAO.class).find(new QueryConditionImpl()));
            return getConfigSubjectDTOS(authorityUser, domainQuestionEntities.stream().map(DomainQuestionEntity::getSubjectId).collect(Collectors.toList()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void addOrUpdateSystemReportTemplate(ReportTemplateDTO reportTemplateDTO) {
        SystemReportTemplate reportTemplate = new SystemReportTemplate();
        reportTemplate.setTemplateName(reportTemplateDTO.getTemplateName());
        reportTemplate.setInsightIdeas(reportTemplateDTO.getInsightIdeas());
        reportTemplate.setBusinessKnowledge(reportTemplateDTO.getBusinessKnowledge());
        String outputRequirements = reportTemplateDTO.getOutputRequirements();
        reportTemplate.setOutputRequirements(outputRequirements);
        reportTemplateConfig.addOrUpdateTemplate(reportTemplateDTO.getTemplateId(), reportTemplate);
    }

    @Override
    public String parseFileToOutline(InputStream inputStream) throws Exception {
        String wordContent = wordToMarkdownConvertor.convertToString(inputStream);
        // Extract markdown titles, returns a list of MarkdownTitleExtractor.Title objects
        List<String> titles = MarkdownTitleExtractor
                .extractTitles(wordContent)
                .stream()
                .map(MarkdownTitleExtractor.Title::getText)
                .collect(Collectors.toList());
        return String.join("\n", titles);
    }

    @Override
    public void deleteSystemReportTemplate(String templateId) {
        reportTemplateConfig.deleteTemplate(templateId);
    }

    @Override
    public ReportTemplateInfoDTO getSystemReportTemplateConfigs() {
        Map<String, SystemReportTemplate> allTemplates = reportTemplateConfig.getGlobalTemplates();
        List<ReportTemplateDTO> reportTemplates = new ArrayList<>();
        if (allTemplates != null) {
            allTemplates.forEach((id, reportTemplate) -> {
                ReportTemplateDTO reportTemplateDTO = convert(id, reportTemplate);
                reportTemplates.add(reportTemplateDTO);
            });
        }
        return new ReportTemplateInfoDTO(
                reportTemplateConfig.getMaxTemplateCount(),
                null,
                reportTemplates,
                null);
    }

    @Nullable
    private ReportTemplateDTO convert(String id, SystemReportTemplate reportTemplate) {
        if (reportTemplate == null) {
            return null;
        }
        ReportTemplateDTO reportTemplateDTO = new ReportTemplateDTO();
        reportTemplateDTO.setTemplateId(id);
        reportTemplateDTO.setTemplateName(reportTemplate.getTemplateName());
        reportTemplateDTO.setInsightIdeas(reportTemplate.getInsightIdeas());
        reportTemplateDTO.setBusinessKnowledge(reportTemplate.getBusinessKnowledge());
        reportTemplateDTO.setOutputRequirements(reportTemplate.getOutputRequirements());
        return reportTemplateDTO;
    }

    @Override
    public ReportTemplateInfoDTO getAllReportTemplateConfigsByUserId(String userId) {
        ReportTemplateInfoDTO systemReportTemplateConfigs = getSystemReportTemplateConfigs();
        Map<String, UserReportTemplate> userTemplates = reportTemplateConfig.getUserTemplates(userId);
        List<ReportTemplateDTO> userTemplateDTOs = new ArrayList<>();
        userTemplates.forEach((id, userReportTemplate) -> {
            ReportTemplateDTO userTemplateDTO = convert(id, userReportTemplate);
            userTemplateDTOs.add(userTemplateDTO);
        });
        systemReportTemplateConfigs.setDefaultReportTemplates(
                DefaultReportTemplate.getAllDefaultTemplates(ConversationLanguageConfig.getInstance().getDefaultLanguageLocale())
        );
        systemReportTemplateConfigs.setUserReportTemplates(userTemplateDTOs);
        systemReportTemplateConfigs.setMaxTemplateCount(reportTemplateConfig.getMaxTemplateCount());
        return systemReportTemplateConfigs;
    }

    /**
     * The user template's content is exposed as insightIdeas, which mirrors
     * addOrUpdateUserReportTemplate. No other DTO fields are set.
     */
    private ReportTemplateDTO convert(String id, UserReportTemplate userReportTemplate) {
        if (userReportTemplate == null) {
            return null;
        }
        ReportTemplateDTO userTemplateDTO = new ReportTemplateDTO();
        userTemplateDTO.setTemplateId(id);
        userTemplateDTO.setTemplateName(userReportTemplate.getTemplateName());
        userTemplateDTO.setInsightIdeas(userReportTemplate.getContent());
        return userTemplateDTO;
    }

    @Override
    public void addOrUpdateUserReportTemplate(String userId, ReportTemplateDTO userReportTemplateDTO) {
        UserReportTemplate userReportTemplate = new UserReportTemplate();
        userReportTemplate.setTemplateName(userReportTemplateDTO.getTemplateName());
        userReportTemplate.setContent(userReportTemplateDTO.getInsightIdeas());
        reportTemplateConfig.addOrUpdateUserTemplate(userId, userReportTemplateDTO.getTemplateId(), userReportTemplate);
    }

    @Override
    public void deleteUserReportTemplate(String userId, String templateId) {
        reportTemplateConfig.deleteUserTemplate(userId, templateId);
    }

    @Override
    public ReportTemplateDTO getTemplateConfig(String userId, String templateId, TemplateType type) {
        switch (type) {
            case SYSTEM:
                return convert(templateId, reportTemplateConfig.getGlobalTemplates().get(templateId));
            case USER:
                Map<String, UserReportTemplate> userTemplates = reportTemplateConfig.getUserTemplates(userId);
                if (userTemplates != null) {
                    UserReportTemplate userReportTemplate = userTemplates.get(templateId);
                    return convert(templateId, userReportTemplate);
                }
                break;
            case DEFAULT:
                DefaultReportTemplate defaultReportTemplate = DefaultReportTemplate.getById(templateId);
                if (defaultReportTemplate != null) {
                    return defaultReportTemplate.getGlobalReportTemplateDTO(ConversationLanguageConfig
                            .getInstance()
                            .getDefaultLanguageLocale());
                }
                break;
            default:
                break;
        }
        return null;
    }

    @Override
    public boolean hasIMRobotModule() {
        return imRobotManager != null;
    }

    @Override
    public List<IMRobotConfigBean> getIMRobotConfigs() {
        return imRobotConfigRepo.getAllIMRobotConfigs();
    }

    @Override
    public IMRobotConfigBean getIMRobotConfigById(String id) {
        Optional<IMRobotConfigBean> configBeanOpt = imRobotConfigRepo.getIMRobotConfigById(id);
        return configBeanOpt.orElseThrow(() -> new RuntimeException("Failed to get im robot config, id: " + id));
    }

    @Override
    public void setAndStartIMRobotConfig(String domainName, IMRobotConfigBean imRobotConfigBean) {
        imRobotConfigBean.setDomainName(domainName);
        Optional<IMRobotConfigBean> configBeanOpt = imRobotConfigRepo.getIMRobotConfigById(imRobotConfigBean.getId());
        if (configBeanOpt.isPresent()) {
            imRobotManager.deleteIMRobot(imRobotConfigBean.getId());
            FineLoggerFactory.getLogger().info("Restart im robot, id: " + imRobotConfigBean.getId());
        }
        imRobotManager.createAndStartIMRobot(imRobotConfigBean);
        imRobotConfigRepo.addOrUpdateIMRobotConfig(imRobotConfigBean);
    }

    @Override
    public void deleteIMRobotConfig(String imRobotId) {
        imRobotConfigRepo.deleteIMRobotConfig(imRobotId);
        imRobotManager.deleteIMRobot(imRobotId);
    }

    /**
     * Saves the aliases table by table, then custom words, then parameters when configParams is
     * set. Within a table no alias may appear on two fields; a repeat throws
     * FieldsDuplicateAliasError before that table is written, while tables already handled stay
     * saved. Example: field A ["gmv"] and field B ["gmv"] in one table throw. Table aliases and
     * enum aliases are not part of this check.
     */
    private void saveAliases(String subjectId, List<TableAliasesDTO> tableAliasesDTOs, List<CustomWordsAliasesDTO> customWordsAliasesList, List<ConversationParamDTO> params, boolean configParams) {
        for (TableAliasesDTO tableAliasesDTO : tableAliasesDTOs) {
            // The table row id is "<subjectId>-<tableId>". A row is written even when the alias
            // list is empty, stored as "".
            TableAliasesEntity tableAliasesEntity = new TableAliasesEntity(subjectId,
                    getTableId(subjectId, tableAliasesDTO),
                    tableAliasesDTO.getTableId(),
                    getAliasesStringToSave(tableAliasesDTO.getAliases()),
                    tableAliasesDTO.getGlobal());
            // A new set for each table, so the same field alias may appear in different tables.
            Set<String> aliasSet = new HashSet<>();
            List<FieldAliasesEntity> fieldAliasesEntities = tableAliasesDTO.getFieldAliases().stream().map(fieldDTO -> {
                for (String alias : fieldDTO.getAliases()) {
                    if (!aliasSet.add(alias)) {
                        throw new FieldsDuplicateAliasError("duplicate field alias: [" + alias + "]");
                    }
                }
                return new FieldAliasesEntity(getFieldId(subjectId, tableAliasesDTO, fieldDTO),
                        subjectId,
                        tableAliasesDTO.getTableId(),
                        fieldDTO.getFieldId(),
                        getAliasesStringToSave(fieldDTO.getAliases()),
                        Boolean.TRUE.equals(fieldDTO.getGlobal()));
            }).collect(Collectors.toList());
            List<DimensionEnumAliasesEntity> dimensionEnumAliasesEntities = tableAliasesDTO.getDimensionEnumAliases().stream().map(dimensionEnumAliasesDTO -> new DimensionEnumAliasesEntity(getDimensionEnumId(subjectId, tableAliasesDTO, dimensionEnumAliasesDTO.getFieldId(), dimensionEnumAliasesDTO.getDimensionEnum()),
                    subjectId,
                    tableAliasesDTO.getTableId(),
                    dimensionEnumAliasesDTO.getFieldId(),
                    dimensionEnumAliasesDTO.getDimensionEnum(),
                    getAliasesStringToSave(dimensionEnumAliasesDTO.getEnumAliases()),
                    Boolean.TRUE.equals(dimensionEnumAliasesDTO.getGlobal()))).collect(Collectors.toList());
            try {
                String tableId = tableAliasesDTO.getTableId();
                // Replaces the table's field, table and enum rows for this subject and table.
                refreshAliasEntitiesInTable(subjectId, tableId, fieldAliasesEntities, tableAliasesEntity, dimensionEnumAliasesEntities);
            } catch (Exception e) {
                // On failure the whole request is serialized for the error log before rethrowing.
                String aliases = ConversationMapper.write(tableAliasesDTOs);
                FineLoggerFactory.getLogger().error("save table aliases error", aliases);
                throw new RuntimeException(e);
            }
        }

        try {
            addOrUpdateCustomWordAliases(subjectId, customWordsAliasesList);
            // The global subject has no schema, so its parameters are never written here. Other
            // subjects load the schema with admin authority to fill the parameters' field details.
            if (configParams && !"GLOBAL_ALIASE_SUBJECT_ID".equals(subjectId)) {
                SubjectSchemaBean subjectSchemaBean = this.conversationSubjectService.loadPlainSubjectSchemaBean(subjectId, UserAuthorityUtil.constructAdminAuthority());
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                    QueryConditionImpl queryCondition = new QueryConditionImpl();
                    queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                    // Deletes the old parameter rows and writes the new ones inside one DML
                    // action.
                    context.getDAO(ParameterDAO.class).remove(queryCondition);
                    // Fills tableId, fieldName and modelId on the parameter fields before they are
                    // serialized into the fields column.
                    setParamsFieldInfo(params, subjectSchemaBean);
                    params.forEach(paramDTO -> {
                        try {
                            context.getDAO(ParameterDAO.class).addOrUpdate(new ParameterEntity(subjectId,
                                    paramDTO.getKey(), ConversationMapper.write(paramDTO.getFields()),
                                    getAliasesStringToSave(paramDTO.getAlias()),
                                    Boolean.TRUE.equals(paramDTO.getGlobal())
                            ));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
                    return null;
                });
            }
        } catch (Exception e) {
            String customAliases = ConversationMapper.write(customWordsAliasesList);
            String paramAliases = ConversationMapper.write(params);
            FineLoggerFactory.getLogger().error("save aliases error", customAliases);
            FineLoggerFactory.getLogger().error("save param aliases error", paramAliases);
            throw new RuntimeException(e);
        }
    }

    private static void addOrUpdateCustomWordAliases(String subjectId, List<CustomWordsAliasesDTO> customWordsAliasesList) {
        // Replaces all custom-word rows of the subject inside one DML action. Row ids are built
        // from the subject and an MD5 of the query text, so two entries with the same query get
        // the same id.
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                context.getDAO(CustomWordsAliasesDAO.class).remove(queryCondition);
                customWordsAliasesList.forEach(customerWordsAliasesDTO -> {
                    try {
                        context.getDAO(CustomWordsAliasesDAO.class)
                                .addOrUpdate(new CustomWordsAliasesEntity(getCustomWordsAliasesId(subjectId, customerWordsAliasesDTO.getSentence()),
                                        subjectId,
                                        ConversationMapper.write(customerWordsAliasesDTO.getSentence()),
                                        getAliasesStringToSave(customerWordsAliasesDTO.getAliases()),
                                        Boolean.TRUE.equals(customerWordsAliasesDTO.getGlobal()))
                                );
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });

                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("add or update custom word aliases failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Fills field details on the parameters in place from the schema. Null parameters, a null
     * schema, null field lists and null field ids are skipped. tableId and fieldName are set only
     * when the field is found; the name used is the field's name, not its transfer name. modelId
     * is looked up separately and set when a model contains the field.
     */
    private static void setParamsFieldInfo(List<ConversationParamDTO> params, SubjectSchemaBean subjectSchemaBean) {
        if (params == null || subjectSchemaBean == null) {
            return;
        }

        for (ConversationParamDTO param : params) {
            if (param.getFields() == null) {
                continue;
            }

            for (ConversationParamDTO.FieldDTO fieldDTO : param.getFields()) {
                String fieldId = fieldDTO.getFieldId();
                if (fieldId == null) {
                    continue;
                }

                // Find field in schema bean
                Optional<TableFieldDataBean> optionalField = subjectSchemaBean.findFieldDataBeanByFieldId(fieldId);
                if (optionalField.isPresent()) {
                    TableFieldDataBean fieldDataBean = optionalField.get();

                    // Set tableId
                    fieldDTO.setTableId(fieldDataBean.getTableId());

                    // Set fieldName
                    if (fieldDataBean.getFieldData() != null && fieldDataBean.getFieldData().getField() != null) {
                        fieldDTO.setFieldName(fieldDataBean.getFieldData().getField().getName());
                    }
                }

                // Set modelId by looking up which model contains this fieldId
                Optional<String> modelIdOpt = subjectSchemaBean.locateFieldInModel(Collections.singleton(fieldId));
                modelIdOpt.ifPresent(fieldDTO::setModelId);
            }
        }
    }

    /**
     * Uses three DML actions, for field, table and enum rows in that order. Each deletes the rows
     * matching subject and table, then writes the new ones. The table row is always rewritten, so
     * the subject keeps showing in getAliasSubjects.
     */
    private static void refreshAliasEntitiesInTable(String subjectId, String tableId, List<FieldAliasesEntity> fieldAliasesEntities, TableAliasesEntity tableAliasesEntity, List<DimensionEnumAliasesEntity> dimensionEnumAliasesEntities) throws Exception {
        ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
            QueryConditionImpl queryCondition = new QueryConditionImpl();
            queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
            queryCondition.addRestriction(new EqRestriction("tableId", tableId));
            context.getDAO(FieldAliasesDAO.class).remove(queryCondition);
            fieldAliasesEntities.forEach(f -> {
                try {
                    context.getDAO(FieldAliasesDAO.class).addOrUpdate(f);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            return null;
        });
        ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
            QueryConditionImpl queryCondition = new QueryConditionImpl();
            queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
            queryCondition.addRestriction(new EqRestriction("tableId", tableId));
            context.getDAO(TableAliasesDAO.class).remove(queryCondition);
            context.getDAO(TableAliasesDAO.class).addOrUpdate(tableAliasesEntity);
            return null;
        });
        ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
            QueryConditionImpl queryCondition = new QueryConditionImpl();
            queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
            queryCondition.addRestriction(new EqRestriction("tableId", tableId));
            context.getDAO(DimensionEnumAliasesDAO.class).remove(queryCondition);
            dimensionEnumAliasesEntities.forEach(e -> {
                try {
                    context.getDAO(DimensionEnumAliasesDAO.class).addOrUpdate(e);
                } catch (Exception exception) {
                    throw new RuntimeException(exception);
                }
            });
            return null;
        });

    }

    @NotNull
    private static String getFieldId(String subjectId, TableAliasesDTO tableAliasesDTO, FieldAliasesDTO fieldDTO) {
        return String.format("%s-%s-%s", subjectId, tableAliasesDTO.getTableId(), fieldDTO.getFieldId());
    }

    @NotNull
    private static String getDimensionEnumId(String subjectId, TableAliasesDTO tableAliasesDTO, String fieldId, String dimensionEnumValue) {
        return String.format("%s-%s-%s-%s", subjectId, tableAliasesDTO.getTableId(), fieldId, dimensionEnumValue);
    }

    @NotNull
    private static String getTableId(String subjectId, TableAliasesDTO tableAliasesDTO) {
        return String.format("%s-%s", subjectId, tableAliasesDTO.getTableId());
    }

    @NotNull
    private static String getCustomWordsAliasesId(String subjectId, QuerySentence querySentence) {
        return String.format("%s-%s", subjectId, DigestUtils.md5DigestAsHex(querySentence.getQuery().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Reads both stored alias formats. Null or empty gives a new empty list. Text wrapped in
     * brackets is parsed as a JSON array; if parsing fails, that is logged at info and the text is
     * split on commas instead. Example: "[\"a\",\"b\"]" and "a,b" both give [a, b]; "a, b" keeps
     * the space, as " b". split drops trailing empties, so "a,b," gives [a, b].
     */
    private static List<String> spiltAliases(String aliases) {
        if (StringUtils.isEmpty(aliases)) {
            return new ArrayList<>();
        }
        try {
            if (aliases.trim().startsWith("[") && aliases.trim().endsWith("]")) {
                return ConversationMapper.readList(aliases, new TypeReference<List<String>>() {
                });
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().info("[FineConversationConfigService]Parse json failed, fallback to compatibility logic.");
        }
        return Arrays.stream(aliases.split(","))
                .collect(Collectors.toList());
    }

    /**
     * Pairs names with ids by index and adds each subject's position from the position map. A null
     * position is passed through when the map has no entry for the id.
     */
    private List<ConfigSubjectDTO> transferTableDTO(List<String> subjectIds, List<String> subjectNames, ResourcePositionBean positionBean) {
        List<ConfigSubjectDTO> configTableDTOS = new ArrayList<>();
        for (int i = 0; i < subjectNames.size(); i++) {
            String subjectName = subjectNames.get(i);
            if (subjectName != null) {
                String subjectId = subjectIds.get(i);
                String position = positionBean.getPositionMap().get(subjectId);
                configTableDTOS.add(new ConfigSubjectDTO(subjectId, subjectName, position));
            }
        }
        return configTableDTOS;
    }

    /**
     * Created when the class is initialized, which runs the instance field lookups above.
     */
    private static final FineConversationConfigService INSTANCE = new FineConversationConfigService();

    public static FineConversationConfigService getInstance() {
        return INSTANCE;
    }

    /**
     * Request body for the model check in isEnServiceAvailable. Lombok generates accessors such as
     * setApi_key, and the underscore names become the JSON keys of the body.
     */
    @Data
    private static class LLMAliveRequestBean {
        private String api_key;
        private String base_url;
        private String service_name;
        private String model_name;
    }

    /**
     * Only the successful flag of the model-check reply is read.
     */
    @Data
    private static class LLMAliveResponseBean {
        private boolean successful;
    }

}
