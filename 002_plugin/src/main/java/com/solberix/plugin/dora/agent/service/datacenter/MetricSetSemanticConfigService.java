package com.solberix.plugin.dora.agent.service.datacenter;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.MetricSetSemanticConfigDTO;

import java.io.OutputStream;
import java.util.List;

public interface MetricSetSemanticConfigService {

       /**
        * Reads the semantic configuration of one metric set, resolved under the given user's
        * authority.
        */
       MetricSetSemanticConfigDTO getConfig(String metricSetId, UserAuthority userAuthority);
       
       /**
        * 获取指标集的字段配置
        */
       List<PreLoadFieldConfigDTO> getFieldConfigs(String metricSetId, UserAuthority userAuthority);

       /**
        * Stores the table alias list for the metric set. The same alias data is what exportAliases
        * writes and importAliases reads.
        */
       void saveConfig(String metricSetId, List<TableAliasesDTO> tableAliasesDTOs, UserAuthority userAuthority);
       
       /**
        * Export aliases for a metric set
        * @param metricSetId The metric set ID
        * @param outputStream The output stream to write to
        * @param userAuthority The user authority
        */
       void exportAliases(String metricSetId, OutputStream outputStream, UserAuthority userAuthority);
       
       /**
        * Import aliases for a metric set
        * @param metricSetId The metric set ID
        * @param attachmentId The id of the uploaded attachment to import
        * @param userAuthority The user authority
        */
       void importAliases(String metricSetId, String attachmentId, UserAuthority userAuthority);
       
       /**
        * 保存指标集字段配置
        * @param metricSetId 指标集ID
        * @param fieldConfig 字段配置DTO
        * @param userAuthority 用户权限
        */
       void saveFieldConfig(String metricSetId, PreLoadFieldConfigDTO fieldConfig, UserAuthority userAuthority);
}
