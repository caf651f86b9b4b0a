/*
 * Builds the schema of a BI subject for conversations: its tables grouped into models, each
 * table's fields tagged as dimension, metric or date, and measures placed either on one table or
 * on a shared "public_fields" table per model. A schema load fetches the subject's items inside
 * the auth context and groups tables into models from their relations. It then loads the published
 * fields of each table, sending dimension fields through the enum loader with a preload plan, and
 * adds type-1 measures. Last it attaches the measures and, for subjects that are not DC subjects,
 * the data-center models. DC subjects go to DCManageService instead when that bean is present. The
 * class also builds report pools, filters subjects by manage rights and merges preloaded subjects
 * into keyword search results.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.base.tuple.Pair;
import com.solberix.base.utils.BIFormulaUtils;
import com.solberix.burger.api.bean.configuration.concern.ConcernInfoBean;
import com.solberix.burger.api.bean.configuration.concern.ConcernSideInfoBean;
import com.solberix.burger.api.bean.configuration.table.SimplifiedBusinessTableBean;
import com.solberix.burger.api.bean.configuration.table.field.BusinessFieldBean;
import com.solberix.burger.api.request.configuration.search.SearchRequestBean;
import com.solberix.burger.api.request.configuration.subject.SubjectIdsRequestBean;
import com.solberix.burger.api.response.configuration.concern.ConcernCollectionResponseBean;
import com.solberix.burger.api.response.configuration.search.SearchResultBean;
import com.solberix.burger.api.response.configuration.subject.SimpleSubjectBean;
import com.solberix.burger.api.response.configuration.subject.SubjectItemResponseBean;
import com.solberix.burger.api.response.configuration.table.TableCollectionResponseBean;
import com.solberix.burger.api.response.model.BIBusinessModelIndexBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.cell.user.authority.structure.PackNode;
import com.solberix.common.api.service.conf.FineMeasureService;
import com.solberix.common.api.service.conf.FineSearchService;
import com.solberix.common.api.service.conf.FineSubjectService;
import com.solberix.common.api.service.conf.FineTableConcernService;
import com.solberix.common.api.service.conf.engine.FineEngineTableService;
import com.solberix.common.exception.FineEngineException;
import com.solberix.common.exception.conf.table.FineTableAbsentException;
import com.solberix.common.impl.service.conf.EngineServiceProvider;
import com.solberix.common.impl.service.conf.FineMeasureServiceImpl;
import com.solberix.common.impl.service.conf.FineSubjectServiceImpl;
import com.solberix.dashboard.api.FineReportEntryType;
import com.solberix.dashboard.api.bean.measure.MeasureFullConfigBean;
import com.solberix.dashboard.api.bean.measure.MeasureIndexBean;
import com.solberix.dashboard.api.bean.measure.MeasureValueBean;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.dashboard.api.bean.widget.field.measure.AbstractMeasureBean;
import com.solberix.dashboard.api.bean.widget.field.measure.MeasureBean;
import com.solberix.dashboard.api.bean.widget.field.value.FormulaValueBean;
import com.solberix.dashboard.api.response.report.dashboard.measure.MeasureCollectionResponseBean;
import com.solberix.dashboard.impl.helper.pool.FineReportPoolBean;
import com.solberix.dashboard.impl.helper.pool.FineWidgetCustomPoolHelper;
import com.solberix.expression.api.function.AnalysisFunction;
import com.solberix.expression.api.function.AnalysisFunctionManager;
import com.solberix.expression.api.helper.FunctionJudgeHelper;
import com.solberix.plugin.conversation.auth.ConversationAuthContextHelper;
import com.solberix.plugin.conversation.bean.preload.PreloadFieldConfigBean;
import com.solberix.plugin.conversation.bean.preload.PreloadSubjectBean;
import com.solberix.plugin.conversation.bean.subject.FieldType;
import com.solberix.plugin.conversation.bean.subject.SubjectModelSchemaBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldData;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dc.DCManageService;
import com.solberix.plugin.conversation.load.TableFieldEnumLoader;
import com.solberix.plugin.conversation.load.plan.FieldLoadPlan;
import com.solberix.plugin.conversation.load.plan.FineFieldLoadPlan;
import com.solberix.plugin.conversation.load.plan.FineTableLoadPlan;
import com.solberix.plugin.conversation.load.plan.TableLoadPlan;
import com.solberix.plugin.conversation.repository.PreloadSubjectRepo;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.service.SubjectPreloadService;
import com.solberix.plugin.conversation.util.ConversationEnvironmentUtil;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.SchemaUtil;
import com.solberix.plugin.conversation.util.TableGroupUtil;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.service.StableManager;
import com.fr.log.FineLoggerFactory;
import com.fr.script.CalculatorEmbeddedFunction;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registered through AutoBind. All collaborators are created or looked up once per instance in
 * field initializers, so the ConversationContext beans must already be available when this class
 * is built.
 */
@AutoBind
public class FineConversationSubjectService implements ConversationSubjectService {
    private final FineSubjectService fineSubjectService = new FineSubjectServiceImpl();
    private final FineMeasureService fineMeasureService = new FineMeasureServiceImpl();
    /**
     * May be null when no DC bean is registered. Each use in this class checks for null before
     * calling it, and falls back to the plain BI path when it is absent.
     */
    private final DCManageService dcManageService = ConversationContext.getBean(DCManageService.class);
    private final SubjectPreloadService subjectPreLoadService = ConversationContext.getBean(SubjectPreloadService.class);
    private final TableFieldEnumLoader tableFieldEnumLoader = ConversationContext.getBean(TableFieldEnumLoader.class);
    private final PreloadSubjectRepo preloadSubjectRepo = ConversationContext.getBean(PreloadSubjectRepo.class);


    /**
     * Resolves which engine serves a published table. The table's name doubles as its id
     * throughout this class, so the same string is used both to pick the service and to query it.
     */
    private static FineEngineTableService getEngineServiceByTableName(String tableName) throws FineTableAbsentException {
        return EngineServiceProvider.INSTANCE
                .getTableServiceByTableName(tableName);
    }

    /**
     * Runs the subject lookup inside ConversationAuthContextHelper so the call sees the
     * conversation's auth context. Any failure is logged and rethrown unchecked, so callers never
     * see a checked exception from here.
     */
    @Override
    public SubjectItemResponseBean getSubjectItem(String subjectId, UserAuthority userAuthority) {
        try {
            return ConversationAuthContextHelper.executeWithinContext(() -> fineSubjectService.getItemsInSubject(subjectId, userAuthority));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get subject item error: ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Fetches the fields of one published table, as visible to the given authority, from the
     * engine that owns it. A missing table or engine error surfaces as a RuntimeException wrapping
     * the cause.
     */
    @Override
    public List<BusinessFieldBean> getAITableFields(String publishedTableId, String subjectId, UserAuthority userAuthority) {

        try {
            FineEngineTableService engineTableService = getEngineServiceByTableName(publishedTableId);
            return engineTableService.getFieldBeansByTableName(publishedTableId, userAuthority);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps the input order: the i-th inner list holds the fields of the i-th table id. The first
     * failing table aborts the whole call.
     */
    @Override
    public List<List<BusinessFieldBean>> getAITableFields(List<String> publishedTableIds, String subjectId, UserAuthority userAuthority) {
        return publishedTableIds.stream().map(publishedTableId -> getAITableFields(publishedTableId, subjectId, userAuthority)).collect(Collectors.toList());
    }

    /**
     * The full load passes dimension=true, which reaches the table load plan used by the enum
     * loader. The plain variant passes false.
     */
    @Override
    public SubjectSchemaBean loadAllSubjectSchemaBean(String subjectId, UserAuthority userAuthority) {
        return loadAllSubjectSchemaBean(subjectId, userAuthority, true);
    }

    /**
     * For a DC subject the schema is built with an admin authority, so the caller's authority
     * plays no part on that path. Other subjects fall through to the BI load with dimension=false.
     */
    @Override
    public SubjectSchemaBean loadPlainSubjectSchemaBean(String subjectId, UserAuthority userAuthority) {
        if (ConversationSubjectUtil.isDCSubjectId(subjectId) && dcManageService != null) {
            try {
                return dcManageService.constructPlainSubjectSchema(UserAuthorityUtil.constructAdminAuthority());
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("load dc plain subject schema error: ", e);
                throw new RuntimeException(e);
            }
        }
        return loadAllSubjectSchemaBean(subjectId, userAuthority, false);
    }

    /**
     * Order matters here: fields must be grouped by table id before models are built.
     * processMeasures must run after the models exist, because it appends a "public_fields" table
     * to each model and then attaches measures to those tables.
     */
    @Override
    public SubjectSchemaBean loadAllSubjectSchemaBean(String subjectId, UserAuthority userAuthority, boolean dimension) {
        SubjectItemResponseBean subjectItem = getSubjectItem(subjectId, userAuthority);

        TableCollectionResponseBean tables = subjectItem.getTables();
        SubjectSchemaBean subjectSchemaBean = new SubjectSchemaBean();
        subjectSchemaBean.setSubjectId(subjectId);
        subjectSchemaBean.setSubjectName(subjectItem.getName());
        // The description comes from the preload repository, not from the BI subject item.
        subjectSchemaBean.setSubjectDesc(preloadSubjectRepo.getSubjectDesc(subjectId));

        // Keys are table names, which are also the table ids used everywhere below.
        // Collectors.toMap throws IllegalStateException if two available tables share a name.
        Map<String, SimplifiedBusinessTableBean> nameToTableBeanMap = tables.getAvailableTables().stream().collect(Collectors.toMap(SimplifiedBusinessTableBean::getName, t -> t));

        SubjectIdsRequestBean subjectIdsRequestBean = new SubjectIdsRequestBean();
        subjectIdsRequestBean.setSubjectIds(Collections.singletonList(subjectId));
        // Only this one subject is requested. A null result means the concern service returned an
        // empty map, and the load cannot group tables without relations.
        ConcernCollectionResponseBean subjectTableConcern = getSubjectTableConcern(userAuthority, subjectIdsRequestBean);
        if (subjectTableConcern == null) {
            throw new RuntimeException("can not get table concern, subject id: " + subjectId);
        }

        // Each group of related tables becomes one model. Only names of tables available to this
        // user are passed in as candidates.
        List<TableNamesInModel> tableNamesInModels = groupTables(subjectTableConcern.getConcernInfoList(), nameToTableBeanMap.keySet());
        List<TableFieldDataBean> subjectFieldDataBeans = null;
        try {
            subjectFieldDataBeans = getAllTableFieldDataBeans(subjectId, subjectItem, userAuthority, dimension);
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }

        // Groups field beans by their table id. Measures spanning several tables carry
        // "public_fields" as table id, so they land under that key for processMeasures. Fields of
        // prefixed ids land under the prefixed key and are merged into their base table by
        // getTableNameFields.
        Map<String, List<TableFieldDataBean>> tableFieldDataBeanMap = new HashMap<>();
        for (TableFieldDataBean subjectFieldDataBean : subjectFieldDataBeans) {
            tableFieldDataBeanMap.computeIfAbsent(subjectFieldDataBean.getTableId(), k -> new ArrayList<>()).add(subjectFieldDataBean);
        }

        // schema init
        List<SubjectModelSchemaBean> subjectModelSchemaBeanList = getSubjectModelSchemaBeans(tableNamesInModels, nameToTableBeanMap, tableFieldDataBeanMap);
        // Must come after the models are built. It adds the shared "public_fields" table to each
        // model, which the multi-table measures are then attached to.
        processMeasures(subjectModelSchemaBeanList, tableFieldDataBeanMap);
        processDC(subjectId, userAuthority, subjectItem, subjectModelSchemaBeanList);
        subjectSchemaBean.setModels(subjectModelSchemaBeanList);

        return subjectSchemaBean;
    }

/**
 * Appends one extra model per available BI business model of the subject, converted by the DC
 * service with the caller's authority. This only happens for subjects that are not DC subjects and
 * when the DC bean exists. Any conversion error aborts the whole schema load.
 */
private void processDC(String subjectId, UserAuthority userAuthority, SubjectItemResponseBean subjectItem, List<SubjectModelSchemaBean> subjectModelSchemaBeanList) {
        if (!ConversationSubjectUtil.isDCSubjectId(subjectId) && dcManageService != null) {
            try {
                for (BIBusinessModelIndexBean modelIndexBean : subjectItem.getBiBusinessModels().getAvailableModels()) {
                    subjectModelSchemaBeanList.add(dcManageService.convertModelBean(modelIndexBean, userAuthority));
                }
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("process data center metric and dimension error:", e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Builds one model per table group. The model id is the comma-joined table names, e.g.
     * ["A","B"] gives "A,B", while the model name joins their transfer names. The shared
     * "public_fields" name is skipped here because processMeasures adds that table itself.
     */
    @NotNull
    private static List<SubjectModelSchemaBean> getSubjectModelSchemaBeans(List<TableNamesInModel> tableNamesInModels, Map<String, SimplifiedBusinessTableBean> nameToTableBeanMap, Map<String, List<TableFieldDataBean>> tableFieldDataBeanMap) {
        List<SubjectModelSchemaBean> subjectModelSchemaBeanList = new ArrayList<>();
        for (TableNamesInModel tableNamesInModel : tableNamesInModels) {
            SubjectModelSchemaBean subjectModelSchemaBean = new SubjectModelSchemaBean();
            List<String> tableNames = tableNamesInModel.getTableNames();
            subjectModelSchemaBean.setModelId(String.join(",", tableNames));
            subjectModelSchemaBean.setModelName(getModelName(tableNames, nameToTableBeanMap));

            List<TableSchemaBean> schemaBeans = new ArrayList<>();
            for (String tableName : tableNames) {
                if (StringUtils.equals(tableName, "public_fields")) {
                    continue;
                }
                SimplifiedBusinessTableBean simplifiedBusinessTableBean = nameToTableBeanMap.get(tableName);
                // The transfer name becomes the table name shown in the schema, while the raw name
                // stays as table id.
                String transferName = simplifiedBusinessTableBean.getTransferName();

                TableSchemaBean tableSchemaBean = new TableSchemaBean();
                tableSchemaBean.setTableName(transferName);
                tableSchemaBean.setTableId(tableName);
                tableSchemaBean.setEngineType(simplifiedBusinessTableBean.getEngineType());
                tableSchemaBean.setFields(getTableNameFields(tableName, tableFieldDataBeanMap));
                schemaBeans.add(tableSchemaBean);
            }
            subjectModelSchemaBean.setTables(schemaBeans);
            subjectModelSchemaBeanList.add(subjectModelSchemaBean);
        }
        return subjectModelSchemaBeanList;
    }

    /**
     * Loads one table's schema with dimension=true. DC subjects return the DC service's table
     * schema, built with the caller's authority, instead. An id that is not among the user's
     * available tables raises a RuntimeException.
     */
    @Override
    public TableSchemaBean loadTableSchemaBean(String subjectId, String tableId, UserAuthority userAuthority) {
        if (ConversationSubjectUtil.isDCSubjectId(subjectId) && dcManageService != null) {
            return dcManageService.constructTableSchemaWithEnum(userAuthority);
        }
        SubjectItemResponseBean subjectItems = getSubjectItem(subjectId, userAuthority);
        TableCollectionResponseBean tables = subjectItems.getTables();

        Optional<SimplifiedBusinessTableBean> tableBeanOptional = tables.getAvailableTables().stream().filter(t -> StringUtils.equals(t.getName(), tableId)).findAny();
        if (!tableBeanOptional.isPresent()) {
            throw new RuntimeException("can not find table, table id: " + tableId);
        }
        SimplifiedBusinessTableBean simplifiedBusinessTableBean = tableBeanOptional.get();
        try {
            // Only this table is passed, so measures are kept only if every table they reference,
            // with any "P@@@" prefix stripped, is this one.
            List<TableFieldDataBean> tableFieldDataBeans = getTableFieldDataBeans(subjectId, tableBeanOptional.get(), userAuthority, true);

            Map<String, List<TableFieldDataBean>> tableFieldDataBeanMap = new HashMap<>();
            for (TableFieldDataBean subjectFieldDataBean : tableFieldDataBeans) {
                tableFieldDataBeanMap.computeIfAbsent(subjectFieldDataBean.getTableId(), k -> new ArrayList<>()).add(subjectFieldDataBean);
            }
            // The shared "public_fields" id yields null, and this check runs only after the fields
            // have been loaded.
            if (StringUtils.equals(tableId, "public_fields")) {
                return null;
            }

            String transferName = simplifiedBusinessTableBean.getTransferName();
            TableSchemaBean tableSchemaBean = new TableSchemaBean();
            tableSchemaBean.setTableName(transferName);
            tableSchemaBean.setTableId(tableId);
            tableSchemaBean.setEngineType(simplifiedBusinessTableBean.getEngineType());
            // Merges the table's own fields with those stored under its "P@@@"-prefixed id.
            tableSchemaBean.setFields(getTableNameFields(tableId, tableFieldDataBeanMap));
            return tableSchemaBean;
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Assembles a report pool for editing a widget. The locale is fixed to Chinese and the entry
     * type to EDIT. Model ids are passed only in a DC environment; elsewhere they are ignored. The
     * custom data pool is the only part copied into the returned pool.
     */
    @Override
    public FineReportPool getReportPool(String subjectId, UserAuthority userAuthority, List<String> tableIds, List<String> modelIds, String widgetId) {
        FineReportPoolBean fineReportPoolBean = new FineReportPoolBean();
        fineReportPoolBean.setUser(userAuthority);
        fineReportPoolBean.setCurrentUser(userAuthority);
        fineReportPoolBean.setTables(tableIds);
        fineReportPoolBean.setLocale(Locale.CHINESE);
        fineReportPoolBean.setSubjectId(subjectId);
        fineReportPoolBean.setEntryType(FineReportEntryType.EDIT);
        fineReportPoolBean.setWidgetId(widgetId);
        if (ConversationEnvironmentUtil.isDCEnv()) {
            fineReportPoolBean.setBiBusinessModels(modelIds);
        }
        try {
            FineWidgetCustomPoolHelper customPoolHelper = new FineWidgetCustomPoolHelper(fineReportPoolBean);
            FineReportPool pool = new FineReportPool();
            pool.setDataPool(customPoolHelper.getCustomDataPool());
            return pool;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps only subjects the authority can manage, in input order. Subjects the user can only
     * view are dropped too.
     */
    @Override
    public List<String> filterSubjectByAuth(List<String> subjectIds, UserAuthority userAuthority) {
        return subjectIds.stream()
                .filter(id -> userAuthority.isManageablePack(PackNode.subject(id)))
                .collect(Collectors.toList());
    }

    /**
     * Runs the platform search, then for a non-empty keyword adds preloaded subjects whose names
     * contain the keyword and which the user can manage. The match is case-sensitive because it
     * uses String.contains. Subject names are read with an admin authority, after the ids were
     * already filtered by the user's manage rights.
     */
    @Override
    public SearchResultBean searchSubject(SearchRequestBean searchInfo, UserAuthority userAuthority) throws Exception {
        FineSearchService searchService = StableManager.getContext().getBean(FineSearchService.class);

        // requireNonNull makes a missing search service fail fast with a NullPointerException
        // instead of failing later.
        SearchResultBean responseBean = Objects.requireNonNull(searchService).getAllSearchResultForMyAnalysis(userAuthority, searchInfo);
        if (StringUtils.isNotEmpty(searchInfo.getKeyword())) {
            List<String> authedSubjectIds = filterSubjectByAuth(subjectPreLoadService.getPreloadSubjects(), userAuthority);
            List<SimpleSubjectBean> matchedPreloadSubjects = getSubjectInfoByIds(authedSubjectIds, UserAuthorityUtil.constructAdminAuthority()).stream()
                    .filter(i -> i.getName().contains(searchInfo.getKeyword()))
                    .collect(Collectors.toList());

            List<SimpleSubjectBean> findSubjects = responseBean.getSubjectSearchResult().getFindSubjects();
            List<SimpleSubjectBean> matchSubjects = responseBean.getSubjectSearchResult().getMatchSubjects();

            // Drops preloaded subjects already present in either the found or the matched list,
            // comparing by id. A subject returned by the search is therefore never listed twice.
            List<SimpleSubjectBean> toAddSubjects = matchedPreloadSubjects.stream().filter(subject -> findSubjects.stream().noneMatch(s -> StringUtils.equals(s.getId(), subject.getId())) && matchSubjects.stream().noneMatch(s -> StringUtils.equals(s.getId(), subject.getId()))).collect(Collectors.toList());
            responseBean.getSubjectSearchResult().setSubjectResultCount(responseBean.getSubjectSearchResult().getSubjectResultCount() + toAddSubjects.size());
            responseBean.getSubjectSearchResult().setSubjectResultPageCount(responseBean.getSubjectSearchResult().getSubjectResultPageCount() + toAddSubjects.size());
            // The added preloaded subjects are placed ahead of the search's own found subjects in
            // the final list.
            toAddSubjects.addAll(findSubjects);
            responseBean.getSubjectSearchResult().setFindSubjects(toAddSubjects);
        }
        return responseBean;
    }

    private static void processMeasures(List<SubjectModelSchemaBean> subjectModelSchemaBeanList, Map<String, List<TableFieldDataBean>> tableFieldDataBeanMap) {
        for (SubjectModelSchemaBean subjectModelSchemaBean : subjectModelSchemaBeanList) {
            TableSchemaBean tableSchemaBean = new TableSchemaBean();
            tableSchemaBean.setTableName("public_fields");
            tableSchemaBean.setEngineType("spider");
            tableSchemaBean.setTableId("public_fields");
            tableSchemaBean.setFields(new ArrayList<>());
            subjectModelSchemaBean.getTables().add(tableSchemaBean);
        }

        tableFieldDataBeanMap.getOrDefault("public_fields", Collections.emptyList()).forEach(fieldDataBean -> {
            List<String> tableIds = fieldDataBean.getFieldSymbols().getTableIds();
            // A measure with exactly one table id normally gets that id as its own table id. This
            // branch covers entries that still ended up under "public_fields" with one id. An
            // empty id list matches neither branch, so such a measure is silently left out.
            if (tableIds.size() == 1) {
                for (SubjectModelSchemaBean subjectModelSchemaBean : subjectModelSchemaBeanList) {
                    for (TableSchemaBean table : subjectModelSchemaBean.getTables()) {
                        if (StringUtils.equals(table.getTableId(), tableIds.get(0))) {
                            table.getFields().add(fieldDataBean);
                        }
                    }
                }
            } else if (tableIds.size() >= 2) {
                boolean match = false;
                for (SubjectModelSchemaBean subjectModelSchemaBean : subjectModelSchemaBeanList) {
                    List<String> modelTableIds = subjectModelSchemaBean.getTables().stream().map(TableSchemaBean::getTableId).collect(Collectors.toList());

                    // The model's id list already contains "public_fields", which does no harm
                    // because measure table ids are compared only after prefix stripping.
                    if (new HashSet<>(modelTableIds).containsAll(tableIds.stream()
                            .map(id -> id.startsWith("P@@@") ? id.substring("P@@@".length()) : id)
                            .collect(Collectors.toList()))) {
                        match = true;
                        for (TableSchemaBean table : subjectModelSchemaBean.getTables()) {
                            if (StringUtils.equals(table.getTableId(), "public_fields")) {
                                table.getFields().add(fieldDataBean);
                            }
                        }
                    }
                }
                // A multi-table measure that fits no model is only logged and otherwise dropped
                // from the schema.
                if (!match) {
                    FineLoggerFactory.getLogger().error("can not find model with ids: " + tableIds);
                }
            }
        });
    }

    private static List<TableFieldDataBean> getTableNameFields(String tableName, Map<String, List<TableFieldDataBean>> tableFieldDataBeanMap) {
        List<TableFieldDataBean> fields = tableFieldDataBeanMap.getOrDefault(tableName, new ArrayList<>());
        List<TableFieldDataBean> analysisTableFields = tableFieldDataBeanMap.getOrDefault("P@@@" + tableName, Collections.emptyList());
        fields.addAll(analysisTableFields);
        return fields;
    }

    /**
     * Uses every table available to the user in the subject item as the scope for fields and
     * measures.
     */
    @NotNull
    private List<TableFieldDataBean> getAllTableFieldDataBeans(String subjectId, SubjectItemResponseBean subjectItem, UserAuthority userAuthority, boolean dimension) throws FineEngineException {
        List<SimplifiedBusinessTableBean> availableTables = subjectItem.getTables().getAvailableTables();

        return getAllTableFieldDataBeans(subjectId, availableTables, userAuthority, dimension);
    }

    /**
     * Narrows the scope to one table. Measures spanning other tables are then filtered out by
     * tableIdsContainAll.
     */
    private List<TableFieldDataBean> getTableFieldDataBeans(String subjectId, SimplifiedBusinessTableBean simplifiedBusinessTableBean, UserAuthority userAuthority, boolean dimension) throws FineEngineException {
        return getAllTableFieldDataBeans(subjectId, Collections.singletonList(simplifiedBusinessTableBean), userAuthority, dimension);
    }

    /**
     * Loads the measures of the subject once and splits them by measure type. Type 1 entries
     * become extra fields. Type 3 entries only mark existing field ids as dimension, metric or
     * date by their value type. Published fields of each table are loaded next, then measures are
     * appended. After that every bean gets its field type, with those markings taking priority
     * over the raw field type.
     */
    @NotNull
    private List<TableFieldDataBean> getAllTableFieldDataBeans(String subjectId, List<SimplifiedBusinessTableBean> availableTables, UserAuthority userAuthority, boolean dimension) throws FineEngineException {
        // A set, so a table listed twice is loaded once. The load order follows the set and not
        // the subject's table order.
        Set<String> tableIds = availableTables.stream().map(SimplifiedBusinessTableBean::getName).collect(Collectors.toSet());
        List<TableFieldDataBean> allTableFieldDataBeans = new ArrayList<>();
        SubjectIdsRequestBean subjectIdsRequestBean = new SubjectIdsRequestBean();
        subjectIdsRequestBean.setSubjectIds(Collections.singletonList(subjectId));
        Map<String, MeasureCollectionResponseBean> measureIndexBySubject = fineMeasureService.getMeasureBySubject(subjectIdsRequestBean, userAuthority);

        List<MeasureFullConfigBean> measureFullConfigBeans = measureIndexBySubject.entrySet().stream()
                .flatMap(entry -> entry.getValue().getMeasureList().stream())
                .collect(Collectors.toList());

        // Keeps type-1 measures whose tables all lie in scope. Each is converted with the full
        // measure list so its dependencies can be followed.
        List<TableFieldDataBean> measures = measureFullConfigBeans.stream().filter(m -> m.getMeasureIndex().getMeasureType() == 1)
                .filter(m -> tableIdsContainAll(m, tableIds))
                .map(m -> transferMeasure(m, measureFullConfigBeans))
                .collect(Collectors.toList());

        List<MeasureFullConfigBean> originModifiedFields = measureFullConfigBeans.stream().filter(m -> m.getMeasureIndex().getMeasureType() == 3).collect(Collectors.toList());
        // The three sets hold ids of fields that type-3 entries recast. One id can appear in
        // several sets; setFieldType then checks metric first, then dimension, then date.
        Set<String> transformedDimensions = originModifiedFields.stream().filter(f -> SchemaUtil.isTransformedToDimension(f.getMeasureValue().getValue().getType()))
                .map(f -> f.getMeasureValue().getValue().getId()).collect(Collectors.toSet());

        Set<String> transformedMetrics = originModifiedFields.stream().filter(f -> SchemaUtil.isTransformedToMetric(f.getMeasureValue().getValue().getType()))
                .map(f -> f.getMeasureValue().getValue().getId()).collect(Collectors.toSet());

        Set<String> transformedDates = originModifiedFields.stream().filter(f -> SchemaUtil.isTransformedToDate(f.getMeasureValue().getValue().getType()))
                .map(f -> f.getMeasureValue().getValue().getId()).collect(Collectors.toSet());

        // transformedDimensions is passed so recast fields are sent through the enum loader like
        // native dimension fields.
        allTableFieldDataBeans = tableIds.stream()
                .flatMap(publishedTableId -> getTableFieldDataWithoutFieldType(subjectId, publishedTableId, userAuthority, transformedDimensions, dimension).stream())
                .collect(Collectors.toList());
        allTableFieldDataBeans.addAll(measures);

        // Runs over measures too, so a measure's field id found in a type-3 set overrides the type
        // chosen in transferMeasure.
        for (TableFieldDataBean tableFieldDataBean : allTableFieldDataBeans) {
            String fieldId = tableFieldDataBean.getFieldData().getField().getId();
            setFieldType(tableFieldDataBean, transformedMetrics, fieldId, transformedDimensions, transformedDates);
        }

        // The log text is built even when debug logging is off, so its cost grows with the number
        // of fields.
        String filedInfos = allTableFieldDataBeans.stream().map(TableFieldDataBean::getFieldData).map(f -> {
            return String.format("field name: %s, transfer name: %s, type: %s", f.getField().getName(), f.getField().getTransferName(), f.getField().getType());
        }).collect(Collectors.joining("\n"));
        FineLoggerFactory.getLogger().debug("Load subject schema from bi, subject id: " + subjectId + ", field infos: \n" + filedInfos);
        return allTableFieldDataBeans;
    }

    private static boolean tableIdsContainAll(MeasureFullConfigBean m, Set<String> tableIds) {
        List<String> tableNames = m.getMeasureValue().getTableNames();
        if (tableIds.containsAll(tableNames)) {
            return true;
        } else {
            for (String tableName : tableNames) {
                String realTableName = tableName.contains("P@@@") ? tableName.substring("P@@@".length()) : tableName;
                if (!tableIds.contains(realTableName)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Copies each published field into a TableFieldInfo. Fields that count as dimensions go to the
     * enum loader with this table's load plan; the rest are wrapped without data. Loaded fields
     * come first in the result. Beans get this table id and no field type, which the caller sets
     * later.
     */
    private List<TableFieldDataBean> getTableFieldDataWithoutFieldType(String subjectId, String tableId,
                                                                       UserAuthority userAuthority,
                                                                       Set<String> transformedDimensions,
                                                                       boolean dimension) {
        try {
            FineEngineTableService engineTableService = getEngineServiceByTableName(tableId);
            List<BusinessFieldBean> publishedFields = engineTableService.getFieldBeansByTableName(tableId, userAuthority);
            List<TableFieldInfo> publishedFieldInfos = publishedFields.stream().map(field -> {
                TableFieldInfo tableFieldInfo = new TableFieldInfo();
                tableFieldInfo.setId(field.getId());
                tableFieldInfo.setName(field.getName());
                tableFieldInfo.setType(field.getType());
                tableFieldInfo.setTransferName(field.getTransferName());
                return tableFieldInfo;
            }).collect(Collectors.toList());

            List<TableFieldInfo> dimensionFieldInfos = publishedFieldInfos.stream().filter(field -> isDimension(transformedDimensions, field)).collect(Collectors.toList());
            TableLoadPlan tableLoadPlan = getTableFieldLoadPlan(subjectId, tableId, dimension);
            List<TableFieldData> loadedFieldDataList = tableFieldEnumLoader.load(tableLoadPlan, dimensionFieldInfos);
            List<TableFieldData> noDimensionFieldDataList = publishedFieldInfos.stream().filter(field -> !isDimension(transformedDimensions, field)).map(TableFieldData::new).collect(Collectors.toList());

            // ListUtils.union concatenates both lists and keeps any duplicates.
            List<TableFieldData> fieldDataList = ListUtils.union(loadedFieldDataList, noDimensionFieldDataList);
            return fieldDataList.stream().map(fieldData -> new TableFieldDataBean(tableId, null, fieldData)).collect(Collectors.toList());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the plan for one table from the subject's stored preload config, keeping only entries
     * for this table. With no preload subject or no matching entries, the plan has an empty field
     * list and still carries the dimension flag and the subject id.
     */
    @NotNull
    private TableLoadPlan getTableFieldLoadPlan(String subjectId, String tableId, boolean dimension) {
        List<FieldLoadPlan> allFieldLoadPlans = new ArrayList<>();

        // 合并前端预加载配置
        PreloadSubjectBean preloadSubject = preloadSubjectRepo.getPreloadSubject(subjectId);
        if (preloadSubject != null) {
            if (CollectionUtils.isNotEmpty(preloadSubject.getFieldsPreloadConfig())) {
                List<PreloadFieldConfigBean> preLoadFieldConfigs = preloadSubject.getFieldsPreloadConfig().stream().filter(field -> StringUtils.equals(field.getTableId(), tableId)).collect(Collectors.toList());
                if (!preLoadFieldConfigs.isEmpty()) {
                    List<FieldLoadPlan> fieldLoadPlans = preLoadFieldConfigs.stream().map(FineConversationSubjectService::transferLoadPlan).collect(Collectors.toList());
                    allFieldLoadPlans.addAll(fieldLoadPlans);
                }
            }
        }

        return new FineTableLoadPlan(tableId, allFieldLoadPlans, dimension, subjectId);
    }

    @NotNull
    private static FieldLoadPlan transferLoadPlan(PreloadFieldConfigBean config) {
        return new FineFieldLoadPlan(config.getFieldId(), config.getFieldPreloadType(), config.getDataLengthLimit() == null ? 20 : config.getDataLengthLimit(), config.getLoadEnum());
    }

    /**
     * Keeps only enum values whose string form is at most dataLength characters. For example, a
     * limit of 3 keeps "abc" and 12 but drops "abcd". Each field is rebuilt as a new
     * TableFieldData, so the input list is left as it was.
     */
    @NotNull
    private static List<TableFieldData> limitDataLength(List<TableFieldData> dimensionFieldDataList, int dataLength) {
        return dimensionFieldDataList.stream().map(f -> {
            List<Object> dimensionEnums = f.getData().stream().filter(o -> {
                String str = String.valueOf(o);
                return str.length() <= dataLength;
            }).collect(Collectors.toList());
            return new TableFieldData(f.getField(), dimensionEnums);
        }).collect(Collectors.toList());
    }

    /**
     * A field counts as a dimension when its raw type code is 16 or a type-3 measure recast its id
     * as a dimension.
     */
    private static boolean isDimension(Set<String> transformedDimensions, TableFieldInfo field) {
        return field.getType() == 16 || transformedDimensions.contains(field.getId());
    }

    /**
     * Checks in a fixed order: recast to metric, then dimension, then date. Only if none applies
     * does it fall back to the raw type codes 16, 32 and 48. Any other raw type leaves the field
     * type untouched, so a type set earlier, for example by transferMeasure, is kept.
     */
    private static void setFieldType(TableFieldDataBean tableFieldDataBean, Set<String> transformedMetrics, String fieldId, Set<String> transformedDimensions, Set<String> transformedDates) {
        if (transformedMetrics.contains(fieldId)) {
            tableFieldDataBean.setFieldType(FieldType.Metric);
        } else if (transformedDimensions.contains(fieldId)) {
            tableFieldDataBean.setFieldType(FieldType.Dimension);
        } else if (transformedDates.contains(fieldId)) {
            tableFieldDataBean.setFieldType(FieldType.Date);
        } else {
            if (tableFieldDataBean.getFieldData().getField().getType() == 16) {
                tableFieldDataBean.setFieldType(FieldType.Dimension);
            } else if (tableFieldDataBean.getFieldData().getField().getType() == 32) {
                tableFieldDataBean.setFieldType(FieldType.Metric);
            } else if (tableFieldDataBean.getFieldData().getField().getType() == 48) {
                tableFieldDataBean.setFieldType(FieldType.Date);
            }
        }
    }


    /**
     * Turns a measure into a field bean. Its name, type and id come from the measure value, and
     * its field type from the measure index type, where code 97 is also treated as a metric.
     * Formula flags are set when a calculation exists. The table id is derived from every table
     * the measure reaches through its target ids and parent measure ids.
     */
    private TableFieldDataBean transferMeasure(MeasureFullConfigBean measureFullConfigBean, List<MeasureFullConfigBean> allMeasureFullConfigBean) {
        MeasureValueBean measureValue = measureFullConfigBean.getMeasureValue();
        TableFieldInfo tableFieldInfo = new TableFieldInfo();
        // The cast assumes every measure value here is an AbstractMeasureBean, and throws
        // ClassCastException otherwise.
        AbstractMeasureBean value = (AbstractMeasureBean) measureValue.getValue();
        tableFieldInfo.setName(value.getTransferName());
        tableFieldInfo.setTransferName(value.getTransferName());
        tableFieldInfo.setType(value.getType());
        tableFieldInfo.setId(value.getId());
        TableFieldDataBean tableFieldDataBean = new TableFieldDataBean();
        TableFieldData tableFieldData = new TableFieldData(tableFieldInfo);
        tableFieldDataBean.setFieldData(tableFieldData);

        List<String> tableNames = measureFullConfigBean.getMeasureValue().getTableNames();

        MeasureIndexBean measureIndex = measureFullConfigBean.getMeasureIndex();
        if (SchemaUtil.isTransformedToDimension(measureIndex.getType())) {
            tableFieldDataBean.setFieldType(FieldType.Dimension);
        } else if (SchemaUtil.isTransformedToMetric(measureIndex.getType()) || measureIndex.getType() == 97) {
            tableFieldDataBean.setFieldType(FieldType.Metric);
        } else if (SchemaUtil.isTransformedToDate(measureIndex.getType())) {
            tableFieldDataBean.setFieldType(FieldType.Date);
        }

        FormulaValueBean calculate = value.getCalculate();
        if (calculate != null) {
            // Any calculation marks the field as calculated. The function checks run only for a
            // non-empty formula, and the aggregate is copied only when set.
            tableFieldDataBean.getFieldSymbols().setCalculate(true);
            if (StringUtils.isNotEmpty(calculate.getValue())) {
                tableFieldDataBean.getFieldSymbols().setDefFormula(formulaContainsFunctions(value, AnalysisFunctionManager.DEF_NAMES));
                tableFieldDataBean.getFieldSymbols().setDefAddDefSubFormula(formulaContainsFunctions(value, new HashSet<>(Arrays.asList(AnalysisFunction.DEF_ADD, AnalysisFunction.DEF_SUB))));
            }
            if (calculate.getAggregate() != null) {
                tableFieldDataBean.getFieldSymbols().setAggregate(calculate.getAggregate());
            }
        }

        List<String> targetIds = ((AbstractMeasureBean) measureFullConfigBean.getMeasureValue().getValue()).getTargetIds();
        // Starts with the measure's own tables. Both traversals add into this same set, so it ends
        // up as the union of all tables reached.
        Set<String> allTableIds = new HashSet<>(tableNames);
        traverseTargetId(allMeasureFullConfigBean, targetIds, allTableIds);

        List<String> parentMeasureIds = measureFullConfigBean.getMeasureValue().getParentMeasureIds();
        traverseMeasureId(allMeasureFullConfigBean, parentMeasureIds, allTableIds);
        // One distinct table gives that table as id. Several tables, or none, give
        // "public_fields", which is how multi-table measures reach processMeasures.
        String tableId = generateTableId(allTableIds);
        tableFieldDataBean.setTableId(tableId);
        tableFieldDataBean.getFieldSymbols().getTableIds().addAll(allTableIds);
        return tableFieldDataBean;
    }

    /**
     * Returns the only element for a one-element set and "public_fields" otherwise. For example,
     * {"A"} gives "A", while {"A","B"} or an empty set give "public_fields".
     */
    private static String generateTableId(Set<String> allTableIds) {
        String tableId = "public_fields";
        try {
            if (allTableIds.size() == 1) {
                tableId = allTableIds.iterator().next();
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("generate table id", e);
        }
        return tableId;
    }

    /**
     * Requires a non-null calculation; transferMeasure calls this only after checking that. The
     * formula first has unsupported characters replaced. It is then parsed with the measure's
     * target ids as bracketed ids, and the result is true if any of the given functions' names
     * appears in it.
     */
    private static boolean formulaContainsFunctions(AbstractMeasureBean measureBean, Set<AnalysisFunction> functions) {
        List<String> targetIds = measureBean.getTargetIds();

        FunctionJudgeHelper functionJudgeHelper = FunctionJudgeHelper.createBracketsId(BIFormulaUtils.replaceUnSupportChars(measureBean.getCalculate().getValue()), targetIds);

        List<String> defFunctions = functions.stream().map(AnalysisFunction::getFunction).map(CalculatorEmbeddedFunction::getName).collect(Collectors.toList());
        return functionJudgeHelper.anyMatch(defFunctions);
    }

    /**
     * Follows target ids through the measure list, matched by the measure value's id, and adds
     * each target's tables. It recurses into that target's own target ids. Ids with no matching
     * measure are skipped, and when several measures share an id only the first is used.
     */
    private static void traverseTargetId(List<MeasureFullConfigBean> allMeasureFullConfigBean, List<String> targetIds, Set<String> allTableIds) {
        if (targetIds != null && !targetIds.isEmpty()) {
            for (String targetId : targetIds) {
                Optional<MeasureFullConfigBean> measureFullConfigBeanOptional = allMeasureFullConfigBean.stream()
                        .filter(m -> m.getMeasureValue().getValue().getId().equals(targetId)).findFirst();
                if (measureFullConfigBeanOptional.isPresent()) {
                    MeasureFullConfigBean targetMeasure = measureFullConfigBeanOptional.get();
                    allTableIds.addAll(targetMeasure.getMeasureValue().getTableNames());
                    MeasureBean value = targetMeasure.getMeasureValue().getValue();
                    if (value instanceof AbstractMeasureBean) {
                        traverseTargetId(allMeasureFullConfigBean, ((AbstractMeasureBean) value).getTargetIds(), allTableIds);
                    }
                }
            }
        }
    }

    /**
     * Like traverseTargetId, but matches on the measure index's measure id and follows parent
     * measure ids. It only recurses when the found value is an AbstractMeasureBean, even though
     * the parent ids are read from the measure value itself.
     */
    private static void traverseMeasureId(List<MeasureFullConfigBean> allMeasureFullConfigBean, List<String> parentIds, Set<String> allTableIds) {
        if (parentIds != null && !parentIds.isEmpty()) {
            for (String targetId : parentIds) {
                Optional<MeasureFullConfigBean> measureFullConfigBeanOptional = allMeasureFullConfigBean.stream()
                        .filter(m -> StringUtils.equals(m.getMeasureIndex().getMeasureId(), targetId)).findFirst();
                if (measureFullConfigBeanOptional.isPresent()) {
                    MeasureFullConfigBean targetMeasure = measureFullConfigBeanOptional.get();
                    allTableIds.addAll(targetMeasure.getMeasureValue().getTableNames());
                    MeasureBean value = targetMeasure.getMeasureValue().getValue();
                    if (value instanceof AbstractMeasureBean) {
                        traverseMeasureId(allMeasureFullConfigBean, targetMeasure.getMeasureValue().getParentMeasureIds(), allTableIds);
                    }
                }
            }
        }
    }

    /**
     * Returns the subject infos the given authority may see. searchSubject calls it with an admin
     * authority.
     */
    @Override
    public List<SimpleSubjectBean> getSubjectInfoByIds(List<String> subjectIds, UserAuthority userAuthority) {
        SubjectIdsRequestBean subjectIdsRequestBean = new SubjectIdsRequestBean();
        subjectIdsRequestBean.setSubjectIds(subjectIds);
        return fineSubjectService.getSubjectInfo(subjectIdsRequestBean, userAuthority);
    }

    /**
     * Returns the value of the first map entry, or null when the map is empty. Callers request a
     * single subject, so at most that subject's concerns are expected. Engine errors are rethrown
     * unchecked.
     */
    @Nullable
    private static ConcernCollectionResponseBean getSubjectTableConcern(UserAuthority userAuthority, SubjectIdsRequestBean subjectIdsRequestBean) {
        try {
            Map<String, ConcernCollectionResponseBean> tableConcernBySubject = StableManager.getContext().getServiceBean(FineTableConcernService.class).getTableConcernBySubject(subjectIdsRequestBean, userAuthority);
            Set<Map.Entry<String, ConcernCollectionResponseBean>> entries = tableConcernBySubject.entrySet();
            for (Map.Entry<String, ConcernCollectionResponseBean> entry : entries) {
                return entry.getValue();
            }
            return null;
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Joins transfer names in table order, skipping names missing from the map. For example,
     * ["A","X"] with only A known gives A's transfer name alone.
     */
    @NotNull
    private static String getModelName(List<String> tableNames, Map<String, SimplifiedBusinessTableBean> nameToTableBeanMap) {
        return tableNames.stream().filter(nameToTableBeanMap::containsKey)
                .map(name -> nameToTableBeanMap.get(name).getTransferName())
                .collect(Collectors.joining(","));
    }

    /**
     * Reads the first two sides of each concern as a relation between two table names. A concern
     * with fewer than two sides throws. TableGroupUtil then groups the candidate names using these
     * relations, and each group becomes one TableNamesInModel.
     */
    private static List<TableNamesInModel> groupTables(List<ConcernInfoBean> concernInfoBeans, Collection<String> tableNames) {
        List<Pair<String, String>> relations = concernInfoBeans.stream().map(concernInfoBean -> {
            List<ConcernSideInfoBean> pair = concernInfoBean.getPair();
            return new Pair<>(pair.get(0).getName(), pair.get(1).getName());
        }).collect(Collectors.toList());

        return TableGroupUtil.groupTables(relations, tableNames).stream().map(TableNamesInModel::new).collect(Collectors.toList());
    }

    @Data
    private static class TableNamesInModel {
        private final List<String> tableNames;

        public TableNamesInModel(List<String> tableNames) {
            this.tableNames = tableNames;
        }
    }
}
