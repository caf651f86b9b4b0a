/*
 * Serves the conversation plugin's configuration: aliases for subjects (tables, fields, dimension
 * enum values, custom words, parameters), trending questions, domain questions, and the settings
 * for the AI service host and port, the LLMs, knowledge, pre-chat and voice. Alias data lives in
 * DAO tables keyed by subjectId and often tableId, with aliases stored as comma-joined text that
 * spiltAliases turns back into lists. Reads build DTOs from those rows, and saves replace the rows
 * per table through saveAliases and refreshAliasEntitiesInTable. Excel import and LLM
 * auto-configuration both start from the stored DTOs, append only aliases the subject does not use
 * yet, and save through the three-argument configAliases, which leaves parameters alone. Settings
 * are held in singleton config objects that the getters and setters read and write directly.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.burger.api.bean.configuration.table.SimplifiedBusinessTableBean;
import com.solberix.burger.api.bean.configuration.table.field.BusinessFieldBean;
import com.solberix.burger.api.request.configuration.ResourceIdsRequestBean;
import com.solberix.burger.api.response.configuration.subject.SubjectItemResponseBean;
import com.solberix.burger.api.response.configuration.table.ResourcePositionBean;
import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.common.api.service.conf.FinePositionService;
import com.solberix.common.api.vo.subject.FineSubjectVO;
import com.solberix.common.exception.FineEngineException;
import com.solberix.plugin.conversation.bean.copilot.AliasConfigProgressBean;
import com.solberix.plugin.conversation.bean.copilot.FieldAliasesBean;
import com.solberix.plugin.conversation.bean.copilot.TableFieldAliasesBean;
import com.solberix.plugin.conversation.bean.knowledge.KnowledgeConfigBean;
import com.solberix.plugin.conversation.bean.prechat.PreChatConfigBean;
import com.solberix.plugin.conversation.bean.subject.SubjectModelSchemaBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.solberix.plugin.conversation.bean.voice.VoiceConfigBean;
import com.solberix.plugin.conversation.config.KnowledgeConfig;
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
import com.solberix.plugin.conversation.entity.CustomWordsAliasesEntity;
import com.solberix.plugin.conversation.entity.DimensionEnumAliasesEntity;
import com.solberix.plugin.conversation.entity.DomainQuestionEntity;
import com.solberix.plugin.conversation.entity.FieldAliasesEntity;
import com.solberix.plugin.conversation.entity.ParameterEntity;
import com.solberix.plugin.conversation.entity.TableAliasesEntity;
import com.solberix.plugin.conversation.entity.TrendingEntity;
import com.solberix.plugin.conversation.exception.AIServerError;
import com.solberix.plugin.conversation.exception.IllegalHostException;
import com.solberix.plugin.conversation.exception.IllegalPortException;
import com.solberix.plugin.conversation.exception.SLMServiceConnectException;
import com.solberix.plugin.conversation.exception.copilot.CopilotPrivateLLMUnableToConnectException;
import com.solberix.plugin.conversation.exception.fieldsAlias.FieldsDuplicateAliasError;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.HttpRequestUtil;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.conversation.util.excel.data.AliasesData;
import com.solberix.plugin.conversation.util.excel.reader.AliasesExcelReader;
import com.solberix.plugin.conversation.util.excel.reader.DCAliasesExcelReader;
import com.solberix.plugin.conversation.util.excel.reader.SubjectAliasesExcelReader;
import com.solberix.plugin.copilot.CopilotConfig;
import com.solberix.plugin.copilot.CopilotLLMEnableCheckUtil;
import com.solberix.plugin.copilot.bean.AICloudUrlBean;
import com.solberix.plugin.copilot.bean.ConversationLLMEnableBean;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.solberix.service.StableManager;
import com.fr.cache.Attachment;
import com.fr.decision.webservice.v10.user.UserService;
import com.fr.log.FineLoggerFactory;
import com.fr.plugin.context.PluginContexts;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import com.fr.third.v2.com.alibaba.excel.EasyExcel;
import com.fr.third.v2.com.alibaba.excel.ExcelWriter;
import com.fr.third.v2.com.alibaba.excel.write.metadata.WriteSheet;
import com.fr.third.v2.org.apache.commons.io.IOUtils;
import com.fr.web.AttachmentHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creating an instance, including the static INSTANCE at class initialization, runs the field
 * initializers, which fetch three beans from ConversationContext; the context has to be able to
 * supply them by then.
 */
@AutoBind
public class FineConversationConfigService implements ConversationConfigService {

    /**
     * Resource path prefix for the alias Excel templates; downloadAliasesTemplate appends a
     * localized file name and loads the result from the plugin context.
     */
    public static final String ALIASES_TEMPLATE_BASE = "com/solberix/plugin/conversation/alias/";
    /**
     * Config singletons captured once per instance; the setters below write through to them and
     * the getters read them on every call rather than keeping copies.
     */
    private final ConnectorConfig connectorConfig = ConnectorConfig.getInstance();
    private final CopilotConfig copilotConfig = CopilotConfig.getInstance();
    private final KnowledgeConfig knowledgeConfig = KnowledgeConfig.getInstance();
    private final VoiceConfig voiceConfig = VoiceConfig.getInstance();
    private final PreChatConfig preChatConfig = PreChatConfig.getInstance();
    /**
     * Beans from ConversationContext: aiConnector probes the AI service, copilotConnector calls
     * the LLM for aliases, recommendations and liveness checks, aiSubjectService loads schemas and
     * subject items, and the cache reports auto-config progress.
     */
    private final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);
    private final CopilotConnector copilotConnector = ConversationContext.getBean(CopilotConnector.class);

    private final ConversationSubjectService aiSubjectService = ConversationContext.getBean(ConversationSubjectService.class);
    private final AliasConfigProgressCache aliasConfigProgressCache = ConversationContext.getBean(AliasConfigProgressCache.class);
    private final PredictConfig predictConfig = PredictConfig.getInstance();
    private final TableCleanJobConfig tableCleanJobConfig = TableCleanJobConfig.getInstance();

    @Override
    public List<ConfigSubjectDTO> getAliasSubjects(UserAuthority userAuthority) {
        try {
            List<TableAliasesEntity> aliasesEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction((context) -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                return context.getDAO(TableAliasesDAO.class).find(queryCondition);
            });

            List<String> subjectIds = aliasesEntities.stream().map(TableAliasesEntity::getSubjectId).distinct().collect(Collectors.toList());
            return getConfigSubjectDTOS(userAuthority, subjectIds);
        } catch (Exception e) {
            // Failures from the DB accessor reach the caller wrapped in an unchecked
            // RuntimeException, as in the other DAO-backed methods here.
            throw new RuntimeException(e);
        }
    }

    @NotNull
    @Override
    public List<ConfigSubjectDTO> getConfigSubjectDTOS(UserAuthority userAuthority, List<String> subjectIds) {
        //subjectNames中有些表可能会被删除,要取出每个表对应的name
        try {
            // Callers pass one id per stored row, so a subject with many tables, words or
            // questions repeats; deduplicating here means each subject is checked, named and
            // listed once.
            subjectIds = subjectIds.stream().distinct().collect(Collectors.toList());
            List<String> authSubjectIds = getAuthSubjectIds(userAuthority, subjectIds);
            List<String> transferNames = getSubjectNames(authSubjectIds, userAuthority);
            // Effectively final copy that the filter lambda can read, because transferNames itself
            // is reassigned a few lines below.
            List<String> finalTransferNames = transferNames;
            authSubjectIds = IntStream.range(0, transferNames.size())
                    .filter(i -> finalTransferNames.get(i) != null)
                    .mapToObj(authSubjectIds::get)
                    .collect(Collectors.toList());
            transferNames = transferNames.stream().filter(Objects::nonNull).collect(Collectors.toList());
            ResourceIdsRequestBean resourceIdsRequestBean = new ResourceIdsRequestBean();
            resourceIdsRequestBean.setIds(authSubjectIds);
            // Positions are requested for the filtered ids only, using the caller's authority, and
            // transferTableDTO reads them by subject id.
            ResourcePositionBean tablePositions = StableManager.getContext().getServiceBean(FinePositionService.class).getSubjectPositions(resourceIdsRequestBean, userAuthority);
            return transferTableDTO(authSubjectIds, transferNames, tablePositions);
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Prediction and table-clean-job flags live only in their config singletons; these four
     * methods pass straight through.
     */
    @Override
    public void setPredictionEnable(boolean predictionEnable) {
        this.predictConfig.setEnable(predictionEnable);
    }

    @Override
    public boolean getPredictionEnable() {
        return this.predictConfig.isEnable();
    }

    @Override
    public void setTableCleanJobConfig(boolean enable) {
        this.tableCleanJobConfig.setJobEnabled(enable);
    }

    @Override
    public boolean getTableCleanJobConfig() {
        return tableCleanJobConfig.isJobEnabled();
    }

    /**
     * Returns subjectIds unchanged for the admin user. Any other user gets only the ids for which
     * the subject cell returns a present Optional under that user's authority, in the iteration
     * order of the returned map rather than the input order.
     */
    private static List<String> getAuthSubjectIds(UserAuthority userAuthority, List<String> subjectIds) throws FineEngineException {
        List<String> authSubjectIds;
        List<String> adminUserIdList = null;
        try {
            // A failure to load the admin list is rethrown unchecked, so no partial filtering
            // happens.
            adminUserIdList = UserService.getInstance().getAdminUserIdList();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        //当前登录用户为管理员,直接通过
        if (adminUserIdList != null && !adminUserIdList.isEmpty() && userAuthority.getUserId().equals(adminUserIdList.get(0))) {
            authSubjectIds = subjectIds;
        } else {
            Map<String, Optional<FineSubjectVO>> subjectVOs = CellManager.getCell().subjectCell().getSubject(subjectIds, userAuthority);
            authSubjectIds = subjectVOs.entrySet().stream().filter(entry -> entry.getValue().isPresent())
                    .map(Map.Entry::getKey).collect(Collectors.toList());
        }
        return authSubjectIds;
    }

    @Override
    public void configAliases(String subjectId, List<TableAliasesDTO> tableAliasesDTOs, List<CustomWordsAliasesDTO> customerWordsAliasesList, List<ConversationParamDTO> params) {
        saveAliases(subjectId, tableAliasesDTOs, customerWordsAliasesList, ListUtils.emptyIfNull(params), true);
    }

    /**
     * Save path for import and auto-configuration: configParams is false, so parameter rows stay
     * as stored while table, field, enum and custom-word rows are rewritten.
     */
    public void configAliases(String subjectId, List<TableAliasesDTO> tableAliasesDTOs, List<CustomWordsAliasesDTO> customerWordsAliasesList) {
        saveAliases(subjectId, tableAliasesDTOs, customerWordsAliasesList, Collections.emptyList(), false);
    }

    @Override
    public List<TableAliasesDTO> autoConfigAliases(String subjectId, List<TableAliasesDTO> tableAliasesDTOs, UserAuthority userAuthority, List<CustomWordsAliasesDTO> customerWordsAliasesList) {
        if (!CopilotLLMEnableCheckUtil.checkAutoConfigEnabled()) {
            throw new RuntimeException("「大模型设置-一键配置」开关未开启");
        }
        CopilotLLMConfigBean copilotLLMConfigBean = getCopilotLLMConfigBean();
        List<TableFieldAliasesBean> tableFieldAliasesBeans = getTableFieldAliasesBeans(tableAliasesDTOs);
        // The connector gets table names and field transfer names, not ids, so the response is
        // matched back to the DTOs by table name below and by field position inside each table.
        List<TableFieldAliasesBean> tableFieldAliases = copilotConnector.getTableFieldAliasesSegmentLoop(subjectId, tableFieldAliasesBeans, userAuthority, copilotLLMConfigBean, getAICloud());
        //自动配置别名的时候,去重
        Set<String> allAliasSet = getAllAliasSet(subjectId);
        // allAliasSet starts with everything stored for the subject and grows with each accepted
        // alias, so an alias the LLM offers for two tables ends up only on the table processed
        // first.
        for (int i = 0; i < tableAliasesDTOs.size(); i++) {
            TableAliasesDTO tableAliasesDTO = tableAliasesDTOs.get(i);
            //避免tableAliases返回顺序变化
            TableFieldAliasesBean tableFieldAliasesBean = tableFieldAliases.stream().filter(t -> t.getName().equals(tableAliasesDTO.getTableName()))
                    .findFirst().orElseThrow(() -> new RuntimeException("table not found"));
            // Table aliases are merged before this table's field aliases, so a word suggested both
            // as a table and as a field alias stays with the table.
            tableFieldAliasesBean.getTableAliases().forEach(newAlias -> addTableAliasDistinct(newAlias, tableAliasesDTO, tableAliasesDTOs, allAliasSet));
            List<FieldAliasesDTO> fieldAliases = tableAliasesDTO.getFieldAliases();
            List<FieldAliasesBean> tableFields = tableFieldAliasesBean.getTableFields();
            for (int j = 0; j < fieldAliases.size(); j++) {
                FieldAliasesDTO fieldAliasesDTO = fieldAliases.get(j);
                // Fields are paired by index, so the response's field list for a table is read in
                // the DTO's field order and must be at least as long, or get throws
                // IndexOutOfBoundsException.
                FieldAliasesBean tableFieldBean = tableFields.get(j);
                tableFieldBean.getFieldAliases().forEach(newFieldAlias -> addFieldAliasDistinct(newFieldAlias, tableAliasesDTO, fieldAliasesDTO, allAliasSet));
            }
        }
        // This calls the three-argument overload, so saveAliases runs with configParams false and
        // the subject's stored parameter rows are kept.
        configAliases(subjectId, tableAliasesDTOs, customerWordsAliasesList);
        // The returned list is the caller's own list, now holding the merged aliases that were
        // just saved.
        return tableAliasesDTOs;
    }

    @Override
    public AliasConfigProgressBean getAutoConfigAliasesProgress(String subjectId) {
        // Reads the progress stored per subject id in the shared cache; this class does not write
        // it.
        return aliasConfigProgressCache.getAliasConfigProgressCache(subjectId);
    }

    @NotNull
    private Set<String> getAllAliasSet(String subjectId) {
        List<TableAliasesDTO> tableAliasesWithoutTableName = getTableAliasesWithoutName(subjectId);
        List<String> aliasesInTables = tableAliasesWithoutTableName.stream().flatMap(t -> getAllAliasListInTable(t).stream()).collect(Collectors.toList());
        List<CustomWordsAliasesDTO> customerWordsAliases = getCustomerWordsAliases(subjectId);
        List<String> allAliasListInCustomerWords = customerWordsAliases.stream().flatMap(c -> c.getAliases().stream()).collect(Collectors.toList());
        aliasesInTables.addAll(allAliasListInCustomerWords);
        return new HashSet<>(aliasesInTables);
    }

    @NotNull
    private static List<TableFieldAliasesBean> getTableFieldAliasesBeans(List<TableAliasesDTO> tableAliasesDTOs) {
        List<TableFieldAliasesBean> tableFieldAliasesBeans = tableAliasesDTOs.stream().map(t -> {
            TableFieldAliasesBean tableFieldAliasesBean = new TableFieldAliasesBean();
            tableFieldAliasesBean.setTableAliases(t.getAliases());
            tableFieldAliasesBean.setName(t.getTableName());
            List<FieldAliasesBean> fieldAliasesBeans = t.getFieldAliases().stream().map(f -> {
                FieldAliasesBean tableFieldBean = new FieldAliasesBean();
                tableFieldBean.setFieldName(f.getTransferName());
                tableFieldBean.setFieldAliases(f.getAliases());
                return tableFieldBean;
            }).collect(Collectors.toList());
            tableFieldAliasesBean.setTableFields(fieldAliasesBeans);
            return tableFieldAliasesBean;
        }).collect(Collectors.toList());
        return tableFieldAliasesBeans;
    }

    /**
     * Adds newAlias to currentField only if the subject-wide set lacks it and no other field of
     * the same table already uses it; on success it also goes into the set so later calls see it.
     * Example: set {x} and a sibling field with "y": "x" and "y" are skipped, "z" is appended and
     * enters the set.
     */
    private static void addFieldAliasDistinct(String newAlias, TableAliasesDTO currentTable, FieldAliasesDTO currentField, Set<String> allAliasSet) {
        String currentName = currentField.getTransferName();
        List<String> currentAliases = currentField.getAliases();
        //重复
        if (allAliasSet.contains(newAlias)) {
            return;
        }
        //其它的field
        List<String> otherFieldAliases = currentTable.getFieldAliases().stream().filter(f -> !f.getTransferName().equals(currentName)).flatMap(f -> f.getAliases().stream()).collect(Collectors.toList());
        if (otherFieldAliases.contains(newAlias)) {
            return;
        }
        // The DTO's own aliases list is changed in place, so it must be modifiable.
        currentAliases.add(newAlias);
        allAliasSet.add(newAlias);
    }

    /**
     * Table-level twin of addFieldAliasDistinct: newAlias is dropped if the subject set or another
     * table's aliases, told apart by table name, already contain it; otherwise it is appended to
     * this table and recorded in the set.
     */
    private static void addTableAliasDistinct(String newAlias, TableAliasesDTO currentTable, List<TableAliasesDTO> aliasesDTOList, Set<String> allAliasSet) {
        String currentName = currentTable.getTableName();
        List<String> currentAliases = currentTable.getAliases();
        //重复
        if (allAliasSet.contains(newAlias)) {
            return;
        }
        //其它的table
        List<String> otherTableAliases = aliasesDTOList.stream().filter(t -> !t.getTableName().equals(currentName))
                .flatMap(t -> t.getAliases().stream()).collect(Collectors.toList());
        if (otherTableAliases.contains(newAlias)) {
            return;
        }
        currentAliases.add(newAlias);
        allAliasSet.add(newAlias);
    }


    @Override
    public void deleteAliasConfig(String subjectId, boolean deleteParams) {
        FineLoggerFactory.getLogger().info("delete alias config for subjectId: {}", subjectId);
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction((context) -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                context.getDAO(FieldAliasesDAO.class).remove(queryCondition);
                return null;
            });
            ConversationDBAccessorManager.getDbAccessor().runDMLAction((context) -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                context.getDAO(TableAliasesDAO.class).remove(queryCondition);
                return null;
            });
            ConversationDBAccessorManager.getDbAccessor().runDMLAction((context) -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                context.getDAO(CustomWordsAliasesDAO.class).remove(queryCondition);
                return null;
            });
            if (deleteParams) {
                ConversationDBAccessorManager.getDbAccessor().runDMLAction((context) -> {
                    QueryConditionImpl queryCondition = new QueryConditionImpl();
                    queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                    context.getDAO(ParameterDAO.class).remove(queryCondition);
                    return null;
                });
            }
            ConversationDBAccessorManager.getDbAccessor().runDMLAction((context) -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                context.getDAO(DimensionEnumAliasesDAO.class).remove(queryCondition);
                return null;
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<TableAliasesDTO> getTableAliasesWithoutName(String subjectId) {
        if (ConversationSubjectUtil.isDCSubjectId(subjectId)) {
            return getDCTableAliases();
        }

        try {
            SubjectSchemaBean subjectSchemaBean = aiSubjectService.loadPlainSubjectSchemaBean(subjectId, UserAuthorityUtil.constructAdminAuthority());
            List<FieldAliasesEntity> aliasesEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction((context) -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                return context.getDAO(FieldAliasesDAO.class).find(queryCondition);
            });

            List<TableAliasesEntity> tableAliasesEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction((context) -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                return context.getDAO(TableAliasesDAO.class).find(queryCondition);
            });
            List<DimensionEnumAliasesEntity> dimensionEnumAliasesEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction((context) -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                return context.getDAO(DimensionEnumAliasesDAO.class).find(queryCondition);
            });
            List<TableAliasesDTO> tableAliasesDTOS = new ArrayList<>();
            // The ids are collected into a set, so the DTO order is not the schema order.
            Set<String> tableIds = subjectSchemaBean.findAllTables().stream().map(TableSchemaBean::getTableId).collect(Collectors.toSet());
            for (String tableId : tableIds) {
                List<FieldAliasesDTO> fieldAliasesDTOS = aliasesEntities.stream().filter(fieldAliasesEntity -> fieldAliasesEntity.getTableId().equals(tableId))
                        .map(f -> new FieldAliasesDTO(f.getFieldId(), "", spiltAliases(f.getAliases()))).collect(Collectors.toList());
                List<DimensionEnumAliasesDTO> dimensionEnumAliasesDTOS = dimensionEnumAliasesEntities.stream().filter(d -> d.getTableId().equals(tableId))
                        .map(d -> new DimensionEnumAliasesDTO(d.getFieldId(), "", d.getDimensionEnum(), spiltAliases(d.getAliases()))).collect(Collectors.toList());
                Optional<TableAliasesEntity> tableAliasesEntity = tableAliasesEntities.stream().filter(entity -> entity.getTableId().equals(tableId)).findFirst();
                // A table with no stored row gets the empty string, which spiltAliases turns into
                // an empty list.
                String aliases = "";
                if (tableAliasesEntity.isPresent()) {
                    aliases = tableAliasesEntity.get().getAliases();
                }
                tableAliasesDTOS.add(new TableAliasesDTO(tableId, "", spiltAliases(aliases), fieldAliasesDTOS, dimensionEnumAliasesDTOS));
            }
            return tableAliasesDTOS;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the data-center subject's field and enum rows under a fixed subject id and folds them
     * into one table DTO with a fixed id and name and no table aliases.
     */
    private List<TableAliasesDTO> getDCTableAliases() {
        try {
            TableAliasesDTO dcTableAlias = new TableAliasesDTO();
            List<FieldAliasesEntity> aliasesEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction((context) -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", "QA_DATA_CENTER_SUBJECT_ID"));
                return context.getDAO(FieldAliasesDAO.class).find(queryCondition);
            });
            List<DimensionEnumAliasesEntity> dimensionEnumAliasesEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction((context) -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", "QA_DATA_CENTER_SUBJECT_ID"));
                return context.getDAO(DimensionEnumAliasesDAO.class).find(queryCondition);
            });
            List<FieldAliasesDTO> fieldAliasesDTOS;
            if (CollectionUtils.isEmpty(aliasesEntities)) {
                fieldAliasesDTOS = new ArrayList<>();
            } else {
                // Rows are grouped by field id, and the groups come out in the grouping map's
                // iteration order. Example: field f1 with rows on DC_SUBJECT_TABLE_ID ("a,b") and
                // on T2 ("c") yields [a, b]; field f2 with rows only on T2 ("c") and T3 ("c,d")
                // yields the union {c, d} in set order.
                Map<String, List<FieldAliasesEntity>> entityGroup = aliasesEntities.stream()
                        .collect(Collectors.groupingBy(FieldAliasesEntity::getFieldId));

                // prefer the aliases stored on the DC table, otherwise merge the aliases of all tables
                fieldAliasesDTOS = entityGroup.entrySet().stream().map(entry -> entry.getValue().stream()
                        .filter(e -> "DC_SUBJECT_TABLE_ID".equals(e.getTableId()))
                        .findFirst().map(f -> new FieldAliasesDTO(f.getFieldId(), "", spiltAliases(f.getAliases())))
                        .orElseGet(() -> {
                            Set<String> aliases = entry.getValue().stream()
                                    .flatMap(e -> spiltAliases(e.getAliases()).stream())
                                    .collect(Collectors.toSet());
                            return new FieldAliasesDTO(entry.getKey(), "",
                                    new ArrayList<>(aliases));
                        })).collect(Collectors.toList());
            }

            List<DimensionEnumAliasesDTO> dimensionEnumAliasList;

            if (CollectionUtils.isEmpty(dimensionEnumAliasesEntities)) {
                dimensionEnumAliasList = new ArrayList<>();
            } else {
                // Unlike field rows, enum rows from any table other than the fixed one are left
                // out rather than merged.
                dimensionEnumAliasList = dimensionEnumAliasesEntities.stream()
                        .filter(e -> "DC_SUBJECT_TABLE_ID".equals(e.getTableId()))
                        .map(d -> new DimensionEnumAliasesDTO(d.getFieldId(), "", d.getDimensionEnum(), spiltAliases(d.getAliases())))
                        .collect(Collectors.toList());
            }
            dcTableAlias.setTableId("DC_SUBJECT_TABLE_ID");
            dcTableAlias.setTableName("DC_SUBJECT_TABLE");
            dcTableAlias.setAliases(new ArrayList<>());
            dcTableAlias.setFieldAliases(fieldAliasesDTOS);
            dcTableAlias.setDimensionEnumAliases(dimensionEnumAliasList);
            return Collections.singletonList(dcTableAlias);
        } catch (Exception e) {
            // The failure is logged here and then rethrown, so callers also receive it.
            FineLoggerFactory.getLogger().error("Get DC table aliases failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<CustomWordsAliasesDTO> getCustomerWordsAliases(String subjectId) {
        try {
            List<CustomWordsAliasesEntity> customWordsAliasesEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction((context) -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                return context.getDAO(CustomWordsAliasesDAO.class).find(queryCondition);
            });
            return customWordsAliasesEntities.stream()
                    .map(c -> new CustomWordsAliasesDTO(ConversationMapper.read(c.getSentence(), QuerySentence.class), spiltAliases(c.getAliases())))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<ConversationParamDTO> getParams(String subjectId) {
        try {
            List<ParameterEntity> paramEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction((context) -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                return context.getDAO(ParameterDAO.class).find(queryCondition);
            });
            return paramEntities.stream().map(e ->
                    new ConversationParamDTO(e.getParamKey(), Arrays.asList(ConversationMapper.read(e.getFields(), ConversationParamDTO.FieldDTO[].class)), spiltAliases(e.getAliases())))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void exportAliases(ServletOutputStream outputStream, SubjectSchemaBean subjectSchemaBean) {
        try {
            String subjectId = subjectSchemaBean.getSubjectId();
            List<TableAliasesDTO> tableAliases = getTableAliasesWithoutName(subjectId);
            if (ConversationSubjectUtil.isDCSubjectId(subjectId)) {
                writeDCSubjectAliases(subjectId, outputStream, tableAliases, subjectSchemaBean);
            } else {
                writeSubjectAndTableAliases(subjectId, outputStream, tableAliases, subjectSchemaBean);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Everything goes to one sheet. For each alias DTO and each model, field and enum rows are
     * resolved against the model's first table, so every model needs at least one table; fields
     * not found there produce no row. Custom words are appended last.
     */
    private void writeDCSubjectAliases(String subjectId, ServletOutputStream outputStream, List<TableAliasesDTO> tableAliases, SubjectSchemaBean subjectSchemaBean) {
        ExcelWriter excelWriter = EasyExcel.write(outputStream).head(AliasesData.HEADERS).build();
        WriteSheet writeSheet = EasyExcel.writerSheet("指标维度").build();
        for (TableAliasesDTO tableAliasesDTO : tableAliases) {
            List<SubjectModelSchemaBean> models = subjectSchemaBean.getModels();
            for (SubjectModelSchemaBean model : models) {
                List<TableSchemaBean> tables = model.getTables();
                TableSchemaBean tableSchemaBean = tables.get(0);
                List<AliasesData> fieldAliasDataList = tableAliasesDTO.getFieldAliases()
                        .stream()
                        .map(f -> {
                            Optional<TableFieldDataBean> fieldById = tableSchemaBean.findFieldById(f.getFieldId());
                            return fieldById
                                    .map(tableFieldDataBean -> new AliasesData(ConversationConstants.Excel.FIELD, tableFieldDataBean.getFieldData().getField().getTransferName(), getAliasesStringToExport(f.getAliases()), ""))
                                    .orElse(null);
                        })
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
                List<AliasesData> dimensionEnumAliasDataList = tableAliasesDTO.getDimensionEnumAliases().stream().map(d -> {
                    Optional<TableFieldDataBean> fieldById = tableSchemaBean.findFieldById(d.getFieldId());
                    return fieldById.map(tableFieldDataBean -> new AliasesData(ConversationConstants.Excel.DIMENSION_ENUM, d.getDimensionEnum(), getAliasesStringToExport(d.getEnumAliases()), tableFieldDataBean.getFieldData().getField().getTransferName()))
                            .orElse(null);
                }).collect(Collectors.toList());
                // Field rows are written before enum rows for each model, so the sheet lists them
                // in that order.
                excelWriter.write(fieldAliasDataList, writeSheet);
                excelWriter.write(dimensionEnumAliasDataList, writeSheet);
            }
        }
        List<CustomWordsAliasesDTO> customerWordsAliases = getCustomerWordsAliases(subjectId);
        List<AliasesData> aliasesData = customerWordsAliases.stream()
                .map(c -> new AliasesData(ConversationConstants.Excel.CUSTOM_WORDS, c.getSentence().getQuery(), getAliasesStringToExport(c.getAliases()), ""))
                .collect(Collectors.toList());
        excelWriter.write(aliasesData, writeSheet);
        // finish completes the workbook on the stream; until then the written rows do not form a
        // complete file.
        excelWriter.finish();
    }

    /**
     * Writes one sheet per alias DTO whose table still exists in the schema, named after the
     * table: the table alias row first, then field rows, then enum rows. Custom words go to a
     * sheet of their own at the end.
     */
    private void writeSubjectAndTableAliases(String subjectId, ServletOutputStream outputStream, List<TableAliasesDTO> tableAliases, SubjectSchemaBean subjectSchemaBean) {
        ExcelWriter excelWriter = EasyExcel.write(outputStream).head(AliasesData.HEADERS).build();
        for (TableAliasesDTO tableAliasesDTO : tableAliases) {
            Optional<TableSchemaBean> tableByTableId = subjectSchemaBean.findTableByTableId(tableAliasesDTO.getTableId());
            if (!tableByTableId.isPresent()) {
                continue;
            }
            TableSchemaBean tableSchemaBean = tableByTableId.get();
            // The table named public_fields is exported under the cross-table label, and its table
            // alias row is not written below.
            String tableName = "public_fields".equals(tableSchemaBean.getTableName()) ?
                    ConversationConstants.Excel.CROSS_TABLE_FIELD : tableSchemaBean.getTableName();
            AliasesData tableAliasData = new AliasesData(ConversationConstants.Excel.TABLE, tableName,
                    getAliasesStringToExport(tableAliasesDTO.getAliases()), "");
            List<AliasesData> fieldAliasDataList = tableAliasesDTO.getFieldAliases()
                    .stream()
                    .map(f -> {
                        Optional<TableFieldDataBean> fieldById = tableSchemaBean.findFieldById(f.getFieldId());
                        return fieldById
                                .map(tableFieldDataBean -> new AliasesData(ConversationConstants.Excel.FIELD,
                                        tableFieldDataBean.getFieldData().getField().getTransferName(), getAliasesStringToExport(f.getAliases()), ""))
                                .orElse(null);
                    })
                    .collect(Collectors.toList());
            List<AliasesData> dimensionEnumAliasDataList = tableAliasesDTO.getDimensionEnumAliases().stream().map(d -> {
                Optional<TableFieldDataBean> fieldById = tableSchemaBean.findFieldById(d.getFieldId());
                return fieldById.map(tableFieldDataBean -> new AliasesData(ConversationConstants.Excel.DIMENSION_ENUM, d.getDimensionEnum(), getAliasesStringToExport(d.getEnumAliases()), tableFieldDataBean.getFieldData().getField().getTransferName()))
                        .orElse(null);
            }).collect(Collectors.toList());
            // The sheet name is the display name chosen above, so all rows of one table land on
            // one sheet.
            WriteSheet writeSheet = EasyExcel.writerSheet(tableName).build();
            if (!"public_fields".equals(tableSchemaBean.getTableName())) {
                excelWriter.write(Collections.singletonList(tableAliasData), writeSheet);
            }
            excelWriter.write(fieldAliasDataList, writeSheet);
            excelWriter.write(dimensionEnumAliasDataList, writeSheet);
        }
        List<CustomWordsAliasesDTO> customerWordsAliases = getCustomerWordsAliases(subjectId);
        List<AliasesData> aliasesData = customerWordsAliases.stream().map(c -> new AliasesData(ConversationConstants.Excel.CUSTOM_WORDS,
                        c.getSentence().getQuery(), getAliasesStringToExport(c.getAliases()), ""))
                .collect(Collectors.toList());
        excelWriter.write(aliasesData, EasyExcel.writerSheet(ConversationConstants.Excel.CUSTOM_WORDS).build());
        excelWriter.finish();
    }

    @Override
    public void uploadAliases(String subjectId, String attachmentId) {
        if (ConversationSubjectUtil.isDCSubjectId(subjectId)) {
            processDCAliases(subjectId, attachmentId);
        } else {
            processSubjectAliases(subjectId, attachmentId);
        }
    }

    /**
     * Data-center import: parses the attachment against the schema, loads the stored DC DTO,
     * points its table id at a schema table, builds the subject-wide alias set, merges the sheet's
     * field, enum and custom-word aliases, and saves without touching parameters.
     */
    private void processDCAliases(String subjectId, String attachmentId) {
        SubjectSchemaBean subjectSchemaBean = aiSubjectService.loadPlainSubjectSchemaBean(subjectId, UserAuthorityUtil.constructAdminAuthority());
        Attachment attachment = AttachmentHelper.getAttachment(attachmentId);
        AliasesExcelReader subjectAliasesExcelReader = new DCAliasesExcelReader(attachment.getInputStream(), subjectSchemaBean);
        subjectAliasesExcelReader.doRead();
        List<TableAliasesDTO> tableAliasesWithoutTableName = getTableAliasesWithoutName(subjectSchemaBean.getSubjectId());
        // processTableId must run before the name lookup below, because the stored DC DTO carries
        // a fixed id that findTableByTableId would not find in the schema.
        processTableId(tableAliasesWithoutTableName, subjectSchemaBean);
        List<String> aliasesInTables = tableAliasesWithoutTableName.stream().flatMap(t -> getAllAliasListInTable(t).stream()).collect(Collectors.toList());
        List<CustomWordsAliasesDTO> customerWordsAliases = getCustomerWordsAliases(subjectSchemaBean.getSubjectId());
        List<String> allAliasListInCustomerWords = customerWordsAliases.stream()
                .flatMap(c -> c.getAliases().stream()).collect(Collectors.toList());
        aliasesInTables.addAll(allAliasListInCustomerWords);
        Set<String> allAliasSet = new HashSet<>(aliasesInTables);

        // Table names are filled in from the schema because the reader's results are looked up by
        // table name.
        tableAliasesWithoutTableName.forEach(t -> subjectSchemaBean.findTableByTableId(t.getTableId()).ifPresent(tableSchemaBean -> t.setTableName(tableSchemaBean.getTableName())));
        // Table-level aliases are not merged on this path; only field and enum aliases come from
        // the sheet.
        addDCTableAliasesDistinct(tableAliasesWithoutTableName, subjectAliasesExcelReader, allAliasSet);
        addCustomAliasedDistinct(subjectAliasesExcelReader, customerWordsAliases, allAliasSet);
        configAliases(subjectSchemaBean.getSubjectId(), tableAliasesWithoutTableName, customerWordsAliases);
    }

    /**
     * Merges the reader's field and enum aliases into each stored DTO, looked up by table name. A
     * stored entry gains only aliases missing from allAliasSet; a sheet entry without a stored
     * match is appended whole and all its aliases are added to the set.
     */
    private static void addDCTableAliasesDistinct(List<TableAliasesDTO> tableAliasesWithoutTableName, AliasesExcelReader subjectAliasesExcelReader, Set<String> allAliasSet) {
        for (TableAliasesDTO tableAlias : tableAliasesWithoutTableName) {
            //添加字段别名
            List<FieldAliasesDTO> fieldAliases = ListUtils.emptyIfNull(tableAlias.getFieldAliases());
            List<FieldAliasesDTO> newFieldAliases = ListUtils.emptyIfNull(subjectAliasesExcelReader.getFieldAliases(tableAlias.getTableName()));
            for (FieldAliasesDTO newFieldAlias : newFieldAliases) {
                // Fields are matched by id with the null-tolerant StringUtils.equals.
                Optional<FieldAliasesDTO> aliasesDTO = fieldAliases.stream().filter(f -> StringUtils.equals(f.getFieldId(), newFieldAlias.getFieldId())).findAny();
                if (aliasesDTO.isPresent()) {
                    List<String> newAliases = newFieldAlias.getAliases().stream().filter(a -> !allAliasSet.contains(a)).collect(Collectors.toList());
                    if (!newAliases.isEmpty()) {
                        aliasesDTO.get().getAliases().addAll(newAliases);
                        allAliasSet.addAll(newAliases);
                    }
                } else {
                    fieldAliases.add(newFieldAlias);
                    allAliasSet.addAll(newFieldAlias.getAliases());
                }
            }
            //添加字段枚举值别名
            List<DimensionEnumAliasesDTO> dimensionEnumAliases = ListUtils.emptyIfNull(tableAlias.getDimensionEnumAliases());
            List<DimensionEnumAliasesDTO> newDimensionEnumAliases = ListUtils.emptyIfNull(subjectAliasesExcelReader.getDimensionEnumAliases(tableAlias.getTableName()));
            for (DimensionEnumAliasesDTO newDimensionEnumAlias : newDimensionEnumAliases) {
                // An enum entry matches only when both field id and enum value agree.
                Optional<DimensionEnumAliasesDTO> aliasesDTO = dimensionEnumAliases.stream().filter(d -> StringUtils.equals(d.getFieldId(), newDimensionEnumAlias.getFieldId()) && StringUtils.equals(d.getDimensionEnum(), newDimensionEnumAlias.getDimensionEnum())).findAny();
                if (aliasesDTO.isPresent()) {
                    List<String> newAliases = newDimensionEnumAlias.getEnumAliases().stream().filter(a -> !allAliasSet.contains(a)).collect(Collectors.toList());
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
     * Regular-subject import: builds the subject-wide alias set from the stored DTOs and custom
     * words, fills table names from the schema, merges the sheet's entries into the stored lists
     * and saves through the three-argument overload, which keeps parameters.
     */
    private void configAliases(SubjectSchemaBean subjectSchemaBean, AliasesExcelReader subjectAliasesExcelReader, List<TableAliasesDTO> tableAliasesWithoutTableName) {
        List<String> aliasesInTables = tableAliasesWithoutTableName.stream().flatMap(t -> getAllAliasListInTable(t).stream()).collect(Collectors.toList());
        List<CustomWordsAliasesDTO> customerWordsAliases = getCustomerWordsAliases(subjectSchemaBean.getSubjectId());
        List<String> allAliasListInCustomerWords = customerWordsAliases.stream()
                .flatMap(c -> c.getAliases().stream()).collect(Collectors.toList());
        aliasesInTables.addAll(allAliasListInCustomerWords);
        Set<String> allAliasSet = new HashSet<>(aliasesInTables);

        // DTOs whose table is missing from the schema keep the empty name, and the reader is then
        // queried with that name.
        tableAliasesWithoutTableName.forEach(t -> subjectSchemaBean.findTableByTableId(t.getTableId()).ifPresent(tableSchemaBean -> t.setTableName(tableSchemaBean.getTableName())));
        addTableAliasesDistinct(tableAliasesWithoutTableName, subjectAliasesExcelReader, allAliasSet);
        addCustomAliasedDistinct(subjectAliasesExcelReader, customerWordsAliases, allAliasSet);
        configAliases(subjectSchemaBean.getSubjectId(), tableAliasesWithoutTableName, customerWordsAliases);
    }

    /**
     * Sets each DTO's table id to the schema table that owns its first field id, or its first enum
     * field id when it has no field entries. A DTO with neither, or whose field the schema cannot
     * find, keeps its id.
     */
    private static void processTableId(List<TableAliasesDTO> tableAliasesWithoutTableName, SubjectSchemaBean subjectSchemaBean) {
        for (TableAliasesDTO tableAliasesDTO : tableAliasesWithoutTableName) {
            if (CollectionUtils.isNotEmpty(tableAliasesDTO.getFieldAliases())) {
                FieldAliasesDTO fieldAliasesDTO = tableAliasesDTO.getFieldAliases().get(0);
                Optional<TableSchemaBean> tableByFieldId = subjectSchemaBean.findTableByFieldId(fieldAliasesDTO.getFieldId());
                tableByFieldId.ifPresent(table -> tableAliasesDTO.setTableId(table.getTableId()));
            } else if (CollectionUtils.isNotEmpty(tableAliasesDTO.getDimensionEnumAliases())) {
                DimensionEnumAliasesDTO dimensionEnumAliasesDTO = tableAliasesDTO.getDimensionEnumAliases().get(0);
                Optional<TableSchemaBean> tableByFieldId = subjectSchemaBean.findTableByFieldId(dimensionEnumAliasesDTO.getFieldId());
                tableByFieldId.ifPresent(table -> tableAliasesDTO.setTableId(table.getTableId()));
            }
        }
    }

    /**
     * Loads the schema as admin, reads the attachment with the regular-subject reader, and merges
     * its content into the stored DTOs.
     */
    private void processSubjectAliases(String subjectId, String attachmentId) {
        SubjectSchemaBean subjectSchemaBean = aiSubjectService.loadPlainSubjectSchemaBean(subjectId, UserAuthorityUtil.constructAdminAuthority());
        Attachment attachment = AttachmentHelper.getAttachment(attachmentId);
        AliasesExcelReader subjectAliasesExcelReader = new SubjectAliasesExcelReader(attachment.getInputStream(), subjectSchemaBean);
        subjectAliasesExcelReader.doRead();
        List<TableAliasesDTO> tableAliasesWithoutTableName = getTableAliasesWithoutName(subjectSchemaBean.getSubjectId());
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
            // The content length is set from available() on the freshly opened stream before
            // copying.
            response.setContentLength(resourceAsStream.available());
            IOUtils.copy(resourceAsStream, response.getOutputStream());
        } catch (IOException e) {
            // The try-with-resources closes the template stream only; the response stream is left
            // open, and copy failures are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Custom words are matched by their query text. A known query gains only aliases not used
     * elsewhere, and an unknown one is appended with those aliases only.
     */
    private static void addCustomAliasedDistinct(AliasesExcelReader subjectAliasesExcelReader, List<CustomWordsAliasesDTO> customerWordsAliases, Set<String> allAliasSet) {
        List<CustomWordsAliasesDTO> newCustomWordsAliasesDTOs = subjectAliasesExcelReader.getCustomerWordsAliases();
        for (CustomWordsAliasesDTO newCustomWordsAliasesDTO : newCustomWordsAliasesDTOs) {
            // The query texts are compared with equals, so an entry with a null query would throw
            // here.
            Optional<CustomWordsAliasesDTO> aliasesDTO = customerWordsAliases.stream().filter(c -> c.getSentence().getQuery().equals(newCustomWordsAliasesDTO.getSentence().getQuery())).findAny();
            if (aliasesDTO.isPresent()) {
                List<String> newAliases = newCustomWordsAliasesDTO.getAliases().stream().filter(a -> !allAliasSet.contains(a)).collect(Collectors.toList());
                if (!newAliases.isEmpty()) {
                    aliasesDTO.get().getAliases().addAll(newAliases);
                    allAliasSet.addAll(newAliases);
                }
            } else {
                List<String> newAliases = new ArrayList<>();
                for (String alias : newCustomWordsAliasesDTO.getAliases()) {
                    // Set.add returns false for an alias already present, so this call both
                    // filters and records; repeats inside the new entry are dropped as well.
                    // Example: set {a} and new aliases [a, b, b] keep only [b], and the set
                    // becomes {a, b}.
                    if (allAliasSet.add(alias)) {
                        newAliases.add(alias);
                    }
                }
                newCustomWordsAliasesDTO.setAliases(newAliases);
                customerWordsAliases.add(newCustomWordsAliasesDTO);
            }
        }
    }

    /**
     * Importing only appends. Stored aliases are kept, and a sheet alias is taken only if it is
     * not yet used anywhere in the subject. Sheet rows without an entry in the list, fields
     * or enum values, are added whole. The DTO lists are
     * changed in place and must be mutable.
     */
    private static void addTableAliasesDistinct(List<TableAliasesDTO> tableAliases, AliasesExcelReader subjectAliasesExcelReader, Set<String> allAliasSet) {
        for (TableAliasesDTO tableAlias : tableAliases) {
            //添加表别名
            List<String> aliases = ListUtils.emptyIfNull(tableAlias.getAliases());
            // Sheet content is looked up by the DTO's table name, so a table whose name was not
            // filled in finds only what the reader holds for that name.
            List<String> newTableAliases = ListUtils.emptyIfNull(subjectAliasesExcelReader.getTableAliases(tableAlias.getTableName()));
            if (!newTableAliases.isEmpty()) {
                // Example: stored aliases [x], set {x, y} and sheet aliases [y, z] leave the table
                // with [x, z] and the set with {x, y, z}.
                List<String> newAliases = newTableAliases.stream().filter(a -> !allAliasSet.contains(a)).collect(Collectors.toList());
                if (!newAliases.isEmpty()) {
                    aliases.addAll(newAliases);
                    allAliasSet.addAll(newAliases);
                }
            }
            //添加字段别名
            List<FieldAliasesDTO> fieldAliases = ListUtils.emptyIfNull(tableAlias.getFieldAliases());
            List<FieldAliasesDTO> newFieldAliases = ListUtils.emptyIfNull(subjectAliasesExcelReader.getFieldAliases(tableAlias.getTableName()));
            for (FieldAliasesDTO newFieldAlias : newFieldAliases) {
                // A stored field entry is found by field id; only the first match is used.
                Optional<FieldAliasesDTO> aliasesDTO = fieldAliases.stream().filter(f -> StringUtils.equals(f.getFieldId(), newFieldAlias.getFieldId())).findAny();
                if (aliasesDTO.isPresent()) {
                    List<String> newAliases = newFieldAlias.getAliases().stream().filter(a -> !allAliasSet.contains(a)).collect(Collectors.toList());
                    if (!newAliases.isEmpty()) {
                        aliasesDTO.get().getAliases().addAll(newAliases);
                        allAliasSet.addAll(newAliases);
                    }
                } else {
                    fieldAliases.add(newFieldAlias);
                    allAliasSet.addAll(newFieldAlias.getAliases());
                }
            }
            //添加字段枚举值别名
            List<DimensionEnumAliasesDTO> dimensionEnumAliases = ListUtils.emptyIfNull(tableAlias.getDimensionEnumAliases());
            List<DimensionEnumAliasesDTO> newDimensionEnumAliases = ListUtils.emptyIfNull(subjectAliasesExcelReader.getDimensionEnumAliases(tableAlias.getTableName()));
            for (DimensionEnumAliasesDTO newDimensionEnumAlias : newDimensionEnumAliases) {
                // Enum entries are matched on the pair of field id and enum value, so the same
                // value under two fields stays separate.
                Optional<DimensionEnumAliasesDTO> aliasesDTO = dimensionEnumAliases.stream().filter(d -> StringUtils.equals(d.getFieldId(), newDimensionEnumAlias.getFieldId()) && StringUtils.equals(d.getDimensionEnum(), newDimensionEnumAlias.getDimensionEnum())).findAny();
                if (aliasesDTO.isPresent()) {
                    List<String> newAliases = newDimensionEnumAlias.getEnumAliases().stream().filter(a -> !allAliasSet.contains(a)).collect(Collectors.toList());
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
                .flatMap(f -> f.getAliases().stream()).collect(Collectors.toList());
        List<String> dimensionEnumAliasList = tableAliasesDTO.getDimensionEnumAliases().stream()
                .flatMap(d -> d.getEnumAliases().stream()).collect(Collectors.toList());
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
        return String.join(",", aliases);
    }

    @Override
    public void configTrending(String subjectId, List<String> wordsList) {
        deleteTrendingConfig(subjectId);

        try {
            // 验证wordsList非空前提，确保空数组时插入subjectId到entity
            if (!wordsList.isEmpty()) {
                // 使用for循环遍历wordsList
                for (int i = 0; i < wordsList.size(); i++) {
                    String word = wordsList.get(i);
                    // The index is fixed before the lambda runs, because the entity is built
                    // outside the DML action.
                    TrendingEntity trendingEntity = new TrendingEntity(subjectId, word, i);
                    try {
                        ConversationDBAccessorManager.getDbAccessor().runDMLAction((context) -> {
                            context.getDAO(TrendingDAO.class).addOrUpdate(trendingEntity);
                            return null;
                        });
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            } else {
                // wordsList为空数组时，仍然插入subjectId到entity，但query字段为空
                try {
                    ConversationDBAccessorManager.getDbAccessor().runDMLAction((context) -> {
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
        // get aliases table and field
        List<TableAliasesDTO> tableAliasesDTOS = getTableAliasesWithoutName(subjectId);
        SubjectItemResponseBean subjectItems = aiSubjectService.getSubjectItem(subjectId, userAuthority);
        //只针对相应subjectId的业务包生成热词高频问
        List<TableFieldAliasesBean> tableFieldAliasesBeans = new ArrayList<>();
        List<SimplifiedBusinessTableBean> availableTables = subjectItems.getTables().getAvailableTables();
        for (SimplifiedBusinessTableBean availableTable : availableTables) {
            TableFieldAliasesBean tableFieldAliasesBean = new TableFieldAliasesBean();
            tableFieldAliasesBean.setName(availableTable.getTransferName());
            // The available table's name is used as the table id when looking up AI fields and
            // stored aliases.
            String tableId = availableTable.getName();
            List<BusinessFieldBean> aiTableFields = aiSubjectService.getAITableFields(tableId, subjectId, userAuthority);
            Optional<TableAliasesDTO> aliasesDTO = tableAliasesDTOS.stream().filter(tableAliasesDTO1 -> tableAliasesDTO1.getTableId().equals(tableId)).findFirst();
            if (aliasesDTO.isPresent()) {
                TableAliasesDTO tableAliasesDTO = aliasesDTO.get();
                tableFieldAliasesBean.setTableAliases(tableAliasesDTO.getAliases());
                List<FieldAliasesDTO> fieldAliases = tableAliasesDTO.getFieldAliases();
                List<FieldAliasesBean> fieldAliasesBeans = fieldAliases.stream().map(fieldAliasesDTO -> {
                    FieldAliasesBean fieldAliasesBean = new FieldAliasesBean();
                    Optional<BusinessFieldBean> businessFieldBean = aiTableFields.stream().filter(af -> af.getId().equals(fieldAliasesDTO.getFieldId())).findFirst();
                    // A stored field alias whose field id is missing from the AI table fields
                    // makes the whole call fail.
                    fieldAliasesBean.setFieldName(businessFieldBean.orElseThrow(() -> new RuntimeException("field not found")).getTransferName());
                    fieldAliasesBean.setFieldAliases(fieldAliasesDTO.getAliases());
                    return fieldAliasesBean;
                }).collect(Collectors.toList());
                tableFieldAliasesBean.setTableFields(fieldAliasesBeans);
            } else {
                // Tables without stored aliases list every AI field by transfer name with no
                // aliases.
                List<FieldAliasesBean> fieldAliasesBeans = aiTableFields.stream().map(af -> {
                    FieldAliasesBean fieldAliasesBean = new FieldAliasesBean();
                    fieldAliasesBean.setFieldName(af.getTransferName());
                    fieldAliasesBean.setFieldAliases(Collections.emptyList());
                    return fieldAliasesBean;
                }).collect(Collectors.toList());
                tableFieldAliasesBean.setTableFields(fieldAliasesBeans);
                tableFieldAliasesBean.setTableAliases(Collections.emptyList());
            }
            tableFieldAliasesBeans.add(tableFieldAliasesBean);
        }
        CopilotLLMConfigBean copilotLLMConfigBean = getCopilotLLMConfigBean();
        List<String> recommendList = copilotConnector.getRecommendList(tableFieldAliasesBeans, userAuthority, copilotLLMConfigBean);
        List<String> trending = getTrending(subjectId);
        // The HashSet drops repeats between stored and recommended words, and the new order
        // indices follow the set's iteration order, so the previous ordering is not kept.
        Set<String> trendingList = new HashSet<>(trending);
        trendingList.addAll(recommendList);
        configTrending(subjectId, new ArrayList<>(trendingList));
    }

    @Override
    public List<String> getTrending(String subjectId) {
        try {
            List<TrendingEntity> trendingEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction((context) -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", ConversationSubjectUtil.getStandardSubjectId(subjectId))).addSort("queryOrder", false);
                return context.getDAO(TrendingDAO.class).find(queryCondition);
            });
            return trendingEntities.stream().map(TrendingEntity::getQuery).collect(Collectors.toList());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<ConfigSubjectDTO> getTrendingSubjects(UserAuthority authorityUser) {
        try {
            List<TrendingEntity> trendingEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction((context) -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                return context.getDAO(TrendingDAO.class).find(queryCondition);
            });
            List<String> subjectIds = trendingEntities.stream().map(TrendingEntity::getSubjectId).distinct().filter(Objects::nonNull).collect(Collectors.toList());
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

        return host.matches("^(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)){3}$") || host.matches("^([a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,}$") || "localhost".equalsIgnoreCase(host) || validIPv6(host);
    }

    /**
     * True only when resolution yields an Inet6Address; an unresolvable name returns false instead
     * of throwing.
     */
    private static boolean validIPv6(String ip) {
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
            this.connectorConfig.setPort(port);
        } else {
            throw new IllegalPortException("Invalid port: " + port);
        }
    }

    /**
     * Parses the text as an int and checks the inclusive MIN_PORT to MAX_PORT range; null,
     * non-numeric or out-of-int text makes parseInt throw NumberFormatException, which yields
     * false.
     */
    private boolean validPort(String portStr) {
        try {
            int port = Integer.parseInt(portStr);
            return port >= ConversationConstants.MIN_PORT && port <= ConversationConstants.MAX_PORT;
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
        } catch (AIServerError exception) {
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
            // endPoint and deploymentName are read from the params map by cast, so a non-String
            // value there throws ClassCastException.
            requestBean.setBase_url((String) configBean.getParams().get("endPoint"));
            requestBean.setService_name(configBean.getModelName());
            requestBean.setModel_name((String) configBean.getParams().get("deploymentName"));
            String post = HttpRequestUtil.post(llmTestUrl, ConversationMapper.write(requestBean));
            LLMAliveResponseBean response = ConversationMapper.read(post, LLMAliveResponseBean.class);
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
    public void setCopilotLLMConfigBean(CopilotLLMConfigBean copilotLLMConfigBean) {
        copilotConfig.setCopilotLLMConfigBean(copilotLLMConfigBean);
    }

    @Override
    public void setAlternativeCopilotLLMConfigBean(CopilotLLMConfigBean copilotLLMConfigBean) {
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
    public boolean isLLMAlive(CopilotLLMConfigBean llmConfig, AICloudUrlBean aiCloud, UserAuthority userAuthority) {
        return copilotConnector.testAlive(userAuthority, llmConfig, aiCloud);
    }

    @Override
    public boolean isAlternativeLLMAlive(CopilotLLMConfigBean alternativeLLMConfig, AICloudUrlBean aiCloud, UserAuthority userAuthority) {
        return copilotConnector.testReasoningLLMAlive(userAuthority, alternativeLLMConfig, aiCloud);
    }

    @Override
    public void setKnowledgeConfig(KnowledgeConfigBean configBean) {
        this.knowledgeConfig.setEnable(configBean.isEnable());
        this.knowledgeConfig.setName(configBean.getName());
        this.knowledgeConfig.setDescription(configBean.getDescription());
        this.knowledgeConfig.setUrl(configBean.getUrl());
        this.knowledgeConfig.setStream(configBean.isStreamAPI());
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
        return new PreChatConfigBean(preChatConfig.isEnable(), preChatConfig.getUrl());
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


    @NotNull
    private List<String> getSubjectNames(List<String> subjectIds, UserAuthority authorityUser) {
        return subjectIds.stream().map(id -> {
            try {
                if (ConversationSubjectUtil.isDCSubjectId(id)) {
                    return null;
                }
                return aiSubjectService.getSubjectItem(id, authorityUser).getName();
            } catch (Exception e) {
                return null;
            }
        }).collect(Collectors.toList());
    }


    @Override
    public void deleteTrendingConfig(String subjectId) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction((context) -> {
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
        List<DomainQuestionEntity> domainQuestionEntities = null;
        if (domainQuestions.size() == 1) {
            String domainSubjectId = domainQuestions.keySet().stream().findFirst().orElseThrow(() -> new RuntimeException("unexpected set"));
            Map<String, List<String>> domainQuestionMap = domainQuestions.get(domainSubjectId);
            if (domainQuestionMap.isEmpty()) {
                domainQuestionEntities = Collections.singletonList(new DomainQuestionEntity(domainSubjectId, null, null));
            } else {
                domainQuestionEntities = getDomainQuestionsEntities(domainQuestions);
            }
        } else {
            domainQuestionEntities = getDomainQuestionsEntities(domainQuestions);
        }
        try {
            List<DomainQuestionEntity> finalDomainQuestionEntities = domainQuestionEntities;
            // Old rows are removed in a separate DML action before the insert action runs.
            deleteDomainQuestions(subjectId);
            ConversationDBAccessorManager.getDbAccessor().runDMLAction((context) -> {
                finalDomainQuestionEntities.forEach(f -> {
                    try {
                        QueryConditionImpl queryCondition = new QueryConditionImpl();
                        queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                        context.getDAO(DomainQuestionDAO.class).addOrUpdate(f);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
                return null;
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Flattens the nested map into one entity per child question; a domain question with an empty
     * child list produces no row.
     */
    @NotNull
    private static List<DomainQuestionEntity> getDomainQuestionsEntities(Map<String, Map<String, List<String>>> domainQuestions) {
        return domainQuestions.entrySet().stream()
                .flatMap(subject -> subject.getValue().entrySet().stream()
                        .flatMap(child -> child.getValue().stream()
                                .map(childQuery -> new DomainQuestionEntity(
                                        subject.getKey(),
                                        child.getKey(),
                                        childQuery
                                ))
                        )
                )
                .collect(Collectors.toList());
    }

    @Override
    public Map<String, List<String>> getDomainQuestions(String subjectId) {
        try {
            List<DomainQuestionEntity> domainQuestionEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction((context) -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                return context.getDAO(DomainQuestionDAO.class).find(queryCondition);
            });
            Map<String, List<String>> domainQuestionsMap = new LinkedHashMap<>();
            for (DomainQuestionEntity domainQuestionEntity : domainQuestionEntities) {
                // 获取主问题主键
                if (!StringUtils.isEmpty(domainQuestionEntity.getDomainQuestion())) {
                    domainQuestionsMap
                            .computeIfAbsent(domainQuestionEntity.getDomainQuestion(), k -> new ArrayList<>())
                            .add(domainQuestionEntity.getChildQuestion());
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
            ConversationDBAccessorManager.getDbAccessor().runDMLAction((context) -> {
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
            List<DomainQuestionEntity> domainQuestionEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction((context) -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                return context.getDAO(DomainQuestionDAO.class).find(queryCondition);
            });
            List<String> subjectIds = domainQuestionEntities.stream().map(DomainQuestionEntity::getSubjectId).collect(Collectors.toList());
            return getConfigSubjectDTOS(authorityUser, subjectIds);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Writes each table DTO through refreshAliasEntitiesInTable, then replaces the subject's
     * custom words and, when configParams is true, its parameters. Row ids are composed from
     * subject, table, field and enum value. Tables are handled one at a time, so a duplicate-alias
     * error in a later table is raised after earlier tables were already passed to
     * refreshAliasEntitiesInTable.
     */
    private void saveAliases(String subjectId, List<TableAliasesDTO> tableAliasesDTOs, List<CustomWordsAliasesDTO> customWordsAliasesList, List<ConversationParamDTO> params, boolean configParams) {
        for (TableAliasesDTO tableAliasesDTO : tableAliasesDTOs) {
            // The table row gets the composed id, the raw table id and the comma-joined table
            // aliases.
            TableAliasesEntity tableAliasesEntity = new TableAliasesEntity(subjectId, getTableId(subjectId, tableAliasesDTO), tableAliasesDTO.getTableId(), getAliasesStringToSave(tableAliasesDTO.getAliases()));
            // The set is per table and covers field aliases only: the same alias on two fields of
            // one table raises FieldsDuplicateAliasError, while repeats across tables, or between
            // a table alias and a field alias, pass here. Example: fields f1 [a] and f2 [a] in one
            // table fail; f1 [a] in T1 and f2 [a] in T2 are saved.
            Set<String> aliasSet = new HashSet<>();
            List<FieldAliasesEntity> fieldAliasesEntities = tableAliasesDTO.getFieldAliases().stream().map(fieldDTO -> {
                for (String alias : fieldDTO.getAliases()) {
                    if (!aliasSet.add(alias)) {
                        throw new FieldsDuplicateAliasError("duplicate field alias: [" + alias + "]");
                    }
                }
                return new FieldAliasesEntity(getFieldId(subjectId, tableAliasesDTO, fieldDTO), subjectId, tableAliasesDTO.getTableId(), fieldDTO.getFieldId(), String.join(",", fieldDTO.getAliases()));
            }).collect(Collectors.toList());
            // Enum rows get ids that include the enum value, so one field can hold many enum rows;
            // their aliases are not checked for repeats here.
            List<DimensionEnumAliasesEntity> dimensionEnumAliasesEntities = tableAliasesDTO.getDimensionEnumAliases().stream().map(dimensionEnumAliasesDTO -> new DimensionEnumAliasesEntity(getDimensionEnumId(subjectId, tableAliasesDTO, dimensionEnumAliasesDTO.getFieldId(), dimensionEnumAliasesDTO.getDimensionEnum()), subjectId, tableAliasesDTO.getTableId(), dimensionEnumAliasesDTO.getFieldId(), dimensionEnumAliasesDTO.getDimensionEnum(), String.join(",", dimensionEnumAliasesDTO.getEnumAliases()))).collect(Collectors.toList());
            try {
                String tableId = tableAliasesDTO.getTableId();
                refreshAliasEntitiesInTable(subjectId, tableId, fieldAliasesEntities, tableAliasesEntity, dimensionEnumAliasesEntities);
            } catch (Exception e) {
                // On failure the whole DTO list is serialized for the log before rethrowing.
                String aliases = ConversationMapper.write(tableAliasesDTOs);
                FineLoggerFactory.getLogger().error("save table aliases error", aliases);
                throw new RuntimeException(e);
            }
        }
        try {
            // Custom words are replaced as a block: every row of the subject is removed and the
            // list reinserted in the same DML action, with ids made from the subject and the query
            // text.
            ConversationDBAccessorManager.getDbAccessor().runDMLAction((context) -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                context.getDAO(CustomWordsAliasesDAO.class).remove(queryCondition);
                customWordsAliasesList.forEach(customerWordsAliasesDTO -> {
                    try {
                        context.getDAO(CustomWordsAliasesDAO.class).addOrUpdate(new CustomWordsAliasesEntity(getCustomWordsAliasesId(subjectId, customerWordsAliasesDTO.getSentence()), subjectId, ConversationMapper.write(customerWordsAliasesDTO.getSentence()), String.join(",", customerWordsAliasesDTO.getAliases())));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
                return null;
            });
            if (configParams) {
                // Parameter rows are replaced the same way, with fields serialized and aliases
                // comma-joined.
                ConversationDBAccessorManager.getDbAccessor().runDMLAction((context) -> {
                    QueryConditionImpl queryCondition = new QueryConditionImpl();
                    queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                    context.getDAO(ParameterDAO.class).remove(queryCondition);
                    params.forEach(paramDTO -> {
                        try {
                            context.getDAO(ParameterDAO.class).addOrUpdate(new ParameterEntity(subjectId, paramDTO.getKey(), ConversationMapper.write(paramDTO.getFields()), String.join(",", paramDTO.getAlias())));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
                    return null;
                });
            }
        } catch (Exception e) {
            // Both input lists are serialized for the log, since the failure may come from either
            // block.
            String customAliases = ConversationMapper.write(customWordsAliasesList);
            String paramAliases = ConversationMapper.write(params);
            FineLoggerFactory.getLogger().error("save aliases error", customAliases);
            FineLoggerFactory.getLogger().error("save param aliases error", paramAliases);
            throw new RuntimeException(e);
        }
    }

    /**
     * For one subject and table, replaces the field rows, then the table row, then the enum rows,
     * each as remove-then-insert inside one DML action. Rows of other tables in the subject are
     * not touched, so a table missing from the DTO list keeps its stored aliases.
     */
    private static void refreshAliasEntitiesInTable(String subjectId, String tableId, List<FieldAliasesEntity> fieldAliasesEntities, TableAliasesEntity tableAliasesEntity, List<DimensionEnumAliasesEntity> dimensionEnumAliasesEntities) throws Exception {

        ConversationDBAccessorManager.getDbAccessor().runDMLAction((context) -> {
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
        ConversationDBAccessorManager.getDbAccessor().runDMLAction((context) -> {
            QueryConditionImpl queryCondition = new QueryConditionImpl();
            queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
            queryCondition.addRestriction(new EqRestriction("tableId", tableId));
            context.getDAO(TableAliasesDAO.class).remove(queryCondition);
            context.getDAO(TableAliasesDAO.class).addOrUpdate(tableAliasesEntity);
            return null;
        });

        ConversationDBAccessorManager.getDbAccessor().runDMLAction((context) -> {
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
        return String.format("%s-%s", subjectId, querySentence.getQuery());
    }

    /**
     * Null or empty text gives a new empty ArrayList; otherwise the text is split on commas.
     * String.split drops trailing empty pieces, so "a,b," gives [a, b] while "a,,b" gives [a, "",
     * b].
     */
    private static List<String> spiltAliases(String aliases) {
        if (StringUtils.isEmpty(aliases)) {
            return new ArrayList<>();
        }
        return Arrays.stream(aliases.split(",")).collect(Collectors.toList());
    }

    /**
     * Expects index-aligned id and name lists, skips entries whose name is null, and reads each
     * position from the position map by subject id.
     */
    private List<ConfigSubjectDTO> transferTableDTO(List<String> subjectIds, List<String> subjectNames, ResourcePositionBean
            positionBean) {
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
     * Eagerly built when the class initializes, which runs the field initializers and their
     * ConversationContext lookups at that moment.
     */
    private static final FineConversationConfigService INSTANCE = new FineConversationConfigService();

    public static FineConversationConfigService getInstance() {
        return INSTANCE;
    }

    @Data
    private static class LLMAliveRequestBean {
        private String api_key;
        private String base_url;
        private String service_name;
        private String model_name;
    }

    /**
     * Reply of the model check; only the successful flag is read.
     */
    @Data
    private static class LLMAliveResponseBean {
        private boolean successful;
    }

}
