/*
 * Declares materializing table resources into a given subject under a user authority, returning a
 * string-to-string map.
 */
package com.solberix.plugin.dora.agent.service.datacenter.bicatalog;

import com.solberix.common.api.cell.user.authority.UserAuthority;

import java.util.List;
import java.util.Map;

public interface BiCatalogSubjectTableMaterializeService {
    Map<String, String> materialize(String subjectId, List<BiCatalogTableResourceDTO> tableResources, UserAuthority userAuthority);
}
