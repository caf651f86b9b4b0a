package com.solberix.plugin.dora.agent.service.dataquery;

import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * A datasource a data query can read: from the data center or selected in the chat.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DataQuerySourceDescriptor {

    private String displayId;
    private DatasourceType datasourceType;
    private String sourceId;
    private String name;
    private DataQuerySourceOrigin origin;
    private DataCenterNodeBean dataCenterNode;
    private Map<String, Object> attributes;

    /**
     * @return whether the source was selected in the chat rather than taken from the data center
     */
    public boolean isSelected() {
        return origin == DataQuerySourceOrigin.SELECTED;
    }
}
