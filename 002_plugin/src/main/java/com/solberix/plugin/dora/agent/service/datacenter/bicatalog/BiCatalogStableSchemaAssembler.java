/*
 * Declares building the stable subject schema from table resources and a carrier result, and
 * separately producing an empty schema.
 */
package com.solberix.plugin.dora.agent.service.datacenter.bicatalog;

import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;

import java.util.List;

public interface BiCatalogStableSchemaAssembler {
    SubjectSchemaBean emptySchema();

    SubjectSchemaBean assemble(List<BiCatalogTableResourceDTO> tableResources, BiCatalogCarrierMaterializeResultDTO materializeResult);
}
