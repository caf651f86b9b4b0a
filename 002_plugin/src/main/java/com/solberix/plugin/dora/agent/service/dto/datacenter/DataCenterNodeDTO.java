package com.solberix.plugin.dora.agent.service.dto.datacenter;

import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.config.BiCatalogTableConfig;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import lombok.Data;

/**
 * A data center node as the API shows it, with its runtime availability.
 */
@Data
public class DataCenterNodeDTO {

    private String id;
    private String parentId;
    private String nodeName;
    private String nodeType;
    private String sourceId;
    private String entryId;
    private Integer sortOrder;
    private String creatorId;
    private String scope;
    private Integer analysisType;
    private String engineType;
    private boolean available;
    private String unavailableReason;

    /**
     * A node starts available; status checks may mark it otherwise.
     */
    public static DataCenterNodeDTO fromBean(DataCenterNodeBean bean) {
        if (bean == null) {
            return null;
        }
        DataCenterNodeDTO dto = new DataCenterNodeDTO();
        dto.setId(bean.getId());
        dto.setParentId(bean.getParentId());
        dto.setNodeName(bean.getNodeName());
        dto.setNodeType(bean.getNodeType());
        dto.setSourceId(bean.getSourceId());
        dto.setEntryId(bean.getEntryId());
        dto.setSortOrder(bean.getSortOrder());
        dto.setCreatorId(bean.getCreatorId());
        dto.setScope(bean.getScope());
        dto.setAnalysisType(bean.getAnalysisType());
        dto.setAvailable(true);
        return dto;
    }

    /**
     * Also takes the engine type of a BI catalog table from its datasource config, if any.
     */
    public static DataCenterNodeDTO fromBean(DataCenterNodeBean bean, DatasourceBean datasource) {
        DataCenterNodeDTO dto = fromBean(bean);
        if (dto != null && datasource != null && datasource.getConfig() instanceof BiCatalogTableConfig) {
            dto.setEngineType(((BiCatalogTableConfig) datasource.getConfig()).getEngineType());
        }
        return dto;
    }
}
