/*
 * Adapts BI table metadata for the conversation plugin, chiefly by removing the fields a user may
 * not see from a subject schema. filterAuthorizedFields clones the schema and loads the tables it
 * names through FineTableService. For each analysis table it builds a map from field name to
 * permission with getFieldsAuthMap. That helper turns the table bean into an edit input and picks
 * the spider or direct calculate cell by engine type. It then pairs the parsed current fields with
 * the cell's permission flags by position. Other helpers fetch one analysis table by name or map
 * chart fields to schema field info, and checked exceptions are rethrown unchecked.
 */
package com.solberix.plugin.conversation.util;

import com.solberix.base.tuple.Pair;
import com.solberix.burger.api.bean.configuration.table.AnalysisTableBean;
import com.solberix.burger.api.bean.configuration.table.BusinessTableBean;
import com.solberix.burger.api.bean.configuration.table.field.BusinessFieldBean;
import com.solberix.burger.api.bean.configuration.table.source.SourceVersionBean;
import com.solberix.burger.api.request.configuration.table.TableNamesRequestBean;
import com.solberix.common.api.cell.engine.AnalysisEditCalculateCell;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.common.api.service.conf.FineTableService;
import com.solberix.common.api.table.TableBeanDriverFactory;
import com.solberix.common.api.vo.table.AnalysisTableEditInputVO;
import com.solberix.common.api.vo.table.TableFullConfigVO;
import com.solberix.common.api.vo.table.datasource.TableAnalysisDataSourceConfigVO;
import com.solberix.common.api.vo.table.field.FieldVO;
import com.solberix.common.exception.FineEngineException;
import com.solberix.common.exception.conf.table.FineTableAbsentException;
import com.solberix.common.impl.helper.bean.VOToBeanConverter;
import com.solberix.common.impl.service.conf.EngineServiceProvider;
import com.solberix.dashboard.api.chart.style.Field;
import com.solberix.direct.api.cell.DirectCellManager;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.service.StableManager;
import com.solberix.spider.api.cell.SpiderCellManager;
import com.fr.log.FineLoggerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BIAdaptUtils {

    /**
     * 根据表的引擎类型获取对应的AnalysisEditCalculateCell
     *
     * @param tableName 表名
     * @return AnalysisEditCalculateCell对象
     */
    public static AnalysisEditCalculateCell etlEditCalculateCell(String tableName) {
        // Spider-engine tables use the spider cell manager, and every other engine type uses the
        // direct cell manager.
        boolean isSpider = isSpider(tableName);
        return isSpider ? SpiderCellManager.getCell().analysisEditCalculateCell() : DirectCellManager.getCell().analysisEditCalculateCell();
    }

    public static boolean isSpider(String tableName) {
        boolean isSpider = false;
        try {
            // The constant-first comparison makes a null engine type count as not spider instead
            // of throwing. A missing table comes back as a RuntimeException that wraps
            // FineTableAbsentException.
            isSpider = "spider".equals(EngineServiceProvider.INSTANCE.getTableServiceByTableName(tableName).getEngineType());
        } catch (FineTableAbsentException e) {
            throw new RuntimeException(e);
        }
        return isSpider;
    }

    @Nullable
    public static SubjectSchemaBean filterAuthorizedFields(SubjectSchemaBean subjectSchemaBean, UserAuthority userAuthority) {
        if (subjectSchemaBean == null) {
            return null;
        }
        // All later field filtering is applied to this clone, and the clone is what gets returned.
        SubjectSchemaBean filterSubjectSchemaBean = subjectSchemaBean.clone();
        TableNamesRequestBean tableNamesRequestBean = new TableNamesRequestBean();
        // Table ids from every model go into a single request as table names, so the service is
        // queried once for the whole schema.
        List<String> tableNames = filterSubjectSchemaBean.getModels().stream().flatMap(m -> m.getTables().stream()).map(TableSchemaBean::getTableId).collect(Collectors.toList());
        tableNamesRequestBean.setTableNames(tableNames);
        try {
            FineTableService fineTableService = StableManager.getContext().getServiceBean(FineTableService.class);
            List<BusinessTableBean> tableBeans = fineTableService.getTableBeans(tableNamesRequestBean, userAuthority);

            Map<String, Map<String, Boolean>> table2fieldsAuthMap = new HashMap<>();
            for (BusinessTableBean tableBean : tableBeans) {
                // Only analysis tables get a permission map, so tables of any other kind keep
                // their schema fields unchanged.
                if (tableBean instanceof AnalysisTableBean) {
                    Map<String, Boolean> fieldsAuthMap = getFieldsAuthMap(tableBean, userAuthority);
                    table2fieldsAuthMap.put(tableBean.getName(), fieldsAuthMap);
                }
            }
            for (SubjectModelSchemaBean model : filterSubjectSchemaBean.getModels()) {
                for (TableSchemaBean table : model.getTables()) {
                    // Bean names are matched against schema table ids. A schema table with no
                    // entry here keeps its full field list.
                    if (table2fieldsAuthMap.containsKey(table.getTableId())) {
                        Map<String, Boolean> fieldAuthMap = table2fieldsAuthMap.get(table.getTableId());
                        // A field is dropped only when the map holds false for its transfer name,
                        // and names missing from the map default to true. For example, with a=true
                        // and b=false, the fields a, b, c become a, c.
                        List<TableFieldDataBean> authorisedFields = table.getFields()
                                .stream().filter(f -> fieldAuthMap.getOrDefault(f.getFieldData().getField().getTransferName(), true))
                                .collect(Collectors.toList());
                        table.setFields(authorisedFields);
                    }
                }
            }
            return filterSubjectSchemaBean;
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the map from field name to visibility for one analysis table. The field list and the
     * status list come from two separate calls on the same cell with the same input and are paired
     * by index, so they must be the same length.
     */
    @NotNull
    private static Map<String, Boolean> getFieldsAuthMap(BusinessTableBean tableBean, UserAuthority userAuthority) throws
            FineEngineException {
        AnalysisTableBean analysisTableBean = (AnalysisTableBean) tableBean;
        AnalysisTableEditInputVO editInputVO = toEditInputVO(analysisTableBean);
        AnalysisEditCalculateCell calculateCell = BIAdaptUtils.etlEditCalculateCell(tableBean.getName());
        List<BusinessFieldBean> fields = BIAdaptUtils.getFields(tableBean.getName(), editInputVO, calculateCell, userAuthority);
        List<Boolean> fieldAuthStatus = calculateCell.getFieldAuthStatus(tableBean.getName(), editInputVO, userAuthority);
        // A length mismatch would put flags on the wrong names, so it is reported with a localized
        // error.
        if (fields.size() != fieldAuthStatus.size()) {
            throw new RuntimeException(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Error_FieldAuthMismatch"));
        }
        // indexOf returns the position of the first equal field, so duplicate fields all take that
        // first flag. Collectors.toMap throws IllegalStateException if two fields share a name.
        return fields.stream().collect(Collectors.toMap(BusinessFieldBean::getName, field -> fieldAuthStatus.get(fields.indexOf(field))));
    }

    /**
     * Assembles the edit input from the table's full config. It uses the data source config, cast
     * to the analysis type, the origin data sources and the source version number. That number is
     * 0 when the bean or its version is null.
     */
    private static AnalysisTableEditInputVO toEditInputVO(AnalysisTableBean tableBean) {
        TableFullConfigVO fullConfigVO = TableBeanDriverFactory.getInstance().getDriver(tableBean.getType()).toFullConfigVO(tableBean);
        return new AnalysisTableEditInputVO().setDataSourceConfig((TableAnalysisDataSourceConfigVO) fullConfigVO.getDataSource()).setOriginDataSources(fullConfigVO.getOriginDataSources()).setCurrentSourceVersion(Optional.ofNullable(tableBean.getSourceVersion()).map(SourceVersionBean::getVersion).orElse(0L));
    }

    /**
     * Only the current fields, the first element of the pair, are returned. Any parsing error is
     * logged and rethrown unchecked.
     */
    private static List<BusinessFieldBean> getFields(String tableName, AnalysisTableEditInputVO editInputVO, AnalysisEditCalculateCell calculateCell, UserAuthority authorityUser) {
        try {
            Pair<List<FieldVO>, List<FieldVO>> currentAndPreFields = calculateCell.parseCurrentAndPreFields(tableName, editInputVO, authorityUser);
            return currentAndPreFields.getFirst().stream()
                    .map(VOToBeanConverter::convertFieldVOToBean)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the first analysis table among the beans found for this name under the user's
     * authority. If none is found, the inner "tableName not found" exception is caught by the
     * handler below. It is logged and wrapped again, so callers see it as the cause of the
     * RuntimeException.
     */
    public static AnalysisTableBean getAnalysisTableBean(String tableName, UserAuthority userAuthority) {
        //获取表信息
        try {
            TableNamesRequestBean tableNamesRequestBean = new TableNamesRequestBean();
            tableNamesRequestBean.setTableNames(Collections.singletonList(tableName));
            FineTableService fineTableService = StableManager.getContext().getServiceBean(FineTableService.class);
            List<BusinessTableBean> tableBeans = fineTableService.getTableBeans(tableNamesRequestBean, userAuthority);
            return (AnalysisTableBean) tableBeans.stream().filter(b -> b instanceof AnalysisTableBean).findFirst().orElseThrow(() -> new RuntimeException("tableName not found"));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("getTableBean error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps chart fields to schema field info by field id and keeps their order. Fields with no
     * match in the schema, or whose field info is null, are dropped, so the result can be shorter
     * than the input.
     */
    public static List<TableFieldInfo> getTableFieldInfos(List<Field> fields, SubjectSchemaBean subjectSchemaBean) {
        List<TableFieldInfo> fieldNames = fields.stream()
                .map(f -> {
                    Optional<TableFieldDataBean> fieldDataBeanByFieldId = subjectSchemaBean.findFieldDataBeanByFieldId(f.getId());
                    if (!fieldDataBeanByFieldId.isPresent()) {
                        return null;
                    }
                    TableFieldDataBean tableFieldDataBean = fieldDataBeanByFieldId.get();
                    return tableFieldDataBean.getFieldData().getField();
                }).filter(Objects::nonNull).collect(Collectors.toList());
        return fieldNames;
    }
}
