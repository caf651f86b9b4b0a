/*
 * Bridges the conversation plugin to the BI engine's table services: it picks the engine-specific
 * calculation cell for a table, looks up table beans under a user's authority, and trims a subject
 * schema down to the fields that user may see. The filtering path fetches table beans, and for
 * each analysis table builds an edit input, parses its current fields and asks the cell for a
 * parallel list of per-field permissions. It then joins the two lists by field name and applies
 * the result to a cloned schema. Checked engine failures surface as unchecked exceptions.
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
import com.solberix.plugin.conversation.bean.subject.SubjectModelSchemaBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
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

/**
 * Util for adapting to javaBI apis.
 *
 */
public class BIAdaptUtils {


    /**
     * Routes to the spider cell when the table's engine type is spider, and to the direct cell in
     * every other case.
     */
    public static AnalysisEditCalculateCell etlEditCalculateCell(String tableName) {
        boolean isSpider = isSpider(tableName);
        return isSpider ? SpiderCellManager.getCell().analysisEditCalculateCell() : DirectCellManager.getCell().analysisEditCalculateCell();
    }

    /**
     * Throws an unchecked exception wrapping the absence error when no table service knows the
     * table name.
     */
    public static boolean isSpider(String tableName) {
        boolean isSpider = false;
        try {
            isSpider = "spider".equals(EngineServiceProvider.INSTANCE.getTableServiceByTableName(tableName).getEngineType());
        } catch (FineTableAbsentException e) {
            throw new RuntimeException(e);
        }
        return isSpider;
    }

    /**
     * Returns null for a null schema, otherwise filters a clone of it; tables with no matching
     * analysis table keep all their fields.
     */
    @Nullable
    public static SubjectSchemaBean filterAuthorizedFields(SubjectSchemaBean subjectSchemaBean, UserAuthority userAuthority) {
        if (subjectSchemaBean == null) {
            return null;
        }
        SubjectSchemaBean filterSubjectSchemaBean = subjectSchemaBean.clone();
        TableNamesRequestBean requestBean = new TableNamesRequestBean();
        // The table ids from every model are sent as the table names to look up, so the returned
        // bean names must equal these ids for the lookup by table id below to match.
        requestBean.setTableNames(
                filterSubjectSchemaBean
                        .getModels()
                        .stream()
                        .flatMap(m -> m.getTables().stream())
                        .map(TableSchemaBean::getTableId)
                        .collect(Collectors.toList())
        );
        try {
            //获取所有表数据结构
            List<BusinessTableBean> tableBeans = StableManager.getContext().getServiceBean(FineTableService.class).getTableBeans(requestBean, userAuthority);
            Map<String, Map<String, Boolean>> table2fieldsAuthMap = new HashMap<>();
            // Only analysis tables get a permission map; other bean types are skipped, so their
            // schema tables stay unfiltered.
            for (BusinessTableBean tableBean : tableBeans) {
                if (tableBean instanceof AnalysisTableBean) {
                    Map<String, Boolean> fieldsAuthMap = getFieldsAuthMap(tableBean, userAuthority);
                    table2fieldsAuthMap.put(tableBean.getName(), fieldsAuthMap);
                }
            }
            for (SubjectModelSchemaBean model : filterSubjectSchemaBean.getModels()) {
                for (TableSchemaBean table : model.getTables()) {
                    if (table2fieldsAuthMap.containsKey(table.getTableId())) {
                        Map<String, Boolean> fieldAuthMap = table2fieldsAuthMap.get(table.getTableId());
                        // Fields absent from the permission map default to visible, so only fields
                        // mapped to false are removed. For example, map {a=true, b=false} applied
                        // to fields a, b and c keeps a and c.
                        List<TableFieldDataBean> authorisedFields = table.getFields().stream()
                                .filter(f -> fieldAuthMap.getOrDefault(f.getFieldData().getField().getTransferName(), true))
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
     * Builds a field-name to visibility map by pairing the parsed current fields with the
     * permission list the cell returns for the same edit input. The lists are matched by position,
     * so their sizes must agree or an unchecked exception is thrown.
     */
    @NotNull
    private static Map<String, Boolean> getFieldsAuthMap(BusinessTableBean tableBean, UserAuthority userAuthority) throws FineEngineException {
        AnalysisTableBean analysisTableBean = (AnalysisTableBean) tableBean;
        AnalysisTableEditInputVO editInputVO = toEditInputVO(analysisTableBean);
        AnalysisEditCalculateCell calculateCell = etlEditCalculateCell(tableBean.getName());
        List<BusinessFieldBean> fields = getFields(tableBean.getName(), editInputVO, calculateCell, userAuthority);
        List<Boolean> fieldAuthStatus = calculateCell.getFieldAuthStatus(tableBean.getName(), editInputVO, userAuthority);
        if (fields.size() != fieldAuthStatus.size()) {
            throw new RuntimeException("fields 和 fieldAuthStatus 的大小必须相同");
        }
        // Each field's flag is taken at its indexOf position, so equal fields all read the first
        // one's flag; two fields with the same name make toMap throw an IllegalStateException.
        return fields.stream().collect(Collectors.toMap(BusinessFieldBean::getName, field -> fieldAuthStatus.get(fields.indexOf(field))));
    }

    /**
     * Converts the stored table bean to its full config through the type-specific driver and
     * copies the data source, origin sources and source version into an edit input; a missing
     * source version becomes 0.
     */
    private static AnalysisTableEditInputVO toEditInputVO(AnalysisTableBean tableBean) {
        TableFullConfigVO fullConfigVO = TableBeanDriverFactory.getInstance().getDriver(tableBean.getType()).toFullConfigVO(tableBean);
        return new AnalysisTableEditInputVO().setDataSourceConfig((TableAnalysisDataSourceConfigVO) fullConfigVO.getDataSource()).setOriginDataSources(fullConfigVO.getOriginDataSources()).setCurrentSourceVersion(Optional.ofNullable(tableBean.getSourceVersion()).map(SourceVersionBean::getVersion).orElse(0L));
    }

    /**
     * Only the current fields (first of the pair) are used. Any failure is logged and rethrown
     * unchecked.
     */
    private static List<BusinessFieldBean> getFields(String tableName, AnalysisTableEditInputVO editInputVO, AnalysisEditCalculateCell calculateCell, UserAuthority authorityUser) {
        try {
            Pair<List<FieldVO>, List<FieldVO>> currentAndPreFields = calculateCell.parseCurrentAndPreFields(tableName, editInputVO, authorityUser);
            return currentAndPreFields.getFirst().stream().map(VOToBeanConverter::convertFieldVOToBean).collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }


    /**
     * Fetches one analysis table by name under the given authority. A missing table, a
     * non-analysis result or any service failure is logged and rethrown as an unchecked exception.
     */
    public static AnalysisTableBean getAnalysisTableBean(String tableName, UserAuthority userAuthority) {
        try {
            TableNamesRequestBean tableNamesRequestBean = new TableNamesRequestBean();
            tableNamesRequestBean.setTableNames(Collections.singletonList(tableName));
            List<BusinessTableBean> tableBeans = StableManager
                    .getContext()
                    .getServiceBean(FineTableService.class)
                    .getTableBeans(tableNamesRequestBean, userAuthority);
            return tableBeans.stream()
                    .filter(b -> b instanceof AnalysisTableBean).findFirst()
                    .map(b -> (AnalysisTableBean) b)
                    .orElseThrow(() -> new RuntimeException("tableName not found"));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("getTableBean error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps chart fields to their table field info through the schema's field-id lookup, dropping
     * fields the schema does not contain and keeping the order of the rest.
     */
    public static List<TableFieldInfo> getTableFieldInfos(List<Field> fields, SubjectSchemaBean subjectSchemaBean) {
        return fields.stream().map(f -> {
            Optional<TableFieldDataBean> fieldDataBeanByFieldId = subjectSchemaBean.findFieldDataBeanByFieldId(f.getId());
            if (!fieldDataBeanByFieldId.isPresent()) {
                return null;
            }
            TableFieldDataBean tableFieldDataBean = fieldDataBeanByFieldId.get();
            return tableFieldDataBean.getFieldData().getField();
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }
}
