package com.solberix.plugin.dora.agent.service.dto.datacenter;

import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Data Center semantic configuration result.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BiCatalogSemanticConfigDTO {

    /**
     * Data Center node ID.
     */
    private String nodeId;

    /**
     * Datasource ID.
     */
    private String datasourceId;

    /**
     * Subject schema.
     */
    private SubjectSchemaBean schema;

    /**
     * Data Center table aliases list.
     */
    private List<TableAliasesDTO> tableAliasesList;

    /**
     * Field configs.
     */
    private List<PreLoadFieldConfigDTO> fieldConfigs;
}
