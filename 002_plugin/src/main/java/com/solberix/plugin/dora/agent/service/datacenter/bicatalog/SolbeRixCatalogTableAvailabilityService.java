/*
 * Checks whether the BI tables behind BI catalog datasources still exist, and returns a status for
 * each datasource id. Each datasource is first validated, and malformed ones are marked
 * CHECK_FAILED on the spot. The valid ones are grouped by engine type, and each engine gets one
 * batched getTable lookup through its analysis table cell. The engine cell comes from a resolver
 * function, which the package-private constructor can replace. Any failure during an engine lookup
 * marks that whole engine group CHECK_FAILED.
 */
package com.solberix.plugin.dora.agent.service.datacenter.bicatalog;

import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.EngineCellProvider;
import com.solberix.common.api.cell.engine.TableConfigCell;
import com.solberix.common.api.vo.table.TableHangType;
import com.solberix.common.api.vo.table.TableVO;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.config.BiCatalogTableConfig;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;
import com.solberix.plugin.dora.agent.service.dto.datacenter.BiCatalogTableAvailabilityDTO;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * 按照 engine type 分组调用 {@link TableConfigCell#getTable(Map)} 校验源 BI 表是否仍存在。
 */
@AutoBind
public class SolbeRixCatalogTableAvailabilityService implements BiCatalogTableAvailabilityService {

    /**
     * Reason codes: CHECK_FAILED when the status could not be determined, and SOURCE_DELETED when
     * the engine reports the table as absent.
     */
    private static final String CHECK_FAILED = "CHECK_FAILED";
    private static final String SOURCE_DELETED = "BI_CATALOG_SOURCE_DELETED";

    /**
     * Maps an engine type to its engine cell provider. It is called once per engine group.
     */
    private final Function<String, Optional<EngineCellProvider>> engineCellResolver;

    /**
     * The default resolver is CellManager::getEngineCell.
     */
    public SolbeRixCatalogTableAvailabilityService() {
        this(CellManager::getEngineCell);
    }

    /**
     * Package-private, so a different resolver can be supplied from within the package.
     */
    SolbeRixCatalogTableAvailabilityService(Function<String, Optional<EngineCellProvider>> engineCellResolver) {
        this.engineCellResolver = engineCellResolver;
    }

    /**
     * @param datasources 待批量校验的 BI catalog datasource 集合
     * @return datasourceId 到可用状态结果的映射；engine 查询失败会填充 CHECK_FAILED
     */
    @Override
    public Map<String, BiCatalogTableAvailabilityDTO> getAvailability(Collection<DatasourceBean> datasources) {
        // A null or empty input returns an immutable empty map.
        if (CollectionUtils.isEmpty(datasources)) {
            return Collections.emptyMap();
        }
        Map<String, BiCatalogTableAvailabilityDTO> availabilityById = new LinkedHashMap<>();
        // validate has a side effect: it writes CHECK_FAILED entries for rejected datasources
        // while the stream filters them out. The cast to BiCatalogTableConfig is safe because
        // validate already checked the config's type.
        Map<String, List<DatasourceBean>> datasourcesByEngine = datasources.stream()
                .filter(datasource -> validate(datasource, availabilityById))
                .collect(Collectors.groupingBy(
                        datasource -> ((BiCatalogTableConfig) datasource.getConfig()).getEngineType(),
                        LinkedHashMap::new,
                        Collectors.toList()
                ));
        datasourcesByEngine.forEach((engineType, engineDatasources) -> checkEngineAvailability(engineType, engineDatasources, availabilityById));
        return availabilityById;
    }

    private boolean validate(DatasourceBean datasource, Map<String, BiCatalogTableAvailabilityDTO> availabilityById) {
        // Datasources without an id are dropped with no entry, since there is no key to report
        // them under.
        if (datasource == null || StringUtils.isBlank(datasource.getId())) {
            return false;
        }
        // A datasource of another type, or one whose config is not a BiCatalogTableConfig, is
        // reported as CHECK_FAILED rather than ignored.
        if (datasource.getType() != DatasourceType.BI_CATALOG_TABLE
                || !(datasource.getConfig() instanceof BiCatalogTableConfig)) {
            availabilityById.put(datasource.getId(), BiCatalogTableAvailabilityDTO.unavailable(CHECK_FAILED));
            return false;
        }
        BiCatalogTableConfig config = (BiCatalogTableConfig) datasource.getConfig();
        if (StringUtils.isBlank(config.getTableName()) || StringUtils.isBlank(config.getEngineType())) {
            availabilityById.put(datasource.getId(), BiCatalogTableAvailabilityDTO.unavailable(CHECK_FAILED));
            return false;
        }
        return true;
    }

    private void checkEngineAvailability(
            String engineType,
            List<DatasourceBean> datasources,
            Map<String, BiCatalogTableAvailabilityDTO> availabilityById) {
        try {
            Optional<EngineCellProvider> engineCell = engineCellResolver.apply(engineType);
            // A null Optional from the resolver is treated the same as an empty one.
            if (engineCell == null || !engineCell.isPresent()) {
                markUnavailable(datasources, availabilityById, CHECK_FAILED);
                return;
            }
            TableConfigCell tableConfigCell = engineCell.get().analysisTableCell();
            // Values are left null and only the keys are used. Datasources that share a table name
            // therefore share one lookup key.
            Map<String, TableHangType> tableNames = new LinkedHashMap<>();
            for (DatasourceBean datasource : datasources) {
                BiCatalogTableConfig config = (BiCatalogTableConfig) datasource.getConfig();
                tableNames.put(config.getTableName(), null);
            }
            Map<String, Optional<TableVO>> tables = tableConfigCell.getTable(tableNames);
            for (DatasourceBean datasource : datasources) {
                BiCatalogTableConfig config = (BiCatalogTableConfig) datasource.getConfig();
                // A null result map or a missing key gives CHECK_FAILED. A present table gives
                // available. An empty Optional gives SOURCE_DELETED.
                Optional<TableVO> table = tables == null ? null : tables.get(config.getTableName());
                availabilityById.put(
                        datasource.getId(),
                        table == null
                                ? BiCatalogTableAvailabilityDTO.unavailable(CHECK_FAILED)
                                : table.isPresent()
                                ? BiCatalogTableAvailabilityDTO.available()
                                : BiCatalogTableAvailabilityDTO.unavailable(SOURCE_DELETED)
                );
            }
        } catch (Exception e) {
            // Any exception, including one after some entries were written, marks the whole engine
            // group CHECK_FAILED. This overwrites any results already stored for the group.
            FineLoggerFactory.getLogger().error(
                    "Check BI catalog table availability failed, engineType={}, datasourceIds={}",
                    engineType,
                    datasources.stream().map(DatasourceBean::getId).collect(Collectors.toList()),
                    e
            );
            markUnavailable(datasources, availabilityById, CHECK_FAILED);
        }
    }

    /**
     * Overwrites existing entries with the given reason for every datasource in the list.
     */
    private void markUnavailable(
            List<DatasourceBean> datasources,
            Map<String, BiCatalogTableAvailabilityDTO> availabilityById,
            String reason) {
        for (DatasourceBean datasource : datasources) {
            availabilityById.put(datasource.getId(), BiCatalogTableAvailabilityDTO.unavailable(reason));
        }
    }
}
