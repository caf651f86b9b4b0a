/*
 * Declares the step that materializes catalog table resources into a carrier subject result under
 * a user authority.
 */
package com.solberix.plugin.dora.agent.service.datacenter.bicatalog;

import com.solberix.common.api.cell.user.authority.UserAuthority;

import java.util.List;

public interface BiCatalogCarrierSubjectService {
    BiCatalogCarrierMaterializeResultDTO materialize(List<BiCatalogTableResourceDTO> tableResources, UserAuthority authority);
}
