/*
 * Declares one lookup that reports table availability for a collection of datasources, as a map
 * from string keys to availability DTOs.
 */
package com.solberix.plugin.dora.agent.service.datacenter.bicatalog;

import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.service.dto.datacenter.BiCatalogTableAvailabilityDTO;

import java.util.Collection;
import java.util.Map;

public interface BiCatalogTableAvailabilityService {
    Map<String, BiCatalogTableAvailabilityDTO> getAvailability(Collection<DatasourceBean> datasources);
}
