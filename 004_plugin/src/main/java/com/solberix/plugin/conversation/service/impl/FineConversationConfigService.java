/*
 * Keeps the per-subject configuration behind the conversation feature. It stores aliases for
 * tables, fields, dimension enum values and custom words, plus trending queries, domain questions
 * and parameters, through DAOs run inside query or DML actions of the shared DB accessor. It also
 * passes connection, LLM, knowledge and pre-chat settings to singleton config objects. Alias edits
 * from a request, from the LLM auto-config and from an uploaded Excel sheet all end in
 * saveAliases, which rewrites the stored rows table by table. Before new aliases are merged, a set
 * of the subject's stored aliases is built so an alias string is not added twice across tables,
 * fields, enums and custom words.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.burger.api.bean.configuration.table.SimplifiedBusinessTableBean;
import com.solberix.burger.api.bean.configuration.table.field.BusinessFieldBean;
import com.solberix.burger.api.request.configuration.ResourceIdsRequestBean;
import com.solberix.burger.api.response.configuration.subject.SubjectItemResponseBean;
import com.solberix.burger.api.response.configuration.table.ResourcePositionBean;
import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.user.authority.UserAuthority;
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
import com.solberix.plugin.conversation.config.KnowledgeConfig;
import com.solberix.plugin.conversation.config.PreChatConfig;
import com.solberix.plugin.conversation.config.PredictConfig;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.connector.config.AliasConfigProgressCache;
import com.solberix.plugin.conversation.connector.config.ConnectorConfig;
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
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every field below is filled when an instance is built, including the eager INSTANCE at the
 * bottom. The ConversationContext.getBean lookups therefore run when this class is initialised,
 * not on first use.
 */
@AutoBind
public class FineConversationConfigService implements ConversationConfigService {

    /**
     * Classpath paths inside the plugin, opened by downloadAliasesTemplate through the current
     * plugin context; the DC template is picked only for ids that ConversationSubjectUtil reports
     * as DC subjects.
     */
    public static final String ALIASES_TEMPLATE = "com/solberix/plugin/conversation/alias/subject-template.xlsx";
    public static final String DC_ALIASES_TEMPLATE = "com/solberix/plugin/conversation/alias/dc-subject-template.xlsx";


    /**
     * These config objects come from getInstance calls, and the setters in this class write
     * straight into them. A change made here is therefore seen by every other reader of the same
     * config object, not just this service.
     */
    private final ConnectorConfig connectorConfig = ConnectorConfig.getInstance();
    private final CopilotConfig copilotConfig = CopilotConfig.getInstance();
    private final KnowledgeConfig knowledgeConfig = KnowledgeConfig.getInstance();
    private final PreChatConfig preChatConfig = PreChatConfig.getInstance();
    /**
     * Collaborator beans are fetched once, at construction, and reused for every call;
     * aiSubjectService supplies schemas and subject items, and the two connectors reach the AI and
     * LLM back ends.
     */
    private final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);

    private final CopilotConnector copilotConnector = ConversationContext.getBean(CopilotConnector.class);
    private final ConversationSubjectService aiSubjectService = ConversationContext.getBean(ConversationSubjectService.class);
    private final AliasConfigProgressCache aliasConfigProgressCache = ConversationContext.getBean(AliasConfigProgressCache.class);
    private final PredictConfig predictConfig = PredictConfig.getInstance();

    /**
     * Reads every table alias row with an empty condition, so rows of all subjects are returned.
     * It keeps each subject id once, in first-seen order, and hands the ids to
     * getConfigSubjectDTOS for the authority check, naming and positions. Any failure, checked or
     * not, leaves as a RuntimeException.
     */
    @Override
    public List<ConfigSubjectDTO> getAliasSubjects(UserAuthority userAuthority) {
        try {
            List<TableAliasesEntity> aliasesEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                return context.getDAO(TableAliasesDAO.class).find(queryCondition);
            });
            List<String> subjectIds = aliasesEntities.stream().map(TableAliasesEntity::getSubjectId).distinct().collect(Collectors.toList());
            return getConfigSubjectDTOS(userAuthority, subjectIds);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @NotNull
    @Override
    public List<ConfigSubjectDTO> getConfigSubjectDTOS(UserAuthority userAuthority, List<String> subjectIds) {
        try {
            subjectIds = subjectIds.stream().distinct().collect(Collectors.toList());
            List<String> authSubjectIds = getAuthSubjectIds(userAuthority, subjectIds);
            List<String> transferNames = getSubjectNames(authSubjectIds, userAuthority);
            // A copy is needed because transferNames is reassigned two lines down, and the lambda
            // below may only capture an effectively final variable.
            List<String> finalTransferNames = transferNames;
            // This filter must run before transferNames is compacted, since it picks ids by their
            // index in the uncompacted name list.
            authSubjectIds = IntStream.range(0, transferNames.size()).filter(i -> finalTransferNames.get(i) != null).mapToObj(authSubjectIds::get).collect(Collectors.toList());
            transferNames = transferNames.stream().filter(Objects::nonNull).collect(Collectors.toList());
            ResourceIdsRequestBean resourceIdsRequestBean = new ResourceIdsRequestBean();
            resourceIdsRequestBean.setIds(authSubjectIds);
            // Positions are requested only for ids that survived the filters. transferTableDTO
            // reads the returned map by id, so an id with no entry ends up with a null position.
            ResourcePositionBean tablePositions = StableManager.getContext().getServiceBean(FinePositionService.class).getSubjectPositions(resourceIdsRequestBean, userAuthority);
            return transferTableDTO(authSubjectIds, transferNames, tablePositions);
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setPredictionEnable(boolean predictionEnable) {
        predictConfig.setEnable(predictionEnable);
    }

    @Override
    public boolean getPredictionEnable() {
        return predictConfig.isEnable();
    }

    /**
     * Only the first entry of the admin id list is compared with the user. For that user the input
     * ids come back unchanged, with no existence check. Any other user gets the ids for which the
     * subject cell returns a present Optional, in the iteration order of the returned map rather
     * than the input order.
     */
    private static List<String> getAuthSubjectIds(UserAuthority userAuthority, List<String> subjectIds) throws FineEngineException {
        List<String> authSubjectIds = null;
        List<String> adminUserIdList = null;
        try {
            // A failure while reading the admin list is wrapped in a RuntimeException, not the
            // declared FineEngineException.
            adminUserIdList = UserService.getInstance().getAdminUserIdList();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (adminUserIdList != null && !adminUserIdList.isEmpty() && userAuthority.getUserId().equals(adminUserIdList.get(0))) {
            return subjectIds;
        }
        Map<String, Optional<FineSubjectVO>> subjectVOs = CellManager.getCell().subjectCell().getSubject(subjectIds, userAuthority);

        authSubjectIds = subjectVOs.entrySet().stream().filter(entry -> entry.getValue().isPresent()).map(Map.Entry::getKey).collect(Collectors.toList());
        return authSubjectIds;
    }

    @Override
    public void configAliases(String subjectId, List<TableAliasesDTO> tableAliasesDTOs, List<CustomWordsAliasesDTO> customerWordsAliasesList, List<ConversationParamDTO> params) {
        saveAliases(subjectId, tableAliasesDTOs, customerWordsAliasesList, ListUtils.emptyIfNull(params), true);
    }

    /**
     * Used by autoConfigAliases and by both Excel upload paths. The empty list and false flag
     * leave the subject's stored parameters as they are.
     */
    public void configAliases(String subjectId, List<TableAliasesDTO> tableAliasesDTOs, List<CustomWordsAliasesDTO> customerWordsAliasesList) {
        saveAliases(subjectId, tableAliasesDTOs, customerWordsAliasesList, Collections.emptyList(), false);
    }

    @Override
    public List<TableAliasesDTO> autoConfigAliases(String subjectId, List<TableAliasesDTO> tableAliasesDTOs, UserAuthority userAuthority, List<CustomWordsAliasesDTO> customerWordsAliasesList) {
        // When the auto-config switch is off, this throws before any LLM call or database access.
        if (!CopilotLLMEnableCheckUtil.checkAutoConfigEnabled()) {
            throw new RuntimeException("「大模型设置-一键配置」开关未开启");
        }
        CopilotLLMConfigBean copilotLLMConfigBean = getCopilotLLMConfigBean();
        List<TableFieldAliasesBean> tableFieldAliasesBeans = getTableFieldAliasesBeans(tableAliasesDTOs);
        List<TableFieldAliasesBean> tableFieldAliases = copilotConnector.getTableFieldAliasesSegmentLoop(subjectId, tableFieldAliasesBeans, userAuthority, copilotLLMConfigBean, getAICloud());
        //已存在的别名，包括表、字段和自定义词条
        Set<String> allAliasSet = getAllAliasSet(subjectId);

        for (int i = 0; i < tableAliasesDTOs.size(); i++) {
            TableAliasesDTO tableAliasesDTO = tableAliasesDTOs.get(i);
            // Reply tables are matched to request tables by name, so renaming either side breaks
            // the match and this throws instead of skipping the table.
            TableFieldAliasesBean tableFieldAliasesBean = tableFieldAliases.stream().filter(t -> t.getName().equals(tableAliasesDTO.getTableName())).findFirst().orElseThrow(() -> new RuntimeException("table not found"));
            tableFieldAliasesBean.getTableAliases().forEach(newAlias -> addTableAliasDistinct(newAlias, tableAliasesDTO, tableAliasesDTOs, allAliasSet));
            List<FieldAliasesDTO> fieldAliases = tableAliasesDTO.getFieldAliases();
            List<FieldAliasesBean> tableFields = tableFieldAliasesBean.getTableFields();
            // Fields are paired by position j, not by name. The reply must list the same fields in
            // the same order, with at least as many entries as fieldAliases, or tableFields.get(j)
            // throws.
            for (int j = 0; j < fieldAliases.size(); j++) {
                FieldAliasesDTO fieldAliasesDTO = fieldAliases.get(j);
                FieldAliasesBean tableFieldBean = tableFields.get(j);
                tableFieldBean.getFieldAliases().forEach(newFieldAlias -> addFieldAliasDistinct(newFieldAlias, tableAliasesDTO, fieldAliasesDTO, allAliasSet));
            }
        }
        // The three-argument overload skips the parameter rewrite in saveAliases, so any stored
        // parameters for the subject are kept.
        configAliases(subjectId, tableAliasesDTOs, customerWordsAliasesList);
        // Holds the same list objects the caller passed, now carrying the accepted LLM aliases.
        return tableAliasesDTOs;
    }

    @Override
    public AliasConfigProgressBean getAutoConfigAliasesProgress(String subjectId) {
        // Returns whatever AliasConfigProgressCache holds for this subject id; nothing in this
        // class writes to that cache.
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
        return tableAliasesDTOs.stream().map(t -> {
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
    }

    /**
     * Accepts newAlias for a field only if it is in neither the subject-wide set nor the alias
     * list of another field in the same table. Fields count as other when their transferName
     * differs. An accepted alias also goes into allAliasSet, so a later suggestion with the same
     * text is rejected. Example: field A gets "rev", then field B is offered "rev" and skips it
     * because the set now contains it.
     */
    private static void addFieldAliasDistinct(String newAlias, TableAliasesDTO currentTable, FieldAliasesDTO currentField, Set<String> allAliasSet) {
        String currentName = currentField.getTransferName();
        List<String> currentAliases = currentField.getAliases();
        if (allAliasSet.contains(newAlias)) {
            return;
        }
        List<String> otherFieldAliases = currentTable.getFieldAliases().stream().filter(f -> !f.getTransferName().equals(currentName)).flatMap(f -> f.getAliases().stream()).collect(Collectors.toList());
        if (otherFieldAliases.contains(newAlias)) {
            return;
        }
        currentAliases.add(newAlias);
        allAliasSet.add(newAlias);
    }

    /**
     * Same rule as addFieldAliasDistinct, one level up. A suggested table alias is dropped if it
     * is in the set or already belongs to another table in the request list, with tables compared
     * by tableName.
     */
    private static void addTableAliasDistinct(String newAlias, TableAliasesDTO currentTable, List<TableAliasesDTO> aliasesDTOList, Set<String> allAliasSet) {
        String currentName = currentTable.getTableName();
        List<String> currentAliases = currentTable.getAliases();

        if (allAliasSet.contains(newAlias)) {
            return;
        }
        List<String> otherTableAliases = aliasesDTOList.stream().filter(t -> !t.getTableName().equals(currentName)).flatMap(t -> t.getAliases().stream()).collect(Collectors.toList());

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

    @Override
    public List<TableAliasesDTO> getTableAliasesWithoutName(String subjectId) {
        // DC subjects have no per-table schema here; their aliases come back as a single synthetic
        // table from getDCTableAliases.
        if (ConversationSubjectUtil.isDCSubjectId(subjectId)) {
            return getDCTableAliases();
        }
        try {
            SubjectSchemaBean subjectSchemaBean = aiSubjectService.loadPlainSubjectSchemaBean(subjectId, UserAuthorityUtil.constructAdminAuthority());
            List<FieldAliasesEntity> aliasesEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                return context.getDAO(FieldAliasesDAO.class).find(queryCondition);
            });
            List<TableAliasesEntity> tableAliasesEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                return context.getDAO(TableAliasesDAO.class).find(queryCondition);
            });
            List<DimensionEnumAliasesEntity> dimensionEnumAliasesEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                return context.getDAO(DimensionEnumAliasesDAO.class).find(queryCondition);
            });
            List<TableAliasesDTO> tableAliasesDTOS = new ArrayList<>();
            Set<String> tableIds = subjectSchemaBean.findAllTables().stream().map(TableSchemaBean::getTableId).collect(Collectors.toSet());
            for (String tableId : tableIds) {
                List<FieldAliasesDTO> fieldAliasesDTOS = aliasesEntities.stream().filter(fieldAliasesEntity -> fieldAliasesEntity.getTableId().equals(tableId)).map(f -> new FieldAliasesDTO(f.getFieldId(), "", spiltAliases(f.getAliases()))).collect(Collectors.toList());
                List<DimensionEnumAliasesDTO> dimensionEnumAliasesDTOS = dimensionEnumAliasesEntities.stream().filter(d -> d.getTableId().equals(tableId)).map(d -> new DimensionEnumAliasesDTO(d.getFieldId(), "", d.getDimensionEnum(), spiltAliases(d.getAliases()))).collect(Collectors.toList());
                // Only the first matching table row is used if more than one row shares the table
                // id.
                Optional<TableAliasesEntity> tableAliasesEntity = tableAliasesEntities.stream().filter(entity -> entity.getTableId().equals(tableId)).findFirst();
                // No table row yields an empty string, which spiltAliases turns into an empty list
                // rather than null.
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
     * Reads rows stored under the fixed subject id QA_DATA_CENTER_SUBJECT_ID and groups them by
     * field id. For each field, the row whose tableId is DC_SUBJECT_TABLE_ID wins as it stands.
     * Otherwise the aliases of all its rows are merged through a set, which removes duplicates and
     * loses order. Example: rows for field f in tables t1 "a,b" and t2 "b,c", none in
     * DC_SUBJECT_TABLE_ID, give f the aliases a, b and c.
     */
    private List<TableAliasesDTO> getDCTableAliases() {
        try {
            TableAliasesDTO dcTableAlias = new TableAliasesDTO();
            List<FieldAliasesEntity> aliasesEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", "QA_DATA_CENTER_SUBJECT_ID"));
                return context.getDAO(FieldAliasesDAO.class).find(queryCondition);
            });
            List<DimensionEnumAliasesEntity> dimensionEnumAliasesEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", "QA_DATA_CENTER_SUBJECT_ID"));
                return context.getDAO(DimensionEnumAliasesDAO.class).find(queryCondition);
            });
            List<FieldAliasesDTO> fieldAliasesDTOS;
            if (CollectionUtils.isEmpty(aliasesEntities)) {
                fieldAliasesDTOS = new ArrayList<>();
            } else {
                fieldAliasesDTOS = aliasesEntities.stream().collect(Collectors.groupingBy(FieldAliasesEntity::getFieldId)).entrySet().stream()
                        .map(entry -> entry.getValue().stream().filter(e1 -> "DC_SUBJECT_TABLE_ID".equals(e1.getTableId())).findFirst()
                                .map(f -> new FieldAliasesDTO(f.getFieldId(), "", spiltAliases(f.getAliases())))
                                .orElseGet(() -> {
                                    Set<String> aliases = entry.getValue().stream().flatMap(e1 -> spiltAliases(e1.getAliases()).stream()).collect(Collectors.toSet());
                                    return new FieldAliasesDTO(entry.getKey(), "", new ArrayList<>(aliases));
                                })).collect(Collectors.toList());
            }
            List<DimensionEnumAliasesDTO> dimensionEnumAliasList;
            if (CollectionUtils.isEmpty(dimensionEnumAliasesEntities)) {
                dimensionEnumAliasList = new ArrayList<>();
            } else {
                // Enum rows are grouped by field id only. The preferred-row branch keeps that one
                // row's enum value, and the fallback takes the first row's enum value while
                // pooling aliases from every enum row of the field.
                dimensionEnumAliasList = dimensionEnumAliasesEntities.stream()
                        .collect(Collectors.groupingBy(DimensionEnumAliasesEntity::getFieldId)).entrySet().stream()
                        .map(entry -> entry.getValue().stream().filter(e1 -> "DC_SUBJECT_TABLE_ID".equals(e1.getTableId())).findFirst()
                                .map(d -> new DimensionEnumAliasesDTO(d.getFieldId(), "", d.getDimensionEnum(), spiltAliases(d.getAliases())))
                                .orElseGet(() -> {
                                    String dimensionEnum = entry.getValue().get(0).getDimensionEnum();
                                    Set<String> aliases = entry.getValue().stream().flatMap(e1 -> spiltAliases(e1.getAliases()).stream()).collect(Collectors.toSet());
                                    return new DimensionEnumAliasesDTO(entry.getKey(), "", dimensionEnum, new ArrayList<>(aliases));
                                })).collect(Collectors.toList());
            }
            // The synthetic table has the fixed id and name and no table-level aliases. The outer
            // list is a singleton, but the field and enum lists inside it are ArrayLists that the
            // upload merge appends to.
            dcTableAlias.setTableId("DC_SUBJECT_TABLE_ID");
            dcTableAlias.setTableName("DC_SUBJECT_TABLE");
            dcTableAlias.setAliases(new ArrayList<>());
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
            List<CustomWordsAliasesEntity> customWordsAliasesEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                return context.getDAO(CustomWordsAliasesDAO.class).find(queryCondition);
            });
            return customWordsAliasesEntities.stream().map(c -> new CustomWordsAliasesDTO(ConversationMapper.read(c.getSentence(), QuerySentence.class), spiltAliases(c.getAliases()))).collect(Collectors.toList());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<ConversationParamDTO> getParams(String subjectId) {
        try {
            List<ParameterEntity> paramEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                return context.getDAO(ParameterDAO.class).find(queryCondition);
            });
            return paramEntities.stream().map(e1 -> new ConversationParamDTO(e1.getParamKey(), Arrays.asList(ConversationMapper.read(e1.getFields(), ConversationParamDTO.FieldDTO[].class)), spiltAliases(e1.getAliases()))).collect(Collectors.toList());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void exportAliases(String subjectId, ServletOutputStream outputStream) {
        try {
            SubjectSchemaBean subjectSchemaBean = aiSubjectService.loadPlainSubjectSchemaBean(subjectId, UserAuthorityUtil.constructAdminAuthority());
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

    private void writeDCSubjectAliases(String subjectId, ServletOutputStream outputStream, List<TableAliasesDTO> tableAliases, SubjectSchemaBean subjectSchemaBean) {
        // Writes everything into one sheet. Each row holds the row-type label, a name, the
        // comma-joined aliases and, for enum rows, the owning field's name.
        ExcelWriter excelWriter = EasyExcel.write(outputStream).head(AliasesData.class).build();
        WriteSheet writeSheet = EasyExcel.writerSheet("指标维度").build();
        for (TableAliasesDTO tableAliasesDTO : tableAliases) {
            // For each model only its first table is searched for the stored field ids. A field
            // found in the first table of several models is written once per model, and field ids
            // not found are dropped by the nonNull filter.
            for (SubjectModelSchemaBean model : subjectSchemaBean.getModels()) {
                TableSchemaBean tableSchemaBean = model.getTables().get(0);
                List<AliasesData> fieldAliasDataList = tableAliasesDTO.getFieldAliases().stream().map(f -> {
                    Optional<TableFieldDataBean> fieldById = tableSchemaBean.findFieldById(f.getFieldId());
                    return fieldById.map(tableFieldDataBean -> new AliasesData("字段", tableFieldDataBean.getFieldData().getField().getTransferName(), getAliasesStringToExport(f.getAliases()), "")).orElse(null);
                }).filter(Objects::nonNull).collect(Collectors.toList());
                List<AliasesData> dimensionEnumAliasDataList = tableAliasesDTO.getDimensionEnumAliases().stream().map(d -> {
                    Optional<TableFieldDataBean> fieldById = tableSchemaBean.findFieldById(d.getFieldId());
                    return fieldById.map(tableFieldDataBean -> new AliasesData("维度枚举值", d.getDimensionEnum(),
                            getAliasesStringToExport(d.getEnumAliases()),
                            tableFieldDataBean.getFieldData().getField().getTransferName())).orElse(null);
                }).collect(Collectors.toList());
                excelWriter.write(fieldAliasDataList, writeSheet);
                excelWriter.write(dimensionEnumAliasDataList, writeSheet);
            }
        }
        // Custom words go at the end of the same sheet, with the sentence's query text in the name
        // column.
        List<CustomWordsAliasesDTO> customerWordsAliases = getCustomerWordsAliases(subjectId);
        List<AliasesData> aliasesData = customerWordsAliases.stream()
                .map(c -> new AliasesData("自定义词",
                        c.getSentence().getQuery(), getAliasesStringToExport(c.getAliases()), "")).collect(Collectors.toList());
        excelWriter.write(aliasesData, writeSheet);
        excelWriter.finish();
    }

    private void writeSubjectAndTableAliases(String subjectId, ServletOutputStream outputStream, List<TableAliasesDTO> tableAliases, SubjectSchemaBean subjectSchemaBean) {
        // Builds one sheet per schema table, named after the table, and skips DTOs whose table id
        // the schema no longer has.
        ExcelWriter excelWriter = EasyExcel.write(outputStream).head(AliasesData.class).build();
        for (TableAliasesDTO tableAliasesDTO : tableAliases) {
            Optional<TableSchemaBean> tableByTableId = subjectSchemaBean.findTableByTableId(tableAliasesDTO.getTableId());
            if (!tableByTableId.isPresent()) {
                continue;
            }
            TableSchemaBean tableSchemaBean = tableByTableId.get();
            // The table named public_fields is shown under a fixed label instead, and it gets no
            // table-alias row, only its field and enum rows.
            String tableName = "public_fields".equals(tableSchemaBean.getTableName()) ? "跨表字段" : tableSchemaBean.getTableName();
            AliasesData tableAliasData = new AliasesData("表", tableName, getAliasesStringToExport(tableAliasesDTO.getAliases()), "");
            List<AliasesData> fieldAliasDataList = tableAliasesDTO.getFieldAliases().stream().map(f -> {
                Optional<TableFieldDataBean> fieldById = tableSchemaBean.findFieldById(f.getFieldId());
                return fieldById.map(tableFieldDataBean -> new AliasesData("字段", tableFieldDataBean.getFieldData().getField().getTransferName(), getAliasesStringToExport(f.getAliases()), "")).orElse(null);
            }).collect(Collectors.toList());
            List<AliasesData> dimensionEnumAliasDataList = tableAliasesDTO.getDimensionEnumAliases().stream().map(d -> {
                Optional<TableFieldDataBean> fieldById = tableSchemaBean.findFieldById(d.getFieldId());
                return fieldById.map(tableFieldDataBean -> new AliasesData("维度枚举值", d.getDimensionEnum(),
                        getAliasesStringToExport(d.getEnumAliases()),
                        tableFieldDataBean.getFieldData().getField().getTransferName())).orElse(null);
            }).collect(Collectors.toList());
            WriteSheet writeSheet = EasyExcel.writerSheet(tableName).build();
            if (!"public_fields".equals(tableSchemaBean.getTableName())) {
                excelWriter.write(Collections.singletonList(tableAliasData), writeSheet);
            }
            excelWriter.write(fieldAliasDataList, writeSheet);
            excelWriter.write(dimensionEnumAliasDataList, writeSheet);
        }
        List<CustomWordsAliasesDTO> customerWordsAliases = getCustomerWordsAliases(subjectId);
        List<AliasesData> aliasesData = customerWordsAliases.stream()
                .map(c -> new AliasesData("自定义词",
                        c.getSentence().getQuery(), getAliasesStringToExport(c.getAliases()), "")).collect(Collectors.toList());
        // Custom words get their own sheet, written after every table sheet; finish() must come
        // last so the workbook is flushed to the stream.
        excelWriter.write(aliasesData, EasyExcel.writerSheet("自定义词").build());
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
     * The DC reader parses the attachment against the schema, and stored DC aliases are loaded.
     * processTableId then moves each DTO from the fixed DC table id to the real table that owns
     * its first field. The subject-wide alias set is built, table names are filled so the reader
     * can be queried by name, and the merge result is saved without touching parameters.
     */
    private void processDCAliases(String subjectId, String attachmentId) {
        SubjectSchemaBean subjectSchemaBean = aiSubjectService.loadPlainSubjectSchemaBean(subjectId, UserAuthorityUtil.constructAdminAuthority());
        Attachment attachment = AttachmentHelper.getAttachment(attachmentId);
        AliasesExcelReader subjectAliasesExcelReader = new DCAliasesExcelReader(attachment.getInputStream(), subjectSchemaBean);
        subjectAliasesExcelReader.doRead();
        List<TableAliasesDTO> tableAliasesWithoutTableName = getTableAliasesWithoutName(subjectSchemaBean.getSubjectId());
        // After this, saveAliases stores the rows under the resolved table id rather than the
        // synthetic one.
        processTableId(tableAliasesWithoutTableName, subjectSchemaBean);
        List<String> aliasesInTables = tableAliasesWithoutTableName.stream().flatMap(t -> getAllAliasListInTable(t).stream()).collect(Collectors.toList());
        List<CustomWordsAliasesDTO> customerWordsAliases = getCustomerWordsAliases(subjectSchemaBean.getSubjectId());
        List<String> allAliasListInCustomerWords = customerWordsAliases.stream().flatMap(c -> c.getAliases().stream()).collect(Collectors.toList());
        aliasesInTables.addAll(allAliasListInCustomerWords);
        Set<String> allAliasSet = new HashSet<>(aliasesInTables);
        // A table the schema does not have keeps its empty name and is looked up in the reader
        // under that name.
        tableAliasesWithoutTableName.forEach(t -> subjectSchemaBean.findTableByTableId(t.getTableId()).ifPresent(tableSchemaBean -> t.setTableName(tableSchemaBean.getTableName())));
        addDCTableAliasesDistinct(tableAliasesWithoutTableName, subjectAliasesExcelReader, allAliasSet);
        addCustomAliasedDistinct(subjectAliasesExcelReader, customerWordsAliases, allAliasSet);
        configAliases(subjectSchemaBean.getSubjectId(), tableAliasesWithoutTableName, customerWordsAliases);
    }

    private static void addDCTableAliasesDistinct(List<TableAliasesDTO> tableAliasesWithoutTableName, AliasesExcelReader subjectAliasesExcelReader, Set<String> allAliasSet) {
        // Works like addTableAliasesDistinct without the table-level step. A field matched by id,
        // or an enum matched by field id and enum value, gains only the uploaded aliases not yet
        // in the set. An unmatched entry is appended exactly as read, and its aliases are then
        // added to the set so later entries cannot reuse them.
        for (TableAliasesDTO tableAlias : tableAliasesWithoutTableName) {
            List<FieldAliasesDTO> fieldAliases = ListUtils.emptyIfNull(tableAlias.getFieldAliases());
            List<FieldAliasesDTO> newFieldAliases = ListUtils.emptyIfNull(subjectAliasesExcelReader.getFieldAliases(tableAlias.getTableName()));
            for (FieldAliasesDTO newFieldAlias : newFieldAliases) {
                Optional<FieldAliasesDTO> aliasesDTO = fieldAliases.stream()
                        .filter(f -> StringUtils.equals(f.getFieldId(), newFieldAlias.getFieldId())).findAny();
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
                        .filter(d -> StringUtils.equals(d.getFieldId(), newDimensionEnumAlias.getFieldId()) && StringUtils.equals(d.getDimensionEnum(), newDimensionEnumAlias.getDimensionEnum())).findAny();
                if (aliasesDTO.isPresent()) {
                    List<String> newAliases = newDimensionEnumAlias.getEnumAliases().stream()
                            .filter(a -> !allAliasSet.contains(a)).collect(Collectors.toList());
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

    private void configAliases(SubjectSchemaBean subjectSchemaBean, AliasesExcelReader subjectAliasesExcelReader, List<TableAliasesDTO> tableAliasesWithoutTableName) {
        // Merge step for a normal subject upload. It builds the alias set from the stored table
        // and custom-word aliases, fills table names from the schema so the reader can be queried
        // by name, merges table, field, enum and custom-word aliases, then saves through the
        // overload that keeps parameters.
        List<String> aliasesInTables = tableAliasesWithoutTableName.stream().flatMap(t -> getAllAliasListInTable(t).stream()).collect(Collectors.toList());
        List<CustomWordsAliasesDTO> customerWordsAliases = getCustomerWordsAliases(subjectSchemaBean.getSubjectId());
        List<String> allAliasListInCustomerWords = customerWordsAliases.stream().flatMap(c -> c.getAliases().stream()).collect(Collectors.toList());
        aliasesInTables.addAll(allAliasListInCustomerWords);
        Set<String> allAliasSet = new HashSet<>(aliasesInTables);
        tableAliasesWithoutTableName.forEach(t -> subjectSchemaBean.findTableByTableId(t.getTableId()).ifPresent(tableSchemaBean -> t.setTableName(tableSchemaBean.getTableName())));
        addTableAliasesDistinct(tableAliasesWithoutTableName, subjectAliasesExcelReader, allAliasSet);
        addCustomAliasedDistinct(subjectAliasesExcelReader, customerWordsAliases, allAliasSet);
        configAliases(subjectSchemaBean.getSubjectId(), tableAliasesWithoutTableName, customerWordsAliases);
    }

    /**
     * For each DTO, the table id is taken from the schema table that owns its first field alias,
     * or if there are none, its first enum alias. The id is left unchanged when both lists are
     * empty or the field id is not in the schema.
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

    private void processSubjectAliases(String subjectId, String attachmentId) {
        // Parses the attachment with the subject reader and merges it into the stored aliases
        // through the private configAliases. Only the custom words and the tables in the stored
        // list are rewritten, not parameters.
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
        // A null subject id is allowed and yields the normal template.
        if (subjectId != null && ConversationSubjectUtil.isDCSubjectId(subjectId)) {
            templatePath = DC_ALIASES_TEMPLATE;
        } else {
            templatePath = ALIASES_TEMPLATE;
        }
        // Try-with-resources closes the template stream. The length header uses available(), the
        // number of bytes readable without blocking, and IOUtils.copy then streams the whole
        // resource to the response.
        try (InputStream resourceAsStream = PluginContexts.currentContext().getResourceAsStream(templatePath)) {
            response.setContentLength(resourceAsStream.available());
            IOUtils.copy(resourceAsStream, response.getOutputStream());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void addCustomAliasedDistinct(AliasesExcelReader subjectAliasesExcelReader, List<CustomWordsAliasesDTO> customerWordsAliases, Set<String> allAliasSet) {
        // Custom words are matched by query text. For a matched word, only aliases not already in
        // the set are appended. For an unmatched word a new entry is built from the aliases that
        // allAliasSet.add accepts, which also drops repeats inside the uploaded row. Example: set
        // {x}, new word with [x, y, y] is stored with [y]; if every alias is taken, the word is
        // still added with an empty list.
        List<CustomWordsAliasesDTO> newCustomWordsAliasesDTOs = subjectAliasesExcelReader.getCustomerWordsAliases();
        for (CustomWordsAliasesDTO newCustomWordsAliasesDTO : newCustomWordsAliasesDTOs) {
            Optional<CustomWordsAliasesDTO> aliasesDTO = customerWordsAliases.stream().filter(c -> c.getSentence().getQuery().equals(newCustomWordsAliasesDTO.getSentence().getQuery())).findAny();
            if (aliasesDTO.isPresent()) {
                List<String> newAliases = newCustomWordsAliasesDTO.getAliases().stream()
                        .filter(a -> !allAliasSet.contains(a)).collect(Collectors.toList());
                if (!newAliases.isEmpty()) {
                    aliasesDTO.get().getAliases().addAll(newAliases);
                    allAliasSet.addAll(newAliases);
                }
            } else {
                List<String> newAliases = new ArrayList<>();
                for (String alias : newCustomWordsAliasesDTO.getAliases()) {
                    if (allAliasSet.add(alias)) {
                        newAliases.add(alias);
                    }
                }
                customerWordsAliases.add(new CustomWordsAliasesDTO(newCustomWordsAliasesDTO.getSentence(), newAliases));
            }
        }
    }

    private static void addTableAliasesDistinct(List<TableAliasesDTO> tableAliases, AliasesExcelReader subjectAliasesExcelReader, Set<String> allAliasSet) {
        // For each stored table, looked up in the reader by name, the merge runs at three levels.
        // Table aliases are appended if unused. A field matched by id gains its unused uploaded
        // aliases, and an unmatched field is appended as read. An enum entry is matched on both
        // field id and enum value, so a new enum value of a known field becomes a new entry.
        for (TableAliasesDTO tableAlias : tableAliases) {
            List<String> aliases = ListUtils.emptyIfNull(tableAlias.getAliases());
            List<String> newTableAliases = ListUtils.emptyIfNull(subjectAliasesExcelReader.getTableAliases(tableAlias.getTableName()));
            if (!newTableAliases.isEmpty()) {
                List<String> newAliases = newTableAliases.stream()
                        .filter(a -> !allAliasSet.contains(a)).collect(Collectors.toList());
                if (!newAliases.isEmpty()) {
                    aliases.addAll(newAliases);
                    allAliasSet.addAll(newAliases);
                }
            }
            List<FieldAliasesDTO> fieldAliases = ListUtils.emptyIfNull(tableAlias.getFieldAliases());
            List<FieldAliasesDTO> newFieldAliases = ListUtils.emptyIfNull(subjectAliasesExcelReader.getFieldAliases(tableAlias.getTableName()));
            for (FieldAliasesDTO newFieldAlias : newFieldAliases) {
                Optional<FieldAliasesDTO> aliasesDTO = fieldAliases.stream()
                        .filter(f -> StringUtils.equals(f.getFieldId(), newFieldAlias.getFieldId())).findAny();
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
                        .filter(d -> StringUtils.equals(d.getFieldId(), newDimensionEnumAlias.getFieldId()) && StringUtils.equals(d.getDimensionEnum(), newDimensionEnumAlias.getDimensionEnum())).findAny();
                if (aliasesDTO.isPresent()) {
                    List<String> newAliases = newDimensionEnumAlias.getEnumAliases().stream()
                            .filter(a -> !allAliasSet.contains(a)).collect(Collectors.toList());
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
        List<String> fieldAliasList = tableAliasesDTO.getFieldAliases().stream().flatMap(f -> f.getAliases().stream()).collect(Collectors.toList());
        List<String> dimensionEnumAliasList = tableAliasesDTO.getDimensionEnumAliases().stream().flatMap(d -> d.getEnumAliases().stream()).collect(Collectors.toList());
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
        SubjectItemResponseBean subjectItems = aiSubjectService.getSubjectItem(subjectId, userAuthority);
        List<TableFieldAliasesBean> tableFieldAliasesBeans = new ArrayList<>();
        List<SimplifiedBusinessTableBean> availableTables = subjectItems.getTables().getAvailableTables();
        for (SimplifiedBusinessTableBean availableTable : availableTables) {
            TableFieldAliasesBean tableFieldAliasesBean = new TableFieldAliasesBean();
            tableFieldAliasesBean.setName(availableTable.getTransferName());
            // The available table's name is used as the table id for both the field lookup and the
            // match against stored DTOs, while its transferName is what the LLM sees.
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
                    fieldAliasesBean.setFieldName(businessFieldBean.orElseThrow(() -> new RuntimeException("field not found")).getTransferName());
                    fieldAliasesBean.setFieldAliases(fieldAliasesDTO.getAliases());
                    return fieldAliasesBean;
                }).collect(Collectors.toList());
                tableFieldAliasesBean.setTableFields(fieldAliasesBeans);
            } else {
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
        // Old and recommended questions are merged through a HashSet, which drops duplicates but
        // loses the previous order. configTrending then assigns fresh order indexes.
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
            List<TrendingEntity> trendingEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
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
        // Host and port are kept as strings in the shared ConnectorConfig, and the getters below
        // read that same object.
        connectorConfig.setHost(host);
    }

    @Override
    public void setPort(String port) {
        connectorConfig.setPort(port);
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
            return aiConnector.alive(host, port);
        } catch (AIServerError exception) {
            FineLoggerFactory.getLogger().error("ai service not available", exception);
            return false;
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
        copilotConfig.setAICloudType(aiCloud.getCloudType());
        copilotConfig.setAICloudHost(aiCloud.getHost());
        copilotConfig.setAICloudPort(aiCloud.getPort());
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
        knowledgeConfig.setEnable(configBean.isEnable());
        knowledgeConfig.setName(configBean.getName());
        knowledgeConfig.setDescription(configBean.getDescription());
        knowledgeConfig.setUrl(configBean.getUrl());
    }

    @Override
    public KnowledgeConfigBean getKnowledgeConfig() {
        KnowledgeConfigBean knowledgeConfigBean = new KnowledgeConfigBean();
        knowledgeConfigBean.setEnable(knowledgeConfig.getEnable());
        knowledgeConfigBean.setName(knowledgeConfig.getName());
        knowledgeConfigBean.setDescription(knowledgeConfig.getDescription());
        knowledgeConfigBean.setUrl(knowledgeConfig.getUrl());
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
        List<DomainQuestionEntity> domainQuestionEntities = null;
        if (domainQuestions.keySet().size() == 1) {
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
            // The delete uses the subjectId argument, while the new rows carry the subject ids
            // from the map keys, so both should name the same subject.
            deleteDomainQuestions(subjectId);
            // All new rows are written inside one DML action, after the earlier delete action has
            // finished.
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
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

    @NotNull
    private static List<DomainQuestionEntity> getDomainQuestionsEntities(Map<String, Map<String, List<String>>> domainQuestions) {
        return domainQuestions.entrySet().stream().flatMap(subjectEntry -> {
            return subjectEntry.getValue().entrySet().stream().flatMap(domainEntry -> {
                return domainEntry.getValue().stream().map(childQuery -> {
                    return new DomainQuestionEntity(subjectEntry.getKey(), domainEntry.getKey(), childQuery);
                });
            });
        }).collect(Collectors.toList());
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
            List<DomainQuestionEntity> domainQuestionEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                return context.getDAO(DomainQuestionDAO.class).find(queryCondition);
            });
            // Ids repeat once per stored row here; getConfigSubjectDTOS removes the duplicates.
            List<String> subjectIds = domainQuestionEntities.stream().map(DomainQuestionEntity::getSubjectId).collect(Collectors.toList());
            return getConfigSubjectDTOS(authorityUser, subjectIds);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Saves tables one at a time: each table's field, table and enum rows are replaced by
     * refreshAliasEntitiesInTable, and if one table throws, the tables after it are not written.
     * Then all custom-word rows of the subject are replaced in one action, and when configParams
     * is true all parameter rows are replaced as well. Row ids are built from the subject id and
     * the row's keys by the get*Id helpers.
     */
    private void saveAliases(String subjectId, List<TableAliasesDTO> tableAliasesDTOs, List<CustomWordsAliasesDTO> customWordsAliasesList, List<ConversationParamDTO> params, boolean configParams) {
        for (TableAliasesDTO tableAliasesDTO : tableAliasesDTOs) {
            TableAliasesEntity tableAliasesEntity = new TableAliasesEntity(subjectId, getTableId(subjectId, tableAliasesDTO), tableAliasesDTO.getTableId(), getAliasesStringToSave(tableAliasesDTO.getAliases()));
            List<FieldAliasesEntity> fieldAliasesEntities = tableAliasesDTO.getFieldAliases().stream().map(fieldDTO -> new FieldAliasesEntity(getFieldId(subjectId, tableAliasesDTO, fieldDTO), subjectId, tableAliasesDTO.getTableId(), fieldDTO.getFieldId(), String.join(",", fieldDTO.getAliases()))).collect(Collectors.toList());
            List<DimensionEnumAliasesEntity> dimensionEnumAliasesEntities =
                    tableAliasesDTO.getDimensionEnumAliases().stream().map(dimensionEnumAliasesDTO -> new DimensionEnumAliasesEntity(getDimensionEnumId(subjectId, tableAliasesDTO, dimensionEnumAliasesDTO.getFieldId(), dimensionEnumAliasesDTO.getDimensionEnum()), subjectId, tableAliasesDTO.getTableId(), dimensionEnumAliasesDTO.getFieldId(), dimensionEnumAliasesDTO.getDimensionEnum(), String.join(",", dimensionEnumAliasesDTO.getEnumAliases()))).collect(Collectors.toList());
            try {
                String tableId = tableAliasesDTO.getTableId();
                refreshAliasEntitiesInTable(subjectId, tableId, fieldAliasesEntities, tableAliasesEntity, dimensionEnumAliasesEntities);
            } catch (Exception e) {
                String aliases = ConversationMapper.write(tableAliasesDTOs);
                // The serialised DTO list is passed to the logger as an argument to the message
                // before the error is rethrown.
                FineLoggerFactory.getLogger().error("save table aliases error", aliases);
                throw new RuntimeException(e);
            }
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                context.getDAO(CustomWordsAliasesDAO.class).remove(queryCondition);
                // Removal and inserts share one action, and each custom word's row id is subject
                // plus query text, so two words with the same query text get the same id.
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
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                    QueryConditionImpl queryCondition = new QueryConditionImpl();
                    queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                    context.getDAO(ParameterDAO.class).remove(queryCondition);
                    params.forEach(paramDTO -> {
                        try {
                            context.getDAO(ParameterDAO.class).addOrUpdate(new ParameterEntity(subjectId, paramDTO.getKey(), ConversationMapper.write(paramDTO.getFields()), String.join(",", paramDTO.getAlias())));
                            // Pauses 500 ms after each parameter insert, so saving n parameters
                            // takes at least n × 0.5 s; six parameters add three seconds.
                            Thread.sleep(500);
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

    private static void refreshAliasEntitiesInTable(String subjectId, String tableId, List<FieldAliasesEntity> fieldAliasesEntities, TableAliasesEntity tableAliasesEntity, List<DimensionEnumAliasesEntity> dimensionEnumAliasesEntities) throws Exception {
        // Replaces only the rows of one subject and table, in three separate actions: field rows,
        // then the table row, then enum rows, each deleted and then re-inserted. Tables absent
        // from the DTO list keep their stored rows.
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
        return String.format("%s-%s", subjectId, querySentence.getQuery());
    }

    /**
     * Null or empty input gives a new empty list instead of one empty string. Otherwise
     * String.split drops trailing empty pieces but keeps inner ones: "a,,b" gives [a, "", b],
     * while "a,b," gives [a, b].
     */
    private static List<String> spiltAliases(String aliases) {
        if (StringUtils.isEmpty(aliases)) return new ArrayList<>();
        else return Arrays.stream(aliases.split(",")).collect(Collectors.toList());
    }

    /**
     * Pairs subjectIds.get(i) with subjectNames.get(i), so both lists must have the same length
     * and order. A null name skips that index, and the position comes from the map by id.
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
     * Built when the class is initialised, which also runs the config and bean lookups in the
     * field initialisers; getInstance always returns this one object.
     */
    private final static FineConversationConfigService INSTANCE = new FineConversationConfigService();

    public static FineConversationConfigService getInstance() {
        return INSTANCE;
    }
}
