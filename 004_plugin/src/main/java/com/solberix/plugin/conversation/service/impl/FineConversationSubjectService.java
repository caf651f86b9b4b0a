/*
 * Builds schema descriptions of a subject. Each model groups tables linked by table relations and
 * lists each table's fields, with field types, loaded dimension values and measures.
 * getSubjectItem supplies the subject's available tables and business models. groupTables turns
 * relation pairs into table groups. getAllTableFieldDataBeans produces field beans for the tables
 * and the subject's measures. processMeasures places measures that span several tables into a
 * synthetic "public_fields" table of each matching model. processDC appends extra models from the
 * DC service when that service is present. getReportPool separately builds a widget report pool
 * for the same subject and tables.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.base.tuple.Pair;
import com.solberix.burger.api.bean.configuration.concern.ConcernInfoBean;
import com.solberix.burger.api.bean.configuration.concern.ConcernSideInfoBean;
import com.solberix.burger.api.bean.configuration.table.SimplifiedBusinessTableBean;
import com.solberix.burger.api.bean.configuration.table.field.BusinessFieldBean;
import com.solberix.burger.api.request.configuration.subject.SubjectIdsRequestBean;
import com.solberix.burger.api.response.configuration.concern.ConcernCollectionResponseBean;
import com.solberix.burger.api.response.configuration.subject.SimpleSubjectBean;
import com.solberix.burger.api.response.configuration.subject.SubjectItemResponseBean;
import com.solberix.burger.api.response.configuration.table.TableCollectionResponseBean;
import com.solberix.burger.api.response.model.BIBusinessModelIndexBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.service.conf.FineMeasureService;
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
import com.solberix.dashboard.impl.helper.pool.FineReportPoolFactory;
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
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no mutable per-request state. Every method works only from its arguments and the
 * collaborators fixed in the constructor, so results depend on the subject, the table ids and the
 * given authority.
 */
@AutoBind
public class FineConversationSubjectService implements ConversationSubjectService {
    private final FineSubjectService fineSubjectService;
    private final FineMeasureService fineMeasureService;
    /**
     * May be null when the context has no DCManageService bean. Every DC branch checks for null
     * and falls back to the ordinary subject path or skips the DC step.
     */
    private final DCManageService dcManageService;
    private final SubjectPreloadService subjectPreLoadService;
    /**
     * Loads the values of dimension fields according to a TableLoadPlan. Only fields that
     * isDimension accepts are passed to it.
     */
    private final TableFieldEnumLoader tableFieldEnumLoader;

    /**
     * Source of per-subject preload settings. getTableFieldLoadPlan reads them to build field load
     * plans for one table.
     */
    private final PreloadSubjectRepo preloadSubjectRepo;
    /**
     * The two subject and measure services are created directly, while the other collaborators are
     * looked up from ConversationContext. Any of those lookups can therefore yield null, which the
     * code checks only for dcManageService.
     */
    public FineConversationSubjectService() {
        this.fineSubjectService = new FineSubjectServiceImpl();
        this.fineMeasureService = new FineMeasureServiceImpl();
        this.dcManageService = ConversationContext.getBean(DCManageService.class);
        this.subjectPreLoadService = ConversationContext.getBean(SubjectPreloadService.class);
        this.tableFieldEnumLoader = ConversationContext.getBean(TableFieldEnumLoader.class);
        this.preloadSubjectRepo = ConversationContext.getBean(PreloadSubjectRepo.class);
    }

    /**
     * Resolves the engine table service that owns a published table. The declared
     * FineTableAbsentException reaches callers, which wrap it into an unchecked exception.
     */
    private static FineEngineTableService getEngineServiceByTableName(String tableName) throws FineTableAbsentException {
        return EngineServiceProvider.INSTANCE.getTableServiceByTableName(tableName);
    }


    /**
     * Any failure of the subject service is logged and rethrown unchecked. Every schema method
     * that calls this one aborts instead of returning a partial result.
     */
    @Override
    public SubjectItemResponseBean getSubjectItem(String subjectId, UserAuthority userAuthority) {
        try {
            return fineSubjectService.getItemsInSubject(subjectId, userAuthority);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get subject item error: ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Fields come from the engine service that owns the table and are filtered by the given
     * authority. Failures are wrapped unchecked without being logged.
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
     * Returns one inner list per table id, in the input order. A failure on any id aborts the
     * whole call, so no partial list is returned.
     */
    @Override
    public List<List<BusinessFieldBean>> getAITableFields(List<String> publishedTableIds, String subjectId, UserAuthority userAuthority) {
        return publishedTableIds.stream().map(publishedTableId -> getAITableFields(publishedTableId, subjectId, userAuthority))
                .collect(Collectors.toList());
    }

    /**
     * Same as the three-argument form with dimension value loading switched on.
     */
    @Override
    public SubjectSchemaBean loadAllSubjectSchemaBean(String subjectId, UserAuthority userAuthority) {
        return loadAllSubjectSchemaBean(subjectId, userAuthority, true);
    }

    /**
     * For a DC subject id with the DC service available, the schema is built with an admin
     * authority, so the caller's authority is not applied on that path. Every other subject gets
     * the full schema without dimension value loading.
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
        } else {
            return loadAllSubjectSchemaBean(subjectId, userAuthority, false);
        }
    }

    /**
     * Order matters here. Models are built from grouped tables, then the public_fields tables are
     * added and filled with measures, and only then are DC models appended. Steps depend on the
     * name-to-table map and the per-table field buckets built first.
     */
    @Override
    public SubjectSchemaBean loadAllSubjectSchemaBean(String subjectId, UserAuthority userAuthority, boolean loadDimensionEnum) {
        SubjectItemResponseBean subjectItem = getSubjectItem(subjectId, userAuthority);
        TableCollectionResponseBean tables = subjectItem.getTables();
        SubjectSchemaBean subjectSchemaBean = new SubjectSchemaBean();
        subjectSchemaBean.setSubjectId(subjectId);
        subjectSchemaBean.setSubjectName(subjectItem.getName());

        // Keys are table names, which also serve as table ids in the field buckets.
        // Collectors.toMap throws IllegalStateException if two available tables share a name.
        Map<String, SimplifiedBusinessTableBean> nameToTableBeanMap = tables.getAvailableTables()
                .stream()
                .collect(Collectors.toMap(SimplifiedBusinessTableBean::getName, t -> t));
        // The concern request carries only this subject id. getSubjectTableConcern then takes the
        // first response entry.
        SubjectIdsRequestBean subjectIdsRequestBean = new SubjectIdsRequestBean();
        subjectIdsRequestBean.setSubjectIds(Collections.singletonList(subjectId));
        ConcernCollectionResponseBean subjectTableConcern = getSubjectTableConcern(userAuthority, subjectIdsRequestBean);
        // Null means the concern service returned no entry. The load is aborted rather than
        // building models without relations.
        if (subjectTableConcern == null) {
            throw new RuntimeException("can not get table concern, subject id: " + subjectId);
        }
        // Only the available table names are passed, together with every relation of the subject,
        // to form the model groups.
        List<TableNamesInModel> tableNamesInModels = groupTables(subjectTableConcern.getConcernInfoList(), nameToTableBeanMap.keySet());
        List<TableFieldDataBean> subjectFieldDataBeans = null;
        try {
            // Returns table fields plus measures. Measures spanning several tables carry the table
            // id "public_fields" and end up in that bucket.
            subjectFieldDataBeans = getAllTableFieldDataBeans(subjectId, subjectItem, userAuthority, loadDimensionEnum);
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
        // Buckets beans by table id. For example, a field of table "orders" goes to key "orders",
        // a measure on "P@@@orders" goes to "P@@@orders", and a measure over two tables goes to
        // "public_fields".
        Map<String, List<TableFieldDataBean>> tableFieldDataBeanMap = new HashMap<>();
        for (TableFieldDataBean subjectFieldDataBean : subjectFieldDataBeans) {
            tableFieldDataBeanMap.computeIfAbsent(subjectFieldDataBean.getTableId(), k -> new ArrayList<>()).add(subjectFieldDataBean);
        }

        List<SubjectModelSchemaBean> subjectModelSchemaBeanList = getSubjectModelSchemaBeans(tableNamesInModels, nameToTableBeanMap, tableFieldDataBeanMap);

        // Mutates the models in place: it adds a public_fields table to each and distributes the
        // "public_fields" bucket.
        processMeasures(subjectModelSchemaBeanList, tableFieldDataBeanMap);

        // Runs after processMeasures, so models appended here get no public_fields table from that
        // step.
        processDC(subjectId, userAuthority, subjectItem, subjectModelSchemaBeanList);

        subjectSchemaBean.setModels(subjectModelSchemaBeanList);


        return subjectSchemaBean;
    }

    /**
     * DC subject ids are skipped because they are served by the DC service directly. Without the
     * service nothing is added. Each available business model is converted and appended, and one
     * failing conversion aborts the whole schema load.
     */
    private void processDC(String subjectId, UserAuthority userAuthority, SubjectItemResponseBean subjectItem, List<SubjectModelSchemaBean> subjectModelSchemaBeanList) {
        if (ConversationSubjectUtil.isDCSubjectId(subjectId) || dcManageService == null) {
            return;
        }
        try {
            for (BIBusinessModelIndexBean modelIndexBean : subjectItem.getBiBusinessModels().getAvailableModels()) {
                subjectModelSchemaBeanList.add(dcManageService.convertModelBean(modelIndexBean, userAuthority));
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("process data center metric and dimension error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Model id is the comma-joined table names, so a group [orders, users] gets id "orders,users".
     * Table schemas take their display name from the table's transfer name and their fields from
     * the plain and "P@@@" buckets of the same name.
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
                //排除公共表
                if (StringUtils.equals(tableName, "public_fields")) {
                    // public_fields is left out here because processMeasures adds its own
                    // public_fields table to each model afterwards.
                    continue;
                }
                // Assumes every grouped name is a key of nameToTableBeanMap. A name missing from
                // the map would make simplifiedBusinessTableBean null.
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
     * Builds one table's schema with dimension values loaded. For DC subject ids with the DC
     * service present, the DC service builds the schema and tableId is not passed to it.
     */
    @Override
    public TableSchemaBean loadTableSchemaBean(String subjectId, String tableId, UserAuthority userAuthority) {
        if (ConversationSubjectUtil.isDCSubjectId(subjectId) && dcManageService != null) {
            return dcManageService.constructTableSchemaWithEnum(userAuthority);
        }
        SubjectItemResponseBean subjectItems = getSubjectItem(subjectId, userAuthority);
        TableCollectionResponseBean tables = subjectItems.getTables();
        // Matches on the table name. If several available tables share a name, any one of them may
        // be chosen.
        Optional<SimplifiedBusinessTableBean> tableBeanOptional = tables.getAvailableTables()
                .stream()
                .filter(t -> StringUtils.equals(t.getName(), tableId))
                .findAny();
        if (!tableBeanOptional.isPresent()) {
            throw new RuntimeException("can not find table, table id: " + tableId);
        }
        SimplifiedBusinessTableBean simplifiedBusinessTableBean = tableBeanOptional.get();

        try {
            // Only this table is in scope, so only measures whose tables all resolve to it are
            // loaded. A measure spanning several tables gets the id "public_fields" and is not
            // placed in the returned fields.
            List<TableFieldDataBean> tableFieldDataBeans = getTableFieldDataBeans(subjectId, tableBeanOptional.get(), userAuthority, true);
            Map<String, List<TableFieldDataBean>> tableFieldDataBeanMap = new HashMap<>();
            for (TableFieldDataBean subjectFieldDataBean : tableFieldDataBeans) {
                tableFieldDataBeanMap.computeIfAbsent(subjectFieldDataBean.getTableId(), k -> new ArrayList<>()).add(subjectFieldDataBean);
            }
            // A request for public_fields yields null, after the field data has already been
            // loaded.
            if (StringUtils.equals(tableId, "public_fields")) {
                return null;
            }
            String transferName = simplifiedBusinessTableBean.getTransferName();
            TableSchemaBean tableSchemaBean = new TableSchemaBean();
            tableSchemaBean.setTableName(transferName);
            tableSchemaBean.setTableId(tableId);
            tableSchemaBean.setEngineType(simplifiedBusinessTableBean.getEngineType());
            tableSchemaBean.setFields(getTableNameFields(tableId, tableFieldDataBeanMap));
            return tableSchemaBean;
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * The same authority is set as both user and current user. The locale is fixed to Chinese and
     * the entry type is EDIT. Model ids are applied only in a DC environment and are otherwise
     * ignored. Pool build failures are wrapped unchecked.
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
            return FineReportPoolFactory.widgetFullPool(fineReportPoolBean);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void processMeasures(List<SubjectModelSchemaBean> subjectModelSchemaBeanList, Map<String, List<TableFieldDataBean>> tableFieldDataBeanMap) {
        //把公共的指标写入schema
        for (SubjectModelSchemaBean subjectModelSchemaBean : subjectModelSchemaBeanList) {
            // Each model gets its own new public_fields table with an empty, mutable field list,
            // which the next loop appends to.
            TableSchemaBean tableSchemaBean = new TableSchemaBean();
            tableSchemaBean.setTableName("public_fields");
            tableSchemaBean.setEngineType("spider");
            tableSchemaBean.setTableId("public_fields");
            tableSchemaBean.setFields(new ArrayList<>());
            subjectModelSchemaBean.getTables().add(tableSchemaBean);
        }
        // Only beans bucketed under "public_fields" are distributed. A bean with an empty table id
        // list matches neither branch and is dropped without a log.
        tableFieldDataBeanMap.getOrDefault("public_fields", Collections.emptyList())
                .forEach(fieldDataBean -> {
                    List<String> tableIds = fieldDataBean.getFieldSymbols().getTableIds();
                    // With one table id, the bean is added to that table in every model that
                    // contains a table with exactly that id.
                    if (tableIds.size() == 1) {
                        for (SubjectModelSchemaBean modelBean : subjectModelSchemaBeanList) {
                            for (TableSchemaBean table : modelBean.getTables()) {
                                if (StringUtils.equals(table.getTableId(), tableIds.get(0))) {
                                    table.getFields().add(fieldDataBean);
                                }
                            }
                        }
                    } else if (tableIds.size() >= 2) {
                        // With two or more ids, the "P@@@" prefix is stripped before matching. For
                        // example, [A, P@@@B] becomes [A, B], and a model with tables A, B and C
                        // matches. The bean then goes into that model's public_fields table, and
                        // may be added to several models.
                        boolean match = false;
                        for (SubjectModelSchemaBean modelBean : subjectModelSchemaBeanList) {
                            List<String> modelTableIds = modelBean.getTables().stream().map(TableSchemaBean::getTableId).collect(Collectors.toList());
                            if (new HashSet<>(modelTableIds).containsAll(tableIds.stream()
                                    .map(id -> id.startsWith("P@@@") ? id.substring("P@@@".length()) : id)
                                    .collect(Collectors.toList()))) {
                                match = true;
                                for (TableSchemaBean table : modelBean.getTables()) {
                                    if (StringUtils.equals(table.getTableId(), "public_fields")) {
                                        table.getFields().add(fieldDataBean);
                                    }
                                }
                            }
                        }
                        // An unplaced measure is only logged, so the schema still loads without
                        // it.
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
     * Uses every available table of the subject item as the scope for fields and measures.
     */
    @NotNull
    private List<TableFieldDataBean> getAllTableFieldDataBeans(String subjectId, SubjectItemResponseBean subjectItem, UserAuthority userAuthority, boolean loadDimensionEnum) throws FineEngineException {
        List<SimplifiedBusinessTableBean> availableTables = subjectItem.getTables().getAvailableTables();
        return getAllTableFieldDataBeans(subjectId, availableTables, userAuthority, loadDimensionEnum);
    }

    /**
     * Same loading restricted to a single table, so only measures whose tables resolve to that
     * table are kept.
     */
    private List<TableFieldDataBean> getTableFieldDataBeans(String subjectId, SimplifiedBusinessTableBean simplifiedBusinessTableBean, UserAuthority userAuthority, boolean loadDimensionEnum) throws FineEngineException {
        return getAllTableFieldDataBeans(subjectId, Collections.singletonList(simplifiedBusinessTableBean), userAuthority, loadDimensionEnum);
    }


    /**
     * Measures are read for the whole subject and filtered to the given tables. Table fields are
     * loaded per table, measures are appended after them, and then each bean's field type is set
     * from the transformed-id sets or the raw field type.
     */
    @NotNull
    private List<TableFieldDataBean> getAllTableFieldDataBeans(String subjectId, List<SimplifiedBusinessTableBean> availableTables, UserAuthority userAuthority, boolean loadDimensionEnum) throws FineEngineException {
        // Table names become the table id set, so duplicate names collapse into one entry.
        Set<String> tableIds = availableTables.stream().map(SimplifiedBusinessTableBean::getName).collect(Collectors.toSet());
        List<TableFieldDataBean> allTableFieldDataBeans = new ArrayList<>();
        SubjectIdsRequestBean subjectIdsRequestBean = new SubjectIdsRequestBean();
        subjectIdsRequestBean.setSubjectIds(Collections.singletonList(subjectId));
        Map<String, MeasureCollectionResponseBean> measureIndexBySubject = fineMeasureService.getMeasureBySubject(subjectIdsRequestBean, userAuthority);
        // Flattens the measure lists of every returned subject. Entries of measureType 1 whose
        // tables all resolve into tableIds become field beans via transferMeasure. Entries of
        // measureType 3 are read only for the field ids they retype.
        List<MeasureFullConfigBean> measureFullConfigBeans = measureIndexBySubject
                .entrySet()
                .stream()
                .flatMap(entry -> entry.getValue().getMeasureList().stream()).collect(Collectors.toList());
        //get measures
        List<TableFieldDataBean> measures = measureFullConfigBeans.stream()
                .filter(m -> m.getMeasureIndex().getMeasureType() == 1)
                .filter(m -> tableIdsContainAll(m, tableIds))
                .map(m -> transferMeasure(m, measureFullConfigBeans))
                .collect(Collectors.toList());
        //get transformed
        List<MeasureFullConfigBean> originModifiedFields = measureFullConfigBeans.stream()
                .filter(m -> m.getMeasureIndex().getMeasureType() == 3)
                .collect(Collectors.toList());
        // Ids of fields retyped to dimensions. They decide both which fields get value loading and
        // which type setFieldType assigns.
        Set<String> transformedDimensions = originModifiedFields.stream()
                .filter(f -> SchemaUtil.isTransformedToDimension(f.getMeasureValue().getValue().getType()))
                .map(f -> f.getMeasureValue().getValue().getId())
                .collect(Collectors.toSet());
        // Ids of fields retyped to metrics. They take precedence over every other type in
        // setFieldType.
        Set<String> transformedMetrics = originModifiedFields.stream()
                .filter(f -> SchemaUtil.isTransformedToMetric(f.getMeasureValue().getValue().getType()))
                .map(f -> f.getMeasureValue().getValue().getId())
                .collect(Collectors.toSet());
        // Ids of fields retyped to dates. They are checked after metrics and dimensions in
        // setFieldType.
        Set<String> transformedDates = originModifiedFields.stream()
                .filter(f -> SchemaUtil.isTransformedToDate(f.getMeasureValue().getValue().getType()))
                .map(f -> f.getMeasureValue().getValue().getId())
                .collect(Collectors.toSet());

        //get table fields
        allTableFieldDataBeans = tableIds.stream().flatMap(publishedTableId -> getTableFieldDataWithoutFieldType(subjectId, publishedTableId, userAuthority, transformedDimensions, loadDimensionEnum).stream())
                .collect(Collectors.toList());
        // Measures are appended after table fields, so their positions follow all table fields.
        allTableFieldDataBeans.addAll(measures);
        //set field type
        for (TableFieldDataBean tableFieldDataBean : allTableFieldDataBeans) {
            // For measures this may overwrite the type set by transferMeasure. When nothing
            // matches, the earlier type is kept.
            String fieldId = tableFieldDataBean.getFieldData().getField().getId();
            setFieldType(tableFieldDataBean, transformedMetrics, fieldId, transformedDimensions, transformedDates);
        }
        return allTableFieldDataBeans;
    }

    private static boolean tableIdsContainAll(MeasureFullConfigBean m, Set<String> tableIds) {
        List<String> tableNames = m.getMeasureValue().getTableNames();
        if (tableIds.containsAll(tableNames)) {
            return true;
        }
        for (String tableName : tableNames) {
            String realTableName = tableName.contains("P@@@") ? tableName.substring("P@@@".length()) : tableName;
            if (!tableIds.contains(realTableName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Dimension fields (type 16 or retyped to dimension) go through the enum loader with this
     * table's plan. All other fields are wrapped without data. Loaded fields come first in the
     * result. Field type is left unset here and assigned later by setFieldType.
     */
    private List<TableFieldDataBean> getTableFieldDataWithoutFieldType(String subjectId, String tableId, UserAuthority userAuthority, Set<String> transformedDimensions, boolean loadDimensionEnum) {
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
                    }
            ).collect(Collectors.toList());
            List<TableFieldInfo> dimensionFieldInfos = publishedFieldInfos.stream()
                    .filter(field -> isDimension(transformedDimensions, field))
                    .collect(Collectors.toList());
            // The plan carries both this table's preload settings and the caller's
            // loadDimensionEnum flag.
            TableLoadPlan tableLoadPlan = getTableFieldLoadPlan(subjectId, tableId, loadDimensionEnum);
            List<TableFieldData> loadedFieldDataList = tableFieldEnumLoader.load(tableLoadPlan, dimensionFieldInfos);
            List<TableFieldData> noDimensionFieldDataList = publishedFieldInfos.stream()
                    .filter(field -> !isDimension(transformedDimensions, field))
                    .map(TableFieldData::new)
                    .collect(Collectors.toList());
            // ListUtils.union for lists concatenates both into a new list, keeping the loaded
            // dimension fields ahead of the rest.
            List<TableFieldData> fieldDataList = ListUtils.union(loadedFieldDataList, noDimensionFieldDataList);

            return fieldDataList.stream().map(fieldData -> new TableFieldDataBean(tableId, null, fieldData)).collect(Collectors.toList());
        } catch (Exception e) {
            // Any failure for one table is wrapped unchecked, which aborts the stream over all
            // tables in the caller.
            throw new RuntimeException(e);
        }


    }

    /**
     * Picks the preload field settings of this table from the subject's preload record. With no
     * record, no settings, or none for this table, the plan has an empty field list but still
     * carries loadDimensionEnum.
     */
    @NotNull
    private TableLoadPlan getTableFieldLoadPlan(String subjectId, String tableId, boolean loadDimensionEnum) {
        List<FieldLoadPlan> allFieldLoadPlans = new ArrayList<>();

        PreloadSubjectBean preloadSubject = preloadSubjectRepo.getPreloadSubject(subjectId);
        if (preloadSubject != null && CollectionUtils.isNotEmpty(preloadSubject.getFieldsPreloadConfig())) {
            List<PreloadFieldConfigBean> preLoadFieldConfigs = preloadSubject.getFieldsPreloadConfig().stream()
                    .filter(field -> StringUtils.equals(field.getTableId(), tableId))
                    .collect(Collectors.toList());

            if(!preLoadFieldConfigs.isEmpty()) {
                List<FieldLoadPlan> fieldLoadPlans = preLoadFieldConfigs.stream()
                        .map(FineConversationSubjectService::transferLoadPlan)
                        .collect(Collectors.toList());
                allFieldLoadPlans.addAll(fieldLoadPlans);
            }
        }

        return new FineTableLoadPlan(tableId, allFieldLoadPlans, loadDimensionEnum, subjectId);
    }

    /**
     * A null data length limit falls back to 20. The preload type and the enum flag are copied as
     * given.
     */
    @NotNull
    private static FieldLoadPlan transferLoadPlan(PreloadFieldConfigBean config) {
        return new FineFieldLoadPlan(config.getFieldId(), config.getFieldPreloadType(), config.getDataLengthLimit() == null ? 20 : config.getDataLengthLimit(), config.getLoadEnum());
    }

    @NotNull
    private static List<TableFieldData> limitDataLength(List<TableFieldData> dimensionFieldDataList, int dataLength) {
        return dimensionFieldDataList
                .stream()
                .map(f -> {
                    List<Object> dimensionEnums = f.getData().stream().filter(o -> {
                        String str = String.valueOf(o);
                        return str.length() <= dataLength;
                    }).collect(Collectors.toList());
                    return new TableFieldData(f.getField(), dimensionEnums);
                }).collect(Collectors.toList());
    }

    /**
     * A field counts as a dimension when its raw type is 16 or its id was retyped to dimension.
     * For example, a type-32 field whose id is in transformedDimensions is treated as a dimension.
     */
    private static boolean isDimension(Set<String> transformedDimensions, TableFieldInfo field) {
        return field.getType() == 16 || transformedDimensions.contains(field.getId());
    }

    /**
     * Precedence is retyped metric, then retyped dimension, then retyped date, then raw type 16,
     * 32 and 48. For example, a type-16 field whose id is in transformedMetrics becomes Metric.
     * With no match the type is left unchanged.
     */
    private static void setFieldType(TableFieldDataBean tableFieldDataBean, Set<String> transformedMetrics, String fieldId, Set<String> transformedDimensions, Set<String> transformedDates) {
        if (transformedMetrics.contains(fieldId)) {
            tableFieldDataBean.setFieldType(FieldType.Metric);
        } else if (transformedDimensions.contains(fieldId)) {
            tableFieldDataBean.setFieldType(FieldType.Dimension);
        } else if (transformedDates.contains(fieldId)) {
            tableFieldDataBean.setFieldType(FieldType.Date);
        } else if (tableFieldDataBean.getFieldData().getField().getType() == 16) {
            tableFieldDataBean.setFieldType(FieldType.Dimension);
        } else if (tableFieldDataBean.getFieldData().getField().getType() == 32) {
            tableFieldDataBean.setFieldType(FieldType.Metric);
        } else if (tableFieldDataBean.getFieldData().getField().getType() == 48) {
            tableFieldDataBean.setFieldType(FieldType.Date);
        }
    }

    /**
     * Requires the measure value to be an AbstractMeasureBean, since it is cast without a check.
     * The bean's table set grows from the measure's own tables through its target and parent
     * measure chains, and that set decides the table id.
     */
    private TableFieldDataBean transferMeasure(MeasureFullConfigBean measureFullConfigBean, List<MeasureFullConfigBean> allMeasureFullConfigBean) {
        MeasureValueBean measureValue = measureFullConfigBean.getMeasureValue();
        TableFieldInfo tableFieldInfo = new TableFieldInfo();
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
        // Type follows the measure index type. Type 97 is also treated as Metric, and other types
        // leave the field type unset.
        if (SchemaUtil.isTransformedToDimension(measureIndex.getType())) {
            tableFieldDataBean.setFieldType(FieldType.Dimension);
        } else if (SchemaUtil.isTransformedToMetric(measureIndex.getType()) || measureIndex.getType() == 97) {
            tableFieldDataBean.setFieldType(FieldType.Metric);
        } else if (SchemaUtil.isTransformedToDate(measureIndex.getType())) {
            tableFieldDataBean.setFieldType(FieldType.Date);
        }
        FormulaValueBean calculate = value.getCalculate();
        // The aggregate is copied into the field symbols only when a calculation with an aggregate
        // exists.
        if (calculate != null && calculate.getAggregate() != null) {
            tableFieldDataBean.getFieldSymbols().getAggregate().set(calculate.getAggregate());
        }
        List<String> targetIds = ((AbstractMeasureBean) measureValue.getValue()).getTargetIds();
        // Starts from the measure's own tables. The two traversals below add the tables of every
        // reachable target and parent measure.
        Set<String> allTableIds = new HashSet<>(tableNames);
        traverseTargetId(allMeasureFullConfigBean, targetIds, allTableIds);
        List<String> parentMeasureIds = measureValue.getParentMeasureIds();
        traverseMeasureId(allMeasureFullConfigBean, parentMeasureIds, allTableIds);
        // For example, own tables [A] with a target measure on [B] give {A, B} and the id
        // "public_fields", while [A] alone gives "A".
        String tableId = generateTableId(allTableIds);
        tableFieldDataBean.setTableId(tableId);
        // The full table set is kept in the symbols, and processMeasures uses it to place
        // multi-table measures into models.
        tableFieldDataBean.getFieldSymbols().getTableIds().addAll(allTableIds);
        return tableFieldDataBean;
    }

    /**
     * Exactly one table yields that table's id. An empty set or two or more tables yield
     * "public_fields".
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
     * Finds the first measure whose value id equals each target id, adds its tables and follows
     * its own target ids depth-first. Ids with no matching measure are ignored.
     */
    private static void traverseTargetId(List<MeasureFullConfigBean> allMeasureFullConfigBean, List<String> targetIds, Set<String> allTableIds) {
        if (targetIds == null || targetIds.isEmpty()) {
            return;
        }
        for (String targetId : targetIds) {
            Optional<MeasureFullConfigBean> measureFullConfigBeanOptional = allMeasureFullConfigBean
                    .stream()
                    .filter(m -> m.getMeasureValue().getValue().getId().equals(targetId))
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
     * Matches on the measure index id rather than the value id. It adds the matched measure's
     * tables and follows its parent ids only when its value is an AbstractMeasureBean.
     */
    private static void traverseMeasureId(List<MeasureFullConfigBean> allMeasureFullConfigBean, List<String> parentIds, Set<String> allTableIds) {
        if (parentIds == null || parentIds.isEmpty()) {
            return;
        }
        for (String targetId : parentIds) {
            Optional<MeasureFullConfigBean> measureFullConfigBeanOptional = allMeasureFullConfigBean
                    .stream()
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
     * Delegates directly. Exceptions from the subject service are not wrapped here.
     */
    @Override
    public List<SimpleSubjectBean> getSubjectInfoByIds(List<String> subjectIds, UserAuthority userAuthority) {
        SubjectIdsRequestBean subjectIdsRequestBean = new SubjectIdsRequestBean();
        subjectIdsRequestBean.setSubjectIds(subjectIds);
        return fineSubjectService.getSubjectInfo(subjectIdsRequestBean, userAuthority);
    }

    /**
     * Looks the concern service up from StableManager on each call and returns the value of the
     * first map entry in iteration order. It returns null when the map is empty.
     */
    @Nullable
    private static ConcernCollectionResponseBean getSubjectTableConcern(UserAuthority userAuthority, SubjectIdsRequestBean subjectIdsRequestBean) {
        try {
            Map<String, ConcernCollectionResponseBean> tableConcernBySubject = StableManager.getContext()
                    .getServiceBean(FineTableConcernService.class).getTableConcernBySubject(subjectIdsRequestBean, userAuthority);
            for (Map.Entry<String, ConcernCollectionResponseBean> entry : tableConcernBySubject.entrySet()) {
                return entry.getValue();
            }
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    /**
     * Joins transfer names of the tables present in the map and skips unknown names. For example,
     * [orders, x] with only orders known gives orders' transfer name alone.
     */
    @NotNull
    private static String getModelName(List<String> tableNames, Map<String, SimplifiedBusinessTableBean> nameToTableBeanMap) {
        return tableNames.stream().filter(nameToTableBeanMap::containsKey).map(n -> nameToTableBeanMap.get(n).getTransferName()).collect(Collectors.joining(","));
    }

    /**
     * Each concern's first two sides become a relation of table names, so every concern needs at
     * least two sides. TableGroupUtil turns the relations and table names into groups, and each
     * group is wrapped as one model's table list.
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
