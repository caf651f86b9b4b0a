/*
 * Declares how table resources and a carrier materialize result combine into the runtime subject
 * schema.
 */
package com.solberix.plugin.dora.agent.service.datacenter.bicatalog;

import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;

import java.util.List;

public interface BiCatalogRuntimeSchemaAssembler {
    SubjectSchemaBean assemble(List<BiCatalogTableResourceDTO> tableResources, BiCatalogCarrierMaterializeResultDTO materializeResult);
}
