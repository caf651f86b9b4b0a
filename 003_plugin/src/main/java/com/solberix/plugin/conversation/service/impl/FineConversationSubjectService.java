/*
 * Turns a BI subject into the schemas, field lists, previews and report pools that the
 * conversation feature works with. A subject's available tables come from the subject service and
 * are grouped into models using the subject's table concerns. Each table is then filled with field
 * data loaded from the engine, and the subject's measures are added, each typed as a dimension,
 * metric or date. A measure is tied to a table by walking the measures it references; measures
 * that resolve to several tables go to a virtual public_fields table in each model whose tables
 * cover them. Subjects that ConversationSubjectUtil marks as DC are routed to DCManageService when
 * that bean exists, and most entry points run inside
 * ConversationAuthContextHelper.executeWithinContext and rethrow checked failures as
 * RuntimeException.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.base.tuple.Pair;
import com.solberix.base.utils.BIFormulaUtils;
import com.solberix.burger.api.bean.configuration.concern.ConcernInfoBean;
import com.solberix.burger.api.bean.configuration.concern.ConcernSideInfoBean;
import com.solberix.burger.api.bean.configuration.table.SimplifiedBusinessTableBean;
import com.solberix.burger.api.bean.configuration.table.field.BusinessFieldBean;
import com.solberix.common.api.service.conf.FineTableService;
import com.solberix.burger.api.response.configuration.table.TablePagePreviewInfoResponseBean;
import com.solberix.burger.api.request.configuration.table.TableConfigPreviewRequestBean;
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
import com.solberix.common.api.provider.ProviderFactory;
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
import com.solberix.plugin.ai.base.schema.FieldType;
import com.solberix.plugin.ai.base.schema.SubjectDataBean;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectTableBean;
import com.solberix.plugin.ai.base.schema.TableFieldData;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.ai.base.schema.TableNamesBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.api.bean.SimpleSubjectTableInfo;
import com.solberix.plugin.conversation.auth.ConversationAuthContextHelper;
import com.solberix.plugin.conversation.bean.preload.PreloadFieldConfigBean;
import com.solberix.plugin.conversation.bean.preload.PreloadSubjectBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dc.DCManageService;
import com.solberix.plugin.conversation.i18n.utils.ConversationI18nUtils;
import com.solberix.plugin.conversation.load.TableFieldEnumLoader;
import com.solberix.plugin.conversation.load.plan.FieldLoadPlan;
import com.solberix.plugin.conversation.load.plan.FineFieldLoadPlan;
import com.solberix.plugin.conversation.load.plan.FineTableLoadPlan;
import com.solberix.plugin.conversation.load.plan.TableLoadPlan;
import com.solberix.plugin.conversation.repository.PreloadSubjectRepo;
import com.solberix.plugin.conversation.service.ConversationDataTagService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.service.PreloadService;
import com.solberix.plugin.conversation.util.BIAdaptUtils;
import com.solberix.plugin.conversation.util.ConversationEnvironmentUtil;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.SchemaUtil;
import com.solberix.plugin.conversation.util.SemiAdditivityMetricUtil;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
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
 * Implements ConversationSubjectService on top of the subject, measure, table, search and concern
 * services. It keeps no per-call state: every field is a collaborator that is set once when the
 * instance is built.
 */
@AutoBind
public class FineConversationSubjectService implements ConversationSubjectService {

    private static final String ANALYSIS_TABLE_PREFIX = "P@@@";

    /**
     * The subject and measure services are created here directly, while the next five
     * collaborators are fetched from ConversationContext when the instance is built.
     */
    private final FineSubjectService fineSubjectService = new FineSubjectServiceImpl();

    private final FineMeasureService fineMeasureService = new FineMeasureServiceImpl();

    /**
     * Every use is guarded by a null check, so DC handling is skipped when no DCManageService bean
     * is available.
     */
    private final DCManageService dcManageService = ConversationContext.getBean(DCManageService.class);

    private final PreloadService preLoadService = ConversationContext.getBean(PreloadService.class);

    /**
     * Loads the enum values of dimension and date fields according to a TableLoadPlan built in
     * getTableFieldLoadPlan.
     */
    private final TableFieldEnumLoader tableFieldEnumLoader = ConversationContext.getBean(TableFieldEnumLoader.class);

    /**
     * Supplies the subject description and the per-field preload configuration that shapes load
     * plans.
     */
    private final PreloadSubjectRepo preloadSubjectRepo = ConversationContext.getBean(PreloadSubjectRepo.class);

    private final ConversationDataTagService conversationDataTagService = ConversationContext.getBean(ConversationDataTagService.class);

    /**
     * Resolves the engine table service that owns a published table name. A missing table surfaces
     * as FineTableAbsentException, which callers wrap in RuntimeException.
     */
    private static FineEngineTableService getEngineServiceByTableName(String tableName) throws FineTableAbsentException {
        return EngineServiceProvider.INSTANCE.getTableServiceByTableName(tableName);
    }

    /**
     * Fetches the subject inside the conversation auth context, then reorders its available tables
     * so every caller sees the custom order. Any failure is logged and rethrown wrapped.
     */
    @Override
    public SubjectItemResponseBean getSubjectItem(String subjectId, UserAuthority userAuthority) {
        try {
            SubjectItemResponseBean subjectItemResponseBean = ConversationAuthContextHelper.executeWithinContext(() -> fineSubjectService
                    .getItemsInSubject(subjectId, userAuthority));
            reorderAvailableTables(subjectItemResponseBean);
            return subjectItemResponseBean;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get subject item error: ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Sorts the subject's available tables in place by their position in tableCustomOrder. Nothing
     * happens when the subject, its tables, the table list or the order is null or empty.
     */
    private static void reorderAvailableTables(SubjectItemResponseBean subject) {
        if (subject == null || subject.getTables() == null) {
            return;
        }
        // 根据tableCustomOrder对available table排序
        List<SimplifiedBusinessTableBean> availableTables = subject.getTables().getAvailableTables();
        List<String> tableCustomOrder = subject.getTableCustomOrder();
        if (CollectionUtils.isEmpty(availableTables) || CollectionUtils.isEmpty(tableCustomOrder)) {
            return;
        }
        // Names missing from the order get Integer.MAX_VALUE, and List.sort is stable, so those
        // tables move to the end in their previous relative order. Example: order [B, A] and
        // tables [A, C, B] give keys A=1, C=MAX, B=0, so the result is [B, A, C].
        availableTables.sort(Comparator.comparingInt(t -> Optional.of(tableCustomOrder.indexOf(t.getName())).filter(index -> index >= 0)
                .orElse(Integer.MAX_VALUE)));
        subject.getTables().setAvailableTables(availableTables);
    }

    /**
     * Returns the engine's field beans for one published table, as the engine service reports them
     * under the given authority. Any failure, including an absent table, is rethrown as
     * RuntimeException.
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
     * Loads fields table by table and returns one list per id, in the order of publishedTableIds.
     * The first table that fails aborts the whole call.
     */
    @Override
    public List<List<BusinessFieldBean>> getAITableFields(List<String> publishedTableIds, String subjectId, UserAuthority userAuthority) {
        return publishedTableIds.stream()
                .map(publishedTableId -> getAITableFields(publishedTableId, subjectId, userAuthority))
                .collect(Collectors.toList());
    }

    /**
     * Returns the fields of one subject table: the table's own cloned engine fields, followed by
     * the subject measures that resolve to that table.
     */
    @Override
    public List<BusinessFieldBean> loadSubjectTableBusinessFields(String subjectId, String tableId, UserAuthority userAuthority) {
        return ConversationAuthContextHelper.executeWithinContext(() -> {
            SubjectItemResponseBean subjectItem = getSubjectItem(subjectId, userAuthority);
            // Ids of the available tables after getSubjectItem has applied the custom order. They
            // are used both to validate tableId and to keep only measures whose tables all lie in
            // the subject.
            Set<String> subjectTableIds = subjectItem.getTables().getAvailableTables().stream()
                    .map(SimplifiedBusinessTableBean::getName)
                    .collect(Collectors.toSet());
            // The virtual public_fields id is answered before validation because it does not have
            // to be an available table. Its result holds only measures that resolve to no single
            // table.
            if (StringUtils.equals(tableId, "public_fields")) {
                return loadPublicBusinessFields(subjectId, subjectTableIds, userAuthority);
            }
            // Rejects a table that is not among the subject's available tables before any engine
            // call is made.
            validateSubjectTable(tableId, subjectTableIds);
            // Table fields come first, and the matching measure fields are appended to this same
            // list.
            List<BusinessFieldBean> businessFieldBeans = loadTableBusinessFields(tableId, userAuthority);
            businessFieldBeans.addAll(loadSubjectTableMeasureFields(subjectId, tableId, subjectTableIds, userAuthority));
            return businessFieldBeans;
        });
    }

    /**
     * public_fields has no engine fields, so its content is only the subject measures whose
     * combined tables resolve to public_fields.
     */
    private List<BusinessFieldBean> loadPublicBusinessFields(String subjectId, Set<String> subjectTableIds, UserAuthority userAuthority) {
        return loadSubjectTableMeasureFields(subjectId, "public_fields", subjectTableIds, userAuthority);
    }

    /**
     * Maps each engine field bean through clone and collects the results into a new list.
     * loadSubjectTableBusinessFields then appends measure fields to that list.
     */
    private static List<BusinessFieldBean> loadTableBusinessFields(String tableId, UserAuthority userAuthority) {
        try {
            FineEngineTableService engineTableService = getEngineServiceByTableName(tableId);
            return engineTableService.getFieldBeansByTableName(tableId, userAuthority).stream()
                    .map(BusinessFieldBean::clone)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps the subject's type-1 measures whose tables all belong to the subject. transferMeasure
     * then resolves each one's table id, following referenced measures across tables. Measures
     * whose table id matches tableId directly or through the analysis prefix are turned into
     * enabled BusinessFieldBeans. The full measure list goes to transferMeasure so references are
     * looked up among all measures, not only the filtered ones.
     */
    private List<BusinessFieldBean> loadSubjectTableMeasureFields(String subjectId, String tableId, Set<String> subjectTableIds, UserAuthority userAuthority) {
        try {
            List<MeasureFullConfigBean> measureFullConfigBeans = getSubjectMeasureFullConfigBeans(subjectId, userAuthority);
            return measureFullConfigBeans.stream()
                    .filter(m -> m.getMeasureIndex().getMeasureType() == 1)
                    .filter(m -> tableIdsContainAll(m, subjectTableIds))
                    .map(m -> this.transferMeasure(m, measureFullConfigBeans))
                    .filter(fieldDataBean -> isSameBusinessFieldTable(tableId, fieldDataBean.getTableId()))
                    .map(FineConversationSubjectService::toBusinessFieldBean)
                    .collect(Collectors.toList());
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns one page of preview rows for a single field of a subject table. The table must be
     * available in the subject. The page is fetched through FineTableService with the page index
     * and size passed through unchanged, and is then narrowed to the column of fieldId.
     */
    @Override
    public TablePagePreviewInfoResponseBean getSubjectTablePreviewData(String subjectId, String tableId, String fieldId, int currentPage, int pageSize, UserAuthority userAuthority) {
        return ConversationAuthContextHelper.executeWithinContext(() -> {
            Set<String> subjectTableIds = getSubjectItem(subjectId, userAuthority).getTables().getAvailableTables().stream()
                    .map(SimplifiedBusinessTableBean::getName)
                    .collect(Collectors.toSet());
            validateSubjectTable(tableId, subjectTableIds);
            TableConfigPreviewRequestBean requestBean = new TableConfigPreviewRequestBean();
            requestBean.setTableName(tableId);
            requestBean.setPageIndex(currentPage);
            requestBean.setLimit(pageSize);
            // The preview request carries only the table name, the page index and the limit.
            TablePagePreviewInfoResponseBean page = StableManager.getContext().getBean(FineTableService.class)
                    .getTablePagePreviewInfoResponseBean(requestBean, userAuthority);
            // The page's columns follow the table's fields; only the asked field's column is kept.
            List<BusinessFieldBean> tableFields = loadTableBusinessFields(tableId, userAuthority);
            // Index of fieldId among the table's field ids, or -1 when the field is absent.
            // Example: fields [f1, f2, f3] and fieldId f2 give column 1, so a row [a, b, c]
            // becomes [b].
            int column = tableFields.stream().map(BusinessFieldBean::getId).collect(Collectors.toList()).indexOf(fieldId);
            List<List<Object>> values = new ArrayList<>();
            // A null page body is treated as having no rows. When the field is unknown or a row is
            // too short, that row becomes an empty list, so the row count stays the same.
            for (List<Object> row : page.getData() == null ? new ArrayList<List<Object>>() : page.getData()) {
                values.add(column < 0 || column >= row.size() ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(row.get(column))));
            }
            page.setData(values);
            // The field list shrinks to the matching field bean, or to an empty list when fieldId
            // was not found.
            page.setAllFields(column < 0 ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(tableFields.get(column))));
            return page;
        });
    }

    /**
     * Tests membership on exact table names, so analysis-prefixed ids are not accepted here.
     */
    private static void validateSubjectTable(String tableId, Set<String> subjectTableIds) {
        if (!subjectTableIds.contains(tableId)) {
            throw new RuntimeException("can not find table, table id: " + tableId);
        }
    }

    private static boolean isSameBusinessFieldTable(String expectedTableId, String actualTableId) {
        if (StringUtils.equals(expectedTableId, actualTableId)) {
            return true;
        }
        return !StringUtils.equals(expectedTableId, "public_fields")
                && StringUtils.equals(ANALYSIS_TABLE_PREFIX + expectedTableId, actualTableId);
    }

    /**
     * Builds a new, enabled BusinessFieldBean from the measure's field info, copying only the id,
     * name, transfer name and type.
     */
    private static BusinessFieldBean toBusinessFieldBean(TableFieldDataBean fieldDataBean) {
        TableFieldInfo field = fieldDataBean.getFieldData().getField();
        BusinessFieldBean businessFieldBean = new BusinessFieldBean();
        businessFieldBean.setId(field.getId());
        businessFieldBean.setName(field.getName());
        businessFieldBean.setTransferName(field.getTransferName());
        businessFieldBean.setType(field.getType());
        businessFieldBean.setEnable(true);
        return businessFieldBean;
    }

    /**
     * Full-schema variant: it runs inside the auth context and loads dimension enum values.
     */
    @Override
    public SubjectSchemaBean loadAllSubjectSchemaBean(String subjectId, UserAuthority userAuthority) {
        return ConversationAuthContextHelper.executeWithinContext(() -> loadAllSubjectSchemaBean(subjectId, userAuthority, true));
    }

    /**
     * Schema without dimension enum loading. For a DC subject, when the DC service exists, the
     * plain schema comes from DCManageService with an admin authority, so the passed authority is
     * not used on that path. Failures on that path are logged and rethrown wrapped.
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
        return ConversationAuthContextHelper.executeWithinContext(() -> loadAllSubjectSchemaBean(subjectId, userAuthority, false));
    }

    /**
     * Lists each subject's tables as id plus transfer name. Empty subject ids are dropped. A DC
     * subject gets one placeholder table with id DC_SUBJECT_TABLE_ID and a localized name, with no
     * subject lookup. Any other subject lists its available tables in custom order.
     */
    @Override
    public List<SubjectTableBean> getSubjectTableBeanList(List<String> subjectIds, UserAuthority userAuthority) {
        return ConversationAuthContextHelper.executeWithinContext(() -> subjectIds.stream()
                .filter(StringUtils::isNotEmpty)
                .map(subjectId -> {
                    if (ConversationSubjectUtil.isDCSubjectId(subjectId)) {
                        TableNamesBean tableNamesBean = new TableNamesBean("DC_SUBJECT_TABLE_ID",
                                ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_DCSubject"));
                        return new SubjectTableBean(subjectId, Collections.singletonList(tableNamesBean));
                    }
                    SubjectItemResponseBean subjectItem = getSubjectItem(subjectId, userAuthority);
                    List<TableNamesBean> tableNames = subjectItem.getTables().getAvailableTables().stream()
                            .map(t -> new TableNamesBean(t.getName(), t.getTransferName()))
                            .collect(Collectors.toList());
                    return new SubjectTableBean(subjectId, tableNames);
                }).collect(Collectors.toList()));
    }

    /**
     * Resolves the subject ids attached to a data tag under the user's authority, then lists their
     * tables through getSubjectTableBeanList.
     */
    @Override
    public List<SubjectTableBean> getSubjectTableBeanListByTagId(String tagId, UserAuthority userAuthority) {
        return getSubjectTableBeanList(conversationDataTagService.getAvailableSubjectIds(tagId, userAuthority), userAuthority);
    }

    /**
     * Lists the subjects the user can reach, together with their tables. Candidate ids come from a
     * search with an empty request: found subjects first, then matched ones. The tables of each
     * remaining subject are loaded inside the auth context.
     */
    @Override
    public List<SimpleSubjectTableInfo> getAuthSubjectTableInfo(UserAuthority userAuthority) {
        try {
            // 这个是在获取的时候对主题过滤了权限的
            SearchResultBean responseBean = searchSubject(new SearchRequestBean(), userAuthority);
            List<String> candidateIds = new ArrayList<>();
            // A null response or a null search result leaves the candidate list empty, so the
            // method then returns an empty list.
            if (responseBean != null && responseBean.getSubjectSearchResult() != null) {
                List<SimpleSubjectBean> find = responseBean.getSubjectSearchResult().getFindSubjects();
                List<SimpleSubjectBean> match = responseBean.getSubjectSearchResult().getMatchSubjects();
                if (CollectionUtils.isNotEmpty(find)) {
                    candidateIds.addAll(find.stream().map(SimpleSubjectBean::getId).collect(Collectors.toList()));
                }
                if (CollectionUtils.isNotEmpty(match)) {
                    candidateIds.addAll(match.stream().map(SimpleSubjectBean::getId).collect(Collectors.toList()));
                }
            }
            // distinct keeps the first occurrence of each id. isManageablePack then drops the
            // subjects the user may not manage.
            List<String> authedSubjectIds = filterSubjectByAuth(candidateIds.stream().distinct().collect(Collectors.toList()), userAuthority);
            return ConversationAuthContextHelper.executeWithinContext(() -> authedSubjectIds.stream()
                    .filter(StringUtils::isNotEmpty)
                    .map(subjectId -> {
                        SubjectItemResponseBean subjectItem = getSubjectItem(subjectId, userAuthority);
                        List<SimpleSubjectTableInfo.SimpleTableInfo> tableInfos = subjectItem.getTables().getAvailableTables().stream()
                                .map(t -> new SimpleSubjectTableInfo.SimpleTableInfo(t.getName(), t.getTransferName()))
                                .collect(Collectors.toList());
                        return new SimpleSubjectTableInfo(subjectId, subjectItem.getName(), tableInfos);
                    }).collect(Collectors.toList()));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("getAuthSubjectTableInfo error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the schema for one subject in fixed steps. First, table beans are keyed by name and
     * grouped into models by the subject's concerns. Next, field data is loaded for all available
     * tables, bucketed by table id and turned into table schemas per model. Finally, measures are
     * placed through the public_fields tables and DC models are appended.
     */
    @Override
    public SubjectSchemaBean loadAllSubjectSchemaBean(String subjectId, UserAuthority userAuthority, boolean loadDimensionEnum) {
        SubjectItemResponseBean subjectItem = getSubjectItem(subjectId, userAuthority);
        TableCollectionResponseBean tables = subjectItem.getTables();
        SubjectSchemaBean subjectSchemaBean = new SubjectSchemaBean();
        subjectSchemaBean.setSubjectId(subjectId);
        subjectSchemaBean.setSubjectName(subjectItem.getName());
        subjectSchemaBean.setSubjectDesc(preloadSubjectRepo.getSubjectDesc(subjectId));
        // LinkedHashMap keeps the custom table order. For a duplicate name, the first bean wins.
        Map<String, SimplifiedBusinessTableBean> nameToTableBeanMap = tables.getAvailableTables().stream()
                .collect(Collectors.toMap(SimplifiedBusinessTableBean::getName, t -> t, (a, b) -> a, LinkedHashMap::new));
        SubjectIdsRequestBean subjectIdsRequestBean = new SubjectIdsRequestBean();
        subjectIdsRequestBean.setSubjectIds(Collections.singletonList(subjectId));
        ConcernCollectionResponseBean subjectTableConcern = getSubjectTableConcern(userAuthority, subjectIdsRequestBean);
        // A subject without concern data cannot be grouped into models, so the whole load fails.
        if (subjectTableConcern == null) {
            throw new RuntimeException("can not get table concern, subject id: " + subjectId);
        }
        // Tables are grouped by the relation pairs of the concerns. The map's key set decides
        // which tables take part.
        List<TableNamesInModel> tableNamesInModels = groupTables(subjectTableConcern.getConcernInfoList(), nameToTableBeanMap.keySet());

        List<TableFieldDataBean> subjectFieldDataBeans = null;
        try {
            subjectFieldDataBeans = getAllTableFieldDataBeans(subjectId, subjectItem, userAuthority, loadDimensionEnum);
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }

        // Buckets beans by table id. Engine fields go under their table. Single-table measures go
        // under that table's id, which may carry the analysis prefix. All other measures go under
        // public_fields.
        Map<String, List<TableFieldDataBean>> tableFieldDataBeanMap = new HashMap<>();
        for (TableFieldDataBean subjectFieldDataBean : subjectFieldDataBeans) {
            tableFieldDataBeanMap.computeIfAbsent(subjectFieldDataBean.getTableId(), k -> new ArrayList<>()).add(subjectFieldDataBean);
        }
        List<SubjectModelSchemaBean> subjectModelSchemaBeanList = getSubjectModelSchemaBeans(tableNamesInModels, nameToTableBeanMap,
                tableFieldDataBeanMap);
        // Must run after the models are built, because it adds a public_fields table to each of
        // them.
        processMeasures(subjectModelSchemaBeanList, tableFieldDataBeanMap);
        processDC(subjectId, userAuthority, subjectItem, subjectModelSchemaBeanList);
        subjectSchemaBean.setModels(subjectModelSchemaBeanList);
        return subjectSchemaBean;
    }

    /**
     * For subjects that are not DC subjects, and only when the DC service exists, appends one
     * model per available BI business model, converted by DCManageService. A failing conversion
     * aborts the whole schema load.
     */
    private void processDC(String subjectId, UserAuthority userAuthority, SubjectItemResponseBean subjectItem,
            List<SubjectModelSchemaBean> subjectModelSchemaBeanList) {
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
     * Builds one SubjectModelSchemaBean per table group. The model id is the table names joined by
     * commas, and the model name is their transfer names joined the same way. Example: group
     * [orders, customers] gives id "orders,customers". Each table gets its own fields plus those
     * filed under its analysis-prefixed id.
     */
    @NotNull
    private static List<SubjectModelSchemaBean> getSubjectModelSchemaBeans(List<TableNamesInModel> tableNamesInModels,
            Map<String, SimplifiedBusinessTableBean> nameToTableBeanMap,
            Map<String, List<TableFieldDataBean>> tableFieldDataBeanMap) {
        List<SubjectModelSchemaBean> subjectModelSchemaBeanList = new ArrayList<>();
        for (TableNamesInModel tableNamesInModel : tableNamesInModels) {
            SubjectModelSchemaBean subjectModelSchemaBean = new SubjectModelSchemaBean();
            List<String> tableNames = tableNamesInModel.getTableNames();
            subjectModelSchemaBean.setModelId(String.join(",", tableNames));
            subjectModelSchemaBean.setModelName(getModelName(tableNames, nameToTableBeanMap));
            List<TableSchemaBean> schemaBeans = new ArrayList<>();
            for (String tableName : tableNames) {
                // The virtual public_fields table is skipped here; processMeasures adds one to
                // every model afterwards.
                if (StringUtils.equals(tableName, "public_fields")) {
                    continue;
                }
                SimplifiedBusinessTableBean simplifiedBusinessTableBean = nameToTableBeanMap.get(tableName);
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
     * Builds the schema of a single subject table, with dimension enum values loaded. A DC
     * subject, when the DC service exists, is answered entirely by DCManageService and tableId is
     * not consulted. For other subjects, tableId must be among the available tables, or a
     * RuntimeException is thrown.
     */
    @Override
    public TableSchemaBean loadTableSchemaBean(String subjectId, String tableId, UserAuthority userAuthority) {
        if (ConversationSubjectUtil.isDCSubjectId(subjectId) && dcManageService != null) {
            return dcManageService.constructTableSchemaWithEnum(userAuthority);
        }

        SubjectItemResponseBean subjectItems = getSubjectItem(subjectId, userAuthority);
        TableCollectionResponseBean tables = subjectItems.getTables();
        Optional<SimplifiedBusinessTableBean> tableBeanOptional = tables.getAvailableTables().stream()
                .filter(t -> StringUtils.equals(t.getName(), tableId))
                .findAny();

        if (!tableBeanOptional.isPresent()) {
            throw new RuntimeException("can not find table, table id: " + tableId);
        }
        SimplifiedBusinessTableBean simplifiedBusinessTableBean = tableBeanOptional.get();

        try {
            // Only this table's engine fields are loaded. Subject measures whose tables all fall
            // inside this one table are included as well.
            List<TableFieldDataBean> tableFieldDataBeans =
                    getTableFieldDataBeans(subjectId, tableBeanOptional.get(), userAuthority, true);

            Map<String, List<TableFieldDataBean>> tableFieldDataBeanMap = new HashMap<>();
            for (TableFieldDataBean subjectFieldDataBean : tableFieldDataBeans) {
                tableFieldDataBeanMap.computeIfAbsent(subjectFieldDataBean.getTableId(), k -> new ArrayList<>())
                        .add(subjectFieldDataBean);
            }

            // public_fields yields null, even though its fields were loaded above, so callers get
            // no schema for the virtual table from this method.
            if (StringUtils.equals(tableId, "public_fields")) {
                return null;
            }

            String transferName = simplifiedBusinessTableBean.getTransferName();
            TableSchemaBean tableSchemaBean = new TableSchemaBean();
            tableSchemaBean.setTableName(transferName);
            tableSchemaBean.setTableId(tableId);
            tableSchemaBean.setEngineType(simplifiedBusinessTableBean.getEngineType());
            // Joins the engine fields and single-table measures filed under tableId with those
            // filed under its analysis-prefixed id.
            tableSchemaBean.setFields(getTableNameFields(tableId, tableFieldDataBeanMap));
            return tableSchemaBean;

        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the data pool used when editing a widget. The given authority serves as both user and
     * current user, the locale follows the user's language setting, and the entry type is EDIT.
     * Model ids are passed on only in a DC environment. The pool helper runs inside the auth
     * context, and its failures are rethrown wrapped.
     */
    @Override
    public FineReportPool getReportPool(String subjectId, UserAuthority userAuthority, List<String> tableIds,
            List<String> modelIds, String widgetId) {
        FineReportPoolBean fineReportPoolBean = new FineReportPoolBean();
        fineReportPoolBean.setUser(userAuthority);
        fineReportPoolBean.setCurrentUser(userAuthority);
        fineReportPoolBean.setTables(tableIds);
        fineReportPoolBean.setLocale(ConversationI18nUtils.getLanguage(userAuthority.getUserId()));
        fineReportPoolBean.setSubjectId(subjectId);
        fineReportPoolBean.setEntryType(FineReportEntryType.EDIT);
        fineReportPoolBean.setWidgetId(widgetId);
        if (ConversationEnvironmentUtil.isDCEnv()) {
            fineReportPoolBean.setBiBusinessModels(modelIds);
        }
        return ConversationAuthContextHelper.executeWithinContext(() -> {
            try {
                FineWidgetCustomPoolHelper customPoolHelper = new FineWidgetCustomPoolHelper(fineReportPoolBean);
                FineReportPool pool = new FineReportPool();
                pool.setDataPool(customPoolHelper.getCustomDataPool());
                return pool;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Keeps, in input order, the subject ids whose subject pack the user may manage.
     */
    @Override
    public List<String> filterSubjectByAuth(List<String> subjectIds, UserAuthority userAuthority) {
        return subjectIds.stream()
                .filter(id -> userAuthority.isManageablePack(PackNode.subject(id)))
                .collect(Collectors.toList());
    }

    /**
     * Runs the platform search for the user. When a keyword is given, it also adds preload
     * subjects whose name contains the keyword (a case-sensitive String.contains test) and that
     * are not already among the found or matched subjects. Added subjects go before the existing
     * found subjects, and both the result count and the page count grow by their number.
     */
    @Override
    public SearchResultBean searchSubject(SearchRequestBean searchInfo, UserAuthority userAuthority) throws Exception {
        FineSearchService searchService = StableManager.getContext().getBean(FineSearchService.class);
        // requireNonNull raises a NullPointerException right here when the search bean is missing,
        // instead of at its first use.
        SearchResultBean responseBean = Objects.requireNonNull(searchService).getAllSearchResultForMyAnalysis(userAuthority, searchInfo);
        // 手动加入预加载主题搜索
        if (StringUtils.isNotEmpty(searchInfo.getKeyword())) {
            // 这里提高了权限
            List<String> authedSubjectIds = filterSubjectByAuth(preLoadService.getPreloadSubjects(), userAuthority);
            // The preload ids have already been filtered with the user's authority, so the admin
            // authority here widens only the name lookup, not the set of subjects.
            List<SimpleSubjectBean> matchedPreloadSubjects = getSubjectInfoByIds(authedSubjectIds,
                    UserAuthorityUtil.constructAdminAuthority())
                    .stream()
                    .filter(i -> i.getName().contains(searchInfo.getKeyword()))
                    .collect(Collectors.toList());

            List<SimpleSubjectBean> findSubjects = responseBean.getSubjectSearchResult().getFindSubjects();
            List<SimpleSubjectBean> matchSubjects = responseBean.getSubjectSearchResult().getMatchSubjects();

            // Keeps a preload subject only when its id is absent from both the found and the
            // matched subjects, so no subject is listed twice.
            List<SimpleSubjectBean> toAddSubjects = matchedPreloadSubjects.stream()
                    .filter(subject -> {
                        boolean anyMatch1 = findSubjects.stream()
                                .noneMatch(s -> StringUtils.equals(s.getId(), subject.getId()));
                        boolean anyMatch2 = matchSubjects.stream()
                                .noneMatch(s -> StringUtils.equals(s.getId(), subject.getId()));
                        return anyMatch1 && anyMatch2;
                    }).collect(Collectors.toList());

            responseBean.getSubjectSearchResult().setSubjectResultCount(
                    responseBean.getSubjectSearchResult().getSubjectResultCount() + toAddSubjects.size());
            responseBean.getSubjectSearchResult().setSubjectResultPageCount(
                    responseBean.getSubjectSearchResult().getSubjectResultPageCount() + toAddSubjects.size());
            // The new found list is the added preload subjects followed by the original found
            // subjects.
            toAddSubjects.addAll(findSubjects);
            responseBean.getSubjectSearchResult().setFindSubjects(toAddSubjects);
        }
        return responseBean;
    }

    /**
     * Returns the plain schema and its report pool for each non-null subject id the user may
     * manage. The schema is loaded with admin authority and then trimmed to the user's authorized
     * fields. The report pool uses the user's own authority, with the table ids and DC model ids
     * of the trimmed schema.
     */
    @Override
    public List<SubjectDataBean> getPlainSubjectSchemaAndReportPool(List<String> subjectIds, UserAuthority userAuthority) {
        return subjectIds.stream().filter(Objects::nonNull)
                // 这里使用用户权限就可以
                .filter(subjectId -> userAuthority.isManageablePack(PackNode.subject(subjectId)))
                .map(subjectId -> {
                    try {
                        SubjectSchemaBean subjectSchemaBean = loadPlainSubjectSchemaBean(subjectId, UserAuthorityUtil.constructAdminAuthority());
                        BIAdaptUtils.filterAuthorizedFields(subjectSchemaBean, userAuthority);
                        FineReportPool reportPool = getReportPool(subjectId, userAuthority, subjectSchemaBean.findAllTableIds(),
                                subjectSchemaBean.findAllDCTransferModelIds(), null);
                        return new SubjectDataBean(subjectId, subjectSchemaBean, reportPool);
                    } catch (Exception e) {
                        // 主题加载可能因为问题出现加载失败，这里只打印日志不抛出异常
                        FineLoggerFactory.getLogger().error("get plain subject schema and report pool error, subject id is:" + subjectId, e);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * 虚拟表指标的领域模型到对象中
     */
    private static void processMeasures(List<SubjectModelSchemaBean> subjectModelSchemaBeanList,
            Map<String, List<TableFieldDataBean>> tableFieldDataBeanMap) {
        // 首先添加一个虚拟表(public_fields)
        for (SubjectModelSchemaBean subjectModelSchemaBean : subjectModelSchemaBeanList) {
            // Every model gets an empty public_fields table with engine type spider before any
            // measure is placed, so the containment check below finds public_fields among each
            // model's table ids.
            TableSchemaBean tableSchemaBean = new TableSchemaBean();
            tableSchemaBean.setTableName("public_fields");
            tableSchemaBean.setEngineType("spider");
            tableSchemaBean.setTableId("public_fields");
            tableSchemaBean.setFields(new ArrayList<>());
            subjectModelSchemaBean.getTables().add(tableSchemaBean);
        }

        // 然后把虚拟的指标的领域模型添加进对象中
        tableFieldDataBeanMap.getOrDefault("public_fields", Collections.emptyList()).forEach(fieldDataBean -> {
            // These ids were gathered by transferMeasure from the measure itself and from every
            // measure it references.
            List<String> tableIds = fieldDataBean.getFieldSymbols().getTableIds();
            // With a single id, the measure joins the fields of every table with exactly that id,
            // in each model that contains one.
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
                    List<String> modelTableIds = subjectModelSchemaBean.getTables().stream()
                            .map(TableSchemaBean::getTableId)
                            .collect(Collectors.toList());
                    if (new HashSet<>(modelTableIds).containsAll(tableIds.stream()
                            .map(id -> id.startsWith(ANALYSIS_TABLE_PREFIX) ? id.substring(ANALYSIS_TABLE_PREFIX.length()) : id)
                            .collect(Collectors.toList()))) {
                        match = true;
                        for (TableSchemaBean table : subjectModelSchemaBean.getTables()) {
                            if (StringUtils.equals(table.getTableId(), "public_fields")) {
                                table.getFields().add(fieldDataBean);
                            }
                        }
                    }
                }
                // A measure that no model covers is only logged and left out of the schema; the
                // load continues.
                if (!match) {
                    FineLoggerFactory.getLogger().error("can not find model with ids: " + tableIds);
                }
            }
        });
    }

    /**
     * 把同名分析表(P@@@前缀)的字段数据合并到该表的字段中
     */
    private static List<TableFieldDataBean> getTableNameFields(String tableName,
            Map<String, List<TableFieldDataBean>> tableFieldDataBeanMap) {
        // When the table has its own bucket, the returned list is that bucket itself, so appending
        // the analysis fields also changes the map entry. A table with no own fields gets a new
        // list. Example: buckets orders=[a] and P@@@orders=[b] give [a, b].
        List<TableFieldDataBean> fields = tableFieldDataBeanMap.getOrDefault(tableName, new ArrayList<>());
        List<TableFieldDataBean> analysisTableFields = tableFieldDataBeanMap.getOrDefault(ANALYSIS_TABLE_PREFIX + tableName,
                Collections.emptyList());
        fields.addAll(analysisTableFields);
        return fields;
    }

    /**
     * Delegates with the subject's available tables, already in custom order.
     */
    @NotNull
    private List<TableFieldDataBean> getAllTableFieldDataBeans(String subjectId, SubjectItemResponseBean subjectItem, UserAuthority userAuthority,
            boolean loadDimensionEnum) throws FineEngineException {
        List<SimplifiedBusinessTableBean> availableTables = subjectItem.getTables().getAvailableTables();
        return getAllTableFieldDataBeans(subjectId, availableTables, userAuthority, loadDimensionEnum);
    }

    /**
     * Single-table form of getAllTableFieldDataBeans, used by loadTableSchemaBean.
     */
    private List<TableFieldDataBean> getTableFieldDataBeans(String subjectId,
            SimplifiedBusinessTableBean simplifiedBusinessTableBean, UserAuthority userAuthority,
            boolean loadDimensionEnum) throws FineEngineException {
        return getAllTableFieldDataBeans(subjectId, Collections.singletonList(simplifiedBusinessTableBean), userAuthority, loadDimensionEnum);
    }

    /**
     * Requests the measures of this one subject and flattens every collection in the returned map
     * into a single list.
     */
    private List<MeasureFullConfigBean> getSubjectMeasureFullConfigBeans(String subjectId, UserAuthority userAuthority) throws FineEngineException {
        SubjectIdsRequestBean subjectIdsRequestBean = new SubjectIdsRequestBean();
        subjectIdsRequestBean.setSubjectIds(Collections.singletonList(subjectId));
        Map<String, MeasureCollectionResponseBean> measureIndexBySubject = fineMeasureService
                .getMeasureBySubject(subjectIdsRequestBean, userAuthority);
        return measureIndexBySubject.entrySet().stream()
                .flatMap(entry -> entry.getValue().getMeasureList().stream())
                .collect(Collectors.toList());
    }

    /**
     * Loads field data for a set of tables plus the measures tied to them, then gives each bean
     * its field type and additive type.
     */
    @NotNull
    private List<TableFieldDataBean> getAllTableFieldDataBeans(String subjectId,
            List<SimplifiedBusinessTableBean> availableTables, UserAuthority userAuthority,
            boolean loadDimensionEnum) throws FineEngineException {
        // Table names become a Set, so a name listed twice is loaded only once, and the load order
        // does not follow the list order.
        Set<String> tableIds = availableTables.stream().map(SimplifiedBusinessTableBean::getName).collect(Collectors.toSet());
        List<TableFieldDataBean> allTableFieldDataBeans = new ArrayList<>();
        // Fetched once and reused twice: for the type-1 measures, and for the type-3 entries whose
        // value types decide the field-type overrides.
        List<MeasureFullConfigBean> measureFullConfigBeans = getSubjectMeasureFullConfigBeans(subjectId, userAuthority);
        // A measure is kept only when all its tables, with the prefix stripped, lie inside
        // tableIds. The whole list goes to transferMeasure so references are resolved among all
        // measures.
        List<TableFieldDataBean> measures = measureFullConfigBeans.stream()
                .filter(m -> m.getMeasureIndex().getMeasureType() == 1)
                .filter(m -> tableIdsContainAll(m, tableIds))
                .map(m -> this.transferMeasure(m, measureFullConfigBeans))
                .collect(Collectors.toList());

        // 找到取消自动聚合的字段id
        List<MeasureFullConfigBean> originModifiedFields = measureFullConfigBeans.stream()
                .filter(m -> m.getMeasureIndex().getMeasureType() == 3)
                .collect(Collectors.toList());

        // Splits the type-3 entries by value type, through SchemaUtil, into ids treated as
        // dimensions, metrics or dates. The dimension set also decides which fields get enum
        // loading.
        Set<String> transformedDimensions = originModifiedFields.stream().filter(f -> SchemaUtil.isTransformedToDimension(f.getMeasureValue().getValue().getType())).map(f -> f.getMeasureValue().getValue().getId()).collect(Collectors.toSet());
        Set<String> transformedMetrics = originModifiedFields.stream().filter(f -> SchemaUtil.isTransformedToMetric(f.getMeasureValue().getValue().getType())).map(f -> f.getMeasureValue().getValue().getId()).collect(Collectors.toSet());
        Set<String> transformedDates = originModifiedFields.stream().filter(f -> SchemaUtil.isTransformedToDate(f.getMeasureValue().getValue().getType())).map(f -> f.getMeasureValue().getValue().getId()).collect(Collectors.toSet());

        // Engine fields of each table come first, with enum data loaded for dimension-like fields;
        // measures are appended after them.
        allTableFieldDataBeans = tableIds.stream()
                .flatMap(publishedTableId -> getTableFieldDataWithoutFieldType(subjectId, publishedTableId, userAuthority, transformedDimensions,
                        loadDimensionEnum).stream())
                .collect(Collectors.toList());
        allTableFieldDataBeans.addAll(measures);

        // 增加 字段类型 维度，指标，还是时间，以及不可聚合信息
        for (TableFieldDataBean tableFieldDataBean : allTableFieldDataBeans) {
            String fieldId = tableFieldDataBean.getFieldData().getField().getId();

            // 如果设置了取消自动聚合优先判断字段类型，且对明细表字段生效 (明细表字段且取消聚合后变成了维度或者指标，或者仅仅是取消聚合不修改类型)
            setFieldTypeAndAdditiveType(tableFieldDataBean, transformedMetrics, fieldId, transformedDimensions, transformedDates);
        }

        // Builds a one-line summary per field for the debug log; it has no effect on the result.
        String filedInfos = allTableFieldDataBeans.stream().map(TableFieldDataBean::getFieldData).map(
                        f -> String.format("field name: %s, transfer name: %s, type: %s", f.getField().getName(), f.getField().getTransferName(),
                                f.getField().getType()))
                .collect(Collectors.joining("\n"));
        FineLoggerFactory.getLogger().debug("Load subject schema from bi, subject id: " + subjectId + ", field infos: \n" + filedInfos);
        return allTableFieldDataBeans;
    }

    /**
     * 指标的表和 tableIds 匹配，简单的包含即可，有可能指标包含的表是分析表(P@@@前缀)，tableIds 对应物理表
     */
    private static boolean tableIdsContainAll(MeasureFullConfigBean m, Set<String> tableIds) {
        // First tries the names as given. If that fails, every name must match after the analysis
        // prefix is removed. Example: names [P@@@orders, customers] against {orders, customers}
        // fail the first test and pass the second.
        List<String> tableNames = m.getMeasureValue().getTableNames();
        if (tableIds.containsAll(tableNames)) {
            return true;
        }
        for (String tableName : tableNames) {
            String realTableName = tableName.contains(ANALYSIS_TABLE_PREFIX) ? tableName.substring(ANALYSIS_TABLE_PREFIX.length()) : tableName;
            if (!tableIds.contains(realTableName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loads one table's fields as TableFieldDataBeans that carry tableId but no field type yet.
     * Dimension and date fields get their values through the enum loader under this table's load
     * plan. All other fields are wrapped without loaded data.
     */
    private List<TableFieldDataBean> getTableFieldDataWithoutFieldType(String subjectId, String tableId,
            UserAuthority userAuthority, Set<String> transformedDimensions, boolean loadDimensionEnum) {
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

            // 获取可以做到维度的字段数据(维度字段、取消自动聚合后变成维度的字段和时间字段)
            List<TableFieldInfo> dimensionFieldInfos = publishedFieldInfos.stream()
                    .filter(field -> isDimension(transformedDimensions, field) || isDate(field))
                    .collect(Collectors.toList());
            // 按加载计划加载维度和时间字段的数据
            List<TableFieldData> loadedFieldDataList = null;
            // The plan is built per table from the subject's preload configuration, so enum
            // loading can be tuned table by table.
            TableLoadPlan tableLoadPlan = getTableFieldLoadPlan(subjectId, tableId, loadDimensionEnum);
            loadedFieldDataList = tableFieldEnumLoader.load(tableLoadPlan, dimensionFieldInfos);

            // This is the exact complement of the dimension filter above, so each published field
            // appears exactly once in the final list.
            List<TableFieldData> noDimensionFieldDataList = publishedFieldInfos.stream()
                    .filter(field -> !isDimension(transformedDimensions, field) && !isDate(field))
                    .map(TableFieldData::new)
                    .collect(Collectors.toList());

            // ListUtils.union concatenates the two lists with the loaded fields first.
            List<TableFieldData> fieldDataList = ListUtils.union(loadedFieldDataList, noDimensionFieldDataList);

            return fieldDataList.stream().map(fieldData -> new TableFieldDataBean(tableId, null, fieldData)).collect(Collectors.toList());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Collects this subject's preload field configurations that target tableId and turns each into
     * a FineFieldLoadPlan. With no preload subject, no configs, or none for this table, the plan
     * has an empty field list and carries only the table id, the enum flag and the subject id.
     */
    @NotNull
    private TableLoadPlan getTableFieldLoadPlan(String subjectId, String tableId, boolean loadDimensionEnum) {
        List<FieldLoadPlan> allFieldLoadPlans = new ArrayList<>();
        PreloadSubjectBean preloadSubject = preloadSubjectRepo.getPreloadSubject(subjectId);
        if (preloadSubject != null && CollectionUtils.isNotEmpty(preloadSubject.getFieldsPreloadConfig())) {
            //预先加载字段配置
            List<PreloadFieldConfigBean> preLoadFieldConfigs = preloadSubject.getFieldsPreloadConfig().stream()
                    .filter(field -> StringUtils.equals(field.getTableId(), tableId))
                    .collect(Collectors.toList());
            if (!preLoadFieldConfigs.isEmpty()) {
                List<FieldLoadPlan> fieldLoadPlans = preLoadFieldConfigs.stream().map(FineConversationSubjectService::transferLoadPlan)
                        .collect(Collectors.toList());
                allFieldLoadPlans.addAll(fieldLoadPlans);
            }
        }
        return new FineTableLoadPlan(tableId, allFieldLoadPlans, loadDimensionEnum, subjectId);
    }

    /**
     * Copies the field id, preload type and enum flag. A missing data length limit defaults to 20.
     */
    @NotNull
    private static FieldLoadPlan transferLoadPlan(PreloadFieldConfigBean config) {
        return new FineFieldLoadPlan(config.getFieldId(), config.getFieldPreloadType(),
                config.getDataLengthLimit() == null ? 20 : config.getDataLengthLimit(),
                config.getLoadEnum());
    }

    @NotNull
    private static List<TableFieldData> limitDataLength(List<TableFieldData> dimensionFieldDataList, int dataLength) {
        return dimensionFieldDataList.stream()
                .map(f -> {
                    // 进行数据长度限制
                    List<Object> dimensionEnums = f.getData().stream()
                            .filter(o -> {
                                String str = String.valueOf(o);
                                return str.length() <= dataLength;
                            })
                            .collect(Collectors.toList());
                    return new TableFieldData(f.getField(), dimensionEnums);
                })
                .collect(Collectors.toList());
    }

    /**
     * A field counts as a dimension when its raw type is 16, or when a type-3 entry has turned its
     * id into a dimension.
     */
    private static boolean isDimension(Set<String> transformedDimensions, TableFieldInfo field) {
        return field.getType() == 16 || transformedDimensions.contains(field.getId());
    }

    /**
     * Only the raw type 48 counts here; the date overrides from transformedDates are applied
     * later, in setFieldTypeAndAdditiveType.
     */
    private static boolean isDate(TableFieldInfo field) {
        return field.getType() == 48;
    }

    /**
     * Sets the field type by the first rule that matches, in this order: type-3 overrides to
     * metric, dimension, then date; then raw type 16 as dimension, 32 as metric, 48 as date.
     * Metrics also get an additive type from SemiAdditivityMetricUtil, and raw type 97 gets only
     * the additive type. A bean that matches no rule keeps its current type, which for a measure
     * is the one transferMeasure set. Example: a raw type-16 field listed in transformedMetrics
     * becomes a metric.
     */
    private static void setFieldTypeAndAdditiveType(TableFieldDataBean tableFieldDataBean, Set<String> transformedMetrics,
            String fieldId, Set<String> transformedDimensions, Set<String> transformedDates) {
        if (transformedMetrics.contains(fieldId)) {
            tableFieldDataBean.setFieldType(FieldType.Metric);
            tableFieldDataBean.getFieldSymbols().setAdditiveType(SemiAdditivityMetricUtil.getAdditiveType(
                    fieldId));
        } else if (transformedDimensions.contains(fieldId)) {
            tableFieldDataBean.setFieldType(FieldType.Dimension);
        } else if (transformedDates.contains(fieldId)) {
            tableFieldDataBean.setFieldType(FieldType.Date);
        } else if (tableFieldDataBean.getFieldData().getField().getType() == 16) {
            tableFieldDataBean.setFieldType(FieldType.Dimension);
        } else if (tableFieldDataBean.getFieldData().getField().getType() == 32) {
            tableFieldDataBean.setFieldType(FieldType.Metric);
            tableFieldDataBean.getFieldSymbols().setAdditiveType(SemiAdditivityMetricUtil.getAdditiveType(
                    fieldId));
        } else if (tableFieldDataBean.getFieldData().getField().getType() == 48) {
            tableFieldDataBean.setFieldType(FieldType.Date);
        }
        else if (tableFieldDataBean.getFieldData().getField().getType() == 97) {
            tableFieldDataBean.getFieldSymbols().setAdditiveType(SemiAdditivityMetricUtil.getAdditiveType(fieldId));
        }
    }

    /**
     * Converts one measure into a TableFieldDataBean whose name and transfer name both take the
     * measure's transfer name. The field type comes from the measure index type through
     * SchemaUtil, with 97 counted as a metric. The formula flags are set from the calculation. The
     * table id is derived from the measure's own tables plus those of every measure reached,
     * recursively, through target ids and parent measure ids.
     */
    private TableFieldDataBean transferMeasure(MeasureFullConfigBean measureFullConfigBean, List<MeasureFullConfigBean> allMeasureFullConfigBean) {
        MeasureValueBean measureValue = measureFullConfigBean.getMeasureValue();

        TableFieldInfo tableFieldInfo = new TableFieldInfo();
        // The cast is unchecked, so every measure value passed in here must be an
        // AbstractMeasureBean.
        AbstractMeasureBean value = (AbstractMeasureBean) measureValue.getValue();
        tableFieldInfo.setName(value.getTransferName());
        tableFieldInfo.setTransferName(value.getTransferName());
        tableFieldInfo.setType(value.getType());
        tableFieldInfo.setId(value.getId());
        TableFieldDataBean tableFieldDataBean = new TableFieldDataBean();

        TableFieldData tableFieldData = new TableFieldData(tableFieldInfo);
        tableFieldDataBean.setFieldData(tableFieldData);

        List<String> tableNames = measureValue.getTableNames();
        MeasureIndexBean measureIndex = measureFullConfigBean.getMeasureIndex();
        // An index type that SchemaUtil maps to none of the three leaves the field type unset
        // here; setFieldTypeAndAdditiveType may still set it later.
        if (SchemaUtil.isTransformedToDimension(measureIndex.getType())) {
            tableFieldDataBean.setFieldType(FieldType.Dimension);
        } else if (SchemaUtil.isTransformedToMetric(measureIndex.getType()) || measureIndex.getType() == 97) {
            tableFieldDataBean.setFieldType(FieldType.Metric);
        } else if (SchemaUtil.isTransformedToDate(measureIndex.getType())) {
            tableFieldDataBean.setFieldType(FieldType.Date);

        }
        // A calculated measure is flagged. The DEF-function checks run only when the formula text
        // is non-empty, and the aggregate is copied only when present.
        FormulaValueBean calculate = value.getCalculate();
        if (calculate != null) {
            tableFieldDataBean.getFieldSymbols().setCalculate(true);
            if (StringUtils.isNotEmpty(calculate.getValue())) {
                tableFieldDataBean.getFieldSymbols().setDefFormula(formulaContainsFunctions(value, AnalysisFunctionManager.DEF_NAMES));
                tableFieldDataBean.getFieldSymbols().setDefAddDefSubFormula(formulaContainsFunctions(value, new HashSet<>(Arrays
                        .asList(AnalysisFunction.DEF_ADD, AnalysisFunction.DEF_SUB))));
            }
            if (calculate.getAggregate() != null) {
                tableFieldDataBean.getFieldSymbols().setAggregate(calculate.getAggregate());
            }
        }
        List<String> targetIds = ((AbstractMeasureBean) measureValue.getValue()).getTargetIds();

        // Starts with the measure's own tables; both traversals then add the tables of referenced
        // measures into this same set.
        Set<String> allTableIds = new HashSet<>(tableNames);

        traverseTargetId(allMeasureFullConfigBean, targetIds, allTableIds);

        List<String> parentMeasureIds = measureValue.getParentMeasureIds();
        traverseMeasureId(allMeasureFullConfigBean, parentMeasureIds, allTableIds);
        // Exactly one table resolves to that table's id; zero or several tables resolve to
        // public_fields. Example: a measure on orders that targets a measure on customers collects
        // {orders, customers} and goes to public_fields.
        String tableId = generateTableId(allTableIds);
        tableFieldDataBean.setTableId(tableId);
        // The full table set is kept on the symbols; processMeasures uses it to find the models
        // that cover the measure.
        tableFieldDataBean.getFieldSymbols().getTableIds().addAll(allTableIds);
        return tableFieldDataBean;
    }

    /**
     * Returns the single table id when the set holds exactly one, and public_fields otherwise. A
     * logged error also falls back to public_fields.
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
     * Checks whether the measure's formula calls any of the given analysis functions. Unsupported
     * characters are replaced first, and the helper is built with the target ids referenced in
     * brackets. The names of the given functions are then matched against the formula.
     */
    private static boolean formulaContainsFunctions(AbstractMeasureBean measureBean, Set<AnalysisFunction> functions) {
        List<String> targetIds = measureBean.getTargetIds();
        FunctionJudgeHelper functionJudgeHelper = FunctionJudgeHelper.createBracketsId(
                BIFormulaUtils.replaceUnSupportChars(measureBean.getCalculate().getValue()), targetIds);
        List<String> defFunctions = functions.stream()
                .map(AnalysisFunction::getFunction)
                .map(CalculatorEmbeddedFunction::getName)
                .collect(Collectors.toList());
        return functionJudgeHelper.anyMatch(defFunctions);
    }

    /**
     * Walks the target ids depth-first. Each id is matched to the first measure whose value id
     * equals it, and that measure's tables are added. Its own target ids are followed when its
     * value is an AbstractMeasureBean. Ids with no matching measure are ignored.
     */
    private static void traverseTargetId(List<MeasureFullConfigBean> allMeasureFullConfigBean, List<String> targetIds,
            Set<String> allTableIds) {
        if (targetIds == null || targetIds.isEmpty()) {
            return;
        }
        for (String targetId : targetIds) {
            Optional<MeasureFullConfigBean> measureFullConfigBeanOptional = allMeasureFullConfigBean.stream()
                    .filter(m -> m.getMeasureValue().getValue().getId()
                            .equals(targetId))
                    .findFirst();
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

    /**
     * Does the same walk over parent measure ids, matching on the measure index id and following
     * the found measure's own parent ids. Unknown ids are skipped.
     */
    private static void traverseMeasureId(List<MeasureFullConfigBean> allMeasureFullConfigBean, List<String> parentIds, Set<String> allTableIds) {
        if (parentIds == null || parentIds.isEmpty()) {
            return;
        }
        for (String targetId : parentIds) {
            Optional<MeasureFullConfigBean> measureFullConfigBeanOptional = allMeasureFullConfigBean.stream()
                    .filter(m -> StringUtils.equals(m.getMeasureIndex().getMeasureId(), targetId))
                    .findFirst();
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

    /**
     * Passes the ids straight to the subject service. searchSubject calls this with an admin
     * authority.
     */
    @Override
    public List<SimpleSubjectBean> getSubjectInfoByIds(List<String> subjectIds, UserAuthority userAuthority) {
        SubjectIdsRequestBean subjectIdsRequestBean = new SubjectIdsRequestBean();
        subjectIdsRequestBean.setSubjectIds(subjectIds);
        return fineSubjectService.getSubjectInfo(subjectIdsRequestBean, userAuthority);
    }

    /**
     * Asks the concern service for the subject's table concerns and returns the value of the first
     * map entry, or null when the map is empty. Engine failures are rethrown wrapped.
     */
    @Nullable
    private static ConcernCollectionResponseBean getSubjectTableConcern(UserAuthority userAuthority,
            SubjectIdsRequestBean subjectIdsRequestBean) {
        try {
            Map<String, ConcernCollectionResponseBean> tableConcernBySubject = StableManager
                    .getContext()
                    .getServiceBean(FineTableConcernService.class)
                    .getTableConcernBySubject(subjectIdsRequestBean, userAuthority);
            Set<Map.Entry<String, ConcernCollectionResponseBean>> entries = tableConcernBySubject.entrySet();
            Iterator<Map.Entry<String, ConcernCollectionResponseBean>> iterator = entries.iterator();
            if (!iterator.hasNext()) {
                return null;
            }
            Map.Entry<String, ConcernCollectionResponseBean> entry = iterator.next();
            return entry.getValue();
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Joins the transfer names of the group's tables with commas, skipping names absent from the
     * map. Example: [orders, public_fields] with only orders known gives orders' transfer name
     * alone.
     */
    @NotNull
    private static String getModelName(List<String> tableNames, Map<String, SimplifiedBusinessTableBean> nameToTableBeanMap) {
        return tableNames.stream()
                .filter(nameToTableBeanMap::containsKey)
                .map(name -> nameToTableBeanMap.get(name).getTransferName())
                .collect(Collectors.joining(","));
    }

    /**
     * Turns each concern into a pair made of the names of its first two sides. TableGroupUtil then
     * groups the given table names into models by these relations.
     */
    private static List<TableNamesInModel> groupTables(List<ConcernInfoBean> concernInfoBeans, Collection<String> tableNames) {
        List<Pair<String, String>> relations = concernInfoBeans.stream()
                .map(concernInfoBean -> {
                    List<ConcernSideInfoBean> pair = concernInfoBean.getPair();
                    return new Pair<>(pair.get(0).getName(), pair.get(1).getName());
                })
                .collect(Collectors.toList());

        return TableGroupUtil.groupTables(relations, tableNames).stream()
                .map(TableNamesInModel::new)
                .collect(Collectors.toList());
    }

    @Data
    private static class TableNamesInModel {
        private final List<String> tableNames;
    }

}
