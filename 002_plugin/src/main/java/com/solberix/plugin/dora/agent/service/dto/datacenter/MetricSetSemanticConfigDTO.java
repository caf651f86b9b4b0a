package com.solberix.plugin.dora.agent.service.dto.datacenter;

import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * MetricSet semantic configuration result.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MetricSetSemanticConfigDTO {

    /**
     * MetricSet ID.
     */
    private String metricSetId;

    /**
     * Table aliases list.
     */
    private List<TableAliasesDTO> tableAliasesList;

    /**
     * Field configs.
     */
    private List<PreLoadFieldConfigDTO> fieldConfigs;

    /**
     * Dimension enum fields.
     */
    private List<TableFieldDataBean> dimensionEnumFields;
}
