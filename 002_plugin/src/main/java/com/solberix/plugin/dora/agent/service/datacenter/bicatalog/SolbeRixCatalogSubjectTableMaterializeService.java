/*
 * Materializes the selected BI catalog source tables into a subject by calling the analysis table
 * service. It returns a map from each resource's datasourceId to the name of the table that was
 * created. Every resource is validated first, then resources are grouped by engine type, and one
 * add request is sent per engine. Results are paired with resources by position. Any invalid
 * result or engine error becomes an IllegalStateException.
 */
package com.solberix.plugin.dora.agent.service.datacenter.bicatalog;

import com.solberix.burger.api.request.configuration.table.SubjectAnalysisTableAddRequestBean;
import com.solberix.burger.api.request.configuration.table.TableEngineBean;
import com.solberix.burger.api.response.configuration.table.TableSaveResultBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.service.conf.FineAnalysisTableService;
import com.solberix.common.exception.FineEngineException;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.service.StableManager;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 使用 BI 原始源表在主题中执行 BI 原生表物化。
 */
@AutoBind
public class SolbeRixCatalogSubjectTableMaterializeService implements BiCatalogSubjectTableMaterializeService {

    /**
     * @param subjectId 临时建模主题 ID
     * @param resources 选中的 BI catalog 表列表
     * @param userAuthority 创建物化表所使用的 BI 权限上下文
     * @return datasourceId 到 carrierTableName 的映射
     */
    @Override
    public Map<String, String> materialize(String subjectId, List<BiCatalogTableResourceDTO> resources, UserAuthority userAuthority) {
        // Precondition: a non-blank subject id and at least one resource. Otherwise
        // IllegalArgumentException is thrown before any service call.
        if (StringUtils.isBlank(subjectId) || resources == null || resources.isEmpty()) {
            throw new IllegalArgumentException("Subject ID and BI catalog resources cannot be empty");
        }
        // The service is looked up on every call. If it is absent, requireNonNull throws
        // NullPointerException.
        FineAnalysisTableService analysisTableService = Objects.requireNonNull(
                StableManager.getContext().getServiceBean(FineAnalysisTableService.class)
        );
        // All resources are checked before any table is added. This also guarantees a non-blank
        // engine type, which groupingBy needs as a key.
        resources.forEach(this::validateResource);
        // The LinkedHashMap keeps engine groups in first-seen order. For example, resources A(x),
        // B(y), C(x) give x:[A, C] then y:[B], which means two add calls.
        Map<String, List<BiCatalogTableResourceDTO>> resourcesByEngine = resources.stream()
                .collect(Collectors.groupingBy(
                        BiCatalogTableResourceDTO::getEngineType,
                        LinkedHashMap::new,
                        Collectors.toList()
                ));
        // Insertion order follows the engine groups, not the original resource order. In the
        // example above the order is A, C, B.
        Map<String, String> materializedTableNames = new LinkedHashMap<>();
        for (List<BiCatalogTableResourceDTO> engineResources : resourcesByEngine.values()) {
            List<TableSaveResultBean> savedTables = addTables(analysisTableService, subjectId, engineResources, userAuthority);
            // The i-th resource is paired with the i-th saved table; addTables has already checked
            // that the sizes match. If a later engine group fails, tables added for earlier groups
            // are not removed by this method.
            for (int i = 0; i < engineResources.size(); i++) {
                materializedTableNames.put(engineResources.get(i).getDatasourceId(), savedTables.get(i).getName());
            }
        }
        return materializedTableNames;
    }

    /**
     * Rejects a null resource, or one with a blank datasourceId, table name or engine type.
     */
    private void validateResource(BiCatalogTableResourceDTO resource) {
        if (resource == null || StringUtils.isBlank(resource.getDatasourceId())
                || StringUtils.isBlank(resource.getTableName())
                || StringUtils.isBlank(resource.getEngineType())) {
            throw new IllegalArgumentException("Invalid BI catalog resource");
        }
    }

    private List<TableSaveResultBean> addTables(
            FineAnalysisTableService analysisTableService,
            String subjectId,
            List<BiCatalogTableResourceDTO> resources,
            UserAuthority userAuthority) {
        try {
            List<TableSaveResultBean> results = analysisTableService.addSubjectAnalysisTableInSubjectEdit(
                    buildAddRequest(subjectId, resources),
                    userAuthority
            );
            // Every result must be non-null, successful and named, and the count must equal the
            // request count. Otherwise the whole group is reported as failed.
            if (results == null
                    || results.size() != resources.size()
                    || results.stream().anyMatch(result -> result == null || !result.isSuccess() || StringUtils.isBlank(result.getName()))) {
                FineLoggerFactory.getLogger().error(
                        "Add BI catalog tables to subject returned invalid results, datasourceIds={}, subjectId={}",
                        datasourceIds(resources),
                        subjectId
                );
                throw new IllegalStateException("Failed to materialize BI catalog tables");
            }
            return results;
        } catch (FineEngineException e) {
            // Only FineEngineException is caught here. The IllegalStateException thrown above
            // passes through unchanged.
            FineLoggerFactory.getLogger().error(
                    "Add BI catalog tables to subject failed, datasourceIds={}, subjectId={}",
                    datasourceIds(resources),
                    subjectId,
                    e
            );
            throw new IllegalStateException("Failed to materialize BI catalog tables", e);
        }
    }

    /**
     * The subject becomes the parent of the new tables, with one source table entry per resource
     * in list order.
     */
    private SubjectAnalysisTableAddRequestBean buildAddRequest(String subjectId, List<BiCatalogTableResourceDTO> resources) {
        List<TableEngineBean> sourceTables = new ArrayList<>();
        for (BiCatalogTableResourceDTO resource : resources) {
            TableEngineBean tableEngineBean = new TableEngineBean();
            tableEngineBean.setTableName(resource.getTableName());
            tableEngineBean.setEngineType(resource.getEngineType());
            sourceTables.add(tableEngineBean);
        }
        SubjectAnalysisTableAddRequestBean requestBean = new SubjectAnalysisTableAddRequestBean();
        requestBean.setParentId(subjectId);
        requestBean.setSourceTables(sourceTables);
        return requestBean;
    }

    /**
     * Used only to list the affected datasourceIds in log messages.
     */
    private List<String> datasourceIds(List<BiCatalogTableResourceDTO> resources) {
        return resources.stream()
                .map(BiCatalogTableResourceDTO::getDatasourceId)
                .collect(Collectors.toList());
    }
}
