/*
 * Reads field values from engine tables for the conversation plugin in three forms: raw rows of
 * every field a user may see, distinct values of requested fields, and distinct show values of one
 * field computed through a temporary analysis table. Each path picks the direct or spider engine
 * for the table, then runs either a no-cache criteria query over a table entity capped at 10000
 * rows, or an analysis-edit calculation whose operator list is trimmed and given extra filters.
 * The keyword-match and keyword-contain lookups share one edit input object, so the operator list
 * is saved before the first query and restored before the second. Query results become
 * TableFieldData, BIFieldDataResult or ColumnValueBean lists, with desensitization and display
 * transforms chosen by field type.
 */
package com.solberix.plugin.conversation.util;

import com.solberix.api.criterion.BaseCriteria;
import com.solberix.api.criterion.BaseCriteriaBuilder;
import com.solberix.api.criterion.BaseRestrictions;
import com.solberix.api.criterion.entity.Entity;
import com.solberix.api.model.DataModel;
import com.solberix.api.operator.CacheStrategyType;
import com.solberix.base.tuple.Pair;
import com.solberix.burger.api.bean.configuration.table.AnalysisTableBean;
import com.solberix.burger.api.bean.configuration.table.etl.operator.FilterOperatorBean;
import com.solberix.burger.api.bean.configuration.table.etl.operator.GroupBean;
import com.solberix.burger.api.bean.configuration.table.etl.operator.OperatorBean;
import com.solberix.burger.api.bean.configuration.table.etl.operator.SortBean;
import com.solberix.burger.api.bean.configuration.table.etl.operator.basic.ConfSelectBean;
import com.solberix.burger.api.bean.configuration.table.etl.operator.basic.field.ConfSelectBeanItem;
import com.solberix.burger.api.bean.configuration.table.etl.operator.group.DimensionGroupSingleValueBean;
import com.solberix.burger.api.bean.configuration.table.etl.operator.group.DimensionGroupValueBean;
import com.solberix.burger.api.bean.configuration.table.etl.operator.group.DimensionValueBean;
import com.solberix.burger.api.bean.configuration.table.etl.operator.group.GroupValueBean;
import com.solberix.burger.api.bean.configuration.table.etl.operator.group.ViewBean;
import com.solberix.burger.api.bean.configuration.table.etl.operator.sort.SortBeanItem;
import com.solberix.burger.api.bean.configuration.table.source.SourceVersionBean;
import com.solberix.burger.api.request.configuration.table.etl.StringFilterValueRequestItem;
import com.solberix.burger.api.response.configuration.data.ColumnValueBean;
import com.solberix.common.api.authority.AuthConfigProvider;
import com.solberix.common.api.bo.basic.BasicTableInfoBO;
import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.context.AnalysisEditCalculateContext;
import com.solberix.common.api.cell.engine.AnalysisEditCalculateCell;
import com.solberix.common.api.cell.engine.AnalysisEditConfCell;
import com.solberix.common.api.cell.engine.TableDataCell;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.datasource.model.BasicTableInfoWrapper;
import com.solberix.common.api.helper.AnalysisTableColumnFilterHelper;
import com.solberix.common.api.helper.AnalysisTableServiceHelper;
import com.solberix.common.api.result.BIDetailCell;
import com.solberix.common.api.result.BIDetailResult;
import com.solberix.common.api.result.BIFieldDataResult;
import com.solberix.common.api.service.conf.engine.FineEngineTableService;
import com.solberix.common.api.structure.table.EntryDataSourceInfo;
import com.solberix.common.api.structure.table.EntryFieldInfo;
import com.solberix.common.api.structure.table.datasource.ConfAnalysisDataSourceInfo;
import com.solberix.common.api.structure.table.datasource.DataSourceInfo;
import com.solberix.common.api.table.TableBeanDriverFactory;
import com.solberix.common.api.transform.CommonDataTransformManager;
import com.solberix.common.api.vo.EngineCellTagVO;
import com.solberix.common.api.vo.table.AnalysisTableEditInputVO;
import com.solberix.common.api.vo.table.TableFieldsVO;
import com.solberix.common.api.vo.table.TableFullConfigVO;
import com.solberix.common.api.vo.table.datasource.TableAnalysisDataSourceConfigVO;
import com.solberix.common.api.vo.table.field.FieldVO;
import com.solberix.common.api.vo.table.page.AnalysisEditLimitVO;
import com.solberix.common.api.vo.table.page.ConfPageVO;
import com.solberix.common.exception.FineEngineException;
import com.solberix.common.exception.conf.field.FineFieldAbsentException;
import com.solberix.common.exception.conf.table.FineTableAbsentException;
import com.solberix.common.exception.conf.table.FineTableUnSupportException;
import com.solberix.common.impl.cell.engine.implement.TableCellCalculateProvider;
import com.solberix.common.impl.datasource.parameter.ContextCreator;
import com.solberix.common.impl.desensitization.parser.DesensitizationParser;
import com.solberix.common.impl.desensitization.parser.NonDesensitizationParser;
import com.solberix.common.impl.helper.EngineExceptionUtils;
import com.solberix.common.impl.helper.bean.BeanToVOConverter;
import com.solberix.common.impl.helper.bean.ConfPageBeanBuildHelper;
import com.solberix.common.impl.helper.vo.TableVOBuildHelper;
import com.solberix.common.impl.service.conf.EngineServiceProvider;
import com.solberix.common.impl.transform.strategy.DataTransformer;
import com.solberix.context.engine.EngineContext;
import com.solberix.context.engine.impl.SessionIDContext;
import com.solberix.direct.api.cell.DirectCellManager;
import com.solberix.direct.impl.cell.TableDataCellImpl;
import com.solberix.direct.impl.cell.implement.DirectTableCellCalculateProvider;
import com.solberix.foundation.api.bean.filter.FilterBean;
import com.solberix.foundation.api.bean.filter.date.DateBelongStringFilterBean;
import com.solberix.foundation.api.bean.filter.number.NumberBelongStringFilterBean;
import com.solberix.foundation.api.bean.filter.string.StringBelongFilterBean;
import com.solberix.foundation.api.bean.filter.string.StringContainFilterBean;
import com.solberix.foundation.api.bean.value.string.StringBelongFilterValueBean;
import com.solberix.foundation.utils.ServiceFieldIdUtils;
import com.solberix.impl.criterion.projection.disaggregate.FieldProjection;
import com.solberix.plugin.ai.base.schema.TableFieldData;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.bi.adapter.StringControlResultBuilder;
import com.solberix.spider.api.cell.SpiderCellManager;
import com.solberix.spider.impl.cell.implement.SpiderTableCellCalculateProvider;
import com.solberix.utils.CastUtils;
import com.solberix.utils.CollectionUtils;
import com.solberix.utils.CompareUtils;
import com.solberix.utils.RandomUtils;
import com.solberix.utils.TimerStamp;
import com.solberix.utils.date.FineDateFormat;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Holds no instance state, so the single instance returned by getAdapter can be shared by all
 * callers.
 */
public class BIFieldDataAdapter {
    /**
     * Both ids are random UUIDs fixed once per class load. The group and sort beans built below
     * refer to the same ids, so the dimension names they put into the grouping must match the
     * names the sort items look up.
     */
    public static final String DIMENSION_ID = RandomUtils.getUUID();
    public static final String SUMMARY_ID = RandomUtils.getUUID();
    /**
     * The literal is 100000; it is passed as the second argument of every AnalysisEditLimitVO
     * built here.
     */
    public static final int DIMENSION_ENUM_SIZE = 10_0000;

    /**
     * Returns one TableFieldData per entry of fields, in the same order, each holding that field's
     * distinct values from at most 10000 rows. The table is routed through the route cell before
     * querying, and checked engine errors are rethrown wrapped in RuntimeException.
     */
    public List<TableFieldData> getTableFields(String tableId, List<TableFieldInfo> fields, UserAuthority userAuthority) {
        try {
            FineEngineTableService engineTableService = EngineServiceProvider.INSTANCE.getTableServiceByTableName(tableId);
            TableFullConfigVO tableFullConfig = engineTableService.getTableFullConfigVOByTableName(tableId, userAuthority);

            TableDataCell tableDataCell = getTableDataCellByName(tableId);
            // Field ids are passed in the order of fields, and getConfColumnsData returns one
            // value list per id in that order, which transferTableFieldData relies on when pairing
            // by index.
            List<List<Object>> fieldsData = getConfColumnsData(tableFullConfig, fields.stream().map(TableFieldInfo::getId).collect(Collectors.toList()), userAuthority, tableDataCell);
            return transferTableFieldData(fields, fieldsData);
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the fields of tableId that userAuthority may see, with the table's rows (at most
     * 10000), each row holding one cell per field in field order. Engine failures are rethrown
     * unchecked.
     */
    public BIFieldDataResult getAuthorizedTableFields(String tableId, UserAuthority userAuthority) {
        // Fetched outside the try, so a failure here reaches the caller as the RuntimeException
        // thrown by getFieldVOS rather than going through checkCalculateException.
        List<FieldVO> fields = getFieldVOS(BIAdaptUtils.isSpider(tableId), userAuthority, tableId);
        try {
            FineEngineTableService engineTableService = EngineServiceProvider.INSTANCE.getTableServiceByTableName(tableId);
            TableFullConfigVO table = engineTableService.getTableFullConfigVOByTableName(tableId, userAuthority);
            // The provider is chosen from the concrete TableDataCell class that the route cell
            // returns for this table.
            final TableCellCalculateProvider calculateProvider = getCalculateProvider(getTableDataCellByName(tableId));
            String tableName = table.getTable().getName();
            Optional<BasicTableInfoBO> tableInfoBOOptional = calculateProvider.getAuthConfigProvider().getTableInfoByName(tableName);
            if (!tableInfoBOOptional.isPresent()) {
                throw new FineTableAbsentException(tableName);
            }
            BasicTableInfoWrapper tableInfo = new BasicTableInfoWrapper(tableInfoBOOptional.get());
            EntryFieldInfo fieldInfo = calculateProvider.createFieldInfo(tableInfo, ContextCreator.createParameterContext(userAuthority));
            // The field info is built with the user's parameter context and attached to the table
            // wrapper before the entity is created, so entity.getType below resolves against those
            // fields.
            Entity entity = calculateProvider.createTableEntityWithoutLimit(tableInfo.setNewFieldInfo(fieldInfo), calculateProvider.createContext()).get();
            BaseCriteriaBuilder baseCriteriaBuilder = new BaseCriteriaBuilder().setEntity(entity);
            for (FieldVO field : fields) {
                // Field ids are decoded to plain field names because projections and entity types
                // are looked up by name.
                String fieldName = ServiceFieldIdUtils.getDecodeFieldNameFromFineFieldId(field.getId());
                baseCriteriaBuilder.addProjection(new FieldProjection(fieldName, entity.getType(fieldName)));
            }
            // The query bypasses caching and stops at 10000 rows.
            DataModel dataModel = calculateProvider.getNoCacheQueryDataModel(baseCriteriaBuilder.setLimit(BaseRestrictions.limit(10000)).build());
            List<List<BIDetailCell>> rows = new ArrayList<>();
            // Column index equals field index because projections were added in the order of
            // fields; an empty field list yields rows with no cells.
            for (int row = 0; row < dataModel.getRowSize(); row++) {
                List<BIDetailCell> cells = new ArrayList<>();
                for (int column = 0; column < fields.size(); column++) {
                    cells.add(new BIDetailCell(dataModel.getObject(row, column)));
                }
                rows.add(cells);
            }
            return new BIFieldDataResult(fields, rows);
        } catch (Throwable e) {
            // Any failure, including the missing-table exception above, is converted through
            // checkCalculateException before being rethrown.
            throw EngineExceptionUtils.checkCalculateException(e);
        }
    }

    /**
     * Builds a throwaway analysis table over tableId, queries the distinct values of one field in
     * it with all data and null handling enabled, and returns their show values as strings in the
     * order the engine returned them.
     */
    public TableFieldData getFieldDistinctAndLimitData(String tableId, TableFieldInfo field, UserAuthority userAuthority) {
        StringFilterValueRequestItem options = new StringFilterValueRequestItem();
        // No keywords are set on these options, so only the keyword-contain query runs inside
        // getAnalysisColumnValueResult, with an empty selected-value list.
        options.setTimes(1);
        options.setSelectedValues(Collections.emptyList());
        boolean isSpider = BIAdaptUtils.isSpider(tableId);
        List<FieldVO> fieldVOList = getFieldVOS(isSpider, userAuthority, tableId);
        // Throws if the field name is not among the user's visible fields for this table.
        int fieldType = getFieldType(field.getName(), fieldVOList);
        String tempTableName = RandomUtils.getUUID();
        AnalysisTableBean tempTableBean = null;
        try {
            // The same random UUID serves as both name and id of the temporary table, and the bean
            // is built for an administrator user, while the value query below still runs with the
            // caller's userAuthority.
            tempTableBean = AnalysisTableServiceHelper.createAnalysisTableBeanForDataWhenEdit(tempTableName, tempTableName, tableId, 2,
                    null, fieldVOList, CellManager.getCell().userCell().constructAdministrator());
        } catch (FineEngineException e) {
            // Only the bean creation is wrapped here; failures later in the value query are logged
            // inside getAnalysisColumnValueResult and yield an empty list instead.
            throw new RuntimeException(e);
        }
        // Selecting index 0 makes getEditInputVOBySelected keep only the first operator of the
        // temporary table.
        tempTableBean.setSelected(0);
        // The field is addressed through the INSIDE_TABLE_NAME prefix, and useAllData true sets
        // the row limit to -1 rather than the limit type's row limit.
        List<ColumnValueBean> columnValueResult = getAnalysisColumnValueResult(isSpider, userAuthority, tempTableBean, options,
                AnalysisTableServiceHelper.createFieldId("INSIDE_TABLE_NAME", field.getName()),
                fieldType, true, new SessionIDContext(RandomUtils.getUUID()), true);
        // Only the display form is kept; raw and desensitized values and row counts are dropped.
        List<String> data = columnValueResult.stream().map(ColumnValueBean::getShowValue).collect(Collectors.toList());
        return new TableFieldData(field, new ArrayList<>(data));
    }

    private int getFieldType(String fieldName, List<FieldVO> fieldVOList) {
        // Collectors.toMap throws IllegalStateException if two visible fields share a name, so
        // duplicate names fail here before the lookup.
        Map<String, Integer> nameTypeMap = fieldVOList.stream().collect(Collectors.toMap(FieldVO::getName, FieldVO::getType));
        if (nameTypeMap.containsKey(fieldName)) {
            return nameTypeMap.get(fieldName);
        }
        // The thrown field id uses the same INSIDE_TABLE_NAME form as the one queried, so callers
        // see the id they would have asked for.
        throw new RuntimeException(new FineFieldAbsentException(AnalysisTableServiceHelper.createFieldId("INSIDE_TABLE_NAME", fieldName)));
    }

    /**
     * Returns the visible fields of one table for the user, or an empty list when the engine
     * returns no entry or an empty Optional for that table. Checked engine errors are rethrown
     * wrapped in RuntimeException.
     */
    @NotNull
    private List<FieldVO> getFieldVOS(boolean isSiper, UserAuthority userAuthority, String tableName) {
        Map<String, Optional<TableFieldsVO>> fieldInfoMap = null;
        try {
            fieldInfoMap = editConfCell(isSiper).getFieldInfo(
                    Collections.singletonList(tableName), userAuthority);
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
        Optional<TableFieldsVO> fieldsVOOptional = fieldInfoMap.getOrDefault(tableName, Optional.empty());
        return fieldsVOOptional.map(TableFieldsVO::getFields).orElse(new ArrayList<>());
    }

    /**
     * Collects the values of one field from an analysis table: if options carries keywords, first
     * the keyword-match values, then always the keyword-contain values, appended in that order. On
     * FineEngineException the error is logged and an empty list is returned, discarding any values
     * already collected.
     */
    protected List<ColumnValueBean> getAnalysisColumnValueResult(boolean isSpider, UserAuthority userAuthority, AnalysisTableBean tableBean, StringFilterValueRequestItem options, String fieldId, int fieldType, boolean needHandleNullValue, EngineContext context, boolean useAllData) {
        //防止引用原始对象
        AnalysisTableEditInputVO editInputVO = getEditInputVOBySelected(tableBean);
        // The operator list is copied before any query, because getKeyWordMatchValues replaces the
        // data source config with one carrying extra filter operators.
        List<OperatorBean> originOperators = new ArrayList<>(editInputVO.getDataSourceConfig().getOperatorBeans());
        List<String> keywords = options.getKeywords();
        String tableName = tableBean.getName();
        List<ColumnValueBean> valueData = new ArrayList<>();
        try {
            // Any keywords list that is null or empty skips the match query, so only the contain
            // query runs.
            if (CollectionUtils.isNotEmpty(keywords)) {
                List<ColumnValueBean> columnValueBean = getKeyWordMatchValues(isSpider, userAuthority, options, editInputVO, tableName, fieldId, fieldType, needHandleNullValue, context, useAllData);
                valueData.addAll(columnValueBean);
            }
            // Puts the saved operators back on whichever config is now set, so the contain query
            // starts from the table's own operators and not from those added for the match query.
            editInputVO.getDataSourceConfig().setOperatorBeans(originOperators);
            List<ColumnValueBean> columnValueBean = getKeyWordJustContainValues(userAuthority, options, editInputVO, tableName, isSpider, fieldId, fieldType, needHandleNullValue, context, useAllData);
            valueData.addAll(columnValueBean);
        } catch (FineEngineException e) {
            FineLoggerFactory.getLogger().error("get column filterValue error", e);
            // Resetting here discards partial results, so callers get either both lookups or
            // nothing.
            valueData = new ArrayList<>();
        }
        return valueData;
    }

    /**
     * Replaces the edit input's data source config with one that has a keyword-match filter on the
     * field added, runs the analysis calculation without caching over all pages, and converts the
     * detail result into value beans.
     */
    private List<ColumnValueBean> getKeyWordMatchValues(boolean isSpider, UserAuthority userAuthority, StringFilterValueRequestItem options, AnalysisTableEditInputVO editInputVO, String tableName, String fieldId, int fieldType, boolean needHandleNullValue, EngineContext context, boolean useAllData) throws FineEngineException {
        AnalysisEditCalculateCell calculateCell = etlEditCalculateCell(isSpider);
        editInputVO.setDataSourceConfig(AnalysisTableServiceHelper.getFilterFieldAddedTableWithKeywordMatch(editInputVO.getDataSourceConfig(), fieldId, fieldType, options, needHandleNullValue));
        // With useAllData the row limit is -1; otherwise it comes from the config's limit type.
        // The second limit argument is always 100000.
        Pair<BIDetailResult, List<DesensitizationParser>> keyWordMathColumnData = calculateCell.getAnalysisTableColumnData(tableName, editInputVO, new AnalysisEditCalculateContext().setUserAuthority(userAuthority).setLimitInfo(new AnalysisEditLimitVO(useAllData ? -1 : AnalysisTableServiceHelper.getAnalysisEditRowLimit(editInputVO.getDataSourceConfig().getLimitType()), DIMENSION_ENUM_SIZE)).setConfPageInfo(getAllDataConfPageVO()).setEngineContext(context).setCacheStrategyType(CacheStrategyType.FORCE_NOT_CACHE));
        // Only the first returned parser is used; an empty list falls back to a
        // NonDesensitizationParser.
        DesensitizationParser o = CollectionUtils.isNotEmpty(keyWordMathColumnData.getSecond()) ? keyWordMathColumnData.getSecond().get(0) : new NonDesensitizationParser();
        return createColumnValueBean(keyWordMathColumnData.getFirst(), fieldType, o);
    }

    /**
     * Same as getKeyWordMatchValues but adds a keyword-contain filter instead of a keyword-match
     * filter, again replacing the config on the shared edit input object.
     */
    private List<ColumnValueBean> getKeyWordJustContainValues(UserAuthority userAuthority, StringFilterValueRequestItem options, AnalysisTableEditInputVO editInputVO, String tableName, boolean isSpider, String fieldId, int fieldType, boolean needHandleNullValue, EngineContext context, boolean useAllData) throws FineEngineException {
        AnalysisEditCalculateCell calculateCell = etlEditCalculateCell(isSpider);
        editInputVO.setDataSourceConfig(AnalysisTableServiceHelper.getFilterFieldAddedTableWithKeywordJustContain(editInputVO.getDataSourceConfig(), fieldId, fieldType, options, needHandleNullValue));
        Pair<BIDetailResult, List<DesensitizationParser>> analysisTableColumnData = calculateCell.getAnalysisTableColumnData(tableName, editInputVO, new AnalysisEditCalculateContext().setUserAuthority(userAuthority).setLimitInfo(new AnalysisEditLimitVO(useAllData ? -1 : AnalysisTableServiceHelper.getAnalysisEditRowLimit(editInputVO.getDataSourceConfig().getLimitType()), DIMENSION_ENUM_SIZE)).setConfPageInfo(getAllDataConfPageVO()).setEngineContext(context).setCacheStrategyType(CacheStrategyType.FORCE_NOT_CACHE));
        DesensitizationParser o = CollectionUtils.isNotEmpty(analysisTableColumnData.getSecond()) ? analysisTableColumnData.getSecond().get(0) : new NonDesensitizationParser();
        return createColumnValueBean(analysisTableColumnData.getFirst(), fieldType, o);
    }

    /**
     * Chooses the spider engine's conf cell when BIAdaptUtils.isSpider accepts the table name,
     * otherwise the direct engine's.
     */
    private AnalysisEditConfCell editConfCell(String tableName) {
        return BIAdaptUtils.isSpider(tableName) ? SpiderCellManager.getCell().analysisEditConfCell() : DirectCellManager.getCell().analysisEditConfCell();
    }

    /**
     * Same choice as the name-based overload, for callers that already hold the flag.
     */
    private AnalysisEditConfCell editConfCell(boolean isSpider) {
        return isSpider ? SpiderCellManager.getCell().analysisEditConfCell() : DirectCellManager.getCell().analysisEditConfCell();
    }

    /**
     * Turns detail rows into value beans. With two or more columns, column 0 is the value and
     * column 1 the row count; with a single column only the value is read. The show value is
     * always built from the raw cell data, not the desensitized one.
     */
    protected List<ColumnValueBean> createColumnValueBean(BIDetailResult result, int fieldType, DesensitizationParser parser) {
        // Built before the empty check, so the transformer is created even when no rows come back.
        DataTransformer transformer = getTransformer(fieldType, parser);
        if (result.rowSize() == 0) {
            return new ArrayList<>();
        }
        List<ColumnValueBean> columnValueBeans = new ArrayList<>();
        if (result.columnSize() > 1) {
            while (result.hasNext()) {
                List<BIDetailCell> next = result.next();
                ColumnValueBean bean = new ColumnValueBean();
                Object data = next.get(0).getData();
                Object value = getDesensitizedData(data, parser);
                // Negative counts are clamped to zero, and zero is stored as null: a count cell of
                // -3 gives null, one of 5 gives 5.
                int rowcount = Math.max(0, CastUtils.toInt(next.get(1).getData()));
                bean.setValue(value);
                bean.setShowValue(transformer.getTransformData(data));
                bean.setRowCount(rowcount == 0 ? null : rowcount);
                columnValueBeans.add(bean);
            }
        } else {
            while (result.hasNext()) {
                List<BIDetailCell> next = result.next();
                ColumnValueBean bean = new ColumnValueBean();
                Object data = next.get(0).getData();
                Object value = data;
                // In the single-column case only field type 16 gets its value desensitized; every
                // other type keeps the raw value.
                if (fieldType == 16) {
                    value = getDesensitizedData(data, parser);
                }
                bean.setValue(value);
                bean.setShowValue(transformer.getTransformData(data));
                columnValueBeans.add(bean);
            }
        }
        return columnValueBeans;
    }

    /**
     * A null parser leaves data unchanged.
     */
    protected Object getDesensitizedData(Object data, DesensitizationParser parser) {
        if (Objects.nonNull(parser)) {
            return parser.convertObject(data);
        }
        return data;
    }

    /**
     * Field type 32 gets the default number transformer and 48 the default date transformer; every
     * other type gets a desensitizing string transformer when a parser is given, or the empty
     * transformer when it is null.
     */
    protected DataTransformer getTransformer(int fieldType, DesensitizationParser parser) {
        switch (fieldType) {
            case 32:
                return CommonDataTransformManager.getDefaultNumberFieldTransformer();
            case 48:
                // Dates are formatted with the YMDHMS pattern of FineDateFormat.
                return CommonDataTransformManager.getDefaultDateFieldTransformer(FineDateFormat.YMDHMS.getFormat());
            default:
                if (parser != null) {
                    return CommonDataTransformManager.getStringDesensitizationDataTransformer(parser);
                } else {
                    return CommonDataTransformManager.getEmptyDataTransformer();
                }
        }
    }

    /**
     * Queries at most 10000 rows of the named fields and returns, per field id in input order,
     * that column's string values with duplicates removed in first-seen order. Failures are
     * converted through checkCalculateException.
     */
    public List<List<Object>> getConfColumnsData(TableFullConfigVO table, List<String> fineFieldIds, UserAuthority userAuthority, TableDataCell tableDataCell) throws FineEngineException {
        try {
            TimerStamp time = new TimerStamp();
            final TableCellCalculateProvider calculateProvider = getCalculateProvider(tableDataCell);
            AuthConfigProvider authConfigProvider = calculateProvider.getAuthConfigProvider();
            String tableName = table.getTable().getName();
            Optional<BasicTableInfoBO> tableInfoBOOptional = authConfigProvider.getTableInfoByName(tableName);
            if (!tableInfoBOOptional.isPresent()) {
                throw new FineTableAbsentException(tableName);
            }
            BasicTableInfoBO tableInfoBO = tableInfoBOOptional.get();
            EntryDataSourceInfo newSourceInfo = new EntryDataSourceInfo();
            DataSourceInfo dataSourceInfo = TableVOBuildHelper.convert(table.getDataSource());
            final List<String> fieldNames = fineFieldIds.stream().map(ServiceFieldIdUtils::getDecodeFieldNameFromFineFieldId).collect(Collectors.toList());
            // With exactly one field the data source's leading select operator is narrowed to that
            // field; with several fields the data source is used as converted.
            if (fieldNames.size() == 1) {
                updateDataSourceInfoForSpecificField(dataSourceInfo, fieldNames.get(0));
            }
            newSourceInfo.setInfo(dataSourceInfo);
            BasicTableInfoWrapper newTableInfo = new BasicTableInfoWrapper(tableInfoBO).setNewDataSourceInfo(newSourceInfo);
            EntryFieldInfo fieldInfo = calculateProvider.createFieldInfo(newTableInfo,
                    ContextCreator.createParameterContext(userAuthority));
            Entity entity = calculateProvider.createTableEntityWithoutLimit(newTableInfo.setNewFieldInfo(fieldInfo), calculateProvider.createContext()).get();
            // A field name unknown to the entity is passed to entity.getType unchecked, so this
            // step fails for fields the entity lacks.
            List<FieldProjection> fieldProjections = fieldNames.stream().map(fieldName -> new FieldProjection(fieldName, entity.getType(fieldName))).collect(Collectors.toList());
            BaseCriteriaBuilder baseCriteriaBuilder = new BaseCriteriaBuilder().setEntity(entity);
            for (FieldProjection fieldProjection : fieldProjections) {
                baseCriteriaBuilder.addProjection(fieldProjection);
            }
            // The row cap applies before de-duplication, so the distinct values come from the
            // first 10000 rows only.
            final BaseCriteria baseCriteria = baseCriteriaBuilder.setLimit(BaseRestrictions.limit(10000)).build();
            DataModel groupColumnDataModel = calculateProvider.getNoCacheQueryDataModel(baseCriteria);
            List<StringControlResultBuilder> controlResultBuilders = new ArrayList<>();
            for (int i = 0; i < fieldProjections.size(); i++) {
                // Each builder reads column i of the one shared data model, matching the
                // projection at index i.
                controlResultBuilders.add(new StringControlResultBuilder(groupColumnDataModel, -1, 0, i));
            }
            List<List<String>> valuesList = controlResultBuilders.stream().map(c -> c.getResult().getValue()).collect(Collectors.toList());
            FineLoggerFactory.getLogger().debug("TableDataCell.getColumnStringRealValue for {} row, cost: {}ms", "all", time.calDuration());
            // Stream.distinct keeps encounter order, so the first occurrence of each value decides
            // its position in the list.
            return valuesList.stream().map(values -> values.stream().distinct().<Object>map(str -> str).collect(Collectors.toList())).collect(Collectors.toList());
        } catch (Throwable e) {
            // Wraps the missing-table case as well as engine and runtime failures from the query.
            throw EngineExceptionUtils.checkCalculateException(e);
        }
    }

    /**
     * Any TableDataCell other than a TableDataCellImpl, including one from an unrelated engine,
     * gets the spider provider.
     */
    @NotNull
    private TableCellCalculateProvider getCalculateProvider(TableDataCell tableDataCell) {
        return tableDataCell instanceof TableDataCellImpl ? new DirectTableCellCalculateProvider() : new SpiderTableCellCalculateProvider();
    }

    /**
     * Mutates dataSourceInfo in place, but only when it is a ConfAnalysisDataSourceInfo whose
     * first operator is a non-empty ConfSelectBean containing fieldName as a key; in every other
     * case nothing changes.
     */
    private void updateDataSourceInfoForSpecificField(DataSourceInfo dataSourceInfo, String fieldName) {
        if (dataSourceInfo instanceof ConfAnalysisDataSourceInfo) {
            ConfAnalysisDataSourceInfo confAnalysisDataSourceInfo = (ConfAnalysisDataSourceInfo) dataSourceInfo;
            List<OperatorBean> operatorBeans = confAnalysisDataSourceInfo.getOperatorBeans();
            if (CollectionUtils.isNotEmpty(operatorBeans)) {
                OperatorBean bean = operatorBeans.get(0);
                if (bean instanceof ConfSelectBean) {
                    ConfSelectBean confSelectBean = (ConfSelectBean) bean;
                    if (CollectionUtils.isNotEmptyMap(confSelectBean.getValue())) {
                        for (Map.Entry<String, ConfSelectBeanItem> entry : confSelectBean.getValue().entrySet()) {
                            // Keys are compared with CompareUtils.isEqual; only the first matching
                            // entry is used, and the loop stops after it.
                            if (CompareUtils.isEqual(entry.getKey(), fieldName)) {
                                // The select bean is cloned and the operator list copied, so the
                                // existing bean and list objects are not modified; only the new
                                // list is set on the info.
                                ConfSelectBean newBean = confSelectBean.clone();
                                LinkedHashMap<String, ConfSelectBeanItem> value = new LinkedHashMap<>();
                                value.put(entry.getKey(), entry.getValue());
                                newBean.setValue(value);
                                List<OperatorBean> newOperatorBeans = new ArrayList<>(operatorBeans);
                                newOperatorBeans.set(0, newBean);
                                // With select entries a, b, c and fieldName b, the new first
                                // operator selects only b, and later operators are kept as they
                                // were.
                                confAnalysisDataSourceInfo.setOperatorBeans(newOperatorBeans);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Pairs fields and value lists by index; data must have at least as many lists as fieldInfos
     * has entries, or the get call throws.
     */
    private List<TableFieldData> transferTableFieldData(List<TableFieldInfo> fieldInfos, List<List<Object>> data) {
        List<TableFieldData> fieldDataList = new ArrayList<>();
        for (int i = 0; i < fieldInfos.size(); i++) {
            TableFieldInfo tableFieldInfo = fieldInfos.get(i);
            List<Object> fieldData = data.get(i);
            TableFieldData tableFieldData = new TableFieldData(tableFieldInfo, fieldData);
            fieldDataList.add(tableFieldData);
        }
        return fieldDataList;
    }

    /**
     * Looks up which engine serves the table through the route cell and returns that engine's data
     * cell; an unrouted table raises FineTableUnSupportException.
     */
    private TableDataCell getTableDataCellByName(String tableName) throws FineTableUnSupportException {
        Optional<EngineCellTagVO> engineTypeOpt = CellManager.getCell().tableRouteCell().getEngineType(tableName);
        if (engineTypeOpt.isPresent()) {
            return CellManager.getEngineCell(engineTypeOpt.get()).tableDataCell();
        }
        throw new FineTableUnSupportException(tableName);
    }

    /**
     * Builds the operator chain for a value list in order: a not-in filter for already selected
     * values when any are given, then either a keyword-contain filter plus a single-dimension
     * group, or a group with a summary column followed by a sort on summary and dimension.
     */
    private static List<OperatorBean> addOperatorsForContainHeadFilterData(String fieldId, int fieldType, List<String> keywords, List<String> selectedValues, FilterBean summaryFilter, boolean needHandleNullValue) throws FineEngineException {
        List<OperatorBean> operatorBeans = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(selectedValues)) {
            // Skipped for a null or empty selected list, so nothing is excluded.
            operatorBeans.add(createSelectedValuesNotInFilter(fieldId, fieldType, selectedValues, needHandleNullValue));
        }
        if (CollectionUtils.isNotEmpty(keywords)) {
            // Only the first keyword is used by createKeywordContainFilter.
            operatorBeans.add(createKeywordContainFilter(fieldId, keywords));
            operatorBeans.add(createGroupBean(fieldId, fieldType));
        } else {
            operatorBeans.add(createSimpleStringGroupBean(fieldId, fieldType, summaryFilter));
            // Both sort ids use the INSIDE_TABLE_NAME prefix with the class-level SUMMARY_ID and
            // DIMENSION_ID, the same names createSimpleStringGroupBean gives its two dimensions.
            operatorBeans.add(createSortBean(AnalysisTableServiceHelper.createFieldId("INSIDE_TABLE_NAME", SUMMARY_ID), AnalysisTableServiceHelper.createFieldId("INSIDE_TABLE_NAME", DIMENSION_ID)));
        }
        return operatorBeans;
    }

    /**
     * Wraps a single values-not-in filter for the field in a filter operator; null handling
     * follows needHandleNullValue.
     */
    private static FilterOperatorBean createSelectedValuesNotInFilter(String fieldId, int fieldType, List<String> selectedValues, boolean needHandleNullValue) {
        FilterOperatorBean filterOperatorBean = new FilterOperatorBean();
        List<FilterBean> value = new ArrayList<>();
        value.add(AnalysisTableColumnFilterHelper.createValuesNotInFilterBean(fieldId, fieldType, selectedValues, needHandleNullValue));
        filterOperatorBean.setValue(value);
        return filterOperatorBean;
    }

    /**
     * Page settings that request all data; both analysis queries pass them.
     */
    protected ConfPageVO getAllDataConfPageVO() {
        return BeanToVOConverter.convertConfPageToVO(ConfPageBeanBuildHelper.createAllDataPageInfo());
    }

    /**
     * Callers must pass a non-empty list, since only keywords.get(0) is read and any further
     * keywords are ignored.
     */
    private static FilterOperatorBean createKeywordContainFilter(String fieldId, List<String> keywords) {
        FilterOperatorBean keyWordFilterBean = new FilterOperatorBean();
        keyWordFilterBean.setValue(Collections.singletonList(createKeywordContainFilterBean(fieldId, keywords.get(0))));
        return keyWordFilterBean;
    }


    private static FilterBean createKeywordContainFilterBean(String fieldId, String keyword) {
        StringContainFilterBean stringContainFilterBean = new StringContainFilterBean();
        stringContainFilterBean.setFilterValue(keyword);
        stringContainFilterBean.setFieldId(fieldId);
        return stringContainFilterBean;
    }

    /**
     * Builds a string belong filter on fieldId over selectedValues; the number and date variants
     * below differ only in the filter bean class.
     */
    private static FilterBean createStringBelongFilterBean(String fieldId, List<String> selectedValues) {
        StringBelongFilterBean filterBean = new StringBelongFilterBean();
        StringBelongFilterValueBean stringBelongFilterValueBean = new StringBelongFilterValueBean();
        stringBelongFilterValueBean.setValue(selectedValues);
        filterBean.setFilterValue(stringBelongFilterValueBean);
        filterBean.setFieldId(fieldId);
        return filterBean;
    }

    /**
     * Number variant of the belong filter, still carrying the values as strings.
     */
    private static FilterBean createNumberBelongStringFilterBean(String fieldId, List<String> selectedValues) {
        NumberBelongStringFilterBean filterBean = new NumberBelongStringFilterBean();
        StringBelongFilterValueBean stringBelongFilterValueBean = new StringBelongFilterValueBean();
        stringBelongFilterValueBean.setValue(selectedValues);
        filterBean.setFilterValue(stringBelongFilterValueBean);
        filterBean.setFieldId(fieldId);
        return filterBean;
    }

    /**
     * Date variant of the belong filter, also taking string values.
     */
    private static FilterBean createDateBelongStringFilterBean(String fieldId, List<String> selectedValues) {
        com.solberix.foundation.api.bean.filter.date.DateBelongStringFilterBean filterBean = new DateBelongStringFilterBean();
        StringBelongFilterValueBean stringBelongFilterValueBean = new StringBelongFilterValueBean();
        stringBelongFilterValueBean.setValue(selectedValues);
        filterBean.setFilterValue(stringBelongFilterValueBean);
        filterBean.setFieldId(fieldId);
        return filterBean;
    }

    /**
     * Groups by the field alone: one dimension named DIMENSION_ID that points at fieldId, and a
     * view listing only that dimension.
     */
    private static GroupBean createGroupBean(String fieldId, int fieldType) {
        final GroupBean groupBean = new GroupBean();

        GroupValueBean groupValueBean = new GroupValueBean();
        LinkedHashMap<String, DimensionValueBean> dimensions = new LinkedHashMap<>();

        DimensionValueBean group = new DimensionValueBean();
        ViewBean viewBean = new ViewBean();

        // The view refers to the dimension by its DIMENSION_ID name, the same key used in the
        // dimensions map below.
        viewBean.setDimension(Collections.singletonList(DIMENSION_ID));
        groupValueBean.setView(viewBean);


        group.setName(DIMENSION_ID);
        group.setId(fieldId);
        group.setValue(getGroupValue(fieldType));
        group.setFieldType(fieldType);

        dimensions.put(DIMENSION_ID, group);
        groupValueBean.setDimensions(dimensions);
        groupBean.setValue(groupValueBean);
        return groupBean;
    }

    /**
     * Groups by the field and adds a second dimension on the same field named SUMMARY_ID, carrying
     * the summary value and the given filter; the view lists DIMENSION_ID as dimension and
     * SUMMARY_ID as view.
     */
    private static GroupBean createSimpleStringGroupBean(String fieldId, int fieldType, FilterBean summaryFilter) {
        final GroupBean groupBean = new GroupBean();

        GroupValueBean groupValueBean = new GroupValueBean();
        LinkedHashMap<String, DimensionValueBean> dimensions = new LinkedHashMap<>();

        DimensionValueBean group = new DimensionValueBean();
        DimensionValueBean summary = new DimensionValueBean();
        ViewBean viewBean = new ViewBean();

        viewBean.setDimension(Collections.singletonList(DIMENSION_ID));
        viewBean.setViews(Collections.singletonList(SUMMARY_ID));
        groupValueBean.setView(viewBean);

        group.setName(DIMENSION_ID);
        group.setId(fieldId);
        group.setValue(getGroupValue(fieldType));
        group.setFieldType(fieldType);

        summary.setName(SUMMARY_ID);
        summary.setId(fieldId);
        // The summary dimension always gets the single value built by getSummaryValue, whatever
        // the field type.
        DimensionGroupSingleValueBean valueBean = getSummaryValue();
        summary.setValue(Collections.singletonList(valueBean));
        // summaryFilter is attached as given, so a null filter leaves the summary unfiltered.
        summary.setFilter(summaryFilter);
        summary.setFieldType(fieldType);

        // The LinkedHashMap keeps the dimension entry before the summary entry.
        dimensions.put(DIMENSION_ID, group);
        dimensions.put(SUMMARY_ID, summary);
        groupValueBean.setDimensions(dimensions);
        groupBean.setValue(groupValueBean);
        return groupBean;
    }


    /**
     * Returns a fresh bean holding the value 49 on each call, so no bean is shared between group
     * definitions.
     */
    private static DimensionGroupSingleValueBean getSummaryValue() {
        DimensionGroupSingleValueBean valueBean = new DimensionGroupSingleValueBean();
        valueBean.setValue(49);
        return valueBean;
    }

    /**
     * Only field type 48 gets a group value (21); every other type gets an empty list.
     */
    private static List<DimensionGroupValueBean> getGroupValue(int fieldType) {
        List<DimensionGroupValueBean> result = new ArrayList<>();
        switch (fieldType) {
            case 48:
                DimensionGroupSingleValueBean valueBean = new DimensionGroupSingleValueBean();
                valueBean.setValue(21);
                result.add(valueBean);
                break;
            default:
                break;
        }
        return result;
    }


    /**
     * The summary item with sort type 2 comes first and the group item with sort type 1 second, so
     * the summary sort takes precedence.
     */
    private static SortBean createSortBean(String summaryFieldId, String groupFieldId) {
        final SortBean sortBean = new SortBean();
        SortBeanItem summaryItem = new SortBeanItem();
        summaryItem.setId(summaryFieldId);
        summaryItem.setSortType(2);
        SortBeanItem groupItem = new SortBeanItem();
        groupItem.setId(groupFieldId);
        groupItem.setSortType(1);

        sortBean.setValue(Arrays.asList(summaryItem, groupItem));
        return sortBean;
    }

    /**
     * Truncates the bean's own operator list to the selected prefix and then converts it; the bean
     * keeps the shortened list afterwards. With 5 operators and selected 9 all 5 are kept, with
     * selected 0 only the first, and with no operators the list stays empty.
     */
    protected AnalysisTableEditInputVO getEditInputVOBySelected(AnalysisTableBean tableBean) {
        int selected = tableBean.getSelected();
        List<OperatorBean> operatorBeans = tableBean.getOperators();
        List<OperatorBean> select = new ArrayList<>();
        // keep operators up to and including the selected index, clamped to the last one
        int selectSize = Math.min(operatorBeans.size() - 1, selected);
        for (int i = 0; i <= selectSize; i++) {
            select.add(operatorBeans.get(i));
        }
        tableBean.setOperators(select);
        return toEditInputVO(tableBean);
    }

    /**
     * Converts through the driver registered for the bean's type. The data source must be a
     * TableAnalysisDataSourceConfigVO or the cast throws, and a bean without a source version gets
     * version 0.
     */
    protected AnalysisTableEditInputVO toEditInputVO(AnalysisTableBean tableBean) {
        TableFullConfigVO fullConfigVO = TableBeanDriverFactory.getInstance().getDriver(tableBean.getType()).toFullConfigVO(
                tableBean);
        return new AnalysisTableEditInputVO()
                .setDataSourceConfig((TableAnalysisDataSourceConfigVO) fullConfigVO.getDataSource())
                .setOriginDataSources(fullConfigVO.getOriginDataSources())
                .setCurrentSourceVersion(Optional.ofNullable(tableBean.getSourceVersion())
                        .map(SourceVersionBean::getVersion)
                        .orElse(0L));
    }


    /**
     * Spider flag selects the spider engine's analysis-edit calculate cell; otherwise the direct
     * engine's is used.
     */
    private AnalysisEditCalculateCell etlEditCalculateCell(boolean isSpider) {
        return isSpider ? SpiderCellManager.getCell().analysisEditCalculateCell() : DirectCellManager.getCell().analysisEditCalculateCell();
    }

    /**
     * Declared after the other static fields, so DIMENSION_ID and SUMMARY_ID are already set when
     * this instance is created.
     */
    private final static BIFieldDataAdapter ADAPTER = new BIFieldDataAdapter();

    /**
     * Returns the same shared instance on every call.
     */
    public static BIFieldDataAdapter getAdapter() {
        return ADAPTER;
    }
}
