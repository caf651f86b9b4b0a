/*
 * Defines one datasource type's part in data-query resolution: whether it handles a data-center
 * node, restoring a context from a reference, batch-preparing descriptors of its type, and
 * converting nodes into datasource beans.
 */
package com.solberix.plugin.dora.agent.service.dataquery;

import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;

import java.util.List;
import java.util.Optional;

public interface DataQuerySourceStrategy {

    DatasourceType getDatasourceType();

    /**
     * Matches when the node type string equals the enum constant name exactly; a null type or null
     * node never matches.
     */
    default boolean supports(DataCenterNodeBean nodeBean) {
        return nodeBean != null
                && getDatasourceType() != null
                && getDatasourceType().name().equals(nodeBean.getNodeType());
    }

    Optional<DataQueryRuntimeContext> restoreRuntimeContext(DataQuerySourceResolveRequest request);

    List<DataQueryRuntimeContext> prepare(List<DataQuerySourceDescriptor> sources,
                                          DataQuerySourceResolveRequest request);

    DatasourceBean toDatasourceBean(DataCenterNodeBean nodeBean);
}
