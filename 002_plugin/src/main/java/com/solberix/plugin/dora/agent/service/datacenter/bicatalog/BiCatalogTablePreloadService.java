package com.solberix.plugin.dora.agent.service.datacenter.bicatalog;

import java.util.Set;

public interface BiCatalogTablePreloadService {
    BiCatalogTableResourceDTO getPublicResource(String nodeId);

    /**
     * These take sets, so duplicate datasource ids are collapsed before an update or removal.
     */
    void updateCatalogTables(Set<String> datasourceIds);

    void removeCatalogTables(Set<String> datasourceIds);

    void refreshSchema();
}
